/*
 * Shows a radio playlist as a list screen and keeps it in step with a bound audio playback
 * service, a bound audio cache service and the Radio31962_PlaylistManager service. onCreate either
 * builds the playlist at once from string-array resources or, when those resources mark it
 * expandable, asks the manager to load a saved JSON copy. The manager's answer arrives by
 * broadcast at PlaylistManagerReceiver, which adopts the new list through syncWithService and
 * bindList. onStart binds both services and registers three receivers, and onStop releases them
 * again. Clicks, the options menu and the context menu turn into service intents or direct service
 * calls. Track info dialogs are filled by background tasks whose results are posted to the main
 * handler.
 */
package com.mivorio.dev130378.app146691;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener so the play, pause and stop buttons found in onCreate, along
 * with the other control ids handled in onClick, share one handler; the rows come from the
 * PlaylistAdapter set as the list adapter.
 */
public class Radio31962 extends SherlockListActivity implements View.OnClickListener {
	
	// Static
	private static boolean enabled = true;
	/**
	 * One styler shared by every instance of this screen; onCreate asks it for the "list" style
	 * when it sets up the action bar.
	 */
	private static ThemeHelper.ActionBarStyler themeHelper = new ThemeHelper.ActionBarStyler();
	
	// Data
	int themeId = -1;
	/**
	 * Last text passed to setTitleText, kept even when no title view exists; it is saved in the
	 * instance state so the title can be shown before the service reconnects, and the Stopped
	 * handling compares it with the no_track string.
	 */
	private String statusText;
	/**
	 * The list this screen shows. It may be replaced by the service's own instance on connect, or
	 * by the manager's loaded or expanded list, and it stays null until loading finishes when the
	 * list is expandable, which is why most handlers check it.
	 */
	private Playlist playlist;
	/**
	 * Set from the binder in the connection callback and cleared in onDestroy; it is null before
	 * the first connect, so most uses check it or go through isPlayingPlaylist, which does.
	 */
	private AudioService audioService;
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;
	private Playlist.PlaylistLoader loadingTask;
	/**
	 * Background pass that reconciles the cache service's per-item state with the playlist; it is
	 * started when the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Display rotation captured at the end of onCreate; stays -1 if no default display is
	 * returned.
	 */
	private int rotation = -1;
	
	// Views
	private MenuItem refreshItem;
	/**
	 * Content view of the track info dialog (id 2), inflated in onCreateDialog and filled in
	 * onPrepareDialog; onSaveInstanceState reads its scroll position from here.
	 */
	private View trackInfoView;
	private ImageView artView;
	private TextView titleView, timeView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * A single toast reused by showToast, so successive shuffle and repeat messages update one
	 * toast through setText instead of creating a new one each time.
	 */
	private Toast toast = null;
	/**
	 * List scroll state captured in onSaveInstanceState or restored in onRestoreInstanceState;
	 * onResume applies it once and then clears it.
	 */
	private Parcelable listState;
	/**
	 * True when refresh progress was requested before the refresh menu item existed;
	 * onCreateOptionsMenu shows the spinner at that point, and the flag survives recreation
	 * through the saved bundle.
	 */
	private boolean progressPending;
	
	// Receivers
	private AudioServiceReceiver audioReceiver;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered; onStart creates it
	 * and onStop unregisters it and sets it back to null.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	
	// State
	private boolean playlistExpandable;
	/**
	 * Consumed by both the service connection callback and bindList: whichever first sees a
	 * playlist and a bound service starts track 0 and clears the flag.
	 */
	private boolean needsRestore;
	/**
	 * Whether the options menu keeps its refresh item; it is set for expandable lists and carried
	 * across recreation in the saved bundle.
	 */
	private boolean needRefresh;
	/**
	 * Set in onRetainNonConfigurationInstance while a configuration change is handed over, and
	 * reset in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Added to a list row position to get the playlist index; item clicks and both context menu
	 * methods apply it.
	 */
	private int listOffset;
	/**
	 * True while the track info dialog is open; both of the dialog's buttons clear it, and the
	 * saved bundle carries it.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched or about to be fetched. onPrepareDialog for id 3 reads it,
	 * and it is saved so that a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Texts shown by the track info dialog. The info callbacks fill them before showDialog(2), and
	 * they are saved in the instance state so a reopened dialog shows the same content.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Vertical scroll of the dialog's description, saved while the dialog is open and re-applied
	 * by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Address whose stream metadata request last failed with status -1 or -3. The ShoutcastTask
	 * error callback writes it, hence volatile, and isNewTrack skips fetching again for that same
	 * address.
	 */
	volatile String lastBadUrl;
	/**
	 * The running info task; it is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * audioBound follows the connection callbacks. audioBindRequested stops onStart from binding a
	 * second time while a bind is outstanding; onStop clears both flags only when the bind had
	 * completed.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	/**
	 * Context menu switches: ringtone, notification, alarm and share history start off and share
	 * starts on, and the shown code never changes them.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareHistoryEnabled = false;
	/**
	 * cacheBound and cacheService are set together when the cache connection reports connected;
	 * the sync task and the context menu use cacheService directly whenever it is not null.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	
	/**
	 * Flipped by the blinker on each tick; the next tick shows the time text when it is true and
	 * hides it otherwise.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted here may safely touch
	 * views and dialogs.
	 */
	private final Handler handler = new Handler();
	
	// Blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick toggles the time text's visibility. Callers that stop the blinker then set the
        // text visible themselves, because a stop can land on the invisible half of the cycle.
        public void run() {
        	if (timeView != null) {
	        	if (blinkOn) {        	
	        		timeView.setVisibility(View.VISIBLE);
	        	} else {
	        		timeView.setVisibility(View.INVISIBLE);
	        	}
	        	blinkOn = !blinkOn;        	
        	}
        }
    });
	
    /**
     * On connect, settles on one playlist shared by the screen and the service. It takes the
     * service's own list when that list is non-empty and isSamePlaylist matches; otherwise it
     * pushes this screen's list to the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName comp, IBinder binder) {
            // The binder must be a ServiceBinder wrapping an AudioService, or this cast throws.
            audioService = (AudioService)((ServiceBinder)binder).getService();
            audioBound = true;
            
            // Title, time and buttons are refreshed first, so the screen shows whatever the
            // service is already doing.
            updateNowPlaying();
            
			// A service already paused on this list starts the blinking time here, the same way
			// the Paused broadcast does in the receiver.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
        	
            if (playlist != null && audioService != null) {
	            Playlist audioPlaylist = audioService.getPlaylist();
	            if (audioPlaylist != null && audioPlaylist.size() != 0) {
	            	// The audio service is running and has a usable playlist, so use it
	            	if (playlist.isSamePlaylist(audioPlaylist)) {
	            		// Adopting the service's instance means that the list adapter, the service
	            		// and later mode changes all act on the same object.
	            		playlist = audioPlaylist; 
	            		audioService.updatePlaylist();
	            		audioService.setAutoPlay(false);	
	            		// Show the service's playlist in the list
	            		final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
	            		if (adapter != null) {
	            			adapter.setPlaylist(audioPlaylist);
	            		}
	            	}            	
	            } else {
	            	// The audio service has no playlist yet, so give it ours
	            	audioService.setPlaylist(playlist);
            		audioService.updatePlaylist();
            		audioService.setAutoPlay(false);	
	            }
	            // Playback of track 0 starts here only if bindList has not already consumed
	            // needsRestore.
	            if (needsRestore) {
	            	// Start playing from the first track
	            	playTrack(0);
	            	needsRestore = false;
	            }
	                        	
            }	
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public final void onServiceDisconnected(ComponentName comp) {
        	audioBound = false;
        }
    };

    /**
     * On connect, points the cache service at this screen's cache data file and starts a
     * CacheSyncTask. The task reads the activity's fields directly through its activity reference,
     * so that reference is set before execute.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName comp, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
            cacheBound = true;           
            cacheService.setItem("Radio31962_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio31962.this;
            cacheTask.execute();
        }

        public final void onServiceDisconnected(ComponentName comp) {
 
        	cacheBound = false;
        	loadingTask = null;
        }
    };
    
    /**
     * Polls the service once a second while it plays. It reposts itself on the seek bar, or on the
     * time view when there is no seek bar, and stops reposting as soon as isPlaying returns false;
     * updateNowPlaying starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
    	
    	public void run() {
    		if (audioService != null) {
	    		if (seekBar != null) {
		    		int position = audioService.getPosition();
		    		
		    		// -1 means the service reports no position. The bar still receives -1, which
		    		// ProgressBar clamps to 0, and the text shows 0:00.
		    		if (position != -1) {
		    			seekBar.setProgress(position);
		    			setTimeText(TimeFormatter.format(position));   			
		    		} else {
		    			seekBar.setProgress(position);
		    			setTimeText("0:00");   			
		    		}
		    		
		    		if (audioService.isPlaying()) {
		    			seekBar.postDelayed(progressUpdater, 1000);
		    		}
	    		} else {
	    			// Without a seek bar only the time text is refreshed, and the repost goes
	    			// through timeView instead.
	    			int position = audioService.getPosition();
		    		
		    		if (position != -1) {
		    			setTimeText(TimeFormatter.format(position));   			
		    		} else {
		    			setTimeText("0:00");   			
		    		}
		    		
		    		if (audioService.isPlaying()) {
		    			timeView.postDelayed(progressUpdater, 1000);
		    		}
	    		}
    		}
    	}	
    };
    
    /**
     * Builds the screen in a fixed order: controls, buttons, theme and action bar, list, restored
     * state, then the playlist source. The playlist branch relies on the flags restored from the
     * bundle just before it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
                
		boolean haveExpanderData = false;
		boolean infoPending = false;
       
        setContentView(R.layout.audio_list);
        
		// The radio controls layout is put into the stub before inflating; if inflation gives no
		// view, the stub is hidden.
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);		
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.radio_controls);
			// The inflated view keeps the id given in its own layout.
			controlStub.setInflatedId(View.NO_ID);
			View controlView = controlStub.inflate();
			if (controlView == null) {
				controlStub.setVisibility(View.GONE);
			} else {
				// This local shadows the titleView field, so only the text color changes here;
				// setTitleText fills the field later, on demand.
				TextView titleView = (TextView) controlView.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// If ColorParser rejects the string with IllegalArgumentException, the
						// layout's own color is kept.
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException error) {
						// Don't change color						
					}					
				}				
			}
		}
		
		// Each button is looked up only if it is not already held, then wired to onClick;
		// updatePlayButtons repeats the same on-demand lookup.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
        
    	// Resolved only once, so a themeId that is already set is kept as it is.
    	if (themeId == -1) {
    		themeId = ThemeHelper.getThemeId(this);
    	}
    	
    	final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, themeHelper.getStyle(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}
		
		// Get the list view so we can manipulate it later
		final ListView listView = getListView();

		// Long-press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		
		View themeFrosting = findViewById(R.id.background_frosting);
		if (themeFrosting != null) {
			// The color is ARGB with alpha 0x7f, so the grey layer lets roughly half of the
			// background show through.
			themeFrosting.setBackgroundColor(0x7f333333);
		}
		
		// These keys mirror the ones written in onSaveInstanceState, and the key spellings must
		// match exactly.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// infoPending marks that a fetch or the info dialog was open; in that case the later
			// load passes a maximum age of 0 instead of one day.
			infoPending = pendingItem != null || showingTrackInfo;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restore the now playing string so we don't have to wait for the service to reconnect			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTitleText(statusText);
			// Restore the progress status so we don't have to wait for the loader to tell us
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			// Restore the refresh status so we don't have to wait for the loader to tell us
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			// Restore the expandable status so we don't have to wait for the loader to tell us
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}		
		
		// Cleared on every create, before any connection callback can read it.
		needsRestore = false;
		
		// While the manager is already loading or expanding, no new request is sent. The flags
		// come from the bundle, or from the resources on a fresh start, and
		// PlaylistManagerReceiver fills the list when the manager broadcasts.
		if (Radio31962_PlaylistManager.isLoadingOrExpanding(this)) {	
			// Loading or expanding, wait for an update from it					
			if (savedInstanceState == null) {
				// Set the flags from the playlist resources
				haveExpanderData = Playlist.isExpandable(this,R.array.Radio31962_track_types, R.array.Radio31962_track_files);
				playlistExpandable = haveExpanderData;			
				needRefresh = haveExpanderData;
			}			
			// Only an expansion shows the spinner; a plain load shows none.
			if (Radio31962_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			haveExpanderData = Playlist.isExpandable(this,R.array.Radio31962_track_types, R.array.Radio31962_track_files);
			playlistExpandable = haveExpanderData;			
			
			// Expandable lists ask the manager for the saved copy with a maximum age of one day:
			// 86400000 ms = 24 × 60 × 60 × 1000. Non-expandable lists are built here and now
			// instead.
			if (haveExpanderData) {
				needRefresh = true;
				loadPlaylist(infoPending ? 0 : 86400000); // one day
			} else {				
				// Built synchronously from the files, titles, descriptions and types arrays, with
				// automatic advance, repeat off and the current shuffle mode, then bound to the
				// list at once.
				playlist = new Playlist.PlaylistExpander(this)
					.setPath("Radio31962/radio_playlist_146691_130378_31962")
	            	.addTracks(this,R.array.Radio31962_track_files, R.array.Radio31962_track_titles, R.array.Radio31962_track_descriptions, R.array.Radio31962_track_types)
	            	.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
	            	.setShuffleMode(getRepeatOrShuffleMode())
	            	.setRepeatMode(Playlist.RepeatMode.OFF)
	                .setOwner(getClass().getName())
	                .build();				
				// Bind the playlist's data to the list view
				bindList(listView);			
			}
		} 
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		ActivityHelper.onCreate(this, contentLayout);
		
		WindowHelper.setup(this);
		
		// Kept for later use; nothing in onCreate depends on the rotation value.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	rotation = display.getRotation();
        }
	}
	
    /**
     * Binds the services and registers the receivers, each only if it is not already bound or
     * held, then refreshes the now-playing display.
     */
    @Override
    protected void onStart() {
    	
    	super.onStart();
        
        ActivityHelper.onStart(this);
        
        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);
        
        // Re-read on every start, so a preference change made on another screen applies when the
        // user comes back.
        playbackSource = PodcastPreferences.getPlayMode(this);
        
		// The bind intent carries the START action and player type 3 as an extra.
		// audioBindRequested blocks a second bind while this one is still pending.
		if (!audioBound && !audioBindRequested) {
			// Bind to the audio service
	        audioBindRequested = true;
	        Intent intent = new Intent("com.mivorio.dev130378.app146691.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service binds on every start in which it is not bound; its connect callback
		// starts a fresh CacheSyncTask each time.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The receiver is registered only when it is not already held, and onStop unregisters it
		// and sets it to null, so repeated start and stop cycles never register it twice.
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev130378.app146691.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
            	registerReceiver(audioReceiver, filter);
            }
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
            	registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
		}
		if (playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev130378.app146691.Radio31962.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev130378.app146691.Radio31962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev130378.app146691.Radio31962.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev130378.app146691.Radio31962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev130378.app146691.Radio31962.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
            	registerReceiver(playlistReceiver, playlistFilter);
            }
		}
		
        updateNowPlaying();
    }
	
    /**
     * For expandable lists, a restart reacts to the manager's recorded status: EXPANDED calls
     * expandPlaylist again, and SAVED reloads the copy with the one-day limit.
     */
    @Override
    protected void onRestart() {
    	
    	super.onRestart();
    	
    	if (playlistExpandable) {
    		ActivityHelper.onRestart();
    		PlaylistStatus status = Radio31962_PlaylistManager.getStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		} else if (status == PlaylistStatus.SAVED) {
        		loadPlaylist(86400000); // one day
    		}	
    	}    	
    }
    
    /**
     * Applies any pending list scroll state once, then drops it so a later resume does not jump
     * back.
     */
    @Override
    protected void onResume() {
    	
    	super.onResume();

    	if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
    	
    	ActivityHelper.onResume(this);
    }
    
    /**
     * ActivityHelper sees the back press before the superclass finishes the activity.
     */
    @Override
    public void onBackPressed() {
		ActivityHelper.onBackPressed(this);
    	super.onBackPressed();
    }
    
    /**
     * ActivityHelper is told first, then the list position is saved on every pause so bindList can
     * restore it after a reload or recreation.
     */
    @Override
    protected void onPause() {
    	
    	ActivityHelper.onPause(this);
    	super.onPause();

    	// Save the position of the list so we can return to it later
    	savePlaylistPosition();
		
		// Cleared here, since onRetainNonConfigurationInstance sets it again only when a
		// configuration change is handed over.
		retainingConfig = false;
    }    
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Runs in order: save the expandable playlist unless the manager is busy, cancel the cache
     * pass, unbind both services, unregister the receivers, then drop the cached views so they are
     * looked up again on the next start.
     */
    @Override
    protected void onStop() {
    	
    	super.onStop();
    	
     	if (playlistExpandable) {
     		// Skipped while the manager is saving or expanding, so a second save request does not
     		// overlap its work.
     		if (!Radio31962_PlaylistManager.isSavingOrExpanding(this)) {
	         	// Save the playlist
	     		savePlaylist();
     		}
     	}
     	 	
 	 	// make sure no async operations are in progress
 	 	if (cacheTask != null) {
 	 		// Cancelling with true also interrupts doInBackground, which checks isCancelled on
 	 		// each item.
 	 		cacheTask.cancel(true);
 	 		cacheTask = null;
 	 	}
     	
     	// Unbinds only after a completed bind. A bind that is still pending leaves
     	// audioBindRequested set, which stops the next onStart from binding again.
     	if (audioBound) {
     		unbindService(audioConnection);
     		audioBound = false;
     		audioBindRequested = false;
     	}
     	if (cacheBound) {
     		unbindService(cacheConnection);
     		cacheBound = false;
     	}
        if (audioReceiver != null) {
        	unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }    
        if (ringtoneReceiver != null) {
        	unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }    
        if (playlistReceiver != null) {
        	unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }   
		
        // The title view and seek bar are looked up again when next needed, and any refresh
        // spinner is removed.
        titleView = null;
    	seekBar = null;
		hideRefreshProgress();
		
		ActivityHelper.onStop(this);
    }
    
    /**
     * Stops the blinker and any info fetch, drops the service reference and releases the art
     * view's drawables.
     */
    @Override
    protected void onDestroy() {
    	
		ActivityHelper.onDestroy(this);
    	super.onDestroy();
    	if (blinker != null) {
    		blinker.stop();
    	}
		
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	pendingItem = null;
    	audioService = null;
		
    	// Both drawables are cleared so that this view no longer holds on to the images.
    	if (artView != null) {
    		artView.setImageDrawable(null);
    		artView.setBackgroundDrawable(null);
    		artView = null;
    	}
    }
    
    /**
     * Only records that a configuration change is in progress; no extra object is retained beyond
     * what the superclass returns.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
		
		retainingConfig = true;    	
		return super.onRetainNonConfigurationInstance();
    }
                    
    /**
     * Writes each key that onCreate reads back. The list state is also kept in listState, so
     * onResume of this same instance can restore it.
     */
    @Override
    public void onSaveInstanceState( Bundle outState ) {
     
		super.onSaveInstanceState(outState);
		
		listState = getListView().onSaveInstanceState();
		
		outState.putParcelable("listState", listState);
		// Only a non-null pending item is stored; onCreate reads a missing key as null.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog only while it is shown; otherwise the
		// key is absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();		
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		// Record that there is a progress spinner pending so we can start it immediately upon reconnect
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		// Record that there is a refresh item that needs to be recreated
		outState.putBoolean("NeedRefreshAction", needRefresh);
		// Record whether the playlist is expandable so we don't have to wait for the loader
		// to send that information
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		// Remember the now playing string so we don't have to wait for a service to reconnect.
		outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        
    	super.onRestoreInstanceState(savedInstanceState);

    	listState = savedInstanceState.getParcelable("listState");		
    }
    
    /**
     * Builds a playlist with the same path and modes as onCreate but no tracks, and hands it over
     * through the manager's static current-playlist slot. It then sends EXPAND with the resource
     * array ids, asking for a save afterwards; the result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
    	// Expand the playlist in the background
		final Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio31962.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio31962_PlaylistManager.class);
		
		Playlist playlist = new Playlist.PlaylistExpander(this)
			.setPath("Radio31962/radio_playlist_146691_130378_31962")
			.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)	                	
	        .setShuffleMode(getRepeatOrShuffleMode())
			.setRepeatMode(Playlist.RepeatMode.OFF)
	        .setOwner(getClass().getName())
	        .build();
		
		// If build returned null, the user is told that expansion failed and the current list is
		// simply rebound.
		if (playlist != null) {
			Radio31962_PlaylistManager.setCurrentPlaylist(playlist);			
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", R.array.Radio31962_track_files);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio31962_track_titles);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio31962_track_descriptions);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio31962_track_types);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio31962_playlist.json");
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			startService(intent);
			
			// Show progress spinner
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			final ListView listView = getListView();
			bindList(listView);
		}
    }

    /**
     * Creates the adapter on first use, or points the existing adapter at the current playlist. It
     * then restores the saved scroll position and, when needsRestore is set, may start track 0.
     */
    private void bindList(ListView listView) {
    	
    	if (listView != null) {
    		
			if (getListAdapter() == null) {
				// Set this list view up with our array adapter so that it is initially populated
		        final PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio31962);
		        setListAdapter(adapter);
	        } else {
	        	final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
	        	if (adapter != null) {
	        		adapter.setPlaylist(playlist);
	        	}
	        }
			// getPreferences is private to this activity class. listIndex and listTop come from
			// savePlaylistPosition and default to the top of the list.
			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// Example: a service that is paused on another playlist gives currentList false, so
			// track 0 of this list starts; a service paused on this same list is left alone, and a
			// stopped service always starts track 0.
			if (needsRestore && playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean currentList = playlist.isSamePlaylist(audioPlaylist);			
				if (audioService.isStopped() || (audioService.isPaused() && !currentList)) {
					playTrack(0);
				}
				needsRestore = false;
			}
    	}
    }
    
    // Hands a newly loaded playlist to the audio service, keeping the current track where possible
    private void syncWithService(Playlist newPlaylist) {
    	
    	// When the service's list is a different object from this screen's, yet isSamePlaylist
    	// matches the new list, the current track is carried over to the new list before the
    	// service receives it.
    	if (audioService != null && newPlaylist != null) {
    		Playlist audioPlaylist = audioService.getPlaylist();
    		if (audioPlaylist != null) {
    			if (!audioPlaylist.isEqualTo((Object) playlist)) {
    				if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
    					// A service that is playing an unrelated playlist is left untouched.
    					return;
    				}
    				int index = audioPlaylist.getCurrentIndex();
    				// Example: if the service list's index 4 no longer holds the service's current
    				// item, that item is searched in newPlaylist by item and then by URI; found at
    				// 6, the new list's index becomes 6. An index of -1 is set only if
    				// isValidIndex accepts it.
    				if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
    					AudioItem playingItem = audioService.getCurrentItem();
    					if (playingItem != null) {
    						index = newPlaylist.indexOf(playingItem);
    						if (index == -1) {
    							index = newPlaylist.indexOfUri(playingItem.getUri());
    						}
    					} else {
    						index = -1;
    					}
    				}
    				if (newPlaylist.isValidIndex(index)) {
    					newPlaylist.setCurrentIndex(index);
    				}
    			}
    			// The new list is given the service's playback state, so it reports the same
    			// playing or paused state.
    			newPlaylist.setPlaybackState(audioService.getState());
    		}
    		// Also reached when the service had no playlist, so the service ends up holding
    		// newPlaylist unless the early return fired.
    		audioService.setPlaylist(newPlaylist);
    		audioService.updatePlaylist();
    	}
    }
    
    /**
     * Marks which as current in the screen's playlist, hands the whole list to the service, and
     * starts playback with a play-action intent carrying TRACK_INDEX. The item is read through the
     * adapter, so which must be a position the adapter covers.
     */
    private void playTrack(int which) {
		
    	if (playlist != null) {
    		playlist.setCurrentIndex(which);
    	}
    	
    	// Track will be played if possible
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(which);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
	        audioService.updatePlaylist();
	        audioService.setAutoPlay(false);
        
			final Intent intent = new Intent(audioService.getPlayAction(), null, Radio31962.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", which);					
			startService(intent);
	        
	        // Clearing titleView makes updateNowPlaying look the view up again and write the new
	        // now-playing text.
	        titleView = null;
	        			
			// Not bound yet: the same play intent is used to bind, and updateNowPlaying then runs
			// from the connection callback.
			if (!audioBound) {
				// Completes now playing display
		        audioBindRequested = true;
		        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
    }
    
    /**
     * Rows map to playlist indexes through listOffset; a negative result is ignored.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
     	
    	int index = listOffset + position;
    	if (index >= 0) {
    		playTrack(index);
    	}
    	super.onListItemClick(listView, view, position, id);
    }
    
    /**
     * Applies the mode to both the service and the screen's playlist, stores its enum name under
     * REPEAT_MODE in the shared AudioActivity preferences, and shows showText only when it is
     * non-empty. Menu callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showText) {
    	
    	if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}
    	if (playlist != null) {
    		playlist.setRepeatMode(repeatMode);
    	}
    	
        // Save the new mode in preferences
        // Get the app preferences
        final SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
	        // Get an editor so that we can write preferences
	        final SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null) {
	        	editor.putString("REPEAT_MODE", repeatMode.name());
	        	editor.commit();
	        }
        }
        
        // Tell the user what we did
        if (showText != null && showText.length() > 0) {
	        showToast(showText);
        }        
    }
    
    /**
     * Sets the mode on the screen's playlist and on the service's playlist separately, because the
     * two can be different objects, then stores it under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showText) {
    	
    	if (playlist != null) {
    		playlist.setShuffleMode(shuffleMode);
    	}
    	final Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    	if (currentPlaylist != null) {
    		currentPlaylist.setShuffleMode(shuffleMode);
    	}
    	
        // Save the new mode in preferences
        // Get the app preferences
        final SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
	        // Get an editor so that we can write preferences
	        final SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null) {
	        	editor.putString("PLAYLIST_MODE", shuffleMode.name());
	        	editor.commit();
	        }
        }
        
        // Tell the user what we did
        if (showText != null && showText.length() > 0) {
	        showToast(showText);
        }
    }    
        
    /**
     * Returns only a shuffle mode: the screen's playlist's mode if there is a playlist, else the
     * service's mode, else SEQUENTIAL. It never reads preferences.
     */
    private Playlist.ShuffleMode getRepeatOrShuffleMode() {
    	
        // Get our shuffle setting so we can set up the playlist
        Playlist.ShuffleMode shuffleMode;
    	
        shuffleMode = null;
        
        if (shuffleMode == null) {
        	if (playlist != null) {
        		shuffleMode = playlist.getShuffleMode();
        	} else {
	            // See if we are currently shuffling
	        	if (audioService != null) {
	        		shuffleMode = audioService.getShuffleMode();
	        	} else {
	        		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	        	}
        	}
        }
        
        return shuffleMode;
    }
    
	/**
	 * Records the first visible row and its top offset in pixels, which bindList passes back to
	 * setSelectionFromTop. Example: row 12 scrolled up by 30 px saves listIndex 12 and listTop
	 * -30. The player state and current track are stored too when a playlist exists.
	 */
	private void savePlaylistPosition() {	
		
    	final int listIndex = getListView().getFirstVisiblePosition();
 	    View childView = getListView().getChildAt(0);
 	    final int listTop = (childView == null) ? 0 : childView.getTop();

 	    SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
 	    if (preferences != null) {
 	        SharedPreferences.Editor editor = preferences.edit();
 	        if (editor != null) {
		 	    editor.putInt("listIndex", listIndex);
		 	    editor.putInt("listTop", listTop);
		 	    if (playlist != null) {
		 	        editor.putString("playerState", playlist.getPlayerState().name());
		 	        editor.putInt("currentTrack", playlist.getCurrentIndex());
		 	    }
		 	    editor.commit(); 	    	
 	        }
 	    }	    
 	}
    
    /**
     * Inflates the radio menu and then keeps or removes share. It next appends the default menu,
     * keeping refresh only when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {	 
 
    	MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.radio_list_options_menu, menu);

	    // With share history on, the share item's provider gets the history file and a share
	    // intent built from the current track.
	    if (shareHistoryEnabled) {
	    	final MenuItem shareItem = menu.findItem(R.id.share);
		    if (shareItem != null) {
		        ShareActionProvider shareAction = (ShareActionProvider) shareItem.getActionProvider();
		        if (shareAction != null) {
			        // Set file with share history to the provider and set the share intent.
	                shareAction.setShareHistoryFileName("share_history.xml");
			        shareAction.setShareIntent(buildShareIntent());
		        }
		    }
	    } else {
	    	menu.removeItem(R.id.share);	    	
	    }
	    
	    inflater.inflate(R.menu.default_options_menu, menu);   
    	
	    // refreshItem is captured here so showRefreshProgress can attach the spinner. A request
	    // made before the menu existed is honored at this point through progressPending.
	    if (needRefresh) {
		    refreshItem = menu.findItem(R.id.refresh); 
		    if (progressPending) {
		    	showRefreshProgress();
		    }
	    } else {
		    refreshItem = null;
		    menu.removeItem(R.id.refresh);
	    }
	    
	    return super.onCreateOptionsMenu(menu);
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	
		return super.onPrepareOptionsMenu(menu); 
    }
    
    /**
     * handled starts true. Any case that sets it false falls through to ThemeHelper and then to
     * the superclass, so shuffle choices are applied here and still passed on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	
    	boolean handled = true;
    	
        switch (item.getItemId()) {
     
			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
	        	}
				break;
	        
        	case R.id.refresh:
        		// Save the playlist position, so it doesn't jump back to the top
        		// after it is regenerated.
        		savePlaylistPosition();
        		// Load the playlist and display it
        		expandPlaylist();
        		break;
        	
	        case R.id.share:
	        	startActivity(buildShareIntent());
	        	break;
			
			// Both shuffle choices apply the mode silently and then let ThemeHelper and the
			// superclass see the item too.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
				
			// Without a playlist, repeat choices are not applied and are passed on instead.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
							
			// isPlayingPlaylist guarantees that audioService is non-null before hasTrack is
			// called. With no track or no current index, a toast reports that there is no current
			// track.
			case R.id.goto_current_track:
				if (isPlayingPlaylist() && audioService.hasTrack() && audioService.getPlaylist().getCurrentIndex() != -1) {
					getListView().setSelection(audioService.getPlaylist().getCurrentIndex());
					handled = true;
					break;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
					
		default:
				handled = false;
    	}
    	
    	if (!handled) {
	    	// Check the theme helper
	    	handled = ThemeHelper.handleOptionsItem(this, item);
	    	if (!handled) {
	    		handled = super.onOptionsItemSelected(item);
	    	}
    	}
    	
      	return handled;
    }

	/**
	 * True only when both playlists exist and isSamePlaylist matches them. Handlers use it to
	 * choose between driving the service and changing only the local playlist.
	 */
	private boolean isPlayingPlaylist() {
		
		if (audioService != null && playlist != null) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
		
		return false;
	}
	
	/**
	 * Builds the per-row menu with the row position as each item id and the action encoded in the
	 * group id.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	 	
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The menu item id is the list position, not the playlist index; onContextItemSelected
		// adds listOffset again. Groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
		// info, 11 download and play, 12 download, 13 cancel, 18 reset position, 19 delete.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// An index outside the playlist adds nothing at all, not even a header, so no menu appears
		// for that row.
		int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
				// Cache entries only for tracks that can be downloaded.
				if (audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
					menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, info.position, 0, R.string.audio_context_menu_download);
					menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
					menu.add(18, info.position, 0, R.string.audio_context_menu_reset_position);
					menu.add(19, info.position, 0, R.string.audio_context_menu_delete_download);
				}
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires telephony hardware, as reported by hasPhone.
			if (ringtoneEnabled && hasPhone()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * The item id holds the row position and the group selects the action. Every known group
	 * reports the item handled even when its guard skipped the action, and unknown groups go to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		
		boolean handled = false;	
		final int position = item.getItemId();
		// An id of -1 carries no row, so the superclass handles it.
		if (position != -1) {
			final int index = listOffset + position;

			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					if (notificationEnabled) {
						setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if (alarmEnabled) {
						setRingtone(index, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								// The share text is the item's description line; if that comes
								// back empty, the fallback names the app instead.
								String itemDescription = describeItem(audioItem);
								if (itemDescription.length() == 0) {
									itemDescription = getString(
											R.string.listening_to, ThemeHelper.getAppName(this, themeId));
								}
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
							} else {
								Toast.makeText(this, 
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, 
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// showDialog(3) triggers onPrepareDialog, which starts the info fetch for
				// pendingItem.
				case 6:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.getType().isLiveStream();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// With the cache service bound, the download is requested directly; otherwise a
				// DOWNLOAD intent starts the service with the URI. Group 11 passes true for
				// autoplay and group 12 passes false, in both paths.
				case 11:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable()) {
							// Live streams can't be downloaded
							if (!audioItem.getType().isLiveStream()) {
								if (cacheService != null) {
									// Download through the cache service
									cacheService.download(audioItem.getUri(), false, true);
								} else {
									// Start the service running and pass it the item
									final String theUri = audioItem.getUri();
									final Intent theService = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", 
											null, 
											getApplicationContext(), 
											AudioCacheService.class);
									theService.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", theUri);									
									theService.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", true);
									startService(theService);
								}
							}
						}							
					}		
					break;
				case 12:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable()) {
							// Live streams can't be downloaded
							if (!audioItem.getType().isLiveStream()) {
								if (cacheService != null) {
									// Download through the cache service
									cacheService.download(audioItem.getUri(), false, false);
								} else {
									// Start the service running and pass it the item
									final String theUri = audioItem.getUri();
									final Intent theService = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", 
											null, 
											getApplicationContext(), 
											AudioCacheService.class);
									theService.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", theUri);									
									theService.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", false);
									startService(theService);
								}
							}
						}							
					}		
					break;					
				// Cancelling works only through a bound cache service; there is no intent path for
				// it.
				case 13:
					if (playlist != null) {
						if (cacheService != null) {
							final AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.getUri());
							}
						}
					}		
					break;			
				case 14:
					playTrack(index);
					break;							
				case 15:
					playTrack(index);
					break;					
				// Pause and stop act only when this row is the current item of the playlist that
				// the service is playing.
				case 16:
					if (audioService != null && playlist != null) {
						Playlist audioPlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(index)) {
							audioService.updatePlaylist();
							audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						Playlist audioPlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(index)) {
							audioService.updatePlaylist();
							audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						Playlist audioPlaylist = audioService.getPlaylist();
						// The playing track is released before its saved position is reset to 0.
						// The list is refreshed only when something was reset.
						if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(index)) {
							audioService.updatePlaylist();
							audioService.setAutoPlay(false);
							audioService.reset();
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						}	
						if (changed) {
							final BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
				            if (listAdapter != null) {
				            	listAdapter.notifyDataSetChanged();
				            }
						}
					}
					break;
				// Deletes through the bound cache service, or else starts it with a DELETE intent
				// carrying the URI.
				case 19:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.delete(audioItem.getUri());
							} else {
								// Start the service running and pass it the item
								final String theUri = audioItem.getUri();
								final Intent theService = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DELETE", 
										null, 
										getApplicationContext(), 
										AudioCacheService.class);
								theService.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", theUri);									
								startService(theService);
							}
						}							
					}		
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Reached for every listed group, whether or not its guard let the action run.
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);		
		}
		return handled;
	}
	
	/**
	 * Called from the metadata callback. It clears the task and pending item at once, then posts
	 * the dialog work to the handler so it runs on the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
            handler.post(new Runnable() {

                public void run() {
                	// Get the title and shoutcast info
                	removeDialog(3);
                	// empty() is compared by identity as a marker for no information.
                	if (info != null && info != ShoutcastInfo.empty()) {
                		String crlf = System.getProperty("line.separator");
            			// Example: item title "Morning" with song title "Tune" gives "Morning",
            			// two line separators, then "Tune"; an empty song title leaves just
            			// "Morning".
            			if (info.getSongTitle().length() > 0) {
            				trackTitle = item.getTitle() + crlf + crlf + info.getSongTitle();
            			} else {
            				trackTitle = item.getTitle();
            			}
            			// A status of 0 reads as offline and any other value as online. The
            			// listener, peak, maximum and bitrate lines follow, each separated by the
            			// platform line separator.
            			trackShoutcast = (info.getStatus() != 0 ? 
                    			getString(R.string.metadata_status_online) :
                    			getString(R.string.metadata_status_offline)) + crlf
                    			+ getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + crlf
                    			+ getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + crlf 
                    			+ getString(R.string.metadata_max_listeners, info.getMaxListeners()) + crlf 
                    			+ getString(R.string.metadata_bitrate, info.getBitrate());
                	} else {
                		trackTitle = item.getTitle();
                		trackShoutcast = "";
                	}
        			trackArtist = "";
        			trackAlbum = "";
        			trackDescription = item.getDescription();
        			trackYear = "";
        			trackInfoScrollY = 0;
        			showingTrackInfo = true;
        			showDialog(2);
                	isNewTrack(item.getUri());
                }
            });
        }
	}

	/**
	 * True when the address differs from the last failed one. A null address counts as not new, so
	 * the caller shows empty info without fetching; if lastBadUrl is null, any non-null address
	 * counts as new.
	 */
	private boolean isNewTrack(final String html) {
		
    	return html != null? !html.equals(lastBadUrl) : false;
    }
	
	/**
	 * Id 0 comes from DialogFactory, 2 is the track info dialog, and 3 is the indeterminate
	 * progress shown while info is fetched; any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		
		switch (id) {
			case 0:
				dialog = DialogFactory.create(this);
				break;

			case 2:
				// Track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		    	dialog = new AlertDialog.Builder(this)
			    	.setTitle(R.string.track_info_dialog_title)
			    	.setView(trackInfoView)
			    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {				        	
				        	// Both OK and cancel clear showingTrackInfo, so state saved afterwards
				        	// no longer reports the dialog as open.
				        	showingTrackInfo = false;			        	
				        }
			    	})
			    	.setOnCancelListener(new DialogInterface.OnCancelListener() {
				        public void onCancel(DialogInterface dialog) {
				        	showingTrackInfo = false;
				        }
				    })
			    	.create();
				break;

			case 3: // progress while getting the track info
				ProgressDialog prog = new ProgressDialog(this);
				dialog = prog;
				prog.setMessage(getString(R.string.getting_track_info));
				prog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and forgets the pending item.
				// The dialog is removed so that the next showDialog(3) creates a fresh one.
				prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			
			default: 
				dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	/**
	 * Runs on every showDialog. For id 2 it fills the info view from the track fields; for id 3 it
	 * starts the right info task for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			// Each section (artist, album, year, stream status, description) shows its heading,
			// divider and text only when its string is non-empty, and hides all three otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				// Set the title text
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackTitle != null && trackTitle.length() > 0) {
						titleText.setText(trackTitle);        					
					} else {
						// A missing or empty title shows the track_has_no_title text.
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				// Set the artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);        					
					}
				} else {
					if (artistHeading != null) {		
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				// Set the album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {		
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}		
				
				// Set the year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {		
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}	
				
				// Set the shoutcast info
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);        					
					}
				} else {
					if (shoutcastHeading != null) {		
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				// Set the description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, once the description's
						// height is known and the saved offset can be reached.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
							    public void run() {
							    	scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {		
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams use ShoutcastTask unless this address failed before. Assets are read
			// through a file descriptor under the playlist's folder, and all other items go to
			// RemoteInfoTask.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					// This is a streaming item, so use the streaming task
					if (isNewTrack(item.getUri())) {
		        		// We don't have this track's info, so go get it
						pendingItem = item;
						ShoutcastTask.MetadataCallback infoCallback = new ShoutcastTask.MetadataCallback() {
							public void onMetadata(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}
							// Status codes -1 and -3 record the address as failed; all other codes
							// are ignored here.
							public void onError(String url, int statusCode) {
								switch(statusCode) {
									case -3:
									case -1:
										// Remember the failing address
										lastBadUrl = url;
										break;
									default:
										break;
								}			
							}
						};
						ShoutcastTask shoutcastTask = new ShoutcastTask(infoCallback);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.getUri() }); 
		        	} else {
		        		// This track's info failed before, so don't get it again
		        		showTrackInfo(item, ShoutcastInfo.empty());
		        	}
				} else {
					// This is not a streaming item, so use the asset or remote task
					pendingItem = item;
					// On a result, fills the fields from trackInfo, or with empty artist, album
					// and year when it is null, then replaces the progress dialog with the info
					// dialog.
					TrackInfoCallback infoCallback = new TrackInfoCallback() {
						public void onTrackInfo(TrackInfo trackInfo) {
		                	// Get the title, artist, album, year
		                	removeDialog(3);

		        			pendingItem = null;
	                		trackTitle = item.getTitle();
		                	if (trackInfo != null) {
		                		trackArtist = trackInfo.getArtist();
		                		trackAlbum = trackInfo.getAlbum();		                		
		                		trackYear = trackInfo.getYear();
		                	} else {
		                		trackArtist = "";
		                		trackAlbum = "";		                		
		                		trackYear = "";
		                	}
		                	trackShoutcast = "";
		                	trackDescription = item.getDescription();
		        			trackInfoScrollY = 0;
		        			showingTrackInfo = true;
		        			trackInfoTask = null;
		        			showDialog(2);
		                }
					};
					if (item.isAsset()) {
			    		// Asset file, so read it through a file descriptor
        				AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
		        		trackInfoTask = assetInfoTask;
			        	try {
			        		String assetPath = item.getUri();
			        		// Example: folder "tracks" with URI "a.mp3" gives "tracks/a.mp3"; a
			        		// null or empty folder keeps the URI unchanged.
			        		String assetDir = playlist != null ? playlist.getFolder() : null;
				    		if (assetDir != null && !"".equals(assetDir)) {
				    			assetPath = assetDir + "/" + assetPath;
				    		}
			        		AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
			        		assetInfoTask.execute(new AssetFileDescriptor[] { assetFd });
			        	} catch (IOException e) {
			        		// If the asset can't be opened, the dialog still appears and shows
			        		// only the title and description.
			        		e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
				            if (handler != null) {
				                handler.post(new Runnable() {
				                    public void run() {
				                    	// Show the title and description only
				                    	removeDialog(3);

				            			pendingItem = null;
				            			trackInfoTask = null;
				                		trackTitle = item.getTitle();
				                		trackArtist = "";
				                		trackAlbum = "";				                			                	
				                		trackYear = "";	    
				                		trackShoutcast = "";
			                			trackDescription = item.getDescription();
			                			trackInfoScrollY = 0;
			                			showingTrackInfo = true;
			                			showDialog(2);
				                    }
				                });
				            }												        		
			        	}						        	
			    	} else {
			    		RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoCallback);
			    		trackInfoTask = remoteInfoTask;
			    		remoteInfoTask.execute(new String[] { item.getUri() });
			    	}
				}
			} else {
				// With no pending item, the progress dialog is removed and a toast explains,
				// posted so that both run on the main thread.
				if (handler != null) {
					handler.post(new Runnable() {
				    	public void run() {
							removeDialog(3);
							Toast.makeText(Radio31962.this, 
								R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}				
				    });
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Only a manager that reports PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager
	 * is treated as having one.
	 */
	private boolean hasPhone() {
		
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}
	
	// Whether the cached copy of the given item exists on storage
	private boolean isCacheFilePresent(String uri) {
		
		// Requires a bound cache service and a non-empty URI before asking the service for the
		// local path and checking that the file exists.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}
	
	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for TYPE_RINGTONE, that the device has a phone. Each failure
	 * shows a toast; success hands the item, folder and type to SetRingtoneService.
	 */
	private void setRingtone(int position, int type) {
		
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    //we can read and write the media
			if (playlist != null) {				
				
				AudioItem item =  playlist.isValidIndex(position) ? 
						playlist.getItem(position) : null;
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(Radio31962.this, 
							getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), 
							Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Radio31962.this, getString(R.string.unable_to_set_ringtone_on_wifi), 
							Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Radio31962.this, 
						getString(R.string.error_could_not_get_selected_item),
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio31962.this, 
					getString(R.string.error_no_playlist),
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio31962.this, 
				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), 
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// The ringtone was set successfully
			} else if ("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR".equals(action)) {
				// The ringtone was not set
			}		
		}
		
	}
	
	/**
	 * Maps the three RingtoneManager types to their display strings; any other value throws
	 * IllegalArgumentException, and setRingtone is only ever called with those three.
	 */
	private String ringtoneTypeName(int type) {
	
		String ringtoneName;
		
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ringtoneName;
	}
	
	// Builds the share intent
    private Intent buildShareIntent() {
    	// Prefers the service's now-playing text followed by the current item's URL. Without a
    	// service track it describes the playlist's current item, and if both give nothing it
    	// names the app.
    	String nowPlaying = "";
    	if (audioService != null && audioService.hasTrack()) {
			String title = audioService.getNowPlayingText();
			// The no_track placeholder is never shared as a title. Example: now-playing "Song A"
			// with a URL item gives the listening_to text for "Song A", a space, then the URI.
			if (title != null && title.length() > 0 
					&& !title.equals(getString(R.string.no_track))) {
				nowPlaying = getString(R.string.listening_to, title);						
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasUrl()) {
				if (nowPlaying.length() > 0) nowPlaying += " ";
				nowPlaying += item.getUri();
			}
    	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem item =  playlist.getCurrentItem();
			nowPlaying = describeItem(item);
    	}		
		if (nowPlaying.length() == 0) {
			nowPlaying = getString(R.string.listening_to, 
					ThemeHelper.getAppName(this, themeId));
		}			
    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
    	shareIntent.setType("text/plain");
    	shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
    	return shareIntent;
    }

    /**
     * Builds "Title (Artist, Album, Year)" leaving out missing parts, appends the URI when the
     * item has a URL, and uses the URI when there is no title. The result is always wrapped in the
     * listening_to string, even when the title part is empty.
     */
    private String describeItem(AudioItem item) {
			
		String fullTitle = "";
		
		if (item != null) {
			final String title = item.getTitle();
			if (title != null && title.length() > 0) {
				// There is a title, so set it as Title (Artist, Album, Year)
				fullTitle = title;
				
				// Artist
				final String artist = item.getArtist();
				final boolean hasArtist = artist != null && artist.length() > 0;
				// Album
				final String album = item.getAlbum();
				final boolean hasAlbum = album != null && album.length() > 0;
				// Year
				final String year = item.getYear();
				final boolean hasYear = year != null && year.length() > 0;
				// Example: title T, no artist, album A and year Y give "T (A, Y)"; with none of
				// the three, no brackets are added.
				if (hasArtist || hasAlbum || hasYear) {
					fullTitle += " (";
					if (hasArtist) {
						fullTitle += artist;
						if (hasAlbum) {
							fullTitle += ", " + album;
						}
						if (hasYear) {
							fullTitle += ", " + year;
						}
					} else if (hasAlbum) {
						fullTitle += album;
						if (hasYear) {
							fullTitle += ", " + year;
						}
					} else if (hasYear) {
						fullTitle += year;
					}
					fullTitle += ")";
				}
				if (item.hasUrl()) {
					if (fullTitle.length() > 0) fullTitle += " ";
					fullTitle += item.getUri();
				}
			} else {
				// If there is no title, then set it to the filename
				final String filename = item.getUri();
				if (filename != null && filename.length() > 0) {
					fullTitle = item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, fullTitle);
    }
    
    /**
     * Play hands the screen's playlist to the service and starts its current index, or 0 without a
     * playlist. Prev and next drive the service when it plays this list, and otherwise only move
     * the local current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
	
    	if (view != null) {
    		int id = view.getId();
    		if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
			        audioService.updatePlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());     
					// Used as given, so a current index of -1 is sent unchanged.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
					startService(intent);
	    		}				
    		} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
    		} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
    		} else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
	                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	                startService(intent);
                } else {
	    			if (playlist != null) {
	    				playlist.previous();
	    				final BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
	    	            if (listAdapter != null) {
	    	            	listAdapter.notifyDataSetChanged();
	    	            }
	    			} else {
	    				Toast.makeText(this, 
	    						R.string.error_no_playlist,
	    						Toast.LENGTH_LONG).show();
	    			}
               	}
    			        	
    		} else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                	Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                	startService(intent);
                } else {
	    			if (playlist != null) {
	    				playlist.next(Playlist.AdvanceMode.MANUAL);
	    				final BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
	    	            if (listAdapter != null) {
	    	            	listAdapter.notifyDataSetChanged();
	    	            }
	    			} else {
	    				Toast.makeText(this, 
	    						R.string.error_no_playlist,
	    						Toast.LENGTH_LONG).show();
	    			}
                }
                       	
    		} else if (id == R.id.indicator_shuffle_box) {
                // SEQUENTIAL switches shuffle on; any other mode switches it off.
                Playlist.ShuffleMode mode = getRepeatOrShuffleMode();    			
                
    			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
    				// Turn shuffle on
    				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));     				
    			} else {
    				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));    				
    			}     			        		
    		} else if (id == R.id.indicator_repeat_box) {
    			
    			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
    			// step. No playlist counts as OFF, so the first tap then selects ONE_TRACK.
    			Playlist.RepeatMode mode = (playlist != null ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF);
    			
    			// Display and save the next mode
    			switch (mode) {
    				case OFF:
    					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
    							getString(R.string.repeating_current_song));    			
    					break;
    				case ONE_TRACK:
    					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
    							getString(R.string.repeating_all_songs));
    					break;
    				case ALL_TRACKS:
    					setRepeatMode(Playlist.RepeatMode.OFF, 
    							getString(R.string.repeat_is_off));
    					break;
    				default:
    					break;
    			}
    		}
    	}    	
    }
    
    /**
     * Attaches the spinner when the refresh item exists; otherwise it records progressPending so
     * onCreateOptionsMenu can attach it later.
     */
    private void showRefreshProgress() {
    	
    	if (refreshItem != null) {
    		refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);    		
    		progressPending = false;
    	} else {
    		progressPending = true;
    	}
    }
    
    /**
     * Always clears progressPending, so a spinner requested before the menu existed is not shown
     * afterwards.
     */
    private void  hideRefreshProgress() {
    	
    	if (refreshItem != null) {
    		refreshItem.setActionView(null);
    	}
    	progressPending = false;
    }
    
    /**
     * Does nothing unless the service plays this screen's playlist. Then it sets the title only
     * when no title view is held, shows the position (0:00 for -1), restarts the once-a-second
     * updater while playing, and sets the buttons.
     */
    private void updateNowPlaying() {

    	if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeView != null) {
	    				// Removing first keeps at most one pending updater on the time view.
	    				timeView.removeCallbacks(progressUpdater);
	    				timeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
    		}
			updatePlayButtons(audioService.isPlaying());	            		
    	}    	
    }
    
    /**
     * Asks the manager to read the saved JSON copy if it is no older than maxAgeMillis;
     * PlaylistManagerReceiver handles the LOADED or NOT_LOADED answer.
     */
    private void loadPlaylist(long maxAgeMillis) {
    	
    	final Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio31962.PlaylistManager.action.LOAD", null, this, Radio31962_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio31962_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
    }
    
    /**
     * The playlist travels through the manager's static current-playlist slot rather than the
     * intent, so it is set before startService.
     */
    private void savePlaylist() {
    	
		final Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio31962.PlaylistManager.action.SAVE", null, this, Radio31962_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio31962_playlist.json");
		Radio31962_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }
    
    /**
     * Pause is shown and play hidden only when audio is playing and the service holds this
     * screen's playlist; otherwise the reverse. Example: audio playing from another list keeps
     * play visible.
     */
    private void updatePlayButtons(boolean isAudioPlaying) {
    	
    	final boolean haveControl = isAudioPlaying && isPlayingPlaylist();
    	
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		if (haveControl) {
    			playButton.setVisibility(View.GONE);
    		} else {
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		if (haveControl) {
    			pauseButton.setVisibility(View.VISIBLE);
    		} else {
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
    }
    
    /**
     * Empty or null text shows nothing; the single toast is created on first use with empty text.
     */
    private void showToast(String text) {
		
    	if (text != null && text.length() > 0) {
        	if (toast == null) {
        		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	}
        	if (toast != null) {
        		toast.setText(text);
        		toast.show();
        	}
    	}
    }
    
    /**
     * Looks up the time view on first use and skips silently if the layout has none.
     */
    private void setTimeText(String text) {
    	
    	if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
    	}
    	if (timeView != null) {
    		timeView.setText(text);
    	}
    }
    
    /**
     * statusText is updated even when no title view exists, so the text can still be saved and
     * shown later.
     */
    private void setTitleText(String titleText) {
    	
    	statusText = titleText;
    	
    	if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (titleView != null) {
    		titleView.setText(titleText);
    	}		  
    }
    
    /**
     * Ignores every broadcast unless the service is playing this screen's playlist; otherwise each
     * action updates the matching part of the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            if (isPlayingPlaylist()) {
	            if ("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED".equals(action)) {
		            final String stateName = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.STATE");
		            intent.getIntExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 0);

	        		// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
	        		final AudioService.PlaybackState theState = AudioService.PlaybackState.valueOf(stateName);					
	        		switch(theState) {
	            		case Stopped:

	    					if (seekBar == null) {
			    				seekBar = (SeekBar) findViewById(R.id.seekbar);
	    					}
	    					if (seekBar != null) {
	    						seekBar.setProgress(0);
	    					}
	    					setTimeText("0:00");
	                		updatePlayButtons(false);
	                		if (blinker != null && timeView != null) {
	                			blinker.stop();
	                			timeView.setVisibility(View.VISIBLE);
	                		}
	                		// On stop the title is cleared unless it already shows the no_track
	                		// text.
	                		if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                			setTitleText("");
	                		}
	                		
	            			break;
	    				case Preparing:

	    					if (audioService != null) {
	    						setTitleText(audioService.getNowPlayingText());
	    					}
	    					updatePlayButtons(true);
	                		if (blinker != null && timeView != null) {
	                			blinker.stop();
	                			timeView.setVisibility(View.VISIBLE);
	                		}
	    					if (seekBar != null) {
		                		seekBar.setProgress(0);
	    					}
	    					setTimeText("0:00");
	    					
	    					break;
	    					
	    				case Playing:
	    					
	    					updateNowPlaying();
	    					updatePlayButtons(true);
	                		if (blinker != null && timeView != null) {
	                			blinker.stop();
	                			timeView.setVisibility(View.VISIBLE);
	                		}

	    					break;
	    					
	    				// Pausing shows the play button and starts the blinking time; Playing and
	    				// Stopped stop it again.
	    				case Paused:
	    					
	    	            	updatePlayButtons(false);
	                		if (blinker != null) blinker.start();
	    					
	    					break;
	    					
	    				default:
	    					break;
	    			}		
	        		
	        		// Update so the title of the current playing track is correctly highlighted
	        		final BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
		            if (listAdapter != null) {
		            	listAdapter.notifyDataSetChanged();
		            }
	            } else if ("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED".equals(action)) {  
	            	// The position extra defaults to 0; it moves the bar when one is held and
	            	// always updates the time text.
	            	if (seekBar != null) {
	            		final int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
	        			seekBar.setProgress(seekPosition);
	        			setTimeText(TimeFormatter.format(seekPosition));        			        			
	            	} else {
            			setTimeText(TimeFormatter.format(intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0)));        			        			
	            	}
	            } else if ("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            	// An empty text becomes no_track. While the service is stopped, a real text is
	            	// replaced by an empty title unless the title already shows no_track.
	            	String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT");
	            	if (nowPlayingText == null || nowPlayingText.length() == 0) {
	            		nowPlayingText = getString(R.string.no_track);
	            	} else if (audioService != null 
	            				&& audioService.getState() == AudioService.PlaybackState.Stopped) {
	            		if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	            			// hide the radio title
	            			nowPlayingText = "";
	            		}
	            	}
            		setTitleText(nowPlayingText);
				} else if ("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do when the track changes
				} else if ("com.mivorio.dev130378.app146691.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE");
	                if (message != null) {
	                	setTitleText(message);
	                }
	            }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio31962 activity;
        
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Reacts to the manager: LOADED and EXPANDED adopt the manager's current playlist, NOT_LOADED
     * falls back to expanding, and an ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(Context context, Intent intent) {
            
    		final String action = intent.getAction();
            
            if ("com.mivorio.dev130378.app146691.Radio31962.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	
            	// Computed before the playlist is replaced, so it compares against the old list:
            	// the service gets the new list when it had none or was playing the old one.
            	final boolean playerNeedsSync = audioService != null && 
    				(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            	
            	// The playlist was loaded
            	final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            	// Repeat is reset to OFF on every load. Shuffle keeps the old list's or the
            	// service's mode, because it is read before playlist is reassigned.
            	final Playlist.ShuffleMode shuffleMode = getRepeatOrShuffleMode();
            	final Playlist newPlaylist = Radio31962_PlaylistManager.getCurrentPlaylist();
            	if (newPlaylist != null) {
            		playlist = newPlaylist;
        			playlist.setRepeatMode(repeatMode);
        			playlist.setShuffleMode(shuffleMode);
        			syncWithService(playlist);
	
        			bindList(getListView());
        			// A loaded list is saved again at once; the expanded branch does not do this,
        			// since its expand request already asked for a save.
        			savePlaylist();
            		if (playerNeedsSync) {
            			audioService.setPlaylist(playlist);
            			audioService.updatePlaylist();
		        	}
	        		// Restore the play buttons
					updateNowPlaying();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
            	}
        	} else if ("com.mivorio.dev130378.app146691.Radio31962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// No usable saved copy, so the list is rebuilt by expansion, which also shows the
    			// spinner.
    			expandPlaylist();
    		} else if ("com.mivorio.dev130378.app146691.Radio31962.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			// The playlist was expanded
            	final boolean playerNeedsSync = audioService != null && 
        				(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
	        	final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            	final Playlist.ShuffleMode shuffleMode = getRepeatOrShuffleMode();
            	final Playlist newPlaylist = Radio31962_PlaylistManager.getCurrentPlaylist();
            	if (newPlaylist != null) {
            		playlist = newPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					syncWithService(playlist);

	    			bindList(getListView());
            		if (playerNeedsSync) {
            			audioService.setPlaylist(playlist);
            			audioService.updatePlaylist();
		        	}
            	}
        		// The spinner is hidden even when the manager returned no playlist.
        		hideRefreshProgress();
    		} else if ("com.mivorio.dev130378.app146691.Radio31962.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    			// Nothing to do once the playlist is saved
            } else if ("com.mivorio.dev130378.app146691.Radio31962.PlaylistManager.broadcast.ERROR".equals(action)) {
    			final String status = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS");
    			if (status != null) {
    				// valueOf throws if the STATUS extra is not a PlaylistStatus name; only
    				// ERROR_EXPANDING triggers any action.
    				final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status); 			
    				switch (playlistStatus) {
    					case ERROR_EXPANDING:
    						hideRefreshProgress();
    						break;
    					default:
    						break;
    				}
    			}
            }
        }
    }
    
    /**
     * Raw AsyncTask whose doInBackground walks the playlist off the main thread and returns a
     * Boolean telling onPostExecute whether to redraw. It reaches the activity's playlist,
     * services and helpers only through the activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        
    	Radio31962 activity;
    	
    	// Called after a successful refresh in the UI thread
    	@Override
    	protected final void onPostExecute(Object result) {
    		
    		// The result is the Boolean from doInBackground, and a cancelled task never redraws.
    		Boolean changed = (Boolean) result;
    		if (!isCancelled() && changed) {
				final BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
	            if (listAdapter != null) {
	            	listAdapter.notifyDataSetChanged();
	            }		    		
    		}
    	}
    	
    	// Called if the task was cancelled
    	@Override
    	protected final void onCancelled() {
    	}
		
		// Synchronize the cache states with the playlist
		@Override
		protected final Object doInBackground(Object[] arguments) {
		
			boolean changed = false;
			
			if (activity.playlist != null && activity.cacheService != null) {
				
				// Get the preferences
				final boolean onlyKeepDownloadedItems = CachePrefs.isCacheEnabled();
				final boolean autoDownloadStreamingMarked = CachePrefs.isAutoDownloadEnabled();
					
				if (activity.audioService != null) {
        			final boolean playlistsMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()); 
            		// Update the cache state of each item from the audio service's state.
            		// First we get the current track.
        			final AudioItem oldAudioItem = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty(); 
	        		final int itemCount = activity.playlist.size();
	        		for (int position = 0; position < itemCount; position++) {

	        			// Checked on each item, so cancel(true) from onStop ends the pass between
	        			// items.
	        			if (isCancelled()) break;

						final AudioItem item = activity.playlist.getItem(position);
						if (item != null) {
							
							final String fileName = item.getUri();
							// True for the row whose item isSameAs the service's current item,
							// whatever the name suggests.
							final boolean playingTrackChanged = item.isSameAs(oldAudioItem);
							
							if (activity.cacheService.contains(fileName)) {
								// Clear the cached flag unless the cached file is still there
								final CacheItem cacheItem = activity.cacheService.getItem(fileName);
								// The cached flag is cleared unless caching is enabled and the
								// file still exists. Example: flag set with caching off gives
								// needWrite true, so the flag is cleared even though the file is
								// present.
								boolean needWrite = cacheItem.isCached();
								if (needWrite && (onlyKeepDownloadedItems 
										&& activity.isCacheFilePresent(fileName))) {
									needWrite = false;
								}
								if (needWrite) {
									activity.cacheService.setCached(fileName, false);
									changed = true;
								}
								final CacheItem.CacheState cacheState = cacheItem.getState();
								// Queued items start downloading when auto download is on. PLAYING
								// or STREAMING entries that are not the service's current track
								// are reset to STOPPED.
								if (autoDownloadStreamingMarked && cacheState == CacheItem.CacheState.QUEUED) {								
									// Start downloading queued items that aren't live streams
									if (item.isDownloadable() && !item.getType().isLiveStream()) {	
										// Download through the cache service
										activity.cacheService.download(item.getUri(), false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& !(playlistsMatch && playingTrackChanged)) {
									activity.cacheService.setState(fileName, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
	        				// The service's current track then gets STREAMING or PLAYING while
	        				// playing, and PAUSED while paused; a stopped current track keeps
	        				// whatever its cache entry says.
	        				if (playlistsMatch && playingTrackChanged) {
	        					if (activity.audioService.isPlaying()) {
	        						// This is the track being played, so mark it playing or streaming
			        				if (activity.audioService.isStreaming()) {
			        					activity.cacheService.setState(fileName, CacheItem.CacheState.STREAMING);	        							        								        							        				
			        				} else {
			        					activity.cacheService.setState(fileName, CacheItem.CacheState.PLAYING);
			        				}	        		
			        				changed = true;
	        					} else {
	        						// This is the current track and playback is paused, so mark it paused
	        						if (activity.audioService.isPaused()) {
	        							activity.cacheService.setState(fileName, CacheItem.CacheState.PAUSED);
		        						changed = true;
	        						}
	        					}
	        				}						        					
						}
					}	        			
				} else {
	        		// Without the audio service, only the cached flags are reconciled, using the
	        		// same keep rule as above.
	        		final int itemCount = activity.playlist.size();
	        		for (int position = 0; position < itemCount; position++) {

	        			if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(position);
						if (item != null) {
							final String fileName = item.getUri();
							if (activity.cacheService.contains(fileName)) {
								final CacheItem cacheItem = activity.cacheService.getItem(fileName);
								if (cacheItem.isCached()) {
									if (onlyKeepDownloadedItems 
											&& activity.isCacheFilePresent(fileName)) {
										continue;
									}
									activity.cacheService.setCached(fileName, false);
									changed = true;
								}
							}
            			}
					}
				}

			} else {
				if (activity.playlist != null) {
					AudioCacheService conn = activity.cacheService; 
				}
			}
			
			// Boxed so onPostExecute can cast the raw Object result back to Boolean.
			return new Boolean(changed);
		}
    }
}
