/*
 * An Android activity that shows a fixed list of tracks defined by resource arrays, plays them
 * through a bound AudioService, and drives play and pause, previous and next, seek, shuffle and
 * repeat controls. When the track list counts as expandable, it does not build the playlist
 * itself: it asks the started Audio295060_PlaylistManager service to load, expand or save it, and
 * PlaylistManagerReceiver applies each result that comes back as a broadcast. onStart binds the
 * audio service and registers three broadcast receivers, and onStop unbinds, unregisters and saves
 * an expandable playlist. The activity's playlist field and the service's playlist are kept in
 * step through isSameAs checks, setPlaylist calls and updatePlaylistService. Track context-menu
 * actions fetch track info in background tasks behind a progress dialog, manage cached downloads,
 * and set a track as ringtone, notification or alarm sound after a write-settings step and a
 * storage-permission step.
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
 * The activity is the click listener for the player buttons and the adapter's item-click and
 * context-menu listener, so every user action on the list reaches the methods of this class.
 */
public class Audio295060 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Background task that reconciles cache states; onStop cancels it with interruption and clears
     * the reference, so onPostExecute sees isCancelled and skips refreshing the list.
     */
    private CacheCheckTask cacheCheckTask;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it when the field is null, and onStop unregisters it and nulls the field. Keep
     * this pairing, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Passed to AppInfo.getAppName when a share message comes out empty.
     */
    int fallbackTextId = -1;

    private static boolean initialized = true;

    /**
     * Set only by audioConnection.onServiceConnected and cleared in onDestroy. Binding is
     * asynchronous, so this stays null for a while after onStart, and nearly every use below
     * checks for null first.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set by cacheConnection when that connection reports a binder. While it is null, the download
     * and delete actions fall back to started-service intents, and cancel and restart do nothing.
     */
    private AudioCacheService cacheService;

    /**
     * The activity's own playlist. After the service connects it may be the very object the
     * service plays, so a change to its index or modes can show up in the service too.
     */
    private Playlist playlist;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) kept across the write-settings and
     * permission round trips; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the track index to apply once permission arrives, not a
     * RingtoneManager type; -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state, and the service
     * receiver compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Content view of the track-info dialog (id 2). onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Status text for live streams, built by showTrackInfo from stream listener counts and
     * bitrate.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null while the progress dialog (id 3) is
     * active, and it is saved as a parcelable so a recreated activity can resume the fetch.
     */
    AudioItem gettingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL that isDifferentFromLastBadHtml compares against. When a live track's url equals it,
     * onPrepareDialog shows the info dialog with an empty stream status instead of fetching. It is
     * declared volatile so a write from any thread is visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track list needs the playlist manager to load or expand it. This
     * decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected starts playback at track 0 and then clears the
     * flag. onCreate resets it to false.
     */
    private boolean pendingRefresh;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so that rapid toggles replace the text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Placeholder tint, replaced by applyThemeColors, which onCreate calls as its last step.
     */
    private int toolbarColor = -536870913;
    private int secondaryColor = -536870913;
    private int swatchColor;

    /**
     * Static, so all instances of this activity share one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * serviceBound becomes true only when the connection arrives. serviceStartRequested becomes
     * true as soon as a bind is requested, and onStart checks both so that a bind still in flight
     * is not requested a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * With ringtone, notification and alarm disabled, onCreateTrackContextMenu adds none of those
     * entries, and context groups 1 to 3 do nothing even if selected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle cacheLoader;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Refresh action of the options menu. It is non-null only after onCreateOptionsMenu has kept
     * the item, and the spinner helpers use it to expand or collapse the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu honours
     * it once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Phase of the blink cycle. Each blinker run flips it and shows or hides the current-time view
     * to match.
     */
    private boolean blinkOn = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Created while the activity is being constructed on the main thread, so posted runnables run
     * on the main looper. showTrackInfo relies on this to touch dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A swatch of -1 means none was found: the controls background is left alone, but the primary
     * colour is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int primary) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(primary);
    }

    /**
     * A primary of -1 means "take the colour from the toolbar_theme attribute". If that attribute
     * resolves to 0, toolbarColor keeps its earlier value. Play, pause, previous, next, the title
     * and both time labels get toolbarColor. The shuffle and repeat indicators get secondaryColor,
     * their "off" tint, which the update methods later swap for toolbarColor when a mode is on.
     */
    private void applyThemeColors(int primary) {

        if (primary == -1) {
            int theme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            toolbarColor = primary;
        }

        // Without a toolbar theme, the secondary tint equals the primary one, so the "off" and
        // "on" states of the indicators look the same.
        secondaryColor = toolbarColor;
        int theme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, theme), toolbarColor);
        }

        ImageView iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }

        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }

        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds "audio_event": "Audio" in lower case is "audio", and "_event" is appended.
     */
    private static String getAnalyticsEventName() {
        String eventName = "Audio".toLowerCase();
        eventName += "_event";
        return eventName;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio295060_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Setup runs in a fixed order: inflate the controls stub, wire the buttons, create the list,
     * restore saved state, then start or build the playlist. Theme colours are applied last,
     * because they tint views that only exist after the stub is inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set the title of the activity
        setToolbarTitle(R.string.Audio295060_activity_title);

        // The controls arrive as a ViewStub. Inflating it replaces the stub in the hierarchy, and
        // NO_ID keeps the inflated root's own id, so later lookups of R.id.music_controls find the
        // inflated layout.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up lazily and cached; updatePlayPauseButtons repeats this lookup
        // when a field is still null.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because the next call does not check for null.
        // Fixed size tells the RecyclerView that item changes do not resize the list itself.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the saved state shows that the info dialog was open or an info fetch was
        // running. onCreate uses it to shorten the playlist's maximum age.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Every key read here must match the key written in onSaveInstanceState, spelling
            // included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = gettingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status back into the title view at once, before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Load, expand or build the playlist unless the playlist manager is already busy
        pendingRefresh = false;

        // When the playlist manager is already loading or expanding, a new request is not sent;
        // the pending PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will deliver the playlist to
        // the receiver instead.
        if (!Audio295060_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio295060_track_types, R.array.Audio295060_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // 24 × 60 × 60 × 1000 = 86,400,000 ms, a one-day limit on how old a saved playlist
                // may be. While the info dialog is being restored, 0 is passed instead.
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMilliseconds = 0;
                }

                loadPlaylist(maxAgeMilliseconds);
            } else {
                // A non-expandable list is built right away from the four resource arrays. The id
                // string must match the one in expandPlaylist, and the modes come from preferences
                // so the saved shuffle and repeat choices apply from the start.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio295060/playlist_776656_710560_295060";
                expander = expander.withResources(this, R.array.Audio295060_track_files,
                        R.array.Audio295060_track_titles, R.array.Audio295060_track_descriptions,
                        R.array.Audio295060_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();

                this.playlist = expander.build();

                // Installs the adapter for the freshly built playlist and restores the saved
                // scroll position.
                refreshList();
            }
        } else {
            // A fresh start with the manager busy still works out whether the list is expandable.
            // A recreated activity keeps the flags it restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio295060_track_types, R.array.Audio295060_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The options menu usually does not exist yet at this point, so showRefreshSpinner
            // only sets startProgressWhenReady, and the spinner appears when the menu is created.
            if (Audio295060_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the initial rotation
        Display display = ((WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Rotation of the default display when the activity is created; stays -1 if no display is
        // returned.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 resolves the toolbar colour from the theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Reload or re-expand an expandable playlist when the activity is restarted.
     */
    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed here. An EXPANDED status triggers a fresh
        // expansion from the resources, a SAVED status triggers a reload with a one-day age limit,
        // and any other status leaves the playlist as it is.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio295060_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    /**
     * Bind to the audio service and register the broadcast receivers.
     */
    @Override
    protected void onStart() {

        // The stream mode is re-read on every start so that a preference changed elsewhere takes
        // effect on return.
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a bind is already requested or established. Both flags go back
        // to false only in onStop, after unbinding.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev710560.app776656.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. The binder arrives later
            // in audioConnection, so audioService is still null when this method returns.
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the receivers
        if (audioServiceReceiver == null) {

            // The audio service broadcasts that AudioServiceReceiver handles. CATEGORY_DEFAULT is
            // added so intents that carry that category still match.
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

        // Ringtone results from SetRingtoneService; SetRingtoneReceiver takes no action on either
        // of them.
        if (ringtoneReceiver == null) {

            IntentFilter newFilter = new IntentFilter();
            newFilter.addAction("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET");
            newFilter.addAction("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR");
            newFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, newFilter);
            }
        }

        // Results of the playlist manager's load, save and expand work, handled by
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {

            IntentFilter newFilter = new IntentFilter();
            newFilter.addAction("com.mivorio.dev710560.app776656.Audio295060.PlaylistManager.broadcast.PLAYLIST_LOADED");
            newFilter.addAction("com.mivorio.dev710560.app776656.Audio295060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            newFilter.addAction("com.mivorio.dev710560.app776656.Audio295060.PlaylistManager.broadcast.PLAYLIST_SAVED");
            newFilter.addAction("com.mivorio.dev710560.app776656.Audio295060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            newFilter.addAction("com.mivorio.dev710560.app776656.Audio295060.PlaylistManager.broadcast.ERROR");
            newFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, newFilter);
            }
        }

        // If the service has not connected yet, this only disables the seek bar;
        // onServiceConnected calls updateSeekBar again once audioService is set.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Teardown undoes onStart: save, cancel the cache task, unbind, unregister all three
        // receivers, and release the cached view references.
        super.onStop();

        // An expandable playlist is saved here unless the manager is already saving or expanding;
        // expansion is requested with SAVE_AFTER_EXPANDING, so it saves on its own.
        if (playlistExpandable && !Audio295060_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Resetting both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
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

        // Clear views
        trackTitleView = null;
        // With seekBar null, progressUpdater stops rescheduling itself and the position broadcasts
        // stop writing to the bar. Clearing trackTitleView beforehand forces setTrackTitle to look
        // the view up again.
        seekBar = null;

        // Stops blinking and leaves the time view visible, so it is not stuck invisible in the
        // middle of a blink.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Collapses the refresh spinner and clears any pending request to show it.
        hideRefreshSpinner();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the first fully visible row, the player state and the current track, so
        // refreshList can restore the scroll position.
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The info fetch is cancelled and its track cleared. audioService is dropped here because
        // the connection itself was already unbound in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The track is only written while a fetch is running, so onCreate reads null otherwise and
        // does not resume a fetch.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog is showing. Otherwise no key is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The spinner, refresh-action and expandable flags are saved so a recreated activity
        // rebuilds the same menu and spinner state before any new playlist broadcast arrives.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Update the repeat indicator icon and color for the given mode.
     *
     * @param current - The repeat mode as specified in the preferences
     */
    private void updateRepeatIndicator(Playlist.RepeatMode current) {

        // OFF shows the plain repeat icon in the secondary tint. ONE_TRACK shows the repeat-one
        // icon in the toolbar tint. ALL_TRACKS shows the plain icon in the toolbar tint. The mode
        // must not be null, because a switch on a null enum throws NullPointerException.
        ImageView indicator = findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (current) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(toolbarColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(toolbarColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Update the shuffle indicator so that only the applicable mode is highlighted.
     *
     * @param current The current shuffle mode setting.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode current) {

        // SEQUENTIAL restores the shuffle icon in the secondary tint. SHUFFLE keeps the current
        // drawable and only switches it to the toolbar tint.
        ImageButton indicator = findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (current) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(toolbarColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Return the user shuffle mode from the preferences.
     *
     * @return The user shuffle mode as specified in the preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        // The mode is stored by name under "PLAYLIST_MODE" in a private file shared with
        // setShuffleMode and defaults to SEQUENTIAL. valueOf throws IllegalArgumentException if
        // the stored name matches no constant. The fallback chain of playlist, then service, then
        // SEQUENTIAL runs only when no preferences object is returned.
        Playlist.ShuffleMode mode = null;

        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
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
     * Set the shuffle mode preference, update the indicator, and display
     * a toast with a shuffle mode message.
     *
     * @param mode    The shuffle mode to use going forward.
     * @param message The toast message to display.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        // Switching to SHUFFLE reorders the activity's playlist right away and redraws the list.
        // Switching back to SEQUENTIAL only records the mode on the playlist and does not reorder
        // it here.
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

        // The service's playlist gets the same mode. It is reshuffled only when hasSameOrder
        // reports a different order from the activity's playlist, or when there is no activity
        // playlist, so a shared or already matching list is not shuffled a second time.
        Playlist audioActivityPlaylist = null;
        if (audioService != null) {
            audioActivityPlaylist = audioService.getPlaylist();
        }
        if (audioActivityPlaylist != null) {
            audioActivityPlaylist.shuffleMode = mode;

            if ((mode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null) || !audioActivityPlaylist.hasSameOrder(playlist))) {
                audioActivityPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value at once, for
                // example in onPrepareOptionsMenu.
                editor.commit();
            }
        }

        // The menu paths pass null, so they change the mode without a toast; only the indicator
        // button shows one.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Return the repeat mode from the preferences.
     *
     * @return The repeat mode as specified in the preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {

        // Mirrors getShuffleMode, with the key "REPEAT_MODE" and a default of OFF. An unknown
        // stored name makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode mode = null;

        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE",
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
     * Set the repeat mode preference, update the indicator, and display
     * a toast with a repeating message.
     *
     * @param mode    The repeat mode to use going forward.
     * @param message The toast message to display.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // The mode goes to the service and to the activity's playlist, the indicator is updated,
        // and the mode is persisted so getRepeatMode returns it from then on.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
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
     * Display a dialog with the message and two buttons that share the same click listener.
     *
     * @param message        The message to display in the dialog.
     * @param listener       The DialogInterface.OnClickListener to handle the button clicks.
     * @param cancelListener The DialogInterface.OnCancelListener to handle a cancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.c.a builder = new android.support.v7.app.c.a(
                this);
        builder.b(message)
                .a(listener)
                .b(listener)
                .a(cancelListener).b().show();
    }


    /**
     * Handle the selections of the track context menu.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // The item id carries the track position given in onCreateTrackContextMenu, and the group
        // id selects the action. An id of -1 means the item did not come from that menu, so it
        // goes to the superclass.
        boolean result = false;

        final int position = item.getItemId();

        if (position == -1) {
            result = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 6:
                    // Get track info
                    if (playlist != null) {

                        // showDialog(3) opens the progress dialog, and onPrepareDialog for id 3
                        // starts the fetch for gettingTrackItem, so the track has to be stored
                        // first.
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            selectedItem.source.isLive();

                            gettingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads the track with autoplay on. Live sources are skipped. A bound cache
                // service is called directly; otherwise a DOWNLOAD intent carrying FROM_URI and
                // AUTOPLAY extras starts the service.
                case 11:
                    // Cache track
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable()) {
                            boolean isShoutcast = selectedItem.source.isLive();
                            if (!isShoutcast) {
                                if (cacheService != null) {
                                    boolean play = true;
                                    cacheService.startDownload(selectedItem.url, false, play);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", selectedItem.url);
                                    intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                // Like the previous case, but with autoplay off, so the file is only cached.
                case 12:
                    // Tell cache service to download track in background
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable()) {
                            boolean isShoutcast = selectedItem.source.isLive();
                            if (!isShoutcast) {
                                if (cacheService != null) {
                                    boolean play = false;
                                    cacheService.startDownload(selectedItem.url, false, play);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", selectedItem.url);
                                    intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without one, the selection does
                // nothing.
                case 13:
                    // Tell cache service to cancel caching
                    if (playlist != null && cacheService != null) {

                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the selected track through playTrack.
                case 14:
                    // Play now
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    // Play now
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pauses only when the service holds this playlist and the selected row is its
                // current track. Any other row is ignored.
                case 16:
                    // Resume
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent audioIntent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(audioIntent);
                            }
                        }
                    }
                    break;

                // Stops under the same conditions as the pause case.
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(audioIntent);
                            }
                        }
                    }
                    break;

                // For the current track of a shared playlist, seeks the player to 0 and resets the
                // cached progress. For any other track, only the cached progress is reset, and
                // only when the cache service is bound. The list is redrawn only if something
                // changed.
                case 18:
                    // Restart track at beginning
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                            refresh = true;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy directly through the bound cache service, or else by
                // sending a DELETE intent to start it.
                case 19:
                    // Delete cached file
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", selectedItem.url);
                                startService(intent);
                            }

                        }
                    }
                    break;

                case 1:
                    // Set ringtone
                    if (ringtoneEnabled) {
                        // The flow has two steps: first the write-settings check, then the storage
                        // permission. Both store the request code and track index in the pending
                        // fields, so later callbacks can finish the job.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            showWriteSettingsDialog(1, position);
                        }
                    }
                    break;

                case 2:
                    // Set notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            showWriteSettingsDialog(2, position);
                        }
                    }
                    break;
                case 3:
                    // Set alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            showWriteSettingsDialog(3, position);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareEnabled) {
                        // The share text is built from the item's title, album, artist, year and
                        // shareable url. If the text comes out empty, the app name is used
                        // instead.
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {

                                String message = buildNowPlayingText(selectedItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, fallbackTextId));
                                }

                                sendIntent = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Audio295060.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio295060.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Unknown groups return the superclass's result directly, skipping the result =
                // true below.
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        }

        return result;
    }

    /**
     * Both arguments are stored first, because the permission result and the rationale dialog
     * arrive asynchronously and read the pending fields. When permission is already granted, the
     * ringtone is set at once and the pending fields are cleared.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;

        // WRITE_EXTERNAL_STORAGE is needed before setRingtone can hand the track to
        // SetRingtoneService.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // again once the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button requests the permission with the stored
                                // request code, so onRequestPermissionsResult can tell which sound
                                // type was asked for.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio295060.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // BUTTON_NEGATIVE has no break, so it runs into the default
                                    // branch, which clears both pending values.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Do nothing
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Request codes map to RingtoneManager types: 1 to RINGTONE, 2 to NOTIFICATION and
                // 3 to ALARM, the same mapping as in onRequestPermissionsResult.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ones used by requestStoragePermission. A granted result
        // sets the sound for the stored track index.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending values are cleared after any result, including denial and codes handled by
        // the superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. On return the
        // capability is checked again. If it is now granted and a request is still pending, the
        // flow moves on to the storage-permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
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
     * Set up the share and refresh actions of the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is inflated fresh each time, so refreshMenuItem is re-captured or cleared here
        // to keep it pointing at a live item.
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
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner request made before the menu existed, from onCreate or showRefreshSpinner,
            // takes effect here.
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handle the options menu selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items that set handled skip the superclass. The shuffle items leave it false, so they
        // also fall through to the superclass.
        boolean handled = false;

        // Stop sends the service's stop action, and only if the service is connected.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio295060.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.share:
                // Share
                Intent sendIntent;
                // Share text comes from the service while it has a prepared track, otherwise from
                // the playlist's current item, and finally from the app name.
                String messageText = "";

                String nowPlaying = "";

                // For example, now-playing text "Song A" and a shareable url give the listening_to
                // string formatted with "Song A", then a space, then the url. The no_track
                // placeholder is never quoted.
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();

                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentTrack.url;
                    }

                    messageText = nowPlaying;
                } else {
                    if (playlist != null
                            && playlist.getCurrentIndex() != -1) {
                        messageText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, fallbackTextId));
                }

                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                startActivity(sendIntent);

                handled = true;
                break;
            case R.id.refresh:
                // Expand playlist again
                savePosition();
                // The scroll position is saved first, then expandPlaylist asks the manager to
                // rebuild the list and shows the spinner; the result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs each time the menu is shown, so the radio items reflect the stored modes even after
        // a change made with the indicator buttons.
        MenuItem subItem = menu.findItem(R.id.shuffle_mode);
        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem subSubItem = subMenu.findItem(id);
                if (subSubItem != null) {
                    subSubItem.setChecked(true);
                }
            }
        }

        subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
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
                MenuItem subSubItem = subMenu.findItem(id);
                if (subSubItem != null) {
                    subSubItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Create the track info dialog and the progress dialog shown while getting track info.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track-info dialog and id 3 is the progress dialog shown while info is
        // fetched. Any other id is handled by the superclass.
        Dialog dialog = null;

        switch (id) {
            case 2: // track info
                // Inflated without a parent and kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView).a(
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears the flag, so the saved state stops
                                // reporting it as showing.
                                showingTrackInfo = false;
                            }
                        }).a(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        }).b();
                break;

            case 3: { // Getting track info...
                // Cancelling the progress dialog cancels the fetch, clears the pending track and
                // removes the dialog, so the next showDialog(3) builds a fresh one and starts a
                // new fetch. Nothing happens on cancel when no task is running.
                dialog = new ProgressDialog(this);

                ProgressDialog progress = (ProgressDialog) dialog;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackItem = null;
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

    /**
     * For id 2, each section (heading, separator line and text) is shown only when its value is
     * non-empty and hidden with GONE otherwise. showTrackInfo sets artist, album and year to empty
     * strings, so those sections stay hidden for info it produces.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = trackInfoView.findViewById(R.id.title_text);

                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        // A missing title shows a placeholder string rather than hiding the
                        // section, so the title row is always present.
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View head = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (head != null) head.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null) head.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                head = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (head != null) head.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null) head.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                head = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (head != null) head.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null) head.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                head = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (head != null) head.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null) head.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                head = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (head != null) head.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out. It
                            // restores trackInfoScrollY, which is 0 for a fresh fetch or the saved
                            // offset after recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (head != null) head.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Id 3 starts the fetch that matches the track's source each time the dialog is
            // prepared. Every path ends in showTrackInfo, directly or through a listener, and that
            // call removes this dialog.
            final AudioItem trackItem = gettingTrackItem;
            if (trackItem != null) {
                if (trackItem.source.isLive()) {
                    final String html = trackItem.url;

                    // A live url equal to lastBadHtml is not fetched again; the dialog opens with
                    // an empty stream status instead.
                    if (!isDifferentFromLastBadHtml(html)) {
                        showTrackInfo(trackItem, StreamStatus.empty());
                    } else {
                        gettingTrackItem = trackItem;
                        MetadataFetchTask.LoadListener listener = new Audio295060_MetadataListener(this, trackItem);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.url});
                    }
                } else {
                    gettingTrackItem = trackItem;
                    TrackInfoListener listener = new Audio295060_TrackInfoListener(this, trackItem);

                    // Asset tracks are opened from the APK assets. With playlist folder "audio"
                    // and url "a.mp3", the path becomes "audio/a.mp3"; a null or empty folder
                    // leaves the url unchanged.
                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String localFilename = trackItem.url;
                            String localFolder = playlist != null ? playlist.folder : null;
                            if (localFolder != null && !"".equals(localFolder)) {
                                localFilename = localFolder + "/" + localFilename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(localFilename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, StreamStatus.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote tracks are read through RemoteInfoTask, using the url as its only
                        // parameter.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.url});
                    }
                }
            } else {
                // With no track to fetch, the progress dialog is removed once the current
                // preparation has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Requests that the specified track be played by the audio service.
     *
     * @param position The index of the track item being requested for playing.
     */
    private void playTrack(int position) {

        // The current index is set even when the service is absent. Playback itself needs both an
        // adapter item at that position and a connected service.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;

        // The adapter must be a PlaylistAdapter; refreshList is the only code shown that installs
        // one.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            // The service gets this playlist first, so the play intent's TRACK_INDEX refers to the
            // same list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            audioService.setAutoPlay(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", position);
            startService(audioIntent);

            // Reset the track title so that the latest "now playing" text will be shown
            trackTitleView = null;

            // If the service is not bound, the play intent is reused to bind, and
            // onServiceConnected updates the seek bar. Otherwise it is updated now.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The first call creates the adapter, with this activity as all three listeners. Later calls
     * only swap in the current playlist. The scroll position saved by savePosition is restored in
     * both cases.
     */
    private void refreshList() {

        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio295060);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter) adapter).setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstVisible = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisible);
                }
            }

            // A pending refresh starts track 0 when the service is stopped, or paused on this same
            // list, and is then cleared. The local named changed holds the isSameAs result.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean changed = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !changed)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * The playlist is passed through the manager's static current-playlist slot, and the intent
     * carries only the file name; that name must match loadPlaylist and expandPlaylist.
     */
    private void savePlaylist() {

        Intent serviceIntent = new Intent("com.mivorio.dev710560.app776656.Audio295060.PlaylistManager.action.SAVE",
                null, this, Audio295060_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295060_playlist.json");
        Audio295060_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void savePosition() {

        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example while the list is empty. That case is stored as 0 so the restore scrolls to
            // the top.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index >= 0) {
            playTrack(index);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Handle clicks on the player controls.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            Intent audioIntent = null;
            switch (view.getId()) {
                // Play hands the service this playlist and starts at the playlist's current index,
                // or at 0 when there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioIntent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        audioIntent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                        startService(audioIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        audioIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(audioIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        audioIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(audioIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service is playing this playlist, the service moves to the previous
                    // track. Otherwise only the selection in the activity's playlist moves, and
                    // the list is redrawn.
                    if (isPlaylistPlaying()) {
                        audioIntent = new Intent(audioService.getPrevAction(), null, this,
                                audioService.getClass());
                        startService(audioIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio295060.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    // Mirrors previous, advancing with a MANUAL reason when the service is not
                    // playing this list.
                    if (isPlaylistPlaying()) {
                        audioIntent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(audioIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio295060.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each new
                // mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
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
                        default:
                            break;
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * May be called from a fetch listener, so the work is posted to the main-thread handler before
     * any dialog is touched. The fetch fields are cleared first, so a cancel arriving afterwards
     * finds no task to cancel.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamStatus ti) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    Audio295060.this.removeDialog(3);

                    String title = null;
                    String album = null;
                    String artist = null;
                    String year = null;
                    String shoutcast = null;
                    String description = null;

                    String eol = System.getProperty("line.separator");

                    // With real stream status, the song title goes under the track title. For
                    // example, "Radio X" and "Band - Song" give "Radio X", two line separators,
                    // then "Band - Song". The status text lists online or offline, listener counts
                    // and bitrate, one per line.
                    if (ti != null && ti != StreamStatus.empty()) {
                        if (ti.getSongTitle().length() > 0) {
                            title = trackItem.title + eol + eol + ti.getSongTitle();
                        } else {
                            title = trackItem.title;
                        }

                        if (ti.status != 0) {
                            shoutcast = getString(R.string.metadata_status_online);
                        } else {
                            shoutcast = getString(R.string.metadata_status_offline);
                        }
                        shoutcast += eol;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                ti.currentListeners, ti.uniqueListeners);
                        shoutcast += eol;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                ti.peakListeners);
                        shoutcast += eol;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                ti.maxListeners);
                        shoutcast += eol;
                        shoutcast += getString(R.string.metadata_bitrate, ti.bitrate);
                    } else {
                        title = trackItem.title;
                        shoutcast = "";
                    }

                    artist = "";
                    album = "";
                    year = "";
                    description = trackItem.description;

                    trackInfoTitle = title;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = description;
                    // The scroll offset is reset so a newly shown dialog starts at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // The flag is set before showDialog because onPrepareDialog fills the view
                    // only while showingTrackInfo is true.
                    showDialog(2);

                    isDifferentFromLastBadHtml(trackItem.url);
                }
            });
        }
    }

    /**
     * Build the "now playing" string from the title, album, artist and year, or from the uri
     * when there is no title.
     */
    private String buildNowPlayingText(AudioItem item) {

        // Title "Song" with album "LP", artist "Band" and year "1999" gives "Song (LP, Band,
        // 1999)". Without an album it gives "Song (Band, 1999)". Without a title the url is used
        // alone. The result is always wrapped in the listening_to string, even when the text
        // inside is empty.
        String message = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                message = title;

                if (haveAlbum || haveArtist || haveYear) {

                    message += " (";

                    if (haveAlbum) {
                        message += album;

                        if (haveArtist) {
                            message += ", " + artist;
                        }

                        if (haveYear) {
                            message += ", " + year;
                        }
                    } else if (haveArtist) {
                        message += artist;

                        if (haveYear) {
                            message += ", " + year;
                        }
                    } else if (haveYear) {
                        message += year;
                    }

                    message += ")";
                }

                // A shareable url is appended after a space, for example "Song (LP) " followed by
                // the url.
                if (item.hasShareableUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.url;
                }
            } else {
                String uri = item.url;

                if (uri != null && uri.length() > 0) {
                    message = item.url;
                }
            }
        }

        message = getString(R.string.listening_to, message);

        return message;
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        // Invalid positions get no menu items. Each added item stores the position as its item id
        // and the action as its group id, and onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Applies a newly loaded or expanded playlist to the activity and to the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Loaded and expanded results replace the activity's playlist with the manager's current
         * one, keep the shuffle and repeat modes from preferences, and push the list to the
         * service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app776656.Audio295060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // update playlist controls
                boolean alreadyPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // alreadyPlaying is computed above, before playlist is replaced, so it compares
                // the service's list with the old playlist. It is true when the service has no
                // list or holds the same one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist audioPlaylist = Audio295060_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylistService(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is saved again after the preference modes have been applied to
                    // it.
                    savePlaylist();

                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused shared playlist starts the blinker again, just as in
                    // onServiceConnected.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app776656.Audio295060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, one is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app776656.Audio295060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // update playlist controls
                boolean alreadyPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist audioPlaylist = Audio295060_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylistService(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // An expanded list needs no save here, since expansion was requested with
                    // SAVE_AFTER_EXPANDING.
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.mivorio.dev710560.app776656.Audio295060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app776656.Audio295060.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for any other string. Only ERROR_EXPANDING causes an
                // action, which hides the spinner.
                String statusText = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Show or start the progress indicator if the refresh menu item is available.
     * Otherwise acknowledge that the spinner should start when the refresh menu
     * item is created.
     */
    private void showRefreshSpinner() {

        // Expanding the action view shows the progress indicator, so the pending flag is cleared.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hide or stop the progress indicator if the refresh menu item presentation
     * is available.
     */
    private void hideRefreshSpinner() {

        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        // The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not
        // show a spinner that is no longer wanted.
        startProgressWhenReady = false;
    }

    /**
     * If there is a seek bar, update its state to reflect the current state of
     * the audio service. Update the total time and current progress.
     * Restart the progress updater if it is playing.
     */
    private void updateSeekBar() {

        // The bar is looked up again on every call, because onStop clears the cached reference.
        seekBar = findViewById(R.id.seekbar);


        if (seekBar != null) {
            // The bar is enabled only while the service holds this playlist; otherwise it is
            // disabled and left as it is.
            if (audioService != null && isPlaylistPlaying()) {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {

                    seekBar.setMax(audioService.getDuration());

                    // After playTrack or onStop has cleared trackTitleView, the service's
                    // now-playing text is shown again.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position or duration of -1 shows "0:00" instead of a formatted time.
                    int current = audioService.getPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progress loop; progressUpdater reschedules itself for
                    // as long as the service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

                        // Only drags by the user seek the player; changes made from code are
                        // ignored, so setProgress calls here do not seek.
                        if (fromTouch && audioService != null) {
                            if (isPlaylistPlaying()) {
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
                };
                seekBar.setOnSeekBarChangeListener(seekListener);

                boolean isPlaying = false;
                if (audioService != null) {
                    isPlaying = audioService.isPlaying();
                }
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Return whether the audio service exists and the current playlist is being played.
     */
    private boolean isPlaylistPlaying() {

        // "Playing" here means the service holds this playlist, not that audio is sounding.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }


    private void updatePlayPauseButtons(final boolean playing) {

        // Exactly one of the two buttons is visible. Pause shows only when playback is active on
        // this playlist.
        final boolean showPause = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Display a toast on the screen with the specified message, reusing a single Toast instance.
     *
     * @param message The message to display.
     */
    private void showToast(String message) {

        // Empty and null messages are ignored.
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

    private void setTrackTitle(String trackTitle) {

        // statusText is recorded even when the title view cannot be found, so it is still saved in
        // the instance state.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String timeText) {

        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {

        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Before API 23 (M) there is no write-settings permission to grant, so the capability is
        // treated as held.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * The pending values are stored before the dialog, because the settings screen returns through
     * onActivityResult with request code 50.
     */
    private void showWriteSettingsDialog(final int requestCode, final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button opens the system screen for this package's
                        // write-settings access. BUTTON_NEGATIVE falls through into the default
                        // branch, which clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app776656"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Do nothing
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Return whether the device has telephony, or whether that cannot be determined.
     */
    private boolean hasTelephony() {

        // Defaults to true when no TelephonyManager is returned; otherwise a phone type of
        // PHONE_TYPE_NONE means no telephony.
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * External storage must be mounted. Live sources and invalid indices are rejected with a
     * toast, and so is a ringtone on a device without telephony. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(final int trackIndex, int ringtoneType) {

        // Setting a ringtone requires external storage to be mounted
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment
                .getExternalStorageState())) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    boolean isShoutcast = selectedItem.source.isLive();
                    if (isShoutcast) {
                        Toast.makeText(Audio295060.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio295060.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent serviceIntent = new Intent(Audio295060.this,
                                SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        serviceIntent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(Audio295060.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio295060.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            // Storage is not mounted
            Toast.makeText(Audio295060.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only ALARM, NOTIFICATION and RINGTONE are accepted; any other type throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getTypeName(int ringtoneType) {
        String result = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Update the player controls from the audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts are ignored unless the service holds this playlist. After every state change
         * the adapter is redrawn so the rows show the play status.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED".equals(action)) {

                    // The STATE extra must be present: valueOf throws NullPointerException for a
                    // missing name and IllegalArgumentException for an unknown one.
                    String state = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:

                            // Preparing shows the new title and the pause button, stops blinking,
                            // and resets the position to "0:00".
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            // Turn off blinker
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView
                                        .setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:

                            // onStop clears seekBar, so it is looked up again before being reset.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            // Turn off blinker
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView
                                        .setVisibility(View.VISIBLE);
                            }

                            // A stopped player blanks the title unless it already shows the
                            // no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:

                            // Playing refreshes the whole bar, which also restarts the progress
                            // loop.
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView
                                        .setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            // Paused shows the play button and makes the current time blink.
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // refresh adapter to update play status
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED".equals(action)) {

                    // The SEEK_POSITION extra defaults to 0 when missing.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.mivorio.dev710560.app776656.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(
                                seekPosition));
                    }
                } else if ("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string. Non-empty text is blanked while the
                    // service is stopped and the title does not already show no_track, which
                    // matches how the Stopped state is handled.
                    String trackTitle = intent
                            .getStringExtra("com.mivorio.dev710560.app776656.extra.NOW_PLAYING_TEXT");

                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else {
                        if ((audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            trackTitle = "";
                        }
                    }

                    setTrackTitle(trackTitle);
                } else if ("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev710560.app776656.broadcast.ERROR".equals(action)) {

                    // An error message replaces the title; a missing message leaves the title
                    // unchanged.
                    String message = intent
                            .getStringExtra("com.mivorio.dev710560.app776656.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Use a single shared runnable to update the progress indicator and current time
     * indicator, as well as re-running the time updater.
     */
    private Runnable progressUpdater = new Runnable() {
        // The loop stops on its own when seekBar is null or the service stops playing, so clearing
        // seekBar in onStop ends it.
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {

                    int current = audioService.getPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(current);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Toggles the visibility of the current time view so that it blinks.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each run flips the current-time view between visible and invisible, so repeated runs
        // make it blink.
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
     * The audio service connection uses the binder to retrieve a local
     * reference to the service and brings the player controls and the playlist
     * in line with it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // The binder must be a ServiceBinder, or the cast throws ClassCastException. The playlists
        // are reconciled: a non-empty service list that isSameAs the activity's list replaces it,
        // so both share one object. A missing or empty service list receives the activity's list.
        // A different non-empty list leaves both untouched.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder is assumed to be a ServiceBinder; any other binder fails the cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            // serviceBound is set before updateSeekBar and playTrack run, so playTrack does not
            // bind a second time.
            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                // Turn on blinker
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist remotePlaylist = audioService.getPlaylist();
                if (remotePlaylist != null && remotePlaylist.size() != 0) {
                    if (playlist.isSameAs(remotePlaylist)) {
                        playlist = remotePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (pendingRefresh) {
                    // start playback
                    int currentTrackIndex = 0;
                    // A pending refresh starts playback at track 0 and is then cleared.
                    playTrack(currentTrackIndex);
                    pendingRefresh = false;
                }
            }

            // The indicators are redrawn after connecting, because getShuffleMode and
            // getRepeatMode can now fall back to the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called only when the service connection is lost; an unbindService call does not trigger
        // it, which is why onStop clears the flag itself.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // Once connected, the cache service is asked to load state from
            // "Audio295060_cache.dat".
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            cacheService.requestLoad("Audio295060_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both ringtone results are received and ignored.
            if ("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }

        }
    }

    /**
     * The current-playlist slot gets a playlist built without the resource arrays; the arrays
     * travel as resource ids in the intent. The id and file name must match onCreate and
     * savePlaylist. SAVE_AFTER_EXPANDING lets the manager save the result, and PLAYLIST_EXPANDED
     * hides the spinner again.
     */
    private void expandPlaylist() {

        Intent serviceIntent = new Intent("com.mivorio.dev710560.app776656.Audio295060.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio295060_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio295060/playlist_776656_710560_295060";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        Audio295060_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", R.array.Audio295060_track_files);
        serviceIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio295060_track_titles);
        serviceIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio295060_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio295060_track_types);
        serviceIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295060_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshSpinner();
    }

    /**
     * The service's current track stays selected in the incoming list, and the service's player
     * state is copied onto it. If the service has no list, the incoming one is simply handed over.
     */
    private void updatePlaylistService(Playlist otherPlaylist) {

        if (audioService != null && otherPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.reset();
                // The remapping below runs only when the service's playlist is not the very object
                // passed in. It also runs only when the service's playlist counts as the same
                // list as the incoming one. Otherwise the method returns early and leaves the
                // service's playlist untouched.
                if (servicePlaylist != otherPlaylist) {
                    if (!servicePlaylist.isSameAs(otherPlaylist)) {
                        return;
                    }
                    // Keep the track that the service is playing selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is kept when the item at that index is the
                    // service's current item. For example, a matching index 3 selects index 3 in
                    // the new list. Otherwise the current item is searched for in the new list,
                    // first as an item and then by its url.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = otherPlaylist.indexOf(current);
                            if (index == -1) {
                                index = otherPlaylist.indexOfUri(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the incoming list, such as -1 from a failed
                    // search, leaves its selection unchanged.
                    if (otherPlaylist.isValidIndex(index)) {
                        otherPlaylist.setCurrentIndex(index);
                    }
                }
                otherPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(otherPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the list instead.
     */
    private void loadPlaylist(long maxAge) {

        Intent serviceIntent = new Intent("com.mivorio.dev710560.app776656.Audio295060.PlaylistManager.action.LOAD",
                null, this, Audio295060_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295060_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * A null url gives false, and so does a url equal to lastBadHtml. For example, with
     * lastBadHtml null, the url "a" gives true.
     */
    private boolean isDifferentFromLastBadHtml(String url) {

        boolean result = false;

        if (url != null && !url.equals(lastBadHtml)) {
            result = true;
        }

        return result;
    }

    /**
     * Needs the bound cache service and a non-empty uri; the file is checked at the cache
     * service's path for that uri.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Brings the cache states of the playlist items in line with the settings and
     * with what the audio service is playing.
     */
    final class CacheCheckTask extends AsyncTask {

        /**
         * Must be set before the task runs, because doInBackground reads the playlist and services
         * through it.
         */
        Audio295060 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Walks every playlist item and stops early if cancelled. A cached flag is cleared when
         * storage is unavailable or the file is gone. Queued downloads restart when auto-download
         * is on. PLAYING or STREAMING marks move to STOPPED on tracks that are not current. The
         * service's current track is marked STREAMING, PLAYING or PAUSED. Without a service, only
         * the cached-flag check runs.
         */
        @Override
        protected Object doInBackground(Object[] params) {

            boolean updated;

            if (activity.playlist != null && activity.cacheService != null) {

                boolean cachingEnabled = CacheSettings.isStorageAvailable();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingAudioService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playingAudioService
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    updated = false;
                    for (int t = 0; (t < trackCount) && !isCancelled(); t++) {
                        AudioItem item = activity.playlist.getItem(t);
                        if (item != null) {
                            String uri = item.url;
                            // When the service is playing another list, currentTrack is the empty
                            // item, so no row counts as playing.
                            boolean playing = item.isSameAs(currentTrack);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached && !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setCached(uri, false);
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.startDownload(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playingAudioService || !playing)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track is marked on every pass, so updated is true
                            // whenever the service is playing or paused on this list.
                            if (playingAudioService && playing) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    updated = false;
                    for (int t = 0; (t < trackCount) && !isCancelled(); t++) {
                        AudioItem item = activity.playlist.getItem(t);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.hasItem(uri)
                                    && activity.cacheService.getItem(uri).cached
                                    && !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setCached(uri, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                updated = false;
            }
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result) {

            // The list is redrawn only when the task was not cancelled, something changed, and the
            // list view still exists.
            Boolean updated = (Boolean) result;

            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
