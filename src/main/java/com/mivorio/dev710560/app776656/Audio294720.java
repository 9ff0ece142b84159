/*
 * Shows an audio playlist in a RecyclerView and drives a bound AudioService through start-service
 * intents, while broadcast receivers mirror the service's state back onto the seek bar, time
 * labels, title and play/pause buttons. The playlist is built from resource arrays in onCreate, or
 * loaded, expanded and saved by the Audio294720_PlaylistManager service, whose broadcasts hand a
 * new playlist to this activity and, via syncServicePlaylist, to the service. Shuffle and repeat
 * modes persist in SharedPreferences. Per-track context menus lead to ringtone setting behind
 * permission prompts, sharing, a track info dialog and cache commands. onStart binds and
 * registers; onStop unbinds and unregisters.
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
import android.support.v7.app.c;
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
 * Acts as the click listener for every transport button and as the PlaylistAdapter's row-click and
 * context-menu listener, so user commands arrive through onClick, onItemClick and
 * onContextItemSelected.
 */
public class Audio294720 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Passed to AppInfo.getAppName when a share text falls back to the app's name; starts at -1.
	 */
	int accentIndex = -1;

    /**
     * Holds one ringtone request across permission prompts: the REQUEST_SET_* code and the
     * playlist position. Both are -1 when nothing is pending, and the prompt handlers reset them
     * to -1 once the request is used, denied or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Used both as permission request codes for ActivityCompat.requestPermissions and as the type
     * argument of requestSetRingtone, so onRequestPermissionsResult can tell which sound to set
     * from the request code alone.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to resume the stored request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Group ids of the per-track context menu. onContextItemSelected picks the command from the
     * group id, while the item id carries the row's playlist position, so one menu can hold
     * several commands for the same row.
     */
    private static final int CONTEXT_MENU_RINGTONE_GROUP_ID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_GROUP_ID = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;
    private static final int CONTEXT_MENU_COMMAND_SHOW_TRACK_INFO_GROUP_ID = 6;
    private static final int CONTEXT_MENU_COMMAND_DOWNLOAD_GROUP_ID = 11;
    private static final int CONTEXT_MENU_COMMAND_DELAYED_DOWNLOAD_GROUP_ID = 12;
    private static final int CONTEXT_MENU_COMMAND_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int CONTEXT_MENU_COMMAND_PLAY_GROUP_ID = 14;
    private static final int CONTEXT_MENU_COMMAND_RESUME_GROUP_ID = 15;
    private static final int CONTEXT_MENU_COMMAND_PAUSE_GROUP_ID = 16;
    private static final int CONTEXT_MENU_COMMAND_STOP_GROUP_ID = 17;
    private static final int CONTEXT_MENU_COMMAND_QUEUE_GROUP_ID = 18;
    private static final int CONTEXT_MENU_COMMAND_DELETE_GROUP_ID = 19;

    /**
     * Turns AudioService broadcasts into UI updates; registered in onStart for five actions and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while the service is playing a different playlist, so
            // another list's progress, title or errors do not show here.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name with no matching
                // PlaybackState constant and NullPointerException if the STATE extra is missing,
                // so the sender has to include a valid constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                case Stopped:
                    // seekBar is set to null in onStop, so after a restart it has to be looked up
                    // again before the stopped state can reset it to zero.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    // Blinking restarts and the label is forced visible, because the blink
                    // runnable may have left it invisible when it was last stopped.
                    if (blinkController != null && currentTimeText != null) {
                        blinkController.start();
                        currentTimeText.setVisibility(View.VISIBLE);
                    }

                    // After a stop the title is cleared unless it already shows the no-track text,
                    // which is kept as it is.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                    }
                    break;
                // updateSeekBar rereads duration and position from the service and schedules the
                // one-second progress polling while it plays.
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    if (blinkController != null && currentTimeText != null) {
                        blinkController.start();
                        currentTimeText.setVisibility(View.VISIBLE);
                    }
                    break;
                // While paused the blink runnable is stopped, and the label keeps whichever
                // visibility its last toggle left.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkController != null) {
                        blinkController.stop();
                    }
                    break;
                // Preparing shows the pause button and the new now-playing text straight away, and
                // rewinds the bar and label to 0:00 before the new track's position arrives.
                case Preparing:
                    if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    if (blinkController != null && currentTimeText != null) {
                        blinkController.start();
                        currentTimeText.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                default:
                    break;
                }

                // Every state broadcast, whichever state it carried, redraws all rows of the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes onto the bar unchanged, so it must use the same unit as the
                // bar's max, which updateSeekBar takes from getDuration; TimeFormatter turns it
                // into the label text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app776656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. A non-empty text is
                // blanked while the service is stopped and the title shows anything other than the
                // no-track string; for example a stopped service with title "Song" gets "" instead
                // of the new text.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setTitleText(nowPlaying);
            }
            else if ("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app776656.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the results of requests sent to Audio294720_PlaylistManager by loadPlaylist,
     * expandPlaylist and savePlaylist; the playlist itself is read from the manager's static
     * current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app776656.Audio294720.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, since the comparison has to use the list
                // the activity showed so far: the service counts as playing this list when it has
                // none or its list isSameAs the old one.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    Playlist oldServicePlaylist = audioService.getPlaylist();
                    if (oldServicePlaylist == null || oldServicePlaylist.isSameAs(playlist)) {
                        playingThisPlaylist = true;
                    }
                }

                // The persisted modes win over whatever the loaded file carried, so the UI toggles
                // stay in force across reloads.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist managerPlaylist = Audio294720_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist keeps the service's current track selected in the new
                    // list; when the service was on this list, the list is handed over again below
                    // with startIndex 0.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Saving straight after loading writes the list back with the persisted modes
                    // applied.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service stops the time label from blinking, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.stop();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app776656.Audio294720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the manager is asked to build the list from the
                // resource arrays instead; its answer comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app776656.Audio294720.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED without a save here, because
                // expandPlaylist asks the manager to save after expanding; the refresh progress is
                // hidden even when the manager has no playlist.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    Playlist oldServicePlaylist = audioService.getPlaylist();
                    if (oldServicePlaylist == null || oldServicePlaylist.isSameAs(playlist)) {
                        playingThisPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist managerPlaylist = Audio294720_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.mivorio.dev710560.app776656.Audio294720.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app776656.Audio294720.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws for a name with no constant; only ERROR_EXPANDING
                // has an effect, ending the refresh progress that expandPlaylist started.
                String statusString = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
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
     * Bundle keys for the pending track info item, the last url that gave no metadata, and whether
     * the track info dialog is up; onCreate reads the same keys.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_7HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static boolean firstRun = true;
    /**
     * Shared by all instances of the activity; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Accent color from onToolbarSwatchReady, used as the controls' background.
     */
    private int controlsBackgroundColor;
    /**
     * Mirror of the title label's text, written by setTitleText, kept in the saved state and
     * compared with the no-track string by the receiver.
     */
    private String statusText;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item from the options menu, or null before the menu exists or when the item was
     * removed; showRefreshAction falls back to startProgressPending while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress was requested while refreshMenuItem was null; onCreateOptionsMenu replays
     * it once the item exists.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it from whether the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    /**
     * True when the track resources describe a playlist that the manager expands and saves; gates
     * the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to start once the service connects or the list view refreshes; each
     * of those clears it after use.
     */
    private boolean resumeAfterExpand;
    private boolean retainedInstance;

    /**
     * Views looked up lazily on first use; onStop sets titleText and seekBar to null so they are
     * found again, and a null titleText also tells updateSeekBar to reload the title from the
     * service.
     */
    private TextView titleText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;

    private AudioServiceReceiver playerReceiver;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Service instance taken from the binder in onServiceConnected; null until then and after
     * onDestroy, so each use checks it first.
     */
    private AudioService audioService;
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * A single Toast is reused so rapid mode toggles replace the text shown instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    private boolean cacheBound;
    /**
     * Cache service held while cacheConnection is connected; cache commands fall back to intents
     * for AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private CacheHandle cacheHelper;

    /**
     * ARGB white with alpha 0xdf, that is 223 of 255; applyThemeColors replaces both from the
     * toolbar theme or swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * serviceBinding marks a bind already in progress so onStart does not bind twice before
     * onServiceConnected sets serviceBound; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the per-track context menu entries; onContextItemSelected checks the same
     * switches again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * True while the track info dialog is up; the dialog's button and cancel listeners reset it,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Contents of the track info dialog, filled by showTrackInfo, shown by onPrepareDialog and
     * carried through the saved state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Item whose track info is being fetched; onPrepareDialog reads it for
     * DIALOG_GETTING_TRACK_INFO, and it is cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Url compared by isDifferentFromLastHtml; a live item whose url equals it skips the metadata
     * fetch and shows an empty status.
     */
    volatile String lastBadHtml;

    /**
     * Each run flips the current-time label between visible and invisible; blinkOn belongs to the
     * runnable, so the phase carries over between runs and across stop and start.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {

        private boolean blinkOn;

        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted by showTrackInfo and the
     * fetch error paths run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Reconciles this activity's playlist with the service's once the bind completes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.stop();
                }
            }

            if (playlist != null && audioService != null) {
                boolean playerListIsSame;
                Playlist serviceList = audioService.getPlaylist();
                // A service without a list is given this one but told not to play it yet. When
                // both lists are the same, the activity adopts the service's instance so both work
                // on one object and index and state changes made by the service are seen here. A
                // different list is left playing untouched.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    playerListIsSame = playlist.isSameAs(serviceList);
                    if (playerListIsSame) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // A start requested before the service was available is carried out now.
                if (resumeAfterExpand) {
                    playTrack(0);
                    resumeAfterExpand = false;
                }
            }

            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The cache service is asked to load its state from "Audio294720_cache.dat" as soon as
            // it connects.
            cacheService.requestLoad("Audio294720_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Builds the share text for an item: the title with artist, album and year in parentheses,
     * then the url when hasShareableUri, all wrapped in the listening_to string. Example: title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; with only album "B" it
     * gives "Song (B)". Without a title the url, or an empty string, is used alone and no metadata
     * is added.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying == null || nowPlaying.length() <= 0) {
                if (item.url != null && item.url.length() > 0) {
                    nowPlaying = item.url;
                }
                else {
                    nowPlaying = "";
                }
            }
            else {
                String metadata = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = metadata != null && metadata.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += metadata;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                // The url follows the metadata after one space, for example "Song (A)", a space,
                // then the url.
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.url;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio294720_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: if access was granted and a full request is
     * stored, requestSetRingtone retries it with the same code and position; if not, the request
     * is dropped. For example a stored alarm request for row 3 becomes requestSetRingtone(3, 3).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestSetRingtone(pendingRequestCode, pendingRequestArg);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators by view id; other ids
     * are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Handing this playlist to the service first means pressing play switches the
                    // service to this list even if it was playing another; playback starts at the
                    // list's current index, or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                             audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop only send the matching action to the service; the UI follows from
                // the STATE_CHANGED broadcast.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                                    audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                                   audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list it steps itself; otherwise only the list's
                // selection moves and the rows are redrawn, without starting playback. Without a
                // list a long toast reports it.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the persisted mode, not the playlist's field, so it flips
                // whatever was saved last.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new
                // mode.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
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
     * Sets up the controls and the list, restores the saved state, then either builds the playlist
     * or requests it from the manager, and finally applies the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio294720_activity_title);

        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep the id from its own layout file.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        // The layout must contain R.id.recycler; the calls below would fail on a missing view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // gettingTrackInfo only records whether a track info fetch was pending, which changes the
        // playlist reload age below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            // These keys must match the ones written in onSaveInstanceState.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring the title through setTitleText also puts statusText back.
                setTitleText(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        resumeAfterExpand = false;
        // With no expansion running, an expandable list is loaded from its saved JSON, passing one
        // day as the age (24*60*60*1000 = 86,400,000 ms) unless the info dialog was showing or a
        // fetch was pending, in which case 0 is passed. A list that isn't expandable is built at
        // once from the four resource arrays with the persisted modes and shown.
        if (!Audio294720_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,  R.array.Audio294720_track_types, R.array.Audio294720_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000 : 0);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio294720/playlist_776656_710560_294720";
                expander = expander.withResources(this,
                                R.array.Audio294720_track_files,
                                R.array.Audio294720_track_titles,
                                R.array.Audio294720_track_descriptions,
                                R.array.Audio294720_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy the playlist arrives by broadcast. Expandability is
            // recomputed only on a fresh start, since after recreation it came from the bundle,
            // and the refresh progress is shown while loading or expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio294720_track_types, R.array.Audio294720_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio294720_PlaylistManager.isLoadingOrExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * DIALOG_TRACK_INFO builds the info dialog around the audio_track_info layout;
     * DIALOG_GETTING_TRACK_INFO builds an indeterminate progress dialog whose preparation starts
     * the fetch. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            c.a infoBuilder = new c.a(this)
                            .a()
                            .a(trackInfoView)
                            .a(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Dismissing or cancelling the info dialog clears
                                        // showingTrackInfo, so the saved state no longer reports
                                        // it as showing.
                                        showingTrackInfo = false;
                                    }
                            })
                            .a(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                            });
            dialog = infoBuilder.b();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the fetch task, forgets the item and removes
                        // the dialog, so the next request creates a fresh dialog and
                        // onPrepareDialog starts a new fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is shown as an action when enabled and removed otherwise. The refresh item is kept
     * only when needRefreshAction, and a progress request made before the menu existed is replayed
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The fetch task is cancelled and the service reference dropped; the binding itself is
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * Menu commands; an item counts as handled only where handled is set, otherwise it goes on to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh: {
            // The scroll position is saved before the list is rebuilt from resources.
            savePreferences();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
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
        case R.id.share: {
            String text;
            // With a prepared service the share text comes from its now-playing text, wrapped in
            // listening_to unless it is empty or the no-track string, followed by the current
            // item's url if it can be shared. Otherwise it is built from the playlist's current
            // item, and an empty result falls back to the app name.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                text = title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)) ? "" : getString(R.string.listening_to, title);

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.url;
                }
            }
            else {
                text = "";
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                               audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the scroll position, player state and current index in the activity's preferences
     * each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainedInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the sections from the trackInfo
     * fields; for the progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitle = trackInfoView.findViewById(R.id.title_text);
                if (trackTitle != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackTitle.setText(trackInfoTitle);
                    }
                    else {
                        trackTitle.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section (artist, album, year, trackInfoShoutcast, description) shows its
                // heading, divider and text only when its value is non-empty; otherwise all three
                // are GONE.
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new description text.
                            scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = pendingItem;

            if (item != null) {
                // Live items fetch stream metadata unless their url matches lastBadHtml, in which
                // case an empty status is shown at once without a request.
                if (item.source.isLive()) {
                    if (isDifferentFromLastHtml(item.url)) {
                        pendingItem = item;
                        Audio294720_MetadataListener listener = new Audio294720_MetadataListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        infoTask = task;
                        task.execute(new String[] { item.url });
                    }
                    else {
                        showTrackInfo(item, StreamStatus.empty());
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoListener listener = new Audio294720_TrackInfoListener(this, item);
                    // Asset items open their file from the app's assets, prefixed with the
                    // playlist folder: folder "music" and url "a.mp3" give "music/a.mp3". A failed
                    // open clears the pending state and posts TrackResetTask instead of starting
                    // the task.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;

                        try {
                            String uri = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            AssetFileDescriptor assetFD = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[] { assetFD });
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new TrackResetTask(this, item));
                            }
                        }
                    }
                    else {
                        // Other items are fetched from their url by RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[] { item.url });
                    }
                }
            }
            else {
                // Without an item the error runnable is posted rather than run, so it executes
                // after this preparation returns.
                if (handler != null) {
                    handler.post(new Audio294720_TrackInfoError(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the persisted shuffle and repeat modes; an unknown
     * repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = submenu.findItem(itemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int itemId;
                switch (mode) {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }

                MenuItem checkItem = submenu.findItem(itemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant continues with startSetRingtone for the stored position and the sound type of the
     * request code; a denial does nothing. Either way the pending request is cleared afterwards,
     * and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResult) {
        switch (requestCode) {
        case REQUEST_SET_RINGTONE:
            if (grantResult.length <= 0 || grantResult[0] != PackageManager.PERMISSION_GRANTED) {
            }
            else {
                startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_SET_NOTIFICATION_SOUND:
            if (grantResult.length <= 0 || grantResult[0] != PackageManager.PERMISSION_GRANTED) {
            }
            else {
                startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_SET_ALARM_SOUND:
            if (grantResult.length <= 0 || grantResult[0] != PackageManager.PERMISSION_GRANTED) {
            }
            else {
                startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResult);
            break;
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Only expandable lists are refreshed when the activity comes back: an EXPANDED status expands
     * again and a SAVED status reloads the saved file.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio294720_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than a day
                loadPlaylist(24 * 60 * 60 * 1000);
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

    /**
     * Marks that a retained instance is being handed over for recreation; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys onCreate reads. The dialog's scroll offset is taken from the live view
     * only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_7HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service once, and registers the three receivers, each
     * guarded so a repeated onStart does not register it twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playerIntent = new Intent("com.mivorio.dev710560.app776656.audio.action.START", null, this,
                    AudioService.class);
            playerIntent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; playerConnection receives it in
            // onServiceConnected.
            bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (playerReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app776656.broadcast.ERROR");

            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                registerReceiver(playerReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, audioFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev710560.app776656.Audio294720.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app776656.Audio294720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app776656.Audio294720.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev710560.app776656.Audio294720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev710560.app776656.Audio294720.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // When audioService is still null this disables the bar; onServiceConnected calls
        // updateSeekBar again once connected.
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers and drops cached views, undoing onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio294720_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling lets the task stop between rows, and its onPostExecute skips the redraw once
        // cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            // Clearing both flags lets the next onStart bind again.
            serviceBound = false;
            serviceBinding = false;
        }

        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
                unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulled views are found again on next use, and a null titleText makes updateSeekBar
        // reload the title.
        titleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * accentColor -1 means no accent, leaving the controls' background as it was; the toolbar
     * color goes on to applyThemeColors, where -1 means read it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int accentColor, int toolbarColor) {
        if (accentColor != -1) {
            controlsBackgroundColor = accentColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(toolbarColor);
    }

    /**
     * Picks the primary color from the swatch or the toolbar theme, derives the secondary color
     * from it through ThemeUtils, and tints the transport buttons and time labels primary and the
     * shuffle and repeat indicators secondary; updateShuffleIcon and updateRepeatIcon later retint
     * the indicators by mode.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarStyleRes = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (toolbarStyleRes != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyleRes));
            }
        }
        else {
            primaryColor = toolbarColor;
        }

        secondaryColor = primaryColor;
        int toolbarStyleRes = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (toolbarStyleRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyleRes), primaryColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the request, then asks for storage permission if it is missing: through a rationale
     * dialog first when the system says one should be shown, or directly with type as the request
     * code. When permission is already held the sound is set at once and the request cleared.
     */
    private void requestSetRingtone(int type, final int position) {
        pendingRequestCode = type;
        pendingRequestArg = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored code, equal to type, is the request code, so
                            // onRequestPermissionsResult knows which sound to set.
                            ActivityCompat.requestPermissions(Audio294720.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            switch (type) {
            case REQUEST_SET_NOTIFICATION_SOUND:
                startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            case REQUEST_SET_RINGTONE:
                startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            default:
                break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast gets the new text and is shown
     * again.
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

    /**
     * Sets track which as ringtone, notification or alarm sound through SetRingtoneService.
     * Requires mounted external storage, a playlist, a valid index and a non-live item; every
     * unmet condition ends in a long toast naming the reason.
     */
    private void startSetRingtone(int which, int ringtoneType) {
        String resultMessage = null;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(which)) {
                    item = playlist.getItem(which);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        resultMessage = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                    }
                    else {
                        // Only the ringtone type needs telephony; notification and alarm sounds go
                        // ahead without it, and a ringtone without it shows the
                        // unable_to_set_ringtone_on_wifi text.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                            ringtoneService.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneService.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneService.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(ringtoneService);
                            // Returning skips the toast at the end, which is reached only on the
                            // failure branches.
                            return;
                        }
                        else {
                            resultMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                        }
                    }
                }
                else {
                    resultMessage = getString(R.string.error_could_not_get_selected_item);
                }
            }
            else {
                resultMessage = getString(R.string.error_no_playlist);
            }
        }
        else {
            resultMessage = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType));
        }

        Toast.makeText(this, resultMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Selects and plays track which: the list's current index is set, the item is read through the
     * adapter, and only when the adapter has an item and the service exists is the list handed to
     * the service with a play intent for that index.
     */
    private void playTrack(int which) {
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }

        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            // The item comes from the adapter, so without an adapter nothing starts even though
            // the list's current index was already set above.
            item = ((PlaylistAdapter) adapter).getItem(which);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", which);
            startService(playIntent);

            // With titleText null, the next updateSeekBar rereads the now-playing text from the
            // service.
            titleText = null; // force loaded title
            // If not bound, binding with the play intent reconnects, and onServiceConnected
            // refreshes the bar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Returns "audio_event": "Audio" lower-cased plus the suffix.
     */
    private static String eventName() {
        String eventName = "Audio";
        eventName = eventName.toLowerCase();
        eventName += "_event";
        return eventName;
    }

    /**
     * True for a non-null url that differs from lastBadHtml; null gives false, so a live item with
     * no url shows an empty status without a fetch.
     */
    private boolean isDifferentFromLastHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    /**
     * True only with a cache service, a non-empty uri and an existing file at the path the service
     * maps that uri to.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * True only when the service exists, this activity has a playlist and the two are the same
     * list per Playlist.isSameAs.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Localized name of a RingtoneManager type for messages; any other type throws
     * IllegalArgumentException, so callers must pass TYPE_NOTIFICATION, TYPE_RINGTONE or
     * TYPE_ALARM.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * statusText is updated even when the label can't be found, so the text still reaches the
     * saved state.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    /**
     * Stores the request and asks the user to open the system write-settings page for this
     * package; onActivityResult resumes the request under REQUEST_WRITE_SETTINGS, while the
     * negative button or a cancel drops it.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRequestCode = type;
        pendingRequestArg = position;
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev710560.app776656"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    /**
     * Applies a shuffle mode to both lists and persists it. Switching on reshuffles this list, and
     * reshuffles the service's list only when hasSameOrder says it differs from this one or this
     * activity has no list. Switching off only changes the field. commit writes the preference to
     * disk before returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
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

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences appState = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
        if (appState != null) {
            SharedPreferences.Editor prefsWriter = appState.edit();
            if (prefsWriter != null) {
                prefsWriter.putString("PLAYLIST_MODE", mode.name());
                prefsWriter.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Called with a fetch result; clears the fetch state, then posts the dialog update to the
     * main-thread handler.
     */
    void showTrackInfo(AudioItem item, StreamStatus trackInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem finalItem = item;
            final StreamStatus info = trackInfo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    
                    // With a real status the title becomes the item title, two line separators and
                    // the song title, e.g. "Radio" then "Live Song"; the status block lists online
                    // or offline (non-zero status means online), listeners, peak, maximum and
                    // bitrate on separate lines. Without a status only the item title is used.
                    if (info != null && info != StreamStatus.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = finalItem.title + newline + newline + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = finalItem.title;
                        }

                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = finalItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied, so those sections are hidden, and the
                    // scroll resets to the top for the new item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastHtml(finalItem.url);
                }
            });
        }
    }

    /**
     * A playing state shows the pause button only when the service plays this list; otherwise play
     * is shown, so the buttons don't suggest this list is playing while another one is.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisList = playing;
        if (playing) {
            if (!isPlayingCurrentPlaylist()) {
                playingThisList = false;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisList) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise; ONE_TRACK and
     * ALL_TRACKS use the primary tint, OFF and unknown modes the secondary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Shows a confirmation dialog; the callers' click listener branches on the which argument for
     * the positive and negative buttons, and the cancel listener handles back presses or outside
     * taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        c.a builder = new c.a(this)
                .b(message)
                .a(onClick)
                .b(onClick)
                .a(onCancel);
        c alert = builder.b();
        alert.show();
    }

    /**
     * Ids for the showDialog/removeDialog mechanism served by onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the menu for row position: each entry's group id is the command and its item id the
     * position. Track info appears only for a non-null item, the ringtone entry also needs
     * telephony, and the rest follow their enabled switches.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_COMMAND_SHOW_TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on group id with the item id as the playlist position; an id of -1 or an unknown
     * group goes to the superclass, and every known group counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int which = item.getItemId();
        if (which != -1) {
            switch (item.getGroupId()) {
            case CONTEXT_MENU_RINGTONE_GROUP_ID:
                if (ringtoneEnabled) {
                    // From Build.VERSION_CODES.M on, write-settings access is checked first;
                    // without it the settings page is opened and onActivityResult resumes the
                    // request.
                    if (canWriteSettings()) {
                        requestSetRingtone(REQUEST_SET_RINGTONE, which);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, which);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(REQUEST_SET_NOTIFICATION_SOUND, which);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, which);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND_GROUP_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(REQUEST_SET_ALARM_SOUND, which);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, which);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE_GROUP_ID:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(which);
                        if (shareItem != null) {
                            String share = buildNowPlayingText(shareItem);
                            if (share.length() == 0) {
                                share = getString(R.string.listening_to, AppInfo.getAppName(this, accentIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, share);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case CONTEXT_MENU_COMMAND_SHOW_TRACK_INFO_GROUP_ID:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(which);
                    if (infoItem != null) {
                        // Track info is fetched by storing the item and showing the progress
                        // dialog, whose onPrepareDialog starts the matching fetch task.
                        infoItem.source.isLive();
                        pendingItem = infoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_COMMAND_DOWNLOAD_GROUP_ID:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(which);
                    // Only downloadable, non-live items are downloaded, through the connected
                    // cache service or, without one, an intent to AudioCacheService; AUTOPLAY is
                    // true here and false for the delayed variant below.
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(downloadItem.url, false, true);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", downloadItem.url);
                            downloadIntent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }

                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case CONTEXT_MENU_COMMAND_DELAYED_DOWNLOAD_GROUP_ID:
                if (playlist != null) {
                    AudioItem delayedDownloadItem = playlist.getItem(which);
                    if (delayedDownloadItem != null && delayedDownloadItem.isDownloadable() && !delayedDownloadItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(delayedDownloadItem.url, false, false);
                        }
                        else {
                            Intent delayedDownloadIntent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            delayedDownloadIntent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", delayedDownloadItem.url);
                            delayedDownloadIntent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", false);
                            startService(delayedDownloadIntent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_COMMAND_CANCEL_DOWNLOAD_GROUP_ID:
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(which);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.url);
                    }
                }
                break;
            case CONTEXT_MENU_COMMAND_PLAY_GROUP_ID:
                playTrack(which);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_COMMAND_RESUME_GROUP_ID:
                playTrack(which);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_COMMAND_PAUSE_GROUP_ID:
                // Pause and stop act only when the service plays this list and the row is its
                // current track.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(which)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_COMMAND_STOP_GROUP_ID:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(which)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_COMMAND_QUEUE_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean playlistChanged = false;

                    // Resets the row's stored progress to 0; when it is the service's current
                    // track the service is also rewound with seekTo(0). Rows are redrawn only if
                    // something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(which), 0);
                        }
                        playlistChanged = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(which), 0);
                        playlistChanged = true;
                    }

                    if (playlistChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_COMMAND_DELETE_GROUP_ID:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(which);
                    if (deleteItem != null) {
                        // Deletes the row's cached file through the service, or by intent when it
                        // isn't connected.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(deleteItem.url);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", deleteItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Looks the bar up again on every call, then enables it only while the service plays this
     * list. With a prepared service it sets max to the duration, shows position and total (-1
     * reads as 0:00), and starts one-second polling while playing. The change listener is
     * reinstalled each time.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded from the service only when titleText is null, as after
                    // playTrack or onStop.
                    if (titleText == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this list; the label follows the thumb
                        // either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Polls the service every second while it plays and reposts itself; polling ends at the first
     * run that finds the service not playing. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Reads the repeat mode from the shared preferences file, defaulting to OFF; an unknown stored
     * name throws from valueOf. The fallbacks to the playlist, the service or OFF apply only when
     * the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences appState = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
        if (appState != null) {
            String modeName = appState.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The manager takes the playlist from its static current playlist, so that is set before the
     * intent, which only names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio294720.PlaylistManager.action.SAVE", null, this, Audio294720_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio294720_playlist.json");
        Audio294720_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // The same object needs no index fix-up. A different object that isn't the same
                // list leaves the service alone and returns before handing anything over.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // If the service's current index doesn't point at the track it is playing, the
                    // track is searched in the new list, first as an item and then by url. For
                    // example an item at index 4 of the old list found at 2 in the new one makes 2
                    // current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's player state, which savePreferences later
                // stores.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the manager to build the list from the four resource arrays and save it to the JSON
     * file afterwards; a shell list with id, source and persisted modes goes into the manager's
     * static slot first. The result arrives as PLAYLIST_EXPANDED, and the refresh progress runs
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio294720.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio294720_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio294720/playlist_776656_710560_294720";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Playlist expandedList = expander.build();
        Audio294720_PlaylistManager.setCurrentPlaylist(expandedList);

        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294720_track_files);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294720_track_titles);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294720_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio294720_track_types);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio294720_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Expands the refresh item's action view, or records the request in startProgressPending until
     * onCreateOptionsMenu can replay it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    /**
     * Below Build.VERSION_CODES.M there is no runtime write-settings permission, so access counts
     * as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * True unless a TelephonyManager reports PHONE_TYPE_NONE; a missing manager counts as having
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners, or swaps the
     * playlist into the existing one; then scrolls to the saved "listIndex" row and honors a
     * pending start.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio294720);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            if (resumeAfterExpand && playlist != null && audioService != null) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this starts track 0 when the service is stopped, or
                // when it is paused on a different list.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }

                resumeAfterExpand = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, as "listIndex" for
     * refreshPlaylistView, together with the list's player state and current index.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsWriter = prefs.edit();
                if (prefsWriter != null) {
                    prefsWriter.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsWriter.putString(
                                "playerState",
                                playlist.playerState.name());
                        prefsWriter.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    prefsWriter.commit();
                }
            }
        }
    }

    /**
     * Same as loadRepeatMode for the shuffle mode stored as "PLAYLIST_MODE", defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences appState = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
        if (appState != null) {
            String modeName = appState.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the repeat mode to the service and this list, updates the icon and persists it as
     * "REPEAT_MODE"; a null or empty toastText shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences appState = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
        if (appState != null) {
            SharedPreferences.Editor prefsWriter = appState.edit();
            if (prefsWriter != null) {
                prefsWriter.putString("REPEAT_MODE", mode.name());
                prefsWriter.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Asks the manager to load the saved JSON, passing maxmillis as the maximum age, for example
     * 86,400,000 ms for one day. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxmillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio294720.PlaylistManager.action.LOAD", null, this, Audio294720_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio294720_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxmillis);
        startService(intent);
    }

    /**
     * Collapses the refresh action view and drops any progress request still waiting for the menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressPending = false;
    }

    /**
     * SEQUENTIAL and unknown modes set the shuffle icon with the secondary tint; SHUFFLE only
     * changes the tint to primary.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, cache service and audio service the task reads and updates.
         */
        Audio294720 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Nothing is checked without both a playlist and a cache service, and the result is
            // then false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list an empty item is used, so no row counts
                    // as current.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached flag is cleared when storage is unavailable or the file
                                // is gone.
                                if (cacheItem.cached && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setCached(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading only when auto-download is
                                // enabled, and only if downloadable and not live.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.startDownload(item.url, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // Playing or streaming marks left on rows that aren't the live
                                    // current track are reset to STOPPED.
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's row gets STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service leaves the row's state unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the cached flags are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).cached
                                    && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when the task wasn't cancelled and something changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
