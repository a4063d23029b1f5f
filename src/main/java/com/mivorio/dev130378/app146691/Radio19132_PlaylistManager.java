package com.mivorio.dev130378.app146691;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// This service is used to load, expand and save playlists.
public class Radio19132_PlaylistManager extends IntentService {

	/**
	 * Replaced for every load and every save, so onStartCommand and onDestroy only ever reach the
	 * most recent task. Volatile because the main thread reads these fields while the worker
	 * thread assigns them.
	 */
	private volatile Playlist.PlaylistLoader fileTask;	// used to process requests to load or save playlists
	private volatile Playlist.PlaylistExpander expander;	// used to process requests to expand a playlist
	/**
	 * Never cleared in this instance. After one cancel request, every later LOAD and EXPAND is
	 * reported as cancelled until the service is recreated.
	 */
	private volatile boolean cancelled;	// set when a cancel request has been received
	// following is used to track status of the service, which determines how onDestroy() functions:
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// following is used to hold the playlist which was most recently loaded or expanded.
	private static Playlist currentPlaylist;
	
	public Radio19132_PlaylistManager() {
		super("Radio19132_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save that is in progress is left alone, so destroying the service does not interrupt a
		// write.
		if (status != PlaylistStatus.SAVING &&
				(fileTask != null && fileTask.isRunning())) {
			// cancel any file-related task which is running or waiting
			fileTask.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		if (expander != null && expander.isRunning()) {
			// cancel any playlist expansion which is running or waiting
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread as each intent arrives, while onHandleIntent may still be busy on
	 * the worker thread. This is what lets a cancel reach a task that is already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// We are only interested in cancel requests here:
		if (intent != null
				&& "com.mivorio.dev130378.app146691.Radio19132.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (fileTask != null) fileTask.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			if (expander != null) expander.cancel();
			// the service can shut down once any currently executing function has been cancelled:
			stopSelf();
		}
		// The cancel intent is still passed on and queued, so onHandleIntent later receives it and
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) { return; }
		
		String action = intent.getAction();

		if ("com.mivorio.dev130378.app146691.Radio19132.PlaylistManager.action.LOAD".equals(action) ) {
			setStatus(PlaylistStatus.LOADING);
			
			String playlistFile = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME");
			long maxAgeMillisecs = intent.getLongExtra(
					"com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			
			// get the playlist file to load from local storage and populate a playlist from it
			Playlist playlist = null;
			if (playlistFile != null && !"".equals(playlistFile)) {
				playlist = loadPlaylist(playlistFile, maxAgeMillisecs);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFile, null);
				return;
			}
			
			// Cancellation wins over a successful load. A playlist that finished loading after a
			// cancel is dropped and never published.
			if (cancelled == true || 
					(fileTask != null && fileTask.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFile, null);
			} else if (playlist != null) {
				if (playlist != null) {
					// Notify any listening activity that a playlist has been loaded.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev130378.app146691.Radio19132.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// the playlist itself is passed through a static field, not the intent
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", playlistFile);
					sendBroadcast(broadcastIntent);
				}
			} else {
				// Notify any listening activity that the playlist could not be loaded.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev130378.app146691.Radio19132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why loading failed: STALE, NOT_FOUND or
				// ERROR_LOADING. If the loader itself reported failure, loadPlaylist sets no
				// status, so LOADING is sent.
				broadcastIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", playlistFile);
				sendBroadcast(broadcastIntent);
			}
		} else if ("com.mivorio.dev130378.app146691.Radio19132.PlaylistManager.action.EXPAND".equals(action) ) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expand the current playlist using the track details in resources:
			String playlistId = null;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			String saveFile = null;
			boolean saveFirst = false;

			// Works on a snapshot, so setCurrentPlaylist calls made during the expansion do not
			// change the source.
			Playlist playlist0 = currentPlaylist;
			if (playlist0 != null) {
				playlistId = playlist0.getId();
				filesResId = intent.getIntExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				saveFile = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME");
				// True only when SAVE_AFTER_EXPANDING is set and the filename is not "". A null
				// filename passes this test, and savePlaylist then reports ERROR_SAVING.
				saveFirst = "".equals(saveFile) == false &&
						intent.getBooleanExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			} else {
				// There is no playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			Playlist playlist = null;
			if (cancelled) {
				// Playlist expansion has been cancelled.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist0.getId());
				return;
			} else {
				Resources res = null;
				if (playlist0 != null) {
					res = getResources();
				}
				if (playlist0 != null && res != null) {
					expander = new Playlist.PlaylistExpander(playlist0.getId(), playlist0.getName());
					if (expander != null) {
						String[] fileNames = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] pointsToTypes = res.getStringArray(trackTypesResId);
						playlist = expander
								.setDescription(playlist0.getDescription())
								.addTracks(fileNames, titles, descriptions, pointsToTypes)
								.build();
					}
				}
			}
			
			if (expander != null && expander.isCancelled()) {
				// Playlist expansion has been cancelled.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				if (playlist != null) {
					// Notify any listening activity that the playlist has been expanded.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev130378.app146691.Radio19132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// the playlist itself is passed through a static field, not the intent
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
					sendBroadcast(broadcastIntent);
				}
				
				// Runs after the EXPANDED broadcast, so the status moves EXPANDED, then SAVING,
				// then SAVED or ERROR_SAVING.
				if (saveFirst) { // the new playlist object has already been broadcast
					// save the expanded playlist to local storage:
					savePlaylist(playlist, saveFile);
				}

			} else {
				// Notify any listening activity that the playlist could not be expanded.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ("com.mivorio.dev130378.app146691.Radio19132.PlaylistManager.action.SAVE".equals(action) ) {
			setStatus(PlaylistStatus.SAVING);
			// save the current playlist to local storage:
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME"));
		} else if ("com.mivorio.dev130378.app146691.Radio19132.PlaylistManager.action.CANCEL".equals(action) ) {
			// the cancellation is initiated in onStartCommand, which is called before onHandleIntent
		}
		
	}
	
	// returns null if the playlist could not be loaded from disk or is too old:
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs) {
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				// Captured before loading, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				fileTask.load(this, playlistFile);
				if (fileTask.isCancelled() || fileTask.hasFailed()) {
					// Playlist loading has been cancelled or has failed.
					playlist = null;
				} else {
					long ageMillisecs = now - fileTask.timestamp;
					// The default of 86400000 ms is 24 hours. A maxAge of 0 or less turns the
					// check off. A timestamp later than now counts as stale. For example, an age
					// of 90000000 ms is over 86400000 ms, so the status becomes STALE.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						// The playlist has been loaded from disk, but it is too stale to be used.
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						// The playlist has been loaded from disk and is not stale.
						playlist = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist expandedPlaylist, String outputFile) {
		if (expandedPlaylist == null || outputFile == null || "".equals(outputFile)) {
			// the playlist or file could not be saved to disk:
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFile, null);
			return;
		} else {
			// SAVING keeps onDestroy from cancelling this file task.
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistLoader(expandedPlaylist);
			if (fileTask != null) {
				try {
					// save the playlist to disk:
					fileTask.save(this, outputFile);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev130378.app146691.Radio19132.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", outputFile);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			// the playlist or file could not be saved to disk:
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFile, null);
		}
	}
	
	// The following two functions keep track of the status of the service.  The status is also
	// stored in shared preferences so that it can be read by other components.
	private void setStatus(PlaylistStatus status0) {
		this.status = status0;
		SharedPreferences sp = getSharedPreferences(
				"com.mivorio.dev130378.app146691.Radio19132.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status0.name());
				// commit() writes synchronously, so other components calling getStatus see the new
				// value at once.
				spe.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored value persists across
	 * restarts, so it may come from an earlier instance.
	 */
	static PlaylistStatus getStatus(ContextWrapper playlistListener) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = 
				playlistListener.getSharedPreferences(
						"com.mivorio.dev130378.app146691.Radio19132.PlaylistManager",
						Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			String statusString = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}
	
	// Following function indicates whether a playlist expansion has been started and not completed.
	static boolean isExpanding(ContextWrapper playlistListener) {
		PlaylistStatus status = getStatus(playlistListener);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isLoadingOrExpanding(ContextWrapper playlistListener) {
		PlaylistStatus status = getStatus(playlistListener);
		if (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	static boolean isSavingOrExpanding(ContextWrapper playlistListener) {
		PlaylistStatus status = getStatus(playlistListener);
		if (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	// Notify any listening activity that the playlist could not be loaded, expanded or saved:
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev130378.app146691.Radio19132.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so setStatus must be called before each
		// broadcastError.
		broadcastIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
}
