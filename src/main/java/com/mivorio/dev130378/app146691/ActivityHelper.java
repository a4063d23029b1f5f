/*
 * Static lifecycle hooks that screens call from their own lifecycle methods. Only onCreate does
 * anything: it tints the screen's content layout. The other hooks are empty.
 */
package com.mivorio.dev130378.app146691;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Lifecycle hooks that every screen calls.
 */
public final class ActivityHelper {
	/** A translucent dark tint over the frosting, so the list's light text stays readable. */
	private static final int CONTENT_BACKGROUND = 0x40000000;

	private ActivityHelper() {}

	/** Sets the background of the screen's content layout. */
	public static void onCreate(Activity activity, LinearLayout contentLayout) {
		// 0x40000000 is ARGB black with alpha 0x40 (64 of 255), so the tint is about a quarter
		// opaque.
		contentLayout.setBackgroundColor(CONTENT_BACKGROUND);
	}

	public static void onStart(Activity activity) {
		// Nothing in the app shows an effect of a start hook.
	}

	public static void onRestart() {
		// Nothing in the app shows an effect of a restart hook.
	}

	public static void onResume(Activity activity) {
		// Nothing in the app shows an effect of a resume hook.
	}

	public static void onBackPressed(Activity activity) {
		// Nothing in the app shows an effect of a back hook.
	}

	public static void onPause(Activity activity) {
		// Nothing in the app shows an effect of a pause hook.
	}

	public static void onStop(Activity activity) {
		// Nothing to release when a screen stops.
	}

	public static void onDestroy(Activity activity) {
		// Nothing in the app shows an effect of a destroy hook.
	}
}
