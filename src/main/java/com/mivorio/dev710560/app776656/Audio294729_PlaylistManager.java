/*
 * An IntentService that loads, expands and saves a single Playlist in the background, keeping the
 * current playlist in a static field that other components read and replace. Each request is
 * dispatched by action in onHandleIntent on the worker thread: LOAD reads a file through a
 * Playlist.PlaylistLoader and checks its age, EXPAND rebuilds the stored playlist from four
 * string-array resources through a Playlist.PlaylistExpander and may save it, and SAVE writes the
 * stored playlist to a file. Every status change goes through setStatus, which also persists it to
 * SharedPreferences so the static helpers can report it without a service instance. Results reach
 * the UI as broadcasts. CANCEL is handled in onStartCommand, which marks the current loader or
 * expander as cancelled and stops the service.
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

public class Audio294729_PlaylistManager extends IntentService
{
    /**
     * The one playlist shared by LOAD, EXPAND and SAVE; being static, it outlives each service
     * instance. onHandleIntent replaces it only after a successful load or expand, and
     * setLoadedPlaylist can replace it from outside.
     */
    private static Playlist loadedPlaylist;

    /**
     * Actions are matched in onHandleIntent; CANCEL does nothing there because onStartCommand acts
     * on it before the intent is queued.
     */
    private static final String ACTION_LOAD   = "com.mivorio.dev710560.app776656.Audio294729.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app776656.Audio294729.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.mivorio.dev710560.app776656.Audio294729.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app776656.Audio294729.PlaylistManager.action.CANCEL";

    /**
     * Preferences file holding the status name under PREFS_KEY_STATUS, written only by setStatus
     * and read back by readStoredStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app776656.Audio294729.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String EXTRA_STATUS               = "com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME             = "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS    = "com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID         = "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID        = "com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID   = "com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID          = "com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID";

    //Broadcasts sent to the UI
    private static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev710560.app776656.Audio294729.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app776656.Audio294729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev710560.app776656.Audio294729.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev710560.app776656.Audio294729.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR      = "com.mivorio.dev710560.app776656.Audio294729.PlaylistManager.broadcast.ERROR";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * cancel whichever loader or expander the worker thread last assigned.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Set only by a CANCEL intent; since stopSelf follows, it stays true for the rest of this
     * instance.
     */
    private volatile boolean cancelled;

    public Audio294729_PlaylistManager()
    {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio294729_PlaylistManager");
    }

    //Interface to PlaylistManager
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Returns null unless the file loaded without cancel or failure and is young enough. If the
     * loader was cancelled, the status is left as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
    {
        // This local shadows the static field, so loadPlaylist never publishes the playlist
        // itself; onHandleIntent assigns the static field after its cancel check.
        Playlist loadedPlaylist = null;
        // Stored in the field before load runs so that a CANCEL or onDestroy arriving during the
        // load can mark this loader cancelled.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null)
        {
            try
            {
                // The clock is read before loading, so age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if ((!fileLoader.isCancelled()) && (!fileLoader.hasFailed()))
                {
                    // Example: with the default limit of 86,400,000 ms, a timestamp 90,000,000 ms
                    // before now gives fileAge 90,000,000, which exceeds the limit and yields
                    // STALE; a timestamp later than now gives a negative age, also STALE; a limit
                    // of zero or less accepts any age.
                    final long fileAge = now - fileLoader.timestamp;
                    //If positive maxAge passed, treat file as stale if file is too old
                    if ((maxAgeMilliSecs <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMilliSecs)))
                    {
                        loadedPlaylist = fileLoader.getPlaylist(this);
                        // FRESH is set only on this path, where the age test passed.
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        //File is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (!fileLoader.isCancelled())
                {
                    //Loader reported failure
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                //Couldn't find the playlist
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                //Some other error
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. The stored string always comes from a
     * PlaylistStatus name written by setStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper context)
    {
        //Defaults
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The value persists after the service stops, so these helpers report the last status any
        // instance wrote.
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains(PREFS_KEY_STATUS))
        {
            status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStoredStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True for the whole of a LOAD or EXPAND request, since onHandleIntent stores LOADING or
     * EXPANDING before doing any work.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStoredStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStoredStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The next EXPAND or SAVE request works on whatever playlist is stored here.
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist)
    {
        Audio294729_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * error starts true so that every path except a completed save ends in ERROR_SAVING with an
     * error broadcast: a null playlist, a null or empty filename, or an IOException from save.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        boolean error = true;

        if (playlist != null)
        {
            if ((filename != null) && (!"".equals(filename)))
            {
                // Reached both from SAVE and from EXPAND with saving, so after an expand the
                // status moves from EXPANDED to SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Kept in the field so onDestroy sees status SAVING and leaves this loader alone.
                fileLoader = new Playlist.PlaylistLoader(playlist);
                if (fileLoader != null)
                {
                    try
                    {
                        fileLoader.save(this, filename);
                        // Cleared only after save returns without throwing; the SAVED broadcast
                        // follows the status change.
                        error = false;
                        setStatus(PlaylistStatus.SAVED);

                        //Send broadcast to UI
                        final Intent intent = new Intent();
                        if (intent != null)
                        {
                            intent.setAction(BROADCAST_PLAYLIST_SAVED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intent);
                        }
                    }
                    catch (IOException e)
                    {
                        //Some other error
                        e.printStackTrace();
                    }
                }
            }
        }

        if (error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null or empty here; broadcastError adds the extra only when it is
            // non-null.
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status and the stored copy together. commit writes synchronously, so
     * once this returns, readStoredStatus in another component sees the new value.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;

        //Save status to SharedPreferences
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Copies the current status field into EXTRA_STATUS, so each caller sets the failure status
     * first; a null filename or playlist id leaves that extra out.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        //Send broadcast to UI
        final Intent intent = new Intent();
        if (intent != null)
        {
            intent.setAction(BROADCAST_PLAYLIST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            if (filename != null)
            {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
            if (playlistId != null)
            {
                intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }
            sendBroadcast(intent);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        //Set cancelled flag on any items which are cancelable
        //Not allowed to cancel save.
        if (status != PlaylistStatus.SAVING)
        {
            // The loader is skipped while saving so a save is not interrupted; the expander is
            // cancelled whatever the status.
            if ((fileLoader != null) && (fileLoader.isPending() || fileLoader.isRunning()))
            {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Resources resources;
        String filename;
        long maxAgeMillisecs;
        Playlist playlist = null;

        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used only when the intent carries
                // no max-age extra.
                final long defaultMaxAgeMilliSecs = 24 * 60 * 60 * 1000;

                // Stored before the extras are read so the status shows LOADING for the entire
                // request.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMilliSecs);
                if ((filename != null) && (!"".equals(filename)))
                {
                    // A cancelled load returns null without changing status; the check below turns
                    // that into CANCELLED_LOADING rather than a NOT_LOADED broadcast.
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    //Check to see if we have been cancelled
                    if (cancelled || ((fileLoader != null) && fileLoader.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                //Send broadcast to UI
                                final Intent intentSend = new Intent();
                                if (intentSend != null)
                                {
                                    intentSend.setAction(BROADCAST_PLAYLIST_LOADED);
                                    intentSend.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The static playlist is replaced before the broadcast is
                                    // sent, so a receiver calling getLoadedPlaylist sees the new
                                    // one.
                                    Audio294729_PlaylistManager.loadedPlaylist = playlist;
                                    intentSend.putExtra(EXTRA_FILENAME, filename);
                                    sendBroadcast(intentSend);
                                }
                            }
                        }
                        else
                        {
                            //Send broadcast to UI
                            final Intent intentSend = new Intent();
                            if (intentSend != null)
                            {
                                intentSend.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                intentSend.addCategory(Intent.CATEGORY_DEFAULT);
                                // Carries the status loadPlaylist left, such as STALE, NOT_FOUND
                                // or ERROR_LOADING, so the UI can tell why nothing was loaded.
                                intentSend.putExtra(EXTRA_STATUS, status.name());
                                intentSend.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(intentSend);
                            }
                        }
                    }
                }
                else
                {
                    // A missing or empty filename fails before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // A resource-id extra that is absent leaves 0 in the matching variable below.
                final int defaultResId = 0;

                setStatus(PlaylistStatus.EXPANDING);

                int filesResId = defaultResId;
                int titlesResId = defaultResId;
                int descriptionsResId = defaultResId;
                int trackTypesResId = defaultResId;
                boolean saveAfterExpand = false;

                //Expands the loaded playlist - result stays in memory
                playlist = loadedPlaylist;

                // Expansion works only on a playlist already stored by a LOAD, an earlier EXPAND
                // or setLoadedPlaylist; with none, the request ends in ERROR_EXPANDING with
                // neither filename nor id in the broadcast.
                if (playlist != null)
                {
                    final String playlistId = playlist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, defaultResId);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, defaultResId);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, defaultResId);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, defaultResId);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string is excluded here; a null filename with the flag set
                    // reaches savePlaylist, which ends in ERROR_SAVING.
                    saveAfterExpand = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    //Check to see if we have been cancelled
                    if (cancelled)
                    {
                        // Cancelled before expanding: the request ends here and the stored
                        // playlist is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    }
                    else
                    {
                        //Good to expand
                        final String[] files;
                        final String[] titles;
                        final String[] descriptions;
                        final String[] trackTypes;

                        resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before expand runs so CANCEL or onDestroy can
                            // call cancel on it. It copies id, title and the metadata fields of
                            // the stored playlist, then expand takes the four arrays and build
                            // returns a new Playlist.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null)
                            {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.author = playlist.author;
                                playlistExpander.link = playlist.link;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                        else
                        {
                            playlist = null;
                        }
                    }

                    //Check again to see if we have been cancelled
                    if ((playlistExpander != null) && (playlistExpander.isCancelled()))
                    {
                        // A cancel during expand discards the built playlist, so the stored
                        // playlist stays as it was.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (playlist != null)
                            {
                                //Send broadcast to UI
                                final Intent intentSend = new Intent();
                                if (intentSend != null)
                                {
                                    intentSend.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    intentSend.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The expanded playlist replaces the stored one, so a later
                                    // SAVE writes the expanded version.
                                    Audio294729_PlaylistManager.loadedPlaylist = playlist;
                                    intentSend.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    sendBroadcast(intentSend);
                                }
                            }

                            if (saveAfterExpand)
                            {
                                // Saving runs in the same request, so the status continues from
                                // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist(playlist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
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
                // A null stored playlist is not checked here; savePlaylist turns it into
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                //Save the loaded playlist
                playlist = loadedPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                //Handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for every start request before IntentService queues the intent, so
     * CANCEL takes effect at once instead of waiting behind the request in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                //This is how we cancel the current operation
                cancelled = true;
                if (fileLoader != null)
                {
                    // Unlike onDestroy, this marks the loader cancelled whatever the current
                    // status.
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy.
                stopSelf(); //Prevent further operations
            }
        }

        // super queues the intent, CANCEL included, for onHandleIntent, and its return value is
        // passed back unchanged.
        return super.onStartCommand(intent, flags, startId);
    }
}
