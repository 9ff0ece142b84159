package com.mivorio.dev710560.app776656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of the network content, on the playlist that carries it (a live stream, a remote file
 * and a podcast feed on the stand-in server): each test starts the server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkContentTest extends ScreenTestBase {

	public NetworkContentTest() {
		super("Audio294712");
	}

	@Test
	public void thePlaylistIsSavedOnStopAndLoadedOnStart() {
		openFromLauncher();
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


	@Test
	public void trackInfoOfTheLiveStreamShowsItsStatus() throws IOException {
		openFromLauncher();
		int index = firstRow(AudioItem.Source.LIVE);
		AudioItem stream = item(index);
		// one listener on the stream, which the server counts
		try (InputStream listener = new URL(stream.url).openStream()) {
			listener.read();
			trackInfo(index);
			Dialog dialog = waitForDialog(R.id.scrollview);
			TrackInfo2 status = MetadataFetchTask.parse(get(server.url("/7.html")));
			assertEquals(1, status.currentListeners);
			assertEquals(1, status.peakListeners);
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
		assertNotNull(urlTag(url, MediaMetadataRetriever.METADATA_KEY_ARTIST));
		assertEquals(urlTag(url, MediaMetadataRetriever.METADATA_KEY_ARTIST), dialogText(dialog, R.id.artist_text));
		assertEquals(urlTag(url, MediaMetadataRetriever.METADATA_KEY_ALBUM), dialogText(dialog, R.id.album_text));
		assertEquals(urlTag(url, MediaMetadataRetriever.METADATA_KEY_YEAR), dialogText(dialog, R.id.year_text));
		assertEquals(rowTitle(index), dialogText(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	/**
	 * What the screen does when the server is gone: the progress dialog closes and the info dialog
	 * shows the track's own title and description, without status or tags; no toast. A live stream
	 * that can't be reached is not marked bad, so it is asked again next time.
	 */
	@Test
	public void whenTheServerCantBeReachedTheInfoShowsOnlyTheTracksOwnText() throws IOException {
		openFromLauncher();
		int live = firstRow(AudioItem.Source.LIVE);
		int remote = firstRow(AudioItem.Source.REMOTE);
		stopServer();
		// the device's retriever can't open the file's URL either
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(remote).url),
				new IllegalArgumentException("unable to reach " + item(remote).url));
		for (int index : new int[] {live, remote}) {
			trackInfo(index);
			Dialog dialog = waitForDialog(R.id.scrollview);
			assertEquals(rowTitle(index), dialogText(dialog, R.id.title_text));
			assertEquals(item(index).description, dialogText(dialog, R.id.description_text));
			assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
			assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
			close(dialog);
		}
		assertNull(ReflectionHelpers.getField(activity, "lastBadHtml"));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void aBadStatusPageIsKeptAndThatUrlIsNotFetchedAgain() throws IOException {
		openFromLauncher();
		int index = firstRow(AudioItem.Source.LIVE);
		String url = item(index).url;
		// at the stream's address now: a server whose status page is not in the 7.html form
		stopServer();
		AtomicInteger fetches = new AtomicInteger();
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(url).getPort()), 0);
		other.createContext("/7.html", exchange -> {
			fetches.incrementAndGet();
			byte[] body = "<html><body>It works!</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		other.start();
		try {
			trackInfo(index);
			Dialog dialog = waitForDialog(R.id.scrollview);
			assertEquals(url, ReflectionHelpers.getField(activity, "lastBadHtml"));
			assertEquals(rowTitle(index), dialogText(dialog, R.id.title_text));
			assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
			close(dialog);

			trackInfo(index);
			dialog = waitForDialog(R.id.scrollview);
			assertEquals(rowTitle(index), dialogText(dialog, R.id.title_text));
			assertEquals(1, fetches.get());
		} finally {
			other.stop(0);
		}
	}

	@Test
	public void refreshExpandsTheListThroughTheManagerAndTheNewTracksShow() throws IOException {
		openFromLauncher();
		int rows = list().getCount();
		// a new episode on the server
		Files.copy(new File(media, "harbour.ogg").toPath(), new File(media, "podcast/episode3.ogg").toPath());
		shadowOf(app).clearBroadcastIntents();
		menu(R.id.refresh);
		List<String> broadcasts = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().startsWith(PACKAGE + "." + screen + ".PlaylistManager.broadcast.")) {
				broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
		assertEquals(rows + 1, list().getCount());
		assertEquals(server.url("/podcast/episode3.ogg"), item(rows).url);
		assertEquals(urlTag(server.url("/harbour.ogg"), MediaMetadataRetriever.METADATA_KEY_TITLE), rowTitle(rows));
	}

	@Test
	public void theRemoteTrackAndTheLiveStreamPlayFromTheirUrls() {
		openFromLauncher();
		AudioService service = host.audio.get();
		for (AudioItem.Source source : new AudioItem.Source[] {AudioItem.Source.REMOTE, AudioItem.Source.LIVE}) {
			int index = firstRow(source);
			row(index).performClick();
			pump();
			assertTrue(service.isPlaying());
			assertTrue(service.isStreaming());
			MediaPlayer player = ReflectionHelpers.getField(service, "player");
			assertEquals(DataSource.toDataSource(item(index).url), shadowOf(player).getDataSource());
			assertEquals(rowTitle(index), text(R.id.track_title));
		}
	}

	@Test
	public void theRemoteRowsMenuDownloadsTheTrackWhichThenPlaysFromItsFile() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		openFromLauncher();
		int index = firstRow(AudioItem.Source.REMOTE);
		contextMenu(index, 12);
		pump();
		assertTrue(host.cache.get().isCached(item(index).url));

		row(index).performClick();
		pump();
		assertTrue(host.audio.get().isPlaying());
		assertFalse(host.audio.get().isStreaming());
	}
}
