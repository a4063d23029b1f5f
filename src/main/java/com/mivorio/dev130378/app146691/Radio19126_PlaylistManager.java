/*
 * Handles playlist intents on the IntentService worker thread in arrival order. LOAD reads a
 * stored playlist and rejects it if it is too old, EXPAND builds a new playlist from the shared
 * one plus four string-array resources, and SAVE writes the shared playlist to a named file.
 * Results go out as default-category broadcasts. Status is held in a volatile field and mirrored
 * into private SharedPreferences, which the static helpers read from any context. A static
 * playlist links the steps: successful LOAD and EXPAND store into it, while EXPAND and SAVE need
 * it set first, by a load or by setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand,
 * on the main thread, through volatile flags the worker checks.
 */
package com.mivorio.dev130378.app146691;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio19126_PlaylistManager extends IntentService {
	
	/**
	 * setStatus stores the status here under PREFS_STATUS and getStatus reads it; a different name
	 * makes getStatus fall back to UNKNOWN.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev130378.app146691.Radio19126.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Action names include the class-specific segment; the EXTRA_ keys below omit it.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev130378.app146691.Radio19126.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev130378.app146691.Radio19126.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev130378.app146691.Radio19126.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev130378.app146691.Radio19126.PlaylistManager.action.CANCEL";

	/**
	 * ERROR is used for cancellation, a missing playlist and bad or failed input; it always
	 * carries EXTRA_STATUS, and NOT_LOADED carries it too.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev130378.app146691.Radio19126.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app146691.Radio19126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app146691.Radio19126.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev130378.app146691.Radio19126.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.mivorio.dev130378.app146691.Radio19126.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so a playlist stored by one intent is still there for the next, even in a new
	 * service instance in the same process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * IntentService gives its worker thread this name.
	 */
	public Radio19126_PlaylistManager() {
		super("Radio19126_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The main thread writes these fields in onStartCommand and onDestroy while the worker is
	 * busy, so they are volatile. cancelled is never reset, so once a CANCEL arrives, later LOAD
	 * and EXPAND intents in this instance end as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Leaves the loader alone while status is SAVING, since savePlaylist puts its writer in the
	 * same field. Any running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (loader != null) && loader.isRunning()) {
			loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		if ((expander != null) && expander.isRunning()) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Called on the main thread as each intent arrives, before it is queued, so a CANCEL can stop
	 * the task already in progress. The intent is still handed to super, and onHandleIntent treats
	 * it as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// A loader created after this point by loadPlaylist starts uncancelled, so the
				// worker's checks also consult this flag.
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
	 * The LOAD, EXPAND and SAVE branches each set an in-progress status before working, so callers
	 * polling the static helpers see it, and each finishes with a broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The fallback age of 86400000 ms is 24 hours.
				long millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && !"".equals(filename)) {
					// Afterwards, cancellation by this flag, the loader or the expander takes
					// priority and gives CANCELLED_LOADING. A returned playlist gives LOADED; null
					// gives NOT_LOADED carrying the status loadPlaylist set, such as STALE,
					// NOT_FOUND or ERROR_LOADING, or LOADING if the loader failed without an
					// exception.
					Playlist playlist = loadPlaylist(filename, millis);

					//Send broadcast
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								// The shared playlist is replaced only here among the load
								// outcomes; it is the FRESH case, and the status stays FRESH.
								Intent result = new Intent();
								result.setAction(ACTION_PLAYLIST_LOADED);
								result.addCategory(Intent.CATEGORY_DEFAULT);

								//Save the playlist
								currentPlaylist = playlist;

								//Add playlist data
								result.putExtra(EXTRA_FILENAME, filename);

								//Finally send the broadcast
								sendBroadcast(result);
							}
						} else {
							Intent result = new Intent();
							result.setAction(ACTION_PLAYLIST_NOT_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);

							//Add status and filename
							result.putExtra(EXTRA_STATUS, status.name());
							result.putExtra(EXTRA_FILENAME, filename);

							//Finally send the broadcast
							sendBroadcast(result);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// The loader is never called with a null or empty name. An empty name is still
					// sent back in the error, while a null name is omitted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Taken once, so the build uses one playlist even if the static field is
				// reassigned meanwhile.
				Playlist loaded = currentPlaylist;
				Playlist expanded = null;
				String loadedId  = null;
				if (loaded != null) {
					loadedId = loaded.getId();
					
					// Each missing id becomes 0. Resources.getStringArray throws NotFoundException
					// when an id names no array, so callers must pass all four.
					int filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					boolean save = false;
					// A null filename is not equal to "", so a save flag is still honoured and
					// then fails in savePlaylist with ERROR_SAVING.
					if (!("".equals(filename))) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
							
					// If a cancel came before building starts, the branch ends here and sends
					// nothing further.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded.getId());
						return;
					}
					else if (loaded != null) {
						Resources res = getResources();
						if (res != null) {
							// The expanded playlist keeps the loaded playlist's ID, title,
							// description, and adds the tracks
							// from the four arrays.
							expander = new Playlist.PlaylistExpander(loaded.getId(), loaded.getName());
							if (expander != null) {
								String filesArray[]  = res.getStringArray(filesResId);
								String titlesArray[] = res.getStringArray(titlesResId);
								String descArray[]   = res.getStringArray(descResId);
								String typesArray[]  = res.getStringArray(typesResId);
								// expanded remains null when getResources returned null, and the
								// checks below then report ERROR_EXPANDING.
								expanded = expander.setDescription(loaded.getDescription())
										.addTracks(filesArray, titlesArray, descArray, typesArray)
										.build();
							}
						}
					}
					
					//Send broadcast
					if (expander != null && expander.isCancelled()) {
						// The cancel check runs before the success check, so a cancelled
						// expander's result is dropped even if build() returned, and the shared
						// playlist is not replaced.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							// The static field is assigned before sending, so a receiver that
							// reads getCurrentPlaylist sees the expanded playlist.
							Intent result = new Intent();
							result.setAction(ACTION_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);

							//Save the playlist
							currentPlaylist = expanded;

							//Add playlist data
							result.putExtra(EXTRA_PLAYLIST_ID, expanded.getId());

							//Finally send the broadcast
							sendBroadcast(result);
						}
						
						// The save follows the EXPANDED broadcast, so two broadcasts go out, and
						// the status passes from EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedId);
					}
				}
				else {
					// Without a shared playlist there is nothing to expand, and the error has no
					// filename or ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Covers the cases where savePlaylist returns early, since it sets SAVING itself
				// only once both inputs are present.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				//NO NEED TO DO ANYTHING, CANCELLATION IS DONE VIA onStartCommand
			}
		}
	}

	/**
	 * Stores the loader in the field so onStartCommand and onDestroy can cancel it. A playlist
	 * comes back only when the load is fresh; otherwise the result is null, with the status giving
	 * the reason.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so the read time does not inflate the age.
				long upperBound = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed without throwing, nothing is set, and the
				// status remains LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long timestamp = loader.timestamp;
					long millis = (upperBound - timestamp);

					// A non-positive maximum age means the playlist never goes stale
					if ((maxAge > 0) && ((millis < 0) || (millis > maxAge))) {
						// Example: maxAge 3600000 with a timestamp 7200000 ms older than
						// upperBound gives millis 7200000, which is over the limit, so the load is
						// STALE. A timestamp after upperBound makes millis negative and is also
						// STALE.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must precede the IOException one, since FileNotFoundException extends
				// it; it separates a missing file from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}	
	
	/**
	 * Sends exactly one broadcast per call. A null playlist, a null or empty name, or an
	 * IOException leads to ERROR_SAVING with an error broadcast; a successful write leads to SAVED
	 * with PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);

				// Replaces the loader field, and onDestroy checks for SAVING so that it does not
				// cancel this writer.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						saved = true;
						setStatus(PlaylistStatus.SAVED);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				else {
					return;
				}
			}
		}

		if (saved) {
			Intent result = new Intent();
			result.setAction(ACTION_PLAYLIST_SAVED);
			result.addCategory(Intent.CATEGORY_DEFAULT);

			//Add filename
			result.putExtra(EXTRA_FILENAME, filename);

			//Finally send the broadcast
			sendBroadcast(result);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field and the stored copy are updated together. commit() writes synchronously, so the
	 * stored status is current before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREFS_STATUS, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Reads SharedPreferences rather than the volatile field, so callers need not hold the
	 * service, and it returns UNKNOWN before any status is stored. valueOf throws if the stored
	 * name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			ret = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Example: a stored FRESH after a good load returns false; LOADING or EXPANDING returns true.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Example: SAVED or EXPANDED returns false, because only the in-progress states count.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The current status is always attached. Filename and ID are each attached only when non-null,
	 * so receivers must handle either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(ACTION_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);

		//Add status
		result.putExtra(EXTRA_STATUS, status.name());
		
		//Add filename and/or playlist ID
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		//Finally send the broadcast
		sendBroadcast(result);
	}
}
