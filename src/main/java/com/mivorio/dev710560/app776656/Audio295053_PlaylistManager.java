/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast. Progress is kept twice: in the instance field status,
 * and in private SharedPreferences under "STATUS" so the static queries can read it from any
 * ContextWrapper. The static currentPlaylist is what EXPAND and SAVE work on; a successful LOAD or
 * EXPAND replaces it before its broadcast goes out, so receivers calling getCurrentPlaylist see
 * the new one. CANCEL is acted on in onStartCommand on the main thread, which flips volatile state
 * that the worker checks after each step.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread. It is responsible for loading, expanding
 * and saving playlists.
 */
public class Audio295053_PlaylistManager extends IntentService {

	// Set when a playlist is loaded or expanded.
	private static Playlist currentPlaylist;

	/**
	 * Loader used by the most recent load or save; onStartCommand and onDestroy mark it CANCELLED
	 * from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	/**
	 * Set once by a CANCEL intent and never cleared for the life of this instance, so any later
	 * LOAD or EXPAND in the same instance reports a cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Expander from the most recent EXPAND, kept so a CANCEL or onDestroy can stop it mid-run.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
	 * send its name as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Reads the stored name back with valueOf, so the stored string must match a PlaylistStatus
	 * constant exactly or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Defaults to UNKNOWN when no status is stored.
		PlaylistStatus statusToReturn = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				"com.mivorio.dev710560.app776656.Audio295053.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				final String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				statusToReturn = PlaylistStatus.valueOf(statusName);
			}
		}

		return statusToReturn;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so a caller checking either
	 * sees the expand step as busy.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio295053_PlaylistManager() {
		// Give the IntentService's worker thread a name.
		super("Audio295053_PlaylistManager");
	}

	/**
	 * A null or empty filename, or no playlist, ends in ERROR_SAVING plus an error broadcast that
	 * carries the filename when it is non-null.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// Sanity check.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			// Save it.
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from an earlier load, so a later cancel targets this save.
			playlistFile = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Send a "playlist saved" broadcast.
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev710560.app776656.Audio295053.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					// Status is set before broadcastError because the error broadcast reads status
					// for its STATUS extra.
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus statusToSet) {
		status = statusToSet;
		// Also store it.
		final SharedPreferences sharedPreferences = getSharedPreferences(
				"com.mivorio.dev710560.app776656.Audio295053.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (null != editor) {
				editor.putString("STATUS", statusToSet.name());
				editor.commit();
			}
		}
	}

	/**
	 * Either extra is left out when its argument is null; EXPAND errors pass the playlist id, LOAD
	 * and SAVE errors pass the filename.
	 */
	private void broadcastError(String filename, String id) {
		final Intent errorBroadcast = new Intent();
		errorBroadcast.setAction("com.mivorio.dev710560.app776656.Audio295053.PlaylistManager.broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			errorBroadcast.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != id) {
			errorBroadcast.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(errorBroadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Returns null for every outcome but FRESH; the reason is left in status (STALE, NOT_FOUND,
	 * ERROR_LOADING), or status stays LOADING when the loader was cancelled without failing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Create a new PlaylistLoader and load the file.
		playlistFile = new Playlist.PlaylistLoader();
		if (null != playlistFile) {
			try {
				// Time is taken before load so the age is measured from the moment the request
				// started, not after a slow read.
				final long currentTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Age in milliseconds: with maxAgeMillis 86,400,000 and a timestamp 25 hours
					// old, age is 90,000,000, which exceeds the limit, so the file is STALE and no
					// playlist is built.
					final long fileLastModified = currentTime - playlistFile.timestamp;
					// A negative age (timestamp ahead of the clock) also counts as stale; a
					// maxAgeMillis of zero or less turns the age check off.
					if (maxAgeMillis > 0 && (fileLastModified < 0 || fileLastModified > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of a save is left running; only a pending or running load is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING
				&& null != playlistFile
				&& (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != playlistExpander && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Figure out what action was requested.
		if (null != intent) {
			final String action = intent.getAction();
			// CANCEL intents still reach this queue after onStartCommand has handled them, so
			// nothing more is done here.
			if ("com.mivorio.dev710560.app776656.Audio295053.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			} else if ("com.mivorio.dev710560.app776656.Audio295053.PlaylistManager.action.LOAD".equals(action)) {
				// Load this playlist.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent
						.getLongExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS",
								24 * 60 * 60 * 1000 /* 24 hours by default */);
				if (null != filename && !"".equals(filename)) {
					// Load it.
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loadPlaylist returns, so a cancel that arrives during the load
					// turns the result into CANCELLED_LOADING even if a playlist was built.
					if (cancelled
							|| (null != playlistFile && playlistFile.isCancelled())
							|| (null != playlistExpander && playlistExpander.isCancelled())) {
						// Cancel.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (null != loadedPlaylist) {
							if (null != loadedPlaylist) {
								// Send a "new playlist" broadcast.
								final Intent loadedIntent = new Intent();
								loadedIntent
										.setAction("com.mivorio.dev710560.app776656.Audio295053.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sendBroadcast so receivers can fetch the new
								// playlist at once.
								currentPlaylist = loadedPlaylist;
								loadedIntent
										.putExtra(
												"com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(loadedIntent);
							}
						} else {
							// Send a "playlist not loaded" broadcast.
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent
									.setAction("com.mivorio.dev710560.app776656.Audio295053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(
									"com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra(
									"com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev710560.app776656.Audio295053.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand the current playlist.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlistToExpand = currentPlaylist;
				Playlist playlist = null;

				// Extract default values from the arguments.
				String playlistId = null;
				// Each id defaults to 0; whatever value is used must name a string-array resource,
				// because getStringArray throws Resources.NotFoundException for an id it cannot
				// find.
				int filesResourceId = 0;
				int titlesResourceId = 0;
				int descriptionsResourceId = 0;
				int trackTypesResourceId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;

				if (null != playlistToExpand) {
					playlistId = playlistToExpand.id;
					filesResourceId = intent
							.getIntExtra(
									"com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID",
									0);
					titlesResourceId = intent
							.getIntExtra(
									"com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID",
									0);
					descriptionsResourceId = intent
							.getIntExtra(
									"com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					trackTypesResourceId = intent
							.getIntExtra(
									"com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					filename = intent
							.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
					// A missing filename (null) passes the empty-string test, so saving can still
					// be requested and then ends in ERROR_SAVING inside savePlaylist.
					saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						if (playlistToExpand != null) {
							// Expand it.
							final Resources resources = getResources();
							if (null != resources) {
								// The new expander takes the source playlist's id and title, and
								// the four fields copied below carry artist, image, album and
								// category over to the built playlist.
								playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
								if (playlistExpander != null) {
									final String[] files = resources.getStringArray(filesResourceId);
									final String[] titles = resources.getStringArray(titlesResourceId);
									final String[] descriptions = resources.getStringArray(descriptionsResourceId);
									final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

									// Transfer default items.
									playlistExpander.artist = playlistToExpand.artist;
									playlistExpander.image = playlistToExpand.image;
									playlistExpander.album = playlistToExpand.album;
									playlistExpander.category = playlistToExpand.category;
									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// The expander can be cancelled from onStartCommand while expand runs; that
					// case wins over a built playlist.
					if (null != playlistExpander && playlistExpander.isCancelled()) {
						// Cancel.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (null != playlist) {
								// Send a "playlist expanded" broadcast.
								final Intent expandedIntent = new Intent();
								expandedIntent
										.setAction("com.mivorio.dev710560.app776656.Audio295053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast so listeners read the expanded
								// playlist.
								currentPlaylist = playlist;
								expandedIntent
										.putExtra(
												"com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(expandedIntent);
							}
							// Saving runs on the same worker thread right after EXPANDED, so
							// status moves on to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No current playlist exists, so the error broadcast carries neither a
					// filename nor an id.
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev710560.app776656.Audio295053.PlaylistManager.action.SAVE".equals(action)) {
				// Save the current playlist.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
				// Works on whatever currentPlaylist holds when this intent is dequeued, which may
				// be the result of an earlier LOAD or EXPAND in the queue.
				savePlaylist(currentPlaylist, filename);

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// In order to properly cancel expanding, set a volatile field.
		if (null != intent) {
			if ("com.mivorio.dev710560.app776656.Audio295053.PlaylistManager.action.CANCEL".equals(intent
					.getAction())) {
				// Runs on the main thread while the worker may be busy; the volatile flag and
				// loader state are how the worker learns of the cancel.
				cancelled = true;
				if (null != playlistFile) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				// stopSelf lets onDestroy cancel any loader or expander that is still pending or
				// running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
