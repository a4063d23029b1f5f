/*
 * Immutable holder of three tag strings, set once by the package-private constructor; no value is
 * checked or defaulted, so nulls pass straight to the getters.
 */
package com.mivorio.dev130378.app146691;

/**
 * A track's own tags: artist, album and year (each may be null).
 */
public class TrackInfo {
	private final String artist;
	private final String album;
	private final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}
}
