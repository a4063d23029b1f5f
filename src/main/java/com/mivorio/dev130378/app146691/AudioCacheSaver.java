/*
 * A background service that writes the AudioCacheMap carried in the intent to an app-private file
 * and then broadcasts SAVED or ERROR with the file name. No file is touched when the name or the
 * map is missing.
 */
package com.mivorio.dev130378.app146691;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of the intent to the app-private file FILENAME and broadcasts SAVED
 * or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev130378.app146691.extra.AUDIO_CACHE");
		String result = "ERROR";
		// A null or empty name, or a missing map, skips the write and leaves the result as ERROR.
		if (filename != null && filename.length() > 0 && map != null) {
			// MODE_PRIVATE replaces any earlier file of that name. The stream is closed by
			// try-with-resources on every path.
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
				map.writeTo(out);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Unlike the loader, this broadcast carries no map extra, only FILENAME.
		Intent broadcast = new Intent("com.mivorio.dev130378.app146691.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("com.mivorio.dev130378.app146691.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
