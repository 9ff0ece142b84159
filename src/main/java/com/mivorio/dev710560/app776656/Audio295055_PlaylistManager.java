/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests separately on the main thread. The resulting playlist is kept in the
 * static currentPlaylist, and each outcome is reported by a broadcast. Every status change is also
 * written to SharedPreferences, so the static isLoading, isSaving and isExpanding queries work
 * from any context without a running service. Expanding works on whatever playlist is already
 * held, so a load or setPlaylist must come first. Cancellation works through volatile fields that
 * the worker thread checks while it runs.
 */
package com.mivorio.dev710560.app776656;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio295055_PlaylistManager extends IntentService {
	
	private static final String ACTION_EXPAND = "com.mivorio.dev710560.app776656.Audio295055.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev710560.app776656.Audio295055.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD = "com.mivorio.dev710560.app776656.Audio295055.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev710560.app776656.Audio295055.PlaylistManager.action.CANCEL";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";		
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS";
	
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24 hours
			
	/**
	 * Preferences file that holds only the last status under PREFS_STATUS, so the status outlives
	 * this service instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev710560.app776656.Audio295055.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app776656.Audio295055.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app776656.Audio295055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";	
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app776656.Audio295055.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app776656.Audio295055.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev710560.app776656.Audio295055.PlaylistManager.broadcast.ERROR";
	
	
	/**
	 * Shared by all instances and readers; it is replaced only when a load or expand succeeds, or
	 * when setPlaylist is called.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader loader;	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * @return true if the last recorded status is a
	 * playlist expand operation in progress; false otherwise.
	 * 
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted value rather than the instance field, so no running service is
		// needed.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return true if the last recorded status is a
	 * playlist load or expand operation in progress; false otherwise.
	 * 
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// An expand counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return true if the last recorded status is a
	 * playlist save or expand operation in progress; false otherwise.
	 * 
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// An expand counts as saving too, because it may save its result afterwards.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Audio295055_PlaylistManager() {
		super("Audio295055_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is recorded before any work starts, so isLoading reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 hours when the extra is absent; a value of zero or less turns
				// off the staleness check in loadPlaylist.
				final long maxAgeInMilisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if(filename != null && !"".equals(filename)) {										
					Playlist playlist = loadPlaylist(filename, maxAgeInMilisecs);					
					// A cancel of either worker, or the cancel flag, outweighs any result.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {												
						if(playlist != null) {
							if(playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);							
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist left, so receivers can tell,
							// for example, STALE from NOT_FOUND.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// A null or empty filename is rejected without touching any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				// Expands the playlist currently held; if none is held, the request ends with
				// ERROR_EXPANDING and a broadcast with no ids.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				if(playlist != null) {
					playlistId = playlist.id;
					// Callers must pass all four array ids, since the value 0 used when an extra
					// is missing is not a usable resource id.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the flag and a filename other than "". A null filename passes this
					// test, but savePlaylist then rejects it and reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
						broadcastError(null, playlist.id);
						return;
					} else {
						if(playlist != null) {
							Resources resources = getResources();
							if(resources != null) {
								// Kept in a field so that a cancel arriving in onStartCommand can
								// stop it while it runs.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if(expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The new playlist keeps the current one's id, title, author,
									// image, description and link; only the tracks come from the
									// four arrays.
									expander.author = playlist.author;
									expander.imageUrl = playlist.imageUrl;
									expander.description = playlist.description;
									expander.link = playlist.link;
									expanded = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// A cancelled expand is reported as CANCELLED_EXPANDING even when a result was
					// built.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
						broadcastError(null, playlistId);
					} else {										
						if(expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if(expanded != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);							
								currentPlaylist = expanded;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								sendBroadcast(broadcastIntent);
							}
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVED or ERROR_SAVING.
							if(saveAfterExpanding) {									
								savePlaylist(expanded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);						
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);						
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);				
				// savePlaylist itself rejects a null playlist or filename and reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));				
			} else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns the playlist only when it is loaded and fresh, and null otherwise; the reason is
	 * left in status. The loader is stored in a field so that cancel and onDestroy can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {										
			try {
				// The time is taken before loading, so age is measured from when the request
				// started.
				long currentTime = System.currentTimeMillis();												
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {											
					long age = currentTime - loader.timestamp;						
					// Example: with a limit of 86,400,000 and a file saved 90,000,000 ms earlier,
					// the age is over the limit, so the result is STALE and null. A negative age,
					// from a timestamp in the future, is also STALE.
					if(maxAgeInMilisecs > 0 && (age < 0 || age > maxAgeInMilisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);									
						setStatus(PlaylistStatus.FRESH);
					}						
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {						
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when nothing has been recorded yet. A stored name that matches no
		// constant makes valueOf throw.
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(preferences != null && preferences.contains(PREFS_STATUS)) {
			returnValue = PlaylistStatus.valueOf(
					preferences.getString(
							PREFS_STATUS, 
							PlaylistStatus.UNKNOWN.name()));
		}
		
		return returnValue;
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success, records SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist,
	 * a null or empty filename, or an IOException all fall through to ERROR_SAVING and an error
	 * broadcast. The loader field is replaced by one that wraps the playlist, and onDestroy does
	 * not cancel it while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {		
		if(playlist != null && filename != null && !"".equals(filename)) {			
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);						
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				prefsEditor.commit();
			}
		}
	}	
	
	/**
	 * The broadcast always carries the current status; filename and playlist id are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
		
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach a
	 * request that is still being handled. super still queues the cancel intent, and
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();            
            if(ACTION_CANCEL.equals(action)) {
            	cancelled = true;
                if(loader != null) {                	                	
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }                
                if(expander != null) {                	
                	expander.cancel();
                }                
                // Ends the service, which leads to onDestroy.
                this.stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {		
		super.onCreate();
	}

	@Override
	public void onDestroy() {	
		// An unfinished load is left alone while a save is in progress, because the loader field
		// then holds the saving loader.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// mark an unfinished load as cancelled unless a save is in progress
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}		
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}	
	
}
