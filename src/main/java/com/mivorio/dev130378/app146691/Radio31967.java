/*
 * Shows a radio playlist in a list with play, pause and stop controls, and drives playback through
 * a bound AudioService while a bound AudioCacheService tracks downloads. In onCreate the playlist
 * is either built at once from resource arrays or requested from Radio31967_PlaylistManager, which
 * answers with broadcasts that PlaylistManagerReceiver turns into a new playlist. onStart binds
 * both services and registers the receivers, and onStop unbinds and unregisters them. The
 * playlist, audioService and cacheService fields are shared by the menus, the receivers and the
 * service connections, and nearly every method checks them for null before use. Track info
 * dialogs, ringtone requests and share intents are built from the same playlist.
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
 * The activity is also the click listener for the inflated control buttons; onClick tells them
 * apart by view id.
 */
public class Radio31967 extends SherlockListActivity implements View.OnClickListener {
	private static boolean sEnabled = true;

	/**
	 * Shared by every instance of the activity; onCreate asks it for the "list" style when it sets
	 * up the action bar.
	 */
	private static ThemeHelper.ActionBarStyler sActionBarHelper = new ThemeHelper.ActionBarStyler();
	/**
	 * The value -1 means not resolved yet. onCreate looks the theme up only while the field still
	 * holds -1, and the share texts later use it to get the app name.
	 */
	int themeId = -1; // set in onCreate
	/**
	 * Overwritten from PodcastPreferences on every onStart, so this default only holds before the
	 * first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// UI elements
	private TextView titleView;
	/**
	 * timeView, titleView and seekBar are looked up lazily by setTimeText, setTitleText and the
	 * Stopped handler. onStop clears titleView and seekBar so that the next use looks them up
	 * again.
	 */
	private TextView timeView;
	private SeekBar seekBar;
	private ImageView artView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Mirrors the last text given to setTitleText, even when no title view was found. It is saved
	 * in the instance state and compared against the no_track string to decide whether a stop
	 * clears the title.
	 */
	private String statusText;

	/**
	 * A single Toast is reused so that a new message replaces the one showing instead of queuing
	 * behind it.
	 */
	private Toast toast = null;

	// Receivers and services
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared only in onStop. It stops onStart from binding a
	 * second time while the first bind is still pending.
	 */
	private boolean bindRequested = false;
	/**
	 * Assigned in onServiceConnected and cleared in onDestroy. onServiceDisconnected only clears
	 * serviceBound, so this reference can outlive the connection.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	
	// Ringtone operations
	private boolean ringtoneEnabled = false;
	/**
	 * This flag, together with ringtoneEnabled just above and alarmEnabled below, decides both
	 * whether the context menu offers the sound entry and whether onContextItemSelected acts on
	 * it.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private SetRingtoneReceiver ringtoneReceiver;	
	private boolean shareMenuEnabled = true;
	
	// User's playlist
	private Playlist playlist;
	/**
	 * Added to adapter positions in onListItemClick and in both context menu methods to turn a
	 * list row into a playlist index.
	 */
	private int playlistOffset;
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/*package*/ boolean showingTrackInfo; // dialog
	/*package*/ TrackInfoTask infoTask;
	/*package*/ String trackInfoTitle;
	/*package*/ String trackInfoArtist;
	/*package*/ String trackInfoAlbum;
	/*package*/ String trackInfoYear;
	/*package*/ String trackInfoShoutcast;
	/*package*/ String trackInfoDescription;
	/*package*/ int trackInfoScrollY;
	/*package*/ AudioItem pendingItem;	
	/*package*/ volatile String lastFailedUrl;
	
	/**
	 * Set by cacheConnection. When it is null the context menu download and delete actions send an
	 * intent to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Only ever cleared here, in cacheConnection.onServiceDisconnected.
	 */
	private Playlist.PlaylistLoader cacheHelper;
	/**
	 * Started on every cache connection and cancelled in onStop, so it never runs while the
	 * activity is stopped.
	 */
	private CacheStatusTask cacheStatusTask;
    /**
     * True when the resource playlist must be expanded by Radio31967_PlaylistManager. It decides
     * whether onRestart, onStop and the refresh menu talk to that manager.
     */
    private boolean playlistExpandable;
    /**
     * While false, onCreateOptionsMenu removes the share action item.
     */
    private boolean shareActionEnabled = false;
    /**
     * When true, the next refreshList or service connection starts track 0. Both places clear it
     * afterwards.
     */
    private boolean pendingPlay;

