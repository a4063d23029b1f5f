/*
 * Immutable value holder filled once through the package-private constructor, whose arguments
 * follow the order of the comma-separated status line; the getters return the stored values
 * unchanged.
 */
package com.mivorio.dev130378.app146691;

/**
 * The values of a SHOUTCAST v1 status page (7.html); empty() is the one marker for "no metadata".
 */
public final class ShoutcastInfo {
	/**
	 * A single shared instance of zeros and an empty title, so empty() always returns the same
	 * object.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	/**
	 * The numbers are stored as given, with no range check, so negative counts pass straight
	 * through.
	 */
	ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null title becomes "", so getSongTitle never returns null.
		this.songTitle = songTitle == null ? "" : songTitle;
	}

	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public int getStatus() {
		return status;
	}

	public int getCurrentListeners() {
		return currentListeners;
	}

	public int getUniqueListeners() {
		return uniqueListeners;
	}

	public int getPeakListeners() {
		return peakListeners;
	}

	public int getMaxListeners() {
		return maxListeners;
	}

	public int getBitrate() {
		return bitrate;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
