/*
 * Tests the cache, download and ringtone services by sending them intents. The results are checked
 * through the broadcasts that Robolectric's shadow application records, filtered by their full
 * action name. Each cache test starts HostServices, which runs the services the app starts.
 * cacheAction starts AudioCacheService with one action and pumps the host. A local HttpServer on a
 * free port serves a whole track, an HTML page sent with status 200, and a slow track that stalls
 * partway until slowRest is released. The index tests drive AudioCacheLoader and AudioCacheSaver
 * by hand, and the ringtone tests build SetRingtoneService directly.
 */
package com.mivorio.dev710560.app776656;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The cache, download and ringtone services, driven by the intents the playlist screens send. The
 * remote files come from a small HTTP server on this machine; HostServices plays the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every action and extra name, so the tests can refer to them by their short tail.
	 */
	private static final String PREFIX = "com.mivorio.dev710560.app776656.";
	/**
	 * Index file that the save test writes and the load test reads back.
	 */
	private static final String FILE = "Audio294712_cache.dat";
	/**
	 * These two URLs are never fetched. They only serve as keys written to the saved index and
	 * read back from it.
	 */
	private static final String DONE = "http://127.0.0.1:8080/done.mp3";
	private static final String QUEUED = "http://127.0.0.1:8080/queued.mp3";
	/**
	 * Filled in startServer with i cast to byte, so the values repeat every 256 bytes and a
	 * shifted or cut copy fails assertArrayEquals.
	 */
	private static final byte[] TRACK = new byte[50000];

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;
	/** The slow track sends its first part, then waits for this before sending the rest. */
	private final CountDownLatch slowRest = new CountDownLatch(1);
	private HostServices host;

	@Before
	public void startServer() throws IOException {
		// Makes external storage report as mounted for the services under test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < TRACK.length; i++) {
			TRACK[i] = (byte) i;
		}
		// Port 0 lets the system choose a free port, so base can only be read after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool keeps the waiting slow handler from blocking other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/track.ogg", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
			// The Content-Length is the full 50000 bytes, which is the total the PROGRESS
			// broadcast is expected to reach.
			exchange.sendResponseHeaders(200, TRACK.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(TRACK);
			}
		});
		// The status is 200 with an HTML body, so the refusal has to come from the content, not
		// from the status code.
		server.createContext("/page.ogg", exchange -> {
			byte[] page = "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.createContext("/slow.ogg", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
			exchange.sendResponseHeaders(200, TRACK.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(TRACK, 0, 20000);
				out.flush();
				// Waits at most 5 seconds, then sends the rest anyway. If the downloader has hung
				// up by then, the write throws and the catch ends the exchange.
				slowRest.await(5, TimeUnit.SECONDS);
				out.write(TRACK, 20000, TRACK.length - 20000);
			} catch (IOException | InterruptedException e) {
				// the downloader hung up
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// Releases a handler that is still waiting before the server stops.
		slowRest.countDown();
		if (host != null) {
			host.stop();
		}
		server.stop(0);
	}

	// --- DOWNLOAD, CANCEL -----------------------------------------------------------------------

	@Test
	public void aDownloadedTrackIsCachedAndPlayedFromItsFile() throws Exception {
		host = new HostServices(app);
		HostMedia.install(app);
		String url = base + "/track.ogg";
		cacheAction("DOWNLOAD", url);

		assertEquals(url, lastBroadcast("FileDownloader.broadcast.DOWNLOADING").getStringExtra(PREFIX + "extra.FROM_URI"));
		// The last progress report covers the whole file.
		assertEquals(TRACK.length, lastBroadcast("FileDownloader.broadcast.PROGRESS").getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
		Intent downloaded = lastBroadcast("AudioCache.broadcast.DOWNLOADED");
		assertNotNull(downloaded);
		AudioCacheService cache = host.cache.get();
		File file = new File(cache.getPath(url));
		assertEquals(file.getPath(), downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
		assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
		assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
		assertTrue(cache.isCached(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getState(url));

		// AudioService plays the cached file, not the url
		AudioService audio = host.audio.get();
		audio.setPlaylist(new Playlist.PlaylistExpander("remote", "Remote").expand(
				new String[] {url}, new String[] {"Remote track"}, new String[] {""}, new String[] {"remote"}).build());
		app.startService(new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(PREFIX + "extra.TRACK_INDEX", 0));
		// Runs the PLAY start command and whatever it queues.
		host.pump();
		assertTrue(audio.isPlaying());
		// Not streaming: the cached file is the data source, which the next lines check on the
		// private player field.
		assertFalse(audio.isStreaming());
		MediaPlayer player = ReflectionHelpers.getField(audio, "player");
		assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());

		// a second DOWNLOAD finds it in the cache
		int requests = shadowOf(app).getBroadcastIntents().size();
		cacheAction("DOWNLOAD", url);
		Intent already = lastBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE");
		assertEquals(file.getPath(), already.getStringExtra(PREFIX + "extra.TO_PATH"));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (Intent intent : sent.subList(requests, sent.size())) {
			assertFalse(intent.getAction(), intent.getAction().startsWith(PREFIX + "FileDownloader."));
		}
	}

	@Test
	public void anHtmlPageInsteadOfAudioIsRefusedWithError() {
		host = new HostServices(app);
		String url = base + "/page.ogg";
		cacheAction("DOWNLOAD", url);

		assertNull(lastBroadcast("AudioCache.broadcast.DOWNLOADED"));
		Intent error = lastBroadcast("AudioCache.broadcast.ERROR");
		assertEquals(url, error.getStringExtra(PREFIX + "extra.FILE"));
		assertEquals(CacheItem.CacheState.ERROR, host.cache.get().getState(url));
		assertFalse(host.cache.get().isCached(url));
		// A refused download leaves no file at the cache path.
		assertFalse(new File(host.cache.get().getPath(url)).exists());
	}

	@Test
	public void cancelStopsARunningDownload() throws InterruptedException {
		host = new HostServices(app);
		host.pump();
		AudioCacheService cache = host.cache.get();
		String url = base + "/slow.ogg";
		// a screen bound to the cache service asks it directly (context menu 12, then 13)
		cache.startDownload(url, false, false);
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
		// the downloader works on a thread of its own, as on a device
		IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
		// onHandleIntent runs on its own thread, which leaves the main thread free to send the
		// cancel while the slow response is stalled.
		Thread worker = new Thread(() -> downloader.get().onHandleIntent(download));
		worker.start();
		// Waits until the first 20000 bytes have arrived and been reported, at which point the
		// partial file exists.
		waitFor(() -> cache.getState(url) == CacheItem.CacheState.DOWNLOADING
				&& lastBroadcast("FileDownloader.broadcast.PROGRESS") != null);
		File partial = new File(cache.getPath(url));
		assertTrue(partial.exists());

		cache.cancelDownload(url);
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals(PREFIX + "FileDownloader.action.CANCEL", cancel.getAction());
		// Delivers CANCEL to the same downloader instance while the worker is still inside
		// onHandleIntent.
		downloader.get().onStartCommand(cancel, 0, 2);
		// Releasing the rest of the response lets the worker reach its next block, where the
		// cancel takes effect.
		slowRest.countDown();
		// the worker stops at its next block and reports CANCELLED, not DOWNLOADED
		worker.join(5000);
		// Delivers the broadcasts the worker posted to the main looper before the states are
		// checked.
		idle();
		downloader.destroy();
		assertFalse(worker.isAlive());

		assertTrue(count("FileDownloader.broadcast.CANCELLED") > 0);
		assertEquals(0, count("FileDownloader.broadcast.DOWNLOADED"));
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getState(url));
		assertFalse(cache.isCached(url));
		// The partial file is removed, not left in the cache.
		assertFalse(partial.exists());
	}

	// --- DELETE ---------------------------------------------------------------------------------

	@Test
	public void deleteRemovesTheCachedFile() {
		host = new HostServices(app);
		String url = base + "/track.ogg";
		cacheAction("DOWNLOAD", url);
		File file = new File(host.cache.get().getPath(url));
		assertTrue(file.exists());

		cacheAction("DELETE", url);
		// The deletion reports back asynchronously, so the test polls for the DELETED broadcast.
		waitFor(() -> lastBroadcast("AudioCache.broadcast.DELETED") != null);
		assertEquals(url, lastBroadcast("AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
		assertFalse(file.exists());
		assertFalse(host.cache.get().isCached(url));
		// After a delete, the state returns to READY and not to an empty state.
		assertEquals(CacheItem.CacheState.READY, host.cache.get().getState(url));
	}

	@Test
	public void aFileThatCannotBeDeletedGivesError() throws IOException {
		host = new HostServices(app);
		String url = base + "/track.ogg";
		cacheAction("DOWNLOAD", url);
		// a folder with something in it stands where the file was: File.delete refuses it
		File file = new File(host.cache.get().getPath(url));
		// Puts a non-empty folder at the cached file's path, so the service's delete fails.
		assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());

		cacheAction("DELETE", url);
		waitFor(() -> lastBroadcast("AudioCache.broadcast.ERROR") != null);
		Intent error = lastBroadcast("AudioCache.broadcast.ERROR");
		assertEquals(url, error.getStringExtra(PREFIX + "extra.FILE"));
		// The error message carries the path that could not be deleted.
		assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
				error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
		assertNull(lastBroadcast("AudioCache.broadcast.DELETED"));
		// A failed delete leaves the item marked as cached.
		assertTrue(host.cache.get().isCached(url));
	}

	// --- SAVE_CACHE, LOAD_CACHE -----------------------------------------------------------------

	@Test
	public void theCacheIndexSavedIsTheOneLoadedAgain() {
		// the first service loads its (still missing) index, so it knows which file to save to
		AudioCacheService first = startCacheService("LOAD_CACHE");
		// Runs the AudioCacheLoader that LOAD_CACHE started, so the first service knows which
		// index file it has.
		runStartedService();
		first.setPath(DONE, "/cache/done.mp3");
		first.setCached(DONE, true);
		first.setState(DONE, CacheItem.CacheState.DOWNLOADED);
		first.setState(QUEUED, CacheItem.CacheState.QUEUED);
		// A queued item with progress, so the test can check that progress survives the save and
		// reload, not just the flags.
		first.setProgress(QUEUED, 1234);

		first.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
				.putExtra(PREFIX + "extra.FILENAME", FILE), 0, 2);
		runStartedService();
		assertNotNull(lastBroadcast("AudioCache.broadcast.SAVED"));

		AudioCacheService second = startCacheService("LOAD_CACHE");
		// Before its loader runs, the second service has no entry for DONE. This shows the values
		// it ends up with come from the file and not from shared memory.
		assertFalse(second.hasItem(DONE));
		runStartedService();

		assertNotNull(lastBroadcast("AudioCache.broadcast.LOADED"));
		assertTrue(second.isCached(DONE));
		assertEquals("/cache/done.mp3", second.getPath(DONE));
		assertEquals(CacheItem.CacheState.DOWNLOADED, second.getState(DONE));
		// A queued item is reloaded as not cached, and its state and progress are kept.
		assertFalse(second.isCached(QUEUED));
		assertEquals(CacheItem.CacheState.QUEUED, second.getState(QUEUED));
		assertEquals(1234, second.getItem(QUEUED).progress);
	}

	// --- SetRingtoneService ---------------------------------------------------------------------

	@Test
	public void anAssetTrackBecomesTheRingtoneNotificationOrAlarmSound() throws IOException {
		// An asset item's url is the file name inside the asset folder. SetRingtoneService
		// prefixes it with AUDIO_FOLDER, giving "Audio294712/track02.ogg".
		AudioItem track = new AudioItem(AudioItem.Source.ASSET, "track02.ogg", "Evening Chime", "");
		byte[] asset;
		try (InputStream in = app.getAssets().open("Audio294712/track02.ogg")) {
			asset = in.readAllBytes();
		}
		// types, flags and folders are read by the same index, so entry i of each describes one
		// sound type.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		for (int i = 0; i < types.length; i++) {
			int sets = count("SetRingtoneService.RINGTONE_SET");
			setAsSound(track, types[i]);

			assertEquals(sets + 1, count("SetRingtoneService.RINGTONE_SET"));
			// the default is a new MediaStore entry that holds the track
			Uri entry = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			// The default must be a row of the external audio table, i.e. that table's URI with an
			// id appended.
			assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(entry)), entry);
			try (InputStream in = app.getContentResolver().openInputStream(entry)) {
				assertArrayEquals(asset, in.readAllBytes());
			}
			List<org.robolectric.shadows.ShadowContentResolver.InsertStatement> inserts =
					shadowOf(app.getContentResolver()).getInsertStatements();
			ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
			// Only the Q-and-later branch of SetRingtoneService writes RELATIVE_PATH, so this
			// check expects the test to run on that SDK range.
			assertEquals(folders[i], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
			assertEquals("track02.ogg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
			for (String flag : flags) {
				// Each IS_ flag is true only for the type being set, for example IS_ALARM is false
				// when setting a notification.
				assertEquals(flag, flag.equals(flags[i]), values.getAsBoolean(flag));
			}
		}
	}

	@Test
	public void aLiveStreamIsNotMadeARingtone() {
		// Read beforehand so the test can show the alarm default is unchanged.
		Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		setAsSound(new AudioItem(AudioItem.Source.LIVE, base + "/live", "Live", ""), RingtoneManager.TYPE_ALARM);

		assertEquals(1, count("SetRingtoneService.ERROR"));
		assertEquals(0, count("SetRingtoneService.RINGTONE_SET"));
		// A live item is refused before any MediaStore insert.
		assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
		assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	// --- host -----------------------------------------------------------------------------------

	/** An AudioCache action for url, sent as the screens send it when the service isn't bound. */
	private void cacheAction(String action, String url) {
		// The explicit component sends the intent to AudioCacheService, and the URL goes in
		// FROM_URI.
		app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(PREFIX + "extra.FROM_URI", url));
		host.pump();
	}

	/** Runs the intent Audio294712.setAsSound sends. */
	private void setAsSound(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM", item)
				.putExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER", "Audio294712")
				.putExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", type);
		// handleIntent runs synchronously on the test thread, and idle then delivers the
		// broadcast.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
		idle();
	}

	private AudioCacheService startCacheService(String action) {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		// startId 1 together with the index file name that LOAD_CACHE and SAVE_CACHE both use.
		controller.get().onStartCommand(new Intent(PREFIX + "AudioCache.action." + action)
				.putExtra(PREFIX + "extra.FILENAME", FILE), 0, 1);
		return controller.get();
	}

	/** Runs the IntentService the cache service has just started, as the host would. */
	private void runStartedService() {
		// Picks the service class from the started intent's component and runs it as
		// AudioCacheLoader unless it is the saver.
		Intent started = shadowOf(app).getNextStartedService();
		if (AudioCacheSaver.class.getName().equals(started.getComponent().getClassName())) {
			Robolectric.buildIntentService(AudioCacheSaver.class, started).create().get().onHandleIntent(started);
		} else {
			Robolectric.buildIntentService(AudioCacheLoader.class, started).create().get().onHandleIntent(started);
		}
		idle();
	}

	/** Work on other threads (a download, a FileDeleteTask) reports back through the main looper. */
	private void waitFor(BooleanSupplier done) {
		// Polls for up to 1000 rounds of 10 ms, about 10 seconds, idling the main looper before
		// and after each sleep. The test then fails if the condition still does not hold.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<>();
		// a copy: the downloader's worker thread may add to the list meanwhile
		for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
			if ((PREFIX + action).equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	private Intent lastBroadcast(String action) {
		List<Intent> found = broadcasts(action);
		// null when no broadcast with that action was sent.
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	private int count(String action) {
		return broadcasts(action).size();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
