/*
 * Activity that shows the stations of one playlist, drives an AudioService for playback and an
 * AudioCacheService for downloads, and mirrors their state in its list, controls and menus.
 * onStart binds both services and registers three broadcast receivers, and onStop saves state,
 * unbinds and unregisters them, so each UI path checks for a null service first. The playlist is
 * built straight from resource arrays, or, when expandable, comes from Radio31964_PlaylistManager,
 * whose LOAD and EXPAND results arrive as broadcasts and are merged with whatever list the service
 * already holds. Track info is fetched through managed dialogs: dialog 3 shows progress and starts
 * the fetch, and dialog 2 shows the result.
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
import com.mivorio.dev130378.app146691.AudioService.PlaybackState;
import com.mivorio.dev130378.app146691.CacheItem.CacheState;
import com.mivorio.dev130378.app146691.Playlist.AdvanceMode;
import com.mivorio.dev130378.app146691.Playlist.RepeatMode;
import com.mivorio.dev130378.app146691.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio31964 
    extends SherlockListActivity
    implements View.OnClickListener 
{
	private static boolean sFirstLaunch = true; 
	/**
	 * One styler shared by every instance of this activity; onCreate asks it for the "list" style
	 * when setting up the action bar.
	 */
	private static ThemeHelper.ActionBarStyler sActionBarHelper = new ThemeHelper.ActionBarStyler();
	
    /**
     * A value of -1 means the theme is not yet resolved; onCreate looks it up once, and onStart,
     * the share text and the context menu reuse the stored id.
     */
    int themeId = -1;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private PlayerType streamType = PlayerType.STREAM;    
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance bundle and re-applied in
	 * onCreate, and the Stopped and text-changed broadcast handling compares it with the no_track
	 * string.
	 */
	private String statusText;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageView albumArtView;
    private Toast toast = null;
    
	private AudioService audioService;    
	/**
	 * True from onServiceConnected until onStop unbinds. serviceBinding is set as soon as a bind
	 * is issued, so onStart does not bind a second time while the first bind is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean configRetained;
	/**
	 * When true, the next connection or list refresh starts track 0; onCreate always clears it,
	 * and both consumers reset it after acting.
	 */
	private boolean needsSeekOnConnect;
	private int lastRotation = -1;
	
	private Playlist playlist;
	/**
	 * Added to a list row position to get a playlist index, both in list clicks and in the two
	 * context-menu callbacks.
	 */
	private int playlistOffset;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resource
	 * arrays. It gates the reload in onRestart and the save in onStop, and is kept in the instance
	 * bundle.
	 */
	private boolean playlistExpandable;

	/**
	 * The ringtone, notification and alarm entries appear in the context menu only when their flag
	 * is set, and onContextItemSelected checks the same flag again before acting on a chosen
	 * entry.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	
	/**
	 * shareMenuEnabled controls the context-menu share entry; shareProviderEnabled decides whether
	 * the action bar share item uses a ShareActionProvider or is removed from the options menu.
	 */
	private boolean shareMenuEnabled = true;
	private boolean shareProviderEnabled = false;
	
	/**
	 * Holds the visibility to apply on the next blink tick; the runnable flips it after each call,
	 * so the time label alternates between shown and hidden while playback is paused.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created with the activity, so runnables posted to it run on the thread that built the
	 * activity; the track-info callbacks post their dialog work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Refreshes the time label, and the seek bar when present, from the service position, then
	 * re-posts itself after 1000 ms only while the service reports playing, so the loop ends on
	 * its own after a pause or stop. A position of -1 is shown as 0:00. When the seek bar has been
	 * released, the time view carries the repost instead.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Set when showRefreshSpinner runs before the refresh menu item exists; onCreateOptionsMenu
	 * then shows the spinner once it has found the item. The flag survives recreation through the
	 * bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; onCreate sets it only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	/**
	 * True while the track info dialog (id 2) should be visible; onPrepareDialog fills the dialog
	 * only then, and its OK button or cancel clears the flag.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is set before showDialog(3) and cleared when the fetch
	 * finishes or fails, and it is kept in the bundle so a recreated activity can restart the
	 * fetch.
	 */
	AudioItem pendingTrack;
	/**
	 * Vertical scroll of the info dialog; onSaveInstanceState captures it and onPrepareDialog
	 * scrolls back to it once the description is laid out.
	 */
	int trackInfoScrollY;
	String trackInfoYear;
	TrackInfoTask trackInfoTask;
	/**
	 * URL whose stream metadata fetch last ended with status -1 or -3; isDifferentUrl returns
	 * false for it, so that stream is not queried again and the dialog falls back to the item's
	 * own data. Being volatile, a write from another thread is seen by later reads.
	 */
	volatile String lastErrorUrl;
	
	private CacheRefreshTask cacheRefreshTask;
	
	private Playlist.PlaylistLoader pendingRestore;	
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
	 * after the adapter exists and then cleared.
	 */
	private Parcelable listState;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder whose getService returns the
			// AudioService; serviceBound tells onStop it must unbind.
			audioService = (AudioService) ((ServiceBinder) binder).getService();
			serviceBound = true;
			updateNowPlayingUi();
			// A service already paused on this very list gets the blinking time label at once,
			// just as a Paused broadcast would give it.
			if (audioService != null && isServiceUsingPlaylist() && audioService.getState() == PlaybackState.Paused) {
				startBlinking();
			}
			// If the service holds a non-empty copy of the same playlist, the activity adopts the
			// service's instance so index and state come from the service, and the adapter is
			// pointed at it. If the service has no list or an empty one, the activity's list is
			// handed over. A different non-empty list in the service is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// updatePlaylist followed by setAutoPlay(false) recurs wherever a list is
						// handed over, so connecting never starts playback by itself.
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					audioService.setAutoPlay(false);
				}
				// A pending start of track 0 runs once the list is in place, then the flag is
				// cleared so a reconnect does not restart playback.
				if (needsSeekOnConnect) {
					playTrackAt(0);
					needsSeekOnConnect = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache service is pointed at this activity's cache data file, then a
			// CacheRefreshTask reconciles the cache states of the playlist. The task's activity
			// field must be set before execute, because doInBackground reads the playlist and both
			// services through it.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
			cacheBound = true;
			cacheService.setItem("Radio31964_cache.dat");
			cacheRefreshTask = new CacheRefreshTask();
			cacheRefreshTask.activity = Radio31964.this;
			cacheRefreshTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingRestore = null;
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.audio_list);
        
        // The controls come from a ViewStub swapped to radio_controls; NO_ID lets the inflated
        // root keep its own id. If inflation yields no view, the stub is hidden instead.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
			if (stubView == null) {	
	        	stub.setVisibility(View.GONE);
			}
			else {
				TextView trackTitleView = (TextView) stubView.findViewById(R.id.track_title);
				if (trackTitleView != null) { 
		        	// A parse failure is ignored, leaving the text color the layout defines.
		        	try {
		        		trackTitleView.setTextColor(ColorParser.parse("#bebebe")); 
		        	}
		        	catch (IllegalArgumentException e) { }
	        	}
			}        	
		}

        // Each button is looked up only when not already set; updatePlayPauseButtons repeats the
        // same lazy lookup for play and pause.
        if (playButton == null) {
        	playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
        	stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
        	stopButton.setOnClickListener(this);
        }
        if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
        }        
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, sActionBarHelper.getStyle(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}
		ListView listView = this.getListView();
		registerForContextMenu(listView);	
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			// The color is ARGB: alpha 0x7f, that is 127 of 255 or roughly half opaque, over the
			// grey 0x333333.
			backgroundFrosting.setBackgroundColor(0x7f333333);	
		}
		boolean restoringTrackInfo = false;
			
		// Restores track-info fields and any in-flight fetch. restoringTrackInfo becomes true when
		// a fetch was pending or the info dialog was open, and it changes the max age of the
		// playlist load requested below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");      
		    lastErrorUrl = savedInstanceState.getString("LastBad7Html");

			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = pendingTrack != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		needsSeekOnConnect = false;
		// While the manager is already loading or expanding, no new request is sent; a fresh
		// launch only recomputes expandability, a running expansion gets the spinner, and the
		// result later arrives through PlaylistManagerReceiver.
		if (Radio31964_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio31964_track_types, R.array.Radio31964_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio31964_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		else {
			// An expandable list is requested from the manager with a max age of 86400000 ms (24 *
			// 60 * 60 * 1000, one day), or 0 while track info is being restored. A fixed list is
			// built from the four resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio31964_track_types, R.array.Radio31964_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				playlist = new Playlist.PlaylistExpander(this)
					.setPath("Radio31964/radio_playlist_146691_130378_31964")
					.addTracks(this, R.array.Radio31964_track_files, R.array.Radio31964_track_titles, R.array.Radio31964_track_descriptions, R.array.Radio31964_track_types)
					.setAdvanceMode(AdvanceMode.AUTOMATIC)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();
                updateListView(listView);
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);		
		ActivityHelper.onCreate(this, (LinearLayout) this.findViewById(R.id.contentLayout));
		WindowHelper.setup(this);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Display rotation recorded at creation time.
			lastRotation = display.getRotation();
		}
    }

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHelper.onStart(this);	
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);    
        
		streamType = PodcastPreferences.getPlayMode(this);
		
		// The bind intent doubles as a START action carrying player type 3; BIND_AUTO_CREATE
		// creates the service if it is not running. serviceBinding blocks a second bind until
		// onStop clears it.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev130378.app146691.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);	
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so registrations pair one to one across start and stop cycles.
		if (audioServiceReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED");
		    filter.addAction("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED");
		    filter.addAction("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED");
		    filter.addAction("com.mivorio.dev130378.app146691.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null) {
		    	registerReceiver(audioServiceReceiver, filter);
		    }
		}
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
            	registerReceiver(setRingtoneReceiver, filter);
            }        
		}
		if (playlistManagerReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.Radio31964.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.mivorio.dev130378.app146691.Radio31964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.mivorio.dev130378.app146691.Radio31964.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.mivorio.dev130378.app146691.Radio31964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.mivorio.dev130378.app146691.Radio31964.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistManagerReceiver = new PlaylistManagerReceiver();
		    if (playlistManagerReceiver != null) {
		    	registerReceiver(playlistManagerReceiver, filter);
		    }
		}
		// Refreshes the controls immediately; nothing changes until the service is connected and
		// playing this activity's list.
		updateNowPlayingUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable list, an EXPANDED status from the manager starts another
		// expansion, while a SAVED status requests a load with the same one-day max age that
		// onCreate uses.
		if (playlistExpandable) {
			ActivityHelper.onRestart();			
			PlaylistStatus playlistStatus = Radio31964_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The parcel from onRestoreInstanceState is applied here, after the adapter exists, and
		// dropped so a later resume does not jump back.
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
		// Runs on every departure from the foreground, so the list position, player state and
		// current track in preferences stay current for updateListView.
		savePlaybackState();
		
    	configRetained = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
    	AudioService audioService = this.audioService;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Expandable lists are handed to the manager for saving unless it is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Radio31964_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}			
		}
		// The cache task reads the bound cache service, so it is cancelled before the unbind
		// below.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
       	// serviceBinding is reset along with serviceBound so the next onStart binds again.
       	if (serviceBound) {
    		unbindService(audioConnection);
    		serviceBound = false;
    		serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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
	    // Nulling these forces fresh lookups later; a null trackTitleView also makes
	    // updateNowPlayingUi rewrite the title from the service's now-playing text.
	    trackTitleView = null;	    
	    seekBar = null;
	    
       	this.hideRefreshSpinner();
		ActivityHelper.onStop(this);	    
	}
	
	@Override
	protected void onDestroy() {
		ActivityHelper.onDestroy(this);
		super.onDestroy();
		
		AudioService audioService = this.audioService;
		// Stops blinking, cancels any running track-info fetch and releases the pending track, the
		// service reference and the album art drawables.
		if (blinker != null) {
			blinker.stop();
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		this.pendingTrack = null;
		
		this.audioService = null;
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list scroll goes into the bundle and into listState, so onResume can apply it even
		// when no restore call follows.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastErrorUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The info dialog's scroll offset is captured only while that dialog is showing; otherwise
		// the last stored offset is written.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);	
		outState.putString("StatusText", statusText);		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Keeps the list parcel for onResume, where the list view is ready to take it.
		listState = savedInstanceState.getParcelable("listState");
	}
	
	/**
	 * Hands the manager a playlist with path, modes and owner but no tracks added, then asks it to
	 * expand the four resource arrays into it and save the result to Radio31964_playlist.json;
	 * completion arrives as PLAYLIST_EXPANDED or ERROR. If build returns null, a toast explains
	 * and the list is redrawn from the current playlist.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio31964.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio31964_PlaylistManager.class);
		Playlist playlist = new Playlist.PlaylistExpander(this)
			.setPath("Radio31964/radio_playlist_146691_130378_31964")
			.setAdvanceMode(AdvanceMode.AUTOMATIC)
			.setShuffleMode(getShuffleMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
		if (playlist != null) {
			Radio31964_PlaylistManager.setCurrentPlaylist(playlist);
	    	intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", R.array.Radio31964_track_files);
	    	intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio31964_track_titles);
	    	intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio31964_track_descriptions);
	    	intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio31964_track_types);
	    	intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio31964_playlist.json");
	    	intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    	startService(intent);
			showRefreshSpinner();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListView(getListView());
		}		
	}
   
    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist, then
     * restores the scroll stored by savePlaybackState.
     */
    private void updateListView(ListView listView) {
    	if (listView != null) {
    		if (getListAdapter() == null) {
    			setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_radio31964));		
        	}
        	else {
        		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        		if (adapter != null) {
        			adapter.setPlaylist(this.playlist);
        		}
        	}
        	SharedPreferences savedValues = this.getPreferences(MODE_PRIVATE);
        	if (savedValues != null) {
	        	final String listIndexKey = "listIndex";
	        	final String listTopKey = "listTop";
	        	int listIndex = savedValues.getInt(listIndexKey, 0);
	        	int listTop = savedValues.getInt(listTopKey, 0);
	        	// For example, stored values listIndex 5 and listTop -30 put row 5 thirty pixels
	        	// above the list's top edge, exactly where the user left it.
	        	getListView().setSelectionFromTop(listIndex, listTop);
	        }
    		// A pending start of track 0 happens only when the service is stopped, or paused on a
    		// different list; in either case the flag is cleared.
    		if (this.needsSeekOnConnect && this.playlist != null && this.audioService != null) {
    			boolean sameList = this.playlist.isSamePlaylist(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
    				playTrackAt(0);
    			}
    			this.needsSeekOnConnect = false;
    		}
    	}
    } 
    
	/**
	 * Marks index as current, hands the whole playlist to the service and sends a play intent
	 * naming the track index. The item is read through the adapter, so the adapter must exist
	 * before this is called.
	 */
	private void playTrackAt(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		AudioItem currentItem = (AudioItem) getListAdapter().getItem(index);
		if (currentItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(this.playlist);
				audioService.updatePlaylist();
		        audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    	intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", index);
		    	startService(intent);
		    	// Clearing trackTitleView makes updateNowPlayingUi rewrite the title from the
		    	// service. If the service is unbound, the same play intent is reused to bind it.
		    	trackTitleView = null;
		    	if (!serviceBound) {
		    		serviceBinding = true;
			    	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);	
				}
				else {
					updateNowPlayingUi();
				}
			}
		}
	}
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// The row position plus playlistOffset gives the playlist index; negative results are
    	// ignored.
    	int index = this.playlistOffset + position;
    	if (index >= 0) {
    		playTrackAt(index);
    	}
        super.onListItemClick(l, v, position, id);
    }
    
	/**
	 * Applies the repeat mode to the service and to the activity's playlist, stores its name under
	 * REPEAT_MODE in the shared AudioActivity preferences, and toasts only when a non-empty
	 * message is given; menu items pass null for a silent change.
	 */
	private void applyRepeatMode(RepeatMode mode, String message) {
		if (this.audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			playlist.setRepeatMode(mode);
		}
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
	        	editor.putString("REPEAT_MODE", mode.name());
	        	editor.commit();
        	}
        }
        if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Shuffle is set on both the activity's playlist and the service's own playlist object, since
	 * the two can be separate instances. The mode name is stored under PLAYLIST_MODE, with the
	 * same toast rule as applyRepeatMode.
	 */
	private void applyShuffleMode(ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.setShuffleMode(mode);
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setShuffleMode(mode);
		}
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString("PLAYLIST_MODE", mode.name());
	        	editor.commit();
	        }
        }
        if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Prefers the activity's playlist, then the service, and falls back to SEQUENTIAL when neither
	 * exists. PlaylistManagerReceiver calls it before replacing the playlist, so the previous
	 * list's mode carries over to the new one.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.getShuffleMode();
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	private void savePlaybackState() {
		// Stores the first visible row and its pixel offset so setSelectionFromTop in
		// updateListView can restore the exact scroll; the offset is 0 when the list has no
		// children.
		int oldIndex = getListView().getFirstVisiblePosition();
		int index = oldIndex;
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
	            editor.putInt("listIndex", index);
	            editor.putInt("listTop", top);
	            // Player state name and current index are written only when a playlist exists; the
	            // list scroll is written regardless.
	            if (this.playlist != null) {
		            editor.putString("playerState", this.playlist.getPlayerState().name());
		            editor.putInt("currentTrack", this.playlist.getCurrentIndex());        	            	
	            }
	            editor.commit();
            }
        }
	}
   
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater optionsMenu = this.getSupportMenuInflater();

		optionsMenu.inflate(R.menu.radio_list_options_menu, menu);
		
		// With the share provider enabled, the action bar item gets a share intent built from the
		// current track; otherwise the item is removed from the menu.
		if (shareProviderEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) share.getActionProvider();
		        if (shareActionProvider != null) {		        	
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
		        }
			}		
		}
		else {
			menu.removeItem(R.id.share);
		}
		optionsMenu.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed is shown now that the item is found.
		if (needRefreshAction) { 
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
      	return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {       
       	return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
        // Shuffle items call applyShuffleMode silently; repeat items act only when a playlist
        // exists.
        switch (item.getItemId()) {
		case R.id.stop:
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			applyShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			applyShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				applyRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				applyRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				applyRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			// Scrolls to the service's current index only when the service plays this list and has
			// a track; every other case shows the no_current_track toast.
			if (this.playlist != null) {
				AudioService audioService = this.audioService;
				if (isServiceUsingPlaylist() && audioService.hasTrack() && audioService.getPlaylist().getCurrentIndex() != -1) {
					getListView().setSelection(audioService.getPlaylist().getCurrentIndex());
					handled = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
        }       
        handled = handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item); 	
		return handled;
	}

    /**
     * True only when the service and the playlist both exist and isSamePlaylist matches them; most
     * UI updates and broadcasts are gated on it.
     */
    private boolean isServiceUsingPlaylist() {
		boolean playing = (this.audioService != null 
			&& this.playlist != null 
			&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    	return playing;
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The menu group encodes the action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
		// info, 11 download and play, 12 download, 13 cancel, 18 reset position, 19 delete. The item
		// id carries the list position, and onContextItemSelected adds playlistOffset back.
		int index = info.position + this.playlistOffset;
		// Entries appear only for a valid playlist index. A null item still gets a generic header,
		// plus the ringtone, notification, alarm and share entries when their flags allow.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem track = this.playlist.getItem(index);
			if (track != null) {
				menu.setHeaderTitle(track.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
				// Cache entries only for tracks that can be downloaded.
				if (track.isDownloadable() && !track.getType().isLiveStream()) {
					menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, info.position, 0, R.string.audio_context_menu_download);
					menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
					menu.add(18, info.position, 0, R.string.audio_context_menu_reset_position);
					menu.add(19, info.position, 0, R.string.audio_context_menu_delete_download);
				}
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				if (hasTelephony()) {
					menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);			
				}
			}	
			if (notificationMenuEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);	
			}
			if (shareMenuEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);	
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		// The item id is the list position set in onCreateContextMenu; -1 goes straight to the
		// superclass.
		int index = item.getItemId();
		if (index != -1) {
			index += this.playlistOffset;
	    	switch (item.getGroupId()) {
	    	case 1: {
	    		if (ringtoneMenuEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
	    	}
	    	case 2: {
	    		if (notificationMenuEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
	    	}
	    	case 3: {
	    		if (alarmMenuEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
	    	}
	    	case 4: {
	    		// Shares the selected track as plain text via formatNowPlaying, with an app-name
	    		// fallback and toasts for a missing playlist or item.
	    		if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							String nowPlaying = formatNowPlaying(track);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
							}
				    		intent = new Intent(Intent.ACTION_SEND);
					    	intent.setType("text/plain");
					    	intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
	    	}
	    	// Stores the track and shows progress dialog 3; its onPrepareDialog then starts the
	    	// fetch for pendingTrack.
	    	case 6: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
				    	this.pendingTrack = track;
						showDialog(3); // show progress indicator
					}
				}			
	    		break;
	    	}
	    	// Download and play: through the bound cache service when available, otherwise through
	    	// a DOWNLOAD intent whose AUTOPLAY extra is true, matching the third download
	    	// argument. Live streams and non-downloadable items are skipped.
	    	case 11: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						if (track.isDownloadable()) {
    						if (!track.getType().isLiveStream()) {
    							if (this.cacheService != null) {
    	                			this.cacheService.download(track.getUri(), false, true);
    							}
    							else {
    	    			        	Intent cacheIntent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null, Radio31964.this.getApplicationContext(), AudioCacheService.class);
    	    			            cacheIntent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", track.getUri()); 
    	    			            cacheIntent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", true);
    	    			        	startService(cacheIntent);
    							}
    						}
						}
					}
				}			
	    		break;
	    	}
	    	// Download only: the same two routes as download and play, but with autoplay false.
	    	case 12: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						if (track.isDownloadable()) {
    						if (!track.getType().isLiveStream()) {
    							if (this.cacheService != null) {
    	                			this.cacheService.download(track.getUri(), false, false);
    							}
    							else {
    	    			        	Intent cacheIntent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null, Radio31964.this.getApplicationContext(), AudioCacheService.class);
    	    			            cacheIntent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", track.getUri()); 
    	    			            cacheIntent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", false);
    	    			        	startService(cacheIntent);
    							}	    							
    						}
						}
					}
				}			
	    		break;
	    	}
	    	case 13: {
	    		// Cancelling needs the bound cache service; there is no intent fallback here.
	    		if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(index); 	
					if (track != null) {				 
						this.cacheService.cancelDownload(track.getUri());
					}
				}
	    		break;
	    	}
	    	// Groups 14 and 15 both start the item at index.
	    	case 14:
	    		playTrackAt(index);
	    		break;
	    	case 15:
	    		playTrackAt(index);
	    		break;
	    	case 16: // pause
				if (audioService != null && playlist != null) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause and stop are sent only when the service plays this list and the item
					// is its current track.
					boolean canPlay = sameList && playlist.isCurrentIndex(index);
					if (canPlay) {
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
	    		}
	    		break;
	    	case 17: // stop
				if (audioService != null && playlist != null) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean canPlay = sameList && playlist.isCurrentIndex(index);
					if (canPlay) {
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	    			}
	    		}
	    		break;
	    	case 18:
				// Resets the saved position. When the service is playing this very item, the
				// service is reset as well as the cache progress; otherwise only the cache
				// progress drops to 0. The adapter redraws only when something changed.
				if (audioService != null && playlist != null) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean canPlay = sameList && playlist.isCurrentIndex(index);
					boolean changed = false;
					if (canPlay) {
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);
						audioService.reset();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						changed = true;
					}
					if (changed) {
				    	BaseAdapter adapter = (BaseAdapter) getListAdapter();
				    	if (adapter != null) {
				    		adapter.notifyDataSetChanged();
				    	}
					}
	    		}    		
	    		break;
	    	case 19: {
				// Deletes the download through the bound cache service, or through a DELETE intent
				// when the service is not bound.
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
			        	if (cacheService != null) {
							this.cacheService.delete(track.getUri());
			        	}
			        	else {
			        		Intent intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			        		intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", track.getUri());
				        	startService(intent);
			        	}        	
					} 
				}
	    		break;
	    	}
			default:
				return super.onContextItemSelected(item);
	    	}
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	// Syncs the freshly loaded playlist with what the service is currently playing.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Needs both the service and the new list; otherwise nothing is synced.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// If the service's list differs in content but is the same playlist as the new
				// one, the service's current track is carried over; a different playlist makes the
				// method return without touching the service.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it still points at the service's current
					// item; otherwise that item is looked up in the new list, first as an item,
					// then by URI, and -1 results when the service has no current item. An invalid
					// result leaves the new list's index alone.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Playback state is copied from the service even when the contents are equal.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// Also reached when the service had no playlist, so the new list is simply handed
			// over.
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}

	private boolean isCacheFilePresent(String uri) {
		// False for a null or empty URI or an unbound cache service; otherwise checks that the
		// file at the cache service's path for that URI exists.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			// Stopping the blinker alone could leave the label hidden mid-blink, so it is forced
			// visible.
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			// The seek bar is looked up again because onStop releases it.
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void fetchTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clears the task and pending track at once, then posts the dialog work to the handler so
		// it runs on the handler's thread.
		trackInfoTask = null;
		this.pendingTrack = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				public void run() {
					
					removeDialog(3); // remove progress indicator
					final String message = System.getProperty("line.separator");
					
					// No info, or the shared empty instance compared by reference, yields the item
					// title alone and no stream section.
					if (info == null || info == ShoutcastInfo.empty()) {
						
						trackInfoTitle = item.getTitle();
						trackInfoShoutcast = "";
					}
					else {

						// With item title "Station" and song title "Tune", the title becomes
						// Station, a blank line, then Tune.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.getTitle() + message + message + info.getSongTitle();						
						}
						else {
							trackInfoTitle = item.getTitle();
						}

						// The stream section lists status, current and unique listeners, peak
						// listeners, max listeners and bitrate, one per line; a status of 0 counts
						// as offline.
						StringBuffer shoutcast = new StringBuffer();
						
						if (info.getStatus() != 0) {
							shoutcast.append(getString(R.string.metadata_status_online));	
						}
						else {
							shoutcast.append(getString(R.string.metadata_status_offline));
						}
						shoutcast.append(message); 
						
						shoutcast.append(getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()));
						shoutcast.append(message);
						
						shoutcast.append(getString(R.string.metadata_peak_listeners, info.getPeakListeners()));
						shoutcast.append(message);
						
						shoutcast.append(getString(R.string.metadata_max_listeners, info.getMaxListeners()));
						shoutcast.append(message);
						
						shoutcast.append(getString(R.string.metadata_bitrate, info.getBitrate()));

						trackInfoShoutcast = shoutcast.toString();
					}
					// Artist, album and year are cleared because stream metadata gives none, so
					// those rows stay hidden in the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.getDescription();
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}
	
	/**
	 * False for a null URL or for the URL recorded in lastErrorUrl.
	 */
	private boolean isDifferentUrl(String url) {
		boolean different = false;
		if (url != null && !url.equals(lastErrorUrl)) {
			different = true;
		}
		return different;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		// Dialog ids: 0 comes from DialogFactory, 2 is track info and 3 is the fetch progress
		// indicator.
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2:
			// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its child
			// views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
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
			
		case 3: // progress indicator
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = (Dialog) progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling progress also cancels the running fetch and drops the pending
					// track, but only when a task is recorded.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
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

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView titleView;
		TextView artistView;
		View artistHeading;
		View artistLine;
		TextView albumView;
		View albumHeading;
		View albumLine;
		TextView shoutcastView;
		View shoutcastHeading;
		View shoutcastLine;
		TextView descriptionView;
		View descriptionHeading;
		View descriptionLine;
		TextView yearView;
		View yearHeading;
		View yearLine;

		// Runs on every showDialog call, and also when managed dialogs are shown again after
		// recreation, which restarts a pending fetch from the restored pendingTrack.
		switch (id) {
		case 2: {
			if (showingTrackInfo) {
				if (this.trackInfoView != null) {
					// title					
					titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						// An empty or null title falls back to the track_has_no_title string.
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
							titleView.setText(this.trackInfoTitle);
						}
						else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}
					// artist
					artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					// Each optional field shows its heading, divider line and text only when
					// non-empty, and otherwise hides all three with GONE so no gap remains; album,
					// year, stream and description follow the same pattern.
					artistLine = trackInfoView.findViewById(R.id.artist_line);
					artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(this.trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}						
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}						
					}
					// album
					albumHeading = trackInfoView.findViewById(R.id.album_heading);
					albumLine = trackInfoView.findViewById(R.id.album_line);
					albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(this.trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}						
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}						
					}
					// year
					yearHeading = trackInfoView.findViewById(R.id.year_heading);
					yearLine = trackInfoView.findViewById(R.id.year_line);
					yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(this.trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}						
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}						
					}
					// shoutcast
					shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(this.trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}						
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}						
					}
					// description
					descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					descriptionLine = trackInfoView.findViewById(R.id.description_line);
					descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(this.trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							
							// The scroll is posted so it runs after layout, when the restored
							// offset can take effect; it happens only when a description is
							// present.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}										
								});
							}							
						}						
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}						
					}
				}
			}
			break;
		}
		case 3: {
			
			// Starts the fetch for pendingTrack: stream metadata for live streams, embedded tags
			// from an asset file descriptor, or a remote lookup by URI.
			final AudioItem item = this.pendingTrack;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					
					// A stream URL that failed before is not queried again; empty info is shown at
					// once instead.
					if (isDifferentUrl(item.getUri())) {		
						pendingTrack = item;
						ShoutcastTask.MetadataCallback callback = new ShoutcastTask.MetadataCallback() {

							@Override
							public void onMetadata(final ShoutcastInfo info) {
								fetchTrackInfo(item, info);
							}

							@Override
							public void onError(final String url, final int statusCode) {
								switch (statusCode) {
								case -3:
								case -1:
									lastErrorUrl = url;
									break;
								default:
									break;
								}
							}

						};
						ShoutcastTask shoutcastTask = new ShoutcastTask(callback);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.getUri() });
					}					
					else {
						fetchTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else {
			    	this.pendingTrack = item;
			    	// Shared by the asset and remote tasks: closes the progress dialog, fills the
			    	// fields from the result or blanks when it is null, and shows dialog 2.
			    	TrackInfoCallback callback = new TrackInfoCallback() {
			    		@Override
						public void onTrackInfo(final TrackInfo trackInfo) {
							removeDialog(3); // remove progress indicator
							pendingTrack = null;
							trackInfoTitle = item.getTitle();
							if (trackInfo != null) {
								trackInfoArtist = trackInfo.getArtist();
								trackInfoAlbum = trackInfo.getAlbum();
								trackInfoYear = trackInfo.getYear();
							}
							else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.getDescription();
							trackInfoScrollY = 0;
							showingTrackInfo = true;
					    	trackInfoTask = null;
							showDialog(2);
						}
			    	};
			    	if (item.isAsset()) {
			    		AssetInfoTask assetTask = new AssetInfoTask(callback);
				    	trackInfoTask = assetTask;
						try {
							String fileUrl = item.getUri();
							// Assets live under the playlist folder when one is set; folder
							// "music" and URI "a.mp3" open "music/a.mp3".
							String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								fileUrl = folder + "/" + fileUrl;
							}						
							AssetFileDescriptor afd = this.getAssets().openFd(fileUrl);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							this.pendingTrack = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									public void run() {
										removeDialog(3);
										pendingTrack = null;
										trackInfoTask = null;
										trackInfoTitle = item.getTitle();
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.getDescription();
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}	
			    	}
			    	else {
			    		RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
				    	trackInfoTask = remoteTask;
				    	remoteTask.execute(new String[] { item.getUri() });			    	
			    	}
				}
			}
			else if (this.handler != null) {
				this.handler.post(new Runnable() {
					public void run() {
						removeDialog(3);
						Toast.makeText(Radio31964.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
			break;
		}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	@SuppressWarnings("deprecation")
	private boolean hasTelephony() {
		boolean allowed = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				allowed = false;
			}
		}
		return allowed;
	}

	/**
	 * Requires mounted external storage and a valid index. Live streams are refused, and so is a
	 * ringtone on a device without telephony; otherwise the track, the playlist folder and the
	 * type go to SetRingtoneService, which reports back by broadcast.
	 */
	private void setAsRingtone(final int index, final int type) {
		final String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (this.playlist != null) {
				AudioItem track = null;
				if (this.playlist.isValidIndex(index)) {
					track = this.playlist.getItem(index);
				}
				if (track != null) {
					if (track.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();		
					}
					else {						
			        	Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_TYPE", type);
			        	startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();	
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}		
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Accepts only the three RingtoneManager types used here; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String typeLabel;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeLabel = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeLabel;		
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			}
			else if ("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR".equals(action)) {
				
			}
		};
	};

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app146691.Radio31964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is decided against the old playlist, before the loaded one
				// replaces it; it is false when the service is unbound or holds a different
				// playlist.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				RepeatMode repeatMode = RepeatMode.OFF;
				// getShuffleMode runs while the old playlist is still set, so the previous shuffle
				// mode carries over; repeat is always reset to OFF.
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio31964_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					syncWithServicePlaylist(playlist);
					updateListView(getListView());
					// The loaded list is saved back through the manager right after it is shown.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}
					updateNowPlayingUi();
					if (audioService != null && isServiceUsingPlaylist()
							&& audioService.getState() == PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev130378.app146691.Radio31964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, a full expansion from the resource arrays is
				// started instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev130378.app146691.Radio31964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Radio31964_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					syncWithServicePlaylist(playlist);
					updateListView(getListView());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshSpinner();
			}
			else if ("com.mivorio.dev130378.app146691.Radio31964.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name outside
					// PlaylistStatus; only ERROR_EXPANDING hides the spinner.
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	private Intent createShareIntent() {
		String nowPlaying = "";
    	if (audioService != null && audioService.hasTrack()) {
			String trackTitle = audioService.getNowPlayingText();
	    	// The no_track placeholder is not shared as a title; the stream URL is appended when
	    	// the item has one.
	    	if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
	    		nowPlaying = getString(R.string.listening_to, trackTitle);
	    	}
			AudioItem track = audioService.getCurrentItem();
	    	if (track != null && track.hasUrl()) {
	    		if (nowPlaying.length() > 0) {
		    		nowPlaying += " ";
	    		}
	    		nowPlaying += track.getUri();
			} 
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlaying = formatNowPlaying(playlist.getCurrentItem());
		} 
		if (nowPlaying.length() == 0) {
			nowPlaying = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
		}
    	Intent intent = new Intent(Intent.ACTION_SEND);
    	intent.setType("text/plain");
    	intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		return intent;    	
	}
	
	/**
	 * Present artist, album and year follow the title in parentheses, e.g. "Song" with artist
	 * "Band" and year "1999" gives "Song (Band, 1999)". The URL follows when hasUrl() is true,
	 * and without a title the URL alone is used. The result is always wrapped in listening_to.
	 */
	private String formatNowPlaying(AudioItem track) {
		String nowPlaying = "";
		if (track != null) {
			String trackTitle = track.getTitle();
	    	if (trackTitle != null && trackTitle.length() > 0) {
	    		String trackArtist = track.getArtist();
	    		String trackAlbum = track.getAlbum();
	    		String trackYear = track.getYear();
	    		boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
	    		boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
	    		boolean hasYear = trackYear != null && trackYear.length() > 0;
	    		if (hasArtist || hasAlbum || hasYear) {
	    			trackTitle += " (";
	    			if (hasArtist) {
	    				trackTitle += trackArtist;
	    				if (hasAlbum) {
		    				trackTitle += ", " + trackAlbum;	    					
	    				}
	    				if (hasYear) {
	    					trackTitle += ", " + trackYear;
	    				}
	    			}
	    			else if (hasAlbum) {
	    				trackTitle += trackAlbum;
	    				if (hasYear) {
	    					trackTitle += ", " + trackYear;
	    				}	    				
	    			}
	    			else if (hasYear) {
	    				trackTitle += trackYear;
	    			}
	    			trackTitle += ")";
	    		}
	    		nowPlaying = trackTitle;
	    		if (track.hasUrl()) {
		    		if (nowPlaying.length() > 0) {
			    		nowPlaying += " ";
		    		}
		    		nowPlaying += track.getUri();
				} 
			}
			else {
				String trackUrl = track.getUri();
				if (trackUrl != null && trackUrl.length() > 0) {
					nowPlaying = track.getUri();
				}
			} 
		}
		return getString(R.string.listening_to, nowPlaying);
    }
	
	@Override
	public void onClick(View view) {
    	if (view != null) {
    		int id = view.getId();
    		if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the activity's list to the service and sends its current index,
					// or 0 when there is no playlist, along with player type 3.
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			    	intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", playlist != null ? this.playlist.getCurrentIndex() : 0);
			    	intent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);			    	
					startService(intent);
				}
    		}
    		else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
    		}
    		else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
    		}
    		else if (id == R.id.prev) {
				// When the service plays this list it moves to the previous track; otherwise only
				// the local cursor moves and the rows redraw.
				if (isServiceUsingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
	        	else if (this.playlist != null) {
        			this.playlist.previous();
	            	BaseAdapter adapter = (BaseAdapter) getListAdapter();
			    	if (adapter != null) {
			    		adapter.notifyDataSetChanged();
			    	}	        		
	        	}
	        	else {
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
    		}
    		else if (id == R.id.next) {
				if (isServiceUsingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
	        	else if (this.playlist != null) {
        			// Local advance uses MANUAL mode, as a user-driven step.
        			this.playlist.next(AdvanceMode.MANUAL);
	            	BaseAdapter adapter = (BaseAdapter) getListAdapter();
			    	if (adapter != null) {
			    		adapter.notifyDataSetChanged();
			    	}	        		
	        	}
	        	else {
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
    		}
    		else if (id == R.id.indicator_shuffle_box) {
    			// Toggles between SEQUENTIAL and SHUFFLE, with a toast confirming the new mode.
    			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
    				applyShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			}
    			else {
    				applyShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    			}
    		}
    		else if (id == R.id.indicator_repeat_box) {
    			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
    			// playlist as OFF.
    			RepeatMode repeatMode = (this.playlist != null ? this.playlist.getRepeatMode() : RepeatMode.OFF);
    			switch (repeatMode) {
    			case OFF:
    				applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));				
    				break;
    			case ONE_TRACK:
    				applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));		
    				break;
    			case ALL_TRACKS:
    				applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));		
    				break;
    			default:
    				break;
    			}
    		}
    	}
	}
	
	/**
	 * Without the menu item yet, only startProgressWhenReady is set, and onCreateOptionsMenu shows
	 * the spinner later.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.startProgressWhenReady = false;
		}
		else {
			this.startProgressWhenReady = true;
		}		
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		this.startProgressWhenReady = false;
	}
	
	private void updateNowPlayingUi() {
		// Acts only when the service plays this list. The title is rewritten only after
		// trackTitleView was cleared, and a -1 position shows 0:00.
		if (this.audioService != null && isServiceUsingPlaylist()) {
			if (this.audioService.hasTrack()) {
				if (this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());				
				}
		    	int position = this.audioService.getPosition();
	    		if (position != -1) {
	    			this.setTimeText(TimeFormatter.format(position));
	    		}
	    		else {
	    			this.setTimeText("0:00");
	    		}
		        if (this.audioService.isPlaying() && timeCurrentView != null) {
		        	// Removing callbacks first keeps at most one updater queued on the time view.
		        	timeCurrentView.removeCallbacks(progressUpdater);
		        	timeCurrentView.postDelayed(progressUpdater, 1000);
		        }
			}
			else {
				this.setTimeText("0:00");
			}
			updatePlayPauseButtons(this.audioService.isPlaying());
	    	
		}
	}

	/**
	 * The manager loads Radio31964_playlist.json subject to the given max age and answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio31964.PlaylistManager.action.LOAD", null, this, Radio31964_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio31964_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio31964.PlaylistManager.action.SAVE", null, this, Radio31964_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio31964_playlist.json");
		// The playlist is handed over statically before the service starts, since the intent
		// carries only the file name.
		Radio31964_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Broadcasts are ignored unless the service plays this activity's list.
			if (isServiceUsingPlaylist()) {
				if ("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED".equals(action)) {
					// The state name must match a PlaybackState constant, otherwise valueOf
					// throws.
					PlaybackState state = PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev130378.app146691.extra.STATE"));
									
					switch(state) {
						
					case Playing:
						updateNowPlayingUi();
						
						updatePlayPauseButtons(true);
						
						stopBlinking();
						break;
						
					case Paused:
						updatePlayPauseButtons(false);
						
						startBlinking();
						break;
					
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
						
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						
						stopBlinking();
						// On stop the title is cleared, unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}					
						break;

					default:
						break;
					}					
					// Every state change redraws the rows so each row can reflect the new state.
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
			    	if (adapter != null) {
			    		adapter.notifyDataSetChanged();
			    	}
				}
				else if ("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED".equals(action)) {

					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);	
						setTimeText(TimeFormatter.format(position));
					}
					else {
						int position = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}					
				}
				else if ("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track; while stopped with a title other than no_track,
					// the new text is blanked.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.mivorio.dev130378.app146691.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}	
	
	/**
	 * Reconciles cache states in the background: a cached flag is cleared when caching is off or
	 * the file is gone, QUEUED downloads restart when auto-download is on, and stale PLAYING or
	 * STREAMING marks become STOPPED. Any change triggers a redraw in onPostExecute.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Void, Object> {

	    Radio31964 activity;

		@Override
		protected final Object doInBackground(final Object[] empty) {

		    Boolean changed = false;
		    
			if (this.activity.playlist != null 
					&& this.activity.cacheService != null) {
				
				boolean autocacheEnabled = CachePrefs.isCacheEnabled();
				boolean cachePlayedEnabled = CachePrefs.isAutoDownloadEnabled();

				if (this.activity.audioService != null) {
					// When the lists differ, a placeholder item stands in; sameItem then has no
					// effect, since every use pairs it with sameList.
					boolean sameList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					AudioItem track = null;
					if (sameList) {
						track = this.activity.audioService.getCurrentItem();
					}
					else {
						track = AudioItem.empty();
					}
					
					int numTracks = this.activity.playlist.size();
					
					for (int i = 0; i < numTracks; i++) {
						// Cancellation is checked once per track, so onStop can stop a long loop
						// early.
						if (isCancelled()) {
							break;
						}
						
						// evicted marks any state change for this item, not only removals.
						boolean evicted = false;
						
						final AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.getUri();
							
							boolean sameItem = item.isSameAs(track);
							
							if (this.activity.cacheService.contains(uri)) {
								final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
							
								// A cached flag with caching disabled or the file missing is
								// cleared.
								if (cacheItem.isCached() && (!autocacheEnabled || !this.activity.isCacheFilePresent(uri))) {
									this.activity.cacheService.setCached(uri, false);
									evicted = true;	
								}

								// recover from unclean shutdown of previous run 
								CacheState state = cacheItem.getState();
								if (cachePlayedEnabled && state == CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.getType().isLiveStream()) {
											this.activity.cacheService.download(item.getUri(), false, false);
					    				}
									}
								}
								else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									if (!sameList || !sameItem) {
										this.activity.cacheService.setState(uri, CacheState.STOPPED);
										evicted = true;
									}
								}
							}
							// The service's current item gets STREAMING or PLAYING when playing,
							// or PAUSED when paused.
							if (sameList && sameItem) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setState(uri, CacheState.STREAMING);
										evicted = true;
									}
									else {
										this.activity.cacheService.setState(uri, CacheState.PLAYING);
										evicted = true;																			
									}
								}
								else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setState(uri, CacheState.PAUSED);
									evicted = true;	
								}
							}
							changed |= evicted;
						}
					}						
				}
				else {
					// With no service bound, only the cached-flag check runs for each track.
					int numTracks = this.activity.playlist.size();
					for (int i = 0; i < numTracks; i++) {
						if (isCancelled()) {
							break;
						}

						boolean evicted = false;
						
						final AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.getUri();
							
							if (this.activity.cacheService.contains(uri)) {
								final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
							
								if (cacheItem.isCached() && (!autocacheEnabled || !this.activity.isCacheFilePresent(uri))) {
									this.activity.cacheService.setCached(uri, false);
									evicted = true;	
								}

							}
							
							changed |= evicted;
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(final Object result) {
		    // The adapter redraws only when the task was not cancelled and something changed.
		    final Boolean changed = (Boolean) result;
		    if (!isCancelled() && changed.booleanValue()) {
		    	BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
		    	if (adapter != null) {
		    		adapter.notifyDataSetChanged();
		    	}
		    }
		}

		@Override
		protected final void onCancelled() {

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

    	Radio31964 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
		};
	};
	
	/**
	 * Reuses a single Toast so a new message replaces the one shown rather than queuing behind it.
	 */
	private void showToast(String message) {
        if (message != null && message.length() > 0) {
        	if (this.toast == null) {
    			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	}
			if (this.toast != null) {
				toast.setText(message);
				toast.show();
			}	            				
        }
	}   
	
	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible: pause shows only while playing and the service
		// uses this list.
		boolean active = playing && isServiceUsingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
	    }
	    if (playButton != null) {
	    	if (active) {
	    		playButton.setVisibility(View.GONE);
	    	}
	    	else {
	    		playButton.setVisibility(View.VISIBLE);
	    	}
	    }	            		
	    if (pauseButton == null) {
	    	pauseButton = (ImageButton) this.findViewById(R.id.pause);
	    }
	    if (pauseButton != null) {
	    	if (active) {
	    		pauseButton.setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		pauseButton.setVisibility(View.GONE);
	    	}	            			
	    }
	}
	 
	private void setTimeText(final String time) {
		// The time view is looked up lazily and cached, and writes are skipped when the layout has
		// no such view.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}
	
	private void setTrackTitle(final String title) {
		// statusText is updated even when no title view exists, so the text still survives
		// recreation.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

}
