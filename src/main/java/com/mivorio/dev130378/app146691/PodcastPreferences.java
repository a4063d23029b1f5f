/*
 * Shows the podcast settings screen, where each list preference's summary shows its chosen entry,
 * and gives other code a static way to read the default play mode. onCreate loads the preference
 * XML and keeps the play mode list. onResume shows that list's current entry as its summary and
 * registers the activity for changes, and onSharedPreferenceChanged then refreshes the summary of
 * whichever list preference changed.
 */
package com.mivorio.dev130378.app146691;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.podcast_prefs);
		
		final ActionBar actionBar = getSupportActionBar();
    	if(actionBar != null) {
	        // style the action bar
	        ThemeHelper.styleActionBar(actionBar, true, false);
			ThemeHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
			actionBar.setHomeButtonEnabled(false);
    	}
    	
    	// --- Setup preference dynamic summary
    	PreferenceScreen preferenceScreen = getPreferenceScreen();
        // This key must match the one getPlayMode reads, so that the screen and the reader use the
        // same stored value.
        playModePreference = (ListPreference)preferenceScreen.findPreference("DEFAULT_PLAY_MODE");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
	  super.onStop();
	  ActivityHelper.onStop(this);
	}
	
	@Override
	protected void onResume() {
	   super.onResume();

	    // Show the current play mode as summary
	    CharSequence currentValue = playModePreference.getEntry();
	    // getEntry gives the label for the stored value, so the summary shows a readable name
	    // rather than the raw value.
	    playModePreference.setSummary(currentValue.toString());
	    
	    // Set up a listener whenever a key changes
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	    if(preferences != null) preferences.registerOnSharedPreferenceChangeListener(this);
	 }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		Preference connectionPref = findPreference(key);
		// Only list preferences get their summary rewritten; other preference types keep the
		// summary from the XML.
		if (connectionPref instanceof ListPreference) {
			connectionPref.setSummary(((ListPreference)connectionPref).getEntry());
		}
	}
	
	public static PlayerType getPlayMode(final Context context) {
		PlayerType res = PlayerType.STREAM;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	    // When the key is unset, the STREAM name is the default. Enum.valueOf throws
	    // IllegalArgumentException if the stored string is not exactly a PlayerType constant name.
	    if(preferences != null) res = PlayerType.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
		return res;
	}
}
