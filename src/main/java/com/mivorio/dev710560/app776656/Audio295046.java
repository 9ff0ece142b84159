/*
 * Runs a music-player screen. A RecyclerView shows a playlist, and a strip of controls (play,
 * pause, previous, next, shuffle, repeat, seek bar and time labels) drives a bound AudioService,
 * while a bound AudioCacheService tracks downloaded copies of tracks. onCreate either builds the
 * playlist from resource arrays or asks Audio295046_PlaylistManager to load or expand a saved JSON
 * copy. onStart binds the player service and registers broadcast receivers, and onStop undoes both
 * and may save the playlist. The shown playlist and the service's playlist are reconciled on
 * connect and on the manager's load and expand broadcasts, and shuffle and repeat modes live in
 * shared preferences and are reapplied to whichever playlist is current; row context menus
 * dispatch share, info, sound-setting, download and playback commands by group id.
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

/**
 * Listens to its own control buttons through onClick, and to row taps and row context-menu
 * creation through the two PlaylistAdapter listener interfaces; refreshList builds the adapter
 * with this activity passed three times.
 */
public class Audio295046
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean featureEnabled = true;
    /**
     * Last text given to setTrackTitle. It is saved under StatusText so the title survives
     * recreation, and it is compared with the no_track string to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;
    /**
     * True between cacheConnection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    /**
     * Cache scan in flight, if any; onStop cancels it and drops the reference.
     */
    private CacheCheckTask cacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 shows. showTrackInfo fills them, the saved bundle
     * restores them, and onPrepareDialog hides each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null while progress dialog 3 and its task are
     * active, and it is saved as a parcelable so a recreated activity resumes the fetch.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch task; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the html value the metadata listener's onError stores for codes -3 and -1.
     * isNewBadHtml skips a new metadata fetch when a track URL equals it, and it is persisted
     * under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays call for expansion through the playlist manager; it gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or player connect starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose expanded action view marks a running expansion. It is null before
     * the menu exists or when the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress made before refreshItem existed, so
     * onCreateOptionsMenu can apply it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it from playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be shown. The dialog's button and cancel listeners
     * clear it, and it is saved so the dialog reopens after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Background scan that reconciles the cache service's per-URL state with the files on disk and
     * with the player's current track, then redraws the list if anything changed. It reads the
     * activity's playlist and both services through the activity field, which must be assigned
     * before execute.
     */
    final class CacheCheckTask
            extends AsyncTask {
        /**
         * Owner whose playlist, services and file check the scan uses from its background thread.
         */
        Audio295046 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // When storage is unavailable, checkFiles is false, so the file test is skipped
                // and every entry marked cached is treated as missing and cleared.
                boolean checkFiles = CacheSettings.isStorageAvailable();
                // Queued entries are started only when automatic downloading is on.
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // One of the playlist's items can be the current track only when the service
                    // plays this very playlist. Otherwise current is AudioItem.empty(), and
                    // isCurrent does not matter because each later use of isCurrent is paired with
                    // playingThis.
                    boolean playingThis = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem current = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameAs(current);
                            if (this.activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // Example: an entry flagged cached whose file is gone (checkFiles
                                // true, file absent) gets cached=false and sets changed; with the
                                // file present it is left alone.
                                if (cacheItem.cached && !(checkFiles && this.activity.isCachedFileAvailable(url))) {
                                    this.activity.cacheService.setCached(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is downloaded only if the item is downloadable
                                // and not a live source. The last startDownload argument is false,
                                // as for context group 12.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        this.activity.cacheService.startDownload(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    // An entry still marked PLAYING or STREAMING is reset to
                                    // STOPPED unless it is the current item of the playlist the
                                    // service is playing, and the reset marks the scan as changed.
                                    this.activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state is then taken from the service: streaming
                            // wins over playing, and paused is set only when not playing. This
                            // runs whether or not the URL already had a cache entry.
                            if (playingThis && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the cached-flag check above is repeated; play
                    // states are not touched.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (this.activity.cacheService.hasItem(url) && this.activity.cacheService.getItem(url).cached
                                    && !(checkFiles && this.activity.isCachedFileAvailable(url))) {
                                this.activity.cacheService.setCached(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

    }

    /**
     * Index handed to AppInfo.getAppName when building fallback share text; the constructor sets
     * it to -1 and nothing here changes it.
     */
    int fallbackIndex;
    /**
     * The menu code (1 ringtone, 2 notification, 3 alarm) and the track index waiting for a
     * permission result. A value of -1 means nothing is pending, and both are reset together when
     * a request ends.
     */
    private int pendingType;
    private int pendingTrackIndex;
    /**
     * Playlist shown in the list. onServiceConnected may replace it with the service's instance,
     * and load or expand broadcasts replace it with the manager's result.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle trackLoader;
    private PlayerType streamType;
    private Toast toast;
    /**
     * Tints for active controls and for inactive mode indicators. Both keep the constructor value
     * until applyColorTheme runs.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound becomes true in onServiceConnected. bindingService marks a bind request in
     * flight, so onStart does not issue a second one.
     */
    private boolean serviceBound;
    private boolean bindingService;
    /**
     * Feature switches for context menu entries. In this class they are assigned only in the
     * constructor, so the ringtone, notification and alarm entries are not added, while share is.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Decides whether the toolbar share item stays in the options menu.
     */
    private boolean shareMenuEnabled;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Next visibility the blinker applies to the current-time label.
     */
    private boolean blinkVisible;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created in the constructor, so it posts to the thread that constructs the activity, the main
     * thread. showTrackInfo and onPrepareDialog post dialog changes through it.
     */
    private final Handler handler;
    /**
     * Display rotation recorded in onCreate; it is -1 until then.
     */
    private int lastRotation;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Toolbar swatch background last applied to the control strip.
     */
    private int swatchColor;
    /**
     * Shared across instances; isParentReachable asks it about this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker;

    /**
     * Connection to AudioService. On connect, this activity and the service share one playlist
     * instance when they hold the same list, the service is given this playlist when it has none,
     * and the controls are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's serviceRef, and serviceBound is set only after
            // that reference is obtained.
            Audio295046.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio295046.this.serviceBound = true;
            // Controls are refreshed first, so a paused service gets the blinking time label at
            // once.
            Audio295046.this.updateSeekBar();
            if (Audio295046.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio295046.this.startBlinking();
            }
            if (Audio295046.this.playlist != null && Audio295046.this.audioService != null) {
                Playlist current = Audio295046.this.audioService.getPlaylist();
                // A present, non-empty service playlist wins when it is the same list, so play
                // state and current index come from the service. A different non-empty list is
                // left in place.
                if (current != null && current.size() != 0) {
                    if (Audio295046.this.playlist.isSameAs(current)) {
                        Audio295046.this.playlist = current;
                        // Each handover here resets startIndex to 0 and turns autoplay off before
                        // any play request.
                        Audio295046.this.audioService.startIndex = 0;
                        Audio295046.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio295046.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced with this one.
                    Audio295046.this.audioService.setPlaylist(Audio295046.this.playlist);
                    Audio295046.this.audioService.startIndex = 0;
                    Audio295046.this.audioService.setAutoPlay(false);
                }
                // A refresh requested before the service connected is carried out now by playing
                // the first track.
                if (Audio295046.this.pendingRefresh) {
                    Audio295046.this.playTrack(0);
                    Audio295046.this.pendingRefresh = false;
                }
            }
            // Indicators are redrawn last, because loadShuffleMode and loadRepeatMode may fall
            // back to the playlist just adopted.
            Audio295046.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio295046.this.serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on each connect, the service is asked to load this screen's
     * own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio295046.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio295046.this.cacheBound = true;
            Audio295046.this.cacheService.requestLoad("Audio295046_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio295046.this.cacheBound = false;
            // The loader handle is dropped together with the connection.
            Audio295046.this.trackLoader = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio295046.this.currentTimeView != null) {
                // Each tick flips blinkVisible after applying it, so the label alternates between
                // VISIBLE and INVISIBLE.
                if (Audio295046.this.blinkVisible) {
                    Audio295046.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio295046.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio295046.this.blinkVisible = !Audio295046.this.blinkVisible;
            }
        }
    });

    // Refreshes the seek bar once a second while playing.
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio295046.this.audioService != null) {
                if (Audio295046.this.seekBar != null) {
                    int position = Audio295046.this.audioService.getPosition();
                    // A position of -1 still goes to the bar, while the label shows 0:00 instead
                    // of a formatted time.
                    if (position != -1) {
                        Audio295046.this.seekBar.setProgress(position);
                        Audio295046.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio295046.this.seekBar.setProgress(position);
                        Audio295046.this.setCurrentTime("0:00");
                    }
                    // Rescheduling only while playing ends the loop on pause or stop;
                    // updateSeekBar starts it again.
                    if (Audio295046.this.audioService.isPlaying()) {
                        Audio295046.this.seekBar.postDelayed(Audio295046.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    static {
        Audio295046.parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Fields set to -1 here use -1 to mean unset. The constructor also fixes the feature switches
     * and creates the handler.
     */
    public Audio295046() {
        this.fallbackIndex = -1;
        this.pendingType = -1;
        this.pendingTrackIndex = -1;
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindingService = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
    }

    /**
     * Sets activeColor from the given color, or from the toolbar theme's primary color when color
     * is -1. It then derives inactiveColor from the theme's secondary color and tints every
     * control present. When color is -1 and no toolbar theme resolves, activeColor keeps its
     * previous value.
     */
    private void applyColorTheme(final int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            this.activeColor = color;
        }
        // inactiveColor falls back to activeColor when no toolbar theme resolves.
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }
        ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Mode indicators start inactive; updateShuffleIndicator and updateRepeatIndicator switch
        // them to activeColor for enabled modes.
        ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Before API 23 there is no per-app write-settings grant, so the check passes; from 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Stops refresh progress now and also cancels any deferred request recorded by
     * expandRefreshAction.
     */
    private void collapseRefreshAction() {
        if (this.refreshItem != null) {
            this.refreshItem.collapseActionView();
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Builds share text for a track. A non-empty title gets a parenthesised list of whichever of
     * artist, album and year are present, joined by comma and space, followed by the URL if the
     * item has a shareable URI. A track without a title falls back to its URL or to empty text.
     * The result is wrapped in R.string.listening_to.
     */
    private String describeTrack(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title Song, artist Band, album Hits and no year gives Song (Band,
                // Hits); album Hits alone gives Song (Hits).
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // A space separates the URL from the title part, which is non-empty here because
                // it starts with the title.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.url;
                }
            } else {
                // Untitled tracks skip the details and the shareable check, and use the raw URL
                // when one is set.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Reports whether the device has telephony. A missing TelephonyManager counts as yes;
     * otherwise any phone type other than none (0) does. It gates the ringtone menu entry and
     * ringtone requests.
     */
    private boolean isCellular() {
        boolean cellular;
        TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        if (tm != null) {
            cellular = tm.getPhoneType() != 0;
        }
        else {
            cellular = true;
        }
        return cellular;
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. A null URL gives false, so no
     * metadata fetch is started for it.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the service is bound and its playlist is the same list as the one shown;
     * AudioServiceReceiver ignores broadcasts otherwise.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * True when the cache service is bound, the URL is non-empty and the service's path for it
     * exists on disk. CacheCheckTask calls it from its background thread.
     */
    boolean isCachedFileAvailable(String url) {
        return this.cacheService != null && url != null && url.length() > 0
                && new File(this.cacheService.getPath(url)).exists();
    }

    /**
     * Evaluates to audio_event.
     */
    private static String getEventKey() {
        final String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Starts an expansion. A fresh descriptor carrying this screen's id, saved modes and class
     * name is published through the manager's static holder, the resource array ids and target
     * file go as extras, and refresh progress is shown. The result arrives as a PLAYLIST_EXPANDED
     * or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev710560.app776656.Audio295046.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio295046_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio295046/playlist_776656_710560_295046";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.loadShuffleMode();
        builder.repeatMode = this.loadRepeatMode();
        builder.className = this.getClass().getName();
        // The descriptor is published before the service is started.
        Audio295046_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", R.array.Audio295046_track_files);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio295046_track_titles);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio295046_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio295046_track_types);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295046_playlist.json");
        // Asks the manager to write the expanded playlist to the JSON file afterwards.
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.expandRefreshAction();
    }

    /**
     * With the menu item available, progress shows at once; otherwise the request is kept until
     * onCreateOptionsMenu creates the item.
     */
    private void expandRefreshAction() {
        if (this.refreshItem != null) {
            this.refreshItem.expandActionView();
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Maps ringtone type codes 1, 2 and 4 to user-facing names, and any other code throws. Its
     * only caller, setRingtone, receives 1, 2 or 4 from every call site in this class.
     */
    private String getTypeName(int type) {
        String name;
        switch (type) {
            case 1: {
                name = this.getString(R.string.ringtone);
                break;
            }
            case 2: {
                name = this.getString(R.string.notification_sound);
                break;
            }
            case 4: {
                name = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAge in milliseconds. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio295046.PlaylistManager.action.LOAD", null, Audio295046.this, Audio295046_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295046_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. An unknown stored name makes valueOf throw,
     * and because valueOf never returns null, the fallbacks below run only when prefs is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern as loadRepeatMode, for the shuffle mode stored under PLAYLIST_MODE with
     * SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Plays the track at index: it marks the track current in the playlist, hands the playlist to
     * the service and sends the play action with TRACK_INDEX. Nothing is sent when the adapter has
     * no item at index or no service is bound.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar reload the now-playing text,
            // since it sets the title only when the view is null.
            this.trackTitleView = null;
            // An unbound activity binds with the same intent; otherwise the controls refresh right
            // away.
            if (!this.serviceBound) {
                this.bindingService = true;
                bindService(intent, this.playerConnection, 1);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist, restores the
     * scroll position saved by saveListIndex, and carries out a pending refresh.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio295046));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences(0) is this activity's private preferences file, the same one
            // saveListIndex writes listIndex to.
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Example: && binds tighter than ||, so track 0 plays when the service is stopped,
                // or when it is paused on a different playlist. Paused on this playlist, or
                // playing, keeps the current playback.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    /**
     * Records the pending request and explains that the write-settings permission is needed. The
     * positive button opens the system screen with request code 50, which onActivityResult
     * handles; the negative button, other buttons and cancel drop the pending request.
     */
    private void requestSettingsPermission(int type, int trackIndex) {
        this.pendingType = type;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 and -2 are DialogInterface's positive and negative button codes.
                        switch (which) {
                            case -2: {
                                Audio295046.this.pendingType = -1;
                                Audio295046.this.pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                Audio295046.this.pendingType = -1;
                                Audio295046.this.pendingTrackIndex = -1;
                                break;
                            }
                            case -1: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI targets this app's own entry in the
                                // write-settings screen.
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app776656"));
                                Audio295046.this.startActivityForResult(intent, 50);
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio295046.this.pendingType = -1;
                        Audio295046.this.pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Zeroes the bar and the label, looking the bar up again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), plus the playlist's player
     * state and current track. commit writes synchronously, so the values are stored before
     * onPause returns.
     */
    private void saveListIndex() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Publishes this playlist through the manager's static holder, then asks the manager to save
     * it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev710560.app776656.Audio295046.PlaylistManager.action.SAVE", null, this, Audio295046_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio295046_playlist.json");
        Audio295046_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The view is looked up once and cached in the field.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Applies a repeat mode to the service and the shown playlist, redraws the indicator, persists
     * the mode under REPEAT_MODE and shows message unless it is null or empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        // Same preferences file and key that loadRepeatMode reads.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Checks that external storage is mounted, that the index names an item, that the item is not
     * live and, for ringtones (type 1), that the device has telephony. It then starts
     * SetRingtoneService with the item, the playlist folder and the type. Each failed check shows
     * a long toast instead.
     */
    private void setRingtone(int trackIndex, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            Intent intent;
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.source.isLive()) {
                        // Only ringtones need telephony; notification (2) and alarm (4) sounds go
                        // ahead on any device.
                        if (this.isCellular() || type != 1) {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    1
                            ).show();
                        }
                    }
                    else {
                        Toast.makeText(
                                this,
                                this.getString(R.string.unable_to_set_live_stream, this.getTypeName(type)),
                                1
                        ).show();
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            1
                    ).show();
                }
            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        1
                ).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type)),
                    1
            ).show();
        }
    }

    /**
     * Applies a shuffle mode to the shown playlist and to the service's playlist, redraws the
     * indicator, persists the mode under PLAYLIST_MODE and shows message unless it is empty.
     * Switching to SEQUENTIAL only changes the mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Shuffling the shown list reorders its items, so every row is rebound.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        Playlist servicePlaylist = this.audioService == null ? null : this.audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's copy is shuffled only if its order differs from the shown list, so a
            // service list already in the shown list's order is left as it is.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets a track as ringtone (1), notification (2) or alarm (3) once writing to external storage
     * is granted. Without the grant, a rationale dialog or a direct request follows, using the
     * type as request code so onRequestPermissionsResult can finish the job. With the grant, type
     * 3 maps to ringtone type 4, and an unknown type only clears the pending request.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        this.pendingType = type;
        this.pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0 for granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                Audio295046.this.pendingType = -1;
                                Audio295046.this.pendingTrackIndex = -1;
                                break;
                            case -2:
                                Audio295046.this.pendingType = -1;
                                Audio295046.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                // Uses pendingType as the request code; it still holds the type,
                                // because only the negative, default and cancel paths clear it.
                                ActivityCompat.requestPermissions(Audio295046.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio295046.this.pendingType);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio295046.this.pendingType = -1;
                        Audio295046.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            default:
                this.pendingType = -1;
                this.pendingTrackIndex = -1;
                return;
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            // Menu code 3 becomes ringtone type 4, which getTypeName names as the alarm sound.
            case 3:
                setRingtone(trackIndex, 4);
                break;
        }
        this.pendingType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Looks the label up once and caches it; onStop does not clear this field.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        if (this.totalTimeView != null)
            this.totalTimeView.setText(text);
    }

    /**
     * Also stores the text in statusText, which carries it across recreation even when the view is
     * absent.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null)
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(text);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this).b(message).a(clickListener).b(clickListener).a(cancelListener).b().show();
    }

    /**
     * One Toast is created lazily, and later messages reuse it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Callback for finished info fetches. It clears the fetch bookkeeping at once; then, on the
     * handler's thread, it closes the progress dialog, fills the trackInfo fields from the track
     * and the optional stream status, and opens dialog 2.
     */
    void showTrackInfo(final AudioItem track, final StreamStatus info) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null)
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio295046.this.removeDialog(3);
                    // A null status, or one identical to StreamStatus.empty(), means no stream
                    // data: the title is the track title alone and the stream section stays empty.
                    if (info != null && info != StreamStatus.empty()) {
                        String separator = System.getProperty("line.separator");
                        // Example: track title Station with song title Tune gives Station, a blank
                        // line, then Tune.
                        if (info.getSongTitle().length() > 0) {
                            Audio295046.this.trackInfoTitle = track.title + separator + separator + info.getSongTitle();
                        } else {
                            Audio295046.this.trackInfoTitle = track.title;
                        }
                        // The stream section lists online or offline (any non-zero status counts
                        // as online), then current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        Audio295046.this.trackInfoShoutcast = new StringBuilder()
                                .append(info.status != 0
                                        ? Audio295046.this.getString(R.string.metadata_status_online)
                                        : Audio295046.this.getString(R.string.metadata_status_offline))
                                .append(separator)
                                .append(Audio295046.this.getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                                .append(separator)
                                .append(Audio295046.this.getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(info.peakListeners)))
                                .append(separator)
                                .append(Audio295046.this.getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(info.maxListeners)))
                                .append(separator)
                                .append(Audio295046.this.getString(R.string.metadata_bitrate,
                                        Integer.valueOf(info.bitrate)))
                                .toString();
                    } else {
                        Audio295046.this.trackInfoTitle = track.title;
                        Audio295046.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared here, so dialog 2 hides those sections
                    // when opened through this path.
                    Audio295046.this.trackInfoArtist = "";
                    Audio295046.this.trackInfoAlbum = "";
                    Audio295046.this.trackInfoYear = "";
                    Audio295046.this.trackInfoDescription = track.description;
                    Audio295046.this.trackInfoScrollY = 0;
                    Audio295046.this.showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog so that onPrepareDialog fills the
                    // view.
                    Audio295046.this.showDialog(2);
                    Audio295046.this.isNewBadHtml(track.url);
                }
            });
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Also forces the label visible, since the blinker may stop while the label is hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null) {
            this.blinker.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the current track. When the service holds a
     * different list, nothing is handed over. When it holds the same list as another object, the
     * current index is carried across: taken from the service's list if it still points at the
     * playing item, otherwise found in the new list by item and then by URL. The player state is
     * copied whenever the service had a playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.reset();
                if (current != newPlaylist) {
                    // A different list returns early, so the service keeps playing its own
                    // playlist.
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // Example: if index 3 of the service's list holds the playing item, index 3 is
                    // reused. If it holds another item, the playing item is searched in
                    // newPlaylist; a miss by item and URL gives -1, and the index is set only when
                    // isValidIndex accepts it.
                    if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no playlist or was given the same object.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Redraws both indicators from the saved modes.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.loadShuffleMode());
        this.updateRepeatIndicator(this.loadRepeatMode());
    }

    /**
     * Shows pause instead of play only when playing is true and the service is playing this very
     * list; otherwise play is visible. Both buttons are looked up once and cached.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (this.playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null)
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null)
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
    }

    /**
     * Sets the repeat icon and tint: the repeat-one icon for ONE_TRACK, activeColor for ONE_TRACK
     * and ALL_TRACKS, and inactiveColor otherwise.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * Re-syncs the seek area with the service. When this playlist is playing, it enables the bar,
     * sets max and position from a prepared service, reloads the title if the view was dropped,
     * shows both times, starts the updater while playing, installs the drag listener and updates
     * the play and pause buttons. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        // The field is reassigned on every call, so a bar dropped in onStop is found again.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                // An unprepared service leaves max unchanged and progress at 0.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second updater only while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this list is the one playing; the
                        // label follows the drag either way.
                        if (fromUser && Audio295046.this.audioService != null) {
                            if (Audio295046.this.isPlayingPlaylist()) {
                                Audio295046.this.audioService.seekTo(progress);
                            }
                            Audio295046.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * SHUFFLE only retints the current icon; SEQUENTIAL and any other mode reset the shuffle icon
     * and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * Row taps with a non-negative index play that track.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. Each entry uses the track index as its item id and an action
     * code as its group id, which onContextItemSelected switches on. An invalid index gives an
     * empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info dialog and is added only when the item exists.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the switch and telephony, matching the check in
            // setRingtone.
            if (this.ringtoneEnabled && isCellular()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio295046_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio295046.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by requestSettingsPermission. If
     * the grant now holds and a request is pending, the sound flow resumes at the storage
     * permission check; without the grant, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingTrackIndex != -1)
                    setSoundWithPermission(this.pendingType, this.pendingTrackIndex);
            } else {
                this.pendingType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control strip by view id. Play hands this playlist to the service and plays its
     * current index, while pause and stop go straight to the service. Previous and next drive the
     * service when this list is playing and otherwise only move the list's current index. Shuffle
     * and repeat cycle the saved modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play replaces the service's playlist with this one, unlike previous and
                    // next.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index = 0;
                    if (this.playlist != null)
                        index = this.playlist.getCurrentIndex();
                    intent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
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
                // With another playlist playing, previous moves only the local current index and
                // redraws the rows; next below does the same.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle: SEQUENTIAL becomes SHUFFLE, and any other saved mode becomes SEQUENTIAL.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
                // step.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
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

    /**
     * Dispatches context menu commands by group id, with the track index as item id. Groups 1 to 3
     * set sounds through the permission flow, 4 shares, 6 shows info, 11 and 12 download, 13
     * cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes the
     * cached file. Other groups, and item id -1, go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // The settings write permission is checked first. When it is missing, the system
                // screen is requested and the storage check follows in onActivityResult.
                case 1:
                    handled = true;
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                        } else {
                            requestSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    handled = true;
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                        } else {
                            requestSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    handled = true;
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                        } else {
                            requestSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    handled = true;
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String description = describeTrack(item);
                                // An empty description falls back to listening_to with the app
                                // name.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppInfo.getAppName(this, this.fallbackIndex));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", description);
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
                // Stores the track and opens progress dialog 3; onPrepareDialog then starts the
                // fetch for pendingTrack.
                case 6:
                    handled = true;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.source.isLive();
                            this.pendingTrack = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Downloads through the bound cache service, or by an intent to the cache service
                // when it is not bound; live and non-downloadable items are ignored. Group 11
                // passes AUTOPLAY true, and group 12 below passes false.
                case 11:
                    handled = true;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    handled = true;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    handled = true;
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                case 14:
                    handled = true;
                    this.playTrack(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    handled = true;
                    this.playTrack(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause here, and stop in group 17, act only when the row is the current track of
                // the list the service is playing.
                case 16:
                    handled = true;
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if (isCurrent) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 17:
                    handled = true;
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if (isCurrent) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                // Rewind seeks the current track to 0. For any row, the cached playback progress
                // is reset to 0 when the cache service is bound, and the list is redrawn if
                // anything changed.
                case 18:
                    handled = true;
                    if (this.audioService != null && this.playlist != null) {
                        boolean listChanged = false;
                        boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if (isCurrent) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUrl(itemId), 0);
                            }
                            listChanged = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUrl(itemId), 0);
                            listChanged = true;
                        }
                        if (listChanged) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletion goes through the bound service or, when it is unbound, through an
                // intent to the cache service.
                case 19:
                    handled = true;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(item.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", item.url);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Sets up the controls and the list and restores dialog, title and progress state from the
     * bundle. It then loads or builds a playlist when the manager is idle, or otherwise waits for
     * the manager's broadcast. Finally it sets the volume stream, shows the ad banner, records the
     * rotation and applies theme colors.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio295046_activity_title);
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own ids.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }
        if (this.playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // The recycler must exist in the layout, since these calls are not null-checked.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean showTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A pending fetch and an open info dialog both count as showing info, which shortens
            // the playlist max age below.
            showTrackInfo = (this.pendingTrack != null) || this.showingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The restored title is put back on the label at once.
            if (this.statusText != null)
                setTrackTitle(this.statusText);
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // pendingRefresh starts false on every creation, restored or not.
        this.pendingRefresh = false;
        // When the manager is idle, an expandable playlist is loaded from the saved JSON and
        // arrives by broadcast, while a plain one is built synchronously from the resource arrays.
        if (!Audio295046_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio295046_track_types, R.array.Audio295046_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is one day; with the info dialog showing or pending, the max age
                // drops to 0 ms.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || showTrackInfo)
                    maxAge = 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio295046/playlist_776656_710560_295046";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio295046_track_files, R.array.Audio295046_track_titles, R.array.Audio295046_track_descriptions, R.array.Audio295046_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.className = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start still computes the expandable flags, and a
            // running expansion shows refresh progress; the result arrives by broadcast.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio295046_track_types, R.array.Audio295046_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio295046_PlaylistManager.isExpanding(this))
                expandRefreshAction();
        }
        // 3 is the music audio stream, so the volume keys adjust playback volume.
        setVolumeControlStream(3);
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null)
            this.lastRotation = display.getRotation();
        // -1 selects the theme's primary color.
        applyColorTheme(-1);
    }

    /**
     * Dialog 2 holds the inflated track info layout, and dialog 3 is an indeterminate
     * ProgressDialog; onPrepareDialog fills both later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this).a().a(this.trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The button and cancel listeners both clear showingTrackInfo, so the
                        // dialog is not reopened after recreation.
                        Audio295046.this.showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio295046.this.showingTrackInfo = false;
                    }
                }).b();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog(3) creates it afresh.
                        if (Audio295046.this.trackInfoTask != null) {
                            Audio295046.this.trackInfoTask.cancel(true);
                            Audio295046.this.trackInfoTask = null;
                            Audio295046.this.pendingTrack = null;
                            Audio295046.this.removeDialog(3);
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

    /**
     * Keeps or removes the share and refresh items, and applies a deferred progress request once
     * refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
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
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.expandRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any info fetch and drops the pending track and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
    }

    /**
     * Returns handled, or defers to the base class. Repeat choices need a playlist. Shuffle
     * choices apply the mode but leave handled false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position, then starts an expansion with progress.
            case R.id.refresh:
                this.saveListIndex();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text comes from the prepared service's now-playing text (unless it is the
            // no_track text) plus a shareable URL. Failing that, it comes from the shown
            // playlist's current track through describeTrack, and failing that, from the app name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, this.fallbackIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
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
     * Saves the scroll position and current-track state each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListIndex();
        this.retainingConfig = false;
    }

    /**
     * For dialog 2, fills the view from the trackInfo fields. For dialog 3, starts the fetch for
     * pendingTrack: a MetadataFetchTask for live sources, an AssetInfoTask for asset tracks and a
     * RemoteInfoTask otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is set and the view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                // Each section hides its heading, divider line and text together when its string
                // is null or empty.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio295046.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                // A live source whose URL matches lastBadHtml skips the fetch and shows the dialog
                // without stream data.
                if (track.source.isLive()) {
                    if (isNewBadHtml(track.url)) {
                        this.pendingTrack = track;
                        MetadataFetchTask.LoadListener metadataListener = new MetadataFetchTask.LoadListener() {
                            @Override
                            public void onLoaded(StreamStatus info) {
                                Audio295046.this.showTrackInfo(track, info);
                            }
                            @Override
                            public void onError(String html, int code) {
                                // As in Audio295046_MetadataListener: codes -3 and -1 mark the stream's status page as bad.
                                if (code == -3 || code == -1) {
                                    Audio295046.this.lastBadHtml = html;
                                }
                            }
                        };
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataListener);
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[] { track.url });
                    } else {
                        showTrackInfo(track, StreamStatus.empty());
                    }
                } else {
                    this.pendingTrack = track;
                    TrackInfoListener infoListener = new Audio295046_TrackInfoListener(this, track);
                    if (track.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String url = track.url;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder music and url a.mp3 open music/a.mp3 from the
                            // assets, while a null or empty folder opens a.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null)
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio295046.this.removeDialog(3);
                                        Audio295046.this.showTrackInfo(track, StreamStatus.empty());
                                    }
                                });
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { track.url });
                    }
                }
            } else if (this.handler != null) {
                // With no track to fetch, the progress dialog is removed on the next handler turn.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio295046.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem;
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    checkedItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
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
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu codes from setSoundWithPermission: 1 ringtone, 2 notification,
     * and 3 alarm, mapped to ringtone type 4. A denial does nothing, and the pending request is
     * cleared either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 3:
                // grantResults can be empty when a request is interrupted, hence the length check.
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtone(this.pendingTrackIndex, 4);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtone(this.pendingTrackIndex, 2);
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtone(this.pendingTrackIndex, 1);
                break;
        }
        this.pendingType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable screen, the ad is refreshed and the manager's status picks the
     * next step: an expanded playlist is expanded again, and a saved one is reloaded with a
     * one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio295046_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, info, title and menu progress state under the keys onCreate reads. The info
     * dialog's scroll offset is read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrack != null)
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        // The key spelling LastBad7Html must match the one read in onCreate.
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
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

    /**
     * Reads the player type preference, binds to AudioService unless it is bound or a bind is in
     * flight, registers the three receivers if they are absent, and refreshes the seek area.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindingService) {
            this.bindingService = true;
            // Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service if needed.
            Intent intent = new Intent("com.mivorio.dev710560.app776656.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, 1);
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app776656.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
                registerReceiver(this.audioReceiver, intentFilter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                registerReceiver(this.ringtoneReceiver, intentFilter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app776656.Audio295046.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app776656.Audio295046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app776656.Audio295046.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app776656.Audio295046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app776656.Audio295046.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                registerReceiver(this.playlistReceiver, intentFilter);
        }
        // The refresh uses the service if it is already connected; a fresh bind refreshes again in
        // onServiceConnected.
        updateSeekBar();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is busy, cancels the
     * cache scan, unbinds, unregisters the receivers, drops cached views so they are looked up
     * again, stops blinking and clears refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio295046_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingService = false;
        }
        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping trackTitleView makes the next updateSeekBar reload the now-playing text.
        this.trackTitleView = null;
        this.seekBar = null;
        stopBlinking();
        collapseRefreshAction();
    }

    /**
     * A background of -1 leaves the strip's color as it is. The foreground color is applied either
     * way, and -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.swatchColor = backgroundColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(this.swatchColor);
        }
        applyColorTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Reacts to AudioService broadcasts, but only while this activity's playlist is the one the
     * service plays.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio295046.this.isPlayingPlaylist()) {
                if ("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant, because valueOf throws
                    // otherwise.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title, the pause button and a zeroed position.
                        case Preparing: {
                            if (Audio295046.this.audioService != null) {
                                Audio295046.this.setTrackTitle(Audio295046.this.audioService.getNowPlayingText());
                            }
                            Audio295046.this.updatePlayButtons(true);
                            Audio295046.this.stopBlinking();
                            if (Audio295046.this.seekBar != null) {
                                Audio295046.this.seekBar.setProgress(0);
                            }
                            Audio295046.this.setCurrentTime("0:00");
                            break;
                        }
                        // Stopped zeroes the seek area and blanks the title unless it is the
                        // no_track text.
                        case Stopped: {
                            Audio295046.this.resetSeekBar();
                            Audio295046.this.updatePlayButtons(false);
                            Audio295046.this.stopBlinking();
                            if (Audio295046.this.statusText != null && !Audio295046.this.statusText.equals(Audio295046.this.getString(R.string.no_track))) {
                                Audio295046.this.setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            Audio295046.this.updateSeekBar();
                            Audio295046.this.updatePlayButtons(true);
                            Audio295046.this.stopBlinking();
                            break;
                        }
                        // Paused shows play and blinks the time label; Playing above re-syncs the
                        // seek area, which restarts the updater.
                        case Paused: {
                            Audio295046.this.updatePlayButtons(false);
                            Audio295046.this.startBlinking();
                            break;
                        }
                        default:
                            break;
                    }
                    // Every state change rebinds all rows so they reflect the new state.
                    RecyclerView.Adapter adapter = Audio295046.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio295046.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev710560.app776656.extra.SEEK_POSITION", 0);
                        Audio295046.this.seekBar.setProgress(position);
                        Audio295046.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string. Non-empty text is blanked when the
                    // service is stopped and the title is not already no_track.
                    String latestText = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.NOW_PLAYING_TEXT");
                    if (latestText != null && latestText.length() != 0) {
                        if (Audio295046.this.audioService != null
                                && Audio295046.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio295046.this.statusText != null
                                && !Audio295046.this.statusText.equals(Audio295046.this.getString(R.string.no_track))) {
                            latestText = "";
                        }
                    } else {
                        latestText = Audio295046.this.getString(R.string.no_track);
                    }
                    Audio295046.this.setTrackTitle(latestText);
                } else if (!"com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev710560.app776656.broadcast.ERROR".equals(action)) {
                    // Only ERROR reaches here, while TRACK_CHANGED matches no branch; a null
                    // message leaves the title unchanged.
                    String message = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio295046.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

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
     * Applies Audio295046_PlaylistManager results. LOADED and EXPANDED adopt the manager's
     * playlist, reapply the saved modes, sync it into the service and redraw. NOT_LOADED triggers
     * an expansion, an ERROR during expansion stops refresh progress, and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app776656.Audio295046.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided against the playlist before it is replaced. It is false
                // when no service is bound or the service holds a different list, so the later
                // setPlaylist leaves another list's playback in place.
                if (Audio295046.this.audioService == null
                        || Audio295046.this.audioService.getPlaylist() != null
                        && !Audio295046.this.audioService.getPlaylist().isSameAs(Audio295046.this.playlist)) {
                    updateService = false;
                }
                // The saved modes override whatever the loaded playlist carries.
                Playlist.RepeatMode repeatMode = Audio295046.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio295046.this.loadShuffleMode();
                Playlist loaded = Audio295046_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio295046.this.playlist = loaded;
                    Audio295046.this.playlist.repeatMode = repeatMode;
                    Audio295046.this.playlist.shuffleMode = shuffleMode;
                    Audio295046.this.syncServicePlaylist(Audio295046.this.playlist);
                    Audio295046.this.refreshList();
                    Audio295046.this.updateModeIndicators();
                    // The loaded playlist is saved straight back through savePlaylist.
                    Audio295046.this.savePlaylist();
                    if (updateService) {
                        Audio295046.this.audioService.setPlaylist(Audio295046.this.playlist);
                        Audio295046.this.audioService.startIndex = 0;
                    }
                    Audio295046.this.updateSeekBar();
                    // updateSeekBar does not start the blinker, so a paused player restarts it
                    // here.
                    if (Audio295046.this.audioService != null && Audio295046.this.isPlayingPlaylist()
                            && Audio295046.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio295046.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev710560.app776656.Audio295046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio295046.this.expandPlaylist();
            } else if ("com.mivorio.dev710560.app776656.Audio295046.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio295046.this.audioService == null
                        || Audio295046.this.audioService.getPlaylist() != null
                        && !Audio295046.this.audioService.getPlaylist().isSameAs(Audio295046.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio295046.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio295046.this.loadShuffleMode();
                Playlist expanded = Audio295046_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio295046.this.playlist = expanded;
                    Audio295046.this.playlist.repeatMode = repeatMode;
                    Audio295046.this.playlist.shuffleMode = shuffleMode;
                    Audio295046.this.syncServicePlaylist(Audio295046.this.playlist);
                    Audio295046.this.refreshList();
                    Audio295046.this.updateModeIndicators();
                    if (updateService) {
                        Audio295046.this.audioService.setPlaylist(Audio295046.this.playlist);
                        Audio295046.this.audioService.startIndex = 0;
                    }
                }
                // Progress stops even when the manager returned no playlist.
                Audio295046.this.collapseRefreshAction();
            } else if (!"com.mivorio.dev710560.app776656.Audio295046.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app776656.Audio295046.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio295046.this.collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
