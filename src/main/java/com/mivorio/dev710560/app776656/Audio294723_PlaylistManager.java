/*
 * Handles playlist load, expand and save requests delivered as intents, recording progress as a
 * PlaylistStatus in both a field and shared preferences and reporting each outcome by broadcast.
 * onHandleIntent picks the work by action: load goes through loadPlaylist, which rejects caches
 * older than a maximum age; expand builds a new playlist from four resource string arrays plus the
 * current playlist's metadata and may then call savePlaylist; save writes the current playlist.
 * Cancel intents are caught in onStartCommand on the main thread, which sets a flag and cancels
 * the loader or expander the worker thread is using through volatile fields. A successful load or
 * expand replaces the static currentPlaylist that getPlaylist returns.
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
 * IntentService running load, expand and save requests one at a time on a worker thread. Progress
 * is kept in the status field and mirrored to shared preferences, so other components can read it
 * through getStatus without binding to the service.
 */
public class Audio294723_PlaylistManager extends IntentService {

    // Action list
    private static final String ACTION_LOAD = "com.mivorio.dev710560.app776656.Audio294723.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app776656.Audio294723.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app776656.Audio294723.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app776656.Audio294723.PlaylistManager.action.CANCEL";

    /**
     * Name of the preferences file holding the single "STATUS" key that setStatus writes and
     * getStatus reads.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev710560.app776656.Audio294723.PlaylistManager";
    /**
     * Action of every failure broadcast sent by broadcastError; it carries the status name and,
     * when known, the filename or playlist id.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev710560.app776656.Audio294723.PlaylistManager.broadcast.ERROR";

    // Broadcast messages sent when processing completes
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app776656.Audio294723.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app776656.Audio294723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app776656.Audio294723.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app776656.Audio294723.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Names of Extras that this IntentService may receive
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACKTYPES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Maximum cache age in milliseconds for a load; zero or less accepts any age.
     */
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Has no effect when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Names of Extras used when sending processing status, notifications etc.
    public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static so the loaded or expanded playlist outlives this service instance and can be read
     * through getPlaylist; it is only replaced when a load or expand succeeds.
     */
    private static Playlist currentPlaylist; // Playlist returned by loading or expansion. May be modified.
    /**
     * In-memory copy of the last status passed to setStatus; volatile because onDestroy reads it
     * on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while the
     * worker thread is running them.
     */
    private volatile Playlist.PlaylistLoader loader;    // Reference to loader.
    private volatile Playlist.PlaylistExpander expander;    // Reference to expander.
    /**
     * Set only by a cancel intent in onStartCommand; checked before a load result is accepted and
     * before an expansion starts.
     */
    private volatile boolean cancelled; // Flag to indicate cancellation requested.

    /**
     * Creates the service, naming its worker thread.
     */
    public Audio294723_PlaylistManager() {
        super("Audio294723_PlaylistManager");
    }

    /**
     * Null until a load or expand succeeds or setPlaylist is called.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Obtains status of any processing from Shared Preferences
     *
     * @param contextWrapper: Allows this routine to get called from other parts of package
     * @return: current status
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
                                                                      MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // Stored strings come only from setStatus via name(), so valueOf maps them back to the
            // same constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return (status);
    }

    /**
     * Lets other components replace the playlist that later expand and save requests work from.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING also counts as loading and, in isSavingOrExpanding, as saving, since an expand may end
        // with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with no action or an unrecognised one fall through and do nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86,400,000 ms = 24 × 60 × 60 × 1000, so by default a cache older than a day
                // counts as stale.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L); // one day
                // A missing or empty filename fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a returned playlist, so a load cancelled after
                    // reading still reports CANCELLED_LOADING and leaves currentPlaylist
                    // unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status stays FRESH as set by loadPlaylist; currentPlaylist is
                            // replaced before the broadcast so receivers calling getPlaylist see
                            // the new list.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // With no cancellation, a null playlist means loadPlaylist set STALE,
                        // NOT_FOUND or ERROR_LOADING, and that status is sent so receivers can
                        // tell, for example, an outdated cache from a missing file.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist;
                // Expansion works from a snapshot of currentPlaylist; with none, the request ends
                // in ERROR_EXPANDING.
                Playlist listToExpand = currentPlaylist;
                if (listToExpand != null) {
                    final String id = listToExpand.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // For example, a filename of "" gives false even if the save extra is true.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancellation already requested returns at once, before any expander is
                    // built.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, listToExpand.id);
                        return;
                    } else {
                        playlist = null;
                        if (listToExpand != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before expand runs so a cancel intent or
                                // onDestroy can stop it mid-expansion.
                                expander = new Playlist.PlaylistExpander(listToExpand.id, listToExpand.title);

                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Metadata is copied from the source playlist so the expanded
                                    // playlist keeps its description, image, author and website.
                                    expander.description = listToExpand.description;
                                    expander.imageUrl = listToExpand.imageUrl;
                                    expander.author = listToExpand.author;
                                    expander.website = listToExpand.website;

                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation during expand is checked before the result, so a partly built
                    // playlist is discarded.
                    if (expander != null && expander.isCancelled()) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio294723_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so receivers calling getPlaylist get
                            // the expanded list.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audio294723_PlaylistManager.EXTRA_PLAYLIST_ID,
                                                     currentPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast; status then moves on to SAVING and
                        // finally SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well because savePlaylist sets SAVING only after its inputs pass the
                // check.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING with an error
                // broadcast.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // If this is a cancellation request, process it here
            final String action = intent.getAction();
            // Checked here because onStartCommand runs on the main thread as soon as the intent
            // arrives, whereas onHandleIntent would only see it after the queued work had
            // finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly; the expander has its
                    // own cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        // The superclass call still queues the intent, so a cancel also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // If status indicates we're saving, we can't allow the thread to be killed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Unlike the loader, the expander is cancelled whatever the status, even when a save
        // follows the expansion.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Reads the status field, so each caller calls setStatus first to put the right status in the
     * broadcast.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Loads playlist
     *
     * @param filename:      name of file to load
     * @param maxAgeMillis:  maximum age to check for caching; zero or less accepts any age
     * @return: the playlist, or null if failure
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field so a cancel intent or onDestroy can cancel this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading so the cache age is measured from when the request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves status at LOADING; onHandleIntent then sets
                // CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example, with maxAgeMillis 86,400,000 and a file saved 25 hours ago, age
                    // is 90,000,000, which is over the limit, so the status is STALE and null is
                    // returned; a timestamp later than now also counts as stale.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    /**
     * Saves playlist
     *
     * @param playlist:    playlist to save
     * @param filename:    name of file to save playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        // Invalid inputs skip the save and go straight to the failure path.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader for writing; keeping it in the field while
            // status is SAVING means onDestroy leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // Set only once save returns without throwing.
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio294723_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Both rejected inputs and an IOException from save end here.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes a status update to Shared Preferences
     *
     * @param newStatus
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, so broadcastError and onDestroy see the new status even if the
        // preferences cannot be written.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made afterwards sees the new
                // value.
                editor.commit();
            }
        }
    }
}
