/*
 * Runs an audio-player screen that lists a playlist in a RecyclerView and mirrors AudioService
 * playback in a seek bar, time labels, a title and play/pause buttons. The playlist is either
 * built directly from resource arrays or, when expandable, requested from
 * Audio295057_PlaylistManager through LOAD, EXPAND and SAVE intents whose results come back as
 * broadcasts to PlaylistManagerReceiver. Button clicks, list clicks and menu choices mostly turn
 * into intents sent to the bound service. AudioServiceReceiver updates the controls from state,
 * position and title broadcasts, but only while the service plays this activity's playlist.
 * Shuffle and repeat modes live in shared preferences, and binding and receivers are set up in
 * onStart and released in onStop.
 */
package com.mivorio.dev710560.app776656;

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
 * Implements three listener interfaces, so button clicks, list row clicks and list context-menu
 * creation all call back into this one activity, which owns the playlist and the service
 * references they work on.
 */
public class Audio295057 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean sDebugFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable is
     * its only user here.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Passed as is to AppInfo.getAppName when the share text would otherwise be empty; no code in
     * this class assigns it, so it keeps its initial value of -1.
     */
    int defaultStatusResId = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * seekBar and trackTitleView are set to null in onStop and looked up again on demand, so every
     * method that touches them checks for null or re-runs findViewById first.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The list this screen shows. It can be a different object from the service's playlist;
     * isPlayingThisPlaylist compares the two with isSameAs, and onServiceConnected may replace
     * this reference with the service's own instance so both share one current index.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle cacheObserver;

    /**
     * True when the track-type and file resource arrays describe an expandable playlist; it
     * decides whether the playlist goes through the playlist manager service, whether onStop saves
     * it and whether onRestart reloads it, and it survives recreation through the saved instance
     * state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is started once both the playlist and the service are available
     * (in onServiceConnected or setupList), after which it is cleared; onCreate resets it to
     * false.
     */
    private boolean awaitingPlaylistLoad;
    /**
     * Set true when the framework asks for a non-configuration instance and false again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Last text given to setTrackTitle. Receivers compare it with the no_track string to decide
     * whether to blank the title on Stopped, and it is saved and restored across recreation.
     */
    private String statusText;

    /**
     * The ringtone action (1 ringtone, 2 notification, 3 alarm) and the track waiting for a
     * permission answer; -1 in both means nothing is pending, and every outcome of the permission
     * flow puts them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so rapid shuffle or repeat toggles replace the shown text
     * instead of queuing separate toasts.
     */
    private Toast toast = null;

    /**
     * Both colors start at the same default and are replaced by applyThemeColors; activeColor
     * tints enabled controls and on-state indicators, inactiveColor tints indicators that are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    // MenuItem for refresh button
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu replays the request once refreshMenuItem is available. It is saved
     * across recreation.
     */
    private boolean startRefreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Called once the AudioService binding completes; it reconciles this screen's playlist with
     * the one the service already holds before refreshing the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose reference holds an AudioService, otherwise
            // the casts throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // Stops the blink controller when the service reports Paused, the same reaction the
            // Paused branch of AudioServiceReceiver has.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (refreshAnimator != null) {
                    refreshAnimator.stop();
                }
            }
            // Three cases follow: the service holds a non-empty list that isSameAs ours, so we
            // adopt the service's instance and show it in the adapter; the service holds no list
            // or an empty one, so ours is handed over; or it holds a different non-empty list,
            // which is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The same reset of startIndex to 0 and auto-play to false follows each
                        // hand-over of a playlist to the service in this class.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A load that finished before the service was bound asked for playback; start the
                // first track now that both sides exist.
                if (awaitingPlaylistLoad) {
                    playTrackAt(0);
                    awaitingPlaylistLoad = false;
                }
            }
            // Indicators are driven from the stored preferences, not from the service, so they
            // match what the options menu shows.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old service object
            // until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder contract as playerConnection, with an AudioCacheService in the
            // reference; once connected it asks the service to load its state from the named data
            // file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.requestLoad("Audio295057_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Both the bound flag and the observer are dropped together so no code keeps using a
            // disconnected cache.
            cacheObserver = null;
        }
    };
    private boolean serviceBound = false;
    /**
     * Guards against binding twice when onStart and playTrackAt both try to bind before
     * onServiceConnected runs; onStop resets it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * Feature switches read by onCreateTrackContextMenu and onContextItemSelected; ringtone,
     * notification and alarm start off, share starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share action is pinned to the action bar with an icon, otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean shareInActionBar = true;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
     * null checks there prevent registering a second instance.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and nulled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private boolean blinkVisible = false;
    // toggles the current time label while playback is paused
    private BlinkController refreshAnimator = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips the flag after applying it, so the label alternates VISIBLE and
                // INVISIBLE on successive runs; nothing happens while the label has not been found
                // yet.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * after the current callback returns.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Read from the default display in onCreate; -1 remains when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Inflated by onCreateDialog(2) and filled by onPrepareDialog(2); onSaveInstanceState also
     * reads the scroll view inside it.
     */
    private View trackInfoView;

    private int swatchColor;

    /**
     * True while the track info dialog is meant to be shown; the dialog's button and cancel
     * callbacks clear it, and it is saved so a recreated activity can restore the dialog contents.
     */
    boolean showingTrackInfo;

    /**
     * Polls the service position once a second and writes it to the bar and the current-time
     * label. It reschedules itself only while the service reports playing, so it stops by itself
     * after a pause or stop.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the label then reads "0:00"
                    // instead of a formatted -1.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles answers from the playlist manager service. LOADED and EXPANDED install the manager's
     * current playlist, NOT_LOADED starts an expansion, and ERROR stops the refresh animation when
     * expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Playback hand-over is allowed unless there is no service or the service already
            // plays a list that is not the same as ours; a service with no playlist keeps it true.
            boolean startPlaying = true;
            if ("com.mivorio.dev710560.app776656.Audio295057.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    startPlaying = false;
                }
                // Modes are read from preferences before the playlist is replaced, so the user's
                // stored choices override whatever modes the delivered playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through a static holder; when it is null the
                // broadcast changes nothing on screen.
                Playlist pl = Audio295057_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing before setupList copies the service's current index into the new
                    // list, so the adapter shows the right current row as soon as it is bound.
                    syncServicePlaylist(playlist);
                    setupList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED branch saves; the EXPANDED result was requested with
                    // SAVE_AFTER_EXPANDING set, so it does not need a separate save.
                    savePlaylist();
                    // startPlaying true implies audioService is non-null, so this hand-over cannot
                    // run without a service.
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (refreshAnimator != null) {
                                refreshAnimator.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app776656.Audio295057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist could be loaded, so one is built by expansion; the answer arrives
                // later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app776656.Audio295057.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over rule as the LOADED branch above.
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    startPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio295057_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when no playlist was delivered, so the refresh animation started by
                // expandPlaylist ends on every EXPANDED broadcast.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev710560.app776656.Audio295057.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev710560.app776656.Audio295057.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant or valueOf throws
                // IllegalArgumentException; a missing extra is ignored.
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only a failed expansion changes the screen, ending the refresh animation
                        // started by expandPlaylist.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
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
     * Updates the playback controls from AudioService broadcasts: state changes, position ticks,
     * now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts from a service that plays another playlist are dropped, so this screen
            // never shows another list's progress or title.
            if (!isPlayingThisPlaylist()) {
                // We don't care if it's not playing from this list
                return;
            }
            if ("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState ps;
                // The STATE extra must be present and name a PlaybackState constant; a null or
                // unknown name makes valueOf throw.
                String playbackState = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                ps = AudioService.PlaybackState.valueOf(playbackState);
                switch (ps) {
                    case Stopped:
                        // The bar may have been nulled by onStop, so it is looked up again before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (refreshAnimator != null && currentTimeView != null) {
                            refreshAnimator.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it currently shows the no_track
                        // text, which is kept so the user still sees that message.
                        if (statusText != null) {
                            String noTrack = getString(R.string.no_track);
                            if (!statusText.equals(noTrack)) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // A track is about to start: its title is shown at once and the pause button
                    // appears before any position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (refreshAnimator != null && currentTimeView != null) {
                            refreshAnimator.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updateSeekBar sets the bar's maximum and restarts the once-a-second
                        // poller for the new playback.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (refreshAnimator != null && currentTimeView != null) {
                            refreshAnimator.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (refreshAnimator != null) {
                            refreshAnimator.stop();
                        }
                        break;

                    default:
                        break;
                }
                // Rows reflect the playback state, so the list is redrawn after every state
                // change; recyclerView is assigned in onCreate and is assumed non-null here.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED".equals(action)) {
                // The extra defaults to 0 when missing, which puts the bar and label at the start.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app776656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    Audio295057.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.NOW_PLAYING_TEXT");
                // Non-empty text is shown, except that a stopped service blanks it unless the
                // title already reads no_track; empty or missing text is replaced by the no_track
                // string. For example, text "Song A" while Stopped and the title showing "Song A"
                // results in an empty title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped && statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev710560.app776656.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.ERROR_MESSAGE");
                // Error text replaces the track title; a broadcast without a message leaves the
                // title alone.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

    /**
     * Binds the playlist to the list and restores its scroll position. The adapter is created once
     * with this activity as its three listeners; later calls only swap the playlist inside it.
     * Does nothing when the RecyclerView is missing.
     */
    private void setupList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio295057));
            } else {
                PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                if (pa != null) {
                    pa.setPlaylist(playlist);
                }
            }
            // getPreferences(0) is this activity's private preferences file, where
            // savePlaybackState stores listIndex; with no stored value the list scrolls to row 0.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending start request plays track 0 when the service is already playing, or when
            // it is paused on a different list; in every case the request is consumed.
            if (awaitingPlaylistLoad && playlist != null && audioService != null) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPlayingState() || (!isSame && audioService.isPaused())) {
                    playTrackAt(0);
                }
                awaitingPlaylistLoad = false;
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, carrying over the current
     * track position and playback state when the service already plays the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Runs before any comparison whenever the service holds a playlist.
                Playlist.reset();
                // When the service already holds this very object there is no index to transfer;
                // only its player state is refreshed below.
                if (servicePlaylist != newPlaylist) {
                    // A genuinely different list is not handed to the service at all: the method
                    // returns early, leaving the service on its own list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's current index is trusted only when it points at the item
                    // the service is actually playing. Otherwise the playing item is looked up in
                    // the new list, first by equality and then by URL. Example: the service index
                    // is 3 but the playing item sits at position 5 of the new list, so index
                    // becomes 5; with no playing item it becomes -1.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // When the service had no playlist, the new list is handed over without any index or
            // state transfer.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds share text for one item. A titled item gives "title (album, artist, year)", skipping
     * empty parts, followed by its URL when shareable; e.g. title "Intro", no album, artist
     * "Band", year "1999" gives "Intro (Band, 1999)". An untitled item falls back to its URL
     * alone, and the result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem ai) {
        String nowPlaying = "";
        boolean hasAlbum = false, hasArtist = false, hasYear = false;
        if (ai != null) {
            String title = ai.title;
            if (title != null && title.length() > 0) {
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;
                if (title != null && title.length() > 0) {
                    nowPlaying = title;
                    hasAlbum = album != null && album.length() > 0;
                    hasArtist = artist != null && artist.length() > 0;
                    hasYear = year != null && year.length() > 0;
                    if (hasAlbum || hasArtist || hasYear) {
                        nowPlaying += " (";
                        if (hasAlbum) {
                            nowPlaying += album;
                            if (hasArtist) {
                                nowPlaying += ", ";
                                nowPlaying += artist;
                            }
                            if (hasYear) {
                                nowPlaying += ", ";
                                nowPlaying += year;
                            }
                        } else if (hasArtist) {
                            nowPlaying += artist;
                            if (hasYear) {
                                nowPlaying += ", ";
                                nowPlaying += year;
                            }
                        } else if (hasYear) {
                            nowPlaying += year;
                        }
                        nowPlaying += ")";
                    }
                    if (ai.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += ai.url;
                    }
                }
            } else {
                if (ai.url != null && ai.url.length() > 0) {
                    nowPlaying = ai.url;
                }
            }
        }
        // The wrapping happens even for a null item, which then passes an empty string into the
        // format.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.c.a(this).
            b(message).
            a(onClickListener).
            b(onClickListener).
            a(onCancelListener).
            b().
                show();
    }

    /**
     * Request permission to write external storage before setting a track as a ringtone,
     * notification sound or alarm sound.
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param trackIndex index of the track in the playlist
     */
    private void requestRingtonePermission(final int requestCode, final int trackIndex) {
        // Stored before anything else so both the rationale dialog and onRequestPermissionsResult
        // know which action and track to finish.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio295057.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio295057.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Positive answer requests the permission using pendingRequestCode, so the result
                // is routed by the same code; any other button clears the pending request.
                DialogInterface.OnClickListener onDialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio295057.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                // Dismissing the rationale dialog without a choice drops the pending request too.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onDialogClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio295057.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Request codes map to ringtone types: 1 ringtone, 2 notification sound, 3 alarm
                // sound; other codes do nothing.
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // With permission already held the action ran synchronously, so nothing remains
            // pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Names a ringtone type for error toasts; any type other than the three RingtoneManager
     * constants throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);

        }
    }

    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Initialize the contents of the context menu that is popped up when they
     * long click an item in the list.
     *
     * @param menu The context menu that is being built.
     * @param index The position of the long-clicked item in the list.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            // An index outside the playlist leaves the menu empty, so no menu is shown for that
            // row.
            if (playlist.isValidIndex(index)) {
                AudioItem ai = playlist.getItem(index);
                if (ai != null) {
                    menu.setHeaderTitle(ai.title);
                    // Group ids encode the action and the item id carries the track index;
                    // onContextItemSelected decodes both, so these numbers must stay in step with
                    // its switch.
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also requires isNonCellularDevice to return true, the same
                // check startSetRingtoneService applies before setting a ringtone.
                if (ringtoneEnabled && isNonCellularDevice()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }

            }
        }
    }

    /**
     * Show details for the given track.
     *
     * @param ai the track to describe
     * @param ti stream metadata for the track, may be null or empty
     */
    void showTrackInfo(final AudioItem ai, final StreamStatus ti) {
        // The fetch that led here is finished, so its task and pending item are released;
        // onSaveInstanceState will then not save a pending fetch.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never appear at once.
                    removeDialog(3);
                    String title;
                    String newLine = System.getProperty("line.separator");

                    // Compared by identity with the shared empty status, which signals that no
                    // stream metadata is available.
                    if (ti != null && ti != StreamStatus.empty()) {
                        // this is shoutcast or icecast
                        if (ti.getSongTitle().length() > 0) {
                            title = ai.title + newLine + newLine + ti.getSongTitle();
                        } else {
                            title = ai.title;
                        }
                        // A status of 0 selects the offline text, any other value the online text;
                        // listener counts and bitrate follow, one per line.
                        trackInfoShoutcast
                            = (ti.status == 0 ?
                            getString(R.string.metadata_status_offline) :
                            getString(R.string.metadata_status_online)) + newLine +
                            getString(R.string.metadata_current_listeners, ti.currentListeners, ti.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, ti.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, ti.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, ti.bitrate);

                    } else {
                        title = ai.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoTitle = title;
                    // Artist, album and year are set empty here, so onPrepareDialog hides those
                    // rows for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;
                    // A fresh dialog starts scrolled to the top; only a restored dialog keeps the
                    // saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(ai.url);

                }
            });
        }
    }

    /**
     * Update the onscreen shuffle indicator to match the given shuffle mode.
     *
     * @param shuffle_mode The current shuffle mode of the playlist
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffle_mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SEQUENTIAL and any other value reset the drawable and use the inactive tint; SHUFFLE
            // changes only the tint and keeps whatever drawable is already set.
            switch (shuffle_mode) {
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Update the onscreen repeat indicator to match the given repeat mode.
     *
     * @param repeatMode The current repeatMode of the playlist.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF and unknown values use the plain repeat icon with the inactive tint; ONE_TRACK
            // and ALL_TRACKS use the active tint with the single or plain icon.
            switch (repeatMode) {
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Sets the repeat mode on the service and the playlist, stores it in the
     * preferences and shows the optional toast message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Uses the same named preferences file that getRepeatMode reads, so the new mode is what
        // the indicators and the menu show from now on; commit writes synchronously.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Menu choices pass null and so change the mode silently; indicator taps pass a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the shuffle mode on the playlist and the service's playlist, shuffling
     * them when shuffle is turned on, stores it in the preferences and shows the
     * optional toast message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reshuffles the local list and redraws it; switching to SEQUENTIAL
            // only sets the mode field and reorders neither list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
        Playlist sPlaylist = null;
        if (audioService != null) {
            sPlaylist = audioService.getPlaylist();
        }
        if (sPlaylist != null) {
            sPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the local list's
                // or there is no local list. When onServiceConnected made both references the same
                // object, the order matches after the shuffle above, so it is not shuffled twice.
                boolean shuffled = playlist != null ? !sPlaylist.hasSameOrder(playlist) : true;
                if (shuffled) {
                    sPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Stored under PLAYLIST_MODE in the shared file that getShuffleMode reads.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Handles a context menu choice for a track. Group ids: 1 ringtone, 2 notification
     * sound, 3 alarm sound, 4 share, 6 track info, 11-13 and 19 cache actions,
     * 14-18 playback actions. The item id is the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean rc = true;
        int index = item.getItemId();
        // A -1 item id is not a track index, so the item is left to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Setting a sound needs the write-settings right first, then the storage
                // permission; without the first, the system settings screen is opened and the flow
                // continues in onActivityResult.
                if (ringtoneEnabled) {

                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            // The item is shared as its described text; the app-name fallback
                            // applies only if that text comes back empty.
                            String nowPlaying = describeItem(ai);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, defaultStatusResId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Starts a download with auto-play on, only for downloadable items that are not live.
            // A bound cache service is called directly; otherwise the service is started with a
            // DOWNLOAD intent carrying the URL and the same auto-play flag.
            case 11:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        if (ai.isDownloadable() && !ai.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload(ai.url, false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", ai.url);
                                serviceIntent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            // Same as group 11 but without auto-play.
            case 12:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        if (ai.isDownloadable() && !ai.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload(ai.url, false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", ai.url);
                                serviceIntent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;

            // Deletes the cached copy, through the bound service or, when it is not bound, by
            // starting it with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(ai.url);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", ai.url);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; with no binding this choice does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        cacheService.cancelDownload(ai.url);
                    }
                }
                break;

            // Groups 14 and 15 both start the chosen track.
            case 14:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause is sent only when the row is the current track of the list the service is
            // playing; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            // Stop follows the same current-track rule as pause.
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            // Rewinds a track. For the current track the service seeks to 0 and the cached
            // progress is reset; for another track only the cached progress is reset, and only
            // when the cache service is bound. The list is redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean doRefresh = false;
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(index), 0);
                        }
                        doRefresh = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(index), 0);
                            doRefresh = true;
                        }
                    }
                    if (doRefresh) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Shows the progress dialog with id 3; onPrepareDialog for that id starts the info
            // fetch for pendingTrackItem.
            case 6:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        ai.source.isLive();
                        pendingTrackItem = ai;
                        showDialog(3);
                    }
                }
                break;

            default:
                rc = super.onContextItemSelected(item);
                break;
        }


        return rc;
    }

    /**
     * Set the track title textview.
     */
    private void setTrackTitle(String label) {
        // Stored before the view lookup, so the text survives in saved state even when the view
        // cannot be found yet.
        statusText = label;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(label);
        }
    }

    /**
     * Looked up again on every call because onStop drops the reference. The bar is enabled and
     * wired only while the service plays this playlist; otherwise it is disabled and left as is.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // The maximum is the track duration, so bar progress and the formatted labels are
                // all in the same units the service reports.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the title view is not yet
                    // cached, as after playTrackAt or onStop cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second poller; it stops itself once playback stops.
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each call. A drag seeks the service only if it
                // still plays this list, while the label follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            Audio295057.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Reached only with a non-null service, so the play/pause pair follows its current
                // playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Both time-label setters find their view lazily and silently skip when the layout lacks it.
     */
    private void setTotalTimeText(String label) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(label);
        }
    }

    private void setCurrentTimeText(String label) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(label);
        }
    }

    /**
     * Start playing the track at the specified index regardless of where we're
     * at in the playlist.
     *
     * @param index index of the track in the list
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            // The local cursor moves even when no service is available, so the list still
            // highlights the chosen row.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter, an item or a service, no play
        // request is sent.
        AudioItem item = pa != null ? pa.getItem(index) : null;
        if (item != null && audioService != null) {
            Intent serviceIntent;

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The play request carries the chosen index in TRACK_INDEX and goes to the service's
            // own class through startService.
            serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Forces the next updateSeekBar to fetch the title for the new track from the service.
            trackTitleView = null;
            // If not yet bound, the same intent is used to bind, and onServiceConnected refreshes
            // the controls; when bound, they are refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }

        }
    }

    /**
     * Records the pending action and asks the user to grant the write-settings right. Accepting
     * opens the system screen for this package with request code 50; onActivityResult then resumes
     * with the storage permission. Any other answer or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev710560.app776656");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            onClickListener, cancelListener);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not live,
     * and for ringtones isNonCellularDevice true; the first failed check shows a toast instead.
     * When all pass, SetRingtoneService gets the item, the playlist folder and the ringtone type.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem ai = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (ai != null) {
                    if (ai.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isNonCellularDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_ITEM", ai);
                            ringtoneIntent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void applyThemeColors(int color) {

        // -1 means no color was supplied: the primary color of the toolbar theme is used, and the
        // default stays when no theme is found.
        if (color == -1) {
            int theme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = color;
        }
        // The inactive color falls back to the active one and is replaced by the theme's secondary
        // color when a toolbar theme exists.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }
        ImageView view;
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both mode indicators get the inactive tint here regardless of their current mode.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Expanding the refresh item's action view is the animation; before the menu is created the
     * request is remembered in startRefreshPending.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startRefreshPending = false;
        } else {
            startRefreshPending = true;
        }
    }

    /**
     * Clears any remembered request too, so a later onCreateOptionsMenu does not restart an
     * animation that was already stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startRefreshPending = false;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is visible only when the service is playing this playlist; in all other cases play
        // is visible, so exactly one of the two buttons shows when both exist.
        boolean isCurrent = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A
     * placeholder playlist with the fixed id, current modes and this class name goes into the
     * manager's static holder first, because the service reads it from there. The result arrives
     * as PLAYLIST_EXPANDED, saved because SAVE_AFTER_EXPANDING is set; the refresh animation runs
     * until then or until an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio295057.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio295057_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio295057/playlist_776656_710560_295057";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio295057_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", R.array.Audio295057_track_files);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio295057_track_titles);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio295057_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio295057_track_types);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295057_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Track info state shared by the dialogs and the info listeners; all of it except the task is
     * written to and read back from the saved instance state.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URL whose metadata fetch is skipped; isNewHtml compares against it and the value survives
     * recreation.
     */
    volatile String lastBadHtml;
    AudioItem pendingTrackItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL gives false, which makes
     * onPrepareDialog show empty info for a live item.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * A track counts as cached only when the cache service is bound, the URL is non-empty and a
     * file exists at the path the service maps it to.
     */
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio295057_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The gate used by the receivers, buttons and seek bar: a service must exist and its playlist
     * must be the same as this screen's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Preferences win: the stored name, or SEQUENTIAL when nothing is stored, is returned; the
     * playlist, service and default chain applies only when no preferences object is obtained. A
     * stored name that is not a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Same lookup as getShuffleMode, using REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * Stores the first fully visible row, or 0 when none is, which setupList scrolls back to. With
     * a playlist it also stores the player state name and current index; playerState must then be
     * non-null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Before Android 6.0 there is no separate write-settings right, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean rc = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return rc;
    }

    /**
     * Returns true when no TelephonyManager is available or its phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean isNonCellularDevice() {
        boolean rc = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            rc = true;
        } else {
            rc = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return rc;
    }

    /**
     * Empty or null messages show nothing; otherwise the shared toast's text is replaced and
     * shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The current playlist must be placed in the manager's static holder before the SAVE intent
     * starts, because the service saves what it finds there.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev710560.app776656.Audio295057.PlaylistManager.action.SAVE", null,
            this, Audio295057_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295057_playlist.json");
        Audio295057_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    Intent serviceIntent;

                    // Play hands the whole list to the service and starts the playlist's current
                    // index, or 0 with no playlist, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only while it plays this list;
                // otherwise only the local cursor moves and the list is redrawn, and with no
                // playlist a toast explains.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file; a saved copy older than
     * maxAgeMillis is not accepted, and the outcome comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio295057.PlaylistManager.action.LOAD", null,
            this, Audio295057_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295057_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from requestRingtonePermission and map to ringtone, notification and
        // alarm; the track is taken from pendingTrackIndex stored before the request.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }
        // Cleared whatever the outcome, so a later request starts from a clean state.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write settings screen
        switch (requestCode) {
            case 50:
                // Returning with the right granted continues to the storage permission with the
                // same action and track; returning without it drops the request.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels an info fetch still running so its listener does not act on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio295057_activity_title);
        // The controls layout is inflated into the stub; NO_ID keeps the inflated root's own id,
        // which onToolbarSwatchReady uses to find it again.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A layout without the recycler view would throw here; later code assumes recyclerView is
        // set.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is being restored when a fetch was pending or the dialog was showing;
            // this affects the maximum age of the saved playlist below.
            restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startRefreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        awaitingPlaylistLoad = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file and
        // arrives by broadcast, while a fixed playlist is built from the resource arrays and shown
        // at once.
        if (!Audio295057_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio295057_track_types,
                    R.array.Audio295057_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a day old saved playlist is still fine unless track info is being shown
                loadPlaylistService(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio295057/playlist_776656_710560_295057";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio295057_track_files,
                        R.array.Audio295057_track_titles,
                        R.array.Audio295057_track_descriptions,
                        R.array.Audio295057_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                setupList();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the playlist. On a fresh
            // start both flags are recomputed from the resources; the chained assignment sets them
            // to the same value. An ongoing expansion restarts the refresh animation.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio295057_track_types,
                        R.array.Audio295057_track_files);
            }
            if (Audio295057_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes the controls take their colors from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Id 2 is the track info dialog; pressing its button and cancelling it both clear
            // showingTrackInfo so it is not restored after recreation.
            case 2:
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

            // Id 3 is the indeterminate progress dialog shown while track info loads; cancelling
            // it aborts the running fetch and removes the dialog, but only when a task exists.
            case 3:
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
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar with its icon; when disabled it is removed
        // from the menu.
        if (shareInActionBar) {
            MenuItem miShare = menu.findItem(R.id.share);
            if (miShare != null) {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (miShare != null) {
                    miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    miShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a request made before the
        // menu existed starts the animation now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startRefreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);

        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.share:
                // Share text prefers the service: its now-playing text when prepared and not the
                // no_track message, followed by the shareable URL. Without a prepared service, the
                // playlist's current item is described, and the app-name text is the last
                // fallback.
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                        !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += ai.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeItem(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, defaultStatusResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            // The shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items take effect only when a playlist exists; otherwise they fall
                // through to the superclass.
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

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so setupList can
                // restore it when the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;

        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here means the scroll position and current track survive the activity being
        // stopped or killed.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        // For the info dialog, each optional section (artist, album, year, stream metadata,
        // description) shows its heading, divider and text only when its text is non-empty,
        // otherwise all three are hidden; a missing title shows track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = null;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView line = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setText(trackInfoArtist);
                            line.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    line = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setText(trackInfoAlbum);
                            line.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    line = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setText(trackInfoYear);
                            line.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    line = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setText(trackInfoShoutcast);
                            line.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    line = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setText(trackInfoDescription);
                            line.setVisibility(View.VISIBLE);
                            // The scroll offset is applied in a posted runnable so it runs after
                            // the dialog has laid out the new text.
                            final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Starts the info fetch for dialog 3. Live items use MetadataFetchTask unless their URL
            // failed before, in which case empty info is shown. Asset files use AssetInfoTask and
            // other files use RemoteInfoTask.
            AudioItem ai = pendingTrackItem;
            if (ai != null) {
                if (ai.source.isLive()) {
                    // Live items fetch stream metadata unless their URL is the one stored in
                    // lastBadHtml, in which case empty info is shown straight away.
                    if (isNewHtml(ai.url)) {
                        pendingTrackItem = ai;
                        MetadataFetchTask.LoadListener callback = new Audio295057_MetadataListener(this, ai);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{ai.url});
                    } else {
                        showTrackInfo(ai, StreamStatus.empty());
                    }
                } else {
                    pendingTrackItem = ai;
                    TrackInfoListener callback = new Audio295057_TrackInfoListener(this, ai);

                    if (ai.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String filename = ai.url;
                            // Asset paths are prefixed with the playlist folder when one is set,
                            // e.g. folder "music" and url "a.mp3" open "music/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                filename = playlist.folder + "/" + ai.url;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{ai.url});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is about to show.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                mi = sm.findItem(shuffleModeId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                }
                mi = sm.findItem(repeatModeId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist refreshes the ad banner and reloads: an EXPANDED
        // status triggers a new expansion, a SAVED status a load accepting a copy up to one day
        // old (86400000 ms); other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio295057_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fetch in progress is saved as its item, so onCreate can tell that track info was being
        // restored.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the info dialog is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View targetView = null;
                targetView = trackInfoView.findViewById(R.id.scrollview);
                if (targetView != null) {
                    trackInfoScrollY = targetView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startRefreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds to AudioService once per start, registers the three broadcast receivers with the
        // default category, then refreshes the seek bar. When audioService is still set from an
        // earlier connection the controls update at once; otherwise onServiceConnected updates
        // them.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev710560.app776656.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev710560.app776656.Audio295057.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295057.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295057.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio295057_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both binding flags are reset so the next onStart binds again; the audioService reference
        // itself stays until onDestroy.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped and found again after restart; the refresh animation is stopped
        // too.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int activeColor) {
        // A swatch color of -1 leaves the controls background unchanged; the active color is
        // passed on, where -1 again means take it from the theme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = Audio295057.this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(activeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Brings the cache state of the playlist's tracks in line with the files on
     * storage and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task executes; doInBackground reads the playlist and both
         * services through it.
         */
        Audio295057 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The playing item is known only when the service plays this list; otherwise
                    // an empty item stands in as the comparison target.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks for cancellation on each step so onStop can end it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A track marked cached is unmarked when storage is unavailable or
                                // its file is gone.
                                if (cacheItem.cached && !(storageAvailable && activity.isCachedFileAvailable(url))) {
                                    activity.cacheService.setCached(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items start
                                // downloading; otherwise a PLAYING or STREAMING row that is not
                                // the service's current item of this list is reset to STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.startDownload(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The row the service is playing gets its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED when paused, and
                            // unchanged when stopped.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the cached flags are checked against the files
                    // on storage.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).cached
                                    && !(storageAvailable && activity.isCachedFileAvailable(url))) {
                                activity.cacheService.setCached(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The list is redrawn only when something changed and the task was not cancelled.
            Boolean result = (Boolean) o;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
