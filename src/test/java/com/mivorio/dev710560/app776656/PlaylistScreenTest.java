/*
 * Runs every test once per screen name that screens() returns, against a Robolectric activity that
 * each case first opens with openFromLauncher(). Most cases follow the same pattern: click a row,
 * button or menu item, then pump() or idle() the main looper. Only after that do they check the
 * AudioService from host.audio, the views, the toasts and the broadcasts. State shared with the
 * base class includes screen, app, activity, controller, host, server and media. After a recreate,
 * a test must reassign activity from controller.get() before reading views.
 */
package com.mivorio.dev710560.app776656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of a playlist screen, run from the launcher: one case per screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreenTest extends ScreenTestBase {
	/** The screens whose info dialog shows a file's title tag (the others show the row's title). */
	static final List<String> TITLE_TAG_SCREENS = List.of("Audio294716", "Audio294721", "Audio295045");

	/**
	 * The name pattern "{0}" labels each run with its screen string, so a failure names the screen
	 * it came from.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Each inner array is one set of constructor arguments, so every test method runs 34
		// times, once per screen.
		return Arrays.asList(new Object[][] {
			{"Audio294712"}, {"Audio294713"}, {"Audio294715"}, {"Audio294716"}, {"Audio294717"}, {"Audio294720"}, {"Audio294721"}, {"Audio294722"}, {"Audio294723"}, {"Audio294724"}, {"Audio294725"}, {"Audio294728"}, {"Audio294729"}, {"Audio295045"}, {"Audio295046"}, {"Audio295047"}, {"Audio295048"}, {"Audio295049"}, {"Audio295050"}, {"Audio295051"}, {"Audio295052"}, {"Audio295053"}, {"Audio295054"}, {"Audio295055"}, {"Audio295056"}, {"Audio295057"}, {"Audio295058"}, {"Audio295059"}, {"Audio295060"}, {"Audio295061"}, {"Audio295062"}, {"Audio295063"}, {"Audio295064"}, {"Audio295065"}
		});
	}

	/**
	 * The base class keeps this string as screen, which later tests use to build file names, asset
	 * paths and broadcast action prefixes.
	 */
	public PlaylistScreenTest(String screen) {
		super(screen);
	}

	@Test
	public void opensFromTheLauncherAndListsItsTracks() {
		openFromLauncher();
		String[] titles = array("track_titles");
		String[] types = array("track_types");
		java.util.List<String> shown = new java.util.ArrayList<>();
		// Collects the title of every row the list adapter reports, so the check below can compare
		// it with the resource arrays.
		for (int i = 0; i < list().getCount(); i++) {
			shown.add(rowTitle(i));
		}
		// a feed entry stands for the tracks it lists; every other entry is a row of its own
		for (int i = 0; i < titles.length; i++) {
			// track_titles and track_types are read side by side by index. The message names the
			// title that has no row.
			assertTrue(titles[i], "feed".equals(types[i]) || shown.contains(titles[i]));
		}
		// The activity's title must be the string from titleRes(), compared as plain text.
		assertEquals(app.getString(titleRes()), activity.getTitle().toString());
	}

	@Test
	public void tappingARowPlaysItAndTheTitleLineShowsIt() {
		openFromLauncher();
		// The title is read before the click. Row 1 is the second row, so the screen needs at
		// least two rows.
		String title = rowTitle(1);
		row(1).performClick();
		// Playback only starts once the looper runs, so the service and title line are checked
		// after pump().
		pump();
		AudioService service = host.audio.get();
		assertTrue(service.isPlaying());
		assertEquals(title, service.getCurrentItem().title);
		assertEquals(title, text(R.id.track_title));
		// assertShowsPause is passed true while playing, and false after a pause or stop.
		assertShowsPause(true);
	}

	@Test
	public void playPauseStopNextAndPrevActOnTheService() {
		openFromLauncher();
		AudioService service = host.audio.get();
		row(0).performClick();
		pump();
		// Pause and play are buttons while stop is an options-menu item, hence click() for the
		// first and menu() at the end.
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertShowsPause(false);
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertShowsPause(true);
		click(R.id.next);
		// Next from row 0 must land on row 1 and update the title line; prev then returns to row
		// 0.
		assertEquals(rowTitle(1), service.getCurrentItem().title);
		assertEquals(rowTitle(1), text(R.id.track_title));
		click(R.id.prev);
		assertEquals(rowTitle(0), service.getCurrentItem().title);
		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertShowsPause(false);
	}

	@Test
	public void atATracksEndPlayMovesOnAsRepeatSays() {
		openFromLauncher();
		AudioService service = host.audio.get();
		row(0).performClick();
		pump();
		// Advancing the looper by the duration plus 100 ms carries playback past the track's end.
		// With the starting repeat mode, play moves on from row 0 to row 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.getDuration() + 100));
		assertEquals(rowTitle(1), service.getCurrentItem().title);
		// One click on repeat gives ONE_TRACK (as the shuffle test shows), so after row 1 ends it
		// stays current and keeps playing.
		click(R.id.indicator_repeat);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.getDuration() + 100));
		assertEquals(rowTitle(1), service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}

	@Test
	public void theSeekBarAndTimeLabelsFollowThePositionAndADragSeeks() {
		openFromLauncher();
		row(0).performClick();
		pump();
		AudioService service = host.audio.get();
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// The seek bar's max is the duration in milliseconds, and the total label is that duration
		// through TimeFormatter.
		assertEquals(service.getDuration(), seekBar.getMax());
		assertEquals(TimeFormatter.format(service.getDuration()), text(R.id.time_total));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// After 1000 ms of looper time, position and progress are compared in whole seconds. Both
		// read 1, and the label reads "0:01".
		assertEquals(service.getPosition() / 1000, seekBar.getProgress() / 1000);
		assertEquals("0:01", text(R.id.time_current));

		// The listener is called directly with fromUser true, as a drag would. Seeking to 2000 ms
		// gives a position of at least 2000 and the label "0:02".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		idle();
		assertTrue(service.getPosition() >= 2000);
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreToastedAndKeptAfterRecreate() {
		openFromLauncher();
		list(); // the rows are drawn before the shuffle
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// After shuffle, each row's title must equal item(i)'s title at the same index.
		for (int i = 0; i < list().getCount(); i++) {
			assertEquals(item(i).title, rowTitle(i));
		}
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.get().getRepeatMode());

		// recreate() builds a new activity, so activity is taken again from the controller and
		// idled before its views are read.
		controller.recreate();
		activity = controller.get();
		idle();
		assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
		// Shuffle on is shown by the shuffle indicator sharing the play button's tint. The check
		// at the end expects the tints to differ once shuffle is off.
		assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getShuffleMode());

		// The menu items set sequential order and repeat-all directly, whatever the modes were
		// before.
		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.get().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
		assertTrue(tint(R.id.play) != tint(R.id.indicator_shuffle));
	}

	@Test
	public void shareSendsWhatIsPlaying() {
		openFromLauncher();
		row(0).performClick();
		pump();
		menu(R.id.share);
		// Share starts an ACTION_SEND activity whose text is listening_to formatted with row 0's
		// title.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(app.getString(R.string.listening_to, rowTitle(0)), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoOfAnAssetTrackShowsItsTags() throws IOException {
		openFromLauncher();
		int index = 0;
		trackInfo(index);
		Dialog dialog = waitForDialog(R.id.scrollview);
		// Asset tracks are read from a folder named after the screen. tag() reads the expected
		// metadata from that path.
		String path = screen + "/" + playlistFile(index);
		if (screen.equals("Audio295055")) {
			// this screen shows a file's own title and description only; it drops the tags
			assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		} else {
			assertEquals(tag(path, MediaMetadataRetriever.METADATA_KEY_ARTIST), dialogText(dialog, R.id.artist_text));
			assertEquals(tag(path, MediaMetadataRetriever.METADATA_KEY_ALBUM), dialogText(dialog, R.id.album_text));
		}
		if (TITLE_TAG_SCREENS.contains(screen)) {
			// these screens show the file's title tag, which is not the row's title here
			String title = tag(path, MediaMetadataRetriever.METADATA_KEY_TITLE);
			assertNotEquals(rowTitle(index), title);
			assertEquals(title, dialogText(dialog, R.id.title_text));
		} else {
			assertEquals(rowTitle(index), dialogText(dialog, R.id.title_text));
		}
		// An asset track has no stream status, so both stream parts of the dialog stay hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void withNoPlaylistTheControlsSayNoPlaylist() {
		openFromLauncher();
		AudioService service = host.audio.get();
		row(0).performClick();
		pump();
		// Clears the activity's private playlist field by reflection after playback has started,
		// so the controls run with no list.
		ReflectionHelpers.setField(activity, "playlist", null);
		click(R.id.next);
		assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
		click(R.id.prev);
		assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
		// play hands the service no list: the track that plays ends in a stop
		click(R.id.play);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.getDuration() + 100));
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
	}

	// --- the network entries: a live stream, a remote file and a podcast feed on the stand-in server ---

	@Test
	public void thePlaylistIsSavedOnStopAndLoadedOnStart() {
		openFromLauncher();
		// nothing was saved: LOAD finds no file, so EXPAND builds the list and saves it
		assertTrue(app.getFileStreamPath(screen + "_playlist.json").exists());
		int rows = list().getCount();
		Object expanded = ReflectionHelpers.getField(activity, "playlist");
		// Pausing and stopping the activity saves the list; pump() lets the manager finish and
		// report SAVED.
		controller.pause().stop();
		pump();
		assertEquals("SAVED", managerStatus());
		// Restarting loads the saved file, which gives a new playlist object with the same number
		// of rows.
		controller.restart().resume();
		pump();
		assertNotSame(expanded, ReflectionHelpers.getField(activity, "playlist"));
		assertEquals(rows, list().getCount());
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsStatus() throws IOException {
		openFromLauncher();
		// The first LIVE row is the stream whose status page the test reads.
		int index = firstRow(AudioItem.Source.LIVE);
		AudioItem stream = item(index);
		// one listener on the stream, which the server counts
		try (InputStream listener = new URL(stream.url).openStream()) {
			// Reading one byte holds the connection open, so the server counts this listener while
			// the info dialog is fetched.
			listener.read();
			trackInfo(index);
			Dialog dialog = waitForDialog(R.id.scrollview);
			// The test fetches /7.html itself and parses it with the app's own parser, so the
			// expected text uses the same values the dialog saw.
			StreamStatus status = MetadataFetchTask.parse(get(server.url("/7.html")));
			assertEquals(1, status.currentListeners);
			assertEquals(1, status.peakListeners);
			// The status lines are joined with the platform line separator. The title part uses a
			// double separator between the row title and the song.
			String nl = System.getProperty("line.separator");
			assertEquals(app.getString(R.string.metadata_status_online) + nl
					+ app.getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + nl
					+ app.getString(R.string.metadata_peak_listeners, status.peakListeners) + nl
					+ app.getString(R.string.metadata_max_listeners, status.maxListeners) + nl
					+ app.getString(R.string.metadata_bitrate, status.bitrate), dialogText(dialog, R.id.shoutcast_text));
			// the title line: the row's title, then what the server streams now ("ARTIST - TITLE"; the
			// song may have changed since)
			String[] title = dialogText(dialog, R.id.title_text).split(nl + nl);
			assertEquals(stream.title, title[0]);
			// Only the part before " - " (the artist) has to match, plus the separator itself.
			assertTrue(title[1], title[1].startsWith(status.getSongTitle().split(" - ")[0] + " - "));
			assertEquals(View.VISIBLE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
		}
	}

	@Test
	public void trackInfoOfARemoteFileShowsItsTags() throws IOException {
		openFromLauncher();
		int index = firstRow(AudioItem.Source.REMOTE);
		String url = item(index).url;
		trackInfo(index);
		Dialog dialog = waitForDialog(R.id.scrollview);
		// Checks that the remote file really has an artist tag, so the comparisons below test
		// something.
		assertNotNull(urlTag(url, MediaMetadataRetriever.METADATA_KEY_ARTIST));
		if (screen.equals("Audio295055")) {
			// this screen shows a file's own title and description only; it drops the tags
			assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		} else {
			assertEquals(urlTag(url, MediaMetadataRetriever.METADATA_KEY_ARTIST), dialogText(dialog, R.id.artist_text));
			assertEquals(urlTag(url, MediaMetadataRetriever.METADATA_KEY_ALBUM), dialogText(dialog, R.id.album_text));
			assertEquals(urlTag(url, MediaMetadataRetriever.METADATA_KEY_YEAR), dialogText(dialog, R.id.year_text));
		}
		// For a remote file the title is always the row's title, even on the screens in
		// TITLE_TAG_SCREENS.
		assertEquals(rowTitle(index), dialogText(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void refreshExpandsTheListThroughTheManagerAndTheNewTracksShow() throws IOException {
		openFromLauncher();
		int rows = list().getCount();
		// a new episode on the server
		Files.copy(new File(media, "harbour.ogg").toPath(), new File(media, "podcast/episode3.ogg").toPath());
		// Clearing old broadcasts leaves only those sent by this refresh.
		shadowOf(app).clearBroadcastIntents();
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isVisible());
		menu(R.id.refresh);
		List<String> broadcasts = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Keeps only this screen's manager broadcasts, reduced to the text after the last dot.
			if (intent.getAction().startsWith(PACKAGE + "." + screen + ".PlaylistManager.broadcast.")) {
				broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}
		// The refresh must expand and then save, in that order, with no other manager broadcast.
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
		assertEquals(rows + 1, list().getCount());
		// The new episode is added after the old rows, at index rows.
		assertEquals(server.url("/podcast/episode3.ogg"), item(rows).url);
		assertEquals(urlTag(server.url("/harbour.ogg"), MediaMetadataRetriever.METADATA_KEY_TITLE), rowTitle(rows));
	}

	@Test
	public void theRemoteTrackAndTheLiveStreamPlayFromTheirUrls() {
		openFromLauncher();
		AudioService service = host.audio.get();
		// Plays both sources in turn on the same service; the second click replaces the first
		// track.
		for (AudioItem.Source source : new AudioItem.Source[] {AudioItem.Source.REMOTE, AudioItem.Source.LIVE}) {
			int index = firstRow(source);
			row(index).performClick();
			pump();
			assertTrue(service.isPlaying());
			assertTrue(service.isStreaming());
			MediaPlayer player = ReflectionHelpers.getField(service, "player");
			// The player's data source must be the item's URL itself.
			assertEquals(DataSource.toDataSource(item(index).url), shadowOf(player).getDataSource());
			assertEquals(rowTitle(index), text(R.id.track_title));
		}
	}

	@Test
	public void theRemoteRowsMenuDownloadsTheTrackWhichThenPlaysFromItsFile() {
		// External storage is marked mounted before the screen opens, so the download has
		// somewhere to go.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		openFromLauncher();
		int index = firstRow(AudioItem.Source.REMOTE);
		contextMenu(index, 12);
		pump();
		// After the context-menu action and a pump, the cache must hold the track's URL.
		assertTrue(host.cache.get().isCached(item(index).url));

		row(index).performClick();
		pump();
		assertTrue(host.audio.get().isPlaying());
		// Once cached, the same row plays from its file and not as a stream.
		assertFalse(host.audio.get().isStreaming());
	}

	/** A saved list that can't be read is reported as ERROR_LOADING, and the list is built again. */
	@Test
	public void anUnreadableSavedPlaylistIsALoadErrorAndTheListIsBuiltAgain() throws IOException {
		// Writes text that is not a playlist to the save file before the screen opens, so the
		// first load fails.
		try (OutputStream out = app.openFileOutput(screen + "_playlist.json", 0)) {
			out.write("not a playlist".getBytes());
		}
		openFromLauncher();
		List<String> statuses = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().equals(PACKAGE + "." + screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")) {
				statuses.add(intent.getStringExtra(PACKAGE + ".PlaylistManager.extra.STATUS"));
			}
		}
		// Exactly one PLAYLIST_NOT_LOADED broadcast is expected, and its STATUS extra is
		// ERROR_LOADING.
		assertEquals(List.of("ERROR_LOADING"), statuses);
		assertTrue(list().getCount() > 0);
	}

	/** A cancel that comes before the manager expands the list is reported once, as cancelled. */
	@Test
	public void aCancelBeforeTheExpansionIsReportedOnce() {
		openFromLauncher();
		// idle() instead of pump() leaves the started manager intent queued, so the test can run
		// it by hand.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		idle();
		Intent expand = shadowOf(app).getNextStartedService();
		assertEquals(PACKAGE + "." + screen + "_PlaylistManager", expand.getComponent().getClassName());
		IntentServiceController<? extends IntentService> manager = Robolectric.buildIntentService(
				HostServices.intentServiceClass(expand.getComponent().getClassName()), expand).create();
		// The cancel reaches the service through onStartCommand before handleIntent runs the
		// queued expand.
		manager.get().onStartCommand(new Intent(PACKAGE + "." + screen + ".PlaylistManager.action.CANCEL"), 0, 1);
		shadowOf(app).clearBroadcastIntents();
		manager.handleIntent();
		List<String> errors = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().equals(PACKAGE + "." + screen + ".PlaylistManager.broadcast.ERROR")) {
				errors.add(intent.getStringExtra(PACKAGE + ".PlaylistManager.extra.STATUS"));
			}
		}
		// The cancel must produce exactly one ERROR broadcast, and the manager's status must agree
		// with it.
		assertEquals(List.of("CANCELLED_EXPANDING"), errors);
		assertEquals("CANCELLED_EXPANDING", managerStatus());
	}

	/** The progress dialog of an asset's info, restored before the list is loaded again, closes. */
	@Test
	public void aRecreateWhileAnAssetsInfoIsFetchedRestoresTheScreen() {
		openFromLauncher();
		// the info fetch is still running when the screen is recreated
		List<Runnable> fetches = new ArrayList<>();
		// Queued runnables are collected and never run, so the info fetch stays pending across the
		// recreate.
		ShadowPausedAsyncTask.overrideExecutor(fetches::add);
		trackInfo(0);
		assertEquals(1, fetches.size());
		assertTrue(shadowOf(activity).getDialogById(3).isShowing());
		controller.recreate();
		activity = controller.get();
		// Android restores the dialog that showed, before the manager has loaded the list again;
		// Robolectric keeps no managed dialogs across a recreate
		activity.showDialog(3);
		pump();
		// After pump() the dialog is either gone or hidden, and the reloaded list has rows.
		assertFalse(shadowOf(activity).getDialogById(3) != null && shadowOf(activity).getDialogById(3).isShowing());
		assertTrue(list().getCount() > 0);
	}

	/** A refreshed list takes over the track that the service plays. */
	@Test
	public void aRefreshedListKeepsThePlayingTrackCurrent() {
		openFromLauncher();
		row(1).performClick();
		pump();
		menu(R.id.refresh);
		Playlist playing = host.audio.get().getPlaylist();
		// The refresh hands its new list to the service: the service's playlist is the activity's
		// object, with row 1 still current.
		assertSame(ReflectionHelpers.getField(activity, "playlist"), playing);
		assertEquals(1, playing.getCurrentIndex());
	}

	/** A status page that is not in the 7.html form ends in one outcome: the info dialog or a toast. */
	@Test
	public void aFailedStatusFetchGivesOneOutcome() throws Exception {
		openFromLauncher();
		int index = firstRow(AudioItem.Source.LIVE);
		AtomicInteger fetches = new AtomicInteger();
		// The other server answers the stream's status request in a different form and counts each
		// request in fetches.
		HttpServer other = badStatusServer(item(index).url, fetches);
		try {
			trackInfo(index);
			int outcomes = 0;
			// Polls every 10 ms, up to 300 times (about 3 s). Once an outcome shows, it keeps
			// going until i is a multiple of 20. For example, an outcome at i=43 keeps polling
			// until i=60, so a late second outcome would still be counted.
			for (int i = 0; i < 300 && (outcomes == 0 || i % 20 != 0); i++) {
				Thread.sleep(10);
				idle();
				// Counted afresh on each pass: toasts shown plus shown dialogs that contain the
				// info scrollview.
				outcomes = ShadowToast.shownToastCount();
				for (Dialog dialog : ShadowDialog.getShownDialogs()) {
					outcomes += dialog.findViewById(R.id.scrollview) != null ? 1 : 0;
				}
			}
			// The status page must be requested exactly once, and exactly one outcome may show.
			assertEquals(1, fetches.get());
			assertEquals(1, outcomes);
		} finally {
			// The extra server is stopped at once, even if an assertion failed.
			other.stop(0);
		}
	}
}
