/*
 * Performs playlist loading, expanding and saving on a single worker thread, one queued intent at
 * a time, selected by the intent action. CANCEL is acted on in onStartCommand on the main thread,
 * which flags whatever loader or expander is running and stops the service, since the worker would
 * only reach it later. The static currentPlaylist links the jobs: LOAD and EXPAND store their
 * results there, and EXPAND and SAVE take their input from it, so a LOAD or setCurrentPlaylist
 * must come first. Status changes are persisted to private SharedPreferences for the static query
 * methods, and results are announced through default-category broadcasts.
 */
package com.mivorio.dev130378.app146691;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio19134_PlaylistManager extends IntentService {

	// Shared object - set when a playlist has been loaded or expanded
	private static Playlist currentPlaylist;

	// Flag to indicate if this service has been cancelled - to tell it to do no
	// further work
	private volatile boolean cancelled;

	// Objects whose methods will be called on separate threads from the
	// onDestroy() and onStartCommand() methods on the UI thread
	// hence they are declared volatile
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	// Current status of the service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio19134_PlaylistManager() {
		super("Radio19134_PlaylistManager");
	}

	// Shares the current playlist with other components
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	// Returns the shared current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Do not call any method on playlistLoader if saving
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& playlistLoader.isRunning()) {
			// Setting the flag does not stop the loader directly; its own code has to observe it,
			// and loadPlaylist checks isCancelled after load returns.
			playlistLoader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		if ((playlistExpander != null)
				&& playlistExpander.isRunning()) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Dealt with here because onHandleIntent is occupied by the current job, and a CANCEL
			// waiting in the queue would only run after that job finished.
			if ("com.mivorio.dev130378.app146691.Radio19134.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which again flags the loader and expander if they
				// still report running.
				stopSelf();
			}
		}

		// All intents, CANCEL too, are still handed on and queued; onHandleIntent takes no action
		// for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if ("com.mivorio.dev130378.app146691.Radio19134.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				// Get filename
				String filename = intent
						.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME");

				// Maximum age of a saved playlist that is still considered fresh
				long minPlaylistFreshnessInMS = intent
						.getLongExtra(
								"com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				Playlist loadedPlaylist = null;

				// A null or empty filename becomes ERROR_LOADING without any storage access; a
				// null value also means the error broadcast carries no FILENAME extra.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loadedPlaylist = loadPlaylist(filename,
												  minPlaylistFreshnessInMS);
					// This check runs after loading and overrides the status loadPlaylist left, so
					// a playlist that was read is still thrown away and CANCELLED_LOADING
					// reported.
					if (cancelled
							|| ((playlistLoader != null) && playlistLoader.isCancelled())
							|| ((playlistExpander != null) && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent i = new Intent();
								i
									.setAction("com.mivorio.dev130378.app146691.Radio19134.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before sending, so any receiver
								// that calls getCurrentPlaylist gets the newly loaded one.
								setCurrentPlaylist(loadedPlaylist);
								i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(i);
							}
						} else {
							// Nothing was returned: STATUS holds what loadPlaylist set, such as
							// STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
							// failed without throwing.
							Intent i = new Intent();
							i
								.setAction("com.mivorio.dev130378.app146691.Radio19134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS", status
									.name());
							i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
					}
				}
			} else if ("com.mivorio.dev130378.app146691.Radio19134.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// Without a current playlist the job goes to the final else, which reports
				// ERROR_EXPANDING with no filename or playlist id.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					String playlistId = unexpandedPlaylist.getId();

					// Get resource IDs of arrays
					int files = intent.getIntExtra(
							"com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles = intent.getIntExtra(
							"com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions = intent.getIntExtra(
							"com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypes = intent.getIntExtra(
							"com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					// Get filename for storing the expanded playlist
					String filename = intent
							.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME");

					// See if playlist is to be saved
					boolean saveExpandedPlaylist = (!"".equals(filename))
							&& intent
									.getBooleanExtra(
											"com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					Playlist expandedPlaylist = null;

					// A CANCEL received before this point ends the job before any resource array
					// is read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist
								.getId());
						return;
					} else {
						if (unexpandedPlaylist != null) {
							Resources r = getResources();
							if (r != null) {
								// Assigned to the field before building so onStartCommand and
								// onDestroy can cancel it during addTracks and build.
								playlistExpander = new Playlist.PlaylistExpander(
										unexpandedPlaylist.getId(),
										unexpandedPlaylist.getName());
								if (playlistExpander != null) {
									String[] filesArray = r
											.getStringArray(files);
									String[] titlesArray = r
											.getStringArray(titles);
									String[] descriptionsArray = r
											.getStringArray(descriptions);
									String[] trackTypesArray = r
											.getStringArray(trackTypes);

									expandedPlaylist = playlistExpander
											.addTracks(filesArray, titlesArray,
												descriptionsArray,
												trackTypesArray)
											.build();
								}
							}
						}
					}

					// Cancellation of the expander is tested first, so a playlist it built after
					// being cancelled is dropped and the shared playlist is left unchanged.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i
								.setAction("com.mivorio.dev130378.app146691.Radio19134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.getId());
							sendBroadcast(i);
						}

						// Save expanded playlist
						if (saveExpandedPlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev130378.app146691.Radio19134.PlaylistManager.action.SAVE".equals(action)) {
				// Setting SAVING before writing also stops onDestroy from flagging the loader
				// created by savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				// Save current playlist
				String filename = intent
						.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev130378.app146691.Radio19134.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here - cancelling is handled in onStartCommand()
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxLoadedPlaylistAge) {

		Playlist loadedPlaylist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				// The clock is read before load, so time spent reading is not counted in the age.
				playlistLoader.load(this,
									 filename);
				if (playlistLoader.isCancelled()
						|| playlistLoader.hasFailed()) {
					// Do nothing
				} else {
					long age = now
							- playlistLoader.timestamp;
					// A max age of 0 or below disables the check. Example: max 60000, now 1000000,
					// timestamp 900000 gives age 100000, past the limit, so STALE is set and null
					// returned; a timestamp after now yields a negative age and is STALE as well.
					if ((maxLoadedPlaylistAge > 0)
							&& ((age < 0) || (age > maxLoadedPlaylistAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = playlistLoader.getPlaylist(this);
						// FRESH is set only once the body was read. An IOException from
						// getPlaylist leaves ERROR_LOADING.
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException extends IOException, so its catch must precede the general
				// one for NOT_FOUND to be set.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist or a null or empty filename skips writing and drops through to
		// ERROR_SAVING.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Overwrites the field, so any loader left by an earlier LOAD is no longer reachable
			// from onStartCommand or onDestroy.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			} else {
				try {
					playlistLoader
							.save(this, filename);
					// Only reached when save returns normally; an IOException leaves saved false
					// and the check below reports ERROR_SAVING with the filename.
					saved = true;

					setStatus(PlaylistStatus.SAVED);

					Intent i = new Intent();
					i.setAction("com.mivorio.dev130378.app146691.Radio19134.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(i);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// This is the same preferences file getStatus reads; commit writes synchronously, so
		// getStatus called after setStatus returns sees the new value.
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev130378.app146691.Radio19134.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor pe = sp.edit();
			if (pe != null) {
				pe.putString("STATUS", status.name());
				pe.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// UNKNOWN is returned until some setStatus has stored the key; the value persists after
		// the service stops, until the next setStatus. valueOf throws IllegalArgumentException for
		// a string that is no PlaylistStatus name.
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev130378.app146691.Radio19134.PlaylistManager", MODE_PRIVATE);
		if ((sp != null) && sp.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * These helpers read the persisted status, so any component holding a ContextWrapper can query
	 * it even when no instance of this service is alive.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev130378.app146691.Radio19134.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS comes from the current field, so callers set the status before calling this.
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
