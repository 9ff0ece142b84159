/*
 * Shows one audio playlist in a RecyclerView with bottom player controls, and drives a bound
 * AudioService through start-service intents for play, pause, stop, previous and next. The
 * playlist is either built straight from resource arrays or obtained from
 * Audio294724_PlaylistManager, which loads, expands and saves it as a JSON file and answers
 * through broadcasts that PlaylistManagerReceiver handles. onStart binds the audio service and
 * registers the receivers; onStop saves the playlist, unbinds and unregisters them, so UI updates
 * that depend on audioService or on broadcasts happen only between those two calls. Shuffle and
 * repeat modes live in a shared preferences file and are copied into both the local playlist and
 * the service's playlist. The track context menu sets a track as a ringtone, notification or alarm
 * sound through permission steps, shares it, shows its track info in dialogs filled by background
 * tasks, or controls download caching.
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

public class Audio294724 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
	
	/**
	 * Static, so every instance shares one checker; it is only consulted by isParentReachable with
	 * the key "material".
	 */
	private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Whether the options menu keeps its refresh item; set whenever the playlist is expandable and
	 * saved in the instance state so a recreated activity keeps the item.
	 */
	private boolean needRefreshAction;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, or after it is removed;
	 * showRefreshAction and hideRefreshAction do nothing to the menu while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress is requested before the refresh menu item exists;
	 * onCreateOptionsMenu checks it and shows the progress once the item has been found.
	 */
	private boolean progressWhenReady;
	
	/**
	 * The list this screen shows and edits. It is replaced by PlaylistManagerReceiver broadcasts,
	 * or by the service's own object when both describe the same tracks, and stays null until
	 * loaded when the playlist is expandable.
	 */
	private Playlist playlist;
	
	private int pendingRingtoneType = -1;	// request code of a pending "set as sound" request
	/**
	 * Track position paired with pendingRingtoneType; every path that finishes or cancels a "set
	 * as sound" request resets both to -1 together.
	 */
	private int pendingTrackIndex = -1;
	private boolean cacheServiceBound;	// true while the cache service is bound
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;	// the player type to use for streaming
	/**
	 * Dropped when the cache service disconnects so no stale handle outlives the connection.
	 */
	private CacheHandle pendingCacheHandle;
	
	boolean showingTrackInfo;	// true when the track info dialog is being shown
	private View trackInfoView;	// holds views in the track info dialog
	AudioItem pendingTrackItem;	// non-null when a track info request is pending
	TrackInfoTask pendingTask;	// non-null when a track info task is pending
	/**
	 * Volatile because it is written from the metadata task's error callback; holds the value that
	 * onError stored for codes -3 and -1, which isDifferentFromLastHtml compares a stream URL
	 * against, and it survives recreation through the saved instance state.
	 */
	volatile String lastTrackInfoHtml;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView titleText;
	/**
	 * The last text given to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored, and compared against the no_track text when playback stops.
	 */
	private String statusText;
	
	private Toast lastToast = null;
	private CacheSyncTask cacheSyncTask;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * True when the track resources need expanding through the playlist manager; it decides
	 * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next setupList or service connection starts the first track; onCreate clears
	 * it.
	 */
	private boolean reloadPending;
	
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects.
	 */
	private boolean serviceBound = false;
	/**
	 * Keeps onStart from binding a second time while a bind is already under way; onStop clears it
	 * together with serviceBound.
	 */
	private boolean serviceBindRequested = false;
	
	private int toolbarColor;
	private int accentColor = 0xdfffffff;	// color of the player controls
	private int iconColor = 0xdfffffff;		// color of the shuffle/repeat icons when not active
	/**
	 * Passed to AppInfo.getAppName when share text falls back to the app name.
	 */
	int defaultColor = 0xffffffff;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * These four flags gate both the context menu entries and their handlers: ringtone,
	 * notification and alarm start disabled, sharing enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
	 */
	private boolean shareMenuVisible = true;
	
	int trackInfoScrollY;	// vertical scroller position
	/**
	 * The track info fields below are what dialog 2 shows; setTrackInfo fills them,
	 * onSaveInstanceState keeps them, and a null or empty field hides its whole section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	private static boolean firstLaunch = true;
	
	/**
	 * Flips on every blink tick; when true the next tick makes the current time visible again.
	 */
	private boolean blinkOn = false;
	
	/**
	 * Created on the thread that builds the activity, so results from track info tasks that are
	 * posted here change dialogs on that thread.
	 */
	private final Handler handler = new Handler();
	
	private int lastRotation = -1;	// unknown
	
	// toggles the visibility of the current time while paused
	private BlinkController blinkController = new BlinkController(new Runnable() {
		// Called by BlinkController on each tick; does nothing until the current time view has
		// been looked up by setCurrentTimeText.
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkOn) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	
	// updates the seek bar once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself one second later only while the service reports playing, so a
			// pause or stop ends the loop; updateSeekBar starts it again. A position of -1 means
			// no position and shows "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio294724.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		if (v == null) {
			// ignore
		} else {
			switch (v.getId()) {
				case R.id.play:
					if (audioService == null) {
						// ignore
					} else {
						// Play first hands the local playlist to the service and sends the
						// highlighted index, so playback starts from the row the user sees;
						// without a playlist index 0 is sent.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, Audio294724.this, audioService.getClass());
						intent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService == null) {
						// ignore
					} else {
						startService(new Intent(audioService.getPauseAction(), null, Audio294724.this, audioService.getClass()));
					}
					break;
				case R.id.stop:
					if (audioService == null) {
						// ignore
					} else {
						startService(new Intent(audioService.getStopAction(), null, Audio294724.this, audioService.getClass()));
					}
					break;
				case R.id.prev:
					// When the service is playing this playlist, previous and next go to the
					// service; otherwise only the local cursor moves and the rows are redrawn, so
					// the highlight changes without starting playback.
					if (isPlaylistPlaying()) {
						startService(new Intent(audioService.getPrevAction(), null, Audio294724.this, audioService.getClass()));
					} else if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} else {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				case R.id.next:
					if (isPlaylistPlaying()) {
						startService(new Intent(audioService.getNextAction(), null, Audio294724.this, audioService.getClass()));
					} else if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} else {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				case R.id.indicator_shuffle:
					// The saved mode, not the playlist's field, decides the toggle: SEQUENTIAL
					// switches to SHUFFLE and any other value to SEQUENTIAL.
					if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					final Playlist.RepeatMode repeatMode = loadRepeatMode();
					// Each tap moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS and back
					// to OFF, with a toast naming the new mode.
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
			}
		}
	}
	
	/**
	 * Looks the seek bar up anew on every call because onStop clears it. The bar is disabled while
	 * the service is missing or plays another playlist; once the player is prepared it gets the
	 * duration as maximum, the current position, both time labels and the once-a-second updater.
	 * The listener is installed on every call.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			// ignore
		} else {
			if (audioService == null || ! isPlaylistPlaying()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// set maximum
					seekBar.setMax(audioService.getDuration());
					// set title, if not already set
					if (titleText == null) {
						// onStop and playTrack clear titleText, so a fresh title is read from the
						// service after either.
						setTrackTitle(audioService.getNowPlayingText());
					}
					// update seek bar progress
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// update total time
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Dragging seeks the player only when this playlist is the one playing,
						// but the time label follows the finger in every case.
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							// update current time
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
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * These three setters look their view up lazily, cache it, and silently skip the update when
	 * the layout has no such view.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}
	
	private void setTrackTitle(String title) {
		// Recorded before the view lookup so the text survives into the saved state even without a
		// title view.
		statusText = title;
		if (titleText == null) {
			titleText = (TextView) findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(title);
		}
	}
	
	/**
	 * Shows the appropriate play and pause buttons in the bottom controls area.
	 * @param playing true if the current track is playing
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when the service is playing and holds this playlist; for
		// example, when the service plays another screen's list the play button stays visible
		// here.
		final boolean playingCurrentList = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrentList) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrentList) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Restores visibility after stopping because the blink may have ended on its invisible phase.
	 */
	private void stopBlinking() {
		if (blinkController != null) {
			blinkController.stop();
		}
		if (currentTimeText != null) {
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Both indicators follow the saved preferences, not the playlist fields.
	 */
	private void updateIndicators() {
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	/**
	 * Clears the pending request first so the progress dialog's cancel listener and
	 * onSaveInstanceState no longer see it, then posts the dialog work to the handler so callers
	 * on other threads do not touch dialogs directly.
	 */
	void showTrackInfo(AudioItem item, StreamStatus ti) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new TrackInfoRunnable(item, ti));
		}
	}

	/**
	 * Fills the fields shown in the track info dialog.
	 */
	private void setTrackInfo(AudioItem item, StreamStatus ti) {
		// The empty status is compared by reference, so only the shared empty object skips the
		// stream details. With stream details, the title gets the song title after two line
		// separators and the stream section lists online state, current and unique listeners,
		// peak, maximum and bitrate on separate lines; otherwise that section is emptied and
		// therefore hidden. Artist, album and year are always blanked here.
		if (ti != null && ti != StreamStatus.empty()) {
			String newline = System.getProperty("line.separator");
			// append the station name, if present
			if (ti.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + ti.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(ti.status != 0 ? getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(ti.currentListeners), Integer.valueOf(ti.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(ti.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(ti.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(ti.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Returns false for a null argument and for a value equal to the stored one, true otherwise.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return html != null && ! html.equals(lastTrackInfoHtml);
	}

	/**
	 * False while the cache service is not bound or the URL is empty; otherwise asks the cache
	 * service for the file path and checks that the file exists.
	 */
	private boolean isCacheFileStored(String url) {
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getPath(url)).exists();
	}

	/**
	 * From API 23 the app must hold the write-settings grant to change system sounds; older
	 * versions need no such grant.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE returns
	 * false, which later blocks setting a ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Reuses a single Toast so rapid taps replace its text instead of queuing several toasts; null
	 * or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (lastToast == null) {
				lastToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (lastToast != null) {
				lastToast.setText(message);
				lastToast.show();
			}
		}
	}

	/**
	 * Stores the request, then asks for confirmation. Confirming opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult resumes the request from
	 * the stored values; declining or cancelling clears them.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRingtoneType = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								// show write settings
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev710560.app776656"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// cancel
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Requests storage permission if needed and sets the track as a sound.
	 * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
	 * @param trackIndex the index of the track in the playlist
	 */
	private void requestSetAsSound(final int requestCode, final int trackIndex) {
		// Stores the request before the permission check so the permission result can find the
		// track again.
		pendingRingtoneType = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// show reason
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										// allow
										ActivityCompat.requestPermissions(Audio294724.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// cancel
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// allow without reason
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// allow
			switch (requestCode) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// clear pending request
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and a ringtone has phone service; only then is
	 * SetRingtoneService started with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// save as the right type of sound
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				} else if (item.source.isLive()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
				} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the name of the type of sound.
	 * @param type one of the Ringtone type constants
	 * @return the name of the type of sound
	 */
	private String getSoundTypeName(int type) {
		// Throws for any type other than the three RingtoneManager constants that setAsSound
		// receives.
		String name;
		switch (type) {
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
		}
		return name;
	}

	/**
	 * The manager reads the saved JSON file and answers with PLAYLIST_LOADED, or
	 * PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the playlist instead; the
	 * maximum age is chosen by the caller, one day on a normal start.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		// try to load the playlist saved by a previous expansion
		Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio294724.PlaylistManager.action.LOAD", null,
				this, Audio294724_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio294724_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	
	/**
	 * The playlist object is handed over through a static setter before the service starts, since
	 * only the file name travels in the intent; the PLAYLIST_SAVED answer is ignored.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio294724.PlaylistManager.action.SAVE", null,
				this, Audio294724_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio294724_playlist.json");
		Audio294724_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds an empty playlist carrying the id, saved modes and activity class, stores it as the
	 * manager's current list, then passes the four resource array ids. The manager expands and
	 * saves it, and refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio294724.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio294724_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio294724/playlist_776656_710560_294724";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		Audio294724_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio294724_track_files);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio294724_track_titles);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio294724_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio294724_track_types);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio294724_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Makes the service use the given playlist, keeping the service's current track where possible.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// If the service holds no playlist, newPlaylist is simply handed over. Example: the
		// service plays index 3 of an equal list; if its row 3 is the same track, newPlaylist's
		// cursor moves to 3, otherwise the service's item is searched by item and then by URL. The
		// service's playback state is copied into newPlaylist before the handover.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.reset();
				// The service's list is kept as it is unless it is another object than newPlaylist
				// but describes the same tracks. In that case the service's current
				// track is looked up in newPlaylist, first by item and then by URL, so playback
				// position carries over.
				if (serviceList != newPlaylist) {
					if (! serviceList.isSameAs(newPlaylist)) {
						// A service playing a different set of tracks keeps its own list
						// untouched.
						return;
					}
					// see if item at current index matches the service's item
					int index = serviceList.getCurrentIndex();
					if (index == -1 || ! AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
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
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void setupList() {
		// Creates the adapter only once and afterwards just swaps its playlist, then scrolls to
		// the row saved under "listIndex" by savePlaybackPosition.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio294724));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// scroll to the previous list scroll position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// A pending reload restarts from the first track only when the service is still
			// preparing, or paused on a different playlist; the flag is cleared either way.
			if (reloadPending && playlist != null && audioService != null) {
				final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() ||
						(audioService.isPaused() && ! samePlaylist)) {
					playTrack(0);
				}
				reloadPending = false;
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (position < 0) {
			// ignore
		} else {
			// play selected track
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Moves the local cursor before resolving the row, so an unknown position leaves the cursor
	 * moved but starts nothing. The play intent carries the explicit index with auto-play off;
	 * titleText is cleared so updateSeekBar rereads the title, and when the service is not bound
	 * the same intent binds it and the connection callback updates the controls.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item == null) {
			// ignore
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", position);
			startService(intent);
			titleText = null;
			if (! serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen; the pending sound request resumes only if
		// the grant is now held and both stored values are set, otherwise it is dropped. The
		// superclass still sees every result.
		switch (requestCode) {
			case 50:
				// app requested permission to change settings
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						requestSetAsSound(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, final int position) {
		// The group id carries the action and the item id carries the track position, which
		// onContextItemSelected reads back. Group 6 is track info, 1 ringtone (also needing phone
		// service), 2 notification sound, 3 alarm sound and 4 share.
		if (playlist == null || !playlist.isValidIndex(position)) {
			// nothing
		} else {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		final int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				case 1:
					// set as ringtone
					if (!ringtoneAllowed) {
						// ignore
					} else {
						// Without the write-settings grant the request detours through
						// requestWriteSettingsPermission, the settings screen and onActivityResult
						// before reaching requestSetAsSound.
						if (canWriteSettings()) {
							requestSetAsSound(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				case 2:
					// set as notification sound
					if (!notificationAllowed) {
						// ignore
					} else {
						if (canWriteSettings()) {
							requestSetAsSound(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				case 3:
					// set as alarm
					if (!alarmAllowed) {
						// ignore
					} else {
						if (canWriteSettings()) {
							requestSetAsSound(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				case 4:
					// share
					if (!shareAllowed) {
						// ignore
					} else {
						Intent intent;
						if (playlist == null) {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
							intent = null;
						} else {
							final AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem == null) {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								intent = null;
							} else {
								String message = buildNowPlayingText(audioItem);
								// An empty text falls back to the listening_to text built with the
								// app name.
								if (message.length() == 0) {
									message = getString(R.string.listening_to,
											AppInfo.getAppName(this, defaultColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					// track info
					if (playlist != null) {
						final AudioItem pitem = playlist.getItem(trackIndex);
						if (pitem != null) {
							pitem.source.isLive();
							// remember which track info is being requested
							pendingTrackItem = pitem;
							// create dialog first so that it
							// sets the message and can be cancelled
							showDialog(3);
						}
					}
					break;
				case 11:// download and play
					// Group 11 downloads and then plays, group 12 only downloads. A bound cache
					// service is called directly; otherwise an intent to AudioCacheService carries
					// the URL and the auto-play flag. Live streams and items that are not
					// downloadable are skipped.
					if (playlist != null) {
						final AudioItem aitem = playlist.getItem(trackIndex);
						if (aitem != null && aitem.isDownloadable() && ! aitem.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(aitem.url, false, true);
							} else {
								final Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", aitem.url);
								intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:// download but do not play
					if (playlist != null) {
						final AudioItem aitem = playlist.getItem(trackIndex);
						if (aitem != null && aitem.isDownloadable() && ! aitem.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(aitem.url, false, false);
							} else {
								final Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", aitem.url);
								intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:	// stop download
					// Cancelling needs the bound cache service; without it the selection does
					// nothing.
					if (playlist != null && audioCacheService != null) {
						final AudioItem aitem = playlist.getItem(trackIndex);
						if (aitem != null) {
							audioCacheService.cancelDownload(aitem.url);
						}
					}
					break;
				case 14:// preview
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:// play
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:// pause
					// pause if playing track from selected index
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:// stop
					// stop if playing track from selected index
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:// reset
					if (audioService != null && playlist != null) {
						boolean updateAdapter = false;
						// if same playlist and same item, then seek to zero
						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
							}
							updateAdapter = true;
						} else if (audioCacheService != null) {
							// update position for cached item
							audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
							updateAdapter = true;
						}
						if (updateAdapter) {
							// refresh list
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:// clear cache
					// delete the downloaded file
					if (playlist != null) {
						final AudioItem aitem = playlist.getItem(trackIndex);
						if (aitem != null) {
							// Deletion goes through the bound cache service when available,
							// otherwise through a DELETE intent carrying the URL.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(aitem.url);
							} else {
								final Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", aitem.url);
								startService(intent);
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio294724_activity_title);
		// music controls
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(Audio294724.this);
		recyclerView.setLayoutManager(layoutManager);
		// True when a track info request or dialog is being restored; the playlist is then loaded
		// with a maximum age of 0 instead of one day.
		boolean showTrackInfoNow = false;
		if (savedInstanceState == null) {
			// fresh start
		} else {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showTrackInfoNow = true;
			} else {
				showTrackInfoNow = showingTrackInfo;
			}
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		reloadPending = false;
		// While the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so nothing is started here; on a fresh start the refresh flags are computed
		// from the resources.
		if (Audio294724_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio294724_track_types,
						R.array.Audio294724_track_files);
			}
			if (Audio294724_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else if (! Playlist.isExpandable(this, R.array.Audio294724_track_types,
				R.array.Audio294724_track_files)) {
			// non-expandable playlist is built directly from the resources
			playlistExpandable = false;
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			expander.id = "Audio294724/playlist_776656_710560_294724";
			Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
					R.array.Audio294724_track_files,
					R.array.Audio294724_track_titles,
					R.array.Audio294724_track_descriptions,
					R.array.Audio294724_track_types);
			resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
			resourceExpander.shuffleMode = loadShuffleMode();
			resourceExpander.repeatMode = loadRepeatMode();
			resourceExpander.className = getClass().getName();
			playlist = resourceExpander.build();
			setupList();
		} else {
			needRefreshAction = playlistExpandable = true;
			// attempt to load playlist and expand if needed
			// maxTime is 1 day in milliseconds
			loadPlaylist((! showingTrackInfo && ! showTrackInfoNow) ? 86400000L : 0L);
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// remember rotation of device
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means no swatch color yet, so the toolbar theme supplies the control colors until
		// onToolbarSwatchReady.
		applyThemeColor(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// track info
				trackInfoView = LayoutInflater.from(Audio294724.this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both dismissing and cancelling clear showingTrackInfo so a recreated
						// activity does not reopen the dialog.
						showingTrackInfo = false;
					}
				}).a(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).b();
				break;	
			case 3:
				// track info in progress
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// cancel pending task, if any
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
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
		if (id == 2) {	// track info
			// Fills the sections only while showingTrackInfo is true, which TrackInfoRunnable sets
			// before showing the dialog; each section hides its heading, line and text when its
			// field is null or empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						titleText.setText(getString(R.string.track_has_no_title));
					} else {
						titleText.setText(trackInfoTitle);
					}
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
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
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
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
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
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
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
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
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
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
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll position is applied after the text has
							// been laid out.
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
		} else if (id == 3) {	// track info in progress
			// Chooses the fetch path: no item shows an error toast; a live stream whose URL equals
			// the stored failure value goes straight to an empty status, another live stream runs
			// the metadata fetch; an asset runs AssetInfoTask and any other item RemoteInfoTask.
			final AudioItem item = pendingTrackItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new NoTrackRunnable(this));
				}
			} else if (item.source.isLive()) {
				if (! isDifferentFromLastHtml(item.url)) {	// unchanged
					// go directly to the alert dialog
					showTrackInfo(item, StreamStatus.empty());
				} else {
					pendingTrackItem = item;
					TrackInfoLoadListener loadListener = new TrackInfoLoadListener(this, item);
					final MetadataFetchTask task = new MetadataFetchTask(loadListener);
					pendingTask = task;
					task.execute(new String[]{item.url});
				}
			} else {
				pendingTrackItem = item;
				// File tags fill artist, album and year, which the stream display blanks.
				TrackInfoListener adapter = new Audio294724_TrackInfoListener(this, item);
				if (item.isAsset()) {
					final AssetInfoTask task = new AssetInfoTask(adapter);
					pendingTask = task;
					try {
						String fileUrl = item.url;
						// The playlist folder, when set, prefixes the asset name; for example
						// folder "audio" and URL "a.mp3" open "audio/a.mp3".
						final String path = playlist != null ? playlist.folder : null;
						if (path != null && ! "".equals(path)) {
							fileUrl = path + "/" + fileUrl;
						}
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUrl)});
					} catch (IOException e) {
						// A failed asset open still shows the info dialog, with an empty status,
						// through AssetErrorRunnable.
						e.printStackTrace();
						pendingTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new AssetErrorRunnable(this, item));
						}
					}
				} else {
					final RemoteInfoTask task = new RemoteInfoTask(adapter);
					pendingTask = task;
					task.execute(new String[]{item.url});
				}
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Takes the service from the binder's reference, refreshes the seek bar and blinks the
			// time if the player is paused.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				// if the service playlist has not been loaded, give it this one;
				// if it is the same, use the service one
				Playlist serviceList = audioService.getPlaylist();
				// When the service already holds a non-empty list describing the same tracks, this
				// screen adopts that object so both share one cursor; an empty or missing service
				// list is replaced by the local one.
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// start playing
				if (reloadPending) {
					playTrack(0);
					reloadPending = false;
				}
			}
			updateIndicators();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service is asked to load this screen's saved cache state file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.requestLoad("Audio294724_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			pendingCacheHandle = null;
		}
	};

	private boolean isPlaylistPlaying() {
		// Only checks that the service holds a list describing the same tracks, not whether
		// anything is playing.
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Returns the saved sequential or shuffle mode.
	 * If no saved value is available, the shuffle mode from the playlist or the service is returned.
	 * If there is neither playlist nor service, SEQUENTIAL is returned.
	 * @return the shuffle mode
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// Enum valueOf throws IllegalArgumentException if the stored name is not a mode
			// constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Sets the shuffle mode to the given value in the playlist, the service playlist, and the indicator.
	 * @param shuffleMode the shuffle mode to save
	 * @param message the toast message to show, which is not shown if the message is <code>null</code> or empty
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Shuffling reorders the local list, so the rows are redrawn; switching back to
			// SEQUENTIAL only changes the mode field.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// shuffle the service list unless it already has the same order
				if (playlist == null || ! serviceList.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// save in preferences
		final SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a following loadShuffleMode already sees the new
				// value.
				edit.commit();
			}
		}
		// show message as feedback for user
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Updates the shuffle indicator.
	 * @param mode one of the shuffle mode values
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		final ImageButton shuffleIndicator = Audio294724.this.findViewById(
				R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SHUFFLE only retints the current image in the accent color; every other mode resets
			// the image and uses the inactive icon color.
			switch (mode) {
				case SHUFFLE:
					shuffleIndicator.setColorFilter(Audio294724.this.accentColor, PorterDuff.Mode.SRC_IN);	// stronger color
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(Audio294724.this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(Audio294724.this.iconColor, PorterDuff.Mode.SRC_IN);	// non-shuffle color
					break;
			}
		}
	}
	
	/**
	 * Returns the saved repeat mode (OFF, ALL_TRACKS, or ONE_TRACK).
	 * If no saved value is available, the current mode from the playlist or the service is returned.
	 * If there is neither playlist nor service, the default of OFF is returned.
	 * @return the repeat mode
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// Enum valueOf throws IllegalArgumentException if the stored name is not a repeat mode
			// constant.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Sets the repeat mode in the service, the playlist, and the indicator.
	 * Saves the repeat mode in the preferences file.
	 * @param repeatMode the repeat mode to save
	 * @param message the toast message to show, which is not shown if the message is <code>null</code> or empty
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service is told through its setter while the local playlist only gets its field set;
		// the preference is what loadRepeatMode later reads.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		// save in preferences
		final SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		// show message as feedback for user
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Updates the repeat indicator image.
	 * @param repeatMode one of the repeat mode constants
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK swaps in the repeat-one image; ONE_TRACK and ALL_TRACKS use the accent
			// color, OFF and unknown values the inactive icon color.
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(Audio294724.this.iconColor, PorterDuff.Mode.SRC_IN);	// non-repeat color
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(Audio294724.this.accentColor, PorterDuff.Mode.SRC_IN);	// stronger color for repeat mode
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
							R.attr.colorPrimary));
					repeatIndicator.setColorFilter(Audio294724.this.accentColor, PorterDuff.Mode.SRC_IN);	// stronger color for repeat mode
					break;
				default:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(Audio294724.this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999" and a shareable URL give "Song (A,
	 * 1999)" followed by a space and the URL. Without a title the URL alone is used, and the
	 * result is always wrapped in the listening_to text, even when empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text;
		if (item == null) {
			text = "";
		} else if (item.title == null || item.title.length() <= 0) {
			if (item.url == null || item.url.length() <= 0) {
				text = "";
			} else {
				// use URL
				text = item.url;
			}
		} else {
			// use name
			text = item.title;
			// add artist album year to name
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
			if (hasArtist || hasAlbum || hasYear) {
				text += " (";
				if (hasArtist) {
					text += artist;
					if (hasAlbum) {
						text += ", " + album;
					}
					if (hasYear) {
						text += ", " + year;
					}
				} else if (hasAlbum) {
					text += album;
					if (hasYear) {
						text += ", " + year;
					}
				} else if (hasYear) {
					text += year;
				}
				text += ")";
			}
			// add URL to name
			if (item.hasShareableUri()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += item.url;
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// The request code is the sound type sent by requestSetAsSound; a granted result replays
		// setAsSound with the stored track, and the stored request is cleared after any result.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * One click listener serves both buttons, and callers tell them apart by the BUTTON_POSITIVE
	 * or BUTTON_NEGATIVE value it receives.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.c.a(this)
				.b(message)
				.a(onClickListener)
				.b(onClickListener)
				.a(onCancelListener)
				.b().show();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Saves the list position each time the activity leaves the foreground so setupList can
		// scroll back to it.
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed: a stored EXPANDED status re-expands from
		// resources, and SAVED reloads the file if it is under a day old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio294724_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The dialog scroll position is saved only while the dialog shows; otherwise the key is
		// absent and onCreate restores the default 0.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Bound with the START action and player type 0; the bind is skipped while already bound
		// or requested, and onStop clears both flags.
		streamMode = PodcastPreferences.getPlayerType(this);
		if (! serviceBound && ! serviceBindRequested) {
			// bind service
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev710560.app776656.audio.action.START", null,
					Audio294724.this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if none exists, and onStop unregisters it and clears
		// the field so the next onStart registers anew.
		if (audioServiceReceiver == null) {
			IntentFilter f = new IntentFilter("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED");
			f.addAction("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED");
			f.addAction("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED");
			f.addAction("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED");
			f.addAction("com.mivorio.dev710560.app776656.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, f);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter f = new IntentFilter("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET");
			f.addAction("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, f);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter f = new IntentFilter("com.mivorio.dev710560.app776656.Audio294724.PlaylistManager.broadcast.PLAYLIST_LOADED");
			f.addAction("com.mivorio.dev710560.app776656.Audio294724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			f.addAction("com.mivorio.dev710560.app776656.Audio294724.PlaylistManager.broadcast.PLAYLIST_SAVED");
			f.addAction("com.mivorio.dev710560.app776656.Audio294724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			f.addAction("com.mivorio.dev710560.app776656.Audio294724.PlaylistManager.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, f);
			}
		}
		// The service may not be connected yet, leaving the bar disabled; onServiceConnected calls
		// updateSeekBar again.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is itself saving or expanding.
		if (playlistExpandable && ! Audio294724_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both bind flags are cleared together so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		// Cleared views are looked up again by the lazy setters after a restart.
		titleText = null;
		seekBar = null;
		stopBlinking();
		hideRefreshAction();
	}
	
	@Override
	protected void onDestroy() {
		// Cancels an outstanding track info fetch so its callbacks cannot reach a destroyed
		// activity's dialogs.
		super.onDestroy();
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// set sharing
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
		// The refresh item is kept only when the playlist can be refreshed; a progress request
		// made earlier is applied now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Shows the refresh action progress, or remembers to do so
	 * once the action has been created.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Stops the refresh action progress.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		progressWhenReady = false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// set shuffle mode menu
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				MenuItem shuffleModeItem = shuffleModeSubMenu.findItem(
						shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
							R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		// set repeat mode menu
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				int menuId;
				switch (repeatMode) {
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
				MenuItem repeatModeItem = repeatModeSubMenu.findItem(menuId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// Refresh saves the list position first, then re-expands the playlist from its
			// resources.
			case R.id.refresh:
				// save the list position, then expand the playlist using the source resource
				savePlaybackPosition();
				expandPlaylist();
				// log event
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				String message = "";
				// Share text comes from the service's now-playing text, skipped when empty or
				// equal to the no_track text, plus a shareable URL; without a prepared service it
				// comes from the local current item, and finally falls back to the app name.
				if (audioService != null && audioService.isPrepared()) {
					final String title = audioService.getNowPlayingText();
					if (title == null || title.length() <= 0 ||
							title.equals(getString(R.string.no_track))) {
						// ignore title
					} else {
						message = getString(R.string.listening_to, title);
					}
					// add URL to name
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							AppInfo.getAppName(this, defaultColor));
				}
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService == null) {
					// ignore
				} else {
					startService(new Intent(audioService.getStopAction(), null, Audio294724.this, audioService.getClass()));
				}
				break;
			case R.id.shuffle_mode_off:
				// The shuffle entries return false so the superclass also gets the selection after
				// the mode is set.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.repeat_mode_off:
				// The repeat entries count as handled only when a playlist exists; otherwise the
				// superclass gets them.
				if (playlist == null) {
					result = false;	// not handled
				} else {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist == null) {
					result = false;	// not handled
				} else {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist == null) {
					result = false;	// not handled
				} else {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			default:
				result = false;
				break;
		}
		if (! result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity classes come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio294724_activity_title);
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
	protected void onToolbarSwatchReady(int mainColor, int bodyColor) {
		// A main color of -1 means no swatch color, so the control background is left unchanged;
		// the body color is passed on, where -1 again selects the theme colors.
		if (mainColor == -1) {
			// not available
		} else {
			toolbarColor = mainColor;
			final LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// apply theme color to the controls
		applyThemeColor(bodyColor);
	}
	
	private void applyThemeColor(int bodyColor) {
		// Accent comes from the body color, or else from the primary color of the toolbar theme
		// when one resolves. Icons default to the accent and use the theme's secondary color
		// derived from it when the theme resolves; every control is then tinted, and the mode
		// indicators get the inactive icon color.
		if (bodyColor == -1) {
			int theme = ThemeUtils.resolveThemeResource(this,
					R.attr.toolbar_theme);
			if (theme != 0) {
				accentColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			accentColor = bodyColor;
		}
		// set icon colors
		iconColor = accentColor;
		int theme = ThemeUtils.resolveThemeResource(this,
				R.attr.toolbar_theme);
		if (theme != 0) {
			iconColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, theme), accentColor);
		}
		ImageView playButton = this.findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = this.findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleText = this.findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(accentColor);
		}
		TextView currentTimeText = this.findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(accentColor);
		}
		ImageView prevButton = this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleToggle = this.findViewById(R.id.indicator_shuffle);
		if (shuffleToggle != null) {
			shuffleToggle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatToggle = this.findViewById(R.id.indicator_repeat);
		if (repeatToggle != null) {
			repeatToggle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = this.findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(accentColor);
		}
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Saves the current scroll position in the list and the playlist state.
	 */
	private void savePlaybackPosition() {
		// The first completely visible row is saved, or 0 when none is; the playlist's player
		// state name and current index are saved alongside, and setupList reads "listIndex" back.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			// save current list index and playlist state
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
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
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; its
	 * body changes no state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! "com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev710560.app776656.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// playlistEquals is computed before the local playlist is replaced, so it compares the
			// service with the old list: it is true when a service exists and holds either no
			// playlist or one describing the same tracks. The new list then gets the saved modes,
			// is synced, shown, saved, and given to the service only in that case.
			if ("com.mivorio.dev710560.app776656.Audio294724.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// the service gets the new playlist if it has none or the same one
				boolean playlistEquals = ! (audioService == null ||
						audioService.getPlaylist() != null &&
						! audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio294724_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					setupList();
					updateIndicators();
					savePlaylist();
					if (playlistEquals) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev710560.app776656.Audio294724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// nothing saved or too old, so expand the playlist
				expandPlaylist();
			} else if ("com.mivorio.dev710560.app776656.Audio294724.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a loaded playlist, except that it is not saved here, since the
				// expand request asked the manager to save it, and the refresh progress is hidden.
				boolean playlistEquals = ! (audioService == null ||
						audioService.getPlaylist() != null &&
						! audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio294724_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					setupList();
					updateIndicators();
					if (playlistEquals) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev710560.app776656.Audio294724.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// ignore
			} else if ("com.mivorio.dev710560.app776656.Audio294724.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra names a PlaylistStatus constant; only ERROR_EXPANDING hides
					// the refresh progress.
					PlaylistStatus result = PlaylistStatus.valueOf(status);
					switch (result) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							// ignore event
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives broadcasts but takes no action.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// ignore
		}

	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored while the service is playing another playlist, so this
			// screen's controls only follow its own tracks.
			if (! isPlaylistPlaying()) {
				// ignore
			} else if ("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
				// Preparing shows the pause button and resets the time; Stopped resets the bar and
				// blanks the title unless it is the no_track text; Playing refreshes the bar,
				// which restarts the updater; Paused shows play and blinks the time. The rows are
				// redrawn after any state.
				switch (AudioService.PlaybackState.valueOf(state)) {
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
						// only remove title if it has been set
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
				// notify adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app776656.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.NOW_PLAYING_TEXT");
				// display a placeholder title if nothing is playing
				if (message == null || message.length() == 0) {
					message = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					message = "";
				}
				setTrackTitle(message);
			} else if ("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED".equals(action)) {
				// ignore
			} else if ("com.mivorio.dev710560.app776656.broadcast.ERROR".equals(action)) {
				// Errors replace the track title; a broadcast without a message changes nothing.
				String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist items in line with the settings and the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio294724 activity;
		
		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				final boolean cleanEnabled = CacheSettings.isStorageAvailable();
				final boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean isThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem currentItem = isThisPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i=0; i<count && ! isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String itemUrl = item.url;
							final boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.isCached(itemUrl)) {
								final CacheItem carrier = activity.audioCacheService.getItem(itemUrl);
								// Example: cached flag set, storage available and file present
								// keeps the flag; the same item with its file deleted is marked
								// not cached.
								if (carrier.cached && ! (cleanEnabled && activity.isCacheFileStored(itemUrl))) {
									activity.audioCacheService.setCached(itemUrl, false);
									changed = true;
								}
								final CacheItem.CacheState state = carrier.state;
								if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
									// start download
									if (item.isDownloadable() && ! item.source.isLive()) {
										activity.audioCacheService.startDownload(item.url, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(! isThisPlaylist || ! isCurrentItem)) {
									// reset state because not playing now
									activity.audioCacheService.setState(itemUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// set state for currently playing item
							if (isThisPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(itemUrl, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setState(itemUrl, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(itemUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the cached flags are checked, since no row can be
					// playing.
					final int count = activity.playlist.size();
					for (int i=0; i<count && ! isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String itemUrl = item.url;
							if (activity.audioCacheService.isCached(itemUrl)
									&& activity.audioCacheService.getItem(itemUrl).cached
									&& ! (cleanEnabled && activity.isCacheFileStored(itemUrl))) {
								activity.audioCacheService.setCached(itemUrl, false);
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only if some state changed and the task was not cancelled.
			if (! isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
	}
	
	class TrackInfoLoadListener implements MetadataFetchTask.LoadListener {

		private final Audio294724 activity;
		private final AudioItem item;
		
		TrackInfoLoadListener(Audio294724 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onLoaded(StreamStatus result) {
			// Success goes through showTrackInfo, which clears the pending request and shows
			// dialog 2 on the handler's thread.
			activity.showTrackInfo(item, result);
		}

		@Override
		public void onError(String html, int code) {
			// Codes -3 and -1 mark the URL as the last bad one.
			if (code == -3 || code == -1) {
				activity.lastTrackInfoHtml = html;
			}
		}
	}

	class TrackInfoRunnable implements Runnable {
		AudioItem item;
		StreamStatus ti;
		
		TrackInfoRunnable(AudioItem item, StreamStatus ti) {
			this.item = item;
			this.ti = ti;
		}
		
		/**
		 * Closes the progress dialog, fills the fields, starts at the top of the text, and sets
		 * showingTrackInfo before showDialog(2) because onPrepareDialog only fills the view when
		 * that flag is set.
		 */
		@Override
		public void run() {
			removeDialog(3);
			setTrackInfo(item, ti);
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			showDialog(2);
			isDifferentFromLastHtml(item.url);
		}
	}


	class NoTrackRunnable implements Runnable {
		private final Audio294724 activity;
		
		NoTrackRunnable(Audio294724 activity) {
			this.activity = activity;
		}
		
		@Override
		public void run() {
			// Closes the progress dialog and reports that the selected item could not be read.
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
		}
	}

	class AssetErrorRunnable implements Runnable {

		final Audio294724 activity;
		final AudioItem item;
		
		AssetErrorRunnable(Audio294724 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public void run() {
			// An empty status still shows the title and description from the item.
			activity.showTrackInfo(item, StreamStatus.empty());
		}
	}
	
}
