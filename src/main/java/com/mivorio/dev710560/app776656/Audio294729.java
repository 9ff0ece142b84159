/*
 * Runs an audio playlist screen. It gets its Playlist in one of two ways: it builds it straight
 * from resource arrays, or it asks the Audio294729_PlaylistManager service to load or expand it,
 * and the result comes back as broadcasts to PlaylistManagerReceiver. The playlist is shown in a
 * RecyclerView through PlaylistAdapter, and play, pause, stop, previous and next are sent to a
 * bound AudioService as Intents. AudioService broadcasts state, position and now-playing text back
 * to AudioServiceReceiver, which drives the seek bar, time labels, title and play/pause buttons.
 * Shuffle and repeat modes are kept in one shared preferences file and read back before each
 * indicator or menu update. The call order matters: onCreate builds views and starts loading,
 * onStart binds the service and registers receivers, playbackConnection reconciles the two
 * playlists when binding completes, and onStop undoes the onStart work.
 */
package com.mivorio.dev710560.app776656;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar buttons, and the adapter calls back
 * into it both for row taps (onItemClick) and for building each row's context menu
 * (onCreateTrackContextMenu). The three roles are why loadListAdapter passes this activity three
 * times.
 */
public class Audio294729 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Registered in onStart and unregistered in onStop for the two SetRingtoneService result
     * actions that follow a startService call in setRingtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Handles the results of the LOAD, EXPAND and SAVE requests sent to
     * Audio294729_PlaylistManager. The new playlist does not travel in the intent; it is read back
     * through the static Audio294729_PlaylistManager.getLoadedPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlayingThisPlaylist;
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app776656.Audio294729.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because afterwards the comparison would
                // be made against the new object. Unlike isPlayingThisPlaylist(), this local test
                // also counts a bound service that has no playlist yet as playing this one, so
                // that service is handed the loaded playlist too.
                isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read from preferences before the swap, so the user's saved choice
                // overrides whatever modes were stored with the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio294729_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before the adapter is updated so that the current index
                    // and player state copied from the service playlist are already in place when
                    // the rows are bound.
                    syncPlaylist(playlist);
                    loadListAdapter();
                    updateIndicators();
                    // Saving right after a load puts this playlist back into the manager through
                    // setLoadedPlaylist and sends a SAVE request with the same file name.
                    savePlaylistState();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        // Every setPlaylist call in this class is followed by resetting startIndex
                        // to 0.
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // If playback was already paused, the blink controller is stopped so the
                    // current-time label is not toggled while nothing is playing.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                }
            } else if ("com.mivorio.dev710560.app776656.Audio294729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the screen falls back to expanding from
                // the resource arrays. That result comes back below as PLAYLIST_EXPANDED or as
                // ERROR with ERROR_EXPANDING.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app776656.Audio294729.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This repeats the PLAYLIST_LOADED sequence but skips savePlaylistState, because
                // expandPlaylist already asked the manager to save after expanding. The refresh
                // animation is stopped even when no playlist came back.
                isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio294729_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    loadListAdapter();
                    updateIndicators();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev710560.app776656.Audio294729.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app776656.Audio294729.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other string. Only ERROR_EXPANDING is acted on,
                // by stopping the refresh animation that expandPlaylist started.
                String status = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Drops every broadcast unless the service is playing the same playlist as this screen, so
     * playback started from another playlist does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name. The PLAYER_TYPE extra read above
                // is not kept.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing means a new track is starting: the title comes from the service,
                    // the seek bar and current time go back to zero, the pause button is shown and
                    // the time label starts blinking.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        break;
                    // On stop the progress resets and the play button returns. The title is
                    // cleared only when it is not already the "no track" string, so that message
                    // stays visible once shown.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every row is re-bound after any state change, so the adapter redraws rows with
                // the service's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same unit as getDuration, because updateSeekBar sets the
                // bar's max from getDuration. TimeFormatter turns that value into the label text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app776656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTime(time);
                }
            } else if ("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the "no track" string. A real text that arrives
                // while the service is stopped is blanked unless "no track" is showing. For
                // example, stopped with "Song" on screen and "Song" arriving gives "".
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                msg = "";
                            }
                        }
                    }
                }
                setTrackTitle(msg);
            } else if ("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app776656.broadcast.ERROR".equals(action)) {
                // Playback error messages go into the title line; a missing message leaves the
                // title as it was.
                String msg = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds the share text for a track as "title (album, artist, year) url" and wraps it in the
     * listening_to format string. Empty parts are left out together with their comma: title
     * "Intro" with only artist "Band" set and no shareable URI gives "Intro (Band)". With no
     * title, the URL alone is used and no metadata or URL is appended. A null item passes "" into
     * the format.
     */
    private String getNowPlayingText(AudioItem item) {
        String title;
        if (item != null) {
            title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    title = item.url;
                } else {
                    title = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The bracket is added only when at least one of album, artist or year has text,
                // so a bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // The URL is appended after a space only in the titled branch and only when the
                // item reports a shareable URI; the untitled branch has already used the URL as
                // the title.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.url;
                }
            }
        } else {
            title = "";
        }
        return getString(R.string.listening_to, title);
    }


    /**
     * Reconciles the cache service's per-URL records with the disk and with playback. For each
     * playlist item it clears cached flags whose file is gone, starts queued downloads, and marks
     * the service's current track PLAYING, STREAMING or PAUSED while other tracks go to STOPPED.
     * doInBackground reads owner's fields off the UI thread and dereferences owner without a
     * check, so owner must be set before execute. It returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio294729 owner;

        @Override
        protected final Object doInBackground(Object[] nothingParam) {
            boolean keepCached;
            boolean queuedDownloads;
            AudioItem currentItem;
            String url;
            boolean currentTrack;
            CacheItem cacheItem;
            boolean changed = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // When storage is not available, keepCached is false and the test below clears
                // every cached flag, whether or not the file exists.
                keepCached = CacheSettings.isStorageAvailable();
                queuedDownloads = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // When the service plays another playlist, currentItem is only a placeholder:
                    // every use of currentTrack below is combined with samePlaylist, so no track
                    // here is treated as current.
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    currentItem = samePlaylist ? owner.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int playlistSize = owner.playlist.size();
                    // isCancelled is checked for each item, so cancel(true) from onStop ends the
                    // loop between items.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            url = item.url;
                            currentTrack = item.isSameAs(currentItem);
                            if (owner.cacheService.hasItem(url)) {
                                cacheItem = owner.cacheService.getItem(url);
                                // A cached flag survives only when storage is available and the
                                // file exists. For example, with keepCached true and the file
                                // missing, the flag is cleared and changed becomes true.
                                if (cacheItem.cached &&
                                        !(keepCached && owner.cacheFileExists(url))) {
                                    owner.cacheService.setCached(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading only when auto-download is on,
                                // and only if they are downloadable and not live; the arguments
                                // match the CONTEXT_MENU_CACHE_QUEUE path. Otherwise a PLAYING or
                                // STREAMING record left on a track that is not current is reset to
                                // STOPPED.
                                if (queuedDownloads &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        owner.cacheService.startDownload(item.url, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !currentTrack) {
                                        owner.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets its state last, overwriting
                            // anything set above: STREAMING or PLAYING depending on isStreaming,
                            // or PAUSED. When the service is neither playing nor paused, the
                            // record keeps the state set earlier in this pass.
                            if (samePlaylist && currentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached flags are reconciled; playback
                    // states are left alone.
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            url = item.url;
                            if (owner.cacheService.hasItem(url) &&
                                    owner.cacheService.getItem(url).cached &&
                                    !(keepCached && owner.cacheFileExists(url))) {
                                owner.cacheService.setCached(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object syncActiveObject) {
            // Runs on the UI thread. A cancelled task skips the refresh, and the adapter is
            // redrawn only when doInBackground reported a change.
            Boolean syncActive = (Boolean) syncActiveObject;
            if (!isCancelled()) {
                if (syncActive) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * On the first call this creates the PlaylistAdapter, with the activity as all three
     * listeners; later calls swap the playlist into the existing adapter. It then scrolls to the
     * row saved by saveListPosition and handles autoPlayPending. It does nothing until onCreate
     * has set recyclerView.
     */
    private void loadListAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        Audio294729.this,
                        Audio294729.this,
                        Audio294729.this,
                        playlist,
                        R.layout.audio_list_row_audio294729
                );
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is this activity's own preferences file, separate from the shared
            // "AudioActivity" file that holds the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int i = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(i);
                }
            }
            // A pending auto-play starts track 0 only if the service is idle, or is paused on a
            // different playlist, so a paused track of this playlist is not restarted. The flag is
            // cleared once both playlist and service exist, even when nothing starts. If the
            // service is not bound yet, the flag stays set for playbackConnection to handle.
            if (autoPlayPending) {
                if (playlist != null && audioService != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isIdle() ||
                            (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * The saved preference wins and defaults to SEQUENTIAL when the key is absent. mode stays null
     * only if getSharedPreferences returns null; then the screen playlist, the service and finally
     * SEQUENTIAL are tried in that order. A stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Works the same way as getShuffleMode for the REPEAT_MODE key, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row so loadListAdapter can scroll back to it. NO_POSITION,
     * for an empty list or one where no row is fully visible, is saved as 0. The player state name
     * and current index are stored alongside it, and commit writes synchronously before onPause
     * returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both objects exist and isSameAs matches the screen playlist with the
     * service's. A service without a playlist gives false here, unlike the local test in
     * PlaylistManagerReceiver.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install time, so the answer is
     * true. From 23 on the user grants it in system settings, and Settings.System.canWrite reports
     * the result.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if ((Build.VERSION.SDK_INT < 23) ||
                (Build.VERSION.SDK_INT >= 23 &&
                        Settings.System.canWrite(Audio294729.this))) {
            canWrite = true;
        } else {
            canWrite = false;
        }
        return canWrite;
    }

    /**
     * Does nothing until the time label has been looked up. The label is forced visible once the
     * controller starts, so blinking begins from a shown state.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            if (currentTimeView != null) {
                blinkTask.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only PHONE_TYPE_NONE counts as not phone-capable; a missing TelephonyManager is treated as
     * capable. The result decides whether the ringtone menu entry is added and whether setRingtone
     * rejects the ringtone type.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean isPhoneCapable = true;
        if (telMgr == null) {
            isPhoneCapable = true;
        } else if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isPhoneCapable = false;
        }
        return isPhoneCapable;
    }

    /**
     * If onCreateOptionsMenu has not created the refresh item yet, the request is recorded in
     * startProgressWhenReady, and onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even when there is no item, so a later onCreateOptionsMenu does
     * not restart an animation that was already stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * The view is looked up lazily, so calls made before the layout exists simply do nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is stored even when the view is missing, because the Stopped and
     * NOW_PLAYING_TEXT_CHANGED checks and onSaveInstanceState read it. onStop and playTrack null
     * trackTitleView so it is looked up again.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The seek bar is looked up again if onStop dropped it, then the bar and the current-time
     * label go back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing an age limit in milliseconds that
     * the manager interprets. onCreate passes 0 while track info is shown or being fetched, and
     * AGE_ONCE_A_DAY otherwise. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio294729.PlaylistManager.action.LOAD", null,
                Audio294729.this, Audio294729_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio294729_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist to save is handed to the manager
     * through the static setter before the service starts.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio294729.PlaylistManager.action.SAVE", null,
                Audio294729.this, Audio294729_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio294729_playlist.json");
        Audio294729_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built from an expander that carries the id, source,
     * current modes and this class name. The intent then passes the four resource array ids the
     * tracks are read from, and asks for a save afterwards. The refresh animation started at the
     * end is stopped by PLAYLIST_EXPANDED or by ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio294729.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio294729_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio294729/playlist_776656_710560_294729";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio294729_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio294729_track_files);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio294729_track_titles);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio294729_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio294729_track_types);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio294729_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Installs a newly loaded playlist into the service while keeping the playing track selected.
     * If the service holds an unrelated playlist (isSameAs false), the method returns and the
     * service keeps its own. If the service has no playlist, the new one is installed directly.
     * Nothing happens until the service is bound.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When both references are the same object, there is no index to carry over; only
                // the player state is copied.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted when it points at the service's current
                    // item. For example, index 3 holding the playing track sets index 3 on the new
                    // playlist. Otherwise the current item is looked up in the new playlist, first
                    // as an item and then by URL.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // The index is applied only when isValidIndex accepts it, so a track that was
                    // not found leaves the new playlist's current index as loaded.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle icon and tint it with secondaryColor.
     * SHUFFLE keeps the current icon and tints it with primaryColor, so the tint alone shows the
     * state.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Changes the mode on the screen playlist and on the service's playlist, which may be the same
     * object after playbackConnection adopted it. Turning shuffle on reorders the screen copy and
     * redraws the rows. The service copy is reshuffled only when hasSameOrder reports a different
     * order, or when there is no screen playlist. Switching to SEQUENTIAL only sets the mode
     * fields; no reorder happens here. The mode is then saved under PLAYLIST_MODE, and the toast
     * shows only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist playbackPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        if (audioService != null) {
            playbackPlaylist = audioService.getPlaylist();
        }
        if (playbackPlaylist != null) {
            playbackPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist != null ? !playbackPlaylist.hasSameOrder(playlist) : true)) {
                    playbackPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and any other value show the plain repeat icon in secondaryColor; ONE_TRACK shows the
     * repeat-one icon in primaryColor, and ALL_TRACKS shows the plain icon in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both modes are read from preferences rather than from the playlist, so the indicators match
     * what getShuffleMode and getRepeatMode report after a playlist swap.
     */
    private void updateIndicators() {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateShuffleIndicator(shuffleMode);
        updateRepeatIndicator(repeatMode);
    }

    /**
     * The service is updated first, then the screen playlist, the indicator and the REPEAT_MODE
     * preference. With no service and no playlist, only the indicator and the preference change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio294729_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns the class names listed in the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Remembers the list scroll position and clears the flag that
     * onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        configChangePending = false;
    }

    /**
     * Only expandable playlists are refreshed on return. The manager's stored status picks the
     * action: EXPANDED re-expands from resources, SAVED reloads with the one-day age limit, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio294729_PlaylistManager.readStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(AGE_ONCE_A_DAY);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Checks, in order, that external storage is mounted ("mounted" is the value of
     * Environment.MEDIA_MOUNTED), that a playlist exists, that the index is valid, and that the
     * item is not a live stream. A ringtone is also refused on devices with no phone. Each failure
     * shows a long toast. On success SetRingtoneService receives the item, the playlist folder and
     * the type, and its result is broadcast to SetRingtoneReceiver. getTypeName throws for any
     * type other than the three RingtoneManager constants.
     */
    private void setRingtone(int clickedIndex, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(clickedIndex)) {
                    audioItem = playlist.getItem(clickedIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        String typeName = getTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static, so one checker is shared by all instances of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A mainColor of -1 leaves the control bar's background untouched. applyColors is then called
     * with the text color, and -1 there makes it fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int textColor) {
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout ll = findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    /**
     * Handles the return from the system write-settings screen. The result code is ignored and
     * canWrite is asked directly. If the permission is now granted, the flow continues to the
     * storage permission step with the saved request code and track index; otherwise both pending
     * values are reset to -1.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On a grant, setRingtone is called with pendingRingtoneType, which holds the clicked track
     * index stored by requestStoragePermission, and the type follows from the request code. Both
     * pending values are cleared afterwards in every case, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * This is the second step of the ringtone flow; onContextItemSelected or onActivityResult
     * reaches it once write-settings is allowed. If storage access is already granted, setRingtone
     * runs at once. Otherwise a rationale dialog or the system prompt follows, and the answer
     * arrives in onRequestPermissionsResult using the pending values stored here.
     */
    private void requestStoragePermission(int requestCode, int clickedIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = clickedIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog's positive answer asks for the permission under the
                                // pending request code; any other answer clears the pending values
                                // so a later result is not applied to a stale track.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio294729.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setRingtone(clickedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtone(clickedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtone(clickedIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Stores the pending request, then, after a confirmation, opens the system screen that grants
     * WRITE_SETTINGS to this package. The return is handled in onActivityResult under
     * CODE_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettings(int requestCode, int clickedIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = clickedIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev710560.app776656"));
                                startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * The same click listener object is handed to two calls in the chain, so each caller's
     * listener tells the buttons apart by its which argument. The cancel listener is attached
     * separately.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.c.a builder = new android.support.v7.app.c.a(Audio294729.this)
                .b(message)
                .a(listener)
                .b(listener);
        builder.a(cancelListener);
        builder.b().show();
    }

    /**
     * Callers pass a RingtoneManager type constant. Each constant maps to its label string, and
     * anything else throws IllegalArgumentException.
     */
    private String getTypeName(int clickedIndex) {
        String typeName;
        switch (clickedIndex) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + clickedIndex);
        }
        return typeName;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Fills the fields that onPrepareDialog shows. Without stream status (null, or the
     * StreamStatus.empty() instance, compared by reference) only the title is set and the status
     * text is blank. With status, the current song title follows the track title after a blank
     * line. The status text lists online or offline (status not 0 counts as online), current and
     * unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
     * blanked here.
     */
    private void setTrackInfo(final AudioItem item, final StreamStatus info) {
        if (info == null || info == StreamStatus.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = (info.status != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) +
                    newline +
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners,
                            info.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners,
                            info.maxListeners) + newline +
                    getString(R.string.metadata_bitrate,
                            info.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the fetch tasks' listeners. The task and pending references are cleared at once,
     * while the dialog work is posted to handler, which was created with the activity and so runs
     * it on the UI thread. There the progress dialog is removed, the info set, the scroll reset to
     * the top and the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_FETCHING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * The menu group selects the action and the item id carries the row's playlist index, as set
     * in onCreateTrackContextMenu. An item id of -1 goes to super. The ringtone-type groups choose
     * the write-settings step or the storage step depending on canWriteSettings. Each known group
     * reports handled even when its allow flag is off and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int MenuGroupId = item.getGroupId();
        int MenuItemId = item.getItemId();
        if (MenuItemId == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = false;
        switch (MenuGroupId) {
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_RINGTONE,
                                MenuItemId);
                    } else {
                        requestWriteSettings(REQUEST_RINGTONE,
                                MenuItemId);
                    }
                }
                handled = true;
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_NOTIFICATION,
                                MenuItemId);
                    } else {
                        requestWriteSettings(REQUEST_NOTIFICATION,
                                MenuItemId);
                    }
                }
                handled = true;
                break;
            case CONTEXT_MENU_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_ALARM,
                                MenuItemId);
                    } else {
                        requestWriteSettings(REQUEST_ALARM,
                                MenuItemId);
                    }
                }
                handled = true;
                break;
            // Shares the row's track text as plain text; the app name replaces the track text when
            // the built text is empty. A missing playlist or item shows a toast and starts
            // nothing.
            case CONTEXT_MENU_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(MenuItemId);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(Audio294729.this, appIconId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;
            case CONTEXT_MENU_START:
                playTrack(MenuItemId);
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_PLAY:
                playTrack(MenuItemId);
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only when the row is the service's current track in this same playlist;
            // startIndex and auto-play are reset before the pause action intent is sent.
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isSameIndex = isSamePlaylist && playlist.isCurrentIndex(MenuItemId);
                    if (isSamePlaylist && isSameIndex) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                }
                handled = true;
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isSameIndex = isSamePlaylist && playlist.isCurrentIndex(MenuItemId);
                    if (isSamePlaylist && isSameIndex) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                }
                handled = true;
                break;
            // Resets the row's progress to 0. For the track that is currently playing, the service
            // also seeks to 0 and the cache progress is cleared. Other rows only have their cache
            // progress cleared, which needs a bound cache service. The rows are redrawn whenever
            // something changed.
            case CONTEXT_MENU_PLAY_NEXT:
                if (audioService != null && playlist != null) {
                    boolean needsAdapterUpdate = false;
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isSameIndex = isSamePlaylist && playlist.isCurrentIndex(MenuItemId);
                    if (isSamePlaylist && isSameIndex) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(MenuItemId), 0);
                        }
                        needsAdapterUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(MenuItemId), 0);
                        needsAdapterUpdate = true;
                    }
                    if (needsAdapterUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            // With a bound cache service the download starts directly. Otherwise AudioCacheService
            // is started with a DOWNLOAD intent. In both paths the last startDownload argument and
            // the AUTOPLAY extra are true here, while the QUEUE case below uses false for both.
            case CONTEXT_MENU_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(MenuItemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.url, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                handled = true;
                break;
            case CONTEXT_MENU_CACHE_QUEUE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(MenuItemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.url, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case CONTEXT_MENU_CACHE_CANCEL:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(MenuItemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                handled = true;
                break;
            case CONTEXT_MENU_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(MenuItemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            // Only the track is stored here. showDialog leads to onPrepareDialog, which starts the
            // fetch task for pendingTrack.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(MenuItemId);
                    if (audioItem != null) {
                        boolean isRadio = audioItem.source.isLive();
                        pendingTrack = audioItem;
                        showDialog(DIALOG_FETCHING_TRACK_INFO);
                    }
                }
                handled = true;
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * True when url is non-null and differs from lastBadHtml, which the metadata fetch's onError
     * fills. A false result makes onPrepareDialog skip the network fetch.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Asks the cache service for the file path and tests that path on disk. It returns false when
     * the service is not bound or the URL is null or empty.
     */
    private boolean cacheFileExists(String url) {
        boolean exists = false;
        if (cacheService != null && url != null && url.length() > 0) {
            String filePath = cacheService.getPath(url);
            File f = new File(filePath);
            if (f.exists()) {
                exists = true;
            }
        }
        return exists;
    }

    /**
     * Each entry uses its action as the group id and the clicked row index as the item id, which
     * is how onContextItemSelected finds the track again. An invalid index leaves the menu empty.
     * A null item gets the generic header and no track info entry, but the other entries are still
     * added.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int clickedIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(clickedIndex)) {
                AudioItem audioItem = playlist.getItem(clickedIndex);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(CONTEXT_MENU_TRACK_INFO, clickedIndex, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (isPhoneCapable()) {
                        menu.add(CONTEXT_MENU_RINGTONE, clickedIndex, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(CONTEXT_MENU_NOTIFICATION, clickedIndex, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(CONTEXT_MENU_ALARM, clickedIndex, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(CONTEXT_MENU_SHARE, clickedIndex, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * When mainColor is -1, primaryColor comes from the toolbar theme, or keeps its current value
     * if the theme attribute is missing. secondaryColor is derived from the theme relative to
     * primaryColor, falling back to primaryColor. Controls and text are then tinted with
     * primaryColor, and the shuffle and repeat indicators with secondaryColor;
     * updateShuffleIndicator and updateRepeatIndicator later retint those two by mode.
     */
    private void applyColors(int mainColor) {
        if (mainColor == -1) {
            int styleResId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleResId));
            }
        } else {
            primaryColor = mainColor;
        }
        secondaryColor = primaryColor;
        int styleResId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleResId), primaryColor);
        }
        ImageView imageButton = findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * The bar is looked up every time because onStop drops the reference. It is disabled unless
     * the service is playing this playlist. Once prepared, the max comes from the duration, and a
     * position or duration of -1 is shown as "0:00". While playing, progressUpdater is scheduled
     * one second later. The title is fetched only when trackTitleView is null, which playTrack
     * forces.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String time = TimeFormatter.format(duration);
                        setTotalTime(time);
                    } else {
                        setTotalTime("0:00");
                    }
                    boolean paused = audioService.isPlaying();
                    if (paused) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // Only changes made by the user seek, and only for this playlist; changes made
                    // by setProgress in code arrive with fromUser false and are ignored. The time
                    // label follows the thumb in either playlist case.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String time = TimeFormatter.format(progress);
                            setCurrentTime(time);
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Views are set up first, then saved state is restored, then the playlist is obtained. If the
     * manager is idle, expandable playlists are loaded through it and others are built straight
     * from the resource arrays. If it is busy, its broadcast will deliver the result, and only the
     * flags are set and the refresh animation resumed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio294729_activity_title);

        // The stub is replaced by the music_controls layout; if inflation yields no view, the stub
        // is hidden instead.
        ViewStub bottomBar = findViewById(R.id.music_controls);
        if (bottomBar != null) {
            bottomBar.setLayoutResource(R.layout.music_controls);
            bottomBar.setInflatedId(View.NO_ID);
            View view = bottomBar.inflate();
            if (view == null) {
                bottomBar.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        // Restores the track info dialog state, the title and the refresh flags. gettingTrackInfo
        // is true when a fetch was pending or the info dialog was open, and then onCreate passes 0
        // to loadPlaylist below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            gettingTrackInfo = pendingTrack != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }
        autoPlayPending = false;
        if (!Audio294729_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio294729_track_types, R.array.Audio294729_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean canSkipLoading = showingTrackInfo || gettingTrackInfo;
                loadPlaylist(canSkipLoading ? 0 : AGE_ONCE_A_DAY);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // so the adapter can be attached at once without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio294729/playlist_776656_710560_294729";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio294729_track_files,
                        R.array.Audio294729_track_titles,
                        R.array.Audio294729_track_descriptions,
                        R.array.Audio294729_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                loadListAdapter();
            }
        } else {
            // After recreation the restored playlistExpandable and needRefreshAction are kept;
            // only a fresh start recomputes them while the manager is still busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio294729_track_types, R.array.Audio294729_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio294729_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdLayout);
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        applyColors(-1);
    }

    /**
     * Creates the managed dialogs. The inflated track info view is kept in trackInfoView, because
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position. Both closing
     * paths clear showingTrackInfo. Cancelling the progress dialog cancels the running fetch task,
     * if there is one, and drops the pending track.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).b();
                break;
            case DIALOG_FETCHING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_FETCHING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is forced into the action bar when showShareAction is set and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and is stored here
     * so startRefreshAnimation and stopRefreshAnimation can reach it; a start requested earlier
     * runs now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The running fetch task is cancelled and the service reference dropped; unbinding and
     * receiver removal have already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Checks the submenu entries that match the saved modes. Any shuffle mode other than
     * SEQUENTIAL checks the "on" entry, and an unrecognised repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem shuffleModeItem = shuffleMenu.findItem(shuffleModeItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For the info dialog, each optional section (artist, album, year, stream status, description)
     * is shown together with its heading and divider only when its text is non-empty, and all
     * three views are hidden otherwise. An empty title shows the "no title" string. For the
     * progress dialog, this is where the fetch for pendingTrack starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_FETCHING_TRACK_INFO) {
            // Live streams get a metadata fetch unless their URL matches the last bad one, in
            // which case the dialog opens at once with empty status. Other tracks are read as
            // bundled assets or fetched remotely. Each started task is kept in trackInfoTask so
            // cancelling the progress dialog or onDestroy can stop it.
            final AudioItem audioItem = pendingTrack;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    if (isNewBadHtml(audioItem.url)) {
                        pendingTrack = audioItem;
                        MetadataFetchTask.LoadListener listener = new MetadataFetchTask.LoadListener() {
                            @Override
                            public void onLoaded(StreamStatus info) {
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Codes -3 and -1 mark the URL as the last bad one.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfo(audioItem, StreamStatus.empty());
                    }
                } else {
                    pendingTrack = audioItem;
                    // File tags fill artist, album and year, which the stream display blanks.
                    TrackInfoListener listener = new Audio294729_TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = audioItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins a non-empty playlist folder and the URL, so
                            // folder "tracks" and url "a.mp3" give "tracks/a.mp3", while a null or
                            // empty folder gives "a.mp3". openFd throws IOException when no such
                            // asset exists.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            // When the asset cannot be opened, the dialog still opens, with null
                            // status, which setTrackInfo treats as no stream data.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.url});
                    }
                }
            } else if (handler != null) {
                // No pending track, for example after a recreation without one, so the progress
                // dialog is removed in a posted task that runs after this prepare call returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_FETCHING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * The shuffle cases leave handled false, so super.onOptionsItemSelected still runs for them.
     * Repeat changes need a playlist. Refresh saves the list position before expanding, so
     * loadListAdapter scrolls back afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case R.id.refresh:
                handled = true;
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                handled = true;
                // The share text comes from the prepared service if there is one: its now-playing
                // text unless that is "no track", plus the current item's shareable URL. Otherwise
                // it comes from the screen playlist's current item. If nothing is found, the app
                // name is used.
                String msg = "";
                if ((audioService != null && audioService.isPrepared())) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.url;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        msg = getNowPlayingText(audioItem);
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            AppInfo.getAppName(Audio294729.this, appIconId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called while the activity is being recreated for a configuration change, after onPause, so
     * configChangePending stays true until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChangePending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll offset is read from the live view only while the info dialog is open;
     * otherwise the key is not written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds AudioService only when neither bound nor already binding; playbackConnection completes
     * the setup. Each receiver is created and registered only if the field is null, so repeated
     * onStart calls do not register twice. All three are removed in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev710560.app776656.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app776656.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app776656.Audio294729.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio294729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio294729.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio294729.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio294729.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. The cache
     * sync is cancelled, the service unbound and the receivers unregistered. The title view and
     * seek bar references are dropped so they are looked up again, and the refresh animation is
     * stopped so it does not resume unasked.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio294729_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_FETCHING_TRACK_INFO = 3;
    /**
     * Context menu group ids; the menu item id carries the row index instead, so these values only
     * need to differ from one another.
     */
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_START = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_PLAY_NEXT = 18;
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_CACHE_QUEUE = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_CACHE_DELETE = 19;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Used both as permission request codes and, in requestStoragePermission and
     * onRequestPermissionsResult, to choose the ringtone type.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long AGE_ONCE_A_DAY = 86400000L;

    int appIconId = -1;
    boolean showingTrackInfo;
    /**
     * -1 means no permission request is pending. pendingRingtoneType holds the clicked track index
     * while the request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Written by the metadata fetch's onError and read by isNewBadHtml; volatile so a write from
     * another thread is seen.
     */
    volatile String lastBadHtml;
    /**
     * The track whose info is being fetched. It is saved in the instance state, so a recreated
     * activity can resume the fetch dialog.
     */
    AudioItem pendingTrack;
    private Toast toast = null;

    /**
     * Starting tint, used until applyColors replaces it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private int toolbarColor;
    /**
     * serviceBinding guards against a second bindService while a bind is in flight; serviceBound
     * is set in onServiceConnected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Filled by setTrackInfo, shown by onPrepareDialog and kept across recreation through the
     * saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Last text given to setTrackTitle; the stop and now-playing checks compare it with the "no
     * track" string.
     */
    private String statusText;
    private MenuItem refreshItem;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item;
     * startProgressWhenReady records a refresh animation requested before that item existed.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    private boolean configChangePending;

    /**
     * With these three false, onCreateTrackContextMenu adds no ringtone, notification or alarm
     * entries, and their menu handlers do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    private boolean blinkOn = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Created with the activity, so it posts to the main thread; showTrackInfo relies on this to
     * touch dialogs.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The screen's playlist. After playbackConnection adopts the service's matching playlist, both
     * fields may refer to the same object.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    TrackInfoTask trackInfoTask;

    /**
     * cacheService and cacheBound are set by cacheConnection, and cacheSyncTask is the
     * reconciliation task that onStop cancels.
     */
    private CacheHandle cacheTaskRef;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;

    private View trackInfoView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private int lastRotation = -1;

    /**
     * When binding completes, this takes the service from the binder, refreshes the seek bar and
     * reconciles the playlists. A service with no playlist or an empty one gets the screen's. A
     * matching service playlist is adopted, so screen, adapter and service share one object. A
     * different playlist is left playing. A pending auto-play then starts track 0.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlinking();
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // May need to initialise service playlist
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            updateIndicators();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy drops
        // it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is asked to load this screen's cache file; cacheSyncTask and
     * the cache menu actions use the service directly while it is bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.requestLoad("Audio294729_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheTaskRef = null;
        }
    };

    /**
     * Each run toggles the current-time label's visibility: with blinkOn true the label is shown
     * and blinkOn turns false, so the next run hides it.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar from the service position and posts itself again one second later while
     * the service is playing. The chain stops once playback stops, the service is gone, or onStop
     * has dropped seekBar. A position of -1 is passed to the bar as is, and the label shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String time = TimeFormatter.format(progress);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int clickedIndex) {
        if (clickedIndex >= 0) {
            playTrack(clickedIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Selects the row on the screen playlist, then, if the adapter has an item there and the
     * service exists, installs this playlist in the service and sends the play action with
     * TRACK_INDEX. Nulling trackTitleView makes updateSeekBar fetch the new title. If the service
     * is not bound, it is bound with the same play intent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio294729.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Play resumes at the playlist's current index (0 without a playlist). Prev and next go
     * through the service only when it is playing this playlist; otherwise they just move the
     * screen playlist's selection and redraw the rows. Repeat cycles OFF → ONE_TRACK → ALL_TRACKS
     * → OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, Audio294729.this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio294729.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio294729.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                            Audio294729.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            Audio294729.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void stopBlinking() {
        if (blinkTask != null) {
            blinkTask.stop();
        }
    }

    /**
     * Exactly one button is shown: pause only when isPlaying is true and the service is playing
     * this playlist, and play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingAndActive = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingAndActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingAndActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is created on first use and reused, so each message replaces the previous text
     * instead of creating a new toast. Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
}
