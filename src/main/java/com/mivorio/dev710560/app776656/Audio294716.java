/*
 * Shows one fixed set of audio tracks as a scrollable list with play, pause, previous, next,
 * shuffle, repeat and seek controls, and plays them through a bound AudioService. The playlist is
 * built from resource arrays in one of two ways: directly when it cannot be expanded, or through
 * Audio294716_PlaylistManager, whose LOAD and EXPAND requests come back as broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop saves
 * the playlist, unbinds and unregisters them; service broadcasts keep the seek bar, buttons and
 * title current in between. Shuffle and repeat modes live in one SharedPreferences file and are
 * re-read on each use. A per-track context menu fetches track info into a dialog, shares the
 * track, and can set it as a ringtone after permission prompts.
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
import android.text.format.DateUtils;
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

public class Audio294716 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
	private static boolean trackingEnabled = true;
	/**
	 * Shared by all instances of the activity; isParentReachable asks it whether the parent
	 * labelled "material" can be reached from this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Ids for the legacy showDialog API. Showing GETTING_TRACK_INFO makes onPrepareDialog start
	 * the fetch for pendingTrack. TRACK_INFO then displays the trackInfo* fields that the fetch
	 * filled in.
	 */
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

	/**
	 * Request codes passed to ActivityCompat.requestPermissions and kept in pendingRequestCode;
	 * onRequestPermissionsResult maps each one back to a RingtoneManager type. They are separate
	 * from REQUEST_CODE_WRITE_SETTINGS, which comes back through onActivityResult instead.
	 */
	private static final int PERM_REQUEST_CODE_SET_RINGTONE = 1;
	private static final int PERM_REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int PERM_REQUEST_CODE_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen started in requestWriteSettings;
	 * onActivityResult resumes the pending ringtone request only for this code.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Context-menu group ids. Each entry is added with the track position as its item id, so
	 * onContextItemSelected reads the action from the group id and the track from the item id.
	 */
	private static final int CONTEXT_ITEM_GROUP_RINGTONE = 1;
	private static final int CONTEXT_ITEM_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_ITEM_GROUP_ALARM = 3;
	private static final int CONTEXT_ITEM_GROUP_SHARE = 4;
	private static final int CONTEXT_ITEM_GROUP_INFO = 6;
	private static final int CONTEXT_ITEM_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_ITEM_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_ITEM_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_ITEM_GROUP_PLAY = 14;
	private static final int CONTEXT_ITEM_GROUP_RESUME = 15;
	private static final int CONTEXT_ITEM_GROUP_PAUSE = 16;
	private static final int CONTEXT_ITEM_GROUP_STOP = 17;
	private static final int CONTEXT_ITEM_GROUP_RESTART = 18;
	private static final int CONTEXT_ITEM_GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * Extra on play intents naming the playlist position the service should start from.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev710560.app776656.extra.TRACK_INDEX";

	/**
	 * Holds the permission request that is waiting while a dialog, the settings page or the
	 * permission prompt is shown; -1 means nothing is pending. pendingRingtoneType holds the
	 * playlist position of the track, because callers pass the position as ringtoneType.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Extra put on the play and bind intents; every place in this class that sets it uses 0.
	 */
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev710560.app776656.extra.PLAYER_TYPE";
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * URL of the last live stream whose info dialog was built by showTrackInfo. isNewBadHtml
	 * compares against it so the same stream does not fetch metadata again, and it is saved under
	 * the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is open. It is saved with the trackInfo* strings and scroll
	 * offset so the dialog can be refilled after the activity is recreated.
	 */
	boolean showingTrackInfo;
	/**
	 * The running info fetch. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Track whose info is being fetched. It is set before GETTING_TRACK_INFO is shown and saved as
	 * a parcelable so a fetch in progress survives recreation.
	 */
	AudioItem pendingTrack;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Content view of the track info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	private Toast toast = null;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private String statusText;
	/**
	 * ARGB white with alpha 0xDF. It is replaced in onCreate by applyToolbarColors, and is kept
	 * only when the toolbar theme cannot be resolved.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * serviceBinding is set as soon as bindService is issued, so that a second onStart before the
	 * connection callback does not bind again; onStop resets both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver serviceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set and cleared by cacheConnection. While cacheService is null, the download and delete
	 * actions fall back to sending intents to AudioCacheService.
	 */
	private CacheHandle cacheTaskRef;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * With these initial values, onCreateTrackContextMenu adds no ringtone, notification or alarm
	 * entries, and onContextItemSelected ignores those groups; share stays enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * When true, the next service connection or setupAdapter starts track 0 and clears it.
	 * onCreate resets it to false.
	 */
	private boolean restoreRefresh;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
	 */
	private boolean instanceRetained;
	/**
	 * True when the playlist comes through the playlist manager rather than straight from
	 * resources. It drives saving in onStop, resyncing in onRestart and the refresh menu item.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	/**
	 * Records a refresh animation requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean startProgressWhenReady;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshItem;
	/**
	 * Passed to AppInfo.getAppName to build the fallback share text when no track text is
	 * available.
	 */
	int appIconId = -1;
	private boolean blinkVisible = false;
	/**
	 * Created with no Looper argument while the activity is constructed, so posted runnables run
	 * on the main thread; background fetch callbacks use it to touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reconciles cache entries in the background; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private int lastRotation = -1;


	/**
	 * On connect it takes the AudioService from the binder, refreshes the seek bar, and reconciles
	 * the service's playlist with the local one before updating the mode indicators.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			Audio294716.this.audioService = (AudioService)binder.serviceRef.get();
			Audio294716.this.serviceBound = true;

			// Update UI elements
			updateSeekBar();
			// A paused service makes the elapsed-time label blink, matching what
			// AudioServiceReceiver does on a Paused broadcast.
			if (Audio294716.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				if (Audio294716.this.blinkTask != null)
					blinkTask.start();
			}
			if (Audio294716.this.playlist != null && Audio294716.this.audioService != null) {
				Playlist albums = Audio294716.this.audioService.getPlaylist();
				// An empty service takes the local playlist without auto-play. Otherwise the local
				// playlist is replaced only when the two describe the same playlist, so tracks
				// played by the service stay in place.
				if (albums == null || albums.size() == 0) {
					// Service playlist is empty, replace it
					Audio294716.this.audioService.setPlaylist(playlist);
					Audio294716.this.audioService.startIndex = 0;
					Audio294716.this.audioService.setAutoPlay(false);
				} else {
					// Update status of service's playlist
					if (Audio294716.this.playlist.isSameAs(albums)) {
						// Adopting the service's own object means both sides share one Playlist,
						// so index and state changes made by the service show up in the list here.
						playlist = albums;

						Audio294716.this.audioService.startIndex = 0;
						Audio294716.this.audioService.setAutoPlay(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(albums);
						}
					}
				}
				// A pending restoreRefresh starts track 0 once the service is available.
				if (Audio294716.this.restoreRefresh) {
					Audio294716.this.playTrack(0);
					Audio294716.this.restoreRefresh = false;
				}
			}
			// Indicators read from preferences, not from the service, so they reflect the last
			// choice the user saved.
			Audio294716.this.updateShuffleIndicator(getShuffleMode());
			Audio294716.this.updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Audio294716.this.serviceBound = false;
		}
	};

	/**
	 * Gives cacheService to the activity and asks it to load its state file; cacheBound mirrors
	 * the connection.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			cacheService.requestLoad("Audio294716_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheTaskRef = null;
		}
	};

	/**
	 * Each run flips currentTimeView between visible and invisible. Code that stops the blink then
	 * forces the view VISIBLE so it is not left hidden.
	 */
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (Audio294716.this.currentTimeView != null) {
				if (Audio294716.this.blinkVisible)
					Audio294716.this.currentTimeView.setVisibility(View.VISIBLE);
				else
					Audio294716.this.currentTimeView.setVisibility(View.INVISIBLE);
				
				Audio294716.this.blinkVisible = !Audio294716.this.blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second while it is playing. It re-posts itself only while
	 * isPlaying() is true, so the chain ends when playback stops or pauses. A position of -1 shows
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (Audio294716.this.audioService != null) {
				if (Audio294716.this.seekBar != null) {
					int pos = Audio294716.this.audioService.getPosition();
					if (pos != -1) {
						Audio294716.this.seekBar.setProgress(pos);
						Audio294716.this.setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (Audio294716.this.audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Parent class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio294716_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Saves the dialog contents and refresh flags read back in onCreate. The scroll offset is
	 * captured from the live ScrollView only while the info dialog is showing; otherwise the last
	 * stored trackInfoScrollY is not saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		// Only written while a fetch is in progress; onCreate treats a non-null value as a pending
		// dialog.
		if (pendingTrack != null)
			icicle.putParcelable("GettingTrackInfo", pendingTrack);

		icicle.putString("LastBad7Html", lastBadHtml);

		icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		icicle.putString("TrackInfoTitle", trackInfoTitle);
		icicle.putString("TrackInfoAlbum", trackInfoAlbum);
		icicle.putString("TrackInfoArtist", trackInfoArtist);
		icicle.putString("TrackInfoYear", trackInfoYear);
		icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		icicle.putString("TrackInfoDescription", trackInfoDescription);
		icicle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		icicle.putBoolean("NeedRefreshAction", needRefreshAction);
		icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		icicle.putString("StatusText", statusText);
	}

	/**
	 * Restoring happens in onCreate from the same Bundle, so nothing extra is needed here.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Order matters: views and listeners come first, then restored state, then the playlist.
	 * restoreRefresh is cleared before any code that could start a track.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio294716_activity_title);

		// Initialize the player controls
		ViewStub vs = findViewById(R.id.music_controls);
		// NO_ID leaves the inflated layout's own root id in place. If inflate gives no view, the
		// stub is hidden.
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			vs.setInflatedId(View.NO_ID);
			if (vs.inflate() == null)
				vs.setVisibility(View.GONE);
		}
		// Play and pause are kept in fields because updateControlsVisibility toggles them; the
		// other controls only need this activity as click listener.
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
		ImageButton previous = findViewById(R.id.prev);
		if (previous != null) {
			previous.setOnClickListener(this);
		}
		ImageButton next = findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeatOne = findViewById(R.id.indicator_repeat);
		if (repeatOne != null) {
			repeatOne.setOnClickListener(this);
		}

		// The layout must contain the recycler view; it is used without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when the info dialog was open or a fetch was pending before recreation. A pending
		// track counts even if showingTrackInfo was false.
		boolean showingOrPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			showingOrPending = pendingTrack != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title text back so the control bar shows it before the service
			// reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		restoreRefresh = false;
		// When the manager is idle, the playlist is decided here. An expandable one is requested
		// from the cache and arrives later through PlaylistManagerReceiver; otherwise it is built
		// from the resource arrays and shown at once.
		if (!Audio294716_PlaylistManager.isLoadingOrExpanding(this)) {
			// See if playlist can be expanded
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio294716_track_types, R.array.Audio294716_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Try to load playlist from cache
				long maxAge = DateUtils.DAY_IN_MILLIS;
				// With a dialog open or pending, 0 is passed as the maximum cache age instead of
				// one day.
				if (showingTrackInfo || showingOrPending)
					maxAge = 0;
				loadPlaylistFromCache(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio294716/playlist_776656_710560_294716";
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio294716_track_files, R.array.Audio294716_track_titles, R.array.Audio294716_track_descriptions, R.array.Audio294716_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.className = getClass().getName();
				playlist = tracks.build();
				setupAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio294716_track_types, R.array.Audio294716_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio294716_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Use volume keys for playback volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad banner is placed into the contentAdLayout container.
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adLayout);

		// Get the current device orientation
		final Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		// "window" is the value of Context.WINDOW_SERVICE; the rotation is stored in lastRotation.
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 means no swatch color, so colors come from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarColors(-1);
	}

	/**
	 * The legacy dialog API calls this once per id until removeDialog. That is why the progress
	 * dialog is removed after each use, so the next showDialog builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case DIALOG_ID_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the fetch and forgets the track so no result later opens
					// the info dialog.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		case DIALOG_ID_TRACK_INFO:
			// Inflated with no parent and kept in trackInfoView for onPrepareDialog and
			// onSaveInstanceState.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.c.a builder;

			builder = new android.support.v7.app.c.a(this);
			builder.a();

			builder.a(trackInfoView);
			// Both listeners clear showingTrackInfo, so a dialog closed either way is not reopened
			// after recreation.
			builder.a(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Audio294716.this.showingTrackInfo = false;
				}
			});

			builder.a(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					Audio294716.this.showingTrackInfo = false;
				}
			});
			dialog = builder.b();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog. For TRACK_INFO it fills the view from the trackInfo* fields; for
	 * GETTING_TRACK_INFO it starts the fetch that later replaces the progress dialog with
	 * TRACK_INFO.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		TextView info;

		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_ID_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				info = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (info != null) {
					// A null or empty title shows the track_has_no_title string instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						info.setText(trackInfoTitle);
					else
						info.setText(getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				info = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, Shoutcast and description follow one rule: an empty or null
				// value hides the heading, divider line and text together, and a value shows all
				// three.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (info != null) {
						info.setText(trackInfoArtist);
						info.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (info != null)
						info.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				info = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (info != null) {
						info.setText(trackInfoAlbum);
						info.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (info != null)
						info.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				info = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (info != null) {
						info.setText(trackInfoYear);
						info.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (info != null)
						info.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				info = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (info != null) {
						info.setText(trackInfoShoutcast);
						info.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (info != null)
						info.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				info = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (info != null) {
						info.setText(trackInfoDescription);
						info.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text is laid out; scrolling
							// earlier would have no content height to scroll into.
							scrollView.post(new Runnable() {
							
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (info != null)
						info.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
			// The fetch is chosen by track source: live streams get station metadata, assets are
			// read from the APK, and other tracks are read remotely.
			final AudioItem track = pendingTrack;
			if (track != null) {
				if (track.source.isLive()) { 
					// For Shoutcast streams, get the station metadata
					if (isNewBadHtml(track.url)) {
						pendingTrack = track;
						MetadataFetchTask.LoadListener callback = new Audio294716_MetadataListener(this, track);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(track.url);
					} else {
						showTrackInfo(track, StreamStatus.empty());
					}
				} else {
					pendingTrack = track;
					// Runs when tags are read. A null result goes to onError, which shows only the
					// title and description through showTrackInfo.
					TrackInfoListener callback = new TrackInfoListener() {

						@Override
						public void onTrackInfo(TrackInfo info) {
							// Tags that can't be read give null.
							if (info == null) {
								onError();
								return;
							}
							// Clearing the task and track before removing the progress dialog
							// keeps its cancel listener from acting on a finished fetch.
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
							trackInfoTitle = info.title;
							trackInfoArtist = info.artist;
							trackInfoAlbum = info.album;
							trackInfoYear = info.year;
							trackInfoShoutcast = "";
							trackInfoDescription = track.description;
							trackInfoScrollY = 0;
							Audio294716.this.showingTrackInfo = true;
							Audio294716.this.showDialog(DIALOG_ID_TRACK_INFO);
						}

						private void onError() {
							showTrackInfo(track, null);
						}
					};
					if (track.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String assetPath = track.url;
							// The asset path gets the playlist folder prepended when the folder is
							// non-empty; for example, folder "music" and url "a.mp3" give
							// "music/a.mp3".
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) { 
								assetPath = playlist.folder + "/" + assetPath; 
							}
							task.execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null; 
							pendingTrack = null; 
							if (handler != null) {
								// Attempt to run on UI thread
								final AudioItem finalTrack = track;
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(finalTrack, null);
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(track.url);
					}
				}
			} else if (handler != null) {
				// With no track to fetch, the removal is posted so it runs after the dialog
				// framework has finished showing the progress dialog.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Audio294716.this.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * True only for a non-null URL different from lastBadHtml; a null URL gives false, so such a
	 * live track shows its info with an empty status.
	 */
	private boolean isNewBadHtml(String url) {
		boolean newBadHtml;

		newBadHtml = false;
		if (url != null) {
			if (!url.equals(lastBadHtml))
				newBadHtml = true;
		}
		return newBadHtml;
	}

	/**
	 * May be called from fetch callbacks. The fetch state is cleared at once, but all dialog and
	 * field work is posted to the main-thread handler.
	 */
	void showTrackInfo(AudioItem item, StreamStatus result) {
		final AudioItem theItem;
		final StreamStatus theResult;

		theItem = item;
		theResult = result;
		trackInfoTask = null;
		pendingTrack = null;
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
				String lineSep = System.getProperty("line.separator");
				// A null result, or one identical to StreamStatus.empty(), is treated as having no
				// station metadata.
				if (theResult != null && theResult != StreamStatus.empty()) {
					// With a song title, the dialog title is the track title, two line separators,
					// then the song; for example "Radio X", blank line, "Some Song".
					if (theResult.getSongTitle().length() > 0)
						trackInfoTitle = theItem.title + lineSep + lineSep + theResult.getSongTitle();
					else
						trackInfoTitle = theItem.title;
					// A non-zero status reads as online, then current and unique listeners, peak,
					// maximum and bitrate, each on its own line.
					trackInfoShoutcast = (theResult.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
							+ lineSep + getString(R.string.metadata_current_listeners, theResult.currentListeners, theResult.uniqueListeners)
							+ lineSep + getString(R.string.metadata_peak_listeners, theResult.peakListeners)
							+ lineSep + getString(R.string.metadata_max_listeners, theResult.maxListeners)
							+ lineSep + getString(R.string.metadata_bitrate, theResult.bitrate);
				} else {
					trackInfoTitle = theItem.title;
					trackInfoShoutcast = "";
				}
				// Blank artist, album and year hide those sections in onPrepareDialog.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = theItem.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_ID_TRACK_INFO);
				isNewBadHtml(theItem.url);
		    }
		};
		if (handler != null)
			handler.post(runner);
	}

	/**
	 * SHUFFLE only re-tints the current drawable with the primary color. SEQUENTIAL and any other
	 * value restore the shuffle icon tinted with the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode order) {
		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch(order) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffle.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Below API 23 there is no runtime write-settings grant, so true is returned; from 23 the
	 * system flag decides.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this))
				return false;
		}
		return true;
	}

	/**
	 * Stores the pending request, then explains the need in a dialog. OK opens the system page,
	 * and onActivityResult resumes; any other button or a cancel clears the pending request.
	 */
	private void requestWriteSettings(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		// Ask for permission in a dialog
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						// cancel
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						// OK - jump to permissions page
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings page open directly on this app's
						// entry.
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app776656"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;

					default:
						// invalid option - cancel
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
	 * Applies the mode to the local playlist, then the service's playlist, then the indicator and
	 * preferences. Turning shuffle on reshuffles the local list and redraws it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode order, String toastMsg) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if (playlist != null) {
			playlist.shuffleMode = order;
			if (order == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		Playlist albums = audioService != null ? audioService.getPlaylist() : null;
		if (albums != null) {
			albums.shuffleMode = order;
			// The service's playlist is reshuffled only when its order differs from the local one,
			// so a shared object or an already matching order is not shuffled twice.
			if (order == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !albums.hasSameOrder(playlist)))
				albums.shuffle();
		}
		updateShuffleIndicator(order);
		// This preferences file is the one getShuffleMode and getRepeatMode read. commit writes it
		// synchronously before the method returns.
		prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * OFF shows the repeat icon in the secondary color. ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the repeat icon, both in the primary color; any other value matches OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and the local playlist, then the indicator, then the
	 * REPEAT_MODE preference; a null or empty toastMsg shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * Callers pass one click listener that tells the buttons apart by its which argument, plus a
	 * cancel listener; each path must leave pendingRequestCode and pendingRingtoneType consistent.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.c.a(this)
			.b(message)
			.a(listener)
			.b(listener)
			.a(cancelListener)
			.b()
			.show();
	}

	private void updateControlsVisibility(boolean isPlaying) {
		// Pause is shown only while the service is playing this same playlist; in every other case
		// play is shown. When both buttons exist, exactly one is visible.
		boolean playingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrentPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrentPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows a Toast with the specified message.
	 *
	 * @param message The message to show
	 */
	private void showToast(String message) {
		// One Toast is created lazily and reused, with only its text replaced, so repeated taps
		// update a single toast.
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
	 * The parameter shadows the toolbarColor field, which this method does not write. -1 takes the
	 * primary color from the toolbar theme. The secondary color is derived from the primary and
	 * used for the shuffle and repeat indicators.
	 */
	private void applyToolbarColors(int toolbarColor) {
		if (toolbarColor == -1) {
			// Without a swatch color, use the text color of the toolbar theme
			int themeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
			// A theme id of 0 means the attribute did not resolve, so primaryColor keeps its
			// previous value.
			if (themeId != 0)
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
		} else {
			primaryColor = toolbarColor;
		}

		// Secondary starts equal to primary and changes only when the toolbar theme resolves.
		secondaryColor = primaryColor;

		int themeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
		if (themeId != 0)
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		
		ImageView playView = findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		TextView titleText = findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(primaryColor);
		}
		TextView currentTimeText = findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(primaryColor);
		}
		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView nextView = findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		TextView totalTimeText = findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(primaryColor);
		}
	}

	/**
	 * Saves the request first so the dialog and permission callbacks can find it. With storage
	 * permission already granted, it sets the sound at once and clears the pending request;
	 * otherwise it asks, showing a rationale dialog when the platform says one is due.
	 */
	private void setRingtoneWithPermission(int permRequestCode, int ringtoneType) {
		pendingRequestCode = permRequestCode;
		pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// An unknown request code sets nothing, but the pending request is still cleared
			// below.
			switch (permRequestCode) {
				case PERM_REQUEST_CODE_SET_RINGTONE:
					setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERM_REQUEST_CODE_SET_NOTIFICATION:
					setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERM_REQUEST_CODE_SET_ALARM:
					setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		} else {
			// Check if we should show rationale for requesting permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Ask for permission in a dialog
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// cancel
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// OK - ask for permission
								ActivityCompat.requestPermissions(Audio294716.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							default:
								// invalid option - cancel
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
				// No rationale is due, so the system prompt is shown directly; the answer arrives
				// in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permRequestCode);
			}
		}
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid position, a non-live track,
	 * and a phone for the ringtone type. Only then does SetRingtoneService get the item, its
	 * folder and the RingtoneManager type.
	 */
	private void setRingtone(int trackNbr, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(trackNbr) ? playlist.getItem(trackNbr) : null;
				if (item != null) {
					if (item.source.isLive()) {
						// getTypeName turns the RingtoneManager type into a readable name for the
						// message; it throws for any type other than ringtone, notification or
						// alarm.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else { // External storage is not mounted
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up lazily and cached; nothing is written if the layout has no time_total
	 * view.
	 */
	private void setTotalTime(String formattedTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(formattedTime);
		}
	}

	private void setCurrentTime(String formattedTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(formattedTime);
		}
	}

	/**
	 * Handles the control bar. Play, pause and stop go to the service as intents, while prev and
	 * next move only the local selection unless the service is playing this playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play hands the local playlist to the service and starts at its current
					// index, or at 0 without a playlist; for example, current index 3 sends
					// EXTRA_TRACK_INDEX 3.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
					playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// isPlayingCurrentPlaylist returns true only with a non-null audioService, so
				// audioService can be used directly here.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						// Moves only the highlighted track and redraws the list; no playback
						// starts.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode order;

				order = getShuffleMode();
				// Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
				switch (order) {
					case SEQUENTIAL:
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						break;
					default:
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						break;
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode;
				Playlist.RepeatMode newMode;

				repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				switch (repeatMode) {
					case OFF:
						newMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(newMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						newMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(newMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						newMode = Playlist.RepeatMode.OFF;
						setRepeatMode(newMode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as -1 from a row that is not laid out, are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Adds nothing for an invalid position. A null item gets a generic header and no info entry,
	 * and the ringtone entry also requires phone hardware.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		AudioItem menuItem;

		if (playlist != null && playlist.isValidIndex(position)) {
			menuItem = playlist.getItem(position);
			if (menuItem != null) {
				menu.setHeaderTitle(menuItem.title);
				menu.add(CONTEXT_ITEM_GROUP_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneCapable()) {
				menu.add(CONTEXT_ITEM_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_ITEM_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_ITEM_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_ITEM_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds the share text. A titled track becomes "title (artist, album, year)" with missing
	 * parts left out, and then its URL if shareable; for example "Song (A, 1999) url". An untitled
	 * track uses its URL alone. The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title;

		title = "";
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String artist;
				String album;
				String genre;
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasGenre;

				artist = item.artist;
				album = item.album;
				// The genre variable holds item.year.
				genre = item.year;
				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasGenre = genre != null && genre.length() > 0;
				if (hasArtist || hasAlbum || hasGenre) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasGenre)
							title += ", " + genre;
					} else {
						if (hasAlbum) {
							title += album;
							if (hasGenre)
								title += ", " + genre;
						} else {
							if (hasGenre)
								title += genre;
						}
					}
					title += ")";
				}
				// The URL is appended only for tracks whose URI can be shared, with a space
				// separator.
				if (item.hasShareableUri()) {
					if (title.length() > 0)
						title += " ";
					title += item.url;
				}
			} else {
				title = item.url;
				if (title == null || title.length() == 0)
					title = "";
			}
		}
		title = getString(R.string.listening_to, title);
		return title;
	}

	/**
	 * Only the write-settings round trip is handled here. If access is now granted and a request
	 * is pending, the storage permission step continues; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An empty results array, as for an interrupted prompt, is treated as a denial, and nothing is
	 * set.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERM_REQUEST_CODE_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// pendingRingtoneType holds the track position saved before the prompt.
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERM_REQUEST_CODE_SET_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERM_REQUEST_CODE_SET_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// We reach this code whether permission was granted or not, so we always clear out these variables
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * The item id carries the playlist position, and -1 is passed to super. Sound actions first
	 * need write-settings access, then storage permission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consumed;
		int position = item.getItemId();

		consumed = true;
		if (position != -1) {
			switch (item.getGroupId()) {
				case CONTEXT_ITEM_GROUP_INFO: {
					// Records the track and shows the progress dialog, whose onPrepareDialog
					// starts the fetch.
					AudioItem menuItem = playlist != null ? playlist.getItem(position) : null;
					if (menuItem != null) {
						menuItem.source.isLive();
						pendingTrack = menuItem;
						showDialog(DIALOG_ID_GETTING_TRACK_INFO);
					}
					break;
				}
				case CONTEXT_ITEM_GROUP_RINGTONE:
					if (ringtoneAllowed) {
						if (canWriteSettings())
							setRingtoneWithPermission(PERM_REQUEST_CODE_SET_RINGTONE, position);
						else
							requestWriteSettings(PERM_REQUEST_CODE_SET_RINGTONE, position);
					}
					break;
				case CONTEXT_ITEM_GROUP_NOTIFICATION:
					if (notificationAllowed) {
						if (canWriteSettings())
							setRingtoneWithPermission(PERM_REQUEST_CODE_SET_NOTIFICATION, position);
						else
							requestWriteSettings(PERM_REQUEST_CODE_SET_NOTIFICATION, position);
					}
					break;
				case CONTEXT_ITEM_GROUP_ALARM:
					if (alarmAllowed) {
						if (canWriteSettings())
							setRingtoneWithPermission(PERM_REQUEST_CODE_SET_ALARM, position);
						else
							requestWriteSettings(PERM_REQUEST_CODE_SET_ALARM, position);
					}
					break;
				case CONTEXT_ITEM_GROUP_SHARE:
					if (shareAllowed) {
						Intent sendIntent = null;

						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(position);
							if (trackItem != null) {
								String title;

								title = buildNowPlayingText(trackItem);
								// If the built text is empty, the app name is shared instead.
								if (title.length() == 0) {
									title = getString(R.string.listening_to, AppInfo.getAppName(this, appIconId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null)
							startActivity(sendIntent);
					}
					break;
				case CONTEXT_ITEM_GROUP_DOWNLOAD_AND_PLAY:
					// Live streams and tracks that are not downloadable are skipped. The bound
					// cache service is used when present; otherwise a DOWNLOAD intent carries the
					// URL and the AUTOPLAY flag.
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.startDownload(trackItem.url, false, true);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", trackItem.url);
								downloadIntent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case CONTEXT_ITEM_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.startDownload(trackItem.url, false, false);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", trackItem.url);
								downloadIntent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case CONTEXT_ITEM_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							cacheService.cancelDownload(trackItem.url);
						}
					}
					break;
				case CONTEXT_ITEM_GROUP_PLAY:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_ITEM_GROUP_RESUME:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_ITEM_GROUP_PAUSE:
					// Pause and stop act only when the service is playing this playlist and the
					// chosen row is its current track.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case CONTEXT_ITEM_GROUP_STOP:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case CONTEXT_ITEM_GROUP_RESTART:
					// For the current track it seeks to 0 and resets cached progress. For another
					// track only the cached progress is reset, which needs the cache service. The
					// list redraws only when something changed.
					if (audioService != null && playlist != null) {
						boolean changed;

						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getUrl(position), 0);
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(position), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Removes the cached copy through the bound service, or through a DELETE intent
				// when unbound.
				case CONTEXT_ITEM_GROUP_DELETE_DOWNLOAD:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(trackItem.url);
							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", trackItem.url);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					consumed = super.onContextItemSelected(item);
					break;
			}
		} else {
			consumed = super.onContextItemSelected(item);
		}
		return consumed;
	}

	/**
	 * Share is forced onto the toolbar when showShareAction is set and removed otherwise. Refresh
	 * is kept only when needRefreshAction is set, and a deferred animation starts as soon as the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater;
		
		inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}

			}
		} else {
			// Remove the menu item
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the saved modes; any non-SEQUENTIAL shuffle shows as
	 * on, and an unknown repeat mode shows as off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		SubMenu subMenu;
		int menuId;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				switch (getShuffleMode()) {
					case SEQUENTIAL:
						menuId = R.id.shuffle_mode_off;
						break;
					default:
						menuId = R.id.shuffle_mode_on;
						break;
				}
				menuItem = subMenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				switch (getRepeatMode()) {
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						menuId = R.id.repeat_mode_off;
						break;
				}
				menuItem = subMenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items left unconsumed fall through to super.onOptionsItemSelected at the end.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed;

		consumed = true;
		switch (item.getItemId()) {
			case R.id.refresh:
				// The list position is saved before expanding, so setupAdapter can scroll back to
				// it when the new playlist arrives.
				savePrefs();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
				if (item.getItemId() == R.id.shuffle_mode_on)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle change is applied here, but the item is still passed to super.
				consumed = false;
				break;
			case R.id.repeat_mode_all:
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
				// Without a playlist the repeat items do nothing here and go to super.
				if (playlist != null) {
					Playlist.RepeatMode repeatMode;

					switch (item.getItemId()) {
						case R.id.repeat_mode_single:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							break;
						case R.id.repeat_mode_all:
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							break;
						default:
							repeatMode = Playlist.RepeatMode.OFF;
							break;
					}
					setRepeatMode(repeatMode, null);
				} else {
					consumed = false;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.share:
				String status = "";
				// A prepared service supplies its now-playing text, unless that text is the
				// no_track placeholder, plus the current URL if shareable. Otherwise the local
				// current track's text is built; an empty result falls back to the app name.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						status = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (status.length() > 0)
							status += " ";
						status += audioItem.url;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						status = buildNowPlayingText(audioItem);
					}
				}
				if (status.length() == 0) {
					status = getString(R.string.listening_to, AppInfo.getAppName(this, appIconId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, status);
				startActivity(sendIntent);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				consumed = false;
				break;
		}
		if (!consumed)
			consumed = super.onOptionsItemSelected(item);
		return consumed;
	}

	/**
	 * Saves the list position, player state and current index on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePrefs();

		instanceRetained = false;
	}

	/**
	 * Binds the service once and registers the three receivers. Each receiver is registered only
	 * when its field is null, matching onStop, which unregisters and nulls them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
			// playbackConnection.
			Intent startIntent = new Intent("com.mivorio.dev710560.app776656.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (serviceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app776656.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				registerReceiver(serviceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev710560.app776656.Audio294716.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev710560.app776656.Audio294716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev710560.app776656.Audio294716.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev710560.app776656.Audio294716.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev710560.app776656.Audio294716.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * For an expandable playlist, coming back re-syncs with the manager: after an expansion it
	 * expands again, and after a save it reloads the cache with a one-day limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio294716_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the expandable playlist unless the manager is already saving or expanding, then
	 * releases the service binding, receivers and cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio294716_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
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
		// Clearing trackTitleView makes the next updateSeekBar re-read the now-playing text; the
		// seek bar is looked up again there too.
		trackTitleView = null;
		seekBar = null;
		if (blinkTask != null)
			blinkTask.stop();
		// The blink may have left the time label hidden, so it is forced visible.
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);
		stopRefreshAnimation();
	}

	/**
	 * Cancels an unfinished info fetch so its callback does not reach a destroyed activity.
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		instanceRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * -1 means no swatch color, so the control background is kept. The accent color goes to
	 * applyToolbarColors, where -1 also falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		LinearLayout controls;

		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(accentColor);
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getTypeName(int rtype) {
		String name;

		switch (rtype) {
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
			throw new IllegalArgumentException("Invalid type: " + rtype);
		}
		return name;
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * statusText is saved in onSaveInstanceState and compared against no_track by the receivers.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The current index is set on the local playlist even when nothing can play. Playback starts
	 * only if the adapter has an item at that position and the service is known.
	 */
	private void playTrack(int trackIndex) {
		PlaylistAdapter adapter;
		AudioItem item;

		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		adapter = (PlaylistAdapter)recyclerView.getAdapter();
		item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			startService(playIntent);
			// Forces updateSeekBar to refresh the title for the new track.
			trackTitleView = null;
			// Binding here lets the connection callback update the UI; when already bound, the
			// seek bar is refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The second one triggers
	 * expandPlaylist, so an old or missing cache still yields a playlist.
	 */
	private void loadPlaylistFromCache(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio294716.PlaylistManager.action.LOAD", null, this, Audio294716_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio294716_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The template playlist must be stored in the manager before the service starts, because the
	 * manager reads it from there; the resource ids tell it what to expand. The answer is
	 * PLAYLIST_EXPANDED or ERROR, and the animation runs until then.
	 */
	private void expandPlaylist() {
		Intent intent;
		
		intent = new Intent("com.mivorio.dev710560.app776656.Audio294716.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio294716_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio294716/playlist_776656_710560_294716";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio294716_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294716_track_files);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294716_track_titles);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294716_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294716_track_types);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio294716_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * listIndex written by savePrefs.
	 */
	private void setupAdapter() {
		PlaylistAdapter playlistAdapter;
		SharedPreferences prefs;
		int firstVisible;

		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio294716));
			} else {
				playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			// Restore position in list
			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				firstVisible = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(firstVisible);
			}
			if (restoreRefresh && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// The && binds tighter than ||, so a pending restore starts track 0 when the
				// service is stopped, or is paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
					playTrack(0);
				restoreRefresh = false;
			}
		}
	}

	/**
	 * The stored name always wins when preferences exist, with OFF as the default; valueOf throws
	 * IllegalArgumentException for a name that is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs;
		Playlist.RepeatMode repeatMode;

		repeatMode = null;
		prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the key and default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs;
		Playlist.ShuffleMode shuffleMode;

		shuffleMode = null;
		prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores activity-private preferences: the first fully visible row (0 when none is), plus the
	 * player state and current index when a playlist exists.
	 */
	private void savePrefs() {
		int firstVisible;

		// Save firstVisibleItem
		if (layoutManager != null) {
			firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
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

	/**
	 * True whenever the service's playlist isSameAs the local one, whether or not it is actually
	 * playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean yes;

		yes = false;
		if (audioService != null && playlist != null) {
			Playlist albums = audioService.getPlaylist();
			yes = playlist.isSameAs(albums);
		}
		return yes;
	}

	/**
	 * Only devices reporting PHONE_TYPE_NONE count as unable; with no TelephonyManager the device
	 * is assumed capable.
	 */
	private boolean isPhoneCapable() {
		boolean isPhoneCapable;

		isPhoneCapable = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				isPhoneCapable = false;
		}
		return isPhoneCapable;
	}

	/**
	 * The manager reads the playlist from its static slot, so it is set before the SAVE intent
	 * starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio294716.PlaylistManager.action.SAVE", null, this, Audio294716_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio294716_playlist.json");
		Audio294716_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * If the menu is not built yet, the request is remembered and onCreateOptionsMenu starts the
	 * animation.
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
	 * Clears the deferred flag too, so a later onCreateOptionsMenu does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null)
			refreshItem.collapseActionView();
		startProgressWhenReady = false;
	}

	/**
	 * Hands the freshly loaded playlist to the service, keeping the track the service is on.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.reset();
				// A different playlist leaves the service untouched. For the same playlist in a
				// new object, the service's track is located in the new one and made current.
				if (current != newPlaylist) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The old index is trusted only if it still points at the track the service is
					// playing. Otherwise the item is searched in the new list, first as an item
					// and then by URL; for example, a reordered list can put "c.mp3" at 5.
					if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.url);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Carries the service's playback state over so rows show the right play or pause
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Looks the seek bar up on every call, since onStop drops it. It is enabled only when the
	 * service is on this playlist, and it shows position and duration once the track is prepared.
	 */
	private void updateSeekBar() {
		int position;
		int duration;
		String positionStr;
		String durationStr;

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					// -1 from the service means no position is known yet, shown as "0:00";
					// duration is treated the same way below.
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						positionStr = TimeFormatter.format(position);
						setCurrentTime(positionStr);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					duration = audioService.getDuration();
					if (duration != -1) {
						durationStr = TimeFormatter.format(duration);
						setTotalTime(durationStr);
					} else {
						setTotalTime("0:00");
					}

					// Starts the once-a-second poll only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						String timeStr;

						// Only drags by the user seek; the label follows the thumb even when the
						// service is on another playlist.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								timeStr = TimeFormatter.format(progress);
								setCurrentTime(timeStr);
							}
						}
					}
				});
				updateControlsVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService, and
	 * unregistered in onStop.
	 */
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
	 * Loaded or expanded playlists replace the local one, keep the saved modes and are re-synced
	 * to the service. An empty cache leads to an expansion, and an expansion error ends the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updateService = true;
			String action = intent.getAction();

			if ("com.mivorio.dev710560.app776656.Audio294716.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced. The service is updated only if it
				// exists and either has no playlist or holds the same one as before, so a service
				// playing something else keeps it.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					updateService = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playOrder = getShuffleMode();
				Playlist loaded = Audio294716_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;
					syncServicePlaylist(playlist);
					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is saved back at once; the expanded one is saved by the
					// manager because of SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (updateService) {
						// updateService is true only when audioService was non-null.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null)
							blinkTask.start();
					}
				}
			} else if ("com.mivorio.dev710560.app776656.Audio294716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev710560.app776656.Audio294716.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					updateService = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playOrder = getShuffleMode();
				Playlist expanded = Audio294716_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;
					syncServicePlaylist(playlist);
					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.mivorio.dev710560.app776656.Audio294716.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev710560.app776656.Audio294716.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR broadcast reaches here. valueOf throws IllegalArgumentException
				// for a status name that is not a PlaylistStatus constant.
				String statusStr = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					if (status == PlaylistStatus.ERROR_EXPANDING)
						stopRefreshAnimation();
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
	 * Every broadcast is ignored unless the service is on this playlist, so another player's
	 * updates never touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int position;
			String positionStr;
			RecyclerView.Adapter adapter;

			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED".equals(action)) {
					String state;
					AudioService.PlaybackState playbackState;
		
					state = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.STATE");
					intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
					// valueOf throws if the STATE extra is missing or not a PlaybackState name.
					playbackState = AudioService.PlaybackState.valueOf(state);
					// Preparing and Playing show pause and stop the blink; Stopped and Paused show
					// play, and Paused starts the blink. Stopped also resets the time and clears
					// the title unless it already shows no_track.
					switch (playbackState) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updateControlsVisibility(true);
							if (blinkTask != null && currentTimeView != null) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							updateControlsVisibility(false);
							if (blinkTask != null && currentTimeView != null) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
						case Playing:
							updateSeekBar();
							updateControlsVisibility(true);
							if (blinkTask != null && currentTimeView != null) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updateControlsVisibility(false);
							if (blinkTask != null) {
								blinkTask.start();
							}
							break;
						default:
							break;
					}
					// Rows are redrawn after every state change so each row's play or pause look
					// follows the service.
					adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing SEEK_POSITION extra is read as 0.
						position = intent.getIntExtra("com.mivorio.dev710560.app776656.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						positionStr = TimeFormatter.format(position);
						setCurrentTime(positionStr);
					}
				} else if ("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title;
		
					title = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. A stopped service blanks any other text, unless
					// the title already shows no_track.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
					setTrackTitle(title);
				} else if ("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev710560.app776656.broadcast.ERROR".equals(action)) {
					String errorMsg;
		
					errorMsg = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.ERROR_MESSAGE");
					if (errorMsg != null) {
						setTrackTitle(errorMsg);
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with files on disk and with the service's playback, off the main
	 * thread. doInBackground reads activity directly, so that field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio294716 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			int numItems;
			boolean caching;
			boolean downloadAllowed;
			boolean mediaState;
			boolean changes = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// With storage unavailable, every entry marked cached is reset to not cached,
				// because its file is treated as missing.
				caching = CacheSettings.isStorageAvailable();
				downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, current is a placeholder from
					// AudioItem.empty().
					AudioItem current = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					numItems = activity.playlist.size();
					// isCancelled is checked every iteration so cancel(true) from onStop ends the
					// loop early.
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.url;
							boolean itsMe = item.isSameAs(current);
							if (activity.cacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.cached) {
									mediaState = false;
									if (caching && activity.cacheService != null) {
										if (fromUri != null && fromUri.length() > 0) {
											File cacheFile = new File(activity.cacheService.getPath(fromUri));
											if (cacheFile.exists())
												mediaState = true;
										}
									}
									// The entry claimed a cached file that does not exist, so the
									// flag is cleared and a redraw is requested.
									if (!mediaState) {
										activity.cacheService.setCached(fromUri, false);
										changes = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only with auto-download on, and
								// only for downloadable, non-live tracks.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										activity.cacheService.startDownload(item.url, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isPlaylist || !itsMe) {
										// The play back was stopped somehow without our knowledge
										activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
										changes = true;
									}
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED to
							// match the service.
							if (isPlaylist && itsMe) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
										changes = true;
									} else {
										activity.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
										changes = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
									changes = true;
								}
							}
						}
					}
				} else {
					// Without the service only the file check runs; playback states are left
					// alone.
					AudioItem item;
					String fromUri;

					numItems = activity.playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							fromUri = item.url;
							if (activity.cacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.cached) {
									mediaState = false;
									if (caching && activity.cacheService != null) {
										if (fromUri != null && fromUri.length() > 0) {
											File cacheFile = new File(activity.cacheService.getPath(fromUri));
											if (cacheFile.exists())
												mediaState = true;
										}
									}
									if (!mediaState) {
										activity.cacheService.setCached(fromUri, false);
										changes = true;
									}
								}
							}
						}
					}
				}
			}
			// True if any entry changed, which tells onPostExecute to redraw the list.
			return changes;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changes) {
			RecyclerView.Adapter adapter;

			// A cancelled task skips the redraw.
			if (!isCancelled()) {
				if (changes && activity.recyclerView != null) {
					adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
