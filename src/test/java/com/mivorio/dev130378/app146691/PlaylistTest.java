/*
 * Exercises Playlist building, cancelling, saving and loading, the expandability check, and
 * stepping through tracks under repeat and shuffle modes. PLS and M3U bodies come from a local
 * HttpServer that serve() starts on first use and stopServer() shuts down after each test. The
 * expander() helper builds a PlaylistExpander from plain URL lists, while the loader and
 * expandability tests read resource arrays.
 */
package com.mivorio.dev130378.app146691;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Stays null in tests that never need HTTP, hence the check in stopServer().
	 */
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	/**
	 * Answers every request on path with status 200 and the UTF-8 body, and returns its full URL;
	 * later calls add contexts to the same server.
	 */
	private String serve(String path, String body) throws Exception {
		if (server == null) {
			// Port 0 lets the system pick a free port, which the returned URL reads back from
			// getAddress().
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * URLs ending in .pls or .m3u become playlist entries and all others files, and entry i gets
	 * the text T plus i; for example (a.mp3, b.pls) yields T0 as a file and T1 as a playlist.
	 */
	private static Playlist.PlaylistExpander expander(String... files) {
		String[] texts = new String[files.length];
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			texts[i] = "T" + i;
			types[i] = files[i].endsWith(".pls") || files[i].endsWith(".m3u") ? "playlist" : "file";
		}
		return new Playlist.PlaylistExpander("Radio1/list", "list").addTracks(files, texts, texts, types);
	}

	@Test
	public void buildExpandsPlsAndM3uEntriesIntoStreams() throws Exception {
		String pls = serve("/more.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://h/a\nTitle1=A\nFile2=/b\n");
		String m3u = serve("/more.m3u", "#EXTM3U\n#EXTINF:-1,C\nhttp://h/c\n");

		// One file plus two playlists must give four items: the file, the PLS entries A and /b,
		// then the M3U entry C, each as a stream.
		Playlist playlist = expander("http://h/x.mp3", pls, m3u).build();

		assertEquals(4, playlist.size());
		assertEquals(TrackType.FILE, playlist.getItem(0).getType());
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The relative /b resolves against the server origin and, lacking a PLS title, takes T1,
		// the text of the input entry that held the PLS.
		String[][] streams = {{"http://h/a", "A"}, {base + "/b", "T1"}, {"http://h/c", "C"}};
		for (int i = 0; i < 3; i++) {
			AudioItem item = playlist.getItem(i + 1);
			assertEquals(TrackType.STREAM, item.getType());
			assertEquals(streams[i][0], item.getUri());
			assertEquals(streams[i][1], item.getTitle());
		}
		assertEquals("Radio1/list", playlist.getFolder());
	}

	@Test
	public void cancelStopsARunningBuild() throws Exception {
		CountDownLatch requested = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/slow.pls", exchange -> {
			requested.countDown();
			try {
				// Holding the request open without a reply keeps build() waiting on the network
				// when cancel() is called.
				release.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.close();
		});
		server.start();
		Playlist.PlaylistExpander expander = expander("http://127.0.0.1:" + server.getAddress().getPort() + "/slow.pls");
		Playlist[] result = new Playlist[1];
		Thread worker = new Thread(() -> result[0] = expander.build());
		worker.start();
		// Waiting for the request makes sure cancel() hits a build already underway.
		assertTrue(requested.await(5, TimeUnit.SECONDS));
		assertTrue(expander.isRunning());

		expander.cancel();
		// The bounded join fails the test rather than hanging if the build ignores cancel, and
		// release frees the handler thread either way.
		worker.join(5000);
		release.countDown();

		assertFalse(worker.isAlive());
		assertNull(result[0]);
		assertTrue(expander.isCancelled());
		assertFalse(expander.isRunning());
	}

	@Test
	public void loaderSavesAndLoadsAPlaylist() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Playlist playlist = new Playlist.PlaylistExpander(context).setPath("Radio3389/list").setName("n")
				.setDescription("d").addTracks(context, R.array.Radio3389_track_files, R.array.Radio3389_track_titles,
						R.array.Radio3389_track_descriptions, R.array.Radio3389_track_types)
				.setShuffleMode(Playlist.ShuffleMode.SHUFFLE).setRepeatMode(Playlist.RepeatMode.ALL_TRACKS).build();
		// Non-default index and state let the round trip show that both survive.
		playlist.setCurrentIndex(2);
		playlist.setPlaybackState(AudioService.PlaybackState.Paused);
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(playlist).save(context, "p.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "p.json");
		Playlist copy = loader.getPlaylist(context);

		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		assertFalse(loader.hasFailed());
		assertTrue(copy.isSamePlaylist(playlist));
		assertFalse(copy.isEqualTo(playlist));
		assertEquals("n", copy.getName());
		assertEquals("d", copy.getDescription());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, copy.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.getRepeatMode());
		assertEquals(AudioService.PlaybackState.Paused, copy.getPlayerState());
		assertEquals(3, copy.size());
		for (int i = 0; i < 3; i++) {
			assertTrue(copy.getItem(i).isSameAs(playlist.getItem(i)));
			assertEquals(playlist.getItem(i).getDescription(), copy.getItem(i).getDescription());
		}
		assertTrue(copy.getCurrentItem().isAsset());
	}

	@Test
	public void loaderReportsAMissingFileAndStopsWhenCancelled() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		try {
			new Playlist.PlaylistLoader().load(context, "none.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// With cancelState preset to CANCELLED the same missing file no longer throws.
		loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		loader.load(context, "none.json");
		assertTrue(loader.isCancelled());
	}

	@Test
	public void onlyAListWithAPlaylistEntryIsExpandable() {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(Playlist.isExpandable(context, R.array.Radio24237_track_types, R.array.Radio24237_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Radio3389_track_types, R.array.Radio3389_track_files));
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		// At the last of three tracks, a manual next with the default repeat mode returns false
		// and keeps index 2.
		Playlist playlist = expander("a", "b", "c").build();
		playlist.setCurrentIndex(2);
		assertFalse(playlist.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());

		playlist.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// ALL_TRACKS wraps forward from 2 to 0, and previous() wraps back from 0 to 2.
		assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());

		playlist.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK keeps an automatic advance on index 2, while a manual next still moves from 0
		// to 1.
		assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());

		playlist.setRepeatMode(Playlist.RepeatMode.OFF);
		playlist.setCurrentIndex(0);
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEveryTrackOnceThenStops() {
		Playlist playlist = expander("a", "b", "c", "d", "e").build();
		playlist.setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
		List<Integer> visited = new ArrayList<Integer>();
		// Each successful step records the new index, so five distinct entries mean every track
		// was reached once before next() reported the end.
		while (playlist.next(Playlist.AdvanceMode.MANUAL))
			visited.add(playlist.getCurrentIndex());
		assertEquals(5, visited.size());
		assertEquals(5, new HashSet<Integer>(visited).size());
	}
}
