package com.mivorio.dev710560.app776656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * What a screen does when the network content fails (the stand-in server gone, a bad status page):
 * the rules the network jobs of PlaylistScreenTest rest on, on one screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkContentTest extends ScreenTestBase {

	public NetworkContentTest() {
		super("Audio294712");
	}

	/**
	 * What the screen does when the server is gone: the progress dialog closes and the info dialog
	 * shows the track's own title and description, without status or tags; no toast. A live stream
	 * that can't be reached is not marked bad, so it is asked again next time.
	 */
	@Test
	public void whenTheServerCantBeReachedTheInfoShowsOnlyTheTracksOwnText() throws IOException {
		openFromLauncher();
		// Rows are picked while the server still answers. The retriever exception below is keyed
		// to the remote row's URL.
		int live = firstRow(AudioItem.Source.LIVE);
		int remote = firstRow(AudioItem.Source.REMOTE);
		stopServer();
		// the device's retriever can't open the file's URL either
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(remote).url),
				new IllegalArgumentException("unable to reach " + item(remote).url));
		// Live and remote rows must both fall back to the track's own title and description.
		for (int index : new int[] {live, remote}) {
			trackInfo(index);
			Dialog dialog = waitForDialog(R.id.scrollview);
			assertEquals(rowTitle(index), dialogText(dialog, R.id.title_text));
			assertEquals(item(index).description, dialogText(dialog, R.id.description_text));
			assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
			assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
			close(dialog);
		}
		// An unreachable live stream leaves lastBadHtml null, so its page is asked for again next
		// time.
		assertNull(ReflectionHelpers.getField(activity, "lastBadHtml"));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void aBadStatusPageIsKeptAndThatUrlIsNotFetchedAgain() throws IOException {
		openFromLauncher();
		int index = firstRow(AudioItem.Source.LIVE);
		String url = item(index).url;
		AtomicInteger fetches = new AtomicInteger();
		HttpServer other = badStatusServer(url, fetches);
		try {
			trackInfo(index);
			Dialog dialog = waitForDialog(R.id.scrollview);
			// The bad page is recorded under the stream's URL.
			assertEquals(url, ReflectionHelpers.getField(activity, "lastBadHtml"));
			assertEquals(rowTitle(index), dialogText(dialog, R.id.title_text));
			assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
			close(dialog);

			trackInfo(index);
			dialog = waitForDialog(R.id.scrollview);
			assertEquals(rowTitle(index), dialogText(dialog, R.id.title_text));
			// Opening the info a second time makes no new request, so the count stays at one.
			assertEquals(1, fetches.get());
		} finally {
			// The server is stopped even when an assertion fails.
			other.stop(0);
		}
	}

}
