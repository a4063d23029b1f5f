/*
 * Holds a station's track list with a current index and a separate playing-order array. previous()
 * and next() walk that array, so shuffling changes the order without moving any tracks.
 * PlaylistExpander builds a Playlist from resource arrays and replaces each PLAYLIST entry with
 * the streams read from its fetched .pls or .m3u file. PlaylistLoader saves and restores a
 * playlist, with its modes, current index and playback state, as a JSON file. currentIndex is
 * always a track index, never a position in the order, and -1 means there is no current track.
 */
package com.mivorio.dev130378.app146691;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * A station's tracks with the current index, the playback state and the shuffle and repeat modes.
 */
public class Playlist {
	/**
	 * OFF stops at either end, and ALL_TRACKS wraps around. ONE_TRACK repeats the current track
	 * only when next() is called with AUTOMATIC.
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	/**
	 * Only next() reads this mode, to decide whether ONE_TRACK applies.
	 */
	public enum AdvanceMode { AUTOMATIC, MANUAL }

	private static final String TAG = "Playlist";

	private final String id;
	private final String name;
	private final String description;
	/**
	 * The list is stored as given, not copied. The order array is sized from it only when
	 * setShuffleMode runs.
	 */
	private final List<AudioItem> tracks;
	// Track indexes in playing order: a permutation while shuffling.
	private int[] order;
	/**
	 * Is either -1 or an index that was valid when it was set.
	 */
	private int currentIndex = -1;
	private AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	private ShuffleMode shuffleMode;
	private RepeatMode repeatMode = RepeatMode.OFF;

