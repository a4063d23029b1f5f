/*
 * An async task that reads a bundled asset's tags in the background and hands them to the callback
 * on completion. A read failure gives the callback null.
 */
package com.mivorio.dev130378.app146691;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset; closes the asset's descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	public AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length pick the asset's bytes out of the shared descriptor. A
			// RuntimeException here or in the read makes the result null.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return RemoteInfoTask.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Runs on every path, failures included, so the retriever and the asset descriptor are
			// always released.
			RemoteInfoTask.release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				// nothing left to release
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
