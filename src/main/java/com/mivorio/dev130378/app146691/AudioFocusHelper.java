/*
 * Wraps the platform AudioManager so the player can request and give back full audio focus for a
 * stream. Focus changes are delivered to the listener given at construction.
 */
package com.mivorio.dev130378.app146691;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and gives back audio focus for the player; focus changes go to the listener.
 */
public class AudioFocusHelper {
	private final AudioManager audioManager;
	private final AudioManager.OnAudioFocusChangeListener listener;

	AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.listener = listener;
	}

	/** True when focus on the stream (e.g. AudioManager.STREAM_MUSIC) is granted. */
	@SuppressWarnings("deprecation")
	public boolean requestFocus(int streamType) {
		// Asks for AUDIOFOCUS_GAIN, a lasting gain. Any result other than GRANTED, including a
		// delayed grant, counts as false.
		return audioManager.requestAudioFocus(listener, streamType, AudioManager.AUDIOFOCUS_GAIN)
			== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@SuppressWarnings("deprecation")
	void abandonFocus() {
		// The focus request is identified by its listener, so this must be the same listener that
		// requestFocus used.
		audioManager.abandonAudioFocus(listener);
	}
}
