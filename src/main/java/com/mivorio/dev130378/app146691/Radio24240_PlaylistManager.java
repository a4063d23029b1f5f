/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, chosen
 * by the action string of each incoming intent, and reports each outcome as a broadcast in this
 * class's Radio24240 action namespace. A process-wide static playlist links the jobs: a successful
 * LOAD or EXPAND replaces it, and EXPAND and SAVE read it, so they need an earlier LOAD or
 * setCurrentPlaylist call. Every status change goes to a volatile field and to a private
 * SharedPreferences file, so other components can check progress through the static helpers.
 * CANCEL is acted on in onStartCommand, which flags the running loader or expander while the
 * worker is still busy.
 */
package com.mivorio.dev130378.app146691;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev130378.app146691.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app146691.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio24240_PlaylistManager extends IntentService {

    /**
     * Set by a CANCEL intent on the main thread and read by the worker thread, hence volatile.
     */
    volatile private boolean cancelRequested;

    /**
     * Held in fields, not locals, so onStartCommand and onDestroy can reach the job that is
     * running on the worker thread.
     */
    volatile private PlaylistLoader playlistLoader;
    volatile private PlaylistExpander playlistExpander;

    /**
     * Broadcasts read this in-memory copy for their STATUS extra; the persisted copy is what the
     * static getStatus sees.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance and is shared with every caller in the process.
     */
    private static Playlist currentPlaylist;

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio24240_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Radio24240_PlaylistManager.currentPlaylist;
    }

    public Radio24240_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Radio24240_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while status is SAVING, so stopping the service does not cut
        // off a save that is still being written; a running expander is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null) {
                if (this.playlistLoader.isRunning()) {
                    this.playlistLoader.cancelState = PlaylistLoader.CancelState.CANCELLED;
                }
            }
        }

        if (this.playlistExpander != null) {
            if (this.playlistExpander.isRunning()) {
                this.playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches the
        // current job at once instead of waiting behind it; the intent is still passed on to
        // super.onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app146691.Radio24240.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelRequested = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.cancelState = PlaylistLoader.CancelState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called on the worker thread for one intent at a time, so LOAD, EXPAND and SAVE jobs never
     * overlap within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev130378.app146691.Radio24240.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86,400,000 ms, which is 24 hours; a value of 0 or
                // less turns the age check off in loadPlaylist.
                final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = this.loadPlaylist(playlistFilename, maxAgeMilliSecs);
                    // Cancellation is checked after loading and wins over the result, so even a
                    // playlist that loaded is discarded; the expander test also catches an
                    // expander left cancelled by an earlier EXPAND on this instance.
                    if (this.cancelRequested || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.mivorio.dev130378.app146691.Radio24240.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before sendBroadcast, so receivers that call
                            // getCurrentPlaylist see the new one; a failed or stale load keeps the
                            // previous playlist.
                            Radio24240_PlaylistManager.currentPlaylist = playlist;
                            newIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", playlistFilename);
                            this.sendBroadcast(newIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; the STATUS
                        // extra tells why, such as STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING when the loader reported failure without throwing.
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.mivorio.dev130378.app146691.Radio24240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS", this.status.name());
                        newIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", playlistFilename);
                        this.sendBroadcast(newIntent);
                    }
                }
            } else if ("com.mivorio.dev130378.app146691.Radio24240.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = Radio24240_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistid = currentPlaylist.getId();
                    
                    // All four resource IDs must be supplied; a missing one defaults to 0, and
                    // Resources.getStringArray throws Resources.NotFoundException for an ID that
                    // does not exist.
                    final int filesResID = intent.getIntExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistFilename = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a null filename with the flag set still asks
                    // for a save, which savePlaylist rejects with ERROR_SAVING and an error
                    // broadcast; an empty filename skips saving without a broadcast.
                    final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion began ends the job here with the
                    // playlist id and leaves the static playlist unchanged.
                    if (this.cancelRequested) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.getId());
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and name; the
                            // four arrays go to addTracks together, so how they pair up is decided
                            // there.
                            this.playlistExpander = new PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getName());
                            if (this.playlistExpander != null) {
                                String[] fileArray = res.getStringArray(filesResID);
                                String[] titleArray = res.getStringArray(titlesResID);
                                String[] descriptionArray = res.getStringArray(descriptionsResID);
                                String[] trackTypesArray = res.getStringArray(trackTypesResID);
                                expandedPlaylist = this.playlistExpander
                                        .addTracks(fileArray, titleArray, descriptionArray, trackTypesArray).build();
                            }
                        }
                    }

                    // Checked after build, so a cancel that came during expansion discards the
                    // result even when build returned a playlist.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistid);
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.mivorio.dev130378.app146691.Radio24240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers already see the expanded
                            // playlist through getCurrentPlaylist.
                            Radio24240_PlaylistManager.currentPlaylist = expandedPlaylist;
                            newIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            this.sendBroadcast(newIntent);
                        }

                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread right after the EXPANDED
                            // broadcast and moves status on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            this.savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistid);
                    }
                }
            } else if ("com.mivorio.dev130378.app146691.Radio24240.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final String playlistFilename = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME");
                // SAVE writes whatever playlist is current at the time the intent is handled,
                // which may be null and then ends in ERROR_SAVING.
                this.savePlaylist(Radio24240_PlaylistManager.currentPlaylist, playlistFilename);
            } else if ("com.mivorio.dev130378.app146691.Radio24240.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist, or null with status STALE, NOT_FOUND or ERROR_LOADING; when the loader
     * reports cancelled or failed without throwing, status stays LOADING. The new loader goes into
     * the field before load so a CANCEL can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist newPlaylist = null;

        this.playlistLoader = new PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The clock is read before loading, so age counts from the start of the load; with
                // a maximum of 86,400,000 and a timestamp 3,600,000 ms before now, age is
                // 3,600,000 and the playlist is kept, while a timestamp later than now gives a
                // negative age and counts as stale.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    if (maxAgeMilliSecs > 0) {
                        long age = now - this.playlistLoader.timestamp;
                        if (age < 0 || age > maxAgeMilliSecs) {
                            this.setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    newPlaylist = this.playlistLoader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException fe) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Checks the inputs, then writes through a loader that wraps the playlist; status is SAVING
     * during the write, which is what keeps onDestroy from cancelling this loader.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new PlaylistLoader(playlist);
        if (this.playlistLoader != null) {
            try {
                this.playlistLoader.save(this, playlistFilename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent newIntent = new Intent();
                newIntent.setAction("com.mivorio.dev130378.app146691.Radio24240.PlaylistManager.broadcast.PLAYLIST_SAVED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", playlistFilename);
                this.sendBroadcast(newIntent);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }

    /**
     * The field is set first so broadcastError reports the new value; commit writes synchronously,
     * so getStatus called after this returns already sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev130378.app146691.Radio24240.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", status.name());
                spe.commit();
            }
        }
    }

    /**
     * Reads the file that setStatus writes, so it reports the last status any job recorded, even
     * after the service has stopped; with nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev130378.app146691.Radio24240.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND job has started and not yet recorded a later status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or an expansion is in progress by the persisted status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Error broadcasts carry the current status name so receivers can tell the cause; filename and
     * playlist id are added only when non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.mivorio.dev130378.app146691.Radio24240.PlaylistManager.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS", this.status.name());
        if (playlistFilename != null) {
            newIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        if (playlistId != null) {
            newIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(newIntent);
    }
}
