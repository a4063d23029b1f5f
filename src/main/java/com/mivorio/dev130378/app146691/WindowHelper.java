/*
 * Holds one static entry point and cannot be instantiated; setup reads and changes nothing on the
 * activity it receives.
 */
package com.mivorio.dev130378.app146691;

import android.app.Activity;

/**
 * Window set-up hook that every screen calls in onCreate.
 */
public final class WindowHelper {
	private WindowHelper() {}

	public static void setup(Activity activity) {
		// Nothing in the app shows an effect of a window set-up: the screens keep their theme's window.
	}
}
