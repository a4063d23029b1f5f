/*
 * The in-memory cache table: one CacheItem per remote URI, with its cached flag, state, progress
 * and local path. Setters go through entry(), which creates a missing item under the map's lock.
 * setState and setStateAndProgress also tell the listener after that lock is released. The same
 * byte format of writeTo and readFrom serves the cache file (through AudioCacheSaver and
 * AudioCacheLoader) and the Parcel form. Local file names come from getLocalName and generatePath,
 * which make one stable file per URI inside the cache directory.
 */
package com.mivorio.dev130378.app146691;

import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev130378.app146691.CacheItem.CacheState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory CacheManager: one entry per URI, safe to use from several threads. Setters
 * create a missing entry; getters of an unknown URI give NONE, false, an empty item and "".
 */
public class AudioCacheMap implements CacheManager, Parcelable {
	/** A shared instance nothing should write to; AudioCacheService replaces it in onCreate. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Guarded by this object's monitor. Insertion order is kept, so writeTo writes entries in the
	 * order they were first created, and a reloaded map keeps that order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	/** Not parcelled or saved; the owner attaches it again. */
	private volatile CacheListener listener;

	public AudioCacheMap() {
	}

	/** The entry of the URI, created if absent. */
	private CacheItem entry(String fromUri) {
		// This method takes no lock of its own. Callers hold the monitor, except readFrom, which
		// fills a map that no other thread can see yet.
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	private void stateChanged(String fromUri, CacheState cacheState) {
		// Read once into a local, so a setListener call on another thread cannot swap the listener
		// between the null check and the call.
		CacheListener l = listener;
		if (l != null) l.onStateChanged(fromUri, cacheState);
	}

	@Override
	public String getCacheDirPath() {
		return CachePrefs.CACHE_DIR;
	}

	@Override
	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// An unknown URI gives CacheItem.empty(), never null. That is why isCached, getState and
		// getPath can chain off getItem without checks.
		return item != null ? item.copy() : CacheItem.empty();
	}

	@Override
	public synchronized boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isCached(String fromUri) {
		return getItem(fromUri).isCached();
	}

	@Override
	public synchronized void setCached(String fromUri, boolean isCached) {
		entry(fromUri).cached = isCached;
	}

	@Override
	public synchronized void setProgress(String fromUri, int progress) {
		entry(fromUri).progress = progress;
	}

	@Override
	public CacheState getState(String fromUri) {
		return getItem(fromUri).getState();
	}

	@Override
	public void setState(String fromUri, CacheState cacheState) {
		// Only the update is locked. The listener is called outside the lock, so it never runs
		// while holding the map's monitor.
		synchronized (this) {
			entry(fromUri).state = cacheState;
		}
		stateChanged(fromUri, cacheState);
	}

	@Override
	public void setStateAndProgress(String fromUri, int progress, CacheState cacheState) {
		synchronized (this) {
			CacheItem item = entry(fromUri);
			item.progress = progress;
			item.state = cacheState;
		}
		stateChanged(fromUri, cacheState);
	}

	@Override
	public synchronized void setPath(String fromUri, String filePath) {
		// A null path is stored as "". writeUTF could not write null.
		entry(fromUri).path = filePath != null ? filePath : "";
	}

	@Override
	public String getPath(String fromUri) {
		return getItem(fromUri).path;
	}

	/** A file name unique to the URI: its hash, then the URI's last path segment made safe. */
	@Override
	public String getLocalName(String fromUri) {
		if (fromUri == null || fromUri.length() == 0) return "";
		String name = fromUri.replaceFirst("[?#].*", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(fromUri.hashCode()) + "_" + name;
	}

	@Override
	public String generatePath(String fromUri) {
		String localName = getLocalName(fromUri);
		// An empty name gives "" and not the bare directory. Callers can therefore test the length
		// instead of getting the directory itself as a path.
		return localName.length() > 0 ? getCacheDirPath() + "/" + localName : "";
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/** Writes the count, then per entry: URI, cached, state name, progress, path. */
	synchronized void writeTo(DataOutput out) throws IOException {
		// The layout is a count, then per entry: the URI, the cached flag, the state's enum name,
		// the progress and the path. readFrom must read the fields in exactly this order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeBoolean(item.cached);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
			out.writeUTF(item.path);
		}
	}

	/** Reads what writeTo wrote; an unknown state name throws. */
	static AudioCacheMap readFrom(DataInput in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A zero or negative count yields an empty map. If a URI appears twice, entry() reuses its
		// item, so the later record overwrites the earlier one.
		for (int n = in.readInt(); n > 0; n--) {
			CacheItem item = map.entry(in.readUTF());
			item.cached = in.readBoolean();
			// valueOf throws IllegalArgumentException for a name that no CacheState constant has.
			// AudioCacheLoader catches it and reports ERROR.
			item.state = CacheState.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.path = in.readUTF();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** The parcel holds the same bytes as the cache file. */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// A byte-array stream never runs out of space, so an IOException here is unexpected.
			// It is rethrown unchecked, because writeToParcel cannot declare it.
			writeTo(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				// Reads back the single byte array that writeToParcel wrote. The new map has no
				// listener.
				return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
