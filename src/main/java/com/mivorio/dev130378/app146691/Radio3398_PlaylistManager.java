/*
 * Runs playlist work requested by Intents on the IntentService worker thread, one request at a
 * time. LOAD reads a file and keeps it only if it is fresh enough. EXPAND rebuilds the current
 * playlist with tracks from four string-array resources. SAVE writes the current playlist to a
 * file. A successful load or expansion replaces a static current playlist before a broadcast
 * announces it, while failures and cancellations go out through one error broadcast that carries
 * the status. Each status change is also committed to a private SharedPreferences file so other
 * components can poll it through getStatus and the is... helpers, and a CANCEL action is caught on
 * the main thread in onStartCommand while the worker may still be busy.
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
 * Loads and saves playlists as well as expanding them. Work is requested through Intent actions
 * and results are reported as broadcasts.
 */
public class Radio3398_PlaylistManager extends IntentService {

    /**
     * Storage for the current playlist.  It can be a loaded playlist or an expanded one.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set by loadPlaylistFile and savePlaylist on the worker thread and read by onStartCommand and
     * onDestroy on the main thread, hence volatile; it keeps pointing at the last loader after a
     * request ends.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the expander of the latest EXPAND request and stays set afterwards, so a later LOAD on
     * this instance also checks its cancelled state.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL action and never cleared, so once true, later LOAD and EXPAND requests
     * on this instance that get past their input checks end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio3398_PlaylistManager() {
        // Used to name the worker thread, important only for debugging.
        super("Radio3398_PlaylistManager");
    }

    /**
     * Replaces the current playlist with another one.
     * @param playlist the playlist to set as current.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the value outlives this service instance and is seen by any code
        // in the process that calls getCurrentPlaylist.
        currentPlaylist = playlist;
    }

    /**
     * Retrieve the current playlist, if any.
     * @return the current playlist, or null if no playlist is present.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A running loader is flagged cancelled only when status is not SAVING, so a save in progress
     * is left to finish, while a running expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {

        // Cancel the loader unless a save is in progress.
        if (status != PlaylistStatus.SAVING && loader != null && loader.isRunning()) {
            loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if (expander != null && expander.isRunning()) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the main thread for each start request, before the Intent is queued for
     * onHandleIntent, which lets CANCEL reach a loader or expander while the worker thread is
     * still inside a request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app146691.Radio3398.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag covers the window before a loader or expander exists; the field writes
                // below stop whichever one is already set.
                cancelled = true;
                if (loader != null) {
                    loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without an id ends the service even if other requests are queued, and
                // onDestroy then cancels whatever is still running.
                stopSelf();
            }
        }
        // The CANCEL Intent is passed on as well, so it is also queued for the worker, where
        // onHandleIntent has no branch that acts on it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one Intent at a time, and picks a branch by action; each branch
     * writes a starting status first so pollers see the request as busy.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app146691.Radio3398.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME");
                // The default, 3600 * 24 * 1000 = 86,400,000 ms, is one day; it is computed in int
                // arithmetic and fits below 2^31 - 1.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", 3600 * 24 * 1000);
                final boolean success;
                // A null or empty file name never reaches the loader; the error broadcast carries
                // FILENAME only when the name is non-null.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, from the flag, the loader or
                    // an expander left by an earlier EXPAND; any of them turns the outcome into
                    // CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        success = false;
                        // Loading was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result without cancellation means stale, missing or failed, with
                        // the status left by loadPlaylistFile, such as STALE or NOT_FOUND, which
                        // the not-loaded broadcast carries.
                        success = (playlist != null);

                        // Broadcast the result.
                        if (success) {
                            if (playlist != null) {
                                final Intent bcastIntent = new Intent();
                                bcastIntent.setAction("com.mivorio.dev130378.app146691.Radio3398.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current before the broadcast goes out, so a
                                // receiver that calls getCurrentPlaylist sees it; the status stays
                                // FRESH as set by loadPlaylistFile.
                                Radio3398_PlaylistManager.setCurrentPlaylist(playlist);
                                bcastIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(bcastIntent);
                            }
                        } else {
                            final Intent bcastIntent = new Intent();
                            bcastIntent.setAction("com.mivorio.dev130378.app146691.Radio3398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcastIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS", status.name());
                            bcastIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(bcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev130378.app146691.Radio3398.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on whatever playlist is current at this moment, whether it was
                // loaded or already expanded.
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the current playlist with the string arrays named in the extras.
                final Playlist origPlaylist = getCurrentPlaylist();
                final boolean success;
                String origCurrentPlaylistId = null;
                Playlist.PlaylistExpander myExpander;
                if (origPlaylist != null) {
                    origCurrentPlaylistId = origPlaylist.getId();
                    // All four ids default to 0 when absent; each must name a string-array
                    // resource for getStringArray below to return one.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME");
                    // A missing FILENAME gives null, which passes the empty-string test, so saving
                    // can still be requested and savePlaylist then reports ERROR_SAVING for the
                    // null name.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;

                    // A CANCEL that arrived before this point ends the request here with the
                    // original id and never builds an expander.
                    if (cancelled) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.getId());
                        return;
                    } else if (origPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            myExpander = new Playlist.PlaylistExpander(origPlaylist.getId(), origPlaylist.getName());
                            // Published in the field before building, so a CANCEL on the main
                            // thread can reach it while build runs.
                            expander = myExpander;
                            if (myExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the description; its tracks are those
                                // named by the four resource arrays.
                                expandedPlaylist =
                                        myExpander
                                                .setDescription(origPlaylist.getDescription())
                                                .addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }

                    // The expander may have been cancelled during build; that outcome wins over
                    // any playlist it returned.
                    if (expander != null && expander.isCancelled()) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origCurrentPlaylistId);
                    } else {
                        // Failures are reported with the original id, since no expanded playlist
                        // exists to supply one.
                        success = (expandedPlaylist != null);
                        if (success) {
                            // EXPANDED is written before the optional save, which then moves the
                            // status to SAVING and on to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Broadcast the result.
                            if (expandedPlaylist != null) {
                                final Intent bcastIntent = new Intent();
                                bcastIntent.setAction("com.mivorio.dev130378.app146691.Radio3398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before broadcasting, as in the load branch; this
                                // broadcast carries the expanded playlist's id instead of a file
                                // name.
                                Radio3398_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                                bcastIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                                sendBroadcast(bcastIntent);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, origCurrentPlaylistId);
                        }
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a file name
                    // nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev130378.app146691.Radio3398.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever is current, so it needs a prior successful LOAD or EXPAND;
                // with nothing current, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else {
                // Cancel is handled in onStartCommand; nothing to do here.
                "com.mivorio.dev130378.app146691.Radio3398.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * Returns the playlist only when the load ends without cancel or failure and its timestamp is
     * within maxAgeMillis; otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or leaves status unchanged when the loader reports cancel or failure without
     * throwing.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        // Stored in the field, replacing any earlier loader, so onStartCommand and onDestroy can
        // flag this one.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from when the load
                // began.
                final long currentTimeMs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    boolean fresh;
                    final long ageMillis = currentTimeMs - loader.timestamp;
                    // A maxAgeMillis of zero or less accepts any age. With 86,400,000 and a
                    // timestamp 90,000,000 ms before now, the age exceeds the limit and the
                    // playlist is stale; a timestamp later than now gives a negative age, which is
                    // also stale.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        fresh = true;
                    } else {
                        fresh = false;
                    }
                    if (fresh) {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // A stale file is read but discarded: getPlaylist is not called and null
                        // is returned.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass, so a missing file gets
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Both SAVE and save-after-expand come through here; a null playlist, a null name or an empty
     * name skip writing and report ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        final boolean success;
        if (playlist == null || filename == null || "".equals(filename)) {
            success = false;
        } else {
            success = true;
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; while status is SAVING, onDestroy leaves it running, but
            // a CANCEL action still flags it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
        }
        if (success) {
            try {
                loader.save(this, filename);
                // SAVED is set only after save returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                // Broadcast the fact the playlist has been saved successfully.
                final Intent bcastIntent = new Intent();
                bcastIntent.setAction("com.mivorio.dev130378.app146691.Radio3398.PlaylistManager.broadcast.PLAYLIST_SAVED");
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(bcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the calling thread, so getStatus called from another
     * component right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146691.Radio3398.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted name rather than the field, so it works from any context without a
     * service instance; an absent key gives UNKNOWN, and a present one is turned back into the
     * enum with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev130378.app146691.Radio3398.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND is between its starting status and its result; a load that
     * succeeds ends as FRESH, not LOADING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * SAVING is also written during save-after-expand, so this covers both the SAVE action and the
     * save step of EXPAND.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Broadcast errors for the standard error actions.
     * @param filename the file name to report if relevant to the error
     * @param playlistId the playlist id to report if relevant to the error
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.mivorio.dev130378.app146691.Radio3398.PlaylistManager.broadcast.ERROR");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so each caller sets the error or cancel status before
        // calling here.
        bcastIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            bcastIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            bcastIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(bcastIntent);
    }

}
