/*
 * Single-method listener through which a tag lookup hands back its result.
 */
package com.mivorio.dev130378.app146691;

/**
 * Receives the tags read by AssetInfoTask or RemoteInfoTask on the main thread (null when they could not be read).
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
