/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, and reports
 * progress two ways: as a status persisted in SharedPreferences and as broadcasts. onHandleIntent
 * dispatches on the action. LOAD reads a stored file through loadPlaylist with an age check.
 * EXPAND rebuilds the static current playlist from four string-array resources and can then save
 * it. SAVE writes the current playlist. The static currentPlaylist is shared with other
 * components, and the static status helpers let them query progress without binding. CANCEL is
 * intercepted in onStartCommand on the main thread, so it can flag and cancel the loader or
 * expander while the worker is still busy.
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

public class Audio294728_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by callers of the static accessors. It is replaced only by a
	 * successful LOAD or EXPAND (or setCurrentPlaylist), and EXPAND and SAVE read it.
	 */
	private static Playlist						currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
	 * cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader	playlistStore;
	private volatile Playlist.PlaylistExpander	playlistExpander;
	/**
	 * Mirrors the last value passed to setStatus and supplies the STATUS extra of error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus				status	= PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; the LOAD and EXPAND branches of this instance check it before
	 * trusting their results.
	 */
	private volatile boolean					cancelled;

	public Audio294728_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio294728_PlaylistManager.class.getSimpleName());
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the store is deleted, invalid, stale, missing or unreadable. Only a fresh
	 * read returns a playlist. For deleted stores the status is left as the caller set it; a store
	 * that fails to load sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before the read so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);

				// A cancelled read sets no status here, leaving the caller's LOADING in place.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

					// Check if store is up to date
					long ageMillisec = now - playlistStore.timestamp;
					// With maxAge 86400000 and a stored timestamp 90000000 ms old, 90000000 >
					// 86400000 gives STALE and null. A timestamp in the future (negative age) is
					// also stale, and a maxAge of 0 or less skips the check.
					if (maxAgeInMilliseconds > 0 && (ageMillisec < 0 || ageMillisec > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * The stored string must be an enum constant name, which setStatus guarantees by writing
	 * status.name(); without the key the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.mivorio.dev710560.app776656.Audio294728.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename reports ERROR_SAVING without touching
		// storage.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			try {
				playlistStore = new Playlist.PlaylistLoader(playlist);
				if (playlistStore != null) {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent saved = new Intent();
					saved.setAction("com.mivorio.dev710560.app776656.Audio294728.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
					// Receivers get the filename so they know which store was written.
					sendBroadcast(saved);
				}
			} catch (IOException ioException) {
				ioException.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit() writes synchronously, so the static readers in other components see the new status
	 * before any broadcast that follows this call.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev710560.app776656.Audio294728.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent error = new Intent();
		error.setAction("com.mivorio.dev710560.app776656.Audio294728.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);

		// Reads the field, so every caller sets the status first; receivers learn the reason from
		// it.
		error.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			error.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			error.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(error);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, since an expand may end in a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store that is mid-save is left alone so the write is not abandoned; any other running
		// or pending read is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isRunning() || playlistStore.isPending()) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev710560.app776656.Audio294728.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAge = intent.getLongExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The result is discarded if cancellation came from the flag, the loader or
					// the expander, even when a playlist was read.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							// Broadcast that playlist has been loaded
							if (playlist != null) {
								Intent loaded = new Intent();
								loaded.setAction("com.mivorio.dev710560.app776656.Audio294728.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast so receivers can fetch it through
								// getCurrentPlaylist.
								currentPlaylist = playlist;
								loaded.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(loaded);
							}
						} else {
							// Broadcast that no valid playlist has been loaded
							Intent notLoaded = new Intent();
							notLoaded.setAction("com.mivorio.dev710560.app776656.Audio294728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, for example STALE or
							// NOT_FOUND, so receivers can tell why nothing loaded.
							notLoaded.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());
							notLoaded.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoaded);
						}
					} else {
						// Playlist loading has been cancelled or store has been deleted
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Reached when the FILENAME extra is missing or empty.
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev710560.app776656.Audio294728.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;

				String playlistId = null;
                // EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; otherwise it
                // reports ERROR_EXPANDING with neither filename nor id.
                Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					// All four ids must be supplied by the caller, since 0 names no resource for
					// getStringArray.
					final int filePathsResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveToFilename = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist runs and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveToFilename)
							&& intent.getBooleanExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						// Expand loaded playlist
						if (oldPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
								if (playlistExpander != null) {
									final String[] filePaths = resources.getStringArray(filePathsResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Id, title and metadata carry over from the old playlist;
									// only the track arrays come from resources.
									playlistExpander.created = oldPlaylist.created;
									playlistExpander.author = oldPlaylist.author;
									playlistExpander.name = oldPlaylist.name;
									playlistExpander.description = oldPlaylist.description;
									newPlaylist = playlistExpander.expand(filePaths, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked after expand because onStartCommand may cancel the expander while it
					// runs.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Playlist expanding has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						// Playlist expanding succeeded
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							// Broadcast that playlist has been expanded
							Intent loaded = new Intent();
							loaded.setAction("com.mivorio.dev710560.app776656.Audio294728.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only on success, so a failed or cancelled expand keeps the
							// old playlist current.
							currentPlaylist = newPlaylist;
							loaded.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(loaded);
						}

						// Should we save the expanded track listing to file?
						if (saveAfterExpanding) {
							// Runs after the expanded broadcast, so receivers may then see the
							// status move to SAVING and SAVED.
							savePlaylist(newPlaylist, saveToFilename);
						}
					} else {
						// Playlist expanding failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev710560.app776656.Audio294728.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again on success or replaces it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev710560.app776656.Audio294728.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so CANCEL takes effect while
		// onHandleIntent is still busy with earlier work.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app776656.Audio294728.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any loader or expander still running.
				stopSelf();
			}
		}

		// The superclass queues the intent for onHandleIntent, where CANCEL does nothing further.
		return super.onStartCommand(intent, flags, startId);
	}

}
