package com.mivorio.dev710560.app776656;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part for services: runs AudioService and AudioCacheService so the app can bind to
 * them, and hands each service intent the app starts to its service, as the system would.
 */
final class HostServices {
	private static final String PACKAGE = "com.mivorio.dev710560.app776656";

	final ServiceController<AudioCacheService> cache;
	final ServiceController<AudioService> audio;
	private final Application app;
	/**
	 * Intents the app binds with. Robolectric also lists binds among the started services, so pump
	 * skips these. FilterComparison matches on action, data and component and ignores extras.
	 */
	private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
	/**
	 * Shared by both services and raised before each use, so every startCommand gets a new id,
	 * starting at 1.
	 */
	private int startId;

	HostServices(Application app) {
		this.app = app;
		cache = Robolectric.buildService(AudioCacheService.class);
		bindable(new Intent(app, AudioCacheService.class), cache.get());
		cache.create();
		audio = Robolectric.buildService(AudioService.class);
		bindable(new Intent(PACKAGE + ".audio.action.START", null, app, AudioService.class), audio.get());
		audio.create();
		// Runs whatever the two onCreate calls posted to the main looper before any test code
		// runs.
		idle();
	}

	/** Lets the app bind to a running service with this intent. */
	private void bindable(Intent intent, Service service) {
		bindIntents.add(new Intent.FilterComparison(intent));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				intent, intent.getComponent(), service.onBind(intent));
	}

	/**
	 * Runs the service intents the app started, until none is left; an IntentService's work is done
	 * before the next. Robolectric lists binds among them; those are done already.
	 */
	void pump() {
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (bindIntents.contains(new Intent.FilterComparison(intent))) {
				continue;
			}
			String className = intent.getComponent().getClassName();
			if (className.equals(AudioService.class.getName())) {
				audio.withIntent(intent).startCommand(0, ++startId);
			} else if (className.equals(AudioCacheService.class.getName())) {
				cache.withIntent(intent).startCommand(0, ++startId);
			} else {
				// Any other class name is taken to be an IntentService. A fresh instance handles
				// the one intent synchronously and is then destroyed.
				Robolectric.buildIntentService(intentServiceClass(className), intent).create().handleIntent().destroy();
			}
			// Runs work posted by this intent before the next one is taken. Intents started
			// meanwhile join the same loop.
			idle();
		}
	}

	void stop() {
		audio.destroy();
		cache.destroy();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Class<? extends IntentService> intentServiceClass(String name) {
		try {
			return Class.forName(name).asSubclass(IntentService.class);
		} catch (ClassNotFoundException e) {
			// An unknown service class fails the test at once.
			throw new AssertionError(e);
		}
	}
}
