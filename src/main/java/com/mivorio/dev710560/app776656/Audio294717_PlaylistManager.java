package com.mivorio.dev710560.app776656;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling background loading, expanding and saving of a playlist.
 *
 */
public class Audio294717_PlaylistManager extends IntentService {
	/**
	 * Action names are built from this prefix, and broadcast names extend it, so receivers must
	 * filter on the full built strings.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev710560.app776656.Audio294717.PlaylistManager.";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	/**
	 * Extra keys use a different prefix from the actions; both senders and receivers must use
	 * these constants, not retyped strings.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app776656.PlaylistManager.extra.";

	// parameters for intents for loading/expanding
	/**
	 * Parameter for an intent for loading, expanding or saving a playlist. Also sent with some
	 * broadcasts.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/**
	 * Parameter for an intent for loading a playlist. If the specified file is more than this
	 * old, the playlist is reported as not loaded even if the file was read successfully.
	 * A value of zero or less disables the check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Parameter for a broadcast reporting the playlist status when loading, expanding or
	 * saving failed.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Parameter for an intent for expanding a playlist, to specify the resource id for a string
	 * array containing a list of the remote files.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	/**
	 * Parameter for an intent for expanding a playlist, to specify the resource id for a string
	 * array containing a list of the titles.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	/**
	 * Parameter for an intent for expanding a playlist, to specify the resource id for a string
	 * array containing a list of the descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	/**
	 * Parameter for an intent for expanding a playlist, to specify the resource id for a string
	 * array containing a list of the track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Parameter for an intent for expanding a playlist, to specify whether to save the playlist
	 * to {@link #EXTRA_FILENAME} after expanding.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Parameter for a broadcast, holding the ID of the playlist that was expanded or failed
	 * to expand.
	 */
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";

	// actions for intents (including broadcasted replies)
	/**
	 * Action for an intent to load the specified playlist. Set the extra
	 * {@link #EXTRA_FILENAME} to specify the file to load. Set the extra
	 * {@link #EXTRA_MAX_AGE_MILLISECS} to specify the maximum age for an acceptable version of
	 * the file (in milliseconds).
	 */
	public static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";

	/**
	 * Action for an intent to background expand the current playlist. Set the extras
	 * ({@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID},
	 * {@link #EXTRA_TRACK_TYPES_RES_ID}) to specify resource IDs for string arrays that are defined
	 * in an XML file as "string-array."
	 */
	public static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";

	/**
	 * Action for an intent to background save the current playlist.
	 */
	public static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";

	/**
	 * Action for an intent to cancel an ongoing load/expand. This action is handled slightly
	 * differently from most intents in that in the service it immediately sets a cancel flag
	 * rather than waiting for the intent to be dequeued (by using onStartCommand()). This is
	 * needed for cases where the service is busy loading or expanding.
	 */
	public static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	// broadcast receipt actions
	/**
	 * Broadcast when a load succeeds.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";

	/**
	 * Broadcast when a load fails.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast when a background save succeeds.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Broadcast when a background expansion of the playlist succeeds.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * Broadcast when a load/expand/save error occurs (or a cancellation).
	 */
	public static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";

	/**
	 * Static so the playlist outlives one service instance and is visible to callers without
	 * binding; it is shared across threads with no locking.
	 */
	private static Playlist currentPlaylist;

