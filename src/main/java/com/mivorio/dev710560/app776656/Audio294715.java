/*
 * Runs a music-player screen: a RecyclerView lists the playlist's tracks, and a control bar offers
 * play, pause, previous, next, shuffle, repeat and a seek bar. Playback runs in AudioService,
 * which onStart binds through playbackConnection; the matching onStop unbinds it and unregisters
 * the broadcast receivers that onStart registers. The playlist is built inline from resource
 * arrays, or, when expansion is needed, is loaded, expanded and saved by the started
 * Audio294715_PlaylistManager service, whose result broadcasts PlaylistManagerReceiver turns into
 * syncServicePlaylist and refreshList calls. Shuffle and repeat modes persist in a named
 * preferences file, and the list scroll position in the activity's own preferences. Context-menu
 * groups drive ringtone setting through chained permission requests, sharing, cache downloads and
 * a track-info dialog filled by background fetch tasks.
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

public class Audio294715 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Name of the preferences file that holds the shuffle and repeat modes. getShuffleMode,
     * getRepeatMode, setShuffleMode and setRepeatMode all use it, while the list index goes to
     * getPreferences(MODE_PRIVATE), a different file.
     */
    private static final String PREFS_FILENAME = "com.mivorio.dev710560.app776656.AudioActivity";
    private static final String ACTIVITY_TYPE = "Audio";
    /**
     * Key for the first fully visible row index, written by savePlaylistPosition and read by
     * refreshList to scroll the list back; a missing key reads as 0, the top of the list.
     */
    private static final String SAVED_LIST_INDEX_KEY = "listIndex";
    /**
     * PLAYLIST_MODE stores a ShuffleMode constant name and REPEAT_MODE a RepeatMode constant name;
     * both are parsed back with Enum.valueOf, so anything written under these keys must be an
     * exact constant name.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * The SHOWING_ and GETTING_TRACK_INFO keys and the TRACK_INFO_ keys below carry the track-info
     * dialog state through onSaveInstanceState and are read back in onCreate, so a rotation can
     * reopen the dialog or resume the fetch.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    /**
     * Keys for the refresh action's state: whether its progress should start once the menu exists,
     * whether the refresh item is kept at all, and whether the playlist needs expansion by the
     * manager.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Passed to audioCacheService.requestLoad as soon as the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio294715_cache.dat";
    /**
     * Sent as the FILENAME extra with every load, save and expand request, so all three manager
     * actions read and write the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio294715_playlist.json";
    private static final String STATUS_TEXT = "StatusText";
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable
     * consults it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this screen shows. onCreate sets it when it builds the playlist inline,
     * PlaylistManagerReceiver replaces it with the manager's copy, and onServiceConnected swaps in
     * the service's own object when isSameAs matches, so the adapter and the service then share
     * one instance.
     */
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    /**
     * Null until playbackConnection.onServiceConnected runs; onDestroy clears it. Most handlers
     * test it for null before sending intents or reading state.
     */
    private AudioService audioService;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the toast already on screen.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle. It is saved in instance state and compared against
     * R.string.no_track when the service stops.
     */
    private String statusText;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * bindRequested keeps onStart from issuing a second bindService while a bind is still pending;
     * onStop resets it together with serviceBound after unbinding.
     */
    private boolean bindRequested = false;

    /**
     * Set true in onServiceConnected and false in onServiceDisconnected or after onStop unbinds;
     * onStop unbinds only when it is true.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingConfig;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background cache check; onStop cancels it and drops the reference.
     */
    private CacheCheckTask cacheCheckTask;
    /**
     * Cleared to null when the cache service disconnects.
     */
    private CacheHandle pendingLoader;

    private int toolbarColor;
    int accentColorRes = -1;
    // initialized in applyToolbarColors
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyToolbarColors
     * starts it equal to activeColor, then replaces it with the toolbar theme's secondary color
     * when that theme resolves.
     */
    private int inactiveColor = -536870913;

    /**
     * These four flags decide which entries onCreateTrackContextMenu adds, and
     * onContextItemSelected checks them again before acting on a ringtone, notification, alarm or
     * share choice.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * When true, onCreateOptionsMenu keeps the refresh item; otherwise it removes the item. The
     * value is saved across recreation because it is decided in onCreate only on a fresh start or
     * when no load is in progress.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources need the playlist manager to expand them. It picks between
     * loading through the manager and building inline in onCreate, and it gates the save in onStop
     * and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call made before the menu existed, when refreshMenuItem was
     * still null; onCreateOptionsMenu replays the call once the item has been found.
     */
    private boolean startProgressWhenReady;

    /**
     * When true, the next refreshList or onServiceConnected that finds the service starts track 0
     * and then clears the flag.
     */
    private boolean needsPlaylistRefresh;

    /**
     * Current phase of the blinking elapsed-time label; the blink runnable flips it on every run.
     */
    private boolean blinkOn = false;
    /**
     * Created during field initialisation, so it posts to the thread that builds the activity;
     * fetch callbacks use it to move dialog and toast work onto that thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A primary color of -1 means the swatch has none, and the control bar background is left as
     * it is. The theme color is always forwarded, and applyToolbarColors treats -1 as "use the
     * theme's primary color".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarPrimaryColor, int toolbarThemeColor) {
        if (toolbarPrimaryColor != -1) {
            toolbarColor = toolbarPrimaryColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                // music_controls is looked up as a LinearLayout here. In onCreate the same id
                // names the ViewStub, which is replaced by its inflated layout.
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(toolbarThemeColor);
    }

    // Set custom toolbar color in onToolbarSwatchReady() instead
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

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker, using the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, so the content view and toolbar from the base class exist
        // before any findViewById below.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio294715_activity_title);

        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        // Inflate and add the content for the music controls view
        final ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps whatever id its own layout gives it instead
            // of taking the stub's id. If inflation returns null, the stub is hidden so it takes
            // no space.
            viewStub.setInflatedId(View.NO_ID);
            final View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields and looked up only when still null. updatePlayPauseButtons
        // repeats the same lazy lookup, because the stub inflation may not have produced them.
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

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler is dereferenced without a null check, so R.layout.audio_main must contain
        // R.id.recycler. setHasFixedSize tells RecyclerView that adapter changes do not alter its
        // own size.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            // The chained assignment stores the restored flag both in the local, which drives the
            // max-age choice below, and in the field, which onSaveInstanceState and
            // onPrepareDialog read.
            showingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                // Track info was still being fetched when the state was saved
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            // A missing scroll key restores 0, the top of the description.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restoring the status text shows the last title immediately, before the service
            // connects and setupSeekBar refreshes it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        } else {
            showingTrackInfo = gettingTrackInfo = false;
        }

        // Auto-play of track 0 is off for every creation path shown here.
        needsPlaylistRefresh = false;

        // When the manager is idle, expandability is decided now. When a load is already running,
        // the playlist is left null and arrives through the PLAYLIST_LOADED or PLAYLIST_EXPANDED
        // broadcast once onStart registers the receiver.
        if (!Audio294715_PlaylistManager.isLoading(this)) {
            // Playlist manager is not loading a playlist
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio294715_track_types,
                            R.array.Audio294715_track_files
                    );
            // Worked value: 24 * 60 * 60 * 1000L is 86,400,000 ms, one day. A restore with the
            // dialog showing or a fetch pending sends 0 instead.
            if (playlistExpandable) {
                // Show the refresh button when we create the options menu - onCreateOptionsMenu()
                needRefreshAction = true;

                // Load the saved playlist; it may be at most a day old unless track info
                // is being shown or fetched.
                loadPlaylist(
                        (!showingTrackInfo && !gettingTrackInfo) ?
                                24 * 60 * 60 * 1000L :
                                0L
                );
            } else {
                // Tracks that need no expansion are built straight from the four resource arrays,
                // with the saved shuffle and repeat modes, so the list appears without a manager
                // round trip and needRefreshAction keeps its restored or default value.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio294715/playlist_776656_710560_294715";
                expander = expander
                        .withResources(
                                this,
                                R.array.Audio294715_track_files,
                                R.array.Audio294715_track_titles,
                                R.array.Audio294715_track_descriptions,
                                R.array.Audio294715_track_types
                        );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                // build() returns the playlist that refreshList then hands to a new or existing
                // PlaylistAdapter.
                playlist = expander.build();

                refreshList();
            }
        } else {
            // Playlist manager is already loading a playlist

            // Show the refresh button when we create the options menu - onCreateOptionsMenu()
            if (savedInstanceState == null) {
                // Only a fresh start recomputes both flags, and both take the same isExpandable
                // result. After a restore, the saved values from the bundle are kept.
                needRefreshAction =
                        playlistExpandable =
                                Playlist.isExpandable(
                                    this,
                                    R.array.Audio294715_track_types,
                                    R.array.Audio294715_track_files
                        );
            }

            // During an expand the progress state is requested. The menu does not exist yet at
            // this point, so this only sets startProgressWhenReady for onCreateOptionsMenu to act
            // on.
            if (Audio294715_PlaylistManager.isExpanding(this)) {
                // Playlist manager is expanding the playlist, so show the refresh action
                showRefreshAction();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup the ad
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display's current rotation
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay may return null, in which case displayRotation keeps -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initial tint from the theme (the -1 argument); onToolbarSwatchReady later overrides it
        // with the swatch color.
        applyToolbarColors(-1);
    }

    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself travels through the manager's
        // static setCurrentPlaylist.
        Intent intent = new Intent(
                "com.mivorio.dev710560.app776656.Audio294715.PlaylistManager.action.SAVE",
                null,
                this,
                Audio294715_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Must run before startService, so the manager finds this playlist when it handles the
        // SAVE action.
        Audio294715_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to read PLAYLIST_FILENAME. The outcome comes back as a PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED broadcast, and the second makes the receiver call expandPlaylist.
        Intent intent = new Intent(
                "com.mivorio.dev710560.app776656.Audio294715.PlaylistManager.action.LOAD",
                null,
                this,
                Audio294715_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds the share text. The title comes first; then artist, album and year are joined in that
     * order inside parentheses, skipping empty ones; then a shareable URL is added after a space.
     * Example: title "Song", artist "A", album empty, year "1999" gives "Song (A, 1999)". Without
     * a title only the URL is used, and a null item gives an empty string. The result is always
     * formatted through R.string.listening_to, so even the empty case returns that resource's
     * text.
     */
    private String getNowPlayingText(AudioItem item) {
        String trackArtist = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // If we have the track's title, store it
                trackArtist = title;

                // Title is set up, so see if we have any other tag info about
                // the track.

                // cache the tags in local variables
                String trackTag1 = item.artist;
                String trackTag2 = item.album;
                String trackTag3 = item.year;

                boolean tag1 = (trackTag1 != null && trackTag1.length() > 0);
                boolean tag2 = (trackTag2 != null && trackTag2.length() > 0);
                boolean tag3 = (trackTag3 != null && trackTag3.length() > 0);

                // The parentheses are added only when at least one tag is non-empty, so a title
                // with no tags stays bare.
                if (tag1 || tag2 || tag3) {
                    trackArtist += " (";
                    if (tag1) {
                        // Track tag 1 is set up, so start the string with it
                        trackArtist += trackTag1;

                        if (tag2) {
                            // Track tag 2 is set up, so add it to the string
                            trackArtist += ", " + trackTag2;
                        }

                        if (tag3) {
                            // Track tag 3 is set up, so add it to the string
                            trackArtist += ", " + trackTag3;
                        }
                    } else if (tag2) {
                        // We have tag 2, but not tag 1, so start the string with tag 2
                        trackArtist += trackTag2;

                        if (tag3) {
                            // Track tag 3 is set up, so add it to the string
                            trackArtist += ", " + trackTag3;
                        }
                    } else if (tag3) {
                        // We have tag 3, but neither tag 1 nor tag 2, so set tag 3
                        // as the beginning of the string
                        trackArtist += trackTag3;
                    }
                    trackArtist += ")";
                }

                // The URL is appended only for items with a shareable URI, separated by a single
                // space from any text already present.
                if (item.hasShareableUri()) {
                    if (trackArtist.length() > 0) {
                        trackArtist = trackArtist + " ";
                    }
                    trackArtist = trackArtist + item.url;
                }
            } else {
                // no title for track, so use the URI instead
                String trackUri = item.url;
                if (trackUri == null || trackUri.length() <= 0) {
                    trackArtist = "";
                } else {
                    trackArtist = item.url;
                }
            }
        } else {
            trackArtist = "";
        }

        return getString(R.string.listening_to, trackArtist);
    }

    private void applyToolbarColors(int color) {
        // -1 means no explicit color: activeColor comes from the toolbar theme's primary color,
        // and if that theme attribute resolves to 0 the previous activeColor is kept.
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            activeColor = color;
        }

        // inactiveColor defaults to activeColor, so with no resolvable toolbar theme the
        // indicators show the same tint whether their mode is on or off.
        inactiveColor = activeColor;
        int toolbarThemeColorResId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (toolbarThemeColorResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeColorResId),
                    activeColor
            );
        }

        // Every control in the bar is tinted with activeColor except the two mode indicators,
        // which start with inactiveColor; updateShuffleIndicator and updateRepeatIndicator switch
        // them to activeColor when a mode is on.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    private static String getAnalyticsEventCategory() {
        // With ACTIVITY_TYPE "Audio" this yields "audio_event"; toLowerCase uses the default
        // locale.
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() { return ACTIVITY_TYPE; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio294715_activity_title);
    }

    private void expandPlaylist() {
        // Ask the playlist manager to expand the playlist and save it afterwards
        Intent intent = new Intent(
                "com.mivorio.dev710560.app776656.Audio294715.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio294715_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio294715/playlist_776656_710560_294715";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // Stored in the manager before startService, so the manager handles EXPAND with this
        // playlist rather than one left from an earlier save or load.
        Audio294715_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio294715_track_files
        );
        intent.putExtra(
                "com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio294715_track_titles
        );
        intent.putExtra(
                "com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio294715_track_descriptions
        );
        intent.putExtra(
                "com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio294715_track_types
        );
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // SAVE_AFTER_EXPANDING makes the manager store the result. That is why the
        // PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist.
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the refresh progress. It stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status arrives, or when onStop runs.
        showRefreshAction();
    }

    private void refreshList() {
        // The first call installs a PlaylistAdapter wired to this activity as context, click
        // listener and context-menu listener; later calls only swap the playlist in the existing
        // adapter.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio294715
                        )
                );
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll the recycler back to where it was when the user last left it
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // The scroll position survives between sessions because savePlaylistPosition
                // writes it on every onPause.
                int listIndex = prefs.getInt(SAVED_LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // If we should kick off a refresh of the playlist, do it now
            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy runs first. The cancel below stops the info fetch so its callback does
        // not try to show a dialog on a destroyed activity.
        super.onDestroy();

        // Clean up the AsyncTask to fetch track information
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * True only when the service is connected and holds a playlist that isSameAs this one. It
     * guards the seek bar, the receivers and the previous and next buttons.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving happens only for expandable playlists and is skipped while a save is already
        // running. The save is fired without waiting for it to finish.
        if (playlistExpandable) {
            boolean pending = Audio294715_PlaylistManager.isSaving(this);
            if (!pending) {
                // We'll save, but won't wait upon
                savePlaylist();
            }
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // The unbind comes first, and both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Each receiver registered in onStart is unregistered and nulled, so onStart recreates and
        // registers it on the next start.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these cached views forces fresh lookups. setupSeekBar also reloads the title
        // from the service when trackTitleView is null. A null seekBar ends the progressRunnable
        // loop.
        trackTitleView = null;
        seekBar = null;

        // The blink may have left the time label invisible, so it is forced visible after
        // stopping.
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        hideRefreshAction();
    }

    /**
     * Exactly one of play and pause is visible. Example: the service reports playing but holds
     * another playlist, so the play button is shown, because pressing it would start this screen's
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show the pause button only while the current playlist is playing;
        // otherwise show the play button.
        boolean playPauseButtonsVisible = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playPauseButtonsVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playPauseButtonsVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with the playlist off the main thread. The
     * activity field must be set before execute, because doInBackground dereferences it without a
     * check. The returned Boolean is true when any record changed, and onPostExecute then redraws
     * the list.
     */
    final class CacheCheckTask extends AsyncTask {

        Audio294715 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, before the loop.
                boolean cachingEnabled = CacheSettings.isStorageAvailable();
                boolean preCachingEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Check each track in the cache against the current playlist and the service
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist an empty item is used. Every later
                    // use of current is paired with currentPlaylist, so its value does not matter
                    // in that case.
                    AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is tested on every iteration, so the cancel(true) in onStop ends
                    // the walk at the next track.
                    for (int trackIndex = 0;
                         trackIndex < trackCount && !isCancelled();
                         trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        boolean current = item.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // A record marked cached is unmarked when storage is unavailable or
                            // when the file at getPath(uri) no longer exists; either case sets
                            // result so the list redraws.
                            if (cacheItem.cached) {
                                boolean remove = false;
                                if (!cachingEnabled) {
                                    remove = true;
                                } else {
                                    boolean cacheFileExists = false;
                                    if (activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                        File cacheFile = new File(activity.audioCacheService.getPath(uri));
                                        if (cacheFile.exists()) {
                                            cacheFileExists = true;
                                        }
                                    }

                                    if (!cacheFileExists) {
                                        remove = true;
                                    }
                                }

                                if (remove) {
                                    activity.audioCacheService.setCached(uri, false);
                                    result = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With pre-caching on, a QUEUED track starts downloading, without
                            // autoplay, but only when it is downloadable and not a live source.
                            if (preCachingEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    activity.audioCacheService.startDownload(item.url, false, false);
                                }
                            } else
                            if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                if (!currentPlaylist || !current) {
                                    // Called from a background thread
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The service's current track gets its state from the live service:
                        // STREAMING when playing a stream, PLAYING when playing otherwise, PAUSED
                        // when paused. Any other service state leaves the record unchanged.
                        if (currentPlaylist && current) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    result = true;
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    result = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Check each track in the cache against the current playlist
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0;
                         trackIndex < trackCount && !isCancelled();
                         trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.cached) {
                                boolean remove = false;
                                if (!cachingEnabled) {
                                    remove = true;
                                } else {
                                    boolean cacheFileExists = false;
                                    if (activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                        File cacheFile = new File(activity.audioCacheService.getPath(uri));
                                        if (cacheFile.exists()) {
                                            cacheFileExists = true;
                                        }
                                    }

                                    if (!cacheFileExists) {
                                        remove = true;
                                    }
                                }

                                if (remove) {
                                    activity.audioCacheService.setCached(uri, false);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            // Boxed so onPostExecute can cast the result back to Boolean.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
            // Nothing necessary
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so touching the adapter here is allowed. A
            // cancelled task skips the redraw.
            Boolean refreshList = (Boolean) result;
            if (!isCancelled() && refreshList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Get the repeat mode, preferring the one saved in the preferences file.
    private Playlist.RepeatMode getRepeatMode() {
        // Enum.valueOf throws IllegalArgumentException for a stored name that matches no constant
        // and never returns null. With a preferences object, the result is therefore the stored
        // mode or OFF when the key is absent.
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // If we have a saved repeat mode in the preferences file, use that.
            result =
                    Playlist.RepeatMode.valueOf(
                            prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())
                    );
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                // Default to off.
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    // Get the shuffle mode, preferring the one saved in the preferences file.
    private Playlist.ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // If we have a saved shuffle mode in the preferences file, use that.
            result =
                    Playlist.ShuffleMode.valueOf(
                            prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())
                    );
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                // Default to sequential.
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private void savePlaylistPosition() {
        // Remember the index of the first fully visible row of the list
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // RecyclerView.NO_POSITION (-1) occurs when no row is fully visible, for example on an
            // empty list; 0 is stored instead so refreshList scrolls to the top.
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_LIST_INDEX_KEY, firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        // Player state and current index go into the same private preferences file
                        // as the list index. commit writes synchronously, so the values are on
                        // disk before onPause returns.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position even if the process is killed while in
        // the background.
        savePlaylistPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view cannot be found, so onSaveInstanceState still
        // keeps the last title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Re-finds the seek bar on every call, because onStop nulls it. The bar is enabled only while
     * the service plays this screen's playlist; otherwise it is disabled and nothing else changes.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean enableSeekbar =
                    (audioService != null && isPlayingCurrentPlaylist());
            if (enableSeekbar) {
                // If we're here, the current playlist is loaded in the service, so enable the controls
                seekBar.setEnabled(true);

                // Setup the controls for a loaded track
                int duration;

                if (audioService.isPrepared()) {
                    // The bar's range is the track duration in milliseconds, the same unit as
                    // getPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // A null title view, as left by onStop or playTrack, means the shown title may
                    // be stale, so it is reloaded from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Restore the current playback position
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means unknown; the bar and label then show 0 and "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // Couldn't determine current position, set it to zero
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        // Couldn't determine track's length, set it to zero
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the one-second polling loop only while playing; progressRunnable
                        // reposts itself from then on.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    // No track loaded, so set the seekbar to the beginning
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar,
                                    int progress,
                                    boolean fromUser) {
                                // Only user drags reach seekTo. Polling and broadcasts also call
                                // setProgress, and without the fromUser test each update would
                                // seek the player again.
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

                // Initialize the play and pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Otherwise, the current playlist isn't loaded in the service, so just disable the controls
                seekBar.setEnabled(false);
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands back the service through serviceRef; serviceBound is set before
            // setupSeekBar so the flag is already true while the controls are wired.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            setupSeekBar();

            // Reconnecting to a paused service restarts the blinking time that onStop stopped.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
            }

            // See if the service has a playlist loaded
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's playlist
                // with start index 0 and autoplay off, so binding never starts sound by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service doesn't have a playlist loaded, so tell it to use the activity's
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Service has this playlist loaded, so use the service's copy
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A refresh request that arrived before the service was connected is carried out
                // now.
                if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache records are loaded as soon as the service is reachable, before anything
            // queries them.
            audioCacheService.requestLoad(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible. Callers that stop the blink
     * set the label visible again, because the last flip may have hidden it.
     */
    private BlinkController blinkRunnable = new BlinkController(new Runnable() {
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
     * Polls the service position and reposts itself every 1000 ms while playing. The loop ends on
     * its own once playback stops, or once audioService or seekBar is null, as after onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // Reached only when getPosition returns -1; the label then shows "0:00".
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // Carries the service's playback position and state over to the given playlist
    // and hands that playlist to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist yet, newPlaylist is handed over without copying any
        // position or state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service already holds this very playlist object, the index
                // search is skipped and only the playback state is copied.
                if (servicePlaylist != newPlaylist) {
                    // A different playlist in the service is left untouched: the method returns
                    // without handing newPlaylist over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only when its item there is the same
                    // track the service reports as current. Otherwise the track is searched in
                    // newPlaylist, first as an item and then by URL. Example: the service reports
                    // index 3 but its current track is found at 5 in newPlaylist, so 5 becomes
                    // current.
                    if (index == -1 ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                // Try to find the service's item by URI
                                index = newPlaylist.indexOfUri(serviceItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside newPlaylist, leaves newPlaylist's own current
                    // index unchanged.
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
     * Handles the playlist manager's result broadcasts; it is registered in onStart and
     * unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean currentPlaylist = false;

            if ("com.mivorio.dev710560.app776656.Audio294715.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // currentPlaylist is computed before playlist is replaced below, so it compares
                // the service with the old playlist. It is true when the service has no playlist
                // yet.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    currentPlaylist =
                            servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }

                // The modes are read from preferences before the swap and applied to the manager's
                // playlist, so the user's last choices win over whatever was stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio294715_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved again straight away through savePlaylist.
                    savePlaylist();

                    // currentPlaylist can be true only when audioService was non-null at the
                    // check, which keeps these service calls from running without a service.
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    setupSeekBar();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkRunnable != null) {
                                    blinkRunnable.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app776656.Audio294715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or too-old load falls back to a fresh expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app776656.Audio294715.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    currentPlaylist =
                            servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio294715_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Same steps as the loaded case, except for savePlaylist, because
                    // expandPlaylist already asked the manager to save after expanding.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh progress stops even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.mivorio.dev710560.app776656.Audio294715.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app776656.Audio294715.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf requires the STATUS extra to be a PlaylistStatus name; only
                    // ERROR_EXPANDING changes the screen, by stopping the refresh progress.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure the service we're showing progress for is the current one
            if (isPlayingCurrentPlaylist()) {
                boolean setUpTrackTitle;

                if ("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);

                    // valueOf requires the STATE extra to be the name of an
                    // AudioService.PlaybackState constant.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing shows pause right away, so the user can cancel a slow start,
                        // and it resets the time to zero for the new track.
                        case Preparing:
                            if (audioService != null) {
                                // Refresh track title in case playback fails
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Show the pause button
                            updatePlayPauseButtons(true);

                            if (blinkRunnable != null) {
                                if (currentTimeView != null) {
                                    // Stop blinking the current time
                                    blinkRunnable.stop();

                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // Reset the seekbar and timer
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // Reset the seekbar and timer
                            if (seekBar == null) {
                                // onStop may have nulled the cached bar, so it is looked up again
                                // before being reset.
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            // Show the play button
                            updatePlayPauseButtons(false);

                            if (blinkRunnable != null) {
                                if (currentTimeView != null) {
                                    // Stop blinking the current time
                                    blinkRunnable.stop();

                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // Clear the track title unless it shows "no track"
                            setUpTrackTitle = false;
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setUpTrackTitle = true;
                                }
                            }
                            if (setUpTrackTitle) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing goes through setupSeekBar, which sets the new duration and
                        // restarts the one-second polling loop.
                        case Playing:
                            // Use the track duration to set up the
                            // progress bar
                            setupSeekBar();

                            // Show the pause button
                            updatePlayPauseButtons(true);

                            if (blinkRunnable != null) {
                                if (currentTimeView != null) {
                                    // Stop blinking the current time
                                    blinkRunnable.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        case Paused:
                            // Show the play button
                            updatePlayPauseButtons(false);

                            if (blinkRunnable != null) {
                                // Start blinking the current time
                                blinkRunnable.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows, so per-track play state in the list
                    // follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0.
                        int currentPosition = intent.getIntExtra("com.mivorio.dev710560.app776656.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes R.string.no_track. A non-empty text arriving while the
                    // service is stopped is blanked unless the title already shows
                    // R.string.no_track, which matches the clearing done for the Stopped state.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        // While stopped, clear the title unless it shows "no track"
                        setUpTrackTitle = false;
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setUpTrackTitle = true;
                                }
                            }
                        }
                        if (setUpTrackTitle) {
                            title = "";
                        }
                    }
                    setTrackTitle(title);
                } else if ("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do when the track changes
                } else if ("com.mivorio.dev710560.app776656.broadcast.ERROR".equals(action)) {
                    String errorString = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.ERROR_MESSAGE");
                    if (errorString != null) {
                        // Errors are shown in the title slot, where they stay until the next title
                        // update.
                        setTrackTitle(errorString);
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A non-null pending item means a fetch is running; saving it lets onCreate restart the
        // fetch after recreation.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is written, and onCreate restores the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View tracksScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (tracksScrollView != null) {
                trackInfoScrollY = tracksScrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // Save the track info in case we're restarted while it's shown
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Save the refresh button's visibility and animation states
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

        // Restored in onCreate and shown at once through setTrackTitle.
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // PodcastPreferences supplies the player type on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens at most once per start cycle; BIND_AUTO_CREATE creates the service if it
        // is not running. The player type extra sent is 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent audioIntent = new Intent(
                    "com.mivorio.dev710560.app776656.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            audioIntent.putExtra(
                    "com.mivorio.dev710560.app776656.extra.PLAYER_TYPE",
                    0
            );
            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null, which onStop guarantees, so a start never
        // registers the same receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter =
                    new IntentFilter("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev710560.app776656.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter =
                    new IntentFilter("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter managerIntentFilter =
                    new IntentFilter("com.mivorio.dev710560.app776656.Audio294715.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerIntentFilter.addAction("com.mivorio.dev710560.app776656.Audio294715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerIntentFilter.addAction("com.mivorio.dev710560.app776656.Audio294715.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerIntentFilter.addAction("com.mivorio.dev710560.app776656.Audio294715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerIntentFilter.addAction("com.mivorio.dev710560.app776656.Audio294715.PlaylistManager.broadcast.ERROR");
            managerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, managerIntentFilter);
            }
        }

        // Before the service connects this only disables the bar; onServiceConnected calls it
        // again with a live service.
        setupSeekBar();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded when the screen returns from the background.
        if (playlistExpandable) {
            AdManager.refresh();

            // Get the playlist status
            PlaylistStatus playlistStatus = Audio294715_PlaylistManager.readStatus(this);
            // An EXPANDED status triggers a fresh expansion; SAVED reloads the stored copy if it
            // is at most 86,400,000 ms (one day) old. Any other status does nothing here.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it's at most a day old
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        
        if (viewId == R.id.play) {
            // The playlist is pushed into the service before every play, so Play always starts
            // this screen's list at its current index, or at 0 when there is no playlist.
            if (audioService != null) {
                // Force the playlist to be refreshed in the service
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // Start playing the item at the current index
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                intent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventCategory();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this, audioService.getClass()
                );

                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this, audioService.getClass()
                );

                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go to the service only while it plays this playlist. Otherwise
            // they just move this playlist's cursor and redraw the list, without sound; with no
            // playlist, a toast appears.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPrevAction(),
                        null,
                        this, audioService.getClass()
                );

                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                    ).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this, audioService.getClass()
                );

                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                    ).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode playlistMode = getShuffleMode();
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // counts as on and switches back to SEQUENTIAL.
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                );
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode
            // at each step.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar when shareMenuVisible is set; otherwise the item is
        // removed from the menu.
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

        // The refresh item is kept only when needRefreshAction is set. A progress request recorded
        // earlier by showRefreshAction is replayed now that refreshMenuItem exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items are checked from the stored modes each time the menu opens, so they
        // match changes made with the indicator buttons.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem checkedItem = shuffleSubMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on
                );
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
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
                MenuItem checkedItem = repeatSubMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        if (itemId == R.id.share) {
            String trackArtist = "";

            // Prefer sharing what the service is playing; otherwise share the
            // playlist's current track.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                // A title equal to R.string.no_track is not shared as if it were a track name.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    trackArtist = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (trackArtist.length() > 0) {
                        trackArtist = trackArtist + " ";
                    }
                    trackArtist = trackArtist + audioItem.url;
                }
            } else if (playlist != null) {
                int currentTrackIndex = playlist.getCurrentIndex();
                if (currentTrackIndex != -1) {
                    trackArtist = getNowPlayingText(playlist.getCurrentItem());
                }
            }

            // If none of the above are set, just set it as a generic
            // "I'm listening..." note.
            if (trackArtist.length() == 0) {
                trackArtist = getString(R.string.listening_to, AppInfo.getAppName(this, accentColorRes));
            }

            // Make our share intent and fire it
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackArtist);

            startActivity(shareIntent);
            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    null
            );
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    null
            );
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat choices apply only with a playlist; without one handled stays false and super
            // handles the item.
            if (playlist != null) {
                setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        null
                );
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        null
                );
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        null
                );
                handled = true;
            }
        }  else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this, audioService.getClass()
                );
                startService(intent);
            }
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            // This item always answers with the no-current-track toast.
            Toast.makeText(
                    Audio294715.this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG
            ).show();
            handled = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved first, so refreshList can return to it after the
            // expanded playlist arrives.
            savePlaylistPosition();
            expandPlaylist();

            getAnalyticsEventCategory();
            getActivityTitleForAnalytics();

            handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void showRefreshAction() {
        // With the menu built, the refresh item's action view is expanded at once; before that the
        // request is only recorded for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        // The pending flag is cleared whether or not a menu exists, so a stale request is not
        // replayed later.
        startProgressWhenReady = false;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE changes only the tint and keeps the drawable already set.
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    // We're not shuffling, so use the inactive color to show it
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String toastMsg) {

        // Only a switch to SHUFFLE reorders the list; switching back to SEQUENTIAL just records
        // the mode.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;

                // hasSameOrder is checked so the service's list is reshuffled only when its order
                // does not already match this screen's list, which was just shuffled.
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean different = true;
                    if (playlist != null) {
                        different = !servicePlaylist.hasSameOrder(playlist);
                    }
                    if (different) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(mode);

        // The mode is persisted, so getShuffleMode returns it in later sessions and for playlists
        // built later.
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String playlistMode = mode.name();

                editor.putString(PLAYLIST_MODE, playlistMode);
                editor.commit();
            }
        }

        // The menu path passes null and shows no toast; the indicator button passes a message.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(primaryColor);

                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(
            Playlist.RepeatMode repeatMode,
            String toastMsg) {

        // The mode goes to the service, to this playlist, to the indicator and to the preferences
        // file, in that order.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String repeatModeString = repeatMode.name();

                editor.putString(REPEAT_MODE, repeatModeString);
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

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
     * Maps the three RingtoneManager types to display names for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String result = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    private void setRingtone(int position, int type) {
        String status = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage; without it a toast names the sound type
        // and nothing else happens.
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        } else {
            if (playlist != null) {
                AudioItem item;
                // An invalid position is treated like a null item and reported as "could not get
                // selected item".
                if (!playlist.isValidIndex(position)) {
                    item = null;
                } else {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams cannot become a ringtone, notification or alarm sound.
                    if (item.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone on a device without phone hardware is refused; notification
                        // and alarm sounds are still allowed.
                        if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // sound type; its outcome is broadcast to SetRingtoneReceiver.
                            Intent intent = new Intent(
                                    this,
                                    SetRingtoneService.class
                            );
                            intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Before Android M the write-settings permission is granted at install, so true is
        // returned without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasPhoneHardware() {
        boolean result = true;

        // A null TelephonyManager counts as phone hardware present; PHONE_TYPE_NONE counts as
        // absent.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's group id encodes the action (6 track info, 1 ringtone, 2 notification, 3
        // alarm, 4 share) and its item id carries the row position, which onContextItemSelected
        // decodes. An invalid position adds nothing.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info
                );
            } else {
                // A row with no item gets a generic header and no track-info entry, but the other
                // entries can still be added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && hasPhoneHardware()) {
                menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone
                );
            }

            if (this.notificationSoundEnabled) {
                menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound
                );
            }

            if (this.alarmSoundEnabled) {
                menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound
                );
            }

            if (this.shareEnabled) {
                menu.add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share
                );
            }
        }
    }

    // Request code of the pending action: 1 ringtone, 2 notification sound, 3 alarm sound
    private int pendingRingtoneType = -1;
    /**
     * Row position waiting for a permission answer; -1 means none. Every outcome resets it
     * together with pendingRingtoneType.
     */
    private int pendingItemIndex = -1;

    /**
     * The action type doubles as the permission request code, so onRequestPermissionsResult maps
     * codes 1, 2 and 3 back to ringtone, notification and alarm. With storage permission already
     * granted, the sound is set immediately and the pending values are cleared.
     */
    private void requestPermissionForAction(int type, final int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises an explanation, a confirm dialog comes first; only its
            // positive button leads on to the system permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display UI and wait for user interaction
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType is used as the request code here
                                        // because the listener runs later, after
                                        // requestPermissionForAction has returned.
                                        ActivityCompat.requestPermissions(
                                                Audio294715.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type
                );
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // A grant for codes 1 to 3 sets the sound for the remembered row; a denial just drops it.
        // Other codes go to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared whatever the outcome, so a later grant for another request cannot reuse a stale
        // row.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Explains why the write-settings permission is needed, then opens the system screen for this
     * package with request code 50; onActivityResult continues the flow from there.
     */
    private void requestWriteSettingsPermission(int type, final int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;

        // Display UI and wait for user interaction
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app776656"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen returns, canWrite is tested again, because the result code
        // does not say whether the user granted access. If granted, the flow moves on to the
        // storage-permission step with the remembered values.
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestPermissionForAction(
                            pendingRingtoneType,
                            pendingItemIndex
                    );
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        // Get the position of the item that originated the context menu
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Setting a sound needs two permissions, taken in order: write-settings
                        // first (from Android M), then storage, through
                        // requestPermissionForAction.
                        if (canWriteSettings()) {
                            requestPermissionForAction(
                                    1,
                                    position
                            );
                        } else {
                            requestWriteSettingsPermission(
                                    1,
                                    position
                            );
                        }
                    }

                    // regardless, we've handled it
                    result = true;
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionForAction(
                                    2,
                                    position
                            );
                        } else {
                            requestWriteSettingsPermission(
                                    2,
                                    position
                            );
                        }
                    }

                    // regardless, we've handled it
                    result = true;
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionForAction(
                                    3,
                                    position
                            );
                        } else {
                            requestWriteSettingsPermission(
                                    3,
                                    position
                            );
                        }
                    }

                    // regardless, we've handled it
                    result = true;
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String audioString = getNowPlayingText(track);
                                // The share text comes from getNowPlayingText; when it is empty, a
                                // generic message with the app name is used instead.
                                if (audioString.length() == 0) {
                                    audioString = getString(R.string.listening_to, AppInfo.getAppName(this, accentColorRes));
                                }

                                // Make our share intent and fire it
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, audioString);
                            } else {
                                Toast.makeText(
                                        Audio294715.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                    Audio294715.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    // regardless, we've handled it
                    result = true;
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // pendingTrackItem is set before showDialog, because onPrepareDialog
                            // for the progress dialog reads it to start the fetch.
                            audioItem.source.isLive();
                            pendingTrackItem = audioItem;
                            showDialog(GettingTrackInfoDialog);
                        }
                    }
                    result = true;
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Downloads apply only to downloadable, non-live tracks. With a connected
                        // cache service the call is direct; otherwise a DOWNLOAD intent starts the
                        // service. Group 11 passes autoplay true, group 12 false.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        audioItem.url,
                                        false,
                                        true
                                );
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventCategory();
                            getActivityTitleForAnalytics();
                        }
                    }

                    // regardless, we've handled it
                    result = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        audioItem.url,
                                        false,
                                        false
                                );
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    // regardless, we've handled it
                    result = true;
                    break;

                case 13:
                    // Cancelling needs the connected cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }

                    // regardless, we've handled it
                    result = true;
                    break;

                case 14:
                    playTrack(position);

                    getAnalyticsEventCategory();
                    getActivityTitleForAnalytics();

                    // regardless, we've handled it
                    result = true;
                    break;

                case 15:
                    playTrack(position);

                    getAnalyticsEventCategory();
                    getActivityTitleForAnalytics();

                    // regardless, we've handled it
                    result = true;
                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service holds; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(
                                new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this, audioService.getClass()
                                )
                        );
                    }

                    // regardless, we've handled it
                    result = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this, audioService.getClass()
                                )
                        );
                    }

                    // regardless, we've handled it
                    result = true;
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;

                        // Rewinding the playing track seeks to 0 and zeroes its cached progress.
                        // For any other row only the cached progress is zeroed, which needs the
                        // cache service. The list redraws only when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            // The current track of the playing playlist, so rewind it
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    // regardless, we've handled it
                    result = true;
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletion goes through the connected service when there is one;
                            // otherwise a DELETE intent starts AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev710560.app776656.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }

                    // regardless, we've handled it
                    result = true;
                    break;
            }
        }

        // Every known group returns true even when it did nothing, so super sees only unknown
        // groups and position -1.
        if (result == false) {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The cursor moves even when no service is connected, so the list's current row
            // follows the tap.
            playlist.setCurrentIndex(position);
        }

        // The item is read from the adapter, not the playlist, so the position must be valid for
        // the adapter's data.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item =
                (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // Force the playlist to be refreshed in the service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Good, we have it, so start playing it
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this, audioService.getClass()
            );
            intent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the cached title view makes the next setupSeekBar reload the title from the
            // service.
            trackTitleView = null;

            // Without a bound service, the play intent itself is used to bind, and setupSeekBar
            // runs later from onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEventCategory();
            getActivityTitleForAnalytics();
        }
    }

    // Dialog stuff:

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same click listener is passed to two builder calls, so callers tell the buttons
        // apart by the which value, BUTTON_POSITIVE against everything else.
        new android.support.v7.app.c.a(this)
                .b(message)
                .a(clickListener)
                .b(clickListener)
                .a(cancelListener)
                .b()
                .show();
    }

    /**
     * Ids for the managed dialogs: showDialog makes onCreateDialog build a dialog once,
     * onPrepareDialog refreshes it before each showing, and removeDialog discards the cached
     * instance.
     */
    private static final int ShowingTrackInfoDialog = 2;
    private static final int GettingTrackInfoDialog = 3;

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
            case ShowingTrackInfoDialog:
                // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(Audio294715.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Dismissing the dialog by button or by cancel clears
                                // showingTrackInfo, so it is not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;

            case GettingTrackInfoDialog:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Stop the task
                                if (infoTask != null) {
                                    // End the task
                                    infoTask.cancel(true);
                                    infoTask = null;

                                    // Clear the pending item
                                    pendingTrackItem = null;

                                    removeDialog(GettingTrackInfoDialog);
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

    /**
     * Track-info text, filled by showTrackInfo, saved and restored across recreation, and read by
     * onPrepareDialog to decide which sections to show.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    int trackInfoScrollY;

    private View trackInfoView;
    boolean showingTrackInfo;

    /**
     * The item whose info is being fetched; non-null means a fetch is in progress, and it is saved
     * as a Parcelable so a rotation can resume it.
     */
    AudioItem pendingTrackItem;

    /**
     * URL of the last live stream whose status fetch failed. It is volatile because fetch
     * callbacks write it, and isDifferentFromLastHtml reads it to skip refetching that URL.
     */
    volatile String lastBadHtml;

    /**
     * May be called from a fetch callback, so all dialog work is posted to the handler. The task
     * and pending fields are cleared first, so a rotation during the post does not restart the
     * fetch.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus trackInfo) {
        // The fetch is over, so clear the task and the pending item
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            Audio294715.this.removeDialog(GettingTrackInfoDialog);

                            String recentTitle = item.title;
                            String recentAlbum = "";
                            String recentArtist = "";
                            String recentYear = "";
                            String recentDescription = item.description;

                            // With no status, only the item title is shown and the stream section
                            // is emptied, which hides it in onPrepareDialog.
                            if (trackInfo == null || trackInfo == StreamStatus.empty()) {
                                trackInfoTitle = recentTitle;
                                trackInfoShoutcast = "";
                            } else {
                                String newline = System.getProperty("line.separator");

                                // A non-empty song title is added below the item title after a
                                // blank line.
                                if (trackInfo.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
                                } else
                                    trackInfoTitle = item.title;

                                // Builds the stream section as lines: offline when status is 0,
                                // online otherwise, then current and unique listeners, peak,
                                // maximum and bitrate. This local shadows the field, hence the
                                // qualified assignment just after.
                                String trackInfoShoutcast = (trackInfo.status == 0 ? getString(R.string.metadata_status_offline) :
                                        getString(R.string.metadata_status_online)) + newline +
                                        getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, trackInfo.bitrate);

                                Audio294715.this.trackInfoShoutcast = trackInfoShoutcast;
                            }

                            // Artist, album and year are always set to empty strings here, so
                            // onPrepareDialog hides those three sections after a fetch.
                            trackInfoArtist = recentArtist;
                            trackInfoAlbum = recentAlbum;
                            trackInfoYear = recentYear;
                            trackInfoDescription = recentDescription;

                            // A freshly fetched description starts scrolled to the top.
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(ShowingTrackInfoDialog);

                            isDifferentFromLastHtml(item.url);
                        }
                    }
            );
        }
    }

    TrackInfoTask infoTask;

    /**
     * Returns true only for a non-null URL that differs from lastBadHtml. Example: lastBadHtml "u"
     * with html "u" gives false, and the caller shows basic info without fetching; a null URL also
     * gives false.
     */
    private boolean isDifferentFromLastHtml(String html) {
        boolean differentHtml = false;

        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                differentHtml = true;
            }
        }

        return differentHtml;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section's heading, divider and text are shown only when its value is non-empty, and
        // hidden otherwise; the title falls back to R.string.track_has_no_title.
        if (id == ShowingTrackInfoDialog) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // ARTIST:
                View contentHeading = trackInfoView.findViewById(R.id.artist_heading);
                View contentDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView contentText = trackInfoView
                        .findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (contentHeading != null) {
                        contentHeading.setVisibility(View.VISIBLE);
                    }
                    if (contentDivider != null) {
                        contentDivider.setVisibility(View.VISIBLE);
                    }
                    if (contentText != null) {
                        contentText.setText(trackInfoArtist);
                        contentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (contentHeading != null) {
                        contentHeading.setVisibility(View.GONE);
                    }
                    if (contentDivider != null) {
                        contentDivider.setVisibility(View.GONE);
                    }
                    if (contentText != null) {
                        contentText.setVisibility(View.GONE);
                    }
                }

                // ALBUM:
                contentHeading = trackInfoView.findViewById(R.id.album_heading);
                contentDivider = trackInfoView.findViewById(R.id.album_line);
                contentText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (contentHeading != null) {
                        contentHeading.setVisibility(View.VISIBLE);
                    }
                    if (contentDivider != null) {
                        contentDivider.setVisibility(View.VISIBLE);
                    }
                    if (contentText != null) {
                        contentText.setText(trackInfoAlbum);
                        contentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (contentHeading != null) {
                        contentHeading.setVisibility(View.GONE);
                    }
                    if (contentDivider != null) {
                        contentDivider.setVisibility(View.GONE);
                    }
                    if (contentText != null) {
                        contentText.setVisibility(View.GONE);
                    }
                }

                // YEAR:
                contentHeading = trackInfoView.findViewById(R.id.year_heading);
                contentDivider = trackInfoView.findViewById(R.id.year_line);
                contentText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (contentHeading != null) {
                        contentHeading.setVisibility(View.VISIBLE);
                    }
                    if (contentDivider != null) {
                        contentDivider.setVisibility(View.VISIBLE);
                    }
                    if (contentText != null) {
                        contentText.setText(trackInfoYear);
                        contentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (contentHeading != null) {
                        contentHeading.setVisibility(View.GONE);
                    }
                    if (contentDivider != null) {
                        contentDivider.setVisibility(View.GONE);
                    }
                    if (contentText != null) {
                        contentText.setVisibility(View.GONE);
                    }
                }

                // SHOUTCAST:
                contentHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                contentDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                contentText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (contentHeading != null)
                        contentHeading.setVisibility(View.VISIBLE);
                    if (contentDivider != null)
                        contentDivider.setVisibility(View.VISIBLE);
                    if (contentText != null) {
                        contentText.setText(trackInfoShoutcast);
                        contentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (contentHeading != null)
                        contentHeading.setVisibility(View.GONE);
                    if (contentDivider != null)
                        contentDivider.setVisibility(View.GONE);
                    if (contentText != null) {
                        contentText.setVisibility(View.GONE);
                    }
                }

                // DESCRIPTION:
                contentHeading = trackInfoView.findViewById(R.id.description_heading);
                contentDivider = trackInfoView.findViewById(R.id.description_line);
                contentText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (contentHeading != null) {
                        contentHeading.setVisibility(View.VISIBLE);
                    }
                    if (contentDivider != null) {
                        contentDivider.setVisibility(View.VISIBLE);
                    }
                    if (contentText != null) {
                        contentText.setText(trackInfoDescription);
                        contentText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout; scrolling before the
                            // text is measured would have no effect.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (contentHeading != null)
                        contentHeading.setVisibility(View.GONE);
                    if (contentDivider != null)
                        contentDivider.setVisibility(View.GONE);
                    if (contentText != null) {
                        contentText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GettingTrackInfoDialog) {
            // Reaching here with a pending item starts the fetch, so showing the progress dialog
            // is what triggers it.
            if (pendingTrackItem != null) {
                if (pendingTrackItem.source.isLive()) {
                    // Live streams get their info from the stream's status page
                    final AudioItem item = pendingTrackItem;
                    final Audio294715 activity = this;

                    // A live stream whose URL failed last time skips the network and shows basic
                    // info directly; otherwise a MetadataFetchTask fetches the stream status.
                    if (isDifferentFromLastHtml(pendingTrackItem.url)) {
                        pendingTrackItem = item;
                        MetadataFetchTask.LoadListener fetchListener =
                                new MetadataFetchTask.LoadListener() {
                                    @Override
                                    public void onLoaded(StreamStatus info) {
                                        // A null or empty status counts as a failure: its URL is
                                        // remembered in lastBadHtml and basic info is shown, while
                                        // a good status clears lastBadHtml.
                                        if (info != null && info != StreamStatus.empty()) {
                                            lastBadHtml = null;

                                            showTrackInfo(item, info);
                                        } else {
                                            lastBadHtml = item.url;

                                            showTrackInfo(item, StreamStatus.empty());
                                        }

                                        if (activity != null) {
                                            infoTask = null;
                                            pendingTrackItem = null;
                                        }
                                    }

                                    @Override
                                    public void onError(String error, int code) {
                                        // onLoaded follows with StreamStatus.empty() and shows the info.
                                        lastBadHtml = item.url;

                                        if (activity != null) {
                                            infoTask = null;
                                            pendingTrackItem = null;
                                        }
                                    }
                                };
                        MetadataFetchTask task = new MetadataFetchTask(fetchListener);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, StreamStatus.empty());
                    }
                } else {
                    final AudioItem item = pendingTrackItem;
                    final Audio294715 activity = this;
                    pendingTrackItem = item;
                    // Tags go to this screen's own tag listener.
                    TrackInfoListener fetchListener = new Audio294715_TrackInfoListener(this, item);

                    // Non-live tracks take one of two fetch paths: app assets through
                    // AssetInfoTask and a file descriptor, and anything else through
                    // RemoteInfoTask with the URL. Both report to Audio294715_TrackInfoListener.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(fetchListener);
                        infoTask = task;

                        try {
                            String trackUri = item.url;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            String assetPath = trackUri;
                            // The playlist folder, when set, prefixes the asset path. Example:
                            // folder "audio" and URL "a.mp3" open "audio/a.mp3".
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetPath = audioFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor descriptor =
                                    getAssets().openFd(assetPath);

                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(GettingTrackInfoDialog);

                                                Toast.makeText(
                                                        Audio294715.this,
                                                        R.string.error_loading_metadata,
                                                        Toast.LENGTH_LONG
                                                ).show();
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(fetchListener);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so only a warning toast is
                // posted.
                if (handler != null) {
                    // No track is pending, so just tell the user
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(
                                    Audio294715.this,
                                    R.string.warning_no_pending_track_for_metadata,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    });
                }
            }
        }
    }
}
