/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each step's status in private shared preferences, so other components can poll it
 * through the static status queries, and reports outcomes with broadcast intents. A loaded or
 * expanded playlist is held in a static field shared across the process, and a save writes
 * whatever that field holds. Cancel requests are caught in onStartCommand before they are queued:
 * they set a flag, cancel the active loader or expander, and stop the service.
 */
package com.mivorio.dev710560.app776656;

import android.app.IntentService;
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
public class Audio295050_PlaylistManager extends IntentService {
	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Current status of this service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Current playlist loader, if any.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Current playlist expander, if any.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Indicates whether any current activity has been cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Returns the process-wide playlist last stored by a successful load, an expansion or
	 * setCurrentPlaylist, or null until one of those happens.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads through a PlaylistLoader kept in the loader field, so a cancel or onDestroy can stop
	 * it. Returns the playlist only when it is fresh enough; otherwise it returns null with the
	 * reason stored in the status.
	 */
	private Playlist loadPlaylist(final String inFilename, 
			final long inMaxAge) {
		Playlist outPlaylist = null;
		
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	    		// Taken before loading, so the time spent reading the file does not add to the
	    		// playlist's measured age.
	    		long now = System.currentTimeMillis();
	    		loader.load(this, inFilename);
	        	// A cancelled load that has not failed sets no status here, so LOADING remains
	        	// until onHandleIntent replaces it with CANCELLED_LOADING.
	        	if (!loader.isCancelled() && !loader.hasFailed()) {
	        		long age = now - loader.timestamp;
	        		// A max age of zero or less accepts any age. With the default 86,400,000 ms
	        		// and a timestamp 90,000,000 ms old, age exceeds the limit, so the result is
	        		// STALE and null. A timestamp later than now gives a negative age and is also
	        		// STALE.
	        		if (inMaxAge <= 0 || (age >= 0 && age <= inMaxAge)) {
		        		outPlaylist = loader.getPlaylist(this);
		        		setStatus(PlaylistStatus.FRESH);
	        		}
	        		else
	        			setStatus(PlaylistStatus.STALE);
	        	}
	        	else if (loader.hasFailed())
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        } catch (FileNotFoundException e) {
	        	// Caught before IOException because it is a subclass, so a missing file is
	        	// reported as NOT_FOUND rather than ERROR_LOADING.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
    	}
    	
