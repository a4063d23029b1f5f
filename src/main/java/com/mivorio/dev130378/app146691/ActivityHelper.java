package com.mivorio.dev130378.app146691;

import android.app.Activity;

/**
 * Lifecycle hooks that every screen calls.
 */
public final class ActivityHelper {
	private ActivityHelper() {}

	public static void onStop(Activity activity) {
		// Nothing to release when a screen stops.
	}
}
