/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests on the main thread. A static current playlist links the steps: a
 * successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it. If it has not been set by a
 * load or by setCurrentPlaylist, EXPAND reports ERROR_EXPANDING and SAVE reports ERROR_SAVING.
 * Each state change is written to shared preferences under "STATUS", so the static query helpers
 * can see progress from outside the running instance. Results and failures go out as broadcasts
 * carrying the filename, playlist id or status.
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
 * a service on a separate handler thread.
 */
public class Audio295046_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and is shared by every caller in the process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The three volatile fields are written by CANCEL on the main thread in onStartCommand while
	 * onHandleIntent reads and replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent. LOAD checks it before broadcasting, and EXPAND checks it before
	 * starting work.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the stored status, kept in step by setStatus and read by broadcastError
	 * and the PLAYLIST_NOT_LOADED broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio295046_PlaylistManager() {
		super("Audio295046_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file was read without cancellation or failure and is fresh enough.
	 * The status is set to FRESH, STALE, NOT_FOUND or ERROR_LOADING, or left unchanged when the
	 * read was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilisecs) {
		Playlist result = null;

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before the read, so the age is measured from when the load
				// began.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// A non-positive max age means the stored playlist never goes stale
					long age = now - playlistFile.timestamp;
					// With the default of 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE
					// and returns null. A timestamp in the future gives a negative age, which is
					// also STALE unless the max age is non-positive.
					if (maxAgeMilisecs <= 0 || (age >= 0 && age <= maxAgeMilisecs)) {
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (playlistFile.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preference file and key match those in setStatus. A stored name that is not an enum
		// constant makes valueOf throw.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app776656.Audio295046.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio295046_PlaylistManager.currentPlaylist = playlist;
	}
	/**
	 * A null playlist, a null or empty filename, or an IOException during the save all fall
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
				return;
			try {
				playlistFile.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio295046.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(broadcastIntent);
				// Returning here keeps a successful save from falling through to the error path
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.Audio295046.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	/**
	 * The broadcast carries the current status name, so callers set the status first and then call
	 * this method.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio295046.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.sendBroadcast(broadcastIntent);
	}
	/**
	 * These helpers read the stored status, which keeps the last value written even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. Handling CANCEL here
		// lets it reach a load or expansion already running on the worker thread. The queued
		// CANCEL is then ignored in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app776656.Audio295046.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; any other file operation is cancelled
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the file loader, the expander is cancelled whatever the status is.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev710560.app776656.Audio295046.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
				// The default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one
				// day.
				long maxAgeMilisecs = intent.getLongExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename))
					playlist = loadPlaylist(filename, maxAgeMilisecs);
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A cancel may show up in the flag, the loader state or the expander, so all three
				// are checked before a result is reported.
				if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio295046.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful, uncancelled
							// load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio295046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why no playlist was loaded, for example STALE, NOT_FOUND
						// or ERROR_LOADING as set by loadPlaylist.
						broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(broadcastIntent);
					}
				} else {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev710560.app776656.Audio295046.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so that a concurrent setCurrentPlaylist cannot change the
				// source playlist partway through.
				Playlist scratchPlaylist = currentPlaylist;
				Playlist result = null;
				String playlistId = null;
				if (scratchPlaylist != null) {
					playlistId = scratchPlaylist.id;
					// The four resource ids default to 0. getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers need
					// to supply all four.
					final int filesResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename still passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, scratchPlaylist.id);
					} else if (scratchPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							final String id = scratchPlaylist.id;
							final String title = scratchPlaylist.title;
							expander = new Playlist.PlaylistExpander(id, title);
							if (expander != null) {
								// The expander starts from the source id and title and copies the
								// remaining metadata. It then expands the four resource arrays
								// into a newly built playlist.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = scratchPlaylist.description;
								expander.copyright = scratchPlaylist.copyright;
								expander.author = scratchPlaylist.author;
								expander.imageUrl = scratchPlaylist.imageUrl;
								result = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (cancelledBeforeExpanding) {
						// Already reported as CANCELLED_EXPANDING above.
					} else if (expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (result != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio295046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", result.id);
							this.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when there is no current playlist to expand.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev710560.app776656.Audio295046.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself. Setting it here also marks the start when
				// the request will be rejected.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev710560.app776656.Audio295046.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

}
