/*
 * Runs playlist work for the app on a background worker thread, driven by LOAD, EXPAND and SAVE
 * action intents. LOAD reads a playlist file and keeps it only if it is fresh enough. EXPAND
 * builds a new playlist from string-array resources plus the metadata of the current one. SAVE
 * writes the current playlist to a file. The working playlist sits in a static field shared by
 * every instance, so EXPAND and SAVE act on whatever LOAD or setCurrentPlaylist last left there.
 * Each step's status is mirrored into private SharedPreferences for the static query helpers, and
 * each outcome is announced by a broadcast. CANCEL is acted on in onStartCommand through flags
 * that the worker checks.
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
 * As an IntentService, it handles intents one at a time on a single worker thread, so LOAD, EXPAND
 * and SAVE never overlap. onStartCommand and onDestroy run on the main thread alongside that work,
 * which is why the fields they touch are volatile.
 */
public class Audio295048_PlaylistManager extends IntentService {

	/**
	 * Preferences file that holds the last status as an enum name under the STATUS key.
	 */
	private static final String SHARED_PREF_NAME = "com.mivorio.dev710560.app776656.Audio295048.PlaylistManager";
	private static final String SHARED_PREF_KEY_STATUS = "STATUS";
	/**
	 * Static and not volatile; it outlives any one service instance within the process and is
	 * written by the worker thread and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on each load or save, and the expander on each expansion; onStartCommand and
	 * onDestroy reach into whichever one is current to cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by CANCEL in onStartCommand; the worker checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;

	public Audio295048_PlaylistManager() {
		super("Audio295048_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file loads and is fresh; status becomes STALE, FRESH, NOT_FOUND or
	 * ERROR_LOADING, and stays as it was on cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		this.playlistLoader = new Playlist.PlaylistLoader();

		if (this.playlistLoader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the load.
				// With the default one-day limit (86,400,000 ms), a file stamped 90,000,000 ms
				// earlier gives an age above the limit and is STALE.
				long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				// On cancel the status is left at LOADING; onHandleIntent then sees the cancelled
				// loader and records CANCELLED_LOADING.
				if ((this.playlistLoader.isCancelled()) || (this.playlistLoader.hasFailed())) {
					// Cancelled or failed
					if (this.playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Check max age (if specified)
					long age = now - this.playlistLoader.timestamp;
					// A limit of zero or less turns the age check off. A negative age, meaning a
					// timestamp in the future, is treated as stale.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// Too old
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// All is good!
						playlist = this.playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Lets other components read the status without binding to the service. It returns UNKNOWN
	 * when no status was ever stored, and the stored text must be a PlaylistStatus name, as
	 * setStatus writes it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(SHARED_PREF_KEY_STATUS)) {
			String statusText = pref.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusText);
		}
		return status;
	}

	/**
	 * Lets callers seed the working playlist before sending EXPAND or SAVE.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error
		// broadcast; the filename is attached only when it is non-null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Save it
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (this.playlistLoader != null) {
			try {
				this.playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Broadcast completion
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio295048.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field is updated first and the preference is committed synchronously, so readStatus
		// elsewhere sees the new value once this returns. broadcastError reads the field, so
		// callers set the status before broadcasting.
		this.status = status;
		SharedPreferences pref = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Broadcast error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio295048.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is the error reason, so the status must already be set.
		broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the persisted status, not the field, so they answer even when no service
	 * instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so a save in progress is not interrupted. The
		// expander is cancelled either way. Setting CANCELLED only marks the loader; it takes
		// effect where the loader checks its state.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app776656.Audio295048.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
				// The default maximum age is 1000*60*60*24 = 86,400,000 ms, one day.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancel signal wins over a loaded playlist, and the status becomes
					// CANCELLED_LOADING.
					if (cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled())) || ((this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// Broadcast success
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio295048.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful load; the
							// status stays at the FRESH value that loadPlaylist set.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Broadcast error
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio295048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist (STALE, NOT_FOUND or
						// ERROR_LOADING) as the reason.
						broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.mivorio.dev710560.app776656.Audio295048.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from a snapshot of the shared playlist. If there is none, it
				// goes straight to ERROR_EXPANDING with no ids attached.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int urlsResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
					// Saving needs the extra flag to be true and a filename that is not empty. A
					// null filename passes this check, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;

					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The new playlist keeps the old id, title, author, image, description
							// and link; only the tracks come from the four resource arrays.
							this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.playlistExpander != null) {
								String[] urls = res.getStringArray(urlsResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								this.playlistExpander.author = playlist.author;
								this.playlistExpander.imageUrl = playlist.imageUrl;
								this.playlistExpander.description = playlist.description;
								this.playlistExpander.link = playlist.link;
								expandedPlaylist = this.playlistExpander.expand(urls, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled expander wins even when a playlist was built.
					if (this.playlistExpander != null && (this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Broadcast success
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio295048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced and the EXPANDED broadcast goes out
							// before any save, so the status moves from EXPANDED to SAVING and
							// then to SAVED or ERROR_SAVING.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						// Broadcast error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev710560.app776656.Audio295048.PlaylistManager.action.SAVE".equals(action)) {
				// If no playlist has been loaded or set, savePlaylist turns this SAVING into
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev710560.app776656.Audio295048.PlaylistManager.action.CANCEL".equals(action)) {

			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean okToDestroy = false;
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app776656.Audio295048.PlaylistManager.action.CANCEL".equals(action)) {
				okToDestroy = true;
				this.cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
			}
		}
		if (okToDestroy) {
			stopSelf();
		}
		// CANCEL is still passed on and queued here; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
