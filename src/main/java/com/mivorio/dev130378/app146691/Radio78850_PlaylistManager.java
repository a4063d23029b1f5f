/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through broadcasts that carry filename, playlist id or status extras.
 * The requests share one static current playlist: a successful load sets it, an expand reads and
 * replaces it, and a save writes it out, so expand and save need an earlier load or
 * setCurrentPlaylist call. Each step records its status both in a field and in private shared
 * preferences, which the static getStatus helpers read from any ContextWrapper. A CANCEL request
 * is acted on in onStartCommand on the main thread, so it can flag the running loader or expander
 * and the cancelled field that onHandleIntent checks between stages.
 */
package com.mivorio.dev130378.app146691;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio78850_PlaylistManager extends IntentService {
	/**
	 * Request actions; onHandleIntent dispatches on LOAD, EXPAND and SAVE, while CANCEL does its
	 * work in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app146691.Radio78850.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app146691.Radio78850.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app146691.Radio78850.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app146691.Radio78850.PlaylistManager.action.CANCEL";
	
	/**
	 * Result broadcasts, each sent with CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED also carry
	 * the status name under EXTRA_STATUS.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev130378.app146691.Radio78850.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app146691.Radio78850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app146691.Radio78850.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev130378.app146691.Radio78850.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev130378.app146691.Radio78850.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys used on both request and result intents; the four RES_ID extras name string-array
	 * resources read during an expand.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Preferences file name; PREFS_STATUS is the one key where setStatus stores the PlaylistStatus
	 * enum name.
	 */
	private static final String PREFS_PREFIX = "com.mivorio.dev130378.app146691.Radio78850.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Static so it outlives each service instance, which IntentService stops once its queue is
	 * empty; load and expand replace it, save only reads it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Last status set by this instance, starting as UNKNOWN; broadcastError and the NOT_LOADED
	 * broadcast report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never reset here, so any later load or expand handled by the same instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The name passed to IntentService becomes the worker thread's name.
	 */
	public Radio78850_PlaylistManager() {
		super(Radio78850_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A save still in progress is not interrupted; a running load is only flagged through
	 * cancelState, and a running expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && loader.isRunning()) {
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}
		if (expander != null && expander.isRunning()) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work that is
	 * already in progress on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy above, which cancels anything still
				// running.
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued here and reaches the empty branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Each request runs to completion on the single worker thread, so requests are handled
	 * strictly in the order they were started.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int
				// before widening to long; zero or less turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (fileName != null && !"".equals(fileName)) {
					// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, or leaves
					// LOADING when the loader reports cancelled or failed.
					Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
					// The cancel checks come before the null check so a cancelled load is reported
					// as ERROR with CANCELLED_LOADING rather than as NOT_LOADED.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					// Also catches a loader whose cancelState was set directly in onDestroy, which
					// does not touch the cancelled flag.
					if ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					// Null covers stale, missing, failed and unreadable files; the STATUS extra
					// tells receivers which, e.g. STALE when the file is older than
					// maxAgeMillisecs.
					if (newPlaylist == null) {
						final Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(playlistNotLoadedIntent);
					} else {
						if (newPlaylist != null) {
							final Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast goes out, so a receiver
							// calling getCurrentPlaylist sees it; this broadcast carries no status
							// extra.
							setCurrentPlaylist(newPlaylist);
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(playlistLoadedIntent);
						}
					}
				} else {
					// A null or empty filename skips loading entirely.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Without a current playlist the else branch below reports ERROR_EXPANDING with
				// neither filename nor id.
				Playlist playlist = getCurrentPlaylist();
				Playlist newPlaylist = null;
				if (playlist != null) {
					final String playlistId = playlist.getId();
					// Missing resource extras default to 0 and are passed to getStringArray as
					// they are.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean savePlaylist = false;
					// A null filename also passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						savePlaylist = true;
					}
					// A cancel that arrived before this point ends the request before any expander
					// is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// Stored in the field before building so a cancel can reach it
								// mid-build; the result keeps the current playlist's id, name and
								// description with tracks added from the four arrays.
								expander = new Playlist.PlaylistExpander(playlist.getId(), playlist.getName());
								if (expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									newPlaylist = expander.setDescription(playlist.getDescription()).addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation during the build wins over a returned playlist, and the current
					// playlist is left unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							// EXPANDED is set and broadcast before any save, so the status moves
							// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							if (newPlaylist != null) {
								Intent intentPlaylistExpanded = new Intent();
								intentPlaylistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
								intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
								
								setCurrentPlaylist(newPlaylist);
								
								intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.getId());
								sendBroadcast(intentPlaylistExpanded);
							}
						}
	
						// The save runs synchronously on this thread and sends its own SAVED or
						// ERROR broadcast.
						if (newPlaylist != null) {
							if (savePlaylist) {
								savePlaylist(newPlaylist, fileName);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the current playlist is; a null playlist or filename ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Creates a new loader in the field so a cancel can reach it, loads the file, and returns the
	 * playlist only when the load was neither cancelled nor failed and the data is young enough;
	 * otherwise returns null with the outcome in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read before loading, so the age is measured from the moment the load starts.
				final long currentTimeMillis = System.currentTimeMillis(); 
				loader.load(this, fileName);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long ageInMillisecs = currentTimeMillis - loader.timestamp;
						// With maxAgeMillisecs 86,400,000, a timestamp 3,600,000 ms earlier gives
						// FRESH and one 90,000,000 ms earlier gives STALE; a timestamp later than
						// now gives a negative age, which counts as STALE unless the limit is zero
						// or less.
						if (maxAgeMillisecs <= 0 || (ageInMillisecs >= 0 && ageInMillisecs <= maxAgeMillisecs)) {
							newPlaylist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException e) {
				// This catch comes before the IOException one because FileNotFoundException is its
				// subclass, so a missing file gives NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Success broadcasts SAVED and returns early; every other path, a null playlist, a null or
	 * empty name, or an IOException, falls through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null) {
			if (fileName != null && !"".equals(fileName)) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces the loader field with one wrapping the playlist; onDestroy leaves it
				// alone while the status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so once this returns a getStatus call from any component sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_PREFIX, MODE_PRIVATE);
		if (settings != null) {
		       SharedPreferences.Editor editor = settings.edit();
		       if (editor != null) {
		    	   editor.putString(PREFS_STATUS, newStatus.name());
		    	   editor.commit();
		       }
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(PREFS_PREFIX, MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_STATUS)) {
        	result = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
		return result;
	}
	
	/**
	 * These checks read the stored status, so they answer for the last request that set one, not
	 * only for the current instance.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus result = getStatus(cw);
		return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus result = getStatus(cw);
		return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reports the status field as it stands, so callers set the status before calling; filename
	 * and id extras are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);				
		}
		sendBroadcast(intent);
	}
}
