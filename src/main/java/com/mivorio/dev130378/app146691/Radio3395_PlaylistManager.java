/*
 * Runs playlist jobs requested by intents: loading a playlist file with an age limit, expanding
 * the current playlist with tracks from string-array resources, and saving a playlist to a file.
 * Jobs run one at a time on the IntentService worker thread. Cancel requests arrive through
 * onStartCommand on the main thread and reach the running job through volatile fields. A loaded or
 * expanded playlist is kept in a static field that later EXPAND and SAVE requests read. Each
 * status change goes to a field and to private SharedPreferences, so the static getStatus helpers
 * can report progress from any context, and outcomes are sent as broadcasts.
 */
package com.mivorio.dev130378.app146691;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio3395_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by the static accessors. A playlist loaded in one service run
	 * stays available to later EXPAND and SAVE requests in the same process until something
	 * replaces it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written on the worker thread and read in onDestroy and broadcastError; volatile makes the
	 * latest value visible across threads. The static helpers read the persisted copy, not this
	 * field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Hold the job in progress so onStartCommand and onDestroy, which run on the main thread, can
	 * cancel it. savePlaylist also replaces loader, which is why onDestroy checks for SAVING
	 * before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by an ACTION_CANCEL request on the main thread and checked by the worker after loading
	 * and before expanding. Nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled = false;

	/**
	 * The playlist set here is the one that ACTION_EXPAND and ACTION_SAVE requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio3395_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Radio3395_PlaylistManager() {
		super("Radio3395_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A loader is left alone while the status is SAVING so a save in progress is not cut off; a
	 * running load is marked cancelled and a running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING && this.loader != null	&& this.loader.isRunning()) {
			this.loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		if (this.expander != null && this.expander.isRunning()) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the running job. The intent is still passed on to the queue, where
	 * onHandleIntent does nothing for ACTION_CANCEL.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The status is set before any work starts, so code polling getStatus sees LOADING, EXPANDING
	 * or SAVING while the job runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; the product
				// fits in an int and is widened to long.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				// A missing or empty filename fails at once with ERROR_LOADING; the error
				// broadcast leaves out the filename extra when it is null.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
					// A cancelled loader or expander overwrites the status set by
					// loadPlaylist with CANCELLED_LOADING.
					if (this.cancelled
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Only a non-null result replaces the shared playlist. LOADED carries just
						// the filename, so receivers get the playlist itself through
						// getCurrentPlaylist.
						if (playlist != null) {
							if (playlist != null) {
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Radio3395_PlaylistManager.currentPlaylist = playlist;
								// Add other data to the intent.
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								this.sendBroadcast(loadedIntent);
							}
						} else {
							// NOT_LOADED carries the status loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING, or still LOADING when the loader reports
							// failure without throwing.
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Add other data to the intent.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the shared playlist; with none set it ends in ERROR_EXPANDING
				// and an error broadcast with neither filename nor playlist id.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist expandedPlaylist = null;
					final String playlistId = playlist.getId();
					// Each resource ID defaults to Resources.ID_NULL. All four must name string
					// arrays, because getStringArray throws Resources.NotFoundException for an ID
					// that matches no resource.
					final int filesArrayResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, Resources.ID_NULL);
					final int titlesArrayResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, Resources.ID_NULL);
					final int descriptionsArrayResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, Resources.ID_NULL);
					final int trackTypesArrayResId = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, Resources.ID_NULL);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean shouldSave = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion started ends the job here, before any
					// resources are read.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					} else if (playlist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The expander is stored in the field before addTracks and build run,
							// so a cancel arriving meanwhile can reach it. The result keeps the
							// original name and description.
							this.expander = new Playlist.PlaylistExpander(playlist.getId(), playlist.getName());
							if (this.expander != null) {
								final String[] files = resources
										.getStringArray(filesArrayResId);
								final String[] titles = resources
										.getStringArray(titlesArrayResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsArrayResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesArrayResId);
								expandedPlaylist = this.expander
										.setName(playlist.getName())
										.setDescription(playlist.getDescription())
										.addTracks(files, titles,	descriptions, trackTypes)
										.build();
							}
						}
					}
					// Cancellation is checked before the result, so a playlist built by an
					// expander cancelled mid-run is dropped and the shared playlist stays
					// unchanged.
					if (this.expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist get the expanded version.
							Radio3395_PlaylistManager.currentPlaylist = expandedPlaylist;
							// Add other data to the intent.
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							this.sendBroadcast(loadedIntent);
						}
						// Saving follows the EXPANDED broadcast, so receivers see EXPANDED first
						// and then SAVED or an error.
						if (shouldSave) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the playlist that is shared when this request is handled, not when it was
				// sent.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Radio3395_PlaylistManager.currentPlaylist,	intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads and is fresh; otherwise null, with the reason
	 * left in status. A cancelled or failed load leaves status as the caller set it, LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The clock is read before load, so the time spent reading the file is not added
				// to the measured age.
				final long nowMillis = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					final long ageMillis = nowMillis -	this.loader.timestamp;
					// A maxAgeMillis of zero or less turns off the age check. A timestamp in
					// the future gives a negative age and counts as stale. With the one-day
					// default, a file last modified 25 hours ago has an age of 90,000,000 ms, so
					// it is STALE and null is returned.
					if (maxAgeMillis > 0L && (ageMillis < 0L	|| ageMillis > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// reports NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all end in
	 * ERROR_SAVING and an error broadcast; only success sends SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Keeping the save loader in the field lets onDestroy see it, and the SAVING status
			// set just above keeps onDestroy from cancelling it.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Add other data to the intent.
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				this.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the persisted copy. commit writes synchronously, so a getStatus call
	 * made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted status, so it works from any context without a reference to the service.
	 * With no stored value the result is UNKNOWN; setStatus stores enum names, which valueOf maps
	 * back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Uses the current status for the status extra, so callers set the failure status first.
	 * Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add other data to the intent.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(errorIntent);
	}

	/**
	 * Private preferences file that holds the "STATUS" key written by setStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev130378.app146691.Radio3395.PlaylistManager";

	/**
	 * Actions this service accepts on requesting intents.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev130378.app146691.Radio3395.PlaylistManager.action.CANCEL";
	public final static String ACTION_LOAD = "com.mivorio.dev130378.app146691.Radio3395.PlaylistManager.action.LOAD";
	public final static String ACTION_SAVE = "com.mivorio.dev130378.app146691.Radio3395.PlaylistManager.action.SAVE";
	public final static String ACTION_EXPAND = "com.mivorio.dev130378.app146691.Radio3395.PlaylistManager.action.EXPAND";

	/**
	 * Actions of the broadcasts that report job outcomes.
	 */
	public final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app146691.Radio3395.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app146691.Radio3395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app146691.Radio3395.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app146691.Radio3395.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_ERROR = "com.mivorio.dev130378.app146691.Radio3395.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys used in requests and in the broadcasts above.
	 */
	public final static String EXTRA_STATUS = "com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS";
	public final static String EXTRA_FILENAME = "com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.PLAYLIST_ID";
}
