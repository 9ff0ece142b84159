/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, previous, next, seek,
 * shuffle and repeat controls, and drives playback by sending action intents to a bound
 * AudioService. The playlist comes from Audio295052_PlaylistManager through load, expand and save
 * intents. The manager's replies arrive as broadcasts to PlaylistManagerReceiver, and playback
 * state changes arrive at AudioServiceReceiver; both update the shared fields playlist and
 * audioService and the cached views. Shuffle and repeat modes are kept in named shared preferences
 * and are reapplied to every playlist the manager delivers. A per-track context menu covers
 * setting a sound (which may need permission dialogs, with pendingRequestCode and
 * pendingTrackIndex carried between callbacks), sharing, cache download and delete, and a track
 * info dialog filled by background tasks. onStart binds the service and registers the receivers,
 * and onStop undoes both, so broadcast handling only happens between those two calls.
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
 * The activity is its own listener in three roles: a single onClick handles every control button
 * by view id, and PlaylistAdapter calls back onItemClick for row taps and onCreateTrackContextMenu
 * for long presses.
 */
public class Audio295052 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable is its
     * only use here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int appIconId = -1;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Broadcasts, clicks and menu actions can
     * arrive before the bind completes, so every use first checks for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * A value of -1 means no sound request is pending. Otherwise these hold request code 1, 2 or 3
     * and the track index while the user moves through the rationale dialog, the system
     * write-settings screen and the permission callback.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint for the controls and indicators. applyColors replaces it when the theme or the
     * toolbar swatch supplies a colour, and secondaryColor is then derived from it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceBinding
     * marks that a bindService call was made, so onStart and playTrack do not bind a second time
     * while the first bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These three flags decide both which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on groups 1 to 3.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Read in onCreateOptionsMenu: true keeps the share item as an always-visible toolbar action,
     * false removes it from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Current phase of the blinking elapsed-time label. The blink runnable flips it each time it
     * runs.
     */
    private boolean blinkOn = false;
    /**
     * Created during construction on the main thread, so runnables posted through it from
     * showTrackInfo and onPrepareDialog change dialogs and views on the main thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Links this activity to AudioService. On connect it reconciles the local playlist with the
     * one the service already holds, then updates the seek bar and the mode indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef yields an AudioService. Any
            // other binder makes this cast throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The seek bar is refreshed first, so it reflects whatever the service is already
            // doing before the playlists are reconciled.
            updateSeekBar();
            // If the service is paused when the bind completes, blinking stops so the elapsed-time
            // label stays steady.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.stop();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes the local playlist. Auto-play
                // is turned off so that binding alone does not start sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending reset starts track 0 once, then the flag is cleared so a later
                // reconnect does not restart playback.
                if (resetPositionPending) {
                    playTrack(0);
                    resetPositionPending = false;
                }
            }

            // The indicators are drawn from the stored preferences. This matters because the
            // service's playlist may have replaced the local one above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Links this activity to AudioCacheService. On connect it stores the service and asks it to
     * load its state from the named data file; cachedFileExists and the cache menu actions rely on
     * that reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.requestLoad("Audio295052_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping the handle on disconnect means nothing keeps using a handle that belongs to
            // the old connection.
            cacheTaskRef = null;
        }
    };
    /**
     * Set false in onCreate. While it is true, the next service connection or list refresh starts
     * track 0 and then clears it.
     */
    private boolean resetPositionPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and also null when that item is
     * removed. startRefresh then falls back to setting startProgressWhenReady.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the info dialog (id 2) should be showing. It is saved and restored across
     * recreation and gates the filling of the dialog in onPrepareDialog.
     */
    boolean showingTrackInfo;
    /**
     * After reconciliation with the service this can be the same instance the service plays, so
     * index changes made by either side are visible to both.
     */
    private Playlist playlist;
    private CacheHandle cacheTaskRef;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle. It is compared against the no_track string when
     * playback stops, and saved in the instance state so the title survives recreation.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Scroll offset and field texts of the info dialog. showTrackInfo or the asset-error fallback
     * fill them, onPrepareDialog renders them, and onSaveInstanceState keeps them across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is read by onPrepareDialog for dialog 3 and saved
     * as a parcelable, so a fetch in progress starts again after recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch. Cancelling the progress dialog or destroying the activity cancels it
     * and sets it to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write made on another thread is seen by the main thread. isNewBadHtml
     * compares a URL against it, and a live track whose URL equals it skips the metadata fetch.
     */
    volatile String lastBadHtml;
    /**
     * True if the playlist is loaded and expanded through the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * Blinks the elapsed-time label by showing or hiding it on alternate runs of BlinkController.
     * The start and stop calls in the receivers and in onServiceConnected choose when it runs.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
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
     * Copies the service position into the seek bar and time label. It reposts itself every 1000
     * ms only while the service reports playing, so it stops on its own after a pause or stop;
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none to report, so the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The stored REPEAT_MODE preference wins, with OFF as its default. The playlist, the service
     * and OFF are used only if no preferences object comes back. Enum.valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences state = getSharedPreferences(
                "com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
        if (state != null) {
            repeatMode = Playlist.RepeatMode.valueOf(state.getString("REPEAT_MODE",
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
     * Same lookup order as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the
     * default. The value setShuffleMode stores is therefore what every later caller sees.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences state = getSharedPreferences(
                "com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
        if (state != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(state.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Moves the local cursor to trackIndex, hands the whole playlist to the service and sends the
     * play action with TRACK_INDEX. Nothing is sent when the adapter has no item at that index or
     * the service is not bound, although the local cursor has still moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is assigned in onCreate, and this method relies on that having happened.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter
                .getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra(
                    "com.mivorio.dev710560.app776656.extra.TRACK_INDEX",
                    trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar re-read the now-playing
            // text from the service.
            trackTitleView = null;
            // When not yet bound, binding makes onServiceConnected refresh the controls. When
            // already bound, the seek bar is refreshed directly.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Applies the mode to the local playlist (shuffling it and redrawing the list for SHUFFLE) and
     * then to the service's playlist. The service's list is reshuffled only when there is no local
     * playlist or hasSameOrder reports an order different from the local one. Finally it updates
     * the indicator, stores the mode and shows the message.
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

        Playlist currentPlaylist = audioService != null ? audioService
                .getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !currentPlaylist
                    .hasSameOrder(playlist))) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences state = getSharedPreferences(
                "com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode called right after this returns
                // the new mode.
                editor.commit();
            }
        }

        // The options-menu path passes null, so changing the mode from the menu shows no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE tints the current icon with primaryColor. SEQUENTIAL, and any other value, resets
     * the icon and tints it with secondaryColor, so tint alone shows whether shuffle is on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicator
                            .setImageDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon, and ALL_TRACKS and OFF show the plain repeat icon. The
     * last tint applied to ONE_TRACK and ALL_TRACKS is primaryColor and to OFF is secondaryColor,
     * which tells ALL_TRACKS apart from OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    indicator
                            .setImageDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator
                            .setImageDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicator
                            .setImageDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator, stores
     * REPEAT_MODE and shows the message. Each step is skipped when its target is absent, but the
     * preference is always written when an editor is available.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences state = getSharedPreferences(
                "com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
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
     * Checks run in order: external storage must be mounted, a playlist must exist and the index
     * must be valid, and the track must not be a live stream. The actual work is done by
     * SetRingtoneService, which receives the item, the playlist folder and the type.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    boolean isStream = item.source.isLive();
                    if (isStream) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (isNotGsmPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings for the error toasts. Any other
     * value throws IllegalArgumentException; setAsSound is only given those three.
     */
    private String typeName(int ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.c.a(this).b(message).a(clickHandler).b(clickHandler).a(cancelHandler).b().show();
    }

    /**
     * The pause button is shown only when the caller says playback is on and the service plays
     * this activity's playlist. Otherwise the play button is shown. Both views are looked up
     * lazily and skipped if absent from the layout.
     */
    private void updatePlayPause(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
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

    /**
     * Returns true when there is no TelephonyManager or the device reports any phone type other
     * than PHONE_TYPE_NONE.
     */
    private boolean isNotGsmPhone() {
        TelephonyManager telephonyInfo = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyInfo == null || telephonyInfo.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the service is bound and its playlist matches the local one by isSameAs.
     * Broadcast handling, seeking and the prev and next buttons depend on this test.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * False when the cache service is not bound or the URL is null or empty. Otherwise it checks
     * whether a file exists at the path the cache service maps the URL to.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * May be called away from the main thread. It clears the task state at once, then posts a
     * runnable that removes the progress dialog (id 3), fills the info fields and opens the info
     * dialog (id 2).
     */
    void showTrackInfo(AudioItem track, StreamStatus result) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            final StreamStatus info = result;
            final AudioItem item = track;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // With no status, or the StreamStatus.empty() instance, only the track title
                    // is shown and the stream section is blanked, which hides it in
                    // onPrepareDialog.
                    if (info == null || info == StreamStatus.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title is added under the track title after a blank
                        // line.
                        String description = info.getSongTitle();
                        if (description.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + description;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status counts as online. The section lists online state,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each on its own line.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeInMillis as the age
     * limit. The reply comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR to
     * PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeInMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio295052.PlaylistManager.action.LOAD", null, this,
                Audio295052_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295052_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Gives newPlaylist to the service while keeping the track the service is on. If the service
     * holds a different playlist that is also unrelated to newPlaylist, the method returns and
     * leaves the service untouched.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.reset();
                // When the service's playlist is the local instance, the index handling below is
                // skipped and only the player state is copied.
                if (oldPlaylist != playlist) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    // If the old cursor no longer points at the service's current item, that item
                    // is found in newPlaylist by indexOf and then by URL. For example, if the old
                    // cursor is 2 but the playing item sits at position 5 of the new list, the new
                    // cursor becomes 5.
                    if (index == -1
                            || !AudioItem.isSameTrack(oldPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 from a failed lookup fails isValidIndex, so newPlaylist keeps
                    // its own cursor.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes on the service's playback state so list rows and
                // savePosition report the same state as before.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Looks up the seek bar again on every call, because onStop clears the reference. It then
     * syncs range, position, time labels and the play/pause buttons with the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled, and nothing else is updated, when the service is absent or
            // plays another playlist.
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // A null trackTitleView works as a flag: playTrack and onStop clear it, so only
                // then is the now-playing text re-read here.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // A duration of -1 means the service has none to report, so the total label shows
                // 0:00.
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                // Starts the once-a-second progress updates. progressUpdater keeps reposting only
                // while the service is playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is set again on each call. Each new listener replaces the previous one,
            // so there is never more than one.
            seekBar
                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onProgressChanged(SeekBar seekBar,
                                                            int progress, boolean fromUser) {
                            // Only user drags change the position. The calls to setProgress made
                            // in this class report fromUser false and so never feed back into
                            // seekTo. The time label follows the drag even when the service plays
                            // another playlist.
                            if (fromUser && audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    });

            // The play/pause buttons match the service state on every path that gets past the
            // disabled check.
            updatePlayPause(audioService.isPlaying());
        }
    }

    /**
     * Looks up the label lazily and caches it. Setting text is skipped if the layout lacks the
     * view.
     */
    private void setCurrentTime(String time) {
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

    /**
     * statusText is stored before the view lookup, so the text is kept for saving and for the
     * no_track comparisons even when the view is missing.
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
     * Publishes a playlist built from the expander settings (id, modes and class name) as the
     * manager's current playlist. It then sends EXPAND with the four track resource arrays and the
     * file name, asking for a save afterwards, and starts the refresh indicator until
     * PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev710560.app776656.Audio295052.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio295052_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio295052/playlist_776656_710560_295052";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The expander's playlist must be published before startService so the manager finds the
        // id, modes and class name when it handles EXPAND.
        Audio295052_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", R.array.Audio295052_track_files);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio295052_track_titles);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio295052_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio295052_track_types);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295052_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefresh();
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist. It then scrolls to the
     * row saved by savePosition and, if a reset is pending, may start track 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio295052));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView
                        .getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // getPreferences is the activity's own preference file, separate from the named file
            // that holds the shuffle and repeat modes.
            SharedPreferences stateMemory = getPreferences(MODE_PRIVATE);
            if (stateMemory != null) {
                int entry = stateMemory.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(entry);
                }
            }

            // Track 0 is started only when the service is preparing, or is paused on a different
            // playlist. The pending flag is cleared either way.
            if (resetPositionPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isPreparing()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                resetPositionPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in the
     * activity's preferences, so refreshList can scroll back after a reload.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, such as an empty list, so the stored position
            // falls back to 0.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences stateMemory = getPreferences(MODE_PRIVATE);
            if (stateMemory != null) {
                SharedPreferences.Editor editor = stateMemory.edit();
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
     * From API 23 the user must grant write-settings access at runtime, checked with
     * Settings.System.canWrite. Earlier versions have no such runtime check, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The request code and track index are kept so onActivityResult can resume once the user
     * returns from the write-settings screen. Declining or cancelling clears both back to -1.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app776656"));
                        // Request code 50 is the one onActivityResult waits for before resuming
                        // the pending sound request.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                clickHandler, cancelHandler);
    }

    /**
     * Records the request, then checks the storage permission. Without it, the method shows a
     * rationale dialog or requests the permission directly, and onRequestPermissionsResult
     * finishes the work. With it, setAsSound runs at once and the pending pair is cleared.
     */
    private void handleRingtoneRequest(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode as the permission request code, so
                                // onRequestPermissionsResult maps it back to the sound type; for
                                // example, code 2 ends in a notification sound.
                                ActivityCompat.requestPermissions(
                                        Audio295052.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        clickHandler, cancelHandler);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 select ringtone, notification and alarm. Any other code does
            // nothing but still clears the pending pair.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Reuses a single Toast, so repeated presses replace the text shown instead of queueing one
     * toast after another.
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
     * Hands the current playlist to the manager through its static slot, then sends SAVE for the
     * JSON file. PLAYLIST_SAVED is received but not acted on.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev710560.app776656.Audio295052.PlaylistManager.action.SAVE", null, this,
                Audio295052_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295052_playlist.json");
        Audio295052_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True for any non-null URL other than the one stored in lastBadHtml.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds share text from a track. The title comes first, followed by any artist, album and
     * year in parentheses, joined by commas. A shareable URL is added after a space, and the
     * result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String recordingYear = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (recordingYear != null && recordingYear
                        .length() > 0);
                // For example, title Song, artist Band and year 1999 with no album give "Song
                // (Band, 1999)". An album alone gives "Song (Album)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + recordingYear;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + recordingYear;
                        }
                    } else if (hasYear) {
                        title = title + recordingYear;
                    }
                    title = title + ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.url;
                }
                description = title;
            } else {
                // A track without a title is described by its URL alone. With neither, the
                // listening_to string is filled with an empty description.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    description = item.url;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * An argument of -1 asks for the theme's primary colour from the toolbar_theme attribute. Any
     * other value is used as the primary colour directly. The secondary colour is then derived
     * from the primary one, and both are applied to the transport controls, labels and mode
     * indicators.
     */
    private void applyColors(int descriptionColor) {
        if (descriptionColor == -1) {
            int primaryTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (primaryTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, primaryTheme));
            }
        } else {
            primaryColor = descriptionColor;
        }
        // Until the theme resolves, the secondary colour equals the primary one, so the indicators
        // still get a tint when toolbar_theme is absent.
        secondaryColor = primaryColor;

        int secondaryTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (secondaryTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, secondaryTheme), primaryColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Builds the string audio_event from a fixed word.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio295052_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles playback broadcasts from AudioService. Every broadcast is ignored unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.mivorio.dev710560.app776656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name. Enum.valueOf throws on a null or
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing resets position and time to zero, shows the now-playing text and
                    // the pause button, and starts blinking the elapsed time while the stream
                    // buffers.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing resyncs the seek bar, which also restarts the periodic updates,
                    // shows the pause button and starts the blink.
                    case Playing:
                        updateSeekBar();
                        updatePlayPause(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPause(false);
                        if (blinkTask != null) {
                            blinkTask.stop();
                        }
                        break;
                    // Stopped zeroes the bar and time, shows the play button and starts the blink.
                    // The title is blanked unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPause(false);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so each row is bound again against
                // the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored when the seek bar reference has been cleared, as
                // happens between onStop and the next updateSeekBar.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev710560.app776656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. A real text is replaced by a blank
                // when the service is stopped and the title is not already no_track, matching the
                // Stopped handling above.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app776656.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the title. A broadcast without a message
                // leaves the title as it is.
                String message = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Handles replies from the playlist manager. A load or expand delivers a playlist through the
     * manager's static slot, a failed load triggers an expansion, and an expansion error ends the
     * refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app776656.Audio295052.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Evaluated before the local playlist is replaced, so it compares the service's
                // list with the old local one. It is true when the service has no playlist or was
                // playing the old local list.
                boolean needNewPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The playlist itself comes from the manager's static getter, not from the
                // broadcast intent.
                Playlist cachedPlaylist = Audio295052_PlaylistManager
                        .getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    // The stored modes are reapplied because a loaded playlist carries whatever
                    // modes it was saved with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (needNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // When the service is paused on this playlist, blinking stops so the label
                    // stays steady.
                    if (audioService != null
                            && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app776656.Audio295052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so the playlist is built again from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app776656.Audio295052.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as the loaded case: the flag is computed before the field is
                // replaced, and the stored modes are reapplied. This path does not save, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean needNewPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist cachedPlaylist = Audio295052_PlaylistManager
                        .getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh indicator stops even when no playlist was delivered.
                stopRefresh();
            } else if ("com.mivorio.dev710560.app776656.Audio295052.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app776656.Audio295052.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING ends the refresh indicator. PlaylistStatus.valueOf throws
                // if the status extra names no constant.
                String playlistStatusName = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            // Nothing to do in other cases.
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
            if ("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Dispatches every control button by view id. Play, pause and stop are sent as intents to the
     * service class, while prev and next act on the service only when it plays this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service gets the local playlist first, so play always starts from
                        // this activity's list. The index sent is the playlist's current index, or
                        // 0 with no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        int index = 0;
                        if (playlist != null) {
                            index = playlist.getCurrentIndex();
                        }
                        intent.putExtra(
                                "com.mivorio.dev710560.app776656.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service plays something else, only the local cursor moves back and
                    // the list is redrawn, and nothing starts playing.
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Same as previous, but the local cursor advances with reason MANUAL.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE, using the stored mode as the current
                    // one.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                    // for each step.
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
            }
        }
    }

    /**
     * The menu item's id carries the track index (see onCreateTrackContextMenu) and the group id
     * picks the action. Any handled group returns true. An unknown group, or an id of -1, goes to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean handled;
        if (index != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a ringtone, notification sound or alarm sound. If writing
                // system settings is not yet allowed, requestWriteSettings sends the user to the
                // settings screen and onActivityResult resumes the request.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(1, index);
                            break;
                        }
                        requestWriteSettings(1, index);
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(2, index);
                            break;
                        }
                        requestWriteSettings(2, index);
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(3, index);
                            break;
                        }
                        requestWriteSettings(3, index);
                    }
                    break;
                // Shares the described track as plain text. A missing playlist or item shows a
                // toast instead.
                case 4:
                    if (shareAllowed) {
                        Intent sendIntent;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String nowPlaying = describeTrack(track);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appIconId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Stores the track and opens the progress dialog. onPrepareDialog for id 3 then
                // starts the matching info fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            track.source.isLive();
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 11 queues a download with auto-play, either directly on the bound cache
                // service or through a DOWNLOAD intent when it is not bound. Live and
                // non-downloadable tracks are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload(track.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", track.url);
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Group 12 is the same download without auto-play. The break inside the bound
                // branch leaves the switch early, skipping the intent path.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload(track.url, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", track.url);
                            intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Group 13 cancels a download only when the cache service is bound. Without it,
                // the action does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            cacheService.cancelDownload(track.url);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playing the chosen track.
                case 14:
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                // Group 16 pauses only when the chosen row is the current track of the playlist
                // the service is playing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                // Group 17 stops under the same rule as pause.
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                // Group 18 restarts from the beginning. For the playing track it seeks to 0 and
                // resets the cached progress. For other tracks only the cached progress is reset,
                // which needs the cache service. The list redraws only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(index), 0);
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
                // Group 19 deletes the cached file directly when the cache service is bound, or
                // through a DELETE intent otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.url);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", track.url);
                            startService(intent);
                        }
                    }
                    break;
                // Returning here skips setting handled, so the superclass result is returned
                // unchanged.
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
     * Id 2 is the track info dialog built on the audio_track_info layout, and id 3 is an
     * indeterminate progress dialog shown while info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog trackDialog = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info,
                        null);

                // Both listeners only clear showingTrackInfo, so onPrepareDialog and
                // onSaveInstanceState stop treating the info dialog as open.
                trackDialog = new android.support.v7.app.c.a(this).a().a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                showingTrackInfo = false;
                            }
                        }).a(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).b();
                break;

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                trackDialog = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs stops the task and drops the pending
                        // track, so its result is not shown later.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                trackDialog = super.onCreateDialog(id);
                break;
        }
        return trackDialog;
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it copies the stored info fields into the
     * views. For id 3 it starts the fetch that will later call showTrackInfo or fall back.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView
                                    .setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional field has a heading, a divider line and a text view, and all
                    // three are hidden together when the field is empty.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll offset is applied in a posted runnable, after layout,
                            // because scrolling before the text is measured would have no effect.
                            final ScrollView scrollView = trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // The track is copied to a final local because the fallback runnable below reads
                // it after pendingTrack has been cleared.
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.source.isLive()) {
                        // A live stream whose URL equals lastBadHtml skips the metadata request
                        // and opens the info dialog with only the basic fields.
                        if (isNewBadHtml(track.url)) {
                            pendingTrack = track;
                            MetadataFetchTask.LoadListener listener = new Audio295052_MetadataListener(this, track);
                            MetadataFetchTask infoTask = new MetadataFetchTask(
                                    listener);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{track.url});
                        } else {
                            showTrackInfo(track, StreamStatus.empty());
                        }
                    } else {
                        pendingTrack = track;
                        TrackInfoListener listener = new Audio295052_TrackInfoListener(this, track);
                        // Non-live tracks are read either from the app's assets or from their URL,
                        // each by its own task type, and trackInfoTask keeps a reference so it can
                        // be cancelled.
                        if (track.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(
                                    listener);
                            trackInfoTask = infoTask;
                            try {
                                String assetPath = track.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed to the asset path; for
                                // example, folder music and URL a.mp3 open music/a.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }

                                infoTask.execute(
                                        new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackInfoTitle = track.title;
                                            trackInfoDescription = track.description;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                        } else {
                            RemoteInfoTask infoTask = new RemoteInfoTask(
                                    listener);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{track.url});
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
                break;
        }
    }

    /**
     * Inflates the list options menu and removes the share or refresh items when they are not
     * wanted. A refresh start requested before the menu existed is carried out here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
            refreshItem = menu.findItem(R.id.refresh);
            // startRefresh sets this flag when refreshItem was null, so the progress animation
            // starts as soon as the item exists.
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens. Unknown repeat values select the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleModeItemItem = shuffleModeMenu
                        .findItem(shuffleModeId);
                if (shuffleModeItemItem != null) {
                    shuffleModeItemItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItemItem = repeatModeMenu
                        .findItem(repeatModeId);
                if (repeatModeItemItem != null) {
                    repeatModeItemItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. consumed false hands the item on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                // The list position is saved before expanding so refreshList can scroll back to it
                // when PLAYLIST_EXPANDED arrives.
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // A prepared service supplies the now-playing text, unless it is empty or the
                // no_track string, plus any shareable URL. Without a prepared service the current
                // playlist item is described instead. Empty text falls back to the app name.
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + track.url;
                    }
                } else {
                    if (playlist != null
                            && playlist.getCurrentIndex() != -1) {
                        nowPlaying = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this,
                            appIconId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The shuffle mode is applied without a toast, and the item is also passed to the
            // superclass because consumed is false.
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                if (id == R.id.shuffle_mode_off) {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                }
                consumed = false;
                break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // The repeat mode is applied only when a playlist exists. Otherwise the item goes
                // to the superclass.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = null;
                    switch (id) {
                        case R.id.repeat_mode_off:
                            repeatMode = Playlist.RepeatMode.OFF;
                            break;
                        case R.id.repeat_mode_single:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        case R.id.repeat_mode_all:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                    }
                    setRepeatMode(repeatMode, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            default:
                consumed = false;
                break;
        }
        // A consumed item returns true without calling the superclass.
        return consumed ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saving the list position on every pause lets refreshList restore it after a reload or
     * recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancelling the fetch and dropping the references means no task result or service call
     * reaches a destroyed activity.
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
     * Binds to AudioService unless already bound or binding, and registers the three receivers.
     * They stay registered only until onStop, which clears each field so the next start registers
     * again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playbackService = new Intent("com.mivorio.dev710560.app776656.audio.action.START", null, this,
                    AudioService.class);
            playbackService.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
            // The bind uses BIND_AUTO_CREATE, so the service is created if it is not running.
            // onServiceConnected completes the setup.
            bindService(playbackService, playbackConnection, BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app776656.Audio295052.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295052.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295052.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The seek bar reference was cleared in onStop, so it is looked up and synced again here.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds, unregisters the receivers and drops cached views so the
     * next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipping the save while the manager is busy leaves that operation's own save or result
        // in place.
        if (playlistExpandable && !Audio295052_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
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
        // Dropping these references makes updateSeekBar and setTrackTitle find the views again
        // after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefresh();
    }

    /**
     * Sets up the controls and the list, restores dialog and title state, and then obtains a
     * playlist. An expandable playlist is requested from the manager; otherwise one is built
     * directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio295052_activity_title);

        // The music controls layout is inflated into the stub. If nothing is inflated, the stub is
        // hidden.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View controlsView = musicControlsStub.inflate();
            if (controlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list has a fixed size and a linear layout manager. savePosition and refreshList use
        // the same layout manager to record and restore the scroll row.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean expanding = false;

        if (savedInstanceState != null) {
            // expanding becomes true when the info dialog was open or a fetch was pending, and
            // then the load below asks for a maximum age of 0.
            expanding = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                expanding = true;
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


            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        resetPositionPending = false;
        // When the manager is idle, this activity starts the work itself. When the manager is
        // busy, its pending broadcast will deliver the playlist.
        if (!Audio295052_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio295052_track_types, R.array.Audio295052_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours, the age limit passed for a normal start.
                long maxAgeInMillis = 86400000L;
                if (showingTrackInfo || expanding) {
                    maxAgeInMillis = 0L;
                }
                requestPlaylistLoad(maxAgeInMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);
                expander.id = "Audio295052/playlist_776656_710560_295052";
                expander = expander.withResources(this,
                        R.array.Audio295052_track_files,
                        R.array.Audio295052_track_titles,
                        R.array.Audio295052_track_descriptions,
                        R.array.Audio295052_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start during a manager operation the expandable flag is computed here;
            // after recreation it was restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio295052_track_types,
                        R.array.Audio295052_track_files);
                needRefreshAction = playlistExpandable;
            }
            // During an expansion the refresh progress is shown until PLAYLIST_EXPANDED or ERROR
            // stops it.
            if (Audio295052_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded when the activity is created.
            lastRotation = display.getRotation();
        }
        applyColors(-1);
    }

    /**
     * On return to the activity, an expandable playlist is refreshed according to the manager's
     * stored status: EXPANDED triggers another expansion and SAVED a load with the 24-hour limit.
     * Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio295052_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeInMillis = 86400000L;
                requestPlaylistLoad(maxAgeInMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the pending fetch track, the info dialog's fields and its open state, the refresh
     * flags and the title. onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so the restored dialog reopens at
        // the same place.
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
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * A background colour of -1 leaves the controls' background unchanged. The text colour goes to
     * applyColors, where -1 means the theme's colour is used.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Adds entries for a valid row. Each entry uses the row index as its item id and a group
     * number that onContextItemSelected dispatches on: 6 info, 1 ringtone, 2 notification, 3 alarm
     * and 4 share.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is added only when an item exists at the index. Otherwise the
                // header falls back to a generic title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs isNotGsmPhone, the same test setAsSound applies.
            if (ringtoneAllowed && isNotGsmPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Request code 50 returns from the write-settings screen. If access was granted and a request
     * is pending, the sound request resumes; if not, the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1
                        && pendingTrackIndex != -1) {
                    handleRingtoneRequest(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 set the sound type for pendingTrackIndex when the first permission was granted.
     * The pending pair is cleared afterwards for every code, including ones passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Expands the refresh item's action view when it exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag too, so a refresh that ended before the menu existed does not start
     * afterwards.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles cache entries with the playlist and the playback state off the main thread. The
     * activity field must be set before execute, since doInBackground reads the playlist and the
     * services through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio295052 activity;

        @Override
        protected final Boolean doInBackground(Object... args) {
            boolean updated = false;
            // Both the playlist and the cache service are needed. With either missing, no cache
            // state changes.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoFlush = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService
                            .getPlaylist());
                    // When the service plays another playlist, currentTrack is the empty item, so
                    // no row counts as current.
                    AudioItem currentTrack = samePlaylist ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int ii = 0; ii < count && !isCancelled(); ++ii) {
                        AudioItem track = activity.playlist.getItem(ii);
                        if (track != null) {
                            String url = track.url;
                            boolean currentItem = track.isSameAs(currentTrack);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // The cached flag is cleared unless CacheSettings reports storage
                                // available and the file exists on disk.
                                if (cacheItem.cached && !(autoFlush && activity.cachedFileExists(url))) {
                                    activity.cacheService.setCached(url, false);
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries for downloadable, non-live
                                // tracks start downloading.
                                if (autoDownload
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLive()) {
                                        activity.cacheService
                                                .startDownload(track.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !currentItem)) {
                                    // Playing or streaming states left on rows that are not the
                                    // current track are set to STOPPED.
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's entry is set to STREAMING, PLAYING or PAUSED to
                            // match the service.
                            if (samePlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }

                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the cached flags are reconciled, with
                    // the same rule as above.
                    int count = activity.playlist.size();
                    for (int ii = 0; ii < count && !isCancelled(); ++ii) {
                        AudioItem track = activity.playlist.getItem(ii);
                        if (track != null) {
                            String url = track.url;
                            if (activity.cacheService.hasItem(url)
                                    && activity.cacheService.getItem(url).cached
                                    && !(autoFlush && activity.cachedFileExists(url))) {
                                activity.cacheService.setCached(url, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The list is redrawn only when an entry changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean updated) {
            if (!isCancelled()) {
                if (updated && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
