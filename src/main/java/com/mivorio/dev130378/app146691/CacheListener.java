/*
 * Gets one call per recorded state change, naming the source URI and its new state.
 */
package com.mivorio.dev130378.app146691;

/**
 * Told of every state change a CacheManager records.
 */
public interface CacheListener {
	void onStateChanged(String fromUri, CacheItem.CacheState state);
}
