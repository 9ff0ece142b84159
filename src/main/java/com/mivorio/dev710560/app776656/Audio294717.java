/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService whose broadcasts keep the controls in step. The playlist
 * is built in one of two ways. If it is not expandable, it is built at once from resource arrays.
 * If it is expandable, Audio294717_PlaylistManager loads, expands and saves it as a JSON file and
 * reports back through PlaylistManagerReceiver. Shuffle and repeat modes are kept in a named
 * SharedPreferences file and copied onto both this activity's playlist and the service's playlist.
 * The lifecycle order matters: onCreate builds views and the playlist, onStart binds the service
 * and registers receivers, and onStop saves, unregisters and unbinds.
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
import android.text.Html;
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

public class Audio294717 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Group ids for the per-track context menu; the item id of each entry carries the track
	 * position, so onContextItemSelected dispatches on the group id and reads the track from the
	 * item id.
	 */
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_CACHE_TRACK = 11;
	private static final int CONTEXT_MENU_SYNC_TRACK = 12;
	private static final int CONTEXT_MENU_PLAY_TRACK = 14;
	private static final int CONTEXT_MENU_PLAY_TRACK_STREAMING = 15;
	private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
	private static final int CONTEXT_MENU_STOP_TRACK = 17;
	private static final int CONTEXT_MENU_REWIND_TRACK = 18;
	private static final int CONTEXT_MENU_SHOW_CACHED_FILE = 13;
	private static final int CONTEXT_MENU_UNCACHE_TRACK = 19;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled or started in
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Storage-permission request codes. Each also selects which RingtoneManager type setRingtone
	 * receives, both in requestRingtonePermission and in onRequestPermissionsResult.
	 */
	private static final int REQUEST_SET_RINGTONE_STORAGE_PERMISSION = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND_STORAGE_PERMISSION = 2;
	private static final int REQUEST_SET_ALARM_SOUND_STORAGE_PERMISSION = 3;
	/**
	 * Request code for the system write-settings screen; it differs from the storage codes so
	 * onActivityResult can tell this return apart.
	 */
	private static final int REQUEST_SET_RINGTONE_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Created with the activity, so callbacks from background tasks post dialog and toast work
	 * through it onto that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Saved and restored with instance state; a live item whose url equals this value skips the
	 * metadata fetch in onPrepareDialog and shows an empty status instead.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * Set only by cacheConnection. The context-menu cache actions and CacheSyncTask fall back or
	 * do nothing while it is null.
	 */
	private AudioCacheService cacheService;
	private CacheSyncTask cacheTask;
	private boolean cacheBound;

	private CacheHandle cacheHelper;

	/**
	 * Shared by every instance, because it is static; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private static boolean firstRun = true;

	/**
	 * Passed to AppInfo.getAppName to build the fallback share text when no track label is
	 * available.
	 */
	int sourceId = -1;
	/**
	 * Together with pendingPermissionType, holds a ringtone request across permission dialogs and
	 * the settings screen: the request code and the track index. Both are -1 when nothing is
	 * parked.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;

	private Toast toast = null;
	private String statusText;
	/**
	 * The track-info fields hold the text shown in DIALOG_TRACK_INFO. All are written to the saved
	 * state, so the dialog can be refilled after the activity is recreated.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. If the saved state holds it, the fetch was still running
	 * when the activity was torn down.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	private boolean pendingPlaylistLoad;
	/**
	 * True when the playlist goes through Audio294717_PlaylistManager (load, expand, save) rather
	 * than being built directly from the resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * refreshPending keeps the refresh item in the options menu. progressPending records a refresh
	 * animation asked for before that menu item existed, and onCreateOptionsMenu honours it.
	 */
	private boolean refreshPending;
	private boolean progressPending;
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;

	private AudioServiceReceiver audioServiceReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private SeekBar seekBar;
	private int toolbarColor;
	/**
	 * Starting tint values, replaced by applyColorTheme in onCreate and again whenever the toolbar
	 * swatch arrives.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * serviceBinding stays true from bindService until onStop, so onStart does not issue a second
	 * bind while the first is still outstanding.
	 */
	private boolean serviceBound = false;
	private AudioService audioService;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both whether a context-menu entry is added and whether its handler acts, so
	 * each pair must change together.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	private PlayerType playerType = PlayerType.STREAM;
	private int displayRotation = -1;

	public Audio294717() {
	}

	/**
	 * Parent activity class names come from a string-array resource rather than from code.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.mivorio.dev710560.app776656.R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(com.mivorio.dev710560.app776656.R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(Audio294717.this, "material");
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

	/**
	 * A title colour of -1 means none is available, so the controls bar keeps its background. The
	 * accent is applied either way, and applyColorTheme treats -1 as "use the toolbar theme's
	 * primary colour".
	 */
	@Override
	protected void onToolbarSwatchReady(int title, int accent) {
		if (title != -1) {
			toolbarColor = title;
			LinearLayout group = findViewById(com.mivorio.dev710560.app776656.R.id.music_controls);
			if (group != null) {
				group.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(accent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return Audio294717.this.getString(com.mivorio.dev710560.app776656.R.string.Audio294717_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Builds the controls and the list, restores the track-info and menu state, then gets the
	 * playlist either at once or through the playlist manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(com.mivorio.dev710560.app776656.R.string.Audio294717_activity_title);

		// The controls are a ViewStub inflated here. Passing -1 as the inflated id leaves the
		// inflated root with the id from its own layout.
		ViewStub v = findViewById(com.mivorio.dev710560.app776656.R.id.music_controls);
		if (v != null) {
			v.setLayoutResource(com.mivorio.dev710560.app776656.R.layout.music_controls);
			v.setInflatedId(-1);
			View mc = v.inflate();
			if (mc == null) {
				v.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields for later visibility switching; the
		// other buttons only need their click listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.mivorio.dev710560.app776656.R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.mivorio.dev710560.app776656.R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(com.mivorio.dev710560.app776656.R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(com.mivorio.dev710560.app776656.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = findViewById(com.mivorio.dev710560.app776656.R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = findViewById(com.mivorio.dev710560.app776656.R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(com.mivorio.dev710560.app776656.R.id.recycler);
		// Fixed size lets RecyclerView skip re-measuring itself when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when a track-info fetch was running or its dialog was open at save time; a load
		// started then passes a max age of 0 instead of the usual value.
		boolean retrievingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			retrievingTrackInfo = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status line back at once, before the service reconnects and sends
			// fresh text.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingPlaylistLoad = false;
		// Starts a new load or build only when the manager is idle; otherwise the running job
		// reports through PlaylistManagerReceiver, which onStart registers.
		if (!Audio294717_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev710560.app776656.R.array.Audio294717_track_types
							, com.mivorio.dev710560.app776656.R.array.Audio294717_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				// The max age is 86400000 ms, that is 24 hours, for a normal start, and 0 while
				// track info is being restored.
				loadPlaylist(!showingTrackInfo && !retrievingTrackInfo ? 86400000L : 0L);
			} else {
				// For a playlist that is not expandable, it is built synchronously from the four
				// resource arrays and attached to the list at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio294717/playlist_776656_710560_294717";
				Playlist.PlaylistExpander loaded = expander.withResources(this, com.mivorio.dev710560.app776656.R.array.Audio294717_track_files
						, com.mivorio.dev710560.app776656.R.array.Audio294717_track_titles
						, com.mivorio.dev710560.app776656.R.array.Audio294717_track_descriptions
						, com.mivorio.dev710560.app776656.R.array.Audio294717_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = loadShuffleMode();
				loaded.repeatMode = loadRepeatMode();
				loaded.className = getClass().getName();
				playlist = loaded.build();
				setupPlaylistAdapter();
			}
		} else {
			// The expandable flag is recomputed only on a fresh start; after recreation it was
			// already restored from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev710560.app776656.R.array.Audio294717_track_types
							, com.mivorio.dev710560.app776656.R.array.Audio294717_track_files);
				refreshPending = playlistExpandable;
			}
			// Shows the refresh animation for an expansion already running. It is deferred through
			// progressPending until the menu exists.
			if (Audio294717_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout)findViewById(com.mivorio.dev710560.app776656.R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// First tint pass with theme colours; onToolbarSwatchReady may repaint later.
		applyColorTheme(-1);
	}

	/**
	 * Writes the track-info dialog state and the menu flags so that onCreate can rebuild them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last stored value is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.mivorio.dev710560.app776656.R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the framework retains state across a configuration change and cleared again in
		// onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stops any track-info fetch so its callback does not act on this instance after it is
	 * destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// onSaveInstanceState has already stored trackInfoItem when the framework saves state, so
		// clearing it here does not stop a recreated activity from restarting the fetch.
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and player state each time the screen leaves the foreground.
		savePreferences();

		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * After the activity comes back from being stopped, it picks up the manager's result. An
	 * expanded playlist is expanded again, and a saved playlist is loaded from the file with a
	 * 24-hour max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio294717_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Receives the AudioService instance, then lines the service's playlist up with this screen's
	 * playlist.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The service object comes from the binder's serviceRef; serviceBound must be set
			// before updateSeekBar so later checks see the binding.
			audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A paused player makes the elapsed-time label blink, the same as the Paused broadcast
			// does.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist temp = audioService.getPlaylist();
					// A service with no playlist, or an empty one, is given this screen's playlist
					// without starting playback.
					if (temp == null || temp.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else {
						// When the service already holds an equivalent playlist, this screen
						// adopts the service's instance. Both then share the current index and
						// player state, and the adapter is pointed at that instance. A different
						// playlist in the service is left alone.
						if (playlist.isSameAs(temp)) {
							playlist = temp;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(temp);
							}
						}
					}

					if (pendingPlaylistLoad) {
						playTrackAt(0);
						pendingPlaylistLoad = false;
					}
				}
			}

			// The indicators are read from preferences, not from the service, so they match what
			// the menus show.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * Once connected to the cache service, it asks the service to load its index file so the cache
	 * states can be queried.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
			cacheBound = true;
			cacheService.requestLoad("Audio294717_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Re-finds the seek bar on each call, because onStop clears the field. The bar is enabled only
	 * while the service holds this screen's playlist.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(com.mivorio.dev710560.app776656.R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				// Until the player is prepared, the duration is not valid, so only the progress is
				// reset.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed only when the cached view field is null. onStop and
					// playTrackAt clear that field to force this refresh.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					// A position or duration of -1 from the service is shown as 0:00 instead of
					// being formatted.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Starts the once-a-second progress loop; progressUpdater keeps reposting
						// itself only while the service reports playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is installed again on every call and only acts on user drags. Drags
				// seek the player only when this playlist is the one loaded.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							// The time label follows the bar even when this playlist isn't the one playing.
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Polls the service every 1000 ms for the position. The chain ends by itself once the service
	 * is not playing, and updateSeekBar or a Playing broadcast starts it again.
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
						// A position of -1 is passed straight to setProgress, and ProgressBar
						// clamps it to the bar's minimum.
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Exactly one of play and pause is visible. A playing service counts as playing only when it
	 * holds this screen's playlist, so another playlist playing still shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.mivorio.dev710560.app776656.R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.mivorio.dev710560.app776656.R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Binds the player service and registers the three broadcast receivers. Each step is guarded,
	 * so a repeated onStart does not bind or register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running. The START action and
			// player type 0 travel with the bind intent.
			Intent intent = new Intent("com.mivorio.dev710560.app776656.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Receivers are registered only while the field is null; onStop unregisters them and sets
		// the field back to null, so registration pairs with one onStop.
		if (audioServiceReceiver == null) {
			// Bind this BroadcastReceiver to state change messages on the audio service.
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
			// Bind this BroadcastReceiver to ringtone messages.
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Bind this BroadcastReceiver to playlist messages.
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app776656.Audio294717.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app776656.Audio294717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app776656.Audio294717.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app776656.Audio294717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app776656.Audio294717.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// audioService is not cleared by onStop, so after a restart this may briefly use the
		// previous reference until onServiceConnected replaces it.
		updateSeekBar();
	}

	/**
	 * Mirrors onStart: saves an expandable playlist, cancels background work, unbinds and
	 * unregisters, and drops the cached views so they are looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// No save is queued while the manager is already saving or expanding, so two writes to
			// the same file are not started together.
			if (!Audio294717_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both binding flags are reset, so the next onStart binds again.
		if (serviceBound) {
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

		// These cached views are cleared so updateSeekBar and setTrackTitle look them up again
		// after a restart.
		trackTitleView = null;
		seekBar = null;

		stopBlinking();
		stopRefreshAnimation();
	}

	/**
	 * Finishes a parked ringtone request once storage access is granted. The request code picks
	 * the ringtone type, and pendingPermissionType supplies the track index.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE_STORAGE_PERMISSION:
				// An empty grantResults array means the request was interrupted, so nothing is
				// set.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_SET_NOTIFICATION_SOUND_STORAGE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_SET_ALARM_SOUND_STORAGE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The parked request is cleared after every result, including codes handed to super.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Returning from the write-settings screen, the grant is read from canWriteSettings rather
	 * than from resultCode. If it was granted and a request is parked, the chain goes on to the
	 * storage-permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE_WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
						requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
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

	/**
	 * Dispatches the transport buttons and the two mode indicators by view id; a null view is
	 * ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == com.mivorio.dev710560.app776656.R.id.play) {
				if (audioService != null) {
					// Play always hands this screen's playlist to the service first, so the play
					// intent's track index refers to this list. The index falls back to 0 when
					// there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == com.mivorio.dev710560.app776656.R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == com.mivorio.dev710560.app776656.R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == com.mivorio.dev710560.app776656.R.id.prev) {
				// When the service is playing this list, prev and next are service commands.
				// Otherwise only the local cursor moves and the list is redrawn to show it.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.mivorio.dev710560.app776656.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == com.mivorio.dev710560.app776656.R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.mivorio.dev710560.app776656.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == com.mivorio.dev710560.app776656.R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
				// switches to SEQUENTIAL.
				Playlist.ShuffleMode mode = loadShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, Audio294717.this.getString(com.mivorio.dev710560.app776656.R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, Audio294717.this.getString(com.mivorio.dev710560.app776656.R.string.audio_shuffle_is_off));
				}
			} else if (id == com.mivorio.dev710560.app776656.R.id.indicator_repeat) {
				Playlist.RepeatMode mode = loadRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, Audio294717.this.getString(com.mivorio.dev710560.app776656.R.string.repeating_current_song));
							break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, Audio294717.this.getString(com.mivorio.dev710560.app776656.R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, Audio294717.this.getString(com.mivorio.dev710560.app776656.R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry uses its action as the group id and the track position as the item id;
	 * onContextItemSelected decodes both.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				// The track-info entry is offered only when the item exists; otherwise only the
				// generic header is set.
				menu.setHeaderTitle(audioItem.title);
					menu.add(CONTEXT_MENU_TRACK_INFO
							, position
							, 0
							, com.mivorio.dev710560.app776656.R.string.audio_context_menu_track_info)
					;
			} else {
				menu.setHeaderTitle(com.mivorio.dev710560.app776656.R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a device with a phone radio; isPhoneCapable reports
			// false when the phone type is none.
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(CONTEXT_MENU_SET_RINGTONE
						, position
						, 0
						, com.mivorio.dev710560.app776656.R.string.audio_context_menu_ringtone)
				;
			}

			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND
						, position
						, 0
						, com.mivorio.dev710560.app776656.R.string.audio_context_menu_notification_sound)
				;
			}

			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_SET_ALARM_SOUND
						, position
						, 0
						, com.mivorio.dev710560.app776656.R.string.audio_context_menu_alarm_sound)
				;
			}

			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, com.mivorio.dev710560.app776656.R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id; the item id is the track position. An id of -1 or an unknown
	 * group goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		int position = item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {
				case CONTEXT_MENU_SET_RINGTONE:
					if (ringtoneEnabled) {
						// Ringtone types are set in two permission steps. If the system setting
						// can already be written, the storage check runs now. Otherwise the
						// write-settings request is parked first, and onActivityResult resumes the
						// storage step.
						if (canWriteSettings()) {
							requestRingtonePermission(REQUEST_SET_RINGTONE_STORAGE_PERMISSION, position);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE_STORAGE_PERMISSION, position);
						}
					}
					break;

				case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(REQUEST_SET_NOTIFICATION_SOUND_STORAGE_PERMISSION, position);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND_STORAGE_PERMISSION, position);
						}
					}
					break;

				case CONTEXT_MENU_SET_ALARM_SOUND:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(REQUEST_SET_ALARM_SOUND_STORAGE_PERMISSION, position);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND_STORAGE_PERMISSION, position);
						}
					}
					break;

				case CONTEXT_MENU_SHARE:
					if (shareEnabled) {
						Intent tmpIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								// formatTrackLabel already wraps the label in the listening_to
								// string; the app-name text is used only if that comes back empty.
								String trackText = formatTrackLabel(audioItem);
								String shareText = trackText.length() != 0 ? trackText : Audio294717.this.getString(com.mivorio.dev710560.app776656.R.string.listening_to, AppInfo.getAppName(this, sourceId));
								tmpIntent = new Intent("android.intent.action.SEND");
								tmpIntent.setType("text/plain");
								tmpIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, com.mivorio.dev710560.app776656.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, com.mivorio.dev710560.app776656.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (tmpIntent != null) {
							startActivity(tmpIntent);
						}
					}
					break;

				case CONTEXT_MENU_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.source.isLive();
							// The fetch itself starts in onPrepareDialog for
							// DIALOG_GETTING_TRACK_INFO; the chosen item is passed there through
							// trackInfoItem.
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case CONTEXT_MENU_CACHE_TRACK:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Live streams and items that cannot be downloaded are not cached. If the
						// cache service is not bound, a DOWNLOAD intent starts it instead.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.url, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", true);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				// Same as caching, but the download is sent with autoplay off and the third
				// startDownload argument false.
				case CONTEXT_MENU_SYNC_TRACK:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.url, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case CONTEXT_MENU_SHOW_CACHED_FILE:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;

				case CONTEXT_MENU_PLAY_TRACK:
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case CONTEXT_MENU_PLAY_TRACK_STREAMING:
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause and stop act only when the service holds an equivalent playlist and the
				// chosen row is its current track.
				case CONTEXT_MENU_PAUSE_TRACK:
					if (audioService != null && playlist != null) {
						Playlist curPlaylist = audioService.getPlaylist();
						if (playlist.isSameAs(curPlaylist) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case CONTEXT_MENU_STOP_TRACK:
					if (audioService != null && playlist != null) {
						Playlist curPlaylist = audioService.getPlaylist();
						if (playlist.isSameAs(curPlaylist) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				// On the current track, rewinding seeks the player to 0 and zeroes the cached
				// progress. On any other track, only the cached progress is zeroed. The list is
				// redrawn only when one of these happened.
				case CONTEXT_MENU_REWIND_TRACK:
					if (audioService != null && playlist != null) {
						boolean changed;
						Playlist curPlaylist = audioService.getPlaylist();
						if (playlist.isSameAs(curPlaylist) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUrl(position), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(position), 0);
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
					break;

				case CONTEXT_MENU_UNCACHE_TRACK:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.url);
							} else {
								Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
					break;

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
	 * Inflates the options menu and then removes what does not apply. The refresh item is kept
	 * only for an expandable playlist and is stored so the refresh animation can expand and
	 * collapse its action view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev710560.app776656.R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(com.mivorio.dev710560.app776656.R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(com.mivorio.dev710560.app776656.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.mivorio.dev710560.app776656.R.id.share);
		}

		// A refresh animation requested before the menu existed starts here, once refreshMenuItem
		// is set.
		if (refreshPending) {
			refreshMenuItem = menu.findItem(com.mivorio.dev710560.app776656.R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.mivorio.dev710560.app776656.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Ticks the submenu entries matching the stored modes each time the menu is shown, so they
	 * follow changes made through the indicators.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(com.mivorio.dev710560.app776656.R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu sub = shuffleMenu.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode mode = loadShuffleMode();
				MenuItem shuffleOptionMenu = sub.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? com.mivorio.dev710560.app776656.R.id.shuffle_mode_off : com.mivorio.dev710560.app776656.R.id.shuffle_mode_on);
				if (shuffleOptionMenu != null) {
					shuffleOptionMenu.setChecked(true);
				}

			}
		}

		MenuItem repeatMenu = menu.findItem(com.mivorio.dev710560.app776656.R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu sub = repeatMenu.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int menuId;
				switch (mode) {
					case ALL_TRACKS:
						menuId = com.mivorio.dev710560.app776656.R.id.repeat_mode_all;
						break;

					case OFF:
						menuId = com.mivorio.dev710560.app776656.R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						menuId = com.mivorio.dev710560.app776656.R.id.repeat_mode_single;
						break;

					default:
						menuId = com.mivorio.dev710560.app776656.R.id.repeat_mode_off;
						break;
				}

				MenuItem repeatMenuItem = sub.findItem(menuId);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Refresh saves the scroll position first and then re-expands the playlist from the
		// resource arrays.
		switch (item.getItemId()) {
			case com.mivorio.dev710560.app776656.R.id.refresh:
				savePreferences();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case com.mivorio.dev710560.app776656.R.id.goto_current_track:
				Toast.makeText(this, com.mivorio.dev710560.app776656.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case com.mivorio.dev710560.app776656.R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// The shuffle entries leave handled false, so super.onOptionsItemSelected also
			// receives them after the mode changes.
			case com.mivorio.dev710560.app776656.R.id.shuffle_mode_off:
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case com.mivorio.dev710560.app776656.R.id.shuffle_mode_on:
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// The repeat entries report handled only when a playlist exists; without one, the mode
			// is not changed and the item goes to super.
			case com.mivorio.dev710560.app776656.R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case com.mivorio.dev710560.app776656.R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case com.mivorio.dev710560.app776656.R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// Share text comes first from the service's now-playing text, skipping the no_track
			// placeholder, plus the current item's url when it can be shared. If the player is not
			// prepared, the local current item is used. The app name is the last fallback.
			case com.mivorio.dev710560.app776656.R.id.share:
				String shareRow = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackText = audioService.getNowPlayingText();
					if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
						shareRow = getString(R.string.listening_to, trackText);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (shareRow.length() > 0) {
							shareRow += " ";
						}
						shareRow += audioItem.url;
					}
				} else {
					if (playlist != null) {
						int currentTrack = playlist.getCurrentIndex();
						if (currentTrack != -1) {
							AudioItem audioItem = playlist.getCurrentItem();
							shareRow = formatTrackLabel(audioItem);
						}
					}
				}

				if (shareRow.length() == 0) {
					shareRow = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
				}

				Intent tmpIntent = new Intent("android.intent.action.SEND");
				tmpIntent.setType("text/plain");
				tmpIntent.putExtra(Intent.EXTRA_TEXT, shareRow);
				startActivity(tmpIntent);
				handled = true;
				break;

			default:
				break;

		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Builds the two managed dialogs. Cancelling the progress dialog cancels the running fetch and
	 * removes the dialog, so the next showDialog builds it fresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dlg = new ProgressDialog(this);
				d = dlg;
				dlg.setMessage(getString(com.mivorio.dev710560.app776656.R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate(com.mivorio.dev710560.app776656.R.layout.audio_track_info, null);
				d = new android.support.v7.app.c.a(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both closing paths clear showingTrackInfo, so a later recreation does
						// not reopen the dialog.
						showingTrackInfo = false;
					}
				}).a(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).b();
				break;

			default:
				d = super.onCreateDialog(id);
		}

		return d;
	}

	/**
	 * For DIALOG_TRACK_INFO, copies the stored text into the view. For DIALOG_GETTING_TRACK_INFO,
	 * starts the matching fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView t = trackInfoView.findViewById(com.mivorio.dev710560.app776656.R.id.title_text);
					if (t != null) {
						// An empty title falls back to the track_has_no_title string.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							t.setText(trackInfoTitle);
						} else {
							t.setText(Audio294717.this.getString(com.mivorio.dev710560.app776656.R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(com.mivorio.dev710560.app776656.R.id.artist_heading);
					View line = trackInfoView.findViewById(com.mivorio.dev710560.app776656.R.id.artist_line);
					TextView artistView = trackInfoView.findViewById(com.mivorio.dev710560.app776656.R.id.artist_text);
					// Each section shows its heading, divider and text together when its string is
					// non-empty, and hides all three otherwise. Artist, album, year, status and
					// description follow this same pattern.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(com.mivorio.dev710560.app776656.R.id.album_heading);
					line = trackInfoView.findViewById(com.mivorio.dev710560.app776656.R.id.album_line);
					TextView albumView = trackInfoView.findViewById(com.mivorio.dev710560.app776656.R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(com.mivorio.dev710560.app776656.R.id.year_heading);
					line = trackInfoView.findViewById(com.mivorio.dev710560.app776656.R.id.year_line);
					TextView yearView = trackInfoView.findViewById(com.mivorio.dev710560.app776656.R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(com.mivorio.dev710560.app776656.R.id.shoutcast_heading);
					line = trackInfoView.findViewById(com.mivorio.dev710560.app776656.R.id.shoutcast_line);
					TextView shoutcastView = trackInfoView.findViewById(com.mivorio.dev710560.app776656.R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(com.mivorio.dev710560.app776656.R.id.description_heading);
					line = trackInfoView.findViewById(com.mivorio.dev710560.app776656.R.id.description_line);
					TextView descriptionView = trackInfoView.findViewById(com.mivorio.dev710560.app776656.R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(com.mivorio.dev710560.app776656.R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text is laid out;
								// a scroll attempted earlier could be limited by content that has
								// not yet been measured.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem audioItem = trackInfoItem;
				if (audioItem != null) {
					// Live items use MetadataFetchTask, unless their url matches lastBadHtml; in
					// that case the dialog opens at once with an empty status.
					if (audioItem.source.isLive()) {
						if (isNewTrackInfo(audioItem.url)) {
							trackInfoItem = audioItem;
							MetadataFetchTask.LoadListener listener = new Audio294717_MetadataListener(this, audioItem);

							MetadataFetchTask task = new MetadataFetchTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{audioItem.url});
						} else {
							showTrackInfo(audioItem, StreamStatus.empty());
						}
					} else {
						// Items that are not live get a TrackInfoListener. It clears the task
						// fields and posts the result to handler, so the dialog work runs on the
						// activity's thread whichever thread delivers the callback.
						trackInfoItem = audioItem;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(final TrackInfo info) {
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											if (info != null) {
												showingTrackInfo = true;
												// Html.fromHtml converts the stored title to plain
												// text, dropping any markup.
												trackInfoTitle = Html.fromHtml(audioItem.title).toString();
												trackInfoArtist = info.artist;
												trackInfoAlbum = info.album;
												trackInfoYear = info.year;
												// Items that are not live have no stream status, so
												// that section is blanked and hidden.
												trackInfoShoutcast = "";
												trackInfoDescription = audioItem.description;
												trackInfoScrollY = 0;
												showDialog(DIALOG_TRACK_INFO);
											} else {
												String uriLabel = audioItem != null ? audioItem.url : "(null)";
												String text = Audio294717.this.getString(com.mivorio.dev710560.app776656.R.string.unable_to_download, uriLabel);
												Toast.makeText(Audio294717.this, text, Toast.LENGTH_LONG).show();
												text = Audio294717.this.getString(com.mivorio.dev710560.app776656.R.string.internet_access_is_required);
												Toast.makeText(Audio294717.this, text, Toast.LENGTH_LONG).show();
											}
										}
									});
								}
							}
						};

						// Asset paths are prefixed with the playlist folder when it is set. For
						// example, folder "audio" and url "a.mp3" open "audio/a.mp3"; with no
						// folder, "a.mp3" is opened as is.
						if (audioItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String fromFileName = audioItem.url;
								String folder = playlist != null ? playlist.folder : null;
								String path = folder != null && !"".equals(folder) ? folder + "/" + fromFileName : fromFileName;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											String uriLabel = audioItem != null ? audioItem.url : "(null)";
											String text = Audio294717.this.getString(com.mivorio.dev710560.app776656.R.string.unable_to_get_track_info, uriLabel);
											Toast.makeText(Audio294717.this, text, Toast.LENGTH_LONG).show();
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{audioItem.url});
						}
					}
				} else {
					// With no item to look up, the progress dialog is dismissed with a generic
					// error.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								Toast.makeText(Audio294717.this, Audio294717.this.getString(com.mivorio.dev710560.app776656.R.string.unable_to_get_track_info_generic), Toast.LENGTH_LONG).show();
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Fills the track-info fields from a stream status and opens the dialog. It is package-visible
	 * so a metadata listener can call it; the UI work is posted to handler.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamStatus info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// A null or empty status leaves only the item title. Otherwise the song title
					// goes below the item title after two line separators: for example, "Station"
					// and "Song" give "Station", a blank line, then "Song".
					if (info == null || info == StreamStatus.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						String lineSep = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + lineSep + lineSep + info.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						// A non-zero status reads as online. The listener counts and bitrate each
						// take one line of the status section.
						String status = info.status != 0 ? Audio294717.this.getString(R.string.metadata_status_online) : Audio294717.this.getString(R.string.metadata_status_offline);
						trackInfoShoutcast = status + lineSep + Audio294717.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep + Audio294717.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep + Audio294717.this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep + Audio294717.this.getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Artist, album and year are blanked so values from an earlier, non-live
					// lookup do not appear with this stream.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackInfo(audioItem.url);
				}
			});
		}
	}

	/**
	 * Registered in onStart for the ringtone service's two result actions; onReceive reads and
	 * compares the action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev710560.app776656.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies results from the playlist manager. A loaded or expanded playlist replaces this
	 * screen's playlist; a missing file starts an expansion; an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app776656.Audio294717.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This check runs before the playlist is replaced. It is true when the service has
				// no playlist or holds the old one, and only then is the service given the new
				// list.
				boolean syncPlaylists = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Modes come from preferences rather than from the loaded file, so the user's
				// current choice wins over what was stored.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist temp = Audio294717_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// Writes the freshly loaded list back through the manager.
					savePlaylist();

					if (syncPlaylists) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev710560.app776656.Audio294717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev710560.app776656.Audio294717.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncPlaylists = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist temp = Audio294717_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (syncPlaylists) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The refresh animation stops on EXPANDED even when the manager supplied no
				// playlist.
				stopRefreshAnimation();
			} else if (!"com.mivorio.dev710560.app776656.Audio294717.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev710560.app776656.Audio294717.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException for any other string.
				String status = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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
	 * Produces "audio_event" from the lower-cased activity type.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Reads the repeat mode from the shared mode preferences, defaulting to OFF when none is
	 * stored. valueOf throws for a stored name that is not a constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		// The fallback chain (playlist, then service, then OFF) runs only when no mode was read.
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
	 * Same scheme as loadRepeatMode under key PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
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
	 * Applies a shuffle mode to the local playlist and the service's playlist, updates the
	 * indicator and stores the choice. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String messageText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Switching to SHUFFLE reshuffles the local list and redraws it; SEQUENTIAL only
			// changes the mode field.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		Playlist tmpPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (tmpPlaylist != null) {
			tmpPlaylist.shuffleMode = mode;
			// The service's list is shuffled separately only when its order differs from the local
			// list. When onServiceConnected has made both the same instance, hasSameOrder keeps it
			// from being shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !tmpPlaylist.hasSameOrder(playlist))) {
				tmpPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = Audio294717.this.getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so loadShuffleMode reads the new value at once.
				editor.commit();
			}
		}

		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}

	/**
	 * SHUFFLE only re-tints with the accent colour and keeps whatever icon is set; the other cases
	 * reset the icon and use the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = findViewById(com.mivorio.dev710560.app776656.R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SHUFFLE:
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(Audio294717.this.getResources().getDrawable(com.mivorio.dev710560.app776656.R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator.setImageDrawable(Audio294717.this.getResources().getDrawable(com.mivorio.dev710560.app776656.R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

			}
		}
	}

	/**
	 * The service's mode is changed through its setter and the local playlist's directly, then the
	 * indicator and preferences are updated.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String messageText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and ONE_TRACK use the accent tint, OFF
	 * the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = findViewById(com.mivorio.dev710560.app776656.R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(Audio294717.this.getResources().getDrawable(com.mivorio.dev710560.app776656.R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(Audio294717.this.getResources().getDrawable(com.mivorio.dev710560.app776656.R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev710560.app776656.R.attr.colorPrimary));
					// This call replaces the colour filter set just before it, so the accent
					// colour is the one shown.
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(Audio294717.this.getResources().getDrawable(com.mivorio.dev710560.app776656.R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(Audio294717.this.getResources().getDrawable(com.mivorio.dev710560.app776656.R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

			}
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * scrolls to the row that savePreferences stored.
	 */
	private void setupPlaylistAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this
						, this
						, this
						, playlist
						, com.mivorio.dev710560.app776656.R.layout.audio_list_row_audio294717));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// getPreferences is this activity's own file, separate from the named file that holds
			// the modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingPlaylistLoad && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}

				pendingPlaylistLoad = false;
			}
		}
	}

	/**
	 * Keeps the text in statusText so onSaveInstanceState can carry it across recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(com.mivorio.dev710560.app776656.R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(com.mivorio.dev710560.app776656.R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(com.mivorio.dev710560.app776656.R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * True whenever the service holds an equivalent playlist, whether or not it is actually
	 * playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Selects the track locally and asks the service to play it. The adapter lookup doubles as the
	 * position check: no item means no request.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes the next updateSeekBar refresh the title from
			// the service.
			trackTitleView = null;
			// When the service is not bound yet, the play intent is reused for the bind;
			// onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	// Hands the new playlist to the service, carrying over the current track and player state when it is the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.reset();
				if (current != newPlaylist) {
					// A service holding a different playlist is left untouched.
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The old list's index is trusted only if its item is the track the service is
					// actually on. Otherwise the service's current item is looked up in the new
					// list, first by item and then by url. For example, a track at index 3 in the
					// old list that sits at index 5 in the new one selects 5.
					if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem())) {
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's player state, so the rows show the same
				// state as before.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Blinking toggles the elapsed-time label through blinkTimer while playback is paused.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		// Stopping always leaves the label visible, even if it was hidden mid-blink.
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(com.mivorio.dev710560.app776656.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Keeps the controls in step with service broadcasts. Every broadcast is ignored unless the
	 * service holds this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcastAction = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED".equals(broadcastAction)) {
					String stateText = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.STATE");
					intent.getIntExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
					// The state extra must name a PlaybackState constant; valueOf throws
					// otherwise.
					switch (AudioService.PlaybackState.valueOf(stateText)) {
						default:
							break;

						// Preparing shows the new title and the pause button and zeroes the
						// progress before playback starts.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;

						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;

						// Stopped clears the title unless it is already the no_track placeholder.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
					}

					// Rows are redrawn after any state change so each shows its playing or paused
					// mark.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED".equals(broadcastAction)) {
					if (seekBar != null) {
						int pos = intent.getIntExtra("com.mivorio.dev710560.app776656.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
				} else if ("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction)) {
					String text = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track placeholder. While the player is stopped
					// and a real title is shown, new text is replaced by an empty title.
					if (text != null && text.length() != 0) {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = getString(R.string.no_track);
					}

					setTrackTitle(text);
				} else if ("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED".equals(broadcastAction)) {
				} else if ("com.mivorio.dev710560.app776656.broadcast.ERROR".equals(broadcastAction)) {
					String errorMsg = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.ERROR_MESSAGE");
					if (errorMsg != null) {
						setTrackTitle(errorMsg);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Asks the playlist manager to write the playlist to Audio294717_playlist.json. The playlist
	 * goes through the manager's static slot rather than the intent, so it is set before the
	 * intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio294717.PlaylistManager.action.SAVE"
				, null
				, this
				, Audio294717_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio294717_playlist.json");

		Audio294717_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * maxAge is in milliseconds and goes to the manager, which decides whether the saved file is
	 * recent enough. The answer arrives as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio294717.PlaylistManager.action.LOAD"
				, null
				, this
				, Audio294717_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio294717_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio294717.PlaylistManager.action.EXPAND"
				, null
				, getApplicationContext()
				, Audio294717_PlaylistManager.class);
		// The manager is seeded with an empty playlist carrying the id, source, modes and class
		// name; the tracks are filled in from the resource arrays named in the intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio294717/playlist_776656_710560_294717";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		Audio294717_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev710560.app776656.R.array.Audio294717_track_files);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev710560.app776656.R.array.Audio294717_track_titles);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev710560.app776656.R.array.Audio294717_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev710560.app776656.R.array.Audio294717_track_types);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio294717_playlist.json");
		// The manager saves after expanding, so the EXPANDED branch of PlaylistManagerReceiver
		// does not call savePlaylist.
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The animation runs until an EXPANDED or ERROR_EXPANDING broadcast stops it.
		startRefreshAnimation();
	}

	/**
	 * Expands the refresh item's action view. If the menu is not built yet, it records
	 * progressPending instead, and onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		progressPending = false;
	}

	/**
	 * Each tick sets the label from blinkVisible and then flips the flag, so the label alternates
	 * visible and invisible; nothing changes while the view is null.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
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
	 * Saves the first fully visible row, the player state and the current track into this
	 * activity's preferences.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, for example in an empty list, -1 is returned and
			// stored as 0.
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = Audio294717.this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Turns a RingtoneManager type into its display name for error messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int rt) {
		String ringtoneName = null;
		switch (rt) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneName = Audio294717.this.getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneName = Audio294717.this.getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				ringtoneName = Audio294717.this.getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + rt);
		}

		return ringtoneName;
	}

	/**
	 * Parks the request and asks the user to open the system write-settings page for this package.
	 * Any answer other than the positive button clears the parked request, and so does cancelling.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = trackIndex;
		int messageId = R.string.write_settings_permission_request;
		String msg = Audio294717.this.getString(messageId);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app776656"));
						// The result comes back in onActivityResult under
						// REQUEST_SET_RINGTONE_WRITE_SETTINGS_PERMISSION, which then continues the
						// chain.
						startActivityForResult(intent, REQUEST_SET_RINGTONE_WRITE_SETTINGS_PERMISSION);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
					default:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		};

		showConfirmDialog(msg, okListener, cancelListener);
	}

	/**
	 * Parks the request, then checks the storage permission. If it is granted, the ringtone is set
	 * at once and the request is cleared. If not, the code first shows a reason dialog when the
	 * platform asks for one, then requests the permission. onRequestPermissionsResult finishes the
	 * request.
	 */
	private void requestRingtonePermission(int requestCode, final int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = trackIndex;
		boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!hasPermission) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio294717.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				int messageId = R.string.file_save_permission_request;
				String msg = Audio294717.this.getString(messageId);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The parked request code is used, so the result maps to the same
								// ringtone type as the original choice.
								ActivityCompat.requestPermissions(Audio294717.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;

							default:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				};

				showConfirmDialog(msg, okListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case REQUEST_SET_RINGTONE_STORAGE_PERMISSION:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_SET_NOTIFICATION_SOUND_STORAGE_PERMISSION:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_SET_ALARM_SOUND_STORAGE_PERMISSION:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings;
		// Before API 23 (M) there is no runtime grant for writing system settings, so it is
		// treated as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}

		return canWriteSettings;
	}

	/**
	 * False for a null url or one equal to lastBadHtml.
	 */
	private boolean isNewTrackInfo(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Reports false only when TelephonyManager reports PHONE_TYPE_NONE; a missing TelephonyManager
	 * counts as capable.
	 */
	private boolean isPhoneCapable() {
		boolean isCapable = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			int type = tm.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				isCapable = false;
			}
		}

		return isCapable;
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist and track exist, that
	 * the track is not a live stream, and that a ringtone has a phone. Then it starts
	 * SetRingtoneService with the item, the folder and the type.
	 */
	private void setRingtone(final int trackIndex, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						String typeName = getRingtoneTypeName(type);
						String msg = Audio294717.this.getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(Audio294717.this, msg, Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio294717.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Audio294717.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio294717.this, com.mivorio.dev710560.app776656.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio294717.this, com.mivorio.dev710560.app776656.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(type);
			String msg = Audio294717.this.getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(Audio294717.this, msg, Toast.LENGTH_LONG).show();
		}
	}

	private void showConfirmDialog(String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.c.a(this).b(msg)
				.a(okListener)
				.b(okListener)
				.a(cancelListener)
				.b()
				.show();
	}

	/**
	 * Builds "title (artist, album, year)" with only the parts present, then adds the url when it
	 * can be shared. For example, title "Song", artist "A" and year "2001" give "Song (A, 2001)".
	 * With no title, the url alone is used. The result is wrapped in the listening_to string.
	 */
	private String formatTrackLabel(AudioItem audioItem) {
		String shareRow;
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				shareRow = audioItem.title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					shareRow += " (";
					if (hasArtist) {
						shareRow += artist;
						if (hasAlbum) {
							shareRow += ", " + album;
						}
						if (hasYear) {
							shareRow += ", " + year;
						}
					} else if (hasAlbum) {
						shareRow += album;
						if (hasYear) {
							shareRow += ", " + year;
						}
					} else if (hasYear) {
						shareRow += year;
					}
					shareRow += ")";
				}
				if (audioItem.hasShareableUri()) {
					if (shareRow.length() > 0) {
						shareRow += " ";
					}
					shareRow += audioItem.url;
				}
			} else {
				if (audioItem.url != null && audioItem.url.length() > 0) {
					shareRow = audioItem.url;
				} else {
					shareRow = "";
				}
			}
		} else {
			shareRow = "";
		}

		return Audio294717.this.getString(R.string.listening_to, shareRow);
	}

	/**
	 * Reuses one Toast, so quick changes replace the shown text instead of queuing several toasts.
	 */
	private void showToast(String messageText) {
		if (messageText != null && messageText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(messageText);
				toast.show();
			}
		}
	}

	/**
	 * An accent of -1 means the toolbar theme's primary colour is used. The inactive tint is the
	 * theme's secondary colour, with the accent as its fallback.
	 */
	private void applyColorTheme(int accent) {
		if (accent == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeResource(this, com.mivorio.dev710560.app776656.R.attr.toolbar_theme);
			// With no toolbar theme, accentColor keeps its previous value.
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			accentColor = accent;
		}

		inactiveColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveThemeResource(this, com.mivorio.dev710560.app776656.R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}

		ImageView v = findViewById(com.mivorio.dev710560.app776656.R.id.play);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(com.mivorio.dev710560.app776656.R.id.pause);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView t = findViewById(com.mivorio.dev710560.app776656.R.id.track_title);
		if (t != null) {
			t.setTextColor(accentColor);
		}
		t = (TextView)findViewById(com.mivorio.dev710560.app776656.R.id.time_current);
		if (t != null) {
			t.setTextColor(accentColor);
		}
		v = (ImageView)findViewById(com.mivorio.dev710560.app776656.R.id.prev);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(com.mivorio.dev710560.app776656.R.id.next);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(com.mivorio.dev710560.app776656.R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView)findViewById(com.mivorio.dev710560.app776656.R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		t = (TextView)findViewById(com.mivorio.dev710560.app776656.R.id.time_total);
		if (t != null) {
			t.setTextColor(accentColor);
		}
	}

	/**
	 * Brings the cache service's per-track records into line with the files on disk and the
	 * player's state, reading the activity's fields from a background thread. It returns whether
	 * any record changed, and onPostExecute then redraws the list unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio294717 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean enableCache = CacheSettings.isStorageAvailable();
				boolean enableAutocache = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, an empty item is compared instead; the
					// current-track branch below also requires isCurrentList.
					AudioItem currentTrack = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = activity.playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;
							boolean isCurrent = audioItem.isSameAs(currentTrack);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									// A cached flag stays only while caching storage is available
									// and the file exists at the service's path for the url.
									boolean isCached = enableCache && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists();
									// Mark it uncached if caching is off or the file is missing.
									if (!isCached) {
										activity.cacheService.setCached(uri, false);
										changed = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued tracks start downloading, except
								// live streams and items that cannot be downloaded.
								if (enableAutocache && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
										activity.cacheService.startDownload(audioItem.url, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING record that is not the service's
									// current track is reset to STOPPED.
									if (!isCurrentList || !isCurrent) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current track is marked STREAMING or PLAYING while it
							// plays, and PAUSED while it is paused.
							if (isCurrentList && isCurrent) {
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
					// Without the player service, only the cached flags are checked.
					int numTracks = activity.playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem ci = activity.cacheService.getItem(uri);
								if (ci.cached) {
									boolean isCached = enableCache && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists();
									// Mark it uncached if caching is off or the file is missing.
									if (!isCached) {
										activity.cacheService.setCached(uri, false);
										changed = true;
									}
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

			// The change flag is boxed so the untyped AsyncTask can return it to onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter dataSource = activity.recyclerView.getAdapter();
					if (dataSource != null) {
						dataSource.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
