/*
 * Launches the Radio78850 screen and checks its four rows, including two extra live streams, that
 * tapping the first live row plays it, its track info, and the source URL that a download of row 1
 * carries.
 */
package com.mivorio.dev130378.app146691;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio78850Test {
	@Test
	public void screenPlaysShowsStreamInfoAndDownloads() {
		ScreenDriver d = ScreenDriver.launch(Radio78850.class);
		assertEquals(Arrays.asList("Radio 78850 live", "Radio 78850 track", "Radio 78850 live 2", "Radio 78850 live 3"), d.rows());

		d.tapRow(0);
		assertTrue(d.audio().isPlaying());
		assertEquals("Radio 78850 live", d.nowPlaying());

		String info = d.trackInfo(0);
		assertTrue(info, info.contains("Radio 78850 live #"));

		assertEquals("http://localhost:8000/radio78850/track.mp3",
				d.download(1).getStringExtra("com.mivorio.dev130378.app146691.extra.FROM_URI"));
		// Kept last because it changes both modes, taps row 1 and stops playback.
		d.checkModesAndCurrentTrack();
	}
}
