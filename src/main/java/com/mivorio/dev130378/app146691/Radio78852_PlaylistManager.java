/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a broadcast carrying the filename or playlist id. A load or expand
 * that succeeds replaces the static currentPlaylist, which a later expand or save then reads, so a
 * playlist must be loaded or set before it can be expanded or saved. Every phase change goes
 * through setStatus, which keeps the status both in a field and in SharedPreferences so the static
 * getStatus helpers can query it from any Context. Cancel requests bypass the queue in
 * onStartCommand and flag the running loader or expander.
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

public class Radio78852_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.mivorio.dev130378.app146691.Radio78852";
	private static final String ACTION_BASE = PACKAGE_NAME + ".PlaylistManager.";
	
	// Actions (intents)
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	
	// Extras (intent)
	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Boolean extra; when true and the filename is not empty, an expanded playlist is saved right
	 * after the expanded broadcast goes out.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The four resource id extras name string-array resources that are read in parallel to give
	 * each new track its file, title, description and type.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String BCAST_BASE = PACKAGE_NAME + ".PlaylistManager.broadcast.";	
	private static final String BCAST_PLAYLIST_LOADED = BCAST_BASE + "PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_SAVED = BCAST_BASE + "PLAYLIST_SAVED";
	private static final String BCAST_ERROR = BCAST_BASE + "ERROR";
	private static final String BCAST_PLAYLIST_EXPANDED = BCAST_BASE + "PLAYLIST_EXPANDED";
	
	/**
	 * Added to every broadcast sent here, so receivers filtering on the default category match.
	 */
	private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";	

	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Playlist stuff
	private volatile Playlist.PlaylistLoader fileOperation = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * creates these objects on the worker thread, and the main thread must see the current
	 * instance to cancel it.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set when a cancel arrives and never cleared, so later load and expand requests handled by
	 * this same service instance also report as cancelled.
	 */
	private volatile boolean cancelled;
	
	// Last successfully loaded playlist
	private static Playlist currentPlaylist = null;
	
	public Radio78852_PlaylistManager() {
		super("Radio78852_PlaylistManager");
	}
	
	/**
	 * Static, so the playlist outlives any single service instance and is shared with other code
	 * in the process; EXPAND and SAVE both start from it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
    public void onCreate() {
        // The service is being created
		super.onCreate();
    }
	
    @Override
    public void onDestroy() {
        // While the status is SAVING the loader holds a save and is left running; in any other
        // state a running loader is flagged cancelled.
        if (status != PlaylistStatus.SAVING) {
	    	if (fileOperation != null) {
	    		if (fileOperation.isRunning()) {
	    			fileOperation.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
	    		}
	    	}
        }
    	
    	// A running expansion is cancelled whatever the status.
    	if (expander != null) {
    		if (expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	
        // Clean up any resources including threads, registered
        // broadcast receivers, etc.
    	super.onDestroy();
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
     * instead of waiting behind the request currently being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service has been started by a client. Handle the request
        // using a background thread.
    	if (intent != null) {
	    	final String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
	    		// Signal the cancellation
	    		cancelled = true;
	    		
	    		// Cancel any load/save op that might be in progress
	    		if (fileOperation != null) {
	    			fileOperation.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
	    		}

	    		// Cancel any expansion that might be in progress
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	    		
	    		// Since we are cancelling everything, just stop this service
	    		stopSelf();    		
	    	}
    	}

    	// CANCEL is queued too, but onHandleIntent ignores it because it matches none of the
    	// handled actions.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to 86400000 ms, one day; zero or less turns off the staleness check in
            	// loadPlaylist.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if (filename != null && !"".equals(filename)) {
	                Playlist playlist = loadPlaylist(filename, maxAge);
	                // Checked after the load returns, so a cancel during loading discards any
	                // result and reports CANCELLED_LOADING instead.
	                if (cancelled || (fileOperation != null && fileOperation.isCancelled()) || (expander != null && expander.isCancelled())) {                	
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                } else if (playlist == null) {
	                	// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
	                	// ERROR_LOADING, or still LOADING when the loader reported failure without
	                	// throwing.
	                	Intent bcast = new Intent();
	                    bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
	                    bcast.addCategory(CATEGORY_DEFAULT);
	                    bcast.putExtra(EXTRA_STATUS, status.name());
	                    bcast.putExtra(EXTRA_FILENAME, filename);
	                    sendBroadcast(bcast);
	                } else{
	                	if (playlist != null) {
		                	Intent bcast = new Intent();
		                    bcast.setAction(BCAST_PLAYLIST_LOADED);
		                    bcast.addCategory(CATEGORY_DEFAULT);
		                    // Status is FRESH here, set by loadPlaylist; the playlist becomes
		                    // current before receivers are told about it.
		                    currentPlaylist = playlist;
		                    bcast.putExtra(EXTRA_FILENAME, filename);
		                    sendBroadcast(bcast);
	                	}
	                }
            	} else {
            		// A null or empty filename fails without any file access.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// Expansion builds a new playlist from the current one; the old one stays current
            	// unless the build succeeds.
            	Playlist oldPlaylist = currentPlaylist;
            	if (oldPlaylist != null) {
	            	String playlistId = oldPlaylist.getId();
	            	// Missing resource id extras default to 0.
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename passes this empty check, but savePlaylist then refuses it
	            	// and reports ERROR_SAVING.
	            	boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, oldPlaylist.getId());
	                	return;
	                } else if (oldPlaylist != null) {
	                	Resources res = getResources();
	                	if (res != null) {
			                // Keeps the old id and name, copies the description, then appends
			                // tracks from the four arrays.
			                expander = new Playlist.PlaylistExpander(oldPlaylist.getId(), oldPlaylist.getName());
			                if (expander != null) {
			                	String[] files = res.getStringArray(filesResId);
			                	String[] titles = res.getStringArray(titlesResId);
			                	String[] descs = res.getStringArray(descriptionsResId);
			                	String[] trackTypes = res.getStringArray(trackTypesResId);
			                	
			                	// Create a new, expanded playlist
			                	playlist =	expander.setDescription(oldPlaylist.getDescription())
		                								.addTracks(files, titles, descs, trackTypes)
		                								.build();		
			                }
	                	}
	                }
	                
	                // If the operation was cancelled, then report it
	                if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);                	
	                } else if (playlist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	if (playlist != null) {
		                	Intent bcast = new Intent();
		                    bcast.setAction(BCAST_PLAYLIST_EXPANDED);
		                    bcast.addCategory(CATEGORY_DEFAULT);
		                    // The playlist is replaced and the broadcast sent before any save, so
		                    // the status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
		                    currentPlaylist = playlist;
		                    bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
		                    sendBroadcast(bcast);
					    	if (saveAfterExpanding) {
					    		savePlaylist(playlist, filename);
					    	}
	                	}


	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
	            	
            	} else {	// Unable to expand because currentPlaylist is null
            		// With no current playlist neither a filename nor an id is known, so the error
            		// broadcast carries only the status.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);            		
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whatever playlist is current; savePlaylist reports ERROR_SAVING when none
            	// is loaded.
            	savePlaylist(currentPlaylist, filename);            	
            }
        }    
    }
        
    /**
     * Returns the playlist only when the load succeeds and the data is fresh, otherwise null with
     * the reason left in the status. Example: maxAge 86400000 and a timestamp 90000000 ms before
     * now gives age 90000000 > maxAge, so STALE and null; a timestamp after now gives a negative
     * age and is STALE too.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist ret = null;

    	fileOperation = new Playlist.PlaylistLoader();
        if (fileOperation != null) {
            try {
            	// Taken before loading, so age is measured from when the request started rather
            	// than from when reading finished.
            	long now = System.currentTimeMillis();
            	fileOperation.load(this, filename);
            	// A cancelled or failed load leaves ret null and the status at LOADING.
            	if (!fileOperation.isCancelled() && !fileOperation.hasFailed()) {
	            	long age = now - fileOperation.timestamp;
	            	if (maxAge > 0 && (age < 0 || age > maxAge)) {
	            		setStatus(PlaylistStatus.STALE);
	            		ret = null;
	            	} else {
	            		ret = fileOperation.getPlaylist(this);
	            		setStatus(PlaylistStatus.FRESH);
	            	}
            	}
            } catch (FileNotFoundException e) {
            	// Caught before the broader IOException so a missing file gets its own NOT_FOUND
            	// status.
            	setStatus(PlaylistStatus.NOT_FOUND);
            	ret = null;
            } catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	ret = null;
            }
        }
        return ret;
    }
    
    /**
     * On success sets SAVED, broadcasts the filename and returns early; a null playlist, a null or
     * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Stored in fileOperation so CANCEL can reach it; onDestroy leaves it running while
        	// the status is SAVING.
        	fileOperation = new Playlist.PlaylistLoader(playlist);
        	if (fileOperation != null) {
        		try {
					fileOperation.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent bcast = new Intent();
				    bcast.setAction(BCAST_PLAYLIST_SAVED);
				    bcast.addCategory(CATEGORY_DEFAULT);
				    bcast.putExtra(EXTRA_FILENAME, filename);
				    sendBroadcast(bcast);
				    return;
				} catch (IOException e) {
					e.printStackTrace();
				} 
        	} 
        }
        
        // If we reached here we had an error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);	    
    }    
        
    // Helper methods
    private void setStatus(PlaylistStatus status) {
    	// The field feeds broadcast extras in this instance; the preference copy lets other
    	// components read the status through getStatus.
    	this.status = status;
    	
        SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	    	    editor.putString("STATUS", status.name());
	    	    // commit writes synchronously, so a getStatus call made after setStatus returns
	    	    // sees the new value.
	    	    editor.commit();
	        }
        }
    }
    
    /**
     * Returns UNKNOWN until a status has been stored; the stored name must match a PlaylistStatus
     * constant for valueOf to convert it.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
    	PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = c.getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
	        ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }
    
    static boolean isExpanding(ContextWrapper c) {
    	return getStatus(c) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Reads the persisted status, so it reflects the last recorded phase even after the service
     * has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status = getStatus(c);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status = getStatus(c);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    private void broadcastError(String filename, String playlistId) {
    	// Current status qualifies the error so no need to pass it
    	Intent bcast = new Intent();
    	bcast.setAction(BCAST_ERROR);
    	bcast.addCategory(CATEGORY_DEFAULT);
    	bcast.putExtra(EXTRA_STATUS, status.name());    	
    	// Filename and playlist id extras are left out when null, so receivers must allow for
    	// their absence; an expand with no current playlist sends the status alone.
    	if (filename != null) {
    		bcast.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	sendBroadcast(bcast);
    }
}
