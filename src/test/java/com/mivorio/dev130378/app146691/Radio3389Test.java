/*
 * Drives the Radio3389 screen through ScreenDriver, checking its three rows, live playback from
 * row 0, the exact layout of the track info, the context menu groups of both rows, the download
 * intent's source URL and the driver's mode checks.
 */
package com.mivorio.dev130378.app146691;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio3389Test {
	@Test
	public void screenPlaysShowsStreamInfoAndDownloads() {
		ScreenDriver d = ScreenDriver.launch(Radio3389.class);
		assertEquals(Arrays.asList("Radio 3389 live", "Radio 3389 track", "Radio 3389 jingle"), d.rows());

		d.tapRow(0);
		assertTrue(d.audio().isPlaying());
		assertEquals("Radio 3389 live", d.nowPlaying());

		// The station server's song title goes under the track title after a blank line.
		String info = d.trackInfo(0);
		// The (?s) flag lets .* cross line breaks; after the digits the text must still contain a
		// line ending in Online.
		assertTrue(info, info.matches("(?s)Track info\nRadio 3389 live\n\nRadio 3389 live #\\d+\n.*Online\n.*"));

		// The remote file's row offers the cache entries after track info; the stream's row doesn't.
		assertEquals(Arrays.asList(Arrays.asList(6, 11, 12, 13, 18, 19, 4), Arrays.asList(6, 4)),
				Arrays.asList(groups(d.contextMenu(1)), groups(d.contextMenu(0))));
		assertEquals("http://localhost:8000/radio3389/track.mp3",
				d.download(1).getStringExtra("com.mivorio.dev130378.app146691.extra.FROM_URI"));
		d.checkModesAndCurrentTrack();
	}

	/**
	 * Keeps only the group IDs, in menu order, so the comparison ignores item titles.
	 */
	private static List<Integer> groups(List<MenuItem> menu) {
		return menu.stream().map(MenuItem::getGroupId).collect(Collectors.toList());
	}
}
