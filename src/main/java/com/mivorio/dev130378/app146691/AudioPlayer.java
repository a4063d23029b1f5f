/*
 * Holds one MediaPlayer for a single track. The service creates a fresh AudioPlayer per track and
 * registers itself for prepared, completion and error callbacks. After prepare, the service starts
 * the player from onPrepared. The service must call release when the track is done, and never use
 * the player after that.
 */
package com.mivorio.dev130378.app146691;

import java.io.IOException;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.PowerManager;

/**
 * One track's MediaPlayer, prepared asynchronously from an asset or a URL; it reports to the service.
 */
public class AudioPlayer {
	/** Controls that not every track supports: a live stream cannot seek. */
	public enum PlayerControl { SEEK_TO }

	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final boolean seekable;

	AudioPlayer(AudioService service, boolean seekable) {
		this.seekable = seekable;
		// A partial wake lock keeps the CPU running during playback while the screen is off. The
		// app needs the WAKE_LOCK permission for this.
		mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
		// The service receives callbacks for every player it ever made. That is why wraps() exists
		// to filter out old ones.
		mediaPlayer.setOnPreparedListener(service);
		mediaPlayer.setOnCompletionListener(service);
		mediaPlayer.setOnErrorListener(service);
	}

	/** Prepares the asset and closes its descriptor; the service hears onPrepared. */
	void prepare(AssetFileDescriptor asset) throws IOException {
		try {
			mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		} finally {
			// The descriptor is closed whether setDataSource succeeds or throws. prepareAsync is
			// reached only after setDataSource succeeds.
			asset.close();
		}
		mediaPlayer.prepareAsync();
	}

	void prepare(String url) throws IOException {
		mediaPlayer.setDataSource(url);
		mediaPlayer.prepareAsync();
	}

	/** True when the callback comes from this player and not from a released one. */
	boolean wraps(MediaPlayer player) {
		return player == mediaPlayer;
	}

	public boolean supports(PlayerControl control) {
		// Every control other than SEEK_TO is always supported. SEEK_TO is supported only on a
		// seekable player, so it is false for live streams.
		return control != PlayerControl.SEEK_TO || seekable;
	}

	/** Moves to the position in milliseconds. */
	public void seekTo(int msec) {
		mediaPlayer.seekTo(msec);
	}

	void start() {
		mediaPlayer.start();
	}

	void pause() {
		mediaPlayer.pause();
	}

	/** The position in milliseconds. */
	int getPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	/**
	 * After this the MediaPlayer cannot be used again. The service drops its reference straight
	 * away.
	 */
	void release() {
		mediaPlayer.release();
	}
}
