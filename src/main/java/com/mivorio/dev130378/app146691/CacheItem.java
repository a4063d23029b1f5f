/*
 * Holds one URI's cache record in package-private fields that the cache map writes directly, while
 * copy() gives callers a snapshot their changes cannot reach.
 */
package com.mivorio.dev130378.app146691;

/**
 * One cache entry. AudioCacheMap owns and changes its entries; callers get copies.
 */
public class CacheItem {
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	boolean cached;
	CacheState state = CacheState.NONE;
	int progress;
	String path = "";

	/** The entry of a URI the cache does not hold. */
	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * Copies field by field. Every field is a primitive, an enum or an immutable String, so the
	 * copy shares nothing changeable.
	 */
	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.cached = cached;
		item.state = state;
		item.progress = progress;
		item.path = path;
		return item;
	}

	public CacheState getState() {
		return state;
	}

	public boolean isCached() {
		return cached;
	}
}
