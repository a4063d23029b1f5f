/*
 * Defines per-URI cache bookkeeping keyed by the source URI string. Getters read an entry's cached
 * flag, state, progress and local path, and setters update them. A listener, when set, hears of
 * state changes. getItem, getState and getPath answer for any URI, held or not.
 */
package com.mivorio.dev130378.app146691;

import com.mivorio.dev130378.app146691.CacheItem.CacheState;

/**
 * What the audio cache records per URI: cached flag, state, progress and local file path.
 */
public interface CacheManager {
	/** The directory downloaded files go to (named apart from Context.getCacheDir()). */
	String getCacheDirPath();
	CacheItem getItem(String fromUri);
	boolean contains(String fromUri);
	boolean isCached(String fromUri);
	void setCached(String fromUri, boolean isCached);
	void setProgress(String fromUri, int progress);
	CacheState getState(String fromUri);
	void setState(String fromUri, CacheState cacheState);
	void setStateAndProgress(String fromUri, int progress, CacheState cacheState);
	void setPath(String fromUri, String filePath);
	/** Never null: "" when no path is recorded. */
	String getPath(String fromUri);
	String getLocalName(String fromUri);
	String generatePath(String fromUri);
	/** null clears the listener. */
	void setListener(CacheListener listener);
}
