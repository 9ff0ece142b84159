/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a saved playlist and accepts it
 * only if it is fresh enough, EXPAND builds a fuller playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Results go out as
 * DEFAULT-category broadcasts, and a loaded or expanded playlist is kept in a static field that
 * other components reach through static accessors. Each status change is committed to private
 * SharedPreferences, so the static status queries work without a service instance. CANCEL is
 * handled in onStartCommand on the main thread, which flags and cancels the loader and expander
 * the worker thread is using.
 */
package com.mivorio.dev710560.app776656;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio295049_PlaylistManager extends IntentService {
    /**
     * Broadcast actions sent back to listeners; ERROR and PLAYLIST_NOT_LOADED carry the status
     * name under the STATUS extra so receivers can tell the reason.
     */
    static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.mivorio.dev710560.app776656.Audio295049.PlaylistManager.broadcast.ERROR";
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app776656.Audio295049.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app776656.Audio295049.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app776656.Audio295049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app776656.Audio295049.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys read from incoming intents and written to outgoing broadcasts; the four RES_ID
     * extras name string-array resources and are used only by EXPAND.
     */
    static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME";
    static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID";
    static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS";
    static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Actions dispatched in onHandleIntent; CANCEL is also intercepted earlier, in onStartCommand.
     */
    static final String PLAYLIST_MANAGER_SERVICE_ACTION_CANCEL = "com.mivorio.dev710560.app776656.Audio295049.PlaylistManager.action.CANCEL";
    static final String PLAYLIST_MANAGER_SERVICE_ACTION_EXPAND = "com.mivorio.dev710560.app776656.Audio295049.PlaylistManager.action.EXPAND";
    static final String PLAYLIST_MANAGER_SERVICE_ACTION_LOAD = "com.mivorio.dev710560.app776656.Audio295049.PlaylistManager.action.LOAD";
    static final String PLAYLIST_MANAGER_SERVICE_ACTION_SAVE = "com.mivorio.dev710560.app776656.Audio295049.PlaylistManager.action.SAVE";
    /**
     * 24 hours in milliseconds (24 × 60 × 60 × 1000); LOAD falls back to the same value when the
     * max-age extra is absent.
     */
    static final long PLAYLIST_MANAGER_SERVICE_DEFAULT_MAX_AGE_MILLISECS = 86400000;
    static final String PLAYLIST_MANAGER_SERVICE_NAME = "Audio295049_PlaylistManager";
    /**
     * Private preferences file holding the last status under the STATUS key; setStatus and the
     * static getStatus both depend on this name.
     */
    static final String PLAYLIST_MANAGER_SERVICE_PREFS_NAME = "com.mivorio.dev710560.app776656.Audio295049.PlaylistManager";
    static final String PLAYLIST_MANAGER_SERVICE_PREFS_STATUS = "STATUS";
    /**
     * Process-wide and not persisted: set by a successful LOAD or EXPAND and read by EXPAND and
     * SAVE, so it outlives a service instance but not the process.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here resets it, so after a CANCEL this instance treats later LOAD and EXPAND work as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The expander and loader in use by the worker thread, kept in fields so onStartCommand and
     * onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status; broadcastError reports this value, so each error status
     * must be set before the error broadcast.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader store;

    /**
     * The starting UNKNOWN exists only in memory; the preferences keep whatever an earlier
     * instance wrote until the first setStatus here.
     */
    public Audio295049_PlaylistManager() {
        super(PLAYLIST_MANAGER_SERVICE_NAME);
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns the stored playlist only if it loaded and is fresh enough, otherwise null, with the
     * reason left in status. Age is measured from the moment loading began. With a max age of
     * 86400000 and a file stamped 1000 ms earlier, age is 1000 and the result is FRESH. A stamp 25
     * hours old, or one later than the clock (negative age), gives STALE and null. A max age of 0
     * or less accepts any age.
     */
    private Playlist loadPlaylist(String filename, long playlistMaxAgeMilliSecs) {
        Playlist playlist = null;
        this.store = new Playlist.PlaylistLoader();
        if (this.store != null) {
            try {
                long millis = System.currentTimeMillis();
                this.store.load(this, filename);
                if (this.store.isCancelled() || this.store.hasFailed()) {
                    // A cancelled load leaves the status untouched here; the caller sees the
                    // cancellation and sets CANCELLED_LOADING.
                    if (!this.store.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                millis -= this.store.timestamp;
                if (playlistMaxAgeMilliSecs <= 0 || (millis >= 0 && millis <= playlistMaxAgeMilliSecs)) {
                    playlist = this.store.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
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
     * Reads the status that other components see; an absent key gives UNKNOWN. A stored string
     * matching no PlaylistStatus constant would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_SERVICE_PREFS_NAME, MODE_PRIVATE);
        return (prefs == null || !prefs.contains(PLAYLIST_MANAGER_SERVICE_PREFS_STATUS)) ? playlistStatus : PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_SERVICE_PREFS_STATUS, playlistStatus.name()));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components replace the playlist that the next EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. If either is missing, or save throws
     * IOException, it ends at ERROR_SAVING and sends an error broadcast carrying the filename,
     * which may be null. On success it reports SAVED and broadcasts PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.store = new Playlist.PlaylistLoader(playlist);
            if (this.store == null) {
                return;
            }
            try {
                this.store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intentBroadcast = new Intent();
                intentBroadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
                intentBroadcast.addCategory("android.intent.category.DEFAULT");
                intentBroadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                sendBroadcast(intentBroadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first for broadcastError. commit writes synchronously, so a getStatus
     * call from another component right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SERVICE_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_SERVICE_PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status comes from the field, so callers set the error status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String errorPlaylistId) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        intentBroadcast.addCategory("android.intent.category.DEFAULT");
        intentBroadcast.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intentBroadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }
        if (errorPlaylistId != null) {
            intentBroadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, errorPlaylistId);
        }
        sendBroadcast(intentBroadcast);
    }

    /**
     * These queries read the persisted status, so they reflect the last state any instance wrote,
     * even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * An in-flight load is cancelled unless the status is SAVING, in which case the save is left
     * to finish; the expander is cancelled only while pending or running.
     */
    @Override
    public void onDestroy() {
        if (!(this.status == PlaylistStatus.SAVING || this.store == null || (!this.store.isPending() && !this.store.isRunning()))) {
            this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Intents are handled one at a time on the worker thread; each branch first sets a working
     * status so the static queries see it during the work.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (PLAYLIST_MANAGER_SERVICE_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                long playlistMaxAgeMillis = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(playlistFilename, playlistMaxAgeMillis);
                // Checked even when a playlist came back, so a cancel that arrived during loading
                // wins over a successful read; a cancelled expander from an earlier EXPAND also
                // cancels this load.
                if (this.cancelled
                        || (this.store != null && this.store.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                        intentBroadcast.addCategory("android.intent.category.DEFAULT");
                        // Published before the broadcast so receivers calling getCurrentPlaylist
                        // see the new playlist; the status stays FRESH as set by loadPlaylist.
                        currentPlaylist = playlist;
                        intentBroadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, playlistFilename);
                        sendBroadcast(intentBroadcast);
                        return;
                    }
                    return;
                } else {
                    // The status sent here is whatever loadPlaylist left, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                    intentBroadcast.addCategory("android.intent.category.DEFAULT");
                    intentBroadcast.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, this.status.name());
                    intentBroadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, playlistFilename);
                    sendBroadcast(intentBroadcast);
                    return;
                }
            } else if (PLAYLIST_MANAGER_SERVICE_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist set by the last LOAD, EXPAND or
                // setCurrentPlaylist.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured from the source so error broadcasts name the playlist that failed to
                // expand.
                String errorPlaylistId = playlist.id;
                // A missing resource-id extra reads as 0.
                int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // A null filename passes the empty-string test, so a request with the flag set but
                // no filename still attempts a save, which ends in ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The author, image, description and link are copied from the source
                            // playlist; the four resource arrays are handed to expand.
                            this.expander.author = playlist.author;
                            this.expander.image = playlist.image;
                            this.expander.description = playlist.description;
                            this.expander.link = playlist.link;
                            expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion takes priority even if expand returned a result.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, errorPlaylistId);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                        intentBroadcast.addCategory("android.intent.category.DEFAULT");
                        // Replaces the current playlist before broadcasting; the broadcast carries
                        // the expanded playlist's id.
                        currentPlaylist = expandedPlaylist;
                        intentBroadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(intentBroadcast);
                    }
                    // Saving afterwards moves the status from EXPANDED to SAVING, then to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, errorPlaylistId);
                    return;
                }
            } else if (PLAYLIST_MANAGER_SERVICE_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the current playlist is; if there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
                return;
            } else if (PLAYLIST_MANAGER_SERVICE_ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
                return;
            } else {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the cancel reaches the loader
        // and expander while the worker thread is still busy with an earlier intent.
        if (intent != null && PLAYLIST_MANAGER_SERVICE_ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.store != null) {
                this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed to super here and queued, and onHandleIntent does
        // nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
