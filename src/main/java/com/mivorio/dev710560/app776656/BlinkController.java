package com.mivorio.dev710560.app776656;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second until stopped, e.g. to blink a time label.
 */
public class BlinkController {
	private static final long INTERVAL_MS = 500;

	/**
	 * Bound to the main looper, so the tick always runs on the UI thread, whichever thread calls
	 * start.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable repeater = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// Reposted after every tick, so the chain keeps going until stop removes it.
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		// Dropping any pending tick first means repeated start calls still leave one chain. The
		// first tick comes 500 ms later.
		handler.removeCallbacks(repeater);
		handler.postDelayed(repeater, INTERVAL_MS);
	}

	public void stop() {
		handler.removeCallbacks(repeater);
	}
}
