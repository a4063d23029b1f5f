/*
 * Holds fixed cache switches and the cache directory path as statics, and the private constructor
 * stops anyone making an instance. CACHE_DIR is computed once, when the class loads, from the
 * java.io.tmpdir system property. Both switches are constants, so isCacheEnabled and
 * isAutoDownloadEnabled always return true.
 */
package com.mivorio.dev130378.app146691;

import java.io.File;

/**
 * The app's two cache settings, fixed, and the cache directory; none needs a Context.
 */
public final class CachePrefs {
	/** Downloads and deletes act, and downloaded files are kept. */
	private static final boolean CACHE_ENABLED = true;
	/** Queued items start downloading on their own. */
	private static final boolean AUTO_DOWNLOAD_ENABLED = true;
	/**
	 * Where downloaded tracks go: "audio_cache" under java.io.tmpdir, which Android sets to the
	 * app's own cache directory when it starts the app.
	 */
	static final String CACHE_DIR = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();

	private CachePrefs() {
	}

	public static boolean isCacheEnabled() {
		return CACHE_ENABLED;
	}

	public static boolean isAutoDownloadEnabled() {
		return AUTO_DOWNLOAD_ENABLED;
	}
}