	/**
	 * BlinkTimer runs this toggle to flash the elapsed time while playback is paused.
	 */
	private boolean blinkState = false;
	private boolean retainingInstance;
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(timeView != null) {
				if(blinkState) {
					timeView.setVisibility(View.VISIBLE);
				} else {
					timeView.setVisibility(View.INVISIBLE);
				}
				// Flips the flag, so successive ticks alternate between visible and invisible.
				blinkState = !blinkState ? true : false;
			}
		}
	});
	/**
	 * Filled in onCreate from the default display's rotation; it stays -1 if no display is
	 * returned.
	 */
	private int lastRotation = -1;
	
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
	 * playlists and saved across recreation.
	 */
	private boolean needRefresh;
	private MenuItem refreshItem;
	/**
	 * Records a progress request made before the menu existed. onCreateOptionsMenu shows the
	 * spinner when it finds this set.
	 */
	private boolean refreshPending;

    /**
     * Captured in onSaveInstanceState and onRestoreInstanceState, applied once in onResume, then
     * dropped.
     */
    private Parcelable savedListState;	
    
	// Implement Runnable to update progress
	private final Handler handler = new Handler();
    /**
     * Polls the service position about once a second. It reposts itself only while the service
     * reports playing, so a pause or stop ends the chain until updatePlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int time = audioService.getPosition();
					// A position of -1 means the service has none, so the time label falls back to
					// 0:00.
					if (time != -1) {
						seekBar.setProgress(time);
						setTimeText(TimeFormatter.format(time));
					} else {
						seekBar.setProgress(time);
						setTimeText("0:00");
					}
					// The repost goes through the seek bar when there is one, and otherwise
					// through timeView.
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int time = audioService.getPosition();
					if (time != -1) {
						setTimeText(TimeFormatter.format(time));
					} else {
						setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Builds the UI, wires the controls, restores saved dialog and menu state, and then either
	 * builds the playlist right away or asks the playlist manager for it. The order matters: the
	 * restored flags are read before the playlist decision uses showingTrackInfo and postponeLoad.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        
        // The controls come from a ViewStub. If the layout has no stub, this step is skipped and
        // the buttons below are looked up directly.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // No id is forced, so the inflated controls keep the ids from their layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation returns nothing, the stub is hidden so it takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
	            TextView trackTitleView = (TextView)inflated.findViewById(R.id.track_title);
	            if(trackTitleView != null) {
					try {
						// A color string that cannot be parsed leaves the title at its layout
						// color rather than failing onCreate.
						trackTitleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch(IllegalArgumentException e) {
						// ignore
					}
	            }
            }
        }
        
        // Wiring up controls
        if(playButton == null) {
        	// Each button is looked up only if still null and gets a listener only if it exists,
        	// so a layout without one of them still works.
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
        	playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        if(stopButton == null) {
        	stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null) {
                stopButton.setOnClickListener(this);
        }
        
		// set up action bar
		if(themeId == -1) {
			// Resolved once. Later starts reuse this id in onStart and in the share texts.
			themeId = ThemeHelper.getThemeId(this);
		}
		ActionBar ab = getSupportActionBar();
		if(ab != null) {
			// The action bar style comes from the shared styler under the "list" key, and then the
			// resolved theme is applied on top.
			ThemeHelper.setupActionBar(ab, false, sActionBarHelper.getStyle(this, "list"));
			ThemeHelper.applyTheme(this, ab, themeId);
		}		

		ListView lv = getListView();
		// The list is registered so that long presses open the menu built in onCreateContextMenu.
		registerForContextMenu(lv);
		View frosting = findViewById(R.id.background_frosting);
		if(frosting != null) {
			// 0x7F333333 is ARGB: alpha 0x7F, which is 127 of 255 and about half opaque, over dark
			// grey 0x333333.
			frosting.setBackgroundColor(0x7F333333);
		}
		
		boolean postponeLoad;
		// These keys must match the ones written in onSaveInstanceState. A fresh start skips this
		// block and postponeLoad stays false.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Loading is postponed when a track info fetch was in flight (pendingItem saved) or
			// when the info dialog was showing.
			postponeLoad = pendingItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); // null if not set
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTitleText(statusText);
			}
			// The refresh spinner and refresh item flags come back from the bundle, so a recreated
			// menu shows the same state.
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			postponeLoad = false;
		}
		// No automatic play on creation. The flag only becomes true if code elsewhere sets it
		// before refreshList or the service connection runs.
		pendingPlay = false;
		// When the manager is idle, the playlist is either requested from it or built here; when
		// it is already loading or expanding, its broadcast will deliver the playlist.
		if(!Radio31967_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio31967_track_types,
					R.array.Radio31967_track_files);			
			if(playlistExpandable) {
				needRefresh = true;
				// Max age 24*60*60*1000 = 86,400,000 ms, which is one day. It drops to 0 when a
				// track info dialog or fetch is being restored.
				loadPlaylist(!showingTrackInfo && !postponeLoad ? 24*60*60*1000 : 0);
				// will expand later
			} else {
				// Non-expandable playlists are built on the spot from the four resource arrays
				// with automatic advance, repeat off and the resolved shuffle mode, then shown at
				// once.
				playlist = new Playlist.PlaylistExpander(this)
				.setPath("Radio31967/radio_playlist_146691_130378_31967")
				.addTracks(this,
						R.array.Radio31967_track_files,
						R.array.Radio31967_track_titles,
						R.array.Radio31967_track_descriptions,
						R.array.Radio31967_track_types)
				.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
				.setShuffleMode(getPlaylistMode())
				.setRepeatMode(Playlist.RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
				// Creates the adapter and restores the saved scroll position, since no manager
				// broadcast will come for this playlist.
				refreshList(lv);
			}
		} else {
			// On a fresh start the expandable flag is worked out here; after recreation the bundle
			// value read above is kept.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio31967_track_types,
						R.array.Radio31967_track_files);
				needRefresh = playlistExpandable;
			}
			// Shows the spinner now, or defers it through refreshPending until the menu exists.
			if(Radio31967_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// set volume control stream to audio
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The content layout is passed to ActivityHelper so it can manage that container.
		ActivityHelper.onCreate(this, (LinearLayout)this.findViewById(R.id.contentLayout));
		WindowHelper.setup(this);

		// remember current rotation
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay can return null; lastRotation then keeps -1.
		if(display != null) {
			lastRotation = display.getRotation();
		}
    }
	
    /**
     * Runs on each return to the foreground. It binds both services and registers the three
     * receivers, and onStop undoes all of it.
     */
    @Override
    protected void onStart() {
    	super.onStart();
		
		ActivityHelper.onStart(this);
		// The theme is applied again on each start; the play mode is then reread from
		// PodcastPreferences.
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		// get playback type
		playerType = PodcastPreferences.getPlayMode(this);        

		// bind to service
		if(!serviceBound && !bindRequested) {
			// Marked before bindService so a second onStart during the pending bind does not bind
			// again.
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev130378.app146691.audio.action.START", null, this, AudioService.class);
			// The same player type value 3 is sent with the play intent in onClick.
			intent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound whenever not connected; its connection callback starts the
		// cache status scan.
		if(!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created only when its field is null. onStop clears the fields, so every
		// start registers a fresh set.
		if(audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev130378.app146691.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if(ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		// The playlist manager sends five actions; PlaylistManagerReceiver handles the results of
		// loading, expanding and saving, and errors.
		if(playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.Radio31967.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app146691.Radio31967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app146691.Radio31967.PlaylistManager.broadcast.PLAYLIST_SAVED");	        
			filter.addAction("com.mivorio.dev130378.app146691.Radio31967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app146691.Radio31967.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Does nothing until the audio service has connected, so on a first start the UI is
		// refreshed again from onServiceConnected.
		updatePlaybackUi();
	}

	/**
	 * Only expandable playlists react. The manager's saved status picks the path: EXPANDED expands
	 * again, and SAVED reloads with a one day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if(playlistExpandable) {
			ActivityHelper.onRestart();
			// Any other status leaves the current list as it is.
			PlaylistStatus status = Radio31967_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(24*60*60*1000);
			}
		}
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	
	    // Applied once and then dropped, so later resumes keep the user's scroll position.
	    if (savedListState != null) {
    	    getListView().onRestoreInstanceState(savedListState);
    	    savedListState = null;
    	}

    	ActivityHelper.onResume(this);          
    }

    @Override
	public void onBackPressed() {
    	ActivityHelper.onBackPressed(this);
    	
    	super.onBackPressed();
	}
    
	/**
	 * Saves the list position and playlist state to preferences each time the activity leaves the
	 * foreground, then resets the retain flag set in onRetainNonConfigurationInstance.
	 */
	@Override
	protected void onPause() {
		ActivityHelper.onPause(this);
				
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
    
    /**
     * Undoes onStart in reverse. It saves the playlist, cancels the cache scan, unbinds both
     * services, unregisters the receivers, and drops cached views and the spinner.
     */
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	// save playlist now (background)
		if(playlistExpandable && !Radio31967_PlaylistManager.isSavingOrExpanding(this)) {
			// The save is skipped while the manager is already saving or expanding, so two writes
			// of the playlist file never overlap from here.
			savePlaylist();
		}

		// cancel(true) may interrupt the scan; onPostExecute also checks isCancelled, so a late
		// result no longer refreshes the list.
		if(cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		
		// bindRequested is reset too, so the next onStart binds again.
		if(serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if(audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cleared so that the next setTitleText and the Stopped handler look the views up again.
		titleView = null;
		seekBar = null;
		
		// This also clears refreshPending, so a spinner request does not survive a stop.
		hideRefreshProgress();

		ActivityHelper.onStop(this);    	
    }
    
    /**
     * Stops the blinker, cancels any running track info task and drops views and service
     * references for the final teardown.
     */
    @Override
    protected void onDestroy() {
    	ActivityHelper.onDestroy(this);
    	super.onDestroy();
    	if(blinker != null) {
			blinker.stop();
    	}
    	
    	// Cancelling here keeps a late callback from running against this destroyed activity.
    	if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;     	
    	
		audioService = null;
		
		if(artView != null) {
			artView.setImageDrawable(null);
			artView.setBackgroundDrawable(null);
			artView = null;
		}
    }	
    
    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
	public Object onRetainNonConfigurationInstance() {
    	retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
    
    /**
     * Writes the dialog, menu and playlist state that onCreate reads back. Each key must match the
     * one used there.
     */
    @Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);

    	// The list state is also kept in savedListState so onResume can apply it if the activity
    	// is not recreated.
    	savedListState = getListView().onSaveInstanceState();
    	outState.putParcelable("listState", savedListState);
		
		// pendingItem is written only when set, so the restored value is null when no fetch was in
		// flight.
		if(pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing;
		// otherwise the last stored offset is saved.
		if(showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if(sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY); 
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle); // null if not set
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// The refresh flags are saved so the recreated menu shows the same refresh item and
		// spinner.
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Stored until onResume applies it, because the list may not be filled yet at this point.
		savedListState = savedInstanceState.getParcelable("listState");
	}
    
    // Playlist expansion
    private void expandPlaylist() {
		// Asks the manager service to expand the resource playlist. The new playlist carries only
		// the path and modes; the intent names the four resource arrays to fill it from and the
		// JSON file name. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
		Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio31967.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio31967_PlaylistManager.class);
		// The shuffle mode is taken from the playlist currently shown, or from the service, before
		// this empty one replaces anything.
		Playlist playlist = new Playlist.PlaylistExpander(this)
		.setPath("Radio31967/radio_playlist_146691_130378_31967")
		.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
		.setShuffleMode(getPlaylistMode())
		.setRepeatMode(Playlist.RepeatMode.OFF)
		.setOwner(getClass().getName())
		.build();		
		// The playlist is handed over through a static setter before the service starts, so it is
		// in place when the manager runs.
		if(playlist != null) {
			Radio31967_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", R.array.Radio31967_track_files);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio31967_track_titles);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio31967_track_descriptions);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio31967_track_types);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio31967_playlist.json");
			// With this extra set to true, the manager is asked to save after expanding.
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);	
			this.showRefreshProgress();
		} else {
			// If the builder returns nothing, the user is told and the list is redrawn from the
			// playlist already held.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			ListView lv = getListView();
			refreshList(lv);
		}
    }
    
	// UI and playlist manipulation
	private void refreshList(ListView lv) {
	    // Builds the adapter on the first call and only swaps its playlist later, then restores
	    // the scroll position that savePlaylistState stored.
	    if(lv != null) {
	    	 if(getListAdapter() == null) {
	        	setListAdapter(new PlaylistAdapter(
						this,
						playlist,
						R.layout.audio_list_row_radio31967));
	        } else {
	        	PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
	        	if(adapter != null) {
	        		adapter.setPlaylist(playlist);
	        	}
	        }
	        
	        // listIndex and listTop are the first visible row and its top offset in pixels; both
	        // default to 0, the top of the list.
	        SharedPreferences pref = getPreferences(MODE_PRIVATE);
	        if(pref != null) {
	    		int firstVisible = pref.getInt("listIndex", 0);
	        	int firstViewTop = pref.getInt("listTop", 0);
	        	getListView().setSelectionFromTop(firstVisible, firstViewTop);
	        }
	        
	        // Runs only once both the playlist and the service exist, and clears pendingPlay so
	        // play starts at most once.
	        if(pendingPlay && playlist != null && audioService != null) {
	        	Playlist servicePlaylist = audioService.getPlaylist();
	        	boolean playingTracklist = playlist.isSamePlaylist(servicePlaylist);
				// && binds tighter than ||, so track 0 starts when the service is stopped, or when
				// it is paused on a different playlist. Paused on this same playlist leaves it
				// paused.
				if(audioService.isStopped()
						|| audioService.isPaused() && !playingTracklist) {
					playTrack(0);
				}
				pendingPlay = false;
	        }
	    }
	}
	
	/**
	 * Starts the track at the given playlist index. It makes this playlist the service's playlist
	 * and sends a play intent carrying the index.
	 */
	private void playTrack(int indexInPlaylist) {
		if(playlist != null) {
			playlist.setCurrentIndex(indexInPlaylist);
		}
		
		// The adapter item only checks that the row exists; the service is told the index, not the
		// item.
		AudioItem item = (AudioItem)getListAdapter().getItem(indexInPlaylist);
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.updatePlaylist();
			// Autoplay is switched off before the play intent so only the requested track starts.
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", indexInPlaylist);
			startService(intent);

			// Cleared so that the next title update looks the view up again.
			titleView = null;
			// If the service is not bound yet, the play intent is also used to bind;
			// onServiceConnected then refreshes the UI.
			if(!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Adds playlistOffset to the row position; a negative result is ignored and nothing plays.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int playlistIndex = playlistOffset + position;
		if(playlistIndex >= 0) {
			playTrack(playlistIndex);
		}
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Applies the repeat mode to the service and to the shown playlist, then stores its name under
	 * REPEAT_MODE in a shared preferences file.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		// commit() writes synchronously, so the value is on disk before the toast shows.
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", MODE_PRIVATE);
		if(pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
        // Menu callers pass null and get no toast; the repeat button passes a message.
        if(message != null && message.length() > 0) {
        	showToast(message);
        }
	}
	
	
	/**
	 * Sets the mode on the shown playlist and on the service's playlist object, which may be a
	 * different instance, then stores its name under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if(playlist != null) {
			playlist.setShuffleMode(mode);
		}
		// Reads the service playlist only when the service is bound.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null) {
			servicePlaylist.setShuffleMode(mode);
		}
		
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", MODE_PRIVATE);
		if(pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
        if(message != null && message.length() > 0) {
        	showToast(message);
        }
	}
	
	/**
	 * Resolves the mode in order: the shown playlist, then the service, then SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.getShuffleMode();
			} else if(audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Records the list position for refreshList. For example, if row 5 is the first visible row
	 * and 12 pixels of it are scrolled off, listIndex is 5 and listTop is -12.
	 */
	private void savePlaylistState() {
		int firstViewTop;
		int firstVisible = getListView().getFirstVisiblePosition();
	    View firstView = getListView().getChildAt(0);
	    // An empty list has no child view, so the offset is 0.
	    if(firstView == null) {
	    	firstViewTop = 0;
	    } else {
	    	firstViewTop = firstView.getTop();
	    }

	    SharedPreferences pref = getPreferences(MODE_PRIVATE);
	    if(pref != null) {
	    	SharedPreferences.Editor editor = pref.edit();
	    	if(editor != null) {
	    		editor.putInt("listIndex", firstVisible);
	    		editor.putInt("listTop", firstViewTop);
	    		// The player state and current index are written only when a playlist exists.
	    		if(playlist != null) {
	    			editor.putString("playerState", playlist.getPlayerState().name());
	    			editor.putInt("currentTrack", playlist.getCurrentIndex());
	    		}
	    		editor.commit();
	    	}
	    }
	}

	// Menu handling
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Builds the radio menu and then the default menu into the same Menu, removing share and
		// refresh when they are switched off.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When enabled, the share provider keeps its history in share_history.xml and gets a text
		// intent built from the current track.
		if(shareActionEnabled) {
			// Initialize the share action provider:
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				ShareActionProvider shareAction = (ShareActionProvider)shareItem.getActionProvider();
				if(shareAction != null)
				{
					String shareHistoryFileName = "share_history.xml";
					shareAction.setShareHistoryFileName(shareHistoryFileName);

					Intent shareIntent = createShareIntent();
					shareAction.setShareIntent(shareIntent);
				}
			}
		} else {
			// While sharing is off, the share item is removed so it never shows.
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed is shown now.
		if(needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshPending) {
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
	 * The shuffle cases leave handled false, so the item is still passed to
	 * ThemeHelper.handleOptionsItem and then to super. The repeat cases count as handled only when
	 * a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// Stop goes to the service as an intent and is handled even when no service is bound.
		case R.id.stop: {
			if(audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		case R.id.refresh: {
			// Saves the scroll position before expanding, so the rebuilt list reopens at the same
			// rows.
			savePlaylistState();
			expandPlaylist();
			handled = true;
			break;
		}
		case R.id.share: {
			startActivity(createShareIntent());
			handled = true;
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.repeat_mode_off: {
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}

		case R.id.goto_current_track: {
			// hasActivePlayback already ensures audioService is not null, so the later
			// dereferences run only for this list's own playback. Otherwise a toast says there is
			// no current track.
			if(hasActivePlayback() && audioService.hasTrack() && audioService.getPlaylist().getCurrentIndex() != -1) {
				getListView().setSelection(audioService.getPlaylist().getCurrentIndex());
				handled = true;
				break;
			}
			// alert
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		}

		// Unhandled items go to ThemeHelper first; super is tried only if ThemeHelper declines.
		if(!handled) {
			if (!ThemeHelper.handleOptionsItem(this, item)) {
				handled = super.onOptionsItemSelected(item);
			} else {
				handled = true;
			}
		}
		return handled;
	}
	
	/**
	 * True only when the service is bound and plays the same playlist this screen shows. Playback
	 * UI updates and the previous and next buttons depend on it.
	 */
	private boolean hasActivePlayback() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Builds the long press menu for one row, adding cache and sound entries according to the item
	 * type and the enabled flags.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Context items carry the list position as their item id and the action as their group id.
		// The ids are 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11 download and
		// play, 12 download, 13 cancel, 18 reset position and 19 delete.
		// onContextItemSelected adds playlistOffset back to the position.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The offset position is used to check the row and read the item, while the menu entries
		// keep the raw row position as their id.
		int position = info.position + playlistOffset;
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
				// Cache entries only for tracks that can be downloaded.
				if(item.isDownloadable() && !item.getType().isLiveStream()) {
					menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, info.position, 0, R.string.audio_context_menu_download);
					menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
					menu.add(18, info.position, 0, R.string.audio_context_menu_reset_position);
					menu.add(19, info.position, 0, R.string.audio_context_menu_delete_download);
				}
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry also needs a phone; notification, alarm and share need only their
			// flags.
			if(ringtoneEnabled && hasPhoneService()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}

	}

	/**
	 * Decodes the action from the group id and the row from the item id, then adds playlistOffset
	 * to get the playlist index.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		int selectedItemIndex = item.getItemId();
		// An item id of -1 carries no row, so it goes straight to super.
		if(selectedItemIndex != -1) {
			int playlistIndex = playlistOffset + selectedItemIndex;
			switch (item.getGroupId()) {
			case 1:
				if(ringtoneEnabled) {
					setAsSound(playlistIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(notificationEnabled) {
					setAsSound(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(alarmEnabled) {
					setAsSound(playlistIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			// The share text is built with formatListeningText; if that is empty, the app name is
			// used in the same format. A missing item or playlist shows an error toast instead.
			case 4:
				if(shareMenuEnabled) {
					Intent sharingIntent = null;
					if(playlist != null) {
						AudioItem currentItem = playlist.getItem(playlistIndex);
						if(currentItem != null) {
							String text = formatListeningText(currentItem);
							if(text.length() == 0) {             
								String fmt = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
								text = fmt;
							}
							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(sharingIntent != null) {
						startActivity(sharingIntent);
					}
				}
				break;
			// The item is stored and dialog 3 is shown; onPrepareDialog for that dialog starts the
			// fetch that reads pendingItem.
			case 6: {
				if(playlist != null) {
					AudioItem selected = playlist.getItem(playlistIndex);
					if(selected != null) {
						selected.getType().isLiveStream();
						pendingItem = selected;
						showDialog(3); // getting track info
					}
				}
	            break;
			}
			// Downloads without autoplay, only for downloadable items that are not live streams.
			// It calls the bound cache service, or falls back to a DOWNLOAD intent with AUTOPLAY
			// false.
			case 12: { // don't autoplay
				if(playlist != null) {
					AudioItem selectedItem = playlist.getItem(playlistIndex);
					if(selectedItem != null && selectedItem.isDownloadable()) {
						if(!selectedItem.getType().isLiveStream()) {
							if(cacheService != null) {
								cacheService.download(selectedItem.getUri(), false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", selectedItem.getUri());
								intent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			}
			case 11: { // autoplay
				if(playlist != null) {
					AudioItem selectedItem = playlist.getItem(playlistIndex);
					if(selectedItem != null && selectedItem.isDownloadable()) {
						if(!selectedItem.getType().isLiveStream()) {
							if(cacheService != null) {
								// Same as the download case, but the third argument and the
								// AUTOPLAY extra are true.
								cacheService.download(selectedItem.getUri(), false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", selectedItem.getUri());
								intent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				break;
			}
			// Cancel needs the bound cache service; there is no intent fallback here.
			case 13: {
				if(playlist != null) {
					if(cacheService != null) {
						AudioItem selectedItem = playlist.getItem(playlistIndex);
						if(selectedItem != null) {
							cacheService.cancelDownload(selectedItem.getUri());				
						}
					}
				}
				break;
			}
			// For the service's current track, the service is reset without autoplay and the
			// cached progress set to 0. Any other track only has its cached progress set to 0,
			// which needs the cache service. The list is redrawn only when something changed.
			case 18:
				if(playlist != null && audioService != null) {
					boolean doRefresh;
					// This checks both the playlist and the index, since the shown list may not be
					// the one the service is playing.
					boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(playlistIndex));
					if(isCurrent) {
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);
						audioService.reset();
						if(cacheService != null) {
							cacheService.setProgress(playlist.getUri(playlistIndex), 0);
						}
						doRefresh = true;
					} else if(cacheService != null) {
						cacheService.setProgress(playlist.getUri(playlistIndex), 0);
						doRefresh = true;
					} else {
						doRefresh = false;
					}
					if(doRefresh) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // delete
				if(playlist != null) {
					AudioItem selectedItem = playlist.getItem(playlistIndex);
					if(selectedItem != null) {
						if(cacheService != null) {
							cacheService.delete(selectedItem.getUri());				
						} else {
							Intent intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", selectedItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			// Stop and pause act only on the service's current track of this same playlist, and
			// they turn autoplay off first.
			case 17: { // stop
				if(audioService != null && playlist != null) {
					// playlist on screen may not be the one in the service
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}
			case 16: { // pause
				if(audioService != null && playlist != null) {
					// playlist on screen may not be the one in the service
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}
			case 15: // play
				playTrack(playlistIndex);
				break;
			case 14: // play
				playTrack(playlistIndex);
				break;
			// Unknown groups return super's answer directly instead of being marked handled.
			default:
				return super.onContextItemSelected(item);
			} // end switch
			handled = true;
		} else { // itemId is -1
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	
	/**
	 * Receives the stream metadata from the ShoutcastTask callback in onPrepareDialog. It clears
	 * the fetch state and posts the dialog work to the handler so it runs on the thread that
	 * created the handler.
	 */
	private void showTrackInfoDialog(AudioItem item, ShoutcastInfo si) {
		infoTask = null;
		pendingItem = null;

		if(handler != null) { // by convention, only use handler if activity is still around
			final AudioItem finalItem = item;
			final ShoutcastInfo info = si;
			// The handler is created with the activity, so this runnable runs on its looper.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog is shown.
					removeDialog(3);
					// ShoutcastInfo.empty() is compared by reference; that empty value, like null,
					// gives a plain title and no stream section.
					if(info != null && info != ShoutcastInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						// A song title is added after two line separators; for example, item
						// "Station" and song "Tune" give "Station", an empty line, then "Tune".
						if(info.getSongTitle().length() > 0) {
							trackInfoTitle = finalItem.getTitle() + newLine + newLine + info.getSongTitle();
						} else {
							trackInfoTitle = finalItem.getTitle();
						}
						// A non-zero status shows the online text. Listener, peak, maximum and
						// bitrate lines follow, each after a line separator.
						trackInfoShoutcast = info.getStatus() != 0 ?
								getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
						trackInfoShoutcast += newLine
								+ getString(R.string.metadata_current_listeners, Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners()))
								+ newLine
								+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.getPeakListeners()))
								+ newLine
								+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.getMaxListeners()))
								+ newLine
								+ getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate()));
					} else {
						trackInfoTitle = finalItem.getTitle();
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = finalItem.getDescription();
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2); // track info
					
					isNewTrackUrl(finalItem.getUri());
				}
			});
		}
	}
	
	/**
	 * Returns false for null and for the URL stored in lastFailedUrl. onPrepareDialog uses this to
	 * skip a metadata fetch for a URL that failed before.
	 */
	private boolean isNewTrackUrl(String url) {
		return (url != null && !url.equals(lastFailedUrl)) ? true : false;
	}
	
	// Dialogs
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the managed dialogs: 0 from DialogFactory, 2 the track info view, 3 the
		// cancellable progress dialog shown while info loads.
		Dialog dlg;
		switch(id) {
		case 0: {
			dlg = DialogFactory.create(this);
			break;
		}

		// The view is kept in trackInfoView because onPrepareDialog fills it and
		// onSaveInstanceState reads its scroll position.
		case 2: { // track info
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);			

			dlg = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				// Both OK and cancel clear showingTrackInfo, so the dialog is not saved as open.
				@Override
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	showingTrackInfo = false;
		        }
		    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
		        	showingTrackInfo = false;
		        }
		    })
			.create();
			break;
		}

		case 3: { // getting track info
			ProgressDialog progressDlg = new ProgressDialog(this);
			dlg = progressDlg;
			progressDlg.setMessage(getString(R.string.getting_track_info));
			progressDlg.setIndeterminate(true);

			// Cancelling the wait aborts the task, forgets the item and removes the dialog; if no
			// task is running, nothing happens.
			progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}

		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		return dlg;
	}

    /**
     * Dialog 2 is filled from the trackInfo fields, and dialog 3 starts the info fetch.
     * showDialog(3) therefore triggers the background work through this method.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch(id) {
			case 2: { // track info
				// Each section is shown with its heading and divider only when its text is
				// non-empty; otherwise all three are set to GONE. The title instead falls back to
				// a "no title" string.
				if(showingTrackInfo && trackInfoView != null) {
					TextView tv =
							(TextView)trackInfoView.findViewById(R.id.title_text);
					if(tv != null) {
						if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
							tv.setText(trackInfoTitle);
						} else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}
					
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistDivider = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView =
							(TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if(artistDivider != null) {
							artistDivider.setVisibility(View.VISIBLE);
						}
						if(artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if(artistDivider != null) {
							artistDivider.setVisibility(View.GONE);
						}
						if(artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumDivider = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView =
							(TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if(albumDivider != null) {
							albumDivider.setVisibility(View.VISIBLE);
						}
						if(albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if(albumDivider != null) {
							albumDivider.setVisibility(View.GONE);
						}
						if(albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearDivider = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView =
							(TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if(yearDivider != null) {
							yearDivider.setVisibility(View.VISIBLE);
						}
						if(yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if(yearDivider != null) {
							yearDivider.setVisibility(View.GONE);
						}
						if(yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView =
							(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if(shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.VISIBLE);
						}
						if(shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if(shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.GONE);
						}
						if(shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView =
							(TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if(descriptionDivider != null) {
							descriptionDivider.setVisibility(View.VISIBLE);
						}
						if(descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView =
									(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after layout; scrolling before the
							// text is measured would have no effect.
							if(scrollView != null) {
								// run on UI thread
								scrollView.post(new Runnable() { 
									@Override
								    public void run() { 
								    	scrollView.scrollTo(0, trackInfoScrollY);
								    } 
								});
							}
						}
					} else {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if(descriptionDivider != null) {
							descriptionDivider.setVisibility(View.GONE);
						}
						if(descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: { // getting track info
				// The item must be set before showDialog(3); a null item ends in a posted toast
				// instead of a fetch.
				final AudioItem item = pendingItem;
				if(item != null) {
					if(item.getType().isLiveStream()) {
						// shoutcast
						if(isNewTrackUrl(item.getUri())) {
							// Live streams are fetched with ShoutcastTask unless their URL failed
							// before, in which case the dialog shows the basic info at once.
							pendingItem = item;
							ShoutcastTask.MetadataCallback callback =
									new ShoutcastTask.MetadataCallback() {
								@Override
								public void onMetadata(ShoutcastInfo si) {
									showTrackInfoDialog(item, si);
								}

								@Override
								public void onError(String fromUri, int error) {
									// Error codes -3 and -1 record the URL in lastFailedUrl so
									// later requests skip it; other codes record nothing.
									switch(error) {
										case -3:
										case -1: {
											// don't ask this URL again
											lastFailedUrl = fromUri;
											break;
										}
										default:
											break;
									}
								}
							};
							ShoutcastTask task = new ShoutcastTask(callback);
							infoTask = task;
							task.execute(new String[] { item.getUri() });
						} else {
							showTrackInfoDialog(item, ShoutcastInfo.empty());
						}
					} else {
						// Track info dialog will display pendingItem
						pendingItem = item;
						// On a result the callback removes the progress dialog and fills the
						// fields; a null TrackInfo leaves artist, album and year empty. It then
						// shows dialog 2.
						TrackInfoCallback ticb =
								new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo ti) {
								removeDialog(3);
								pendingItem = null;
								trackInfoTitle = item.getTitle();
								if(ti != null) {
									trackInfoArtist = ti.getArtist();
									trackInfoAlbum = ti.getAlbum();
									trackInfoYear = ti.getYear();
								} else {
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
								}
								trackInfoShoutcast = "";
								trackInfoDescription = item.getDescription();
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								infoTask = null;
								showDialog(2);
							}
						};

						// asset file or remote resource?
						if(item.isAsset()) {
							// Bundled assets are read through a file descriptor by AssetInfoTask;
							// other items go to RemoteInfoTask by URI.
							AssetInfoTask task = new AssetInfoTask(ticb);
							infoTask = task;
							try {
								String filePath = item.getUri();
								// The playlist folder, when set and non-empty, is put before the
								// asset name; for example, folder "music" and item "a.mp3" give
								// "music/a.mp3".
								String trackFiles = playlist != null ? playlist.getFolder() : null;
								if(trackFiles != null && !"".equals(trackFiles)) {
									filePath = trackFiles + "/" + filePath;
								}
								AssetFileDescriptor afd = getAssets().openFd(filePath);
								
								task.execute(new AssetFileDescriptor[] { afd });
							} catch(IOException e) {
								// show the basic track info instead
								e.printStackTrace();
								// If the asset cannot be opened, the fetch is dropped and the
								// dialog shows only the title and description.
								infoTask = null;
								pendingItem = null;
								if(handler != null) { // by convention, only use handler if activity is still around
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											pendingItem = null;
											infoTask = null;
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
						} else {
							RemoteInfoTask task = new RemoteInfoTask(ticb);
							infoTask = task;
							task.execute(new String[] { item.getUri() });
						}
					}
				} else {
					// A posted toast replaces the progress dialog when there is no item to fetch.
					if(handler != null) { // by convention, only use handler if activity is still around
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								Toast.makeText(Radio31967.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			}
			default:
				break;
		}
    }	
    	    	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	// Ringtone handling	
	
	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE returns
		// false.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) ? true : false;
	}
	
	/**
	 * Checks storage, the index, the item type and phone support in turn, and shows a specific
	 * toast at the first failure. Otherwise it hands the item, folder and type to
	 * SetRingtoneService.
	 */
	private void setAsSound(int indexInPlaylist, int type) {
		// Sanity check: are we writing to external storage?
		String status = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(status)) {
			if(playlist != null) {
				AudioItem selected;
				// An index out of range gives a null item and ends in the "could not get item"
				// toast.
				if(playlist.isValidIndex(indexInPlaylist)) {
					selected = playlist.getItem(indexInPlaylist);
				} else {
					selected = null; // out of range
				}
				if(selected != null) {
					if(selected.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if(!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The request is sent as an intent, and its result comes back as a
						// broadcast to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_ITEM", selected);
						intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display strings for toasts. setAsSound is called
	 * only with these three, so the exception is not reached from here.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE: {
			typeName = getString(R.string.ringtone);
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			typeName = getString(R.string.notification_sound);
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			typeName = getString(R.string.alarm_sound);
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}
		return typeName;
	}
	
	/**
	 * Builds the text for the share action. It prefers the service's now playing text plus the
	 * track URI, then the shown playlist's current item, then the app name.
	 */
	private Intent createShareIntent() {
		String nowPlayingMsg = "";
		boolean playAlreadyStarted = false;

		// The service branch wins whenever it has a track, even one from a different playlist.
		if(audioService != null && audioService.hasTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			// The no_track placeholder is not shared as a title.
			if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				playAlreadyStarted = true;
				nowPlayingMsg = getString(R.string.listening_to, trackTitle);
			}
			AudioItem ai = audioService.getCurrentItem();
			if(ai != null && ai.hasUrl()) {
				// A space separates the title and the URI only when both are present; for example,
				// title text "Song" with URI u gives the listening_to text for "Song", then a
				// space and u.
				if(playAlreadyStarted && nowPlayingMsg.length() > 0) {
					nowPlayingMsg += " ";
				}
				nowPlayingMsg += ai.getUri();
			}
		} else if(playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem selectedItem = playlist.getCurrentItem();
			nowPlayingMsg = formatListeningText(selectedItem);
		}
		if(nowPlayingMsg.length() == 0) {
			String fmt = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
			nowPlayingMsg = fmt;
		}
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingMsg);
		return sharingIntent;
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts and dropping the parentheses
	 * when all three are empty. Example: title "Song", artist "A", no album, year "1999" gives
	 * "Song (A, 1999)". When hasUrl() is true, a space and the URI follow. The result is
	 * always passed through the listening_to format, even for a null item.
	 */
	private String formatListeningText(AudioItem selectedItem) {
		// An item with no title falls back to its bare URI; a null item or empty URI gives an
		// empty string inside the format.
		String bareMsg = "";
		
		if(selectedItem != null) {
			String itemName = selectedItem.getTitle();
			if(itemName != null && itemName.length() > 0) {
				String artist = selectedItem.getArtist();
				String album = selectedItem.getAlbum();
				String year = selectedItem.getYear();
				boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
				boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
				boolean hasYear = (year != null && year.length() > 0) ? true : false;
				bareMsg = itemName;
				if(hasArtist || hasAlbum || hasYear) {
					bareMsg += " (";
					if(hasArtist) {
						bareMsg += artist;
						if(hasAlbum) {
							bareMsg += ", " + album;
						}
						if(hasYear) {
							bareMsg += ", " + year;
						}
					} else {
						if(hasAlbum) {
							bareMsg += album;
							if(hasYear) {
								bareMsg += ", " + year;
							}
						} else {
							if(hasYear) {
								bareMsg += year;
							}
						}
					}
					bareMsg += ")";
				}
				if(selectedItem.hasUrl()) {
					if(bareMsg.length() > 0) {
						bareMsg += " ";
					}
					bareMsg += selectedItem.getUri();
				}
			} else {
				String uriText = selectedItem.getUri();
				if(uriText != null && uriText.length() > 0) {
					bareMsg = selectedItem.getUri();
				}
			}
		}
		return getString(R.string.listening_to, bareMsg);
	}		
	
	// Carries the service's current track and state over to the new playlist and hands it to the service
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Changes nothing unless both the service and the new playlist exist.
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				// When the service still holds the playlist shown before, the index search below
				// is skipped and only the state is copied.
				if(!servicePlaylist.isEqualTo(playlist)) {
					// A service playing some other playlist is left alone, and the new playlist is
					// not handed to it.
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it points at the item actually playing.
					// Otherwise that item is looked up in the new playlist by item, then by URI,
					// and stays -1 when not found.
					if(trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if(serviceItem != null) {
							trackIndex = newPlaylist.indexOf(serviceItem);
							if(trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(serviceItem.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's index as it is.
					if(newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The playback state is copied whenever the service has a playlist, and then the
				// new playlist is handed to the service.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}

	/**
	 * Reconciles the cache records with the files on disk and the current playback, in the
	 * background, reading the activity's playlist and service fields. It returns whether any
	 * record changed so onPostExecute can redraw the list.
	 */
	final class CacheStatusTask extends AsyncTask {
		/**
		 * Set by cacheConnection before execute; doInBackground reads the activity's fields
		 * through it.
		 */
		Radio31967 activity;
		
		@Override
		protected final Object doInBackground(Object[] inParams) {
			boolean needsRefresh = false;

			// Without both a playlist and a cache service, nothing is checked and the result is
			// false.
			if(activity.playlist != null && activity.cacheService != null) {
				boolean keepCached = CachePrefs.isCacheEnabled();
				boolean autoplay = CachePrefs.isAutoDownloadEnabled();
				
				if(activity.audioService != null) {
					boolean playingThisTrackList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// If the service is playing another list, an empty item stands in as the
					// current item for the comparisons below.
					AudioItem currentItem = playingThisTrackList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for(int i = 0; i < size; i++) {
						if(this.isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.getUri();
							boolean trackIsCurrent = item.isSameAs(currentItem);
							if(activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Uncached records skip the file check but still go through the
								// state checks below.
								if(!cacheItem.isCached()) {
									// do nothing
								} else {
									// cached files must still be present (and kept)
									boolean moveToStopped;
									// When keeping cached files is off, every cached record is
									// unmarked. When it is on, a record is unmarked only if its
									// file at getPath(uri) no longer exists.
									if(keepCached
											?
											(activity.cacheService == null
													|| uri == null
													|| uri.length() <= 0
													|| !(new File(activity.cacheService.getPath(uri)).exists()))
													: true) {
										moveToStopped = true;
									} else {
										moveToStopped = false;
									}
									if(moveToStopped) {
										activity.cacheService.setCached(uri, false);
										needsRefresh = true;								
									}
								}

								CacheItem.CacheState cacheState = cacheItem.getState();
								// With auto download on, queued downloadable non-stream items are
								// downloaded. Otherwise a PLAYING or STREAMING record that is not
								// the current track of this list is set to STOPPED.
								if(autoplay && cacheState == CacheItem.CacheState.QUEUED) {
									if(!item.isDownloadable() || item.getType().isLiveStream()) {
										// nothing to download
									} else {
										activity.cacheService.download(item.getUri(), false, false);
									}
								}
								// If item cached for streaming but no longer current, stop
								else if((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&&
										(!playingThisTrackList
												||
												!trackIsCurrent)) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										needsRefresh = true;
									}
							}
							// Set current track
							if(playingThisTrackList && trackIsCurrent) {
								// The current track of this list gets STREAMING or PLAYING while
								// the service plays, PAUSED while paused, and no change otherwise.
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
										needsRefresh = true;
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
										needsRefresh = true;
									}
								} else if(activity.audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									needsRefresh = true;
								}
							}
						}
					}
				} else { // audioService is unbound
					// With no audio service, only the file presence check runs, since no item can
					// be current.
					int size = activity.playlist.size();
					for(int i = 0; i < size; i++) {
						if(this.isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.getUri();
							if(activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if(!cacheItem.isCached()) { // not cached
									// do nothing
								} else {
									// cached files must still be present (and kept)
									boolean moveToStopped;
									if(keepCached
											?
											(activity.cacheService == null
													|| uri == null
													|| uri.length() <= 0
													|| !(new File(activity.cacheService.getPath(uri)).exists()))
													: true) {
										moveToStopped = true;
									} else {
										moveToStopped = false;
									}
									if(moveToStopped) {
										activity.cacheService.setCached(uri, false);
										needsRefresh = true;								
									}
								}
							}
						}
					}
				}
			}
			// Boxed so the untyped AsyncTask can return it; onPostExecute unboxes it.
			return new Boolean(needsRefresh);
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean needsRefresh = (Boolean)result;
			// A cancelled scan does not redraw, even if it changed records before it stopped.
			if(!this.isCancelled()) {
				if(needsRefresh == true) {
					BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}	
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Updates the controls from service broadcasts, but only while the service plays this screen's
	 * playlist; broadcasts about other playlists are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(hasActivePlayback()) {
				if("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.STATE");
					intent.getIntExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 0);
					// The state extra must be the name of a PlaybackState constant; Enum.valueOf
					// throws for null or unknown names.
					switch(AudioService.PlaybackState.valueOf(state)) {
						case Preparing: {
							if(audioService != null) {
								// set to track title
								setTitleText(audioService.getNowPlayingText());
							}
							// Preparing shows the track title and the pause button, stops blinking
							// and resets progress to 0:00.
							updateControlButtons(true);
							if(timeView != null && blinker != null) {
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
							if(seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						}
						case Playing: {
							// updatePlaybackUi restarts the once-a-second position updater.
							updatePlaybackUi();
							updateControlButtons(true);
							if(timeView != null && blinker != null) {
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						case Paused: {
							// Paused shows the play button and starts the blinking time label.
							updateControlButtons(false);
							if(blinker != null) {
								blinker.start();
							}
							break;
						}
						case Stopped: {
							// onStop clears seekBar, so it is looked up again here before being
							// reset.
							if(seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if(seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updateControlButtons(false);
							if(timeView != null && blinker != null) {
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
							// clear the status text when stopped, but leave "no track" intact
							if(statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}

							break;
						}
						default:
							break;
					}
					// Every state change redraws the rows so the row for the current track shows
					// its new state.
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED".equals(action)) {
					if(seekBar != null) {
						// The position extra defaults to 0 when it is absent.
						int time = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
						seekBar.setProgress(time);
						setTimeText(TimeFormatter.format(time));				
					} else {
						int time = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(time));
					}
				} else if("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String newText = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. While the service is stopped, other
					// text is blanked unless the title already shows no_track.
					if(newText == null || newText.length() == 0) {
						newText = getString(R.string.no_track);
					} else {
						if(audioService != null
								&& audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							newText = "";
						}
					}
					setTitleText(newText);
				} else if("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED".equals(action)) {
				} else if("com.mivorio.dev130378.app146691.broadcast.ERROR".equals(action)) {
					// Error messages replace the title; a missing message leaves it unchanged.
					String msg = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE");
					if(msg != null) {
						setTitleText(msg);
					}
				}
			}
		}
	}
	
	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED install the manager's playlist,
	 * NOT_LOADED starts an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			// The service gets the new playlist only when it is bound and has no playlist or the
			// same one; && binds tighter than || in the check.
			boolean updateService = true;
			if("com.mivorio.dev130378.app146691.Radio31967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
				// Read before the field is replaced, so the previous playlist's shuffle mode
				// carries over, while repeat is reset to OFF.
				Playlist.ShuffleMode newShuffleMode = getPlaylistMode();
				// The manager hands the result over through its static current playlist; when that
				// is null, nothing changes.
				Playlist newPlaylist = Radio31967_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.setRepeatMode(newRepeatMode);
					playlist.setShuffleMode(newShuffleMode);
					// Syncing runs before the list redraw so the carried over current index is
					// already set.
					syncServicePlaylist(playlist);
					refreshList(getListView());
					savePlaylist();
					// updateService is true only when audioService was non-null, so this
					// dereference cannot fail.
					if(updateService) {
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}
					updatePlaybackUi();
					if(audioService != null && hasActivePlayback()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if(blinker != null) {
							blinker.start();
						}
					}
				}
			} else if("com.mivorio.dev130378.app146691.Radio31967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, it is rebuilt by expansion.
				expandPlaylist();
			} else if("com.mivorio.dev130378.app146691.Radio31967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same install steps as LOADED, without savePlaylist or the UI and blink updates.
				// The spinner is hidden even when no playlist came back.
				if(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode newShuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio31967_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.setRepeatMode(newRepeatMode);
					playlist.setShuffleMode(newShuffleMode);
					syncServicePlaylist(playlist);
					refreshList(getListView());
					if(updateService) {
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}
				}
				hideRefreshProgress();
			} else if("com.mivorio.dev130378.app146691.Radio31967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// no action
			} else if("com.mivorio.dev130378.app146691.Radio31967.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
				// an effect.
				String status = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS");
				if(status != null) {
					switch(PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio31967 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Implement ServiceConnection to establish connections between
	// the service and the activity
	private ServiceConnection audioConnection = new ServiceConnection() {
		// On connection, the activity and the service agree on one playlist, the UI is refreshed,
		// and a pending play starts.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is expected to be a ServiceBinder whose service is an AudioService; any
			// other binder fails the cast.
			audioService = (AudioService)((ServiceBinder)service).getService();
			serviceBound = true;
			updatePlaybackUi();			
			if(audioService != null && hasActivePlayback()) {
				if(audioService.getState() == AudioService.PlaybackState.Paused) {
					if(blinker != null) {
						blinker.start();
					}
				}
			}
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this screen's playlist without autoplay.
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					audioService.setAutoPlay(false);
				} else {
					// If both hold the same playlist, the screen adopts the service's instance so
					// the index and state are shared rather than copied; a different playlist in
					// the service is left alone.
					if(playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
						if(adapter != null) { 
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A play requested before the bind finished starts track 0 now.
				if(pendingPlay) {
					playTrack(0);
					pendingPlay = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps pointing at the old service until
			// onDestroy.
			serviceBound = false;
		}
	};

	// Implement ServiceConnection to establish connections between
	// the service and the activity
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Stores the service, names its cache file, and starts a fresh CacheStatusTask on every
		// connection.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).getService();
			cacheBound = true;

			// The file name has to be set before the scan, which reads the cache records.
			cacheService.setItem("Radio31967_cache.dat");
			cacheStatusTask = new CacheStatusTask();
			cacheStatusTask.activity = Radio31967.this;
			cacheStatusTask.execute();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHelper = null;
		}
	};	
	
	/**
	 * Handles the control buttons; play, pause and stop need a bound service, and prev and next
	 * fall back to moving the local selection.
	 */
	@Override
	public void onClick(View v) {
		if(v != null) {
			final int id = v.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					// Starts at the playlist's current index, or at 0 when there is no playlist.
					intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.prev) {
				// While the service plays this list, it steps tracks itself; otherwise only the
				// highlighted entry moves and the list is redrawn.
				if(hasActivePlayback()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if(playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.next) {
				if(hasActivePlayback()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if(playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.indicator_shuffle_box) {
				// The shuffle box toggles between SEQUENTIAL and SHUFFLE and shows a toast with
				// the new mode.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat_box) {
				// The repeat box cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no
				// playlist it starts from OFF.
				Playlist.RepeatMode mode = (playlist != null ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF);
				switch(mode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
				}
			}
		}		
	}
	
	// Progress indicator
	private void showRefreshProgress() {
		// Without the menu item yet, the request is remembered for onCreateOptionsMenu.
		if(refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}
	
	/**
	 * Removes the spinner and clears any deferred request.
	 */
	private void hideRefreshProgress() {
		if(refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshPending = false;
	}
	
	// Update control button states, time, periodic updates, etc
	private void updatePlaybackUi() {
		// Only touches the UI while the service plays this list. The title is written only when
		// titleView is null, which is after onStop or playTrack cleared it.
		if(audioService != null
				&& hasActivePlayback()) {
			if(audioService.hasTrack()) {
				if(titleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				
				int time = audioService.getPosition();
				if (time != -1) {
					setTimeText(TimeFormatter.format(time));
				} else {
					setTimeText("0:00");
				}
				if(audioService.isPlaying()) {
					if(timeView != null) {
						// Removing first keeps a second updater chain from running alongside the
						// first.
						timeView.removeCallbacks(progressUpdater);
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updateControlButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Asks the manager to load the saved JSON playlist no older than the given age; the result
	 * returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long nonNegativeExpirationMillis) {
		final Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio31967.PlaylistManager.action.LOAD", null, this, Radio31967_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio31967_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", nonNegativeExpirationMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio31967.PlaylistManager.action.SAVE", null, this, Radio31967_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio31967_playlist.json");
		// The playlist is handed over through the static setter before the service starts, as
		// expandPlaylist also does.
		Radio31967_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows pause only while playing this list; for example, if the service is playing a different
	 * playlist, play stays visible.
	 */
	private void updateControlButtons(boolean isPlaying) {
		boolean isAudioBound = (isPlaying && hasActivePlayback()) ? true : false;
		
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
        if(playButton != null) {
        	if(isAudioBound) {
        		playButton.setVisibility(View.GONE);
        	} else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }
        if(pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
        	if(isAudioBound) {
                pauseButton.setVisibility(View.VISIBLE);
        	} else {
                pauseButton.setVisibility(View.GONE);
        	}
        }
	}
	
	// UI helpers

	private void showToast(String text) {
        if(text != null && text.length() > 0) {
        	// The toast is created once with empty text; later calls only replace its text.
        	if(toast == null) {
        		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	}
        	if(toast != null) {
        		toast.setText(text);
                toast.show();
        	}
        }
	}

	/**
	 * The view is looked up on first use; if the layout has none, the text is dropped.
	 */
	private void setTimeText(String text) {
		if(timeView == null) {
			timeView = (TextView)findViewById(R.id.time_current);
		}
		if(timeView != null) {
			timeView.setText(text);
		}
	}

	private void setTitleText(String text) {
		// The text is kept even when no title view exists, so it is still saved and compared
		// later.
		statusText = text;
		
		if(titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(text);
		}
	}
}
