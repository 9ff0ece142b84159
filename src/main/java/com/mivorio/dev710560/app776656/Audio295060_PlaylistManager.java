/*
 * Background service that loads, expands and saves playlists, one queued request at a time on its
 * worker thread, and reports each outcome by broadcast. Load and expand replace the static current
 * playlist that the rest of the app reads. Save writes that playlist, or a freshly expanded one,
 * to a named file. Each status change is also written to a private shared-preferences key, so
 * other components can check progress through the static helpers without a service instance.
 * Cancel requests are handled in onStartCommand on the main thread, so they can flag the running
 * loader or expander while the worker is still busy.
 */
package com.mivorio.dev710560.app776656;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio295060_PlaylistManager extends IntentService {
	
	public static final String ACTION_CANCEL = "com.mivorio.dev710560.app776656.Audio295060.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.mivorio.dev710560.app776656.Audio295060.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev710560.app776656.Audio295060.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev710560.app776656.Audio295060.PlaylistManager.action.EXPAND";
	public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app776656.Audio295060.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app776656.Audio295060.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app776656.Audio295060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app776656.Audio295060.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app776656.Audio295060.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError reads it to fill
	 * EXTRA_STATUS, and onDestroy reads it from the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread and read by the worker. Nothing resets it, so it stays true for the
	 * rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for the current load or save, so cancel and onDestroy can reach it from the
	 * main thread; each new request replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * The currently loaded playlist. If null, a playlist has not been loaded.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works from any context. It
	 * returns UNKNOWN when the key is absent; Enum.valueOf throws if the stored string is not a
	 * constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app776656.Audio295060.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.Audio295060.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString("STATUS", newStatus.name());
				prefsEd.commit();
			}
		}	
	}
	
	/**
	 * For example, LOADING or EXPANDING gives true, and SAVED gives false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = getStatus(context);
		return (state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus state = getStatus(context);
		return (state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	public Audio295060_PlaylistManager() {
		super("Audio295060_PlaylistManager");
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect even while
	 * onHandleIntent is blocked on another request. The cancel intent is still passed to super,
	 * and it later reaches onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
				// A missing or empty filename is rejected before any loader is created; the error
				// broadcast carries ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked only after loadPlaylist returns, and it takes
					// precedence over any result. A stale expander from an earlier expand request
					// can also trigger this branch.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent responseIntent = new Intent();
						      	responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						    	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    	// The shared playlist changes only on success. The status stays
						    	// FRESH, as set by loadPlaylist.
						    	currentPlaylist = playlist;
						    	responseIntent.putExtra(EXTRA_FILENAME, filename);
							    sendBroadcast(responseIntent);
							}
						}
						else {
							Intent responseIntent = new Intent();
					      	responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					    	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	// Carries the reason loadPlaylist recorded, such as STALE or
					    	// NOT_FOUND, so receivers can tell an old file from a missing one.
					    	responseIntent.putExtra(EXTRA_STATUS, status.name());
					    	responseIntent.putExtra(EXTRA_FILENAME, filename);
						    sendBroadcast(responseIntent);
						}
					}				
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion always starts from the shared current playlist; with none loaded, the
				// request ends in ERROR_EXPANDING.
				Playlist originalPlaylist = currentPlaylist;
				
				String outputPlaylistId = null;
				if (originalPlaylist != null) {
					outputPlaylistId = originalPlaylist.id;
					int unexpandedListRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int unexpandedTitlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int unexpandedDescsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int unexpandedTrackTypeListRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both a non-empty filename and the flag. A null filename passes
					// this test, but savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(outputFilename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before expansion starts returns at once, with a single
					// error broadcast and no further status change.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						playlist = null;
						return;
					}
					else if (originalPlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// Stored in the field before expand() blocks, so a cancel on the main
							// thread can stop it. The original's metadata is copied across so the
							// built playlist keeps them.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.folder);
							if (expander != null) {
								String[] fileNames = res.getStringArray(unexpandedListRes);
								String[] titles = res.getStringArray(unexpandedTitlesRes);
								String[] descriptions = res.getStringArray(unexpandedDescsRes);
								String[] trackTypes = res.getStringArray(unexpandedTrackTypeListRes);
								
								expander.lastModified = originalPlaylist.lastModified;
								expander.title = originalPlaylist.title;
								expander.sourcePath = originalPlaylist.sourcePath;
								expander.label = originalPlaylist.label;
								
								playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
									
					// Cancellation is checked before the result, so a partly built playlist is
					// discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, outputPlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent responseIntent = new Intent();
					      	responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	// Replaced before the optional save, so the save writes the expanded
					    	// playlist. Listeners get EXPANDED first, then SAVED or an error.
					    	currentPlaylist = playlist;
					    	responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    sendBroadcast(responseIntent);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(playlist, outputFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, outputPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, outputPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever playlist is current; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}		
		}
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field. onDestroy leaves it alone while status is SAVING, so a
			// write in progress is not cancelled.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			try {
				if (loader != null) {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent responseIntent = new Intent();
		      	responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		    	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	responseIntent.putExtra(EXTRA_FILENAME, filename);
			    sendBroadcast(responseIntent);	
				}
			} catch (IOException x) {
				// Any write failure ends in ERROR_SAVING, and no SAVED broadcast is sent.
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancel playlist load if in progress and possible.
		if (status != PlaylistStatus.SAVING && loader != null 
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Every failure uses this single action. Receivers tell the cause apart by EXTRA_STATUS, and
	 * they get the filename or playlist id only when it is non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent responseIntent = new Intent();
      	responseIntent.setAction(BROADCAST_ERROR);
    	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	responseIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		responseIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
	    sendBroadcast(responseIntent);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before the load, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
						
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long diff = now - loader.timestamp;
					// For example, with maxAge 86400000 and a timestamp two days old, diff is
					// 172800000, which is over the limit, so the status is STALE and null is
					// returned. A future timestamp gives a negative diff and is also STALE. A
					// maxAge of zero or less disables the check.
					if (maxAgeMilliSecs > 0 && (diff < 0 || diff > maxAgeMilliSecs)) {
						// File on disk is too old -- not usable, mark as STALE.
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					// A cancelled load that did not fail leaves the status at LOADING;
					// onHandleIntent then detects the cancellation itself.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException x) {
				// Caught before IOException because it is a subclass, which keeps a missing file
				// distinct from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
}
