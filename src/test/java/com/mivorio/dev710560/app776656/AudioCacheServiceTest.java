package com.mivorio.dev710560.app776656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String FILE = "Audio294712_cache.dat";
	private static final String DONE = "http://127.0.0.1:8080/done.mp3";
	private static final String QUEUED = "http://127.0.0.1:8080/queued.mp3";

	private final Application app = RuntimeEnvironment.getApplication();

	private AudioCacheService startCacheService(String action) {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		controller.get().onStartCommand(new Intent("com.mivorio.dev710560.app776656.AudioCache.action." + action)
				.putExtra("com.mivorio.dev710560.app776656.extra.FILENAME", FILE), 0, 1);
		return controller.get();
	}

	/** Runs the IntentService the cache service has just started, as the host would. */
	private void runStartedService() {
		Intent started = shadowOf(app).getNextStartedService();
		if (AudioCacheSaver.class.getName().equals(started.getComponent().getClassName())) {
			Robolectric.buildIntentService(AudioCacheSaver.class, started).create().get().onHandleIntent(started);
		} else {
			Robolectric.buildIntentService(AudioCacheLoader.class, started).create().get().onHandleIntent(started);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean broadcastSent(String action) {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void theCacheIndexSavedIsTheOneLoadedAgain() {
		// the first service loads its (still missing) index, so it knows which file to save to
		AudioCacheService first = startCacheService("LOAD_CACHE");
		runStartedService();
		first.setPath(DONE, "/cache/done.mp3");
		first.setCached(DONE, true);
		first.setState(DONE, CacheItem.CacheState.DOWNLOADED);
		first.setState(QUEUED, CacheItem.CacheState.QUEUED);
		first.setPosition(QUEUED, 1234);

		first.onStartCommand(new Intent("com.mivorio.dev710560.app776656.AudioCache.action.SAVE_CACHE")
				.putExtra("com.mivorio.dev710560.app776656.extra.FILENAME", FILE), 0, 2);
		runStartedService();
		assertTrue(broadcastSent("com.mivorio.dev710560.app776656.AudioCache.broadcast.SAVED"));

		AudioCacheService second = startCacheService("LOAD_CACHE");
		assertFalse(second.hasItem(DONE));
		runStartedService();

		assertTrue(broadcastSent("com.mivorio.dev710560.app776656.AudioCache.broadcast.LOADED"));
		assertTrue(second.isCached(DONE));
		assertEquals("/cache/done.mp3", second.getPath(DONE));
		assertEquals(CacheItem.CacheState.DOWNLOADED, second.getState(DONE));
		assertFalse(second.isCached(QUEUED));
		assertEquals(CacheItem.CacheState.QUEUED, second.getState(QUEUED));
		assertEquals(1234, second.getItem(QUEUED).progress);
	}
}
