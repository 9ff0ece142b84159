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

import com.mivorio.dev710560.app776656.AudioService.PlaybackState;
import com.mivorio.dev710560.app776656.Playlist.AdvanceReason;
import com.mivorio.dev710560.app776656.Playlist.RepeatMode;
import com.mivorio.dev710560.app776656.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter's item-click
 * and context-menu listener. List taps, long presses and button presses therefore all end up in
 * methods of this class, and those methods share the playlist and audioService fields.
 */
public class Audio295055 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean sEnabled = true;

    // Handler for our parent activity checker.
    private static ParentChecker sParentChecker = new ParentChecker();

    /**
     * Set when cacheConnection connects, and used for downloads, cancels, deletes and progress
     * resets. When it is null, the download and delete actions start AudioCacheService with an
     * explicit intent instead, while cancel and the cache-progress reset are skipped.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Service reference taken from the binder in playbackConnection. It stays set after
     * onServiceDisconnected and is cleared in onDestroy, so callers test it for null before
     * building intents from its class and action names.
     */
    private AudioService audioService;
    /**
     * The list shown in the RecyclerView. It is built from resource arrays in onCreate or replaced
     * by the manager's loaded or expanded list. After onServiceConnected it can become the very
     * object the service plays, so index changes made here are then seen by the service too.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * decides whether onCreate loads through the manager or builds the list inline, whether onStop
     * saves the list to file, and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts playback at track 0; both
     * places reset it to false once they act on it.
     */
    private boolean scrollToStartPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int toolbarColor;
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the options menu existed.
     * onCreateOptionsMenu checks it and expands the refresh item once refreshMenuItem is
     * available, and hideRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is true for expandable playlists and is
     * saved in the instance state so a recreated menu matches.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * reset in onPause.
     */
    private boolean configRetained;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and restored in
     * onCreate, and the receiver compares it with the no_track string to decide whether to blank
     * the title.
     */
    private String statusText;
    int themeColorAttr = -1;
    /**
     * Context-menu group (the kind of system sound) waiting for a permission result; -1 means
     * nothing is pending. It is also used as the request code of the storage-permission request.
     */
    private int pendingContextGroup = -1;
    /**
     * List position of the track waiting to be set as a system sound, paired with
     * pendingContextGroup; both are reset to -1 on denial, cancel or completion.
     */
    private int pendingContextItem = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast errorToast = null;
    /**
     * Tint for the play, pause, prev and next buttons and for the texts; applyToolbarTheme
     * replaces this initial value during onCreate.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyToolbarTheme derives
     * it from accentColor.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True between onServiceConnected and onStop; onServiceDisconnected also clears it.
     * setupSeekBar and playTrackAt use it to decide whether a bind is still needed.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart and playTrackAt do not bind a second time
     * before onServiceConnected sets serviceBound. onStop clears both flags after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * Context-menu gates: with these initial values the ringtone, notification and alarm entries
     * are not added and their cases in onContextItemSelected do nothing, while share stays
     * available.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Whether onCreateOptionsMenu keeps the toolbar share action and forces it to always show, or
     * removes it.
     */
    private boolean showShareAction = true;

    /**
     * Builds the label "audio_event" by lower-casing the literal and appending a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the localized label used in the error toasts of saveAsSound.
     * Any other value throws IllegalArgumentException, so callers must pass TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType) {
        String name;

        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * Plays the track at a list position. It moves the playlist cursor, looks the track up through
     * the adapter, gives the service this playlist and sends a play intent carrying the position
     * as TRACK_INDEX. If the adapter has no item there or the service is not connected, only the
     * cursor moves.
     */
    private void playTrackAt(int position) {
        // With no playlist the cursor cannot move, but the track is still looked up through the
        // adapter, which holds its own playlist reference.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem track = null;

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (playlistAdapter != null) {
            track = playlistAdapter.getItem(position);
        }

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // The service's start index is reset to 0 and autoplay turned off; the track to play
            // travels in the TRACK_INDEX extra of the intent instead.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", position);

            startService(intent);

            // Dropping the cached title view makes the next setupSeekBar call fetch it again and
            // write the service's now-playing text into it once the track is prepared.
            trackTitleView = null;

            // When not yet bound, binding with the same intent lets onServiceConnected refresh the
            // seek bar; bindRequested keeps onStart from binding again. When bound, the seek bar
            // is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1) for a row that is being removed, are
     * ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row position as its item id and
     * the action kind as its group id, which onContextItemSelected decodes. Invalid positions get
     * an empty menu, and the track-info entry appears only when the playlist has an item at that
     * position.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone also needs a telephony radio; hasTelephony assumes one when no
            // TelephonyManager is available.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio295055_activity_title);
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
        // Class names read from the activity_000_classes string array, returned to the base
        // activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static ParentChecker whether the parent is reachable, passing this
        // activity and the literal "material".
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not consulted; the permission is checked
     * again with canWriteSettings. When it is held, the pending request continues to the
     * storage-permission step; when it is not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            // The user has either granted or declined permission
            // to set system sounds. If they've granted permission,
            // go ahead and set the sound.
            if (canWriteSettings()) {
                if (pendingContextGroup != -1 && pendingContextItem != -1) {
                    setSoundWithPermission(pendingContextGroup, pendingContextItem);
                }
            } else {
                pendingContextGroup = -1;
                pendingContextItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons by view id. Play, pause and stop send actions to the service,
     * prev and next go through the service only when it plays this playlist and otherwise just
     * move the local cursor, and the two indicators cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The service is asked to start at the list's current track, or at 0 when
                    // there is no playlist.
                    int startTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", startTrack);
                    intent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist, it moves to the previous track itself;
                // otherwise only the local cursor moves and the list is redrawn so the highlighted
                // row follows.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between exactly two modes: any mode other than SEQUENTIAL
                // switches to SEQUENTIAL, and each change shows a toast.
                ShuffleMode oldMode = getShuffleMode();

                if (oldMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                RepeatMode oldMode = getRepeatMode();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, a
                // press while in ONE_TRACK switches to ALL_TRACKS and shows the repeating-all
                // toast.
                switch (oldMode) {
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    /**
     * Decodes a long-press action: the item id is the row position and the group id picks the
     * action. Every handled group returns true even when its guard skips the work, so the press is
     * consumed. Groups 11 to 19 cover download, cache and playback actions as labelled inline, and
     * items with id -1 or unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        final int position = item.getItemId();

        if (position != -1) {
            final int groupId = item.getGroupId();

            switch (groupId) {
                // Setting a system sound takes two permission steps. First comes write-settings:
                // when it is already held, setSoundWithPermission checks storage permission next;
                // otherwise the user is asked to open the system screen, and onActivityResult
                // resumes the flow. The notification and alarm cases below follow the same path.
                case RINGTONE_GROUP:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(RINGTONE_GROUP, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_GROUP, position);
                        }
                    }
                    handled = true;
                    break;
                case NOTIFICATION_GROUP:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(NOTIFICATION_GROUP, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_GROUP, position);
                        }
                    }
                    handled = true;
                    break;
                case ALARM_GROUP:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ALARM_GROUP, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_GROUP, position);
                        }
                    }
                    handled = true;
                    break;
                // Stores the track in pendingItem and shows the progress dialog; onPrepareDialog
                // for that dialog id then starts the fetch task that reads pendingItem.
                case TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            track.source.isLive();
                            pendingItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                    handled = true;
                    break;
                case SHARE_GROUP:
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                // The share text comes from buildNowPlayingText, which formats the
                                // title, artist, album, year and shareable URL into the
                                // listening_to string.
                                String text = buildNowPlayingText(track);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColorAttr));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                    handled = true;
                    break;
                // Download and autoplay use the bound cache service when there is one; otherwise
                // AudioCacheService is started with the DOWNLOAD action, the track URL and
                // AUTOPLAY true. Live or non-downloadable tracks are skipped.
                case 11:  // Download and play item
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            String url = track.url;

                            if (audioCacheService != null) {
                                audioCacheService.startDownload(url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", url);
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                // Same as the previous case but with autoplay off, both through the bound service
                // and in the fallback intent.
                case 12:  // Download item
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            String url = track.url;

                            if (audioCacheService != null) {
                                audioCacheService.startDownload(url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", url);
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; without it there is no intent
                // fallback, and the press is only consumed.
                case 13:  // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            audioCacheService.cancelDownload(track.url);
                        }
                    }
                    handled = true;
                    break;
                // Both play choices call playTrackAt; this activity does not pick between cached
                // and streamed playback itself.
                case 14:  // Play from cache
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15:  // Play stream
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause acts only when the service plays this playlist and the pressed row is the
                // current track; for any other row the press is consumed without effect.
                case 16:  // Pause
                    if (audioService != null && playlist != null) {
                        boolean pausing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (pausing) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 17:  // Stop
                    if (audioService != null && playlist != null) {
                        boolean stopping = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (stopping) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                // Resetting the position of the current playing track seeks the player to 0 and
                // also clears the cached progress. For another track, only the cached progress is
                // cleared, and only when the cache service is bound. The list is redrawn when
                // either happened so the row shows the new progress.
                case 18:  // Reset position
                    if (audioService != null && playlist != null) {
                        boolean restart = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean needNotify = false;

                        if (restart) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(position), 0);
                            }

                            needNotify = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);

                            needNotify = true;
                        }

                        if (needNotify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached file through the bound service, or by starting
                // AudioCacheService with the DELETE action and the track URL when it is not bound.
                case 19:  // Delete downloaded item
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", track.url);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the screen in a fixed order. The control stub is inflated before the buttons are
     * looked up, and saved state is restored before the playlist source is chosen, because the
     * load's maximum age depends on whether a track-info dialog is being restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio295055_activity_title);

        ViewStub musicControlsViewStub = findViewById(R.id.music_controls);

        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout file instead of taking
            // the stub's id.
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View view = musicControlsViewStub.inflate();
            if (view == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields; updatePlayPauseButtons looks them up
        // again lazily if they are still null.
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

        final ImageButton prevButton = findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // No null check here: the content layout must contain R.id.recycler, or the following
        // calls throw.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;

        // restoringTrackInfo is true when a track-info fetch was in progress (pendingItem saved)
        // or the info dialog was open. It makes the playlist load below use a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);
            lastBadHtml = savedInstanceState.getString(TRACK_INFO_LAST_BAD_HTML_STATE);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_CURRENT_TRACK_STATE);

            restoringTrackInfo = pendingItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_TEXT_STATE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_TEXT_STATE);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_TEXT_STATE);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_TEXT_STATE);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST__TEXT_STATE);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_TEXT_STATE);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_DESC_STATE, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_STATE);

            if (statusText != null) {
                // Restores the status line text, which also sets statusText again.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_STATE);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_STATE);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_STATE);
        } else {
            restoringTrackInfo = false;
        }

        scrollToStartPending = false;

        // When the manager is not already loading, an expandable playlist is requested from the
        // saved file, and any other playlist is built inline from the resource arrays and shown at
        // once.
        if (!Audio295055_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio295055_track_types, R.array.Audio295055_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, for a normal
                // start. It is 0 when a track-info dialog is showing or being restored.
                long maxAgeMilliseconds = !showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L;

                // Start the playlist loading service.
                startPlaylistLoad(maxAgeMilliseconds);
            } else {
                // A non-expandable playlist is built synchronously from the files, titles,
                // descriptions and types arrays, takes the stored shuffle and repeat modes, and is
                // shown immediately through refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = Audio295055_PLAYLIST_NAME;
                expander = expander.withResources(this,
                        R.array.Audio295055_track_files,
                        R.array.Audio295055_track_titles,
                        R.array.Audio295055_track_descriptions,
                        R.array.Audio295055_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        } else {
            // A load is already running, for example after a rotation. Expandability is recomputed
            // only on a fresh start, because a recreated activity restored it from the bundle
            // above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio295055_track_types, R.array.Audio295055_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio295055_PlaylistManager.isExpanding(this)) {
                // If the manager is expanding, the refresh progress is requested; without a menu
                // yet, this only sets startProgressWhenReady.
                showRefreshAction();
            }
        }

        // Volume control should use MUSIC stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The starting rotation is recorded in lastRotation.
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarTheme resolve the accent from the toolbar theme rather than
        // use a given color.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the two managed dialogs. The track-info dialog inflates trackInfoView and keeps it
     * in a field so onPrepareDialog and onSaveInstanceState can reach its views. The progress
     * dialog cancels the running fetch when the user backs out.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Both the click listener passed here and the cancel listener below clear
                // showingTrackInfo, so onSaveInstanceState no longer records the dialog as open.
                android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this)
                        .a().a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        });

                builder.a(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dlg = builder.b();
                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                // create ProgressDialog, configure and attach listener 
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });

                dlg = progressDialog;
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    /**
     * Keeps or removes the share and refresh items. The refresh item is captured in
     * refreshMenuItem so showRefreshAction and hideRefreshAction can expand and collapse it, and a
     * progress request made before the menu existed is carried out now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running track-info task and drops the service reference; unbinding itself happens
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    /**
     * Handles toolbar items. The shuffle items change the mode but leave handled false, so they
     * also reach the base class, and the repeat items act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // While the service has a prepared track, the text is its now-playing line, skipped if
            // empty or equal to the no_track placeholder, plus the track URL when shareable.
            // Otherwise the text comes from the list's current item. If it is still empty, the
            // text names the app instead.
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    String defaultTitle = getString(R.string.no_track);
                    if (title != null && title.length() > 0 && !title.equals(defaultTitle)) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem track = audioService.getCurrentItem();

                    if (track != null && track.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += track.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColorAttr));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // Saving the scroll state first lets refreshList scroll back to the same row once
                // the expanded list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll position and playback cursor in the activity's preferences each time
        // the activity leaves the foreground.
        saveListState();
        configRetained = false;
    }

    /**
     * Fills a managed dialog before each showing. The info dialog gets its texts, and the progress
     * dialog starts the fetch task for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section (artist, album, year, shoutcast and description) hides its
                // heading, divider line and text together when its value is null or empty, and
                // shows all three otherwise, so no empty heading is left.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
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
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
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
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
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
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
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
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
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
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The restore scroll is posted to the view rather than done at once, so it
                        // runs after the text set above has been taken in. trackInfoScrollY is 0
                        // for a fresh dialog and the saved offset after recreation.
                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            // Picks the fetch for pendingItem. A live source fetches stream metadata from its URL,
            // an asset reads its file descriptor, and any other track goes to RemoteInfoTask. Each
            // started task is kept in pendingTask so cancelling the progress dialog can stop it.
            final AudioItem currentTrack = pendingItem;

            if (currentTrack != null) {
                if (currentTrack.source.isLive()) {
                    final String snapshotHtml = currentTrack.url;
                    // When the URL equals lastBadHtml, the network is skipped and the dialog opens
                    // at once with an empty StreamStatus.
                    if (hasNewHtml(snapshotHtml)) {
                        pendingItem = currentTrack;

                        final MetadataFetchTask.LoadListener listener = new MetadataFetchTask.LoadListener() {
                            @Override
                            public void onError(final String html, final int code) {
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String msg;

                                            if (code != MetadataFetchTask.ERROR_NO_CONNECTION) {
                                                msg = getString(R.string.track_info_task_error);
                                            } else {
                                                msg = getString(R.string.track_info_task_exception_occurred, html);
                                            }

                                            Toast.makeText(Audio295055.this, msg, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onLoaded(StreamStatus result) {
                                // Any result that is not a status marks this URI as bad, so
                                // the next request for it skips the fetch.
                                if (result != StreamStatus.empty()) {
                                    lastBadHtml = null;
                                    showTrackInfoDialog(currentTrack, result);
                                } else {
                                    // An empty result follows onError, which has told the user.
                                    lastBadHtml = snapshotHtml;

                                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                }
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        pendingTask = task;
                        // The task receives the live URL; its result or error arrives through the
                        // listener above.
                        task.execute(new String[]{snapshotHtml});
                    } else {
                        showTrackInfoDialog(currentTrack, StreamStatus.empty());
                    }
                } else {
                    pendingItem = currentTrack;

                    // The TrackInfo argument is not read: the dialog is built from the AudioItem's
                    // own fields with an empty StreamStatus.
                    final TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            showTrackInfoDialog(currentTrack, StreamStatus.empty());
                        }
                    };

                    if (currentTrack.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;

                        try {
                            String fileUri = currentTrack.url;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "music" and url "a.mp3" open "music/a.mp3", while a null or empty
                            // folder opens "a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            String qualifiedUri;

                            if (folder == null || "".equals(folder)) {
                                qualifiedUri = fileUri;
                            } else {
                                qualifiedUri = folder + "/" + fileUri;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(qualifiedUri);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                        String msg = getString(R.string.track_info_task_resource_file_not_found, currentTrack.url);
                                        Toast.makeText(Audio295055.this, msg, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{currentTrack.url});
                    }
                }
            } else {
                // No pending item: only a toast is posted.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audio295055.this, R.string.error_current_track_is_null, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is shown, so the checkmarks follow changes made through the indicator buttons. An unexpected
     * repeat mode checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int id = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            int id;

            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();

                switch (mode) {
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
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the context group passed by setSoundWithPermission. A granted storage
     * permission continues with saveAsSound for pendingContextItem, and the pending pair is
     * cleared afterwards in every case, including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_GROUP:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingContextItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_GROUP:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingContextItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_GROUP:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingContextItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingContextGroup = -1;
        pendingContextItem = -1;
    }

    /**
     * Coming back from the stopped state refreshes ads and reloads an expandable playlist:
     * EXPANDED status runs a fresh expansion, and SAVED status loads the file with a one-day
     * maximum age (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio295055_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this stop is part of a configuration change; onPause resets the flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back. pendingItem is written only when non-null, so its presence
     * after restore means a fetch was in progress. The scroll offset is taken from the live view
     * only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(TRACK_INFO_CURRENT_TRACK_STATE, pendingItem);
        }

        outState.putString(TRACK_INFO_LAST_BAD_HTML_STATE, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_DESC_STATE, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_TEXT_STATE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_TEXT_STATE, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_TEXT_STATE, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_TEXT_STATE, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST__TEXT_STATE, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_TEXT_STATE, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_STATE, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_STATE, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_STATE, playlistExpandable);
        outState.putString(STATUS_TEXT_STATE, statusText);
    }

    /**
     * Reads the player type, binds to AudioService with a START intent unless a bind is already
     * bound or requested, and registers the three receivers. Each receiver field is null only when
     * it is not registered, which prevents a second registration. setupSeekBar then disables the
     * bar until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev710560.app776656.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        if (audioServiceReceiver == null) {
            // These playback broadcasts are all handled by AudioServiceReceiver, which ignores
            // them unless the service plays this playlist.
            filter = new IntentFilter("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            // Results of SetRingtoneService after saveAsSound starts it.
            filter = new IntentFilter("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Manager results that drive loading, expansion and the refresh progress;
            // PLAYLIST_NOT_LOADED falls back to expansion.
            filter = new IntentFilter("com.mivorio.dev710560.app776656.Audio295055.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295055.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295055.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        setupSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving it. It then cancels
     * background work, unbinds, and unregisters and nulls every receiver so onStart registers them
     * again. Cached views are dropped, the blink stops and the refresh progress collapses.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // If the playlist can be expanded (and so updated) it needs to be saved,
            // unless the manager is currently saving it.
            if (!Audio295055_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        if (serviceBound) {
            // Clearing both flags lets the next onStart bind again.
            unbindService(playbackConnection);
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

        // Nulling these makes setupSeekBar and setTrackTitle look the views up again, and makes
        // progressUpdater stop reposting.
        trackTitleView = null;
        progressBar = null;
        stopBlink();
        hideRefreshAction();
    }

    /**
     * Primary -1 means no primary color, so the control bar background is left unchanged. The
     * accent is passed on, and applyToolbarTheme treats -1 as a request to resolve it from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        if (primary != -1) {
            toolbarColor = primary;

            LinearLayout ll = findViewById(R.id.music_controls);

            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reports a phone radio unless the TelephonyManager reports PHONE_TYPE_NONE. It decides
     * whether the ringtone entry is offered and whether saveAsSound refuses ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            // If no TelephonyManager can be found, assume the device is a phone.
            return true;
        }
    }

    /**
     * Formats a track for sharing. With a title, any artist, album and year follow it in
     * parentheses, joined by commas: title "Song", artist "A", album "B" gives "Song (A, B)".
     * Without a title, the URL is used. A shareable URL is appended after a space, and the result
     * goes into the listening_to string; a null item gives that string with empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title == null || title.length() <= 0) {
                String uri = item.url;

                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";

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
                } else {
                    text = title;
                }

                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * From Android M (API 23) changing system settings needs the user's explicit grant, checked
     * with Settings.System.canWrite; on older versions the method reports it as granted.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. An empty playlist
     * carrying the id, modes and class name is handed over through the manager's static setter
     * before the EXPAND intent is sent. SAVE_AFTER_EXPANDING makes the manager write the result to
     * the file, and PLAYLIST_EXPANDED later delivers it to PlaylistManagerReceiver. The refresh
     * progress shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio295055.PlaylistManager.action.EXPAND",
                null, 
                getApplicationContext(), Audio295055_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = Audio295055_PLAYLIST_NAME;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio295055_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", R.array.Audio295055_track_files);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio295055_track_titles);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio295055_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio295055_track_types);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", Audio295055_PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and only has its
     * playlist swapped later. The scroll position saved by saveListState is restored. A pending
     * start plays track 0 when the service is stopped, or when it is paused on a different list.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio295055);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (scrollToStartPending && playlist != null && audioService != null) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }

                scrollToStartPending = false;
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to write
     * the list to the playlist file. The setter call must come before the SAVE intent is handled.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio295055.PlaylistManager.action.SAVE",
                null, 
                this, 
                Audio295055_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", Audio295055_PLAYLIST_FILE_NAME);
        Audio295055_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when none is), the player state name and the current
     * index in the activity's own preferences. commit writes synchronously, so the values are in
     * place before refreshList reads them back.
     */
    private void saveListState() {
        RecyclerView.LayoutManager layoutMgr = layoutManager;

        if (layoutMgr != null) {
            int completeVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completeVisiblePosition == RecyclerView.NO_POSITION) {
                completeVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, completeVisiblePosition);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Second permission step: storage access. If it is missing, the user sees a rationale dialog
     * or a direct request, using the group as the request code, and onRequestPermissionsResult
     * finishes the job. If it is held, the sound is saved at once and the pending pair cleared.
     */
    private void setSoundWithPermission(int type, int position) {
        String permission = null;

        pendingContextGroup = type;
        pendingContextItem = position;

        permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this,
                permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingContextGroup still equals type here, so the
                                        // result comes back under the same group code that
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Audio295055.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingContextGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingContextGroup = -1;
                                        pendingContextItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingContextGroup = -1;
                                pendingContextItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        type);
            }
        } else {
            switch (type) {
                case RINGTONE_GROUP:
                    saveAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_GROUP:
                    saveAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_GROUP:
                    saveAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingContextGroup = -1;
            pendingContextItem = -1;
        }
    }

    /**
     * Checks that external storage is mounted, a playlist exists and the position is valid. Live
     * streams are refused, and so are ringtones on devices without telephony. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the sound type, and reports
     * back through the broadcasts SetRingtoneReceiver listens for.
     */
    private void saveAsSound(int position, int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state shows the
        // no-storage toast with the sound type's label.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Remembers the request, then asks the user to open the system screen that grants this app
     * permission to modify system settings. The answer comes back through onActivityResult with
     * WRITE_SETTINGS_REQUEST. Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingContextGroup = type;
        pendingContextItem = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app776656"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingContextGroup = -1;
                                pendingContextItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingContextGroup = -1;
                        pendingContextItem = -1;
                    }
                });
    }

    /**
     * Refreshes the seek bar and time texts from the service. The bar is enabled only while the
     * service holds this playlist. When a track is prepared, the maximum becomes its duration, a
     * position or duration of -1 shows 0:00, and progressUpdater is scheduled one second later if
     * it is playing. User drags seek only on this playlist.
     */
    private void setupSeekBar() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                progressBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        // The title is filled only when the cached view is null, as it is after
                        // playTrackAt or onStop.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                // Only user-initiated changes seek, so progress set by progressUpdater or the
                // receiver does not cause a seek loop; the time text follows the drag either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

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

                // Runs only when the service holds this playlist; otherwise the bar is simply
                // disabled and the buttons are left as they are.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Stores the text in statusText even when the view cannot be found, so the title survives
     * recreation through onSaveInstanceState.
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
     * Exactly one of play and pause is visible when both buttons exist. Pause is shown only when
     * the caller reports playing and the service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isPlayingThisPlaylist();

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
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * startProgressWhenReady, and onCreateOptionsMenu performs the expansion later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the menu exists and clears any request still waiting for the
     * menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }

        startProgressWhenReady = false;
    }

    /**
     * True when the service's playlist isSameAs this screen's playlist, whatever the playback
     * state; a paused or stopped service still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shows a yes/no dialog. The callers' click listeners switch on which, and anything but
     * BUTTON_POSITIVE clears the pending request like a cancel does.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this)
                .b(msg)
                .a(listener)
                .b(listener)
                .a(cancelListener)
                .b()
                .show();
    }

    /**
     * Picks the control colors. An override of -1 takes the toolbar theme's primary color; if the
     * theme attribute does not resolve, the previous accentColor is kept. inactiveColor is the
     * theme's secondary color derived from the accent, or the accent itself without a theme.
     * Transport buttons and texts get the accent, and the mode indicators get the inactive color.
     */
    private void applyToolbarTheme(int accentOverride) {
        if (accentOverride == -1) {
            int theme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

            if (theme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            accentColor = accentOverride;
        }


        inactiveColor = accentColor;

        int theme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context primary = ThemeUtils.getThemedContext(this, theme);
            inactiveColor = ThemeUtils.getSecondaryColor(primary, accentColor);
        }

        ImageView iv = findViewById(R.id.play);

        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);

        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        iv = (ImageView) findViewById(R.id.prev);

        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);

        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, updates the indicator,
     * stores the mode name in the shared preferences and shows the toast. Shuffling reorders the
     * local list and redraws it. The service's list is reshuffled only when no local list exists
     * or its order differs from the local one.
     */
    private void setShuffleMode(ShuffleMode value, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = value;

            if (value == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist playingPlaylist = null;

        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        }

        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = value;

            if (value == ShuffleMode.SHUFFLE) {
                if (playlist == null || !playingPlaylist.hasSameOrder(playlist)) {
                    playingPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(value);
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, value.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, stores the
     * mode name for getRepeatMode and shows the optional toast.
     */
    private void setRepeatMode(RepeatMode value, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }

        if (playlist != null) {
            playlist.repeatMode = value;
        }

        updateRepeatIndicator(value);
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, value.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL. valueOf throws
     * IllegalArgumentException for a name that matches no constant. The fallback chain below runs
     * only when the preferences object is null, since valueOf never returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            String val = prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(val);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same pattern as getShuffleMode, defaulting to OFF; a stored name must match a RepeatMode
     * constant, or valueOf throws.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            String val = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(val);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * ALL_TRACKS and ONE_TRACK are tinted with the accent color and OFF with the inactive color.
     * ONE_TRACK swaps to the repeat-one icon, and the other modes restore the plain repeat icon.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to the accent, and SEQUENTIAL restores the shuffle icon with
     * the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast object, so quick mode changes replace the visible text instead of queueing
     * several toasts; null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (errorToast == null) {
                errorToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (errorToast != null) {
                errorToast.setText(msg);
                errorToast.show();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age. The
     * manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev710560.app776656.Audio295055.PlaylistManager.action.LOAD",
                null, 
                this, 
                Audio295055_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", Audio295055_PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Besides stopping the blink, this forces the current-time text visible, because the blink may
     * stop during an invisible phase.
     */
    private void stopBlink() {
        if (blinkTask != null) {
            blinkTask.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * On connect, the service is taken from the binder's reference and the seek bar is refreshed;
     * a paused service starts the blink. If the service already plays a non-empty list that
     * isSameAs the local one, the activity adopts the service's object so both share cursor and
     * state. An empty or missing list in the service is replaced by the local one, and any other
     * list is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            setupSeekBar();

            if (audioService.getState() == PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();

                if (playingPlaylist != null && playingPlaylist.size() != 0) {
                    if (playlist.isSameAs(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playingPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending start at track 0 runs here when the service connects after the
                // playlist was shown.
                if (scrollToStartPending) {
                    playTrackAt(0);
                    scrollToStartPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is asked to load the cache file Audio295055_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestLoad(Audio295055_CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Besides the bound flag, progressTracker is cleared.
            progressTracker = null;
        }
    };


    /**
     * Updates the controls from playback broadcasts, but only while the service holds this
     * playlist. STATE_CHANGED needs a STATE extra naming a PlaybackState, since valueOf throws for
     * null or unknown names.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateName = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                    PlaybackState state = PlaybackState.valueOf(playbackStateName);

                    switch (state) {
                        // Stopped: the bar and time are reset, play is shown, the blink stops, and
                        // the title is blanked unless it already shows the no_track placeholder.
                        case Stopped:
                            if (progressBar == null) {
                                progressBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlink();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing: the title shows the service's now-playing text and pause is
                        // shown right away, before playback starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlink();

                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        // Playing: setupSeekBar takes the new duration and schedules
                        // progressUpdater.
                        case Playing:
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        // Paused: the current time blinks until playback resumes or stops.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the list so row states follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar != null) {
                        // The position extra defaults to 0; it moves the bar only when the bar
                        // view is cached.
                        int position = intent.getIntExtra("com.mivorio.dev710560.app776656.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no_track placeholder. A non-empty text that
                    // arrives while the service is stopped is blanked when the title currently
                    // shows something other than the placeholder. For example, after playback
                    // stopped with "Song" shown, a new text clears the title instead of showing
                    // it.
                    String msg = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.NOW_PLAYING_TEXT");
                    if (msg == null || msg.length() == 0) {
                        msg = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                            String defaultMsg = getString(R.string.no_track);
                            if (statusText != null && !statusText.equals(defaultMsg)) {
                                msg = "";
                            }
                        }
                    }

                    setTrackTitle(msg);
                } else if ("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED".equals(action)) {
                    // No-op
                } else if ("com.mivorio.dev710560.app776656.broadcast.ERROR".equals(action)) {
                    // Service errors replace the title; a missing message leaves it unchanged.
                    String msg = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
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
     * Applies the manager's results. Loaded and expanded lists replace the local playlist, take
     * the stored modes, are passed to the service through restorePlaylist and are redrawn. An
     * error during expansion collapses the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app776656.Audio295055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: it records whether the service had no list
                // or was following the old local list, and only then is the service pointed at the
                // new one.
                boolean sync = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list travels through the manager's static getter, not through the
                // intent.
                Playlist loadPlaylist = Audio295055_PlaylistManager.getPlaylist();

                if (loadPlaylist != null) {
                    playlist = loadPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the audio service with the loaded playlist.
                    restorePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    savePlaylistToFile();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The seek bar is refreshed, because restorePlaylist may have made the service
                    // hold this playlist.
                    setupSeekBar();

                    // Kick on the animation if it was paused.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev710560.app776656.Audio295055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist manager didn't have a valid saved playlist,
                // so issue the expand command.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app776656.Audio295055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded list, without the extra save, since expandPlaylist
                // asked the manager to save after expanding; the refresh progress is collapsed in
                // any case.
                boolean sync = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadPlaylist = Audio295055_PlaylistManager.getPlaylist();

                if (loadPlaylist != null) {
                    playlist = loadPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the audio service with the expanded playlist.
                    restorePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev710560.app776656.Audio295055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No-op
            } else if ("com.mivorio.dev710560.app776656.Audio295055.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes the UI, by collapsing the refresh progress.
                String statusString = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Hands the service the new list while keeping playback on the same track. When the
         * service's list is another object than the new list but isSameAs it, the current
         * track's index is found in the new list, first by item and then by URI. The service's
         * playback state is copied in. A playing list that is not the same as the new list is left
         * untouched and the service is not given the new list.
         */
        private void restorePlaylist(Playlist newPlaylist) {
            if (audioService != null && newPlaylist != null) {
                Playlist playingPlaylist = audioService.getPlaylist();

                // With no playlist in the service, the new list is still handed over below, with
                // no cursor or state changes.
                if (playingPlaylist != null) {
                    Playlist.reset();

                    if (playingPlaylist != newPlaylist) {
                        if (!playingPlaylist.isSameAs(newPlaylist)) {
                            return;
                        }

                        int playingIndex = playingPlaylist.getCurrentIndex();

                        if (playingIndex == -1 || !AudioItem.isSameTrack(playingPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                            AudioItem playingItem = audioService.getCurrentItem();
                            if (playingItem != null) {
                                playingIndex = newPlaylist.indexOf(playingItem);

                                if (playingIndex == -1) {
                                    // Fall back to matching by URI.
                                    playingIndex = newPlaylist.indexOfUri(playingItem.url);
                                }
                            } else {
                                playingIndex = -1;
                            }
                        }

                        if (newPlaylist.isValidIndex(playingIndex)) {
                            newPlaylist.setCurrentIndex(playingIndex);
                        }
                    }

                    // Copies the player's state into the new list so the adapter can draw the
                    // current row as playing, paused or stopped.
                    newPlaylist.playerState = audioService.getState();
                }

                audioService.setPlaylist(newPlaylist);
                audioService.startIndex = 0;
            }
        }
    }

    /**
     * Reconciles the cache records with the playlist in the background. For each cached track it
     * clears the cached flag when its file is gone and starts queued downloads when auto-download
     * is on. It resets stale PLAYING or STREAMING states to STOPPED and copies the player's state
     * onto the current track. The activity field must be set before execute, and onPostExecute
     * redraws the list when anything changed.
     */
    final class MetadataLoadTask extends AsyncTask {
        Audio295055 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean modified;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // When storage is not available, fileExists stays false, so every entry marked
                // cached is marked not cached.
                boolean removeStaleFiles = CacheSettings.isStorageAvailable();
                boolean queueOnStart = CacheSettings.isAutoDownloadEnabled();
                boolean playlistIsPlaying;
                AudioItem currentItem;
                AudioCacheService cache = activity.audioCacheService;

                modified = false;

                if (activity.audioService != null) {
                    playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    if (playlistIsPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();

                    // Checks isCancelled on each pass so onStop's cancel ends the loop between
                    // tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;
                            // Identifies the track currently playing in the service; without this
                            // playlist playing, the comparison is made against AudioItem.empty().
                            boolean currentOrNextTrack = item.isSameAs(currentItem);

                            if (cache.hasItem(url)) {
                                CacheItem cacheItem = cache.getItem(url);

                                if (cacheItem.cached) {
                                    boolean fileExists = false;

                                    if (removeStaleFiles) {
                                        if (cache != null && url != null && url.length() > 0) {
                                            String fileName = cache.getPath(url);
                                            File file = new File(fileName);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }

                                    if (!fileExists) {
                                        cache.setCached(url, false);
                                        modified = true;
                                    }
                                }

                                CacheItem.CacheState currentState = cacheItem.state;

                                // A queued entry starts downloading when auto-download is enabled
                                // and the track is downloadable and not live; queued entries are
                                // otherwise left as they are.
                                if (queueOnStart && currentState == CacheItem.CacheState.QUEUED) {
                                    boolean canWrite = item.isDownloadable() && !item.source.isLive();

                                    if (canWrite) {
                                        cache.startDownload(item.url, false, false);
                                    }
                                } else {
                                    if (currentState == CacheItem.CacheState.PLAYING ||
                                            currentState == CacheItem.CacheState.STREAMING) {
                                        // A PLAY or STREAM state left on a track that isn't playing is changed to STOP.
                                        if (!playlistIsPlaying || !currentOrNextTrack) {
                                            cache.setState(url, CacheItem.CacheState.STOPPED);
                                            modified = true;
                                        }
                                    }
                                }
                            }

                            // If the playlist is playing and this is the track that should be playing,
                            // re-set the state from the player.
                            if (playlistIsPlaying && currentOrNextTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache.setState(url, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        cache.setState(url, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cache.setState(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the stale-file check runs; play states are left as
                    // they are.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;

                            if (cache.hasItem(url)) {
                                CacheItem cacheItem = cache.getItem(url);

                                if (cacheItem.cached) {
                                    boolean fileExists = false;

                                    if (removeStaleFiles) {
                                        if (cache != null && url != null && url.length() > 0) {
                                            String fileName = cache.getPath(url);
                                            File file = new File(fileName);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }

                                    if (!fileExists) {
                                        cache.setCached(url, false);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                modified = false;
            }

            return Boolean.valueOf(modified);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and changed at least one
            // entry.
            if (!isCancelled() && modified && activity.recyclerView != null) {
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

    /**
     * Clears the pending fetch, then on the main thread removes the progress dialog and fills the
     * info fields: the title, the shoutcast block from a non-empty StreamStatus, and the item's
     * description. Artist, album and year are blank. It resets the scroll and shows the info
     * dialog, whose onPrepareDialog copies these fields into the views.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamStatus info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                    if (info != null && info != StreamStatus.empty()) {
                        final String newline = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // The stream's current song goes under the item title after a blank
                            // line: "Radio" and "Tune" give "Radio", two line separators, then
                            // "Tune".
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String status;

                        // Any non-zero status counts as online; 0 is offline.
                        if (info.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }

                        // Builds a five-line block: status, current and unique listeners, peak,
                        // maximum and bitrate, each from a formatted string resource.
                        trackInfoShoutcast = status + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * lastBadHtml holds the URI whose metadata fetch returned something other than StreamStatus.
     * Asking again for that same URI skips the network and shows empty info, while any other
     * non-null URI is fetched.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Request code of the system write-settings screen, matched in onActivityResult.
     */
    private final static int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Context-menu group ids. The first three also serve as request codes for the storage
     * permission, so onRequestPermissionsResult can switch on them; other codes go to the base
     * class.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;

    /**
     * Ids for showDialog and removeDialog; the track-info dialog is cached once created, while the
     * progress dialog is removed after each fetch.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created while the activity is constructed, on the main thread, so runnables posted from task
     * callbacks touch the views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track whose info is being fetched. It is saved in onSaveInstanceState so a fetch can be
     * restarted after recreation, and cleared when the dialog opens or the fetch fails.
     */
    AudioItem pendingItem;
    /**
     * Declared volatile so writes from the fetch listener are visible to any thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * Running track-info task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    boolean showingTrackInfo;

    private static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
    private static final String TRACK_INFO_LAST_BAD_HTML_STATE = "LastBad7Html";
    private static final String TRACK_INFO_CURRENT_TRACK_STATE = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_READY_STATE = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_STATE = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_STATE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_STATE = "StatusText";

    private static final String TRACK_INFO_TITLE_TEXT_STATE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_TEXT_STATE = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_TEXT_STATE = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_TEXT_STATE = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST__TEXT_STATE = "TrackInfoShoutcast"; //sic
    private static final String TRACK_INFO_DESCRIPTION_TEXT_STATE = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_DESC_STATE = "TrackInfoScrollY";

    /**
     * Keys in the activity's own preferences, written by saveListState; refreshList reads back the
     * list index.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Mode keys in the named shared preferences; they hold enum constant names, so renaming a
     * ShuffleMode or RepeatMode constant makes valueOf throw on values stored earlier.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String SHARED_PREFS = "com.mivorio.dev710560.app776656.AudioActivity";

    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Playlist id given to every expander, which isSameAs comparisons are expected to match on.
     */
    private static final String Audio295055_PLAYLIST_NAME = "Audio295055/playlist_776656_710560_295055";
    /**
     * File names the manager and the cache service read and write for this screen's playlist and
     * cache.
     */
    private static final String Audio295055_PLAYLIST_FILE_NAME = "Audio295055_playlist.json";
    private static final String Audio295055_CACHE_FILE_NAME = "Audio295055_cache.dat";
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar progressBar;
    private CacheHandle progressTracker;
    private boolean blinkVisible = false;
    /**
     * Each time BlinkController runs it, the runnable alternates the current-time text between
     * visible and invisible, so the paused position flashes. It does nothing while the view is not
     * cached.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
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

    private MetadataLoadTask metadataTask;

    private int lastRotation = -1;

    /**
     * Moves the bar to the service's position and reposts itself every 1000 ms while the service
     * plays. The chain ends when playback stops, the service reference is null or onStop drops
     * progressBar. A position of -1 is passed to the bar as is and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
