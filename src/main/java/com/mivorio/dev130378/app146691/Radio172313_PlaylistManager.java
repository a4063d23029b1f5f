package com.mivorio.dev130378.app146691;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests that manage playlists.
 *
 * <p>PlaylistManager loads, expands and saves playlists.
 */

public class Radio172313_PlaylistManager extends IntentService {
    // Actions the service handles, broadcasts it sends and the extras passed along with them.
    private static final String ACTION_LOAD = "com.mivorio.dev130378.app146691.Radio172313.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app146691.Radio172313.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app146691.Radio172313.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app146691.Radio172313.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev130378.app146691.Radio172313.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev130378.app146691.Radio172313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev130378.app146691.Radio172313.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev130378.app146691.Radio172313.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev130378.app146691.Radio172313.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys have no radio number, so every playlist manager in the app uses the same extra
     * names.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static and shared by all instances. It changes only after a successful load or expansion,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the main thread (onStartCommand, onDestroy) and the worker thread
     * (onHandleIntent) both access these fields.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    public Radio172313_PlaylistManager() {
        super(Radio172313_PlaylistManager.class.getSimpleName());
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Skipped while SAVING, so an in-progress write is allowed to finish.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null) && playlistFile.isRunning()) {
                playlistFile.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }
        if ((expander != null) && expander.isRunning()) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles a request to cancel a task. Unlike other commands, cancel does not run in the
     * background worker thread of the IntentService. Instead it is run straight away
     * so that work on the worker thread can be halted.
     *
     * @param intent the Intent describing the operation to perform
     * @param flags
     * @param startId
     * @return the value returned by the IntentService implementation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL runs here on the main thread so it can stop the worker. super still queues the
        // intent, and onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never reset in this class, so every later LOAD or EXPAND on this instance
                // reports cancellation.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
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
     * Handles an intent. The intent can request loading, expanding or saving of a playlist.
     * It is processed by the worker thread of the IntentService.
     * <p/>
     * On completion of loading, expanding or saving, this method sends a broadcast with the
     * outcome of the action.
     * <p/>
     * A cancel request is handled by onStartCommand(); the cancellation checks below then
     * finish processing earlier than usual.
     *
     * @param intent Intent describing requested work, e.g. LOAD, EXPAND, SAVE
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String resultFileName;
        String resultPlaylistId;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
                // The default 86400000 ms is 24 h.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filenameToLoad == null) || "".equals(filenameToLoad)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    resultFileName = filenameToLoad;
                    broadcastError(resultFileName, null);
                } else {
                    playlist = loadPlaylist(filenameToLoad, maxAge);
                    // Cancellation wins over a successful read; the loaded playlist is thrown
                    // away.
                    if ((cancelled) || ((playlistFile != null) && (playlistFile.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        resultFileName = filenameToLoad;
                        broadcastError(resultFileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting, so receivers can read the new playlist at
                            // once.
                            currentPlaylist = playlist;
                            msg.putExtra(EXTRA_FILENAME, filenameToLoad);
                            sendBroadcast(msg);
                        }
                    } else {
                        final Intent msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                        // if the loader failed without an exception.
                        msg.putExtra(EXTRA_STATUS, status.name());
                        msg.putExtra(EXTRA_FILENAME, filenameToLoad);
                        sendBroadcast(msg);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    resultFileName = null;
                    resultPlaylistId = null;
                    broadcastError(resultFileName, resultPlaylistId);
                } else {
                    resultPlaylistId = playlistToExpand.getId();
                    // 0 is the default when an extra is absent and is not a valid resource ID;
                    // getStringArray(0) throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    resultFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // False for an empty filename. A null filename yields true, and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean saveAfterExpand = (! "".equals(resultFileName)) ?
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    if (cancelled) {
                        // Cancelled before the expansion started
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        resultFileName = null;
                        resultPlaylistId = playlistToExpand.getId();
                        broadcastError(resultFileName, resultPlaylistId);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Held in a field so a cancel arriving mid-build can reach it.
                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.getId(), playlistToExpand.getName());
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlist = expander
                                        .setName(playlistToExpand.getName())
                                        .setDescription(playlistToExpand.getDescription())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Checked before the result, so an expansion cancelled mid-build reports
                    // CANCELLED_EXPANDING even if a playlist was returned.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        resultFileName = null;
                        broadcastError(resultFileName, resultPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            msg.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(msg);
                        }
                        // The EXPANDED broadcast always comes before the save outcome.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, resultFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        resultFileName = null;
                        broadcastError(resultFileName, resultPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = currentPlaylist;
                final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filenameToSave);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here - cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Loads a playlist from a file.
     * <p/>
     * Updates the status of the asynchronous process that is performing the load.
     *
     * @param loadFilename The (relative) filename of the playlist to be loaded
     * @param maxAge      The maximum age we accept the file to be; not checked if not positive.
     * @return The playlist extracted from the file, or null if one could not be loaded.
     */
    private Playlist loadPlaylist(String loadFilename, long maxAge) {
        Playlist playlist = null;

        // Kept in a field so onStartCommand can mark it cancelled during the read.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Captured before reading, so age counts from the start of the load.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, loadFilename);

                if ((playlistFile.isCancelled())||(playlistFile.hasFailed())) {
                    // The loader was cancelled, or there was a problem reading the file.
                } else {
                    final long theAge = now - playlistFile.timestamp;
                    // maxAge 0 or negative disables the check. A timestamp later than now is
                    // treated as stale. For example, maxAge 3600000 with a file 3600001 ms old
                    // gives STALE.
                    if ((maxAge > 0) && ((theAge < 0) || (theAge > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                        // A playlist was loaded but EXPIRED
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // A playlist was loaded and is FRESH
                    }
                }
            } catch (FileNotFoundException e1) {
                // Leave playlist as null
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                // Leave playlist as null
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the playlist to a file.
     * <p/>
     * Updates the status of the asynchronous process that is performing the save.
     * <p/>
     * If an error occurs during the save, this method broadcasts an error message.
     * Otherwise it broadcasts a message indicating that the service has successfully stored
     * the playlist file
     * @param playlistToSave The playlist to be saved
     * @param filenameToSave The (relative) filename of the file for the playlist to be saved to
     */
    private void savePlaylist(Playlist playlistToSave, String filenameToSave) {
        if ((playlistToSave == null) || (filenameToSave == null) || ("".equals(filenameToSave))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSave, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The field now holds the writer, and onDestroy does not cancel it while the status is
        // SAVING.
        playlistFile = new Playlist.PlaylistLoader(playlistToSave);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filenameToSave);
            setStatus(PlaylistStatus.SAVED);
            final Intent msg = new Intent();
            msg.setAction(BROADCAST_PLAYLIST_SAVED);
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            msg.putExtra(EXTRA_FILENAME, filenameToSave);
            sendBroadcast(msg);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSave, null);
        }
    }

    /**
     * Stored in this radio's own preferences file. commit() is synchronous, so readers see the
     * value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev130378.app146691.Radio172313.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * UNKNOWN when nothing has been stored. A stored name that is not a PlaylistStatus makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
                "com.mivorio.dev130378.app146691.Radio172313.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(preferences.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Based on the persisted status, which can outlast the instance that wrote it.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        boolean result = status == PlaylistStatus.EXPANDING;
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        boolean result = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        boolean result = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
        return result;
    }

    /**
     * Status is always attached; filename and playlist ID only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            msg.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(msg);
    }
}
