package com.mivorio.dev710560.app776656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of a playlist screen, run from the launcher: one case per screen. The test plays the
 * host's part: it brings up the services the screen binds to and runs the service intents the
 * screen starts, and tells Robolectric's media shadows what a device would read from the files.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreenTest {
	private static final String PACKAGE = "com.mivorio.dev710560.app776656";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {{"Audio294712"}});
	}

	private final String screen;
	private Application app;
	private HostServices host;
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	public PlaylistScreenTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void startHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		HostMedia.install(app, screen);
		host = new HostServices(app);
	}

	@After
	public void stopHost() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		host.stop();
	}

	// --- jobs ---------------------------------------------------------------------------------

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
		int index = firstAssetRow();
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(index).createContextMenu(menu);
		MenuItem info = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 6) {
				info = menu.getItem(i);
			}
		}
		assertNotNull(info);
		activity.onContextItemSelected(info);
		Dialog dialog = waitForDialog(R.id.scrollview);
		String path = screen + "/" + playlistFile(index);
		assertEquals(tag(path, MediaMetadataRetriever.METADATA_KEY_ARTIST), dialogText(dialog, R.id.artist_text));
		assertEquals(tag(path, MediaMetadataRetriever.METADATA_KEY_ALBUM), dialogText(dialog, R.id.album_text));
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

	@Test
	public void thePlaylistIsSavedOnStopAndLoadedOnStart() {
		openFromLauncher();
		Assume.assumeTrue("the playlist is built in place, not through the manager",
				ReflectionHelpers.<Boolean>getField(activity, "playlistExpandable"));
		// nothing was saved: LOAD finds no file, so EXPAND builds the list and saves it
		assertTrue(app.getFileStreamPath(screen + "_playlist.json").exists());
		int rows = list().getCount();
		Object expanded = ReflectionHelpers.getField(activity, "playlist");
		controller.pause().stop();
		pump();
		assertEquals("SAVED", managerStatus());
		controller.restart().resume();
		pump();
		assertNotSame(expanded, ReflectionHelpers.getField(activity, "playlist"));
		assertEquals(rows, list().getCount());
	}

	// --- host ---------------------------------------------------------------------------------

	private void openFromLauncher() {
		ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
		int position = -1;
		for (int i = 0; i < LauncherActivity.SECTIONS.length; i++) {
			if (LauncherActivity.SECTIONS[i].getSimpleName().equals(screen)) {
				position = i;
			}
		}
		ListView entries = launcher.get().getListView();
		assertEquals(app.getString(titleRes()), entries.getAdapter().getItem(position));
		shadowOf(entries).performItemClick(position);
		Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
		controller = Robolectric.buildActivity(activityClass(), intent).setup();
		activity = controller.get();
		pump();
	}

	private void pump() {
		host.pump();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		pump();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		pump();
	}

	private ListView list() {
		ListView list = activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list;
	}

	private View row(int index) {
		return list().getChildAt(index - list().getFirstVisiblePosition());
	}

	private String rowTitle(int index) {
		return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
	}

	private int firstAssetRow() {
		int index = 0;
		while (!((AudioItem) list().getAdapter().getItem(index)).isAsset()) {
			index++;
		}
		return index;
	}

	private String playlistFile(int index) {
		return ((AudioItem) list().getAdapter().getItem(index)).url;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void assertShowsPause(boolean pause) {
		assertEquals(pause ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(pause ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
	}

	private int drawableOf(int id) {
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private int tint(int id) {
		return ((PorterDuffColorFilter) ((ImageButton) activity.findViewById(id)).getColorFilter()).getColor();
	}

	private Dialog waitForDialog(int viewId) {
		for (int i = 0; i < 200; i++) {
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null) {
				return dialog;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no dialog showed");
	}

	private static String dialogText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private String managerStatus() {
		SharedPreferences prefs = app.getSharedPreferences(PACKAGE + "." + screen + ".PlaylistManager", 0);
		return prefs.getString("STATUS", "UNKNOWN");
	}

	private String[] array(String suffix) {
		return app.getResources().getStringArray(
				app.getResources().getIdentifier(screen + "_" + suffix, "array", PACKAGE));
	}

	private int titleRes() {
		return app.getResources().getIdentifier(screen + "_activity_title", "string", PACKAGE);
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> activityClass() {
		try {
			return (Class<? extends Activity>) Class.forName(PACKAGE + "." + screen);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** A tag of an asset, as the device (HostMedia) reads it. */
	private String tag(String path, int key) throws IOException {
		try (AssetFileDescriptor afd = app.getAssets().openFd(path);
				MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return retriever.extractMetadata(key);
		}
	}
}
