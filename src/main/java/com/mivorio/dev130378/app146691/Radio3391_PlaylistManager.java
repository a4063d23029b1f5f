/*
 * Queued intents are handled one at a time on the IntentService worker thread. A LOAD intent reads
 * a playlist file and accepts it only when it is not too old. An EXPAND intent builds a fuller
 * playlist from four string-array resources, and a SAVE intent writes the current playlist to a
 * file. The static currentPlaylist holds the working playlist for the whole process, so a load or
 * setPlaylist has to happen before an expand or save. Progress is tracked as a PlaylistStatus in a
 * field and in private SharedPreferences for the static getStatus helpers, and each outcome is
 * sent as a broadcast.
 */
package com.mivorio.dev130378.app146691;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Load, expand, and save playlists.
public class Radio3391_PlaylistManager extends IntentService {

	/**
	 * One value for the whole process; only a successful load, a successful expansion or
	 * setPlaylist changes it.
	 */
	static private Playlist currentPlaylist;
	static void setPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getPlaylist() { return currentPlaylist; }

	// Playlist Loader/Expander
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Raised by a CANCEL command and never lowered while this instance lives, so any LOAD or
	 * EXPAND it handles afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * The latest value passed to setStatus; onDestroy tests it and broadcasts report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio3391_PlaylistManager() {
		super("Radio3391_PlaylistManager");
	}

	@Override
	  public void onCreate() {
	    super.onCreate();
	}

	/**
	 * On teardown, a loading loader is flagged cancelled and a running expander is cancelled; the
	 * SAVING test keeps a loader that is writing a file from being stopped.
	 */
	@Override
	public void onDestroy() {
		// don't cancel if exiting while saving
		if (status != PlaylistStatus.SAVING && loader != null && loader.isRunning())
			loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
	    if (expander != null && expander.isRunning())
	    	expander.cancel();
		super.onDestroy();
	}

