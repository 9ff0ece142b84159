/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a broadcast, and stores progress as a status in private shared
 * preferences that the static queries read back. A load reads a file into the static current
 * playlist. An expand builds a new playlist from four string-array resources plus the current
 * playlist's metadata, then replaces the current one. A save writes the current playlist to a
 * file. Cancel requests are acted on in onStartCommand on the main thread, so the volatile fields
 * are shared between threads; expand and save need a current playlist from a prior load or
 * setCurrentPlaylist.
 */
package com.mivorio.dev710560.app776656;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio294724_PlaylistManager extends IntentService {
	/**
	 * Preferences file and key holding the persisted status name, so status can be read without
	 * the service running.
	 */
	private static final String PREFS_NAME      = "com.mivorio.dev710560.app776656.Audio294724.PlaylistManager";
	private static final String PREF_STATUS    = "STATUS";
	/**
	 * Used as the input file for load and save, the save target after an expand, and echoed in
	 * result broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME";
	
	/**
	 * Resource ids of string arrays passed to the expander; a missing extra reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app776656.Audio294724.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app776656.Audio294724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app776656.Audio294724.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app776656.Audio294724.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app776656.Audio294724.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String ACTION_LOAD = "com.mivorio.dev710560.app776656.Audio294724.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev710560.app776656.Audio294724.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev710560.app776656.Audio294724.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev710560.app776656.Audio294724.PlaylistManager.action.CANCEL";
	
	/**
	 * Static, so it is shared by every instance of the service and by callers in the same process;
	 * it is replaced only by a successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * In-memory copy of the last status set, read when building broadcasts and in onDestroy.
	 */
	private volatile PlaylistStatus status;
	private volatile com.mivorio.dev710560.app776656.Playlist.PlaylistLoader playlistLoader;
	private volatile com.mivorio.dev710560.app776656.Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set from the main thread by a cancel request; nothing in this class resets it for the life
	 * of the instance.
	 */
	private volatile boolean cancelled;
	
	public Audio294724_PlaylistManager() {
		super("Audio294724_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Reads the persisted status, so it answers from any component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus storedStatus = getStoredStatus(context);
		return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus storedStatus = getStoredStatus(context);
		return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus storedStatus = getStoredStatus(context);
		return storedStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind the request being handled.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = com.mivorio.dev710560.app776656.Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Asks the system to stop the service; onDestroy then cancels whatever loader or
				// expander is still pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still queued and reaches onHandleIntent, which does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}


	
	@Override
	public void onDestroy() {
		// savePlaylist stores its save loader in the same field, so during SAVING the loader is
		// left alone and the write can finish.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = com.mivorio.dev710560.app776656.Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	
	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
	   	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
	    	if (prefs.contains(PREF_STATUS)) {
	        	result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	    	}
		}
    	return result;
	}

	/**
	 * commit writes synchronously, so getStoredStatus sees the new status before any broadcast
	 * that follows is sent.
	 */
	private void setStatus(PlaylistStatus theStatus) {
		status = theStatus;
	   	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
	    	SharedPreferences.Editor prefsEditor = prefs.edit();
	    	if (prefsEditor != null) {
	    		prefsEditor.putString(PREF_STATUS, theStatus.name());
	    		prefsEditor.commit();
	    	}
		}
	}
	
	/**
	 * The current status rides along so receivers can tell which stage failed.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		sendBroadcast(intent);
	}
	
	/**
	 * Returns the playlist only when the load succeeds and is fresh; otherwise returns null with
	 * status STALE, NOT_FOUND or ERROR_LOADING. A cancelled load that has not failed leaves the
	 * status unchanged, and the caller detects the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new com.mivorio.dev710560.app776656.Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Time is taken before loading, so the load's own duration does not add to the
				// age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: maxAgeMillis 86400000 and a timestamp two days old give ageMillis
					// 172800000, which is greater, so the status is STALE and null is returned; a
					// timestamp in the future gives a negative age and is also STALE.
					long ageMillis = currentTimeMillis - playlistLoader.timestamp;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				result = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without touching storage.
	 */
	private void savePlaylist(Playlist playList, String filename) {
		if (playList != null && filename != null && !"".equals(filename)) {
			// SAVING is set before the loader is created, so a concurrent onDestroy does not
			// cancel the write.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new com.mivorio.dev710560.app776656.Playlist.PlaylistLoader(playList);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
			        intent.setAction(BROADCAST_PLAYLIST_SAVED);
			        intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so isLoadingOrExpanding is true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
				Playlist playList = null;
				if (filename != null && !"".equals(filename)) {
					playList = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist came back; the expander's cancelled
					// state from an earlier expand on this instance also counts.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playList != null) {
						if (playList != null) {
					        Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist changes only on a successful, fresh load.
							currentPlaylist = playList;
							newIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(newIntent);
						}
					}
					else {
				        // Covers STALE, NOT_FOUND and ERROR_LOADING; the status extra tells
				        // receivers which one.
				        Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(newIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				String playlistId;
				boolean saveAfterExpanding;
				// EXPANDING is persisted so both isLoadingOrExpanding and isSavingOrExpanding
				// report true.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playList = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					saveAfterExpanding = false;
					// An empty filename turns off save-after-expand; a null filename still reads
					// the flag, and savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel that arrived before expansion started stops here without reading
					// any resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander starts from the current playlist's id and title,
								// and the remaining metadata is copied over before the resource
								// arrays are expanded into a new playlist.
								playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.description = currentPlaylist.description;
									playlistExpander.author = currentPlaylist.author;
									playlistExpander.link = currentPlaylist.link;
									playlistExpander.imageUrl = currentPlaylist.imageUrl;
									playList = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation takes precedence over a result, as in the load branch.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					}
					else if (playList != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playList != null) {
					        Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before saving, so the saved
							// file holds the expanded version.
							currentPlaylist = playList;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playList.id);
							sendBroadcast(newIntent);
						}
						if (saveAfterExpanding) {
							// savePlaylist then moves the status on from EXPANDED to SAVING and
							// SAVED, or to ERROR_SAVING.
							savePlaylist(playList, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Without a current playlist there is nothing to expand, and the error
					// broadcast carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on valid input, or ERROR_SAVING when the current
				// playlist or filename is missing.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Lets other code supply the playlist that a later expand or save will use, without loading a
	 * file.
	 */
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

}
