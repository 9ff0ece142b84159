/*
 * Runs a screen that lists audio tracks and plays them through a bound AudioService. From this
 * screen the user can shuffle, repeat, share, view track details and set a track as ringtone,
 * notification or alarm sound. onStart binds the service and registers receivers for playback,
 * playlist-manager and ringtone broadcasts; onStop saves, unbinds and unregisters, so each visible
 * period pairs one bind with one unbind. The list is built from resource arrays directly or, when
 * expandable, comes from a playlist manager service that loads, expands and saves it and answers
 * by broadcast. Shuffle and repeat modes persist in shared preferences, and the service drives the
 * seek bar and buttons only while its list matches this one.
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
 * Acts as the click listener for the transport buttons and indicators, and as the adapter's
 * item-click and context-menu listener; refreshList passes this activity for both adapter roles
 * when it creates the PlaylistAdapter.
 */
public class Audio295061 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackContextMenuListener
{

    private static boolean firstRunDone = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it about this activity with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();

    /**
     * Name of the shared-preferences file holding the PLAYLIST_MODE and REPEAT_MODE strings. The
     * list scroll position, player state and current track go to the activity's own preferences
     * through getPreferences instead, so the two kinds of state live in different stores.
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app776656.AudioActivity";

    /**
     * Package-visible; its only use in this class is as the second argument to AppInfo.getAppName
     * when a share text falls back to the app name.
     */
    int listColorIndex = -1;
    private int pendingRequestCode = -1;    // Used to store a request until permission is granted.
    /**
     * Track index paired with pendingRequestCode; -1 in both means no request is waiting. The code
     * is 1, 2 or 3 for ringtone, notification or alarm, and every decline, cancel or completed
     * result resets both to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in each onStart from PodcastPreferences, so this initial value only holds until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Tint for play, pause, prev and next and for the title and time texts. The starting value
     * holds until applyThemeColors replaces it with a supplied accent color or the toolbar
     * overlay's primary color.
     */
    private int primaryIconTint = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyThemeColors sets it to
     * the primary tint, or to the overlay's secondary color when an overlay theme exists.
     */
    private int secondaryIconTint = -536870913;

    /**
     * Set just before bindService so a second onStart or playTrackAt does not bind again while a
     * bind is still pending; onStop clears it together with serviceBound after unbinding.
     */
    private boolean serviceStartRequested = false;
    private boolean serviceBound = false;
    /**
     * Connection for the playback service. On connect it stores the service, refreshes the
     * controls, reconciles which list the service and the activity hold, fires a pending automatic
     * start and redraws the mode indicators from preferences.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service object, which is read and cast back to
            // AudioService so the activity can call its methods directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first so the seek bar, times and buttons reflect the service
            // before the list handover below changes anything.
            refreshPlaybackControls();

            // Stop blinking while playback is paused.
            if(audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if(blinker != null)
                    blinker.stop();
            }

            // Pass the displayed list of tracks to the service.
            if(playlist != null && audioService != null)
            {
                // Check to see what list is playing.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty list in the service means playback may already be set up, so that
                // list is only adopted when equal; this activity's list is pushed into the service
                // only when the service has none or an empty one.
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Only take over the service's list when it is the same list.
                    if(playlist.isSameAs(servicePlaylist))
                    {
                        // Adopting the service's own instance means later shuffles and index
                        // changes made here apply to the very list the service plays, and the
                        // adapter is pointed at it too.
                        playlist = servicePlaylist;
                        // As at every handover of a list to or from the service, startIndex goes
                        // to 0 and auto-play is turned off; playback from this screen is started
                        // by explicit play intents such as in playTrackAt and onClick.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Plays the first track once when an automatic start was requested before the
                // service was connected, then clears the request so reconnections do not restart
                // it.
                if(pendingAutoPlay)
                {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators follow the saved preferences, because loadShuffleMode and
            // loadRepeatMode read preferences before falling back to the list or the service.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean cacheServiceBound;
    /**
     * Connection for the cache service; on connect it stores the service and asks it to load the
     * data file named for this screen, and on disconnect it clears the bound flag and
     * cacheServiceHelper.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.requestLoad("Audio295061_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheServiceHelper = null;
        }
    };

    /**
     * Each run flips the current-time label: it applies the current blinkVisible value and then
     * inverts it, so successive runs alternate between visible and invisible. Since the label
     * stays in the state the last run left, the service receiver sets it VISIBLE right after
     * starting the blinker, and stopping on pause leaves whatever state the label had.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                if(blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Ringtone, notification and alarm entries start disabled. onCreateTrackContextMenu adds an
     * entry only when its flag is true, and onContextItemSelected checks the same flag again
     * before acting on the choice.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item instead of showing it as an
     * always-visible action.
     */
    private boolean shareMenuVisible = true;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheCheckTask cacheCheckTask;
    private AudioCacheService audioCacheService;
    private CacheHandle cacheServiceHelper;

    private AudioService audioService;

