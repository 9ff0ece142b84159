/*
 * Shows a fixed list of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with AudioCacheService handling downloads and cached copies. The list is built
 * straight from resource arrays, or, when those arrays need expanding, is loaded, expanded and
 * saved by Audio295050_PlaylistManager, which reports back through broadcasts. onStart binds the
 * player and registers three broadcast receivers, and onStop saves, unbinds and unregisters them,
 * so the service and broadcast paths only update the screen between those two calls. Shuffle and
 * repeat choices are kept in one SharedPreferences file and copied onto both the activity's
 * playlist and the service's playlist. Track details move through two numbered dialogs: 3 shows
 * progress while a background task fetches data, and 2 shows the result from fields that survive
 * rotation through the saved-instance Bundle.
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
 * Acts as its own click listener for the transport buttons and as the playlist adapter's row-click
 * and context-menu listener, so every user action on the list arrives back in this class.
 */
public class Audio295050 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener
{
    private static boolean sInitialized = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the tag "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Background colour received in onToolbarSwatchReady and painted onto the playback controls
     * bar.
     */
    private int toolbarColor;
    /**
     * The last text handed to setTrackTitle, kept even when the title view is missing, so it can
     * be saved in the Bundle under "StatusText" and compared with the no_track string when
     * deciding whether to clear the title.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it is still set after onStop
     * unbinds; serviceBound is the flag that tracks the binding itself.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart and set back to null after unregistering in onStop; a null
     * value means the receiver is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * When this is null, the download, delete and reset actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop, so a background cache pass cannot outlive the visible
     * activity.
     */
    private CacheCheckTask cacheCheckTask;

    /**
     * The inflated content of dialog 2; onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll position while the dialog is showing.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the description in dialog 2, saved in the Bundle and reapplied after
     * layout so a rotation keeps the reader's place; new results reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the content of dialog 2. They are filled before showDialog(2) and
     * written to and read from the Bundle, and an empty or null value hides that section's
     * heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details were asked for. It is set before showDialog(3), cleared when a
     * result, a failure or a cancel arrives, and saved as "GettingTrackInfo" so a restart during
     * the fetch knows a request was running.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch currently running for dialog 3; cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by MetadataListener.onError and read by isNewBadHtml; volatile, so a write from
     * whichever thread runs the listener is seen by later reads.
     */
    volatile String lastBadHtml;

    /**
     * Decides whether the list goes through Audio295050_PlaylistManager; it also gates reloading
     * in onRestart and saving in onStop, and is kept in the Bundle so a restart keeps the same
     * path.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the list and the service are ready; onCreate sets
     * it false, and onServiceConnected and refreshList each clear it after acting on it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true while the activity hands over a non-configuration instance and back to false in
     * onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null before the options menu exists or when needRefreshAction
     * removed it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to animate the refresh item that arrived before the menu existed;
     * onCreateOptionsMenu replays it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * True only for expandable lists, where the user can ask the manager to expand the list again;
     * otherwise onCreateOptionsMenu removes the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 is requested until it is dismissed or cancelled;
     * onPrepareDialog only fills the dialog while this is set.
     */
    boolean showingTrackInfo;

    /**
     * The list shown in the RecyclerView. When it matches the service's list, onServiceConnected
     * replaces it with the service's own object so that shuffling and index changes reach both.
     */
    private Playlist playlist;
    private CacheHandle cacheDialog;

