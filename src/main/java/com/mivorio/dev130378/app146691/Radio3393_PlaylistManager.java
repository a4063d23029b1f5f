package com.mivorio.dev130378.app146691;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

///////////////////////////////////////////////////////////////////////////////////////////////
//
// Radio3393_PlaylistManager - background service for loading and expanding playlists, and
// saving expanded playlists
//
///////////////////////////////////////////////////////////////////////////////////////////////

public class Radio3393_PlaylistManager extends IntentService
{
	//
	// intent actions, extras and preferences

	private static final String INTENT_ACTION_PLAYLIST_MANAGER_LOAD = "com.mivorio.dev130378.app146691.Radio3393.PlaylistManager.action.LOAD";
	private static final String INTENT_ACTION_PLAYLIST_MANAGER_EXPAND = "com.mivorio.dev130378.app146691.Radio3393.PlaylistManager.action.EXPAND";
	private static final String INTENT_ACTION_PLAYLIST_MANAGER_SAVE = "com.mivorio.dev130378.app146691.Radio3393.PlaylistManager.action.SAVE";
	private static final String INTENT_ACTION_PLAYLIST_MANAGER_CANCEL = "com.mivorio.dev130378.app146691.Radio3393.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions carry the station name so receivers can tell which manager sent them. The
	 * extra keys below carry no station name.
	 */
	private static final String INTENT_ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app146691.Radio3393.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String INTENT_ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app146691.Radio3393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app146691.Radio3393.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String INTENT_ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app146691.Radio3393.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String INTENT_ACTION_PLAYLIST_MANAGER_BROADCAST_ERROR = "com.mivorio.dev130378.app146691.Radio3393.PlaylistManager.broadcast.ERROR";

	private static final String INTENT_EXTRA_PLAYLIST_MANAGER_FILENAME = "com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME";
	private static final String INTENT_EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String INTENT_EXTRA_PLAYLIST_MANAGER_STATUS = "com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS";
	private static final String INTENT_EXTRA_PLAYLIST_MANAGER_FILES_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID";
	private static final String INTENT_EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID";
	private static final String INTENT_EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String INTENT_EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String INTENT_EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String INTENT_EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Status is kept in this preferences file under the key STATUS, so the static queries below
	 * can read it without a running service.
	 */
	private static final String PLAYLIST_MANAGER_STATUS_PREFERENCES = "com.mivorio.dev130378.app146691.Radio3393.PlaylistManager";

	// default maximum playlist age (one day)
	private static final long PLAYLIST_LOADER_INIT_MAX_AGE = 86400000L;

	//
	// data members

	private volatile Playlist.PlaylistLoader loader;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;

