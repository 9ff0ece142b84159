/*
 * Shows an audio playlist in a RecyclerView with a transport bar whose buttons, seek bar and menus
 * drive a bound AudioService through start intents. The playlist is built from resource arrays in
 * onCreate or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio294723_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into the playlist
 * field, the adapter and the service playlist. Playback state comes back through
 * AudioServiceReceiver and progressUpdater into the seek bar, time labels and buttons. Binding and
 * receiver registration happen in onStart and are undone in onStop, while track info and ringtone
 * requests keep pending fields that survive recreation through the saved Bundle.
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
 * Implements View.OnClickListener for the transport buttons and both PlaylistAdapter listener
 * interfaces, so the adapter reports row taps to onItemClick and row context menus to
 * onCreateTrackContextMenu; bindPlaylistAdapter passes this activity to the adapter in all three
 * roles.
 */
public class Audio294723 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
    //region Fields

    private static boolean sFirstLaunch = true;

    /**
     * Used to check whether the parent activity can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * The background color of the music controls.
     */
    private int toolbarColor;

    /**
     * Saved status text so we can display it again after a restart.
     */
    private String statusText;
    /**
     * Set only in playbackConnection.onServiceConnected from the binder's serviceRef and cleared
     * in onDestroy; onServiceDisconnected and onStop leave it in place, so a non-null value does
     * not by itself mean the service is still bound. Callers here test it for null before sending
     * intents.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * and nulls it, which keeps the two calls paired across repeated start and stop cycles.
     * ringtoneReceiver and playlistReceiver follow the same pattern.
     */
    private AudioServiceReceiver serviceReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection. The context menu download, cancel and delete actions use it when
     * present and otherwise start AudioCacheService with an intent; CacheCheckTask and
     * isCachedFileExists also read it.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled with interrupt and nulled in onStop, so its background loop, which checks
     * isCancelled before each item, stops touching the playlist once the activity is stopped.
     */
    private CacheCheckTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog(2) and kept so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read the scroll offset of its ScrollView.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info ScrollView; saved only while the dialog is showing, reset to
     * 0 when new track info is shown, and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings are the text of the track info dialog, filled by fillTrackInfo or by the file
     * tag listener and written to the Bundle, so a recreated activity can show the same dialog
     * without fetching again. An empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is saved in the Bundle,
     * and a non-null value on restore counts as a dialog being shown; showTrackInfoDialog and a
     * cancelled or failed fetch clear it.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task behind dialog 3, kept so cancelling that dialog or destroying the
     * activity can cancel it with interrupt.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the value passed to the stream fetch onError for codes -3 and -1; a later info request
     * for that same URL skips the fetch and shows the dialog with StreamStatus.empty(). Volatile
     * so a write from the fetch callback is visible to the main thread whichever thread makes it.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from Audio294723_PlaylistManager rather than straight from
     * resource arrays; it decides whether onStop saves the list to a file and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean configRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when the refresh animation was requested before the refresh MenuItem existed;
     * onCreateOptionsMenu then starts it, and stopRefreshAnimation clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; set true only for expandable playlists,
     * otherwise onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;

    /** True while the track info dialog is shown. */
    boolean showingTrackInfo;
    /**
     * The playlist the adapter shows. It may be the very object the service holds, since
     * onServiceConnected adopts the service's copy when isSameAs matches, so changes to shuffle,
     * repeat or the current index then reach playback directly.
     */
    private Playlist playlist;
    private CacheHandle cacheTaskRef;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to AppInfo.getAppName when building the fallback share text.
     */
    int appIconId = -1;

    //region Music playback fields
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the playlist index of the track chosen in the context menu,
     * while pendingRequestCode holds the 1, 2 or 3 action. Both are -1 when nothing is pending and
     * carry the request through the system settings screen and the permission prompt.
     */
    private int pendingRingtoneType = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true on connection; serviceBinding marks that bindService was already
     * called, and together they keep onStart from binding twice. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These three flags gate both the context menu entries and the matching actions in
     * onContextItemSelected, so a menu item that arrives for a disabled action does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Phase of the paused-time blink: each blink run shows the label when true, hides it when
     * false, then flips the flag.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; used to move dialog work out of fetch callbacks and out of onPrepareDialog.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    //endregion
    //endregion

    //region Overridden methods
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio294723_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A toolbar value of -1 means no swatch color and leaves the controls background unchanged;
     * the text color goes to applyColors, where -1 likewise falls back to the theme's primary
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbar, int text) {
        if (toolbar != -1) {
            toolbarColor = toolbar;
            LinearLayout controlsView = findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(text);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Every value is written under a string key that onCreate reads back with the same key, so
     * renaming a key needs both places changed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the info dialog is up; otherwise no key is
        // written and onCreate reads the default of 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Order matters: the controls ViewStub is inflated before any findViewById on its buttons and
     * before the restored status text is shown, the RecyclerView gets its layout manager before
     * bindPlaylistAdapter can attach an adapter, and the playlist source is chosen last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio294723_activity_title);

        // setInflatedId(-1) passes View.NO_ID, so the inflated layout keeps its own id; if
        // inflation returns null the stub is hidden.
        ViewStub codeControls = findViewById(R.id.music_controls);
        if (codeControls != null) {
            codeControls.setLayoutResource(R.layout.music_controls);
            codeControls.setInflatedId(-1);
            if (codeControls.inflate() == null) {
                codeControls.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility often; the other buttons are only wired to onClick.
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

        // setHasFixedSize(true) tells the RecyclerView that its own size does not depend on the
        // adapter contents.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingDialog = false;
        if (savedInstanceState != null) {
            // Chained assignment: showingDialog and showingTrackInfo both take the saved flag, and
            // a saved pendingTrack then also sets showingDialog because progress dialog 3 was up.
            showingDialog = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setStatusText finds track_title inside the controls layout, which is why this
            // restore runs after the stub inflation above.
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // When the manager is already loading or expanding, no new load starts here; its broadcast
        // later delivers the playlist to PlaylistManagerReceiver.
        if (!Audio294723_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio294723_track_types,
                    R.array.Audio294723_track_files);
            // With an expandable playlist nothing is shown yet: loadPlaylist starts an
            // asynchronous read, and PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED followed by
            // expandPlaylist, fills the list later.
            if (playlistExpandable) {
                needRefreshAction = true;
                // reload unless the saved playlist is older than a day; always reload while a dialog is restored
                loadPlaylist(showingDialog || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // taking shuffle and repeat from the saved preferences, and bound to the adapter
                // at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio294723/playlist_776656_710560_294723";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio294723_track_files, R.array.Audio294723_track_titles,
                        R.array.Audio294723_track_descriptions, R.array.Audio294723_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                bindPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes the two flags here; after recreation the values
            // restored from the Bundle stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio294723_track_types,
                        R.array.Audio294723_track_files);
            }
            // Shows the spinner for an expansion already running; if the menu is not built yet,
            // startRefreshAnimation defers it.
            if (Audio294723_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation in lastRotation.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyColors take the primary color from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyColors(-1);
    }

    /**
     * Binds the playback service with BIND_AUTO_CREATE, which creates it if needed, then registers
     * the three receivers; updateControls runs last so the seek bar reflects whatever service
     * reference is already held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before bindService so a second onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev710560.app776656.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app776656.Audio294723.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio294723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio294723.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio294723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio294723.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only for expandable playlists: a manager status of EXPANDED starts a new expansion, and
     * SAVED reloads the file if it is no older than 86400000 ms, which is 24 × 60 × 60 × 1000, one
     * day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio294723_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Persists the list scroll position, player state and current track whenever the activity
     * leaves the foreground, so bindPlaylistAdapter can scroll back after recreation or a process
     * restart.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        configRetained = false;
    }

    /**
     * Teardown mirrors onStart: save an expandable playlist unless the manager is already saving
     * or expanding it, cancel the cache task, unbind, unregister the three receivers, and drop the
     * cached title and seek bar views so they are looked up again later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio294723_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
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
        // Stopping the blink leaves the time label visible, and the refresh spinner is collapsed.
        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * Cancels an in-flight info fetch with interrupt and drops the pending track and the service
     * reference.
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
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettings. If the permission is now held and a request is pending, it continues
     * with the storage permission step; otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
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
     * Request codes 1, 2 and 3 come from requestStoragePermission and map to ringtone,
     * notification and alarm sounds; pendingRingtoneType here is the track index, not a
     * RingtoneManager type. An empty grantResults array, as when the request is interrupted,
     * counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those handed to super.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * The share and refresh items are removed from the inflated menu when not wanted. refreshItem
     * is cached so the refresh animation methods can expand or collapse its action view, and a
     * spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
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
     * Checks the submenu entries matching the persisted shuffle and repeat modes each time the
     * menu opens, so the checkmarks follow changes made through the transport buttons too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem rootMenu = menu.findItem(R.id.shuffle_mode);
        if (rootMenu != null) {
            SubMenu subMenu = rootMenu.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        rootMenu = menu.findItem(R.id.repeat_mode);
        if (rootMenu != null) {
            SubMenu subMenu = rootMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items handled here; anything else goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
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
            // Share text, in order of preference: the service's now-playing text unless it is the
            // no_track placeholder, plus the current item's URL when shareable; without a prepared
            // service, the listening text for the playlist's current item; and if still empty, the
            // app name in the listening_to format. For now-playing "Song" and a shareable URL "u"
            // it is listening_to("Song") followed by " u".
            case R.id.share: {
                String shareString = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareString = getListeningText(playlist.getCurrentItem());
                }
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppInfo.getAppName(this, appIconId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Command intents always use the service's own action string and class, so they reach
            // the running AudioService through startService.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The menu item id is the playlist position and the group id selects the action, as set up in
     * onCreateTrackContextMenu. An id of -1 or an unknown group goes to super; every known group
     * returns true even when its gate flag or a null playlist makes it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        int audioIndex = item.getItemId();
        if (audioIndex != -1) {
            AudioItem currentItem;
            switch (item.getGroupId()) {
                // For ringtone, notification and alarm the write-settings check comes first; only
                // when it passes does the storage permission step run, and both paths end in
                // setRingtone with the same index.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, audioIndex);
                        } else {
                            requestWriteSettings(1, audioIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, audioIndex);
                        } else {
                            requestWriteSettings(2, audioIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, audioIndex);
                        } else {
                            requestWriteSettings(3, audioIndex);
                        }
                    }
                    break;
                // Builds share text for the chosen row rather than the current track; a missing
                // item or playlist shows a toast and starts no activity.
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            currentItem = playlist.getItem(audioIndex);
                            if (currentItem != null) {
                                String shareString = getListeningText(currentItem);
                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to, AppInfo.getAppName(this, appIconId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and shows progress dialog 3; onPrepareDialog for id 3 reads
                // pendingTrack to start the fetch, so pendingTrack must be set before showDialog.
                case 6:
                    if (playlist != null) {
                        currentItem = playlist.getItem(audioIndex);
                        if (currentItem != null) {
                            currentItem.source.isLive();
                            pendingTrack = currentItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads go straight to the bound cache service when there is one, otherwise
                // through an AudioCacheService intent. Group 11 passes true and group 12 false,
                // both as the third startDownload argument and as the AUTOPLAY extra; live sources
                // and items that are not downloadable are skipped.
                case 11:
                    if (playlist != null) {
                        currentItem = playlist.getItem(audioIndex);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload(currentItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", currentItem.url);
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        currentItem = playlist.getItem(audioIndex);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload(currentItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", currentItem.url);
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it this does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        currentItem = playlist.getItem(audioIndex);
                        if (currentItem != null) {
                            cacheService.cancelDownload(currentItem.url);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    playTrack(audioIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(audioIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds; otherwise the selection is ignored.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(audioIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(audioIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Restart from the beginning: for the current track of the service's playlist it
                // seeks to 0 and resets saved cache progress; for other rows it only resets cache
                // progress, which needs the cache service. The list is redrawn whenever something
                // was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean restart;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(audioIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(audioIndex), 0);
                            }
                            restart = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(audioIndex), 0);
                            restart = true;
                        } else {
                            restart = false;
                        }

                        // Update playlist display
                        if (restart) {
                            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                            if (recyclerAdapter != null) {
                                recyclerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deleting uses the bound cache service if present, else sends a DELETE intent to
                // AudioCacheService.
                case 19:
                    if (playlist != null) {
                        currentItem = playlist.getItem(audioIndex);
                        if (currentItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(currentItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", currentItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Returns super's result directly, skipping handled = true below.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Routes transport bar clicks by view id. Play hands the current playlist to the service and
     * starts at its current index, or 0 without a playlist; previous and next use the service when
     * it holds this playlist, else move only the local cursor and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // isPlaylistPlaying only checks that the service holds this playlist, so previous
                // and next go to the service even while it is paused or stopped.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each click steps the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back
                // to OFF, and toasts the new state.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its action as group id and the row position as item id, which
     * onContextItemSelected decodes. The track info entry appears only when the item exists, and
     * the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    //endregion

    //region Helper methods
    private static String analyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True when html is non-null and differs from lastBadHtml; a repeat of the last failing value
     * returns false, and so does null.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts only, appends the URL when
     * shareable, and wraps the result in the listening_to string. For title "Intro", no artist,
     * album "Live" and no year it gives "Intro (Live)". With no title it falls back to the URL,
     * and with neither, or a null item, the format receives an empty string.
     */
    private String getListeningText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // text is non-empty here since the title was, so a space always separates it from
                // the URL.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Reads the mode saved by setRepeatMode from the shared "AudioActivity" preferences file,
     * defaulting to OFF. valueOf throws IllegalArgumentException if the stored name matches no
     * constant; the playlist and service fallbacks below apply only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same scheme as getRepeatMode, under the key PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);

        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Uses getPreferences, the activity's own file, which is separate from the shared file that
     * holds shuffle and repeat; commit writes synchronously before onPause returns.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, and is stored as 0
            // so scrollToPosition later gets a valid start.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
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
     * True only when the cache service is bound, the URL is non-empty and the file at the
     * service's cache path for that URL exists on disk.
     */
    private boolean isCachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }
    //endregion

    //region Dialogs
    private void fillTrackInfo(AudioItem item, StreamStatus trackInfo) {
        // Shoutcast details are shown only for real stream info. The empty() sentinel and null both
        // fall back to the plain title.
        if (trackInfo != null && trackInfo != StreamStatus.empty()) {
            // line.separator gives the platform newline; two in a row leave a blank line between
            // the item title and the stream's current song.
            String br = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + br + br + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Stream block: online or offline by whether status is non-zero, then current and
            // unique listeners, peak, maximum and bitrate, one per line.
            trackInfoShoutcast = (trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + br +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + br +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + br +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + br +
                    getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so their sections stay hidden; the
        // description comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from fetch callbacks, so the UI work is posted to the main-thread handler. The
     * posted run closes progress dialog 3, fills the dialog text, resets the scroll offset and
     * shows dialog 2.
     */
    void showTrackInfoDialog(final AudioItem currentItem, final StreamStatus trackInfo) {
        // Get rid of the objects used to trigger the request
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed dialog, so the next showDialog(3) builds
                    // it again through onCreateDialog.
                    removeDialog(3);
                    fillTrackInfo(currentItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(currentItem.url);
                }
            });
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this)
                .b(message)
                .a(listener)
                .b(listener)
                .a(cancelListener);
        builder.b().show();
    }

    /**
     * Runs on every showDialog, including when a managed dialog is shown again after recreation,
     * so dialog 2 is refilled from the trackInfo fields and dialog 3 starts its fetch from
     * pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section, made of heading, divider line and text, is visible only when its
            // string is non-empty; the title instead falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView t = trackInfoView.findViewById(R.id.title_text);
                if (t != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        t.setText(trackInfoTitle);
                    } else {
                        t.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                t = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackInfoArtist);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                t = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackInfoAlbum);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                t = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackInfoYear);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackInfoShoutcast);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                t = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackInfoDescription);
                        t.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live sources fetch stream status by URL unless that URL is the last bad one, in
            // which case the dialog opens at once with empty status; other sources read file tags,
            // from an asset file descriptor for assets or by URL otherwise.
            final AudioItem currentTrack = this.pendingTrack;
            if (currentTrack != null) {
                if (currentTrack.source.isLive()) {
                    if (isNewBadHtml(currentTrack.url)) {
                        this.pendingTrack = currentTrack;
                        MetadataFetchTask.LoadListener streamCallback = new MetadataFetchTask.LoadListener() {
                            @Override
                            public void onLoaded(StreamStatus trackInfo) {
                                showTrackInfoDialog(currentTrack, trackInfo);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Codes -3 and -1 mark the URL as the last bad one.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        MetadataFetchTask streamTask = new MetadataFetchTask(streamCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{currentTrack.url});
                    } else {
                        showTrackInfoDialog(currentTrack, StreamStatus.empty());
                    }
                } else {
                    this.pendingTrack = currentTrack;
                    // File tags fill artist, album and year, which the stream display blanks.
                    TrackInfoListener metadataCallback = new Audio294723_TrackInfoListener(this, currentTrack);
                    if (currentTrack.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
                        trackInfoTask = assetTask;
                        try {
                            String resourceName = currentTrack.url;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist folder when one is set: folder "music"
                            // and URL "a.mp3" open "music/a.mp3"; a null or empty folder opens the
                            // URL as the asset name.
                            String assetName = assetFolder != null && !"".equals(assetFolder)
                                    ? assetFolder + "/" + resourceName : resourceName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfoDialog(currentTrack, StreamStatus.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask infoTask = new RemoteInfoTask(metadataCallback);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{currentTrack.url});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Dialog 2's button and cancel listeners both clear showingTrackInfo, so
                // onSaveInstanceState stops recording it as open.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;
            // Indeterminate progress dialog. Cancelling it stops the fetch, clears pendingTrack
            // and removes the dialog; when no task is running, cancelling leaves those fields
            // alone.
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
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
    //endregion

    //region Music playback code

    /** Callbacks for binding to the audio service. */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Takes the service instance from the binder, then reconciles playlists: if the service
        // already has a non-empty playlist that isSameAs this one, the activity switches to the
        // service's object so both share one instance; if the service has none or an empty one, it
        // receives this playlist. Either way the start index becomes 0 and auto-play is turned
        // off.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateControls();

            // A service that is already paused makes the time label start blinking right away.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist sPlaylist = audioService.getPlaylist();
                if (sPlaylist != null && sPlaylist.size() != 0) {
                    // A non-matching service playlist is left untouched, so the service keeps its
                    // own list and isPlaylistPlaying stays false.
                    if (playlist.isSameAs(sPlaylist)) {
                        // adopt the playlist the service already holds
                        playlist = sPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateModeIndicators();
        }

        // Only the bound flag is cleared; audioService still refers to the old instance.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Stores the cache service from its binder and asks it to load "Audio294723_cache.dat";
        // disconnecting clears the bound flag and cacheTaskRef.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.requestLoad("Audio294723_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheTaskRef = null;
        }
    };

    /** Toggles the current time label while playback is paused. */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        // Each run flips the visibility of the current time label; blinkOn only advances while
        // that label exists.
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

    /**
     * Pushes the service's position into the seek bar and current time label, then reschedules
     * itself one second later while the service is playing; once playback stops the chain ends
     * until updateControls posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curPos = audioService.getPosition();
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText(TimeFormatter.format(curPos));
                    } else {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * The label is made visible again because the blink may have stopped in its hidden phase.
     */
    private void stopBlinking() {
        if (blinkTask != null) {
            blinkTask.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then zeroes bar and time label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Takes the given color, or with -1 the toolbar theme's primary color; secondaryColor is
     * derived from it through the theme, or equals it when no toolbar theme resolves. Play, pause,
     * previous, next and the three labels use primary; shuffle and repeat start on secondary and
     * are retinted by the indicator methods.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView icon = findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    /**
     * From API 23 (M) writing system settings needs explicit user approval; on older releases this
     * returns true without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when the device has a phone radio, and also when no TelephonyManager is available.
     */
    private boolean hasTelephony() {
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Updates the local playlist and then the service's playlist, which may be the same object.
     * Switching to SHUFFLE reorders the local list and redraws it; the service copy is shuffled
     * only when there is no local list or hasSameOrder reports a different order. The mode is
     * saved under PLAYLIST_MODE and a toast shown if a message was given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        Playlist sPlaylist = null;
        if (audioService != null) {
            sPlaylist = audioService.getPlaylist();
        }
        if (sPlaylist != null) {
            sPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !sPlaylist.hasSameOrder(playlist)) {
                    sPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Needed to remember across instances and reboots
        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator and saves it
     * under REPEAT_MODE; menu calls pass null and show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Needed to remember across instances and reboots
        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the repeat icon tinted with secondaryColor; ONE_TRACK switches to
     * the repeat-one icon and ALL_TRACKS keeps the plain icon, both ending tinted with
     * primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon with secondaryColor; SHUFFLE only retints the current icon
     * with primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton icon = findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Despite the name this does not check playback state: it is true whenever the service is set
     * and holds a playlist that isSameAs this one, including while paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Request codes: 1 ringtone, 2 notification sound, 3 alarm sound.
     */
    private void requestStoragePermission(int requestCode, int index) {
        // The pair is stored first because the rationale dialog and the system permission prompt
        // both answer later and read it then; index is a playlist position.
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;

        // With the permission already granted, setRingtone runs now and the pair is cleared;
        // without it, a rationale dialog comes first when the system asks for one, otherwise the
        // system prompt opens directly, and onRequestPermissionsResult finishes the action.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Positive asks for the permission with the stored request code;
                                // negative or any other button drops the pending pair, as does
                                // cancelling the dialog.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio294723.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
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
            // permission has been granted, proceed with the action
            switch (requestCode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * After a confirm dialog, opens the system MANAGE_WRITE_SETTINGS screen for this package; the
     * result returns to onActivityResult with code 50, and declining clears the pending pair.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app776656"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * The index is set before the adapter is read, so the playlist cursor moves even when no
     * service is connected and nothing plays. With a service, it gets this playlist and a play
     * intent carrying the position; if not yet bound, the same intent is used to bind, otherwise
     * the controls refresh at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? adapter.getItem(position) : null;
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent startIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", position);
            startService(startIntent);

            // Dropping the cached title view makes updateControls replace the status text with the
            // service's now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Always re-finds the seek bar. It is enabled only while the service holds this playlist; once
     * prepared, max is the track duration and position and total come from the service, with -1
     * shown as "0:00". The progress chain starts only while playing.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int curPos = audioService.getPosition();
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText(TimeFormatter.format(curPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int maxPos = audioService.getDuration();
                    if (maxPos != -1) {
                        setTotalTimeText(TimeFormatter.format(maxPos));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek the service; setProgress calls from progressUpdater arrive
                // with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without a service holding this list the seek bar is disabled, and play and pause
                // keep their last visibility.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Stores the text in statusText before touching the view, so it is saved for recreation even
     * when the title view is missing.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Pause shows only while playing this playlist, otherwise play shows; when both buttons exist
     * exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Creates the adapter on first use, passing this activity as context and for both listener
     * roles, and afterwards only swaps its playlist; then scrolls to the row saved by
     * savePreferences, defaulting to 0.
     */
    private void bindPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio294723));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Load saved list position
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // && binds tighter than ||, so track 0 starts when the service is stopped, or when it
            // is paused on a different playlist; paused on this same list does not restart.
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its current track. A service with
     * no playlist simply receives it; a service playlist that is not isSameAs the new one makes
     * the method return without changes.
     */
    private void adoptPlaylist(Playlist sPlaylist) {
        if (audioService != null && sPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.reset();
                // Index re-matching runs only when the service's playlist is not the incoming
                // object itself. If it already holds that object, only the player state is copied.
                if (currentPlaylist != sPlaylist) {
                    if (!currentPlaylist.isSameAs(sPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // When the service's list has no current index, or its current item is not the
                    // track the service is playing, the index is recomputed; otherwise the old
                    // index is reused for the new list.
                    if (index == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // find the track the service is playing in the new playlist
                        AudioItem currentAudio = audioService.getCurrentItem();
                        if (currentAudio != null) {
                            // Looks the playing item up first by equality, then by URL; -1 from
                            // both leaves the new list's index unchanged because isValidIndex
                            // rejects it.
                            index = sPlaylist.indexOf(currentAudio);
                            if (index == -1) {
                                index = sPlaylist.indexOfUri(currentAudio.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (sPlaylist.isValidIndex(index)) {
                        sPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the list before handing it over.
                sPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(sPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The intent carries only the file name; the playlist object itself reaches the manager
     * through the static Audio294723_PlaylistManager.setPlaylist, so it is set before
     * startService.
     */
    private void savePlaylistToFile() {
        Intent intent =
                new Intent("com.mivorio.dev710560.app776656.Audio294723.PlaylistManager.action.SAVE", null, this,
                        Audio294723_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio294723_playlist.json");
        Audio294723_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager an empty playlist built with the fixed id, automatic source and current
     * modes, plus the resource ids of the files, titles, descriptions and track types arrays to
     * fill it from, and asks it to save the result to the playlist file. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent i =
                new Intent("com.mivorio.dev710560.app776656.Audio294723.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(),
                        Audio294723_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio294723/playlist_776656_710560_294723";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio294723_PlaylistManager.setPlaylist(expander.build());
        i.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio294723_track_files);
        i.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio294723_track_titles);
        i.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio294723_track_descriptions);
        i.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio294723_track_types);
        i.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio294723_playlist.json");
        i.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshAnimation();
    }

    /**
     * Passes timeoutMs as the maximum age of the saved file; callers pass 0 when a dialog was
     * restored and 86400000 (one day) otherwise. The reply arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long timeoutMs) {
        Intent intent =
                new Intent("com.mivorio.dev710560.app776656.Audio294723.PlaylistManager.action.LOAD", null,
                        this, Audio294723_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio294723_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMs);
        startService(intent);
    }

    /**
     * Collapsing the action view ends the spinner, and clearing the flag keeps a later
     * onCreateOptionsMenu from restarting it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    private void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            // the menu item isn't available yet, start once the options menu is created
            startProgressWhenReady = true;
        }
    }

    /**
     * Requires mounted external storage, a valid index and a non-live item, and a ringtone also
     * needs a phone radio; each failed check shows its own toast. Passing all checks sends the
     * item, playlist folder and type to SetRingtoneService.
     */
    private void setRingtone(int urlIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(urlIndex)) {
                    item = playlist.getItem(urlIndex);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @param ringtoneType one of the RingtoneManager TYPE_ constants
     */
    private String getTypeLabel(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types used by setRingtone are accepted; any other
                // value throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Reuses one Toast so a new message replaces the one on screen instead of queueing behind it.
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
     * Turns playlist manager broadcasts into UI state. LOADED and EXPANDED both take the manager's
     * playlist with the saved modes, reconcile it with the service and bind it; NOT_LOADED starts
     * an expansion; an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app776656.Audio294723.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service is updated only if it is set
                // and holds no playlist or one matching the old list. This also keeps the
                // audioService calls below from running on null.
                boolean updateServicePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateServicePlaylist = false;
                }
                // Retain repeat and shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist svrPlaylist = Audio294723_PlaylistManager.getPlaylist();
                if (svrPlaylist != null) {
                    playlist = svrPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    bindPlaylistAdapter();
                    updateModeIndicators();
                    // A loaded list is written back to the file at once; an expanded one is not,
                    // since expandPlaylist already asked the manager to save after expanding.
                    savePlaylistToFile();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // Resumes the blink when the service holds this list and is paused.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev710560.app776656.Audio294723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app776656.Audio294723.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateServicePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist svrPlaylist = Audio294723_PlaylistManager.getPlaylist();
                if (svrPlaylist != null) {
                    playlist = svrPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    bindPlaylistAdapter();
                    updateModeIndicators();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev710560.app776656.Audio294723.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app776656.Audio294723.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status extra does nothing; an unknown status name makes valueOf throw.
                String statusString = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * Ignores every broadcast unless the service holds this playlist, so playback of another list
     * never moves this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or names no constant.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing already shows the pause button and zeroes the seek bar and
                        // time before playback starts.
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped blanks the status text unless it shows the no_track placeholder.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        case Playing:
                            updateControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Redraws the list after every state change so rows are rebound with the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.mivorio.dev710560.app776656.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing title becomes no_track; a real title is blanked while
                    // the service is stopped and the status shows something other than no_track.
                    String title = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.NOW_PLAYING_TEXT");
                    if (title != null && title.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    } else {
                        title = getString(R.string.no_track);
                    }
                    setStatusText(title);
                } else if (!"com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev710560.app776656.broadcast.ERROR".equals(action)) {
                    // Only ERROR updates the status text with its message; TRACK_CHANGED is
                    // excluded by the first test.
                    String message = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    /** Brings the cache states of the playlist items in line with the player. */
    final class CacheCheckTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; it must be set before execute,
         * as doInBackground dereferences it without a null check.
         */
        Audio294723 owner;

        @Override
        protected final Object doInBackground(Object... values) {
            // Runs on the AsyncTask background thread and returns true when any cache flag or
            // state was changed, so onPostExecute knows to redraw; without a playlist or cache
            // service it returns false.
            boolean result;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean canCache = CacheSettings.isStorageAvailable();
                boolean canQueue = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean matchesCurrentList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is compared instead
                    // of a real current item.
                    AudioItem currentItem = matchesCurrentList ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String trackId = item.url;
                            boolean currentItemMatch = item.isSameAs(currentItem);

                            if (owner.cacheService.hasItem(trackId)) {
                                CacheItem cacheInfo = owner.cacheService.getItem(trackId);
                                // The cached flag is cleared when storage is unavailable or the
                                // cache file is gone; for example cached true with a missing file
                                // becomes cached false.
                                if (cacheInfo.cached && !(canCache && owner.isCachedFileExists(trackId))) {
                                    owner.cacheService.setCached(trackId, false);
                                    result = true;
                                }
                                CacheItem.CacheState currentState = cacheInfo.state;
                                // With auto-download on, queued items that can be downloaded start
                                // their download; PLAYING or STREAMING states on anything but the
                                // service's current item become STOPPED.
                                if (canQueue && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        owner.cacheService.startDownload(item.url, false, false);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
                                        && (!matchesCurrentList || !currentItemMatch)) {
                                    owner.cacheService.setState(trackId, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live service state; a stopped service leaves it as it is.
                            if (matchesCurrentList && currentItemMatch) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setState(trackId, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        owner.cacheService.setState(trackId, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setState(trackId, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached flags are reconciled.
                    int count = owner.playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String trackId = item.url;
                            if (owner.cacheService.hasItem(trackId) && owner.cacheService.getItem(trackId).cached
                                    && !(canCache && owner.isCachedFileExists(trackId))) {
                                owner.cacheService.setCached(trackId, false);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                result = false;
            }
            return Boolean.valueOf(result);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Skips the redraw when cancelled, when nothing changed, or when the RecyclerView is
            // gone.
            Boolean changeMade = (Boolean) result;
            if (!isCancelled() && changeMade && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
    //endregion
}
