/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job by the intent's action string and reporting each outcome as a broadcast with
 * category DEFAULT. Progress is kept in a volatile field and also committed to a private
 * SharedPreferences entry, so the static helpers can read the last status from any ContextWrapper
 * without a service instance. The loaded or expanded playlist sits in a static field that expand
 * reads and save writes out, so expand needs an earlier successful load or setCurrentPlaylist
 * call. A CANCEL intent is caught on the main thread in onStartCommand and marks the running
 * loader or expander as cancelled.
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
public class Audio294713_PlaylistManager extends IntentService {

    /**
     * One hour in milliseconds. The default maximum playlist age is 24 of these, which is
     * 86,400,000 ms.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * SharedPreferences file and key under which setStatus stores the status as its enum name.
     */
    private static final String PREFERENCES_STATUS = "com.mivorio.dev710560.app776656.Audio294713.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Incoming actions that onHandleIntent dispatches on. CANCEL is also checked earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev710560.app776656.Audio294713.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app776656.Audio294713.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app776656.Audio294713.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app776656.Audio294713.PlaylistManager.action.CANCEL";

    /**
     * Outgoing broadcast actions. Error and not-loaded broadcasts carry the status name so
     * receivers can tell the cause.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app776656.Audio294713.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app776656.Audio294713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app776656.Audio294713.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app776656.Audio294713.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev710560.app776656.Audio294713.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by the incoming request intents and the outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written only through setStatus, so it matches the stored preference. It is volatile because
     * the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives this service instance; a later instance's expand or save job reads
     * whatever an earlier job left here.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned on the worker thread and read on the main thread by onStartCommand and onDestroy.
     * The loader field holds either the load loader or the save loader created by savePlaylist.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class. LOAD checks it after loading
     * and EXPAND checks it before expanding.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFERENCES_STATUS, MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS,PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return(getStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading here and as saving in isSaving, because an expand job may
     * end with a save.
     */
    static boolean isLoading(ContextWrapper ctxWrapper) {
        PlaylistStatus status = getStatus(ctxWrapper);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctxWrapper) {
        PlaylistStatus status = getStatus(ctxWrapper);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // The IntentService(String) superclass requires a worker thread name.
    public Audio294713_PlaylistManager() {
        super("Audio294713_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the save loader, so this condition leaves a save alone and
        // only cancels a pending or running load or expansion.
        if(status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a job that is already running instead of waiting behind it. The intent is still passed
        // to super and later reaches onHandleIntent, where CANCEL does nothing.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null) expander.cancel();
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before any work starts, so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                Playlist loaded = null;

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A value of zero or less turns off the age check in loadPlaylist.
                final long oldest = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * HOUR);
                if(filename != null && ! "".equals(filename)) {
                    loaded = loadPlaylist(filename, oldest);

                    // An expander left cancelled by an earlier EXPAND in this instance also makes
                    // this load report CANCELLED_LOADING.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(loaded != null){
                        // Status is already FRESH here, set by loadPlaylist.
                        if(loaded != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the current playlist
                            setCurrentPlaylist(loaded);

                            loadedIntent.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        // loadPlaylist returned null after setting STALE, NOT_FOUND or
                        // ERROR_LOADING, and that status is sent so receivers can tell which.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so a concurrent setCurrentPlaylist call cannot swap the playlist
                // partway through this job.
                Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                if(playlist != null) {
                    String playlistId = null;
                    playlistId = playlist.id;

                    // Expand the playlist, i.e., add Items from their various resources
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts stops the job here, so no
                    // expander is created.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        if(playlist != null) {
                            Resources res = getResources();
                            if(res != null) {
                                // Stored in the field before expand runs, so onStartCommand and
                                // onDestroy can cancel it mid-expansion. The playlist's metadata
                                // is copied across so the built copy keeps it.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if(expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descrResId);
                                    final String[] trackTypes = res.getStringArray(trackTypeResId);

                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.link = playlist.link;
                                    expander.category = playlist.category;
                                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked after expand returns; a cancelled expander is reported as cancelled
                    // even when a playlist was built.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if(expanded != null) {
                            // Set before the broadcast. A requested save then overwrites it with
                            // SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            if(expanded != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replace current playlist with expanded copy
                                setCurrentPlaylist(expanded);

                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                                sendBroadcast(expandedIntent);
                            }

                            // Save expanded playlist if requested
                            if(save) {
                                // Runs on the same thread inside this job, so receivers get
                                // PLAYLIST_EXPANDED before the save result.
                                savePlaylist(expanded, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // There is no current playlist, so the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Serialize the "current playlist" state data
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }

        return;
    }

    /**
     * commit() writes synchronously, so other components reading getStatus see the new value once
     * this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_STATUS, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREFERENCE_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(errorIntent);
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an IO error. Each case except
     * cancel sets a status saying which; on cancel the status stays at LOADING. The loader goes
     * into the field before load runs so a cancel can reach it.
     */
    private Playlist loadPlaylist(String filename, long oldestMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader == null) return playlist;

        try {
            // Captured before load, so the time load takes does not add to the playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if(loader.isCancelled()) return playlist;
            if(loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // Load the playlist
            long age = now - loader.timestamp;
            // For example, a timestamp 30 hours old gives an age of 108,000,000 ms, which is over
            // 86,400,000 ms, so the file is STALE and no playlist is built. A timestamp in the
            // future gives a negative age and is also STALE.
            if (oldestMillis > 0 && (age < 0 || age > oldestMillis)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Replaces the loader field with one that wraps the playlist; this is why onDestroy checks for
     * SAVING. On success it sets SAVED and broadcasts PLAYLIST_SAVED; on IOException it sets
     * ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);

                sendBroadcast(savedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


}
