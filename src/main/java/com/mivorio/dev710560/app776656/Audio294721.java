/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through the bound AudioService. The playlist is built at once from
 * resource arrays, or, when expandable, is loaded, expanded and saved by
 * Audio294721_PlaylistManager, whose broadcasts replace the playlist field and push it to the
 * service. onStart binds the player, registers three receivers and refreshes the seek bar, and
 * onStop undoes all of that and saves the playlist. Per-track context menus lead through
 * write-settings and storage permission prompts to SetRingtoneService, or to sharing, caching and
 * a track-info dialog filled by background tasks.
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
import android.widget.AdapterView;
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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener for PlaylistAdapter rows. refreshPlaylistView passes this activity to the adapter three
 * times for those roles.
 */
public class Audio294721 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
    // Request codes
    private static final int NO_PERMISSION_REQUEST = -1;
    /**
     * Request code for the system write-settings screen. onActivityResult acts only on this code,
     * and only then moves on to the storage permission step.
     */
    private static final int GO_TO_WRITE_SETTINGS_REQUEST_CODE = 50;

    private boolean retainingInstance;
	private static boolean sFirstRun = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Decides whether the options menu keeps the refresh item. It is true only for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefresh;
    /**
     * True when Playlist.isExpandable reports that the track resources must be expanded by the
     * manager service. It gates loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Records a refresh spinner that was asked for before the menu item existed, so
     * onCreateOptionsMenu can replay it through showRefreshing.
     */
    private boolean progressPending;
	/**
	 * When true, the next service connection or playlist view refresh starts track 0. onCreate
	 * clears it, and each of those two places clears it after acting on it.
	 */
	private boolean resumePending;
    /**
     * The refresh action item whose action view is expanded to show progress. It is null when the
     * menu has no refresh item or has not been built yet.
     */
    private MenuItem refreshMenuItem;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Last text given to setStatusText. It is saved across recreation and compared with the
     * no-track string when playback stops.
     */
    private String statusText;

	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Passed to AppInfo.getAppName when a share message falls back to the app name. It stays -1 in
     * this class.
     */
    int defaultAudioId = -1;

    /**
     * The playlist this screen shows. It is replaced wholesale when the manager broadcasts a
     * loaded or expanded playlist, and after a service connection it may be the very object the
     * service holds.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle cacheState;

    // Pending ringtone request: permission request code and track index.
    private int permissionRequestCode = NO_PERMISSION_REQUEST;
    /**
     * Track index waiting for the permission flow to finish. It is reset to INVALID_POSITION
     * together with permissionRequestCode whenever the flow completes, is refused or is cancelled.
     */
    private int pendingTrackIndex = AdapterView.INVALID_POSITION;

    /**
     * The trackInfo fields feed the track info dialog. onPrepareDialog hides each row whose value
     * is null or empty, and all of them are kept in the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog. It is reapplied after layout and reset to 0 each
     * time new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * Declared volatile. The metadata fetch error callback writes it and isNewStatus reads it, so
     * a URL that last failed with code -3 or -1 is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched. It is set before the loading dialog is shown, read by
     * onPrepareDialog, cleared when results arrive or the dialog is cancelled, and parcelled
     * across recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running info task, whether metadata, asset or remote. It is cancelled when the loading
     * dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * True while the info dialog is open. Both of its dismiss paths clear it, and it is saved so
     * onCreate can pass a zero max age to the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Inflated again each time the track info dialog is created. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast = null;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Set while a bind is outstanding so that onStart does not bind twice. onStop clears it once
     * the player has been unbound.
     */
    private boolean serviceBinding = false;

    // Functions for changing toolbar colors
    private int toolbarColor;
    /**
     * Tint for active controls. applyToolbarColors overwrites it with the toolbar theme's primary
     * color when that theme resolves, or with the swatch text color from onToolbarSwatchReady.
     */
    private int activeColor = -536870913;
	/**
	 * Tint for inactive indicators. applyToolbarColors first sets it equal to activeColor, then to
	 * the theme's secondary color when a toolbar theme resolves.
	 */
	private int inactiveColor = -536870913;

    /**
     * Display rotation read in onCreate; it stays -1 if no display is returned.
     */
    private int rotation = -1;
    
    /**
     * Set by the player connection. It is not cleared on disconnect or unbind, only in onDestroy.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Reconciles this screen with the service on each connection. If the service already holds an
     * equal, non-empty playlist, the screen adopts the service's object so both share one current
     * index. If the service has no playlist or an empty one, it receives this screen's playlist.
     * Both paths turn autoplay off, so connecting does not start playback by itself.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // updateSeekBar enables the bar only if the service holds this screen's playlist, and
            // starts the progress loop if it is playing.
            updateSeekBar();
            // Restarts the blinking time display when the service was left paused.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // isSameAs compares content. Taking the service's object keeps later changes,
                    // such as the current index, in one shared place.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks yet, so it gets this screen's playlist without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
				// A pending resume starts track 0 once a service is available.
				if (resumePending) {
					seekToPosition(0);
					resumePending = false;
				}
            }
            // The indicators are redrawn from the stored preferences on each connection.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Asks the cache service to load its state from the named file as soon as it connects.
            cacheService.requestLoad("Audio294721_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheState = null;
        }
    };

    /**
     * Gates for the context-menu entries. Each entry is added in onCreateTrackContextMenu, and
     * each selection is acted on in onContextItemSelected, only while its flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so a null field means the receiver is not registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cancelled and nulled in onStop.
     */
    private CacheStatusTask cacheTask;
    /**
     * The visibility the blinker applies on its next tick. It is toggled on every tick, so the
     * time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted from task callbacks
     * update dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Blinks the current time while playback is paused.
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTime or another lookup has found the time view.
            if (currentTimeView != null) {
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
     * Polls the service once a second while it plays and re-posts itself on the seek bar. Once the
     * service stops playing it is not re-posted, and updateSeekBar starts it again. A position of
     * -1 shows 0:00 in the text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // onStop nulls seekBar, so the next tick after that finds it null and the
                        // loop ends.
                        seekBar.postDelayed(Audio294721.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
	protected boolean isParentReachable() {
		// Checks parent reachability with the shared static checker and the key material.
		return parentChecker.isReachable(this, "material");
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio294721_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set activity title
        setToolbarTitle(R.string.Audio294721_activity_title);

		// Music controls
		ViewStub controlsStub = findViewById(R.id.music_controls);
		// The controls stub is inflated once. Its inflated id is set to INVALID_POSITION, which
		// equals View.NO_ID (-1), so the inflated layout keeps the id from its own layout file.
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(AdapterView.INVALID_POSITION);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

        // Buttons are cached in fields. updatePlayPauseButtons repeats the same lookup if these
        // are still null.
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

        // Tapping an indicator cycles its mode in onClick.
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the dialog and refresh state written by onSaveInstanceState. The keys must
        // match those in that method, including LastBad7Html.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Also writes the restored text into the title view.
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
		// Cleared on every creation, so no automatic start of track 0 follows a restore.
		resumePending = false;

        // When the manager is not already loading, the playlist source is decided here. Otherwise
        // this screen waits for the manager's broadcast and only restores its flags.
        if (!Audio294721_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio294721_track_types, R.array.Audio294721_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Don't check for a new playlist while a track info dialog is showing.
                long maxAge = showingTrackInfo || pendingTrack != null ? 0L : 86400000L;
                // maxAge is 0 while an info dialog is open or pending and 86400000 ms (24 hours)
                // otherwise. It is passed to the manager as MAX_AGE_MILLISECS.
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with modes taken from preferences, and is shown at once without the manager
                // service.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.id = "Audio294721/playlist_776656_710560_294721";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.withResources(this, R.array.Audio294721_track_files,
                        R.array.Audio294721_track_titles,
                        R.array.Audio294721_track_descriptions,
                        R.array.Audio294721_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start during loading the flags are computed from resources. After
            // recreation the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio294721_track_types,
                        R.array.Audio294721_track_files);
                needRefresh= playlistExpandable;
            }
            // Shows the spinner now, or records it in progressPending if the menu has not been
            // built yet.
            if (Audio294721_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }
        // Volume is on music channel, not ringtone
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ads
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adLayout);
        // getDefaultDisplay is checked for null before its rotation is read.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
    		rotation = display.getRotation();
        }

        // Initial toolbar color
        applyToolbarColors(-1);
    }

    /**
     * Asks the manager service to load the playlist from Audio294721_playlist.json, with maxAge
     * given in milliseconds. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio294721.PlaylistManager.action.LOAD", null,
                this, Audio294721_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME",
                "Audio294721_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Asks for the storage permission needed to set the track at itemId as a ringtone,
    // showing an explanation first if needed.
    // If permission is already granted, it goes directly to setRingtone.
    private void requestStoragePermission(int message, int itemId) {
        // The code and index are stored before any dialog is shown, so the dialog listeners and
        // onRequestPermissionsResult can read them later.
        permissionRequestCode = message;
        pendingTrackIndex = itemId;
        // The permission is checked on every call. When it is already granted, the ringtone is set
        // at once without any prompt.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = NO_PERMISSION_REQUEST;
                                        pendingTrackIndex = AdapterView.INVALID_POSITION;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored field, which equals message here because
                                        // this method has just set it.
                                        ActivityCompat.requestPermissions(Audio294721.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = NO_PERMISSION_REQUEST;
                                        pendingTrackIndex = AdapterView.INVALID_POSITION;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = NO_PERMISSION_REQUEST;
                                pendingTrackIndex = AdapterView.INVALID_POSITION;
                            }
                        }
                    );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        message);
                // onRequestPermissionResult will be called when the user accepts or rejects:
            }
        } else {
            // Permission is already granted, so go directly to setRingtone.
            switch (message) {
                // Message values map to ringtone types: 1 to ringtone, 2 to notification and 3 to
                // alarm. Any other value sets nothing but still clears the pending request.
                case 1:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request has finished here, so the pending state is reset.
            permissionRequestCode = NO_PERMISSION_REQUEST;
            pendingTrackIndex = AdapterView.INVALID_POSITION;
        }
    }

    // Asks the user to allow modifying system settings before setting a ringtone.
    private void requestWriteSettingsPermission(int message, int itemId) {
        // Stores the request and explains why system settings access is needed. The positive
        // button opens the settings screen for this package, and every other outcome drops the
        // pending request.
        permissionRequestCode = message;
        pendingTrackIndex = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = NO_PERMISSION_REQUEST;
                                pendingTrackIndex = AdapterView.INVALID_POSITION;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // onActivityResult later checks canWriteSettings again rather than
                                // relying on the result code.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app776656"));
                                startActivityForResult(intent, GO_TO_WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            default:
                                permissionRequestCode = NO_PERMISSION_REQUEST;
                                pendingTrackIndex = AdapterView.INVALID_POSITION;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = NO_PERMISSION_REQUEST;
                        pendingTrackIndex = AdapterView.INVALID_POSITION;
                    }
                });
    }

    /**
     * Callers pass one click listener that switches on the button id, and one cancel listener.
     * Both callers reset the pending ringtone request on anything but BUTTON_POSITIVE.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
    }

    /**
     * Below API 23 the write-settings permission is not a runtime grant, so it counts as held.
     * From API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device counts as having telephony when no TelephonyManager is returned or when its phone
     * type is not PHONE_TYPE_NONE. For example, type NONE gives false and a null manager gives
     * true.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen continues to the storage permission step with the
        // stored code and index. If writing is still not allowed, the request is abandoned.
        if (requestCode == GO_TO_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != NO_PERMISSION_REQUEST && pendingTrackIndex != AdapterView.INVALID_POSITION) {
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = NO_PERMISSION_REQUEST;
                pendingTrackIndex = AdapterView.INVALID_POSITION;
            }
        }
        // The base class receives every result, including the write-settings one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refreshes an expandable playlist from whatever status the manager reports when the
        // activity comes back from stopped. EXPANDED triggers a new expansion, SAVED triggers a
        // load with a 24-hour max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio294721_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on each start, so a change made on another screen applies here.
        streamMode = PodcastPreferences.getPlayerType(this);
        // onStart runs on every return to the foreground, so the service is bound only when it is
        // neither bound nor already binding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev710560.app776656.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. The connection callback then
            // reconciles the playlists.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Set up a broadcast receiver to handle changes in playback state.
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED");
            iFilter.addAction("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev710560.app776656.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, iFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // Set up a broadcast receiver to handle setting ringtones.
            IntentFilter rFilter = new IntentFilter("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET");
            rFilter.addAction("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR");
            rFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, rFilter);
            }
        }
        if (playlistReceiver == null) {
            // Set up a broadcast receiver to handle status changes
            // during playlist setup.
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev710560.app776656.Audio294721.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.mivorio.dev710560.app776656.Audio294721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.mivorio.dev710560.app776656.Audio294721.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.mivorio.dev710560.app776656.Audio294721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.mivorio.dev710560.app776656.Audio294721.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, iFilter);
            }
        }
        // updateSeekBar disables the bar unless audioService is set and holds this playlist.
        // audioService may still refer to the object from an earlier connection at this point.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // When paused, record the list position and selected track.
    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position, player state and current index in the activity's private
        // preferences.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skips saving while the manager reports that a save is already running.
        if (playlistExpandable && !Audio294721_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            // cancel(true) lets the cache task stop its loop early, and the field is dropped so a
            // finished task is not reused.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            // Pairs with the bind in onStart. The audioService reference is kept until onDestroy.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Nulling titleView and seekBar makes the next setStatusText and updateSeekBar look the
        // views up again, and ends the progress loop.
        titleView = null;
        seekBar = null;
        // Stops the blinker and leaves the time visible, so it does not stay hidden after the
        // screen returns.
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Collapses any refresh spinner and clears progressPending.
        hideRefreshing();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The info task is cancelled so its callbacks do not show dialogs on a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Runs each time a managed dialog is shown. For the track info dialog it copies the trackInfo
     * fields into the inflated view. For the loading dialog it starts the fetch for pendingTrack:
     * a metadata fetch for live sources, tag reading from the asset for assets, and remote tag
     * reading for everything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // Each of the five sections follows one rule. A non-empty value shows the heading,
                // the divider line and the text, while a null or empty value hides all three. Only
                // the title falls back to a text, the no-title string.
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
                            // The scroll restore is posted so it runs after the new text has been
                            // laid out.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                break;
            case DIALOG_LOADING_MESSAGE_ID:
                // A final local copy, so the callbacks below still see this track after
                // pendingTrack is cleared.
                final AudioItem trackInfoItem = pendingTrack;
                if (trackInfoItem != null) {
                    if (trackInfoItem.source.isLive()) {
                        // A null URL, or one equal to the last bad response, skips the fetch and
                        // shows the dialog with an empty status.
                        if (isNewStatus(trackInfoItem.url)) {
                            pendingTrack = trackInfoItem;
                            MetadataFetchTask.LoadListener metadataFetchListener = new MetadataFetchTask.LoadListener() {
                                @Override
                                public void onLoaded(StreamStatus info) {
                                    showTrackInfo(trackInfoItem, info);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Codes -3 and -1 mark the uri as the last bad response.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataFetchListener);
                            infoTask = metadataFetchTask;
                            // The result arrives in onLoaded, which hands it to showTrackInfo.
                            metadataFetchTask.execute(new String[]{
                                    trackInfoItem.url});
                        } else {
                            showTrackInfo(trackInfoItem, StreamStatus.empty());
                        }
                    } else {
                        pendingTrack = trackInfoItem;
                        TrackInfoListener remoteListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A null result (tags not read) leaves every tag empty.
                                final String title = info != null ? info.title : "";
                                // A null info object leaves album, artist and year empty, as the
                                // title above.
                                final String album = info != null ? info.album : "";
                                final String artist = info != null ? info.artist : "";
                                final String year = info != null ? info.year : "";
                                // Cleared before the post, so a new request can start while the
                                // dialog is still being built.
                                infoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    // Dialog changes are posted to the handler created on the main
                                    // thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_LOADING_MESSAGE_ID);
                                            // A missing or empty tag title falls back to the
                                            // playlist title. For example, a tag title of "" with
                                            // item title Intro shows Intro.
                                            trackInfoTitle = title != null && title.length() > 0
                                                    ? title : trackInfoItem.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            // Stream status applies only to live sources, so it is
                                            // blanked for files.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = trackInfoItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO_ID);
                                        }
                                    });
                                }
                            }
                        };
						// Assets are opened under the playlist folder when one is set. For
						// example, folder tracks and url a.mp3 open tracks/a.mp3. Otherwise the
						// url itself is the asset path.
						if (trackInfoItem.isAsset())  {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(remoteListener);
                            infoTask = assetInfoTask;
                            try {
                                String from = trackInfoItem.url;
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    from = folderName + "/" + from;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(from);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(trackInfoItem, StreamStatus.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Reads tags from the item URL in the background, and reports back
                            // through remoteListener.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(remoteListener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{trackInfoItem.url});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_LOADING_MESSAGE_ID);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission, and a grant sets the ringtone for
     * pendingTrackIndex. An empty result array counts as a denial. Any other code goes to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared for every code, including those handled by the base class.
        permissionRequestCode = NO_PERMISSION_REQUEST;
        pendingTrackIndex = AdapterView.INVALID_POSITION;
    }

    /**
     * The menu item id carries the track index and the group id carries the action, as built by
     * onCreateTrackContextMenu. An item id of INVALID_POSITION is not a track action and goes to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem indexedItem;
        int trackIndex = item.getItemId();
        if (trackIndex == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                // Groups 1 to 3 start the permission chain: write-settings first if it is missing,
                // then storage, then setRingtone. The group value is reused as the permission
                // request code.
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // Shares a text/plain ACTION_SEND message built by describeTrack. An error
                    // toast is shown instead when there is no playlist or no item at the index.
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            indexedItem = playlist.getItem(trackIndex);
                            if (indexedItem != null) {
                                String message = describeTrack(indexedItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, defaultAudioId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Downloads a downloadable, non-live track. It goes directly through the bound
                // cache service when connected, or otherwise by starting AudioCacheService with a
                // DOWNLOAD intent. Group 11 passes true for the last argument and for AUTOPLAY,
                // and group 12 passes false.
                case 11:
                    if (playlist != null) {
                        indexedItem = playlist.getItem(trackIndex);
                        if (indexedItem != null && indexedItem.isDownloadable() && ! indexedItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload(indexedItem.url, false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", indexedItem.url);
                                serviceIntent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        indexedItem = playlist.getItem(trackIndex);
                        if (indexedItem != null && indexedItem.isDownloadable() && ! indexedItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload(indexedItem.url, false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", indexedItem.url);
                                serviceIntent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service, and there is no fallback intent for
                    // it.
                    if (playlist != null && cacheService != null) {
                        indexedItem = playlist.getItem(trackIndex);
                        if (indexedItem != null) {
                            cacheService.cancelDownload(indexedItem.url);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both start playback of the chosen track.
                    seekToPosition(trackIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    seekToPosition(trackIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // track is the current one. The command is sent as a start intent carrying the
                    // service's own action string.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Rewinds the track to zero. If the track is playing now, the service seeks to
                    // 0, and the cached progress for its URL is zeroed when a cache service is
                    // bound. The list is redrawn only when something was reset.
                    if (audioService != null && playlist != null) {
                        boolean done = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                            }
                            done = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                            done = true;
                        }
                        if (done) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file through the bound service, or otherwise with a
                    // DELETE intent to AudioCacheService.
                    if (playlist != null) {
                        indexedItem = playlist.getItem(trackIndex);
                        if (indexedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(indexedItem.url);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", indexedItem.url);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 6:
                    // Stores the track and shows the loading dialog. onPrepareDialog then starts
                    // the fetch for it.
                    if (playlist != null) {
                        indexedItem = playlist.getItem(trackIndex);
                        if (indexedItem != null) {
                            indexedItem.source.isLive();
							pendingTrack = indexedItem;
							showDialog(DIALOG_LOADING_MESSAGE_ID);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group counts as handled, even when its flag or its state led it to do
            // nothing.
            return true;
        }
    }

    // Builds the context menu for the track at trackIndex; invoked from the adapter
    // for the recycler view.
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Builds entries only for a valid index. Each entry's group id names the action and its
        // item id is the track index, which onContextItemSelected reads back. The info entry is
        // added only when the item exists, and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem indexedItem = playlist.getItem(trackIndex);
            if (indexedItem != null) {
                menu.setHeaderTitle(indexedItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Called when an options menu item is selected.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true so the base class does not act on them as well.
        boolean handled = false;
        String message;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position before the manager rebuilds the playlist, so
                // refreshPlaylistView can scroll back to it.
                savePreferences();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Music options
            case R.id.share:
                Intent intent = null;
                message = "";
                // Uses the service's now-playing text and shareable URL when the service is
                // prepared. For example, title Song with a shareable url U gives
                // listening_to(Song) followed by a space and U. Otherwise the playlist's current
                // item is described.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                } else if (playlist != null) {
                    int selectedIndex = playlist.getCurrentIndex();
                    if (selectedIndex != -1) {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        message = describeTrack(selectedItem);
                    }
                }
                // An empty message falls back to listening_to with the app name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAudioId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists.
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
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
		}
        return handled ? true : super.onOptionsItemSelected(item);
    }

    // Called when one of the music control buttons is pressed.
    @Override
    public void onClick(View view) {
        // Play hands the whole playlist to the service and starts at the playlist's current index,
        // or 0 without a playlist. Prev and next go to the service only when it holds this
        // playlist. Otherwise they only move the list's current index and redraw the rows.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        int initialIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", initialIndex);
                        intent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null,
                                this, audioService.getClass()));
                    } else {
                        // The service is not playing this playlist, so just update the list.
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
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass()));
                    } else {
                        // The service is not playing this playlist, so just update the list.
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
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    String message;
                    // Toggles between SEQUENTIAL and SHUFFLE, announcing the new state in a toast.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        message = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                    } else {
                        message = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                    }
                    break;
                case R.id.indicator_repeat:
                    String repeatMessage;
                     // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new
                     // mode.
                     switch (getRepeatMode()) {
                        case OFF:
                            repeatMessage = getString(R.string.repeating_current_song);
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatMessage);
                            break;
                        case ONE_TRACK:
                            repeatMessage = getString(R.string.repeating_all_songs);
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatMessage);
                            break;
                        case ALL_TRACKS:
                            repeatMessage = getString(R.string.repeat_is_off);
                            setRepeatMode(Playlist.RepeatMode.OFF, repeatMessage);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is shown, checks the submenu items that match the stored shuffle and
        // repeat modes. Any shuffle mode other than SEQUENTIAL checks shuffle on.
        MenuItem shuffleOption = menu.findItem(R.id.shuffle_mode);
        if (shuffleOption != null) {
            SubMenu subMenu = shuffleOption.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem currentOption = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    currentOption = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    currentOption = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (currentOption != null) {
                    currentOption.setChecked(true);
                }
            }
        }
        // The same variable is reused for the repeat submenu. An unknown repeat mode checks the
        // off item.
        shuffleOption = menu.findItem(R.id.repeat_mode);
        if (shuffleOption != null) {
            SubMenu subMenu = shuffleOption.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                MenuItem currentOption = null;
                switch (currentRepeatMode) {
                    case OFF:
                        currentOption = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        currentOption = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        currentOption = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        currentOption = subMenu.findItem(R.id.repeat_mode_off);
                }
                if (currentOption != null) {
                    currentOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When visible, share is forced into the action bar with its icon. Otherwise it is removed
		// from the menu.
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				int flags = MenuItem.SHOW_AS_ACTION_ALWAYS;
				item.setShowAsAction(flags);
				if (item != null) {
					item.setShowAsAction(flags);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
        // The refresh item exists only while needRefresh is true. A spinner requested before the
        // menu existed is replayed now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                // A new view replaces trackInfoView each time the dialog is created, so
                // onPrepareDialog fills the current one.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this)
                .a()
                .a(trackInfoView)
                .a(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both the button and cancel clear the flag, so onSaveInstanceState
                        // records the dialog as closed.
                        showingTrackInfo = false;
                    }
                })
                .a(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.b();
                break;
            case DIALOG_LOADING_MESSAGE_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch task and discards the dialog.
                // If no task is set, nothing is reset.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_LOADING_MESSAGE_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The playlist is handed to the manager through a static setter before the SAVE intent starts,
     * so the service finds the current object when it runs.
     */
    private void savePlaylist() {
        // Store the playlist.
        Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio294721.PlaylistManager.action.SAVE", null,
                this, Audio294721_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME",
                "Audio294721_playlist.json");
        Audio294721_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts an expansion of the four resource arrays, with a save afterwards. The manager is
     * seeded with a playlist built without those arrays that carries this screen's id, modes and
     * class name. The result returns as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Context appContext = getApplicationContext();
        Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio294721.PlaylistManager.action.EXPAND", null,
                appContext, Audio294721_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.id = "Audio294721/playlist_776656_710560_294721";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        Audio294721_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio294721_track_files);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio294721_track_titles);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio294721_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio294721_track_types);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME",
                "Audio294721_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshing();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the position savePreferences stored, or 0 if none is stored.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio294721));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scroll to the saved list position.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listPosition = preferences.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listPosition);
                }
            }
			// A pending resume is resolved once and then cleared.
			if (resumePending && playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				// Starts track 0 when the service is stopped, or when it is paused on a different
				// playlist. A service paused on this playlist is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && ! isPlaying)) {
					seekToPosition(0);
				}
				resumePending = false;
			}
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // Stored only when set; on restore a missing entry reads as null.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View view;
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // key is not written, and restoring defaults it to 0.
        if (showingTrackInfo && trackInfoView != null && (view = trackInfoView.findViewById(R.id.scrollview)) != null) {
            trackInfoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Saves the first fully visible row, storing 0 when no row is fully visible
     * (INVALID_POSITION). It also saves the playlist's player state name and current index. commit
     * writes synchronously.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == AdapterView.INVALID_POSITION) {
                listPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listPosition);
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the share text from the title, then the non-empty artist, album and year in
     * parentheses, then a shareable URL. For example, title Song, artist A, year 1999 and
     * shareable url U give listening_to("Song (A, 1999) U"). Without a title the bare URL is used,
     * and with neither the text is empty.
     */
    private String describeTrack(AudioItem audioItem) {
        String selectedTitle = "";
        if (audioItem != null) {
            String mainTitle = audioItem.title;
            if (mainTitle == null || mainTitle.length() <= 0) {
                if (audioItem.url != null && audioItem.url.length() > 0) {
                    selectedTitle = audioItem.url;
                }
            } else {
                selectedTitle += mainTitle;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    selectedTitle += " (";
                    if (hasArtist) {
                        selectedTitle += artist;
                        if (hasAlbum) {
                            selectedTitle += ", " + album;
                        }
                        if (hasYear) {
                            selectedTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        selectedTitle += album;
                        if (hasYear) {
                            selectedTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        selectedTitle += year;
                    }
                    selectedTitle += ")";
                }
                // The URL is appended only when the item reports it as shareable.
                if (audioItem.hasShareableUri()) {
                    if (selectedTitle.length() > 0) {
                        selectedTitle += " ";
                    }
                    selectedTitle += audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, selectedTitle);
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes, such as INVALID_POSITION, are ignored.
        if (trackIndex >= 0) {
            seekToPosition(trackIndex);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Starts playing the track at trackIndex.
    private void seekToPosition(int trackIndex) {
        // Update current track.
        if (playlist != null) {
            // The playlist index moves even when playback cannot start, for example when there is
            // no service or no adapter item.
            playlist.setCurrentIndex(trackIndex);
        }
        // Find this item.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = adapter.getItem(trackIndex);
        }
        // Needs both an adapter item and a service. Autoplay is off and startIndex is 0, so the
        // TRACK_INDEX extra alone chooses the track.
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // Play this stream.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Update player UI.
            titleView = null;
            // When not yet bound, binds with the same intent so the connection callback updates
            // the UI; otherwise updates now. titleView was nulled, so updateSeekBar rewrites the
            // title from the service.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // Checks whether the status differs from the last bad response.
    private boolean isNewStatus(String newStatus) {
        // Returns false for null and for the URL last recorded as bad. For example, with
        // lastBadHtml U, U gives false and V gives true.
        return newStatus != null && ! newStatus.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once, then on the main handler replaces the loading dialog with
     * the info dialog. With a real status, the song title goes under the item title after a blank
     * line, and the status block lists online state, listeners, peak, maximum and bitrate. With an
     * empty status only the item title and description appear.
     */
    void showTrackInfo(final AudioItem forItem, final StreamStatus info) {
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING_MESSAGE_ID);
                    // Compares by identity with StreamStatus.empty(), so only an object identical
                    // to that result takes the empty branch.
                    if (info != null && info != StreamStatus.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = forItem.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = forItem.title;
                        }
                        trackInfoShoutcast = (info.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = forItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = forItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewStatus(forItem.url);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active. Every other mode restores the
     * shuffle icon and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain repeat icon, both
     * tinted active. OFF and any other value use the plain icon tinted inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView playlistIndicator = findViewById(R.id.indicator_repeat);
        if (playlistIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    playlistIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    playlistIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    playlistIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    playlistIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    playlistIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    playlistIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    playlistIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    playlistIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    playlistIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored preference wins, with OFF when nothing is stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The fallback through
     * playlist, service and OFF runs only when settings is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            result = Playlist.RepeatMode.valueOf(settings.getString(REPEAT, Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default, under the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            result = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Turning shuffle on reshuffles this screen's playlist, and also the service's playlist unless
     * it already has the same order. Turning it off only changes the mode field and leaves the
     * current order. The mode is then saved under PLAYLIST_MODE and announced when message is
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode newValue, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newValue;
            if (newValue == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newValue;
            if (newValue == Playlist.ShuffleMode.SHUFFLE) {
                // When both lists already share one order, for example the same object after
                // adoption, the single shuffle above is enough.
                if (playlist == null || ! servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newValue);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, newValue.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat goes through the service's setter as well as the playlist field, and is then saved
     * under REPEAT.
     */
    private void setRepeatMode(Playlist.RepeatMode newValue, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newValue);
        }
        if (playlist != null) {
            playlist.repeatMode = newValue;
        }
        updateRepeatIndicator(newValue);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT, newValue.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so quick successive changes replace its text.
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
     * True when the service holds a playlist equal to this one, whatever its playback state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    // Hands the service the given playlist, keeping the current track if the service already plays it.
    private void syncServicePlaylist(Playlist targetPlaylist) {
        // When the service holds a different but equal playlist, sets the target's current index
        // to the service's current track. It uses the service playlist's own index if that still
        // points at the track, else looks the track up by item and then by URL. An invalid result
        // leaves the target index unchanged. The target then takes the service's player state and
        // is handed to the service.
        if (audioService != null && targetPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (servicePlaylist != targetPlaylist) {
                    if (! servicePlaylist.isSameAs(targetPlaylist)) {
                        // Playlists with different content: the service keeps its own and nothing
                        // is handed over.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || ! AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = targetPlaylist.indexOf(track);
                            if (index == -1) {
                                index = targetPlaylist.indexOfUri(track.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (targetPlaylist.isValidIndex(index)) {
                        targetPlaylist.setCurrentIndex(index);
                    }
                }
                targetPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist; the target is then handed over
            // without changes.
            audioService.setPlaylist(targetPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A color of -1 means the toolbar theme's primary color, and any other value is used directly.
     * The inactive tint is the theme's secondary color derived from the active one, or the active
     * color when no theme resolves. Play, pause, prev, next, title and both times get the active
     * color, while shuffle and repeat get the inactive one.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
        }
		else {
			this.activeColor = color;
		}
        this.inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        playView = (ImageView)findViewById(R.id.pause);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }
        titleTextView = (TextView)findViewById(R.id.time_current);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }
        playView = (ImageView)findViewById(R.id.prev);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        playView = (ImageView)findViewById(R.id.next);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        playView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (playView != null) {
            playView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        playView = (ImageView)findViewById(R.id.indicator_repeat);
        if (playView != null) {
            playView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        titleTextView = (TextView)findViewById(R.id.time_total);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }
    }

	// Toolbar functions
	@Override
	protected void onToolbarSwatchReady(int rgbColor, int textColor) {
		// -1 means no swatch color, so the controls background is left alone. The text color is
		// passed on, where -1 again selects theme colors.
		if (rgbColor != -1) {
			toolbarColor = rgbColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor); 
	}

    // Monitors the player to update progress bar and track title.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service holds this screen's playlist, so
            // another screen's playback does not move these controls.
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackState = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                    // valueOf needs a non-null state name that matches a PlaybackState constant;
                    // otherwise it throws.
                    switch (AudioService.PlaybackState.valueOf(playbackState)) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Preparing shows the now-playing text and resets the bar and time to zero
                        // before playback begins.
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        case Stopped:
                            // seekBar may be null after onStop, so it is looked up again here.
                            if (seekBar == null) {
                                seekBar = (SeekBar) Audio294721.this
                                    .findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stop clears the status unless it already shows the no-track text.
                            if (statusText != null
                                    && !statusText
                                            .equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Change item highlight.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					// Redraws every row so the highlighted track follows the new state.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
                } else if ("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are shown only while the seek bar is known.
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.mivorio.dev710560.app776656.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent
                            .getStringExtra("com.mivorio.dev710560.app776656.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string. Non-empty text is blanked while the
                    // service is stopped and the current status is not the no-track text.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText
                                        .equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setStatusText(nowPlaying);
                } else if ("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do here.
                } else if ("com.mivorio.dev710560.app776656.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent
                            .getStringExtra("com.mivorio.dev710560.app776656.extra.ERROR_MESSAGE");
                    // An error with no message leaves the status text unchanged.
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks up to date.
    final class CacheStatusTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads from its background thread.
         */
        Audio294721 activity;

        /**
         * Walks every track and returns whether anything changed. It drops the cached mark when
         * storage is unavailable or the cached file is missing, and resets PLAYING or STREAMING
         * entries that are not the service's current track to STOPPED. It starts queued downloads
         * when auto-download is on, and marks the current track STREAMING, PLAYING or PAUSED.
         * Without a service only the cached marks are checked.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameTrackList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The service's current item is the reference track only when the service
                    // holds this playlist; otherwise AudioItem.empty() is used.
                    AudioItem track = sameTrackList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop ends early once the task is cancelled.
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.url;
                            boolean current = trackItem.isSameAs(track);
							if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached && (! cacheEnabled || activity.cacheService == null || uri == null
                                        || uri.length() <= 0
                                        || ! new File(activity.cacheService.getPath(uri)).exists())) {
                                    activity.cacheService.setCached(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry with auto-download on starts downloading if it is
                                // downloadable and not live. Any other entry only has a stale
                                // PLAYING or STREAMING state reset.
                                if (! autoDownload || cacheState != CacheItem.CacheState.QUEUED) {
                                    if ((cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) && (! sameTrackList || ! current)) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                } else if (trackItem.isDownloadable() && ! trackItem.source.isLive()) {
                                    activity.cacheService.startDownload(trackItem.url, false, false);
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (sameTrackList && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only cached files that have disappeared are unmarked.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.url;
							if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached && (! cacheEnabled || activity.cacheService == null || uri == null
										|| uri.length() <= 0
                                        || ! new File(activity.cacheService.getPath(uri)).exists())) {
                                    activity.cacheService.setCached(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return new Boolean(changed);
        }

        // Update the playlist view if something changed.
        @Override
        protected void onPostExecute(Object result) {
            // Redraws only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (! isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receive status change from the SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here.
            } else if ("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here.
            }
        }
    }

    // Receive status change from the manager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded and expanded playlists are adopted the same way: modes are taken from
            // preferences, the service is synced, and the list and indicators are redrawn. Only a
            // loaded playlist is saved back from here.
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app776656.Audio294721.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced. It is true when the service has
                // no playlist or one equal to the old playlist, which then gets the new object.
                boolean audioServicePlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through a static getter; a null result leaves the
                // current playlist.
                Playlist loadedPlaylist = Audio294721_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back at once through the manager.
                    savePlaylist();
                    if (audioServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service left paused on this playlist restarts the blinking time.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app776656.Audio294721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist.
				expandPlaylist();
            } else if ("com.mivorio.dev710560.app776656.Audio294721.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // No savePlaylist here, because expandPlaylist already asked the manager to save
                // after expanding.
                boolean audioServicePlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio294721_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (audioServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even if no playlist came back.
                hideRefreshing();
            } else if ("com.mivorio.dev710560.app776656.Audio294721.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here.
            } else if ("com.mivorio.dev710560.app776656.Audio294721.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field, so the field stays unchanged.
                String statusText = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the status text is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Expands the spinner now when the menu item exists, or leaves progressPending set for
     * onCreateOptionsMenu to replay.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the spinner if it is shown and always clears any pending request for it.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressPending = false;
    }

    /**
     * Looks the seek bar up again on each call. The bar is enabled only when the service holds
     * this playlist. When the service is prepared, the bar's maximum becomes the duration,
     * position and total time are refreshed, and the progress loop starts if the service is
     * playing. The title is refreshed only while titleView is null.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                int duration;
                if (audioService.isPrepared()) {
                    duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (titleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    // A position or duration of -1 is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(seekbarListener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

	/**
	 * Only one of play and pause is visible at a time. Pause shows only when isPlaying is true and
	 * the service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrent = isPlaying && isPlayingCurrentPlaylist();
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

	private void setCurrentTime(String time) {
        // The view is looked up lazily and cached; onStop does not null this field.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
	}

	private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
	}

    private void setStatusText(String text) {
        // The text is stored even when the view is missing, so it can be saved and compared later.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

	/**
	 * Only user drags act. The service seeks only when it holds this playlist, but the time text
	 * follows the thumb either way.
	 */
	private SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
            }
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};
	
	/**
	 * Names the sound type for error messages. Any value other than the three RingtoneManager
	 * types throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

    // Sets the item at trackIndex in playlist as ringtoneType.
    // Called when the context menu item is chosen and permissions are granted.
    // Validates the requested operation and then starts the set ringtone service.
    private void setRingtone(int trackIndex, int ringtoneType) {
        // External storage must be mounted first. Then live streams are refused, and the ringtone
        // type is refused on devices without telephony. Otherwise SetRingtoneService receives the
        // item, the playlist folder and the type. Each failure shows a toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
				}
                if (item != null) {
                    if (item.source.isLive()) {
                        int msgid = R.string.unable_to_set_live_stream;
                        String message = getString(msgid, ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            int msgid = R.string.unable_to_set_no_external_storage;
            String message = getString(msgid, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * LIST_INDEX keys the activity-private preferences. REPEAT and PLAYLIST_MODE key the
     * preferences file named by PREFS_NAME.
     */
    private final static String LIST_INDEX = "listIndex";
    private final static String REPEAT = "REPEAT_MODE";
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Ids for the managed track info and loading dialogs, used by onCreateDialog and
     * onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO_ID = 2;
    private final static int DIALOG_LOADING_MESSAGE_ID = 3;
    private static final String PREFS_NAME = "com.mivorio.dev710560.app776656.AudioActivity";

    /**
     * Lower-cases Audio and appends the suffix, giving audio_event.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
}
