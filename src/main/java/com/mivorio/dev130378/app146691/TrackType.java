/*
 * Four track kinds; isLiveStream is true only for STREAM, so ASSET, FILE and PLAYLIST entries all
 * answer false, unexpanded playlists included.
 */
package com.mivorio.dev130378.app146691;

/**
 * Kind of a track, named in lower case in a station's track_types array.
 */
public enum TrackType {
	/** A path relative to the playlist folder in assets. */
	ASSET,
	/** A remote audio file; it may be downloaded to the cache. */
	FILE,
	/** A live stream; never cached. */
	STREAM,
	/** A remote .pls or .m3u playlist; expanding it gives one stream per entry. */
	PLAYLIST;

	public boolean isLiveStream() {
		return this == STREAM;
	}
}