	Playlist(String id, String name, String description, List<AudioItem> tracks) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.tracks = tracks;
		// Builds the first identity order. Without this call, order would be null and next() would
		// throw.
		setShuffleMode(ShuffleMode.SEQUENTIAL);
	}

	/** True when the station's list has a "playlist" entry, which only the manager can expand. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		// Stops at the shorter array. parseType throws IllegalArgumentException on an unknown type
		// name, so a bad entry makes the check throw instead of being skipped.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (parseType(types[i]) == TrackType.PLAYLIST)
				return true;
		}
		return false;
	}

	private static TrackType parseType(String value) {
		// Trims the value and upper-cases it with Locale.ROOT, so " stream " matches STREAM
		// whatever the device locale. A Turkish locale would otherwise turn the "i" of "playlist"
		// into a dotted capital.
		return TrackType.valueOf(value.trim().toUpperCase(Locale.ROOT));
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/** The asset folder of the list's asset tracks; it is the id. */
	public String getFolder() {
		return id;
	}

	public int size() {
		return tracks.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? tracks.get(index).getUri() : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An invalid index means no current track (-1). */
	public void setCurrentIndex(int index) {
		// For example, on an empty list setCurrentIndex(0) stores -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	public boolean isCurrentIndex(int index) {
		// Excludes -1 so that no row counts as current when there is no current track.
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < tracks.size(); i++) {
			// Matches by AudioItem.areSame. indexOfUri below matches by exact URI string instead.
			if (AudioItem.areSame(item, tracks.get(i)))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			// Uses a case-sensitive exact match. A null uri finds nothing.
			if (tracks.get(i).getUri().equals(uri))
				return i;
		}
		return -1;
	}

	/**
	 * Moves to the previous track in playing order; from no track to the last one. At the first
	 * track it wraps under ALL_TRACKS and otherwise stays. Returns whether it moved.
	 */
	public boolean previous() {
		if (tracks.isEmpty())
			return false;
		// With no current track, positionOf gives -1, and the step below starts from one past the
		// end. With 3 tracks, -1 becomes 3 and then 2, the last position.
		int position = positionOf(currentIndex);
		position = (position < 0 ? order.length : position) - 1;
		// Reached only when stepping back from position 0. Under ALL_TRACKS this wraps to the last
		// position.
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = order.length - 1;
		}
		currentIndex = order[position];
		return true;
	}

	/**
	 * Moves to the next track in playing order; from no track to the first one. At the last track
	 * it wraps under ALL_TRACKS and otherwise stays and returns false. ONE_TRACK under AUTOMATIC
	 * keeps the current track and returns true: the return says whether the current index names
	 * the track to play next.
	 */
	public boolean next(AdvanceMode mode) {
		if (tracks.isEmpty())
			return false;
		// Repeat-one ignores the order and replays the current track. With no current track it
		// falls through, so playback can start at the first position.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return true;
		// No current track gives -1 + 1 = 0, the first position. With 3 tracks, from position 2
		// the value becomes 3 and meets the end check.
		int position = positionOf(currentIndex) + 1;
		if (position == order.length) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = 0;
		}
		currentIndex = order[position];
		return true;
	}

	private int positionOf(int index) {
		// Searches linearly. order holds each index once, so the first hit is the only one.
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index)
				return i;
		}
		return -1;
	}

	public AudioService.PlaybackState getPlayerState() {
		return playbackState;
	}

	public void setPlaybackState(AudioService.PlaybackState state) {
		playbackState = state;
	}

	/** SHUFFLE makes a new random playing order; SEQUENTIAL restores the list's order. */
	public void setShuffleMode(ShuffleMode mode) {
		shuffleMode = mode;
		// Rebuilt from the current track count on every call, so SEQUENTIAL also undoes an earlier
		// shuffle.
		order = new int[tracks.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		if (mode == ShuffleMode.SHUFFLE) {
			Random random = new Random();
			// Uses the Fisher–Yates shuffle: each pass swaps position i with a random position
			// from 0 to i, which makes every permutation equally likely. currentIndex is left as
			// it is, so the current track stays current at its new position.
			for (int i = order.length - 1; i > 0; i--) {
				int j = random.nextInt(i + 1);
				int swap = order[i];
				order[i] = order[j];
				order[j] = swap;
			}
		}
	}

	public ShuffleMode getShuffleMode() {
		return shuffleMode;
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	/** The same station's list, possibly another instance: equal non-null ids. */
	public boolean isSamePlaylist(Playlist other) {
		// A null id never matches, not even another null id.
		return other != null && id != null && id.equals(other.id);
	}

	/** This very instance. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/**
	 * Builds a playlist from a station's arrays; "playlist" entries are fetched over HTTP and give
	 * one "stream" track per .pls or .m3u entry. cancel() may come from another thread.
	 */
	public static class PlaylistExpander {
		/**
		 * Used as both the connect timeout and the read timeout of each playlist fetch.
		 */
		private static final int TIMEOUT_MILLIS = 10000;

		private String id;
		private String name;
		private String description;
		private final List<AudioItem> entries = new ArrayList<AudioItem>();
		private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		private RepeatMode repeatMode = RepeatMode.OFF;
		/**
		 * These fields are volatile because cancel() runs on another thread while build() runs.
		 */
		private volatile boolean cancelled;
		private volatile boolean running;
		/**
		 * Is non-null only while fetch() has a request open, so cancel() can disconnect it and
		 * break a blocking connect or read.
		 */
		private volatile HttpURLConnection connection;

		/** An activity's recipe: the path and the tracks are set next. */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** The path is the id and the asset folder. */
		public PlaylistExpander setPath(String path) {
			id = path;
			return this;
		}

		public PlaylistExpander setName(String name) {
			this.name = name;
			return this;
		}

		public PlaylistExpander setDescription(String description) {
			this.description = description;
			return this;
		}

		public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/** The four arrays have one entry per track, in the same order. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Loops over files.length, so the other three arrays must be at least as long or this
			// throws ArrayIndexOutOfBoundsException. An unknown type name throws
			// IllegalArgumentException.
			for (int i = 0; i < files.length; i++)
				entries.add(new AudioItem(files[i], titles[i], descriptions[i], parseType(types[i])));
			return this;
		}

		/** The service always advances with next(AUTOMATIC) when a track ends; nothing keeps this. */
		public PlaylistExpander setAdvanceMode(AdvanceMode mode) {
			return this;
		}

		public PlaylistExpander setShuffleMode(ShuffleMode mode) {
			shuffleMode = mode;
			return this;
		}

		public PlaylistExpander setRepeatMode(RepeatMode mode) {
			repeatMode = mode;
			return this;
		}

		/** Nothing reads the owner back. */
		public PlaylistExpander setOwner(String owner) {
			return this;
		}

		/** Returns null when cancelled or when a playlist entry cannot be fetched. */
		public Playlist build() {
			// Stays true until the finally, through exceptions and cancelled returns.
			running = true;
			try {
				List<AudioItem> tracks = new ArrayList<AudioItem>();
				for (AudioItem entry : entries) {
					// Checked before each entry, so a cancel between fetches stops before another
					// request is made.
					if (cancelled)
						return null;
					// A PLAYLIST entry is replaced at its own place by its streams, keeping the
					// list order. If the fetch finds no streams, the entry disappears.
					if (entry.getType() == TrackType.PLAYLIST)
						tracks.addAll(fetch(entry));
					else
						tracks.add(entry);
				}
				// A fetch in progress when cancel() came may still have returned normally. This
				// check makes build() return null anyway.
				if (cancelled)
					return null;
				Playlist playlist = new Playlist(id, name, description, tracks);
				// The modes are applied after construction, so setShuffleMode builds the order
				// from the final, expanded track count.
				playlist.setShuffleMode(shuffleMode);
				playlist.setRepeatMode(repeatMode);
				return playlist;
			} catch (IOException e) {
				// After a cancel, the exception is the expected result of the disconnect, so it is
				// not logged.
				if (!cancelled)
					Log.w(TAG, "Could not expand " + id, e);
				return null;
			} finally {
				running = false;
			}
		}

		private List<AudioItem> fetch(AudioItem entry) throws IOException {
			URL url = new URL(entry.getUri());
			// Entry URIs must be http or https, or this cast fails.
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setConnectTimeout(TIMEOUT_MILLIS);
			c.setReadTimeout(TIMEOUT_MILLIS);
			// cancel() reads the connection after setting the flag, so one of them sees the other.
			connection = c;
			try {
				// Catches a cancel() that ran before the connection was published: that call saw
				// null and could not disconnect anything.
				if (cancelled)
					throw new InterruptedIOException("Cancelled");
				int code = c.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + code + " for " + url);
				List<String> lines = new ArrayList<String>();
				// The body is decoded as UTF-8 whatever charset the server declares, and each line
				// is trimmed before parsing.
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
				try {
					for (String line; (line = in.readLine()) != null; )
						lines.add(line.trim());
				} finally {
					in.close();
				}
				// The file is read as PLS when its path ends in .pls or its first line is
				// [playlist]; otherwise it is parsed as M3U.
				boolean pls = url.getPath().toLowerCase(Locale.ROOT).endsWith(".pls")
						|| (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]"));
				return pls ? readPls(url, lines, entry) : readM3u(url, lines, entry);
			} finally {
				connection = null;
				c.disconnect();
			}
		}

		// FileN= and TitleN= lines.
		private static List<AudioItem> readPls(URL base, List<String> lines, AudioItem entry) throws IOException {
			// The LinkedHashMap keeps File entries in file order, while titles only needs lookup
			// by number.
			Map<String, String> files = new LinkedHashMap<String, String>();
			Map<String, String> titles = new HashMap<String, String>();
			for (String line : lines) {
				int eq = line.indexOf('=');
				if (eq < 0)
					continue;
				// Keys are lower-cased, so "File1" and "file1" both match. The suffix after "file"
				// or "title" joins a stream to its title: File2=<url> and Title2=News give one
				// stream titled News.
				String key = line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
				String value = line.substring(eq + 1).trim();
				// A repeated number keeps the last value, at the position of its first appearance.
				if (key.startsWith("file"))
					files.put(key.substring(4), value);
				else if (key.startsWith("title"))
					titles.put(key.substring(5), value);
			}
			List<AudioItem> streams = new ArrayList<AudioItem>();
			for (Map.Entry<String, String> file : files.entrySet())
				streams.add(stream(base, file.getValue(), titles.get(file.getKey()), entry));
			return streams;
		}

		// One URL a line; an #EXTINF:length,title line names the next one.
		private static List<AudioItem> readM3u(URL base, List<String> lines, AudioItem entry) throws IOException {
			List<AudioItem> streams = new ArrayList<AudioItem>();
			String title = null;
			for (String line : lines) {
				// The title is the text after the first comma: "#EXTINF:-1,Morning Show" gives
				// "Morning Show". It applies only to the next URL line and is then cleared.
				if (line.startsWith("#EXTINF")) {
					int comma = line.indexOf(',');
					title = comma >= 0 ? line.substring(comma + 1).trim() : null;
				} else if (line.length() > 0 && !line.startsWith("#")) {
					streams.add(stream(base, line, title, entry));
					title = null;
				}
			}
			return streams;
		}

		// An untitled stream takes the playlist entry's title.
		private static AudioItem stream(URL base, String uri, String title, AudioItem entry) throws IOException {
			// Relative entries resolve against the playlist's URL: for a playlist at
			// .../radio/list.m3u, "live.mp3" becomes .../radio/live.mp3, while absolute URLs stay
			// as they are. A malformed entry throws MalformedURLException, which fails the whole
			// build.
			return new AudioItem(new URL(base, uri).toString(),
					title == null || title.length() == 0 ? entry.getTitle() : title,
					entry.getDescription(), TrackType.STREAM);
		}

		/** Stops a running build, which then returns null. */
		public void cancel() {
			// The disconnect makes a blocking connect or read in fetch() throw, and build() turns
			// that into null.
			cancelled = true;
			HttpURLConnection c = connection;
			if (c != null)
				c.disconnect();
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** True while build() runs. */
		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's private files, with the time of the save.
	 */
	public static class PlaylistLoader {
		public enum CancelState { NONE, CANCELLED }

		/** Epoch milliseconds of the save: read by load, set by save. */
		public long timestamp;
		/** Set to CANCELLED from any thread to stop a load or a save not yet written. */
		public volatile CancelState cancelState = CancelState.NONE;

		private final Playlist playlist;
		/**
		 * Holds the JSON parsed by the last successful load. It is null before any load and after
		 * a failed or cancelled one.
		 */
		private JSONObject data;
		private volatile boolean running;
		/**
		 * Is set true when load or save starts and false only when it completes. A cancelled load
		 * therefore leaves it true.
		 */
		private boolean failed;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file and its save time; FileNotFoundException when there is none. */
		public void load(Context context, String fileName) throws IOException {
			running = true;
			// Failure is assumed until the end, so every early return or exception leaves failed
			// true and data null.
			failed = true;
			data = null;
			try {
				if (isCancelled())
					return;
				StringBuilder text = new StringBuilder();
				// openFileInput throws FileNotFoundException when no such file exists, and load
				// passes it on unchanged.
				Reader in = new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8);
				try {
					char[] buffer = new char[4096];
					// Cancellation is checked before each read of up to 4096 chars, so a cancel
					// stops the reading within one chunk.
					for (int n; !isCancelled() && (n = in.read(buffer)) != -1; )
						text.append(buffer, 0, n);
				} finally {
					in.close();
				}
				if (isCancelled())
					return;
				JSONObject json = new JSONObject(text.toString());
				// A file without a numeric "saved" value fails as bad data.
				timestamp = json.getLong("saved");
				data = json;
				failed = false;
			} catch (JSONException e) {
				// Only JSON errors are wrapped; I/O errors pass through as they are.
				throw new IOException("Bad playlist file " + fileName, e);
			} finally {
				running = false;
			}
		}

		/** The playlist read by load. */
		public Playlist getPlaylist(Context context) throws IOException {
			if (data == null)
				throw new IOException("No playlist loaded");
			try {
				JSONArray items = data.getJSONArray("tracks");
				List<AudioItem> tracks = new ArrayList<AudioItem>();
				for (int i = 0; i < items.length(); i++) {
					JSONObject t = items.getJSONObject(i);
					// Title and description are optional; uri and type must be present.
					tracks.add(new AudioItem(t.getString("uri"), t.optString("title"), t.optString("description"),
							TrackType.valueOf(t.getString("type"))));
				}
				Playlist p = new Playlist(data.optString("id", null), data.optString("name", null),
						data.optString("description", null), tracks);
				// The tracks are passed in before the modes and the index are set. setCurrentIndex
				// checks the index against the track count, and a saved SHUFFLE gets a fresh
				// random order because the order itself is not stored.
				p.setShuffleMode(ShuffleMode.valueOf(data.getString("shuffleMode")));
				p.setRepeatMode(RepeatMode.valueOf(data.getString("repeatMode")));
				// An index beyond the restored tracks becomes -1.
				p.setCurrentIndex(data.getInt("currentIndex"));
				p.setPlaybackState(AudioService.PlaybackState.valueOf(data.getString("playbackState")));
				return p;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Bad playlist data", e);
			}
		}

		/** Writes the playlist given to the constructor; a cancelled save throws before writing. */
		public void save(Context context, String fileName) throws IOException {
			running = true;
			failed = true;
			try {
				// Taken before the JSON is built, and stored in timestamp only after the write
				// succeeds.
				long now = System.currentTimeMillis();
				JSONArray items = new JSONArray();
				// Needs the playlist passed to the constructor; with the no-argument constructor
				// only load can be used.
				for (AudioItem item : playlist.tracks) {
					items.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
							.put("description", item.getDescription()).put("type", item.getType().name()));
				}
				JSONObject json = new JSONObject().put("saved", now).put("id", playlist.id)
						.put("name", playlist.name).put("description", playlist.description)
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex)
						.put("playbackState", playlist.playbackState.name()).put("tracks", items);
				// The last cancel point: once past it, the file is written in full.
				if (isCancelled())
					throw new InterruptedIOException("Save cancelled");
				// MODE_PRIVATE replaces any existing file of that name.
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				} finally {
					out.close();
				}
				timestamp = now;
				failed = false;
			} catch (JSONException e) {
				throw new IOException("Could not write " + fileName, e);
			} finally {
				running = false;
			}
		}

		public boolean isCancelled() {
			return cancelState == CancelState.CANCELLED;
		}

		/** True when the last load or save did not complete. */
		public boolean hasFailed() {
			return failed;
		}

		/** True while a load or a save runs. */
		public boolean isRunning() {
			return running;
		}
	}
}
