package com.mivorio.dev710560.app776656;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread, records each
 * state change in private prefs and reports the result by broadcast. CANCEL is handled in
 * onStartCommand on the main thread, so it can reach a job already running.
 */
public class Audio295052_PlaylistManager extends IntentService {
	//
	//	Actions this service handles
	//
	private static final String ACTION_LOAD = "com.mivorio.dev710560.app776656.Audio295052.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev710560.app776656.Audio295052.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev710560.app776656.Audio295052.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.mivorio.dev710560.app776656.Audio295052.PlaylistManager.action.SAVE";
	
	//
	//	Extras for LOAD and SAVE
	//
	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS";

	//
	//	Extras for EXPAND
	//
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	//
	//	Broadcasts that this class sends
	//
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app776656.Audio295052.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app776656.Audio295052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app776656.Audio295052.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app776656.Audio295052.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev710560.app776656.Audio295052.PlaylistManager.broadcast.ERROR";

	//
	//	Extras we send in broadcasts
	//
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID";

	//
	//	Prefs and prefs keys
	//
	private static final String PREFS_NAME = "com.mivorio.dev710560.app776656.Audio295052.PlaylistManager";  
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	// The current, in-memory playlist
	private static Playlist currentPlaylist;

	//
	//	For async loader/expander
	//
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelRequested;

	//
	//	Current status
	//
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio295052_PlaylistManager() {
		super("Audio295052_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the load is cancelled, failed, stale, missing or in error. The status is
	 * left at LOADING when the loader reports cancelled, and set to ERROR_LOADING when it fails
	 * without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		//
		//	Create loader
		//		
		loader = new Playlist.PlaylistLoader();
		//
		//	Load if loader created successfully
		//
		if (loader != null) {
			// Only a missing file maps to NOT_FOUND. Any other IOException becomes ERROR_LOADING,
			// and in both cases the result stays null.
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				//
				//	If the load didn't fail then process it
				//
				if (!(loader.isCancelled() || loader.hasFailed())) {
					//
					//	If maxAgeMillis == 0 then ignore staleness
					//
					long age = now - loader.timestamp;
					// A negative age means the saved time lies in the future, which also counts as
					// stale. Example: with maxAgeMillis 86400000 and an age of 90000000 the list
					// is discarded. A maxAgeMillis of 0 or less skips this check.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						//
						//	Saved playlist is too old, discard it
						//
						setStatus(PlaylistStatus.STALE);
					} else {
						//
						//	New playlist is current, reanimate the file-bound list and use it
						//
						result = loader.getPlaylist(this);
						//
						//	Set the status
						//
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				//
				//	No saved playlist
				//
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}		
		}
		
		return result;
	}
	
	/**
	 * Reads the last status written by setStatus. The prefs are shared across process restarts, so
	 * this can report a state from a run that never finished.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(Audio295052_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant, for example after a constant is renamed.
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}	
	
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename, or no current playlist, fails straight away without touching
		// the loader.
		if ((playlist == null) || (null == filename) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			//	Broadcast we couldn't save
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			//	
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					//
					//	Broadcast that we're saved
					//
					Intent intent = new Intent();
					intent.setAction(Audio295052_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					//
					//	Send the filename
					//
					intent.putExtra(EXTRA_FILENAME, filename);
			        //
					//	Broadcast the intent
			        //
			        sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}					
			}
		}
	}

	/**
	 * Writes the status both to the volatile field and to prefs. commit is synchronous, so a
	 * static reader in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		//
		//	Get the prefs
		//
		SharedPreferences prefs = getSharedPreferences(Audio295052_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			//
			//	Create the preference editor
			//
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				//	
				//	if we got an editor instance then write the status
				//
				editor.putString(PREFS_KEY_STATUS, value.name());
				//
				//	Store the preference
				//
				editor.commit();
			}				
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
    	//
        //	Broadcast that an operation failed
        //
        Intent intent = new Intent();
        intent.setAction(Audio295052_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status as of this moment, so callers must set the error status before
        // broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);        	
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
	} 

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		//
		//	When saving don't cancel (ie. it's OK to discard the loader)
		//
		if (status != PlaylistStatus.SAVING) {
			//
			//	If we're still loading, stop
			//
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isPending() || (expander.isRunning()))) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				//
				//	Set status
				//
				setStatus(PlaylistStatus.LOADING);
				//
				//	Get params; check for a filetime (max.) for how old the file can be before we don't attempt to reanimate it
				//	(defaults to one day)
				//
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is 86400000 ms, which is 24 hours.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
				if ((filename != null) && !"".equals(filename)) {
					//
					//	Load playlist
					//
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// The cancel check comes before the null check. A cancelled load therefore
					// reports CANCELLED_LOADING and not NOT_LOADED, even when a playlist was
					// returned.
					if (cancelRequested || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						//
						//	playlist can be null if we set the status to STALE
						//
						if (playlist != null) {
							//
							//	Broadcast that we're loaded
							//
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio295052_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							//
							//	Cache the playlist before broadcasting
							//
							currentPlaylist = playlist;
							//
							//	Send the filename
							//
				            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							//
							//	Broadcast the intent
							//
							sendBroadcast(broadcastIntent);
						}
					
					} else {
						//
				        //	Broadcast an intent we failed to load, for whatever reason
				        //
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(Audio295052_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
				        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        //
				        //	Broadcast the intent
				        //
				        sendBroadcast(broadcastIntent);
					} 
				} else {
					//
					//	No filename to load from
					//
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			
			} else if (ACTION_EXPAND.equals(action)) {
				//
				//	Set status
				//
				setStatus(PlaylistStatus.EXPANDING);
				//
				//	Get currently loaded playlist				
				//
				Playlist playlist = currentPlaylist;
				//
				//	If we have a playlist, expand it
				//
				if (playlist != null) {
					//
					//	Save the playlist's id
					//
					final String playlistId = playlist.id;

					//
					//	Get resource IDs for arrays and flag to determine if we should save the finished product
					//
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test and is rejected later by savePlaylist,
					// which sets ERROR_SAVING.
					boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist result = null;
					if (cancelRequested) {
						//
						//	If cancel requested return error
						//
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						//
						//	Otherwise expand
						//
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);					
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descs = resources.getStringArray(descsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									//	Toss these into the expander
									expander.shuffle = playlist.shuffle;
									expander.continuous = playlist.continuous;
									expander.repeat = playlist.repeat;
									expander.sortOrder = playlist.sortOrder;
									//	Make the playlist
									result = expander.expand(files, titles, descs, trackTypes).build();
								}						
							}
						}
					}
						
					// The expander field may still hold one from an earlier EXPAND intent, so its
					// cancelled state can carry over.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (result != null) {
							//
							//	Broadcast that we're expanded
							//
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio295052_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							//
							//	Cache the playlist before broadcasting
							//
							currentPlaylist = result;
							//
							//	Send the new playlist Id
							//
				            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							//
							//	Broadcast the intent
							//
							sendBroadcast(broadcastIntent);
						}						
						// Saving runs after the EXPANDED broadcast, so receivers get a separate
						// SAVED or ERROR broadcast afterwards.
						if (saveAfterExpanding) {
							//
							//	Save the playlist
							//
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}						
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				//
				//	Set status
				//
				setStatus(PlaylistStatus.SAVING);
				//	
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				//
				//	Save
				//
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//	In onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy, so the volatile flags let
		// the worker thread see the cancel.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// cancelRequested is never reset. Once a cancel arrives, later LOAD and EXPAND intents
			// in this instance also report cancelled.
			cancelRequested = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;				
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
