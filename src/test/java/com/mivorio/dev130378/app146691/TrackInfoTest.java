/*
 * Checks the background tasks that fetch station status and track tags, and the blink timer. Each
 * task reports through a callback, and the shared recorder logs every callback as a string, in
 * order. Tests start a task, wait on get for the background part, and then idle the main looper so
 * the posted callbacks run. Without that idle step the log would stay empty. Most tests use a
 * throwaway loopback server from serve, which the @After method stops. The first test uses the
 * station server on port 8000.
 */
package com.mivorio.dev130378.app146691;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Whole-list assertions on this log check the order and the number of callbacks, not just
	 * their presence. For example, an error followed by null is logged as [url + " -3", "null"].
	 */
	private final List<String> events = new ArrayList<>();
	private ShoutcastInfo info;
	private TrackInfo trackInfo;
	private HttpServer server;

	/**
	 * One recorder serves every ShoutcastTask test. onMetadata logs "info" or "null" and keeps the
	 * result in info, and onError logs the URL and the code.
	 */
	private final ShoutcastTask.MetadataCallback recorder = new ShoutcastTask.MetadataCallback() {
		@Override
		public void onMetadata(ShoutcastInfo result) {
			info = result;
			events.add(result == null ? "null" : "info");
		}

		@Override
		public void onError(String url, int code) {
			events.add(url + " " + code);
		}
	};

	@After
	public void stopServer() {
		if (server != null) {
			// This server exists only if the test called serve. Delay 0 stops it without waiting
			// for open exchanges.
			server.stop(0);
		}
	}

	@Test
	public void shoutcastTaskReadsTheStationServersStatus() throws Exception {
		StationHost.ensureRunning();
		String stream = "http://localhost:8000/radio3389/live";
		// The stream stays open and partly read while the task runs, so the station server counts
		// this connection as a current listener. That is why at least one listener is asserted.
		HttpURLConnection listener = (HttpURLConnection) new URL(stream).openConnection();
		try (InputStream audio = listener.getInputStream()) {
			audio.read(new byte[1024]);
			run(new ShoutcastTask(recorder), stream);
		} finally {
			listener.disconnect();
		}
		assertEquals(List.of("info"), events);
		assertTrue(info.getCurrentListeners() >= 1);
		assertEquals(128, info.getBitrate());
		// The title starts with "Radio " because the station server names its song after the
		// latest live request, for example "Radio 3389 live #1".
		assertTrue(info.getSongTitle(), info.getSongTitle().startsWith("Radio "));
	}

	@Test
	public void aReplyThatIsNot7HtmlGivesErrorMinus3ThenNull() throws Exception {
		String stream = serve("<html><body>no status here</body></html>") + "/;stream.mp3";
		run(new ShoutcastTask(recorder), stream);
		// The page has no comma-separated status, so the expected log is error -3 for the stream
		// URL followed by a null result.
		assertEquals(List.of(stream + " -3", "null"), events);
	}

	@Test
	public void aRefusedConnectionGivesErrorMinus1ThenNull() throws Exception {
		int port;
		// Binding port 0 picks a free port, and closing it at once leaves a port that refuses
		// connections, which the task reports as -1.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		String stream = "http://localhost:" + port + "/live";
		run(new ShoutcastTask(recorder), stream);
		assertEquals(List.of(stream + " -1", "null"), events);
	}

	@Test
	public void aCancelledTaskDeliversNothing() throws Exception {
		ShoutcastTask task = new ShoutcastTask(recorder);
		// The direct executor runs the background work on this thread before executeOnExecutor
		// returns. The cancel therefore lands after the fetch but before the main looper delivers
		// anything.
		task.executeOnExecutor(Runnable::run, serve("<body>1,1,1,32,1,128,Song</body>") + "/live");
		task.cancel(true);
		shadowOf(Looper.getMainLooper()).idle();
		// An empty log means the cancelled task dropped both the metadata callback and the error
		// callback.
		assertEquals(List.of(), events);
	}

	@Test
	public void remoteInfoTaskDeliversTheFilesTagsOrNull() throws Exception {
		String file = "http://localhost:8000/radio3389/track.mp3";
		// The tags come from the shadow retriever's registry keyed by this URL, so no request
		// reaches the server.
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio 3389");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		run(new RemoteInfoTask(result -> trackInfo = result), file);
		assertEquals("Radio 3389", trackInfo.getArtist());
		assertEquals("2024", trackInfo.getYear());

		String broken = "http://localhost:8000/radio3389/broken.mp3";
		// Registering an exception for this data source makes the retriever fail. The task must
		// then deliver null, replacing the result left by the first run.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
		run(new RemoteInfoTask(result -> trackInfo = result), broken);
		assertNull(trackInfo);
	}

	@Test
	public void assetInfoTaskDeliversTheTagsAndClosesTheDescriptor() throws Exception {
		File file = File.createTempFile("asset", ".mp3");
		file.deleteOnExit();
		// The 417 bytes are only content. What matters is that the descriptor range below covers
		// the file's full length.
		Files.write(file.toPath(), new byte[417]);
		boolean[] closed = {false};
		// Records the close: Robolectric's own close needs java.io opened to it, which this build does not do.
		ParcelFileDescriptor fd = new ParcelFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
			@Override
			public void close() {
				closed[0] = true;
			}
		};
		AssetFileDescriptor afd = new AssetFileDescriptor(fd, 0, file.length());
		// The metadata is keyed on this descriptor with offset 0 and the full length, matching the
		// AssetFileDescriptor handed to the task.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length()),
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bundled");
		new AssetInfoTask(result -> trackInfo = result).execute(afd).get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Bundled", trackInfo.getAlbum());
		// The task closed the descriptor it was given, which reached the overriding close above.
		assertTrue(closed[0]);
	}

	@Test
	public void blinkTimerTicksOnTheMainLooperUntilStopped() {
		int[] ticks = {0};
		BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
		timer.start();
		// A second start must not add a second schedule, otherwise more than three ticks would
		// appear in the same 1600 ms of looper time.
		timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertEquals(3, ticks[0]);
		timer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// Another 2000 ms of looper time after stop brings no further tick.
		assertEquals(3, ticks[0]);
	}

	private static void run(TrackInfoTask<String, ?> task, String uri) throws Exception {
		// get returns once the background part ends, but the result callback is posted to the main
		// looper. The idle below is what runs it.
		task.execute(uri).get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A loopback server answering /7.html with the given page; returns its base URL. */
	private String serve(String page) throws Exception {
		// Port 0 lets the system choose a free loopback port, and backlog 0 asks for the default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			// The fixed length is the UTF-8 byte count, not the character count.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The base URL has no trailing slash, so callers append a path that begins with "/".
		return "http://localhost:" + server.getAddress().getPort();
	}
}
