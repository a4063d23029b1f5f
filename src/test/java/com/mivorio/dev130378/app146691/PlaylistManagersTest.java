/*
 * Runs every playlist manager through one fixed scenario and reaches each by reflection: the class
 * Radio<N>_PlaylistManager and its static playlist getter and setter. Each step hands an intent to
 * onStartCommand and drains the IntentService worker looper. It then checks both the broadcasts
 * sent during that step and the STATUS value the manager stored in its preferences.
 * StationHost.ensureRunning is called once before any manager runs.
 */
package com.mivorio.dev130378.app146691;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives each of the 33 playlist managers through LOAD, EXPAND with SAVE_AFTER_EXPANDING, SAVE and CANCEL.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
	private static final String PKG = "com.mivorio.dev130378.app146691.";
	/**
	 * Prefix of every extra key the managers read or send.
	 */
	private static final String EXTRA = PKG + "PlaylistManager.extra.";

	/** A manager without a station screen takes its twin station's arrays ("manager:station"). */
	@ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
	public static List<Object[]> managers() {
		List<Object[]> list = new ArrayList<Object[]>();
		// An entry is "N" or "N:S" and the last part is the station, so "172313:115322" uses
		// 115322's arrays and "3389" uses its own.
		for (String m : ("115322 172313:115322 19125 19126:19125 19127:19128 19128 19129 19130:19129 19131 19132 19133"
				+ " 19134 19135 24237 24240 31959 31960 31962 31964 31966:31964 31967 3389 3390 3391 3392 3393 3394"
				+ " 3395 3397 3398 69795 78850 78852:78850").split(" ")) {
			String[] pair = m.split(":");
			list.add(new Object[] {pair[0], pair[pair.length - 1]});
		}
		return list;
	}

	private final String number;
	private final String station;
	private final Application app = RuntimeEnvironment.getApplication();
	private final String file;
	private IntentService manager;
	private int startId;

	public PlaylistManagersTest(String number, String station) {
		this.number = number;
		this.station = station;
		// One file name serves every request, so a LOAD reads what the previous SAVE or EXPAND
		// wrote.
		file = "Radio" + number + "_playlist.json";
	}

	@BeforeClass
	public static void startStations() {
		StationHost.ensureRunning();
	}

	@Test
	public void loadsExpandsSavesAndCancels() throws Exception {
		Class<?> cls = Class.forName(PKG + "Radio" + number + "_PlaylistManager");
		// Created but not started; run delivers each command.
		manager = (IntentService) Robolectric.buildService(cls.asSubclass(IntentService.class)).create().get();
		// Radio3390/3391 name the static accessors getPlaylist/setPlaylist.
		boolean plain = number.equals("3390") || number.equals("3391");
		Method set = cls.getDeclaredMethod(plain ? "setPlaylist" : "setCurrentPlaylist", Playlist.class);
		Method get = cls.getDeclaredMethod(plain ? "getPlaylist" : "getCurrentPlaylist");

		// The first LOAD finds no saved file, stores NOT_FOUND and reports it under
		// PLAYLIST_NOT_LOADED.
		run(request("LOAD"), PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED:NOT_FOUND");

		String id = "Radio" + number + "/radio_playlist_146691_130378_" + number;
		// A playlist with only its id set; the EXPAND below fills it from the station's four
		// arrays.
		set.invoke(null, new Playlist.PlaylistExpander(app).setPath(id).build());
		String[] files = app.getResources().getStringArray(array("files"));
		Intent expand = request("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", array("files")).putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
		run(expand, PlaylistStatus.SAVED, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		Playlist expanded = (Playlist) get.invoke(null);
		assertEquals(id, expanded.getId());
		assertEquals(files[0], expanded.getUri(0));
		// A "playlist" entry is replaced by the streams its .pls names.
		assertTrue(expanded.size() >= files.length);
		for (int i = 0; i < expanded.size(); i++)
			assertNotEquals(TrackType.PLAYLIST, expanded.getItem(i).getType());

		// Clearing the static playlist makes the next LOAD depend on the saved file alone.
		set.invoke(null, (Playlist) null);
		run(request("LOAD"), PlaylistStatus.FRESH, "PLAYLIST_LOADED");
		Playlist loaded = (Playlist) get.invoke(null);
		assertEquals(id, loaded.getId());
		assertEquals(expanded.size(), loaded.size());

		// The 5 ms pause makes the file older than the 2 ms limit, so that LOAD reports STALE.
		Thread.sleep(5);
		run(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 2L), PlaylistStatus.STALE,
				"PLAYLIST_NOT_LOADED:STALE");
		run(request("SAVE"), PlaylistStatus.SAVED, "PLAYLIST_SAVED");

		// CANCEL acts on the main thread and stops the expander; a LOAD after it reports the cancel.
		run(request("CANCEL"), PlaylistStatus.SAVED);
		run(request("LOAD"), PlaylistStatus.CANCELLED_LOADING, "ERROR:CANCELLED_LOADING");
		// An EXPAND after the cancel reports the cancel once and leaves it as the stored status.
		run(expand, PlaylistStatus.CANCELLED_EXPANDING, "ERROR:CANCELLED_EXPANDING");
	}

	private int array(String name) {
		// getIdentifier returns 0 when no such array exists.
		return app.getResources().getIdentifier("Radio" + station + "_track_" + name, "array", app.getPackageName());
	}

	private Intent request(String action) {
		return new Intent(PKG + "Radio" + number + ".PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", file);
	}

	/** Starts the intent the way the host does, waits for the worker and checks the stored status and broadcasts. */
	private void run(Intent intent, PlaylistStatus stored, String... broadcasts) throws Exception {
		int before = shadowOf(app).getBroadcastIntents().size();
		// A new start id for each command, as the host would give.
		manager.onStartCommand(intent, 0, ++startId);
		// IntentService keeps its worker looper in the private mServiceLooper field; idling that
		// looper runs the queued onHandleIntent calls on this thread before the checks.
		Field looper = IntentService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		shadowOf((Looper) looper.get(manager)).idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		List<String> got = new ArrayList<String>();
		for (Intent b : sent.subList(before, sent.size())) {
			String status = b.getStringExtra(EXTRA + "STATUS");
			// Strips the action prefix and appends ":STATUS" when that extra is present, so ERROR
			// with CANCELLED_LOADING becomes "ERROR:CANCELLED_LOADING".
			got.add(b.getAction().replace(PKG + "Radio" + number + ".PlaylistManager.broadcast.", "")
					+ (status == null ? "" : ":" + status));
		}
		assertEquals(Arrays.asList(broadcasts), got);
		// The stored status must hold even for steps that broadcast nothing, such as CANCEL.
		assertEquals(stored.name(), app.getSharedPreferences(PKG + "Radio" + number + ".PlaylistManager", 0)
				.getString("STATUS", null));
	}
}
