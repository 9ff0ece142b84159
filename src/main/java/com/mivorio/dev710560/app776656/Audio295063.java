/*
 * Runs a playlist screen for a bound audio playback service. It builds or loads the track list,
 * shows it in a RecyclerView, and turns button presses, row taps and context-menu choices into
 * intents for the service. The service connection, three broadcast receivers and a
 * self-rescheduling progress Runnable keep the seek bar, time labels, title and play/pause buttons
 * in step with the player, and a blink timer flashes the elapsed time while paused. A list either
 * comes straight from resource arrays or arrives later through Audio295063_PlaylistManager
 * broadcasts, which run syncServicePlaylist, setupAdapter and refreshPlaybackUi in that order.
 * onStart binds the service and registers the receivers, and onStop undoes both; shuffle and
 * repeat modes persist in shared preferences.
 */
package com.mivorio.dev710560.app776656;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio295063 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    private static boolean enabledFlag = true;
    /**
     * Static helper shared by every instance. Its only use here is the isParentReachable override,
     * which passes this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker appHelper = new MivorioActivity.ParentChecker();
    /**
     * Last swatch color received by onToolbarSwatchReady, used as the music controls background.
     * It stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTitleText. It is kept even when the title view cannot be found, so
     * onSaveInstanceState can store it and onCreate can put it back. The receivers compare it with
     * the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in audioConnection and cleared in onDestroy. Most control paths
     * null-check it, because taps and broadcasts can arrive before the first binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * Set and cleared by cacheConnection, alongside cacheService.
     */
    private boolean cacheServiceBound;
    /**
     * Bound cache service. When it is null, the download and delete context-menu branches start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop. Its loop checks isCancelled between items, so a cancelled
     * sync stops partway through the list.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Track-info layout inflated by onCreateDialog for dialog 2. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View dialogView;
    /**
     * Vertical scroll of the track-info dialog. It is saved in the bundle and reapplied by a
     * posted scrollTo, so the scroll runs after the description text has been set and laid out.
     */
    int trackInfoScrollY;
    /**
     * This field and the next five hold what onPrepareDialog shows in the track-info dialog. A
     * section is hidden when its string is null or empty. showTrackInfo fills them and always
     * blanks artist, album and year.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for progress dialog 3. A restored non-null value makes
     * onCreate treat the launch as a track-info restore, so loadPlaylist gets an age of 0 instead
     * of one day.
     */
    AudioItem pendingTrackItem;
    /**
     * Background fetch behind dialog 3. It is cancelled by the progress dialog's cancel listener
     * and in onDestroy, and cleared by showTrackInfo once a result is shown.
     */
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays. In onCreate it decides
     * whether the list goes through the playlist manager or is built from resources. It also gates
     * the reloads in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or setupAdapter call may start track 0. Each of those
     * consumers sets it back to false after checking it.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * serviceBound follows the audioConnection callbacks. bindRequested stops onStart and
     * playTrackAt from issuing a second bind while one is in flight. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded as a progress indicator. It is null before
     * the options menu is built and when the menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
     * expand the action later. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry. onCreate sets it true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. showTrackInfo sets it, dismissing
     * dialog 2 clears it, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * List this screen shows. It can be a different object from the service's list even when
     * isSameAs reports a match, which is why several paths compare the two and hand ours over.
     */
    private Playlist playlist;
    private CacheHandle pendingPlaylistTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to AppInfo.getAppName when building the fallback share text. It stays -1 in this
     * code.
     */
    int defaultColorRes;
    /**
     * A ringtone-type request code (1, 2 or 3) held across the rationale dialog, the permission
     * prompt and the write-settings screen. -1 means nothing is pending, and every exit path
     * resets both fields to -1.
     */
    private int pendingRequestType;
    /**
     * Row index that goes with pendingRequestType. onRequestPermissionsResult reads it after the
     * permission prompt closes.
     */
    private int pendingItemIndex;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType;
    /**
     * Reused by showToast, so quick mode toggles replace the text of one toast instead of queueing
     * a new toast each time.
     */
    private Toast toast;
    /**
     * Color for controls, time labels and active mode indicators. applyToolbarColors recomputes it
     * from the theme or the swatch accent.
     */
    private int textColor;
    /**
     * Color for inactive shuffle and repeat indicators. applyToolbarColors derives it from
     * textColor and the toolbar theme.
     */
    private int tintColor;
    /**
     * Switches for entries in the track context menu. Ringtone, notification and alarm start off,
     * so onCreateTrackContextMenu adds only track info and share unless these change.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Visibility the blink runnable applies on its next tick before inverting it. A tick with no
     * time view leaves it unchanged.
     */
    private boolean blinkVisible;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * background-fetch callbacks change dialogs on the UI thread.
     */
    private final Handler handler;
    /**
     * Rotation of the default display recorded in onCreate. It stays -1 if no display is returned.
     */
    private int displayRotation;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkController blinkTimer;
    private Runnable progressUpdater;

    public Audio295063() {
        this.defaultColorRes = -1;
        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        this.textColor = -536870913;
        this.tintColor = -536870913;
        this.ringtoneMenuEnabled = false;
        this.notificationMenuEnabled = false;
        this.alarmMenuEnabled = false;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        // On connection the activity takes the service from the binder and reconciles playlists.
        // An empty service list receives ours with autoplay off. A list equal to ours replaces our
        // field, so activity, adapter and service then share one object and one current index.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio295063.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                Audio295063.this.serviceBound = true;
                Audio295063.this.refreshPlaybackUi();
                // A service that is already paused starts the blink at once, because no
                // STATE_CHANGED broadcast will arrive to trigger it.
                if (Audio295063.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio295063.this.startBlinking();
                }
                if (Audio295063.this.playlist != null && Audio295063.this.audioService != null) {
                    Playlist currentPlaylist = Audio295063.this.audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        Audio295063.this.audioService.setPlaylist(Audio295063.this.playlist);
                        Audio295063.this.audioService.startIndex = 0;
                        Audio295063.this.audioService.setAutoPlay(false);
                    } else if (Audio295063.this.playlist.isSameAs(currentPlaylist)) {
                        Audio295063.this.playlist = currentPlaylist;
                        Audio295063.this.audioService.startIndex = 0;
                        Audio295063.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio295063.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                    // A refresh that was waiting for the service starts the first track now, and
                    // the flag is consumed so it cannot fire twice.
                    if (Audio295063.this.refreshPending) {
                        Audio295063.this.playTrackAt(0);
                        Audio295063.this.refreshPending = false;
                    }
                }
                // Both mode indicators are redrawn from the saved preferences once the service is
                // present.
                Audio295063.this.updateShuffleIndicator(Audio295063.this.loadShuffleMode());
                Audio295063.this.updateRepeatIndicator(Audio295063.this.loadRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the bound flag changes here. audioService keeps its reference until
                // onDestroy.
                Audio295063.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio295063.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                Audio295063.this.cacheServiceBound = true;
                // Once connected, the cache service is asked to load the data file named for this
                // screen.
                Audio295063.this.cacheService.requestLoad("Audio295063_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio295063.this.cacheServiceBound = false;
                Audio295063.this.pendingPlaylistTask = null;
            }
        };
        // Each tick shows the elapsed-time view when blinkVisible is true and hides it otherwise,
        // then inverts the flag. So consecutive ticks alternate visible, invisible, visible while
        // BlinkController keeps calling it.
        this.blinkTimer = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                boolean nextVisible = false;
                if (Audio295063.this.currentTimeView != null) {
                    if (Audio295063.this.blinkVisible) {
                        Audio295063.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio295063.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    if (!Audio295063.this.blinkVisible) {
                        nextVisible = true;
                    }
                    Audio295063.this.blinkVisible = nextVisible;
                }
            }
        });
        // Pulls the position from the service and reposts itself on the seek bar 1000 ms later
        // while the service reports playing. Once playback stops it simply does not repost, which
        // ends the loop. A position of -1 is written to the bar as is, but the label shows 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio295063.this.audioService != null && Audio295063.this.seekBar != null) {
                    int currentPosition = Audio295063.this.audioService.getPosition();
                    if (currentPosition != -1) {
                        Audio295063.this.seekBar.setProgress(currentPosition);
                        Audio295063.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        Audio295063.this.seekBar.setProgress(currentPosition);
                        Audio295063.this.setCurrentTimeText("0:00");
                    }
                    if (Audio295063.this.audioService.isPlaying()) {
                        Audio295063.this.seekBar.postDelayed(Audio295063.this.progressUpdater, 1000);
                    }
                }
            }
        };
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Stops the timer and forces the time view visible, because the timer may have stopped right
     * after an invisible tick.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar again if onStop cleared the cached reference, then zeroes both the bar
     * and the elapsed-time label.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when the cache service is bound, the url is non-empty and a file exists at the
     * path the service maps the url to. Any of these failing counts as not on disk.
     */
    private boolean cachedFileExists(String url) {
        return this.cacheService != null && url != null && url.length() > 0
                && new File(this.cacheService.getPath(url)).exists();
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track where it can be found.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both a bound service and a new list are present.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // With no service list, the new list is handed over as is and keeps whatever current
            // index it already had.
            if (servicePlaylist != null) {
                Playlist.reset();
                // The service's list is compared by identity with the new one. When the service
                // already holds that exact list, the index copy is skipped and only the playback
                // state is carried over.
                if (servicePlaylist != newPlaylist) {
                    // Lists that differ in content are left alone. The early return skips the
                    // setPlaylist call below, so the service keeps its own list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: if the service list's current index 3 still holds the service's
                    // current item, 3 is copied. Otherwise the new list is searched by item and
                    // then by url. A miss gives -1, which isValidIndex rejects, leaving the new
                    // list's index untouched.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // Carries the player's state into the list, so savePlaybackState records the state
                // the service is really in.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Stores the request so it can be completed from onRequestPermissionsResult. requestType is
     * also the permission request code, which maps 1, 2 and 3 to ringtone types 1, 2 and 4.
     */
    private void requestStoragePermissionThenSave(final int requestType, final int itemIndex) {
        // Stored first because the prompt's result arrives later in onRequestPermissionsResult,
        // which reads the stored index rather than an argument.
        this.pendingRequestType = requestType;
        this.pendingItemIndex = itemIndex;
        // 0 is PackageManager.PERMISSION_GRANTED. Without the grant this call only starts the
        // request and returns.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale is due, the explanation dialog comes first. Only
            // its positive button (-1) asks for the permission; the negative button (-2), any
            // other button and cancelling all drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case -2:
                                Audio295063.this.pendingRequestType = -1;
                                Audio295063.this.pendingItemIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio295063.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio295063.this.pendingRequestType);
                                return;
                            default:
                                Audio295063.this.pendingRequestType = -1;
                                Audio295063.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio295063.this.pendingRequestType = -1;
                        Audio295063.this.pendingItemIndex = -1;
                    }
                });
            } else {
                // No rationale needed, so the request goes out at once. requestType is used as the
                // request code so the result maps back to a ringtone type.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
            return;
        }
        // Permission already held: apply immediately, then clear the pending state that the
        // deferred paths would otherwise use.
        switch (requestType) {
            case 1:
                setRingtone(itemIndex, 1);
                break;
            case 2:
                setRingtone(itemIndex, 2);
                break;
            case 3:
                setRingtone(itemIndex, 4);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Sends a LOAD request for the JSON playlist file to Audio295063_PlaylistManager, passing
     * maxAgeMillis under the MAX_AGE_MILLISECS extra. Callers pass 86400000 (24 hours in
     * milliseconds) or 0. PlaylistManagerReceiver reacts to the LOADED and NOT_LOADED broadcasts
     * it registered for in onStart.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio295063.PlaylistManager.action.LOAD", null, this, Audio295063_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295063_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Writes the first fully visible row to the activity's private preferences, so setupAdapter
     * can scroll back to it. -1, meaning no row is fully visible, is stored as 0. Player state and
     * current index are added only when a playlist exists. commit is synchronous, so the values
     * are written before onPause returns.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Explains the need first. On the positive button it opens the system screen that grants
     * WRITE_SETTINGS to this package, with request code 50. onActivityResult then checks
     * canWriteSettings and continues into the storage permission step with the stored type and
     * index.
     */
    private void requestWriteSettingsThenSave(final int requestType, final int itemIndex) {
        this.pendingRequestType = requestType;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                Intent intent;
                switch (which) {
                    case -2:
                        Audio295063.this.pendingRequestType = -1;
                        Audio295063.this.pendingItemIndex = -1;
                        return;
                    case -1:
                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app776656"));
                        Audio295063.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio295063.this.pendingRequestType = -1;
                        Audio295063.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio295063.this.pendingRequestType = -1;
                Audio295063.this.pendingItemIndex = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
    }

    /**
     * Before API 23 there is no per-app WRITE_SETTINGS grant to check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * ringtoneType is a RingtoneManager type (1, 2 or 4). Live streams are refused, and a phone
     * ringtone is refused on a device without telephony; notification and alarm sounds are still
     * allowed.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, index valid, item
        // present, then the live and telephony refusals. Each failure shows its own long toast and
        // starts no service.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (isTelephonyAvailable() || ringtoneType != 1) {
                        // SetRingtoneService gets the item, the playlist folder and the type. Its
                        // RINGTONE_SET and ERROR broadcasts are what SetRingtoneReceiver is
                        // registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the mapped RingtoneManager types 1, 2 and 4 and throws for anything else. A
     * request code of 3 must be converted to 4 before it gets here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return appHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * False when either side is missing; otherwise the isSameAs result. This is a different test
     * from the == identity check in syncServicePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * Marks the index in our list, hands the list to the service with autoplay off, and starts the
     * service with a play action carrying the index. The item is read through the adapter, so
     * nothing is sent when there is no adapter or it returns null for the row.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi look it up again and write
            // the now-playing text, since it sets the title only when titleView is null.
            this.titleView = null;
            if (this.serviceBound) {
                refreshPlaybackUi();
            } else {
                // Not bound yet: bind with the same intent, and the connection callback runs
                // refreshPlaybackUi once the service arrives.
                this.bindRequested = true;
                bindService(intent, this.audioConnection, 1);
            }
        }
    }

    /**
     * Builds a playlist carrying id, source, saved modes and class name, without withResources,
     * and places it in the manager's static slot. It then asks the manager to expand it from the
     * four track resource arrays and save the result to the JSON file. The refresh action stays
     * shown until an EXPANDED broadcast or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio295063.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio295063_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio295063/playlist_776656_710560_295063";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio295063_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", R.array.Audio295063_track_files);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio295063_track_titles);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio295063_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio295063_track_types);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295063_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Our list goes into the manager's static slot before the SAVE intent is sent, the same
     * hand-off expandPlaylist uses.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio295063.PlaylistManager.action.SAVE", null, this, Audio295063_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295063_playlist.json");
        Audio295063_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
     * the scroll position that savePlaybackState stored, or row 0 when none was saved.
     */
    private void setupAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio295063));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 only if the service is preparing, or is paused on a
            // different list. Either way the flag is consumed.
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }
                this.refreshPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            // Play always hands our list to the service and starts at our current index, or at 0
            // with no list. PLAYER_TYPE 0 matches the value used when binding in onStart.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // If the service is playing this list it moves to the previous track. Otherwise
                // only our list's cursor moves and the rows are redrawn, with no sound started.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances when it plays this list, otherwise
                // only our cursor moves, with MANUAL as the reason.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles based on the saved preference rather than the playlist field, so the
                // result matches what the indicator shows.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (loadRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and to our list, redraws the indicator and persists it under
     * REPEAT_MODE in the shared AudioActivity preferences file. A toast appears only for a
     * non-empty message, so menu callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Defaults to OFF when nothing is stored. valueOf throws IllegalArgumentException if
            // the stored name is not a RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Records the text even when the view is missing, so it survives recreation through
     * statusText.
     */
    private void setTitleText(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Builds the share text. Example: title "Song", album "A", no artist, year "1999" gives "Song
     * (A, 1999)", and a shareable item then gets a space and its url appended. With no title the
     * url alone is used, and with neither an empty string is formatted. The result always goes
     * through the listening_to string.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String withDetails = text + " (";
                    if (hasAlbum) {
                        withDetails = withDetails + album;
                        if (hasArtist) {
                            withDetails = withDetails + ", " + artist;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (hasArtist) {
                        withDetails = withDetails + artist;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (hasYear) {
                        withDetails = withDetails + year;
                    }
                    text = withDetails + ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.url;
                }
            } else if (audioItem.url == null || audioItem.url.length() <= 0) {
                text = "";
            } else {
                text = audioItem.url;
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * The pause button replaces play only when playing and the service's list matches ours. When
     * both views exist, exactly one of them is visible after each call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml. onPrepareDialog uses it to choose
     * between a live metadata fetch and an empty status.
     */
    private boolean isNewErrorHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    private void refreshPlaybackUi() {
        // Looked up on every call, because onStop clears the cached reference.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // A missing service or another list disables the bar. The early return also skips the
            // play/pause button update below.
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            // Before the player is prepared only the progress is zeroed, because max, time labels
            // and title need a prepared player's duration and position.
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.titleView == null) {
                    setTitleText(this.audioService.getNowPlayingText());
                }
                int currentPosition = this.audioService.getPosition();
                if (currentPosition != -1) {
                    this.seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // The variable is reused for the duration. -1 shows as 0:00, otherwise
                // TimeFormatter formats it.
                currentPosition = this.audioService.getDuration();
                if (currentPosition != -1) {
                    setTotalTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTotalTimeText("0:00");
                }
                // Starts the once-a-second updater only while playing. It stops by itself when
                // playback ends.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener replaces any earlier one on each refresh, so only one is active.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A drag seeks the player only when this list is playing, but the elapsed
                    // label follows the thumb either way. setProgress calls made from code arrive
                    // with fromUser false and are ignored.
                    if (fromUser && Audio295063.this.audioService != null) {
                        if (Audio295063.this.isPlayingThisPlaylist()) {
                            Audio295063.this.audioService.seekTo(progress);
                        }
                        Audio295063.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Sets the mode on our list, shuffles it and redraws when turning shuffle on. The service's
     * list gets the same mode and is shuffled too unless hasSameOrder reports it already matches
     * ours. Turning shuffle off only changes the mode field. The mode persists under
     * PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist currentPlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        if (this.audioService != null) {
            currentPlaylist = this.audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !currentPlaylist.hasSameOrder(this.playlist) : true)) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Defaults to SEQUENTIAL when nothing is stored. valueOf throws
            // IllegalArgumentException if the stored name is not a ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Off resets the shuffle drawable and uses tintColor. On keeps the current drawable and tints
     * it with textColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain icon and
     * differ by tint, tintColor versus textColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * -1 means no explicit color: textColor takes the primary color of the toolbar theme, or keeps
     * its previous value if the theme attribute resolves to 0. tintColor starts equal to textColor
     * and becomes the theme's secondary color when the theme resolves. Controls and time labels
     * get textColor, and the mode indicators get tintColor until their update methods recolor
     * them.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.textColor = color;
        }
        this.tintColor = this.textColor;
        int themeResId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.textColor);
        }
    }

    /**
     * Ignores null or empty text. The toast is created once with empty text and then only has its
     * text replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before onCreateOptionsMenu has stored the item, the request is only remembered in
     * startProgressWhenReady.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.expandActionView();
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Also clears the deferred request, so a menu built later does not show progress.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.collapseActionView();
        }
        this.startProgressWhenReady = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio295063_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. With the grant and a complete
        // pending request the flow moves on to the storage permission step; without the grant the
        // request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (!(this.pendingRequestType == -1 || this.pendingItemIndex == -1)) {
                        requestStoragePermissionThenSave(this.pendingRequestType, this.pendingItemIndex);
                    }
                } else {
                    this.pendingRequestType = -1;
                    this.pendingItemIndex = -1;
                }
                super.onActivityResult(requestCode, resultCode, data);
                return;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        boolean restoringTrackInfo;
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio295063_activity_title);
        // Inflates the music controls into the stub. setInflatedId(-1), View.NO_ID, means the
        // inflated root keeps the id from its own layout file.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, because this and several later methods call
        // methods on recyclerView without a null check.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // A restored pendingTrackItem or open info dialog counts as restoring track info. That
        // later makes loadPlaylist run with age 0 instead of one day.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.pendingTrackItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        this.refreshPending = false;
        // If the manager is already loading or expanding, no new request is sent and the result
        // arrives through PlaylistManagerReceiver. The refresh progress is shown only for
        // expansion.
        if (Audio295063_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio295063_track_types, R.array.Audio295063_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio295063_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Expandable lists are loaded from the saved JSON with a 24-hour age, or 0 while track
            // info is showing or being restored. Other lists are built at once from the four
            // resource arrays with the saved modes and shown right away.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio295063_track_types, R.array.Audio295063_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio295063/playlist_776656_710560_295063";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio295063_track_files, R.array.Audio295063_track_titles, R.array.Audio295063_track_descriptions, R.array.Audio295063_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.className = getClass().getName();
                this.playlist = resourceExpander.build();
                setupAdapter();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Theme-derived colors apply until onToolbarSwatchReady supplies an accent.
        applyToolbarColors(-1);
    }

    /**
     * Group ids pick the action and item ids carry the row position, which onContextItemSelected
     * reads back. An invalid position produces an empty menu. The ringtone entry also needs
     * telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && isTelephonyAvailable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE. A missing manager is treated as available.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Clears the task and pending item at once and posts the UI work to the handler, so the
     * dialogs change on the main thread. A null or empty status shows only the item title.
     * Otherwise a non-empty song title is appended after a blank line, and an online or offline
     * line plus listener and bitrate figures fill the shoutcast section.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamStatus streamStatus) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds a fresh one.
                    Audio295063.this.removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    if (streamStatus == null || streamStatus == StreamStatus.empty()) {
                        Audio295063.this.trackInfoTitle = audioItem.title;
                        Audio295063.this.trackInfoShoutcast = "";
                    } else {
                        if (streamStatus.getSongTitle().length() > 0) {
                            Audio295063.this.trackInfoTitle = audioItem.title + newline + newline + streamStatus.getSongTitle();
                        } else {
                            Audio295063.this.trackInfoTitle = audioItem.title;
                        }
                        // A status value other than 0 reads as online; 0 reads as offline.
                        Audio295063.this.trackInfoShoutcast = ((streamStatus.status != 0 ? Audio295063.this.getString(R.string.metadata_status_online) : Audio295063.this.getString(R.string.metadata_status_offline)) + newline) + Audio295063.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamStatus.currentListeners), Integer.valueOf(streamStatus.uniqueListeners)}) + newline;
                        Audio295063.this.trackInfoShoutcast += Audio295063.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamStatus.peakListeners)}) + newline;
                        Audio295063.this.trackInfoShoutcast += Audio295063.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamStatus.maxListeners)}) + newline;
                        Audio295063.this.trackInfoShoutcast += Audio295063.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamStatus.bitrate)});
                    }
                    Audio295063.this.trackInfoArtist = "";
                    Audio295063.this.trackInfoAlbum = "";
                    Audio295063.this.trackInfoYear = "";
                    Audio295063.this.trackInfoDescription = audioItem.description;
                    // A new info dialog always starts scrolled to the top.
                    Audio295063.this.trackInfoScrollY = 0;
                    Audio295063.this.showingTrackInfo = true;
                    // showDialog(2) reuses the dialog created the first time, and onPrepareDialog
                    // refills it from the fields set just above.
                    Audio295063.this.showDialog(2);
                    Audio295063.this.isNewErrorHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Cancels any running info fetch and drops the references to it, to the pending item and to
     * the service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row index stored when the menu was built. -1 goes straight to the
        // superclass.
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 first need the write-settings grant on API 23 and later, then
                // storage permission. The group number becomes the request code that later maps to
                // a ringtone type.
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSave(1, itemId);
                            break;
                        }
                        requestWriteSettingsThenSave(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSave(2, itemId);
                            break;
                        }
                        requestWriteSettingsThenSave(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSave(3, itemId);
                            break;
                        }
                        requestWriteSettingsThenSave(3, itemId);
                    }
                    break;
                case 4:
                    // Shares plain text built by describeNowPlaying, falling back to the app-name
                    // text if it is empty. Errors only show a toast and start nothing.
                    if (this.shareMenuEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String shareText = describeNowPlaying(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultColorRes));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and opens progress dialog 3. onPrepareDialog then starts the
                // fetch for it.
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.source.isLive();
                            this.pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads through the bound cache service when present, or otherwise with a
                // DOWNLOAD intent to AudioCacheService. Group 11 passes true as the third argument
                // and in the AUTOPLAY extra, and group 12 passes false. Live and non-downloadable
                // items are skipped.
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item.url, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", item.url);
                            intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling a download works only with a bound cache service; there is no intent
                // fallback.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                // Groups 14 and 15 both just start the chosen row.
                case 14:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row that is the current track of the list the
                // service is playing.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Rewind: the current track of the playing list seeks to 0. With a cache service,
                // the saved progress for the row's url is also set to 0, which works for any row.
                // The list is redrawn only if one of these happened.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUrl(itemId), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUrl(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or with a DELETE intent when
                // the service is not bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(item.url);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The track-info dialog. Both the button and cancelling clear showingTrackInfo, so a
            // later save does not bring it back.
            case 2:
                this.dialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.c.a(this).a().a(this.dialogView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio295063.this.showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio295063.this.showingTrackInfo = false;
                    }
                }).b();
            // Indeterminate progress for a track-info fetch. Cancelling it stops the task and
            // removes the dialog, so the next showDialog(3) creates and prepares it again.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio295063.this.trackInfoTask != null) {
                            Audio295063.this.trackInfoTask.cancel(true);
                            Audio295063.this.trackInfoTask = null;
                            Audio295063.this.pendingTrackItem = null;
                            Audio295063.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced to show as an action with its own icon when enabled, and removed
        // otherwise.
        if (this.shareActionEnabled) {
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
        // The refresh entry is kept only when needRefreshAction is set. A showRefreshAction call
        // deferred earlier is carried out now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Scroll and player state are saved before expanding, so setupAdapter can scroll
                // back once the new list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // The repeat menu options need a playlist; without one the item goes on to the
                // superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // Prefers the service's now-playing text when the player is prepared, skipping the
                // no_track placeholder, and appends a shareable url. Otherwise it describes our
                // current item. The app-name text is the last resort.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = describeNowPlaying(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultColorRes));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the scroll position and player state each time the screen loses focus.
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View heading;
        View line;
        TextView text;
        // Each section (artist, album, year, shoutcast, description) shows its heading, divider
        // and text only when its string is non-empty, and hides all three otherwise. An empty
        // title shows track_has_no_title instead.
        if (id == 2) {
            if (this.showingTrackInfo && this.dialogView != null) {
                text = this.dialogView.findViewById(R.id.title_text);
                if (text != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        text.setText(getString(R.string.track_has_no_title));
                    } else {
                        text.setText(this.trackInfoTitle);
                    }
                }
                heading = this.dialogView.findViewById(R.id.artist_heading);
                line = this.dialogView.findViewById(R.id.artist_line);
                text = this.dialogView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.dialogView.findViewById(R.id.album_heading);
                line = this.dialogView.findViewById(R.id.album_line);
                text = this.dialogView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.dialogView.findViewById(R.id.year_heading);
                line = this.dialogView.findViewById(R.id.year_line);
                text = this.dialogView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.dialogView.findViewById(R.id.shoutcast_heading);
                line = this.dialogView.findViewById(R.id.shoutcast_line);
                text = this.dialogView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.dialogView.findViewById(R.id.description_heading);
                line = this.dialogView.findViewById(R.id.description_line);
                text = this.dialogView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.dialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the new description has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio295063.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use MetadataFetchTask, unless their url equals lastBadHtml, in which
            // case an empty status is shown at once. Other tracks use AssetInfoTask on an asset
            // descriptor, or RemoteInfoTask on the url.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    if (isNewErrorHtml(audioItem.url)) {
                        this.pendingTrackItem = audioItem;
                        MetadataFetchTask.LoadListener infoListener = new ShowTrackInfoListener(this, audioItem);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(infoListener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfo(audioItem, StreamStatus.empty());
                    }
                } else {
                    this.pendingTrackItem = audioItem;
                    TrackInfoListener tagsListener = new Audio295063_TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                        this.trackInfoTask = assetTask;
                        try {
                            String url = audioItem.url;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "music" and url "a.mp3" open "music/a.mp3". A null
                            // or empty folder opens the url as given.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio295063.this.showTrackInfo(audioItem, StreamStatus.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(tagsListener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.url});
                    }
                }
            } else if (this.handler != null) {
                // With no pending item, for example after a restore without one, the progress
                // dialog is simply removed.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio295063.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved modes each time the menu opens, so the
        // radio state follows changes made by the indicator buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        int shuffleItemId = R.id.shuffle_mode_on;
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                }
                MenuItem checkedItem = subMenu.findItem(shuffleItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int repeatItemId;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(repeatItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from requestStoragePermissionThenSave. On grant, the stored
        // index is applied with types 1, 2 and 4. Pending state is cleared for every code, granted
        // or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, EXPANDED status runs expansion again and SAVED reloads the file
        // with the one-day age. Other statuses do nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio295063_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag set when a non-config instance is retained, and reset in onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is stored so onCreate can reopen the fetch after recreation.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Scroll is written only while info is showing. Otherwise onCreate reads the default of 0.
        if (this.showingTrackInfo && this.dialogView != null) {
            View scrollView = this.dialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // The guards stop repeated onStart calls from binding twice or registering receivers
        // twice. onStop releases each one and resets the guards.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev710560.app776656.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, 1);
        }
        if (this.serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app776656.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                registerReceiver(this.serviceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app776656.Audio295063.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295063.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295063.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Updates from an existing service. If audioService is still null the bar is disabled
        // until onServiceConnected refreshes it.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the expandable list unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Audio295063_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds only when a connection exists, then resets both flags, so the next onStart binds
        // again.
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.serviceReceiver != null) {
            unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        stopBlinking();
        // Cached view references are cleared, so the next refresh looks them up again and rewrites
        // the title.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // A -1 swatch leaves the background unchanged. The accent is passed on either way, and -1
        // there falls back to theme colors.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for the superclass's content setup.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // pushToService is decided before our playlist field is replaced, so it compares the
            // service's list with the previous list. It stays true only when the service is bound
            // and holds either no list or one that isSameAs the previous list.
            boolean pushToService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app776656.Audio295063.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio295063.this.audioService == null
                        || Audio295063.this.audioService.getPlaylist() != null && !Audio295063.this.audioService.getPlaylist().isSameAs(Audio295063.this.playlist)) {
                    pushToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio295063.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio295063.this.loadShuffleMode();
                // The loaded list is taken from the manager's static slot and given the saved
                // modes. It is then synced with the service, shown, and written back through
                // savePlaylist.
                Playlist loadedPlaylist = Audio295063_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio295063.this.playlist = loadedPlaylist;
                    Audio295063.this.playlist.repeatMode = repeatMode;
                    Audio295063.this.playlist.shuffleMode = shuffleMode;
                    Audio295063.this.syncServicePlaylist(Audio295063.this.playlist);
                    Audio295063.this.setupAdapter();
                    Audio295063.this.updateShuffleIndicator(Audio295063.this.loadShuffleMode());
                    Audio295063.this.updateRepeatIndicator(Audio295063.this.loadRepeatMode());
                    Audio295063.this.savePlaylist();
                    if (pushToService) {
                        Audio295063.this.audioService.setPlaylist(Audio295063.this.playlist);
                        Audio295063.this.audioService.startIndex = 0;
                    }
                    Audio295063.this.refreshPlaybackUi();
                    // A paused player on this list starts the blink, because the state broadcast
                    // may have come before the list was in place.
                    if (Audio295063.this.audioService != null && Audio295063.this.isPlayingThisPlaylist()
                            && Audio295063.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio295063.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev710560.app776656.Audio295063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built by expansion instead.
                Audio295063.this.expandPlaylist();
            } else if ("com.mivorio.dev710560.app776656.Audio295063.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio295063.this.audioService == null
                        || Audio295063.this.audioService.getPlaylist() != null && !Audio295063.this.audioService.getPlaylist().isSameAs(Audio295063.this.playlist)) {
                    pushToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio295063.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio295063.this.loadShuffleMode();
                Playlist expandedPlaylist = Audio295063_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio295063.this.playlist = expandedPlaylist;
                    Audio295063.this.playlist.repeatMode = repeatMode;
                    Audio295063.this.playlist.shuffleMode = shuffleMode;
                    Audio295063.this.syncServicePlaylist(Audio295063.this.playlist);
                    Audio295063.this.setupAdapter();
                    Audio295063.this.updateShuffleIndicator(Audio295063.this.loadShuffleMode());
                    Audio295063.this.updateRepeatIndicator(Audio295063.this.loadRepeatMode());
                    if (pushToService) {
                        Audio295063.this.audioService.setPlaylist(Audio295063.this.playlist);
                        Audio295063.this.audioService.startIndex = 0;
                    }
                }
                Audio295063.this.hideRefreshAction();
            } else if (!"com.mivorio.dev710560.app776656.Audio295063.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app776656.Audio295063.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action. For ERROR, only ERROR_EXPANDING hides the
                // refresh action. valueOf throws for a status name that is not a PlaylistStatus
                // constant.
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio295063.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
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
            // Broadcasts are ignored unless the service is playing this screen's list, so playback
            // of another list does not move these controls.
            if (Audio295063.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button and resets the
                        // progress to zero before the player has a duration.
                        case Preparing:
                            if (Audio295063.this.audioService != null) {
                                Audio295063.this.setTitleText(Audio295063.this.audioService.getNowPlayingText());
                            }
                            Audio295063.this.updatePlayPauseButtons(true);
                            Audio295063.this.stopBlinking();
                            if (Audio295063.this.seekBar != null) {
                                Audio295063.this.seekBar.setProgress(0);
                            }
                            Audio295063.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // Stopped clears the title, unless it already reads no_track.
                            Audio295063.this.resetSeekBar();
                            Audio295063.this.updatePlayPauseButtons(false);
                            Audio295063.this.stopBlinking();
                            if (Audio295063.this.statusText != null
                                    && !Audio295063.this.statusText.equals(Audio295063.this.getString(R.string.no_track))) {
                                Audio295063.this.setTitleText("");
                            }
                            break;
                        case Playing:
                            // Playing refreshes everything, which also restarts the once-a-second
                            // progress loop.
                            Audio295063.this.refreshPlaybackUi();
                            Audio295063.this.updatePlayPauseButtons(true);
                            Audio295063.this.stopBlinking();
                            break;
                        case Paused:
                            Audio295063.this.updatePlayPauseButtons(false);
                            Audio295063.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after any state change, so the list reflects the new state.
                    RecyclerView.Adapter adapter = Audio295063.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio295063.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app776656.extra.SEEK_POSITION", 0);
                        // Seeks reported by the service move the bar and label at once, without
                        // waiting for the next updater tick.
                        Audio295063.this.seekBar.setProgress(seekPosition);
                        Audio295063.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. Non-empty text is blanked while the player is
                    // stopped and the title is not already no_track.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (Audio295063.this.audioService != null
                                && Audio295063.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio295063.this.statusText != null
                                && !Audio295063.this.statusText.equals(Audio295063.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio295063.this.getString(R.string.no_track);
                    }
                    Audio295063.this.setTitleText(nowPlaying);
                } else if (!"com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev710560.app776656.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio295063.this.setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player's state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read. It must be set before execute, because
         * doInBackground uses it straight away.
         */
        Audio295063 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageReady = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, every PLAYING or STREAMING entry is stopped
                    // whatever isCurrent says, and no entry receives the player's state.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached && !(storageReady && activity.cachedFileExists(url))) {
                                    activity.cacheService.setCached(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.startDownload(item.url, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThis && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the file-existence check runs.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.isCached(url) && activity.cacheService.getItem(url).cached
                                    && !(storageReady && activity.cachedFileExists(url))) {
                                activity.cacheService.setCached(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            // The result tells onPostExecute whether anything changed and a redraw is needed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only when the task finished without being cancelled, something changed and
            // the list view exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
