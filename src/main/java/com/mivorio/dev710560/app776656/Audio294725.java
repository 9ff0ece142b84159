/*
 * Drives a music screen: it shows a playlist in a RecyclerView, binds to AudioService to play it,
 * and mirrors the player's state in the seek bar, time labels and play/pause buttons through
 * broadcasts the service sends. The playlist is built from resource arrays. That happens either
 * directly or, when the playlist is expandable, through Audio294725_PlaylistManager, which loads,
 * expands and saves it in the background and reports back by broadcast. Shuffle and repeat choices
 * live in shared preferences and are reapplied whenever a new playlist instance arrives. The
 * activity and the service can share one Playlist instance, so isPlaybackActive, which compares
 * the two, gates most player commands and broadcast handling. Receivers are registered and the
 * service bound in onStart, and both are undone in onStop, so broadcasts are only handled while
 * the activity is started.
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

public class Audio294725 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener
{
  /**
   * Checked together with hasPhoneService when onCreateTrackContextMenu adds the ringtone entry,
   * and checked again in onContextItemSelected before any permission request starts.
   */
  private boolean ringtoneAllowed = false ;       // Allow ringtones to be set
  private boolean notificationAllowed = false ;   // Allow notification sounds to be set
  private boolean alarmAllowed = false ;          // Allow alarm sounds to be set
  /**
   * Gates both the share entry of the track context menu and its handler in onContextItemSelected;
   * the toolbar share action is controlled separately by shareInMenu.
   */
  private boolean shareAllowed = true ;           // Allow sharing
  /**
   * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon; when false it
   * removes the item from the menu.
   */
  private boolean shareInMenu = true ;            // Share button in toolbar
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM ;

  private static boolean firstLaunch = true ;
  /**
   * Static, so one checker instance serves every Audio294725 instance; isParentReachable asks it
   * about this activity with the key "material".
   */
  private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker() ;
  //
  // The RecyclerView
  //
  protected RecyclerView recyclerView ;
  //
  // The Layout Manager
  //
  protected LinearLayoutManager layoutManager ;
  //
  // Service related data members
  //
  private AudioService audioService ;
  /**
   * Set only by cacheConnection. While it is null, the download and delete menu actions start
   * AudioCacheService with an intent instead, and CacheSyncTask does no work.
   */
  private AudioCacheService cacheService ;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheHandle cacheSession ;
  /**
   * True from onServiceConnected until onStop unbinds or onServiceDisconnected runs; playTrackAt
   * binds again when it finds this false.
   */
  private boolean serviceBound = false ;
  private boolean cacheBound ;
  /**
   * Set as soon as onStart asks for a bind, before the connection arrives, so a second onStart in
   * between does not bind twice; onStop clears it only together with serviceBound.
   */
  private boolean bindRequested = false ;
  //
  // Current playlist
  //
  private Playlist playlist ;
  /**
   * Reset to false in onCreate. When it is set, refreshTrackList and onServiceConnected start the
   * first track once both the playlist and the service are available, then clear it.
   */
  private boolean pendingRefresh ;
  //
  // Other data members
  //
  private int pendingRequestCode = -1 ;
  /**
   * Together with pendingRequestCode, remembers a sound request that is waiting for a permission
   * answer; -1 means nothing is pending. It holds the second argument given to
   * requestFileSaveAccess or requestWriteSettingsAccess, which onContextItemSelected fills with
   * the selected track's index, so the permission callbacks later pass it to setSoundFromTrack as
   * the position.
   */
  private int pendingSoundType = -1 ;
  /**
   * Both colors start as 0xDFFFFFFF and are replaced by applyThemeColors; the shuffle and repeat
   * icons use activeColor when their mode is on and inactiveColor when it is off.
   */
  private int activeColor = 0xDFFFFFFF ;
  private int inactiveColor = 0xDFFFFFFF ;
  /**
   * Last swatch color from onToolbarSwatchReady, painted behind the music controls.
   */
  private int toolbarColor ;
  /**
   * Copy of whatever setTrackTitleText last showed. It is saved across recreation, and it is
   * compared with the no_track string to decide whether a stopped player clears the title.
   */
  private String statusText ;
  /**
   * True while dialog 2, the track info dialog, is meant to be up; its button and cancel listeners
   * clear it, and onCreate uses it to request the saved playlist with a max age of 0.
   */
  boolean showingTrackInfo ;
  /**
   * The trackInfo strings are the content of the track info dialog. showTrackInfo fills them,
   * onPrepareDialog reads them, and onSaveInstanceState saves them so the dialog survives
   * recreation.
   */
  String trackInfoTitle ;
  String trackInfoArtist ;
  String trackInfoAlbum ;
  String trackInfoYear ;
  String trackInfoShoutcast ;
  String trackInfoDescription ;
  /**
   * Vertical scroll offset of the dialog's scroll view, captured on save and reapplied after the
   * description is laid out.
   */
  int trackInfoScrollY ;
  /**
   * The track whose info is being fetched. Non-null means a fetch through dialog 3 is under way,
   * which is why onCreate treats a restored value as a pending request.
   */
  AudioItem trackInfoItem ;
  //
  // The last bad html we received
  //
  volatile String lastBadHtml ;
  /**
   * Whether the toolbar keeps its refresh item; it is set for expandable playlists.
   */
  private boolean needRefreshAction ;
  /**
   * Set when the refresh animation is asked for before the refresh menu item exists.
   * onCreateOptionsMenu starts the animation once the item does exist, and the flag is saved
   * across recreation.
   */
  private boolean progressPending ;
  /**
   * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
   * removed.
   */
  private MenuItem refreshMenuItem ;
  private boolean retainingInstance ;
  /**
   * Result of Playlist.isExpandable for this activity's track arrays; it decides whether the
   * playlist goes through the PlaylistManager on create, restart and stop.
   */
  private boolean playlistExpandable ;
  //
  // Views we need to interact with
  //
  private ImageButton playButton, pauseButton ;
  /**
   * Cached views that the setters look up lazily with findViewById; onStop and playTrackAt null
   * trackTitleView so the next use looks it up again.
   */
  private TextView trackTitleView, currentTimeView, totalTimeView ;
  /**
   * Reassigned from the layout on every updateSeekBar; onStop nulls it, which also ends the
   * progressUpdater loop at its next run.
   */
  private SeekBar seekBar ;

  /**
   * Blinks the current-time label while the player is paused. The Paused state starts it; the
   * other states stop it and force the label visible again.
   */
  private BlinkController blinkTimer ;
  private boolean blinkVisible ;

  /**
   * Resource id passed to AppInfo.getAppName when a share message has no track text.
   */
  int fallbackTitleRes = -1 ;


  //
  // The handler used to update things
  //
  private final Handler handler ;
  //
  // The task used to get track info, artist, album, etc.
  //
  TrackInfoTask trackInfoTask ;

  /**
   * View inflated for dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
   * read its scroll position.
   */
  private View trackInfoView ;
  //
  // Audio Player Receiver object
  //
  private AudioServiceReceiver audioServiceReceiver ;
  //
  // Audio Player SetRingtone BroadcastReceiver object
  //
  private SetRingtoneReceiver ringtoneReceiver ;
  private PlaylistManagerReceiver playlistReceiver ;

  /**
   * One Toast reused by showToast, so a new message replaces the text of the one on screen instead
   * of queueing another.
   */
  private Toast toast = null ;
  /**
   * Cancelled and dropped in onStop; its loop checks isCancelled between tracks.
   */
  private CacheSyncTask cacheSyncTask ;
  //
  // Display rotation when the activity was created
  //
  private int lastRotation = -1 ;

  /**
   * The Handler is created here, so it is bound to the looper of the thread that constructs the
   * activity. Each run of the blink callback flips the current-time label: blinkVisible starts
   * false, so the first run hides the label and sets the flag, the next run shows the label again,
   * and so on until blinkTimer is stopped.
   */
  public Audio294725()
  {
    handler = new Handler() ;
    blinkTimer = new BlinkController(new Runnable() {
      @Override
      public void run() {
        if (currentTimeView != null) {
          if (blinkVisible) {
            currentTimeView.setVisibility(View.VISIBLE) ;
          }
          else {
            currentTimeView.setVisibility(View.INVISIBLE) ;
          }
          blinkVisible = !blinkVisible ;
        }
      }
    });
    blinkVisible = false ;
  }

  //region SetRingtoneReceiver class
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction() ;

      if ("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET".equals(action) == true) {
      }
      else if ("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR".equals(action) == true) {
      }

    }
  }
  //endregion

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    /**
     * Every action is ignored unless isPlaybackActive reports that the service holds this
     * activity's playlist, so a player busy with another playlist does not disturb this screen.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action ;

      action = intent.getAction() ;

      if (isPlaybackActive() == true) {
        if ("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED".equals(action) == true) {
          // The state extra must hold the name of a PlaybackState constant; Enum.valueOf throws
          // for a null or unknown name.
          String state = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.STATE") ;
          intent.getIntExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0) ;

          switch (AudioService.PlaybackState.valueOf(state)) {
            case Preparing:
              // Preparing: show the new track's text, the pause button, a steady time label, and a
              // seek bar reset to zero.
              if (audioService != null) {
                setTrackTitleText(audioService.getNowPlayingText());
              }
              updatePlayPauseVisibility(true) ;
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop() ;
                currentTimeView.setVisibility(View.VISIBLE) ;
              }
              if (seekBar != null) {
                seekBar.setProgress(0) ;
              }
              setCurrentTimeText("0:00") ;
              break ;
            case Stopped:
              // The seek bar may have been nulled by onStop, so it is looked up again before being
              // reset.
              if (seekBar == null) {
                seekBar = (SeekBar)findViewById(R.id.seekbar) ;
              }
              if (seekBar != null) {
                seekBar.setProgress(0) ;
              }
              setCurrentTimeText("0:00") ;
              updatePlayPauseVisibility(false) ;
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop() ;
                currentTimeView.setVisibility(View.VISIBLE) ;
              }
              // Keep the no_track message if it is showing; any other leftover title is cleared.
              if (statusText != null &&
                  statusText.equals(getString(R.string.no_track)) == false) {
                setTrackTitleText("") ;
              }
              break ;
            case Playing:
              // Playing: updateSeekBar reads duration and position from the service and schedules
              // progressUpdater.
              updateSeekBar() ;
              updatePlayPauseVisibility(true) ;
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop() ;
                currentTimeView.setVisibility(View.VISIBLE) ;
              }
              break ;
            case Paused:
              // Paused: the play button returns and the time label starts blinking.
              updatePlayPauseVisibility(false) ;
              if (blinkTimer != null) {
                blinkTimer.start() ;
              }
              break ;
            default:
              break ;
          }

          // Rows are redrawn on each state change so the list can reflect the new state of the
          // current track.
          RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
          if (adapter != null) {
            adapter.notifyDataSetChanged() ;
          }
        }
        else if ("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED".equals(action) == true) {
          int position ;

          if (seekBar != null) {
            // The extra defaults to 0; the same value moves the bar and, formatted by
            // TimeFormatter, becomes the label.
            position = intent.getIntExtra("com.mivorio.dev710560.app776656.extra.SEEK_POSITION", 0) ;
            seekBar.setProgress(position) ;
            setCurrentTimeText(TimeFormatter.format(position)) ;
          }
        }
        else if ("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
          String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.NOW_PLAYING_TEXT") ;
          String newText ;
          // Title choice, in order: a missing or empty text becomes no_track; while the service is
          // stopped and a title other than no_track is showing, the title becomes empty; otherwise
          // the service's text is used as is.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            //
            // No track visible
            //
            newText = getString(R.string.no_track) ;
          }
          else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                   statusText != null &&
                   statusText.equals(getString(R.string.no_track)) == false) {
            //
            // Playback is stopped and a status title other than "No Track" is showing.
            //
            newText = "" ;
          }
          else {
            newText = nowPlayingText ;
          }

          setTrackTitleText(newText);
        }
        else if ("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED".equals(action) == true) {
        }
        else if ("com.mivorio.dev710560.app776656.broadcast.ERROR".equals(action) == true) {
          // The service's error message replaces the title; a broadcast without a message changes
          // nothing.
          String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.ERROR_MESSAGE") ;
          if (errorMessage != null) {
            setTrackTitleText(errorMessage) ;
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
  //region PlaylistManagerReceiver class
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    /**
     * Applies the results of the PlaylistManager's background load, expand and save work. The new
     * playlist instance comes from the static Audio294725_PlaylistManager.getPlaylist, not from
     * the intent.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction() ;

      // Intents from PlaylistManager:
      //    PLAYLIST_LOADED
      //    PLAYLIST_NOT_LOADED
      //    PLAYLIST_SAVED
      //    PLAYLIST_EXPANDED
      //    ERROR (has PlaylistManager.extra.STATUS)

      if ("com.mivorio.dev710560.app776656.Audio294725.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true) {
        // The PlaylistManager successfully loaded the playlist.

        boolean arePlaylistsEqual ;
        Playlist otherPlaylist ;
        Playlist.ShuffleMode savedShuffleMode ;
        Playlist.RepeatMode savedRepeatMode ;

        arePlaylistsEqual = false ;
        // The check runs before playlist is replaced, because afterwards it would compare against
        // the new instance. A service without a playlist counts as a match.
        if (audioService != null &&
            ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist) == true))) {
          //
          // Remember whether the service is playing the playlist we are working with
          // before it gets replaced.
          //
          arePlaylistsEqual = true ;
        }

        //
        // Keep the shuffle and repeat modes chosen by the user.
        //
        savedRepeatMode = getRepeatMode() ;
        // Both modes are read before the swap, so the loaded playlist takes the user's current
        // choices instead of its own.
        savedShuffleMode = getShuffleMode() ;

        otherPlaylist = Audio294725_PlaylistManager.getPlaylist() ;
        // A null playlist from the manager leaves everything unchanged.
        if (otherPlaylist != null) {
          playlist = otherPlaylist ;
          //
          // Reapply the saved modes
          //
          playlist.repeatMode = savedRepeatMode ;
          playlist.shuffleMode = savedShuffleMode ;
          // setPlaylistInService keeps the service's current track when the contents match, and
          // returns without handing over when the service holds a playlist with other tracks.
          setPlaylistInService(playlist) ;

          refreshTrackList() ;
          updateShuffleIcon(getShuffleMode()) ;
          updateRepeatIcon(getRepeatMode()) ;

          // The loaded playlist, with the reapplied modes, is written back through the manager.
          savePlaylist() ;
          // audioService is non-null here, since arePlaylistsEqual can only be true when it was.
          // Because the service was following this screen's playlist, the new instance replaces
          // the service's even when its contents changed.
          if (arePlaylistsEqual == true) {
            audioService.setPlaylist(playlist) ;
            audioService.startIndex = 0 ;
          }

          // After the swap, the seek bar and the blink state are brought in line with the service,
          // which may already be paused.
          updateSeekBar() ;

          if (audioService != null && isPlaybackActive() == true) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start() ;
              }
            }
          }
        }
      }
      else if ("com.mivorio.dev710560.app776656.Audio294725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true) {
        // The PlaylistManager was not able to load the playlist, so expand it again.
        expandPlaylist() ;
      }
      else if ("com.mivorio.dev710560.app776656.Audio294725.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true) {
        // The PlaylistManager successfully expanded the list.
        boolean arePlaylistsEqual ;
        Playlist otherPlaylist ;
        Playlist.ShuffleMode savedShuffleMode ;
        Playlist.RepeatMode savedRepeatMode ;

        // Same steps as PLAYLIST_LOADED, except that nothing is saved here, since expandPlaylist
        // asks the manager to save after expanding, and the seek bar is left as is.
        arePlaylistsEqual = false ;
        if (audioService != null &&
            ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist) == true))) {
          //
          // Remember whether the service is playing the playlist we are working with
          // before it gets replaced.
          //
          arePlaylistsEqual = true ;
        }

        //
        // Keep the shuffle and repeat modes chosen by the user.
        //
        savedRepeatMode = getRepeatMode() ;
        savedShuffleMode = getShuffleMode() ;

        otherPlaylist = Audio294725_PlaylistManager.getPlaylist() ;
        if (otherPlaylist != null) {
          playlist = otherPlaylist ;
          //
          // Reapply the saved modes
          //
          playlist.repeatMode = savedRepeatMode ;
          playlist.shuffleMode = savedShuffleMode ;
          setPlaylistInService(playlist) ;

          refreshTrackList() ;
          updateShuffleIcon(getShuffleMode()) ;
          updateRepeatIcon(getRepeatMode()) ;

          if (arePlaylistsEqual == true) {
            audioService.setPlaylist(playlist) ;
            audioService.startIndex = 0 ;
          }
        }

        // Runs whether or not a playlist arrived, so the refresh spinner started by expandPlaylist
        // stops when the expansion ends.
        stopRefreshAnimation() ;
      }
      else if ("com.mivorio.dev710560.app776656.Audio294725.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true) {
        // The PlaylistManager saved the playlist.
      }
      else if ("com.mivorio.dev710560.app776656.Audio294725.PlaylistManager.broadcast.ERROR".equals(action) == true) {
        String statusString ;

        // The status must name a PlaylistStatus constant. Only ERROR_EXPANDING has an effect: it
        // ends the refresh animation that a failed expansion would otherwise leave running.
        statusString = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS") ;
        if (statusString != null) {
          switch (PlaylistStatus.valueOf(statusString)) {
            case ERROR_EXPANDING:
              // The PlaylistManager was unable to expand the playlist
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }
  //endregion

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Sets up the controls and the list, restores saved dialog and refresh state, then gets a
    // playlist in one of three ways: ask the manager to load the saved one, build it directly from
    // resources, or wait for a manager that is already busy.
    super.onCreate(savedInstanceState) ;

    ViewStub musicStub ;
    boolean wantsTrackInfo ;
    long maxAge ;

    setToolbarTitle(R.string.Audio294725_activity_title) ;

    // The stub gets -1 as its inflated id, so the inflated layout keeps the id from its own file;
    // if inflation yields nothing, the stub is hidden.
    musicStub = (ViewStub)findViewById(R.id.music_controls) ;
    if (musicStub != null) {
      musicStub.setLayoutResource(R.layout.music_controls) ;
      musicStub.setInflatedId(-1);
      if (musicStub.inflate() == null) {
        musicStub.setVisibility(View.GONE);
      }
    }

    //
    //  Setting up custom handlers
    //
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play) ;
    }
    if (playButton != null) {
      playButton.setOnClickListener(this) ;
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause) ;
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this) ;
    }
    // All transport and mode buttons report to onClick, which tells them apart by view id; buttons
    // missing from the layout are skipped.
    ImageButton prevButton = findViewById(R.id.prev) ;
    if (prevButton != null) {
      prevButton.setOnClickListener(this) ;
    }

    ImageButton nextButton = findViewById(R.id.next) ;
    if (nextButton != null) {
      nextButton.setOnClickListener(this) ;
    }

    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle) ;
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this) ;
    }

    ImageButton repeatButton = findViewById(R.id.indicator_repeat) ;
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this) ;
    }

    // The layout must contain the recycler view, since it is used without a null check from here
    // on.
    recyclerView = (RecyclerView)findViewById(R.id.recycler) ;
    recyclerView.setHasFixedSize(true) ;
    layoutManager = new LinearLayoutManager(this) ;
    recyclerView.setLayoutManager(layoutManager);

    // Becomes true when a track info fetch was in progress before recreation; it forces a fresh
    // playlist load below.
    wantsTrackInfo = false ;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo") ;
      // The key must match the one written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html") ;
      //
      // A track info request that was in progress
      //
      trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo") ;
      if (trackInfoItem != null) {
        wantsTrackInfo = true ;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle") ;
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum") ;
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist") ;
      trackInfoYear = savedInstanceState.getString("TrackInfoYear") ;
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast") ;
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription") ;
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0) ;

      statusText = savedInstanceState.getString("StatusText") ;
      // Restoring the title through setTrackTitleText also puts it back into statusText.
      if (statusText != null) {
        setTrackTitleText(statusText) ;
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady") ;
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction") ;
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable") ;

    }

    pendingRefresh = false ;

    // When the manager is idle, this activity decides how to get the playlist. When it is busy,
    // the result arrives by broadcast to PlaylistManagerReceiver once onStart has registered it.
    if (Audio294725_PlaylistManager.isLoadingOrExpanding(this) == false) {
      //
      // Check whether the playlist has to be expanded.
      //
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio294725_track_types, R.array.Audio294725_track_files) ;
      if (playlistExpandable == true) {
        needRefreshAction = true ;
        // 24*60*60*1000 = 86,400,000 ms, one day, is passed as the max age of the saved file; 0 is
        // passed instead when track info is wanted or showing.
        maxAge = 24*60*60*1000 ;
        if ((wantsTrackInfo == true) || (showingTrackInfo == true)) {
          maxAge = 0 ;
        }
        loadPlaylist(maxAge) ;
      }
      else {
        //
        // Create the playlist directly.
        //
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this) ;
        // A playlist that needs no expansion is built synchronously from the file, title,
        // description and type arrays and is shown at once.
        expander.id = "Audio294725/playlist_776656_710560_294725" ;
        Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Audio294725_track_files, R.array.Audio294725_track_titles, R.array.Audio294725_track_descriptions, R.array.Audio294725_track_types) ;
        tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC ;
        tracksExpander.shuffleMode = getShuffleMode() ;
        tracksExpander.repeatMode = getRepeatMode() ;
        tracksExpander.className = getClass().getName() ;
        playlist = tracksExpander.build() ;
        refreshTrackList() ;
      }
    }
    else {
      //
      // The PlaylistManager is already running. See if we need to start the
      // animation so it shows.
      //
      if (savedInstanceState == null) {
        // The flags are computed here only on a fresh start; after recreation they were restored
        // from the bundle.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio294725_track_types, R.array.Audio294725_track_files) ;
        needRefreshAction = playlistExpandable ;
      }
      if (Audio294725_PlaylistManager.isExpanding(this) == true) {
        // If the menu is not ready, startRefreshAnimation records the request in progressPending.
        startRefreshAnimation() ;
      }
    }
    // Hardware volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    //
    // Set up the content ad
    //
    AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout)) ;

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation() ;
    }

    // -1 makes applyThemeColors take its colors from the toolbar theme.
    applyThemeColors(-1) ;
  }

  /**
   * Saves the list position and the playlist state to preferences on every pause, so
   * refreshTrackList can scroll back to that position later.
   */
  @Override
  protected void onPause()
  {
    super.onPause() ;

    saveViewState() ;

    retainingInstance = false ;
  }

  @Override
  protected void onResume()
  {
    super.onResume() ;
  }

  /**
   * Only expandable playlists are refreshed on return. A manager that finished expanding while the
   * activity was stopped triggers a new expansion, and one that finished saving triggers a reload
   * with a one-day max age; other statuses leave the playlist as it is.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart() ;

    if (playlistExpandable == true) {
      AdManager.refresh() ;
      PlaylistStatus status = Audio294725_PlaylistManager.getStatus(this) ;
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist() ;
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24*60*60*1000) ;
      }
    }
  }

  /**
   * Binds to AudioService once per start/stop cycle and registers the three receivers. Each
   * receiver is guarded by a null check, so it is not registered twice. The bind intent carries
   * the START action and player type 0, and BIND_AUTO_CREATE creates the service if it is not
   * running.
   */
  @Override
  protected void onStart()
  {
    super.onStart() ;

    IntentFilter filter ;

    playerType = PodcastPreferences.getPlayerType(this) ;

    if ((serviceBound == false) && (bindRequested == false)) {
      bindRequested = true ;
      Intent startIntent = new Intent("com.mivorio.dev710560.app776656.audio.action.START", null, this, AudioService.class) ;
      startIntent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0) ;
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE) ;
    }

    if (audioServiceReceiver == null) {
      filter = new IntentFilter("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED") ;
      filter.addAction("com.mivorio.dev710560.app776656.broadcast.NOW_PLAYING_TEXT_CHANGED") ;
      filter.addAction("com.mivorio.dev710560.app776656.broadcast.POSITION_CHANGED") ;
      filter.addAction("com.mivorio.dev710560.app776656.broadcast.TRACK_CHANGED") ;
      filter.addAction("com.mivorio.dev710560.app776656.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver() ;
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter) ;
      }
    }

    if (ringtoneReceiver == null) {
      filter = new IntentFilter("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_SET") ;
      filter.addAction("com.mivorio.dev710560.app776656.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver() ;
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter) ;
      }
    }

    if (playlistReceiver == null) {
      filter = new IntentFilter("com.mivorio.dev710560.app776656.Audio294725.PlaylistManager.broadcast.PLAYLIST_LOADED") ;
      filter.addAction("com.mivorio.dev710560.app776656.Audio294725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED") ;
      filter.addAction("com.mivorio.dev710560.app776656.Audio294725.PlaylistManager.broadcast.PLAYLIST_SAVED") ;
      filter.addAction("com.mivorio.dev710560.app776656.Audio294725.PlaylistManager.broadcast.PLAYLIST_EXPANDED") ;
      filter.addAction("com.mivorio.dev710560.app776656.Audio294725.PlaylistManager.broadcast.ERROR") ;
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver() ;
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter) ;
      }
    }


    // Updates the bar now in case the service is already bound; otherwise onServiceConnected does
    // it.
    updateSeekBar() ;
  }

  /**
   * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
   * expanding, stops background work, unbinds, unregisters the receivers and drops cached views.
   */
  @Override
  protected void onStop()
  {
    super.onStop() ;

    if (playlistExpandable == true) {
      if (Audio294725_PlaylistManager.isSavingOrExpanding(this) == false) {
        savePlaylist() ;
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true) ;
      cacheSyncTask = null ;
    }

    // Unbinding happens only after a connection arrived; both flags are reset so the next onStart
    // binds again.
    if (serviceBound == true) {
      unbindService(playerConnection) ;
      serviceBound = false ;
      bindRequested = false ;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver) ;
      audioServiceReceiver = null ;
    }

    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver) ;
      ringtoneReceiver = null ;
    }

    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver) ;
      playlistReceiver = null ;
    }

    // Nulling the seek bar stops the progressUpdater loop at its next run; the title view is
    // looked up again on next use.
    seekBar = null ;
    trackTitleView = null ;
    if (blinkTimer != null) {
      blinkTimer.stop() ;
    }
    // The time label is made visible so it is not left hidden partway through a blink.
    if (currentTimeView != null) {
      currentTimeView.setVisibility(View.VISIBLE) ;
    }
    stopRefreshAnimation() ;
  }

  /**
   * Cancels any metadata fetch so its callback does not act after destruction, and drops the
   * service reference.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy() ;

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true) ;
      trackInfoTask = null ;
    }
    trackInfoItem = null ;

    audioService = null ;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false ;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false ;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true ;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes) ;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentResolver.isReachable(this, "material") ;
  }

  /**
   * A swatch of -1 means no color was extracted, so the music controls keep their background. The
   * title color is passed on either way, and -1 there makes applyThemeColors use the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int titleColor)
  {
    LinearLayout musicControls ;
    if (swatchColor != -1) {
      toolbarColor = swatchColor ;
      musicControls = (LinearLayout)findViewById(R.id.music_controls) ;
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor) ;
      }
    }
    applyThemeColors(titleColor) ;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main) ;
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio" ;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio294725_activity_title) ;
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event" ;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Maps a RingtoneManager type to the label used in toasts; any type other than ringtone,
   * notification or alarm throws IllegalArgumentException.
   */
  private String getSoundTypeLabel(int soundType)
  {
    String toastMessage ;

    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        toastMessage = getString(R.string.ringtone) ;
        break ;
      case RingtoneManager.TYPE_NOTIFICATION:
        toastMessage = getString(R.string.notification_sound) ;
        break ;
      case RingtoneManager.TYPE_ALARM:
        toastMessage = getString(R.string.alarm_sound) ;
        break ;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType) ;
    }

    return toastMessage ;
  }

  //
  // Set the track at the given position as ringtone, notification or alarm sound
  //
  private void setSoundFromTrack(int position, int soundType)
  {
    // Setting a sound requires mounted external storage. After that the checks run in order: the
    // playlist must exist (otherwise a toast and return), the position must be valid, the track
    // must not be a live stream, and a ringtone also needs phone service.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == true) {

      AudioItem currentTrack ;

      currentTrack = null ;
      if (playlist != null) {
        if (playlist.isValidIndex(position) == true) {
          currentTrack = playlist.getItem(position) ;
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show() ;
        return ;
      }
      if (currentTrack != null) {
        if (currentTrack.source.isLive() == true) {
          // A live stream cannot become a sound, so the toast names the kind of sound that was
          // refused.
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show() ;
        }
        else if (hasPhoneService() == false && soundType == RingtoneManager.TYPE_RINGTONE) {
          // Devices without telephony cannot take a ringtone; notification and alarm sounds are
          // still allowed.
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show() ;
        }
        else {
          Intent intent ;
          // The work is handed to SetRingtoneService with the item, the playlist's folder and the
          // type as extras.
          intent = new Intent(this, SetRingtoneService.class) ;
          intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_ITEM", currentTrack) ;
          intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_FOLDER", playlist.folder) ;
          intent.putExtra("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_TYPE", soundType) ;
          startService(intent) ;
        }
      }
      else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show() ;
    }
  }

  /*
    Initialize and show the track info dialog
   */
  void showTrackInfo(final AudioItem item, final StreamStatus trackInfo)
  {
    // Clearing trackInfoTask and trackInfoItem first marks the fetch as finished. The UI work is
    // posted to handler so it runs on the handler's thread, and the progress dialog is removed
    // before the info dialog is shown.
    trackInfoTask = null ;
    trackInfoItem = null ;

    if (handler != null) {
      handler.post(new Runnable() {
         @Override
         public void run()
         {
           removeDialog(3) ;
           // A null result, or one that is StreamStatus.empty() by reference, shows only the item's
           // own title and description.
           if ((trackInfo != null) && (trackInfo != StreamStatus.empty())) {
             String newLine = System.getProperty("line.separator") ;

             // Example: item title "Station" with song title "Tune" gives "Station", two line
             // separators, then "Tune"; an empty song title leaves just "Station".
             if (trackInfo.getSongTitle().length() > 0) {
               trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle() ;
             }
             else {
               trackInfoTitle = item.title ;
             }

             // Status 0 reads as offline and any other value as online. The lines after it give
             // current and unique listeners, then peak listeners, maximum listeners and bitrate,
             // one per line.
             trackInfoShoutcast = (trackInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline) ;
             trackInfoShoutcast += newLine + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) ;
             trackInfoShoutcast += newLine + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) ;
             trackInfoShoutcast += newLine + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) ;
             trackInfoShoutcast += newLine + getString(R.string.metadata_bitrate, trackInfo.bitrate) ;
           }
           else {
             trackInfoTitle = item.title;
             trackInfoShoutcast = "";
           }
           // Stream info has no artist, album or year, so those sections are blanked and
           // onPrepareDialog hides them; the scroll resets to the top for a new dialog.
           trackInfoArtist = "" ;
           trackInfoAlbum = "" ;
           trackInfoYear = "" ;
           trackInfoDescription = item.description ;
           trackInfoScrollY = 0 ;
           showingTrackInfo = true ;
           // Dialog 2 is filled from the fields just set, in onPrepareDialog.
           showDialog(2) ;
           isNewBadHtml(item.url) ;
         }
       }) ;
    }
  }

  //
  // Ask the PlaylistManager to load the saved playlist
  //
  private void loadPlaylist(long maxAge)
  {
    // The manager service reads the named JSON file, with the max age in milliseconds as an extra;
    // the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    Intent playlistIntent ;

    playlistIntent = new Intent("com.mivorio.dev710560.app776656.Audio294725.PlaylistManager.action.LOAD", null, this, Audio294725_PlaylistManager.class) ;
    playlistIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio294725_playlist.json") ;
    playlistIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge) ;
    startService(playlistIntent) ;
  }

  //
  // Ask the PlaylistManager to save the current playlist
  //
  private void savePlaylist()
  {
    // The playlist is passed through the manager's static setter before the service starts, since
    // the intent carries only the file name.
    Intent playlistIntent ;

    playlistIntent = new Intent("com.mivorio.dev710560.app776656.Audio294725.PlaylistManager.action.SAVE", null, this, Audio294725_PlaylistManager.class) ;
    playlistIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio294725_playlist.json") ;
    Audio294725_PlaylistManager.setPlaylist(playlist) ;
    startService(playlistIntent) ;
  }

  /**
   * Seeds the manager with a playlist built without resource arrays but carrying the id, modes and
   * class name, then sends the four resource array ids so the manager can fill in the tracks.
   */
  private void expandPlaylist()
  {
    Intent playlistIntent ;
    Playlist.PlaylistExpander expander ;

    //
    // Start the expansion
    //
    playlistIntent = new Intent("com.mivorio.dev710560.app776656.Audio294725.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio294725_PlaylistManager.class) ;
    expander = new Playlist.PlaylistExpander(this) ;
    expander.id = "Audio294725/playlist_776656_710560_294725" ;

    expander.source = Playlist.PlaylistSource.AUTOMATIC ;
    expander.shuffleMode = getShuffleMode() ;
    expander.repeatMode = getRepeatMode() ;
    expander.className = getClass().getName() ;

    Audio294725_PlaylistManager.setPlaylist(expander.build()) ;

    playlistIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294725_track_files) ;
    playlistIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294725_track_titles) ;
    playlistIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294725_track_descriptions) ;
    playlistIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294725_track_types) ;
    playlistIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", "Audio294725_playlist.json") ;
    // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
    // does not save.
    playlistIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true) ;
    startService(playlistIntent) ;

    startRefreshAnimation() ;
  }

  //
  // Show the playlist in the track list and restore the list position
  //
  private void refreshTrackList()
  {
    // The adapter is created once, with this activity as its click and context menu listener;
    // later calls swap the playlist into the same adapter.
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio294725)) ;
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter() ;
        if (adapter != null) {
          adapter.setPlaylist(playlist) ;
        }
      }
      // Scrolls to the index saved by saveViewState, or to 0 if none was saved.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE) ;
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0) ;
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex) ;
        }
      }
      if (pendingRefresh && playlist != null && audioService != null) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist()) ;
        // Java binds && tighter than ||, so this reads: play the first track if the service is
        // stopped, or if it is paused on a different playlist.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrackAt(0) ;
        }
        pendingRefresh = false ;
      }
    }
  }

  //
  // Save the view state when closing down.
  //
  private void saveViewState()
  {
    // Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
    // player state name and current index. commit writes synchronously, so the values are stored
    // before the method returns.
    int viewPosition ;
    SharedPreferences prefs ;

    if (layoutManager != null) {
      viewPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (viewPosition == RecyclerView.NO_POSITION) {
        viewPosition = 0;
      }
      prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", viewPosition);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name()) ;
            editor.putInt("currentTrack", playlist.getCurrentIndex()) ;
          }
          editor.commit();
        }
      }
    }
  }

  //
  // Set the playlist in the service, keeping the track the service is on.
  //
  private void setPlaylistInService(Playlist aPlaylist)
  {
    // Hands aPlaylist to the service while keeping its place. When the service holds a playlist
    // with the same tracks but as a different instance, the current index is carried over. The
    // service playlist's own index is used if its item there is the service's current item;
    // otherwise the current item is looked up in aPlaylist by item and then by uri.
    Playlist iPlaylist ;

    if (audioService != null && aPlaylist != null) {
      iPlaylist = audioService.getPlaylist() ;
      if (iPlaylist != null) {
        Playlist.reset() ;
        if (iPlaylist != aPlaylist) {
          // A playlist with different tracks stays in the service untouched, and aPlaylist is not
          // handed over at all.
          if (iPlaylist.isSameAs(aPlaylist) == false) {
            return ;
          }
          int trackIndex = iPlaylist.getCurrentIndex() ;
          // Example: the service list is at index 2 but is playing the item that sits at index 5
          // in aPlaylist; the check fails, indexOf finds 5, and aPlaylist moves to 5.
          if (trackIndex == -1 || AudioItem.isSameTrack(iPlaylist.getItem(trackIndex), audioService.getCurrentItem()) == false) {
            AudioItem currentItem = audioService.getCurrentItem() ;
            if (currentItem != null) {
              trackIndex = aPlaylist.indexOf(currentItem) ;
              if (trackIndex == -1) {
                trackIndex = aPlaylist.indexOfUri(currentItem.url) ;
              }
            }
            else {
              trackIndex = -1 ;
            }
          }
          // An index of -1 or out of range leaves aPlaylist's own current index.
          if (aPlaylist.isValidIndex(trackIndex)) {
            aPlaylist.setCurrentIndex(trackIndex) ;
          }
        }
        // aPlaylist takes over the service's playback state, which saveViewState later records.
        aPlaylist.playerState = audioService.getState() ;
      }
      audioService.setPlaylist(aPlaylist) ;
      audioService.startIndex = 0 ;
    }
  }

  /**
   * True only when the service is bound and its playlist has the same tracks as this screen's, as
   * Playlist.isSameAs judges; a null service playlist is passed to isSameAs as is.
   */
  private boolean isPlaybackActive()
  {
    return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
  }

  private void setTrackTitleText(String newText)
  {
    // statusText is updated even when the view is not found, so the text can still be saved and
    // restored.
    statusText = newText ;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title) ;
    }

    if (trackTitleView != null) {
      trackTitleView.setText(newText) ;
    }
  }

  private void setCurrentTimeText(String newText)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current) ;
    }

    if (currentTimeView != null) {
      currentTimeView.setText(newText) ;
    }
  }

  private void setTotalTimeText(String newText)
  {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total) ;
    }

    if (totalTimeView != null) {
      totalTimeView.setText(newText) ;
    }
  }

  /**
   * Rebuilds the seek bar from the service. It is disabled, and the method returns, unless
   * playback is active. For a prepared player the max is the duration and the progress is the
   * position, with -1 shown as 0:00, and progressUpdater is scheduled one second later while
   * playing; an unprepared player gets progress 0.
   */
  private void updateSeekBar()
  {
    int currentPlaybackPosition ;
    int totalTrackTime ;

    seekBar = (SeekBar)findViewById(R.id.seekbar) ;
    if (seekBar != null) {
      if (audioService == null || isPlaybackActive() == false) {
        seekBar.setEnabled(false) ;
        return ;
      }
      seekBar.setEnabled(true) ;

      if (audioService.isPrepared() == true) {
        seekBar.setMax(audioService.getDuration()) ;
        // The title is filled from the service only when no title view is cached yet, for example
        // after onStop or playTrackAt dropped it.
        if (trackTitleView == null) {
          setTrackTitleText(audioService.getNowPlayingText()) ;
        }
        currentPlaybackPosition = audioService.getPosition() ;
        if (currentPlaybackPosition != -1) {
          seekBar.setProgress(currentPlaybackPosition) ;
          setCurrentTimeText(TimeFormatter.format(currentPlaybackPosition)) ;
        }
        else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00") ;
        }
        totalTrackTime = audioService.getDuration() ;
        if (totalTrackTime != -1) {
          setTotalTimeText(TimeFormatter.format(totalTrackTime)) ;
        }
        else {
          setTotalTimeText("0:00") ;
        }

        if (audioService.isPlaying() == true) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        seekBar.setProgress(0);
      }

      // The listener is replaced on each call. Only user drags are acted on, and they seek only
      // while playback is active; the label follows the thumb either way.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          if (fromUser && (audioService != null)) {
            if (isPlaybackActive() == true) {
              audioService.seekTo(progress) ;
            }
            setCurrentTimeText(TimeFormatter.format(progress)) ;
          }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
      });

      // updatePlayPauseVisibility combines isPlaying with isPlaybackActive.
      updatePlayPauseVisibility(audioService.isPlaying()) ;
    }
  }

  //
  // Callback for service binding, passed to bindService()
  //
  private ServiceConnection playerConnection = new ServiceConnection() {

    // Takes the service instance from the binder, marks it bound and syncs the seek bar and blink
    // state, then settles which playlist instance both sides use.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      Playlist iPlaylist ;

      // cast the IBinder and get the service instance
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true ;
      updateSeekBar() ;

      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start() ;
        }
      }

      //
      // If the service already has a playlist with the same tracks, use its
      // instance so we see the same state as the player. Otherwise hand ours over.
      //
      if (playlist != null && audioService != null) {
        iPlaylist = audioService.getPlaylist() ;
        // A service playlist with the same tracks is adopted, so this screen and the player share
        // one object and its current index, and the adapter is pointed at it too. A service
        // playlist with other tracks is left alone.
        if (iPlaylist != null && iPlaylist.size() != 0) {
          if (playlist.isSameAs(iPlaylist) == true) {
            playlist = iPlaylist ;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false) ;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(iPlaylist) ;
            }
          }
        }
        else {
          // A service with no playlist, or an empty one, receives this screen's playlist without
          // starting playback.
          audioService.setPlaylist(playlist) ;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false) ;
        }
        if (pendingRefresh == true) {
          playTrackAt(0) ;
          pendingRefresh = false ;
        }
      }

      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      // Only the flag is reset; audioService keeps its reference until onDestroy.
      serviceBound = false ;
    }
  };

  //
  // Callback for cache service binding
  //
  private ServiceConnection cacheConnection = new ServiceConnection() {

    // Stores the cache service and asks it to load the named cache file; when the service goes
    // away, the session handle is dropped too.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // cast the IBinder and get the service instance
      ServiceBinder binder;

      binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true ;

      cacheService.requestLoad("Audio294725_cache.dat") ;
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      cacheBound = false ;
      cacheSession = null;
    }
  };

  //
  // Code for running a command to update the progress bar and time display
  //
  private Runnable progressUpdater = new Runnable()
  {
    // Re-posts itself on the seek bar every 1000 ms while the service reports playing. It ends
    // when the service or the seek bar is gone or when playback stops. A position of -1 reaches
    // setProgress unchanged, but the label shows 0:00.
    @Override
    public void run()
    {
      if (audioService == null) {
        return ;
      }
      if (seekBar == null) {
        return ;
      }
      int position = audioService.getPosition() ;
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormatter.format(position)) ;
      }
      else {
        seekBar.setProgress(position);
        setCurrentTimeText("0:00") ;
      }

      if (audioService.isPlaying() == true) {
        seekBar.postDelayed(progressUpdater, 1000L) ;
      }
    }
  };

  //
  // Playlist actions
  //
  private void playTrackAt(int trackIndex)
  {
    // Moves the playlist cursor, then plays only if the adapter has an item at that index and the
    // service is known. The service gets this playlist instance directly, replacing whatever it
    // held.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex) ;
    }
    AudioItem trackToPlay = null ;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter() ;
    if (adapter != null) {
      trackToPlay = adapter.getItem(trackIndex) ;
    }

    if (trackToPlay != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist) ;
        audioService.startIndex = 0 ;
        audioService.setAutoPlay(false) ;

        Intent intent ;
        // The play action name comes from the service; the index travels as the TRACK_INDEX extra.
        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()) ;
        intent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", trackIndex) ;
        startService(intent) ;
        // The title view is dropped so the next setTrackTitleText finds it again.
        trackTitleView = null ;
        // If the binding was lost, the same play intent is used to bind again; otherwise the seek
        // bar is refreshed at once.
        if (serviceBound == false) {
          bindRequested = true ;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE) ;
        }
        else {
          updateSeekBar() ;
        }
      }
    }
  }

  //
  // Button handlers
  //
  @Override
  public void onClick(View view)
  {
    int buttonId ;

    if (view != null) {

      buttonId = view.getId() ;
      if (buttonId == R.id.play) {
        // play
        if (audioService != null) {
          // Play hands this screen's playlist to the service and starts it at the playlist's
          // current index, or at 0 without a playlist.
          audioService.setPlaylist(playlist) ;
          audioService.startIndex = 0 ;

          Intent playIntent ;
          playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()) ;
          playIntent.putExtra("com.mivorio.dev710560.app776656.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0) ;
          playIntent.putExtra("com.mivorio.dev710560.app776656.extra.PLAYER_TYPE", 0) ;
          startService(playIntent) ;

          getEventName() ;
          getActivityTitleForAnalytics() ;
        }
      }
      else if (buttonId == R.id.pause) {
        // pause
        if (audioService != null) {
          Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass()) ;
          startService(playIntent) ;
        }
      }
      else if (buttonId == R.id.stop) {
        // stop
        if (audioService != null) {
          Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()) ;
          startService(playIntent) ;
        }
      }
      else if (buttonId == R.id.prev) {
        // playing prev track
        if (isPlaybackActive()) {
          // With the service on this playlist, previous and next go through the service. Otherwise
          // only the local cursor moves and the rows are redrawn, with no playback.
          Intent playIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass()) ;
          startService(playIntent) ;
        }
        else if (playlist != null) {
          playlist.previous() ;
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show() ;
        }
      }
      else if (buttonId == R.id.next) {
        // playing next track
        if (isPlaybackActive()) {
          Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass()) ;
          startService(playIntent) ;
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL) ;
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show() ;
        }
      }
      else if (buttonId == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on)) ;
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off)) ;
        }
      }
      else if (buttonId == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
        Playlist.RepeatMode repeatMode = getRepeatMode() ;
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)) ;
            break ;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)) ;
            break ;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)) ;
            break ;
          default:
            break ;
        }
      }
    }
  }

  //
  // Action bar
  //
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater ;

    menuInflater = getMenuInflater() ;
    //
    // Specify which menu to use
    //
    menuInflater.inflate(R.menu.audio_list_options_menu, menu) ;

    // shareInMenu pins share to the toolbar; otherwise the item is removed.
    if (shareInMenu == true) {
      MenuItem shareItem = menu.findItem(R.id.share) ;
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp) ;
        }
      }
    }
    else {
      menu.removeItem(R.id.share) ;
    }
    // The refresh item exists only when needRefreshAction is set. Finding it here is the point
    // where a deferred request in progressPending can finally start the animation.
    if (needRefreshAction == true) {
      refreshMenuItem = menu.findItem(R.id.refresh) ;
      if (progressPending == true) {
        startRefreshAnimation() ;
      }
    }
    else {
      refreshMenuItem = null ;
      menu.removeItem(R.id.refresh) ;
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false) ;
  }

  /**
   * The stored preference wins, with SEQUENTIAL as its default. The fallbacks to the playlist, the
   * service or SEQUENTIAL run only if no preferences object comes back; a stored string that is
   * not a ShuffleMode name makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode ;
    SharedPreferences prefs ;

    shuffleMode = null ;
    prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", Context.MODE_PRIVATE) ;
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) ;
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode ;
      }
      else if (audioService != null) {
        shuffleMode =  audioService.getShuffleMode() ;
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL ;
      }
    }

    return shuffleMode ;
  }

  /**
   * Applies the mode to this screen's playlist and to the service's, then updates the icon and
   * persists the mode. Switching to SHUFFLE reorders this playlist; the service's playlist is
   * shuffled only if its order differs from this one, so a shared instance is not shuffled twice.
   */
  private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
  {
    SharedPreferences prefs ;

    Playlist serviceList ;

    if (playlist != null) {
      playlist.shuffleMode = newMode ;
      if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle() ;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    serviceList = null ;
    if (audioService != null) {
      serviceList = audioService.getPlaylist() ;
    }
    if (serviceList != null) {
      serviceList.shuffleMode = newMode ;
      if (serviceList.shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
          ((playlist == null) || (serviceList.hasSameOrder(playlist) == false))) {
        serviceList.shuffle() ;
      }
    }

    updateShuffleIcon(newMode);

    prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", Context.MODE_PRIVATE) ;
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored under PLAYLIST_MODE in the preferences file that getShuffleMode reads.
        editor.putString("PLAYLIST_MODE", newMode.name()) ;
        editor.commit() ;
      }
    }

    // Menu callers pass null, so no toast appears; the buttons pass a message.
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Same lookup as getShuffleMode, under REPEAT_MODE with OFF as the default.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode ;
    SharedPreferences prefs ;

    repeatMode = null ;
    prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", Context.MODE_PRIVATE) ;
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) ;
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode ;
      }
      else if (audioService != null) {
        repeatMode =  audioService.getRepeatMode() ;
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF ;
      }
    }

    return repeatMode ;
  }

  /**
   * Unlike shuffle, the repeat mode goes to the service through its own setter rather than to its
   * playlist; the local playlist, the icon and the preference follow.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String message)
  {
    SharedPreferences prefs ;

    if (audioService != null) {
      audioService.setRepeatMode(newMode) ;
    }

    if (playlist != null) {
      playlist.repeatMode = newMode ;
    }
    updateRepeatIcon(newMode);

    prefs = getSharedPreferences("com.mivorio.dev710560.app776656.AudioActivity", Context.MODE_PRIVATE) ;
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", newMode.name()) ;
        editor.commit() ;
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }


  /**
   * Returns true for handled items, so the base class sees only the rest. The shuffle items set
   * handled to false, so they also reach the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int itemId = item.getItemId() ;
    boolean handled ;

    handled = false ;

    switch (itemId) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      case R.id.refresh:
        // Refresh saves the list position, then restarts the expansion, which shows the spinner.
        saveViewState() ;
        expandPlaylist() ;
        getEventName() ;
        getActivityTitleForAnalytics() ;
        handled = true ;
        break;
      case R.id.share:
        String shareMessage ;
        String nowPlayingText ;

        // While the player is prepared, the share text is "listening to" plus the now-playing
        // text, unless that text is empty or no_track, followed by the track uri when it is
        // shareable; otherwise the text is built from this playlist's current item. Example:
        // now-playing "Song" and a shareable uri give the listening_to string for "Song", a space,
        // then the uri.
        nowPlayingText = "" ;
        if (audioService != null && audioService.isPrepared() == true) {
          nowPlayingText = audioService.getNowPlayingText() ;
          if (nowPlayingText != null && nowPlayingText.length() > 0 && nowPlayingText.equals(getString(R.string.no_track)) == false) {
            nowPlayingText = getString(R.string.listening_to, nowPlayingText) ;
          }
          else {
            nowPlayingText = "" ;
          }
          AudioItem currentTrack = audioService.getCurrentItem() ;
          if (currentTrack != null && currentTrack.hasShareableUri()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " " ;
            }
            nowPlayingText += currentTrack.url ;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentTrack ;

          currentTrack = playlist.getCurrentItem() ;
          nowPlayingText = buildNowPlayingText(currentTrack) ;
        }
        shareMessage = nowPlayingText ;
        // With no text at all, the share message names the app instead.
        if (shareMessage.length() == 0) {
          shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleRes)) ;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND) ;
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        startActivity(shareIntent) ;
        handled = true ;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null) ;
        handled = false ;
        break ;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null) ;
        handled = false ;
        break ;
      case R.id.repeat_mode_off:
        // Repeat menu items act only when a playlist exists; otherwise the item falls through to
        // the base class.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true ;
        }
        break ;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true ;
        }
        break ;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true ;
        }
        break ;
      default:
        break ;
    }

    return handled || super.onOptionsItemSelected(item) ;
  }


  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleModeMenuItem ;

    // Checks the submenu entry matching the current shuffle and repeat modes before the menu
    // opens; an unknown repeat mode checks the off entry.
    shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode) ;
    if (shuffleModeMenuItem != null) {
      SubMenu subMenu = shuffleModeMenuItem.getSubMenu() ;
      if (subMenu != null) {
        int itemId ;
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          itemId = R.id.shuffle_mode_off ;
        }
        else {
          itemId = R.id.shuffle_mode_on ;
        }
        MenuItem selectedMenuItem = subMenu.findItem(itemId) ;
        if (selectedMenuItem != null) {
          selectedMenuItem.setChecked(true) ;
        }
      }
    }

    MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode) ;
    if (repeatModeMenuItem != null) {
      SubMenu subMenu = repeatModeMenuItem.getSubMenu() ;
      if (subMenu != null) {
        int itemId ;
        Playlist.RepeatMode repeatMode = getRepeatMode() ;
        switch (repeatMode) {
          case OFF:
            itemId = R.id.repeat_mode_off ;
            break ;
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single ;
            break ;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all ;
            break ;
          default:
            itemId = R.id.repeat_mode_off ;
            break ;
        }

        MenuItem selectedMenuItem = subMenu.findItem(itemId) ;
        if (selectedMenuItem != null) {
          selectedMenuItem.setChecked(true) ;
        }
      }
    }

    return super.onPrepareOptionsMenu(menu) ;
  }

  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton imageButton ;

    // SEQUENTIAL resets the drawable and dims it with inactiveColor; SHUFFLE only recolors with
    // activeColor and keeps the current drawable.
    imageButton = (ImageButton)findViewById(R.id.indicator_shuffle) ;
    if (imageButton != null) {
      switch (mode) {
        case SEQUENTIAL:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break ;
        case SHUFFLE:
          imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break ;
        default:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break ;
      }
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView imageView ;

    // ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and OFF use the plain repeat
    // drawable and differ by color: activeColor for ALL_TRACKS, inactiveColor for OFF.
    imageView = (ImageView)findViewById(R.id.indicator_repeat) ;
    if (imageView != null) {
      switch (mode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break ;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break ;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break ;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break ;
      }
    }
  }

  //
  // Apply the toolbar title color to the music controls. A color of -1 means
  // the color is taken from the toolbar theme.
  //
  private void applyThemeColors(int titleColor)
  {
    // Works out activeColor, derives inactiveColor from it, and paints the controls: transport
    // buttons, title and time labels get activeColor, and the shuffle and repeat indicators get
    // inactiveColor. With -1, activeColor becomes the toolbar theme's primary color, or stays as
    // it was when the theme attribute resolves to 0.
    int toolbarTheme ;

    if (titleColor == -1) {
      toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme) ;
      if (toolbarTheme != 0) {
        activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme)) ;
      }
    }
    else {
      activeColor = titleColor ;
    }
    // inactiveColor equals activeColor unless the toolbar theme supplies a secondary color.
    inactiveColor = activeColor ;
    toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme) ;
    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor) ;
    }

    ImageView playView = findViewById(R.id.play) ;
    if (playView != null) {
      playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN) ;
    }
    ImageView pauseView = findViewById(R.id.pause) ;
    if (pauseView != null) {
      pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN) ;
    }
    TextView titleView = findViewById(R.id.track_title) ;
    if (titleView != null) {
      titleView.setTextColor(activeColor) ;
    }
    TextView currentView = findViewById(R.id.time_current) ;
    if (currentView != null) {
      currentView.setTextColor(activeColor) ;
    }
    ImageView prevView = findViewById(R.id.prev) ;
    if (prevView != null) {
      prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN) ;
    }
    ImageView nextView = findViewById(R.id.next) ;
    if (nextView != null) {
      nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN) ;
    }
    // The indicators are painted dim here; updateShuffleIcon and updateRepeatIcon set their final
    // colors from the modes.
    ImageView shuffleView = findViewById(R.id.indicator_shuffle) ;
    if (shuffleView != null) {
      shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN) ;
    }
    ImageView repeatView = findViewById(R.id.indicator_repeat) ;
    if (repeatView != null) {
      repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN) ;
    }
    TextView totalView = findViewById(R.id.time_total) ;
    if (totalView != null) {
      totalView.setTextColor(activeColor) ;
    }
  }

  //
  // Receive the result from an activity we call.
  //
  // After asking for permission to write system settings, continue what we've started
  // if it was granted, or drop the pending request if not.
  //
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    boolean canWriteSettings ;

    // CAN_WRITE_SETTINGS is the request code requestWriteSettingsAccess gives
    // startActivityForResult. The grant is checked again rather than read from resultCode, and a
    // pending request resumes with the storage permission step.
    if (requestCode == CAN_WRITE_SETTINGS) {
      canWriteSettings = canWriteSettings() ;
      if (canWriteSettings == true) {
        if ((pendingRequestCode != -1) && (pendingSoundType != -1)) {
          requestFileSaveAccess(pendingRequestCode, pendingSoundType);
        }
      }
      else {
        pendingRequestCode = -1 ;
        pendingSoundType = -1 ;
      }
    }

    super.onActivityResult(requestCode, resultCode, data) ;
  }

  // Receive the permissions request result
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // Each request code maps to one sound type. pendingSoundType holds the track index stored by
    // requestFileSaveAccess and becomes the position argument of setSoundFromTrack.
    switch (requestCode) {
      case SET_RINGTONE_REQUEST_CODE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          // permission was granted
          setSoundFromTrack(pendingSoundType, RingtoneManager.TYPE_RINGTONE) ;
        }

      }
      break;
      case SET_NOTIFICATION_REQUEST_CODE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          // permission was granted
          setSoundFromTrack(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION) ;
        }

      }
      break;
      case SET_ALARM_REQUEST_CODE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          // permission was granted
          setSoundFromTrack(pendingSoundType, RingtoneManager.TYPE_ALARM) ;
        }

      }
      break;
      default:
        // Handle other permission requests here
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    //
    // Permissions are handled once only
    //
    pendingRequestCode = -1 ;
    pendingSoundType = -1 ;
  }


  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    //
    // Save the current state
    //
    super.onSaveInstanceState(outState);

    // Writes the keys that onCreate reads back; the scroll offset is taken from the live dialog
    // only while it is showing.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo == true && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable) ;
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    //
    // Restore the current state
    //
    super.onRestoreInstanceState(savedInstanceState);
  }

  //
  // Called when the activity is being recreated for a configuration change;
  // onPause clears the flag again.
  //
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;

    // Dialog 2 shows track info from the inflated audio_track_info layout and clears
    // showingTrackInfo on its button or on cancel; dialog 3 is an indeterminate progress dialog
    // shown while metadata is fetched.
    switch (id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.c.a(this)
                .a().a(trackInfoView)
                .a(new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                    showingTrackInfo = false;
                  }
                })
                .a(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface arg0) {
                    showingTrackInfo = false;
                  }
                })
                .b();
        break;
      case 3:
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
        // showDialog(3) builds a new one.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null ;
              removeDialog(3) ;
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
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // For dialog 2 this fills each section from the trackInfo fields; for dialog 3 it starts the
    // metadata fetch for trackInfoItem. Since onPrepareDialog runs each time a dialog is shown,
    // showing dialog 3 is what starts a fetch.
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      //
      // Set up track info dialog
      //
      if (showingTrackInfo == true && trackInfoView != null) {
        TextView textView;
        //
        // Show the name of the track at the top
        //
        textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          // An empty or missing title shows the track_has_no_title string.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          }
          else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }
        //
        // If we have an artist, show the heading and the text. If not, hide them
        //
        View headingRule = trackInfoView.findViewById(R.id.artist_heading);
        View bottomRule = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // Each section follows the same pattern: a non-empty value shows its heading, rule and
        // text, while null or empty hides all three with GONE so they take no space.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (headingRule != null) {
            headingRule.setVisibility(View.VISIBLE);
          }
          if (bottomRule != null) {
            bottomRule.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingRule != null) {
            headingRule.setVisibility(View.GONE);
          }
          if (bottomRule != null) {
            bottomRule.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        //
        // If we have an album name, show the heading and the text. If not, hide them
        //
        headingRule = trackInfoView.findViewById(R.id.album_heading);
        bottomRule = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (headingRule != null) {
            headingRule.setVisibility(View.VISIBLE);
          }
          if (bottomRule != null) {
            bottomRule.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingRule != null) {
            headingRule.setVisibility(View.GONE);
          }
          if (bottomRule != null) {
            bottomRule.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        //
        // If we have an album year, show the heading and the text. If not, hide them
        //
        headingRule = trackInfoView.findViewById(R.id.year_heading);
        bottomRule = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (headingRule != null) {
            headingRule.setVisibility(View.VISIBLE);
          }
          if (bottomRule != null) {
            bottomRule.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingRule != null) {
            headingRule.setVisibility(View.GONE);
          }
          if (bottomRule != null) {
            bottomRule.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        //
        // If we have shoutcast info from a server, show the heading and the text. If not, hide them
        //
        headingRule = trackInfoView.findViewById(R.id.shoutcast_heading);
        bottomRule = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (headingRule != null) {
            headingRule.setVisibility(View.VISIBLE);
          }
          if (bottomRule != null) {
            bottomRule.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingRule != null) {
            headingRule.setVisibility(View.GONE);
          }
          if (bottomRule != null) {
            bottomRule.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        //
        // If we have a description, show the heading and the text.  If not, hide them
        //
        headingRule = trackInfoView.findViewById(R.id.description_heading);
        bottomRule = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (headingRule != null) {
            headingRule.setVisibility(View.VISIBLE);
          }
          if (bottomRule != null) {
            bottomRule.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The scroll offset is applied in a posted runnable, after the text has been laid out,
            // so the saved position can be reached.
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY) ;
                }
              });
            }
          }
        }
        else {
          if (headingRule != null) {
            headingRule.setVisibility(View.GONE);
          }
          if (bottomRule != null) {
            bottomRule.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    }

    else if (id == 3) {
      //
      // Set up for progress dialog
      //
      final AudioItem currentTrack = trackInfoItem ;
      // Dialog 3 needs trackInfoItem; without it the dialog is removed through the handler, after
      // this call returns.
      if (currentTrack != null) {
        if (currentTrack.source.isLive() == true) {
          // A stream is queried only if its uri differs from lastBadHtml; otherwise the dialog
          // shows just the item's own title and description.
          if (isNewBadHtml(currentTrack.url) == true) {
            trackInfoItem = currentTrack ;

            MetadataFetchTask.LoadListener onCompletion = new MetadataFetchTask.LoadListener() {
              @Override
              public void onLoaded(StreamStatus trackInfo) {
                showTrackInfo(currentTrack, trackInfo);
              }

              @Override
              public void onError(String badHtml, int code) {
                // A bad status page (codes -3 and -1) is stored so the same uri isn't fetched
                // again. The task then hands StreamStatus.empty() to onLoaded.
                if (code == -3 || code == -1) {
                  lastBadHtml = badHtml ;
                }
              }
            };
            // The task is kept in trackInfoTask so onDestroy and the progress dialog's cancel
            // listener can stop it.
            MetadataFetchTask metadataTask = new MetadataFetchTask(onCompletion) ;
            trackInfoTask = metadataTask ;
            metadataTask.execute(new String[]{currentTrack.url}) ;
          }
          else {
            showTrackInfo(currentTrack, StreamStatus.empty()) ;
          }
        }
        else {
          trackInfoItem = currentTrack ;
          // File tags fill artist, album and year, which the stream display blanks.
          TrackInfoListener callback = new Audio294725_TrackInfoListener(this, currentTrack) ;

          // Assets are opened from the playlist folder when it has one. Example: folder "sounds"
          // and file "a.mp3" give "sounds/a.mp3"; a null or empty folder gives "a.mp3".
          if (currentTrack.isAsset() == true) {
            AssetInfoTask assetTask = new AssetInfoTask(callback) ;
            trackInfoTask = assetTask ;
            try {
              String fileName = currentTrack.url ;
              String assetFolder = playlist != null ? playlist.folder : null ;
              String assetPath = (assetFolder != null && "".equals(assetFolder) == false) ? assetFolder + "/" + fileName : fileName ;
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)}) ;
            }
            catch (IOException e) {
              // If the asset cannot be opened, the fetch state is cleared and the basic info
              // dialog is shown instead.
              e.printStackTrace() ;
              trackInfoTask = null ;
              trackInfoItem = null ;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3) ;
                    //
                    // The metadata couldn't be read. Show what we have.
                    //
                    showTrackInfo(currentTrack, StreamStatus.empty()) ;
                  }
                }) ;
              }
            }
          }
          else {
            // Other files are read from their uri by RemoteInfoTask.
            RemoteInfoTask remoteTask = new RemoteInfoTask(callback) ;
            trackInfoTask = remoteTask ;
            remoteTask.execute(new String[]{currentTrack.url}) ;
          }
        }
      }
      else if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(3) ;
          }
        }) ;
      }
    }
  }

  private void startRefreshAnimation()
  {
    // Expanding the refresh item's action view shows the spinner; without the item, the request
    // waits in progressPending for onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      refreshMenuItem.expandActionView();
      progressPending = false;
    }
    else {
      //
      // The menu isn't ready yet; start once it is
      //
      progressPending = true;
    }
  }

  private void stopRefreshAnimation()
  {
    // progressPending is cleared even when there is no item, so a deferred start is dropped too.
    if (refreshMenuItem != null) {
      refreshMenuItem.collapseActionView();
    }
    progressPending = false;
  }

  //
  // The HTML is new if it does not match the last bad HTML we received.
  //
  private boolean isNewBadHtml(String html)
  {
    // Returns true only for a non-null string that differs from lastBadHtml. Example: with
    // lastBadHtml null, any non-null value is new; a null value is never new.
    boolean isNewHtml ;

    isNewHtml = false ;
    if (html != null) {
      if (html.equals(lastBadHtml) == false) {
        isNewHtml = true ;
      }
    }

    return isNewHtml ;
  }

  private void showToast(String message) {
    // Null or empty messages are ignored.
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
   * Request code for the system write-settings screen, matched in onActivityResult.
   */
  private final static int CAN_WRITE_SETTINGS = 50 ;

  //
  // See if we're allowed to write system settings (API 23+)
  //
  private boolean canWriteSettings()
  {
    // Below API 23 there is no per-app write-settings grant to check, so the answer is true; from
    // API 23 on, Settings.System.canWrite decides.
    boolean canWriteSettings ;

    canWriteSettings = true ;
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }

    return canWriteSettings ;
  }

  //
  // Prompt the user to allow writing system settings
  //
  private void requestWriteSettingsAccess(final int requestCode, final int soundType)
  {
    // The pending request is stored first so onActivityResult can resume it. Confirming opens the
    // system screen for this package; declining or cancelling drops the request.
    pendingRequestCode = requestCode;
    pendingSoundType = soundType;

    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Intent intent;
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev710560.app776656"));
            startActivityForResult(intent, CAN_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingSoundType = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1 ;
        pendingSoundType = -1 ;
      }
    });
    //
    // Result handled in onActivityResult
    //
  }

  /**
   * These codes identify the ringtone, notification and alarm requests in requestFileSaveAccess
   * and onRequestPermissionsResult.
   */
  private final static int SET_RINGTONE_REQUEST_CODE = 1 ;
  private final static int SET_NOTIFICATION_REQUEST_CODE = 2 ;
  private final static int SET_ALARM_REQUEST_CODE = 3 ;

  //
  // Make sure we have permission to write to external storage before setting the sound
  //
  private void requestFileSaveAccess(int requestCode, int soundType)
  {
    // Needs WRITE_EXTERNAL_STORAGE. If it is already granted, the sound is set at once. If not,
    // the permission is requested, with an explanation dialog first when the platform says one
    // should be shown, and onRequestPermissionsResult finishes the job.
    String permission ;
    permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE ;

    pendingRequestCode = requestCode ;
    pendingSoundType = soundType ;
    if (ContextCompat.checkSelfPermission(this,
            permission) != PackageManager.PERMISSION_GRANTED) {


      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              permission)) {

        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The request uses pendingRequestCode as its code, so the result maps back to the
                // same sound type.
                ActivityCompat.requestPermissions(Audio294725.this,
                                                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingSoundType = -1 ;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1 ;
            pendingSoundType = -1 ;
          }
        });
        //
        // Result handled in onRequestPermissionsResult
        //
      }
      else {
        // No explanation needed, we can request the permission.

        ActivityCompat.requestPermissions(this,
                                          new String[]{permission},
                                          requestCode);

        //
        // Result handled in onRequestPermissionsResult
        //
      }
    }
    else {
      // With the permission already held, the request code picks the sound type and
      // pendingSoundType supplies the track index; the pending state is cleared afterwards.
      switch (requestCode) {
        case SET_RINGTONE_REQUEST_CODE:
          setSoundFromTrack(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
          break ;
        case SET_NOTIFICATION_REQUEST_CODE:
          setSoundFromTrack(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
          break ;
        case SET_ALARM_REQUEST_CODE:
          setSoundFromTrack(pendingSoundType, RingtoneManager.TYPE_ALARM);
          break ;
        default:
          break ;
      }
      pendingRequestCode = -1 ;
      pendingSoundType = -1 ;
    }
  }

  //region Music controls

  private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
  {
    // Shows the message in a confirmation dialog; callers use buttonListener to act on the chosen
    // button and cancelListener to drop their pending state.
    new android.support.v7.app.c.a(this).b(message).a(buttonListener).b(buttonListener).a(cancelListener).b().show() ;
  }

  private boolean hasPhoneService()
  {
    // A missing TelephonyManager counts as phone service; otherwise any phone type other than
    // PHONE_TYPE_NONE does.
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) ||
           (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) ;
  }

  private void updatePlayPauseVisibility(boolean isPlaying)
  {
    // Exactly one of play and pause is visible when both exist: pause only when the caller says
    // playing and this screen's playlist is the one in the service.
    isPlaying = (isPlaying == true) && (isPlaybackActive() == true) ;
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play) ;
    }
    if (playButton != null) {
      if (isPlaying == true) {
        playButton.setVisibility(View.GONE) ;
      }
      else {
        playButton.setVisibility(View.VISIBLE) ;
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause) ;
    }
    if (pauseButton != null) {
      if (isPlaying == true) {
        pauseButton.setVisibility(View.VISIBLE) ;
      }
      else {
        pauseButton.setVisibility(View.GONE) ;
      }
    }
  }

  //endregion
  private String buildNowPlayingText(AudioItem audioItem)
  {
    // Builds a share line for one item, wrapped in the listening_to string. With a title, any
    // non-empty album, artist and year are added in parentheses in that order; without a title the
    // uri is used, or an empty string when the uri is also empty.
    String trackName ;
    String albumName ;
    String artistName ;
    String yearName ;
    boolean hasAlbum ;
    boolean hasArtist ;
    boolean hasYear ;

    trackName = "" ;
    if (audioItem != null) {
      trackName = audioItem.title ;
      if (trackName != null &&
          trackName.length() > 0) {
        albumName = audioItem.album ;
        artistName = audioItem.artist ;
        yearName = audioItem.year ;
        hasAlbum = false ;
        if (albumName != null && albumName.length() > 0) {
          hasAlbum = true ;
        }
        hasArtist = false ;
        if (artistName != null && artistName.length() > 0) {
          hasArtist = true ;
        }
        hasYear = false ;
        if (yearName != null && yearName.length() > 0) {
          hasYear = true ;
        }
        // Example: title "Song", album "A", artist "B", year "C" gives "Song (A, B, C)"; with only
        // artist and year it gives "Song (B, C)"; with none of the three there are no parentheses.
        if (hasAlbum == true || hasArtist == true || hasYear == true) {
          trackName += " (" ;
          if (hasAlbum == true) {
            trackName += albumName ;
            if (hasArtist == true) {
              trackName += ", " + artistName ;
            }
            if (hasYear == true) {
              trackName +=  ", " + yearName ;
            }
          }
          else {
            if (hasArtist == true) {
              trackName += artistName ;
              if (hasYear == true) {
                trackName +=  ", " + yearName ;
              }
            }
            else {
              if (hasYear == true) {
                trackName += yearName ;
              }
            }
          }

          trackName += ")" ;
        }
        // A shareable uri is appended after a space.
        if (audioItem.hasShareableUri() == true) {
          if (trackName.length() > 0)
          {
            trackName += " " ;
          }
          trackName += audioItem.url ;
        }

      }
      else {
        trackName = audioItem.url ;

        if (trackName == null || trackName.length() == 0) {
          trackName = "" ;
        }
      }

    }

    return getString(R.string.listening_to, trackName) ;
  }

  //
  // Whether the cached file for the given uri exists
  //
  private boolean isCachedFileAvailable(String uri)
  {
    // Needs the cache service and a non-empty uri; the file is checked at the path the cache
    // service gives for the uri.
    return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists() ;
  }

  //
  // Context Menu handlers
  //
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int menuInfo)
  {
    // menuInfo is the track's index and becomes the item id of every entry, so
    // onContextItemSelected can find the track; the group id names the action: 6 info, 1 ringtone,
    // 2 notification, 3 alarm, 4 share. An index outside the playlist adds nothing.
    if ((playlist != null) && (playlist.isValidIndex(menuInfo) == true)) {
      AudioItem item = playlist.getItem(menuInfo) ;
      if (item != null) {
        menu.setHeaderTitle(item.title) ;

        menu.add(6, menuInfo, 0, R.string.audio_context_menu_track_info) ;
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title) ;
      }

      // The ringtone entry also requires phone service.
      if (ringtoneAllowed == true && hasPhoneService() == true) {
        menu.add(1, menuInfo, 0, R.string.audio_context_menu_ringtone) ;
      }
      if (notificationAllowed == true) {
        menu.add(2, menuInfo, 0, R.string.audio_context_menu_notification_sound) ;
      }
      if (alarmAllowed == true) {
        menu.add(3, menuInfo, 0, R.string.audio_context_menu_alarm_sound) ;
      }
      if (shareAllowed == true) {
        menu.add(4, menuInfo, 0, R.string.audio_context_menu_share) ;
      }
    }
  }

  @Override
  public void onItemClick(int menuInfoIndex)
  {
    // A tap on a row plays that track; negative indexes are ignored.
    if (menuInfoIndex >= 0) {
      playTrackAt(menuInfoIndex) ;

      getEventName() ;
      getActivityTitleForAnalytics() ;
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the track index and the group id the action. Every group handled here returns
    // true; unknown groups, and the id -1, go to the base class.
    int itemId = item.getItemId() ;

    if (itemId != -1) {
      switch (item.getGroupId()) {
        case 1:
          //
          // See if we have write settings permission, and ask for it if we don't  (API 23+)
          //
          if (ringtoneAllowed == true) {
            // For system sounds, the write-settings permission comes first and the storage
            // permission second; the track index travels as the second argument through both
            // steps.
            if (canWriteSettings() == true) {
              requestFileSaveAccess(SET_RINGTONE_REQUEST_CODE, itemId);
            }
            else {
              requestWriteSettingsAccess(SET_RINGTONE_REQUEST_CODE, itemId);
            }
          }
          break ;
        case 2:
          if (notificationAllowed == true) {
            if (canWriteSettings() == true) {
              requestFileSaveAccess(SET_NOTIFICATION_REQUEST_CODE, itemId);
            }
            else {
              requestWriteSettingsAccess(SET_NOTIFICATION_REQUEST_CODE, itemId);
            }
          }
          break ;
        case 3:
          if (alarmAllowed == true) {
            if (canWriteSettings() == true) {
              requestFileSaveAccess(SET_ALARM_REQUEST_CODE, itemId);
            }
            else {
              requestWriteSettingsAccess(SET_ALARM_REQUEST_CODE, itemId);
            }
          }
          break ;
        case 4:
          if (shareAllowed == true) {
            Intent shareIntent ;
            if (playlist != null) {
              AudioItem selectedTrack = playlist.getItem(itemId) ;
              if (selectedTrack != null) {
                String nowPlayingText = buildNowPlayingText(selectedTrack) ;
                String shareMessage = (nowPlayingText.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleRes)) : nowPlayingText ;
                shareIntent = new Intent(Intent.ACTION_SEND) ;
                shareIntent.setType("text/plain") ;
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage) ;
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show() ;
                shareIntent = null ;
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show() ;
              shareIntent = null ;
            }
            if (shareIntent != null) {
              startActivity(shareIntent) ;
            }
          }
          break ;
        case 6:
          // Track info shows dialog 3, whose onPrepareDialog starts the fetch for trackInfoItem.
          if (playlist != null) {
            AudioItem currentTrack = playlist.getItem(itemId) ;
            if (currentTrack != null) {
              currentTrack.source.isLive() ;
              trackInfoItem = currentTrack ;
              showDialog(3) ;
            }
          }
          break ;
        case 11:
          // Downloads a non-live, downloadable track through the bound cache service when there is
          // one, otherwise by intent; this group sets the AUTOPLAY extra true, while group 12 sets
          // it false.
          if (playlist != null) {
            AudioItem currentTrack = playlist.getItem(itemId) ;
            if (currentTrack != null && currentTrack.isDownloadable() && !currentTrack.source.isLive()) {
              if (cacheService != null) {
                cacheService.startDownload(currentTrack.url, false, true) ;
              }
              else {
                Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class) ;
                intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", currentTrack.url) ;
                intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", true) ;
                startService(intent) ;
              }
              getEventName() ;
              getActivityTitleForAnalytics() ;
            }
          }
          break ;
        case 12:
          if (playlist != null) {
            AudioItem currentTrack = playlist.getItem(itemId) ;
            if (currentTrack != null && currentTrack.isDownloadable() && !currentTrack.source.isLive()) {
              if (cacheService != null) {
                cacheService.startDownload(currentTrack.url, false, false) ;
                // break leaves the switch, so the intent below is sent only when no cache service
                // is bound; group 19 works the same way.
                break ;
              }
              Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class) ;
              intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", currentTrack.url) ;
              intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", false) ;
              startService(intent) ;
            }
          }
          break ;
        case 13:
          // Cancelling a download needs the bound cache service.
          if (playlist != null && cacheService != null) {
            AudioItem currentTrack = playlist.getItem(itemId) ;
            if (currentTrack != null) {
              cacheService.cancelDownload(currentTrack.url) ;
            }
          }
          break ;
        case 14:
          // Groups 14 and 15 both play the track.
          playTrackAt(itemId) ;
          getEventName() ;
          getActivityTitleForAnalytics() ;
          break ;
        case 15:
          playTrackAt(itemId) ;
          getEventName() ;
          getActivityTitleForAnalytics() ;
          break ;
        case 16:
          // Pause and stop act only on the track that is current in the service's playlist, which
          // must match this screen's playlist.
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0 ;
            audioService.setAutoPlay(false) ;
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass())) ;
          }
          break ;
        case 17:
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0 ;
            audioService.setAutoPlay(false) ;
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())) ;
          }
          break ;
        case 18:
          // Rewind: for the current track the player seeks to 0 and the cached progress resets;
          // for any other track only the cached progress resets, which needs the cache service.
          // Rows are redrawn when something changed.
          if (audioService != null && playlist != null) {
            boolean changed ;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.startIndex = 0 ;
              audioService.setAutoPlay(false) ;
              audioService.seekTo(0) ;
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUrl(itemId), 0) ;
              }
              changed = true ;
            }
            else if (cacheService != null) {
              cacheService.setProgress(playlist.getUrl(itemId), 0) ;
              changed = true ;
            }
            else {
              changed = false ;
            }
            if (changed == true) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
              if (adapter != null) {
                adapter.notifyDataSetChanged() ;
              }
            }
          }
          break ;
        case 19:
          if (playlist != null) {
            AudioItem currentTrack = playlist.getItem(itemId) ;
            if (currentTrack != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(currentTrack.url) ;
                break ;
              }
              Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class) ;
              intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", currentTrack.url) ;
              startService(intent) ;
            }
          }
          break ;
        default:
          return super.onContextItemSelected(item) ;
      }
      return true ;
    }

    return super.onContextItemSelected(item) ;
  }

  //
  // Brings the cache states of the playlist's tracks in line with the player and the files
  //
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Runs on a background thread over every track. A track marked cached loses the mark when
     * storage is unavailable or its file is missing. A QUEUED track starts downloading if
     * auto-download is on. A track marked PLAYING or STREAMING that is not the service's current
     * item becomes STOPPED, and the current item gets STREAMING, PLAYING or PAUSED from the
     * service. Without the service, only the cached check runs.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed ;

      if (playlist != null && cacheService != null) {
        boolean storageAvailable = CacheSettings.isStorageAvailable() ;
        boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled() ;
        if (audioService != null) {
          boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist()) ;
          // Outside the service's playlist the playing item is AudioItem.empty(), and
          // isServicePlaylist being false keeps the playing-state branch below from running.
          AudioItem playingItem = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty() ;
          int trackCount = playlist.size() ;
          changed = false ;
          // The loop checks isCancelled before each track, so onStop's cancel ends it between
          // tracks.
          for (int index = 0; index < trackCount && !isCancelled(); index++) {
            AudioItem track = playlist.getItem(index) ;
            if (track != null) {
              String uri = track.url ;
              boolean isPlayingItem = track.isSameAs(playingItem) ;
              if (cacheService.hasItem(uri)) {
                CacheItem cacheItem = cacheService.getItem(uri) ;
                if (cacheItem.cached && !(storageAvailable && isCachedFileAvailable(uri))) {
                  cacheService.setCached(uri, false) ;
                  changed = true ;
                }
                CacheItem.CacheState state = cacheItem.state ;
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (track.isDownloadable() && !track.source.isLive()) {
                    cacheService.startDownload(track.url, false, false) ;
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isPlayingItem)) {
                  cacheService.setState(uri, CacheItem.CacheState.STOPPED) ;
                  changed = true ;
                }
              }
              if (isServicePlaylist && isPlayingItem) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    cacheService.setState(uri, CacheItem.CacheState.STREAMING) ;
                    changed = true ;
                  }
                  else {
                    cacheService.setState(uri, CacheItem.CacheState.PLAYING) ;
                    changed = true ;
                  }
                }
                else if (audioService.isPaused()) {
                  cacheService.setState(uri, CacheItem.CacheState.PAUSED) ;
                  changed = true ;
                }
              }
            }
          }
        }
        else {
          int trackCount = playlist.size() ;
          changed = false ;
          for (int index = 0; index < trackCount && !isCancelled(); index++) {
            AudioItem track = playlist.getItem(index) ;
            if (track != null) {
              String uri = track.url ;
              if (cacheService.hasItem(uri) && cacheService.getItem(uri).cached && !(storageAvailable && isCachedFileAvailable(uri))) {
                cacheService.setCached(uri, false) ;
                changed = true ;
              }
            }
          }
        }
      }
      else {
        changed = false ;
      }
      // The Boolean tells onPostExecute whether rows need redrawing.
      return new Boolean(changed) ;
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Runs on the main thread; it does nothing after cancellation and redraws only when a cache
     * state changed.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result ;
      if (!isCancelled() && changed && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
        if (adapter != null) {
          adapter.notifyDataSetChanged() ;
        }
      }
    }
  }
}
