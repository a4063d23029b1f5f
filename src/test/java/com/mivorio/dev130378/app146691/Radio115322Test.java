/*
 * Drives the Radio115322 screen through ScreenDriver: the four row titles, playing the live stream
 * from row 0, its track info, the source URL in row 1's download intent, then the driver's mode
 * and current-track checks.
 */
package com.mivorio.dev130378.app146691;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio115322Test {
	@Test
	public void screenPlaysShowsStreamInfoAndDownloads() {
		ScreenDriver d = ScreenDriver.launch(Radio115322.class);
		assertEquals(Arrays.asList("Radio 115322 live", "Radio 115322 track", "Radio 115322 live 2", "Radio 115322 live 3"), d.rows());

		d.tapRow(0);
		assertTrue(d.audio().isPlaying());
		assertEquals("Radio 115322 live", d.nowPlaying());

		String info = d.trackInfo(0);
		// Only the prefix is checked; whatever follows the '#' is left open.
		assertTrue(info, info.contains("Radio 115322 live #"));

		assertEquals("http://localhost:8000/radio115322/track.mp3",
				d.download(1).getStringExtra("com.mivorio.dev130378.app146691.extra.FROM_URI"));
		d.checkModesAndCurrentTrack();
	}
}
