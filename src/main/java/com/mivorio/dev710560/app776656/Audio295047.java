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
import android.text.TextUtils;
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

public class Audio295047 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
	// The preference file name for settings belonging to this activity:
	private static final String PREF_FILE_NAME = "com.mivorio.dev710560.app776656" + ".AudioActivity";

	// Keys for the stored playback modes:
	private static final String KEY_MODE       = "PLAYLIST_MODE";
	private static final String KEY_REPEAT     = "REPEAT_MODE";

	private static boolean sEnabled = true;

	/**
	 * The list shown by trackList. PlaylistManagerReceiver replaces it with each loaded or
	 * expanded list, and onServiceConnected may swap in the service's own equivalent copy.
	 */
	private Playlist playlist;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its rows and
	 * onSaveInstanceState reads its scroll position, both only while showingTrackInfo is set.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset for the track info text; reset to 0 for each new info, saved and
	 * restored across recreation, and applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by dialog 2. Any null or empty field hides its heading, rule and text views, so
	 * only the rows with content appear.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog 3 is about to fetch or is fetching. Set before showDialog(3); cleared
	 * when a result is shown, the progress dialog is cancelled, an asset cannot be opened, or the
	 * activity is destroyed; saved under GettingTrackInfo.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch for pendingTrackInfoItem, kept so the progress dialog's cancel and
	 * onDestroy can stop it with cancel(true).
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Last string recorded for a failed metadata fetch; isNewHtml compares an item url against it,
	 * so a live item that matches skips the fetch and shows an empty status. volatile makes a
	 * write from another thread visible to reads on the main thread.
	 */
	volatile String lastBadPageHtml;
	/**
	 * Main toolbar color from the last onToolbarSwatchReady call that did not pass 0xffffffff; it
	 * becomes the control bar background.
	 */
	private int toolbarColor;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheHandle listRefresher;
	/**
	 * True when the track resource arrays need the PlaylistManager to load or expand them. Saved
	 * across recreation; onRestart and onStop act on the playlist only when it is set.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, the next onServiceConnected or refreshTrackList starts track 0 and then clears
	 * it; onCreate resets it to false.
	 */
	private boolean refreshPending;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made while refreshMenuItem did not exist yet; onCreateOptionsMenu
	 * starts the spinner once the item is found. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showing dialog 2 until its button or cancel. onPrepareDialog fills the views only
	 * when it is set, and its saved value makes onCreate treat the start as a restore.
	 */
	boolean showingTrackInfo;
	private boolean retainingInstance;

	/**
	 * Text last given to setTrackTitle, stored even if the title view is missing. It is saved
	 * across recreation, and its comparison with the no_track string decides whether a stop clears
	 * the title.
	 */
	private String statusText;
	/**
	 * These views are cached on first lookup; each setter repeats findViewById while its field is
	 * null, so clearing trackTitleView, as onStop and playTrackAt do, forces a fresh lookup.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Resource id passed to AppInfo.getAppName for the fallback share text; -1 unless changed.
	 */
	int shareFallbackResId = -1;

	// The request code and track index of a ringtone operation that waits for
	// a permission, or -1.
	private int pendingPermissionRequest = -1;
	/**
	 * Both return to -1 once a request finishes, is refused or is cancelled.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Single Toast created lazily by showToast and reused with new text for each message.
	 */
	private Toast toast = null;

	// The tintColor is applied to the foreground controls, based on the toolbar
	// theme. A secondary color is derived from it for the mode indicators.
	private int tintColor = 0xdfffffff;
	private int secondaryTintColor = 0xdfffffff;

	/**
	 * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop;
	 * onStop unbinds only while it is set.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called, so onStart and playTrackAt do not bind again before the
	 * connection arrives; onStop clears it after unbinding.
	 */
	private boolean bindRequested = false;
	/**
	 * These flags decide which context menu entries and the share action exist; the sound entries
	 * start disabled, sharing starts enabled.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Phase flipped by each titleBlinker tick; true means the next tick shows the time label.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * A Handler made with no arguments binds to the looper of the thread that builds the activity,
	 * so runnables posted to it run on the main thread.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;

	private void stopTitleBlink() {
		if (titleBlinker != null) titleBlinker.stop();
	}

	/**
	 * Starts blinking the time label and makes it visible at once. It returns early without the
	 * blinker or the time view, and it does no lookup itself, so it waits until setCurrentTimeText
	 * has found the view.
	 */
	private void startTitleBlink() {
		if (titleBlinker == null) return;
		if (currentTimeView == null) return;
		titleBlinker.start();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Rewinds the seek bar and time label to zero. The seek bar is looked up again because onStop
	 * clears the field.
	 */
	private void resetSeekDisplay() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Builds the share text for item: the title, then a parenthesised list of its non-empty album,
	 * artist and year, then the url if it is shareable, all placed in the listening_to string.
	 * Example: title Song, empty album, artist Band, year 1999 gives Song (Band, 1999). An item
	 * without a title uses its non-empty url alone.
	 */
	private String describeTrack(AudioItem item) {
		String desc = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean includeAlbum = album != null && album.length() > 0;
				boolean includeArtist = artist != null && artist.length() > 0;
				boolean includeYear = year != null && year.length() > 0;
				desc = title;
				// The parentheses appear only when at least one of album, artist and year is
				// non-empty; the parts that exist are joined with a comma and a space.
				if (includeAlbum || includeArtist || includeYear) {
					desc = desc + " (";
					if (includeAlbum) {
						desc = desc + album;
						if (includeArtist)
							desc = desc + ", " + artist;
						if (includeYear)
							desc = desc + ", " + year;
					}
					else {
						if (includeArtist) {
							desc = desc + artist;
							if (includeYear)
								desc = desc + ", " + year;
						}
						else if (includeYear) {
							desc = desc + year;
						}
					}
					desc = desc + ")";
				}
				// Only the titled branch adds the url, after a space.
				if (item.hasShareableUri()) {
					if (desc.length() > 0) desc = desc + " ";
					desc = desc + item.url;
				}
			}
			else {
				String uri = item.url;
				if (uri != null && uri.length() > 0)
					desc = item.url;
			}
		}
		// Every result goes through listening_to, so even a null item returns that string around
		// an empty text.
		desc = getString(R.string.listening_to, desc);
		return desc;
	}

	/**
	 * Sets a ringtone, notification or alarm sound (requestCode 1, 2 or 3) for trackIndex, first
	 * getting WRITE_EXTERNAL_STORAGE if needed. The request code is reused as the permission
	 * request code, so onRequestPermissionsResult can map the answer back to the sound type; when
	 * the permission is already held the sound is set at once.
	 */
	private void requestPermissionThenSet(final int requestCode, final int trackIndex) {
		// Stored first, so the rationale dialog's callbacks and onRequestPermissionsResult can
		// still reach the request after this method returns.
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			boolean askForPermission = true;
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why we need the permission, then request it.
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener cb = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean ask = false;

						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ask = true;
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								break;
							default:
								break;
						}

						// Only the positive button requests the permission; any other button drops
						// the pending request.
						if (ask) {
							ActivityCompat.requestPermissions(Audio295047.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
						} else {
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener ocb = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(msg, cb, ocb);
				askForPermission = false;
			}

			// Without a rationale to show, the system request goes out directly.
			if (askForPermission) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Permission already granted:
			switch (requestCode) {
				case 1:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// The request completed within this call, so nothing stays pending.
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks Audio295047_PlaylistManager to load the saved JSON playlist, passing maxAgeMS as the
	 * maximum age; PlaylistManagerReceiver handles the loaded or not-loaded reply.
	 */
	private void loadPlaylistIfStale(long maxAgeMS) {
		Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio295047.PlaylistManager.action.LOAD", null, this, Audio295047_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295047_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(intent);
	}

	/**
	 * Fills the track info fields for a live item from its stream status. The check against
	 * StreamStatus.empty() uses ==, so only that exact object, or null, counts as no status, and
	 * then only the item title appears. Otherwise the song title follows two line separators below
	 * the item title. A five-line status block then lists online state, current and unique
	 * listeners, peak, maximum and bitrate. Artist, album and year are blanked in both cases.
	 */
	private void applyTrackInfo(AudioItem item, StreamStatus ti) {
		// Set the strings that track info should show for this item.
		if (ti == null || ti == StreamStatus.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else {
			String nl = System.getProperty("line.separator");
			if (ti.getSongTitle().length() > 0)
				trackInfoTitle = item.title + nl + nl + ti.getSongTitle();
			else
				trackInfoTitle = item.title;
			// A status of 0 reads as offline, any other value as online.
			trackInfoShoutcast = ((ti.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
					getString(R.string.metadata_current_listeners, ti.currentListeners, ti.uniqueListeners) + nl +
					getString(R.string.metadata_peak_listeners, ti.peakListeners) + nl +
					getString(R.string.metadata_max_listeners, ti.maxListeners) + nl +
					getString(R.string.metadata_bitrate, ti.bitrate);
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Publishes stream metadata for item. The task and pending item are cleared at once, and the
	 * dialog swap is posted to handler, so the UI changes run on the main thread whichever thread
	 * calls this. onPrepareDialog calls it directly with StreamStatus.empty() for a url that
	 * isNewHtml rejects.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus ti) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dialog 3 is removed rather than dismissed, so the next showDialog(3) builds
					// a fresh progress dialog.
					removeDialog(3);

					applyTrackInfo(item, ti);

					// Show the track info dialog, scrolled to the top:
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Shows exactly one of play and pause. Pause appears only when playing is true and the service
	 * holds this playlist, so a different playlist playing in the service still shows play here.
	 */
	private void updatePlayPauseVisibility(boolean playing) {
		boolean showPlaying = playing && isPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPlaying ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * True only when the cache service is bound, uri is non-empty and the path the cache gives for
	 * it exists on disk.
	 */
	private boolean hasCachedFile(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 &&
				new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * True for a non-null uri that differs from lastBadPageHtml. A null uri gives false, so a live
	 * item without a url shows an empty status instead of fetching.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadPageHtml);
	}

	/**
	 * Shows a message dialog wired to the given listeners. Both callers treat BUTTON_POSITIVE as
	 * consent and any other button, or a cancel, as a refusal that clears the pending request.
	 */
	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.c.a(this).b(message)
				.a(clickListener)
				.b(clickListener)
				.a(onCancelListener)
				.b()
				.show();
	}

	/**
	 * Used when Settings.System.canWrite is false. It stores the pending request, explains why,
	 * and on consent opens the system write settings page for this package with request code 50;
	 * onActivityResult then rechecks the setting and continues with requestPermissionThenSet.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;

		// Explain why we need the permission, then send the user off
		// to the system settings to allow it.
		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener cb = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				boolean showSettings = false;

				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						showSettings = true;
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
					default:
						break;
				}

				if (showSettings) {
					// Launch the settings activity:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev710560.app776656"));
					startActivityForResult(intent, 50);
				} else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener ocb = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(msg, cb, ocb);
	}

	/**
	 * Gives playlist to the service, first carrying over the service's state if it already plays
	 * an equivalent list. A service playing a different list (isSameAs false) is left untouched
	 * and nothing is handed over. Nothing happens when either the service or playlist is null.
	 */
	private void attachPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			// Get any existing playlist the service is playing from:
			Playlist activePlaylist = audioService.getPlaylist();

			if (activePlaylist != null) {
				Playlist.reset();
				// Nothing is remapped when the service already holds this very list object. In
				// that case only the playback state below is copied.
				if (activePlaylist != playlist) {
					if (!activePlaylist.isSameAs(playlist)) {
						// The service plays a different playlist; leave it alone.
						return;
					}

					// Keep the current index as long as it points to the track the service is playing:
					int newCurrentIndex = activePlaylist.getCurrentIndex();
					// The service's index survives only if it still points at the playing item;
					// otherwise the playing item is looked up in the new list by value, then by
					// url. Example: service index 4 no longer matches, the playing item is found
					// by url at 7, so 7 becomes current.
					if (newCurrentIndex == -1 || !AudioItem.isSameTrack(activePlaylist.getItem(newCurrentIndex), audioService.getCurrentItem())) {
						// Search for the current item in the new list, by value and then by URI:
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newCurrentIndex = playlist.indexOf(currentItem);
							if (newCurrentIndex == -1)
								newCurrentIndex = playlist.indexOfUri(currentItem.url);
						}
						else {
							newCurrentIndex = -1;
						}
					}

					// A failed search leaves -1, which fails isValidIndex, so the list keeps its
					// own current index.
					if (playlist.isValidIndex(newCurrentIndex))
						playlist.setCurrentIndex(newCurrentIndex);
				}

				// The service's playlist has the latest state:
				playlist.playerState = audioService.getState();
			}

			// Also reached when the service holds no playlist yet, so the first list is handed
			// over here; startIndex is reset to 0 with each hand-over.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Ignores null or empty messages; one Toast instance is created lazily and its text replaced
	 * for each message.
	 */
	private void showToast(final String message) {
		if (message == null || message.length() == 0) return;
		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast == null) return;
		toast.setText(message);
		toast.show();
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Recolours the music controls: play, pause, prev, next, both time labels and the title take
	 * tintColor, while the shuffle and repeat indicators take secondaryTintColor. onCreate passes
	 * 0xffffffff to use the theme, and onToolbarSwatchReady passes the status bar color. Any view
	 * missing from the layout is skipped.
	 */
	private void applyToolbarColors(int statusbarColor) {
		// Choose the main tint color; -1 means take it from the toolbar theme.
		if (statusbarColor == 0xffffffff) {
			int resId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
			// With no toolbar theme, tintColor keeps its previous value.
			if (resId != 0) {
				tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
			}
		}
		else {
			// apply explicit color:
			tintColor = statusbarColor;
		}

		// Derive the secondary color from the theme if we can find one.
		secondaryTintColor = tintColor;
		int resId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
		// Without a toolbar theme the secondary tint equals the main tint.
		if (resId != 0) {
			secondaryTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), tintColor);
		}

		ImageView playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(tintColor);

		TextView currentTimeLabel = findViewById(R.id.time_current);
		if (currentTimeLabel != null)
			currentTimeLabel.setTextColor(tintColor);

		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeLabel = findViewById(R.id.time_total);
		if (totalTimeLabel != null)
			totalTimeLabel.setTextColor(tintColor);
	}

	/**
	 * Writes the track info state, flags and title that onCreate reads back. The pending item is
	 * stored only when non-null; on restore its presence, like showingTrackInfo, makes onCreate
	 * load the saved playlist with a maximum age of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadPageHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// Save the scroll position of the track info:
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// Taken from the live scroll view; if that view is missing, no scroll key is
				// written and onCreate reads the default 0.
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
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Makes itemIndex current. If the adapter has an item there and the service exists, it hands
	 * the playlist to the service with auto play off and sends the play action with the index.
	 * Without a service only the playlist's current index changes. trackTitleView is cleared so
	 * the next updateSeekBar on a prepared service reloads the title from it.
	 */
	private void playTrackAt(int itemIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(itemIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(itemIndex) : null;
		if (audioItem != null) {
			if (audioService != null) {
				// Hand our playlist to the service and start playing the selected track:
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", itemIndex);
				startService(playIntent);
				trackTitleView = null;
				// If not bound yet, binding with the same play intent lets onServiceConnected
				// refresh the seek bar once the connection exists.
				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updateSeekBar();
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String buildAnalyticsEventName() {
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}

		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * statusText is set even when the view is missing, so the text is still saved and restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Applies the service's playback broadcasts to the controls while the service holds this
	 * playlist. STATE_CHANGED carries a PlaybackState name that valueOf must match.
	 * POSITION_CHANGED moves the seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR rewrite the
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore all broadcasts unless the service plays our playlist.
			if (!isPlaylistPlaying())
				return;
			else if ("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateValue)) {
					// A new track is being prepared, so the title comes from the service and the
					// position shows zero until playback starts.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseVisibility(true);
						startTitleBlink();

						// Clear the position display for a new track:
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateSeekBar();

						updatePlayPauseVisibility(true);
						startTitleBlink();

						break;
					// Paused stops the blink so the time label holds still.
					case Paused:
						updatePlayPauseVisibility(false);
						stopTitleBlink();

						break;
					// Stopped resets the position and clears the title, except when it already
					// reads no_track.
					case Stopped:
						resetSeekDisplay();

						updatePlayPauseVisibility(false);
						startTitleBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Every state change redraws all rows.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions arriving while seekBar is null, such as before the first
				// updateSeekBar, are dropped.
				if (seekBar != null) {
					int newSeekPos = intent.getIntExtra("com.mivorio.dev710560.app776656.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newSeekPos);
					setCurrentTimeText(TimeFormatter.format(newSeekPos));
				}
			} else if ("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped, other text becomes
				// empty unless the title already reads no_track, matching the Stopped case above.
				if (TextUtils.isEmpty(nowPlayingText))
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev710560.app776656.broadcast.ERROR".equals(action)) {
				// Show the error message in the title:
				String msg = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.ERROR_MESSAGE");
				if (msg != null)
					setTrackTitle(msg);
			}
		}
	}

	/**
	 * Adopts the bound service and reconciles playlists. A service with no or an empty playlist
	 * gets ours, and one holding an equivalent list replaces ours so index and order agree. One
	 * playing a different list keeps it. The seek bar and mode icons are refreshed afterwards, the
	 * icons from stored preferences.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// A paused service shows a steady time label.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
				stopTitleBlink();

			if (playlist != null && audioService != null) {
				Playlist sp = audioService.getPlaylist();

				if (sp == null || sp.size() == 0) {
					// The service has no playlist yet; give it ours.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(sp)) {
					// Use the service's copy of our playlist, so the current index and order agree.
					playlist = sp;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					// The adapter follows the swap so the rows show the service's copy.
					PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(sp);
				}

				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// audioService keeps its last reference; only the flag drops, so onStop will not
			// unbind.
			serviceBound = false;
		}
	};

	/**
	 * Update the seek bar and time display from the service state.
	 */
	private void updateSeekBar() {
		// Syncs the seek bar, time labels, title and play or pause buttons with the service. The
		// bar is looked up each time because onStop clears the field. It is enabled only while the
		// service holds this playlist, and positions or durations of -1 show 0:00.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Display the track position and total time:
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					}
					else {
						setTotalTimeText("0:00");
					}

					// Only a playing service starts progressUpdater, which then re-posts itself
					// each second.
					if (audioService.isPlaying()) {
						// Start the periodic position updates
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the old one on every call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							// Seek only if the service plays our playlist; always update the time display.
							if (isPlaylistPlaying())
								audioService.seekTo(progress);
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
				updatePlayPauseVisibility(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Update the current position time display during playback
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Refreshes the position each tick; a position of -1 shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					// The chain of 1000 ms posts ends as soon as the service is not playing;
					// updateSeekBar starts a new one.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// The ItemClickListener interface callback method:
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;

		playTrackAt(position);

		buildAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	// Add items to the track list context menu:
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Each entry's group id names the action and its item id the track index;
		// onContextItemSelected switches on the group and reads the index back from getItemId.
		// Group 6 is track info, 1 ringtone (only with telephony), 2 notification, 3 alarm and 4
		// share. An invalid index adds nothing.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.mivorio.dev710560.app776656.R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return sParentResolver.isReachable(this, "material");
	}

	private static MivorioActivity.ParentChecker sParentResolver = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reports telephony unless a TelephonyManager is present and says PHONE_TYPE_NONE; a null
	 * manager counts as telephony.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			hasTelephony = false;
		return hasTelephony;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles PlaylistManager results. A loaded or expanded list replaces playlist, takes the
	 * stored repeat and shuffle modes, is attached to the service and shown. NOT_LOADED falls back
	 * to expanding from resources, and an ERROR with ERROR_EXPANDING only stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev710560.app776656.Audio295047.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it asks whether the service had no list
				// or an equivalent of the old one; only then is setPlaylist called again below.
				boolean updateAfterLoading = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode orderMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio295047_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = orderMode;
					attachPlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// The loaded list is saved back at once; the expand request carries
					// SAVE_AFTER_EXPANDING instead.
					savePlaylist();
					if (updateAfterLoading) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
						stopTitleBlink();
				}
			}
			else if ("com.mivorio.dev710560.app776656.Audio295047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, the list is rebuilt from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev710560.app776656.Audio295047.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateAfterExpanding = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode orderMode = loadShuffleMode();
				Playlist expandedPlaylist = Audio295047_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = orderMode;
					attachPlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					if (updateAfterExpanding) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev710560.app776656.Audio295047.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev710560.app776656.Audio295047.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use or points the existing one at playlist. It then scrolls to
	 * the row that savePlaybackPosition stored under listIndex in the activity's own preferences,
	 * 0 if none.
	 */
	private void refreshTrackList() {
		if (trackList != null) {
			if (trackList.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio295047);
				trackList.setAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int firstItem = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(firstItem);
			}
			// After a pending refresh, start playing from the first track if the service is free:
			if (refreshPending && playlist != null && audioService != null) {
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				// An idle service starts track 0; a paused one does so only if it holds a
				// different list, so a paused run of this playlist keeps its place. refreshPending
				// is cleared either way.
				if (audioService.isIdle())
					playTrackAt(0);
				else if (audioService.isPaused() && !matches)
					playTrackAt(0);
				refreshPending = false;
			}
		}
	}

	/**
	 * Reads the repeat mode stored under KEY_REPEAT in PREF_FILE_NAME, OFF when nothing is stored;
	 * a stored value must name a RepeatMode constant for valueOf.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString(KEY_REPEAT, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same lookup for KEY_MODE, defaulting to SEQUENTIAL; a stored value must name a ShuffleMode
	 * constant.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString(KEY_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, plus the playerState name and current index, in
	 * getPreferences, a file separate from the one holding the modes. commit writes synchronously
	 * before returning. Nothing is stored before the layout manager exists.
	 */
	private void savePlaybackPosition() {
		// Save the list position and the playlist state:
		if (layoutManager != null) {
			int firstItemIdx = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible; 0 is stored instead.
			if (firstItemIdx == -1)
				firstItemIdx = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstItemIdx);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service's playlist isSameAs ours, whatever its playback state; broadcasts,
	 * seeking and the prev and next buttons are gated on it.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android M (API 23) there is no runtime check, so writing is reported as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Shows progress by expanding the refresh item's action view.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			startProgressWhenReady = false;
		}
		else {
			// Start it once the menu item exists:
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also drops any deferred spinner request.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null)
			refreshMenuItem.collapseActionView();
		startProgressWhenReady = false;
	}

	// Brings the cache states of the playlist items in line with the cache and the player.
	final class CacheSyncTask extends AsyncTask {

		Audio295047 activity;

		/**
		 * Walks every playlist item on a background thread. It clears cached flags whose file is
		 * missing or whose storage is unavailable, and resumes queued downloads when auto download
		 * is on. It marks PLAYING or STREAMING entries that are no longer current as STOPPED and
		 * stamps the current track with the player's state. The returned Boolean says whether any
		 * entry changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean mustRefresh = false;

			if (activity.playlist != null && activity.cacheService != null) {
				final boolean cleanCache = CacheSettings.isStorageAvailable();
				final boolean autoplayCached = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean useMatchingFlag = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// If the service holds another list, the item compared against is
					// AudioItem.empty(), and useMatchingFlag false also blocks the stamping below.
					AudioItem currentItem = useMatchingFlag ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						// Checked per item, so cancel(true) from onStop ends the walk early.
						if (isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;

						String uri = audioItem.url;

						boolean matching = audioItem.isSameAs(currentItem);

						if (activity.cacheService.isCached(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// cleanCache false, meaning storage is unavailable, unsets every
							// cached flag.
							if (cacheItem.cached && (!cleanCache || !activity.hasCachedFile(uri))) {
								// Evict orphaned entries whose file is gone or not checked:
								activity.cacheService.setCached(uri, false);
								mustRefresh = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							if (autoplayCached && cacheState == CacheItem.CacheState.QUEUED) {
								// Resume queued downloads:
								if (audioItem.isDownloadable() && !audioItem.source.isLive())
									activity.cacheService.startDownload(audioItem.url, false, false);
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!useMatchingFlag || !matching)) {
								// This one was playing, and now it's not the current one:
								activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
								mustRefresh = true;
							}
						}

						// Mark the current track with the player's state:
						if (useMatchingFlag && matching) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									mustRefresh = true;
								}
								else {
									activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									mustRefresh = true;
								}
							}
							else if (activity.audioService.isPaused()) {
								activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								mustRefresh = true;
							}
						}
					}
				}
				else {
					// Without a service only the cached flags are checked; play states stay as
					// they are.
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;

						String uri = audioItem.url;
						if (activity.cacheService.isCached(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.cached && (!cleanCache || !activity.hasCachedFile(uri))) {
								activity.cacheService.setCached(uri, false);
								mustRefresh = true;
							}
						}
					}
				}
			}

			return new Boolean(mustRefresh);
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// Redraws the rows only when something changed and the task was not cancelled.
			boolean mustRefresh = ((Boolean)result).booleanValue();
			if (!isCancelled() && mustRefresh) {
				if (activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	private CacheSyncTask cacheSyncTask;
	private boolean cacheServiceBound;
	/**
	 * Bound through cacheConnection; while it is null, the download and delete menu actions start
	 * AudioCacheService with intents instead.
	 */
	private AudioCacheService cacheService;

	/**
	 * Each tick flips the time label between visible and invisible; BlinkController decides when
	 * ticks happen.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
			@Override
			public void run() {
				// Toggle the visibility of the position display:
				if (currentTimeView != null) {
					if (titleBlinkVisible)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					titleBlinkVisible = !titleBlinkVisible;
				}
			}
		});

	/**
	 * On connect, asks the cache to load its state from Audio295047_cache.dat; on disconnect only
	 * the flag and listRefresher are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;

			cacheService.requestLoad("Audio295047_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			listRefresher = null;
		}
	};

	/**
	 * The share item is pinned as an action or removed. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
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
			if (startProgressWhenReady)
				startRefreshSpinner();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// Share text comes, in order of preference, from the prepared service's now-playing
			// text and shareable url, from describeTrack on the playlist's current item, or from
			// the app name.
			case R.id.share: {
				String trackShareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						trackShareText = getString(R.string.listening_to, title);
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null && serviceItem.hasShareableUri()) {
						if (trackShareText.length() > 0) trackShareText = trackShareText + " ";
						trackShareText = trackShareText + serviceItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					trackShareText = describeTrack(playlist.getCurrentItem());
				if (trackShareText.length() == 0)
					trackShareText = getString(R.string.listening_to, AppInfo.getAppName(this, shareFallbackResId));
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackShareText);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			// Refresh saves the list position, then rebuilds the playlist from resources.
			case R.id.refresh: {
				savePlaybackPosition();
				expandPlaylist();
				buildAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// The shuffle choices leave handled false, so they also reach super.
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
			// Only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu submenu;

		// Checks the submenu entries for the stored modes, not the live playlist's.
		if ((item = menu.findItem(R.id.shuffle_mode)) != null && (submenu = item.getSubMenu()) != null) {
			Playlist.ShuffleMode orderMode = loadShuffleMode();
			MenuItem subitem = submenu.findItem(orderMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			if (subitem != null)
				subitem.setChecked(true);
		}

		if ((item = menu.findItem(R.id.repeat_mode)) != null && (submenu = item.getSubMenu()) != null) {
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			int itemId;
			switch (repeatMode) {
				// An unexpected mode falls through to OFF.
				default:
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
			}
			MenuItem subitem = submenu.findItem(itemId);
			if (subitem != null)
				subitem.setChecked(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * OFF shows the repeat icon in the secondary tint, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the repeat icon, both in the main tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE only recolours, keeping the drawable the view already has.
				case SHUFFLE:
					shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets mode on our playlist and on the service's; shuffling ours reorders it and redraws the
	 * rows. The mode is stored under KEY_MODE and a non-empty message is toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (activePlaylist != null) {
			activePlaylist.shuffleMode = mode;
			// Shuffle the service's playlist too, unless it shares our order:
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !activePlaylist.hasSameOrder(playlist)))
				activePlaylist.shuffle();
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(KEY_MODE, mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Sets the mode on the service through its setter and on our playlist directly, updates the
	 * icon, stores it under KEY_REPEAT and toasts a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(KEY_REPEAT, mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Asks the PlaylistManager to rebuild the playlist from the four resource arrays. A new
	 * playlist from an expander with the id, stored modes and class name is first set as the
	 * manager's current playlist. The result returns as PLAYLIST_EXPANDED or ERROR to
	 * PlaylistManagerReceiver, which stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio295047.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio295047_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio295047/playlist_776656_710560_295047";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		Audio295047_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", R.array.Audio295047_track_files);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio295047_track_titles);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio295047_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio295047_track_types);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295047_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * The intent carries only the file name; the list itself travels through setCurrentPlaylist,
	 * so that call comes before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio295047.PlaylistManager.action.SAVE", null, this, Audio295047_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295047_playlist.json");
		Audio295047_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Cancels a running track info fetch, allowing interruption, and forgets the pending item and
	 * the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	/**
	 * Builds dialog 2, the track info view, and dialog 3, an indeterminate progress dialog shown
	 * while the info is fetched; other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
				// The track info dialog:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
				// views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.c.a(this).a()
						.a(trackInfoView)
						.a(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int whichButton) {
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

			case 3:
				// The progress dialog shown while track info is fetched:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog stops the fetch and forgets the item;
						// with no task running the dialog simply closes.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section (artist, album, year, stream status and description) shows its
				// heading, rule and text only when its field is non-empty, so a live item filled
				// by applyTrackInfo shows no tag rows.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleView.setText(trackInfoTitle);
						else
							titleView.setText(getString(R.string.track_has_no_title));
					}

					View artHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artTextView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artHeadingView != null) artHeadingView.setVisibility(View.VISIBLE);
						if (artLineView != null) artLineView.setVisibility(View.VISIBLE);
						if (artTextView != null) {
							artTextView.setText(trackInfoArtist);
							artTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artHeadingView != null) artHeadingView.setVisibility(View.GONE);
						if (artLineView != null) artLineView.setVisibility(View.GONE);
						if (artTextView != null) artTextView.setVisibility(View.GONE);
					}

					View albHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albTextView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albHeadingView != null) albHeadingView.setVisibility(View.VISIBLE);
						if (albLineView != null) albLineView.setVisibility(View.VISIBLE);
						if (albTextView != null) {
							albTextView.setText(trackInfoAlbum);
							albTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albHeadingView != null) albHeadingView.setVisibility(View.GONE);
						if (albLineView != null) albLineView.setVisibility(View.GONE);
						if (albTextView != null) albTextView.setVisibility(View.GONE);
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null) yearLineView.setVisibility(View.GONE);
						if (yearTextView != null) yearTextView.setVisibility(View.GONE);
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
					}

					View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descTextView = trackInfoView.findViewById(R.id.description_text);
					// The saved scroll is applied only in this branch, so info without a
					// description is not scrolled.
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descHeadingView != null) descHeadingView.setVisibility(View.VISIBLE);
						if (descLineView != null) descLineView.setVisibility(View.VISIBLE);
						if (descTextView != null) {
							descTextView.setText(trackInfoDescription);
							descTextView.setVisibility(View.VISIBLE);

							// Restore the scroll position once the view is laid out:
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
					}
					else {
						if (descHeadingView != null) descHeadingView.setVisibility(View.GONE);
						if (descLineView != null) descLineView.setVisibility(View.GONE);
						if (descTextView != null) descTextView.setVisibility(View.GONE);
					}
				}
				break;
			// Dialog 3 starts the fetch for pendingTrackInfoItem. Live items fetch stream metadata
			// unless isNewHtml rejects the url, in which case an empty status is shown at once.
			// Other items read tags from an asset or a remote url. Without a pending item the
			// error runnable is posted.
			case 3:
				final AudioItem activeItem = pendingTrackInfoItem;
				if (activeItem != null) {
					if (activeItem.source.isLive()) {
						if (isNewHtml(activeItem.url)) {
							// Fetch the stream metadata:
							pendingTrackInfoItem = activeItem;
							Audio295047_MetadataListener trackInfoCallback = new Audio295047_MetadataListener(this, activeItem);
							MetadataFetchTask metadataFetchTask = new MetadataFetchTask(trackInfoCallback);
							trackInfoTask = metadataFetchTask;
							metadataFetchTask.execute(new String[]{activeItem.url});
						}
						else {
							showTrackInfo(activeItem, StreamStatus.empty());
						}
					}
					else {
						pendingTrackInfoItem = activeItem;
						Audio295047_TrackInfoListener trackInfoLoadedCallback = new Audio295047_TrackInfoListener(this, activeItem);
						// Asset paths are prefixed with the playlist folder when it is set: folder
						// music and url a.mp3 open music/a.mp3.
						if (activeItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoLoadedCallback);
							trackInfoTask = assetInfoTask;
							try {
								String uri = activeItem.url;
								String subFolder = (playlist != null) ? playlist.folder : null;
								String assetFileName =
									(subFolder != null && !"".equals(subFolder)) ?
										subFolder + "/" + uri :
										uri;
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetFileName);
								assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
							}
							catch (IOException e) {
								// If the asset cannot be opened, the fallback runnable shows title
								// and description without tags.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio295047_TrackInfoFallback(this, activeItem));
								}
							}
						}
						else {
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoLoadedCallback);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{activeItem.url});
						}
					}
				}
				else {
					if (handler != null) {
						handler.post(new Audio295047_TrackInfoError(this));
					}
				}
				break;
		}
	}

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	/**
	 * Inflates the control bar into its stub, wires button clicks, sets up the list and restores
	 * saved state. It then obtains the playlist: an expandable list is requested from the
	 * PlaylistManager unless it is busy, and a fixed one is built straight from the four resource
	 * arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio295047_activity_title);

		// Inflate the music controls and hook up the buttons:
		ViewStub stubbedTitle = findViewById(R.id.music_controls);
		if (stubbedTitle != null) {
			stubbedTitle.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			stubbedTitle.setInflatedId(View.NO_ID);
			View inflated = stubbedTitle.inflate();
			if (inflated == null)
				stubbedTitle.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		boolean restoringInstance = false;
		// Restores what onSaveInstanceState wrote; restoringInstance marks a track info that was
		// open or being fetched.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadPageHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoringInstance = showingTrackInfo || pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;
		// While the manager is already loading or expanding, no new request is sent; the receiver
		// registered in onStart handles its result.
		if (!Audio295047_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev710560.app776656.R.array.Audio295047_track_types, com.mivorio.dev710560.app776656.R.array.Audio295047_track_files);
			if (playlistExpandable) {
				// Load the saved playlist; it is expanded if it can't be loaded.
				needRefreshAction = true;
				boolean startingFresh = !showingTrackInfo && !restoringInstance;
				// A fresh start accepts a saved list up to 1000*60*60*24 = 86,400,000 ms, one day,
				// old; a restore with track info passes 0.
				loadPlaylistIfStale(startingFresh ? 1000 * 60 * 60 * 24 : 0);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio295047/playlist_776656_710560_295047";
				Playlist.PlaylistExpander creator = expander.withResources(this, R.array.Audio295047_track_files, R.array.Audio295047_track_titles, R.array.Audio295047_track_descriptions, R.array.Audio295047_track_types);
				creator.source = Playlist.PlaylistSource.AUTOMATIC;
				creator.shuffleMode = loadShuffleMode();
				creator.repeatMode = loadRepeatMode();
				creator.className = getClass().getName();

				playlist = creator.build();
				refreshTrackList();
			}
		}
		else {
			// With a bundle the flags were restored above; only a fresh start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio295047_track_types, R.array.Audio295047_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio295047_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout container = findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, container);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Take the tint colors from the toolbar theme until the swatch is ready.
		applyToolbarColors(0xffffffff);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Stores the list position and playback index whenever the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackPosition();

		retainingInstance = false;
	}

	/**
	 * Acts only for expandable lists: a list last left EXPANDED is expanded again, one last SAVED
	 * is reloaded with a one-day maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus lastStatus = Audio295047_PlaylistManager.getStatus(this);
			if (lastStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (lastStatus == PlaylistStatus.SAVED)
				loadPlaylistIfStale(1000 * 60 * 60 * 24);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int mainColor, int statusBarColor) {
		// A main color of 0xffffffff leaves the control bar background unchanged; the status bar
		// color still drives the tint.
		if (mainColor != 0xffffffff) {
			this.toolbarColor = mainColor;
			LinearLayout ll = findViewById(R.id.music_controls);
			if (ll != null)
				ll.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(statusBarColor);
	}

	/**
	 * Binds AudioService once, registers the playback, ringtone and playlist receivers only if not
	 * already registered, and refreshes the seek bar. onStop unbinds and unregisters each of them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev710560.app776656.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Playback events:
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev710560.app776656.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			// Ringtone events:
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			// Playlist manager events:
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app776656.Audio295047.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app776656.Audio295047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app776656.Audio295047.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app776656.Audio295047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app776656.Audio295047.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist, cancels the cache sync, unbinds the service and unregisters
	 * the receivers set up in onStart. It then clears cached views so later setters look them up
	 * again, and stops the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is saving or expanding.
		if (playlistExpandable && !Audio295047_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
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

		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;

		switch (view.getId()) {
			case R.id.prev:
				// Prev and next go to the service when it holds this playlist. Otherwise they only
				// move our playlist's current index and redraw the rows, and without a playlist a
				// toast explains.
				if (isPlaylistPlaying())
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlaylistPlaying())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_repeat:
				// The indicator cycles the stored mode from OFF to ONE_TRACK to ALL_TRACKS and
				// back to OFF, toasting each new mode.
				Playlist.RepeatMode currentRepeat = loadRepeatMode();
				switch (currentRepeat) {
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
				break;
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode currentOrder = loadShuffleMode();
				if (currentOrder == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.play:
				// Play hands our playlist to the service and starts its current index, or 0
				// without a playlist.
				if (audioService == null)
					break;

				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				buildAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.pause:
				if (audioService == null)
					break;

				playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(playIntent);
				break;
			case R.id.stop:
				if (audioService == null)
					break;

				playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(playIntent);
				break;
		}
	}

	/**
	 * The group id picks the action and the item id is the track index, as set in
	 * onCreateTrackContextMenu. An item id of -1 skips all of them and goes to super. Each known
	 * group reports handled even when its guard blocks the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		if (item.getItemId() != -1) {
			switch (item.getGroupId()) {
				// Groups 1 to 3 check the write settings permission first, then the storage
				// permission; the group number also serves as the request code.
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings())
							requestPermissionThenSet(1, item.getItemId());
						else
							requestWriteSettingsPermission(1, item.getItemId());
					}
					handled = true;
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings())
							requestPermissionThenSet(2, item.getItemId());
						else
							requestWriteSettingsPermission(2, item.getItemId());
					}
					handled = true;
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings())
							requestPermissionThenSet(3, item.getItemId());
						else
							requestWriteSettingsPermission(3, item.getItemId());
					}
					handled = true;
					break;
				case 4:
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(item.getItemId());
							if (audioItem != null) {
								String audioDesc = describeTrack(audioItem);
								if (audioDesc.length() == 0)
									audioDesc = getString(R.string.listening_to, AppInfo.getAppName(this, shareFallbackResId));
								intent = new Intent();
								intent.setAction(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, audioDesc);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
							startActivity(intent);
					}
					handled = true;
					break;
				case 6:
					// The pending item is set before showDialog(3), whose onPrepareDialog starts
					// the fetch for it.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(item.getItemId());
						if (audioItem != null) {
							audioItem.source.isLive();
							// Fetch the track info behind a progress dialog:
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					handled = true;
					break;
				case 11:
					// Group 11 downloads and then plays, group 12 only downloads; live or
					// non-downloadable items are skipped. Without a bound cache service the
					// request goes to AudioCacheService as an intent.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(item.getItemId());
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							// Download the file and play it when ready:
							if (cacheService != null)
								cacheService.startDownload(audioItem.url, false, true);
							else {
								Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", true);
								startService(intent);
							}

							buildAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(item.getItemId());
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							// Download the file without playing it:
							if (cacheService != null)
								cacheService.startDownload(audioItem.url, false, false);
							else {
								Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				case 13:
					// Cancel the current download (if any):
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(item.getItemId());
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
					handled = true;
					break;
				case 14:
					// Groups 14 and 15 both play the chosen track.
					playTrackAt(item.getItemId());
					buildAnalyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 15:
					playTrackAt(item.getItemId());
					buildAnalyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 16:
					// Pause (16) and stop (17) act only if the track is current in the playlist
					// the service holds.
					if (audioService != null && playlist != null) {
						boolean isPlaying = isPlaylistPlaying() && playlist.isCurrentIndex(item.getItemId());
						if (isPlaying) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isPlaying = isPlaylistPlaying() && playlist.isCurrentIndex(item.getItemId());
						if (isPlaying) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}

					}
					handled = true;
					break;
				case 18:
					if (audioService != null && playlist != null) {
						// Rewind the track if it is playing, and ask the cache to retry it:
						boolean isPlaying = isPlaylistPlaying() && playlist.isCurrentIndex(item.getItemId());
						// Rows are redrawn only if a progress was reset; with neither a playing
						// match nor a cache service nothing changes.
						boolean anyChanges = false;
						if (isPlaying) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getUrl(item.getItemId()), 0);
							anyChanges = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(item.getItemId()), 0);
							anyChanges = true;
						}

						if (anyChanges) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					handled = true;
					break;
				case 19:
					// Delete an item from the cache:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(item.getItemId());
						if (audioItem != null) {
							if (cacheService != null)
								cacheService.deleteCachedFile(audioItem.url);
							else {
								Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
			}
		}

		return handled || super.onContextItemSelected(item);
	}

	/**
	 * Request codes 1 to 3 come from requestPermissionThenSet; a granted first result sets the
	 * matching sound for pendingTrackIndex. The pending request is cleared after every result,
	 * including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For the Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS) result:
		switch (requestCode) {
			// Code 50 returns from the write settings page opened by
			// requestWriteSettingsPermission. If writing is now allowed and a request is stored,
			// it continues at the storage permission step.
			case 50: {
				if (canWriteSettings()) {
					// Write permission is now enabled; continue with the pending request.
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
						requestPermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
				}
				else {
					// Write permission is still disabled.
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio295047_activity_title);
	}

	/**
	 * Checks external storage, the playlist, the index and the item in turn, and rejects live
	 * streams, and ringtones on devices without telephony. Otherwise it hands the item, the
	 * playlist folder and the type to SetRingtoneService. Each rejection ends in a long toast.
	 */
	private void setRingtoneOrSound(int itemIndex, int ringtoneType) {
		// Check that external storage is available:
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				// An index outside the playlist gives the could-not-get-item toast.
				AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

}
