/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with a broadcast. Every status change is also written to
 * SharedPreferences, so the static getStatus helpers can answer from any component. The working
 * playlist lives in the static currentPlaylist: LOAD sets it, EXPAND reads and replaces it, and
 * SAVE writes it out. EXPAND and SAVE therefore need a playlist put there first by LOAD or
 * setCurrentPlaylist. ACTION_CANCEL is handled in onStartCommand on the main thread, and
 * onHandleIntent checks the flags it sets once the running work returns.
 */
package com.mivorio.dev130378.app146691;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev130378.app146691.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app146691.Playlist.PlaylistLoader;
import com.mivorio.dev130378.app146691.Playlist.PlaylistLoader.CancelState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio31964_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.mivorio.dev130378.app146691.Radio31964.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev130378.app146691.Radio31964.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev130378.app146691.Radio31964.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev130378.app146691.Radio31964.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app146691.Radio31964.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app146691.Radio31964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app146691.Radio31964.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app146691.Radio31964.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app146691.Radio31964.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String PREFS_FILENAME = "com.mivorio.dev130378.app146691.Radio31964.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";

	/**
	 * Default for EXTRA_MAX_AGE_MILLISECS: 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. The
	 * product is computed in int arithmetic, where it fits, and then widened to long.
	 */
	public static final long LATEST_MAX_AGE = 1 * 24 * 60 * 60 * 1000;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These are volatile so that a cancel issued on the main thread reaches whichever loader or
	 * expander the worker thread is using; the next load, save or expand replaces the object.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * This is set only by ACTION_CANCEL and is never cleared here. Once set, later LOAD requests,
	 * and EXPAND requests that find a current playlist, end as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Because this is static, it outlives the service instance and is shared with
	 * getCurrentPlaylist and setCurrentPlaylist callers; the service replaces it only after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Radio31964_PlaylistManager() {
		super("Radio31964_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving keeps running so the save is not cut short, while any other
		// running loader is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && playlistLoader.isRunning())
			playlistLoader.cancelState = CancelState.CANCELLED;
		if (playlistExpander != null && playlistExpander.isRunning())
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so the cancel
			// takes effect now instead of waiting behind the running request. The intent is still
			// passed to super, queued, and ignored by onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.cancelState = CancelState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A maxAge of 0 or less turns off the age test in loadPlaylist, so any readable
				// saved playlist is accepted.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, LATEST_MAX_AGE);
				// A null or empty filename skips loading and reports ERROR_LOADING. The error
				// broadcast carries the filename extra only when the filename is non-null.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loading because a cancel can arrive from onStartCommand or
					// onDestroy while load or getPlaylist runs. A playlist read before the cancel
					// is then discarded.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast is sent, so a receiver
							// reads the new playlist through getCurrentPlaylist; the intent itself
							// carries only the filename.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader failed without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// The playlist is read once into a local so it cannot change partway through this
				// request. When it is null, the else below reports ERROR_EXPANDING with neither
				// extra.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String oldPlaylistId = oldPlaylist.getId();
					// A missing id extra reads as 0, which names no resource, and getStringArray
					// throws Resources.NotFoundException for such an id, so callers must supply
					// all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Because "".equals(null) is false, a null filename with the flag set still
					// calls savePlaylist, which then reports ERROR_SAVING. An empty filename turns
					// saving off.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist newPlaylist = null;
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.getId());
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistExpander(oldPlaylist.getId(), oldPlaylist.getName());
							if (playlistExpander != null) {
								String[] resFiles = resources.getStringArray(filesResId);
								String[] resTitles = resources.getStringArray(titlesResId);
								String[] resDescriptions = resources.getStringArray(descriptionsResId);
								String[] resTrackTypes = resources.getStringArray(trackTypesResId);
								newPlaylist = playlistExpander.
										addTracks(resFiles, resTitles, resDescriptions, resTrackTypes).build();
							}
						}
					}
					// This is checked after build because a cancel can arrive while addTracks or
					// build runs. A playlist built before the cancel is dropped, and
					// currentPlaylist keeps the old one.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (newPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// NOOP
			}
		}
	}

	/**
	 * Returns a playlist and sets FRESH only when the saved data passes the age test. Otherwise it
	 * returns null and sets STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING when the loader
	 * is cancelled or fails without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// a saved playlist older than maxAge (or from the future) is treated as stale
					long age = now - playlistLoader.timestamp;
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
					// maxAge and the result is STALE. A timestamp 1,000 ms after now gives age
					// -1,000, which is also STALE. With maxAge 0 neither test runs.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it is caught first in
				// order to report NOT_FOUND rather than ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Storing the new loader in the field lets ACTION_CANCEL mark this saving loader
			// cancelled, while onDestroy leaves it alone because the status is SAVING.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field serves onDestroy and the broadcasts, and the stored copy serves getStatus. commit
	 * writes synchronously, so a read made after this returns sees the new value.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(PREFS_STATUS, newStatus.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

	/**
	 * This reads the stored status rather than a service field, so it works with no service
	 * running. It gives UNKNOWN when nothing is stored yet, and valueOf throws
	 * IllegalArgumentException for text that matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS))
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These checks see only the last stored status. If the process dies mid-load, LOADING stays
	 * stored and this keeps returning true until the next updateStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Each error broadcast carries the current status name, which tells a cancel apart from a
	 * failure. The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String oldPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (oldPlaylistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
		sendBroadcast(broadcastIntent);
	}

}
