package com.mivorio.dev710560.app776656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;


import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of a playlist screen, run from the launcher: one case per screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreenTest extends ScreenTestBase {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
			{"Audio294712"}, {"Audio294713"}, {"Audio294715"}, {"Audio294716"}, {"Audio294717"}, {"Audio294720"}, {"Audio294721"}, {"Audio294723"}, {"Audio294724"}, {"Audio294725"}, {"Audio294729"}, {"Audio295045"}, {"Audio295046"}, {"Audio295048"}, {"Audio295049"}, {"Audio295050"}, {"Audio295052"}, {"Audio295054"}, {"Audio295055"}, {"Audio295056"}, {"Audio295057"}, {"Audio295060"}, {"Audio295061"}, {"Audio295062"}, {"Audio295063"}
		});
	}

	public PlaylistScreenTest(String screen) {
		super(screen);
	}

	@Test
	public void opensFromTheLauncherAndListsItsTracks() {
		openFromLauncher();
		String[] titles = array("track_titles");
		String[] types = array("track_types");
		java.util.List<String> shown = new java.util.ArrayList<>();
		for (int i = 0; i < list().getCount(); i++) {
			shown.add(rowTitle(i));
		}
		// a feed entry stands for the tracks it lists; every other entry is a row of its own
		for (int i = 0; i < titles.length; i++) {
			assertTrue(titles[i], "feed".equals(types[i]) || shown.contains(titles[i]));
		}
		assertEquals(app.getString(titleRes()), activity.getTitle().toString());
	}

	@Test
	public void tappingARowPlaysItAndTheTitleLineShowsIt() {
		openFromLauncher();
		String title = rowTitle(1);
		row(1).performClick();
		pump();
		AudioService service = host.audio.get();
		assertTrue(service.isPlaying());
		assertEquals(title, service.getCurrentItem().title);
		assertEquals(title, text(R.id.track_title));
		assertShowsPause(true);
	}

	@Test
	public void playPauseStopNextAndPrevActOnTheService() {
		openFromLauncher();
		AudioService service = host.audio.get();
		row(0).performClick();
		pump();
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertShowsPause(false);
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertShowsPause(true);
		click(R.id.next);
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
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.getDuration() + 100));
		assertEquals(rowTitle(1), service.getCurrentItem().title);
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
		assertEquals(service.getDuration(), seekBar.getMax());
		assertEquals(TimeFormatter.format(service.getDuration()), text(R.id.time_total));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(service.getPosition() / 1000, seekBar.getProgress() / 1000);
		assertEquals("0:01", text(R.id.time_current));

		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		idle();
		assertTrue(service.getPosition() >= 2000);
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreToastedAndKeptAfterRecreate() {
		openFromLauncher();
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.get().getRepeatMode());

		controller.recreate();
		activity = controller.get();
		idle();
		assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
		assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getShuffleMode());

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
		String path = screen + "/" + playlistFile(index);
		if (screen.equals("Audio295055")) {
			// this screen shows a file's own title and description only; it drops the tags
			assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		} else {
			assertEquals(tag(path, MediaMetadataRetriever.METADATA_KEY_ARTIST), dialogText(dialog, R.id.artist_text));
			assertEquals(tag(path, MediaMetadataRetriever.METADATA_KEY_ALBUM), dialogText(dialog, R.id.album_text));
		}
		assertEquals(rowTitle(index), dialogText(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void withNoPlaylistTheControlsSayNoPlaylist() {
		openFromLauncher();
		ReflectionHelpers.setField(activity, "playlist", null);
		click(R.id.next);
		assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
		click(R.id.prev);
		assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}
}