    private String statusText; // Restore playing track title on device rotation.
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Copies the service's position into the seek bar and current-time label, then reposts itself
     * through the seek bar's queue every 1000 ms for as long as the service reports playing. Once
     * playback stops it is not reposted, and refreshPlaybackControls or a Playing broadcast starts
     * the cycle again. A position of -1 shows "0:00" in the label.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    if(seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        // Update again after 1 second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int displayRotation = -1;

    /**
     * The trackInfo fields hold the contents of the track info dialog (id 2). showTrackInfo fills
     * them, onPrepareDialog puts them on screen, and onSaveInstanceState and onCreate carry them
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be showing; the dialog's button and cancel listeners
     * clear it, and onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Track whose details are being looked up while the progress dialog (id 3) shows. It is saved
     * as a parcelable, so after recreation the restored progress dialog's onPrepareDialog starts
     * the lookup again.
     */
    AudioItem pendingTrack;
    /**
     * The running info or metadata task, kept so that cancelling the progress dialog or destroying
     * the activity can cancel it; showTrackInfo clears it once results arrive.
     */
    TrackInfoTask currentTrackTask;
    /**
     * Declared volatile so a write made on one thread is seen by others. hasNewBadHtml treats a
     * URL equal to it as not new, and it is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Request to start the first track once both the list and the service are ready; refreshList
     * and onServiceConnected each check it and clear it after use.
     */
    private boolean pendingAutoPlay;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the resource track list can be expanded by the playlist manager. It decides
     * whether onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * showRefreshSpinner records a spinner request made before the refresh menu item exists;
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private boolean showRefreshSpinner;
    private boolean needRefreshAction;
    /**
     * The list shown in the recycler view. It may be replaced wholesale by the service's instance
     * in onServiceConnected or by the manager's list in PlaylistManagerReceiver.
     */
    private Playlist playlist;

    /**
     * Builds the share text for a track: the title, then artist, album and year in parentheses
     * joined by commas, then the URL when the track has a shareable URI. Without a title the URL
     * alone is used. Example: title "Song", artist "A", no album, year "1999" and a shareable URL
     * u give "Song (A, 1999) u", which is then formatted into the listening_to string.
     */
    private String trackLabel(AudioItem track)
    {
        String trackInfo = "";
        if(track != null)
        {
            String title = track.title;
            if(title != null && title.length() > 0)
            {
                trackInfo = title;

                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only the parts that are present are joined, so no empty entries or stray commas
                // appear; album and year alone give " (Album, 1999)", and year alone gives "
                // (1999)".
                if(hasArtist || hasAlbum || hasYear)
                {
                    trackInfo += " (";
                    if(hasArtist)
                    {
                        trackInfo += artist;
                        if(hasAlbum)
                        {
                            trackInfo += ", " + album;
                        }
                        if(hasYear)
                        {
                            trackInfo += ", " + year;
                        }
                    }
                    else if(hasAlbum)
                    {
                        trackInfo += album;
                        if(hasYear)
                        {
                            trackInfo += ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }

                // The shareable-URI check only applies in the titled branch; an untitled track
                // uses its URL from the else branch below whether or not it is shareable.
                if(track.hasShareableUri())
                {
                    if(trackInfo.length() > 0)
                    {
                        trackInfo += " ";
                    }
                    trackInfo += track.url;
                }
            }
            else
            {
                String path = track.url;
                if(path != null && path.length() > 0)
                {
                    trackInfo = track.url;
                }
            }
        }

        // A null track or one with neither title nor URL still yields the listening_to resource
        // string, formatted with an empty argument.
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Continues a ringtone, notification or alarm request once external storage write permission
     * is known. The type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request
     * code, so onRequestPermissionsResult can map the answer back to a sound type. When permission
     * is missing it only asks and returns; when granted it calls setAsRingtone at once and clears
     * the pending values.
     */
    private void requestSaveTrack(int type, int index)
    {
        // Stored first so the request survives the asynchronous rationale dialog and permission
        // prompt, whose handlers read these fields later.
        pendingRequestCode = type;
        pendingTrackIndex = index;

        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation; the permission is requested again from the onClick method.
                String message = getString(R.string.file_save_permission_request);
                // The positive button asks again with the stored code; declining or cancelling the
                // rationale clears the pending request so a later result cannot act on stale
                // values.
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the write permission.
                                    ActivityCompat.requestPermissions(Audio295061.this,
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
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

                // Permission is requested.  Wait for onRequestPermissionsResult().
            }
        }
        else
        {
            // Permission is granted.
            switch(type)
            {
            // These type codes match the context menu group ids and the permission request codes
            // used in onRequestPermissionsResult.
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            // Cleared here only on the immediate path; on the asynchronous paths
            // onRequestPermissionsResult or the dialog listeners clear them.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON list, passing the maximum
     * accepted age. PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED shows the list and
     * PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent actionIntent = new Intent("com.mivorio.dev710560.app776656.Audio295061.PlaylistManager.action.LOAD",
                null, Audio295061.this, Audio295061_PlaylistManager.class);
        actionIntent.putExtra(
                "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME",
                "Audio295061_playlist.json");
        actionIntent.putExtra(
                "com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);

        // The file name matches the one used by savePlaylist and expandPlaylist, so load, save and
        // expand all operate on the same stored list.
        startService(actionIntent);
    }

    /**
     * Fills the track info fields and swaps the progress dialog (id 3) for the info dialog (id 2).
     * It clears currentTrackTask and pendingTrack at once and does the UI work in a runnable
     * posted to uiHandler, so callers on any thread end up on the UI thread. Without metadata only
     * the track title is shown and the stream section is blank; with metadata the song title is
     * appended and a status block is built.
     */
    void showTrackInfo(AudioItem track, StreamStatus metadata)
    {
        // Display track info in dialog.
        currentTrackTask = null;
        pendingTrack = null;
        if(uiHandler != null)
        {
            final AudioItem shownTrack = track;
            final StreamStatus shownMetadata = metadata;
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Removing the progress dialog instead of dismissing it discards it, so the
                    // next lookup creates it fresh through onCreateDialog.
                    removeDialog(3);

                    boolean hasFullMetadata = true;
                    // StreamStatus.empty() is compared by reference, so only that shared instance or
                    // null counts as "no metadata".
                    if(shownMetadata == null || shownMetadata == StreamStatus.empty())
                    {
                        trackInfoTitle = shownTrack.title;
                        trackInfoShoutcast = "";
                        hasFullMetadata = false;
                    }

                    {
                        String newLine = System.getProperty("line.separator");

                        if(hasFullMetadata)
                        {
                            // Example: track title "Radio X" and song title "Tune" give "Radio X",
                            // two line separators, then "Tune"; an empty song title leaves just
                            // "Radio X".
                            if(shownMetadata.getSongTitle().length() > 0)
                                trackInfoTitle = shownTrack.title + newLine + newLine + shownMetadata.getSongTitle();
                            else
                                trackInfoTitle = shownTrack.title;

                            // Builds five lines separated by the platform line separator: online
                            // or offline depending on whether status is non-zero, then current and
                            // unique listeners, peak listeners, maximum listeners and bitrate.
                            trackInfoShoutcast = ((shownMetadata.status != 0)?
                                    getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline))
                                    + newLine + getString(R.string.metadata_current_listeners,
                                            shownMetadata.currentListeners, shownMetadata.uniqueListeners)
                                    + newLine + getString(R.string.metadata_peak_listeners,
                                            shownMetadata.peakListeners)
                                    + newLine + getString(R.string.metadata_max_listeners,
                                            shownMetadata.maxListeners)
                                    + newLine + getString(R.string.metadata_bitrate,
                                            shownMetadata.bitrate);
                        }
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // three sections in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = shownTrack.description;
                    // New content starts scrolled to the top; a non-zero offset is only used when
                    // the dialog is restored after recreation with the value saved in
                    // onSaveInstanceState.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the view only while it is set.
                    showDialog(2);

                    hasNewBadHtml(shownTrack.url);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this activity's list and to the service's list, updates the
     * indicator, saves the mode and shows the optional toast. Switching to SEQUENTIAL only changes
     * the mode field on each list; neither list is reordered here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if(playlistAdapter != null)
                    playlistAdapter.notifyDataSetChanged();
            }
        }

        Playlist servicePlaylist = null;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled only when its order differs from the freshly shuffled
            // local list. When both are the same object, as after onServiceConnected adopts the
            // service's list, hasSameOrder holds and a second shuffle is avoided.
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean sameTracks = false;
                if(playlist != null)
                    sameTracks = (servicePlaylist.hasSameOrder(playlist));
                if(!sameTracks)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Save the playlist mode.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Colors the shuffle icon with the primary tint while shuffling and the secondary tint
     * otherwise. The SHUFFLE case keeps whatever drawable the button already shows and only
     * changes its tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton image = findViewById(R.id.indicator_shuffle);
        if(image != null)
        {
            switch(mode)
            {
            case SEQUENTIAL:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                image.setColorFilter(secondaryIconTint, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                image.setColorFilter(primaryIconTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                image.setColorFilter(secondaryIconTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the local list, updates the indicator and
     * persists the mode name under REPEAT_MODE. A null or empty message, as the menu handlers
     * pass, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // Save the repeat mode.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat icon in the secondary tint; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView image = findViewById(R.id.indicator_repeat);
        if(image != null)
        {
            switch(mode)
            {
            case OFF:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(secondaryIconTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                image.setColorFilter(primaryIconTint, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                image.setColorFilter(primaryIconTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(secondaryIconTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Shows a confirmation with the given message. Both callers pass one click listener that
     * switches on the button, resetting the pending request for anything but the positive button,
     * and a cancel listener that resets it too.
     */
    private void showConfirmDialog(
            String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.c.a(this)
                .b(message)
                .a(listener)
                .b(listener)
                .a(cancelListener)
                .b()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and this
     * activity's list is the one in the service, so playback of another screen's list leaves the
     * play button showing here. Both buttons are looked up lazily and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if(playButton == null)
            playButton = findViewById(R.id.play);
        if(playButton != null)
        {
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is connected, the URL is non-empty and a file exists at the
     * path the cache service gives for that URL.
     */
    private boolean isCached(String url)
    {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Returns true for a non-null URL that differs from lastBadHtml; a null URL is never new.
     * onPrepareDialog uses it to choose between fetching a live stream's metadata and showing the
     * info dialog with empty metadata.
     */
    private boolean hasNewBadHtml(String url)
    {
        boolean isNewBadHtml = false;
        if(url != null && !url.equals(lastBadHtml))
            isNewBadHtml = true;
        return isNewBadHtml;
    }

    /**
     * Used when the system write-settings permission is missing. After confirmation it opens the
     * system screen for this package with request code 50; onActivityResult then checks
     * canWriteSettings and, if the pending values are still set, resumes through requestSaveTrack.
     */
    private void requestSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Show message about allow settings change/write.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev710560.app776656"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded or expanded list to the service without breaking playback. If the
     * service holds a different list with different content, it returns without touching the
     * service. For an equivalent but separate list, the service's current track is located in the
     * new list and made current there, and the service's player state is copied onto the new list
     * before it is installed.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.reset();
                if(servicePlaylist != newPlaylist)
                {
                    if(!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Keep the service's current track selected in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only while it still points at the item the
                    // service reports as current; otherwise the item is searched in the new list,
                    // first with indexOf and then by URL. Example: service index 4 holds current
                    // track T, so 4 is reused; if 4 holds another track and T sits at 2 in the new
                    // list, the index becomes 2.
                    if(index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(current.url);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index unchanged.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's state is copied even when the same object was passed in, so the
                // list records what the player is doing.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no list yet, which installs the new list directly;
            // a null service or null list skips everything.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses a single Toast, so a quick series of messages replaces the text in place instead of
     * queuing separate toasts. Null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no color was supplied, in which case the primary tint comes from the toolbar theme
     * overlay if one is set and otherwise keeps its current value. The secondary tint starts equal
     * to the primary and becomes the overlay's secondary color when an overlay exists. The tints
     * are then applied to the buttons, texts and indicators through local lookups that leave the
     * cached view fields untouched.
     */
    private void applyThemeColors(int toolbarColor)
    {
        // Use the given color, or the one from the toolbar theme overlay when none is given.
        if(toolbarColor == -1)
        {
            // Check for a theme style overlay.
            int overlayThemeId = ThemeUtils.resolveThemeResource(
                this, R.attr.toolbar_theme);
            if(overlayThemeId != 0)
            {
                primaryIconTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, overlayThemeId));
            }
        }
        else
        {
            primaryIconTint = toolbarColor;
        }

        secondaryIconTint = primaryIconTint;
        // Check for a theme style overlay.
        int overlayThemeId = ThemeUtils.resolveThemeResource(
                this, R.attr.toolbar_theme);
        if(overlayThemeId != 0)
        {
            // Get secondary icon tint from toolbar theme overlay.
            secondaryIconTint = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, overlayThemeId), primaryIconTint);
        }

        // Set the primary and secondary colours, anyway.
        ImageView playButton = findViewById(R.id.play);
        if(playButton != null)
            playButton.setColorFilter(primaryIconTint, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setColorFilter(primaryIconTint, PorterDuff.Mode.SRC_IN);

        TextView titleView = findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setTextColor(primaryIconTint);
        TextView currentTimeView = findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setTextColor(primaryIconTint);

        ImageView prevButton = findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setColorFilter(primaryIconTint, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setColorFilter(primaryIconTint, PorterDuff.Mode.SRC_IN);

        ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if(indicatorShuffle != null)
            indicatorShuffle.setColorFilter(secondaryIconTint, PorterDuff.Mode.SRC_IN);
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if(indicatorRepeat != null)
            indicatorRepeat.setColorFilter(secondaryIconTint, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setTextColor(primaryIconTint);
    }

    /**
     * Checks in order: external storage mounted, a list present, a valid index with a non-null
     * item, not a live stream, and for TYPE_RINGTONE a device with telephony. The first failing
     * check shows a long toast and stops. Otherwise SetRingtoneService receives the item, the
     * list's folder and the type, and reports through the broadcasts SetRingtoneReceiver listens
     * for.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        String storageState = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(storageState))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if(playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            AudioItem track = null;
            // An invalid index leaves track null, which falls into the same error toast as a
            // missing item.
            if(playlist.isValidIndex(trackIndex))
                track = playlist.getItem(trackIndex);
            if(track == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else if(track.source.isLive())
            {
                // Can't set live stream of undefined length as ringtone.
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            }
            else if(!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            {
                // No point in setting ringtone if device does not make calls.
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
                Intent setRingtoneIntent = new Intent(Audio295061.this, SetRingtoneService.class);
                setRingtoneIntent.putExtra(
                    "com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_ITEM", track);
                setRingtoneIntent.putExtra(
                    "com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra(
                    "com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setRingtoneIntent);
            }
        }
    }

    /**
     * Looks up the total-time view on first use and caches it; if the layout has no such view the
     * call does nothing.
     */
    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Marks the index as current, reads the item through the adapter, which shows the same list,
     * and when both the item and the service exist installs this list in the service and starts
     * the service with its play action and the track index.
     */
    private void playTrackAt(final int trackIndex)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if(adapter != null)
            track = adapter.getItem(trackIndex);
        if(track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            audioService.setAutoPlay(false);

            // Create the starting intent.
            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, Audio295061.this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            // Clearing the cached title view makes refreshPlaybackControls read the now-playing
            // text again, because it sets the title only while titleView is null.
            titleView = null;

            // Without a bound service, binding with the same intent lets onServiceConnected
            // refresh the controls once connected; when already bound they are refreshed right
            // away.
            if(!serviceBound)
            {
                serviceStartRequested = true;
                bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackControls();
            }
        }
    }

    /**
     * Looks up the current-time view on first use and caches it; onStop does not clear this cache,
     * unlike the title view and seek bar.
     */
    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Produces "audio_event": the word "Audio" lower-cased with "_event" appended.
     */
    private static String getEventKey()
    {
        String eventKey = "Audio";
        eventKey = eventKey.toLowerCase() + "_event";

        return eventKey;
    }

    /**
     * Maps the three RingtoneManager types to their display labels; any other type throws
     * IllegalArgumentException, so callers pass only ringtone, notification or alarm.
     */
    private String getTypeLabel(int ringtoneType)
    {
        String label;
        switch(ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Records the text in statusText even when no title view exists, so onSaveInstanceState can
     * restore the title after rotation.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if(titleView == null)
            titleView = findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(text);
    }

    /**
     * Asks the playlist manager to build the full list from this screen's resource arrays. The
     * expander carries the list id, source, saved shuffle and repeat modes and this activity's
     * class name, and is handed over through the manager's static setPlaylist before startService.
     * The manager is asked to save after expanding under the same JSON file name as loadPlaylist,
     * and the refresh spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop
     * stops it.
     */
    private void expandPlaylist()
    {
        Intent actionIntent = new Intent("com.mivorio.dev710560.app776656.Audio295061.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio295061_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio295061/playlist_776656_710560_295061";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio295061_PlaylistManager.setPlaylist(expander.build());
        actionIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio295061_track_files);
        actionIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio295061_track_titles);
        actionIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio295061_track_descriptions);
        actionIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio295061_track_types);
        actionIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME",
                "Audio295061_playlist.json");
        actionIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(actionIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call, with this activity as its click and context-menu
     * listener, and afterwards only swaps its list. It then scrolls to the first visible position
     * saved by savePlaylistState, or 0 if none was saved.
     */
    private void refreshList()
    {
        if(recyclerView != null)
        {
            if(recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio295061));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if(adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restore the list position.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // The condition groups as stopped, or paused with a different list, so paused playback
            // of this same list is not restarted. The request is cleared whether or not a track
            // started.
            if(pendingAutoPlay && playlist != null && audioService != null)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrackAt(0);
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Reads the name saved by setRepeatMode and converts it with valueOf, defaulting to OFF when
     * nothing is saved. The fallbacks to the list's mode, the service's mode or OFF only run when
     * getSharedPreferences yields null.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.repeatMode;
            else if(audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Reads the name saved by setPlaylistMode and converts it with valueOf, defaulting to
     * SEQUENTIAL when nothing is saved. The fallbacks to the list, the service or SEQUENTIAL only
     * run when getSharedPreferences yields null.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first completely visible row under listIndex for refreshList, using 0 when no row
     * is fully visible, plus the list's player state name and current index. Nothing is written
     * before the layout manager exists.
     */
    private void savePlaylistState()
    {
        if(layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is known and holds a list equal to this activity's by isSameAs. Most
     * controls and the service receiver check it so playback from another screen does not drive
     * this UI.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 this always returns true; from API 23 it asks Settings.System.canWrite whether
     * this app may change system settings.
     */
    private boolean canWriteSettings()
    {
        boolean granted = true;
        if(android.os.Build.VERSION.SDK_INT >= 23)
        {
            if(!android.provider.Settings.System.canWrite(this))
            {
                granted = false;
            }
        }
        return granted;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as a device with a phone.
     */
    private boolean hasPhone()
    {
        // Devices without telephony can't use a ringtone.
        boolean deviceHasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            deviceHasPhone = false;
        }
        return deviceHasPhone;
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it leaves
     * showRefreshSpinner set so onCreateOptionsMenu starts the spinner once the menu is built.
     */
    private void startRefreshSpinner()
    {
        if(refreshMenuItem != null)
        {
            refreshMenuItem.expandActionView();
            showRefreshSpinner = false;
        }
        else
            showRefreshSpinner = true;     // Use this to start the spinner when ready.
    }

    /**
     * Collapses the action view if the item exists and always drops any spinner request still
     * waiting for the menu.
     */
    private void stopRefreshSpinner()
    {
        if(refreshMenuItem != null)
            refreshMenuItem.collapseActionView();
        showRefreshSpinner = false;
    }

    /**
     * Re-finds the seek bar each call, since onStop clears it. The bar is enabled only while this
     * activity's list is in the service; with a prepared player it gets the duration as maximum,
     * the position, both time labels and the title if not yet shown, and the progress updater is
     * scheduled while playing. An unprepared player shows progress 0.
     */
    private void refreshPlaybackControls()
    {
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if(titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int seekPosition = audioService.getPosition();
                    if(seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if(duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while this list is still the one playing
                        // at that moment; the time label follows the thumb either way.
                        if(fromUser && audioService != null)
                        {
                            if(isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current list to the manager through its static setPlaylist and asks it to save
     * under the same JSON file name that loadPlaylist reads.
     */
    private void savePlaylist()
    {
        Intent actionIntent = new Intent("com.mivorio.dev710560.app776656.Audio295061.PlaylistManager.action.SAVE",
                null, Audio295061.this, Audio295061_PlaylistManager.class);
        actionIntent.putExtra(
                "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME",
                "Audio295061_playlist.json");
        Audio295061_PlaylistManager.setPlaylist(playlist);
        startService(actionIntent);
    }

    /**
     * Ignores negative indexes; any other tapped row is played through playTrackAt.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        if(trackIndex >= 0)
        {
            playTrackAt(trackIndex);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and each
     * item id is the track index, which onContextItemSelected reads back. Nothing is added for an
     * invalid index, and the info entry appears only when the list returns an item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        if(playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex,
                        0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both its flag and a device with telephony, matching the check
            // setAsRingtone makes later.
            if(ringtoneAllowed && hasPhone())
            {
                menu.add(1, trackIndex,
                        0, R.string.audio_context_menu_ringtone);
            }

            if(notificationAllowed)
            {
                menu.add(2, trackIndex,
                        0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmAllowed)
            {
                menu.add(3, trackIndex,
                        0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareAllowed)
            {
                menu.add(4, trackIndex,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio295061_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Delegates to the shared ParentChecker with this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Request code 50 is the write-settings screen opened by requestSettingsPermission. Whatever
     * the result code, canWriteSettings decides whether the stored request continues through
     * requestSaveTrack or is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestSaveTrack(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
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
     * Routes the control buttons. Play installs the list and sends a play intent starting at its
     * current index; pause and stop send their actions; prev and next go to the service only while
     * it plays this list and otherwise move the selection in the local list. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            int viewId = v.getId();
            if(viewId == R.id.play)
            {
                if(audioService != null)
                {
                    // The list is installed before the play intent so the index extra refers to
                    // this list, not one the service held before.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Create the play intent.
                    Intent actionIntent = new Intent(audioService.getPlayAction(),
                            null, Audio295061.this, audioService.getClass());
                    // Without a list the start index defaults to 0.
                    int startIndex = (playlist != null)? playlist.getCurrentIndex() : 0;
                    actionIntent.putExtra(
                            "com.mivorio.dev710560.app776656.extra.TRACK_INDEX", startIndex);
                    actionIntent.putExtra(
                            "com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
                    startService(actionIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if(viewId == R.id.pause)
            {
                if(audioService != null)
                {
                    // Create the pause intent.
                    Intent actionIntent = new Intent(audioService.getPauseAction(),
                            null, Audio295061.this, audioService.getClass());
                    startService(actionIntent);
                }
            }
            else if(viewId == R.id.stop)
            {
                if(audioService != null)
                {
                    // Create the stop intent.
                    Intent actionIntent = new Intent(audioService.getStopAction(),
                            null, Audio295061.this, audioService.getClass());
                    startService(actionIntent);
                }
            }
            else if(viewId == R.id.prev)
            {
                // Prev and next reach the service only while it plays this list; otherwise they
                // move the local selection so another screen's playback is not affected.
                if(isPlayingCurrentPlaylist())
                {
                    // Create the prev intent.
                    Intent actionIntent = new Intent(audioService.getPrevAction(),
                            null, Audio295061.this, audioService.getClass());
                    startService(actionIntent);
                }
                else
                {
                    if(playlist != null)
                    {
                        // Select previous item.
                        playlist.previous();
                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                        if(playlistAdapter != null)
                            playlistAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(viewId == R.id.next)
            {
                if(isPlayingCurrentPlaylist())
                {
                    // Create the next intent.
                    Intent actionIntent = new Intent(audioService.getNextAction(),
                            null, Audio295061.this, audioService.getClass());
                    startService(actionIntent);
                }
                else
                {
                    if(playlist != null)
                    {
                        // Select next item.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                        if(playlistAdapter != null)
                            playlistAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(viewId == R.id.indicator_shuffle)
            {
                // The current mode is read from preferences, the same store setPlaylistMode
                // writes, so successive taps alternate between shuffled and sequential.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            }
            else if(viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = loadRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step saved by
                // setRepeatMode.
                switch(mode)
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
                default:
                    break;
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id the action. An id of -1 means the item
     * carries no track index, so it goes to the superclass, as do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        int trackIndex = item.getItemId();
        if(trackIndex == -1)
        {
            handled = super.onContextItemSelected(item);
        }
        else
        {
            switch(item.getGroupId())
            {
            // Each sound type first needs the system write-settings permission. With it,
            // requestSaveTrack goes on to check storage permission; without it,
            // requestSettingsPermission asks with the same code so the request can resume later.
            case 1:
                {
                    if(ringtoneAllowed)
                    {
                        if(canWriteSettings())
                        {
                            requestSaveTrack(1, trackIndex);
                        }
                        else
                        {
                            requestSettingsPermission(1, trackIndex);
                        }
                    }
                }
                break;
            case 2:
                {
                    if(notificationAllowed)
                    {
                        if(canWriteSettings())
                        {
                            requestSaveTrack(2, trackIndex);
                        }
                        else
                        {
                            requestSettingsPermission(2, trackIndex);
                        }
                    }
                }
                break;
            case 3:
                {
                    if(alarmAllowed)
                    {
                        if(canWriteSettings())
                        {
                            requestSaveTrack(3, trackIndex);
                        }
                        else
                        {
                            requestSettingsPermission(3, trackIndex);
                        }
                    }
                }
                break;
            // Builds a plain text send intent from trackLabel; a missing list or item shows an
            // error toast and no activity is started.
            case 4:
                {
                    if(shareAllowed)
                    {
                        Intent sendIntent = null;
                        if(playlist != null)
                        {
                            AudioItem track = playlist.getItem(trackIndex);
                            if(track != null)
                            {
                                String trackInfo = trackLabel(track);
                                if(trackInfo.length() == 0)
                                    trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, listColorIndex));
                                // When sending to the Gmail app, it pays attention to EXTRA_TEXT but not EXTRA_SUBJECT.
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(sendIntent != null)
                            startActivity(sendIntent);
                    }
                }
                break;
            // Stores the track and shows progress dialog 3; onPrepareDialog then starts the lookup
            // for pendingTrack.
            case 6:
                {
                    if(playlist != null)
                    {
                        AudioItem track = playlist.getItem(trackIndex);
                        if(track != null)
                        {
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                }
                break;
            // Downloads a downloadable, non-live track with the third argument true, matching the
            // AUTOPLAY extra of true used when the cache service is not connected, in which case
            // the service is started with a DOWNLOAD intent instead.
            case 11:
                {
                    if(playlist != null)
                    {
                        AudioItem track = playlist.getItem(trackIndex);
                        if(track != null)
                        {
                            if(track.isDownloadable() && !track.source.isLive())
                            {
                                if(audioCacheService != null)
                                {
                                    audioCacheService.startDownload(track.url, false, true);
                                }
                                else
                                {
                                    // Start the cache service with a download request.
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev710560.app776656.extra.FROM_URI", track.url);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev710560.app776656.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;
            // Same as the group above but with auto-play off, both in the direct call and in the
            // DOWNLOAD intent.
            case 12:
                {
                    if(playlist != null)
                    {
                        AudioItem track = playlist.getItem(trackIndex);
                        if(track != null)
                        {
                            if(track.isDownloadable() && !track.source.isLive())
                            {
                                if(audioCacheService != null)
                                {
                                    audioCacheService.startDownload(track.url, false, false);
                                }
                                else
                                {
                                    // Start the cache service with a download request.
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev710560.app776656.extra.FROM_URI", track.url);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev710560.app776656.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
                break;
            // Cancelling needs a connected cache service; without one nothing happens.
            case 13:
                {
                    if(playlist != null && audioCacheService != null)
                    {
                        AudioItem track = playlist.getItem(trackIndex);
                        if(track != null)
                        {
                            audioCacheService.cancelDownload(track.url);
                        }
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track, as a row tap does.
            case 14:
                {
                    playTrackAt(trackIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;
            case 15:
                {
                    playTrackAt(trackIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;
            // Pause and stop act only when the chosen row is the current track of the list the
            // service is playing; other rows are ignored.
            case 16:
                {
                    if(audioService != null && playlist != null)
                    {
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Create the pause intent.
                            Intent actionIntent = new Intent(audioService.getPauseAction(),
                                    null, Audio295061.this, audioService.getClass());
                            startService(actionIntent);
                        }
                    }
                }
                break;
            case 17:
                {
                    if(audioService != null && playlist != null)
                    {
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Create the stop intent.
                            Intent actionIntent = new Intent(audioService.getStopAction(),
                                    null, Audio295061.this, audioService.getClass());
                            startService(actionIntent);
                        }
                    }
                }
                break;
            // Restarts a track from the beginning. For the current track of the playing list it
            // seeks to 0 and resets the cached progress; for any other track only the cached
            // progress is reset, which needs the cache service. The list is redrawn when either
            // happened.
            case 18:
                {
                    boolean refreshListNeeded = false;

                    if(audioService != null && playlist != null)
                    {
                        if(playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if(audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                            refreshListNeeded = true;
                        }
                        else if(audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                            refreshListNeeded = true;
                        }

                        if(refreshListNeeded)
                        {
                            RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                            if(playlistAdapter != null)
                                playlistAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly when the cache service is connected, otherwise
            // starts the cache service with a DELETE intent for the URL.
            case 19:
                {
                    if(playlist != null)
                    {
                        AudioItem track = playlist.getItem(trackIndex);
                        if(track != null)
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(track.url);
                            }
                            else
                            {
                                // Start the cache service with a delete request.
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev710560.app776656.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.mivorio.dev710560.app776656.extra.FROM_URI", track.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                }
                break;
            default:
                {
                    handled = super.onContextItemSelected(item);
                }
                break;
            }
        }

        return handled;
    }

    /**
     * Sets up the toolbar, inflates the music controls, wires buttons to onClick and prepares the
     * recycler view, then restores dialog and title state from the bundle. The list comes one of
     * three ways: a load or expansion already running will deliver it, the saved list is requested
     * from the manager, or it is built from resource arrays and shown at once. Finally it sets the
     * volume stream, attaches the banner, records rotation and applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio295061_activity_title);

        ViewStub controlsStub = findViewById(R.id.music_controls);
        // The controls layout replaces the stub; if inflation returns nothing, the stub is hidden
        // so no empty space remains.
        if(controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if(inflated == null)
                controlsStub.setVisibility(View.GONE);
        }
        if(playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if(button != null)
            button.setOnClickListener(this);
        ImageButton button2 = findViewById(R.id.next);
        if(button2 != null)
            button2.setOnClickListener(this);

        // Set up click listeners for shuffle and repeat indicators.
        button = findViewById(R.id.indicator_shuffle);
        if(button != null)
            button.setOnClickListener(this);
        button2 = findViewById(R.id.indicator_repeat);
        if(button2 != null)
            button2.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // dialogShown is true when an info dialog or a pending lookup is being restored; it lifts
        // the saved-list age limit below.
        boolean dialogShown = false;
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            dialogShown = showingTrackInfo;
            // These key names must match the ones written in onSaveInstanceState, or the restored
            // values come back null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrack != null)
                dialogShown = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            showRefreshSpinner = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Every creation starts with no automatic start request.
        pendingAutoPlay = false;
        // A load or expansion started before recreation is still running, so no new request is
        // sent; its broadcast will deliver the list. Expandability is computed here only on a
        // fresh start, since a restored bundle already carries it.
        if(Audio295061_PlaylistManager.isLoadingOrExpanding(this))
        {
            if(savedInstanceState == null)
            {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio295061_track_types, R.array.Audio295061_track_files);
                playlistExpandable = needRefreshAction;
            }

            if(Audio295061_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        else
        {
            // See if the current list can be expanded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio295061_track_types, R.array.Audio295061_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;

                // Load the saved list; any age is accepted while a track info dialog is being restored.
                long maxAgeMillisecs = (24L * 60 * 60 * 1000);
                // The default cap of 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, is replaced by
                // 0 while a dialog is being restored.
                if(showingTrackInfo || dialogShown)
                    maxAgeMillisecs = 0;

                loadPlaylist(maxAgeMillisecs);
            }
            else
            {
                // Load the static default tracks.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable list is built here from the four resource arrays with the same
                // id and saved modes as expandPlaylist uses, and shown immediately.
                expander.id = "Audio295061/playlist_776656_710560_295061";
                expander = expander.withResources(this,
                        R.array.Audio295061_track_files, R.array.Audio295061_track_titles,
                        R.array.Audio295061_track_descriptions, R.array.Audio295061_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                // Built synchronously, so refreshList can show it right away without waiting for a
                // broadcast.
                playlist = expander.build();
                refreshList();
            }
        }

        // Allow volume keys to change the volume of the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach the content ad.
        LinearLayout containerLayout = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, containerLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme overlay color until onToolbarSwatchReady supplies real colors.
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the track info dialog, built around a freshly inflated view that onPrepareDialog
     * fills; its button and cancel both clear showingTrackInfo. Id 3 is an indeterminate progress
     * dialog whose cancel stops the running lookup and discards the dialog. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id)
        {
        case 2:
            // trackInfoView is replaced each time this dialog is created, and onPrepareDialog and
            // onSaveInstanceState read from this latest view.
            trackInfoView = LayoutInflater.from(this).
                    inflate(R.layout.audio_track_info, null);
            dialog
                    = new android.support.v7.app.
                        c.a(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener()
                            {
                                @Override
                                public final void onClick(DialogInterface dialog, int which)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .a(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public final void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .b();
            break;
        case 3:
            {
                // Indeterminate because the lookup tasks report no progress, only a final result.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if(currentTrackTask != null)
                        {
                            currentTrackTask.cancel(true);
                            currentTrackTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Keeps or removes the share and refresh items according to shareMenuVisible and
     * needRefreshAction, and starts a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured only when refresh is kept; otherwise it is set to null so
        // spinner calls fall back to the waiting flag.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(showRefreshSpinner)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running info lookup and drops the pending track and service references;
     * unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(currentTrackTask != null)
        {
            currentTrackTask.cancel(true);
            currentTrackTask = null;
        }
        pendingTrack = null;

        audioService = null;
    }

    /**
     * Items that leave handled false, including both shuffle choices after applying their mode,
     * are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int id = item.getItemId();
        if(id == R.id.goto_current_track)
        {
            Toast.makeText(Audio295061.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if(id == R.id.refresh)
        {
            savePlaylistState();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if(id == R.id.share)
        {
            // Text priority: the service's now-playing text plus a shareable URL when its player
            // is prepared, else the label of this list's current track, else the listening_to
            // string with the app name.
            String url = "";
            if(audioService != null && audioService.isPrepared())
            {
                String title = audioService.getNowPlayingText();
                // The no_track text is skipped so it is never shared as a title.
                if(title != null && title.length() > 0
                    && !title.equals(getString(R.string.no_track)))
                {
                    url = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null && currentItem.hasShareableUri())
                {
                    if(url.length() > 0)
                        url += " ";
                    url += currentItem.url;
                }
            }
            else if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                url = trackLabel(playlist.getCurrentItem());
            }

            if(url.length() == 0)
                url = getString(R.string.listening_to, AppInfo.getAppName(this, listColorIndex)); // Fallback when there is no track to share.

            // When sending to the Gmail app, it pays attention to EXTRA_TEXT but not EXTRA_SUBJECT.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
            startActivity(sendIntent);

            handled = true;
        }
        else if(id == R.id.shuffle_mode_off)
        {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // Left false so the superclass also sees the shuffle item after the mode is applied.
            handled = false;
        }
        else if(id == R.id.shuffle_mode_on)
        {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }
        else if(id == R.id.repeat_mode_off)
        {
            // The repeat choices apply only when a list exists; without one they fall through to
            // the superclass.
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if(id == R.id.repeat_mode_all)
        {
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if(id == R.id.repeat_mode_single)
        {
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                // Create the stop intent.
                Intent actionIntent = new Intent(
                        audioService.getStopAction(), null, Audio295061.this, audioService.getClass());
                startService(actionIntent);
            }
            handled = true;
        }

        if(!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the scroll position, player state and current index each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each of artist, album, year, stream and description shows its heading, divider
     * and text only when its value is non-empty, and the title falls back to track_has_no_title.
     * For dialog 3 it starts the lookup for pendingTrack: live streams fetch stream metadata,
     * assets are read through an asset file descriptor and other tracks are queried remotely; a
     * missing track or unreadable asset closes the dialog with an error toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView trackInfoTitleText = trackInfoView.findViewById(R.id.title_text);
                if(trackInfoTitleText != null)
                {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        trackInfoTitleText.setText(trackInfoTitle);
                    else
                        trackInfoTitleText.setText(getString(R.string.track_has_no_title));
                }

                View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistText = trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(trackInfoArtistHeading != null)
                        trackInfoArtistHeading.setVisibility(View.VISIBLE);
                    if(trackInfoArtistLine != null)
                        trackInfoArtistLine.setVisibility(View.VISIBLE);
                    if(trackInfoArtistText != null)
                    {
                        trackInfoArtistText.setText(trackInfoArtist);
                        trackInfoArtistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(trackInfoArtistHeading != null)
                        trackInfoArtistHeading.setVisibility(View.GONE);
                    if(trackInfoArtistLine != null)
                        trackInfoArtistLine.setVisibility(View.GONE);
                    if(trackInfoArtistText != null)
                        trackInfoArtistText.setVisibility(View.GONE);
                }

                View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumText = trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(trackInfoAlbumHeading != null)
                        trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                    if(trackInfoAlbumLine != null)
                        trackInfoAlbumLine.setVisibility(View.VISIBLE);
                    if(trackInfoAlbumText != null)
                    {
                        trackInfoAlbumText.setText(trackInfoAlbum);
                        trackInfoAlbumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(trackInfoAlbumHeading != null)
                        trackInfoAlbumHeading.setVisibility(View.GONE);
                    if(trackInfoAlbumLine != null)
                        trackInfoAlbumLine.setVisibility(View.GONE);
                    if(trackInfoAlbumText != null)
                        trackInfoAlbumText.setVisibility(View.GONE);
                }

                View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearText = trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(trackInfoYearHeading != null)
                        trackInfoYearHeading.setVisibility(View.VISIBLE);
                    if(trackInfoYearLine != null)
                        trackInfoYearLine.setVisibility(View.VISIBLE);
                    if(trackInfoYearText != null)
                    {
                        trackInfoYearText.setText(trackInfoYear);
                        trackInfoYearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(trackInfoYearHeading != null)
                        trackInfoYearHeading.setVisibility(View.GONE);
                    if(trackInfoYearLine != null)
                        trackInfoYearLine.setVisibility(View.GONE);
                    if(trackInfoYearText != null)
                        trackInfoYearText.setVisibility(View.GONE);
                }

                View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(trackInfoShoutcastHeading != null)
                        trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                    if(trackInfoShoutcastLine != null)
                        trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                    if(trackInfoShoutcastText != null)
                    {
                        trackInfoShoutcastText.setText(trackInfoShoutcast);
                        trackInfoShoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(trackInfoShoutcastHeading != null)
                        trackInfoShoutcastHeading.setVisibility(View.GONE);
                    if(trackInfoShoutcastLine != null)
                        trackInfoShoutcastLine.setVisibility(View.GONE);
                    if(trackInfoShoutcastText != null)
                        trackInfoShoutcastText.setVisibility(View.GONE);
                }

                View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionText = trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(trackInfoDescriptionHeading != null)
                        trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                    if(trackInfoDescriptionLine != null)
                        trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                    if(trackInfoDescriptionText != null)
                    {
                        trackInfoDescriptionText.setText(trackInfoDescription);
                        trackInfoDescriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        // Scrolling is posted so it runs after the dialog's layout pass, when the
                        // text's height is known and the offset can be reached.
                        if(scroll != null)
                        {
                            scroll.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(trackInfoDescriptionHeading != null)
                        trackInfoDescriptionHeading.setVisibility(View.GONE);
                    if(trackInfoDescriptionLine != null)
                        trackInfoDescriptionLine.setVisibility(View.GONE);
                    if(trackInfoDescriptionText != null)
                        trackInfoDescriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if(id == 3)
        {
            // Show the pending track information.
            final AudioItem track = pendingTrack;
            if(track != null)
            {
                if(track.source.isLive())
                {
                    // A live stream URL that hasNewBadHtml rejects skips the fetch and shows the
                    // dialog with StreamStatus.empty(), which showTrackInfo treats as no metadata.
                    if(hasNewBadHtml(track.url))
                    {
                        // Fetch the stream metadata.
                        pendingTrack = track;
                        MetadataFetchTask.LoadListener metadataListener = new Audio295061_MetadataListener(this, track);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                        currentTrackTask = metadataTask;
                        metadataTask.execute(new String[]{track.url});
                    }
                    else
                    {
                        showTrackInfo(track, StreamStatus.empty());
                    }
                }
                else
                {
                    pendingTrack = track;
                    TrackInfoListener infoListener = new Audio295061_TrackInfoListener(this, track);
                    if(track.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                        currentTrackTask = assetInfoTask;
                        try
                        {
                            String fileName = track.url;
                            // Refer to the playlist's folder within the app's assets.
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "sounds" and URL "a.mp3" open "sounds/a.mp3" in the
                            // assets; an empty or missing folder opens the URL as given.
                            if(folder != null && !"".equals(folder))
                                fileName = folder + "/" + fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        }
                        catch(IOException ex)
                        {
                            // On failure the task and pending track are dropped, and removing the
                            // dialog plus the error toast are posted to the UI thread.
                            ex.printStackTrace();
                            currentTrackTask = null;
                            pendingTrack = null;
                            if(uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        Toast.makeText(Audio295061.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                        currentTrackTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{track.url});
                    }
                }
            }
            else if(uiHandler != null)
            {
                // The track is no longer available.
                uiHandler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                        Toast.makeText(Audio295061.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu is
     * about to show, defaulting to repeat off for any other mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode mode = loadRepeatMode();
                int checkedId;
                switch(mode)
                {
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
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestSaveTrack; a grant continues with setAsRingtone for the stored
     * track index. An empty result array counts as a denial, and any result, including codes
     * passed to the superclass, clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, refreshes the banner and brings the list up to date by the manager's
     * status: EXPANDED re-runs expansion and SAVED reloads with the one-day limit of 86,400,000
     * ms; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio295061_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                loadPlaylist(24L * 60 * 60 * 1000); // Max playlist age 1 day.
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

    /**
     * Marks that a configuration change is retaining the instance; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, title and spinner state that onCreate reads back. The pending track is
     * written only when one exists.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if(pendingTrack != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The info dialog's scroll offset is read from the live view only while the dialog shows;
        // otherwise the key is not written and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if(scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", showRefreshSpinner);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START intent unless already bound or binding, then registers
     * the playback, ringtone and playlist-manager receivers, each at most once, and refreshes the
     * controls. onStop undoes each of these steps.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStartRequested stops a second bind while an earlier one has not yet connected.
        if(!serviceBound && !serviceStartRequested)
        {
            serviceStartRequested = true;

            // Create the starting intent.
            Intent startIntent = new Intent("com.mivorio.dev710560.app776656.audio.action.START",
                    null, Audio295061.this, AudioService.class);
            startIntent.putExtra(
                    "com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when their field is null; onStop unregisters them and nulls
        // the fields, so each start registers them exactly once.
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app776656.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app776656.Audio295061.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295061.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app776656.Audio295061.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlaybackControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache check, unbinds the service, unregisters the receivers, drops cached views and stops
     * the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is busy with this list, so a save does not run alongside a
        // save or expansion already under way.
        if(playlistExpandable && !Audio295061_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if(cacheCheckTask != null)
        {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Both flags reset so the next onStart binds afresh.
        if(serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Enable reacquiring controls in onStart().
        titleView = null;
        // The seek bar is also re-found in refreshPlaybackControls and in the Stopped handler.
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A color of -1 leaves the controls' background unchanged; the accent color goes to
     * applyThemeColors, where -1 again means fall back to the toolbar theme overlay.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor)
    {
        if(color != -1)
        {
            toolbarColor = color;
            LinearLayout controls = findViewById(R.id.music_controls);
            if(controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results that SetRingtoneService
     * reports.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Neither result needs any handling here.
            if(!"com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev710560.app776656.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles manager results. LOADED and EXPANDED replace the shown list with the manager's,
     * apply the saved modes, sync it with the service and redraw; NOT_LOADED falls back to
     * expansion; an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.mivorio.dev710560.app776656.Audio295061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // sameList is computed before the field is replaced, so it compares the service
                // with the list shown until now; a service with no list also counts as the same.
                boolean sameList = false;
                if(audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist == null || servicePlaylist.isSameAs(playlist))
                        sameList = true;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist updatedPlaylist = Audio295061_PlaylistManager.getPlaylist();
                if(updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList(); // Show the new playlist immediately.

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // LOADED saves the adopted list here; the EXPANDED branch does not, because
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();

                    // audioService is non-null whenever sameList is true, since sameList starts
                    // false and is set only inside the null check above.
                    if(sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackControls();
                    if(audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if(blinker != null)
                            blinker.stop();
                    }
                }
            }
            else if("com.mivorio.dev710560.app776656.Audio295061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no saved list available, the list is built by expansion instead; its result
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if("com.mivorio.dev710560.app776656.Audio295061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean sameList = false;
                if(audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist == null || servicePlaylist.isSameAs(playlist))
                        sameList = true;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist updatedPlaylist = Audio295061_PlaylistManager.getPlaylist();
                if(updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList(); // Show the new playlist immediately.

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if(sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no list.
                stopRefreshSpinner();
            }
            else if("com.mivorio.dev710560.app776656.Audio295061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.mivorio.dev710560.app776656.Audio295061.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusValue = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS");
                if(statusValue != null)
                {
                    // The status extra must be a PlaylistStatus constant name for valueOf; only
                    // ERROR_EXPANDING needs handling here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch(status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the title, buttons, seek bar and blinking from service broadcasts, ignoring all of
     * them unless this activity's list is the one in the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(isPlayingCurrentPlaylist()) // Only react while this activity's playlist is the one playing.
            {
                if("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.STATE");
                    // The STATE extra must be a PlaybackState constant name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch(state)
                    {
                    // Preparing shows pause, blinks the time label and zeroes progress; Stopped
                    // zeroes progress, shows play, blinks and clears a shown title; Playing
                    // refreshes the controls and blinks; Paused shows play and stops blinking.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if(blinker != null && currentTimeView != null)
                        {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is re-found here because onStop clears it and a Stopped
                        // broadcast may arrive before refreshPlaybackControls runs.
                        if(seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if(blinker != null && currentTimeView != null)
                        {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        {
                            refreshPlaybackControls();
                            updatePlayPauseButtons(true);
                            if(blinker != null && currentTimeView != null)
                            {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinker != null)
                            blinker.stop();
                        break;
                    default:
                        break;
                    }
                    // The list is redrawn after any state change so its rows reflect the new
                    // player state.
                    RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                    if(playlistAdapter != null)
                        playlistAdapter.notifyDataSetChanged();
                }
                else if("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED".equals(action))
                {
                    if(seekBar != null)
                    {
                        // The position defaults to 0 when the extra is absent.
                        int position = intent.getIntExtra(
                                "com.mivorio.dev710560.app776656.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no_track string, which the Stopped handler
                    // and the share action both compare against.
                    if(text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else
                    {
                        // Clear the previously displayed title once playback has stopped.
                        if(audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                }
                else if("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if("com.mivorio.dev710560.app776656.broadcast.ERROR".equals(action))
                {
                    String text = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.ERROR_MESSAGE");
                    if(text != null)
                        setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with the disk and the player off the UI
     * thread, returning whether anything changed so onPostExecute can redraw the list. activity
     * must be assigned before execute, since doInBackground reads all state through it.
     */
    final class CacheCheckTask extends AsyncTask
    {
        Audio295061 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            // Without a list or a connected cache service nothing is checked and the result is
            // false.
            if(activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cachingEnabled = CacheSettings.isStorageAvailable();
                boolean downloadingEnabled = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null)
                {
                    boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, playingThisList is false, so every PLAYING or
                    // STREAMING record here is set to STOPPED and the player-state block at the
                    // end of the loop is skipped.
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop also stops early once the task is cancelled, as onStop does.
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null)
                        {
                            String url = track.url;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if(activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A record marked cached is cleared when
                                // CacheSettings.isStorageAvailable is false or isCached finds no
                                // file for the URL.
                                if(cacheItem.cached && !(cachingEnabled && activity.isCached(url)))
                                {
                                    activity.audioCacheService.setCached(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only with auto-download on and
                                // only for downloadable, non-live tracks.
                                if(downloadingEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if(track.isDownloadable() && !track.source.isLive())
                                        activity.audioCacheService.startDownload(track.url, false, false);
                                }
                                else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !isCurrent))
                                {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. This runs outside the hasItem
                            // check, so it applies even when the URL had no record before.
                            if(playingThisList && isCurrent)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the cached flags are reconciled; playback
                    // states are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null)
                        {
                            String url = track.url;
                            if(activity.audioCacheService.hasItem(url)
                                    && activity.audioCacheService.getItem(url).cached
                                    && !(cachingEnabled && activity.isCached(url)))
                            {
                                activity.audioCacheService.setCached(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when the task was not cancelled, something changed and the
         * recycler view still exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if(!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter playlistAdapter = activity.recyclerView.getAdapter();
                if(playlistAdapter != null)
                    playlistAdapter.notifyDataSetChanged();
            }
        }
    }
}
