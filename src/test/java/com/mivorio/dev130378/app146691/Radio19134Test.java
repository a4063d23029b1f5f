/*
 * Drives the Radio19134 screen through ScreenDriver: the two row titles, playing the live stream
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
public class Radio19134Test {
	@Test
	public void screenPlaysShowsStreamInfoAndDownloads() {
		ScreenDriver d = ScreenDriver.launch(Radio19134.class);
		assertEquals(Arrays.asList("Radio 19134 live", "Radio 19134 track"), d.rows());

		d.tapRow(0);
		assertTrue(d.audio().isPlaying());
		assertEquals("Radio 19134 live", d.nowPlaying());

		String info = d.trackInfo(0);
		// Only the prefix is checked; whatever follows the '#' is left open.
		assertTrue(info, info.contains("Radio 19134 live #"));

		assertEquals("http://localhost:8000/radio19134/track.mp3",
				d.download(1).getStringExtra("com.mivorio.dev130378.app146691.extra.FROM_URI"));
		d.checkModesAndCurrentTrack();
	}
}
