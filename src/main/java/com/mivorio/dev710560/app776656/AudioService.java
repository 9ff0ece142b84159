package com.mivorio.dev710560.app776656;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. Screens bind to it to read its state and
 * start it with the play, pause, stop, next and prev actions; it tells them what happens through
 * broadcasts (category DEFAULT). Asset tracks play from the app's assets, cached tracks from the
 * cache file AudioCacheService holds for their url, others from their URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String PREFIX = "com.mivorio.dev710560.app776656.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	private static final long POSITION_INTERVAL_MS = 1000;

	/** Written by the screens after setPlaylist; the service starts from the index it is sent. */
	public int startIndex;

	private final Handler handler = new Handler();
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean prepared;
	private boolean streaming;
	private boolean autoPlay;
	private AudioCacheService cacheService;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
				intent.putExtra(PREFIX + "extra.SEEK_POSITION", player.getCurrentPosition());
				broadcast(intent);
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			startTrack(playlist.getCurrentIndex());
		} else if (ACTION_PREV.equals(action) && playlist != null) {
			playlist.previous();
			startTrack(playlist.getCurrentIndex());
		}
		// START only brings the service up for binding.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		unbindService(cacheConnection);
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Whether a playlist set here should start by itself; the screens always pass false. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/** A track is being prepared. */
	public boolean isLoading() {
		return state == PlaybackState.Preparing;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPreparing() {
		return state == PlaybackState.Preparing;
	}

	public boolean isPlayingState() {
		return state == PlaybackState.Playing;
	}

	/** No track is being played or prepared. */
	public boolean isIdle() {
		return state == PlaybackState.Stopped;
	}

	/** The track plays from the network rather than from an asset or a cache file. */
	public boolean isStreaming() {
		return streaming && state != PlaybackState.Stopped;
	}

	/** A track is ready, so its duration and position are known. */
	public boolean isPrepared() {
		return prepared;
	}

	/** In ms; -1 without a prepared track. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** In ms; -1 without a prepared track. */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int msecs) {
		if (prepared) {
			player.seekTo(msecs);
		}
	}

	/** The title of the track loaded, "" when there is none. */
	public String getNowPlayingText() {
		return currentItem != null && state != PlaybackState.Stopped ? currentItem.title : "";
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** The paused track at index resumes; any other index starts that track. */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (state == PlaybackState.Paused && playlist.isCurrentIndex(index)
				&& AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			startTrack(index < 0 ? 0 : index);
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
			sendNowPlayingText();
		}
	}

	/** Prepares the track at index and plays it once ready; an invalid index stops playback. */
	private void startTrack(int index) {
		releasePlayer();
		if (!playlist.isValidIndex(index)) {
			stop();
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			setDataSource(currentItem);
			setState(PlaybackState.Preparing);
			broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
			sendNowPlayingText();
			player.prepareAsync();
		} catch (IOException e) {
			sendError(e.toString());
		}
	}

	private void setDataSource(AudioItem item) throws IOException {
		streaming = false;
		if (item.isAsset()) {
			String folder = playlist.folder;
			String fileName = folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url;
			AssetFileDescriptor afd = getAssets().openFd(fileName);
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
		} else if (cacheService != null && cacheService.isCached(item.url)
				&& new File(cacheService.getPath(item.url)).exists()) {
			player.setDataSource(cacheService.getPath(item.url));
		} else {
			streaming = true;
			player.setDataSource(item.url);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * At a track's end the playlist moves on as its repeat mode says; past the end, or with no
	 * playlist, it stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist == null) {
			stop();
			return;
		}
		playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
		startTrack(playlist.getCurrentIndex());
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		sendError("MediaPlayer error " + what + " (" + extra + ")");
		return true;
	}

	private void sendError(String message) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		Intent intent = new Intent(PREFIX + "broadcast.ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void releasePlayer() {
		prepared = false;
		handler.removeCallbacks(positionTicker);
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * The playlist keeps the state too, so its rows can show it. While playing, the position is
	 * posted each second.
	 */
	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		if (newState == PlaybackState.Playing) {
			handler.removeCallbacks(positionTicker);
			handler.post(positionTicker);
		}
		Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
		intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
		broadcast(intent);
	}

	private void sendNowPlayingText() {
		Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
}
