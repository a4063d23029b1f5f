/*
 * Queues playlist work on an IntentService worker thread. LOAD reads a saved playlist from a file
 * and rejects it when older than a maximum age. EXPAND builds a full playlist from the current one
 * and string-array resources, and SAVE writes the current playlist out. A static currentPlaylist
 * links the jobs: LOAD and EXPAND replace it, and EXPAND and SAVE read it. Every step stores a
 * PlaylistStatus in a field and in private preferences for the static helpers, then broadcasts its
 * outcome; CANCEL takes effect at once from onStartCommand.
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

public class Radio3389_PlaylistManager extends IntentService {
    /**
     * Static, so every instance in the process shares it and it survives the service. EXPAND and
     * SAVE operate on what an earlier LOAD, EXPAND or setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Holds the last value given to setStatus. broadcastError and the not-loaded broadcast read
     * it, so the status is set before they run. These fields are volatile because the worker
     * thread writes them while main-thread callbacks read them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only CANCEL sets this. LOAD tests it after loading, and EXPAND tests it before building.
     */
    private volatile boolean cancelled;
    /**
     * Point at the job currently running so that CANCEL and onDestroy, on the main thread, can
     * flag it; each new load, expand or save overwrites them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader fileLoader;

    public Radio3389_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Radio3389_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, a running loader is not flagged, so destroying the service
        // does not mark a save in progress as cancelled; a running load is flagged.
        if (status != PlaylistStatus.SAVING && fileLoader != null &&
                fileLoader.isRunning()) {
            fileLoader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if (expander != null && expander.isRunning()) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here on the main thread because onHandleIntent processes intents
            // one by one and would see a queued CANCEL only after the current job. Flagging the
            // loader and expander lets running work notice, and stopSelf requests the stop that
            // leads to onDestroy.
            if ("com.mivorio.dev130378.app146691.Radio3389.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The superclass also queues CANCEL for the worker thread, where onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle actions LOAD, EXPAND, SAVE; standard action CANCEL is handled in onStartCommand()
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app146691.Radio3389.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the maximum age is 86400000 ms, which is 24 hours.
                final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty name never reaches loadPlaylist and yields ERROR_LOADING; a null
                // name also leaves FILENAME out of the error broadcast.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Evaluated after the load has finished, so a CANCEL during the load reports
                    // CANCELLED_LOADING even when a playlist was read.
                    if (!cancelled && ((fileLoader == null || !fileLoader.isCancelled()) &&
                            (expander == null || !expander.isCancelled()))) {
                        if (loadedPlaylist != null) {
                            // Send loaded intent
                            if (loadedPlaylist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.mivorio.dev130378.app146691.Radio3389.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sendBroadcast so that a receiver calling
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = loadedPlaylist;
                                loadedIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            // Send not loaded intent
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.mivorio.dev130378.app146691.Radio3389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist set: STALE, NOT_FOUND or
                            // ERROR_LOADING, or LOADING if the loader reported failure without an
                            // exception.
                            notLoadedIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.mivorio.dev130378.app146691.Radio3389.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the shared playlist. Null means no playlist was loaded or set,
                // which gives ERROR_EXPANDING with no id.
                final Playlist shortPlaylist = currentPlaylist;
                String expandedPlaylistId = null;
                Playlist expandedPlaylist = null;
                if (shortPlaylist != null) {
                    expandedPlaylistId = shortPlaylist.getId();
                    // Four string-array resource ids, each 0 when missing, feed addTracks in the
                    // order files, titles, descriptions, types.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFileName = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME");
                    // A null name is not equal to the empty string, so when SAVE_AFTER_EXPANDING
                    // is true, savePlaylist later reports ERROR_SAVING for it.
                    final boolean saveAfterExpanding = !"".equals(saveFileName) &&
                            intent.getBooleanExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that came before the build exits here, before any expander is made.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, shortPlaylist.getId());
                        return;
                    } else if (shortPlaylist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(shortPlaylist.getId(), shortPlaylist.getName());
                            if (expander != null) {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] types = r.getStringArray(trackTypesResId);
                                expandedPlaylist = expander.setDescription(shortPlaylist.getDescription())
                                        .addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    // Cancellation takes precedence: even a completed build reports
                    // CANCELLED_EXPANDING once the expander was cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Send expanded intent
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev130378.app146691.Radio3389.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(expandedIntent);
                        }
                        // The save follows the expanded broadcast on the same worker thread, so
                        // PLAYLIST_EXPANDED is sent before PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev130378.app146691.Radio3389.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE uses the current shared playlist; when none is set, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist saveablePlaylist = currentPlaylist;
                final String saveFileName = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME");
                savePlaylist(saveablePlaylist, saveFileName);
            } else if ("com.mivorio.dev130378.app146691.Radio3389.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Yields a playlist only for a load that was neither cancelled nor failed and is fresh. Any
     * other outcome returns null, with the reason left in status.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Read before load starts, so age counts from the start of the load.
                final long currentTime = System.currentTimeMillis();
                fileLoader.load(this, fileName);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    final long playlistTimestamp = fileLoader.timestamp;
                    final long age = currentTime - playlistTimestamp;
                    // a non-positive max age disables the staleness check
                    boolean stale = (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs));
                    final PlaylistStatus freshness = stale ? PlaylistStatus.STALE : PlaylistStatus.FRESH;
                    // A stale file is not converted, so the caller gets null and broadcasts
                    // PLAYLIST_NOT_LOADED with STATUS STALE.
                    if (!stale) {
                        loadedPlaylist = fileLoader.getPlaylist(this);
                    }
                    setStatus(freshness);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Writes through a PlaylistLoader built around the playlist. A null playlist, a null or empty
     * name or an IOException all lead to ERROR_SAVING and an ERROR broadcast with the file name.
     */
    private void savePlaylist(final Playlist savePlaylist, final String saveFileName) {
        boolean savedOK = false;
        if (savePlaylist != null) {
            if (saveFileName != null && !"".equals(saveFileName)) {
                setStatus(PlaylistStatus.SAVING);
                // Swapping in this loader while the status is SAVING stops onDestroy from flagging
                // the save; CANCEL can still flag it.
                fileLoader = new Playlist.PlaylistLoader(savePlaylist);
                if (fileLoader == null) {
                    return;
                }
                try {
                    fileLoader.save(this, saveFileName);
                    savedOK = true;
                    setStatus(PlaylistStatus.SAVED);

                    // Send saved intent
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev130378.app146691.Radio3389.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", saveFileName);
                    sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!savedOK) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFileName, null);
        }
    }

    /**
     * Uses commit, which writes synchronously, so readStatus called right after returns this
     * value. It is stored as the enum name under STATUS in this class's own preferences file.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences pmPrefs = getSharedPreferences("com.mivorio.dev130378.app146691.Radio3389.PlaylistManager", Context.MODE_PRIVATE);
        if (pmPrefs != null) {
            SharedPreferences.Editor editor = pmPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN if STATUS was never written; otherwise it turns the stored name back into the
     * enum.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences pmPrefs = context.getSharedPreferences("com.mivorio.dev130378.app146691.Radio3389.PlaylistManager", Context.MODE_PRIVATE);
        if (pmPrefs != null && pmPrefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(
                    pmPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * These helpers answer from the stored status with just a context, so callers need no
     * reference to the running service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * FILENAME and PLAYLIST_ID are each added only when non-null. STATUS always reflects the
     * current field, which is why each caller sets the status first.
     */
    private void broadcastError(final String loadFileName, final String expandId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev130378.app146691.Radio3389.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS", status.name());
        if (loadFileName != null) {
            errorIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", loadFileName);
        }
        if (expandId != null) {
            errorIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.PLAYLIST_ID", expandId);
        }
        sendBroadcast(errorIntent);
    }
}
