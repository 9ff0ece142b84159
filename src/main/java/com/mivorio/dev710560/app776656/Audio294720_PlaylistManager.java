/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome by broadcast. A static current playlist is shared across calls:
 * a successful load or expansion replaces it, and expand and save read it, so one of those must
 * have succeeded first. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, which lets other components poll progress through readStatus. A cancel intent
 * is seen on the main thread in onStartCommand, which flags and cancels the running loader or
 * expander before queued work checks them.
 */
package com.mivorio.dev710560.app776656;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio294720_PlaylistManager extends IntentService {
	/**
	 * Preferences file and key under which the current status is stored by its enum name.
	 */
	static final String PREFS_NAME = "com.mivorio.dev710560.app776656.Audio294720.PlaylistManager";
	static final String STATUS = "STATUS";
	
	static final String ACTION_CANCEL = "com.mivorio.dev710560.app776656.Audio294720.PlaylistManager.action.CANCEL";
	static final String ACTION_SAVE = "com.mivorio.dev710560.app776656.Audio294720.PlaylistManager.action.SAVE";
	static final String ACTION_LOAD = "com.mivorio.dev710560.app776656.Audio294720.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev710560.app776656.Audio294720.PlaylistManager.action.EXPAND";
	static final String PR_FILENAME = "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME";
	static final String PR_PLAYLIST_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID";
	static final String PR_FILES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID";
	static final String PR_TITLES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID";
	static final String PR_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String PR_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String PR_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String PR_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String PR_STATUS = "com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS";
	
	static final String BCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app776656.Audio294720.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app776656.Audio294720.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app776656.Audio294720.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app776656.Audio294720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BCAST_ERROR = "com.mivorio.dev710560.app776656.Audio294720.PlaylistManager.broadcast.ERROR";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. It is used when a load intent
	 * carries no max-age extra.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers in the same
	 * process through the getter and setter.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(settings != null && settings.contains(STATUS)) {
			returnStatus = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return returnStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus statusValue = readStatus(context);
		return (statusValue == PlaylistStatus.LOADING || statusValue == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus statusValue = readStatus(context);
		return (statusValue == PlaylistStatus.SAVING || statusValue == PlaylistStatus.EXPANDING);
	}

	public Audio294720_PlaylistManager() {
		super("Audio294720_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while the status is SAVING, so an in-progress save is
		// left alone.
		if(status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so a cancel takes effect at once instead of
		// waiting behind queued work. The cancel intent is still passed on to super and later
		// reaches onHandleIntent, which ignores it. The flag is never reset, so any later load or
		// expand handled by this instance ends as cancelled.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(fileStore != null) {
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PR_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(PR_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				// A null or empty filename ends with ERROR_LOADING and an error broadcast, without
				// any load being attempted.
				if(filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after the load returns, so a cancel that arrives mid-load wins even if a
				// playlist was read.
				if(cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(playlist != null) {
					if(playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadedIntent.putExtra(PR_FILENAME, filename);
						sendBroadcast(loadedIntent);
					}
				} else {
					// Carries the status that loadPlaylist left behind, such as STALE, NOT_FOUND
					// or ERROR_LOADING.
					Intent notLoaded = new Intent();
					notLoaded.setAction(BCAST_PLAYLIST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					notLoaded.putExtra(PR_STATUS, status.name());
					notLoaded.putExtra(PR_FILENAME, filename);
					sendBroadcast(notLoaded);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if(playlist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = playlist.id;
				// Missing extras default to 0, which is not a valid resource id, so getStringArray
				// would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(PR_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(PR_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(PR_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(PR_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(PR_FILENAME);
				// A null filename passes the empty-string test. If the save flag is also set,
				// savePlaylist then rejects the null name and reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(PR_SAVE_AFTER_EXPANDING, false));
				
				if(cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if(playlist != null) {
					Resources res = getResources();
					if(res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if(expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// provide context info
							expander.sourceFile = playlist.sourceFile;
							expander.sourceDate = playlist.sourceDate;
							expander.sourceFolder = playlist.sourceFolder;
							expander.ownerType = playlist.ownerType;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after expand returns, since a cancel from the main thread can stop the
				// expander partway.
				if(expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if(expandedPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					if(expandedPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BCAST_PLAYLIST_EXPANDED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						loadedIntent.putExtra(PR_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(loadedIntent);
					}
					// Runs after the expanded broadcast, so the status moves from EXPANDED on to
					// SAVING and then SAVED or ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(PR_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}
	
	/**
	 * commit writes synchronously, so the stored status is already in place before the following
	 * broadcast goes out.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		fileStore = new Playlist.PlaylistLoader();
		if(fileStore != null) {
			try {
				// Taken before the load, so the time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				fileStore.load(this, filename);
				// A cancelled loader leaves the status unchanged and yields null. The caller's
				// cancel check then reports CANCELLED_LOADING.
				if(!fileStore.isCancelled()) {
					if(!fileStore.hasFailed()) {
						long age = now - fileStore.timestamp;
						// A maxAge of 0 or less turns the age check off. With the default
						// 86,400,000 and a timestamp 25 hours old, age is 90,000,000, so the
						// result is STALE and null. A timestamp in the future gives a negative
						// age, which also counts as stale.
						if(maxAge > 0 && (age < 0 || age > maxAge)) {
							updateStatus(PlaylistStatus.STALE);
						} else {
							playlist = fileStore.getPlaylist(this);
							updateStatus(PlaylistStatus.FRESH);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND instead of ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if(playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Replacing fileStore lets onDestroy see this loader, but it is not cancelled there
			// while the status is SAVING.
			fileStore = new Playlist.PlaylistLoader(playlist);
			if(fileStore == null) { return; }
			try {
				fileStore.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(PR_FILENAME, filename);
				sendBroadcast(savedIntent);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Covers every failure path: a null playlist, a null or empty filename, or an IOException
		// during save.
		if(!saved) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status extra is taken from the current field. The filename and id extras are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PR_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(PR_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(PR_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
}
