/*
 * Runs playlist requests on an IntentService worker thread: LOAD reads a file through
 * Playlist.PlaylistLoader and keeps it only when its timestamp is within a maximum age, EXPAND
 * rebuilds the current playlist from four string-array resources using Playlist.PlaylistExpander,
 * and SAVE writes the current playlist to a file. The static current playlist passes results
 * between requests: successful loads and expansions store it, and EXPAND and SAVE read it. Each
 * status change is stored in private SharedPreferences for the static query methods, and outcomes
 * go out as broadcasts. CANCEL is acted on in onStartCommand on the main thread, flagging the
 * running loader or expander.
 */
package com.mivorio.dev130378.app146691;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service for loading/saving/expanding Radio31962 playlists.
 */
public class Radio31962_PlaylistManager extends IntentService {

	/**
	 * One value for all instances of this service and for callers of the static accessors; each
	 * successful load or expansion replaces it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Holds the last status passed to setStatus; onDestroy reads it on the main thread and
	 * broadcasts copy its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile since the worker thread assigns these while onStartCommand and onDestroy read them
	 * on the main thread to cancel work. Loading and saving share the loader field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request and not cleared anywhere here, so it lasts for the rest of this
	 * service instance, which stopSelf ends.
	 */
	private volatile boolean cancelled;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Radio31962_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio31962_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Don't interrupt a playlist save.
		if (status != PlaylistStatus.SAVING) {
			// savePlaylist keeps its loader in the same field, so the SAVING check stops
			// destruction from cancelling a write; a running expansion is cancelled whatever the
			// status.
			if (loader != null && loader.isRunning())
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		if (expander != null && expander.isRunning()) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Acted on here, not in onHandleIntent, because IntentService handles queued intents
			// one by one and a queued CANCEL would only run after the work it should stop.
			if ("com.mivorio.dev130378.app146691.Radio31962.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still handed to IntentService, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Load playlist on a background thread.
			if ("com.mivorio.dev130378.app146691.Radio31962.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent
						.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME");
				// One day (86,400,000 ms) when the extra is absent; zero or less disables the age
				// check in loadPlaylist.
				long maxAgeMillis = intent.getLongExtra(
						"com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over the result: a playlist returned as CANCEL arrives is
					// discarded and CANCELLED_LOADING is reported.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Playlist is loaded and not cancelled.
						if (playlist != null) {
							// Tell listeners that the playlist is loaded.
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction("com.mivorio.dev130378.app146691.Radio31962.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending so receivers that call getCurrentPlaylist
								// get the new playlist.
								Radio31962_PlaylistManager.setCurrentPlaylist(playlist);
								i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME",
										filename);
								sendBroadcast(i);
							}
						} else {
							// A null result that was not cancelled is explained by the status
							// loadPlaylist set (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
							// when the loader reported failure), sent in the STATUS extra.
							Intent i = new Intent();
							i.setAction("com.mivorio.dev130378.app146691.Radio31962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS",
									status.name());
							i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(i);
						}
					}
				} else {
					// No filename supplied.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// Expand playlist on a background thread.
			else if ("com.mivorio.dev130378.app146691.Radio31962.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Uses whatever the last load or expansion stored; if there is none, the request
				// ends with ERROR_EXPANDING and no ID.
				Playlist unexpandedPlaylist = Radio31962_PlaylistManager.getCurrentPlaylist();
				if (unexpandedPlaylist != null) {
					// Keep the ID for the broadcasts below.
					String playlistId = unexpandedPlaylist.getId();
					Playlist expandedPlaylist = null;
					// A missing extra leaves its resource ID at 0.
					int filesResId = intent.getIntExtra(
							"com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test; savePlaylist then refuses it
					// and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					// A CANCEL received before this point ends the request before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.getId());
						return;
					} else {
						if (unexpandedPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(unexpandedPlaylist.getId(),
										unexpandedPlaylist.getName());
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources
											.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expandedPlaylist = expander
											.setDescription(unexpandedPlaylist.getDescription())
											.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Tested after build so a cancel arriving during addTracks or build overrides
					// a non-null result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							// Playlist expanded successfully.
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								Intent i = new Intent();
								i.setAction("com.mivorio.dev130378.app146691.Radio31962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the unexpanded one, so later SAVE
								// requests write it.
								Radio31962_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
								i.putExtra(
										"com.mivorio.dev130378.app146691.PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.getId());
								sendBroadcast(i);
							}
							// The save runs after PLAYLIST_EXPANDED is sent, moving status from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// Save playlist on a background thread.
			else if ("com.mivorio.dev130378.app146691.Radio31962.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null or empty filename here becomes an ERROR_SAVING broadcast inside
				// savePlaylist.
				savePlaylist(Radio31962_PlaylistManager.getCurrentPlaylist(),
						intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME"));
			}
			// Cancel playlist loading or expanding.
			else if ("com.mivorio.dev130378.app146691.Radio31962.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	// Called only from the service's worker thread.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Held in the field so CANCEL and onDestroy can mark it cancelled while load runs.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before load, so the time spent reading the file is not part of the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or stopped; the intent handler checks for
					// cancellation.
				} else {
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
					// now, the limit is exceeded, so the status is STALE and null is returned; a
					// timestamp after now gives a negative age, also STALE.
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A missing playlist or empty filename skips the write and falls through to ERROR_SAVING
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Takes over the shared loader field; status is already SAVING, which onDestroy checks
			// before cancelling.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					Intent i = new Intent();
					i.setAction("com.mivorio.dev130378.app146691.Radio31962.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on missing input or an IOException from save; the error broadcast carries
		// ERROR_SAVING and any filename given.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Store status in SharedPreferences so we can query it outside the
		// service.
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev130378.app146691.Radio31962.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS",
						status.name());
				// commit writes synchronously on the worker thread, so the stored status is in
				// place before any broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Callable from any context; gives UNKNOWN until a status has been stored. Mode 0 is
	 * MODE_PRIVATE.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper
				.getSharedPreferences("com.mivorio.dev130378.app146691.Radio31962.PlaylistManager",
						0);
		if (settings != null) {
			if (settings.contains("STATUS"))
				result = PlaylistStatus.valueOf(settings.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev130378.app146691.Radio31962.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The current field value is sent as STATUS, so every caller sets the status first.
		i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);
	}

}
