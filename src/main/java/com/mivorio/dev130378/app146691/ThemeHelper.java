/*
 * Static helpers, with no instances, for ActionBarSherlock bars and the shared options menu; the
 * theme value passed around is a colour int rather than a resource, and applyTheme paints it
 * straight into a ColorDrawable.
 */
package com.mivorio.dev130378.app146691;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Styles the action bars of the app's screens.
 */
public final class ThemeHelper {
	/** The app's one theme: its value is the action bar colour (dark slate blue). */
	public static final int THEME_DEFAULT = 0xFF26415A;

	private ThemeHelper() {}

	/** Display options of a screen's action bar, looked up by screen key. */
	public static class ActionBarStyler {
		/** The list screens show the home icon and the title; "list" is the only key in use. */
		public int getStyle(Context context, String screen) {
			// Ignores both arguments, so every screen key gets the same DISPLAY_ flags, a value
			// that setupActionBar accepts as its style.
			return ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE;
		}
	}

	/** The screen's theme value, which is the action bar colour; never -1. */
	public static int getThemeId(Context context) {
		return THEME_DEFAULT;
	}

	public static void setupActionBar(ActionBar bar, boolean useDropDownNavMode, int style) {
		// Uses list navigation when a drop-down is wanted and standard navigation otherwise;
		// setDisplayOptions then replaces all the display flags with style, so any flag not in
		// style is cleared.
		bar.setNavigationMode(useDropDownNavMode ? ActionBar.NAVIGATION_MODE_LIST : ActionBar.NAVIGATION_MODE_STANDARD);
		bar.setDisplayOptions(style);
	}

	/** Paints the bar's background in the theme's colour. */
	public static void applyTheme(Context context, ActionBar bar, int theme) {
		bar.setBackgroundDrawable(new ColorDrawable(theme));
	}

	/** Re-applies the theme on start; a screen without an action bar passes null. */
	public static void applyActionBarTheme(ActionBar bar, int theme) {
		// Passes the bar's themed context, although applyTheme does not read it.
		if (bar != null) applyTheme(bar.getThemedContext(), bar, theme);
	}

	/** Serves the default menu's settings and about items; false for any other item. */
	public static boolean handleOptionsItem(Activity activity, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings:
			activity.startActivity(new Intent(activity, PodcastPreferences.class));
			return true;
		case R.id.about:
			// Dialog 0 is DialogFactory's information dialog.
			activity.showDialog(0);
			return true;
		default:
			return false;
		}
	}

	public static String getAppName(Context context, int theme) {
		// The theme argument is unused; the name comes from resources alone.
		return context.getString(R.string.app_name);
	}

	/** Shows or hides the bar's title and its home icon. */
	public static void styleActionBar(ActionBar bar, boolean showTitle, boolean showHome) {
		// Each flag is set separately, which leaves the bar's other display options as they were.
		bar.setDisplayShowTitleEnabled(showTitle);
		bar.setDisplayShowHomeEnabled(showHome);
	}

	public static void setActionBarTitle(ActionBar bar, CharSequence title) {
		bar.setTitle(title);
	}
}
