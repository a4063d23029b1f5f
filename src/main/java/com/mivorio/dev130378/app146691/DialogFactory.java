/*
 * Builds the about dialog from string resources and the version name of this package's own
 * PackageInfo.
 */
package com.mivorio.dev130378.app146691;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;

/**
 * Builds dialog 0 of the screens: the information dialog with the app's name and version.
 */
public final class DialogFactory {
	private DialogFactory() {}

	public static Dialog create(Activity activity) {
		String version;
		try {
			// If this lookup fails, the dialog shows "?" in place of the version.
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "?";
		}
		// A null listener on the OK button leaves only the dialog's default dismiss behaviour.
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage(activity.getString(R.string.about_version, version))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
