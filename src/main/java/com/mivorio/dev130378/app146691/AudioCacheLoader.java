/*
 * A background service that loads the audio cache map from app-private storage and reports the
 * outcome by broadcast. LOADED means the file was read, or it did not exist and an empty map was
 * made. ERROR covers an unreadable file and a missing or empty FILENAME extra.
 */
package com.mivorio.dev130378.app146691;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME and broadcasts LOADED with the AudioCacheMap (an
 * empty one when the file does not exist yet) or ERROR, each with that FILENAME.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.FILENAME");
		AudioCacheMap map = null;
		// With a null or empty name, map stays null and ERROR goes out. FILENAME then carries that
		// null or empty name.
		if (filename != null && filename.length() > 0) {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
				map = AudioCacheMap.readFrom(in);
			} catch (FileNotFoundException e) {
				map = new AudioCacheMap();
			} catch (IOException | IllegalArgumentException e) {
				// A corrupt file, such as an unknown state name from readFrom, leaves map null and
				// so gives ERROR.
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev130378.app146691.AudioCacheLoader.broadcast." + (map != null ? "LOADED" : "ERROR"));
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Limits the broadcast to receivers in this app's own package.
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("com.mivorio.dev130378.app146691.extra.FILENAME", filename);
		if (map != null) broadcast.putExtra("com.mivorio.dev130378.app146691.extra.AUDIO_CACHE", map);
		sendBroadcast(broadcast);
	}
}
