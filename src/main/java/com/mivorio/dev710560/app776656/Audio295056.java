/*
 * Shows one audio playlist as a scrolling list with transport buttons, shuffle and repeat
 * indicators, a seek bar and time labels, while the audio itself plays in a bound AudioService
 * that this activity drives with intents and direct calls. The playlist is either built at once
 * from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio295056_PlaylistManager, which returns the result through a static slot and a broadcast.
 * Inner receivers, registered in onStart and removed in onStop, turn player and playlist-manager
 * broadcasts into seek bar, button, title and list updates. Track context menus set ringtones
 * through SetRingtoneService after write-settings and storage permission steps, share text, fetch
 * track details into dialogs, and start or cancel cached downloads. Shuffle and repeat choices
 * live in shared preferences and are copied to both the local playlist and the service's playlist.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the rows, so every row tap, long-press choice and button press comes
 * back into the methods below.
 */
public class Audio295056 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    /**
     * Background pass that brings the cache service's per-track entries in line with the files on
     * disk and with the player's state, returning a Boolean that tells onPostExecute whether the
     * list needs redrawing. It uses the raw AsyncTask type, so arguments and result travel as
     * Object.
     */
    final class CacheCleanupTask extends AsyncTask {

        /**
         * Source of playlist, cacheService and audioService for the pass; it must point at the
         * owning activity before execute, because doInBackground reads activity.playlist before
         * any null check on activity itself.
         */
        Audio295056 activity;

        @Override
        protected final Object doInBackground(Object... args) {
            // Set whenever any cache entry is changed, so a pass that changes nothing leaves the
            // list alone.
            boolean needsRefresh = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, so the
            // pass returns false at once and onPostExecute skips the redraw.
            if (activity.playlist == null || activity.cacheService == null) {
                return new Boolean(needsRefresh);
            }

            // Both settings are read once, so the whole loop works with the same pair even if they
            // change while the pass runs.
            boolean cleanup = CacheSettings.isStorageAvailable();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            // With a player bound, each entry also gets its play state reconciled; the else branch
            // below only clears stale cached flags.
            if (activity.audioService != null) {
                // Here "playing" means the service holds a playlist matching this one, not that
                // audio is sounding; whether it is sounding is asked separately through isPlaying
                // and isPaused further down.
                boolean playing = activity.playlist != null ?
                        activity.playlist.isSameAs(activity.audioService.getPlaylist()) :
                        false;
                // isCurrent is only used together with playing (in the STOPPED reset and the state
                // block below), so when the playlists differ the empty item merely fills the slot
                // and its comparison result does not change any outcome.
                AudioItem item = playing ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                int count = activity.playlist.size();

                // The loop checks isCancelled on each step so that onStop, which cancels the task,
                // ends the pass early; entries not yet visited stay as they were until the next
                // pass.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem track = activity.playlist.getItem(i);
                    // Null items are skipped rather than ending the pass.
                    if (track == null) continue;

                    String uri = track.url;
                    boolean isCurrent = track.isSameAs(item);

                    // Only tracks that already have a cache entry get their cached flag and state
                    // checked, while the play-state block after this one runs for every non-null
                    // track.
                    if (activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);

                        // kept entries lose their flag unless cleanup is on and the file exists
                        if (cacheItem.cached && !(cleanup && isCachedFileOnDisk(activity, uri))) {
                            activity.cacheService.setCached(uri, false);
                            needsRefresh = true;
                        }

                        // The state is read from the same CacheItem fetched above, so it reflects
                        // the entry as it was before setCached in this iteration.
                        CacheItem.CacheState state = cacheItem.state;

                        // With auto download on, a QUEUED entry starts downloading, but only for
                        // downloadable, non-live tracks; the false, false arguments match the
                        // plain download used by context group 12.
                        if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                            if (track.isDownloadable() && !track.source.isLive()) {
                                activity.cacheService.startDownload(track.url, false, false);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) {
                            // An entry still marked PLAYING or STREAMING that is no longer the
                            // service's current track in this playlist is reset to STOPPED.
                            // Example: the service moves from track 2 to track 3; track 2's entry
                            // is still PLAYING with isCurrent false, so it becomes STOPPED here,
                            // and track 3 is set by the block below.
                            if (!playing || !isCurrent) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                needsRefresh = true;
                            }
                        }
                    }

                    // The service's current track gets its state copied from the player: sounding
                    // and streaming gives STREAMING, sounding from a file gives PLAYING, paused
                    // gives PAUSED, and any other player state leaves the entry unchanged. Each of
                    // these writes marks a refresh even when the stored state was already the
                    // same.
                    if (playing && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                needsRefresh = true;
                            } else {
                                activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                needsRefresh = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            needsRefresh = true;
                        }
                    }
                }
            } else {
                // Without a bound player only the cached flag can be checked, so play states are
                // left as they are.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem track = activity.playlist.getItem(i);
                    if (track == null) continue;

                    String uri = track.url;

                    if (activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);

                        if (cacheItem.cached && !(cleanup && isCachedFileOnDisk(activity, uri))) {
                            activity.cacheService.setCached(uri, false);
                            needsRefresh = true;
                        }
                    }
                }
            }

            // Boxed so the Object-typed result reaches onPostExecute.
            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Every return path in doInBackground hands back a Boolean, so this cast matches what
            // the task produces.
            Boolean needsRefresh = (Boolean)result;

            // isCancelled is checked again because the task can be cancelled after the background
            // work has finished but before this runs on the UI thread; trackList is checked
            // because the view may not exist yet.
            if (!isCancelled() && needsRefresh && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns player broadcasts into seek bar, button, title and list changes, but only while the
     * service is playing this activity's playlist; when isPlayingThisPlaylist is false every
     * action, including ERROR, is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                String stateStr;
                int playerType;

                if ("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED".equals(action)) {
                    // PlaybackState.valueOf throws IllegalArgumentException when the STATE extra
                    // names no constant and NullPointerException when the extra is missing, so the
                    // sender must always include a valid state name.
                    stateStr = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.STATE");
                    playerType = intent.getIntExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);

                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                    switch (state) {
                        // A new track is starting: the title is refreshed from the service, the
                        // pause button is shown, the blinker is stopped and the time label forced
                        // visible because the blinker may have left it hidden, and progress and
                        // time restart at zero.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            // updateSeekBar sets the maximum from the service's duration, fills in
                            // the position and schedules progressUpdater while audio sounds.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            // While paused the blinker toggles the current-time label's visibility
                            // as a visual cue; the Playing, Preparing and Stopped cases stop it
                            // again.
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        }
                        case Stopped: {
                            // seekBar is looked up again because onStop sets the field to null and
                            // the receiver can be called before updateSeekBar has run again.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared on stop unless it already shows the no_track
                            // text, so that message stays on screen instead of being replaced by
                            // an empty title.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                    }

                    // Any state change redraws the whole list so each row can show the new play
                    // state; trackList is used without a null check, relying on onCreate having
                    // set it.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position uses the same units as the seek bar's maximum, which
                        // updateSeekBar takes from the service's getDuration, and
                        // TimeFormatter.format renders the label from that value.
                        int seekPos = intent.getIntExtra("com.mivorio.dev710560.app776656.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.NOW_PLAYING_TEXT");
                    // A missing or empty now-playing text becomes the no_track string. Otherwise,
                    // if the player is stopped and the title is not already no_track, the new text
                    // is replaced by an empty string so a stopped player shows no track name.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();

                        if (state == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev710560.app776656.broadcast.ERROR".equals(action)) {
                    // Error messages take over the title line and thereby statusText; a broadcast
                    // without a message is ignored.
                    String message = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Reacts to results from Audio295056_PlaylistManager; the finished playlist is not in the
     * intent but is fetched from the manager's static getLoadedPlaylist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app776656.Audio295056.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is computed before this.playlist is replaced, because afterwards the
                // comparison would be made against the new list; it is also true when the service
                // has no playlist at all.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // Shuffle and repeat come from preferences and override whatever modes the loaded
                // playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist loadedPlaylist = Audio295056_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    Audio295056.this.playlist = loadedPlaylist;
                    Audio295056.this.playlist.repeatMode = repeatMode;
                    Audio295056.this.playlist.shuffleMode = shuffleMode;

                    // The playlist is attached to the service before the list is refreshed, so the
                    // adapter sees the current index that attachPlaylistToService may have copied
                    // over.
                    attachPlaylistToService(Audio295056.this.playlist);

                    refreshTrackList();

                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());

                    // Saving again puts this playlist into the manager's static slot and starts a
                    // SAVE request.
                    savePlaylist();

                    // When the service had no playlist or the matching one, it is given the new
                    // instance again with startIndex reset to 0.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this playlist, the blinker restarts so the
                    // paused cue survives the list swap.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() &&
                                audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app776656.Audio295056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is rebuilt from the resource
                // arrays; expandPlaylist also shows the refresh spinner and asks the manager to
                // save afterwards.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app776656.Audio295056.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, without savePlaylist here, since the expand
                // request already asked the manager to save after expanding.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist loadedPlaylist = Audio295056_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    Audio295056.this.playlist = loadedPlaylist;
                    Audio295056.this.playlist.repeatMode = repeatMode;
                    Audio295056.this.playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(Audio295056.this.playlist);

                    refreshTrackList();

                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when no playlist came back, so a failed expansion
                // does not leave it running.
                hideRefreshSpinner();

            } else if ("com.mivorio.dev710560.app776656.Audio295056.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app776656.Audio295056.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen by stopping the spinner; other statuses
                // are ignored. PlaylistStatus.valueOf throws IllegalArgumentException for a status
                // name it does not know.
                String statusStr = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private static boolean sFirstRun = true;
    /**
     * Shared by all instances of this activity and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    /**
     * Toolbar colour from the last palette swatch; used to paint the music controls background.
     */
    private int toolbarColor;
    /**
     * Last text put into the title line, kept even when the title view is missing; saved in
     * instance state and compared against the no_track string by the receivers.
     */
    private String statusText;
    /**
     * Direct service reference taken from the binder in onServiceConnected; null until the first
     * connection and set to null again in onDestroy.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop's unbind.
     */
    private boolean playerBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService cacheService;
    private CacheCleanupTask cleanupTask;
    private View trackInfoView;
    /**
     * Saved scroll offset of the track info dialog, restored after the dialog lays out and
     * captured again in onSaveInstanceState.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the contents of dialog 2; showTrackInfo fills them,
     * onPrepareDialog reads them, and they survive recreation through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched while progress dialog 3 is up; parcelled into instance
     * state so onCreate can tell a fetch was in progress, and set to null once a result, error or
     * cancel arrives.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running details fetch; cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because the fetch callbacks may run off the UI thread; isNewHtml compares a track
     * URL against it to decide whether to fetch stream metadata.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist goes through the playlist manager (load, expand, save) rather than
     * being built straight from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh starts playback at index 0 and then
     * clears the flag.
     */
    private boolean pendingTrackRestore;
    private boolean retainingInstance;
    /**
     * Resource id handed to AppInfo.getAppName for the share fallback text; -1 is passed as it
     * stands.
     */
    int fallbackTitleRes =  -1;
    /**
     * Together with pendingTrackIndex this carries a ringtone request across the storage
     * permission dialog and the write-settings screen; -1 in either means no request is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Player type preference refreshed in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private CacheHandle cacheLoader;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * Refresh menu item; null before the menu is created and whenever needRefreshAction removed
     * the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh item existed, so onCreateOptionsMenu can
     * start it later; also saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is meant to be open; cleared when the user dismisses or
     * cancels it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private Toast toast;
    private int primaryColor;
    private int secondaryColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Guards against a second bindService between the bind call and onServiceConnected; cleared
     * again by onStop's unbind.
     */
    private boolean playerBinding;
    private boolean cacheServiceBound;
    /**
     * These four flags decide which context menu entries are added and whether the matching
     * actions run; the first three start false and share starts true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean shareMenuVisible;
    private boolean blinkOn;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity, which is the main thread for activities the system creates.
     */
    private final Handler handler;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation;

    /**
     * Builds the service connections, blinker and progress poller here because each is an
     * anonymous object that reads and writes this activity's fields.
     */
    public Audio295056() {
        this.toast = null;
        this.handler = new Handler();
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.playerBinding = false;
        this.cacheServiceBound = false;
        this.ringtoneEnabled = false;
        this.notificationSoundEnabled = false;
        this.alarmSoundEnabled = false;
        this.shareEnabled = true;
        this.shareMenuVisible = true;
        this.blinkOn = false;
        this.lastRotation = -1;
        // Player connection: on connect it adopts the service, refreshes the seek bar and
        // indicators, and reconciles which playlist object the service and the activity share.
        this.playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The service runs in this process, so its binder gives direct access to it.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

                playerBound = true;

                // Runs before the playlist reconciliation below, so the seek bar reflects the
                // service's state as found at connection time.
                updateSeekBar();

                // A service already paused on connect restarts the blinker so the paused cue is
                // visible at once.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // If the service has no playlist or an empty one, it is given this one with
                    // startIndex 0 and autoplay off, so binding alone does not start audio.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter trackListAdapter = (PlaylistAdapter)adapter;
                            trackListAdapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // A deferred restore plays the first track once the service is available, then
                    // clears the flag so it happens once.
                    if (pendingTrackRestore) {
                        playTrackAt(0);
                        pendingTrackRestore = false;
                    }
                }

                // Indicators are refreshed from preferences after the service connects.
                updateShuffleIndicator(getShuffleModePref());
                updateRepeatIndicator(getRepeatModePref());
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Called when the connection with the service is lost.
                playerBound = false;
            }

        };
        // Cache connection: on connect it keeps the service reference and asks it to load its
        // index from the named data file.
        this.cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                cacheServiceBound = true;
                cacheService.requestLoad("Audio295056_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Drops the loader handle along with the bound flag when the cache service goes
                // away.
                cacheServiceBound = false;
                cacheLoader = null;
            }
        };
        // Each blinker tick flips the current-time label between visible and invisible; since
        // stopping can leave it invisible, every caller that stops the blinker sets it VISIBLE
        // afterwards.
        this.progressBlinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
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
        // Polls the service position into the seek bar and time label once, then reschedules
        // itself every 1000 ms only while the service reports playing, so pausing or stopping ends
        // the loop until updateSeekBar posts it again.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    int pos = audioService.getPosition();

                    // A position of -1 shows "0:00" in the label instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's no-position value of -1, are ignored.
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action and the item id encodes the track position;
     * onContextItemSelected reads both back, which is why every entry here is added with position
     * as its item id.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the position has an item; an invalid position
                // adds nothing because of the isValidIndex check above.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs ringtoneEnabled and isPhoneIdle, which is true when no
            // TelephonyManager exists or the phone type is not PHONE_TYPE_NONE.
            if (ringtoneEnabled && isPhoneIdle())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationSoundEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmSoundEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio295056_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is answered by the shared static checker with the "material" key as given.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Request 50 comes back from the system write-settings screen opened by
            // requestWriteSettingsPermission. The result code is not used; canWriteSettings is
            // asked again instead, and if access was granted the remembered request moves on to
            // the storage permission step, otherwise it is dropped.
            case 50: {
                if (this.canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        checkPermissionAndSetRingtone(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    this.pendingPermissionType = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        if (view != null) {
            int id = view.getId();

            // Play hands this playlist to the service with startIndex 0 and asks it to play the
            // playlist's current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go through the service;
                // otherwise only the local playlist index moves and the list redraws to show the
                // new selection, without starting playback.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Prev and next without a playlist show an error toast instead.
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored
                // preference rather than on the playlist's own field.
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
                // toast for each new mode.
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                switch (repeatMode) {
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
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The item id carries the track position given in onCreateTrackContextMenu; -1 means no
        // position, and such items go straight to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 are ringtone, notification and alarm. Without write-settings
                // access the user is first sent to the settings screen and the request resumes in
                // onActivityResult; with it, the storage permission step follows at once. The type
                // numbers match the request codes handled in onRequestPermissionsResult.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(1, index);
                        } else {
                            this.requestWriteSettingsPermission(1, index);
                        }
                    }
                    // Marked handled even when the option is disabled, so a disabled group is not
                    // passed on to the superclass.
                    handled = true;
                    break;
                }
                case 2: {
                    if (notificationSoundEnabled) {
                        if (this.canWriteSettings()) {
                            checkPermissionAndSetRingtone(2, index);
                        } else {
                            this.requestWriteSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3: {
                    if (alarmSoundEnabled) {
                        if (this.canWriteSettings()) {
                            checkPermissionAndSetRingtone(3, index);
                        } else {
                            this.requestWriteSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;
                }
                // Share sends a plain-text ACTION_SEND built from the chosen track, falling back
                // to the app-name text when buildTrackText returns an empty string; with no
                // playlist or no item a toast is shown and nothing is sent.
                case 4: {
                    if (shareEnabled) {
                        String text = "";
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                text = this.buildTrackText(audioItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, fallbackTitleRes));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                // Track info stores the item and opens progress dialog 3; the fetch itself starts
                // in onPrepareDialog, which runs when that dialog is shown.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            boolean isLive = audioItem.source.isLive();

                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }
                // Download-and-play for a downloadable, non-live track: through the bound cache
                // service if present, otherwise by starting AudioCacheService with a DOWNLOAD
                // intent carrying the URL and AUTOPLAY true.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Same as group 11 but with autoplay off, both in the direct call and in the
                // intent extra.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Groups 14 and 15 both play the chosen row through playTrackAt.
                case 14: {
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
                }
                case 15: {
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
                }
                // Pause is sent only when the chosen row is the current track of the playlist the
                // service is playing; for any other row nothing is sent.
                case 16: {
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isPlaying = playlist.isSameAs(servicePlaylist) &&
                                playlist.isCurrentIndex(index);

                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                // Stop follows the same rule as pause: only the current track of the service's
                // matching playlist can be stopped from its row.
                case 17: {
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isPlaying = playlist.isSameAs(servicePlaylist) &&
                                playlist.isCurrentIndex(index);

                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                // Restart seeks the player to 0 when the row is the current track and resets the
                // stored cache progress for its URL; for other rows only the stored progress is
                // reset, which needs the cache service. The list redraws in either case.
                case 18: {
                    boolean update = false;

                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isPlaying = playlist.isSameAs(servicePlaylist) &&
                                playlist.isCurrentIndex(index);

                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(index), 0);
                            }

                            update = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(index), 0);
                            update = true;
                        }

                        if (update) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Deletion goes through the bound cache service or, when it is not bound, through
                // a DELETE intent to AudioCacheService.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
            }

            if (!handled) {
                handled = super.onContextItemSelected(item);
            }

        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setToolbarTitle(R.string.Audio295056_activity_title);

        // The music controls come from a ViewStub; setInflatedId(-1) uses View.NO_ID, so the
        // inflated layout keeps its own id, which onToolbarSwatchReady later finds as
        // R.id.music_controls.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View inflatedView = viewStub.inflate();

            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are cached in fields because updatePlayPauseButtons toggles them
        // often; the other buttons only need their listener set.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The list view is used without a null check here and in many later methods, so the layout
        // must contain R.id.recycler.
        trackList = (RecyclerView)this.findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        boolean haveInfo = false;

        // Restores dialog contents, title, spinner state and the expandable flag saved in
        // onSaveInstanceState; the keys must match those written there.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingTrackInfoItem = icicle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                haveInfo = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation, so no restore is carried over from an earlier instance.
        pendingTrackRestore = false;

        // When the manager is idle the playlist is set up fresh. An expandable playlist is loaded
        // from the saved JSON with a maximum age of 86400000 ms, which is 24 hours, or 0 when
        // track info was showing or being fetched; a plain playlist is built at once from the four
        // resource arrays.
        if (!Audio295056_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio295056_track_types,
                    R.array.Audio295056_track_files);

            if (playlistExpandable) {
                this.needRefreshAction = true;

                long maxAge = (this.showingTrackInfo || haveInfo) ?
                        0 : 86400000L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.id = "Audio295056/playlist_776656_710560_295056";

                playlistExpander = playlistExpander.withResources(this,
                        R.array.Audio295056_track_files,
                        R.array.Audio295056_track_titles,
                        R.array.Audio295056_track_descriptions,
                        R.array.Audio295056_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = this.getShuffleModePref();
                playlistExpander.repeatMode = this.getRepeatModePref();
                playlistExpander.className = this.getClass().getName();

                this.playlist = playlistExpander.build();
                refreshTrackList();
            }
        } else {
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio295056_track_types,
                        R.array.Audio295056_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio295056_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, container);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colours from the toolbar theme; onToolbarSwatchReady
        // repaints later with a real colour.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Dialog 2 shows the prepared track info view; both the button and a cancel clear
            // showingTrackInfo so the dialog is not reopened after recreation.
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.c.a(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;
            }
            // Dialog 3 is an indeterminate progress dialog; cancelling it stops the running fetch
            // and removes the dialog so it is rebuilt, and onPrepareDialog starts a new fetch, the
            // next time it is shown.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar when shareMenuVisible is true and removed
        // otherwise.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when the playlist can be refreshed; a spinner requested
        // before the menu existed starts now that refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Unbinding and receiver removal happen in onStop; here the details fetch is cancelled and
        // the service reference dropped.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // The go-to-current-track item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Refresh saves scroll and player state first, then asks the manager to expand the
                // playlist again from resources.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // Repeat choices from the menu apply only when a playlist exists and show no toast,
            // since they pass null feedback.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String text = "";
                Intent intent;

                // With a prepared player, the share text is the service's now-playing text, unless
                // it is empty or equals no_track, followed by the current item's URL when it is
                // shareable; without one, it comes from the playlist's current track.
                if (audioService != null && audioService.isPrepared()) {
                    String playingText = audioService.getNowPlayingText();

                    if (playingText != null && playingText.length() > 0 &&
                            !playingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, playingText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) text += " ";
                        text += audioItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildTrackText(playlist.getCurrentItem());
                    }
                }

                // An empty text falls back to the listening_to string with the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleRes));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so super.onOptionsItemSelected also
            // receives these items after the mode is set.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and player state are saved on every pause, so refreshTrackList can
        // scroll back to the same row later.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields; the artist, album, year, stream status and
        // description sections each hide their heading, divider and text together when their
        // string is null or empty, and a missing title shows track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View dividerView = trackInfoView.findViewById(R.id.artist_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoArtist);
                        descriptionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                dividerView = trackInfoView.findViewById(R.id.album_line);
                descriptionText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoAlbum);
                        descriptionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                dividerView = trackInfoView.findViewById(R.id.year_line);
                descriptionText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoYear);
                        descriptionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                descriptionText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoShoutcast);
                        descriptionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                dividerView = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog lays out the new
                            // text; scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the details fetch for pendingTrackInfoItem; a null item, as after
            // recreation without a saved item, posts an error toast instead.
            AudioItem audioItem = pendingTrackInfoItem;

            if (audioItem != null) {
                // A live stream fetches stream metadata unless its URL equals lastBadHtml, in
                // which case the info dialog opens at once with an empty status.
                if (audioItem.source.isLive()) {
                    if (isNewHtml(audioItem.url)) {
                        this.pendingTrackInfoItem = audioItem;
                        AudioTrackListener trackListener = new AudioTrackListener(this, audioItem);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(trackListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(audioItem.url);
                    } else {
                        showTrackInfo(audioItem, StreamStatus.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = audioItem;
                    TrackDetailsLoadedListener detailsListener =
                            new TrackDetailsLoadedListener(this, audioItem);
                    // An asset track has its details read from an AssetFileDescriptor; other
                    // tracks are fetched from their URL by RemoteInfoTask.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(detailsListener);
                        trackInfoTask = assetTask;

                        try {
                            String url = audioItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset path; for
                            // example folder "audio" and url "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor descriptor = this.getAssets().openFd(url);

                            assetTask.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(detailsListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(audioItem.url);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the shuffle and repeat radio items are checked to match the
        // stored preferences; a repeat mode outside the three cases falls back to the off item.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);

        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleModePref();

                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                subMenuItem = subMenu.findItem(itemId);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);

        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatModePref();
                int itemId;
                switch (repeatMode) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                subMenuItem = subMenu.findItem(itemId);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types, because checkPermissionAndSetRingtone
        // passes its type as the request code. A grant sets the pending track, a denial does
        // nothing, and the pending request is cleared afterwards on every path, including other
        // request codes.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart: a manager that last expanded
        // triggers a new expansion, one that last saved triggers a load with the 24-hour maximum
        // age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus pmStatus = Audio295056_PlaylistManager.getStatus(this);
            if (pmStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pmStatus == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept through a configuration change; onPause clears the
        // flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a fetch is in progress, so onCreate sees null and
        // treats it as no fetch otherwise.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        this.streamMode = PodcastPreferences.getPlayerType(this);

        Intent intent;

        // Binding with BIND_AUTO_CREATE creates the service if needed; playerBinding blocks a
        // second bind until onStop resets both flags.
        if (!playerBound && !playerBinding) {
            playerBinding = true;
            intent = new Intent("com.mivorio.dev710560.app776656.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null and is unregistered and cleared
        // in onStop, keeping registrations paired across start and stop cycles.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app776656.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app776656.Audio295056.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295056.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295056.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The seek bar is refreshed even before the service connects; without a service it is
        // simply disabled.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio295056_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cleanup pass is cancelled so it cannot touch the list after the activity stops.
        if (cleanupTask != null) {
            cleanupTask.cancel(true);
            cleanupTask = null;
        }

        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next updates look them up again; the blinker is stopped
        // and the time label left visible, and the spinner is hidden because the manager's result
        // may arrive while stopped.
        trackTitleView = null;
        seekBar = null;

        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // A swatch colour of -1 leaves the controls background as it was; the secondary colour is
        // then passed to applyThemeColors, where it becomes the primary tint of the controls.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the stream metadata result for one track and moves the UI work onto the handler,
     * because the callbacks may arrive off the UI thread.
     */
    final class AudioTrackListener implements MetadataFetchTask.LoadListener {

        private Audio295056 activity;
        private AudioItem item;

        AudioTrackListener(Audio295056 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onError(final String html, final int code) {
            // On error the fetch state is cleared first, then the progress dialog is removed and a
            // toast names the track.
            activity.trackInfoTask = null;
            pendingTrackInfoItem = null;

            activity.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String message = getString(R.string.error_getting_track_info, item.title);

                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public final void onLoaded(final StreamStatus info) {
            activity.trackInfoTask = null;

            // A null pending item means the user cancelled dialog 3 meanwhile, so a late result is
            // dropped instead of opening the info dialog.
            if (activity.pendingTrackInfoItem == null) {
                return;
            }
            pendingTrackInfoItem = null;

            activity.handler
                    .post(new Runnable() {

                        @Override
                        public final void run() {
                            Audio295056.this.showTrackInfo(item, info);
                        }
                    });
        }
    }

    /**
     * Posted when dialog 3 has no item to fetch; removes the progress dialog and shows a generic
     * error toast.
     */
    final class TrackInfoErrorRunnable implements Runnable {

        private Audio295056 activity;

        public TrackInfoErrorRunnable(Audio295056 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            removeDialog(3);
            if (activity != null) {
                String message = getString(R.string.track_info_error);
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posted when an asset's file descriptor cannot be opened; removes the progress dialog and
     * names the failed track.
     */
    final class TrackInfoRunnable implements Runnable {

        private Audio295056 activity;
        private AudioItem item;

        public TrackInfoRunnable(Audio295056 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            removeDialog(3);
            if (activity != null) {
                String message = getString(R.string.error_getting_track_info, item.title);
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the parts that are present, then appends the
     * URL when shareable, and wraps the result in the listening_to string. Example: title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)". A missing title uses the URL
     * alone, or an empty string when that is missing too.
     */
    private String buildTrackText(AudioItem item) {
        String details = "";

        if (item != null) {
            details = item.title;

            if (details != null && details.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    details += " (";
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum) {
                            details += ", " + album;
                        }
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveAlbum) {
                        details += album;
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveYear) {
                        details += year;
                    }
                    details += ")";
                }

                if (item.hasShareableUri()) {
                    if (details.length() > 0) details += " ";
                    details += item.url;
                }
            } else {
                details = item.url;

                if (details == null || details.length() == 0) {
                    details = "";
                }
            }
        }

        return getString(R.string.listening_to, details);
    }

    private BlinkController progressBlinker;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private Runnable progressUpdater;

    /**
     * Remembers the request, then checks storage write permission. Without it, a rationale dialog
     * may be shown first, and the request code is the type so onRequestPermissionsResult can map
     * it back; with it, the matching RingtoneManager type is set at once and the pending request
     * cleared.
     */
    private void checkPermissionAndSetRingtone(final int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from pendingPermissionType when the
                                // button is pressed, so it still holds the type stored at the
                                // start of this method.
                                ActivityCompat.requestPermissions(Audio295056.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            switch (type) {
                case 1 : {
                    setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2 : {
                    setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3 : {
                    setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON no older than maxAge milliseconds; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev710560.app776656.Audio295056.PlaylistManager.action.LOAD", null,
                this, Audio295056_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME",
                "Audio295056_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the handler so it runs on the
     * UI thread whichever thread delivered the result.
     */
    void showTrackInfo(AudioItem item, StreamStatus info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String eol = System.getProperty("line.separator");

                    // With real stream status, the title gets the current song title appended
                    // after a blank line, and the stream block lists online state, current and
                    // unique listeners, peak, maximum and bitrate, one per line; without it, only
                    // the track title is shown and the stream section stays empty.
                    if (info != null && info != StreamStatus.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = (info.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + eol +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared so onPrepareDialog hides those sections
                    // for this kind of item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * The same click listener is given for both buttons, so the listeners passed in tell the
     * choices apart by whichButton.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.c.a(this)
                .b(message)
                .a(onClickListener)
                .b(onClickListener)
                .a(onCancelListener)
                .b()
                .show();
    }

    /**
     * Without a refresh item yet, the request is recorded in refreshSpinning and
     * onCreateOptionsMenu starts the spinner once the menu exists.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Always clears the deferred flag, so a hidden spinner is not restarted by the next menu
     * creation.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        refreshSpinning = false;
    }

    /**
     * Puts a playlist with only id, source, modes and class name into the manager's static slot,
     * then sends the four resource array ids for the manager to expand, asking it to save to the
     * JSON file afterwards; the result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev710560.app776656.Audio295056.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio295056_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.id =
                "Audio295056/playlist_776656_710560_295056";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleModePref();
        playlistExpander.repeatMode = this.getRepeatModePref();
        playlistExpander.className = this.getClass().getName();

        Audio295056_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio295056_track_files);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio295056_track_titles);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio295056_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio295056_track_types);

        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME",
                "Audio295056_playlist.json");

        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        showRefreshSpinner();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track position.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // If the service holds a different, non-matching playlist, the method returns without
        // touching it, so the service keeps playing its own list. If it holds the very same
        // instance, only playerState is copied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.reset();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept if it still points at the service's
                    // current item; otherwise the item is searched in the new playlist, first by
                    // item and then by URL. Example: the service plays the track at index 4 but
                    // its playlist index reads -1; finding that track at 5 in the new list sets
                    // index 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index that was not found or is out of range leaves the new playlist's
                    // current index unchanged.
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

    private void refreshTrackList() {
        if (trackList != null) {
            RecyclerView.Adapter adapter = trackList.getAdapter();

            // The adapter is created once with this activity as its three listeners; later
            // refreshes only swap its playlist, which keeps the RecyclerView's adapter instance.
            if (adapter == null) {
                adapter = new PlaylistAdapter(
                        this, this, this, playlist,
                        R.layout.audio_list_row_audio295056);
                trackList.setAdapter(adapter);
            } else {
                PlaylistAdapter trackListAdapter = (PlaylistAdapter)adapter;
                if (trackListAdapter != null) {
                    trackListAdapter.setPlaylist(playlist);
                }
            }

            // Scrolls back to the first fully visible row that savePlaylistState stored in this
            // activity's own preferences, or to the top when none was stored.
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int scrollPos = prefs.getInt("listIndex", 0);
                if (trackLayoutManager != null) {
                    trackLayoutManager.scrollToPosition(scrollPos);
                }
            }

            if (pendingTrackRestore && playlist != null && audioService != null) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                // A pending restore plays the first track only while the service is loading, or
                // paused on a different playlist, and is cleared either way.
                if (audioService.isLoading() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }

                pendingTrackRestore = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        // Repeat mode is read from the shared preferences file that setRepeatMode writes.
        // Enum.valueOf either returns a constant or throws IllegalArgumentException for an unknown
        // stored name, so the fallback chain below runs only when prefs is null.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            String repeatModeName =
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        // Same scheme as getRepeatModePref, using the PLAYLIST_MODE key with SEQUENTIAL as the
        // default.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            String shuffleModeName =
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaylistState() {
        if (trackLayoutManager != null) {
            // -1 means no row is completely visible, for example an empty list, so the top of the
            // list is stored instead.
            int top = trackLayoutManager.findFirstCompletelyVisibleItemPosition();

            if (top == -1) {
                top = 0;
            }

            // getPreferences(0) is this activity's private preferences file, separate from the
            // shared file used for shuffle and repeat; commit writes synchronously before onPause
            // returns.
            SharedPreferences prefs = this.getPreferences(0);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", top);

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
     * True only when both the service and a playlist exist and the service's playlist matches this
     * one by isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null ?
                playlist.isSameAs(audioService.getPlaylist()) : false;
    }

    private boolean canWriteSettings() {
        boolean canWrite;

        // Write-settings access is a runtime grant from API 23 on; older versions are treated as
        // always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Stores the request, then offers to open the system write-settings screen for this package;
     * the answer returns through onActivityResult with request code 50, while declining or
     * cancelling clears the request.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev710560.app776656"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL counts as not new.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if (html != null && !html.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedBack) {
        // Switching to SHUFFLE reorders the local playlist and redraws the list; switching to
        // SEQUENTIAL only changes the mode field, leaving the current order as it is.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = true;

                if (playlist != null) {
                    // The service playlist is shuffled as well, unless it already has the same
                    // order as the local one, as when both fields hold the same instance after
                    // onServiceConnected adopted it; that avoids shuffling one list twice.
                    if (servicePlaylist.hasSameOrder(playlist)) {
                        reshuffle = false;
                    }
                }
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode is saved under PLAYLIST_MODE in the shared file, which is where
        // getShuffleModePref reads it.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (feedBack != null && feedBack.length() > 0) {
            showToast(feedBack);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary colour; every other mode
     * resets the shuffle drawable with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL : {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE : {
                    imageButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default : {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The mode goes to the service and to the local playlist, then the indicator and the
     * REPEAT_MODE preference are updated; feedback is shown only when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedBack) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (feedBack != null && feedBack.length() > 0) {
            showToast(feedBack);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces the first, so ALL_TRACKS ends up
                    // tinted with primaryColor.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    // ONE_TRACK switches to the repeat-one drawable; the other modes use the plain
                    // repeat drawable, OFF with the secondary tint.
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so rapid taps replace its text instead of queueing several toasts.
     */
    private void showToast(String feedBack) {
        if (feedBack != null && feedBack.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(feedBack);
                toast.show();
            }
        }
    }

    /**
     * -1 takes the primary colour from the toolbar theme; if the theme resolves to 0, primaryColor
     * keeps its previous value. The secondary colour starts as the primary and is derived from it
     * through the theme when one resolves. Play, pause, prev, next and both time labels use the
     * primary colour, the two indicators use the secondary.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.primaryColor = color;
        }

        this.secondaryColor = this.primaryColor;

        int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        TextView timeText = findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        timeText = (TextView)findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(this.primaryColor);
        }
    }

    private void setRingtoneOfType(int index, int type) {
        String message;

        // Checks run in this order: external storage mounted, playlist present, valid index, track
        // not live, and for the ringtone type the phone check; only when all pass is
        // SetRingtoneService started with the item, its folder and the RingtoneManager type, and
        // every failure is reported by a toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ?
                        playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                            message = getString(R.string.unable_to_set_live_stream, getTypeName(type));
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneIdle() && type == RingtoneManager.TYPE_RINGTONE) {
                        message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            message = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return name;
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the title view cannot be found, so the text can still be
        // saved and compared later.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Static with the activity passed in so the nested cleanup task can call it; an absent cache
     * service, a null URL or an empty URL count as no file on disk.
     */
    private static boolean isCachedFileOnDisk(Audio295056 activity, String uri) {
        return activity.cacheService != null && uri != null && uri.length() > 0 &&
                new File(activity.cacheService.getPath(uri)).exists();
    }

    private static String getEventName() {
        // Yields "audio_event".
        String eventName = "Audio".toLowerCase();
        eventName += "_event";
        return eventName;
    }

    private void setTotalTimeText(String timeText) {
        // The total-time view is found on first use and kept; onStop does not reset this field.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The local index is set even if the adapter has no item at that position; playback
            // starts only when the adapter returns an item and the service is bound.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // The title view is dropped so the next updateSeekBar, which sets the title only
                // when the view is uncached, picks up the new track's text.
                trackTitleView = null;

                // If the service is not bound yet, it is bound with the same play intent; the seek
                // bar is then refreshed by onServiceConnected instead of here.
                if (!playerBound) {
                    playerBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    // True when the device has no telephony manager or has a phone radio.
    private boolean isPhoneIdle() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev710560.app776656.Audio295056.PlaylistManager.action.SAVE", null,
                this, Audio295056_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME",
                "Audio295056_playlist.json");

        // The playlist to save travels through the manager's static slot, and the intent carries
        // only the file name.
        Audio295056_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    private void updateSeekBar() {
        // The seek bar is found again on every call because onStop sets the field to null.
        seekBar  = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is enabled only while the service plays this playlist; for any other
            // playlist it is disabled and the buttons are left alone.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // When the player is prepared, the bar's maximum is the duration and position -1
                // or duration -1 show "0:00"; when it is not prepared, only the progress is reset.
                // The poller is posted only while audio sounds.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on every call; user drags seek the player only
                // while it plays this playlist, but the time label follows the drag whenever a
                // service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Buttons show "playing" only when the caller says so and the service plays this playlist.
        // Example: a Playing broadcast for another playlist never gets here, but isPlaying true
        // with a different service playlist still shows play.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        // The current-time view is found on first use and kept for the blinker and the progress
        // poller.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }
}
