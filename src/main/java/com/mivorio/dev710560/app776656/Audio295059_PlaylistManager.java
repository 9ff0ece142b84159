/*
 * Runs a background service that loads, expands and saves one shared playlist on request, reports
 * each outcome as a broadcast and records its progress as a status string in private shared
 * preferences. IntentService hands request intents to onHandleIntent one at a time on a worker
 * thread. ACTION_CANCEL is caught earlier in onStartCommand on the main thread, which sets
 * volatile flags that the worker checks after each step. A loaded or expanded playlist is kept in
 * a static field that callers read through getCurrentPlaylist. Expand builds on whatever playlist
 * a load or setCurrentPlaylist left there, and save writes that playlist out.
 */
package com.mivorio.dev710560.app776656;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio295059_PlaylistManager extends IntentService {
	static final String ACTION_LOAD =
		"com.mivorio.dev710560.app776656.Audio295059.PlaylistManager.action.LOAD";
	static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev710560.app776656.Audio295059.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev710560.app776656.Audio295059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_SAVE =
		"com.mivorio.dev710560.app776656.Audio295059.PlaylistManager.action.SAVE";
	static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev710560.app776656.Audio295059.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_EXPAND =
		"com.mivorio.dev710560.app776656.Audio295059.PlaylistManager.action.EXPAND";
	static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev710560.app776656.Audio295059.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_CANCEL =
		"com.mivorio.dev710560.app776656.Audio295059.PlaylistManager.action.CANCEL";
	static final String BROADCAST_ERROR =
		"com.mivorio.dev710560.app776656.Audio295059.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Intent extra keys, shared by request intents and outgoing broadcasts; EXTRA_STATUS carries a
	 * PlaylistStatus constant name.
	 */
	static final String
		EXTRA_FILENAME =
			"com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME",
		EXTRA_PLAYLIST_ID =
			"com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_FILES_RES_ID =
			"com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID =
			"com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_STATUS = "com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS";
	
	/**
	 * Shared preferences file and key where setStatus persists the current status so other
	 * components can poll it.
	 */
	static final String
		PREF_FILE_NAME =
			"com.mivorio.dev710560.app776656.Audio295059.PlaylistManager",
		PREF_KEY_STATUS =
			"STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
	 * so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set once by a cancel request and never cleared on this instance, so later loads and expands
	 * handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audio295059_PlaylistManager() {
		// Names the worker thread that IntentService creates.
		super("Audio295059_PlaylistManager");
	}
	
	/*--- Getters and setters ---*/
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when nothing has been stored yet; a stored string that names no
		// PlaylistStatus constant would make valueOf throw.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREF_FILE_NAME, android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(
						PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		// EXPANDING counts as loading here and also as saving in isSaving, because an expand may
		// end with a save.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Static so the playlist outlives this service instance and is shared with every caller in the
	 * process; it is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/*--- Other methods ---*/
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Cancels a running or pending load unless a save is under way, so a half-written playlist
	 * file is not left behind; an active expansion is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// Avoid killing a saving playlist file
		
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			// Load path: a null or empty filename fails at once, otherwise loadPlaylist decides
			// the status and its result picks the broadcast.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The age limit defaults to 86400000 ms, one day; zero or a negative value turns
				// the age check off in loadPlaylist.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);// Defaults to 1 day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist newCurrPlaylist = loadPlaylist(filename,
							maxAgeMillis);

					// Cancellation is checked through the service flag and both workers, since
					// onStartCommand may have cancelled either one while loadPlaylist was running.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						// The load or expansion wasn't cancelled
						
						if (newCurrPlaylist != null) {
							if ((newCurrPlaylist != null)) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED)
									 .addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newCurrPlaylist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							// A null result covers STALE, NOT_FOUND and ERROR_LOADING, so the
							// status extra lets receivers tell a stale file from a missing one.
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED)
									.addCategory(Intent.CATEGORY_DEFAULT)
									.putExtra(EXTRA_STATUS, status.name())
									.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						// Set status to cancelled and broadcast ERROR
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);				
				// Expand path: reads the current playlist once so a concurrent setCurrentPlaylist
				// cannot change it midway.
				Playlist tmpPlaylist = currentPlaylist,
					newCurrPlaylist = null;
				if (tmpPlaylist != null) {
					String tmpPlaylistId = tmpPlaylist.id;
					
					// Each extra defaults to 0 when absent; the four string arrays are passed to
					// the expander in this order.
					int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						titleRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						descriptionTemplatesRes  = intent.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID, 0),
						trackTypeRes = intent.getIntExtra(
								EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still passes the empty-string test, but savePlaylist then
					// reports ERROR_SAVING for it.
					boolean saveAfterExpanding =
							!"".equals(filename) && 
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						// Don't do anything, set status to CANCELLED_EXPANDING and
						// broadcast error
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tmpPlaylist.id);
					} else if (tmpPlaylist != null) {
						Resources r = getResources();
						
						if (r != null) {
							// The expander takes the source playlist's id and title, and the next
							// lines copy group, album art, description and author before expand
							// and build run.
							expander = new Playlist.PlaylistExpander(
								tmpPlaylist.id, tmpPlaylist.title);
						
							if (expander != null) {
								String[] tmpFilenames = r.getStringArray(fileRes);
								String[] tmpDisplayNames = r.getStringArray(titleRes);
								String[] tmpDescriptionTemplates = r.getStringArray(
										descriptionTemplatesRes);
								String[] tmpTrackTypes = r.getStringArray(trackTypeRes);
								
								// Perform the expansion
								
								expander.group = tmpPlaylist.group;
								expander.albumArtFilename = tmpPlaylist.albumArtFilename;
								expander.description = tmpPlaylist.description;
								expander.author = tmpPlaylist.author;
								newCurrPlaylist = expander
									.expand(tmpFilenames, tmpDisplayNames,
										tmpDescriptionTemplates, tmpTrackTypes)
									.build();
							}
						}
					}
					// Only the early cancelled branch sets CANCELLED_EXPANDING, so this test keeps
					// that case from being broadcast twice.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancellation was already reported above
					} else if (expander != null && expander.isCancelled()) {
						// The expansion was cancelled
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tmpPlaylistId);
					} else {
						if (newCurrPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							if (newCurrPlaylist != null) {							
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED)
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the shared one before any save,
								// so a later ACTION_SAVE also sees it.
								currentPlaylist = newCurrPlaylist;
								broadcast.putExtra(
										EXTRA_PLAYLIST_ID, newCurrPlaylist.id);

								sendBroadcast(broadcast);
							}
							if (saveAfterExpanding) savePlaylist(newCurrPlaylist, filename);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, tmpPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds when this intent is handled, which may be
				// the result of an earlier load or expand.
				setStatus(PlaylistStatus.SAVING);				
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// Runs on the main thread as soon as the intent arrives, so a cancel reaches a load or
		// expansion that is still running instead of waiting in the queue behind it; the cancel
		// intent is still passed on to super and later reaches onHandleIntent, which ignores it.
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename,
			long maxAgeMillis) {
		// Create a new PlaylistLoader object and try to load the playlist
		
		Playlist p = null;		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before load runs, so the load's own duration does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				// FileNotFoundException and IOException from load become NOT_FOUND and
				// ERROR_LOADING below; in both cases null is returned.
				loader.load(this, filename);

		        // A cancelled load leaves the status as LOADING here; onHandleIntent then sets
		        // CANCELLED_LOADING.
		        if (loader.isCancelled() || loader.hasFailed()) {
		        	// The load was cancelled or failed; nothing to return
		        	if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
		        	
		        } else {
		        	long recordedAgeMillis = now - loader.timestamp;
		        	
		        	// Example: a one-day limit of 86400000 ms with a file stamped two days ago
		        	// gives 172800000 > 86400000, so STALE; a timestamp in the future gives a
		        	// negative age and is also STALE.
		        	if (maxAgeMillis > 0
		        			&& (recordedAgeMillis < 0
		        					|| recordedAgeMillis > maxAgeMillis)) {
		        		// Set status to STALE
		        		
		        		setStatus(PlaylistStatus.STALE);
		        	} else {
		        		// Only a fresh file produces a playlist; a stale one is reported without
		        		// building it.
		        		p = loader.getPlaylist(this);
		        		setStatus(PlaylistStatus.FRESH);
		        	}
		        }
			} catch (FileNotFoundException e) {
				// Set status to NOT_FOUND
				
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// Set status to ERROR_LOADING
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {

		// Stays true unless save returns without throwing, so a null playlist, a null or empty
		// filename and an IOException all end in ERROR_SAVING and an error broadcast.
		boolean notSaved = true;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader with one that wraps the playlist; since the status is
			// SAVING, onDestroy will not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) return;
				
			try {
				loader.save(this, filename);
				notSaved = false;
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast PLAYLIST_SAVED
				
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
			} catch (IOException e) {
				// Ignore; notSaved is still true, so the status is set to
				// ERROR_SAVING below
				
				e.printStackTrace();
			}
		}
		if (notSaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field first, then writes to shared preferences with commit, which blocks until
	 * the write is stored, so a readStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Set status in shared preferences
		
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME,
				android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends a single ERROR action for every failure; the status extra says which one, and the
	 * filename and playlist id extras are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast ERROR
		
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}
}