	// fields for loading a playlist
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile. It
	 * is never reset, so once set it affects every later intent handled by this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the status most recently set; broadcasts report this value, while the
	 * static getters read the stored preference instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns the current playlist (the most recent one loaded, expanded or set) -- or null if
	 * there is none yet.
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist status stored in shared preferences.
	 * @param context	The context wrapper within which to interpret shared preferences for the
	 *                  status.
	 * @return the current playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// return any stored value for the status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preference file name and the "STATUS" key must match setStatus exactly, or readers
		// will always see UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev710560.app776656.Audio294717.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws if the stored text is not a current enum constant name, so renaming a
			// PlaylistStatus constant breaks reads of values stored earlier.
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Sets the current playlist (but does not save it).
	 * @param currentPlaylist	The value to set for the current playlist
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio294717_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns whether the playlist is expanding (i.e., status of
	 * {@link PlaylistStatus#EXPANDING}).
	 * @return whether the playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads shared preferences on each call, so it reflects status written by any instance,
		// even after the service has stopped.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the playlist is loading or expanding.
	 * @return whether the playlist is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the playlist is saving or expanding.
	 * @return whether the playlist is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio294717_PlaylistManager() {
		// The name is used for the worker thread; intents are handled one at a time, in order, on
		// that thread.
		super("Audio294717_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs when the queue empties or after stopSelf from a cancel, so in-flight work is flagged as
	 * cancelled rather than left running.
	 */
	@Override
	public void onDestroy() {
		// saves aren't cancelled, but a pending or running load is
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			// Sets the state field directly instead of calling a method; the loader is expected to
			// check this state as it runs.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// a pending or running expansion is stopped too
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Loads a playlist from a specific file within the internal memory of the local device.
	 * This method should not be called from the UI thread (since File I/O can cause
	 * ANR errors).
	 * @param filename			The full path and filename for the playlist
	 * @param maxAgeMillisecs	The maximum age in milliseconds allowed for the loading to
	 *                          be considered successful (up to date)
	 * @return the playlist loaded, or null if the playlist wasn't successfully loaded (or
	 * was loaded but out of date)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// Replaces any earlier loader, so a later cancel only reaches the most recent load or
		// save.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before reading, so a slow read does not count against the age
				// limit.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled load leaves the status as LOADING and a failed one sets ERROR_LOADING;
				// the caller decides what to broadcast.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long creationTime = loader.timestamp;
					// A timestamp in the future (negative age) is treated as stale too. For
					// example, with the default 86,400,000 ms limit, a file written 90,000,000 ms
					// ago is STALE.
					if (maxAgeMillisecs > 0 &&
							((now - creationTime) < 0 || (now - creationTime) > maxAgeMillisecs)) {
						// the cached file is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						// fresh, so return the loaded playlist
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				// Must be caught before IOException, because FileNotFoundException is a subclass
				// of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioExc) {
				ioExc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Sets the status of the current playlist. Stored in shared preferences for subsequent use.
	 * @param status	The new status value to set
	 */
	private void setStatus(PlaylistStatus status) {
		// always stored in shared preferences for subsequent use
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev710560.app776656.Audio294717.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is on disk before any broadcast
				// that follows; this is acceptable because it runs on the worker thread.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Saves the given playlist to a file stored within the local device. This method should
	 * not be called from the UI thread, to avoid ANR (application not responding) errors that
	 * can occur if you perform file I/O (input/output) on the UI thread.
	 * @param playlist	The {@link Playlist} to be saved
	 * @param filename			The path and filename for the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so a cancel arriving during a save marks this saving loader
			// as cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// notify a broadcast receiver (e.g., the activity) that we finished saving
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// This return skips the error path below; every other route through the method
				// ends in ERROR_SAVING.
				return;
			} catch (IOException ioExc) {
				ioExc.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Broadcasts an error that occurred when loading, expanding or saving.
	 * @param filename		The name of the file involved, or null if none was provided
	 * @param playlistId	The ID for the playlist involved, or null if none was provided
	 */
	private void broadcastError(String filename, String playlistId) {
		// notify a broadcast receiver (e.g., the activity) that we encountered an error
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status must be set before calling this, because its name is what receivers get as
		// the error reason.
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
	 * Runs on the main thread as soon as the intent is delivered, so a cancel takes effect while
	 * onHandleIntent is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)  {
		// need to handle cancel differently to immediately stop the loader and/or expander
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels any remaining work; cancel intents still
			// queued reach onHandleIntent and do nothing there.
			stopSelf();
		}

		// The super call must stay; it queues the intent for onHandleIntent, including cancel
		// intents.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel on any of the flag, the loader or the expander counts as a
					// cancelled load.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// notify a broadcast receiver (e.g., the activity) that we finished loading
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// the shared field is set before the broadcast is sent
								Audio294717_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING as set by
							// loadPlaylist.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						// loading actually cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// nothing to load
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The playlist is read once, so a concurrent setCurrentPlaylist does not change
				// the input partway through.
				final Playlist inputPlaylist = Audio294717_PlaylistManager.currentPlaylist;

				if (inputPlaylist != null) {
					final String playlistId = inputPlaylist.id;

					// get the resource IDs of the string arrays to expand the playlist with
					Playlist playlist = null;
					// A missing extra gives resource id 0; getStringArray then throws, so callers
					// must supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still allows saving to be requested here; savePlaylist then
					// rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else if (inputPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									inputPlaylist.id, inputPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions =
										resources.getStringArray(descriptionsResId);
								final String[] trackTypes =
										resources.getStringArray(trackTypesResId);
								// The expander is held in a local variable because the volatile
								// field can be replaced by a later intent.
								final Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.artist = inputPlaylist.artist;
								currentExpander.album = inputPlaylist.album;
								currentExpander.imageUrl = inputPlaylist.imageUrl;
								currentExpander.genre = inputPlaylist.genre;
								playlist = currentExpander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel during build takes priority over a built playlist, so a partial
					// result is thrown away.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// notify the activity that we finished expanding
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// the shared field is set before the broadcast is sent
							Audio294717_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// save the expanded playlist when requested
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// can't expand without a current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// notifies whether we completed or not
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// Reads the static field when the intent is handled, so it saves whatever playlist
				// is current at that moment.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// see comment in onStartCommand(Intent, int, int)
			}
		}
	}

}
