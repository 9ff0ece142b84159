/*
 * Runs the playlist screen's life cycle. onCreate builds or requests the playlist, onStart binds
 * the audio service and registers three broadcast receivers, and onStop saves the list, unbinds
 * and unregisters. Playlist data arrives asynchronously through PlaylistManagerReceiver, which
 * swaps in the loaded or expanded list, reconciles the service's current index and play state, and
 * redraws the rows. Playback state flows back through AudioServiceReceiver and the one-second
 * progressUpdater to the seek bar, time labels, blink timer and play/pause buttons. Shuffle and
 * repeat choices persist in a named preferences file and override what a loaded playlist carries.
 * Ringtone, share, download and track-info actions are dispatched by context-menu group id.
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

/**
 * Activity that shows one playlist and drives AudioService for playback, AudioCacheService for
 * downloads and Audio294712_PlaylistManager for loading, expanding and saving. The list it shows
 * (playlist) and the list the service holds (audioService.getPlaylist()) are separate objects.
 * Most controls first check whether the two match before they act on the service.
 */
public class Audio294712 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Set only in audioConnection.onServiceConnected from the binder and cleared in onDestroy;
     * binding completes asynchronously after onStart or playTrackAt, so every use checks it for
     * null first.
     */
    private AudioService        audioService;
    /**
     * serviceBound means a live connection. bindPending is set before bindService so onStart does
     * not issue a second bind while the first is still connecting; onStop clears both after
     * unbinding.
     */
    private boolean             serviceBound;
    private boolean             bindPending;

    /**
     * Looked up lazily; updatePlayPauseVisibility keeps exactly one of the two visible.
     */
    private ImageButton         playButton;
    private ImageButton         pauseButton;

    /**
     * These flags decide both which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them. With these initial values only share, besides track
     * info, is offered.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    protected RecyclerView 	recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One toast is reused by showToast, so a new message replaces the shown one instead of queuing
     * behind it.
     */
    private Toast               toast = null;
    /**
     * Both colors start with the same value and are recomputed in applyThemeColors. The active
     * color tints play, pause, prev, next, the title and both times; the inactive color tints
     * shuffle and repeat while they are off.
     */
    private int                 activeIconColor = 0xDFffffff;
    private int                 inactiveIconColor = 0xDFffffff;
    private SeekBar             seekBar;
    private TextView            currentTimeView;
    private TextView            totalTimeView;
    private TextView            trackTitleView;
    /**
     * Mirrors the last title given to setTrackTitle and survives rotation under the StatusText
     * key.
     */
    private String              statusText;
    /**
     * Replaced wholesale when the playlist manager broadcasts a load or an expansion. It may
     * become the very same object as the service's list when onServiceConnected finds them equal.
     */
    private Playlist            playlist;
    /**
     * Null until onCreateOptionsMenu finds the refresh action, and null again when
     * needRefreshAction is false; startProgressBar uses this to choose between expanding now and
     * deferring.
     */
    private MenuItem            refreshMenuItem;
    private boolean             needRefreshAction;
    private boolean             playlistExpandable;
    /**
     * Set when startProgressBar runs before the options menu exists; onCreateOptionsMenu then
     * starts the progress indicator. The flag is saved across rotation.
     */
    private boolean             startProgressWhenReady;
    /**
     * Cleared in onCreate and read in onServiceConnected and refreshList; when it is true,
     * whichever of those runs next plays or considers playing row 0 and then clears it.
     */
    private boolean             pendingPlaylistRefresh;
    private static boolean      firstRun = true;
    /**
     * The no-argument Handler binds to the thread that builds the activity, so runnables posted
     * from showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler       handler = new Handler();
    private int                 displayRotation = -1;
    /**
     * Passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int                         defaultArtIndex = -1;
    private boolean             showShareOption = true;
    /**
     * The type holds 1, 2 or 3 (ringtone, notification, alarm) and the value holds the playlist
     * row; -1 in both means no request is outstanding. The pair survives the permission dialog and
     * the settings screen round trip until resetPendingPermission clears it.
     */
    private int                 pendingPermissionType = -1;
    private int                 pendingPermissionValue = -1;
    private PlayerType          streamType = PlayerType.STREAM;
    /**
     * The visibility that the next blink tick applies to the current-time label.
     */
    private boolean             blinkVisible = false;
    private int                 toolbarColor;
    private boolean             cacheServiceBound;
    private AudioCacheService   cacheService;
    private CacheHandle         cacheRequest;
    /**
     * Cancelled in onStop.
     */
    private CacheSyncTask       cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Static, so all instances of this screen share one checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Needs both the timer and the label. The label is shown at once so it is not left hidden from
     * an earlier blink phase.
     */
    private void startBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops toggling but leaves the label in whatever visibility the last tick set.
     */
    private void stopBlink()
    {
        if (blinkTimer != null) blinkTimer.stop();
    }

    /**
     * Used for both seek position and duration labels; callers substitute "0:00" themselves when
     * the service reports -1.
     */
    private String getTimeLabelFor(int msecs)
    {
        return TimeFormatter.format(msecs);
    }

    /**
     * Looks the seek bar up again because onStop nulls it. Progress and the time label go back to
     * zero; used when the service reports Stopped.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Reads both modes from preferences rather than from the playlist, so the buttons show the
     * persisted choice after a connect or a reload.
     */
    private void updateIndicators()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        updateShuffleIndicator(shuffleMode);
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and a file exists at the
     * path the service maps it to. Called from CacheSyncTask's background work.
     */
    private boolean isCachedFile(String url)
    {
        boolean isCached = false;

        if (cacheService != null && url != null && url.length() > 0)
        {
            String filePath = cacheService.getPath(url);

            File fp = new File(filePath);

            isCached = fp.exists();
        }
        return isCached;
    }

    /**
     * The -1 sentinels are what onActivityResult tests before replaying a request.
     */
    private void resetPendingPermission()
    {
        pendingPermissionType = -1;
        pendingPermissionValue = -1;
    }

    /**
     * Callers pass one click listener that branches on the which value. Only BUTTON_POSITIVE
     * proceeds; any other button, and cancelling through cancelListener, clears the pending
     * request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.c.a(this).b(message).a(clickListener).b(clickListener).a(cancelListener).b().show();
    }

    /**
     * Records the request first so a later permission callback can find the row. When
     * WRITE_EXTERNAL_STORAGE is already granted it acts at once and clears the pair. Otherwise it
     * asks for the permission using the type as request code, which onRequestPermissionsResult
     * maps back to a sound type. Example: type 2 on row 5 without permission gives request code 2,
     * and on grant setAsSound(5, TYPE_NOTIFICATION).
     */
    private void setAsSoundWithPermission(int type, int item)
    {
        pendingPermissionType = type;
        pendingPermissionValue = item;

        int permission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog comes first when the platform reports that the user declined
            // before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why we need to write to external storage
                // before actually requesting the permission

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    (dialog, which) -> {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is reread from the field, which still holds
                                // this call's type unless another request replaced it meanwhile.
                                ActivityCompat.requestPermissions(Audio294712.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            default:
                                resetPendingPermission();
                                break;
                        }
                    },
                    (dialog) -> resetPendingPermission()
                );
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Codes 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types.
            // Any other code sets nothing but still clears the pending pair.
            switch (type)
            {
                case 1:
                    setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            resetPendingPermission();
        }
    }

    /**
     * Drops the task references at once, then posts the UI work to the main-thread handler. That
     * work dismisses progress dialog 3, copies the item and status into the trackInfo fields,
     * resets the scroll and shows dialog 2, whose onPrepareDialog fills the views from those
     * fields. onPrepareDialog calls this directly with StreamStatus.empty() for a live URL that is
     * not fetched.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(() -> {
                // removeDialog dismisses dialog 3 and discards the managed instance, so a later
                // showDialog(3) builds a fresh one.
                removeDialog(3); // progress dialog

                setTrackInfoFields(item, info);

                // A new track's description starts at the top; onPrepareDialog scrolls to this
                // value.
                trackInfoScrollY = 0;

                // Must be true before showDialog(2), because onPrepareDialog fills the views only
                // while it is set.
                showingTrackInfo = true;
                showDialog(2);

                isNewHtml(item.url);
            });
        }
    }

    /**
     * SEQUENTIAL, and any other mode falling to the default, resets the icon and applies the
     * inactive tint. SHUFFLE only changes the tint and keeps the icon already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleImageView = findViewById(R.id.indicator_shuffle);

        if (shuffleImageView != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                default:
                    shuffleImageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the shown list first, reshuffling it and redrawing the rows. It then
     * applies the mode to the service's list, which is reshuffled only when there is no shown list
     * or hasSameOrder returns false. When both references are the same object, the first shuffle
     * has already reordered it. The mode is committed under PLAYLIST_MODE so the next
     * loadShuffleMode sees it, and an optional toast follows.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean reshuffle = playlist == null || !currentPlaylist.hasSameOrder(playlist);

                if (reshuffle) currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newMode);

        // Same named file that loadShuffleMode and loadRepeatMode read; commit writes
        // synchronously.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The pause button shows only when the service is playing and its list matches this screen's
     * list. Playback of a different list therefore leaves the play button showing here.
     */
    private void updatePlayPauseVisibility(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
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
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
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
     * OFF uses the plain repeat icon with the inactive tint. ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatView = findViewById(R.id.indicator_repeat);

        if (repeatView != null)
        {
            switch (mode)
            {
                case OFF:
                default:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat is pushed to the service itself, while shuffle is set on the service's list. The mode
     * is then set on the shown list, drawn and committed under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException. The callers in this class pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev710560.app776656.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * A swatch of -1 means none was supplied. The active color then comes from the toolbar theme's
     * primary color, or keeps its current value when the theme attribute resolves to 0. onCreate
     * passes -1 and onToolbarSwatchReady passes the subtitle color.
     */
    private void applyThemeColors(int swatchColor)
    {
        if (swatchColor != -1)
        {
            activeIconColor = swatchColor;
        }
        else
        {
            int themeResId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

            if (themeResId != 0)
            {
                Context themeContext = ThemeUtils.getThemedContext(this, themeResId);
                activeIconColor = ThemeUtils.getPrimaryColor(themeContext);
            }
        }
        // The inactive color starts equal to the active one and is replaced by the theme's
        // secondary color for it when the toolbar theme resolves.
        inactiveIconColor = activeIconColor;

        int themeResId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

        if (themeResId != 0)
        {
            Context themeContext = ThemeUtils.getThemedContext(this, themeResId);
            inactiveIconColor = ThemeUtils.getSecondaryColor(themeContext, activeIconColor);
        }
        // Each control is looked up fresh, so a view absent from the layout is simply skipped.
        ImageView playView = findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView playTitleView = findViewById(R.id.track_title);
        if (playTitleView != null)
        {
            playTitleView.setTextColor(activeIconColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(activeIconColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView inTimeView = findViewById(R.id.time_total);
        if (inTimeView != null)
        {
            inTimeView.setTextColor(activeIconColor);
        }
    }

    /**
     * Stores the request, then on the positive button opens the system screen for granting
     * WRITE_SETTINGS, using request code 50. On return, onActivityResult checks canWriteSettings
     * and, if granted, replays setAsSoundWithPermission with the stored pair, which can still ask
     * for storage permission.
     */
    private void requestWriteSettingsThenSet(final int type, final int item)
    {
        pendingPermissionType = type;
        pendingPermissionValue = item;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            (dialog, which) -> {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The package URI selects which app the system settings screen opens for.
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app776656"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        resetPendingPermission();
                        break;
                }
            },
            (dialog) -> resetPendingPermission()
        );
    }

    /**
     * Before API 23 there is no per-app WRITE_SETTINGS grant to check, so this reports true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Checks in order that external storage is mounted, a shown list exists, the row is valid, the
     * source is not live, and, for the ringtone type only, that isNotCellularDevice returns true.
     * Each failed check shows a long toast instead. On success, SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int item, int type)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem ringtoneItem = playlist.isValidIndex(item) ?
                        playlist.getItem(item) : null;

                if (ringtoneItem != null)
                {
                    if (ringtoneItem.source.isLive())
                    {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isNotCellularDevice() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent newIntent = new Intent(this, SetRingtoneService.class);

                        newIntent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        newIntent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        newIntent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(newIntent);
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text; setText then
     * show replaces the text on screen instead of stacking toasts.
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
     * Set when a configuration change retains the instance and cleared in onPause.
     */
    private boolean                 retainingConfig;
    /**
     * Track-info dialog state. setTrackInfoFields writes these fields, onPrepareDialog reads them
     * and onSaveInstanceState saves them, so an open dialog can be redrawn after rotation.
     */
    boolean                         showingTrackInfo;
    int                             trackInfoScrollY;
    String                          trackInfoTitle;
    String                          trackInfoAlbum;
    String                          trackInfoArtist;
    String                          trackInfoYear;
    String                          trackInfoShoutcast;
    String                          trackInfoDescription;
    /**
     * The row whose info dialog 3 is fetching. It is saved under GettingTrackInfo, and when it is
     * present onCreate reloads the playlist with a zero max age.
     */
    AudioItem                       pendingTrackInfoItem;
    /**
     * The running fetch; the cancel handler of dialog 3 and onDestroy cancel it.
     */
    TrackInfoTask                   trackInfoTask;
    private View                    trackInfoView;
    /**
     * isNewHtml treats this URL as already known, so a live item with this URL skips the metadata
     * fetch and shows an empty status. volatile makes a write from any thread visible to the main
     * thread.
     */
    volatile String                 lastBadHtml;
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder must be a ServiceBinder; the service comes from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The seek bar is refreshed first so it reflects any playback already running before
            // the playlist handoff.
            updateSeekBar();
            AudioService.PlaybackState pbState = audioService.getState();
            if (pbState == AudioService.PlaybackState.Paused)
            {
                stopBlink();
            }
            if (playlist != null && audioService != null)
            {
                Playlist current = audioService.getPlaylist();
                // An absent or empty service list means nothing is queued. This screen's list is
                // then handed over with start index 0 and autoplay turned off.
                boolean playlistReady = (current == null || current.size() == 0);

                if (playlistReady)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // see if we can just use the playlist we got back from the service
                    boolean matchesCurrent = playlist.isSameAs(current);

                    // Adopting the service's object when isSameAs holds means later changes, such
                    // as a shuffle or an index move, apply to both; the adapter is pointed at it
                    // too.
                    if (matchesCurrent)
                    {
                        playlist = current;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(current);
                        }
                    }
                }
                // A refresh requested before the connection plays the first row now that a service
                // exists.
                if (pendingPlaylistRefresh)
                {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // On connect the cache service is asked to load Audio294712_cache.dat; a disconnect
            // also drops cacheRequest.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            cacheService.requestLoad("Audio294712_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Each tick applies blinkVisible to the time label and flips it, so two ticks make one
     * hide-and-show cycle. Tick timing is up to BlinkController.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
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
     * Looked up lazily; a view that cannot be found is ignored.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the title still survives in the
     * saved bundle.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Polls the service once. While the service is playing, it reposts itself on the seek bar
     * every 1000 ms, and it stops by not reposting once playback pauses or ends. A position of -1
     * means unknown and shows 0:00. With a null service or seek bar it does nothing, which ends
     * the loop after onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(getTimeLabelFor(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Checks only that the service's list matches this one by isSameAs, not whether audio is
     * playing; false when either side is missing.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean matches = audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
        return matches;
    }

    /**
     * Returns true when there is no telephony service or when the phone type is anything other
     * than PHONE_TYPE_NONE.
     */
    private boolean isNotCellularDevice()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Always finds the seek bar again. When the service holds this list and is prepared, max
     * becomes the duration, progress and both labels follow the service (-1 shows 0:00), and the
     * updater starts if playing. The title is fetched only when trackTitleView is null, which
     * playTrackAt and onStop force. A different list disables the bar.
     */
    private void updateSeekBar()
    {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(getTimeLabelFor(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(getTimeLabelFor(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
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
                // The change listener is installed again on each call. Only user drags seek, and
                // only while the service holds this list; the label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(getTimeLabelFor(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the playlist manager service to read Audio294712_playlist.json with the given max age
     * in milliseconds: 0 from onCreate while track info is pending, otherwise one day.
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.action.LOAD", null, Audio294712.this, Audio294712_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio294712_playlist.json");
        loadIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The list goes into the manager's static slot before the intent starts, so it is there when
     * SAVE is handled. Load, expand and save all use the same file name.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.action.SAVE", null, Audio294712.this, Audio294712_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio294712_playlist.json");
        Audio294712_PlaylistManager.setPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * True for any non-null URL other than lastBadHtml; null counts as not new. Example: with
     * lastBadHtml equal to "x", isNewHtml("x") is false and the live fetch is skipped.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator. Before the menu
     * exists, the request is kept in startProgressWhenReady and carried out by
     * onCreateOptionsMenu.
     */
    private void startProgressBar()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a later menu creation does not restart the indicator.
     */
    private void stopProgressBar()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use, passing this activity three times and the row layout;
     * afterwards it only swaps the playlist in. It scrolls to the row saved by saveListState, 0
     * when none was saved, and then handles a pending refresh.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio294712);

                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                int index = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (pendingPlaylistRefresh && playlist != null && audioService != null)
            {
                boolean playlistWasRefreshed = playlist.isSameAs(audioService.getPlaylist());

                // Example: a paused service holding another screen's list makes
                // playlistWasRefreshed false, so row 0 plays; a service paused on this same list
                // is left alone. A loading service always gets row 0.
                if (audioService.isLoading() || (audioService.isPaused() && !playlistWasRefreshed))
                {
                    playTrackAt(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Moves the shown list's index, then hands the list to the service and sends the play action
     * with the row as TRACK_INDEX.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The track is taken from the adapter, not the list; a null adapter or item means nothing
        // is sent to the service.
        AudioItem track = adapter != null ? adapter.getItem(index) : null;

        if (track != null && audioService != null)
        {
            // The shown list replaces the service's list on every call, so picking a row here
            // takes playback over from any other list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent handlerIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            handlerIntent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", index);
            startService(handlerIntent);

            // Nulling the title view makes updateSeekBar fetch the now-playing text again.
            trackTitleView = null;

            // Without a connection, binding with the same intent connects later and
            // onServiceConnected refreshes the bar.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(handlerIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * getString falls back to OFF's name, so savedMode is null only when getSharedPreferences
     * returns null; only then does the mode come from the shown list, the service or OFF, in that
     * order. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);

        if (settings != null)
        {
            String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            savedMode = Playlist.RepeatMode.valueOf(modeName);
        }
        Playlist.RepeatMode newMode;

        if (savedMode != null)
        {
            newMode = savedMode;
        }
        else
        {
            if (playlist != null)
            {
                newMode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    newMode = audioService.getRepeatMode();
                }
                else
                {
                    newMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return newMode;
    }

    /**
     * Same rule as loadRepeatMode: the default name keeps savedMode non-null whenever the
     * preferences exist, and an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", MODE_PRIVATE);

        if (settings != null)
        {
            String modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            savedMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        Playlist.ShuffleMode newMode;

        if (savedMode != null)
        {
            newMode = savedMode;
        }
        else
        {
            if (playlist != null)
            {
                newMode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    newMode = audioService.getShuffleMode();
                }
                else
                {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return newMode;
    }

    /**
     * Puts a playlist built from an expander without resources, carrying the id, automatic source,
     * persisted modes and this class name, into the manager's static slot. It then asks the
     * manager to expand it from the file, title, description and track-type arrays and to save the
     * result to the JSON file. The progress indicator runs until PlaylistManagerReceiver stops it.
     */
    private void expandPlaylist()
    {
        Intent getIntent = new Intent("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.action.EXPAND", null, Audio294712.this.getApplicationContext(), Audio294712_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio294712/playlist_776656_710560_294712";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = Audio294712.this.getClass().getName();
        Audio294712_PlaylistManager.setPlaylist(expander.build());

        getIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294712_track_files);
        getIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294712_track_titles);
        getIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294712_track_descriptions);
        getIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294712_track_types);
        getIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio294712_playlist.json");
        getIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(getIntent);
        startProgressBar();
    }

    private void setTrackInfoFields(AudioItem trackItem, StreamStatus streamStatus)
    {
        // Listener counts and bitrate appear only for real metadata. StreamStatus.empty() is checked
        // by identity and gets the plain title only.
        if (streamStatus != null && streamStatus != StreamStatus.empty())
        {
            String newLine = System.getProperty("line.separator");

            // An empty song title leaves only the item title; otherwise the song follows after a
            // blank line, so "Radio" and "Tune" become "Radio", a blank line, then "Tune".
            if (streamStatus.getSongTitle().length() > 0)
            {
                trackInfoTitle = trackItem.title + newLine + newLine + streamStatus.getSongTitle();
            }
            else
            {
                trackInfoTitle = trackItem.title;
            }
            // Five lines joined by the platform separator: online or offline (any nonzero status
            // counts as online), current and unique listeners, peak listeners, max listeners and
            // bitrate.
            trackInfoShoutcast = (streamStatus.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                    getString(R.string.metadata_current_listeners, streamStatus.currentListeners, streamStatus.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, streamStatus.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, streamStatus.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, streamStatus.bitrate);
        }
        else
        {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked here, so onPrepareDialog hides those sections; the
        // description comes straight from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row plays as in
     * playTrackAt.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);

            // record this event:
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its group id as the action code and the row position as item id, which
     * onContextItemSelected reads back. An invalid row gets no entries. A null item gets the
     * generic header and the optional entries, but no track info.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);

            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs isNotCellularDevice to return true.
            if (ringtoneMenuEnabled && isNotCellularDevice())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both pending values must still be set; a cancel in between has reset them to -1.
                if (pendingPermissionType != -1 && pendingPermissionValue != -1)
                {
                    setAsSoundWithPermission(pendingPermissionType, pendingPermissionValue);
                }
            }
            else
            {
                // Permission was denied
                resetPendingPermission();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands the shown list to the service and starts its current index, or 0 without a list.
     * Pause and stop go to the service whatever list it holds. Prev and next go to the service
     * only when it holds this list; otherwise they move the shown list's index and redraw without
     * starting playback.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play) // Play
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent handlerIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    int index = playlist != null ? playlist.getCurrentIndex() : 0;

                    handlerIntent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", index);
                    handlerIntent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                    startService(handlerIntent);

                    // record this event:
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent handlerIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(handlerIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent handlerIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(handlerIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent handlerIntent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());

                    startService(handlerIntent);
                }
                else
                {
                    if (playlist != null)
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
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent handlerIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());

                    startService(handlerIntent);
                }
                else
                {
                    if (playlist != null)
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
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles according to the persisted value, not the playlist's own field.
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
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode)
                {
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
                }
            }
        }
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * itemId carries the row position; -1 means no row and goes to the superclass. Groups 1 to 4
     * and 6 come from onCreateTrackContextMenu, and the other groups are handled here as well.
     * Unknown groups return the superclass result; every known group returns true even when its
     * guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;
        int groupId = item.getGroupId();
        int itemId = item.getItemId();

        if (itemId != -1)
        {
            switch (groupId)
            {
                // Both play groups behave like a row tap.
                case 14:
                case 15: // play
                    playTrackAt(itemId);

                    // record this event:
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                case 1: // ringtone
                    // Ringtone, notification and alarm share one pattern: without WRITE_SETTINGS
                    // the settings round trip runs first, otherwise the flow goes straight to the
                    // storage permission check.
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setAsSoundWithPermission(1, itemId);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(1, itemId);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setAsSoundWithPermission(2, itemId);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(2, itemId);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setAsSoundWithPermission(3, itemId);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(3, itemId);
                        }
                    }
                    break;

                case 4: // share
                    if (shareMenuEnabled)
                    {
                        Intent sharingIntent = null;

                        if (playlist != null)
                        {
                            AudioItem shareItem = playlist.getItem(itemId);

                            if (shareItem != null)
                            {
                                // The app-name fallback applies only when describeTrack returns an
                                // empty string.
                                String shareSubject = describeTrack(shareItem);

                                if (shareSubject.length() == 0)
                                {
                                    shareSubject = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, defaultArtIndex));
                                }
                                sharingIntent  = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareSubject);
                            }
                            else
                            {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null)
                        {
                            startActivity(sharingIntent);
                        }
                    }
                    break;

                case 16: // pause
                    if (audioService != null)
                    {
                        // Pause and stop act only when the row is the current index of the list
                        // the service holds.
                        boolean matchesCurrent = playlist != null && playlist.isSameAs(audioService.getPlaylist());

                        if (matchesCurrent && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent handlerIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());

                            startService(handlerIntent);
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null)
                    {
                        boolean matchesCurrent = playlist != null && playlist.isSameAs(audioService.getPlaylist());

                        if (matchesCurrent && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent handlerIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());

                            startService(handlerIntent);
                        }
                    }
                    break;

                case 18: // reset
                    if (audioService != null && playlist != null)
                    {
                        boolean didReset = false;
                        // Reset rewinds the service only for the current row of the held list. For
                        // any other row it resets only the stored cache progress; without a cache
                        // service nothing changes and the rows are not redrawn.
                        boolean matchesCurrent = playlist.isSameAs(audioService.getPlaylist());

                        if (matchesCurrent && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                String key = playlist.getUrl(itemId);

                                cacheService.setProgress(key, 0);
                            }
                            didReset = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                String key = playlist.getUrl(itemId);

                                cacheService.setProgress(key, 0);
                                didReset = true;
                            }
                        }
                        if (didReset)
                        {
                            // this will update the row that's being reset:
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 6: // track info
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            audioItem.source.isLive();

                            // Must be set before showDialog(3), because onPrepareDialog reads it
                            // to choose and start the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3); // progress dialog
                        }
                    }
                    break;

                case 13: // cancel download
                    // Cancelling a download needs the bound cache service; otherwise nothing
                    // happens.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case 11: // download and play
                case 12: // download
                    // Group 11 also asks for playback after downloading. Non-downloadable or live
                    // items are skipped. With the cache service bound the call is direct;
                    // otherwise an intent carries the URL and the autoplay flag to
                    // AudioCacheService.
                    boolean downloadAndPlay = (groupId == 11);

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.url, false, downloadAndPlay);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", downloadAndPlay);

                                startService(cacheIntent);
                            }
                            if (downloadAndPlay)
                            {
                                // record this event:
                                eventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 19: // delete cached file
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            // Deletion also goes direct through the bound service, or through a
                            // DELETE intent when it is not bound.
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.url);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev710560.app776656.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", audioItem.url);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Saved state restores track-info and menu flags before any loading, because the load's max
     * age depends on them. With the playlist manager idle, an expandable playlist is loaded from
     * its file and a fixed one is built from resources and shown at once. With the manager busy,
     * its broadcast delivers the list and only the progress indicator is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio294712_activity_title);

        ViewStub vs = findViewById(R.id.music_controls);
        if (vs != null)
        {
            vs.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id declared in its own layout.
            vs.setInflatedId(View.NO_ID);

            if (vs.inflate() == null)
            {
                vs.setVisibility(View.GONE);
            }
        }
        playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Reset on every creation; it is not part of the saved state.
        pendingPlaylistRefresh = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Avoids starting a second load while one from an earlier instance is still running.
        if (!Audio294712_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Recomputed from the track-type and file arrays, overriding any saved flag.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio294712_track_types, R.array.Audio294712_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Load a saved playlist; it is reloaded right away while track info is pending.
                loadPlaylist(showingTrackInfo || pendingTrackInfoItem != null ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // A non-expandable list is built synchronously from the four arrays with the
                // persisted modes, and refreshList shows it without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio294712/playlist_776656_710560_294712";
                expander = expander.withResources(this, R.array.Audio294712_track_files, R.array.Audio294712_track_titles, R.array.Audio294712_track_descriptions, R.array.Audio294712_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = Audio294712.this.getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // After a rotation the saved flags are kept; on a fresh start they are recomputed.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio294712_track_types, R.array.Audio294712_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion restores the progress indicator; a plain load does not.
            if (Audio294712_PlaylistManager.isExpanding(this))
            {
                startProgressBar();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // hook up ads:
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);

        // remember the display rotation:
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 selects theme colors until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 shows track info and 3 is the indeterminate progress shown while fetching
     * it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2: // track info
                LayoutInflater trackInfoInflater = LayoutInflater.from(this);

                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
                // Wraps the inflated trackInfoView. Its click and cancel listeners both clear
                // showingTrackInfo, so the dialog is not shown again after a rotation.
                dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView).a(
                    (DialogInterface.OnClickListener) (dialog1, which) -> showingTrackInfo = false
                ).a(
                    (DialogInterface.OnCancelListener) (dialog12) -> showingTrackInfo = false
                ).b();
                break;

            case 3: // progress
                final ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running fetch, forgets the pending item and discards the
                // dialog instance; with no task running, it only dismisses.
                progressDialog.setOnCancelListener(
                    (dialog1) -> {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Audio294712.this.removeDialog(3);
                        }
                    }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with an icon when showShareOption is set, and
        // removed otherwise.
        if (showShareOption)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists; a progress start deferred by
        // startProgressBar runs now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startProgressBar();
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
     * Cancels any running fetch and drops the service reference; onStop has already released the
     * binding if one existed.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Items that leave handled false, including both shuffle items and the repeat items when there
     * is no list, also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.refresh:
                // Saves the scroll position before expanding, so refreshList can restore it when
                // the new list arrives.
                saveListState();
                expandPlaylist();

                // record this event:
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // With a prepared service the text uses its now-playing title and, when shareable,
                // its item URL. Example: title "Song" with a shareable item gives
                // listening_to("Song"), a space and the URL. Otherwise the shown list's current
                // item is described.
                String shareStatusText = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareStatusText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (shareStatusText.length() > 0)
                        {
                            shareStatusText += " ";
                        }
                        shareStatusText += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareStatusText = describeTrack(playlist.getCurrentItem());
                }
                // When nothing could be described, the text names the app.
                if (shareStatusText.length() == 0)
                {
                    shareStatusText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultArtIndex));
                }
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareStatusText);
                startActivity(sharingIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent handlerIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(handlerIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, adds the URL when
     * shareable, and wraps the result in the listening_to string. Example: title "Song", empty
     * album, artist "Band", year "1999" gives "Song (Band, 1999)".
     */
    private String describeTrack(AudioItem track)
    {
        boolean hadTitle = false;
        String description = "";

        if (track != null)
        {
            String title = track.title;

            hadTitle = (title != null && title.length() > 0);

            if (hadTitle)
            {
                // ID3 info
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    // <title> (<album>, <artist>, <year>)
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            title += artist;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                description = title;

                if (track.hasShareableUri())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    description += track.url;
                }
            }
            else
            {
                // Without a title the URL stands in; a null or empty URL leaves the description
                // empty inside listening_to.
                String fileTitle = track.url;

                if (fileTitle != null && fileTitle.length() > 0)
                {
                    description = track.url;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Position is saved on every pause, so refreshList can restore the scroll after any
        // return.
        saveListState();

        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it fills the info views from the trackInfo
     * fields while showingTrackInfo is set; for 3 it starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) // track info
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);

                    if (titleTextView != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleTextView.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);

                    // Each section (heading, divider line, text) shows only when its field is
                    // non-empty; views missing from the layout are skipped.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog's layout pass
                                // has sized the content.
                                scrollView.post(() -> scrollView.scrollTo(0, trackInfoScrollY));
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) // progress
        {
            // Dialog 3 picks one of three fetches: live stream metadata, asset file info or remote
            // file info. Each task is kept in trackInfoTask so the cancel handler and onDestroy
            // can stop it.
            final AudioItem pendingItem = pendingTrackInfoItem;

            if (pendingItem != null)
            {
                final String url = pendingItem.url;
                boolean isLive = pendingItem.source.isLive();

                if (isLive)
                {
                    // A live URL equal to lastBadHtml is not fetched again; the dialog shows the
                    // item with an empty status instead.
                    boolean retrieve = isNewHtml(url);

                    if (retrieve)
                    {
                        pendingTrackInfoItem = pendingItem;

                        Audio294712_MetadataListener metadataListener = new Audio294712_MetadataListener(this, pendingItem);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);

                        trackInfoTask = metadataTask;
                        metadataTask.execute(url);
                    }
                    else
                    {
                        showTrackInfo(pendingItem, StreamStatus.empty());
                    }
                }
                else // Asset or Remote
                {
                    pendingTrackInfoItem = pendingItem;

                    Audio294712_TrackInfoListener assetListener = new Audio294712_TrackInfoListener(this, pendingItem);

                    if (pendingItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(assetListener);

                        trackInfoTask = assetTask;

                        try
                        {
                            String fileName = pendingItem.url;
                            // Asset paths are relative to the playlist folder when one is set;
                            // folder "music" and file "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))
                            {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = Audio294712.this.getAssets().openFd(fileName);

                            assetTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // A failure to open the asset clears the fetch state and posts
                            // Audio294712_TrackInfoFallback for the item to the handler.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio294712_TrackInfoFallback(Audio294712.this, pendingItem));
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(assetListener);

                        trackInfoTask = remoteTask;
                        remoteTask.execute(pendingItem.url);
                    }
                }
            }
            else
            {
                // Without a pending item, Audio294712_TrackInfoError is posted to the handler.
                if (handler != null)
                {
                    handler.post(new Audio294712_TrackInfoError(Audio294712.this));
                }
            }
        }
    }

    /**
     * Checks the submenu item that matches each persisted mode; a repeat value outside the three
     * known ones checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null)
        {
            SubMenu subMenu = shuffleMenu.getSubMenu();

            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                MenuItem item = subMenu.findItem(id);

                if (item != null) item.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null)
        {
            SubMenu subMenu = repeatMenu.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id;

                switch (repeatMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = subMenu.findItem(id);

                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the types used by setAsSoundWithPermission. A grant sets the
     * stored row as the matching sound type; an empty result array means the request was
     * cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: // ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, we can now set the sound
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, we can now set the sound
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, we can now set the sound
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is cleared after every result, granted or not, including codes handled
        // by the superclass.
        resetPendingPermission();
    }

    /**
     * Only expandable lists are refreshed. An EXPANDED status runs expansion again and SAVED
     * reloads the file with a one-day max age; any other status leaves the list as it is. Ads
     * refresh here too.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio294712_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Reconciles a newly arrived list with the service's list. When the service has no list, the
     * new one is simply installed. A different list that does not match by isSameAs leaves the
     * service untouched. A matching list gets the service's current index and play state before
     * replacing it.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null)
            {
                Playlist.reset();

                // don't sync this playlist if it hasn't changed:
                boolean isSame = currentPlaylist == newPlaylist;

                // When both references are the same object there is nothing to reconcile, and only
                // the play state is copied below.
                if (!isSame)
                {
                    // leave the service alone if the new playlist doesn't match its playlist
                    boolean hasCommonTracks = currentPlaylist.isSameAs(newPlaylist);

                    if (!hasCommonTracks)
                    {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();

                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is searched in the new list, first as an object and
                    // then by URL. Example: current index 3 but item X sits at 5 in the new list,
                    // so the index becomes 5. When neither search finds it, the new list's own
                    // index stays.
                    if (index == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem); // see if it is in list at a different index
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.url); // see if it is in list at a different index
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // sync the play state too:
                AudioService.PlaybackState playbackState = audioService.getState();

                // The new list takes the service's playback state, which saveListState later
                // persists.
                newPlaylist.playerState = playbackState;
            }
            // Reached when the service had no list, or held this same object or a matching one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // These keys must match the ones onCreate reads back.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // value is written and onCreate defaults to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves in the activity's own preferences the first fully visible row, plus the shown list's
     * player state and current index. Nothing is saved before the layout manager exists.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION, when no row is fully visible, is stored as 0.
            if (first == RecyclerView.NO_POSITION)
            {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor e = prefs.edit();

                if (e != null)
                {
                    e.putInt("listIndex", first);

                    if (playlist != null)
                    {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // bindPending prevents a second bind while the first is still in flight;
        // onServiceConnected then performs the playlist handoff.
        if (this.serviceBound == false && bindPending == false)
        {
            bindPending = true;

            Intent handlerIntent = new Intent("com.mivorio.dev710560.app776656.audio.action.START", null,
                    this, AudioService.class);

            // PLAYER_TYPE 0 matches the value the play button sends.
            handlerIntent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
            bindService(handlerIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and unregistered in onStop; the null checks
        // prevent a double registration.
        if (audioServiceReceiver == null)
        {
            final IntentFilter theFilter = new IntentFilter();

            theFilter.addAction("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED");
            theFilter.addAction("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            theFilter.addAction("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED");
            theFilter.addAction("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED");
            theFilter.addAction("com.mivorio.dev710560.app776656.broadcast.ERROR");
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null)
            {
                registerReceiver(this.audioServiceReceiver, theFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter theFilter = new IntentFilter();

            theFilter.addAction("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET");
            theFilter.addAction("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR");
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, theFilter);
            }
        }

        if (playlistReceiver == null)
        {
            final IntentFilter theFilter = new IntentFilter();

            theFilter.addAction("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.broadcast.PLAYLIST_LOADED");
            theFilter.addAction("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            theFilter.addAction("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.broadcast.PLAYLIST_SAVED");
            theFilter.addAction("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            theFilter.addAction("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.broadcast.ERROR");
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, theFilter);
            }
        }

        // Refreshes at once for a service already bound from earlier.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding it; the
        // rest releases everything onStart acquired.
        if (playlistExpandable && !Audio294712_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService runs only for a live connection, and the two flags are then reset
        // together.
        if (this.serviceBound)
        {
            unbindService(this.audioConnection);

            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.audioServiceReceiver != null)
        {
            unregisterReceiver(this.audioServiceReceiver);

            this.audioServiceReceiver = null;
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

        // Dropping these cached views makes later lookups find them again and ends the
        // progressUpdater loop, which stops reposting once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopProgressBar();
    }

    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio294712_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent screens come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int subTitleColor)
    {
        // A title color of -1 leaves the controls' background unchanged. The subtitle color
        // becomes the active icon color, or theme colors apply when it is -1.
        if (titleColor != -1)
        {
            this.toolbarColor = titleColor;

            LinearLayout layout = findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(subTitleColor);
    }

    /**
     * Reconciles cache entries with the shown list in the background and returns whether any entry
     * changed; onPostExecute then redraws the rows unless cancelled. It reaches the playlist and
     * both services through its activity field.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio294712 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean stateChanged = false;

            // Without both a shown list and a bound cache service, nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean autoCleanup = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playlistMatchesService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, each row is compared against
                    // AudioItem.empty() instead of the playing item.
                    AudioItem currentItem = playlistMatchesService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    // The loop checks isCancelled on each row, so onStop's cancel ends the walk
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null)
                        {
                            String key = trackItem.url;
                            boolean isCurrentItem = trackItem.isSameAs(currentItem);
                            boolean hasCacheEntry = activity.cacheService.hasItem(key);

                            if (hasCacheEntry)
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                boolean canBeRemoved = cacheItem.cached;
                                boolean isCached = activity.isCachedFile(key);

                                // The cached flag is cleared when autoCleanup is false or the file
                                // is gone. Example: flag set and file deleted, so the flag is
                                // cleared and stateChanged becomes true.
                                if (canBeRemoved && (!autoCleanup || !isCached))
                                {
                                    stateChanged = true;
                                    activity.cacheService.setCached(key, false);
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto download on, queued entries start downloading unless
                                // they are not downloadable or live. Otherwise a PLAYING or
                                // STREAMING entry that is not the current item of this list
                                // becomes STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (trackItem.isDownloadable() && !trackItem.source.isLive())
                                    {
                                        activity.cacheService.startDownload(trackItem.url, false, false);
                                    }
                                }
                                else
                                {
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                    {
                                        if (!playlistMatchesService || !isCurrentItem)
                                        {
                                            stateChanged = true;
                                            activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        }
                                    }
                                }
                            }
                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it
                            // unchanged, and each write counts as a change.
                            if (playlistMatchesService && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        stateChanged = true;
                                        activity.cacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        stateChanged = true;
                                        activity.cacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (activity.audioService.isPaused())
                                    {
                                        stateChanged = true;
                                        activity.cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service, only the cached-flag cleanup runs.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null)
                        {
                            String audioUrl = trackItem.url;
                            boolean hasCacheEntry = activity.cacheService.hasItem(audioUrl);

                            if (hasCacheEntry)
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(audioUrl);
                                boolean canBeRemoved = cacheItem.cached;
                                boolean isCached = activity.isCachedFile(audioUrl);

                                if (canBeRemoved && (!autoCleanup || !isCached))
                                {
                                    stateChanged = true;
                                    activity.cacheService.setCached(audioUrl, false);
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return new Boolean(stateChanged);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            // A cancelled task leaves the rows as they are even when entries changed.
            if (!isCancelled())
            {
                if (changed)
                {
                    // update the UI:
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
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            // Every service broadcast is ignored unless the service holds this list, so playback
            // of another list leaves these controls alone.
            if (isPlayingThisPlaylist())
            {
                if ("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED".equals(intentAction))
                {
                    String playState = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name a PlaybackState constant; valueOf throws
                    // otherwise.
                    AudioService.PlaybackState pbState = AudioService.PlaybackState.valueOf(playState);

                    switch (pbState)
                    {
                        // Preparing shows the new title and the pause button, starts the blink and
                        // zeroes the progress.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            startBlink();

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Playing refreshes the bar, which sets max and position and starts the
                        // one-second updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            startBlink();
                            break;

                        // Paused stops the blink, leaving the time label as the last tick set it.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            stopBlink();
                            break;

                        // Stopped zeroes the bar, shows play, blinks and clears the title unless
                        // it already shows the no_track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseVisibility(false);
                            startBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Rows are redrawn after every state change so they can reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED".equals(intentAction))
                {
                    // The bar and label jump to the broadcast position, or 0 when the extra is
                    // absent.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.mivorio.dev710560.app776656.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(getTimeLabelFor(position));
                    }
                }
                else if ("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
                {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.NOW_PLAYING_TEXT");

                    // Empty text shows the no_track string. Non-empty text is blanked when the
                    // service is stopped and a title other than no_track is already shown,
                    // matching how Stopped clears it.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null)
                        {
                            AudioService.PlaybackState state = audioService.getState();

                            if ((state == AudioService.PlaybackState.Stopped) && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED".equals(intentAction))
                {
                }
                else if ("com.mivorio.dev710560.app776656.broadcast.ERROR".equals(intentAction))
                {
                    // A playback error replaces the title with its message when one is present.
                    String errMsg = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.ERROR_MESSAGE");

                    if (errMsg != null)
                    {
                        setTrackTitle(errMsg);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // Computed before the shown list is replaced: the service counts as current when
                // it has no list or its list matches the old shown list.
                boolean isCurrentPlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode commanderMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio294712_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The persisted modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = commanderMode;

                    syncPlaylist(playlist);

                    refreshList();
                    updateIndicators();
                    // The loaded list is saved straight back with the modes and synced index just
                    // applied.
                    savePlaylist();

                    // can't do this before the list gets visually refreshed:
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // A paused service stops the blink here, as in onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        AudioService.PlaybackState pbState = audioService.getState();

                        if (pbState == AudioService.PlaybackState.Paused)
                        {
                            stopBlink();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                // run the expander:
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                // Same handoff as a load, without saving here, because expandPlaylist asked the
                // manager to save after expanding. The progress indicator stops whether or not a
                // list arrived.
                final boolean isCurrentPlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode commanderMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio294712_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = commanderMode;

                    syncPlaylist(playlist);

                    refreshList();
                    updateIndicators();

                    // can't do this before the list gets visually refreshed:
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopProgressBar();
            }
            else if ("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
            {
            }
            else if ("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // is acted on, by stopping the progress indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopProgressBar();
                            break;
                    }
                }
            }
        }
    }
}
