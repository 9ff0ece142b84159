/*
 * Runs playlist loading, expansion and saving on a background service and reports each outcome
 * through broadcasts. onHandleIntent takes LOAD, EXPAND and SAVE intents one at a time on the
 * service's worker thread, while onStartCommand and onDestroy run on the main thread and cancel
 * the loader or expander held in fields. Each status change goes through setStatus, which stores
 * it both in a field and in shared preferences, so the static getStatus helpers can read it from
 * any component. A loaded or expanded playlist is kept in a static field that receivers read
 * through getPlaylist; EXPAND and SAVE both work on that field, so it must be filled first.
 */
package com.mivorio.dev710560.app776656;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio294725_PlaylistManager extends IntentService
{

	public static final String ACTION_LOAD = "com.mivorio.dev710560.app776656.Audio294725.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev710560.app776656.Audio294725.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev710560.app776656.Audio294725.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev710560.app776656.Audio294725.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app776656.Audio294725.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app776656.Audio294725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app776656.Audio294725.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app776656.Audio294725.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app776656.Audio294725.PlaylistManager.broadcast.ERROR";
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;	//24 hours in milliseconds
	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	protected static final String PLAYLIST_MANAGER_SHARED_PREFS_NAME = "com.mivorio.dev710560.app776656.Audio294725.PlaylistManager";
	protected static final String PLAYLIST_MANAGER_SHARED_PREFS_STATUS = "STATUS";
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL in onStartCommand and checked by the LOAD and EXPAND branches of
	 * onHandleIntent.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever loader is loading or saving, so the main-thread cancel paths can reach the
	 * work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so activities can read the playlist through getPlaylist after a broadcast; it
	 * outlives this service instance.
	 */
	private static Playlist currentPlaylist;
	
	public Audio294725_PlaylistManager()
	{
		super("Audio294725_PlaylistManager");
	}
	
    /**
     * Null until a load or expand succeeds or setPlaylist is called.
     */
    static Playlist getPlaylist()
    {
    	return currentPlaylist;
    }
	
	/**
	 * Returns null on stale, missing, failed, cancelled or unreadable files; the status left
	 * behind says which, except for cancel, which leaves it unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		// The loader is stored in the field rather than a local so a CANCEL arriving mid-load can
		// mark it cancelled.
		if ((playlistLoader = new Playlist.PlaylistLoader()) != null)
		{
			try
			{
				// Taken before the read, so time spent loading does not add to the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long age = now - playlistLoader.timestamp;
					// With the 24-hour default of 86,400,000 ms, a timestamp 90,000,000 ms old
					// gives STALE; a timestamp in the future gives a negative age and is also
					// STALE. A maxAge of zero or less turns the check off.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted value rather than the field, so it works without a running service
	 * instance; returns UNKNOWN when nothing is stored. The stored string always comes from
	 * setStatus via name(), so valueOf can map it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_SHARED_PREFS_STATUS))
		{
			ret = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return ret;
	}
	
    static void setPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	boolean success = false;
		
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// SAVING must be set before the loader field is replaced, because onDestroy leaves the
			// loader alone only while the status is SAVING.
			setStatus(PlaylistStatus.SAVING);
			if ((playlistLoader = new Playlist.PlaylistLoader(playlist)) != null)
	        {
	        	try
	        	{
	        		playlistLoader.save(this, filename);
	        		success = true;
	        	}
	        	catch(IOException e)
	        	{
	        		e.printStackTrace();
	        	}
	        }
		}

		if (success)
		{
			setStatus(PlaylistStatus.SAVED);
			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (filename != null)
			{
				playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
			}

			sendBroadcast(playlistSavedIntent);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }
    
	/**
	 * commit writes synchronously, so a receiver calling getStatus after the next broadcast sees
	 * this value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MANAGER_SHARED_PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS is read from the field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}				
		
		sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reflects the persisted status, so it stays true only until the running intent records its
	 * outcome.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
    public void onCreate()
    {
        super.onCreate();
    }

	@Override
    public void onDestroy() 
	{
    	//never interrupt a save operation
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
    	{
    		//just stop a loader
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	// The expander is cancelled even during a save, since saving runs through the loader.
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
    	{
    		playlistExpander.cancel();
    	}
    	
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename;
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set before the filename check, so a missing filename moves LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra means the 24-hour default; passing zero or a negative value
				// accepts a file of any age.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				
					// Any of three cancel signals counts: the flag from onStartCommand, the
					// loader's own state, or an expander cancelled earlier on this instance. Any
					// of them turns the result into CANCELLED_LOADING, even if a playlist was
					// read.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							//successful load - notify any listeners
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so a receiver calling getPlaylist sees
							// the new playlist.
							setPlaylist(playlist);
							if (filename != null)
							{
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							}
							sendBroadcast(playlistLoadedIntent);
						}
						else
						{
							Intent playlisNotLoadedIntent = new Intent();
							playlisNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlisNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND or ERROR_LOADING as set by
							// loadPlaylist.
							playlisNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							if (filename != null)
							{
								playlisNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							}
							sendBroadcast(playlisNotLoadedIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Reads the static field once so this whole branch works on one instance even if
				// setPlaylist runs meanwhile.
				Playlist currentPlaylistInstance = currentPlaylist;
				if (currentPlaylistInstance != null)
				{
					//get basic properties of current playlist to replace later with expanded playlist properties
					String currentPlaylistId = currentPlaylistInstance.id;

					//intent contains ids of arrays in xml containing basic file track properties
				    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				    
				    filename = intent.getStringExtra(EXTRA_FILENAME);
				    boolean saveAfterExpand = false;
				    // A null filename passes this test, so the save flag may be read; savePlaylist
				    // then ends in ERROR_SAVING.
				    if (!"".equals(filename))
				    {
				    	saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				    }
				    
					Playlist expandedPlaylist = null;
					
					// Cancelling before any work starts returns early with CANCELLED_EXPANDING.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistInstance.id);
						return;
					}
					else if (currentPlaylistInstance != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Kept in the field so onStartCommand and onDestroy can cancel the
							// expansion.
							if ((playlistExpander = new Playlist.PlaylistExpander(currentPlaylistInstance.id, currentPlaylistInstance.title)) != null)
				    		{
				    			String[] files = resources.getStringArray(filesResId);
				    			String[] titles = resources.getStringArray(titlesResId);
				    			String[] descriptions = resources.getStringArray(descriptionsResId);
				    			String[] trackTypes = resources.getStringArray(trackTypesResId);
				    			//set other properties on expander to correct playlist instance values
				    			Playlist.PlaylistExpander expander = playlistExpander;
				    			// Copies the source playlist's descriptive fields so the built
				    			// playlist keeps them.
				    			expander.title = currentPlaylistInstance.title;
				    			expander.creator = currentPlaylistInstance.creator;
				    			expander.description = currentPlaylistInstance.description;
				    			expander.info = currentPlaylistInstance.info;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				    		}
						}
					}
					
					// Checked before the success case so a cancelled expansion is never published,
					// even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						//successful load - notify any listeners
						if (expandedPlaylist != null)
						{
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before broadcasting, as in the load
							// path.
							setPlaylist(expandedPlaylist);
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(playlistExpandedIntent);
						}
						
						// The status then moves on from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpand)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds; when it is null the save reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//unlikely to get here because will stop during onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can reach a loader or
	 * expander that the worker thread is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		boolean needToStopSelf = false;

		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				//if currently loading - just set state to CANCELLED
				if (playlistLoader != null)
		    	{
		    		//just stop a loader
		    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
				if (playlistExpander != null)
		    	{
		    		playlistExpander.cancel();
		    	}
				
				// The CANCEL intent is still passed to super below and queued, which reaches the
				// empty branch in onHandleIntent if the service has not stopped.
				needToStopSelf = true;
			}
		}
		
		if (needToStopSelf)
		{
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
