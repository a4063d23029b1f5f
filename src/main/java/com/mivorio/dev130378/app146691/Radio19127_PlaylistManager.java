/*
 * Runs playlist load, expand and save requests one intent at a time on a background worker thread,
 * and reports each outcome as a broadcast in the default category. LOAD reads a named file through
 * Playlist.PlaylistLoader and keeps the playlist only if it is recent enough. EXPAND rebuilds the
 * shared current playlist with tracks from four string-array resources and can chain a save. SAVE
 * writes the current playlist to a file. Each step records its PlaylistStatus both in a field and
 * in private shared preferences, so the static query methods can read progress from any context.
 * The static current playlist is read by EXPAND and SAVE, so a LOAD or setCurrentPlaylist call
 * must come first.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Radio19127_PlaylistManager extends IntentService {

	/**
	 * Latest status from setStatus; broadcastError and the not-loaded broadcast copy its name, so
	 * it must be set before they run. It is volatile because onDestroy reads it on the main thread
	 * while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loader for the load or save in progress, replaced on each request; onStartCommand and
	 * onDestroy mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Expander for the current EXPAND request, kept in a field so a CANCEL or onDestroy can stop
	 * it while build runs.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL intent and never cleared in this class, so for the rest of this instance's
	 * life every later LOAD reports CANCELLED_LOADING and every EXPAND is skipped.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it is shared by every instance and kept after the service is destroyed.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Lets callers seed the playlist that EXPAND and SAVE work on, without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Radio19127_PlaylistManager() {
		super("Radio19127_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel the task if the Service is being destroyed
		// But only if the SAVE task is not running
		if (status != PlaylistStatus.SAVING
				&& loader != null && loader.isRunning()) {
			loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		if (expander != null && expander.isRunning()) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
	 * onHandleIntent is still busy with an earlier request. The intent is then passed on to super,
	 * which queues it for onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app146691.Radio19127.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Requests are handled one by one on the worker thread, so loads, expansions and saves never
	 * overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app146691.Radio19127.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME");
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; a value of zero or
				// less turns the age check in loadPlaylist off.
				final long maxMillisecsOld = intent.getLongExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);

				// A missing or empty filename fails before any loader is made; for a null name the
				// error broadcast carries no FILENAME extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist result = loadPlaylist(filename, maxMillisecsOld);
				// If we were cancelled in the meantime, report the cancellation
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (result != null) {
						if (null != result) {
							final Intent newIntent = new Intent();
							newIntent.setAction("com.mivorio.dev130378.app146691.Radio19127.PlaylistManager.broadcast.PLAYLIST_LOADED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so a receiver calling
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = result;
							newIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(newIntent);
						}
					} else {
						final Intent newIntent = new Intent();
						newIntent.setAction("com.mivorio.dev130378.app146691.Radio19127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, tells receivers why no playlist was kept.
						newIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS", status.name());
						newIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(newIntent);
					}
				}
			} else if ("com.mivorio.dev130378.app146691.Radio19127.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The shared playlist is read once into a local, so a later replacement does not
				// affect this run.
				final Playlist initialPlaylist = currentPlaylist;
				if (initialPlaylist != null) {
					String initialPlaylistId = initialPlaylist.getId();

					// Each id must name a string-array resource, since Resources.getStringArray
					// throws Resources.NotFoundException for an id that does not, including the
					// default 0.
					final int filesResId = intent.getIntExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME");
					// An empty filename turns the save off; a null filename still reads the flag,
					// and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveWhenCompleted = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist result = null;

					// If we got here after we were cancelled, skip the expansion attempt
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylist.getId());
						return;
					} else if (initialPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(initialPlaylist.getId(), initialPlaylist.getName());
							if (expander != null) {
								String[] initialFiles = resources.getStringArray(filesResId);
								String[] initialTitles = resources.getStringArray(titlesResId);
								String[] initialDescriptions = resources.getStringArray(descriptionsResId);
								String[] initialTypes = resources.getStringArray(typesResId);
								result = expander.setDescription(initialPlaylist.getDescription())
										.addTracks(initialFiles, initialTitles, initialDescriptions, initialTypes)
										.build();
							}
						}
					}


					// Tested before the result, so an expansion cancelled during build reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (null != result) {

							final Intent newIntent = new Intent();
							newIntent.setAction("com.mivorio.dev130378.app146691.Radio19127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							newIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.PLAYLIST_ID", result.getId());
							sendBroadcast(newIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers see that first,
						// then a SAVED or ERROR broadcast.
						if (saveWhenCompleted) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, initialPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev130378.app146691.Radio19127.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev130378.app146691.Radio19127.PlaylistManager.action.CANCEL".equals(action)) {
				// There is no point in doing anything here
				// Cancellation request arrives in onStartCommand AND here (!)
			}
		}
	}

	/**
	 * Returns the playlist only if the load completes, is not cancelled and passes the age check;
	 * otherwise it returns null, with a status that tells why, and on cancellation the status
	 * stays LOADING for the caller to change.
	 */
	private Playlist loadPlaylist(final String filename, final long maxMillisecsOld) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					// Request cancelled; return null
					// Status will be set to CANCELLED by caller
				} else {
					long ageMillisecs = now - loader.timestamp;
					// With the default limit of 86,400,000 ms, a file stamped 90,000,000 ms before
					// now is STALE; a stamp later than now gives a negative age and is also STALE.
					if (maxMillisecsOld > 0 && (ageMillisecs < 0 || ageMillisecs > maxMillisecsOld)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * On success it broadcasts PLAYLIST_SAVED and returns early; a null playlist, a null or empty
	 * filename or an IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist aPlaylist, final String filename) {

		if (aPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save replaces the loader field, and because status is SAVING, onDestroy leaves
			// this loader running.
			loader = new Playlist.PlaylistLoader(aPlaylist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent newIntent = new Intent();
					newIntent.setAction("com.mivorio.dev130378.app146691.Radio19127.PlaylistManager.broadcast.PLAYLIST_SAVED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(newIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146691.Radio19127.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", aStatus.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status from shared preferences so it works without a service instance; it returns
	 * UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev130378.app146691.Radio19127.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The error broadcast always carries the current status name; the filename and playlist id
	 * extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent newIntent = new Intent();
		newIntent.setAction("com.mivorio.dev130378.app146691.Radio19127.PlaylistManager.broadcast.ERROR");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			newIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			newIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(newIntent);
	}

}
