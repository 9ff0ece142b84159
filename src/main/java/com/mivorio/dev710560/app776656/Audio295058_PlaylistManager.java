/*
 * Runs playlist jobs one at a time on a background worker: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it. Each job starts from an action
 * intent and ends with a broadcast. A loaded or expanded playlist is kept in a process-wide
 * static, where later EXPAND and SAVE jobs find it. Progress is stored in shared preferences so
 * that other components can poll it through the static status helpers. A CANCEL intent is caught
 * in onStartCommand, on the main thread, so it can stop a job that is already running.
 */
package com.mivorio.dev710560.app776656;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio295058_PlaylistManager extends IntentService {
    public Audio295058_PlaylistManager() {
		// The string names the IntentService worker thread. The UNKNOWN status is only held in
		// memory until setStatus persists a real one.
		super("Audio295058_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
	}

    /**
     * Shared by every instance in the process: LOAD and EXPAND write it, and EXPAND and SAVE read
     * it, so jobs pass playlists through it rather than through intents.
     */
    private static Playlist _currentPlaylist;

	static Playlist getCurrentPlaylist(){
        return _currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist){
        _currentPlaylist = playlist;
    }

    /**
     * These fields are written on the worker thread and read on the main thread by onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;

    /**
     * Returns the playlist only when it loaded fresh; otherwise returns null and leaves the reason
     * in status. The loader is kept in a field so a cancel can reach it mid-load.
     */
    private Playlist loadPlaylist(String fileName, long maxAge){
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from before the load starts. With the default one-day limit
                // (86400000 ms), a file stamped two hours earlier has fileAge 7200000 and is
                // FRESH. A timestamp in the future gives a negative age, which counts as STALE.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = now - loader.timestamp;
                    // a non-positive max age means the cached file never goes stale
                    if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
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
	 * A null or empty file name fails at once with ERROR_SAVING. On success it broadcasts
	 * PLAYLIST_SAVED; an IOException falls through to the error broadcast below.
	 */
	private void savePlaylist(Playlist playlist, String fileName){
        if (playlist == null || fileName == null || "".equals(fileName)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev710560.app776656.Audio295058.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", fileName);
            this.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

    /**
     * commit writes synchronously, so by the time a broadcast goes out, readStatus in another
     * component already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.Audio295058.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored value is an enum name written
     * by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app776656.Audio295058.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")){
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The STATUS extra comes from the current status, so callers must call setStatus before this.
     * File name and id are added only when non-null.
     */
    private void broadcastError(String fileName, String id) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app776656.Audio295058.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", fileName);
        }
        if (id != null) {
            intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        this.sendBroadcast(intent);
    }

	static boolean isExpanding(ContextWrapper context){
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading, and in isSaving below it also counts as saving, so both report
	 * true during an expand.
	 */
	static boolean isLoading(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader doing a save is left alone, so only a pending or running load is cancelled when
        // the service is torn down.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())){
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        // An empty or missing file name skips loading and reports ERROR_LOADING. The max age
        // defaults to one day in milliseconds.
        if ("com.mivorio.dev710560.app776656.Audio295058.PlaylistManager.action.LOAD".equals(action)){
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
            long maxAge = intent.getLongExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName != null && !"".equals(fileName)) {
                Playlist playlist = this.loadPlaylist(fileName, maxAge);
                // Cancellation is checked first, so a cancelled job reports CANCELLED_LOADING even
                // if a playlist came back.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                } else if (playlist != null){
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev710560.app776656.Audio295058.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast, so receivers can read
                        // it at once. The status stays FRESH, as loadPlaylist set it.
                        Audio295058_PlaylistManager.setCurrentPlaylist(playlist);
                        loadedIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", fileName);
                        this.sendBroadcast(loadedIntent);
                    }
                } else {
                    // Reached when loadPlaylist returned null without a cancel. The status it
                    // carries tells STALE, NOT_FOUND and ERROR_LOADING apart.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.dev710560.app776656.Audio295058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", fileName);
                    this.sendBroadcast(notLoadedIntent);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
            }
        } else if ("com.mivorio.dev710560.app776656.Audio295058.PlaylistManager.action.EXPAND".equals(action)){
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            String id = null;
            // Expanding needs a current playlist from an earlier LOAD or EXPAND; without one the
            // job ends with ERROR_EXPANDING and no id.
            Playlist sourceList = Audio295058_PlaylistManager.getCurrentPlaylist();
            if (sourceList != null){
                id = sourceList.id;
                int filesResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
                // An empty file name forces saving off. A missing name leaves the flag as sent,
                // and the later save then fails with ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                // This catches a CANCEL that arrived before the expander was created; the check
                // after the expand catches one that arrived during it.
                if (cancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourceList.id);
                    return;
                } else if (sourceList != null){
                    Resources res = this.getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(sourceList.id, sourceList.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The new expander inherits ordering, count limit, cache days and
                            // flags from the source list, so the expanded list keeps those
                            // settings.
                            expander.randomOrder = sourceList.randomOrder;
                            expander.countLimit = sourceList.countLimit;
                            expander.cacheDays = sourceList.cacheDays;
                            expander.flags = sourceList.flags;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The cancel check runs before the null check, so a cancelled expand reports
                // CANCELLED_EXPANDING whatever expand returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev710560.app776656.Audio295058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio295058_PlaylistManager.setCurrentPlaylist(playlist);
                        expandedIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.sendBroadcast(expandedIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so the status moves on from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.mivorio.dev710560.app776656.Audio295058.PlaylistManager.action.SAVE".equals(action)){
            // savePlaylist sets SAVING again; this earlier call just marks the job before the
            // current playlist is read.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = Audio295058_PlaylistManager.getCurrentPlaylist();
            String fileName = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, fileName);
        } else if ("com.mivorio.dev710560.app776656.Audio295058.PlaylistManager.action.CANCEL".equals(action)){
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel here
            // reaches a job already running on the worker. The queued copy then does nothing in
            // onHandleIntent.
            if ("com.mivorio.dev710560.app776656.Audio295058.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null){
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null){
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then also cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }
        // The super call queues every intent, CANCEL included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
