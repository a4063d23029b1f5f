/*
 * Handles playlist requests on a background worker thread one after another: loading a saved
 * playlist, expanding the current one with tracks from string-array resources, and saving it to a
 * file. Each result goes out as a broadcast, and load and expand leave their playlist in a static
 * field that expand and save then use, so a playlist must be in place before either runs. Progress
 * is kept as a PlaylistStatus in a volatile field and in private shared preferences, which static
 * helpers read for any caller. A cancel intent is acted on as soon as it is delivered and tells
 * the active loader or expander to stop.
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
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio24237_PlaylistManager extends IntentService {
	// Static variables
	private static final String ID = "com.mivorio.dev130378.app146691.Radio24237.PlaylistManager";
	// Prefix of the extra keys
	private static final String EXTRA_ID = "com.mivorio.dev130378.app146691.PlaylistManager";
	
	/**
	 * Requests the service accepts; each action is ID followed by a suffix, and senders must use
	 * these exact strings.
	 */
	public static final String ACTION_LOAD = ID + ".action.LOAD";
	public static final String ACTION_SAVE = ID + ".action.SAVE";
	public static final String ACTION_EXPAND = ID + ".action.EXPAND";
	public static final String ACTION_CANCEL = ID + ".action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = ID + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ID + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ID + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ID + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ID + ".broadcast.ERROR";
	
	/**
	 * Extra keys share the EXTRA_ID prefix, not ID, and the same keys serve both incoming requests
	 * and outgoing broadcasts.
	 */
	public static final String EXTRA_FILENAME = EXTRA_ID + ".extra.FILENAME";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ID + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_ID + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_ID + ".extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ID + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ID + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ID + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_ID + ".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_ID + ".extra.STATUS";

	// Instance variables
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Replaced per request on the worker thread yet read and cancelled on the main thread by
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a cancel request sets this and nothing resets it, so every later LOAD or EXPAND on this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Most recent status from setStatus; broadcastError and the NOT_LOADED broadcast copy it, so
	 * it has to be updated before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it survives the service instance: fresh loads and finished expansions store their
	 * playlist here for later expand and save requests.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}
	static Playlist getCurrentPlaylist() {return currentPlaylist;}

	/**
	 * The string passed up is the name IntentService gives its worker thread.
	 */
	public Radio24237_PlaylistManager() {
		super("Radio24237_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Halts work still in progress when the service is destroyed, but leaves the loader running
	 * while status is SAVING so a write is not interrupted.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING
			&& storage != null
			&& storage.isRunning())
			storage.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		
		if (expander != null
			&& expander.isRunning())
			expander.cancel();
		
		super.onDestroy();
	}

	/**
	 * Called on the main thread for every delivered intent before IntentService enqueues it, so a
	 * cancel acts on the current loader or expander at once rather than after queued work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (intent != null && (action = intent.getAction()) != null
			&& ACTION_CANCEL.equals(action))
		{
			cancelled = true;
			
			if (storage != null)
				storage.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			
			// Stopping leads to onDestroy; the intent is still forwarded to the queue, where
			// onHandleIntent takes no action for it.
			stopSelf();
		}
			
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Executes on the worker thread one intent at a time, branching on the action; intents without
	 * an action do nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = null;
		if (intent != null && (action = intent.getAction()) != null)
		{
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Passing zero or a negative max age disables the staleness test in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A missing or empty filename ends the request with ERROR_LOADING before any
				// loader exists; a null name yields no filename extra.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);
				// If the load was cancelled, don't broadcast that the playlist has been loaded.
				if (cancelled
					|| (storage != null && storage.isCancelled())
					|| (expander != null && expander.isCancelled()))
				{
					// Replaces any status loadPlaylist set, so receivers get CANCELLED_LOADING
					// even when the read itself completed.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The shared playlist changes only on a fresh load; stale, missing or
						// failed loads keep the earlier one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING if the loader reported failure without an exception.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied to a local once, so another thread calling setCurrentPlaylist cannot
				// change the playlist partway through expanding.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String playlistName = playlist.getId();

					Playlist expandedPlaylist = null;
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null filename leaves the flag in
					// charge, and savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(saveFilename)? false
									: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// An earlier cancel ends the request here, before any resource is touched.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Assigned to the field before tracks are added, so a main-thread
							// cancel or onDestroy can stop it while it works.
							expander = new Playlist.PlaylistExpander(playlist.getId(), playlist.getName());
							if (expander!= null)
							{
								// Read as descriptions, files, titles, track types, but passed to
								// addTracks as files, titles, descriptions, track types.
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
							
								expandedPlaylist = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
			
					// A cancelled expander wins even when build already returned a playlist; that
					// playlist is discarded.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistName);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Made current before broadcasting, so a receiver calling
							// getCurrentPlaylist finds the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());

							sendBroadcast(broadcastIntent);
						}
						
						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// before SAVED or an error.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, saveFilename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistName);
					}
				}
				else
				{
					// Nothing to expand; the error broadcast has no filename or playlist ID extra.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Setting SAVING here too means the status shows SAVING even if savePlaylist
				// rejects its arguments and switches directly to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist p = currentPlaylist;
				
				savePlaylist(p, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Uses a fresh loader held in storage, so it can be cancelled, and hands back the playlist
	 * only when fresh; in all other cases it returns null with the reason in status. For maxAge
	 * 86400000, a timestamp 90000000 ms in the past is STALE, and a timestamp 1000 ms in the
	 * future gives age -1000, also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		storage = new Playlist.PlaylistLoader();
		if (storage != null)
		{
			try
			{
				// Captured before the load so a slow read is not counted as age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled()
					&& !storage.hasFailed())
				{
					long ageMillis = now - storage.timestamp;
					if (maxAgeMillis > 0L
						&& (ageMillis < 0L
							|| ageMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Missing files get a separate status so callers can distinguish them from I/O
				// errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Saves through a loader wrapping the playlist and broadcasts SAVED on success; a null
	 * playlist, a null or empty filename, or an IOException leads instead to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null
				&& filename != null
				&& !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in storage, this loader is what a later cancel request targets, whereas
			// onDestroy leaves it alone while SAVING.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null)
				return;

			try {
				storage.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field and the preferences entry together; commit completes the write before
	 * returning, so a read immediately afterward gets the new status.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		SharedPreferences prefs = getSharedPreferences(ID, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", s.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Gives any context the persisted status without needing the service; UNKNOWN is returned if
	 * nothing was stored, and a stored value must match a PlaylistStatus name exactly for valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper c)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(ID, MODE_PRIVATE);
		if (prefs != null
			&& prefs.contains("STATUS"))
		{
			String sname = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			s = PlaylistStatus.valueOf(sname);
		}
		
		return s;
	}
	
	static boolean isExpanding(ContextWrapper c)
	{
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Based only on the last persisted status, so it reflects what the service last recorded
	 * rather than a live query.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus s = getStatus(c);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus s = getStatus(c);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the status from the field, so it must already be set; filename and playlist ID extras
	 * are included only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}
}
