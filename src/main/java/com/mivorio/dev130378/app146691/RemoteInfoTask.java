/*
 * Reads artist, album and year tags off the main thread with MediaMetadataRetriever and passes
 * them to the callback on the main thread. A source that cannot be read gives null instead. read
 * and release are package-visible statics that hold no task state. The retriever is released on
 * every path.
 */
package com.mivorio.dev130378.app146691;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file (or a local path).
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	public RemoteInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		String uri = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// HTTP and HTTPS sources go through the overload that takes headers, here an empty
			// map. Anything else is treated as a local path.
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}

	static TrackInfo read(MediaMetadataRetriever retriever) {
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// nothing left to release
		}
	}
}
