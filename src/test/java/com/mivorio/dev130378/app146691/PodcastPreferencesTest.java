/*
 * Checks that the play mode reads as STREAM when nothing is stored, and that the preference
 * screen's DEFAULT_PLAY_MODE summary shows the mode and is rewritten when a new value is stored.
 */
package com.mivorio.dev130378.app146691;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
	@Test
	public void playModeIsStreamWhenNothingIsStored() {
		assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void summaryShowsAndFollowsThePlayMode() {
		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		ListPreference mode = (ListPreference) screen.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Stream", mode.getSummary().toString());

		// A newly stored choice reaches the summary through the change listener.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
		// Clearing the key and blanking the summary means the later assertion can only pass if the
		// change listener writes the summary again.
		prefs.edit().remove("DEFAULT_PLAY_MODE").commit();
		mode.setSummary("");
		prefs.edit().putString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()).commit();
		// Idling the main looper runs any work queued for it before the summary is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Stream", mode.getSummary().toString());
		assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(screen));
	}
}
