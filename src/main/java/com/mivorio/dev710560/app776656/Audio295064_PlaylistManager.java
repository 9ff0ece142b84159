/*
 * Runs playlist work (loading from a file, expanding from string-array resources, saving to a
 * file) on the IntentService worker thread and reports each outcome by broadcast. onHandleIntent
 * dispatches on the intent action to loadPlaylist, the inline expand branch or savePlaylist. A
 * successful load or expand leaves its playlist in a static field, so a later save or expand works
 * on whatever that field holds. Every step records a status both in a field and in a private
 * preferences file, which readStatus and the isLoading, isSaving and isExpanding helpers read from
 * any context. Cancel intents are handled in onStartCommand on the main thread, which flags the
 * running loader or expander for the worker to notice.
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

public class Audio295064_PlaylistManager extends IntentService
{
	/**
	 * Broadcast actions sent back to listeners; each uses CATEGORY_DEFAULT and carries the file
	 * name, the playlist id or the status name as extras.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app776656.Audio295064.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app776656.Audio295064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app776656.Audio295064.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app776656.Audio295064.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev710560.app776656.Audio295064.PlaylistManager.broadcast.ERROR";
    /**
     * Actions accepted in the starting intent; any other action is ignored by onHandleIntent.
     */
    static final String ACTION_LOAD = "com.mivorio.dev710560.app776656.Audio295064.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.mivorio.dev710560.app776656.Audio295064.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev710560.app776656.Audio295064.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.mivorio.dev710560.app776656.Audio295064.PlaylistManager.action.EXPAND";
    static final String EXTRA_FILENAME = "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS";
    /**
     * Preferences file and key where setStatus stores the status as the enum constant's name, so
     * it can be read without binding to the service.
     */
    static final String PREF_FILE = "com.mivorio.dev710560.app776656.Audio295064.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance for as long as the process lives; written only
	 * after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand on the main thread marks these as cancelled while the worker
     * thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and not cleared anywhere in this class, so it stays true for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
    
	public Audio295064_PlaylistManager()
	{
		super("Audio295064_PlaylistManager");
	}

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and its age is within
     * the limit; otherwise it returns null with the status set, except that a cancelled load
     * leaves the status unchanged. A maxAgeMillisecs of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
    {
        Playlist result = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled.
        loader = new Playlist.PlaylistLoader();
        long now;
        if (null != loader)
        {
            try
            {
                // Taken before the load, so the time spent loading does not count toward the
                // playlist's age.
                now = System.currentTimeMillis();
            	loader.load(this, fileName);
            
            	if (!loader.isCancelled() && !loader.hasFailed())
            	{
            		long age = now - loader.timestamp;
            		// With the default one-day limit of 86,400,000 ms, a file stamped 90,000,000
            		// ms ago is STALE and gives null, and so does a timestamp in the future
            		// (negative age).
            		if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
            		{
            			setStatus(PlaylistStatus.STALE);
            		}
            		else
            		{
            			result = loader.getPlaylist(this);
            		
            			setStatus(PlaylistStatus.FRESH);
            		}
            	}
            	else if (loader.hasFailed())
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            }
            catch (FileNotFoundException e)
            {
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty file name. On success it sends
     * PLAYLIST_SAVED and returns early; a null playlist, an empty or null name, or an IOException
     * all fall through to ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null)
        {
        	if (fileName != null && !"".equals(fileName))
        	{
                setStatus(PlaylistStatus.SAVING);
                // Kept in the shared field; onDestroy leaves it alone while the status is SAVING,
                // so a save in progress is not marked cancelled.
                loader = new Playlist.PlaylistLoader(playlist);
                if (null == loader)
                	return;
                try
                {
                	loader.save(this, fileName);
                	setStatus(PlaylistStatus.SAVED);

                	// broadcast playlist saved to allow activities to respond
                    Intent intent = new  Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    this.sendBroadcast(intent);
                    return;
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
        	}
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Uses commit, which writes synchronously, so once this returns, readStatus in another
     * component already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
    	SharedPreferences prefs = this.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    	if (null != prefs)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (null != editor)
    		{
    			editor.putString(PREF_STATUS, newStatus.name());
    			editor.commit();
    		}
    	}
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * happened. The file name and id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
    	Intent intent = new  Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (fileName != null)
    		intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.sendBroadcast(intent);
    }
    
    /**
     * Gives UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    	if (null != prefs)
    	{
			if (prefs.contains(PREF_STATUS))
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
    }
    
    static boolean isLoading(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Also true while EXPANDING, matching the expand path that can end in a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Marks the loader cancelled by setting its state directly; the expander has its own
        // cancel method.
        if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander && (expander.isPending() || expander.isRunning()))
        	expander.cancel();
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist playlist = null;
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancellation flag wins, so a playlist that did load is then dropped and
                    // reported as CANCELLED_LOADING.
                    if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (null != playlist)
                    {
                        // broadcast playlist - success
                        if (null != playlist)
                        {
                            Intent bcast = new Intent();
                            bcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so
                            // receivers can read it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            this.sendBroadcast(bcast);
                        }
                    }
                    else
                    {
                        // broadcast playlist not loaded
                        Intent bcast = new Intent();
                        // The status extra tells receivers why nothing loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra(EXTRA_STATUS, status.name());
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        this.sendBroadcast(bcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist sourcePlaylist = currentPlaylist;
            	String playlistId = null;
            	Playlist resultPlaylist = null;
            	if (null != sourcePlaylist)
            	{
            		playlistId = sourcePlaylist.id;
                    // Callers must pass all four ids. A missing one defaults to 0, which is never
                    // a valid resource id, so getStringArray would throw
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off. A missing (null) name still passes this
                    // test, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		// Checked before reading any resources, so a cancel that arrived earlier skips
            		// the expansion entirely.
            		if (cancelled)
            		{
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                    return;
            		}
            		else
            		{
                        resultPlaylist = null;
            			if (sourcePlaylist != null)
            			{
            				Resources resources = getResources();
            				if (resources != null)
            				{
	            				expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
	            				if (null != expander)
	            				{
	            					String[] files = resources.getStringArray(filesResId);
	            					String[] titles = resources.getStringArray(titlesResId);
	            					String[] descriptions = resources.getStringArray(descriptionsResId);
	            					String[] trackTypes = resources.getStringArray(trackTypesResId);

	            					// The expander carries over the source playlist's metadata, so
	            					// the expanded playlist keeps the same id, title, description,
	            					// image, author and link.
	            					expander.description = sourcePlaylist.description;
	            					expander.imageUrl = sourcePlaylist.imageUrl;
	            					expander.author = sourcePlaylist.author;
	            					expander.link = sourcePlaylist.link;
	            					
		            				resultPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	            				}
            				}
            			}
            		}
            		// Catches a cancel from onStartCommand that arrived while expand was running.
            		if (null != expander && expander.isCancelled())
            		{
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
            		}
                    else if (resultPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // broadcast playlist - success
                        if (null != resultPlaylist)
                        {
                            Intent bcast = new Intent();
                            bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = resultPlaylist;
                            bcast.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                            this.sendBroadcast(bcast);
                        }
                        if (saveAfterExpanding)
                        {
                        	// The status then moves from EXPANDED to SAVING and ends as SAVED or
                        	// ERROR_SAVING, with the matching broadcast.
                        	savePlaylist(resultPlaylist, fileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // Reached when no playlist has been loaded or expanded yet; the error carries
                    // no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // With no current playlist this still ends as ERROR_SAVING, reported through
                // broadcastError.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// cancellation is handled in onStartCommand
            }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so it can stop work the worker is
		// busy with. The cancel intent is still passed on to super and later ignored by
		// onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (null != loader)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (null != expander)
				expander.cancel();
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
