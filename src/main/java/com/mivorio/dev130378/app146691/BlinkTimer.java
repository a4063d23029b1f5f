/*
 * Repeats an action on the main thread: one wrapper Runnable reposts itself every half second, and
 * start() and stop() add or remove its single pending post.
 */
package com.mivorio.dev130378.app146691;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread every half second between start() and stop().
 */
public class BlinkTimer {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkTimer(final Runnable action) {
		tick = new Runnable() {
			@Override
			public void run() {
				// Reposting before the action runs means an action that calls stop() removes this
				// new post, so the ticking really ends.
				handler.postDelayed(this, INTERVAL_MS);
				action.run();
			}
		};
	}

	/** Starts ticking; calling it again while running restarts the interval. */
	public void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
