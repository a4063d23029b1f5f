package com.mivorio.dev130378.app146691;

import com.actionbarsherlock.app.ActionBar;

/**
 * Styles the action bars of the app's screens.
 */
public final class ThemeHelper {
	private ThemeHelper() {}

	/** Shows or hides the bar's title and its home icon. */
	public static void styleActionBar(ActionBar bar, boolean showTitle, boolean showHome) {
		bar.setDisplayShowTitleEnabled(showTitle);
		bar.setDisplayShowHomeEnabled(showHome);
	}

	public static void setActionBarTitle(ActionBar bar, CharSequence title) {
		bar.setTitle(title);
	}
}