    /**
     * The view fields below are looked up lazily and re-fetched when null; onStop clears titleView
     * and seekBar, and playTrackAt clears titleView so the next updateSeekBar writes a fresh
     * title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to AppInfo.getAppName to build the share text when no track text is available.
     */
    int streamId = -1;
    /**
     * Pending ringtone request: the type is 1 (ringtone), 2 (notification) or 3 (alarm), matching
     * both the context-menu group ids and the permission request codes, and the extra is the
     * playlist position; -1 in either means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestExtra = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a quick run of messages updates the same toast instead of
     * queueing new ones.
     */
    private Toast toast = null;
    /**
     * Accent colour for the transport controls and for shuffle or repeat while active;
     * applyThemeColors replaces the starting value.
     */
    private int playColor = 0xDFFFFFFF;
    /**
     * Colour of the shuffle and repeat indicators while inactive; applyThemeColors derives it from
     * the toolbar theme and playColor.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * serviceBinding stops onStart and playTrackAt from issuing a second bindService while one is
     * outstanding; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate both the context-menu entries and the matching handlers in onContextItemSelected; with
     * ringtone, notification and alarm false, those entries are not added and their handlers do
     * nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Toggled by each run of the blinker, so the elapsed-time label alternates between shown and
     * hidden while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; listeners use it to move their results there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Runs when the player service binds: it stores the service, brings the seek bar and blinking
     * up to date, then makes the service and the activity agree on one playlist before syncing the
     * shuffle and repeat indicators from preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries the service through serviceRef, so this only works for a service
            // in the same process.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;
            // updateSeekBar reads audioService, so it has to run after the assignment above.
            updateSeekBar();

            // A paused player on connect starts the time label blinking, matching what the Paused
            // broadcast does.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null) blinker.start();
            }

            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing to play, so it receives this activity's list; startIndex
                // 0 and autoplay off hand the list over without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Use the service's playlist object from now on.
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Make sure the adapter uses the same playlist.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Start track if needed.
                if (pendingAutoPlay)
                {
                    // Plays the first row now that a service exists to receive the play intent.
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Sync repeat/shuffle buttons
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; on connect it tells the service to load its saved data
     * from "Audio295050_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Make sure service data is loaded.
            cacheService.requestLoad("Audio295050_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The cache dialog belongs to the lost connection, so its handle is dropped.
            cacheDialog = null;
        }
    };

    /**
     * Each run flips the elapsed-time label: starting from blinkVisible false, the first run hides
     * it and sets the flag true, and the next run shows it again.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // The label is looked up lazily and can still be null, in which case the flag is left
            // alone as well.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and label once per second; it reschedules
     * itself only while the service reports playing, so a pause or stop ends the chain until
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    // -1 means the player has no position yet, so the label reads "0:00" instead
                    // of a formatted time.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // The one-second delay sets the refresh rate of the elapsed time.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio295050_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Lower-cases the type name, giving "audio_event".
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker with the tag "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The candidate parent activities come from the string array resource activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Inflates audio_main, the layout that holds the recycler, the music_controls stub and the ad
     * container.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores the dialog and menu state saved by
     * onSaveInstanceState, then picks how the playlist is obtained depending on whether
     * Audio295050_PlaylistManager is already busy and whether the list needs expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio295050_activity_title);

        // The transport controls live in a ViewStub; setInflatedId(-1) passes View.NO_ID, so the
        // inflated layout keeps the ids it declares.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is null-checked because the inflated controls layout may not contain every
        // one; whatever exists routes clicks to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check, so audio_main must contain R.id.recycler;
        // fixed size lets RecyclerView skip relayout when only item contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        // A non-null Bundle means re-creation; its keys are the ones onSaveInstanceState writes.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item counts as pending track info even when the dialog was not
            // yet showing.
            trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the previous status text back on the title view right away, so it shows before
            // any service broadcast arrives.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // Auto-play is never requested here; it stays false unless something later sets it.
        pendingAutoPlay = false;
        // When the manager is idle, this activity starts the work; when it is loading or
        // expanding, its result will arrive as a broadcast to PlaylistManagerReceiver.
        if (!Audio295050_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio295050_track_types, R.array.Audio295050_track_files);
            if (playlistExpandable)
            {
                // Keeps the refresh item in the options menu, since an expandable list can be
                // re-expanded on demand.
                needRefreshAction = true;
                // Accept a saved playlist up to one day old unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // A list that needs no expanding is built synchronously from the four resource
                // arrays, using the same id that expandPlaylist gives its expandable list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio295050/playlist_776656_710560_295050";
                Playlist.PlaylistExpander loaded = expander.withResources(
                        this,
                        R.array.Audio295050_track_files,
                        R.array.Audio295050_track_titles,
                        R.array.Audio295050_track_descriptions,
                        R.array.Audio295050_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                // Saved preferences decide shuffle and repeat, so the choice survives restarts.
                loaded.shuffleMode = loadShuffleMode();
                loaded.repeatMode = loadRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                // The list exists now, so the adapter can be created or updated.
                refreshList();
            }
        }
        else
        {
            // Expandability is only computed on a fresh start; after re-creation the restored flag
            // is kept.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio295050_track_types, R.array.Audio295050_track_files);
            }
            if (Audio295050_PlaylistManager.isExpanding(this))
            {
                // If the menu is not built yet, startRefreshAnimation only records the request for
                // onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then control the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds share text for one track. The title comes first, followed by album, artist and year
     * in parentheses, joined by ", " and leaving out blanks, then a space and the url when it is
     * shareable. For example, title "Song", album "A", no artist, year "1999" gives "Song (A,
     * 1999)". With no title the url is used, and with neither an empty string goes into the
     * listening_to format.
     */
    private String describeItem(AudioItem item)
    {
        String trackTitle;
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                // Include all meta-data.
                trackTitle = item.title;
                final String trackAlbum = item.album;
                final String trackArtist = item.artist;
                final String trackYear = item.year;

                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);

                // The parentheses are added only when at least one of the three fields is present.
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackTitle = trackTitle + " (";
                    if (hasAlbum)
                    {
                        trackTitle = trackTitle + trackAlbum;
                        if (hasArtist)
                        {
                            trackTitle = trackTitle + ", " + trackArtist;
                        }
                        if (hasYear)
                        {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    }
                    else
                    {
                        // With no album, the artist opens the group, and the year follows only
                        // after a comma when the artist exists.
                        if (hasArtist)
                        {
                            trackTitle = trackTitle + trackArtist;
                            if (hasYear)
                            {
                                trackTitle = trackTitle + ", " + trackYear;
                            }
                        }
                        else if (hasYear)
                        {
                            trackTitle = trackTitle + trackYear;
                        }
                    }
                    trackTitle = trackTitle + ")";
                }