    	return outPlaylist;
	}

	/**
	 * Returns the status of the given context's PlaylistManager.
	 * @param inContext  The context whose PlaylistManager's status is desired.
	 * @return The status of the given context's PlaylistManager.
	 */
	static PlaylistStatus getStatus(ContextWrapper inContext) {
		// Reads the value persisted by setStatus, so any context can query it, even without a
		// running service instance; a missing key yields UNKNOWN.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings 
					= inContext.getSharedPreferences("com.mivorio.dev710560.app776656.Audio295050.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
		    if (settings.contains("STATUS"))
		    	result = PlaylistStatus.valueOf(settings.getString("STATUS",
		    			PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist inPlaylist) {
		currentPlaylist = inPlaylist;
	}
	
	/**
	 * Writes the playlist through a loader built around it. On success the status becomes SAVED
	 * and the filename is broadcast; a null playlist, a null or empty filename, or an IOException
	 * yields ERROR_SAVING and an error broadcast instead.
	 */
	private void savePlaylist(final Playlist inPlaylist,
							  final String inFilename) {
		boolean success = false;

		if (inPlaylist != null && inFilename != null 
		 && !"".equals(inFilename)) {
			// Set before writing so that onDestroy leaves this loader running and
			// isSavingOrExpanding reports true meanwhile.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(inPlaylist);

			if (loader != null) {
				try {
					loader.save(this, inFilename);
					success = true;
					
					setStatus(PlaylistStatus.SAVED);
					
			    	Intent result = new Intent();
					result.setAction("com.mivorio.dev710560.app776656.Audio295050.PlaylistManager.broadcast.PLAYLIST_SAVED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", inFilename);
					sendBroadcast(result);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// One exit for every failure path: bad arguments and write errors both end here.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(inFilename, null);
		}
	}
	
	/**
	 * Keeps the volatile copy for onDestroy and broadcasts, and the persisted copy for the static
	 * queries. commit writes synchronously, so a getStatus call that follows sees the new value.
	 */
	private void setStatus(final PlaylistStatus inStatus) {
		status = inStatus;
		final SharedPreferences settings 
		   = getSharedPreferences("com.mivorio.dev710560.app776656.Audio295050.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
		        editor.putString("STATUS", inStatus.name());

		        editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status so receivers can tell which operation failed and how; filename
	 * and playlist ID are added only when non-null.
	 */
	private void broadcastError(final String inFilename,
			                    final String inPlaylistID) {
    	Intent result = new Intent();
    	result.setAction("com.mivorio.dev710560.app776656.Audio295050.PlaylistManager.broadcast.ERROR");
    	result.addCategory(Intent.CATEGORY_DEFAULT);
    	result.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());
    	if (inFilename != null)
    		result.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", inFilename);
    	if (inPlaylistID != null)
    		result.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", inPlaylistID);
		sendBroadcast(result);
	}
	
	static boolean isExpanding(ContextWrapper inContext) {
		return (getStatus(inContext) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper inContext) {
		PlaylistStatus status = getStatus(inContext);
		return (status == PlaylistStatus.LOADING
			 || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper inContext) {
		PlaylistStatus status = getStatus(inContext);
		return (status == PlaylistStatus.SAVING
			 || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
    	// The loader is cancelled by setting its state directly, and this is skipped while SAVING
    	// so teardown does not interrupt a write.
    	if (status != PlaylistStatus.SAVING 
    	 && loader != null && (loader.isPending() || loader.isRunning()))
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
    		
    	super.onDestroy();
    }

	public Audio295050_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio295050_PlaylistManager");
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, handling one queued intent at a time in arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app776656.Audio295050.PlaylistManager.action.LOAD".equals(action)) {
				// Persisted before the extras are read, so pollers see the load as under way at
				// once.
				setStatus(PlaylistStatus.LOADING);

				final String filename 
						= intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs 
						= intent.getLongExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", 
											  24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked before the result, so a playlist loaded after a
					// cancel is discarded. The expander check also counts a cancelled expansion,
					// since that field persists between intents.
					if (cancelled 
					 || (loader != null && loader.isCancelled()) 
					 || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						Intent result = new Intent();
				    	result.setAction("com.mivorio.dev710560.app776656.Audio295050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    	result.addCategory(Intent.CATEGORY_DEFAULT);
				    	// Sends the status left by loadPlaylist (NOT_FOUND, STALE or
				    	// ERROR_LOADING) so receivers can tell a stale file from a missing one.
				    	result.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());
				    	result.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(result);
					}
					else {
						if (playlist != null) {
							Intent result = new Intent();
					    	result.setAction("com.mivorio.dev710560.app776656.Audio295050.PlaylistManager.broadcast.PLAYLIST_LOADED");
					    	result.addCategory(Intent.CATEGORY_DEFAULT);
					    	// Assigned before broadcasting, so receivers calling
					    	// getCurrentPlaylist see the new playlist; the status stays FRESH from
					    	// loadPlaylist.
					    	currentPlaylist = playlist;
					    	result.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(result);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev710560.app776656.Audio295050.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistID = null;
				// A local snapshot, so a concurrent setCurrentPlaylist cannot change the source
				// playlist midway through the expansion.
				final Playlist current = currentPlaylist;
				if (current != null) {
					playlistID = current.id;
					
					boolean shouldSaveAfterExpanding = false;
					final int filesResID = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID",
							0);
					final int titlesResID = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID",
							0);
					final int descriptionsResID 
								= intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID
							   = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
	    					"com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
					// A null filename also passes this test, and if saving is requested,
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename))
						shouldSaveAfterExpanding 
								= intent.getBooleanExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					}
					else if (current != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field so a cancel or onDestroy can stop it; the
							// current playlist's metadata is copied onto it before expanding.
							expander = new Playlist.PlaylistExpander(current.id, current.title);
	
							if (expander != null) {
					    		final String[] files = res.getStringArray(filesResID);
					    		final String[] titles = res.getStringArray(titlesResID);
					    		final String[] descriptions = res.getStringArray(descriptionsResID);
					    		final String[] trackTypes = res.getStringArray(trackTypesResID);
					    		expander.title = current.title;
					    		expander.description = current.description;
					    		expander.author = current.author;
					    		expander.imageUrl = current.imageUrl;
					    		        		
						    	// The four resource string arrays feed the expander, and the built
						    	// playlist later replaces the current one.
						    	playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation again takes priority over any result the expander produced.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
					    	Intent result = new Intent();
					    	result.setAction("com.mivorio.dev710560.app776656.Audio295050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					    	result.addCategory(Intent.CATEGORY_DEFAULT);
					    	currentPlaylist = playlist;
					    	result.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(result);
						}
						
						// Runs after the EXPANDED broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (shouldSaveAfterExpanding)
							savePlaylist(playlist, filename);
					}
				}
				else {
					// With no current playlist, playlistID is still null, so the error broadcast
					// carries no ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else if ("com.mivorio.dev710560.app776656.Audio295050.PlaylistManager.action.SAVE".equals(action)) {
				// Set even when savePlaylist will reject its arguments; in that case it is
				// replaced by ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
    					"com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev710560.app776656.Audio295050.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
	 * work already running on the worker thread; the volatile fields make these changes visible
	 * there.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app776656.Audio295050.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				// Stopping the service triggers onDestroy, which cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}
		// Queues the intent, a cancel included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