	// This is how commands are sent to the service.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread ahead of the queue, which lets CANCEL reach the loader and
		// expander while the worker thread is still inside onHandleIntent.
		if (intent != null) {  // if requested, cancel the current operation.
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app146691.Radio3391.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				if (expander != null)
				  	expander.cancel();
				stopSelf();
			}
		}
		// Even CANCEL is passed on to super and queued; when onHandleIntent reaches it, nothing
		// happens.
		return super.onStartCommand(intent, flags, startId);
	}

	// This is the main logic method of the service - loading, expanding, and saving.
	@Override
	protected void onHandleIntent(Intent intent) {
		// LOAD is tried first, then EXPAND, then SAVE; an unmatched action, CANCEL included, does
		// nothing.
		if (intent != null) {
			final String action = intent.getAction();

			// Load a playlist
			if ("com.mivorio.dev130378.app146691.Radio3391.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME");
				// Without the extra, the age limit is 86,400,000 ms, which is 24 hours; passing 0
				// or less disables the age test.
				final long maxAge = intent.getLongExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// An empty or null name fails at once as ERROR_LOADING, and no loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Now load the playlist
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any cancellation signal discards the result, including one from an expander
					// left behind by an earlier EXPAND.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The status sent here explains the null: STALE, NOT_FOUND, ERROR_LOADING,
						// or still LOADING when the loader failed without an exception.
						if (playlist == null) {
							// Broadcast the failure
							Intent i = new Intent();
							i.setAction("com.mivorio.dev130378.app146691.Radio3391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);

							String statusName = status.name();
							i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS", statusName);
							i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						} else {
							// Broadcast that the playlist was loaded and ready to use.
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction("com.mivorio.dev130378.app146691.Radio3391.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored as the shared playlist first, so listeners reacting to
								// the broadcast can fetch it with getPlaylist.
								currentPlaylist = playlist;
								i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(i);
							}
						}
					}
				}
			} else {

				// Expand a loaded playlist, resources specify track file names, titles, descriptions and types.
				if ("com.mivorio.dev130378.app146691.Radio3391.PlaylistManager.action.EXPAND".equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// The shared playlist is the input; when it is null, the final else sends
					// ERROR_EXPANDING with neither a filename nor an id.
					Playlist toExpand = currentPlaylist;
					if (toExpand != null) {
						String toExpandId = toExpand.getId();
						boolean expanded = false;
						// An absent id comes back as 0, which is not a resource, so getStringArray
						// would throw Resources.NotFoundException; all four array ids are needed.
						final int filesResId = intent.getIntExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", 0);
						final int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", 0);
						final int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						final int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						final String filename = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME");
						// Saving is skipped for an empty filename; for a null filename the flag
						// stands, and the save later fails with ERROR_SAVING.
						boolean saveAfterExpander = "".equals(filename) ? false :
							intent.getBooleanExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						Playlist expandedPlaylist = null;
						// If CANCEL came earlier, the expansion stops here and reports
						// CANCELLED_EXPANDING with the playlist id.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, toExpand.getId());
							return;
						} else  if (toExpand != null) {
							Resources res = getResources();
							if (res != null) {
								// Keeping the expander in a field lets a CANCEL command or
								// onDestroy cancel it during build.
								expander = new Playlist.PlaylistExpander(toExpand.getId(), toExpand.getName());
								if (expander != null) {
									String[] filenames = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// The expanded playlist copies the source's id, name and
									// description and gets its tracks from the four arrays.
									expandedPlaylist = expander.setDescription(toExpand.getDescription()).
										addTracks(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
						// Checked ahead of the null result, so a cancelled expansion is reported
						// as cancelled, not as an error.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, toExpandId);
						} else if (expandedPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, toExpandId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							expanded = true;
						}

						// Broadcast that playlist was expanded.
						if (expanded && (expandedPlaylist != null)) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev130378.app146691.Radio3391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// The shared playlist is replaced only here, on success; a failed
							// expansion leaves the old one in place.
							currentPlaylist = expandedPlaylist;
							i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
							sendBroadcast(i);
						}

						// Save, if appropriate
						if (expanded && saveAfterExpander)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}

				} else {
					// Save the current playlist to a file.
					if ("com.mivorio.dev130378.app146691.Radio3391.PlaylistManager.action.SAVE".equals(action)) {
						// The current shared playlist is saved; if it is null or the filename is
						// missing, savePlaylist reports ERROR_SAVING.
						setStatus(PlaylistStatus.SAVING);
						Playlist toSave = currentPlaylist;
						final String filename = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME");
						savePlaylist(toSave, filename);
					} else {
						if ("com.mivorio.dev130378.app146691.Radio3391.PlaylistManager.action.CANCEL".equals(action)) {
							// Handled in onStartCommand.
						}
					}
				}
			}
		}
	}

	/**
	 * The playlist is returned only if loading was not cancelled, did not fail and is within
	 * maxAge; otherwise the result is null, and the status shows STALE, NOT_FOUND or ERROR_LOADING
	 * where known.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taking the time before load makes the age relative to when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = now - loader.timestamp;
					// Example: maxAge 60000 and a timestamp 90000 ms old give an age above the
					// limit, so STALE and null; a future timestamp makes the age negative and also
					// counts as stale.
					if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Listed before IOException, its parent class, so that a missing file is reported
				// as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A loader wrapping the playlist does the writing and PLAYLIST_SAVED is broadcast on success;
	 * bad arguments or an IOException lead to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Putting the saving loader in the field is what lets onDestroy recognise a save in
			// progress and leave it alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction("com.mivorio.dev130378.app146691.Radio3391.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);

				i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(i);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Stores the status in the field and in private SharedPreferences; commit completes the write
	 * before returning, so getStatus elsewhere sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146691.Radio3391.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		    	editor.putString("STATUS", status.name());
		    	editor.commit();
		    }
		}
	}

	/**
	 * Returns UNKNOWN until setStatus has stored something; because the value is persisted, it can
	 * still show an unfinished LOADING, EXPANDING or SAVING after the service stops.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev130378.app146691.Radio3391.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * STATUS comes from the status field at call time, so every caller sets the status beforehand;
	 * the FILENAME and PLAYLIST_ID extras are skipped when null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev130378.app146691.Radio3391.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(i);
	}

}
