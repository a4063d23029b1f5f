/*
 * Drives the Radio3390 screen through ScreenDriver: rows, live playback and track info as in the
 * other station tests, then the download-and-play and delete context items on the remote file, and
 * last the download intent's source URL.
 */
package com.mivorio.dev130378.app146691;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Radio3390Test {
	@Test
	public void screenPlaysShowsStreamInfoAndDownloads() {
		ScreenDriver d = ScreenDriver.launch(Radio3390.class);
		assertEquals(Arrays.asList("Radio 3390 live", "Radio 3390 track"), d.rows());

		d.tapRow(0);
		assertTrue(d.audio().isPlaying());
		assertEquals("Radio 3390 live", d.nowPlaying());

		String info = d.trackInfo(0);
		assertTrue(info, info.contains("Radio 3390 live #"));

		// Download and play plays the file from its copy once the cache holds it; a deleted copy leaves no mark.
		String file = "http://localhost:8000/radio3390/track.mp3";
		d.contextItem(1, ScreenDriver.DOWNLOAD_AND_PLAY);
		// The media player is a private field, read by reflection so its shadow can report the
		// data source it was given.
		MediaPlayer player = ReflectionHelpers.getField(d.audio().player, "mediaPlayer");
		// The expected source is the cache's local path for the URL, not the URL itself.
		assertEquals(DataSource.toDataSource(d.cache().getPath(file)), shadowOf(player).getDataSource());
		assertFalse(d.audio().isStreaming());
		assertEquals("Radio 3390 track Playing downloaded", d.row(1));
		d.checkModesAndCurrentTrack();
		d.contextItem(1, ScreenDriver.DELETE);
		assertEquals("Radio 3390 track Stopped", d.row(1));

		assertEquals(file, d.download(1).getStringExtra("com.mivorio.dev130378.app146691.extra.FROM_URI"));
	}
}
