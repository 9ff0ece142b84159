/*
 * Runs a screen that lists one audio playlist in a RecyclerView, with transport controls that
 * drive a bound AudioService. onCreate either builds the playlist straight from resource arrays
 * or, for an expandable list, asks Audio295062_PlaylistManager to load or expand it; that service
 * answers by broadcast, and PlaylistManagerReceiver installs the result through
 * syncServicePlaylist and refreshAdapter. onStart binds the playback service and registers three
 * receivers, and onStop saves, unbinds and unregisters them again. Buttons and menu items send
 * started intents that use the service's own action strings, and its broadcasts update the seek
 * bar, title, play/pause buttons and blinking time. Shuffle and repeat modes are stored in shared
 * preferences, so they outlive the playlist objects.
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

public class Audio295062 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean sDefaultFlag = true;
    /**
     * One checker shared by every instance; isParentReachable asks it about this activity with the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the first track is started as soon as both a playlist and a service are present;
     * onServiceConnected and refreshAdapter each consume it and clear it, and onCreate resets it.
     */
    private boolean pendingRefresh;
    /**
     * Held only while the options menu keeps the refresh item; it is null before the menu exists
     * and whenever needRefreshAction removed the item, which is why startRefreshAnimation can
     * defer through progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was requested before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it once the item is found; it is also carried across
     * recreation in the saved bundle.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists and is saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resource arrays describe a playlist that needs expanding by the playlist
     * manager, which turns on loading, saving and refresh on restart.
     */
    private boolean playlistExpandable;
    /**
     * Station id passed to AppInfo.getAppName when the share text would otherwise be empty; -1 until
     * something sets it.
     */
    int currentStationId = -1;
    /**
     * Last text passed to setTrackTitle, kept so it survives recreation and so the receivers can
     * compare it with the no_track string before clearing the title.
     */
    private String statusText;
    /**
     * Type of a ringtone request in progress: 1 ringtone, 2 notification, 3 alarm, matching the
     * context-menu group and the permission request code; -1 means none is pending.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position that the pending ringtone request applies to, or -1; every path that
     * finishes or abandons a request puts both pending fields back to -1.
     */
    private int pendingRequestIndex = -1;
    private Playlist playlist;
    /**
     * Starts as STREAM but is overwritten from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tints for the control icons; applyThemeColors replaces both before the icons are
     * first coloured.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Set by playbackConnection once the binder arrives, and cleared on disconnect or when onStop
     * unbinds.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested and cleared only in onStop, so onStart does not issue a second
     * bind while the first is still pending.
     */
    private boolean serviceConnecting = false;
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * Filled only by cacheConnection; while it is null the context-menu download and delete
     * actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Dropped when the cache service disconnects so no stale handle outlives the connection.
     */
    private CacheHandle pendingFetcher;
    private CacheCheckTask cacheCheckTask;
    /**
     * Created while the activity is constructed on the main thread, so work posted through it runs
     * on the UI thread; the dialog calls from the track-info paths go through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Feature switches for the track context menu; each add in onCreateTrackContextMenu and each
     * handler in onContextItemSelected checks its flag.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Controls the share entry in the track context menu, while shareActionEnabled below controls
     * the toolbar share action.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private boolean blinkOn = false;
    /**
     * Toggles the visibility of the current-time text on each run, which makes it blink while
     * playback is paused; startBlinking and stopBlinking hand control to BlinkController.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flips after each run, so with blinkOn false the text goes invisible and the next
                // run shows it again.
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * True while the track-info dialog (id 2) is on screen; both of its dismissal listeners clear
     * it, and it is saved so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied when onPrepareDialog fills the description.
     */
    int trackInfoScrollY;
    /**
     * Text fields shown by the info dialog; fillTrackInfo writes them and onPrepareDialog hides
     * every row whose field is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is up; it is saved as
     * a Parcelable so a recreated activity can resume the fetch.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running fetch task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a write from another thread is seen by the UI thread; it is compared with a live
     * item's url before a metadata fetch is started, and saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Returns true only for a non-null url that differs from lastBadHtml; for example, with
     * lastBadHtml "x", "y" gives true and "x" or null give false.
     */
    private boolean isNewHtml(String bandHtml) {
        return null != bandHtml && !(bandHtml.equals(this.lastBadHtml));
    }

    /**
     * Links this screen to AudioService: on connect it adopts or supplies a playlist, starts
     * blinking if paused, and refreshes the seek bar and mode icons.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance, so later calls go straight
            // to the object instead of through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused from an earlier session gets the blinking time
            // display at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                // Three cases: the service holds an equal, non-empty list, so its instance
                // replaces ours and both share one current index; it holds nothing, so ours is
                // handed over; it holds a different list, so it is left alone.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        // startIndex 0 and autoplay off are set on each hand-over so the service
                        // does not start playing just because it received a list.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh that was waiting for the service starts the first track here and is
                // cleared so it runs only once.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // Icons are redrawn after the connection because loadPlayMode and loadRepeatMode fall
            // back to the service's modes when preferences are unavailable.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy
            // drops it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Asks the cache service to read its index from the named data file as soon as the
            // connection exists.
            cacheService.requestLoad("Audio295062_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending handle belongs to the lost connection, so it is dropped with it.
            pendingFetcher = null;
        }
    };
    /**
     * Polls the service for the playback position once a second; it reposts itself only while
     * isPlaying is true, so pausing or stopping ends the loop until updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                // -1 means the service has no position, so the text shows 0:00 instead of a
                // formatted time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        // Negative adapter positions, such as a click on a row that is no longer bound, are
        // ignored.
        if (position >= 0) {
            this.playTrackAt(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The track's list position is used as each menu item's id, so onContextItemSelected gets
        // the playlist index back from getItemId; invalid positions produce an empty menu.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track-info flow; it is added only when the item exists,
                // because the details need the item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setRingtone that
            // refuses a ringtone on a device with no phone radio.
            if (this.ringtoneMenuEnabled && this.hasCellularService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio295062_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnData) {
        // Request code 50 is the one requestWriteSettingsPermission uses for the system
        // write-settings screen; if the permission was granted there, the storage step continues
        // with the saved type and index, otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingRequestIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestType, this.pendingRequestIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingRequestIndex = -1;
            }
        }

        // The superclass gets every result, including code 50, after the local handling.
        super.onActivityResult(requestCode, resultCode, returnData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // One listener serves every control button; the view id picks the action.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The local playlist is pushed to the service before each play, so the Play
                    // button always plays this screen's list even if the service held another.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The current index is sent so playback resumes at the selected row; with no
                    // playlist it asks for track 0.
                    intent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, the step goes to the service; otherwise only
                // the local cursor moves and the rows are redrawn to show the new selection.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist field, so the button agrees
                // with what onPrepareOptionsMenu shows.
                if (this.loadPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // itemId carries the playlist position set when the menu was built, and the group id
        // carries the action; -1 means the item has no position and goes to the superclass.
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 share one permission chain: write-settings access first, then
                // storage access, then setRingtone with the matching RingtoneManager type.
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, itemId);
                            break;
                        }
                        // Without write-settings access the request is parked and a dialog offers
                        // the system settings screen; the flow resumes in onActivityResult.
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                // Group 4 shares the chosen track's description as plain text through the system
                // chooser.
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent shareIntent;
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                String text = this.buildNowPlayingText(selected);
                                // An empty text falls back to the listening_to string built around
                                // the app name from AppInfo.getAppName with currentStationId.
                                String shareText = text.length() == 0
                                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.currentStationId))
                                        : text;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Group 6 stores the item and opens progress dialog 3; onPrepareDialog then starts
                // the fetch that suits the item's source.
                case 6:
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            selected.source.isLive();
                            this.gettingTrackInfoItem = selected;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads the track with autoplay on, through the bound cache service
                // if there is one, else by starting AudioCacheService with a DOWNLOAD intent; live
                // and non-downloadable tracks are skipped.
                case 11:
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(selected.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", selected.url);
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Group 12 is the same download as group 11 with autoplay off.
                case 12:
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(selected.url, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", selected.url);
                            intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without one nothing happens.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            this.cacheService.cancelDownload(selected.url);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the chosen track through playTrackAt.
                case 14:
                    this.playTrackAt(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrackAt(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause applies only when the service plays this same list and the chosen row is
                // its current track, so pausing from another row has no effect.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Stop has the same guard as pause: only the currently playing row of this list
                // can stop playback.
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Group 18 rewinds a track: the current one also seeks to 0, and the stored
                // progress in the cache is set to 0 whenever the cache service is bound; rows are
                // redrawn only if something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUrl(itemId), 0);
                            }

                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUrl(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file, directly through the bound service or else by
                // a DELETE intent to AudioCacheService.
                case 19:
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(selected.url);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", selected.url);
                            this.startService(intent);
                        }
                    }
                    break;
                // Unknown groups return the superclass result at once and skip the handled flag
                // below.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio295062_activity_title);
        // The controls layout is inflated into the stub; -1 lets the inflated view keep its own
        // id, and a failed inflate hides the stub.
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached fields because updatePlayPauseVisibility swaps their visibility
        // often; the other controls only need listeners.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is assumed to exist in the layout; it is dereferenced without a null
        // check.
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Restores the track-info and refresh state written by onSaveInstanceState; keys
            // missing from the bundle give false, null or 0.
            boolean wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Treated as restoring when either a fetch was pending or the info dialog was open,
            // which changes the load age below.
            restoringTrackInfo = this.gettingTrackInfoItem != null ? true : wasShowingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The saved title is shown at once so the bar is not empty until the service sends
                // its text.
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        this.pendingRefresh = false;
        // When the manager is not already loading, the playlist comes either from the saved file
        // or straight from the resource arrays.
        if (!Audio295062_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio295062_track_types, R.array.Audio295062_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The saved playlist is asked for with a maximum age of 86400000 ms, one day, or 0
                // when track info is being shown or restored.
                this.loadPlaylistFromFile(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built here from the four track resource arrays and
                // shown at once, with the stored modes and this class name attached.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio295062/playlist_776656_710560_295062";
                Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Audio295062_track_files,
                        R.array.Audio295062_track_titles,
                        R.array.Audio295062_track_descriptions,
                        R.array.Audio295062_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = this.loadPlayMode();
                withTracks.repeatMode = this.loadRepeatMode();
                withTracks.className = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshAdapter();
            }
        } else {
            // A load is already running; on a fresh start the flags are computed again, and the
            // result will arrive through PlaylistManagerReceiver once onStart registers it.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio295062_track_types, R.array.Audio295062_track_files);
            }

            if (Audio295062_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // 3 is the platform's music stream, so the volume keys change playback volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the tints from the toolbar theme instead of a swatch.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Dialog 2 shows the track details; the inflated view is kept in trackInfoView
                // because onPrepareDialog and onSaveInstanceState reach into it.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both the button listener and the cancel listener clear showingTrackInfo, so a
                // dismissed dialog is not rebuilt after recreation.
                dialog = new android.support.v7.app.c.a(this).a().a(this.trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).b();
                break;
            case 3:
                // Dialog 3 is an indeterminate progress dialog shown while a fetch runs; the fetch
                // itself starts in onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running task, forgets the item and removes the
                        // dialog, so a later request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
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
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is kept as an always-visible action with its icon;
        // otherwise it is removed.
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists; a refresh requested before the menu
        // existed starts its animation now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running fetch is cancelled so it cannot report to a destroyed screen, and the service
        // reference is dropped.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is stored before the list is rebuilt, so refreshAdapter can
                // return to it when the expanded list arrives.
                this.savePlaylistPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    // The repeat items need a playlist; without one they return false and go to
                    // the superclass.
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String text = "";
                // Share text prefers the service's now-playing text plus a shareable url; if the
                // service is not prepared, the local current item is described instead.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // Text equal to the no_track string is treated as nothing playing.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                // When nothing could be described, the app name is shared inside the listening_to
                // string.
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.currentStationId))
                        : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items change the mode but return false, so the superclass also
                // receives the selection.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Items not handled here, and those that report false, fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position, player state and current track are written each time the screen
        // leaves the foreground.
        this.savePlaylistPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the stored fields on each show; a row's heading, divider and
        // text appear only when its field is non-empty.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title is replaced by the track_has_no_title string
                    // instead of hiding the row.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                // This row holds the stream status text built by fillTrackInfo from live metadata.
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description text has been laid
                        // out; otherwise the view could not scroll that far yet.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        } else if (id == 3) {
            // Dialog 3 starts the fetch that suits the item: live streams use MetadataFetchTask,
            // packaged assets AssetInfoTask, and anything else RemoteInfoTask.
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A live url equal to lastBadHtml skips the network fetch and shows the item
                    // with an empty stream status.
                    if (this.isNewHtml(item.url)) {
                        this.gettingTrackInfoItem = item;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio295062_MetadataListener(this, item));
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.url});
                    } else {
                        this.showTrackInfo(item, StreamStatus.empty());
                    }
                } else {
                    this.gettingTrackInfoItem = item;
                    TrackInfoListener infoListener = new Audio295062_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        this.trackInfoTask = assetTask;
                        try {
                            String uri = item.url;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset path from the playlist folder: folder "tracks" and url "a.mp3"
                            // give "tracks/a.mp3", while a null or empty folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        fillTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            } else if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before the menu shows, the check marks are set from the stored shuffle and repeat modes,
        // not from the playlist fields.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.loadPlayMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending type, 1 to 3; a grant runs setRingtone with the matching
        // RingtoneManager type and the saved position.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whether the permission was granted, refused or belonged
        // to another code.
        this.pendingRequestType = -1;
        this.pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen an expandable list re-reads the manager's status: EXPANDED asks
        // for a new expansion, SAVED reloads the file with a one-day maximum age.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio295062_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFromFile(86400000L);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when set; onCreate reads a missing key as null.
        if (this.gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open; it also updates the
        // field.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reread from preferences each time the screen becomes visible.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds to AudioService with the START action unless a bind is already made or pending.
        if (!this.serviceBound && !this.serviceConnecting) {
            this.serviceConnecting = true;
            Intent intent = new Intent("com.mivorio.dev710560.app776656.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is created and registered only when null; onStop unregisters it and sets
        // it back to null, so each visible period has one registration.
        if (this.audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, seek position, track change and error,
            // all handled by AudioServiceReceiver.
            filter = new IntentFilter("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app776656.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error, all
            // handled by PlaylistManagerReceiver.
            filter = new IntentFilter("com.mivorio.dev710560.app776656.Audio295062.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295062.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295062.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Refreshes the seek bar, which shows nothing useful until the service connection arrives.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving.
        if (this.playlistExpandable && !Audio295062_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        // The background cache scan is cancelled; its loop checks isCancelled after each track.
        if (this.cacheCheckTask != null) {
            this.cacheCheckTask.cancel(true);
            this.cacheCheckTask = null;
        }

        // Unbinding resets both connection flags so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceConnecting = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached title and seek bar views are dropped, so the next updateSeekBar finds them
        // again and takes the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopBlinking();
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // -1 means no swatch; the controls keep their background but colours are still reapplied
        // from accentColor.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // The controls strip takes the toolbar colour so it matches the swatch.
            LinearLayout controls = this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the text for one track: the title with artist, album and year in brackets, then the
     * url if shareable, all inside the listening_to string. For example, title "Song", artist "A",
     * no album, year "1999" gives "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nptText;
        if (null != item) {
            nptText = item.title;
            if (null != nptText && nptText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = null != artist && artist.length() > 0;
                boolean haveAlbum = null != album && album.length() > 0;
                boolean haveYear = null != year && year.length() > 0;
                // Only the present fields go into the brackets, joined by ", "; with none present
                // no brackets are added.
                if (haveArtist || haveAlbum || haveYear) {
                    nptText += " (";
                    if (haveArtist) {
                        nptText += artist;
                        if (haveAlbum) {
                            nptText += ", " + album;
                        }
                        if (haveYear) {
                            nptText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nptText += album;
                        if (haveYear) {
                            nptText += ", " + year;
                        }
                    } else if (haveYear) {
                        nptText += year;
                    }
                    nptText += ")";
                }
                // The url follows after a space, and only for items whose uri may be shared.
                if (item.hasShareableUri()) {
                    if (nptText.length() > 0) {
                        nptText += " ";
                    }
                    nptText += item.url;
                }
            } else {
                // With no title, the url alone stands in, or an empty string when there is none.
                String uri = item.url;
                if (null != uri && uri.length() > 0) {
                    nptText = item.url;
                } else {
                    nptText = "";
                }
            }
        } else {
            nptText = "";
        }
        return this.getString(R.string.listening_to, nptText);
    }

    /**
     * Second step of a ringtone request: it stores the request, then either asks for storage
     * access or, if it is already granted, sets the sound at once and clears the request.
     */
    private void requestStoragePermission(int requestType, int itemIdx) {
        this.pendingRequestType = requestType;
        this.pendingRequestIndex = itemIdx;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform wants a rationale, a confirm dialog explains it first; only its
            // positive button makes the real request, using the pending type as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio295062.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
            } else {
                // Without a rationale the system prompt opens directly; the answer comes back to
                // onRequestPermissionsResult under requestType.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    this.setRingtone(itemIdx, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(itemIdx, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(itemIdx, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingRequestIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than age milliseconds;
     * the answer comes as a LOADED or NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistFromFile(long age) {
        Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio295062.PlaylistManager.action.LOAD", null, this, Audio295062_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295062_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        this.startService(intent);
    }

    /**
     * Fills the dialog fields for one item; artist, album and year are always cleared, and the
     * description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamStatus info) {
        // A real status adds the current song title under the item title, separated by two line
        // breaks, and builds the status text; with no status the title stands alone and the status
        // text is empty.
        if (info != null && info != StreamStatus.empty()) {
            String sep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + sep + sep + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0
                            ? this.getString(R.string.metadata_status_online)
                            : this.getString(R.string.metadata_status_offline))
                    .append(sep)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(sep)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(sep)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(sep)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch has finished: the task and pending item are cleared at once, and the
     * dialog swap from 3 to 2 is posted to the UI thread.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus streamStatus) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, streamStatus);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; the other modes reset the
     * shuffle icon and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, redraws the rows,
     * saves the mode under PLAYLIST_MODE and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            // The service list is reshuffled only if its order differs from the local list; when
            // both are the same instance, the shuffle above has already made the orders equal and
            // no second shuffle happens.
            if (shuffle == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(shuffle);
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                // commit writes synchronously, so the new mode can be read back at once by
                // loadPlayMode.
                editor.commit();
            }
        }

        // Menu paths pass null so no toast appears; button paths pass a message.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Picks the repeat icon and tint: ONE_TRACK gets the single-repeat drawable, ALL_TRACKS the
     * normal one in active tint, and OFF the normal one in inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, redraws the icon and stores
     * the mode under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Shows a yes/no prompt; callers pass one click listener that tells the buttons apart by its
     * which argument, and a cancel listener that clears the pending request.
     */
    private void showConfirmDialog(String alertText, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this).b(alertText).a(yesListener).b(yesListener).a(cancelListener).b().show();
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playback is running and the
     * service plays this screen's list.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean playing = isPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the file at the cache
     * service's path for it exists.
     */
    private boolean isCachedFileAvailable(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    /**
     * Parks the request and asks the user to open the system write-settings screen for this
     * package; the result returns with code 50 to onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIdx) {
        this.pendingRequestType = requestType;
        this.pendingRequestIndex = itemIdx;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app776656"));
                        Audio295062.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        });
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the playing track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Runs before the comparisons below.
                Playlist.reset();
                // Nothing is remapped when the service already holds this instance, but the new one
                // still takes the state and is assigned; a different playlist on the service is
                // kept unchanged.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the playing item;
                    // otherwise the playing item is looked up in the new list, first as an item
                    // and then by url.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem playing = this.audioService.getCurrentItem();
                        if (playing != null) {
                            index = newPlaylist.indexOf(playing);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playing.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new list's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so rows in the new list show the service's actual
                // state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so quick repeated changes replace the text instead of queuing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Works out the tints: activeTint from a given swatch or the toolbar theme's primary colour,
     * inactiveTint from the theme's secondary colour; a theme id of 0 leaves the earlier values.
     */
    private void applyThemeColors(int customSwatch) {
        if (customSwatch == -1) {
            int themeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.activeTint = customSwatch;
        }

        this.inactiveTint = this.activeTint;
        int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeTint);
        }

        // Transport buttons and time texts use the active tint; shuffle and repeat start inactive
        // until updateModeIcons tints them by mode.
        ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeTint);
        }

        TextView currentView = this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeTint);
        }

        ImageView prevView = this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeTint);
        }
    }

    /**
     * Asks SetRingtoneService to install the track as the given sound type, after checking that
     * external storage is mounted, the position is valid, the track is not live, and that a phone
     * radio exists for the ringtone type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem selection;
                if (this.playlist.isValidIndex(position)) {
                    selection = this.playlist.getItem(position);
                } else {
                    selection = null;
                }

                if (selection != null) {
                    if (selection.source.isLive()) {
                        // Live streams cannot become sounds; the toast names the sound type
                        // through getRingtoneTypeName.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, playlist folder and type go to the service as extras; its
                        // result comes back as a broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_ITEM", selection);
                        intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Selects a row and starts it on the service; the local index moves even when the adapter has
     * no item at that index, but the service is called only when it has one.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", index);
            this.startService(intent);
            // The cached title view is dropped so updateSeekBar reloads the title from the
            // service.
            this.trackTitleView = null;
            // If the service is not yet bound, the play intent is also used to bind, and
            // onServiceConnected finishes the setup.
            if (!this.serviceBound) {
                this.serviceConnecting = true;
                this.bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and every call here passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Records the text in statusText before showing it, so the title survives recreation even when
     * the view is not found.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Rebuilds the expandable list: the manager gets a fresh playlist carrying the id, modes and
     * class name, plus the resource ids to fill it, and is told to save after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio295062.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio295062_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio295062/playlist_776656_710560_295062";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.loadPlayMode();
        expander.repeatMode = this.loadRepeatMode();
        expander.className = this.getClass().getName();
        Audio295062_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", R.array.Audio295062_track_files);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio295062_track_titles);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio295062_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio295062_track_types);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295062_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        this.startRefreshAnimation();
    }

    /**
     * Installs the current playlist in the adapter, creating one on first use, and scrolls back to
     * the stored listIndex.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio295062));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean playingThis = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Parsed as stopped, or paused on some other list; for example, a service paused
                // on this list keeps its place, while a stopped one starts track 0.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playingThis) {
                    this.playTrackAt(0);
                }

                this.pendingRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; only if preferences are unavailable does it fall back
     * to the playlist, then the service, then OFF. A stored name that is not a constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same fallback chain as
     * loadRepeatMode.
     */
    private Playlist.ShuffleMode loadPlayMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0 so refreshAdapter scrolls to
            // the top.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        // Player state and current track are stored only when a playlist exists.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when this screen's list counts as the same as the one loaded in a known service.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 no write-settings grant exists, so it counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void stopBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.stop();
        }
        // The time text is made visible again, since blinking may have stopped it while hidden.
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasCellularService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A missing TelephonyManager counts as having service; otherwise any phone type other than
        // 0 (none) counts.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, the request is remembered in progressWhenReady and replayed by
        // onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.expandActionView();
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.collapseActionView();
        }

        this.progressWhenReady = false;
    }

    /**
     * Puts the seek bar at 0 and the time text at 0:00, finding the bar again if onStop dropped
     * it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * The seek bar is looked up on each call and enabled only while the service plays this list;
     * max and progress come from the service's duration and position, -1 showing as 0:00.
     */
    private void updateSeekBar() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    // The once-a-second progress loop starts only while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only when the service still plays this list; the time
                // text follows the thumb in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseVisibility(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is handed over through a static field before the SAVE intent starts, so the
     * manager saves the current list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio295062.PlaylistManager.action.SAVE", null, this, Audio295062_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295062_playlist.json");
        Audio295062_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.loadPlayMode());
        this.updateRepeatIcon(this.loadRepeatMode());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app776656.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list becomes this screen's playlist,
     * not-loaded triggers an expansion, saved is ignored, and an expanding error stops the
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean assignToService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app776656.Audio295062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so it compares the service's list with
                // the old local one; with no service, or a service holding another list, the new
                // list is not pushed.
                if (Audio295062.this.audioService == null
                        || Audio295062.this.audioService.getPlaylist() != null && !Audio295062.this.audioService.getPlaylist().isSameAs(Audio295062.this.playlist)) {
                    assignToService = false;
                }

                Playlist.RepeatMode repeatMode = Audio295062.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio295062.this.loadPlayMode();
                Playlist loaded = Audio295062_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio295062.this.playlist = loaded;
                    // The stored modes win over whatever the loaded list carried.
                    Audio295062.this.playlist.repeatMode = repeatMode;
                    Audio295062.this.playlist.shuffleMode = shuffleMode;
                    Audio295062.this.syncServicePlaylist(Audio295062.this.playlist);
                    Audio295062.this.refreshAdapter();
                    Audio295062.this.updateModeIcons();
                    // A freshly loaded list is saved again at once through the manager.
                    Audio295062.this.savePlaylist();
                    if (assignToService) {
                        // audioService is non-null here because assignToService was left true only
                        // when a service existed.
                        Audio295062.this.audioService.setPlaylist(Audio295062.this.playlist);
                        Audio295062.this.audioService.startIndex = 0;
                    }

                    Audio295062.this.updateSeekBar();
                    // A list that is already paused gets the blinking display, as
                    // onServiceConnected does.
                    if (Audio295062.this.audioService != null && Audio295062.this.isPlayingThisPlaylist()
                            && Audio295062.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio295062.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev710560.app776656.Audio295062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built from resources instead.
                Audio295062.this.expandPlaylist();
            } else if ("com.mivorio.dev710560.app776656.Audio295062.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio295062.this.audioService == null
                        || Audio295062.this.audioService.getPlaylist() != null && !Audio295062.this.audioService.getPlaylist().isSameAs(Audio295062.this.playlist)) {
                    assignToService = false;
                }

                Playlist.RepeatMode repeatMode = Audio295062.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio295062.this.loadPlayMode();
                Playlist expanded = Audio295062_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio295062.this.playlist = expanded;
                    Audio295062.this.playlist.repeatMode = repeatMode;
                    Audio295062.this.playlist.shuffleMode = shuffleMode;
                    Audio295062.this.syncServicePlaylist(Audio295062.this.playlist);
                    Audio295062.this.refreshAdapter();
                    Audio295062.this.updateModeIcons();
                    if (assignToService) {
                        Audio295062.this.audioService.setPlaylist(Audio295062.this.playlist);
                        Audio295062.this.audioService.startIndex = 0;
                    }
                }

                Audio295062.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev710560.app776656.Audio295062.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app776656.Audio295062.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // Only ERROR_EXPANDING changes anything; other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio295062.this.stopRefreshAnimation();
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
     * Updates the controls from playback broadcasts, but only while the service plays this
     * screen's list; broadcasts for any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio295062.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                    // Preparing resets position and title and shows pause; Stopped resets the bar
                    // and clears the title; Playing restarts seek updates; Paused shows play and
                    // starts blinking.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (Audio295062.this.audioService != null) {
                                Audio295062.this.setTrackTitle(Audio295062.this.audioService.getNowPlayingText());
                            }
                            Audio295062.this.updatePlayPauseVisibility(true);
                            Audio295062.this.stopBlinking();
                            if (Audio295062.this.seekBar != null) {
                                Audio295062.this.seekBar.setProgress(0);
                            }
                            Audio295062.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio295062.this.resetSeekBar();
                            Audio295062.this.updatePlayPauseVisibility(false);
                            Audio295062.this.stopBlinking();
                            // A stopped player blanks the title unless it already reads no_track.
                            if (Audio295062.this.statusText != null
                                    && !Audio295062.this.statusText.equals(Audio295062.this.getString(R.string.no_track))) {
                                Audio295062.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio295062.this.updateSeekBar();
                            Audio295062.this.updatePlayPauseVisibility(true);
                            Audio295062.this.stopBlinking();
                            break;
                        case Paused:
                            Audio295062.this.updatePlayPauseVisibility(false);
                            Audio295062.this.startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after each state change, so the list shows the new playback
                    // state.
                    RecyclerView.Adapter adapter = Audio295062.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio295062.this.seekBar != null) {
                        // A missing position extra reads as 0.
                        int position = intent.getIntExtra("com.mivorio.dev710560.app776656.extra.SEEK_POSITION", 0);
                        Audio295062.this.seekBar.setProgress(position);
                        Audio295062.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track; a stopped player whose title is not
                    // no_track gets an empty title instead, so old text does not come back.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (Audio295062.this.audioService != null && Audio295062.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio295062.this.statusText != null
                                && !Audio295062.this.statusText.equals(Audio295062.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio295062.this.getString(R.string.no_track);
                    }
                    Audio295062.this.setTrackTitle(nowPlaying);
                } else if (!"com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev710560.app776656.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // An error message replaces the title; a broadcast without one leaves it
                        // unchanged.
                        Audio295062.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Checks the cache state of every track off the UI thread through the audio reference, which
     * must be set before execute; it returns whether any entry changed so onPostExecute can
     * redraw.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio295062 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (audio.playlist != null && audio.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audio.audioService != null) {
                    boolean playingThis = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    // When another list is playing, no track is current, so the comparison against
                    // this placeholder decides each row.
                    AudioItem current = playingThis ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = audio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = audio.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            boolean isCurrent = track.isSameAs(current);
                            if (audio.cacheService.isCached(uri)) {
                                CacheItem cacheItem = audio.cacheService.getItem(uri);
                                // A track marked as downloaded whose file is gone is no longer cached.
                                if (cacheItem.cached && !(cacheEnabled && audio.isCachedFileAvailable(uri))) {
                                    audio.cacheService.setCached(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued tracks that can be downloaded and
                                // are not live start downloading without autoplay.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLive()) {
                                        audio.cacheService.startDownload(track.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    audio.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's row follows the service: streaming or playing
                            // while it plays, paused when paused.
                            if (playingThis && isCurrent) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audio.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service, only the cached flags are checked against storage and
                    // files.
                    int count = audio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = audio.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            if (audio.cacheService.isCached(uri) && audio.cacheService.getItem(uri).cached
                                    && !(cacheEnabled && audio.isCachedFileAvailable(uri))) {
                                audio.cacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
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
            // A cancelled task or an unchanged result leaves the list as it is.
            if (!isCancelled() && changed && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
