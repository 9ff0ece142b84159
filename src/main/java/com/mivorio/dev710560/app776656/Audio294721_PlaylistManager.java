/*
 * Runs playlist loading, expansion and saving on a background worker thread, one queued intent at
 * a time, selected by the intent's action. Each stage records its progress through setStatus,
 * which keeps the value in memory and also writes it to shared preferences so other components can
 * poll it through the static isLoading, isSaving, isExpanding and getStatus helpers. A successful
 * LOAD or EXPAND stores the result in the static current playlist. EXPAND and SAVE then work from
 * that stored playlist, so one of them only finds something after a LOAD or setCurrentPlaylist.
 * Results and errors are announced to receivers by broadcast intents.
 */
package com.mivorio.dev710560.app776656;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio294721_PlaylistManager extends IntentService {
	
	/**
	 * Static, so the loaded or expanded playlist outlives this service instance and is shared with
	 * any caller using the static getter and setter.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile fields are written on the worker thread and read on the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Audio294721_PlaylistManager() {
		super("Audio294721_PlaylistManager");
	}
	
	static boolean isLoading(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts here as well, because an expansion may end with a save when
		// SAVE_AFTER_EXPANDING is set.
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	

	static PlaylistStatus getStatus(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences statusPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app776656.Audio294721.PlaylistManager", MODE_PRIVATE);
		if (statusPreferences != null) {
			if (statusPreferences.contains("STATUS")) {
				// The stored name always comes from setStatus, so valueOf finds a matching
				// constant; a missing key leaves UNKNOWN.
				status = PlaylistStatus.valueOf(statusPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio294721_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Store the status of the PlaylistManager's work.
		android.content.SharedPreferences statusPreferences = getSharedPreferences("com.mivorio.dev710560.app776656.Audio294721.PlaylistManager", MODE_PRIVATE);
		if (statusPreferences != null) {
			android.content.SharedPreferences.Editor statusEditor = statusPreferences.edit();
			if (statusEditor != null) {
				statusEditor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is on disk before the worker
				// moves to the next step and pollers see it.
				statusEditor.commit();
			}
		}
	}
	
	private Playlist loadPlaylist(String playlistFileName, long maxTimeBetweenLoads) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before loading, so the age check compares the loader's
				// timestamp with the moment the load began.
				final long currentTimeMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, playlistFileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

					final long timeSinceLastLoadMillisecs = currentTimeMillisecs - playlistLoader.timestamp;
					// A non-positive maximum turns off the age check. With the one-day default of
					// 86400000 ms, a timestamp 25 hours old gives 90000000 ms, which is more than
					// the limit, so the status becomes STALE and the method returns null. A
					// timestamp in the future also counts as stale.
					if (	(maxTimeBetweenLoads > 0) && 
							((timeSinceLastLoadMillisecs < 0) || (timeSinceLastLoadMillisecs > maxTimeBetweenLoads))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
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
	
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast that the Playlist has been saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio294721.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", playlistFileName);
					sendBroadcast(broadcastIntent);
					// Only a successful save returns early; invalid arguments and an IOException
					// both fall through to the error status and broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}			
			}		
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	private void broadcastError(String playlistFileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio294721.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes into the broadcast so receivers can tell which kind of error or
		// cancellation occurred.
		broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());
		if (playlistFileName != null) {
			broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", playlistFileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone; only a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD flow: the age limit defaults to one day, and an empty or missing file name is
			// reported as ERROR_LOADING without touching the file.
			if ("com.mivorio.dev710560.app776656.Audio294721.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
				final long maxTimeBetweenLoads = intent.getLongExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (playlistFileName != null && !"".equals(playlistFileName)) {
					Playlist playlist = loadPlaylist(playlistFileName, maxTimeBetweenLoads);			
					// A CANCEL handled in onStartCommand during the load takes priority over
					// whatever the load returned.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast that the Playlist has been loaded
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio294721.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", playlistFileName);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Broadcast that the Playlist was not loaded
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio294721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains the miss to the receiver, for example STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", playlistFileName);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			} else if ("com.mivorio.dev710560.app776656.Audio294721.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND flow: builds a fuller playlist from four string-array resources, using
				// the id, title and ordering settings of the current playlist.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					// The id is kept before expansion, so error broadcasts can still name the
					// playlist after the local reference is cleared.
					final String playlistId = playlist.id;
					
					// A resource id left out of the intent defaults to 0, so callers supply all
					// four ids for getStringArray to find the arrays.
					final int filesResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", 0);

					final int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", 0);
					
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String playlistFileName = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
					
					// An empty file name turns off the follow-up save. A null name passes this
					// test, but savePlaylist then rejects it with ERROR_SAVING.
					final boolean savePlaylistAfterExpanding = (!"".equals(playlistFileName) && intent.getBooleanExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);		    
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// These settings are copied so the rebuilt playlist keeps the
								// ordering, grouping and navigation of the current one.
								playlistExpander.sortField = playlist.sortField;
								playlistExpander.navigationAids = playlist.navigationAids;
								playlistExpander.sortOrder = playlist.sortOrder;
								playlistExpander.groupField = playlist.groupField;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// A cancellation during expansion wins over a built result, and the current
					// playlist is then left unchanged.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);				
						if (playlist != null) {
							// Broadcast that the Playlist has been expanded
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio294721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// goes out, so receivers that read it get the new version.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						if (savePlaylistAfterExpanding) {
							savePlaylist(playlist, playlistFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev710560.app776656.Audio294721.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE flow: writes the current playlist; savePlaylist reports ERROR_SAVING if
				// none is loaded or the file name is missing or empty.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev710560.app776656.Audio294721.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing as the cancel feature is implemented
				// in the onStartCommand() method of this class
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread when an intent arrives, before it joins the worker queue,
		// so a CANCEL can take effect while an earlier intent is still being processed.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app776656.Audio294721.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag is checked by onHandleIntent after a load and before an expansion,
				// while marking the loader and expander makes their own work report cancellation.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed on and queued, which is why
		// onHandleIntent has to recognise and ignore CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}	
}
