/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a playlist file through
 * Playlist.PlaylistLoader and checks its age. EXPAND builds a new playlist from the cached one
 * plus four string-array resources through Playlist.PlaylistExpander, and SAVE writes the cached
 * playlist to a file. Results pass between actions through the static cachedPlaylist, so EXPAND
 * and SAVE need an earlier LOAD or setPlaylist. Each status change is kept in a field and
 * committed to private preferences that the static helpers read. Outcomes go out as broadcasts,
 * and CANCEL is caught in onStartCommand so it can reach work already running.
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
 * IntentService runs onHandleIntent for queued intents one at a time on one worker thread, while
 * onStartCommand and onDestroy run on the main thread; that is why the shared fields below are
 * volatile.
 */
public class Audio295061_PlaylistManager extends IntentService {
	
	/**
	 * Static, so the playlist outlives a service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist cachedPlaylist;
	
	/**
	 * Copy of the last status, read by broadcastError and by onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load or save so that CANCEL and onDestroy reach the one in use.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by CANCEL; once true, later LOAD and EXPAND runs in this instance report cancellation.
	 */
	private volatile boolean cancelled;

	public Audio295061_PlaylistManager() {
		super("Audio295061_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return cachedPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file loads, is not cancelled and passes the age check.
	 * Otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND, or still LOADING
	 * after a cancel, which the caller then replaces.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// load playlist file
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: with maxAge 86400000 and a file timestamp 90000000 ms before now,
					// age is 90000000 > maxAge, so STALE and null; maxAge 0 or less skips the
					// check, and a negative age (timestamp after now) counts as stale.
					long age = now - playlistLoader.timestamp;
					
					// check for staleness
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// read the data from loaded file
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
	
	/**
	 * Returns UNKNOWN until setStatus has committed a value; the preferences name and STATUS key
	 * must match those in setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// get current saved status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev710560.app776656.Audio295061.PlaylistManager", Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	/**
	 * Lets other components seed or replace the cache before sending EXPAND or SAVE.
	 */
	static void setPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from save all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// save playlist to file
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev710560.app776656.Audio295061.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					
					intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
					
					sendBroadcast(intent);
					// Returning here keeps a successful save from reaching the error status below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call from another component right after this
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app776656.Audio295061.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the status field, so callers set the error status before calling; a null filename or
	 * id is left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app776656.Audio295061.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// send back status to requestor
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * All three helpers read the saved status, so they work from any ContextWrapper without a
	 * running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * The loader is left alone while SAVING because save uses the same playlistLoader field.
	 */
	@Override
	public void onDestroy() {
		// cancel any running or pending load unless a save is in progress,
		// and cancel any running or pending expansion
		if (status != PlaylistStatus.SAVING && 
			playlistLoader != null && 
			(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && 
			(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev710560.app776656.Audio295061.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
				// default maximum age is one day
				long maxAge = intent.getLongExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);					
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Checked before the null test, so a cancelled load reports CANCELLED_LOADING,
					// not PLAYLIST_NOT_LOADED.
					if (cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);						
					} else if (playlist != null) {
						if (playlist != null) {
							// broadcast and cache the playlist
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio295061.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The cache is set before the broadcast, so receivers calling
							// getPlaylist see the new list; status stays FRESH from loadPlaylist.
							cachedPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(broadcastIntent);
						}
					} else {
						// broadcast playlist not loaded
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio295061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries the reason loadPlaylist left, such as STALE or NOT_FOUND.
						broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(broadcastIntent);
					}					
				}
			} else if ("com.mivorio.dev710560.app776656.Audio295061.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				String id = null;
				
				// get the current playlist
				Playlist playlist = cachedPlaylist;

				if (playlist != null) {
					id = playlist.id;
					Playlist outputPlaylist = null;
					
					// Each id names a string-array resource, and each extra defaults to 0 when
					// absent; the four arrays read below are passed to expand together.
					int filesResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns saving off; a null filename with the flag set
					// reaches savePlaylist and ends as ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : 
						intent.getBooleanExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlist.id);						
						return;
					} else {
						// read resources and expand playlist if we have a playlist
						if (playlist != null) {
							Resources resources = getResources();
							
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									// The expander is built with only id and title, so the file
									// settings are copied over from the source playlist.
									playlistExpander.folder = playlist.folder;
									playlistExpander.mimeType = playlist.mimeType;
									playlistExpander.extension = playlist.extension;
									playlistExpander.sortOrder = playlist.sortOrder;

									outputPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Checked after expand, so a cancel that arrives during expansion discards the
					// output.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, id);						
					} else if (outputPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// cache the expanded list and broadcast
						if (outputPlaylist != null) {
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio295061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaces the cached list, so a later SAVE writes the expanded
							// version.
							cachedPlaylist = outputPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);

							sendBroadcast(broadcastIntent);
						}
						
						// Runs after the EXPANDED broadcast and moves status on to SAVING, then
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(outputPlaylist, filename);
						}
					} else {						
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, id);
					}
				} else {
					// With no cached playlist there is nothing to expand, so the error carries no
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);					
				}
			} else if ("com.mivorio.dev710560.app776656.Audio295061.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again; a null cache ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(cachedPlaylist, intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev710560.app776656.Audio295061.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
			
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev710560.app776656.Audio295061.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which checks the same loader and
				// expander again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);		
	}
	
}
