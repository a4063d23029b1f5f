/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome with a broadcast. LOAD reads a stored playlist and accepts it only if
 * its timestamp is recent enough. EXPAND rebuilds the current playlist with tracks taken from four
 * string-array resources. SAVE writes the current playlist to a file. The static currentPlaylist
 * passes the result of one step to the next, so EXPAND and SAVE depend on an earlier successful
 * LOAD or EXPAND, or on a caller setting it. Every status change is committed to shared
 * preferences so other components can poll it, and a CANCEL intent is acted on from the main
 * thread so it can stop work already in progress.
 */
package com.mivorio.dev130378.app146691;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio19129_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives one service instance. Successful LOAD and EXPAND results and
	 * setCurrentPlaylist write it; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Replaced by each load and each save. It is volatile because onStartCommand and onDestroy
	 * read it on the main thread while the worker thread replaces it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status. setStatus keeps it in step with the persisted value, and
	 * the broadcasts report its name.
	 */
	private volatile PlaylistStatus status;

	public Radio19129_PlaylistManager()
	{
		// The name labels the worker thread. The status stays UNKNOWN until the first request
		// arrives.
		super(Radio19129_PlaylistManager.class.getSimpleName());
		status = PlaylistStatus.UNKNOWN;
	}

	/*package*/ static void setCurrentPlaylist(Playlist playlist)
	{
		// No status change or broadcast goes with this, so the playlist set here only takes effect
		// at the next EXPAND or SAVE.
		currentPlaylist = playlist;
	}

	/*package*/ static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Stop an unfinished load or expansion, but let a save complete
		if (status != PlaylistStatus.SAVING && playlistStore != null && playlistStore.isRunning())
			playlistStore.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		if (playlistExpander != null && playlistExpander.isRunning())
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread, while onHandleIntent takes queued intents one by
		// one on the worker thread. CANCEL must act here, because if it waited in the queue it
		// would arrive only after the job it means to stop. The intent is still passed to super,
		// so it also reaches onHandleIntent, which ignores it.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistStore != null)
					playlistStore.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Stopping the service leads to onDestroy, which cancels whichever loader or
				// expander is still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before the filename check, so isLoadingOrExpanding reports
				// true as soon as the worker picks up this request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms, which
				// fits in an int before it widens to long.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked before the result because a CANCEL may arrive after
					// loadPlaylist has already produced a playlist. Any of the three flags ends
					// the request as CANCELLED_LOADING.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on success, so a stale or
							// failed load leaves the previous one for EXPAND and SAVE.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						// Broadcast that the playlist could not be loaded
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, for example STALE for an old
						// copy or NOT_FOUND for a missing file, so receivers can tell the causes
						// apart.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
				else
				{
					// A missing or empty filename means no load is attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = "";
				Playlist playlist = null;
				// Read once into a local variable so that setCurrentPlaylist, called from another
				// thread, cannot swap the playlist partway through the build.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null)
				{
					playlistId = unexpandedPlaylist.getId();
					// All four ids default to 0, which names no resource, so callers must supply
					// each one for getStringArray to succeed.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename. savePlaylist reports ERROR_SAVING
					// if the filename turns out to be missing.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A CANCEL that arrived before this request started skips the resource reads
					// entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.getId());
						return;
					}
					else if (unexpandedPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field before the build, so a CANCEL arriving during
							// addTracks or build can reach it through onStartCommand.
							playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.getId(), unexpandedPlaylist.getName());
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The name and description come from the unexpanded playlist, and
								// the id goes in through the constructor. The expanded playlist
								// therefore keeps the id the broadcasts report.
								playlist = playlistExpander
										.setDescription(unexpandedPlaylist.getDescription())
										.setName(unexpandedPlaylist.getName())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// The expander may have been cancelled while it was running
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the unexpanded one, so a later SAVE
							// writes the expanded form.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or an error.
						if (save)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist holds at this moment. savePlaylist reports
				// ERROR_SAVING when it is null.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing - cancel is actioned in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when the loader finished without cancellation or failure and its
	 * timestamp is within maxAgeMilliseconds. Otherwise it returns null, leaving a status that
	 * says why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				// The time is taken before the load so that time spent reading the file does not
				// count toward the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					long age = now - playlistStore.timestamp;
					// A maximum of 0 or less turns the age check off. With the default, a
					// timestamp 2 hours old gives 7,200,000, which is FRESH; 25 hours gives
					// 90,000,000, which is STALE. A timestamp later than now gives a negative age
					// and also counts as STALE.
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds))
					{
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it is caught first to
				// report NOT_FOUND rather than ERROR_LOADING.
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
	 * A null playlist, a missing filename or an IOException all miss the return inside the try and
	 * fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Storing this loader in playlistStore lets onDestroy see it, and the SAVING check
			// there leaves the write running.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
				return;
			try
			{
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously, so a component that calls getStatus when a broadcast
		// arrives already sees the new value.
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/*package*/ static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Reads the persisted status, so it works without a running service instance. It returns
		// UNKNOWN when nothing has been stored yet.
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFS_STATUS))
			retVal = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return retVal;
	}

	/*package*/ static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/*package*/ static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// True only while a request has set LOADING or EXPANDING and has not yet moved to a later
		// status.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/*package*/ static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// SAVING is set both by SAVE and by a save after expansion.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void broadcastError(String filename, String playlistId)
	{
		// Every error carries the current status name. The filename and playlist id are added only
		// when non-null, so receivers must check whether those extras are present.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}

	/**
	 * The action strings contain this class's name, so they differ from
	 * Radio19130_PlaylistManager's, while the EXTRA keys below are identical in both classes.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app146691.Radio19129.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app146691.Radio19129.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app146691.Radio19129.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app146691.Radio19129.PlaylistManager.action.CANCEL";

	/*package*/ static final String EXTRA_FILENAME = "com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME";
	/*package*/ static final String EXTRA_STATUS = "com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS";
	/*package*/ static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/*package*/ static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID";
	/*package*/ static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID";
	/*package*/ static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/*package*/ static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/*package*/ static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/*package*/ static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.PLAYLIST_ID";

	/*package*/ static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app146691.Radio19129.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/*package*/ static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app146691.Radio19129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/*package*/ static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app146691.Radio19129.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/*package*/ static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app146691.Radio19129.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/*package*/ static final String BROADCAST_ERROR = "com.mivorio.dev130378.app146691.Radio19129.PlaylistManager.broadcast.ERROR";

	/**
	 * The preference file is also named per class, so each manager keeps its own status under the
	 * same key.
	 */
	private static final String SHARED_PREFS = "com.mivorio.dev130378.app146691.Radio19129.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

}