                // Append the url for direct links.
                if (item.hasShareableUri())
                {
                    if (trackTitle.length() > 0) trackTitle = trackTitle + " ";
                    trackTitle = trackTitle + item.url;
                }
            }
            else if (item.url != null && item.url.length() > 0)
            {
                // No title, so use the url.
                trackTitle = item.url;
            }
            else
            {
                trackTitle = "";
            }
        }
        else
        {
            trackTitle = "";
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Runs a ringtone request once WRITE_EXTERNAL_STORAGE is available. The type and position are
     * stored first because the permission answer comes back in onRequestPermissionsResult, which
     * only has the request code. If the permission is granted, the request runs at once. If a
     * rationale is due, a dialog is shown first. Otherwise the system prompt opens directly, with
     * the request type as its request code.
     */
    private void requestStoragePermission(int requestType, int requestExtra)
    {
        pendingRequestType = requestType;
        pendingRequestExtra = requestExtra;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String fileSavePermission = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        fileSavePermission,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Only the positive button keeps the pending request alive for the
                                // permission callback; any other choice drops it.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestType as the request code,
                                        // which equals requestType unless something reset it while
                                        // the dialog was open.
                                        ActivityCompat.requestPermissions(
                                                Audio295050.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestExtra = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestExtra = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Dismissing the rationale without a choice drops the request the
                                // same way as declining.
                                pendingRequestType = -1;
                                pendingRequestExtra = -1;
                            }
                        });
            }
            else
            {
                // The callback method gets the result of the request.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else
        {
            // Request types map to RingtoneManager kinds: 1 ringtone, 2 notification, 3 alarm; any
            // other value does nothing.
            switch (requestType)
            {
                case 1:
                    setRingtoneFromItem(requestExtra, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(requestExtra, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(requestExtra, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request has been used, so the pending markers return to -1.
            pendingRequestType = -1;
            pendingRequestExtra = -1;
        }
    }

    /**
     * Asks the manager service to read the saved JSON playlist if it is no older than maxAge
     * milliseconds; PlaylistManagerReceiver hears PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * second leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.mivorio.dev710560.app776656.Audio295050.PlaylistManager.action.LOAD", null, Audio295050.this, Audio295050_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295050_playlist.json");
        loadIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Receives the result of a live-stream metadata fetch for one item and passes it to the
     * activity.
     */
    final class MetadataListener implements MetadataFetchTask.LoadListener
    {
        Audio295050 activity;
        AudioItem item;

        @Override
        public void onLoaded(StreamStatus info)
        {
            // showTrackInfo does its dialog work through the activity's handler, so this call only
            // needs the item and the fetched status.
            activity.showTrackInfo(item, info);
        }

        @Override
        public void onError(String html, int code)
        {
            // As in Audio295050_MetadataListener: codes -3 and -1 mark the stream's status page as bad.
            if (code == -3 || code == -1)
            {
                // isNewBadHtml later compares its argument with this stored value to decide
                // whether to fetch again.
                activity.lastBadHtml = html;
            }
        }

        MetadataListener(Audio295050 activity, AudioItem item)
        {
            super();
            this.activity = activity;
            this.item = item;
        }
    }

    /**
     * Receives file metadata from AssetInfoTask or RemoteInfoTask. It clears the fetch state,
     * closes the progress dialog 3 and fills the dialog 2 fields. A null result leaves album,
     * artist and year empty, so onPrepareDialog hides them. The listener and status section is
     * always empty for files.
     */
    final class TrackInfoListener implements com.mivorio.dev710560.app776656.TrackInfoListener
    {
        Audio295050 activity;
        AudioItem item;

        @Override
        public void onTrackInfo(TrackInfo info)
        {
            activity.trackInfoTask = null;
            activity.pendingTrackItem = null;
            activity.removeDialog(3);
            activity.trackInfoTitle = item.title;
            if (info != null)
            {
                activity.trackInfoAlbum = info.album;
                activity.trackInfoArtist = info.artist;
                activity.trackInfoYear = info.year;
            }
            else
            {
                activity.trackInfoAlbum = "";
                activity.trackInfoArtist = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // A new result always opens at the top of the description.
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

        TrackInfoListener(Audio295050 activity, AudioItem item)
        {
            super();
            this.activity = activity;
            this.item = item;
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pending item: it closes the progress dialog and
     * reports that the selected item could not be read.
     */
    final class NoTrackItem implements Runnable
    {
        Audio295050 activity;

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }

        NoTrackItem(Audio295050 activity)
        {
            super();
            this.activity = activity;
        }
    }

    /**
     * Posted when the asset file cannot be opened. It opens dialog 2 with only the title and
     * description that the playlist item itself carries.
     */
    final class TrackInfoFailure implements Runnable
    {
        Audio295050 activity;
        AudioItem item;

        @Override
        public final void run()
        {
            // Show what is known about the track without its metadata.
            activity.removeDialog(3);
            activity.trackInfoTitle = item.title;
            activity.trackInfoAlbum = "";
            activity.trackInfoArtist = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

        TrackInfoFailure(Audio295050 activity, AudioItem item)
        {
            super();
            this.activity = activity;
            this.item = item;
        }
    }

    /**
     * Shows live-stream details. The fetch markers are cleared at once, and the dialog fields are
     * filled and dialog 2 is shown in a runnable on the main-thread handler, so this may be called
     * from any thread that reaches the listener.
     */
    void showTrackInfo(AudioItem audioItem, StreamStatus info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (this.handler != null) this.handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                removeDialog(3);
                // StreamStatus.empty() is checked by identity, so only that exact shared instance
                // counts as "no metadata". An empty info from anywhere else would still print
                // listener lines.
                if (info != null && info != StreamStatus.empty())
                {
                    // The platform line separator. With a song title, the dialog title becomes the
                    // item title, two line breaks, then the song; for example "Radio X" and "Tune"
                    // give "Radio X", a blank line, "Tune".
                    final String EOL = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0)
                    {
                        trackInfoTitle = audioItem.title + EOL + EOL + info.getSongTitle();
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                    }
                    // A non-zero status reads as online. The metric lines follow in a fixed order:
                    // current and unique listeners, peak, maximum and bitrate, each ended by a
                    // line break except the last.
                    trackInfoShoutcast = ((info.status != 0)
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)) + EOL
                            + (getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + EOL)
                            + (getString(R.string.metadata_peak_listeners, info.peakListeners) + EOL)
                            + (getString(R.string.metadata_max_listeners, info.maxListeners) + EOL)
                            + getString(R.string.metadata_bitrate, info.bitrate);
                }
                else
                {
                    trackInfoTitle = audioItem.title;
                    trackInfoShoutcast = "";
                }
                // Streams carry no album, artist or year here, so those sections are hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(2);
                // The result of this check is not used.
                isNewBadHtml(audioItem.url);
            }
        });
    }

    /**
     * Shows shuffle state: SEQUENTIAL and any other mode reset the shuffle icon with the inactive
     * tint, while SHUFFLE only recolours the current icon with the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        final ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle choice everywhere it matters. The activity's list is updated and, for
     * SHUFFLE, reordered with the adapter told to redraw. The service's list gets the same mode,
     * the indicator changes, and the mode name is written to preferences. Switching to SEQUENTIAL
     * only records the mode; the order is not changed here. Menu choices pass a null message, and
     * indicator taps pass a toast text.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
    {
        // Update the playlist.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // Don't shuffle the same playlist twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // The same preferences file that loadShuffleMode and loadRepeatMode read, under the key
        // "PLAYLIST_MODE".
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so a loadShuffleMode straight after this sees the
                // new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Shows repeat state: OFF uses the repeat icon with the inactive tint, ONE_TRACK switches to
     * the repeat-one icon and ALL_TRACKS keeps the repeat icon, both in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode value)
    {
        final ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            switch (value)
            {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat choice to the service first, then to the activity's list, the indicator and
     * the "REPEAT_MODE" preference, and shows the message only when one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Shows a permission request text; callers pass one click listener that branches on the button
     * code and a cancel listener that drops the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
        builder.b(message)
                .a(listener)
                .b(listener)
                .a(cancelListener);
        builder.b().show();
    }

    /**
     * Shows exactly one of play or pause: pause only while the service plays this activity's list,
     * so a service busy with another list leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlayingThisPlaylist = (playing && isPlayingThisPlaylist());
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlayingThisPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlayingThisPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for any non-null argument that differs from lastBadHtml, including when
     * lastBadHtml is still null; a null argument gives false.
     */
    private boolean isNewBadHtml(String html)
    {
        if (html != null)
        {
            return !html.equals(lastBadHtml);
        }
        return false;
    }

    /**
     * Asks the user to allow this app to modify system settings, which Android 6.0 and later only
     * grants from a settings screen. The positive button opens that screen for this package with
     * request code 50, and onActivityResult continues the stored request with
     * requestStoragePermission. Any other choice clears it.
     */
    private void requestSettingsPermission(int requestType, int requestExtra)
    {
        pendingRequestType = requestType;
        pendingRequestExtra = requestExtra;

        String writeSettingsPermission = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                writeSettingsPermission,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI names which app the settings screen should
                                // show.
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app776656"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                            {
                                pendingRequestType = -1;
                                pendingRequestExtra = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestType = -1;
                                pendingRequestExtra = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingRequestExtra = -1;
                    }
                });
    }

    /**
     * Points the service at this list while trying to keep the service's current track. The list
     * is handed to the service when the service has no list, holds this same object, or holds a
     * matching list; a mismatch returns before the hand-off.
     */
    private void syncPlaylist(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.reset();

                // If the service already holds this very list object, only the player
                // state is copied over. Otherwise the new list must match the service list before
                // the current track is carried across; if it does not match, the method returns
                // early and leaves the service's playlist alone.
                if (servicePlaylist != playlist)
                {
                    if (!servicePlaylist.isSameAs(playlist))
                    {
                        // Leave the service playlist unchanged.
                        return;
                    }

                    // Try to synchronize the current item and position.
                    int servicePlaylistPosition = -1;
                    // First the service list's own current index is trusted, but only if its item
                    // is the track the service is actually on.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex != -1)
                    {
                        AudioItem servicePlaylistItem = servicePlaylist.getItem(currentIndex);
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (AudioItem.isSameTrack(servicePlaylistItem, serviceItem))
                        {
                            servicePlaylistPosition = currentIndex;
                        }
                    }

                    // Otherwise the current track is looked up in the new list, first as a whole
                    // item and then by url alone.
                    if (servicePlaylistPosition == -1)
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            servicePlaylistPosition = playlist.indexOf(currentItem);
                            if (servicePlaylistPosition == -1)
                            {
                                // Try to find by url only.
                                servicePlaylistPosition = playlist.indexOfUri(currentItem.url);
                            }
                        }
                    }
                    // An index that is not found stays -1 and fails this check, so the new list
                    // keeps its own current index.
                    if (playlist.isValidIndex(servicePlaylistPosition))
                    {
                        playlist.setCurrentIndex(servicePlaylistPosition);
                    }
                }
                // Carries the playing, paused or stopped state over so the rows can show it.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty text; the single toast is created on first use and then only has its
     * text replaced.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Works out the two control colours and applies them. A value of -1 takes the accent from the
     * primary colour of the toolbar theme; any other value is used as given. The inactive tint is
     * the theme's secondary colour, with the accent as fallback, or simply the accent when there
     * is no toolbar theme. Transport buttons, title and times get the accent, and both indicators
     * get the inactive tint.
     */
    private void applyThemeColors(int statusBarColor)
    {
        if (statusBarColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                playColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            playColor = statusBarColor;
        }

        tintColor = playColor;
        int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), playColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(playColor);
        }

        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(playColor);
        }

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(playColor);
        }
    }

    /**
     * Sets a playlist track as ringtone, notification or alarm sound by starting
     * SetRingtoneService with the item, the playlist folder and the type. External storage must be
     * mounted, the position must be valid, live streams are refused, and the ringtone type is
     * refused on devices without telephony; each refusal shows a toast.
     */
    private void setRingtoneFromItem(int position, int type)
    {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item;
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    // getRingtoneTypeName throws for unknown types, but every caller passes one of
                    // the three RingtoneManager constants.
                    if (item.source.isLive())
                    {
                        Toast.makeText(
                                Audio295050.this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    // Block WiFi tablets from setting the ringtone.
                    else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(
                                Audio295050.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent serviceIntent = new Intent(Audio295050.this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the total-time label on first use and skips the update if the layout lacks it.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService; both
     * branches currently take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Plays the row at index. It moves this list's current index, takes the item from the adapter,
     * hands the list to the service with autoplay off, and sends the play action with TRACK_INDEX.
     * Nothing is sent without both an item and a service. startService keeps the player running
     * after this activity unbinds.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = ((adapter != null) ? adapter.getItem(index) : null);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", index);
            startService(intent);

            // Start with a clean title.
            titleView = null;
            // Binding with the same intent is only done when not already bound; otherwise the seek
            // bar is refreshed straight away.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Looks up the elapsed-time label on first use; the blinker and progress updater use the same
     * field.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Gives the user-facing name for a RingtoneManager type, used in refusal toasts; any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String typeName;
        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Handles Audio295050_PlaylistManager results. Loaded and expanded lists replace this
     * activity's list, keeping the saved modes, and are synced to the service and redrawn. A
     * missing saved list leads to expanding from resources, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app776656.Audio295050.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Must be worked out before the field below is replaced, because it asks whether
                // the service was on the old list (or had none).
                boolean servicePlaylistNeedsUpdate = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // Keep the saved modes for the new playlist.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist currentPlaylist = Audio295050_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // A freshly loaded list is saved back through the manager at once.
                    savePlaylist();

                    // If the updated playlist is the one on the service, update the service too so we don't lose the place.
                    if (servicePlaylistNeedsUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The seek bar and blinking are refreshed only after a load; the expanded
                    // branch below leaves them alone.
                    updateSeekBar();

                    // Blink the time while paused.
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev710560.app776656.Audio295050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Try to auto-expand the playlist.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app776656.Audio295050.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as the loaded case, except that no save is started here, since
                // expandPlaylist asks the manager to save after expanding.
                boolean servicePlaylistNeedsUpdate = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // Keep the saved modes for the new playlist.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist currentPlaylist = Audio295050_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // If the updated playlist is the one on the service, update the service too so we don't lose the place.
                    if (servicePlaylistNeedsUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager has no current list, so the animation always ends.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev710560.app776656.Audio295050.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.mivorio.dev710560.app776656.Audio295050.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // Enum.valueOf throws unless the extra names a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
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

    /**
     * Builds the long-press menu for one row: each entry's group id names the action and its item
     * id carries the row position, which onContextItemSelected reads back. The track-info entry
     * appears only when the item exists, and each sound or share entry only when its flag allows
     * it.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Block WiFi tablets from setting the ringtone.
            if (ringtoneAllowed && isTelephonyAvailable())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a long-press choice. An item id of -1 goes straight to the superclass; otherwise
     * the item id is the row position and the group id picks the action, with unknown groups also
     * passed up. The result is true for every handled group even when its guard skipped the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;
        int position = item.getItemId();
        switch (position)
        {
            case -1:
            {
                result = super.onContextItemSelected(item);
                break;
            }
            default:
            {
                switch (item.getGroupId())
                {
                    // Only records the item and opens the progress dialog; onPrepareDialog for
                    // dialog 3 starts the matching fetch.
                    case 6: // get track info
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                audioItem.source.isLive();
                                pendingTrackItem = audioItem;
                                showDialog(3);
                            }
                        }
                        break;
                    }
                    // Two permissions are needed, in order. Example: ringtone for row 4 without
                    // settings access calls requestSettingsPermission(1, 4); after the user allows
                    // it, onActivityResult calls requestStoragePermission(1, 4), which ends in
                    // setRingtoneFromItem(4, TYPE_RINGTONE).
                    case 1: // set ringtone
                    {
                        if (ringtoneAllowed)
                        {
                            if (canWriteSettings())
                            {
                                requestStoragePermission(1, position);
                            }
                            else
                            {
                                requestSettingsPermission(1, position);
                            }
                        }
                        break;
                    }
                    case 2: // set notification sound
                    {
                        if (notificationAllowed)
                        {
                            if (canWriteSettings())
                            {
                                requestStoragePermission(2, position);
                            }
                            else
                            {
                                requestSettingsPermission(2, position);
                            }
                        }
                        break;
                    }
                    case 3: // set alarm sound
                    {
                        if (alarmAllowed)
                        {
                            if (canWriteSettings())
                            {
                                requestStoragePermission(3, position);
                            }
                            else
                            {
                                requestSettingsPermission(3, position);
                            }
                        }
                        break;
                    }
                    // Shares the row's description as plain text, falling back to the app name in
                    // the listening_to format when the description is empty.
                    case 4: // share
                    {
                        Intent intent = null;
                        if (shareAllowed)
                        {
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null)
                                {
                                    String itemTitle = describeItem(audioItem);
                                    if (itemTitle.length() == 0)
                                    {
                                        itemTitle = getString(R.string.listening_to, AppInfo.getAppName(this, streamId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, itemTitle);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                        break;
                    }
                    // Starts a download that should play when done: the bound cache service is
                    // called directly; without it the same request goes to AudioCacheService as an
                    // intent carrying AUTOPLAY true. Live streams and non-downloadable items are
                    // skipped.
                    case 11: // Download and play
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.startDownload(audioItem.url, false, true);
                                }
                                else
                                {
                                    Intent startIntent = new Intent(
                                            "com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    startIntent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", audioItem.url);
                                    startIntent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", true);
                                    startService(startIntent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                        break;
                    }
                    // Same as download-and-play with autoplay off.
                    case 12: // Download
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.startDownload(audioItem.url, false, false);
                                }
                                else
                                {
                                    Intent startIntent = new Intent(
                                            "com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    startIntent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", audioItem.url);
                                    startIntent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", false);
                                    startService(startIntent);
                                }
                            }
                        }
                        break;
                    }
                    // Needs the bound cache service; unlike download and delete, there is no
                    // intent fallback, so nothing happens while it is unbound.
                    case 13: // Cancel download
                    {
                        if (playlist != null && cacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                        break;
                    }
                    case 14: // Play
                    {
                        playTrackAt(position);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    case 15: // Play
                    {
                        playTrackAt(position);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    // Pauses only if the service plays this list and the row is the current track,
                    // so pausing another row does nothing.
                    case 16: // Pause
                    {
                        if (audioService != null && playlist != null)
                        {
                            boolean update = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                            {
                                update = true;
                            }
                            if (update)
                            {
                                // Disable auto start.
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    }
                    // Stops under the same condition as pause: matching list and the current row.
                    case 17: // Stop
                    {
                        if (audioService != null && playlist != null)
                        {
                            boolean update = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                            {
                                update = true;
                            }

                            if (update)
                            {
                                // Disable auto start.
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    }
                    // Restarts the track: the player seeks to 0 when the row is current in the
                    // service's list, and the cache's saved progress for the row's url is reset to
                    // 0 when the cache is bound; the rows redraw if either happened.
                    case 18: // Start from beginning
                    {
                        if (audioService != null && playlist != null)
                        {
                            boolean update = false;
                            boolean needSeek = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                            {
                                needSeek = true;
                                update = true;
                            }

                            if (needSeek)
                            {
                                // Disable auto play and seek to the beginning of the track.
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                            }

                            if (cacheService != null)
                            {
                                update = true;
                                cacheService.setProgress(playlist.getUrl(position), 0);
                            }

                            if (update)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    // Deletes the row's cached file through the bound service, or by starting
                    // AudioCacheService with the DELETE action when unbound.
                    case 19: // Remove from cache
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.deleteCachedFile(audioItem.url);
                                }
                                else
                                {
                                    final Intent startIntent = new Intent(
                                            "com.mivorio.dev710560.app776656.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    startIntent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", audioItem.url);
                                    startService(startIntent);
                                }
                            }
                        }
                        break;
                    }
                    default:
                    {
                        result = super.onContextItemSelected(item);
                        break;
                    }
                }
                break;
            }
        }
        return result;
    }

    /**
     * Connects the list to the recycler: the adapter is created once and later only receives the
     * new playlist. The scroll position saved by savePlaylistState is restored. A pending
     * auto-play starts row 0 only if the service is preparing, or is paused on a different list.
     */
    private void refreshList()
    {
        if (this.recyclerView != null)
        {
            // Set up playlist.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(
                                this,
                                this,
                                this,
                                this.playlist,
                                R.layout.audio_list_row_audio295050));
            }
            else
            {
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    ((PlaylistAdapter) adapter).setPlaylist(playlist);
                }
            }

            // Restore last visible item position.
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                final String LIST_INDEX = "listIndex";
                final int defaultIndex = 0;
                final int index = prefs.getInt(LIST_INDEX, defaultIndex);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingAutoPlay && playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                if ((audioService.isPreparing()) || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Reads the repeat mode from preferences, defaulting to OFF; Enum.valueOf throws on a stored
     * name that is not a constant. When no mode results, it falls back to the activity's list,
     * then the service, then OFF.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as loadRepeatMode, for the shuffle mode under "PLAYLIST_MODE", defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves where the list is scrolled, together with the player state and current track of the
     * activity's list, in the activity-private preferences; with no fully visible row, NO_POSITION
     * is stored as 0.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // Save the last visible item position.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    final String LIST_INDEX = "listIndex";
                    editor.putInt(LIST_INDEX, index);

                    if (playlist != null)
                    {
                        // Save the player state
                        final String PLAYER_STATE = "playerState";
                        editor.putString(PLAYER_STATE, playlist.playerState.name());

                        final String CURRENT_TRACK = "currentTrack";
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service and the activity hold matching playlists, whatever the playback
     * state; callers add isPlaying or getState when they need more.
     */
    private boolean isPlayingThisPlaylist()
    {
        return
            (audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions have no runtime check, so
     * writing is assumed allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (Settings.System.canWrite(this))
            {
                canWrite = true;
            }
            else
            {
                canWrite = false;
            }
        }
        return canWrite;
    }

    /**
     * Reports a phone radio unless the TelephonyManager says PHONE_TYPE_NONE; a missing manager
     * counts as available.
     */
    private boolean isTelephonyAvailable()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephony != null)
        {
            final int phoneType = telephony.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Asks the manager to expand the list from the four resource arrays and save the result to the
     * JSON file. The manager's current playlist is first set to a list built without those arrays,
     * carrying the id, source and saved modes. The refresh animation then runs until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent(
                "com.mivorio.dev710560.app776656.Audio295050.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio295050_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio295050.this);
        expander.id = "Audio295050/playlist_776656_710560_295050";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();

        expander.className = getClass().getName();
        final Playlist expandablePlaylist = expander.build();
        Audio295050_PlaylistManager.setCurrentPlaylist(expandablePlaylist);

        expandIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", R.array.Audio295050_track_files);
        expandIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio295050_track_titles);
        expandIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio295050_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio295050_track_types);
        expandIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295050_playlist.json");
        expandIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Shows the refresh item's action view as a progress sign; before the menu exists, it only
     * sets refreshAnimating so onCreateOptionsMenu can call this again.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.expandActionView();
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    /**
     * Also clears a deferred request, so a menu built later does not start animating.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.collapseActionView();
        }
        refreshAnimating = false;
    }

    /**
     * Updates the controls from player broadcasts, but only while the service holds this
     * activity's list, so playback from another list leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
                if ("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateStr = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; Enum.valueOf throws
                    // otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state)
                    {
                        // A new track is loading: the title, pause button and zeroed position are
                        // shown, and any blinking stops with the label left visible.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        // Playback ended: position and label go to zero, the play button returns,
                        // and the title is cleared unless it already shows the no_track text.
                        case Stopped:
                        {
                            if (seekBar == null)
                            {
                                seekBar = ((SeekBar) Audio295050.this.findViewById(R.id.seekbar));
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // updateSeekBar reads the new duration and restarts the once-a-second
                        // progress updater.
                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }
                        // Blinking the elapsed time marks the paused state.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // Every state change redraws the rows so the current row shows the new state.
                    RecyclerView.Adapter adapter = Audio295050.this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The new position arrives in the intent, defaulting to 0 when missing.
                    if (seekBar != null)
                    {
                        final int DEFAULT_SEEK_POSITION = 0;
                        final int seekPosition =
                                intent.getIntExtra("com.mivorio.dev710560.app776656.extra.SEEK_POSITION", DEFAULT_SEEK_POSITION);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String playingText =
                            intent.getStringExtra("com.mivorio.dev710560.app776656.extra.NOW_PLAYING_TEXT");
                    // An empty text is replaced by the no_track string, so the title never goes
                    // blank from this broadcast.
                    if (playingText == null || playingText.length() == 0)
                    {
                        playingText = getString(R.string.no_track);
                    }
                    // Clear the text while stopped if a track title is shown.
                    else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        playingText = "";
                    }
                    setTrackTitle(playingText);
                }
                else if ("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev710560.app776656.broadcast.ERROR".equals(action))
                {
                    String message = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Brings the seek bar in line with the service. The view is always looked up again. It is
     * enabled only while the service holds this list. When prepared, max, position, total time and
     * title are filled and the progress updater starts if playing. Otherwise it is disabled.
     */
    private void updateSeekBar()
    {
        seekBar = ((SeekBar) Audio295050.this.findViewById(R.id.seekbar));
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is cleared by playTrackAt and onStop, so a fresh title is written
                    // only after those.
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1)
                    {
                        setTotalTime(TimeFormatter.format(dur));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call; only user drags seek, and only while the
                // service still holds this list, though the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // audioService is non-null in this branch, so this cannot fail on a missing
                // service.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Records the text in statusText before touching the view, so it is saved even when the layout
     * has no title view.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) Audio295050.this.findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * A background of -1 means no swatch colour, so the controls bar keeps its colour; the
     * status-bar value is passed on, where -1 again means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int statusBarColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            // Tint the play controls background to match the toolbar.
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(statusBarColor);
    }

    /**
     * Request code 50 comes back from the system write-settings screen opened by
     * requestSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both halves of the pending request must still be set; the storage step then runs
                // the stored ringtone action.
                if (pendingRequestType != -1 && pendingRequestExtra != -1)
                {
                    requestStoragePermission(pendingRequestType, pendingRequestExtra);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestExtra = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reconciles cache entries with the playlist and player off the UI thread, reading the
     * activity's fields directly. Cached flags are kept only when storage is available and the
     * file exists. With the service present, queued entries are downloaded if auto-download is on,
     * stale playing or streaming states become STOPPED, and the current item gets STREAMING,
     * PLAYING or PAUSED. Any change makes onPostExecute redraw the rows.
     */
    final class CacheCheckTask extends AsyncTask<Void, Integer, Boolean>
    {
        Audio295050 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean autoDelete = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Get the current playlist and item to look for mismatched cache items.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, each item is compared with AudioItem.empty(),
                    // so isItem picks out no row as current.
                    AudioItem serviceItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    String url;

                    int index;
                    int numItems = activity.playlist.size();
                    // isCancelled is checked on each pass, so cancelling in onStop stops the loop
                    // at the next item.
                    for (index = 0; index < numItems && !isCancelled(); index++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            url = audioItem.url;
                            boolean isItem = audioItem.isSameAs(serviceItem);

                            if (activity.cacheService.hasItem(url))
                            {
                                final AudioCacheService cacheService = activity.cacheService;
                                CacheItem item = cacheService.getItem(url);

                                // Drop deletable entries unless their cached file is kept.
                                if (item.cached)
                                {
                                    boolean keepEntry = false;
                                    if (autoDelete)
                                    {
                                        // The entry stays cached only for a non-empty url whose
                                        // file exists at the service's path for it.
                                        keepEntry = (activity.cacheService != null && url != null && url.length() > 0 &&
                                                new File(activity.cacheService.getPath(url)).exists());
                                    }
                                    if (!keepEntry)
                                    {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }

                                final CacheItem.CacheState cacheState = item.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // Download queued items.
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive())
                                    {
                                        cacheService.startDownload(audioItem.url, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // Only the playlist's current item can be playing or streaming.
                                    if (!isCurrentPlaylist || !isItem)
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (isCurrentPlaylist && isItem)
                            {
                                // The current item matches the item to check.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the cached-flag check runs; states are left as
                    // they are.
                    String url;

                    int index;
                    int numItems = activity.playlist.size();
                    for (index = 0; index < numItems && !isCancelled(); index++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            url = audioItem.url;

                            // Drop deletable entries unless their cached file is kept.
                            if (activity.cacheService.hasItem(url))
                            {
                                final AudioCacheService cacheService = activity.cacheService;
                                CacheItem item = cacheService.getItem(url);
                                if (item.cached)
                                {
                                    boolean keepEntry = false;
                                    if (autoDelete)
                                    {
                                        keepEntry = (activity.cacheService != null && url != null && url.length() > 0 &&
                                                new File(activity.cacheService.getPath(url)).exists());
                                    }
                                    if (!keepEntry)
                                    {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean cacheChanged)
        {
            // A cancelled pass does not update the list, since the activity may be stopping.
            if (!isCancelled())
            {
                if (cacheChanged)
                {
                    // Update the UI.
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * The scroll position and track are written on every pause, so refreshList can restore them
     * after any restart.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the list position.
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Only expandable lists reload on restart: an EXPANDED status expands again, a SAVED status
     * reloads the file if under a day old, and other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio295050_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Accept a saved playlist up to one day old.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The description's scroll position is taken from
     * the live dialog only while it is showing; otherwise TrackInfoScrollY is omitted and restores
     * as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Request codes 1, 2 and 3 come from requestStoragePermission and carry the ringtone type, and
     * the row position comes from pendingRequestExtra. The pending markers are cleared afterwards
     * in every case, including denial, an empty result after an interrupted prompt, and codes
     * handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestExtra = -1;
    }

    /**
     * Creates the two dialogs this activity uses. Dialog 2 keeps its inflated view in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and both dismissing and
     * cancelling it clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Any
     * other id is left to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this)
                                .a()
                                .a(trackInfoView)
                                .a(new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                                .a(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                                .b();
                break;
            }
            case 3:
            {
                // Show progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Cancel interrupts the running fetch and removes the dialog, so
                                // its listener cannot open dialog 2 later; without a task, cancel
                                // only closes the dialog.
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu. Share is shown as an always-visible action when shareMenuVisible
     * is set, and removed otherwise. The refresh item is kept only when needRefreshAction is set,
     * and a refresh animation requested before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. Refresh saves the scroll state and re-expands the list. Repeat
     * choices need a playlist. Share builds text from the service or the list. Shuffle choices
     * return false so the superclass also sees them. Any item not marked handled is passed up as
     * well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
            {
                // Prefers the service's now-playing text (unless it is empty or no_track) plus a
                // shareable url; if the service is not prepared, the current row's description is
                // used instead. Example: text "Tune" and url U give listening_to("Tune") followed
                // by " U".
                String text = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeItem(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, streamId))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Ticks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedId;
                switch (repeatMode)
                {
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
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fills a dialog just before it appears. For 2, each section (artist, album, year, listener
     * metrics and description) shows its heading, line and text only when its field is non-empty,
     * and a missing title shows track_has_no_title. For 3, it starts the fetch for
     * pendingTrackItem or posts NoTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (this.showingTrackInfo && trackInfoView != null)
            {
                View section;
                View label;
                TextView valueView;

                // Show the title.
                final TextView titleView =
                        trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Show/hide the artist.
                label = trackInfoView.findViewById(R.id.artist_heading);
                section = trackInfoView.findViewById(R.id.artist_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (section != null)
                    {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null)
                    {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (section != null)
                    {
                        section.setVisibility(View.GONE);
                    }
                    if (valueView != null)
                    {
                        valueView.setVisibility(View.GONE);
                    }
                }

                // Show/hide the album.
                label = trackInfoView.findViewById(R.id.album_heading);
                section = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (section != null)
                    {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null)
                    {
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (section != null)
                    {
                        section.setVisibility(View.GONE);
                    }
                    if (valueView != null)
                    {
                        valueView.setVisibility(View.GONE);
                    }
                }

                // Show/hide the year.
                label = trackInfoView.findViewById(R.id.year_heading);
                section = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (section != null)
                    {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null)
                    {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (section != null)
                    {
                        section.setVisibility(View.GONE);
                    }
                    if (valueView != null)
                    {
                        valueView.setVisibility(View.GONE);
                    }
                }

                // Show/hide the shoutcast labels and metrics.
                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                section = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (section != null)
                    {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null)
                    {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (section != null)
                    {
                        section.setVisibility(View.GONE);
                    }
                    if (valueView != null)
                    {
                        valueView.setVisibility(View.GONE);
                    }
                }

                // Show the description
                label = trackInfoView.findViewById(R.id.description_heading);
                section = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (section != null)
                    {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null)
                    {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);

                        final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null)
                        {
                            // Posted so the scroll runs after the new text has been laid out and
                            // has height to scroll over.
                            sv.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (section != null)
                    {
                        section.setVisibility(View.GONE);
                    }
                    if (valueView != null)
                    {
                        valueView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            AudioItem audioItem = pendingTrackItem;
            if (audioItem != null)
            {
                // Live streams fetch status from the stream unless isNewBadHtml says this url
                // matches the last bad page, in which case dialog 2 opens at once with no metrics.
                if (audioItem.source.isLive())
                {
                    if (isNewBadHtml(audioItem.url))
                    {
                        pendingTrackItem = audioItem;
                        MetadataListener listener = new MetadataListener(this, audioItem);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.url});
                    }
                    else
                    {
                        showTrackInfo(audioItem, StreamStatus.empty());
                    }
                }
                else
                {
                    // Files take an asset task for bundled items or a remote task for urls; both
                    // report to TrackInfoListener.
                    pendingTrackItem = audioItem;
                    TrackInfoListener listener = new TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String path = audioItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed, so folder "music" and url
                            // "a.mp3" open the asset "music/a.mp3".
                            if (folder != null && !"".equals(folder))
                            {
                                path = folder + "/" + path;
                            }
                            // AssetManager.openFd throws IOException when the asset is missing or
                            // stored compressed.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                // Posted so it runs after this onPrepareDialog returns and dialog
                                // 3 is showing, then replaces it with dialog 2.
                                handler.post(new TrackInfoFailure(Audio295050.this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.url});
                    }
                }
            }
            else
                if (handler != null)
                {
                    handler.post(new NoTrackItem(this));
                }
        }
    }

    /**
     * Undoes what onStart set up. An expandable list is saved unless the manager is already saving
     * or expanding. The cache pass is cancelled, the player unbound and all three receivers
     * unregistered, and the cached views dropped. The time label is left visible and the refresh
     * animation stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio295050_PlaylistManager.isSavingOrExpanding(this))
        {
            // Save the playlist.
            savePlaylist();
        }

        if (cacheCheckTask != null)
        {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        if (blinker != null) blinker.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        stopRefreshAnimation();
    }

    /**
     * The manager is handed this list as its current playlist before the SAVE intent starts, so
     * the service writes this object to "Audio295050_playlist.json".
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent(
                "com.mivorio.dev710560.app776656.Audio295050.PlaylistManager.action.SAVE",
                null,
                Audio295050.this,
                Audio295050_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295050_playlist.json");
        Audio295050_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Binds the player unless bound or binding, registers the player, ringtone and playlist
     * receivers if not yet registered, and refreshes the seek bar. Before the connection arrives
     * audioService may be null, and onServiceConnected then refreshes it again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and a player type
            // of 0 travel with the binding intent.
            Intent bindIntent = new Intent("com.mivorio.dev710560.app776656.audio.action.START", null, Audio295050.this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app776656.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app776656.Audio295050.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app776656.Audio295050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app776656.Audio295050.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app776656.Audio295050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app776656.Audio295050.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // An unfinished fetch is cancelled so its listener does not touch a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles the control buttons. Play hands this list to the service and plays its current
     * index, or 0 without a list. Prev and next go through the service only while it holds this
     * list, and otherwise just move this list's position and redraw. Shuffle toggles, and repeat
     * cycles through its three modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Start playing.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The saved preference, not the list field, decides which way the toggle goes.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode)
                {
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

}
