/*
 * Exercises AudioCacheService under Robolectric against an HTTP server on the loopback interface.
 * setUp serves a real audio body and an HTML page, and it records every cache broadcast as one
 * "action FILE FROM_URI" string. Commands go straight to onStartCommand. The worker services that
 * the cache starts (FileDownloader, AudioCacheSaver, AudioCacheLoader) are then built from the
 * queued start intent by runStarted, and waitFor idles the main looper until their results show
 * up.
 */
package com.mivorio.dev130378.app146691;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import com.mivorio.dev130378.app146691.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String P = "com.mivorio.dev130378.app146691.";
	/**
	 * Eight distinct bytes, so a byte-for-byte compare shows that the whole body arrived.
	 */
	private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7, 8};

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A missing extra shows as "null"; for example, a DOWNLOADED broadcast without FILE gives
	 * "<action> null <uri>".
	 */
	private final List<String> received = new ArrayList<String>();
	private HttpServer server;
	private String trackUri;
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, and url reads it back from getAddress.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/track.mp3", exchange -> reply(exchange, "audio/mpeg", AUDIO));
		// An .mp3 path that answers with an HTML type and body, for the refusal case.
		server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=UTF-8", "<html/>".getBytes()));
		server.start();
		trackUri = url("/track.mp3");
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADED", "ERROR", "SAVED", "LOADED", "DELETED"}) filter.addAction(P + "AudioCache.broadcast." + action);
		filter.addAction(FileDownloader.BROADCAST_ERROR);
		// An intent that names a category matches only if the filter lists that category, so
		// DEFAULT lets such broadcasts through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction() + " " + intent.getStringExtra(P + "extra.FILE") + " " + intent.getStringExtra(P + "extra.FROM_URI"));
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// Created but never started; each case drives it through send.
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
		// Removes the file at the track's generated path so the next case begins without it.
		new File(cache.generatePath(trackUri)).delete();
	}

	private static void reply(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void send(AudioCacheService service, String action, String extra, String value) {
		// Calls onStartCommand directly instead of startService, so nothing waits in the host's
		// start queue.
		service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
	}

	/** Runs the service the app last started, as the host would. */
	private <T extends Service> T runStarted(Class<T> serviceClass) {
		// getNextStartedService removes the intent from the queue, so each call consumes exactly
		// one start.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
		// Built from the started intent so the worker sees the extras that the cache set.
		return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		// Idling before every check delivers results posted to the main thread; the loop polls
		// every 10 ms and fails after 10 s.
		for (shadowOf(Looper.getMainLooper()).idle(); !condition.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	@Test
	public void downloadStoresTheServedFileAndMarksItCached() throws Exception {
		send(cache, "DOWNLOAD", "FROM_URI", trackUri);
		runStarted(FileDownloader.class);
		waitFor(() -> cache.isCached(trackUri));

		assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getPath(trackUri)).toPath()));
		// The file must sit directly in CachePrefs.CACHE_DIR.
		assertEquals(CachePrefs.CACHE_DIR, new File(cache.getPath(trackUri)).getParent());
		assertEquals(CacheState.DOWNLOADED, cache.getState(trackUri));
		assertTrue(received.contains(P + "AudioCache.broadcast.DOWNLOADED null " + trackUri));
	}

	@Test
	public void anHtmlReplyIsRefusedAndLeavesNoFile() throws Exception {
		String pageUri = url("/page.mp3");
		send(cache, "DOWNLOAD", "FROM_URI", pageUri);
		runStarted(FileDownloader.class);
		waitFor(() -> cache.getState(pageUri) == CacheState.ERROR);

		// No partial file may remain after the refusal.
		assertFalse(new File(cache.getPath(pageUri)).exists());
		assertFalse(cache.isCached(pageUri));
		// The error names the URI under FILE.
		assertTrue(received.contains(P + "AudioCache.broadcast.ERROR " + pageUri + " null"));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		File file = new File(cache.generatePath(trackUri));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), AUDIO);
		// The file exists before the entry is marked cached, so the delete has something to
		// remove.
		cache.setPath(trackUri, file.getPath());
		cache.setCached(trackUri, true);

		send(cache, "DELETE", "FROM_URI", trackUri);
		waitFor(() -> !cache.isCached(trackUri));

		assertFalse(file.exists());
		assertEquals(CacheState.READY, cache.getState(trackUri));

		// A delete still running when the service is destroyed reports its result without a crash.
		Files.write(file.toPath(), AUDIO);
		cache.setCached(trackUri, true);
		received.clear();
		send(cache, "DELETE", "FROM_URI", trackUri);
		cache.onDestroy();
		waitFor(() -> received.contains(P + "AudioCache.broadcast.DELETED null " + trackUri));
		assertFalse(file.exists());
	}

	@Test
	public void aSavedCacheLoadsBack() throws Exception {
		// Three fields are set so that the round trip can check each of them.
		cache.setState(trackUri, CacheState.QUEUED);
		cache.setCached(trackUri, true);
		cache.setPath(trackUri, "/cached/track.mp3");
		send(cache, "SAVE_CACHE", "FILENAME", "Radio_test_cache.dat");
		runStarted(AudioCacheSaver.class);
		waitFor(() -> received.contains(P + "AudioCache.broadcast.SAVED null null"));

		// A fresh instance, whose map can only come from the loaded file.
		AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
		send(restarted, "LOAD_CACHE", "FILENAME", "Radio_test_cache.dat");
		runStarted(AudioCacheLoader.class);
		waitFor(() -> restarted.contains(trackUri));

		assertEquals(CacheState.QUEUED, restarted.getState(trackUri));
		assertTrue(restarted.isCached(trackUri));
		assertEquals("/cached/track.mp3", restarted.getPath(trackUri));
	}

	@Test
	public void aMissingCacheFileLoadsAsAnEmptyMap() throws Exception {
		// This entry exists before loading; its absence afterwards shows that loading replaces the
		// map instead of merging into it.
		cache.setState(trackUri, CacheState.QUEUED);
		send(cache, "LOAD_CACHE", "FILENAME", "Radio_missing_cache.dat");
		runStarted(AudioCacheLoader.class);
		waitFor(() -> received.contains(P + "AudioCache.broadcast.LOADED null null"));

		assertFalse(cache.contains(trackUri));
		// An unknown URI reports NONE instead of failing.
		assertEquals(CacheState.NONE, cache.getState(trackUri));
	}

	@Test
	public void theMapSurvivesAParcel() {
		AudioCacheMap map = new AudioCacheMap();
		// The progress value 7 is stored but not checked after the round trip.
		map.setStateAndProgress(trackUri, 7, CacheState.DOWNLOADED);
		map.setCached(trackUri, true);
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(map, 0);
		// Rewinds before reading; otherwise the read would start at the end of the written data.
		parcel.setDataPosition(0);
		AudioCacheMap copy = parcel.readParcelable(AudioCacheMap.class.getClassLoader(), AudioCacheMap.class);
		parcel.recycle();

		assertEquals(CacheState.DOWNLOADED, copy.getState(trackUri));
		assertTrue(copy.isCached(trackUri));
	}

	@Test
	public void aCancelForAnotherUriBroadcastsNoError() throws Exception {
		// No download for trackUri is running, so the cancel matches nothing and the downloader
		// only stops itself.
		Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class).putExtra(P + "extra.FROM_URI", trackUri);
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(downloader).isStoppedBySelf());

		assertTrue(received.isEmpty());
	}
}
