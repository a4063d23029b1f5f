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

public class Radio115322_PlaylistManager extends IntentService {
    // Actions the service handles, broadcasts it sends and the extras passed along with them.
    private static final String ACTION_LOAD = "com.mivorio.dev130378.app146691.Radio115322.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app146691.Radio115322.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app146691.Radio115322.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app146691.Radio115322.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev130378.app146691.Radio115322.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev130378.app146691.Radio115322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev130378.app146691.Radio115322.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev130378.app146691.Radio115322.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev130378.app146691.Radio115322.PlaylistManager.broadcast.ERROR";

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
     * Static, so every instance of this service shares it. It is replaced only after a successful
     * load or expansion, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The loader, expander and cancelled fields are volatile because onStartCommand sets them on
     * the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * In-memory copy of the status; setStatus also persists it for other components to read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    public Radio115322_PlaylistManager() {
        super(Radio115322_PlaylistManager.class.getSimpleName());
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
        // While SAVING, the loader is not cancelled, so a write already under way is left to
        // finish.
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
        // Runs on the main thread, so CANCEL takes effect while the worker is busy. The intent
        // still goes to super, which queues it; onHandleIntent then does nothing for it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Only ever set to true. Once cancelled, this instance treats every later LOAD or
                // EXPAND as cancelled.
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
                // Defaults to 86400000 ms, which is 24 h (24 × 60 × 60 × 1000).
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filenameToLoad == null) || "".equals(filenameToLoad)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    resultFileName = filenameToLoad;
                    broadcastError(resultFileName, null);
                } else {
                    playlist = loadPlaylist(filenameToLoad, maxAge);
                    // Checked after the load, so a playlist that loaded while cancel arrived is
                    // discarded and currentPlaylist stays unchanged.
                    if ((cancelled) || ((playlistFile != null) && (playlistFile.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        resultFileName = filenameToLoad;
                        broadcastError(resultFileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers calling
                            // getCurrentPlaylist() see the new playlist.
                            currentPlaylist = playlist;
                            msg.putExtra(EXTRA_FILENAME, filenameToLoad);
                            sendBroadcast(msg);
                        }
                    } else {
                        final Intent msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING. It is
                        // still LOADING when the loader failed without throwing.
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
                    // A missing extra gives 0, which is not a valid resource ID, so getStringArray
                    // would throw Resources.NotFoundException. Callers supply all four array IDs.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    resultFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename gives true here, and
                    // savePlaylist then rejects it with ERROR_SAVING.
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
                            // Kept in a field so onStartCommand and onDestroy can cancel it while
                            // the build runs.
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
                    // Cancellation takes priority over a built playlist, so a playlist finished
                    // during cancel is dropped.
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
                        // The save runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // first and then SAVED or an error.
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

        // Stored in a field so a cancel can flag the loader while it is reading.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before the read, so the age is measured from when loading started.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, loadFilename);

                // In this case the status stays LOADING and null is returned.
                if ((playlistFile.isCancelled())||(playlistFile.hasFailed())) {
                    // The loader was cancelled, or there was a problem reading the file.
                } else {
                    final long theAge = now - playlistFile.timestamp;
                    // With maxAge 0 or negative, no age check is made. A future timestamp
                    // (negative age) counts as stale. For example, with maxAge 86400000 and a
                    // timestamp 90000000 ms before now, the playlist is STALE.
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
        // Replaces the loader field, so onDestroy, seeing SAVING, leaves this writer alone.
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
     * Persisted so the status outlives this instance. commit() writes synchronously, so a
     * getStatus call after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev130378.app146691.Radio115322.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever written. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
                "com.mivorio.dev130378.app146691.Radio115322.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(preferences.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * These helpers read the persisted value, which may have been written by an instance that has
     * since stopped.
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
     * EXTRA_STATUS is always added. Filename and playlist ID are added only when non-null.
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
