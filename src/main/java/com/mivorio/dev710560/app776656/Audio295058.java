/*
 * onCreate restores saved state and either builds the playlist from resources or asks the playlist
 * manager to load it; onStart binds AudioService and registers three receivers, and onStop saves,
 * unbinds and unregisters them. The playlist field is shared with the service: on connect the
 * activity adopts the service's instance when both are the same playlist, or hands its own over
 * when the service holds none or an empty one. Showing dialog 3 starts a track-info fetch whose
 * listeners fill the trackInfo fields and open dialog 2. Setting a track as a sound passes through
 * write-settings and storage permission checks, parked in pendingType and pendingIndex.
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
 * Player screen for one fixed playlist. It binds to AudioService for playback and reflects the
 * service state in a seek bar, a title line and play and pause buttons. When the track resources
 * are expandable, the playlist is loaded, expanded and saved through Audio295058_PlaylistManager,
 * and results arrive as broadcasts.
 */
public class Audio295058 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * Passed to AppInfo.getAppName to build the fallback share text when no track text is
	 * available.
	 */
	int defaultSourceId = -1;

    private static boolean enabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Playlist shown in the list; onServiceConnected and the playlist receiver can replace it with
	 * another instance, so a reference held across those callbacks may go stale.
	 */
	private Playlist playlist;

	/**
	 * Tints for the controls and the mode indicators; applyThemeColors overwrites them from the
	 * toolbar theme or an accent color, and secondaryColor equals primaryColor when no toolbar
	 * theme resolves.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Menu type (1 ringtone, 2 notification sound, 3 alarm) and track index of a set-as-sound
	 * request waiting on a permission; -1 in either means nothing is waiting.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private int toolbarColor;
	private String statusText;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation later, and the flag is kept across recreation
	 * through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh menu item; when false onCreateOptionsMenu removes it and nulls
	 * refreshMenuItem.
	 */
	private boolean needRefresh;

	private boolean expandPending;

	private boolean configChanging;
	private boolean playlistExpandable;

	private AudioService audioService;
    private boolean serviceBound;
	private AudioServiceReceiver audioServiceReceiver;

	private AudioCacheService cacheService;
	private CacheHandle cacheLoader;
	private Audio295058.CacheSyncTask cacheSyncTask;
	private boolean cacheBound;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Guards onStart against a second bind while an earlier bindService has not connected yet;
	 * onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	/**
	 * Flipped by each blinker tick, so the current-time text alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;

	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlaylistManagerReceiver playlistReceiver;

	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Contents of track-info dialog 2. The track-info listeners, the fallback and
	 * setStreamTrackInfo write them, onPrepareDialog reads them, and onSaveInstanceState keeps
	 * them across recreation; trackInfoScrollY is the dialog's vertical scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info dialog 3 fetches; set before showDialog(3) and cleared when a result, a
	 * fallback or a cancel arrives. It is saved as GettingTrackInfo so a recreated activity knows
	 * a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * Compared by isNewHtml with a live item's url; when they match, onPrepareDialog skips the
	 * metadata fetch and shows the item with an empty status. Being volatile, a write made on any
	 * thread is seen by the next read.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 should be up; the dialog's button and cancel clear it, and
	 * onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service instance is taken from the binder; from here on the player controls and
			// the list work against it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// The seek bar is refreshed first; it stays disabled unless the service is already
			// playing this playlist.
			updateSeekBar();

			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Reconcile playlists: if the service holds a non-empty playlist that isSameAs ours,
			// its instance replaces ours so the list shows its live current index; if it holds
			// none or an empty one, ours is handed over. A different non-empty playlist is left
			// playing untouched.
			if (playlist != null && audioService != null) {
				Playlist activePlaylist = audioService.getPlaylist();

				if (activePlaylist != null && activePlaylist.size() != 0) {
					if (playlist.isSameAs(activePlaylist)) {
						playlist = activePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(activePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				if (expandPending) {
					playTrack(0);
					expandPending = false;
				}
			}

			// Mode icons come from the saved preferences, not from the service.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// On connect the cache service is asked to load this screen's cache data by file name.
			cacheService.requestLoad("Audio295058_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Tick run by the blinker: toggles the current-time text and does nothing until that view has
	 * been found.
	 */
	private BlinkController blinker = new BlinkController(new Runnable(){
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
		}});

	/**
	 * Polls the service position into the seek bar and time text and posts itself again after 1000
	 * ms only while the service reports playing, so the loop ends by itself after a pause or stop.
	 * A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
					if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

	/**
	 * Builds the share text for one item. With a title, any of artist, album and year go in
	 * parentheses joined by commas, and a shareable url follows after a space; for example title
	 * Song, artist A, no album and year 1999 give Song (A, 1999). With no title the url alone is
	 * used. The result is wrapped in the listening_to string, and a null item gives listening_to
	 * with an empty argument.
	 */
	private String getListeningToText(AudioItem trackItem) {
        String listeningText = "";

        if (trackItem != null) {
            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist;
                String trackAlbum;
                String trackYear;
                boolean artistPresent;
                boolean albumPresent;
                boolean yearPresent;

                trackArtist = trackItem.artist;
                trackAlbum = trackItem.album;
                trackYear = trackItem.year;

                artistPresent = trackArtist != null && trackArtist.length() > 0;
                albumPresent = trackAlbum != null && trackAlbum.length() > 0;
                yearPresent = trackYear != null && trackYear.length() > 0;
                listeningText = trackTitle;

                if (artistPresent || albumPresent || yearPresent) {
                    listeningText += " (";
                    if (artistPresent) {
                        listeningText += trackArtist;
                        if (albumPresent) {
                            listeningText += ", " + trackAlbum;
                        }
                        if (yearPresent) {
                            listeningText += ", " + trackYear;
                        }
                    } else if (albumPresent) {
                        listeningText += trackAlbum;
                        if (yearPresent) {
                            listeningText += ", " + trackYear;
                        }
                    } else if (yearPresent) {
                        listeningText += trackYear;
                    }
                    listeningText += ")";
                }

                if (trackItem.hasShareableUri()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += trackItem.url;
                }
            } else {
                String trackUrl = trackItem.url;
                if (trackUrl != null && trackUrl.length() > 0) {
                    listeningText = trackItem.url;
                }
            }
        }

        return getString(R.string.listening_to, listeningText);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * True only when the service is bound and its playlist isSameAs ours; it gates seeking, prev
	 * and next, the pause button and the service broadcasts.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing on, the share entry is pinned to the toolbar with its icon; otherwise it is
		// removed.
		if (showShareAction)  {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // The refresh may have started before the action bar items were created;
            // in that case the animation starts now
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Without a refresh need the item is removed and the reference dropped, so later
            // animation requests fall back to the startProgressWhenReady flag.
            refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean gettingTrackInfo;

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio295058_activity_title);

        // The control bar is inflated from a stub with NO_ID, so the inflated view keeps the id
        // from its own layout; the stub is hidden if inflation returns nothing.
        ViewStub controlsFrame = findViewById(R.id.music_controls);
		if (controlsFrame != null) {
			controlsFrame.setLayoutResource(R.layout.music_controls);
			controlsFrame.setInflatedId(View.NO_ID);
			View inflated = controlsFrame.inflate();
			if (inflated == null) {
				controlsFrame.setVisibility(View.GONE);
			}
		}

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

		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The list gets a fixed-size RecyclerView with a linear layout; refreshPlaylistView
		// attaches the adapter once a playlist exists.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // Restores the dialog state and flags written by onSaveInstanceState; the keys must match
        // those written there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch or an open info dialog both count as track info in use, which sets
			// the playlist load's max age to 0 below.
			gettingTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
			gettingTrackInfo = false;
		}

		expandPending = false;
		// The manager path is used only when the manager is not already loading; otherwise its
		// result broadcast will deliver the playlist. For an expandable playlist the max age is
		// 86,400,000 ms, that is 24 hours, unless track info is in use.
		if (!Audio295058_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio295058_track_types, R.array.Audio295058_track_files);
			if (playlistExpandable) {
				// Load the saved playlist; it gets expanded when it can't be loaded
				needRefresh = true;
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// Load playlist normally
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio295058/playlist_776656_710560_295058";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio295058_track_files, R.array.Audio295058_track_titles, R.array.Audio295058_track_descriptions, R.array.Audio295058_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();

				// Attaches or updates the adapter for the newly built playlist.
				refreshPlaylistView();
			}
		} else {
			// The manager appears to be loading
			if (savedInstanceState == null) {
				// After recreation these flags come from the saved state, so they are recomputed
				// only on a first launch.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio295058_track_types, R.array.Audio295058_track_files);
				needRefresh = playlistExpandable;
			}
			// The spinner stops when the EXPANDED broadcast or an ERROR_EXPANDING status arrives.
			if (Audio295058_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the primary color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * True when html is non-null and differs from lastBadHtml; a null url never counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Fills the dialog fields for a live item. A status other than null or the
	 * StreamStatus.empty() instance adds the song title under the item title after two line
	 * separators, so Radio and Tune give Radio, a blank line, then Tune, and builds a multi-line
	 * status text: online or offline (any nonzero status is online), current and unique listeners,
	 * peak, maximum and bitrate. Artist, album and year are always blanked and the description
	 * comes from the item.
	 */
	private void setStreamTrackInfo(AudioItem trackItem, StreamStatus info) {
		if (info != null && info != StreamStatus.empty()) {
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = trackItem.title + newline + newline + info.getSongTitle();
			} else {
				trackInfoTitle = trackItem.title;
			}
			trackInfoShoutcast = new StringBuilder()
				.append(info.status != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
				.append(newline)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))).append(newline)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))).append(newline)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = trackItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	/**
	 * Called from onPrepareDialog when no fetch is needed. The task and pending item are cleared
	 * at once, while the dialog swap is posted to the handler created with the activity, so it
	 * runs after the current callback returns.
	 */
	void showTrackInfo(final AudioItem trackItem, final StreamStatus info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setStreamTrackInfo(trackItem, info);
					// The scroll offset is reset so a new track's info opens at the top rather
					// than at the previous position.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(trackItem.url);
				}
			});
		}
	}

	/**
	 * Dialog 2 is built around a freshly inflated layout kept in trackInfoView for onPrepareDialog
	 * to fill; dialog 3 is an indeterminate progress dialog whose cancel stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.c.a(this).a()
					.a(trackInfoView)
					.a(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog clears showingTrackInfo, so onSaveInstanceState
                            // no longer records it as open.
                            showingTrackInfo = false;
						}
					})
					.a(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
						}
					})
					.b();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling only acts while a fetch is running; removeDialog then
						// discards the progress dialog so the next showDialog(3) builds a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
                            pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs before each showing of a managed dialog. For dialog 2 it copies the trackInfo fields
	 * into the views; for dialog 3 it starts the fetch for pendingTrackItem, so each showDialog(3)
	 * begins a new request.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
                View artistHeading;
                View artistLine;
                TextView artistText;
                View albumHeading;
                View albumLine;
                TextView albumText;
                View yearHeading;
                View yearLine;
                TextView yearText;
                View shoutcastHeading;
                View shoutcastLine;
                TextView shoutcastText;
                View descriptionHeading;
                View descriptionLine;
                TextView descriptionText;

                // Each section below appears only when its value is non-empty; its heading, line
                // view and text are hidden together with GONE so no empty space remains.
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				artistLine = trackInfoView.findViewById(R.id.artist_line);
				artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

                albumHeading = trackInfoView.findViewById(R.id.album_heading);
				albumLine = trackInfoView.findViewById(R.id.album_line);
				albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

                yearHeading = trackInfoView.findViewById(R.id.year_heading);
				yearLine = trackInfoView.findViewById(R.id.year_line);
				yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView.findViewById(R.id.description_line);
				descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The saved offset is applied in a runnable posted to the scroll view, so
						// it runs after this method has set the text; it is only applied when a
						// description is shown.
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
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			// The source of the info depends on the item. Live items get a stream metadata fetch
			// unless their url equals lastBadHtml, in which case the dialog opens at once with an
			// empty status; assets are read through an asset file descriptor; anything else goes
			// to RemoteInfoTask with the url. With no pending item an error toast is posted.
			AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.source.isLive()) {
					if (isNewHtml(trackItem.url)) {
						pendingTrackItem = trackItem;
						Audio295058_MetadataListener listener = new Audio295058_MetadataListener(this, trackItem);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { trackItem.url });
					} else {
						showTrackInfo(trackItem, StreamStatus.empty());
					}
				} else {
					pendingTrackItem = trackItem;
					Audio295058_TrackInfoListener listener = new Audio295058_TrackInfoListener(this, trackItem);
					if (trackItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String url = trackItem.url;
							String folder = playlist != null ? playlist.folder : null;
							// Asset path example: folder sounds and url bell.mp3 give
							// sounds/bell.mp3; a null or empty folder uses the url alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio295058_TrackInfoFallback(this, trackItem));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { trackItem.url });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Audio295058_TrackInfoError(this));
				}
			}
		}
	}

	/**
	 * Builds the long-press menu for track index id. The group id carries the action (6 track
	 * info, 1 ringtone, 2 notification sound, 3 alarm, 4 share) and the item id the track index,
	 * which onContextItemSelected decodes. Track info is offered only for an existing item, the
	 * ringtone only on a device with telephony, and each sound and share entry depends on its
	 * can-set flag.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int id) {
		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem trackItem = playlist.getItem(id);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, id, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && hasTelephony()) {
				menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification) {
				menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm) {
				menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, id, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Dispatches on the group id set when the menu was built, with the item id as the track
		// index; an id of -1 and unknown groups go to the superclass.
		int id = item.getItemId();
		if (id != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Sound actions need WRITE_SETTINGS on Android M and later; without it the
					// request is parked and the system settings screen is offered first.
					if (canSetRingtone) {
						if (canWriteSettings()) {
							setTrackSound(1, id);
						} else {
							requestWriteSettings(1, id);
						}
					}
					return true;
				case 2:
					if (canSetNotification) {
						if (canWriteSettings()) {
							setTrackSound(2, id);
						} else {
							requestWriteSettings(2, id);
						}
					}
					return true;
				case 3:
					if (canSetAlarm) {
						if (canWriteSettings()) {
							setTrackSound(3, id);
						} else {
							requestWriteSettings(3, id);
						}
					}
					return true;
				case 4:
					if (canShare) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(id);
							if (trackItem != null) {
								String listeningText = getListeningToText(trackItem);
								if (listeningText.length() == 0) {
									listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultSourceId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
					return true;
				case 6:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(id);
						if (trackItem != null) {
							trackItem.source.isLive();
							// Showing dialog 3 triggers onPrepareDialog, which starts the fetch
							// for this item.
							pendingTrackItem = trackItem;
							showDialog(3);
						}
					}
					return true;
				case 11:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(id);
						// Only downloadable, non-live items are fetched. With the cache service
						// bound the call is direct; otherwise a DOWNLOAD intent starts the cache
						// service with the url and AUTOPLAY true, where group 12 passes false.
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.startDownload(trackItem.url, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", trackItem.url);
								intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					return true;
				case 12:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(id);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.startDownload(trackItem.url, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", trackItem.url);
								intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					return true;
				case 13:
					// Cancelling a download needs a bound cache service; without one this does
					// nothing.
					if (playlist != null && cacheService != null) {
						AudioItem trackItem = playlist.getItem(id);
						if (trackItem != null) {
							cacheService.cancelDownload(trackItem.url);
						}
					}
					return true;
				case 14:
				    playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				case 15:
				    playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				case 16:
					// Pause and stop act only when the service plays this playlist and the chosen
					// row is its current track.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					return true;
				case 17:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					return true;
				// Resets progress to zero. For the current track of the playing playlist the
				// service also seeks to 0; for any other track only the cache progress is reset,
				// and only with a bound cache service. The list is redrawn when anything changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean contentChanged = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUrl(id), 0);
							}
							contentChanged = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(id), 0);
							contentChanged = true;
						}
						if (contentChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				case 19:
					// Deletes the cached copy directly when the cache service is bound, otherwise
					// through a DELETE intent that starts it.
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(id);
						if (trackItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(trackItem.url);
							} else {
								Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", trackItem.url);
								startService(intent);
							}
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(int position)
	{
	    // Negative positions are ignored.
	    if (position >= 0) {
	        playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Plays the track at index through the service. The local current index is set in any case,
	 * but nothing is sent unless the adapter has an item there and the service is bound.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			// Our playlist is handed to the service before the play intent, so TRACK_INDEX refers
			// to this playlist's order.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping titleView makes the next updateSeekBar read the now-playing text again,
			// since it only sets the title while titleView is null.
			titleView = null;
			// When not yet bound, the same intent is used to bind; onServiceConnected then
			// refreshes the seek bar.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

	/**
	 * Stores the text in statusText even when the view is missing, so onSaveInstanceState can keep
	 * it and the broadcast handlers can compare against it.
	 */
	private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The time text is forced visible after stopping, since the last tick may have left it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getSavedShuffleMode());
		updateRepeatIcon(getSavedRepeatMode());
	}

	/**
	 * Refreshes the seek bar, times, title and buttons from the service. The bar is looked up
	 * again each time because onStop drops the reference; it is disabled unless the service plays
	 * this playlist, and without a prepared track only its progress is zeroed.
	 */
	private void updateSeekBar()
    {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Max is the service's duration, so progress, seek positions and TimeFormatter
                    // all use the same unit.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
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

                    // Starts the one-second polling loop only while playing; progressUpdater keeps
                    // it going after that.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. Only user drags seek, and only while this
                // playlist is the one playing; the time text follows user drags whenever the
                // service is bound.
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
							if (isPlayingThisPlaylist()) {
                            	audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

				updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
		}
    }

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds.
	 * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio295058.PlaylistManager.action.LOAD", null, this, Audio295058_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295058_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Rebuilds the playlist from the resource arrays in the manager. A playlist built with only
	 * the id, source, modes and class name is placed with the manager first; the intent then names
	 * the resource arrays and asks for a save once expanded, and PLAYLIST_EXPANDED or ERROR
	 * reports the result while the refresh animation runs.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio295058.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio295058_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio295058/playlist_776656_710560_295058";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.className = getClass().getName();
		Audio295058_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", R.array.Audio295058_track_files);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio295058_track_titles);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio295058_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio295058_track_types);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295058_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

        startRefreshAnimation();
	}

	/**
	 * The playlist is placed with the manager before the intent is sent, since the intent carries
	 * only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio295058.PlaylistManager.action.SAVE", null, this, Audio295058_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295058_playlist.json");
		Audio295058_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Clearing the flag also drops a request still waiting for the menu.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
		}
		startProgressWhenReady = false;
 	}

	/**
	 * Expands the refresh item's action view now, or, if the menu is not built yet, leaves the
	 * request in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return from the background an expandable playlist is refreshed by the status the
		// manager last recorded: EXPANDED starts a new expansion, SAVED a load with the 24-hour
		// max age, and any other status leaves it alone.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio295058_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(86400000L);
				}
			}
		}
	}

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on each pause so refreshPlaylistView can scroll back to it
        // later.
        saveListState();
        configChanging = false;
    }

    @Override
    protected void onResume()
    {
		super.onResume();
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the write-settings screen opened by requestWriteSettings; the result code
		// is not used and the permission is checked again. If granted, the parked request resumes
		// through setTrackSound; otherwise it is dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1) {
						setTrackSound(pendingType, pendingIndex);
					}
				} else {
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Writes the keys onCreate reads. The pending item is written only when set, so
        // GettingTrackInfo is absent, and restores as null, when no fetch was under way.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read from the dialog only while it is showing; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and player type 0 unless a binding exists or is already in
		// flight.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev710560.app776656.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so each registration in onStart is matched by one unregister.
        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app776656.Audio295058.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app776656.Audio295058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app776656.Audio295058.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app776656.Audio295058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app776656.Audio295058.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

        // Runs even before the service connects, which leaves the bar disabled until
        // onServiceConnected refreshes it.
        updateSeekBar();
    }

	@Override
	protected void onUserLeaveHint() {
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void saveListState()
    {
        // Saves the first fully visible row, or 0 when none is, together with the player state and
        // current track index, into this activity's private preferences; commit writes them
        // synchronously.
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listPosition = firstVisibleItemPosition == RecyclerView.NO_POSITION ? 0 : firstVisibleItemPosition;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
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
	protected void onStop()
	{
	    super.onStop();

        // An expandable playlist is saved unless the manager is already saving, before the binding
        // and all three receivers are released.
        if (playlistExpandable && !Audio295058_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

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

        // The view references are dropped so they are looked up again after a restart; blinking
        // and the refresh spinner are stopped too.
        titleView = null;
        seekBar = null;

		stopBlinking();
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
	    super.onDestroy();

		// A running fetch is cancelled, and the pending item and service reference are dropped
		// with the activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        pendingTrackItem = null;

        audioService = null;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio295058_activity_title);
	}

	@Override
	public void onBackPressed()
	{
        super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subMenuItem;
		SubMenu subMenu;

		// Checks the shuffle and repeat submenu entries that match the saved modes each time the
		// menu is shown; a repeat mode not listed checks the off entry.
		subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				subMenuItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				int resId;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						resId = R.id.repeat_mode_off;
						break;
				}
				subMenuItem = subMenu.findItem(resId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // consumed decides whether the superclass still sees the item: the shuffle entries leave
        // it false, and the repeat entries set it only when a playlist exists.
        boolean consumed = false;

		int id = item.getItemId();
		switch (id) {
			case R.id.refresh:
				// Refresh saves the scroll position and forces a rebuild through expandPlaylist.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
            case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
			case R.id.shuffle_mode_on :
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off :
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.share:
			    // The share text prefers the service's now-playing text, skipped when it equals
			    // no_track, and appends the current url when shareable. Without a prepared service
			    // it uses the playlist's current item through getListeningToText, and as a last
			    // resort the app name.
			    String listeningText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
					}
                    AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null) {
                        if (trackItem.hasShareableUri()) {
                            if (listeningText.length() > 0) {
                                listeningText += " ";
                            }
                            listeningText += trackItem.url;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
						AudioItem trackItem = playlist.getCurrentItem();
						listeningText = getListeningToText(trackItem);
                    }
                }
				if (listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultSourceId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(sendIntent);
				consumed = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
                consumed = true;
				break;
        }
        return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands our playlist to the service and plays its current index, or 0 without
				// a playlist, with player type 0.
				if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
					// Prev and next go through the service while it plays this playlist; otherwise
					// only the local current index moves and the list is redrawn, with no playback
					// started.
					if (isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
			} else if (id == R.id.next) {
					if (isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
			} else if (id == R.id.indicator_shuffle) {
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
			} else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                switch (repeatMode) {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
			}
		}
	}

	/**
	 * Applies a shuffle mode to our playlist and the service's, updates the icon, persists it and
	 * toasts shuffleText when given. Choosing SHUFFLE reshuffles our playlist and redraws the
	 * list; the service's playlist is shuffled only when hasSameOrder reports it differs from
	 * ours, or when we have none.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		Playlist playing = audioService != null ? audioService.getPlaylist() : null;
		if (playing != null) {
			playing.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!playing.hasSameOrder(playlist)) {
						playing.shuffle();
					}
				} else {
					playing.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		// The preference file and key are shared with getSavedShuffleMode, which reads the mode
		// back on later launches.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (shuffleText != null && shuffleText.length() > 0) {
			showToast(shuffleText);
		}
	}

	/**
	 * SHUFFLE tints the current icon with the primary color; any other mode resets the shuffle
	 * drawable and tints it with the secondary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (shuffleMode) {
				case SHUFFLE :
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL :
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and our playlist, refreshes the icon, persists it under
	 * REPEAT_MODE in the same preference file as the shuffle mode, and toasts repeatText when
	 * non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (repeatText != null && repeatText.length() > 0) {
			showToast(repeatText);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both in the
	 * primary color; OFF and anything else show the repeat drawable in the secondary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case ONE_TRACK :
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS :
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default :
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * An accentColor of -1 takes the primary color from the toolbar theme, leaving it unchanged if
	 * none resolves; any other value is used directly. The secondary color is derived from the
	 * primary through the same theme. Play, pause, prev, next, the title and both time texts get
	 * the primary color, the two mode indicators the secondary.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = accentColor;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	// Points the playing service at the newly loaded playlist, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a bound service and a new playlist; when the service holds no
		// playlist, the new one is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.reset();
				// A different instance of a different playlist leaves the service untouched; the
				// early return also skips setPlaylist below.
				if (oldPlaylist != newPlaylist) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The index kept is the old current index when its item is the service's
					// current track; otherwise the service's current item is looked up in the new
					// list with indexOf, then indexOfUri on its url. Example: old index 3 no
					// longer matching while the playing url sits at index 5 of the new list makes
					// 5 current. An invalid result leaves the current index as it was.
					int ordinal = oldPlaylist.getCurrentIndex();
					if (ordinal == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(ordinal), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							ordinal = newPlaylist.indexOf(item);
							if (ordinal == -1) {
								ordinal = newPlaylist.indexOfUri(item.url);
							}
						} else {
							ordinal = -1;
						}
					}
					if (newPlaylist.isValidIndex(ordinal)) {
						newPlaylist.setCurrentIndex(ordinal);
					}
				}
				// The new playlist takes the service's playback state, including when the service
				// already held this exact instance.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app776656.Audio295058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service takes the new playlist is decided before playlist is
				// replaced: it must be bound and hold no playlist or one that isSameAs the current
				// one.
				boolean loaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio295058_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The loaded playlist is adopted with the saved modes, synced into the
					// service, shown, and written back through savePlaylist.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					savePlaylist();
					if (loaded) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// A paused service playing this playlist restarts the blinking time text.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev710560.app776656.Audio295058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to building the playlist from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev710560.app776656.Audio295058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, except that nothing is saved here, since the expand request
				// already asked the manager to save, and the refresh animation is stopped.
				boolean loaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio295058_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (loaded) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.mivorio.dev710560.app776656.Audio295058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev710560.app776656.Audio295058.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the animation; other error statuses change nothing
				// here.
				String errName = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS");
				if (errName != null) {
				    PlaylistStatus status = PlaylistStatus.valueOf(errName);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(Context context, Intent intent)
		{
		    String action = intent.getAction();
		    if (!"com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET".equals(action)) {
		    	"com.mivorio.dev710560.app776656.SetRingtoneService.ERROR".equals(action);
		    }
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors the service's broadcasts in the player controls, but only while the service plays
	 * this playlist; every broadcast is ignored otherwise.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.STATE");
					intent.getIntExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
					// The state arrives as an enum name. Preparing and Playing show the pause
					// button, Stopped and Paused the play button; Paused starts the blink and the
					// others stop it. The list is redrawn after any state change.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							// Stopping clears the title unless it already shows the no_track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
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
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// Position broadcasts move the seek bar directly, using 0 when the extra
						// is missing.
						int position = intent.getIntExtra("com.mivorio.dev710560.app776656.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes no_track. A non-empty text is blanked when
					// the service is stopped and the title is not already no_track.
					if (text != null && text.length() != 0) {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				} else if (!"com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev710560.app776656.broadcast.ERROR".equals(action)) {
					// Service errors replace the title with the error message when one is given.
					String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Background pass that aligns cache entries with the playlist and the service: a cached flag
	 * is cleared when its file is not kept, queued tracks start downloading when auto download is
	 * on, and playing or streaming marks are moved to the track actually playing. The loop checks
	 * isCancelled before each track, and the returned flag tells onPostExecute whether to redraw
	 * the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio295058 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean keepPlayedTracks = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrackItem;

					if (isPlaying) {
						currentTrackItem = activity.audioService.getCurrentItem();
					} else {
						currentTrackItem = AudioItem.empty();
					}

					int playlistTracks = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < playlistTracks && !isCancelled(); trackIndex++) {
						AudioItem trackItem = activity.playlist.getItem(trackIndex);
						if (trackItem != null) {
							String uri = trackItem.url;
							// When another playlist is playing, the comparison is against
							// AudioItem.empty() rather than a real item.
							boolean isCurrent = trackItem.isSameAs(currentTrackItem);

							if (activity.cacheService.hasItem(uri)) {
								CacheItem item = activity.cacheService.getItem(uri);
								// A cached flag survives only when storage is available and the
								// file still exists on disk.
								if (item.cached && !(keepPlayedTracks && activity.isCachedFile(uri))) {
									activity.cacheService.setCached(uri, false);
									changed = true;
								}
								CacheItem.CacheState currentState = item.state;
								// A QUEUED entry is downloaded when auto download is on and the
								// track is downloadable and not live; in every other case an entry
								// marked PLAYING or STREAMING is set to STOPPED unless it is the
								// current track of the playing playlist.
								if (autoDownload && (currentState == CacheItem.CacheState.QUEUED)) {
									if (trackItem.isDownloadable() && !trackItem.source.isLive()) {
										activity.cacheService.startDownload(trackItem.url, false, false);
									}
								} else {
									if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
										if (!isPlaying || !isCurrent) {
											activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							// The current track is then marked STREAMING or PLAYING by how the
							// service plays it, or PAUSED; this runs after the reset above so its
							// mark is set last.
							if (isPlaying && isCurrent) {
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
					// Without a bound audio service only the cached flags are checked.
					int playlistTracks = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < playlistTracks && !isCancelled(); trackIndex++) {
						AudioItem trackItem = activity.playlist.getItem(trackIndex);
						if (trackItem != null) {
							String uri = trackItem.url;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem item = activity.cacheService.getItem(uri);
								if (item.cached && !(keepPlayedTracks && activity.isCachedFile(uri))) {
									activity.cacheService.setCached(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result)
		{
			boolean changed = (Boolean)result;

			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * path the cache service gives for it.
	 */
	private boolean isCachedFile(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the last one instead of queueing
	 * another; null or empty text shows nothing.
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

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so the check passes
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Parks the request and asks the user to open the write-settings screen for this package,
     * which reports back to onActivityResult with request code 50. Any other button or a cancel
     * drops the parked request.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev710560.app776656"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
					}
				} },
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingType = -1;
					pendingIndex = -1;
				}
			}
		);
    }

	/**
	 * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
	 * counts as telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Storage step of setting a sound: it needs WRITE_EXTERNAL_STORAGE. When that is missing, a
	 * rationale dialog or a direct request follows, with the menu type 1 to 3 as the request code
	 * for onRequestPermissionsResult. When it is held, the menu type is mapped to the sound type
	 * and the parked request is cleared.
	 */
	private void setTrackSound(int type, int index)
	{
		pendingType = type;
		pendingIndex = index;

        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!hasPermission) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio295058.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
									break;
								default:
									pendingType = -1;
									pendingIndex = -1;
									break;
							}
						} },
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingType = -1;
							pendingIndex = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// Example: choosing alarm gives type 3, which calls setAsSound(index, 4), and
			// getSoundTypeLabel(4) then names the alarm sound.
			switch(type) {
				case 1:
					setAsSound(pendingIndex, 1);
					break;
				case 2:
					setAsSound(pendingIndex, 2);
					break;
				case 3:
					setAsSound(pendingIndex, 4);
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Hands the track to SetRingtoneService with the playlist folder and a sound type of 1, 2 or
	 * 4. A toast refuses the request when external storage is not mounted, when there is no
	 * playlist or item, for live streams, and for a ringtone on a device without telephony.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem trackItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (trackItem != null) {
					if (trackItem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || type != 1) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_ITEM", trackItem);
							intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// SD card not ready
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		boolean visible;

		// The pause button shows and play hides only when playing is true and this playlist is the
		// service's; otherwise play shows.
		visible = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

	private static String getEventName() {
		// Returns audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Valid only for the sound types 1, 2 and 4 used by setAsSound; menu type 3 must be mapped to
	 * 4 first, and any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int type) {
		String name;
		switch (type) {
			case 1 :
				name = getString(R.string.ringtone);
				break;
			case 2 :
				name = getString(R.string.notification_sound);
				break;
			case 4 :
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw (new IllegalArgumentException("Invalid type: " + type));
		}
		return name;
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by saveListState, or 0 when none was saved.
	 */
	private void refreshPlaylistView()
	{
		int index;

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                    this, this,
                    this,
                    playlist, R.layout.audio_list_row_audio295058
                ));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
			}

			if (expandPending && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				expandPending = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE from the preference file that setRepeatMode writes, with OFF when unset.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else {
				result = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Reads PLAYLIST_MODE from the preference file that setShuffleMode writes, with SEQUENTIAL
	 * when unset.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				result = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
        // Request codes 1 to 3 are the menu types passed by setTrackSound; a grant maps them to
        // sound types 1, 2 and 4. The parked request is cleared afterwards in every case, granted
        // or not, and other codes go to the superclass.
        switch(requestCode) {
		    case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, 1);
				}
				break;
		    case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, 2);
				}
				break;
            case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.c.a(this)
			.b(msg)
			.a(clickListener)
			.b(clickListener)
			.a(cancelListener)
			.b()
			.show();
	}

	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int accentColor)
	{
		// A status bar color of -1 leaves the control bar as it is; any other value is stored and
		// painted on it. The accent is passed on, where -1 again means the toolbar theme color.
		if (statusBarColor != -1) {
			toolbarColor = statusBarColor;
            LinearLayout footer = findViewById(R.id.music_controls);
            if (footer != null) {
                footer.setBackgroundColor(toolbarColor);
            }

        }
        applyThemeColors(accentColor);
    }

	@Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is delegated to the shared static checker with the material
        // key.
        return parentChecker.isReachable(this, "material");
    }

}