	/**
	 * This is static so the playlist outlives each service instance, which IntentService destroys
	 * once its queue is empty. EXPAND and SAVE read it; LOAD and EXPAND replace it on success.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Radio3393_PlaylistManager.Radio3393_PlaylistManager - default constructor
	//
	///////////////////////////////////////////////////////////////////////////

	public Radio3393_PlaylistManager()
	{
		super("Radio3393_PlaylistManager");
		// Only the instance field starts at UNKNOWN; the persisted status keeps whatever an
		// earlier instance wrote.
		status = PlaylistStatus.UNKNOWN;
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Radio3393_PlaylistManager.onCreate - Called before the service is started
	//
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Radio3393_PlaylistManager.onDestroy - Called when done servicing intents
	//
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void onDestroy()
	{
		// if service has been destroyed,
		// and still loading,
		// cancel the load

		if (status != PlaylistStatus.SAVING && loader != null && loader.isRunning())
			loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;

		// if service has been destroyed,
		// and still expanding,
		// cancel the expand

		if (expander != null && expander.isRunning())
			expander.cancel();

		// Cancel requests are raised before the superclass shuts down the worker. The loader is
		// left alone while SAVING because savePlaylist reuses the loader field, so a live loader
		// at that point belongs to a save that should complete.
		super.onDestroy();
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Radio3393_PlaylistManager.onStartCommand - Called for every intent received
	//
	///////////////////////////////////////////////////////////////////////////

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as each intent arrives, before it is queued, so a CANCEL
		// takes effect while the worker is still busy with an earlier intent. Handling it only in
		// onHandleIntent would wait until that intent had finished.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (INTENT_ACTION_PLAYLIST_MANAGER_CANCEL.equals(action))
			{
				// cancel playlist loader and expander modules
				cancelled = true;
				if (loader != null)
					loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// This stops the service even with other intents still queued. The CANCEL intent
				// still goes to the superclass below and gets queued, and onHandleIntent does
				// nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	///////////////////////////////////////////////////////////////////////////////
	//
	// Radio3393_PlaylistManager.onHandleIntent - This method is invoked on the
	//                                            worker thread with a request to
	//                                            process. Only one Intent is
	//                                            processed at a time, but the
	//                                            processing happens on a
	//                                            worker thread that runs
	//                                            independently from other
	//                                            application logic. So, if this
	//                                            code takes a long time, it will
	//                                            hold up other requests to the
	//                                            same IntentService, but it will
	//                                            not hold up anything else. When
	//                                            all requests have been handled,
	//                                            the IntentService stops itself,
	//                                            so you should not call stopSelf().
	//
	///////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// load playlist

			if (INTENT_ACTION_PLAYLIST_MANAGER_LOAD.equals(action))
			{
				// set status to loading

				setStatus(PlaylistStatus.LOADING);

				// extract extras from intent

				final String filename = intent.getStringExtra(INTENT_EXTRA_PLAYLIST_MANAGER_FILENAME);
				// Without the extra the limit is one day. A value of zero or less turns the age
				// check off.
				final long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS,
						PLAYLIST_LOADER_INIT_MAX_AGE);

				// validate extras

				if (filename == null || "".equals(filename))
				{
					// A missing or empty filename stops here. broadcastError leaves out only a
					// null filename, so an empty one is still sent.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// load playlist, subject to cancellation

					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns and takes priority over its
					// result. A playlist loaded just before a CANCEL is dropped, and
					// currentPlaylist is left unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist == null)
					{
						// broadcast that playlist was not loaded
						Intent broadcastIntent = new Intent();
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING after a failed load.
						broadcastIntent.setAction(INTENT_ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
						broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
					else
					{
						// store in current playlist

						if (loadedPlaylist != null)
						{
							// broadcast that playlist was loaded, if possible
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(INTENT_ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only when a playlist actually loaded.
							// The LOADED broadcast carries the filename but no status.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			}

			// expand playlist

			else if (INTENT_ACTION_PLAYLIST_MANAGER_EXPAND.equals(action))
			{
				// set status to expanding

				setStatus(PlaylistStatus.EXPANDING);

				// ensure current playlist exists

				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// expand current playlist, subject to cancellation
					Playlist expandedPlaylist = null;
					final String unexpandedPlaylistID = unexpandedPlaylist.getId();

					// extract extras from intent

					final int filesResID = intent.getIntExtra(INTENT_EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(INTENT_EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(INTENT_EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(INTENT_EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(INTENT_EXTRA_PLAYLIST_MANAGER_FILENAME);
					final boolean saveAfterExpanding = intent.getBooleanExtra(INTENT_EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false);

					// can we save the playlist to a file?

					boolean saveUnexpandedPlaylist = (!"".equals(filename) && saveAfterExpanding);

					// expand playlist

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.getId());
						return;
					}
					else if (unexpandedPlaylist != null)
					{
						// the track data comes from the app's resources

						Resources androidResources = getResources();
						if (androidResources != null)
						{
							// instantiate expander,
							// subject to cancellation

							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.getId(), unexpandedPlaylist.getName());
							if (expander != null)
							{
								// extract string arrays from resources

								String[] files = androidResources.getStringArray(filesResID);
								String[] titles = androidResources.getStringArray(titlesResID);
								String[] descriptions = androidResources.getStringArray(descriptionsResID);
								String[] types = androidResources.getStringArray(trackTypesResID);

								expandedPlaylist = expander
										.setDescription(unexpandedPlaylist.getDescription())
										.addTracks(files, titles, descriptions, types)
										.build();
							}
						}
					}

					// did expander get cancelled?

					if (expander != null && expander.isCancelled())
					{
						// Cancellation is checked before the result, so a cancelled build reports
						// CANCELLED_EXPANDING even if it returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistID);
					}
					else if (expandedPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistID);
					}
					else
					{
						// change status to expanded,
						// save expanded playlist to current playlist,
						// and broadcast that expanded playlist is ready

						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							// broadcast that playlist was expanded, if possible
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(INTENT_ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist holds the expanded playlist before the optional
							// save, so a later SAVE intent writes the expanded version.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}

						// if we're allowed to,
						// save expanded playlist to file after expanding

						if (saveUnexpandedPlaylist)
							savePlaylist(expandedPlaylist, filename);
					}
				}
			}

			// save playlist

			else if (INTENT_ACTION_PLAYLIST_MANAGER_SAVE.equals(action))
			{
				// set status to saving

				setStatus(PlaylistStatus.SAVING);

				// extract extras from intent

				final String filename = intent.getStringExtra(INTENT_EXTRA_PLAYLIST_MANAGER_FILENAME);

				// save playlist, not subject to cancellation

				savePlaylist(currentPlaylist, filename);
			}

			// cancellation requested

			else if (INTENT_ACTION_PLAYLIST_MANAGER_CANCEL.equals(action))
			{
				//
				// cancellation should be handled earlier, in
				// onStartCommand
				//
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Radio3393_PlaylistManager.loadPlaylist - load playlist via the loader module.
	//
	///////////////////////////////////////////////////////////////////////////

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist loadedPlaylist = null;

		// instantiate loader module

		loader = new Playlist.PlaylistLoader();
		// The loader goes into the field before loading starts so that a CANCEL or onDestroy on
		// the main thread can flag it mid-load.
		if (loader != null)
			try
			{
				// record current time, and load playlist

				long currentTimeMillisecs = System.currentTimeMillis();
				// The clock is read before loading, so the time the load takes does not count
				// toward the age.
				loader.load(this, filename);
				// A cancelled or failed load returns null and leaves status at LOADING.
				if (loader.isCancelled() || loader.hasFailed())
				{
					// response is null if cancelled or errored
				}
				else
				{
					// Age is measured from the time stored with the playlist. With the default
					// limit, a playlist saved at 1,000,000 and read at 87,400,001 is 86,400,001
					// old, one more than 86,400,000, so it is STALE. A negative age, meaning a
					// save time later than now, is also STALE. A limit of zero or less accepts any
					// age.
					long playlistAgeMillisecs = currentTimeMillisecs
							- loader.timestamp;

					if (maxAgeMillisecs > 0
							&& (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs))
						setStatus(PlaylistStatus.STALE);
					else
					{
						// Only a fresh playlist is built. A stale one returns null, so the caller
						// broadcasts NOT_LOADED with status STALE.
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first or a missing file would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		return loadedPlaylist;
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Radio3393_PlaylistManager.savePlaylist - save playlist via the loader module.
	//
	///////////////////////////////////////////////////////////////////////////

	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		// ensure that both playlist and filename are present

		if (playlistToSave == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			// change status to saving,
			// instantiate loader module,
			// and save playlist

			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the loader field, which is why onDestroy leaves the loader alone while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null)
				return;

			try
			{
				loader.save(this, filename);

				// change status to saved,
				// and broadcast that playlist was saved

				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(INTENT_ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Radio3393_PlaylistManager.setStatus - save status in data member and in
	//                                preferences, for later queries.
	//
	///////////////////////////////////////////////////////////////////////////

	private void setStatus(PlaylistStatus statusValue)
	{
		// The field is set first because broadcastError reads status from it. commit writes
		// synchronously on the worker thread, so the static queries see the new value once this
		// returns.
		status = statusValue;
		SharedPreferences preferences = getSharedPreferences(
				PLAYLIST_MANAGER_STATUS_PREFERENCES,
				ContextWrapper.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", statusValue.name());
				editor.commit();
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Radio3393_PlaylistManager.getStatus - get status from preferences.
	//
	///////////////////////////////////////////////////////////////////////////

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;

		// read status from preferences file, if it has been stored

		SharedPreferences preferences = context.getSharedPreferences(
			PLAYLIST_MANAGER_STATUS_PREFERENCES,
			ContextWrapper.MODE_PRIVATE);
		// A stored name that matches no PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException. Before the first setStatus the result is UNKNOWN.
		if (preferences != null && preferences.contains("STATUS"))
			return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return statusValue;
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Radio3393_PlaylistManager.isExpanding - get status from preferences and
	//                                  determine if playlist expansion is
	//                                  in process.
	//
	///////////////////////////////////////////////////////////////////////////

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Radio3393_PlaylistManager.isLoadingOrExpanding - get status from preferences and
	//                                    determine if playlist loading or
	//                                    expansion is in process.
	//
	///////////////////////////////////////////////////////////////////////////

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		// These checks read the persisted status, so they report the last value written by any
		// instance, even after the service has stopped.
		final PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Radio3393_PlaylistManager.isSavingOrExpanding - get status from preferences and
	//                                    determine if playlist saving or
	//                                    expansion is in process.
	//
	///////////////////////////////////////////////////////////////////////////

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Radio3393_PlaylistManager.broadcastError - broadcast that an error or
	//                                    cancellation event occurred
	//
	///////////////////////////////////////////////////////////////////////////

	private void broadcastError(String filename, String playlistID)
	{
		// broadcast status;
		// filename and playlist ID are included if possible

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(INTENT_ACTION_PLAYLIST_MANAGER_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field must already hold the outcome, so every caller sets status before
		// calling this.
		broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
		if (playlistID != null)
			broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlistID);
		sendBroadcast(broadcastIntent);
	}
}
