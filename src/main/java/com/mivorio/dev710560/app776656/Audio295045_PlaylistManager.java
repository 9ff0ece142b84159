/*
 * A background IntentService that loads, expands and saves a Playlist on its worker thread and
 * reports each outcome by broadcast. onHandleIntent dispatches on the action: LOAD goes through
 * loadPlaylist, EXPAND builds a new playlist from four resource string arrays and the current
 * playlist's metadata, and SAVE goes through savePlaylist. The static currentPlaylist carries a
 * result from one request to the next and to other classes. setStatus writes each status change
 * both to a volatile field and to a private SharedPreferences key, which getStatus reads. CANCEL
 * is acted on in onStartCommand, which runs on the main thread, so it can flag the loader or
 * expander the worker thread is using.
 */
package com.mivorio.dev710560.app776656;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio295045_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist set by one request stays available after this service instance
     * stops, for a later EXPAND or SAVE request and for callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audio295045_PlaylistManager() {
        super("Audio295045_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it needs only a context and no
     * running service. It returns UNKNOWN when the key has never been written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app776656.Audio295045.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
        }
        
        return ret;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving. With status EXPANDING,
        // isLoading, isExpanding and isSaving all return true.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is not flagged while status is SAVING, so a save in progress is left to
        // finish. The expander is cancelled in any status.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app776656.Audio295045.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
                // The default is 86,400,000 ms, which is 24 hours. A value of zero or less turns
                // off the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename fails at once with ERROR_LOADING. broadcastError leaves
                // out the FILENAME extra when it is null.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is tested before the null result, because a cancelled load also
                    // returns null and would otherwise be reported as not loaded.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent err = new Intent();
                        err.setAction("com.mivorio.dev710560.app776656.Audio295045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        err.addCategory(Intent.CATEGORY_DEFAULT);
                        err.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());
                        err.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(err);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev710560.app776656.Audio295045.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sending, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist. Status stays FRESH, as set
                            // by loadPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app776656.Audio295045.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist playlistToExpand = currentPlaylist;
                // The id is taken before any work, so the later error broadcasts can name the
                // playlist even when expansion produces nothing.
                String playlistId = (playlistToExpand == null) ? null : playlistToExpand.id;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // A missing extra gives 0, so the caller must supply all four array resource
                    // ids.
                    final int filesArrayResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
                    // This is true only when the extra is true and the filename is not the empty
                    // string. A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && 
                        intent.getBooleanExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A CANCEL that arrived before this point skips the expansion and ends the
                    // request here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        final Resources resources = (playlistToExpand == null) ? null : getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesArrayResId);
                                final String[] titles = resources.getStringArray(titlesArrayResId);
                                final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
                                // The new playlist keeps the source playlist's id, title and these
                                // metadata fields. Only its tracks come from the arrays.
                                expander.description = playlistToExpand.description;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.artist = playlistToExpand.artist;
                                expander.category = playlistToExpand.category;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // a cancel that arrives while expanding is reported here
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // EXPANDED is set before the broadcast and before the optional save. The
                        // save then moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev710560.app776656.Audio295045.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) savePlaylist(playlist, filename);
                    }
                }
            } else if ("com.mivorio.dev710560.app776656.Audio295045.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds. A null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev710560.app776656.Audio295045.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here instead of in onHandleIntent because this runs on the main thread
        // as soon as the intent arrives, rather than waiting in the queue behind the running job.
        if ((intent != null) && "com.mivorio.dev710560.app776656.Audio295045.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf leads to onDestroy, which cancels the loader and expander again if they are
            // still pending or running.
            stopSelf();
        }
        // super is still called, so the CANCEL intent is also queued and later reaches
        // onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Checks the playlist, then the filename, and only then writes. On success it broadcasts
     * PLAYLIST_SAVED with the filename; on an IOException it sets ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            } else {
                setStatus(PlaylistStatus.SAVING);
                // This replaces any loader left by an earlier LOAD, so onDestroy and a CANCEL act
                // on the save instead.
                this.loader = new Playlist.PlaylistLoader(playlist);

                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev710560.app776656.Audio295045.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);
                    }

                }
            }
        }
    }

    /**
     * Returns the playlist only when the load is neither cancelled nor failed and is not too old;
     * otherwise it returns null with the reason in status. now is taken before loading, so age is
     * measured from the start of the request. Example: with maxAge 86,400,000 and a timestamp
     * 90,000,000 ms before now, age exceeds maxAge, so the result is STALE and null. A timestamp
     * in the future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist ret = null;

        this.loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or failed: nothing to return
                    if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    final long age = now - loader.timestamp;
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        ret = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return ret;
    }

    /**
     * The STATUS extra comes from the current field, so each caller calls setStatus first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent err = new Intent();
        err.setAction("com.mivorio.dev710560.app776656.Audio295045.PlaylistManager.broadcast.ERROR");
        err.addCategory(Intent.CATEGORY_DEFAULT);
        err.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) err.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) err.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(err);
    }

    /**
     * The field is set first for the cancel checks. commit writes synchronously, so getStatus in
     * another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.Audio295045.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

}
