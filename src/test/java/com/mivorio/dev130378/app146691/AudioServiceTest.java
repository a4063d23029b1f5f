/*
 * Checks AudioService, SoundboardService and SetRingtoneService under Robolectric, where
 * ShadowMediaPlayer prepares every source at once with a 2 s length. Each playback case hands over
 * the same three-track playlist and sends commands through onStartCommand. It then idles the main
 * looper so that prepare, completion and the broadcasts run on the calling thread. Broadcasts are
 * read back from the application's recorded intents by action, so every check sees all sends made
 * since the service was set up.
 */
package com.mivorio.dev130378.app146691;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.mivorio.dev130378.app146691.AudioService.PlaybackState;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * The asset folder; asset tracks such as silence.wav are named relative to it.
	 */
	private static final String FOLDER = "Radio3389/radio_playlist_146691_130378_3389";
	private static final String TRACK_INDEX = "com.mivorio.dev130378.app146691.extra.TRACK_INDEX";
	private static final String BROADCAST = "com.mivorio.dev130378.app146691.broadcast.";
	private static final String RINGTONE = "com.mivorio.dev130378.app146691.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// Every track lasts 2 s and is prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		service = Robolectric.setupService(AudioService.class);
		// Four parallel arrays: entry i of files, titles, descriptions and types describes track
		// i, and the types are written in lower case.
		playlist = new Playlist.PlaylistExpander(FOLDER, "Radio")
			.addTracks(new String[] { "silence.wav", "http://localhost:8000/b.mp3", "http://localhost:8000/c.mp3" },
				new String[] { "A", "B", "C" }, new String[] { "", "", "" }, new String[] { "asset", "file", "file" })
			.build();
	}

	private void handOver(AudioService audioService) {
		audioService.setPlaylist(playlist);
		audioService.updatePlaylist();
		// The hand-over runs later on the main looper and reads autoPlay at that point, so
		// clearing it before any idle keeps the service stopped.
		audioService.setAutoPlay(false);
	}

	private void send(AudioService audioService, String action, int index) {
		// Commands that do not pick a track are sent with index -1.
		audioService.onStartCommand(new Intent(action).putExtra(TRACK_INDEX, index), 0, 1);
		ShadowLooper.idleMainLooper();
	}

	private List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ((BROADCAST + action).equals(intent.getAction()))
				found.add(intent);
		}
		return found;
	}

	@Test
	public void playsTheHandedOverTrackAndBroadcastsItsProgress() {
		handOver(service);
		send(service, service.getPlayAction(), 1);

		List<String> states = new ArrayList<String>();
		for (Intent intent : broadcasts("STATE_CHANGED"))
			states.add(intent.getStringExtra("com.mivorio.dev130378.app146691.extra.STATE"));
		// Exactly these two states, in this order, before any pause or stop.
		assertEquals(Arrays.asList("Preparing", "Playing"), states);
		assertEquals("B", broadcasts("NOW_PLAYING_TEXT_CHANGED").get(0).getStringExtra("com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT"));
		assertEquals("B", service.getNowPlayingText());
		// Track B is an http file, so it counts as streaming; the asset track A does not.
		assertTrue(service.isStreaming());
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

		// After one simulated second, the last position broadcast and getPosition both read 1, so
		// positions are whole seconds.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		List<Intent> positions = broadcasts("POSITION_CHANGED");
		assertEquals(1, positions.get(positions.size() - 1).getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", -1));
		assertEquals(1, service.getPosition());
	}

	@Test
	public void pausesResumesMovesAndStops() {
		handOver(service);
		send(service, service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());

		send(service, service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		// Playing the paused track resumes it.
		send(service, service.getPlayAction(), 0);
		assertTrue(service.isPlaying());

		send(service, service.getNextAction(), -1);
		assertEquals("B", service.getCurrentItem().getTitle());
		assertTrue(service.isPlaying());
		send(service, service.getPreviousAction(), -1);
		assertEquals("A", service.getCurrentItem().getTitle());
		// Moving back also updates the shared playlist's current index.
		assertEquals(0, playlist.getCurrentIndex());

		send(service, service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertNull(service.getCurrentItem());
		assertEquals(-1, service.getPosition());
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
	}

	@Test
	public void completionWrapsUnderAllTracksAndStopsUnderOff() {
		// Written after the service was created; the wrap below shows that the mode is read from
		// these preferences after onCreate.
		app.getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", Context.MODE_PRIVATE)
			.edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
		handOver(service);
		send(service, service.getPlayAction(), 2);
		// 2.5 s outlasts the 2 s track; C is the last index, so ALL_TRACKS wraps to A and keeps
		// playing.
		ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
		assertEquals("A", service.getCurrentItem().getTitle());
		assertTrue(service.isPlaying());

		// With OFF, the same completion of the last track stops playback instead of wrapping.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service, service.getPlayAction(), 2);
		ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
		assertTrue(service.isStopped());
	}

	@Test
	public void handingOverStartsPlaybackOnlyWithAutoPlay() {
		// The hand-over starts at the playlist's current index, which is why "B" is expected
		// below.
		playlist.setCurrentIndex(1);
		service.setPlaylist(playlist);
		service.setAutoPlay(true);
		service.updatePlaylist();
		// Cleared before the looper runs, so this first hand-over must not start playback.
		service.setAutoPlay(false);
		ShadowLooper.idleMainLooper();
		assertTrue(service.isStopped());

		service.setAutoPlay(true);
		service.updatePlaylist();
		ShadowLooper.idleMainLooper();
		assertEquals("B", service.getNowPlayingText());
	}

	@Test
	public void resetRestartsTheTrackFromTheStart() {
		handOver(service);
		send(service, service.getPlayAction(), 1);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The position is 1 s in when reset runs; playing again must start from 0.
		service.reset();
		assertTrue(service.isStopped());
		send(service, service.getPlayAction(), 1);
		assertEquals(0, service.getPosition());
	}

	@Test
	public void reportsATrackThatCannotBePlayed() {
		// missing.wav is not in the asset folder, so preparing it fails.
		playlist = new Playlist.PlaylistExpander(FOLDER, "Radio")
			.addTracks(new String[] { "missing.wav" }, new String[] { "M" }, new String[] { "" }, new String[] { "asset" })
			.build();
		handOver(service);
		send(service, service.getPlayAction(), 0);
		assertTrue(service.isStopped());
		// The message is the error_playing_track string formatted with the track's title.
		assertEquals(app.getString(R.string.error_playing_track, "M"),
			broadcasts("ERROR").get(0).getStringExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE"));
	}

	@Test
	public void soundboardPlaysAndPausesIfPlaying() {
		// Uses its own "soundboard.action." prefix rather than the AudioService actions.
		SoundboardService soundboard = Robolectric.setupService(SoundboardService.class);
		handOver(soundboard);
		send(soundboard, "com.mivorio.dev130378.app146691.soundboard.action.PLAY", 1);
		assertTrue(soundboard.isPlaying());
		// PAUSE_IF_PLAYING pauses here because a track is playing at that point.
		send(soundboard, "com.mivorio.dev130378.app146691.soundboard.action.PAUSE_IF_PLAYING", -1);
		assertTrue(soundboard.isPaused());
	}

	private Intent ringtoneRequest(String asset) {
		// The extras are keyed under SetRingtoneService's prefix, and the item is an ASSET under
		// FOLDER.
		return new Intent(app, SetRingtoneService.class)
			.putExtra(RINGTONE + "AUDIO_ITEM", new AudioItem(asset, "Silence", "", TrackType.ASSET))
			.putExtra(RINGTONE + "AUDIO_FOLDER", FOLDER)
			.putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
	}

	private String lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void setsTheDefaultRingtoneFromAnAsset() {
		// Without a media provider the first insert gets id 1; its output is captured.
		Uri expected = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		shadowOf(app.getContentResolver()).registerOutputStream(expected, copy);

		// onHandleIntent is called directly, so the copy and the broadcast finish before the next
		// line.
		Robolectric.setupService(SetRingtoneService.class).onHandleIntent(ringtoneRequest("silence.wav"));

		// The captured stream's length must match the asset's full size.
		assertEquals(8044, copy.size());
		// The new row's URI becomes the default ringtone.
		assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertEquals(RINGTONE + "RINGTONE_SET", lastBroadcast());
	}

	@Test
	public void reportsAnErrorWhenTheItemCannotBeCopied() {
		Robolectric.setupService(SetRingtoneService.class).onHandleIntent(ringtoneRequest("missing.wav"));

		assertEquals(RINGTONE + "ERROR", lastBroadcast());
		// A failed copy leaves no MediaStore row behind.
		assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
	}
}
