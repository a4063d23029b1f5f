/*
 * Shows a radio station list as a playlist screen, binds to AudioService for playback and
 * AudioCacheService for download records, and mirrors playback in the play and pause buttons,
 * elapsed time, seek bar and status title. The playlist is either built straight from resource
 * arrays or, when expandable, loaded or expanded by Radio19134_PlaylistManager, whose broadcasts
 * reach PlaylistManagerReceiver; each result goes through syncServicePlaylist into the service and
 * is rebound to the list adapter. AudioServiceReceiver turns service broadcasts into control
 * updates, but only while isPlayingPlaylist says the service holds this activity's playlist.
 * Bindings and receivers are set up in onStart and released in onStop, so handlers check the
 * service and view fields for null. A per-row context menu drives track info dialogs, cache
 * downloads, ringtone requests and sharing, and CacheSyncTask reconciles cache records each time
 * the cache service connects.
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
import com.mivorio.dev130378.app146691.AudioService.PlaybackState;
import com.mivorio.dev130378.app146691.Playlist.AdvanceMode;
import com.mivorio.dev130378.app146691.Playlist.RepeatMode;
import com.mivorio.dev130378.app146691.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio19134 extends SherlockListActivity implements View.OnClickListener {

    private static boolean firstStart = true;

    /**
     * Title text for the track info dialog; written by showTrackInfoDialog or the tag callback in
     * onPrepareDialog and carried across recreation through the instance state.
     */
    String trackInfoTitle;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * it to one registration at a time.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    String trackInfoAlbum;
    /**
     * List scroll state taken in onSaveInstanceState or onRestoreInstanceState, applied once in
     * onResume and then cleared so later resumes do not jump back.
     */
    private Parcelable listState;
	/**
	 * Set when serviceConnection connects and nulled only in onDestroy, so it stays non-null after
	 * onStop unbinds; serviceBound is the flag that tracks the binding itself.
	 */
	private AudioService audioService;
	
	/**
	 * The list shown by the adapter. It is replaced by PlaylistManager results, by the service's
	 * own instance when both are the same playlist, or built from resources in onCreate, and is
	 * null until one of these happens, which is why most callers check it.
	 */
	private Playlist playlist;
    
    /**
     * Receives the SetRingtoneService result broadcasts registered in onStart; both actions are
     * matched but take no further action here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }  
    
    /**
     * Applies Radio19134_PlaylistManager results: a loaded or expanded playlist becomes the
     * activity's playlist, is synced into the service and rebound to the list; a missing saved
     * playlist starts an expansion; an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.mivorio.dev130378.app146691.Radio19134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the new list is adopted, so it compares against the previous
                // activity playlist: true when the service has no playlist yet or already holds
                // the same playlist, which decides whether the service is handed the new instance
                // below.
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || //was initialized
                        //playlist from service is same as this one
                        (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist)));
            	//Ignore any shuffle mode saved in playlist
            	RepeatMode repeatMode = RepeatMode.OFF;
            	// Shuffle is read from the previous activity playlist, then the service, else
            	// sequential, so the user's choice survives a reload; repeat is always reset to
            	// OFF.
            	ShuffleMode shuffleMode = getShuffleMode();
                // The manager keeps the loaded list in a static slot; a null here means nothing
                // usable was loaded, and the whole branch is skipped.
                Playlist playlist = Radio19134_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio19134.this.playlist = playlist;
                    Radio19134.this.playlist.setRepeatMode(repeatMode);
                	Radio19134.this.playlist.setShuffleMode(shuffleMode);
                    // Before handing the list over, syncServicePlaylist carries the service's
                    // current track index and playback state into it, so the highlighted row
                    // survives a reload.
                    syncServicePlaylist(Radio19134.this.playlist);
                    Radio19134.this.bindList(getListView());
                    // Writes the freshly loaded list back through the manager, which also stores
                    // it as the manager's current playlist.
                    Radio19134.this.savePlaylist();
                    // For a service that had no playlist or had this one, the new instance is set
                    // again so service and activity share the same object.
                    if (isPlayingPlaylist) {
                    	audioService.setPlaylist(Radio19134.this.playlist);
                    	audioService.updatePlaylist();
                    }
                    // Brings time, title and buttons up to date in case playback was already
                    // running when the list arrived.
                    updatePlayback(); //for playlist loaded while playback running
                    // A paused service restarts the blinking time display, just as the Paused
                    // state broadcast would.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app146691.Radio19134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was loadable, so the tracks are expanded from the resource arrays;
                // the result comes back as PLAYLIST_EXPANDED.
                Radio19134.this.expandPlaylist();
            } else if ("com.mivorio.dev130378.app146691.Radio19134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as in the loaded branch, made against the playlist held before the
                // expansion finished.
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || //was initialized
                        //playlist from service is same as this one
                        (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(Radio19134.this.playlist)));
            	//Ignore any shuffle mode saved in playlist
            	RepeatMode repeatMode = RepeatMode.OFF;
            	ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio19134_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio19134.this.playlist = playlist;
                    Radio19134.this.playlist.setRepeatMode(repeatMode);
                	Radio19134.this.playlist.setShuffleMode(shuffleMode);
                    // Carries the service's current track into the expanded list before rebinding
                    // the adapter to it.
                    syncServicePlaylist(Radio19134.this.playlist);
                    Radio19134.this.bindList(getListView());
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(Radio19134.this.playlist);
                        audioService.updatePlaylist();
                    }
                }
                // Runs whether or not a list came back, so the spinner started by expandPlaylist
                // stops here in every case.
                hideRefresh();
            } else if ("com.mivorio.dev130378.app146691.Radio19134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app146691.Radio19134.PlaylistManager.broadcast.ERROR".equals(action)) {
            	// The status extra names a PlaylistStatus constant; valueOf throws
            	// IllegalArgumentException for any other name.
            	String status = broadcastIntent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS");
            	if (status != null) {
            		PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
            		switch (playlistStatus) {
            			case ERROR_EXPANDING:
            				hideRefresh(); //Just in case expanding was in progress
            				break;
            			default:
            				break;
            		}
            	}
            }
        }
    }
     
    /**
     * Content view of the track info dialog, inflated in onCreateDialog, filled in
     * onPrepareDialog, and read by onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; saved with the instance state, restored after layout
     * in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * The running metadata task behind the progress dialog; cancelled when that dialog is
     * cancelled or the activity is destroyed, and cleared once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Metadata URI that last failed with error -1 or -3; isNewUrl then skips fetching it again.
     * Written from the ShoutcastTask error callback and saved in the instance state.
     */
    volatile String lastBadUrl;

	/**
	 * True when the tracks come through the PlaylistManager rather than being built in onCreate;
	 * it gates reloading in onRestart and saving in onStop and is kept across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * Maps AudioService broadcasts onto the player controls. Every action is ignored unless
	 * isPlayingPlaylist is true, so a service playing a different list leaves this screen alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.STATE");
					intent.getIntExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 0);
					// A missing state extra makes valueOf throw NullPointerException and an
					// unknown name IllegalArgumentException.
					switch (PlaybackState.valueOf(stateName)) {
						// Preparing shows the pause button, stops the blink and puts seek bar and
						// time at zero while the track loads.
						case Preparing:
				    		if (audioService != null) {
				    			setStatusText(audioService.getNowPlayingText());
				    		}
							updatePlayPause(true);
							// Stopping the timer alone could leave the time hidden in mid-blink,
							// so the view is made visible again.
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						case Playing:
					        updatePlayback();
							updatePlayPause(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused shows the play button and starts blinking the elapsed time as a
						// pause cue.
						case Paused:
							updatePlayPause(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						case Stopped:
							// seekBar is cleared in onStop, so it is looked up again before being
							// reset.
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00"); 
							updatePlayPause(false);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
				    		// Clears the title on stop unless it already shows the no-track text.
				    		if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
					    		setStatusText(""); 
				    		}
							break;
						default:
							break;
					}
					// Every state change redraws the rows so their play state follows the service.
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The seek bar and time text show the same position; without a seek bar
						// only the text moves.
						int pos = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						int pos = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(pos));
					}
				} else if ("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT");
					// A non-empty text is blanked when the service is stopped and the title is not
					// the no-track text, so a stopped player shows an empty title; an empty or
					// missing text becomes the no-track string.
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (audioService != null && audioService.getState() == PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}
					setStatusText(nowPlayingText);
				} else if ("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev130378.app146691.broadcast.ERROR".equals(action)) {
					// Errors replace the status title; a missing message leaves the title as it
					// was.
					String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setStatusText(errorMessage);
					}
				}
			}
		}
		
	}

	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance; 
    
    /**
     * Added to list positions to get playlist indexes in clicks and context menus; nothing here
     * assigns it, so it stays 0 and rows map one to one onto playlist indexes.
     */
    private int listOffset;
    
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection; while it is null, the context-menu download and delete actions fall
     * back to intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    
    private SetRingtoneReceiver setRingtoneReceiver;
    
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    
    private boolean audioCacheBound;
    private Playlist.PlaylistLoader playlistLoader;
    
	/**
	 * serviceBinding marks a bind request in flight so onStart does not bind twice; both flags are
	 * reset in onStop after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private static ThemeHelper.ActionBarStyler actionBarStyler = new ThemeHelper.ActionBarStyler();
    /**
     * Feature switches for the menus; as initialised only the context-menu share entry is on, so
     * ringtone, notification and alarm entries and the share action provider are left out.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = false;
    /**
     * A request to start track 0 once both a playlist and the service are ready; bindList or
     * onServiceConnected consumes it, and onCreate resets it to false.
     */
    private boolean pendingPlay;
    /**
     * Set when showRefresh runs before the refresh menu item exists; onCreateOptionsMenu then
     * shows the spinner and clears it.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;
    
    /**
     * Cached title view; cleared in onStop and by playTrack so it is looked up again, and
     * updatePlayback only rewrites the status text while it is null.
     */
    private TextView titleView;
    private ImageView albumArt;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    
    /**
     * True while the track info dialog should be showing; saved across recreation, cleared by the
     * dialog's OK and cancel handlers, and it makes onCreate load the playlist with no age limit
     * of one day.
     */
    boolean showingTrackInfo;
    
	/**
	 * -1 means not resolved yet; onCreate fills it from ThemeHelper once.
	 */
	int actionBarTheme = -1;
	
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One Toast kept and reused by showMessage, whose text is replaced on each message.
	 */
	private Toast toast = null;
	
	/**
	 * Item whose info the progress dialog is fetching; saved in the instance state and nulled when
	 * info arrives or the fetch is cancelled.
	 */
	AudioItem gettingTrackInfoItem;
	
	/**
	 * Last text passed to setStatusText, kept for the instance state and for comparisons with the
	 * no-track string.
	 */
	private String statusText;
	
	//For blinking TextView
	private boolean blinkOn = false;
	/**
	 * Created on the activity's main thread; task callbacks post dialog changes through it.
	 */
	private final Handler handler = new Handler();
    /**
     * Its runnable flips the elapsed-time view between visible and invisible on each tick; it runs
     * while paused, and code that stops it must make the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
        	if (currentTimeView != null) {
	            if (blinkOn) {
	            	currentTimeView.setVisibility(View.VISIBLE);
	            } else {
	            	currentTimeView.setVisibility(View.INVISIBLE);
	            }
	            blinkOn = !blinkOn;
        	}
        }
    });
	
	/**
	 * Display rotation taken at the end of onCreate; -1 until read.
	 */
	private int displayRotation = -1;

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is expected to be a ServiceBinder returning an AudioService; any other
			// type fails the cast with ClassCastException.
			audioService = (AudioService)((ServiceBinder)service).getService();
			serviceBound = true;
			Radio19134 activity = Radio19134.this;
	        // Brings the controls in line with the service's state as soon as it connects.
	        activity.updatePlayback();
			// A service that is already paused on this playlist restarts the blinking time, as the
			// Paused broadcast would.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				} 
			}
			if (playlist != null && audioService != null) {
	            Playlist servicePlaylist = audioService.getPlaylist();
	            // A non-empty service playlist is adopted only when it is the same playlist. The
	            // service's instance then replaces ours and the adapter is pointed at it, so both
	            // sides share one list and one current track. An empty or missing service playlist
	            // is replaced by ours. If the service holds a list we cannot sync from, neither
	            // side changes.
	            if (servicePlaylist != null && servicePlaylist.size() != 0) {
	                //Service has playlist from us before		
	            	if (playlist.isSamePlaylist(servicePlaylist)) {
	            		//Sync from service
	            		playlist = servicePlaylist;
	                	audioService.updatePlaylist();
	                	audioService.setAutoPlay(false);
	            		PlaylistAdapter plAdapter = (PlaylistAdapter)getListAdapter();
	            		if (plAdapter != null) {
	            			plAdapter.setPlaylist(servicePlaylist);
	            		}
	            	}
	            } else {
	            	audioService.setPlaylist(playlist);
	                audioService.updatePlaylist();
	            	audioService.setAutoPlay(false);
	            }
				// A play requested before the service connected starts at track 0 now and the
				// request is cleared.
				if (pendingPlay) {
				    playTrack(0);
				    pendingPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag drops; audioService keeps its reference, and onStop then skips
			// unbinding.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Each connection points the cache service at this activity's cache file and starts a
			// fresh CacheSyncTask to reconcile its records with the playlist.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
			audioCacheBound = true;
			audioCacheService.setItem("Radio19134_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reads the activity's fields directly, so it must be given the activity
			// before execute.
			cacheSyncTask.activity = Radio19134.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			playlistLoader = null;
		}
	};
    
	/**
	 * True only with a connected cache service and a non-empty URI whose mapped cache path exists
	 * on disk; static and given the activity explicitly, as CacheSyncTask calls it.
	 */
	private static boolean cachedFileExists(Radio19134 activity, String uri) {
	    return activity.audioCacheService != null && uri != null && uri.length() > 0
	            && new File(activity.audioCacheService.getPath(uri)).exists();
	}  
	    
    /**
     * Holds an owner reference, and its onReceive takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	Radio19134 owner;

        @Override
		public void onReceive(Context context, Intent intent) {
        }
    }
	
    /**
     * Reads the service position and writes it to seek bar and time text, then reposts itself
     * after 1000 ms only while isPlaying is true, so pausing or stopping ends the loop. A position
     * of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
		public void run() {
            final AudioService mAudioService = audioService;
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = mAudioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                    	setTimeText(TimeFormatter.format(pos));
                    } else {
                        // Progress -1 is clamped by the seek bar, while the text shows 0:00.
                        seekBar.setProgress(pos);
                    	setTimeText("0:00");
                    }
                    if (mAudioService.isPlaying()) {
                        // Posted on the seek bar's queue; the next run reads the position again.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
    	        	int pos = mAudioService.getPosition();
                    if (pos != -1) {
                    	setTimeText(TimeFormatter.format(pos));
                    } else {
                    	setTimeText("0:00");
                    }
                    if (mAudioService.isPlaying()) {
                        // Without a seek bar the reschedule goes through the time view, which
                        // setTimeText has just looked up.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
        	
    /**
     * Inflates the list and radio controls, hooks up the buttons, styles the action bar and
     * restores saved fields, then obtains the playlist: expandable lists are requested from the
     * PlaylistManager, others are built from resource arrays and bound at once; when the manager
     * is already busy its broadcast will deliver the list.
     */
    @Override
  	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

		ViewStub playerControls = (ViewStub)findViewById(R.id.music_controls);
		if (playerControls != null) {
	        // The stub is replaced by the radio controls layout; NO_ID leaves the inflated root
	        // with the id from its own layout.
	        playerControls.setLayoutResource(R.layout.radio_controls);
	        playerControls.setInflatedId(View.NO_ID);
			View inflatedControls = playerControls.inflate();
			if (inflatedControls == null) {
				playerControls.setVisibility(View.GONE);
			} else {
				TextView titleView;
				titleView = (TextView)inflatedControls.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// Should the parser reject the color with IllegalArgumentException, the
						// layout's own text color stays.
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						//Just ignore this one
					}
				}
			}
		}
		// Buttons are looked up once here and again lazily in updatePlayPause; their clicks go to
		// onClick.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		if (actionBarTheme == -1) {
			actionBarTheme = ThemeHelper.getThemeId(this);
		}
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			// The action bar gets the "list" style from the shared styler, then the resolved
			// theme.
			ThemeHelper.setupActionBar(bar, false, actionBarStyler.getStyle(this, "list"));
			ThemeHelper.applyTheme(this, bar, actionBarTheme);
		}

		ListView lv = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(lv);
		        
		View backgroundFrost = findViewById(R.id.background_frosting);
		if (backgroundFrost != null) {
			backgroundFrost.setBackgroundColor(0x7f333333);
		}
		
		boolean restoredTrackInfo = false;
		// Restores the fields onSaveInstanceState wrote; the list's scroll state is handled by
		// onRestoreInstanceState and onResume.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved in-flight info request counts as restored track info, which lifts the
			// one-day age limit on the load below.
			if (gettingTrackInfoItem != null) {
				restoredTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
    		if (statusText != null) {
    			// Puts the saved status back on the title view.
    			setStatusText(statusText);
    		}
    		progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		pendingPlay = false;
		// With the manager idle the playlist source is chosen here; while it is loading or
		// expanding, its broadcast will hand the list to PlaylistManagerReceiver.
		if (!Radio19134_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
			    	R.array.Radio19134_track_types, R.array.Radio19134_track_files);
			if (playlistExpandable) {
				needRefresh = true;
	            // The maximum age is 0 when track info is showing or was restored, otherwise
	            // 86400000 ms, which is 24 hours.
	            loadPlaylist(showingTrackInfo || restoredTrackInfo ? 
	            		0 : 86400000L);
			} else {
		        // Non-expandable lists are built synchronously from the track arrays with
		        // automatic advance and repeat off; a new instance has neither playlist nor
		        // service yet, so getShuffleMode yields SEQUENTIAL here.
		        playlist = new Playlist.PlaylistExpander(this).setPath("Radio19134/radio_playlist_146691_130378_19134")
					.addTracks(this, R.array.Radio19134_track_files, 
							R.array.Radio19134_track_titles, 
							R.array.Radio19134_track_descriptions,
							R.array.Radio19134_track_types)
					.setAdvanceMode(AdvanceMode.AUTOMATIC)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(Radio19134.this.getClass().getName())
					.build();
				bindList(lv);
			}
		} else {
			// Only a fresh start recomputes expandability; after recreation the saved value
			// stands.
			if (savedInstanceState == null) {
				//Expandable determined by ability to expand status 
				playlistExpandable = Playlist.isExpandable(this, 
				    	R.array.Radio19134_track_types, R.array.Radio19134_track_files);
				needRefresh = playlistExpandable;
			}
			// During an expansion the spinner is requested now, or deferred by showRefresh until
			// the menu exists.
			if (Radio19134_PlaylistManager.isExpanding(this)) {
		    	showRefresh();
			}
		}

		// Hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		
		WindowHelper.setup(this);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	@Override
    protected void onStart() {
    	super.onStart();
		ActivityHelper.onStart(this);
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), actionBarTheme);
		playerType = PodcastPreferences.getPlayMode(this);
		
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The START action and player type 3 travel in the bind intent; BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent intent = new Intent("com.mivorio.dev130378.app146691.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app146691.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146691.Radio19134.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app146691.Radio19134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); 
			intentFilter.addAction("com.mivorio.dev130378.app146691.Radio19134.PlaylistManager.broadcast.PLAYLIST_SAVED"); 
			intentFilter.addAction("com.mivorio.dev130378.app146691.Radio19134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app146691.Radio19134.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

        // Refreshes the controls in case the service connection is still live from an earlier
        // start.
        updatePlayback();
    }
    
    @Override
	protected void onRestart() {
    	super.onRestart();
    	if (playlistExpandable) {
        	ActivityHelper.onRestart();
    		PlaylistStatus status = Radio19134_PlaylistManager.getStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		} else if (status == PlaylistStatus.SAVED) {
    			loadPlaylist(86400000L);
    		}
    	}
    }

    @Override
    protected void onResume() {
        super.onResume();
    	// Saved list state is applied once after the adapter has rows, then dropped.
    	if (listState != null) {
    	       getListView().onRestoreInstanceState(listState);
    	       listState = null;
    	}
    	ActivityHelper.onResume(this);
    }
    
    @Override
	public void onBackPressed() {
    	ActivityHelper.onBackPressed(this);
		super.onBackPressed();
    }

    @Override
    protected void onPause() {
    	ActivityHelper.onPause(this);
        super.onPause();
        savePosition();
		retainingInstance = false; 
    }

    @Override
  	protected void onUserLeaveHint() {
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio19134_PlaylistManager.isSavingOrExpanding(this)) {
	        savePlaylist();
        }
        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
		if (serviceBound) {
			// serviceBinding is reset with serviceBound so the next onStart binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
        titleView = null;
        seekBar = null;
		// A spinner still showing when stopped is removed; an expansion still running will stop it
		// through its broadcast only while the receiver is registered.
		hideRefresh();
		ActivityHelper.onStop(this);
    }
    
    @Override
	protected void onDestroy() {
    	ActivityHelper.onDestroy(this);
        super.onDestroy();
        // Stops the blink so its runnable no longer touches the time view.
        if (blinkTimer != null) {
        	blinkTimer.stop();
        }
        // An info fetch still running is cancelled and its pending item forgotten.
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
	    audioService = null;
	    if (albumArt != null) {
	        albumArt.setImageDrawable(null);
	        albumArt.setBackgroundDrawable(null);
            albumArt = null;
	    }
	}
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Marks a configuration-change restart; onPause clears the mark.
    	retainingInstance = true;
    	return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
      	// Also kept in listState so onResume can reapply it when the activity is not recreated.
      	listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
		outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only written while the dialog shows; otherwise onCreate reads its
        // default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
            	trackInfoScrollY = scrollView.getScrollY();
            	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	listState = savedInstanceState.getParcelable("listState");
    }
    
    /**
     * Hands the manager a playlist holding this screen's path and modes, with no tracks added,
     * then starts the EXPAND action with the track resource arrays and file name and asks it to
     * save afterwards. The result arrives as PLAYLIST_EXPANDED, and the spinner shows until then.
     */
    private void expandPlaylist() {
    	Intent playlistIntent = new Intent("com.mivorio.dev130378.app146691.Radio19134.PlaylistManager.action.EXPAND",
    		null, getApplicationContext(), Radio19134_PlaylistManager.class);
        Playlist playlist = new Playlist.PlaylistExpander(this).setPath("Radio19134/radio_playlist_146691_130378_19134")
				.setAdvanceMode(AdvanceMode.AUTOMATIC)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(Radio19134.this.getClass().getName())
				.build();
		// If the builder yields null, a toast reports it and the list is rebound to the current
		// playlist.
		if (playlist != null) {
    	    Radio19134_PlaylistManager.setCurrentPlaylist(playlist);
	        playlistIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", R.array.Radio19134_track_files);
	        playlistIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio19134_track_titles);
	        playlistIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio19134_track_descriptions);
	        playlistIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio19134_track_types);
	        playlistIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio19134_playlist.json");
	        playlistIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	        startService(playlistIntent);
			showRefresh();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
	        bindList(getListView());
		}
    }
    
    /**
     * Creates the PlaylistAdapter on the first call and afterwards only swaps its playlist, then
     * restores the saved scroll position and honours a pending play request.
     */
    private void bindList(ListView lv) {
    	if (lv != null) {
    		if (getListAdapter() == null) {
    			setListAdapter(new PlaylistAdapter(this,
    				playlist, R.layout.audio_list_row_radio19134));
    		} else {
    			PlaylistAdapter plAdapter = (PlaylistAdapter)getListAdapter();
    			if (plAdapter != null) {
    				plAdapter.setPlaylist(playlist);
    			}
    		}
    		final SharedPreferences state = getPreferences(MODE_PRIVATE);
    		if (state != null) {
    			// listIndex and listTop come from savePosition; missing values put the list at its
    			// top.
    			int index = state.getInt("listIndex", 0);
    			int top = state.getInt("listTop", 0);
    			getListView().setSelectionFromTop(index, top);
    		}
			// A pending play starts track 0 only if the service is stopped, or paused on another
			// playlist, so a paused track of this list is not restarted; the request is dropped
			// either way.
			if (pendingPlay && playlist != null && audioService != null) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || 
						(audioService.isPaused() && !same)) {
				    playTrack(0);
				}
				pendingPlay = false;
			}
    	}
    }
    
    /**
     * Hands newPlaylist to the service. If the service's list differs from the activity playlist
     * (callers have already set that field to newPlaylist) but is the same playlist, its current
     * track carries over; a different playlist leaves the service untouched. The playback state is
     * copied whenever the service has a list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused when it still names the service's current
                    // item; otherwise that item is looked up in newPlaylist, first with indexOf
                    // and then by URI.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        //Find the service's current item in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index outside newPlaylist is ignored, e.g. index 4 with a 3-track list
                    // keeps the list's own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.updatePlaylist();
        }
    }
    
    /**
     * Makes position current, pushes the playlist to the service and starts its play action with
     * TRACK_INDEX; without a binding it also binds with the same intent. Nothing is sent when the
     * adapter has no item there or no service reference exists.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
    	AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if (item != null && audioService != null) {
        	audioService.setPlaylist(playlist);
			audioService.updatePlaylist();
        	audioService.setAutoPlay(false);
    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", position);
    		startService(intent);
			// Clearing the cached title view makes updatePlayback write the now-playing text next
			// time.
			titleView = null;
    		if (!serviceBound) {
    			serviceBinding = true;
    			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    		} else {
		        updatePlayback();
    		}
		}
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// Row position plus listOffset gives the playlist index; negative results are not played.
    	int index = position + listOffset;
    	if (index >= 0) {
    		playTrack(index);
    	}
    	super.onListItemClick(l, v, position, id);
    }
    
	/**
	 * Applies the mode to service and playlist, stores its name under REPEAT_MODE in the shared
	 * preferences file, and toasts the message when one is given.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
    	if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    	//Record playlist mode in app-level preferences
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
    	if (message != null && message.length() > 0) {
    		showMessage(message);
    	}
    }
	
	/**
	 * Sets shuffle on the activity's list and on the service's list object, stores its name under
	 * PLAYLIST_MODE, and toasts the message when one is given.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		Playlist currentList = playlist;
        if (currentList != null) {
            currentList.setShuffleMode(shuffleMode);
        }
        Playlist trackList = audioService != null ? 
        		audioService.getPlaylist() : null; 
        if (trackList != null) {
            trackList.setShuffleMode(shuffleMode);
        }
    	//Record playlist mode in app-level preferences
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
    	if (message != null && message.length() > 0) {
    		showMessage(message);
    	}
    }
	
	/**
	 * Prefers the activity playlist's mode, then the service's, and falls back to SEQUENTIAL;
	 * PlaylistManagerReceiver calls it before replacing the list, so the old list's mode carries
	 * over.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode =  ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Saves the first visible row and its top offset for bindList, plus the player state and
	 * current track index when a playlist exists; commit writes synchronously.
	 */
	private void savePosition() {
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		// With no rows laid out the offset is 0.
		int top = firstChild == null ? 0 : firstChild.getTop();
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				ShareActionProvider provider = (ShareActionProvider)share.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
		   	menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean result = super.onCreateOptionsMenu(menu);
		return result;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	boolean result = super.onPrepareOptionsMenu(menu);
    	return result;
    }
    
	/**
	 * True when the service is referenced, a playlist exists and the service holds the same
	 * playlist by isSamePlaylist, not necessarily the same object; most service-driven updates are
	 * gated on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null &&
	        playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.stop:
    		if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
            break;
		case R.id.refresh:
	        // Saves the scroll position first so bindList can restore it after the expanded list
	        // arrives.
	        savePosition();
            expandPlaylist();
            handled = true;
            break;
		case R.id.share:
            startActivity(createShareIntent());
            handled = true;
            break;
        case R.id.shuffle_mode_on:
        	setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
        	break;
        case R.id.shuffle_mode_off:
        	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
		case R.id.repeat_mode_off:
	        // Repeat items count as handled only with a playlist; without one they pass to
	        // ThemeHelper and the superclass.
	        if (playlist != null) {
	        	setRepeatMode(RepeatMode.OFF, null);
				handled = true;
	        }
			break;
		case R.id.repeat_mode_single:
	        if (playlist != null) {
	        	setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
	        }
			break;
		case R.id.repeat_mode_all:
	        if (playlist != null) {
	        	setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
	        }
			break;
		case R.id.goto_current_track:
			// Scrolls to the service's current index only while it plays this list and has a
			// track; otherwise a toast reports no current track.
			if (isPlayingPlaylist() && audioService.hasTrack() && audioService.getPlaylist().getCurrentIndex() != -1) {
				getListView().setSelection(audioService.getPlaylist().getCurrentIndex());
				handled = true;
				break;
			}
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	handled = true;
			break;
		default:
			break;
		}
		if (!handled) {
			handled = ThemeHelper.handleOptionsItem(this, item);
		}
		if (!handled) {
			//Permit normal handling of, e.g., home key
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Group ids tell context-menu actions apart; each entry's item id holds the row position,
	 * which onContextItemSelected turns back into a playlist index.
	 */
	private final static int TRACK_INFO_GROUP_ID = 6;
	private final static int RINGTONE_GROUP_ID = 1;
	private final static int NOTIFICATION_GROUP_ID = 2;
	private final static int ALARM_GROUP_ID = 3;
	private final static int SHARE_GROUP_ID = 4;

	//Cache-Related menu items
	private final static int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
	private final static int DOWNLOAD_GROUP_ID = 12;
	private final static int CANCEL_GROUP_ID = 13;
	
	//Play-related menu items
	private final static int PLAY_GROUP_ID = 14;
	private final static int START_GROUP_ID = 15;
	private final static int PAUSE_GROUP_ID = 16;
	private final static int STOP_GROUP_ID = 17;
	
	private final static int PLAY_MODE_GROUP_ID = 18;
	private final static int DELETE_MODE_GROUP_ID = 19;
	
	/**
	 * Builds the per-row menu for valid playlist indexes: track info always, cache entries only
	 * for downloadable items that are not live streams, and ringtone, notification, alarm and
	 * share entries by their switches.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo itemInfo;
        itemInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int pos = itemInfo.position + listOffset;

        // Rows outside the playlist get no entries beyond the superclass's.
        if (playlist != null && playlist.isValidIndex(pos)) {
	        AudioItem item = playlist.getItem(pos);
	        if (item != null) {
	            menu.setHeaderTitle(item.getTitle());
	            menu.add(TRACK_INFO_GROUP_ID, itemInfo.position, 0, 
	            		R.string.audio_context_menu_track_info);
	            // Cache entries only for tracks that can be downloaded.
	            if (item.isDownloadable() && !item.getType().isLiveStream()) {
	                menu.add(DOWNLOAD_AND_PLAY_GROUP_ID, itemInfo.position, 0, 
	                		R.string.audio_context_menu_download_and_play);
	                menu.add(DOWNLOAD_GROUP_ID, itemInfo.position, 0, 
	                		R.string.audio_context_menu_download);
	                menu.add(CANCEL_GROUP_ID, itemInfo.position, 0, 
	                		R.string.audio_context_menu_cancel_download);
	                menu.add(PLAY_MODE_GROUP_ID, itemInfo.position, 0, 
	                		R.string.audio_context_menu_reset_position);
	                menu.add(DELETE_MODE_GROUP_ID, itemInfo.position, 0, 
	                		R.string.audio_context_menu_delete_download);
	            }
	        } else {
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	        // The ringtone entry also needs a phone radio, as reported by hasTelephony.
	        if (ringtoneEnabled && hasTelephony()) {
	            menu.add(RINGTONE_GROUP_ID, itemInfo.position, 0, 
	            		R.string.audio_context_menu_ringtone);
	        }
	        if (notificationEnabled) {
	            menu.add(NOTIFICATION_GROUP_ID, itemInfo.position, 0, 
	            		R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmEnabled) {
	            menu.add(ALARM_GROUP_ID, itemInfo.position, 0, 
	            		R.string.audio_context_menu_alarm_sound);
	        }
	        if (shareEnabled) {
	            menu.add(SHARE_GROUP_ID, itemInfo.position, 0, 
	            		R.string.audio_context_menu_share);
	        }
        }
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result;
        int pos = item.getItemId();
        // An id of -1 goes straight to the superclass.
        if (pos != -1) {
        	pos += listOffset;
        	switch(item.getGroupId()) {
        	case TRACK_INFO_GROUP_ID:
                if (playlist != null) {
                	AudioItem audioItem = playlist.getItem(pos);
                	if (audioItem != null) {
                		audioItem.getType().isLiveStream();
                		gettingTrackInfoItem = audioItem;
                		// The progress dialog's onPrepareDialog starts the fetch for
                		// gettingTrackInfoItem.
                		showDialog(DIALOG_GET_TRACK_INFO);
                	}
                }
        		result = true;
        		break;
        	case RINGTONE_GROUP_ID:
                if (ringtoneEnabled) {
                	setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                }
        		result = true;
        		break;
        	case NOTIFICATION_GROUP_ID:
                if (notificationEnabled) {
                	setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                }
        		result = true;
        		break;
        	case ALARM_GROUP_ID:
                if (alarmEnabled) {
                	setRingtone(pos, RingtoneManager.TYPE_ALARM);
                }
        		result = true;
        		break;
        	case SHARE_GROUP_ID:
        	    Intent shareIntent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String desc = describeItem(audioItem);
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to, ThemeHelper.getAppName(this, actionBarTheme));
                            }
                            // The share text is the item description built by describeItem, sent
                            // as plain text.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
        	    if (shareIntent != null) {
                    startActivity(shareIntent);
                }
        		result = true;
        		break;
        	case DOWNLOAD_AND_PLAY_GROUP_ID:
                if (playlist != null) {
                	AudioItem item2 = playlist.getItem(pos);
                	// Download-and-play and plain download differ only in the autoplay flag, true
                	// here and false in the next case; with a binder the call is direct, otherwise
                	// a DOWNLOAD intent carries the URI.
                	if (item2 != null && item2.isDownloadable() && !item2.getType().isLiveStream()) {
                	    //Begin download of uncached item
                	    if (audioCacheService != null) {
                	        //We're holding a binder
                	        audioCacheService.download(item2.getUri(), false, true);
                	    } else {
                	        //No binder, so ask AudioCacheService through an intent
                	        Intent downloadItemIntent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD",
                	                null, getApplicationContext(), AudioCacheService.class);
                	        downloadItemIntent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", item2.getUri());
                	        downloadItemIntent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", true);
                	        startService(downloadItemIntent);
                	    }
                	}
                }
        		result = true;
        		break;
        	case DOWNLOAD_GROUP_ID:
                if (playlist != null) {
                	AudioItem item2 = playlist.getItem(pos);
                	if (item2 != null && item2.isDownloadable() && !item2.getType().isLiveStream()) {
                	    //Begin download of uncached item
                	    if (audioCacheService != null) {
                	        //We're holding a binder
                	        audioCacheService.download(item2.getUri(), false, false);
                	    } else {
                	        //No binder, so ask AudioCacheService through an intent
                	        Intent downloadItemIntent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD",
                	                null, getApplicationContext(), AudioCacheService.class);
                	        downloadItemIntent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", item2.getUri());
                	        downloadItemIntent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", false);
                	        startService(downloadItemIntent);
                	    }
                	}
                }
                result = true;
                break;
        	case CANCEL_GROUP_ID:
                // Cancelling needs the binder; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                	AudioItem audioItem = playlist.getItem(pos);
                	if (audioItem != null) {
                	    audioCacheService.cancelDownload(audioItem.getUri());
                	}
                }
                result = true;
                break;
        	case PLAY_GROUP_ID:
        	    playTrack(pos);
                result = true;
                break;
        	case START_GROUP_ID:
        	    playTrack(pos);
                result = true;
        	    break;
        	case PAUSE_GROUP_ID:
        	    // Pause and stop act only on the current track of this playlist while the service
        	    // holds it.
        	    if (audioService != null && playlist != null && playlist.isSamePlaylist(
        	                audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.updatePlaylist();
                    audioService.setAutoPlay(false);
	                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        	    }
        	    result = true;
        	    break;
        	case STOP_GROUP_ID:
        	    if (audioService != null && playlist != null && playlist.isSamePlaylist(
        	                audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.updatePlaylist();
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        	    }
                result = true;
        	    break;
        	case PLAY_MODE_GROUP_ID:
        	    // Resetting the position: the current track of the playing list also resets the
        	    // service, and a bound cache service sets the stored progress to 0; the rows are
        	    // then redrawn.
        	    if (audioService != null && playlist != null) {
        	        boolean refreshList;
        	        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
	                    audioService.updatePlaylist();
	                    audioService.setAutoPlay(false);
	                    audioService.reset();
	                    if (audioCacheService != null) {
	                        audioCacheService.setProgress(playlist.getUri(pos), 0);
	                    }
	                    refreshList = true;
        	        } else if (audioCacheService != null) {
        	            audioCacheService.setProgress(playlist.getUri(pos), 0);
        	            refreshList = true;
        	        } else {
        	            refreshList = false;
        	        }
        	        if (refreshList) {
	                    BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
	                    if (listAdapter != null) {
	                        listAdapter.notifyDataSetChanged();
	                    }
        	        }
        	    }
                result = true;
        	    break;
        	case DELETE_MODE_GROUP_ID:
                // Delete uses the binder when bound, otherwise a DELETE intent with the URI.
                if (playlist != null) {
                	AudioItem item2 = playlist.getItem(pos);
                	if (item2 != null) {
	                	//Delete cache item
	                	if (audioCacheService != null) {
	                	    //We're holding a binder
	                	    audioCacheService.delete(item2.getUri());
	                	} else {
	                	    //No binder, so ask AudioCacheService through an intent
	                	    Intent deleteItemIntent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DELETE",
	                	            null, getApplicationContext(), AudioCacheService.class);
	                	    deleteItemIntent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", item2.getUri());
	                	    startService(deleteItemIntent);
	                	}
                	}
                }
                result = true;
        	    break;
        	default:
        		result = super.onContextItemSelected(item);
        	}
        } else {
        	result = super.onContextItemSelected(item);
        }
        return result;
	}

	/**
	 * Id of the progress dialog shown while track info is fetched; the info dialog itself is
	 * DIALOG_TRACK_INFO.
	 */
	public static final int DIALOG_GET_TRACK_INFO = 3;
	
	/**
	 * Called from the Shoutcast metadata callback or directly with empty info; it clears the
	 * pending request, then on the main thread removes the progress dialog, fills the info fields
	 * and shows the info dialog.
	 */
	private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
	    	handler.post(new Runnable() {
				@Override
				public void run() {
		    		removeDialog(DIALOG_GET_TRACK_INFO);
					// ShoutcastInfo.empty() is compared by reference, so only that very instance
					// means no metadata.
					if (info != null && info != ShoutcastInfo.empty()) {
				        String separator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// With a song title the dialog title reads the item title, a blank
							// line, then the song title.
							trackInfoTitle = item.getTitle() + separator + separator + info.getSongTitle();
		                } else {
			    			trackInfoTitle = item.getTitle();
		                }
			    		// Station text: online when status is non-zero, else offline, then current
			    		// and unique listeners, peak, maximum and bitrate, one per line.
			    		trackInfoShoutcast = 
			    			(info.getStatus() != 0 ? 
			    				getString(R.string.metadata_status_online) :  
			    				getString(R.string.metadata_status_offline)) + separator + 
			    					
			    					getString(R.string.metadata_current_listeners, 
			    							info.getCurrentListeners(), info.getUniqueListeners()) + separator +
			    					getString(R.string.metadata_peak_listeners, 
			    							info.getPeakListeners()) + separator +
			    					getString(R.string.metadata_max_listeners, 
			    							info.getMaxListeners()) + separator +
			    					getString(R.string.metadata_bitrate, 
			    							info.getBitrate());
			    	} else {
		    			trackInfoTitle = item.getTitle();
			    		trackInfoShoutcast = "";
			    	}
			    	trackInfoArtist = "";
			    	trackInfoAlbum = "";
			    	trackInfoYear = "";
			    	trackInfoDescription = item.getDescription();
			    	trackInfoScrollY = 0;
			    	showingTrackInfo = true;
	                showDialog(DIALOG_TRACK_INFO);
	                isNewUrl(item.getUri());	
		    	}
			});
		}
	}
	
	/**
	 * False for null or for the URI that last failed, so that one is not fetched again.
	 */
	private boolean isNewUrl(String url) {
	    return url != null && !url.equals(lastBadUrl);
	}
	
	private static final int DIALOG_NO_SHORTCUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
	    case DIALOG_NO_SHORTCUT:
	        result = DialogFactory.create(this);
	        break;
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the views.
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
						public void onClick(DialogInterface dialog,
                            int which) {
                            // Closing the dialog either way clears the flag, so its scroll is no
                            // longer saved.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
						public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }  
                    }).create();
                break;
            case DIALOG_GET_TRACK_INFO:
            	result = new ProgressDialog(this);
            	((ProgressDialog)result).setMessage(getString(R.string.getting_track_info));
            	((ProgressDialog)result).setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and forgets the pending item;
                // with no task running nothing is cleared.
                result.setOnCancelListener(new DialogInterface.OnCancelListener() {
                	@Override
					public void onCancel(DialogInterface dialog) {
            			if (trackInfoTask != null) {
            				trackInfoTask.cancel(true);
            				trackInfoTask = null;
            				gettingTrackInfoItem = null;
	                		removeDialog(DIALOG_GET_TRACK_INFO);
            			}
            		}
            	});
            	break;
    		default:
           		result = super.onCreateDialog(id);
       			break;
		}
		return result;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
				    // An empty or missing title shows the track_has_no_title string.
				    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
				        title.setText(trackInfoTitle);
				    } else {
				        title.setText(getString(R.string.track_has_no_title));
				    }
				}
				// Artist, album, year, station and description follow one pattern: heading, line
				// and text are visible with the text when it is non-empty, otherwise all three are
				// GONE.
				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}
				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}
				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
				        // The scroll offset is only restored when the description section is
				        // shown.
				        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				        if (scrollView != null) {
				            // Wait for layout before restoring the scroll position.
				            scrollView.post(new Runnable() {
				                @Override
								public void run() {
				                    scrollView.scrollTo(0, trackInfoScrollY);
				                }
				            });
				        }
					}
				} else {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			final AudioItem audioItem = gettingTrackInfoItem;
			if (audioItem != null) {
			    if (audioItem.getType().isLiveStream()) {
			        // A stream whose metadata URI failed last time skips the network and goes
			        // straight to the dialog with empty info.
			        if (isNewUrl(audioItem.getUri())) {
			        	gettingTrackInfoItem = audioItem;
			        	ShoutcastTask getShoutcastInfo = new ShoutcastTask(new ShoutcastTask.MetadataCallback() {
			        		@Override
							public void onError(String metadataUri, int error) {
                				// Errors -1 and -3 record the URI so isNewUrl rejects it next
                				// time; other errors leave it.
                				switch (error) {
                				case -3:
                				case -1:
						    		lastBadUrl = metadataUri;
						    		break;
                				default:
                					break;
                				}
			            	}

                			@Override
							public void onMetadata(ShoutcastInfo info) {
                    			showTrackInfoDialog(audioItem, info);
			            	}
			        	});
			        	trackInfoTask = getShoutcastInfo;
			        	getShoutcastInfo.execute(audioItem.getUri());
			        } else {
                		showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
			        }
			    } else {
		        	gettingTrackInfoItem = audioItem;
			    	// One callback serves asset and remote readers: it closes the progress dialog
			    	// and shows the info dialog with artist, album and year from the result, or
			    	// blanks when the result is null.
			    	TrackInfoCallback callback = new TrackInfoCallback() {
			    		@Override
                        public void onTrackInfo(TrackInfo result) {
			    			removeDialog(DIALOG_GET_TRACK_INFO);
			    			gettingTrackInfoItem = null;
			    			trackInfoTitle = audioItem.getTitle();
			    			if (result != null) {
				    			trackInfoArtist = result.getArtist();
				    			trackInfoAlbum = result.getAlbum();
				    			trackInfoYear = result.getYear();
			    			} else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
			    			}
					    	trackInfoShoutcast = "";
					    	trackInfoDescription = audioItem.getDescription();
					    	trackInfoScrollY = 0;
					    	showingTrackInfo = true;
					    	trackInfoTask = null;
			                showDialog(DIALOG_TRACK_INFO);
			    		}
			    	};
				    if (audioItem.isAsset()) {
				    	//is bundled asset
				    	AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
				    	trackInfoTask = assetInfoTask;
				        try {
				    		String descriptionFile = audioItem.getUri();
				    		// Assets sit under the playlist folder when one is set, e.g. folder
				    		// "audio" and URI "a.mp3" open "audio/a.mp3".
				    		String audioFolder = playlist != null ? playlist.getFolder() : null;
				    		if (audioFolder != null && !"".equals(audioFolder)) {
				    			descriptionFile = audioFolder + "/" + descriptionFile;
				    		}
				    		// openFd throws IOException for a missing or compressed asset, which
				    		// leads to the fallback below.
				    		assetInfoTask.execute(getAssets().openFd(descriptionFile));
						} catch (IOException e) {
							e.printStackTrace();
					    	trackInfoTask = null;
					    	gettingTrackInfoItem = null;
					    	// The fallback is posted to the handler, so the info dialog is shown
					    	// after onPrepareDialog returns, with title and description but no
					    	// tags.
					    	if (handler != null) {
						    	handler.post(new Runnable() {
									@Override
									public void run() {
						    			removeDialog(DIALOG_GET_TRACK_INFO);
						    			gettingTrackInfoItem = null;
						    			trackInfoTask = null;
						    			trackInfoTitle = audioItem.getTitle();
						    			trackInfoArtist = "";
						    			trackInfoAlbum = "";
						    			trackInfoYear = "";
								    	trackInfoShoutcast = "";
								    	trackInfoDescription = audioItem.getDescription();
								    	trackInfoScrollY = 0;
								    	showingTrackInfo = true;
						                showDialog(DIALOG_TRACK_INFO);
									}
						    	});
					    	}
						}
				    } else {
				    	//is remote file
				    	RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
				    	trackInfoTask = remoteInfoTask;
				        remoteInfoTask.execute(audioItem.getUri());
				    }
			    }
			} else {
		    	// With no pending item the progress dialog is removed and a toast reports that
		    	// track info is unavailable.
		    	if (handler != null) {
			    	handler.post(new Runnable() {
						@Override
						public void run() {
			    			removeDialog(DIALOG_GET_TRACK_INFO);
			            	Toast.makeText(Radio19134.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasTelephony() {
	    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Needs mounted external storage, a valid index and an item that is not a live stream; the
	 * ringtone type also needs telephony. The work goes to SetRingtoneService with the item,
	 * playlist folder and type, and each failure shows a toast naming the type.
	 */
	private void setRingtone(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
	        	AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
	        	if (item != null) {
	        	    if (item.getType().isLiveStream()) {
	        	        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
	        	                getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	        	    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
	                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	        	    } else {
	                    Intent intent = new Intent(this, SetRingtoneService.class);
	                    intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_ITEM", item);
	                    intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
	                    intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	                    startService(intent);
	        	    }
	        	} else {
	                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        	}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
			        getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types are accepted; any other throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType) {
	    String typeName;
        switch (ringtoneType) {
    	case RingtoneManager.TYPE_RINGTONE:
    		typeName = getString(R.string.ringtone);
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
       		typeName = getString(R.string.notification_sound);
       		break;
    	case RingtoneManager.TYPE_ALARM:
       		typeName = getString(R.string.alarm_sound);
       		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
        
	    return typeName;
	}
	
    /**
     * With a service track: listening-to plus the now-playing text (unless empty or the no-track
     * text), then the item's URI when it has one. Otherwise the playlist's current item through
     * describeItem. If the text is still empty, listening-to with the app name.
     */
    private Intent createShareIntent() {
        String chosenTitle = "";
    	AudioService localService = audioService;
    	if (localService != null && localService.hasTrack()) {
    	    String trackTitle = localService.getNowPlayingText();
    	    if (trackTitle != null && trackTitle.length() > 0 && 
    	            !trackTitle.equals(getString(R.string.no_track))) {
    	        chosenTitle = getString(R.string.listening_to, trackTitle);
    	    }
    	    AudioItem item = localService.getCurrentItem();
    	    if (item != null && item.hasUrl()) {
    	        if (chosenTitle.length() > 0) {
    	            chosenTitle += " ";
    	        }
    	        chosenTitle += item.getUri();
    	    }
    	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
            chosenTitle = describeItem(playlist.getCurrentItem());
    	}
    	if (chosenTitle.length() == 0) {
    		chosenTitle = getString(R.string.listening_to, ThemeHelper.getAppName(this, actionBarTheme));
    	}
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, chosenTitle);
        return sendIntent;
    }
    
    /**
     * Builds "title (album, artist, year)" with only the present parts, then the URI when the item
     * has one, all wrapped in the listening_to string. E.g. title "Song", album "A", year "1999",
     * no artist give "Song (A, 1999)".
     */
    private String describeItem(AudioItem item) {
        String chosenTitle = "";
        if (item != null) {
            chosenTitle = item.getTitle();
            if (chosenTitle != null && chosenTitle.length() > 0) {
                String album = item.getAlbum();
                String albumArtist = item.getArtist();
                String year = item.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasAlbumArtist || hasYear) { 
                    chosenTitle = chosenTitle + " (";
                    if (hasAlbum) {
                        chosenTitle = chosenTitle + album;
                        if (hasAlbumArtist) {
                            chosenTitle = chosenTitle + ", " + albumArtist;
                        }
                        if (hasYear) {
                            chosenTitle = chosenTitle + ", " + year;
                        }
                    } else if (hasAlbumArtist) {
                        chosenTitle = chosenTitle + albumArtist;
                        if (hasYear) {
                            chosenTitle = chosenTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        chosenTitle = chosenTitle + year;
                    }
                    chosenTitle += ")";
                }
                if (item.hasUrl()) {
                    if (chosenTitle.length() > 0) {
                        chosenTitle += " ";
                    }
                    chosenTitle += item.getUri();
                }
            } else {
                // Without a title the URI alone is used, or an empty string when there is none.
                chosenTitle = item.getUri();
                if (chosenTitle != null && chosenTitle.length() > 0) {
                    chosenTitle = item.getUri();
                } else {
                    chosenTitle = "";
                }
            }
        }
        return getString(R.string.listening_to, chosenTitle);
    }

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands the whole playlist to the service and resumes at its current index,
				// or 0 without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous goes to the service while it holds this list; otherwise it only moves
				// this list's current index and redraws the rows, without starting playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					Playlist servicePlaylist = playlist;
					if (servicePlaylist != null) {
						servicePlaylist.previous();
						BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Next follows the same rule as previous, advancing the local list manually when
				// the service holds another list.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					Playlist servicePlaylist = playlist;
					if (servicePlaylist != null) {
						servicePlaylist.next(AdvanceMode.MANUAL);
						BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL.
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
				// it starts from OFF.
				RepeatMode repeat = (playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF);
				switch (repeat) {
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off)); 
					break;
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				default:
					break;
				}
			}
		}
	}
    
	/**
	 * Puts the spinner on the refresh item, or sets progressPending so onCreateOptionsMenu shows
	 * it once the item exists.
	 */
	private void showRefresh() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
    
	/**
	 * Removes the spinner and drops any deferred request to show it.
	 */
	private void hideRefresh() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}
	                
    /**
     * Only acts while the service holds this playlist: writes the status text when the title view
     * is not cached, shows the position or 0:00, restarts the updater when playing, and sets the
     * play and pause buttons.
     */
    private void updatePlayback() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                	setStatusText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                	setTimeText(TimeFormatter.format(pos));
                } else {
                	setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single updater chain even when called
                    // repeatedly.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
            	setTimeText("0:00");
            }
        	updatePlayPause(audioService.isPlaying());
        }
    }
    
    /**
     * Asks the manager to load the saved JSON playlist no older than maxAgeMillis; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
		Intent playlistIntent = 
				new Intent("com.mivorio.dev130378.app146691.Radio19134.PlaylistManager.action.LOAD", null, this, 
				           Radio19134_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio19134_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    	startService(playlistIntent);
    }
    
    /**
     * The SAVE intent carries only the file name; the playlist travels through the manager's
     * static slot, set just before.
     */
    private void savePlaylist() {
		Intent playlistIntent = 
				new Intent("com.mivorio.dev130378.app146691.Radio19134.PlaylistManager.action.SAVE", null, this, 
				           Radio19134_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio19134_playlist.json");
        Radio19134_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(playlistIntent);
    }

    /**
     * Pause shows only when playing and the service holds this playlist; otherwise play shows, so
     * exactly one of the two is visible when both exist.
     */
    private void updatePlayPause(boolean isPlaying) {
        boolean show = isPlaying && isPlayingPlaylist();
       			
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
        if (playButton != null) {
        	if (show) {
        		playButton.setVisibility(View.GONE);
        	} else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
        if (pauseButton != null) {
        	if (show) {
        		pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
    }
    
    /**
     * Empty or null messages show nothing; others reuse the single toast.
     */
    private void showMessage(String message) {
    	if (message != null && message.length() > 0) {
	        if (toast == null) {
	        	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        if (toast != null) {
	        	toast.setText(message);
	        	toast.show();
	        }
    	}
    }

    /**
     * Looks up the time view lazily; without the view the text is dropped.
     */
    private void setTimeText(String timeString) {
    	if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
        	currentTimeView.setText(timeString);  
        }
    }
    
    /**
     * Records the text even without a title view, so it can still be saved and compared.
     */
    private void setStatusText(String text) {
    	statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
        if (titleView != null) {
        	titleView.setText(text);
        }
    }

    /**
     * Reconciles cache records with the playlist in the background. Cached entries whose file is
     * missing, or any while caching is off, become uncached. Queued items start downloading when
     * allowed. Play marks follow the service's current item. The result reports whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the background work reads the activity's playlist
         * and both services through it.
         */
        Radio19134 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With this flag false, every record marked cached counts as missing its file.
                boolean storageMounted = CachePrefs.isCacheEnabled();
                boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Items are matched against the service's current item only while it holds
                    // this playlist.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked for each item so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.getUri();
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                //Marked cached, but the file can't be reached
                                if (cacheItem.isCached() && !(storageMounted && cachedFileExists(activity, uri))) {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.getState();
                                // QUEUED records start downloading when auto download is allowed
                                // and the item qualifies; this does not mark a change.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.getType().isLiveStream()) {
                                        activity.audioCacheService.download(item.getUri(), false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record then takes the live state, STREAMING or
                            // PLAYING while playing and PAUSED when paused; a stopped current
                            // track keeps what the steps above set.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the missing-file check runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.getUri();
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).isCached()
                                    && !(storageMounted && cachedFileExists(activity, uri))) {
                                activity.audioCacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed) {
                BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }
    
}
