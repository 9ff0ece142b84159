package com.mivorio.dev710560.app776656;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio295063_PlaylistManager extends IntentService {

	/**
	 * Action to load a playlist; interested code should register for LOADED, NOT_LOADED or ERROR broadcasts
	 */
	public static final String ACTION_LOAD =
	  "com.mivorio.dev710560.app776656.Audio295063.PlaylistManager.action.LOAD";
	/**
	 * Action to save a playlist; interested code should register for SAVED or ERROR broadcasts
	 */
	public static final String ACTION_SAVE =
	  "com.mivorio.dev710560.app776656.Audio295063.PlaylistManager.action.SAVE";
	/**
	 * Action to expand a playlist; interested code should register for EXPANDED or ERROR broadcasts
	 */
	public static final String ACTION_EXPAND =
	  "com.mivorio.dev710560.app776656.Audio295063.PlaylistManager.action.EXPAND";
	/**
	 * Action to cancel the service
	 */
	public static final String ACTION_CANCEL =
	  "com.mivorio.dev710560.app776656.Audio295063.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast message after a load has completed successfully
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
	  "com.mivorio.dev710560.app776656.Audio295063.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast message after a load has failed one way or another
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
	  "com.mivorio.dev710560.app776656.Audio295063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast message after a save has completed successfully
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
	  "com.mivorio.dev710560.app776656.Audio295063.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast message after an expansion has completed successfully
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
	  "com.mivorio.dev710560.app776656.Audio295063.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast message following an error in loading, saving or expanding
	 */
	public static final String BROADCAST_ERROR =
	  "com.mivorio.dev710560.app776656.Audio295063.PlaylistManager.broadcast.ERROR";

	/**
	 * Optional long parameter indicating a loaded playlist's maximum age in milliseconds
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
	  "com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Optional int parameter indicating a string array resource id containing file names
	 */
	public static final String EXTRA_FILES_RES_ID =
	  "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Optional int parameter indicating a string array resource id containing track titles
	 */
	public static final String EXTRA_TITLES_RES_ID =
	  "com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Optional int parameter indicating a string array resource id containing track descriptions
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
	  "com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Optional int parameter indicating a string array resource id containing track types
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
	  "com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Required string parameter indicating a playlist filename for loading, saving or specifying produced by expansion
	 */
	public static final String EXTRA_FILENAME =
	  "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME";
	/**
	 * String parameter indicating a playlist ID produced by expansion, or the playlist concerned in error broadcasts
	 */
	public static final String EXTRA_PLAYLIST_ID =
	  "com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Optional string parameter indicating playlist status in error and not-loaded broadcasts
	 */
	public static final String EXTRA_STATUS =
	  "com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS";
	/**
	 * Optional boolean parameter indicating that save should occur automatically after expansion
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
	  "com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file for storing playlist details
	 */
	private static final String PREFS_FILE	= "com.mivorio.dev710560.app776656.Audio295063.PlaylistManager";
	/**
	 * Preference indicating the current status
	 */
	private static final String PREF_STATUS	= "STATUS";

	/**
	 * Most recently loaded or expanded playlist
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Most recently loaded or expanded playlist
	 */
	static Playlist getCurrentPlaylist() {
		// Shared across every instance and thread without synchronization; the worker thread
		// writes it while UI code may read it.
		return currentPlaylist;
	}

	/**
	 * Set the current playlist
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Loader
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Expander
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Status of loading expanding or saving the current playlist
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set to true if CANCEL was received
	 */
	private volatile boolean cancelled = false;

	/**
	 * Return the last reported status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when no status has been stored yet, so a fresh install reports
		// UNKNOWN rather than null.
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			stat = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
		return stat;
	}

	/**
	 * Return true if an expansion is (was) underway in the playlist manager
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so it can still say EXPANDING after the service died
		// mid-expansion.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return true if a load or expansion is underway in the playlist manager
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return true if a save or expansion is underway in the playlist manager
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}

	/**
	 * Constructor
	 */
	public Audio295063_PlaylistManager() {
		super("Audio295063_PlaylistManager");
	}	
	
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancel any running load (unless saving) or expansion
     */
    @Override
    public void onDestroy() {
		// A save is left to finish so the file is not left half written; only loads and expansions
		// are cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
        super.onDestroy();
    }

    /**
	 * @see IntentService#onStartCommand(Intent, int, int)
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so CANCEL takes effect while
    	// onHandleIntent is still busy with earlier work.
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			// The flag is never reset, so once cancelled this service instance reports every
    			// later load or expansion as cancelled.
    			cancelled = true;
    			if (loader != null)
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if (expander != null)
    				expander.cancel();
    			stopSelf();
    		}
    	}
		// Every intent, CANCEL included, is still queued for onHandleIntent, which ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Update the playlist, or warn if it cannot be updated
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Ignore null intents
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// Load the current playlist
				
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A loader in the finished state here counts as cancelled, because
					// loadPlaylist only builds a playlist when the loader is neither finished nor
					// failed.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						// Reached for a stale, missing or unreadable file; the status extra tells
						// the receiver which.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status set inside loadPlaylist, for example STALE or
						// NOT_FOUND.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {

				// Expand the current playlist

				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = playlist.id;
					// Zero is the fallback for a missing extra, and getStringArray throws
					// Resources.NotFoundException for id 0, which nothing here catches.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// broadcasts a save error.
					final boolean saveAfterExpanding = (!"".equals(filename)) ?
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false) : false;
					Playlist builtPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
					
							// Build the playlist and expand it
							
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] fileNames = resources.getStringArray(filesResId);
								final String[] titleResNames = resources.getStringArray(titlesResId);
								final String[] descriptionResNames = resources.getStringArray(descriptionsResId);
								final String[] trackTypeResIds = resources.getStringArray(trackTypesResId);
								// Copies the playlist's metadata so the expanded playlist keeps
								// its timestamp, description, folder and extra.
								expander.timestamp = playlist.timestamp;
								expander.description = playlist.description;
								expander.folder = playlist.folder;
								expander.extra = playlist.extra;
								builtPlaylist = expander.expand(fileNames, titleResNames,
										descriptionResNames, trackTypeResIds).build();
							}
						}
					}
					// Checked before the null result so a cancelled expansion reports
					// CANCELLED_EXPANDING instead of an expansion error.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (builtPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						if (builtPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// goes out, so receivers see the new playlist.
							setCurrentPlaylist(builtPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding)
							savePlaylist(builtPlaylist, filename);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {

				// Save the current playlist to the given file

				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}				
		}
	}

	/**
	 * Load the playlist from the given file, unless it is older than the given maximum age
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				// Age is measured from before the load starts; a file modified after this moment
				// gives a negative age and counts as stale.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Finished here means cancelled during load, so the method returns null and leaves
				// the status at LOADING; a failed load returns null with ERROR_LOADING.
				if (loader.isCancelled())
					;
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				else {
					final long loadAge = now - loader.timestamp;
					// Example: a 2-day-old file, age 172800000 ms, is over the default one day and
					// is reported STALE without being built.
					if (maxAgeMillis > 0 && (loadAge < 0 || loadAge > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	/**
	 * Save the given playlist to the given file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so a later CANCEL or onDestroy acts on this saver instead
			// of any earlier loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Reached when the arguments are invalid or the write threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set playlist status
	 */
	private void setStatus(PlaylistStatus newStat) {
		status = newStat;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, newStat.name());
				// commit writes synchronously, so a status read right after, even from another
				// component, sees the new value.
				edit.commit();
			}
		}
	}

	/**
	 * Broadcast an error
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so setStatus must be called before this to report the right
		// cause.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		sendBroadcast(broadcast);
	}
}
