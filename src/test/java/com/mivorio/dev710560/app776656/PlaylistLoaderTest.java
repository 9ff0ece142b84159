/*
 * Checks Playlist and its loader and manager directly, without a screen. A saved playlist reads
 * back field by field in its shuffled order, and a missing file throws and marks the loader
 * failed. Shuffling keeps the current item, advance and previous wrap by repeat mode, the manager
 * grades a saved file by age, and a feed entry becomes its enclosures. playlistOf builds
 * mixed-source lists, urls compares orders, and load with setSavedTime drives the manager's age
 * check on the file save writes.
 */
package com.mivorio.dev710560.app776656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;


import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules the playlist jobs rest on: the saved file round-trips, a missing file is NOT_FOUND, an
 * old one is STALE, shuffling keeps the current track, a feed entry expands into its items.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest
{
	/**
	 * The part before the slash becomes the playlist's folder, as the round-trip test checks with
	 * Audio294712.
	 */
	private static final String ID= "Audio294712/playlist_776656_710560_294712";
	private static final String FILE= "Audio294712_playlist.json";
	/**
	 * Prefix of the manager's intent extra names; load appends FILENAME and MAX_AGE_MILLISECS.
	 */
	private static final String PM= "com.mivorio.dev710560.app776656.PlaylistManager.extra.";

	private final Application app= RuntimeEnvironment.getApplication();

	private static Playlist playlistOf(int n)
	{
		String[] files= new String[n], titles= new String[n], descriptions= new String[n], types= new String[n];
		for(int i= 0; i < n; i++)
		{
			files[i]= i % 3 == 0 ? "track" + i + ".ogg" : "http://127.0.0.1/track" + i + ".mp3";
			titles[i]= "Title " + i;
			descriptions[i]= i == 1 ? "" : "Description " + i;
			types[i]= i % 3 == 0 ? "asset" : i % 3 == 1 ? "remote" : "live";
		}
		return new Playlist.PlaylistExpander(ID, "Tones").expand(files, titles, descriptions, types).build();
	}

	/**
	 * Returns item URLs in current play order, as a new list on each call, so callers may sort it.
	 */
	private static List<String> urls(Playlist playlist)
	{
		List<String> urls= new ArrayList<String>();
		for(int i= 0; i < playlist.size(); i++)
			urls.add(playlist.getUrl(i));
		return urls;
	}

	@Test
	public void savedPlaylistIsReadBackInItsShuffledOrder() throws Exception
	{
		Playlist saved= playlistOf(9);
		saved.getItem(0).artist= "Artist";
		saved.getItem(0).album= "Album";
		saved.getItem(0).year= "2021";
		saved.className= "com.mivorio.dev710560.app776656.Audio294712";
		saved.description= "About";
		saved.author= "Someone";
		saved.repeatMode= Playlist.RepeatMode.ALL_TRACKS;
		saved.shuffleMode= Playlist.ShuffleMode.SHUFFLE;
		// Shuffling after choosing index 4 means the file must keep the shuffled order and the
		// current item, not just the built order.
		saved.setCurrentIndex(4);
		saved.shuffle();

		Playlist.PlaylistLoader saver= new Playlist.PlaylistLoader(saved);
		saver.save(app, FILE);
		Playlist.PlaylistLoader loader= new Playlist.PlaylistLoader();
		loader.load(app, FILE);
		Playlist loaded= loader.getPlaylist(app);

		// After a completed load the loader is in none of the failed, cancelled, pending or
		// running states.
		assertFalse(loader.hasFailed() || loader.isCancelled() || loader.isPending() || loader.isRunning());
		assertEquals(saver.timestamp, loader.timestamp);
		assertEquals(urls(saved), urls(loaded));
		assertTrue(loaded.hasSameOrder(saved) && loaded.isSameAs(saved));
		assertEquals(ID, loaded.id);
		assertEquals("Tones", loaded.title);
		assertEquals("Audio294712", loaded.folder);
		assertEquals(saved.className, loaded.className);
		assertEquals("About", loaded.description);
		assertEquals("Someone", loaded.author);
		// imageUrl was never set on the saved playlist, so null is what round-trips.
		assertNull(loaded.imageUrl);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(saved.getCurrentIndex(), loaded.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Stopped, loaded.playerState);
		for(int i= 0; i < saved.size(); i++)
		{
			AudioItem a= saved.getItem(i), b= loaded.getItem(i);
			assertEquals(a.title, b.title);
			assertEquals(a.description, b.description);
			assertEquals(a.artist, b.artist);
			assertEquals(a.album, b.album);
			assertEquals(a.year, b.year);
			assertEquals(a.source, b.source);
		}
	}

	@Test
	public void missingFileThrowsFileNotFound() throws Exception
	{
		Playlist.PlaylistLoader loader= new Playlist.PlaylistLoader();
		try
		{
			loader.load(app, "no_such_playlist.json");
			// Reaching fail() means load returned instead of throwing; the catch also checks that
			// the loader records the failure.
			fail();
		}
		catch(FileNotFoundException expected)
		{
			assertTrue(loader.hasFailed());
		}
	}

	@Test
	public void shuffleKeepsTheCurrentTrackCurrent()
	{
		Playlist playlist= playlistOf(30);
		// Taken before the current index is set; it is compared later as an order and, once
		// sorted, as a set of URLs.
		List<String> before= urls(playlist);
		playlist.setCurrentIndex(7);
		AudioItem current= playlist.getCurrentItem();

		playlist.shuffle();

		assertSame(current, playlist.getCurrentItem());
		assertFalse(before.equals(urls(playlist)));
		// The order differs but the URLs match once both lists are sorted: the shuffle is a
		// permutation, with no item lost or duplicated.
		List<String> sorted= urls(playlist);
		sorted.sort(null);
		before.sort(null);
		assertEquals(before, sorted);
	}

	@Test
	public void advanceAndPreviousWrapOnlyWhenRepeatingAllTracks()
	{
		// This traces three items under a new playlist's repeat mode. From 2, MANUAL stays at 2
		// and TRACK_ENDED goes to -1, past the end. MANUAL from -1 starts at 0, and previous at 0
		// stays there.
		Playlist playlist= playlistOf(3);
		playlist.setCurrentIndex(2);
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
		playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(-1, playlist.getCurrentIndex());
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());

		// ONE_TRACK repeats on TRACK_ENDED, but a MANUAL advance still moves on, from 0 to 1.
		playlist.repeatMode= Playlist.RepeatMode.ONE_TRACK;
		playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, playlist.getCurrentIndex());

		// ALL_TRACKS wraps both ways: previous from 0 gives 2, and TRACK_ENDED from 2 gives 0.
		playlist.repeatMode= Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(0);
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
		playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void managerLoadsAFreshFileAndRejectsAnOldOrFutureOne() throws Exception
	{
		new Playlist.PlaylistLoader(playlistOf(3)).save(app, FILE);
		// 86400000 ms is one day; a file saved moments ago is FRESH, and its three items become
		// the manager's playlist.
		assertEquals(PlaylistStatus.FRESH, load(86400000L));
		assertEquals(3, Audio294712_PlaylistManager.getPlaylist().size());

		// Saved one day and one minute ago, beyond the one-day limit, so STALE.
		setSavedTime(System.currentTimeMillis() - 86400000L - 60000L);
		assertEquals(PlaylistStatus.STALE, load(86400000L));
		// an age of 0 turns the check off
		assertEquals(PlaylistStatus.FRESH, load(0L));

		// A timestamp one minute in the future also counts as STALE, not FRESH.
		setSavedTime(System.currentTimeMillis() + 60000L);
		assertEquals(PlaylistStatus.STALE, load(86400000L));

		// With the file gone the status is NOT_FOUND rather than STALE.
		app.deleteFile(FILE);
		assertEquals(PlaylistStatus.NOT_FOUND, load(86400000L));
	}

	@Test
	public void feedEntryExpandsIntoItsEnclosures() throws Exception
	{
		// The feed has three items: one with a CDATA description containing markup, one without an
		// enclosure, and one with its description after the enclosure.
		byte[] rss= ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
				+ "<item><title>Episode 1</title><description><![CDATA[First <b>one</b>]]></description>"
				+ "<enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\"/></item>"
				+ "<item><title>No audio</title></item>"
				+ "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1/e2.mp3\"/><description>Second</description></item>"
				+ "</channel></rss>").getBytes(StandardCharsets.UTF_8);
		HttpServer server= HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed.xml", exchange -> {
			exchange.sendResponseHeaders(200, rss.length);
			try(OutputStream out= exchange.getResponseBody())
			{
				out.write(rss);
			}
		});
		server.start();
		try
		{
			String feed= "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
			Playlist playlist= new Playlist.PlaylistExpander(ID, "Tones").expand(
					new String[] { "track01.ogg", feed }, new String[] { "Morning Tone", "Feed" },
					new String[] { "", "" }, new String[] { "asset", "feed" }).build();

			// The asset plus two episodes; the item without an enclosure adds nothing.
			assertEquals(3, playlist.size());
			assertTrue(playlist.getItem(0).isAsset());
			assertEquals("Episode 1", playlist.getItem(1).title);
			// CDATA text is kept as written, tags included.
			assertEquals("First <b>one</b>", playlist.getItem(1).description);
			assertEquals("http://127.0.0.1/e2.mp3", playlist.getItem(2).url);
			assertEquals("Second", playlist.getItem(2).description);
			assertTrue(playlist.getItem(2).isDownloadable() && playlist.getItem(2).hasShareableUri());
		}
		finally
		{
			server.stop(0);
		}
	}

	private PlaylistStatus load(long maxAge)
	{
		// onHandleIntent is called directly on the test thread, so the load has finished when
		// getStatus reads the result.
		Audio294712_PlaylistManager manager= Robolectric.buildIntentService(Audio294712_PlaylistManager.class).create().get();
		Intent intent= new Intent("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.action.LOAD");
		intent.putExtra(PM + "FILENAME", FILE);
		intent.putExtra(PM + "MAX_AGE_MILLISECS", maxAge);
		manager.onHandleIntent(intent);
		return Audio294712_PlaylistManager.getStatus(app);
	}

	/**
	 * Rewrites only the timestamp field of the saved JSON, so age checks see a chosen save time
	 * without waiting.
	 */
	private void setSavedTime(long time) throws Exception
	{
		java.io.File file= app.getFileStreamPath(FILE);
		JSONObject json= new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		json.put("timestamp", time);
		try(FileOutputStream out= new FileOutputStream(file))
		{
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}
