/*
 * Runs playlist load, expand, save and cancel requests for one shared playlist on the
 * IntentService worker thread. Each outcome is reported by broadcast, and progress is recorded as
 * a PlaylistStatus in shared preferences so other components can poll it through getStatus and the
 * is* helpers. A load reads a file through a PlaylistLoader, checks its age, and on success stores
 * it as the static current playlist. An expand builds a new playlist from four resource string
 * arrays plus the current playlist's header fields, replaces the current playlist and can then
 * save it. Expand and save depend on a playlist already being current, and a cancel request is
 * handled in onStartCommand before it is queued.
 */
package com.mivorio.dev710560.app776656;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio295047_PlaylistManager extends IntentService {

	/**
	 * Preferences file that holds the status; the PREFS_STATUS key stores a PlaylistStatus enum
	 * name, which getStatus reads back with valueOf.
	 */
	static final String PREFS = "com.mivorio.dev710560.app776656.Audio295047.PlaylistManager";
	static final String PREFS_STATUS = "STATUS";
	
	// Actions associated with the PlaylistManager service
	static final String ACTION = "com.mivorio.dev710560.app776656.Audio295047.PlaylistManager.action.";
	/**
	 * Compared against the intent action in onHandleIntent; CANCEL takes effect in onStartCommand,
	 * and its queued copy is ignored.
	 */
	static final String ACTION_CANCEL = ACTION + "CANCEL";
	static final String ACTION_EXPAND = ACTION + "EXPAND";
	static final String ACTION_LOAD = ACTION + "LOAD";
	static final String ACTION_SAVE = ACTION + "SAVE";
 
	// Broadcast actions when the PlaylistManager service completes a command
	static final String ACTION_BROADCAST = "com.mivorio.dev710560.app776656.Audio295047.PlaylistManager.broadcast.";
	/**
	 * Every broadcast carries CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED carry EXTRA_STATUS
	 * so receivers can tell why.
	 */
	static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST + "ERROR";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST + "PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST + "PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST + "PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST + "PLAYLIST_SAVED";	

	// Extra parameters sent with intent
	static final String EXTRA = "com.mivorio.dev710560.app776656.PlaylistManager.extra.";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME = EXTRA + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA + "STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
	
	/**
	 * Static so the playlist is kept after the service instance stops and is visible to callers
	 * through getCurrentPlaylist; load and expand replace it only on success.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled = false;	//whether or not a cancel command has been received
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * Mirrors the last value written by setStatus; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	// status of current playlist loading/expanding state
	
	public Audio295047_PlaylistManager() {
		super("Audio295047_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when the preferences or the key are absent; valueOf throws
	 * IllegalArgumentException if the stored string is not an enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(Audio295047_PlaylistManager.PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(Audio295047_PlaylistManager.PREFS_STATUS)) {	
				status = PlaylistStatus.valueOf(
						prefs.getString(Audio295047_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status; 
	}
	
	/**
	 * True only for LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		final PlaylistStatus status = getStatus(context);
		if (status != null) {	
			result = status == PlaylistStatus.LOADING;
			if (result == false) {
				result = status == PlaylistStatus.EXPANDING;
			}
		}
		
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here because an expand can end by saving.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		final PlaylistStatus status = getStatus(context);
		if (status != null) {	
			result = status == PlaylistStatus.SAVING;
			if (result == false) {
				result = status == PlaylistStatus.EXPANDING;
			}
		}
		
		return result;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
  	Audio295047_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns the playlist only when it loads and is fresh enough; otherwise returns null with
	 * status set to STALE, NOT_FOUND or ERROR_LOADING. A cancelled load returns null without
	 * changing status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return result;
		
		try {
			// load playlist from filename
			final long systemTimeMillisecs = System.currentTimeMillis(); // used to calculate age of playlist loaded from file
			// Captured before the load, so age is measured from when the request started rather
			// than from when reading finished.
			loader.load(this, filename);
			// When the loader was cancelled, neither branch sets a status, which leaves LOADING in
			// place for onHandleIntent to turn into CANCELLED_LOADING.
			if (loader.isCancelled() == false && loader.hasFailed() == false) {
				// calculate if playlist is out-of-date or not
				final long ageMillisecs = systemTimeMillisecs - loader.timestamp;
				// A maxAge of zero or less disables the check. Example: maxAge one day (86,400,000
				// ms) and a timestamp two hours old gives age 7,200,000, which counts as FRESH. A
				// timestamp in the future gives a negative age, which counts as STALE.
				if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} 
				else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// This catch must precede the IOException one because FileNotFoundException is a
			// subclass; it maps a missing file to NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// During a save the loader field holds the saving loader, so it is left alone; a loader is
		// cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if ((loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  
			}
		}
		
		if (expander != null) {
			if ((expander.isPending() || expander.isRunning())) {
				expander.cancel();  
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Executes when an intent is given to this service.  This Playlist manager allows
	 * the user to cancel a playlist load/expansion request by sending an "cancel"
	 * Intent to this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		boolean saveAfterExpanding = false;
		
		String filename = "";
		// One day is also the default when the load intent lacks the max-age extra.
		long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				//-----------------------------------------------------------------------------------------------
				// Load Playlist
				//-----------------------------------------------------------------------------------------------
				setStatus(PlaylistStatus.LOADING);

				// A null result here leads to an error broadcast that carries no filename.
				filename = intent.getStringExtra(EXTRA_FILENAME);

				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// if no filename given, generate error message
				if (filename == null || "".equals(filename)) { 
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// if cancelled, generate error message
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { 
						// Cancellation is checked after loading and takes priority, so a playlist
						// that did load is discarded if a cancel arrived.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					// handle playlist load - successful or unsuccessful
					else if (playlist == null) { // playlist load was NOT successful
						// Status at this point is the one loadPlaylist set: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
					else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status stays FRESH as set by loadPlaylist; only the current playlist
						// changes.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				//-----------------------------------------------------------------------------------------------
				// Expand Playlist
				//-----------------------------------------------------------------------------------------------
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so the whole expansion uses the same source
				// playlist.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				int descriptionsResId = 0;
				int filesResId = 0;
				int titlesResId = 0;
				int trackTypesResId = 0;

				// if no playlist exists, generate error message
				if (playlist == null) { 
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					playlistId = playlist.id;

					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				  titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				  descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				  trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				  
					filename = intent.getStringExtra(EXTRA_FILENAME);

					// "".equals(null) is false, so a null filename with the flag set still gives
					// true; savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding  = "".equals(filename) == false 
																&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
				  
					// if cancelled, generate error message
					final boolean cancelledBeforeExpanding = cancelled;
					// The cancel flag is read once into a local, so the later checks report a
					// cancellation only once.
					if (cancelledBeforeExpanding) { 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						final Resources myResources = getResources();
						if (myResources != null) {
							// The expander starts with only the id and title; the other header
							// fields are copied from the source playlist below.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title); // create PlaylistExpander to expand current Playlist
							
							if (expander != null) {
								// The four arrays are looked up by the resource ids from the
								// intent and passed to expand in this order.
								final String[] files = myResources.getStringArray(filesResId);
								final String[] titles = myResources.getStringArray(titlesResId);
								final String[] descriptions = myResources.getStringArray(descriptionsResId);
								final String[] trackTypes = myResources.getStringArray(trackTypesResId);
							
								// populate empty Playlist with current Playlist description fields
								expander.description = playlist.description;
								expander.link = playlist.link;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
							
								// expand playlist using specified resource string arrays
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// if expander cancelled, generate error message
					if (cancelledBeforeExpanding) {
						// cancellation already reported above
					}
					else if (expander != null && expander.isCancelled()) { 
						// Covers a cancel that arrived while expand was running.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					
					// if result Playlist generated by expander is NULL (error expanding)
					else if (expandedPlaylist == null) { // playlist expansion was NOT successful
						// Also reached when getResources returned null and no expansion ran.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else { // playlist expansion was successful
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before any save, so a later SAVE action writes the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							// Status then moves from EXPANDED to SAVING and then SAVED or
							// ERROR_SAVING, each with its own broadcast.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				//-----------------------------------------------------------------------------------------------
				// Save Playlist
				//-----------------------------------------------------------------------------------------------
				setStatus(PlaylistStatus.SAVING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; a missing playlist or filename yields
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} 
			else if (ACTION_CANCEL.equals(action)) {
				//-----------------------------------------------------------------------------------------------
				// Cancel current action (handled in onStartCommand)
				//-----------------------------------------------------------------------------------------------
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
					// Runs on the main thread as soon as the intent arrives, so a load or expand
					// on the worker thread can see the flag mid-run.
					cancelled = true;
					
					// cancel loader, if one exists
					if (loader != null) {
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					
					// cancel expander, if one exists
					if (expander != null) {
						expander.cancel();
					}
					
					// Stopping the service also triggers onDestroy, which cancels any loader or
					// expander still pending or running.
					stopSelf();
			}
		}
		// The super call still queues the CANCEL intent, which onHandleIntent matches but does
		// nothing with.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// The error broadcast includes the filename only when it is non-null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Reusing the loader field lets onDestroy recognise, through the SAVING status, that this
		// loader should not be cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			// save playlist to filename
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		// save status to local attribute
		status = newStatus;
		
		// save status to shared preferences
		final SharedPreferences prefs = getSharedPreferences(Audio295047_PlaylistManager.PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(Audio295047_PlaylistManager.PREFS_STATUS, newStatus.name());
				// commit writes synchronously, so getStatus already sees the new value when the
				// broadcast that follows is received.
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so every caller sets the status before calling this method.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(broadcastIntent);
	}
}
