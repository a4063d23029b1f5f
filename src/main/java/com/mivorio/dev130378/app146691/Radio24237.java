/*
 * Shows a radio playlist as a list and drives playback through a bound AudioService, with cache,
 * ringtone, share and track-info actions on each row. onCreate either builds the playlist straight
 * from resource arrays or asks the playlist manager service to load or expand a saved JSON copy.
 * onStart binds the audio and cache services and registers three broadcast receivers; onStop
 * unbinds them and unregisters the receivers. Broadcasts from the audio service update the
 * controls only while the service holds the same playlist as the screen. Track-info requests pass
 * through two dialogs: a progress dialog starts an async fetch, and its callback fills shared
 * fields that the info dialog renders.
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
 * The activity owns the displayed Playlist, and audioService reaches it only after binding. Most
 * actions therefore null-check audioService and check isPlayingPlaylist() before they send intents
 * to the service.
 */
public class Radio24237 extends SherlockListActivity implements View.OnClickListener {
    private static boolean sDebugFlag = true;

	/**
	 * The static styler picks the action bar style for the "list" screen in onCreate.
	 */
	private static ThemeHelper.ActionBarStyler titleResolver = new ThemeHelper.ActionBarStyler();

	/**
	 * The value -1 means no theme is resolved yet. onCreate looks up the theme only while the
	 * value is still -1.
	 */
	int themeId = -1;
    /**
     * This is set in onServiceConnected and cleared in onDestroy. It stays null until the bind
     * completes, so every use is guarded.
     */
    private AudioService audioService;
    /**
     * This is true while the track-info dialog is open or about to open. It is saved across
     * recreation and cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * These strings are filled by the info callbacks and drawn by onPrepareDialog. A null or empty
     * value hides the matching section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * This is the scroll offset of the info dialog's ScrollView. It is captured on save and
     * restored after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * This is the item whose info is being fetched. It is set before DIALOG_TRACK_INFO_PROGRESS is
     * shown so that onPrepareDialog knows what to fetch, and it is null when no fetch is pending.
     */
    AudioItem pendingTrackItem;
    /**
     * This is the running metadata task. It is cancelled when the progress dialog is cancelled and
     * in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * This is written by the Shoutcast error callback and compared in isNewErrorUrl. A live stream
     * whose URI matches it skips the network fetch. volatile makes each write visible to later
     * reads on any thread.
     */
    volatile String lastErrorUrl;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
    /**
     * This is refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * This is true when the resource arrays describe a playlist that must go through the playlist
     * manager (load, expand, save) instead of being built in place. It decides whether onStop
     * saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * This is the playlist shown in the list. It is replaced by the manager's copy on load or
	 * expand, and by the service's copy when both describe the same playlist.
	 */
	private Playlist playlist;
    private Playlist.PlaylistLoader loadTask;
    /**
     * This is the list scroll state taken in onSaveInstanceState and onRestoreInstanceState.
     * onResume applies it once and then clears it.
     */
    private Parcelable listState;
    /**
     * When true, the first track is played once the service and the list are both ready.
     * onServiceConnected and populateList each check it and clear it.
     */
    private boolean autoPlayPending;

    /**
     * One Toast is reused, so quick repeated messages replace its text instead of stacking.
     */
    private Toast toast = null;
    /**
     * audioServiceBound turns true in onServiceConnected. bindPending keeps onStart from issuing a
     * second bind while one is still in flight. onStop resets both flags.
     */
    private boolean audioServiceBound = false;
    private boolean bindPending = false;

    /**
     * These capability flags decide which context-menu entries and share actions appear.
     * onContextItemSelected checks them again before acting.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean shareEnabled = false;

    /**
     * This is the refresh menu item, kept so the indeterminate spinner can be put into it. It is
     * null when the menu has no refresh entry or is not created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * This is set when the spinner was requested before the menu existed. onCreateOptionsMenu then
     * starts it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * This tells onCreateOptionsMenu whether to keep the refresh item. It is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * The titleBlinker runnable flips this on each tick to alternate the time view between visible
     * and invisible.
     */
    private boolean titleBlinkOn = false;

    /**
     * The Handler is created during activity construction on the main thread. Runnables posted to
     * it, such as the dialog updates in showTrackInfo, therefore run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * This is set true in onRetainNonConfigurationInstance and reset in onPause.
     */
    private boolean configurationChanging;

    /**
     * These views are found lazily by findViewById when first needed. onStop nulls trackTitleView
     * and progressBar so they are found again after a restart.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * This is the last text given to setTitleText. It is saved and re-applied in onCreate, and it
	 * is compared against the no_track string to decide whether to blank the title.
	 */
	private String statusText;

	/**
	 * After binding, this refreshes the controls, starts blinking if the service is paused on this
	 * playlist, then reconciles the screen's playlist with the service's copy.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is expected to be a ServiceBinder that exposes the service instance.
			audioService = (AudioService) ((ServiceBinder) service).getService();
			audioServiceBound = true;
			// updateNowPlaying does nothing unless the service already holds this playlist. The
			// playlist sync below can change that for later updates.
			updateNowPlaying();
            // When the service is paused on this playlist, the time text starts blinking, just as
            // it does on a Paused broadcast.
            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) titleBlinker.start();
                }
            }

            //sync the displayed playlist with the one held by the service
            if (playlist != null && audioService != null) {
            	Playlist servicePlaylist = audioService.getPlaylist();
            	// An empty service list counts the same as none. The displayed list becomes the
            	// active one, with auto-play turned off.
            	if (servicePlaylist == null || servicePlaylist.size() == 0) {
            		//set the active playlist to the currently displayed list
            		audioService.setPlaylist(playlist);
            		// Auto-play is turned off each time the activity hands over or adopts a
            		// playlist, so a playlist change alone does not start playback.
            		audioService.updatePlaylist();
            		audioService.setAutoPlay(false);
            	} else {
            		//the service has an active playlist
            		if (playlist.isSamePlaylist(servicePlaylist)) {
            			//use the service's copy of the playlist
            			playlist = servicePlaylist;
            			// Taking the service's object keeps its current index and state, so the
            			// list rows show what is actually playing.
            			audioService.updatePlaylist();
            			audioService.setAutoPlay(false);
            			//update the list
            			PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
            			if (adapter != null) {
            				adapter.setPlaylist(playlist);
            			}
            		}
            	}
            	// This runs after the sync, so track 0 is played from the playlist the service now
            	// holds.
            	if (autoPlayPending) {
            		playTrackAt(0);
            		autoPlayPending = false;
            	}
            }
		}
		// Only the flag is reset. The audioService reference is kept until onDestroy.
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

	/**
	 * This is the bound cache service. CacheRefreshTask and the cache context actions use it, and
	 * those actions fall back to startService intents while it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound = false;
	
	/**
	 * On connect, this points the cache service at this screen's data file and starts a new
	 * CacheRefreshTask to reconcile cache records with the playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {		
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			cacheServiceBound = true;
			cacheService.setItem("Radio24237_cache.dat");
			// The task reads the activity through its activity field, so that field is set before
			// execute. onStop cancels the task.
			cacheRefreshTask = new CacheRefreshTask();
			cacheRefreshTask.activity = Radio24237.this;
			cacheRefreshTask.execute();
		}
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			loadTask = null;
		}
	};

	/**
	 * Inflates the controls, applies the theme, restores saved state, then either builds the
	 * playlist in place or leaves it to the playlist manager, whose result arrives later through
	 * PlaylistManagerReceiver.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        //look for the player controls stub
        ViewStub bottomSheet = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated from radio_controls into the stub. NO_ID makes the inflated
        // root keep its own id from the layout.
        if (bottomSheet != null) {
            bottomSheet.setLayoutResource(R.layout.radio_controls);
            bottomSheet.setInflatedId(ViewStub.NO_ID);

            View bottomSheetView = bottomSheet.inflate();

            // If inflation gave no view, the stub is hidden and the title colour step is skipped.
            if (bottomSheetView == null) {
                bottomSheet.setVisibility(View.GONE);
            } else {
                //Set the track title color here
                TextView trackTitle = (TextView) bottomSheetView.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    // ColorParser.parse throws IllegalArgumentException on a string it cannot
                    // read. The exception is caught so the theme's colour stays.
                    try {
                        String trackTitleColor = "#bebebe";
                        int color = ColorParser.parse(trackTitleColor);
                        trackTitle.setTextColor(color);
                    } catch (IllegalArgumentException e) {
                        //default to theme color
                    }
                }
            }
        }

        // The buttons are looked up after the stub is inflated, so views from the inflated layout
        // can be found. Each button that exists routes clicks to onClick.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

		// The theme id is resolved once and then used both for the action bar here and for later
		// share text.
		if (themeId == -1) themeId = ThemeHelper.getThemeId(this);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ThemeHelper.setupActionBar(ab, false, titleResolver.getStyle(this, "list"));
			ThemeHelper.applyTheme(this, ab, themeId);
		}

	    // With the list registered for context menus, a long press calls onCreateContextMenu.
	    ListView lv = getListView();
	    registerForContextMenu(lv);

        View v = findViewById(R.id.background_frosting);
        if (v != null) {
            v.setBackgroundColor(0x7F333333);
        }

        // hasTrackInfo is true when a fetch was pending or the info dialog was open at save time.
        // It chooses the max age passed to loadPlaylist below.
        boolean hasTrackInfo = false;
        if (savedInstanceState != null) {
	        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        // These keys must match the ones written in onSaveInstanceState. A missing key gives
	        // null, false or 0.
	        lastErrorUrl = savedInstanceState.getString("LastBad7Html");

	        //check the pending track info
	        pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	        if (pendingTrackItem != null) {
	        	hasTrackInfo = true;
	        } else {
	        	hasTrackInfo = showingTrackInfo;
	        }

	        //restore saved track info strings
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is shown again at once. It also sets statusText, which is
			// needed before the view has been cached.
			if (statusText != null) setTitleText(statusText);

	        startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

	    autoPlayPending = false;

        // When the manager is not busy, this screen decides how to obtain the playlist. Otherwise
        // it only restores flags and the spinner, and waits for the manager's broadcast.
        if (!Radio24237_PlaylistManager.isLoadingOrExpanding(this)) {
            //check if the static playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio24237_track_types, R.array.Radio24237_track_files);

            if (playlistExpandable) {
		        needRefreshAction = true;
		        // The max age is 86400000 ms (24 hours) normally. It is 0 when track info was
		        // showing or pending at save time.
		        loadPlaylist((!(showingTrackInfo || hasTrackInfo)) ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built from the four resource arrays. Its shuffle
                // mode comes from getPlaybackMode, which returns SEQUENTIAL here because both
                // playlist and audioService are still null.
                playlist = new Playlist.PlaylistExpander(this)
                        .setPath("Radio24237/radio_playlist_146691_130378_24237")
                        .addTracks(this, R.array.Radio24237_track_files, R.array.Radio24237_track_titles, R.array.Radio24237_track_descriptions, R.array.Radio24237_track_types)
                        .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                        .setShuffleMode(getPlaybackMode())
                        .setRepeatMode(Playlist.RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();

                //populate the listview and display the results
                populateList(lv);
            }
        } else {
	        // Without saved state the flags are recomputed from the resources. With saved state
	        // they keep the values read from the bundle above.
	        if (savedInstanceState == null) {
		        //check if the static playlist is expandable
		        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio24237_track_types, R.array.Radio24237_track_files);
	        }
	        // If the menu does not exist yet, showRefreshProgress only sets
	        // startProgressWhenReady, and onCreateOptionsMenu starts the spinner later.
	        if (Radio24237_PlaylistManager.isExpanding(this)) {
		        showRefreshProgress();
	        }
        }

	    //bind to the volume controls
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ActivityHelper receives every lifecycle callback of this activity, from onCreate through
        // onDestroy.
        ActivityHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        WindowHelper.setup(this);

        // The current display rotation is stored in displayRotation, which keeps -1 when no
        // display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
	}

	/**
	 * Binds the services and registers the receivers that onStop releases, then refreshes the
	 * now-playing controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        ActivityHelper.onStart(this);

        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getPlayMode(this);

		// bindPending keeps a second bind from being issued between this call and
		// onServiceConnected.
		if (!audioServiceBound && !bindPending) {
			bindPending = true;

			//start and bind to the service
			Intent audioIntent = new Intent("com.mivorio.dev130378.app146691.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start while unbound. Its connection callback starts
		// the cache refresh.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

        // Each receiver is created only while its field is null. onStop unregisters each one and
        // nulls the field, so every start and stop pair registers exactly once.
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

        if (ringtoneReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET");
        	intentFilter.addAction("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR");
 	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

 	        ringtoneReceiver = new SetRingtoneReceiver();
 	    		if (ringtoneReceiver != null) {
 			        registerReceiver(ringtoneReceiver, intentFilter);
 		        }
        }

        if (playlistManagerReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146691.Radio24237.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intentFilter.addAction("com.mivorio.dev130378.app146691.Radio24237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        intentFilter.addAction("com.mivorio.dev130378.app146691.Radio24237.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app146691.Radio24237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction("com.mivorio.dev130378.app146691.Radio24237.PlaylistManager.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

	        playlistManagerReceiver = new PlaylistManagerReceiver();
	    		if (playlistManagerReceiver != null) {
			        registerReceiver(playlistManagerReceiver, intentFilter);
		        }
	    }

		// This shows data only if the service is already connected. Otherwise onServiceConnected
		// calls it again after the bind.
		updateNowPlaying();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists, this re-syncs with the manager's status. EXPANDED triggers a
		// fresh expansion, and SAVED reloads the saved file with a 24-hour max age.
		if (playlistExpandable) {
            ActivityHelper.onRestart();
            PlaylistStatus status = Radio24237_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
	            loadAndExpandPlaylist();
	        } else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
            }
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The saved scroll state is applied once and then dropped, so later resumes keep the
		// user's current position.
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
        // The scroll position and player state are written to preferences every time the activity
        // pauses, so populateList can restore the position later.
        savePlaylistPosition();
		configurationChanging = false;
	}

	@Override
	protected void onUserLeaveHint() {
        AudioService service = audioService;
	}

	@Override
	protected void onStop() {
		super.onStop();

	    // The playlist is saved only when it is expandable and the manager is not already saving
	    // or expanding.
	    if (playlistExpandable && !Radio24237_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        // The cache refresh is cancelled before the cache service is unbound. Its loop checks
        // isCancelled on each item.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

		// After unbinding, both flags are reset so the next onStart binds again.
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindPending = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // With the cached views dropped, the next updateNowPlaying rewrites the title (it writes
        // it only while trackTitleView is null) and the views are found again.
        trackTitleView = null;
        progressBar = null;

	    hideRefreshProgress();

        ActivityHelper.onStop(this);
	}

	@Override
	protected void onDestroy() {
        ActivityHelper.onDestroy(this);

		super.onDestroy();
		// The blinker is stopped so it no longer toggles the time view after destroy.
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		
		AudioService service = audioService;

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		// The album art drawables are detached before the view reference is dropped.
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The flag is set just before the activity is recreated for a configuration change.
		// onPause clears it again.
		configurationChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    // The list state is kept in the field as well as in the bundle, so onResume can apply it.
	    listState = getListView().onSaveInstanceState();
	    savedInstanceState.putParcelable("listState", listState);

        if (pendingTrackItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastErrorUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while the dialog is shown and its view exists.
        // Otherwise the last stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
        	View v = trackInfoView.findViewById(R.id.scrollview);
	        if (v != null) {
	        	trackInfoScrollY = v.getScrollY();
	        	savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

	    savedInstanceState.putString("StatusText", statusText);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    listState = savedInstanceState.getParcelable("listState");
	}

    /**
     * Hands the manager an empty playlist shell (no tracks added, unlike onCreate) together with
     * the resource ids, and asks it to expand and then save. The result comes back as a
     * PLAYLIST_EXPANDED broadcast.
     */
    private void loadAndExpandPlaylist() {
        Intent launchIntent = new Intent("com.mivorio.dev130378.app146691.Radio24237.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio24237_PlaylistManager.class);

        // The shell carries the path and playback modes. The manager receives it through the
        // static setCurrentPlaylist before the service starts.
        Playlist startup = new Playlist.PlaylistExpander(this)
                .setPath("Radio24237/radio_playlist_146691_130378_24237")
                .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                .setShuffleMode(getPlaybackMode())
                .setRepeatMode(Playlist.RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();

        // If no shell could be built, the user sees a toast and the list is filled from whatever
        // playlist is already held.
        if (startup != null) {
            Radio24237_PlaylistManager.setCurrentPlaylist(startup);
            launchIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", R.array.Radio24237_track_files);
            launchIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio24237_track_titles);
            launchIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio24237_track_descriptions);
            launchIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio24237_track_types);
            launchIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio24237_playlist.json");
            launchIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            // The spinner shows until PLAYLIST_EXPANDED, or an ERROR broadcast with
            // ERROR_EXPANDING status, hides it.
            startService(launchIntent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            populateList(getListView());
        }
    }
    
	/**
	 * Binds the current playlist to the list, restores the saved scroll position and may start
	 * auto-play. The adapter is created once and later only given the new playlist.
	 */
	private void populateList(ListView lv) {
		//populate the listview and display the results
	    if (lv != null) {
	    	//if you've already created and set the adapter, just update the playlist
	    	if (getListAdapter() == null) {	    	
			    // Each row is drawn with the audio_list_row_radio24237 layout.
			    setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio24237));
	        } else {
            	PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
            	if (adapter != null) {
            		adapter.setPlaylist(playlist);
            	}
	        }
	        //scroll to the saved list position
	        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
	        // This reads the position saved by savePlaylistPosition. With no saved values, 0 and 0
	        // put the first row at the top.
	        if (preferences != null) {
		        int index = preferences.getInt("listIndex", 0);
		        int top = preferences.getInt("listTop", 0);
		        getListView().setSelectionFromTop(index, top);
	        }

            //if you were autoplaying, check if you need to initiate playback now
            if (autoPlayPending && playlist != null && audioService != null) {
            	// pending is true when the service already holds this playlist. In that case a
            	// paused track is left alone.
            	boolean pending = playlist.isSamePlaylist(audioService.getPlaylist());
            	// Auto-play starts only when the service is stopped, or paused on another list, so a
            	// track already playing is not interrupted.
            	if (audioService.isStopped() || (audioService.isPaused() && !pending)) {
            		playTrackAt(0);
            	}
            	autoPlayPending = false;
            }
	    }
	}
	
	/**
	 * Plays the track at a playlist index by handing the whole playlist to the service and
	 * starting its play action with that index.
	 */
	private void playTrackAt(int index) {
		//set the current index to the clicked track
		if (playlist != null) {
			// The playlist's current index is moved first, so the service receives a playlist that
			// already points at the chosen track.
			playlist.setCurrentIndex(index);
		}
        // The adapter is read at the same index, so list rows and playlist indexes are treated as
        // one-to-one.
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            //start the audio service
			audioService.updatePlaylist();
			audioService.setAutoPlay(false);
            // The play action name comes from the service, and the TRACK_INDEX extra tells it
            // which track to start.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", index);
            startService(startIntent);

            trackTitleView = null; //force update of the track title
			// If the service is not bound, it is bound with the same intent, and
			// onServiceConnected refreshes the UI. Otherwise the UI is refreshed now.
			if (!audioServiceBound) {
				bindPending = true;
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
        }
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
        // Row positions are shifted by listOffset to get playlist indexes, and a negative result
        // plays nothing.
        int offsetPosition = position + listOffset;
        if (offsetPosition >= 0)
    		playTrackAt(offsetPosition);
        super.onListItemClick(l, v, position, id);
	}

	/**
	 * Applies a repeat mode to the service and to the displayed playlist, and stores its name
	 * under REPEAT_MODE in the shared AudioActivity preferences. A null or empty message shows no
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
    	if (playlist != null) {
        	playlist.setRepeatMode(repeatMode);
        }
		// commit writes synchronously and returns whether the write succeeded. Its result is not
		// checked.
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", MODE_PRIVATE);
		if (settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}				
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies a shuffle mode to the displayed playlist and to the service's playlist (which may be
	 * a different object), and stores it under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    	if (playlist != null) {
        	playlist.setShuffleMode(shuffleMode);
        }
    	Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    	if (servicePlaylist != null) {
    		servicePlaylist.setShuffleMode(shuffleMode);
    	}
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", MODE_PRIVATE);
		if (settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}				
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Returns the current shuffle mode: the displayed playlist's mode first, then the service's,
	 * and SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
    	Playlist.ShuffleMode shuffleMode = null;
    	if (shuffleMode == null) {
	    	if (playlist != null) {
	    		shuffleMode = playlist.getShuffleMode();
	    	} else if (audioService != null) {
	        	shuffleMode = audioService.getShuffleMode();
	        } else {
	        	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	        }
    	}
    	return shuffleMode;
	}

	/**
	 * Saves the list scroll position as the first visible row plus its pixel offset. For example,
	 * row 5 scrolled 12 px off the top is stored as 5 and -12, and setSelectionFromTop(5, -12)
	 * restores it. The player state and current index are saved as well when a playlist exists.
	 */
	private void savePlaylistPosition() {
		int index = getListView().getFirstVisiblePosition();
	      View v = getListView().getChildAt(0);
	    // With no child views (for example an empty list), the offset is saved as 0.
	    int top = (v == null) ? 0 : v.getTop();
	      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
	      if (preferences != null) {
		      SharedPreferences.Editor editor = preferences.edit();
		      if (editor != null) {
			      editor.putInt("listIndex", index);
			      editor.putInt("listTop", top);
			      if (playlist != null) {
				      editor.putString("playerState", playlist.getPlayerState().name());
				      editor.putInt("currentTrack", playlist.getCurrentIndex());
			      }
			      editor.commit();
		      }
	      }
	}

	/**
	 * Inflates the list menu and then the default menu. The share item is kept only when
	 * shareEnabled, and the refresh item only when needRefreshAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share provider gets an intent built from what is playing at the time the menu is
        // created.
        if (shareEnabled) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	        	ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
	        	if (provider != null) {
			        provider.setShareHistoryFileName("share_history.xml");
			        provider.setShareIntent(buildShareIntent());
	        	}
	        }
        } else {
        	menu.removeItem(R.id.share);
        }
	    menuInflater.inflate(R.menu.default_options_menu, menu);

	    // The refresh item is captured here, so a spinner requested before the menu existed can
	    // now be shown in it.
	    if (needRefreshAction) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
		    if (startProgressWhenReady) {
			    showRefreshProgress();
		    }
	    } else {
		    refreshMenuItem = null;
		    menu.removeItem(R.id.refresh);
	    }

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles toolbar actions. Cases that leave handled false fall through to ThemeHelper and then
	 * to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

	    switch (item.getItemId()) {
		    case R.id.stop:
		    	if (audioService != null) {
	                //stop the audio service
	                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		    	}
		        handled = true;
		        break;
	        case R.id.refresh:
	            savePlaylistPosition();
	            loadAndExpandPlaylist();

		        handled = true;
	            break;
	        case R.id.share:
	        	startActivity(buildShareIntent());
		        handled = true;
	            break;
	        // The shuffle cases leave handled false, so ThemeHelper.handleOptionsItem and super
	        // also receive these items.
	        case R.id.shuffle_mode_on:
	        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	            break;
	        case R.id.shuffle_mode_off:
	        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	            break;
	        case R.id.repeat_mode_off:
            	if (playlist != null) {
            		setRepeatMode(Playlist.RepeatMode.OFF, null);
		            handled = true;
            	}
	            break;
	        case R.id.repeat_mode_single:
            	if (playlist != null) {
            		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		            handled = true;
            	}
	            break;
	        case R.id.repeat_mode_all:
	            if (playlist != null) {
		            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		            handled = true;
	            }
		        break;
	        case R.id.goto_current_track:
	            // Scrolling to the playing track needs the service to be on this playlist, to hold
	            // a track, and to have a current index other than -1. Otherwise a toast reports
	            // that there is no current track.
	            if (isPlayingPlaylist() && audioService.hasTrack() && audioService.getPlaylist().getCurrentIndex() != -1) {
	                getListView().setSelection(audioService.getPlaylist().getCurrentIndex());
	                handled = true;
	                break;
	            }
	            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            handled = true;
	            break;
    	}
	    // Evaluation stops at the first handler that returns true.
	    return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * This is true only when the service holds the same playlist as the displayed one. Broadcasts and
	 * controls update this screen only then.
	 */
	private boolean isPlayingPlaylist() {
        return audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Builds the row menu. Each item's id is the row position, and its group id selects the
	 * action. onContextItemSelected adds listOffset back to get the playlist index.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // A position outside the playlist leaves the menu empty.
        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
	        AudioItem audioItem = playlist.getItem(index);
	        if (audioItem != null) {
		        menu.setHeaderTitle(audioItem.getTitle());
		        menu.add(MENU_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
		        // Cache entries only for tracks that can be downloaded.
		        if (audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
		            menu.add(MENU_GROUP_CACHE_SD_CARD, info.position, 0, R.string.audio_context_menu_download_and_play);
		            menu.add(MENU_GROUP_CACHE_MEMORY, info.position, 0, R.string.audio_context_menu_download);
		            menu.add(MENU_GROUP_CACHE_BOTH, info.position, 0, R.string.audio_context_menu_cancel_download);
		            menu.add(MENU_GROUP_RESET, info.position, 0, R.string.audio_context_menu_reset_position);
		            menu.add(MENU_GROUP_DELETE_CACHE, info.position, 0, R.string.audio_context_menu_delete_download);
		        }
	        } else {
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);	
	        }
	        // The ringtone entry appears only on devices with telephony. Notification and alarm
	        // entries depend only on their own flags.
	        if (canSetRingtone && isPhoneCapable()) {
	            menu.add(MENU_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
	        }
	        if (canSetNotificationSound) {
	            menu.add(MENU_GROUP_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (canSetAlarmSound) {
	            menu.add(MENU_GROUP_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        if (canShare) {
	            menu.add(MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
	        }
        }
	}

	/**
	 * Group ids tell context actions apart in onContextItemSelected. They must differ from one
	 * another, while the item id carries the row.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_SD_CARD = 11;
	private static final int MENU_GROUP_CACHE_MEMORY = 12;
	private static final int MENU_GROUP_CACHE_BOTH = 13;
	private static final int MENU_GROUP_PLAY_NEXT = 14;
	private static final int MENU_GROUP_PLAY_NOW = 15;
	private static final int MENU_GROUP_RESUME = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE_CACHE = 19;

	/**
	 * Dispatches a context action by group id. An item id of -1 goes straight to the superclass,
	 * and so does an unknown group id, through the default case.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;

		int menuItemIndex = item.getItemId();
		if (menuItemIndex != -1) {
	        // The item id holds the row position, so adding listOffset gives the playlist index.
	        int index = menuItemIndex + listOffset;
	        switch (item.getGroupId()) {
		        case MENU_GROUP_RINGTONE:
		            if (canSetRingtone) {
		            	setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
		            }
		            break;
		        case MENU_GROUP_NOTIFICATION_SOUND:
		            if (canSetNotificationSound) {
		            	setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
		            }
		            break;
		        case MENU_GROUP_ALARM_SOUND:
		            if (canSetAlarmSound) {
		            	setAsRingtone(index, RingtoneManager.TYPE_ALARM);
		            }
		            break;
		        case MENU_GROUP_SHARE:
		            if (canShare) {
			            Intent shareIntent = null;
		            	if (playlist != null) {
		                	AudioItem audioItem = playlist.getItem(index);
		                	if (audioItem != null) {
		        	            String shareText = buildShareText(audioItem);
		            			// If the share text comes out empty, it is replaced by the
		            			// listening_to text with the app name.
		            			if (shareText.length() == 0) {
		            				shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
		            			}
		            			shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		            			shareIntent.setType("text/plain");
		            			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
		                	} else {
		                		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		                	}
		        		} else {
		        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        		}
		            	if (shareIntent != null) {
		            		startActivity(shareIntent);
		            	}
		            }
		    		break;
		    	case MENU_GROUP_TRACK_INFO:
		    		if (playlist != null) {
		    			AudioItem trackItem = playlist.getItem(index);
		    			if (trackItem != null) {
		    				trackItem.getType().isLiveStream();
		    				// The item is recorded before showDialog, because onPrepareDialog for
		    				// the progress dialog reads pendingTrackItem to start the fetch.
		    				pendingTrackItem = trackItem;
		    				showDialog(DIALOG_TRACK_INFO_PROGRESS);
		    			}
		    		}
		    		break;
	            // Downloads are offered only for downloadable, non-live items. The third argument
	            // to download mirrors the AUTOPLAY extra used when the cache service is not bound:
	            // true here, false in the CACHE_MEMORY case.
	            case MENU_GROUP_CACHE_SD_CARD:
	            	if (playlist != null) {
	                	AudioItem audioItem = playlist.getItem(index);
	                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
	                        if (cacheService != null) {
	                        	cacheService.download(audioItem.getUri(), false, true);
	                        } else {
	                            //set the download process moving
	                        	Intent launchIntent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                            launchIntent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
	                            launchIntent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", true);
	                            startService(launchIntent);
	                        }
	                    }
	            	}
	                break;
	            case MENU_GROUP_CACHE_MEMORY:
	            	if (playlist != null) {
	                	AudioItem audioItem = playlist.getItem(index);
	                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
	                        if (cacheService != null) {
	                        	cacheService.download(audioItem.getUri(), false, false);
	                        } else {
	                            //set the download process moving
	                        	Intent launchIntent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                            launchIntent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
	                            launchIntent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", false);
	                            startService(launchIntent);
	                        }
	                    }
	            	}
	                break;
	            case MENU_GROUP_CACHE_BOTH:
	            	// A download is cancelled only through a bound cache service. There is no
	            	// intent fallback for this action.
	            	if (playlist != null && cacheService != null) {
	            		AudioItem audioItem = playlist.getItem(index);
	            		if (audioItem != null) {
	            			cacheService.cancelDownload(audioItem.getUri());
	            		}
	            	}
	            	break;
	            case MENU_GROUP_DELETE_CACHE:
	            	if (playlist != null) {
		            	AudioItem audioItem = playlist.getItem(index);
		                if (audioItem != null) {
		                    if (cacheService != null) {
		                    	cacheService.delete(audioItem.getUri());
		                    } else {
		                        //delete the cache file
		                    	Intent launchIntent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		                        launchIntent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
		                        startService(launchIntent);
		                    }
		                }
	            	}
	                break;
		        case MENU_GROUP_PLAY_NOW:
		        	playTrackAt(index);
		            break;
		        case MENU_GROUP_PLAY_NEXT:
		        	playTrackAt(index);
		            break;
	            case MENU_GROUP_RESUME:
	        		if (audioService != null && playlist != null &&
	        			playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
			            audioService.updatePlaylist();
			            audioService.setAutoPlay(false);			    
			            
		                //update the UI through the service
		                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	        		}
	                break;
	            case MENU_GROUP_STOP:
	        		if (audioService != null && playlist != null &&
	        			playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
			            audioService.updatePlaylist();
			            audioService.setAutoPlay(false);			    
			            
		                //update the UI through the service
		                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	        		}
	                break;
	            // Clears the stored position of the row. If the row is the service's current
	            // track, the service is also reset. The list is redrawn only when something
	            // changed.
	            case MENU_GROUP_RESET:
	        		if (audioService != null && playlist != null) {
		        		boolean updateListView = false;
	        			// Only the track currently held by the service on this playlist is reset
	        			// in the service itself.
	        			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
	        				//current service item
	        	            audioService.updatePlaylist();
	        	            audioService.setAutoPlay(false);
	        	            audioService.reset();
	        	            if (cacheService != null) {
	        	            	cacheService.setProgress(playlist.getUri(index), 0);
	        	            }
	        	            updateListView = true;
	        			} else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
		        			updateListView = true;
	        			}
		        		// Rows are redrawn so they show the cleared position.
		        		if (updateListView) {
		        			//update the UI
		        			BaseAdapter adapter = (BaseAdapter) getListAdapter();
		        			if (adapter != null) adapter.notifyDataSetChanged();
		        		}
	        		}
	        		break;
	        	default:
	        		// Unknown groups return the superclass result at once and skip the handled
	        		// flag below.
	        		return super.onContextItemSelected(item);
	    	}
	        handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Fills the info fields from Shoutcast metadata, or from the item alone, and opens the info
	 * dialog. It is called from the metadata callback or directly with ShoutcastInfo.empty().
	 */
	private void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo info) {
		//hide the progress dialog
		trackInfoTask = null;
		// The fetch fields are cleared at once, and the dialog work is posted to the handler so it
		// runs on the UI thread.
		pendingTrackItem = null;
    	if (handler != null) {
	    	handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
			
					// A null info or the empty() instance gives the plain title with no Shoutcast
					// section.
					if (info != null && info != ShoutcastInfo.empty()) {
				    	String newLine = System.getProperty("line.separator");
				    	if (info.getSongTitle().length() > 0) {
				        	// With a song title, the dialog title becomes the item title, two line
				        	// separators, then the song; for example "Station", a blank line, then
				        	// "Song".
				        	trackInfoTitle = trackItem.getTitle() + newLine + newLine + info.getSongTitle();
				    	} else {
				        	trackInfoTitle = trackItem.getTitle();
				    	}
				    	// A status other than 0 shows as online. The listener and bitrate lines
				    	// follow, one per line, each formatted from a string resource.
				    	trackInfoShoutcast = (info.getStatus() != 0 ? Radio24237.this.getString(R.string.metadata_status_online) : 
				    			Radio24237.this.getString(R.string.metadata_status_offline)) + newLine +
				    			Radio24237.this.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + newLine +
				    			Radio24237.this.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + newLine +
				    			Radio24237.this.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + newLine +
				    			Radio24237.this.getString(R.string.metadata_bitrate, info.getBitrate());
					} else {
						//set general info
						trackInfoTitle = trackItem.getTitle();
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blank for live streams, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.getDescription();
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
	                isNewErrorUrl(trackItem.getUri());
				}
	    	});
    	}
    }

    /**
     * Returns true for a non-null URL that differs from lastErrorUrl. While lastErrorUrl is null,
     * every non-null URL counts as new.
     */
    private boolean isNewErrorUrl(String url) {
        return url != null && !url.equals(lastErrorUrl);
    }

	/**
	 * These are dialog ids for showDialog and onCreateDialog. The activity caches each dialog by
	 * id until removeDialog is called.
	 */
	private static final int DIALOG_MESSAGE = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Creates dialogs by id. The info dialog keeps its inflated view in trackInfoView so
	 * onPrepareDialog can fill it each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
	    	case DIALOG_MESSAGE:
	    		dialog = DialogFactory.create(this);
	    		break;
	        case DIALOG_TRACK_INFO:
	        	// The info view is inflated once per dialog creation. onPrepareDialog updates it
	        	// through this field.
	        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	        	dialog = new AlertDialog.Builder(this)
	    		.setTitle(R.string.track_info_dialog_title)
	    		.setView(trackInfoView)
	    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    				showingTrackInfo = false;
	    			}
	    		})
	    		.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                public final void onCancel(DialogInterface dialog) {
		    			showingTrackInfo = false;
	                }
	            })
	    		.create();
	            break;
	        case DIALOG_TRACK_INFO_PROGRESS:
	        	// The progress dialog is removed, not dismissed, after each fetch. It is therefore
	        	// recreated and prepared on every request.
	        	ProgressDialog pd = new ProgressDialog(this);
	        	dialog = pd;
	        	pd.setMessage(getString(R.string.getting_track_info));
	        	pd.setIndeterminate(true);
	            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                public final void onCancel(DialogInterface dialog) {
	        			// Cancelling works only while a task exists. It stops the task and clears
	        			// the pending item so no info dialog follows.
	        			if (trackInfoTask != null) {
	        				trackInfoTask.cancel(true);
	        				trackInfoTask = null;
	        				pendingTrackItem = null;
	        				removeDialog(DIALOG_TRACK_INFO_PROGRESS);
	        			}
	                }
	            });
	        	break;
	    	default:
	    		dialog = super.onCreateDialog(id);
	    		break;
		}
		return dialog;
    }
	
	/**
	 * Runs before each dialog is shown. For the info dialog it fills the sections from the shared
	 * fields. For the progress dialog it starts the fetch for pendingTrackItem.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
		   	// The sections are filled only while showingTrackInfo is true.
		   	if (showingTrackInfo) {
		       	if (trackInfoView != null) { 
		            //update the title and description
		           TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
		           if (titleText != null) {
		        	   if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		            	   titleText.setText(trackInfoTitle);
		        	   } else {
		        		   titleText.setText(getString(R.string.track_has_no_title));
		        	   }
		           }

		           //update the artist
		           View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		           View artistLine = trackInfoView.findViewById(R.id.artist_line);
		           TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
		           // Each section (artist, album, year, Shoutcast, description) follows the same
		           // rule: a non-empty value shows heading, rule line and text, and an empty value
		           // hides all three.
		           if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		        	   if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
		        	   if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
		        	   if (artistText != null) {
		        		   artistText.setText(trackInfoArtist);
		        		   artistText.setVisibility(View.VISIBLE);
		        	   }
		           } else {
		        	   if (artistHeading != null) artistHeading.setVisibility(View.GONE);
		        	   if (artistLine != null) artistLine.setVisibility(View.GONE);
		        	   if (artistText != null) artistText.setVisibility(View.GONE);
		           }

		           //update the album
		           View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		           View albumLine = trackInfoView.findViewById(R.id.album_line);
		           TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
		           if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		        	   if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
		        	   if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
		        	   if (albumText != null) {
		        		   albumText.setText(trackInfoAlbum);
		        		   albumText.setVisibility(View.VISIBLE);
		        	   }
		           } else {
		        	   if (albumHeading != null) albumHeading.setVisibility(View.GONE);
		        	   if (albumLine != null) albumLine.setVisibility(View.GONE);
		        	   if (albumText != null) albumText.setVisibility(View.GONE);
		           }

		           //update the year
		           View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		           View yearLine = trackInfoView.findViewById(R.id.year_line);
		           TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
		           if (trackInfoYear != null && trackInfoYear.length() > 0) {
		        	   if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
		        	   if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
		        	   if (yearText != null) {
		        		   yearText.setText(trackInfoYear);
		        		   yearText.setVisibility(View.VISIBLE);
		        	   }
		           } else {
		        	   if (yearHeading != null) yearHeading.setVisibility(View.GONE);
		        	   if (yearLine != null) yearLine.setVisibility(View.GONE);
		        	   if (yearText != null) yearText.setVisibility(View.GONE);
		           }
		           
		           //update the shoutcast status info
		           View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		           View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		           TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		           if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		        	   if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
		        	   if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
		        	   if (shoutcastText != null) {
		        		   shoutcastText.setText(trackInfoShoutcast);
		        		   shoutcastText.setVisibility(View.VISIBLE);
		        	   }
		           } else {
		        	   if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
		        	   if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
		        	   if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
		           }
		           
		           //update the track description
		           View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		           View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		           TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
		           if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		        	   if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
		        	   if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
		        	   if (descriptionText != null) {
		        		   descriptionText.setText(trackInfoDescription);
		        		   descriptionText.setVisibility(View.VISIBLE);
			        	   // The saved scroll offset is applied in a posted runnable, after layout
			        	   // has measured the description.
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
		        	   if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
		        	   if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
		        	   if (descriptionText != null) descriptionText.setVisibility(View.GONE);
		           }
		           
		       	}
		   	}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// The item is read from the field before branching. Each path clears the field again
			// when it finishes.
			final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Live streams fetch Shoutcast metadata unless their URI matches the last recorded
                // error URL. In that case the dialog shows general info at once.
                if (trackItem.getType().isLiveStream()) {
                    if (isNewErrorUrl(trackItem.getUri())) {
	                    pendingTrackItem = trackItem;
	                    ShoutcastTask.MetadataCallback metadataCallback = new ShoutcastTask.MetadataCallback() {
				        	public final void onMetadata(ShoutcastInfo info) {
				        		showTrackInfo(trackItem, info);
				        	}
				        	public final void onError(String uri, int error) {
				    	    	switch (error) {
							        // Only error codes -3 and -1 record the URI, so only those
							        // codes make later requests for the same stream skip the
							        // fetch.
							        case -3:
								    case -1:
									        lastErrorUrl = uri;
					    		    	break;
				    	    	}
				        	}
				        };
	                    ShoutcastTask shoutcastTask = new ShoutcastTask(metadataCallback);
	                    trackInfoTask = shoutcastTask;
	                    shoutcastTask.execute(trackItem.getUri());
                    } else {
                    	showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
            		// File tracks read tag info, from the asset itself when isAsset is true, or
            		// otherwise from the remote URI.
            		pendingTrackItem = trackItem;

	                // This callback removes the progress dialog, copies the artist, album and year
	                // (blank when info is null), and opens the info dialog.
	                TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
	                	public final void onTrackInfo(TrackInfo info) {
		        			removeDialog(DIALOG_TRACK_INFO_PROGRESS);
		        			pendingTrackItem = null;
		        			trackInfoTask = null;
				    		trackInfoTitle = trackItem.getTitle();
				        	if (info != null) {
				        		trackInfoArtist = info.getArtist();
				        		trackInfoAlbum = info.getAlbum();
				        		trackInfoYear = info.getYear();
				        	} else {
				        		trackInfoArtist = "";
				        		trackInfoAlbum = "";
				        		trackInfoYear = "";
				        	}
				        	trackInfoShoutcast = "";
				    		trackInfoDescription = trackItem.getDescription();
				        	trackInfoScrollY = 0;
				    		showingTrackInfo = true;
				    		showDialog(DIALOG_TRACK_INFO);
	                	}
	                };
                    // The asset path is prefixed with the playlist folder when one is set. For
                    // example, folder "music" and URI "a.mp3" give "music/a.mp3".
                    if (trackItem.isAsset()) {
                		trackInfoTask = new AssetInfoTask(trackInfoCallback);
                    	try {
                			String assetPath = trackItem.getUri();
                			String baseAssetPath = playlist != null ? playlist.getFolder() : null;
                			if (baseAssetPath != null && !("".equals(baseAssetPath))) assetPath = baseAssetPath + "/" + assetPath;
                			AssetFileDescriptor afd = getAssets().openFd(assetPath);
                			((AssetInfoTask)trackInfoTask).execute(afd);
                    	} catch(IOException e) {
                    		// If the asset cannot be opened, the info dialog still opens with only
                    		// the title and description.
                    		e.printStackTrace();
                    		trackInfoTask = null;
                    		pendingTrackItem = null;
                        	if (handler != null) {
        	                	handler.post(new Runnable() {
        	            			public void run() {
        	                			removeDialog(DIALOG_TRACK_INFO_PROGRESS);
        	                			pendingTrackItem = null;
        	                			trackInfoTask = null;
        	                    		trackInfoTitle = trackItem.getTitle();
        	                    		trackInfoArtist = "";
                                		trackInfoAlbum = "";
                                		trackInfoYear = "";
                                		trackInfoShoutcast = "";
                                		trackInfoDescription = trackItem.getDescription();
                                		trackInfoScrollY = 0;
                                		showingTrackInfo = true;
                                		showDialog(DIALOG_TRACK_INFO);
        	            			}
        	                	});
                        	}
                    	}
                    } else {
                		// Remote tracks are read from their URI by RemoteInfoTask, and the result
                		// arrives through the same callback.
                		RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
                		trackInfoTask = remoteInfoTask;
				    	remoteInfoTask.execute(trackItem.getUri());
                    }
                }
            } else {
            	// With no pending item, the progress dialog is removed and a toast explains that
            	// no info could be fetched.
            	if (handler != null) {
                	handler.post(new Runnable() {
            			public void run() {
                			removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                			//show a toast explaining the error
                			Toast.makeText(Radio24237.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
	 * manager counts as phone-capable.
	 */
	private boolean isPhoneCapable() {
	    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
	        return false;
	    }
	    return true;
	}

	/**
	 * Sends an item to SetRingtoneService as a ringtone, notification or alarm sound. This needs
	 * mounted external storage, a playlist, a valid index and a non-live item; each failing check
	 * shows its own toast.
	 */
	private void setAsRingtone(int index, int type) {
	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	        if (playlist != null) {
	            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
	            if (audioItem != null) {
	            	if (audioItem.getType().isLiveStream()) {
		                String toastText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
		                Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
	            	} else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
		                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	            	} else {
		                // The service receives the item, the playlist folder and the type, and
		                // reports back through the broadcasts SetRingtoneReceiver listens for.
		                Intent intent = new Intent(this, SetRingtoneService.class);
	                    intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_ITEM", audioItem);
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
	        String toastText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
	        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
	    }
	}

	/**
	 * Maps the three RingtoneManager types to display names for toasts.
	 */
	private String getRingtoneTypeName(int type) {
	    switch (type) {
	        case RingtoneManager.TYPE_RINGTONE:
	            return getString(R.string.ringtone);
	        case RingtoneManager.TYPE_NOTIFICATION:
	            return getString(R.string.notification_sound);
	        case RingtoneManager.TYPE_ALARM:
	            return getString(R.string.alarm_sound);
	    }
	    // Any other type throws. The callers pass only the three constants above.
	    throw new IllegalArgumentException("Invalid type: " + type);
	}

    /**
     * Builds the text/plain share intent. It uses the service's now-playing text plus the item URI
     * when the service holds a track, else the playlist's current item, else the app-name
     * fallback.
     */
    private Intent buildShareIntent() {
        String shareText = "";
        if (audioService != null && audioService.hasTrack()) {
        	String title = audioService.getNowPlayingText();
			// The no_track placeholder is never shared as a title.
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, title);
			}			
			AudioItem item = audioService.getCurrentItem();
	        if (item != null && item.hasUrl()) {
	            if (shareText.length() > 0)
					shareText += " ";
	            shareText += item.getUri();
	        }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        	shareText = buildShareText(playlist.getCurrentItem());
        }
        if (shareText.length() == 0)
            shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));

        Intent mIntent = new Intent(android.content.Intent.ACTION_SEND);
        mIntent.setType("text/plain");
        mIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

        return mIntent;
    }

	/**
	 * Formats an item as its title with artist, album and year in parentheses, then the URI, all
	 * wrapped in the listening_to string. For example, title "Song", artist "A", year "1999" and
	 * no album give "Song (A, 1999)" before the URI and wrapping.
	 */
	private String buildShareText(AudioItem item) {
	    String shareText = "";
	    if (item != null) {
	        shareText = item.getTitle();
	        if (shareText != null && shareText.length() > 0) {
	        	String artist = item.getArtist();
	        	String album = item.getAlbum();
	        	String year = item.getYear();
	        	boolean hasArtist = (artist != null && artist.length() > 0);
	        	boolean hasAlbum = (album != null && album.length() > 0);
	        	boolean hasYear = (year != null && year.length() > 0);
	        	// Missing parts are skipped without leaving empty commas. With the album alone,
	        	// the result is "Song (Album)".
	        	if (hasArtist || hasAlbum || hasYear) {
	        		shareText += " (";
	        		if (hasArtist) {
	        			shareText += artist;
	        			if (hasAlbum) shareText += ", " + album;
	        			if (hasYear) shareText += ", " + year;
	        		} else if (hasAlbum) {
	        			shareText += album;
	        			if (hasYear) shareText += ", " + year;
	        		} else if (hasYear) {
	        			shareText += year;
	        		}
	        		shareText += ")";
	        	}
		        if (item.hasUrl()) {
		            if (shareText.length() > 0)
						shareText += " ";
		            shareText += item.getUri();
		        }
	        } else {
	        	// Without a title, the URI alone is used, or an empty string. Either way it is
	        	// still passed through listening_to.
	        	String uri = item.getUri();
	        	if (uri != null && uri.length() > 0) {
	        		shareText = item.getUri();
	        	} else {
	        		shareText = "";
	        	}
	        }
	    }

	    return getString(R.string.listening_to, shareText);
	}
	
	/**
	 * Routes clicks from the player controls. Play, pause and stop go to the service. Previous and
	 * next go to the service only when it holds this playlist, and otherwise they move the
	 * displayed playlist's index.
	 */
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
	        if (id == R.id.play) {
                if (audioService != null) {
                    //set the current audio service playlist
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();

                    //start the audio service
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts the playlist's current index, or 0 when there is no playlist.
                    serviceIntent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                }
	        } else if (id == R.id.pause) {
	    		if (audioService != null) {
	                //pause the audio service
	                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	    		}
	        } else if (id == R.id.stop) {
		    	if (audioService != null) {
	                //stop the audio service
	                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		    	}
	        } else if (id == R.id.prev) {
	            // When another playlist is playing, previous only moves the displayed index and
	            // redraws the rows. Nothing starts playing.
	            if (isPlayingPlaylist()) {
	                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
	            } else if (playlist != null) {
	            	playlist.previous();
	                BaseAdapter adapter = (BaseAdapter) getListAdapter();
	                if (adapter != null) {
	                	adapter.notifyDataSetChanged();
	                }
	            } else {
	            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        } else if (id == R.id.next) {
	            if (isPlayingPlaylist()) {
	                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
	            } else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
	                BaseAdapter adapter = (BaseAdapter) getListAdapter();
	                if (adapter != null) {
	                	adapter.notifyDataSetChanged();
	                }
	            } else {
	            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        } else if (id == R.id.indicator_shuffle_box) {
	            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
	            // for the new mode.
	            if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
	                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	            else {
	                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	            }
	        } else if (id == R.id.indicator_repeat_box) {
	        	// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no
	        	// playlist the mode is taken as OFF, so the first press selects ONE_TRACK.
	        	Playlist.RepeatMode rm = (playlist != null ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF);
	            switch (rm) {
	                case OFF:
	                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	                    break;
	                case ONE_TRACK:
	                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	                    break;
	                case ALL_TRACKS:
	                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	                    break;
	            }
	        }
		}
    }

	/**
	 * Shows the spinner in the refresh item, or defers it until onCreateOptionsMenu when the item
	 * is not available yet.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the spinner and any deferred request, so a later menu creation does not restart it.
	 */
	private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
    	startProgressWhenReady = false;
	}

	/**
	 * Refreshes the title, time and buttons from the service. It acts only when the service holds
	 * this playlist.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingPlaylist()) {
	        if (audioService.hasTrack()) {
	            // The title is written only when the view is not yet cached, which playTrackAt and
	            // onStop arrange by nulling trackTitleView.
	            if (trackTitleView == null) setTitleText(audioService.getNowPlayingText());

	            int seekPosition = audioService.getPosition();
	            // A position of -1 shows as "0:00".
	            if (seekPosition != -1) {
	                setTimeText(TimeFormatter.format(seekPosition));
	            } else {
	                setTimeText("0:00");
	            }
	            //continue progress updates
	            if (audioService.isPlaying() && currentTimeView != null) {
	                // Any pending update is removed before one is posted, so at most one
	                // progressUpdater waits at a time, 1000 ms ahead.
	                currentTimeView.removeCallbacks(progressUpdater);
	                currentTimeView.postDelayed(progressUpdater, 1000);
	            }
	        } else {
	            setTimeText("0:00");
	        }
	        updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than millisecsDelta. The
	 * answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one triggers
	 * expansion.
	 */
	private void loadPlaylist(long millisecsDelta) {
		Intent startIntent = new Intent("com.mivorio.dev130378.app146691.Radio24237.PlaylistManager.action.LOAD", null, this, Radio24237_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio24237_playlist.json");
        startIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecsDelta);

        startService(startIntent);
	}

	/**
	 * Saves the displayed playlist through the manager. The playlist goes through the static
	 * setCurrentPlaylist, and only the file name travels in the intent.
	 */
	private void savePlaylist() {
		Intent startIntent = new Intent("com.mivorio.dev130378.app146691.Radio24237.PlaylistManager.action.SAVE", null, this, Radio24237_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio24237_playlist.json");

        Radio24237_PlaylistManager.setCurrentPlaylist(playlist);

        startService(startIntent);
	}

	// hands the new playlist to the service, keeping the service's current track where possible
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Nothing happens when there is no service or no new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service's list already is the displayed one, the index lookup is
				// skipped and only the player state is carried over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// When the service plays a different playlist, the method returns before
					// setPlaylist, so that playlist is left untouched.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it points at the item now playing.
					// Otherwise the new playlist is searched by item and then by URI, and -1 means
					// not found.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						//find the new index of the current track
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							trackIndex = newPlaylist.indexOf(current);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(current.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist takes over the service's playback state, so the rows show the
				// right play or pause state.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			//replace current service playlist
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}
	
	/**
	 * Shows either the play button or the pause button, never both, for each button found.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playing counts only when the service is on this playlist, so another playlist's playback
		// shows the play button here.
		boolean playing = isPlaying && isPlayingPlaylist();
		
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) { 
			// The Toast is created once with an empty text and then reused.
			if (toast == null) toast = Toast.makeText(this, "", 
					Toast.LENGTH_SHORT);
            if (toast != null) {
				toast.setText(message);
				toast.show();
            }
		}
	}

    /**
     * Finds the time view on first use. Nothing is shown if the layout has no time_current view.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

	/**
	 * Each tick flips the time view between visible and invisible. Paused broadcasts start the
	 * blinker, and other states stop it and make the time visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		public void run() {
	        if (currentTimeView != null) {
		        if (Radio24237.this.titleBlinkOn) currentTimeView.setVisibility(View.VISIBLE);
		        else currentTimeView.setVisibility(View.INVISIBLE);
		        Radio24237.this.titleBlinkOn = !Radio24237.this.titleBlinkOn;
	        }
		}
	});
	
	/**
	 * Updates the seek bar and time text from the service position, and reposts itself every 1000
	 * ms while the service is playing. The runnable is posted on the seek bar when it exists,
	 * otherwise on the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
	                int position = audioService.getPosition();
	                if (position != -1) {
	                    progressBar.setProgress(position);
	                    setTimeText(TimeFormatter.format(position));
	                } else {
	                    progressBar.setProgress(position);
	                    setTimeText("0:00");
	                }
	                //continue progress updates
	                if (audioService.isPlaying()) progressBar.postDelayed(progressUpdater, 1000);
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
	                    setTimeText(TimeFormatter.format(position));
					} else {
	                    setTimeText("0:00");
					}
	                //continue progress updates
	                if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000);				
				}
			}
		}		
	};

	/**
	 * statusText is updated even when the title view is missing, so the text can still be saved
	 * and restored.
	 */
	private void setTitleText(String text) {
		statusText = text;
		
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
        	trackTitleView.setText(text);
        }
	}
	
	/**
	 * This is started on each cache-service connect and cancelled in onStop.
	 */
	private CacheRefreshTask cacheRefreshTask;

    /**
     * This is added to list row positions to get playlist indexes in every row action.
     */
    private int listOffset;

	/**
	 * This is filled from the display in onCreate and keeps -1 when no display is returned.
	 */
	private int displayRotation = -1;

    /**
     * Reconciles cache records with the playlist in the background and returns Boolean.TRUE when
     * any record changed. onPostExecute then redraws the list. The activity field must be set
     * before execute.
     */
    final class CacheRefreshTask extends AsyncTask {

        Radio24237 activity;

        /**
         * The loop stops early once the task is cancelled. Without a playlist or cache service,
         * the result is false.
         */
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // These flags are read once per run, so a preference change applies from the next
                // refresh.
                boolean autoCache = CachePrefs.isCacheEnabled();
                boolean queueCache = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead of the service's current item.
                    AudioItem servicePlayerItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int nSize = activity.playlist.size();
                    for (int i = 0; i < nSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.getUri();
                            boolean activeItem = item.isSameAs(servicePlayerItem);

                            //does the cache have the item?
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                //check if the file has been removed
                                if (cacheItem.isCached() && !(autoCache && autoCacheOn(uri))) {
                                    activity.cacheService.setCached(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.getState();
                                // Queued items are downloaded again when auto download is enabled.
                                // Rows marked PLAYING or STREAMING that are not the active item of
                                // this playlist are set to STOPPED.
                                if (queueCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    //item has been queued to cache
                                    if (item.isDownloadable() && !item.getType().isLiveStream())
                                        activity.cacheService.download(item.getUri(), false, false);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !activeItem)) {
                                    //item is no longer playing
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The active item's record takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the record as it is.
                            if (playlistPlaying && activeItem) {
                                //update the state of the item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        //update the cache item status
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        //update the cache item status
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    //update the cache item status
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    //check playlist for cached items that may be no longer around
                    int nSize = activity.playlist.size();
                    // Without the audio service, only stale cached flags are cleared.
                    for (int i = 0; i < nSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.getUri();

                            //does the cache have the item?
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                //check if the file has been removed
                                if (cacheItem.isCached() && !(autoCache && autoCacheOn(uri))) {
                                    activity.cacheService.setCached(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The Boolean result is unboxed in onPostExecute.
            return Boolean.valueOf(changed);
        }

        /**
         * True when the URI is non-empty and a file exists at the cache service's path for it.
         */
        private boolean autoCacheOn(String uri) {
            return activity.cacheService != null && uri != null && uri.length() > 0 &&
                    new File(activity.cacheService.getPath(uri)).exists();
        }

        /**
         * A cancelled run does not touch the list. An unchanged run does not redraw it.
         */
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled() && changed) {
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected final void onCancelled() {

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        Radio24237 activity;

        public void onReceive(Context context, Intent intent) {
            Radio24237 radio24237 = activity;
        }
    }

	/**
	 * Updates the controls from audio-service broadcasts. Every broadcast is ignored unless the
	 * service holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if (isPlayingPlaylist()) {
	    		if ("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED".equals(action)) {
	    			String state = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.STATE");
	                intent.getIntExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 0);
	
	                // The STATE extra must be the name of a PlaybackState constant, because
	                // Enum.valueOf throws on null and on unknown names.
	                switch (AudioService.PlaybackState.valueOf(state)) {
	    	                // Preparing shows the pause button while buffering, stops the blinker
	    	                // and resets the progress to 0.
	    	                case Preparing:
		                        if (audioService != null) setTitleText(audioService.getNowPlayingText());
		                        //indicate buffering
		                        updatePlayPauseButtons(true);
		                        if (titleBlinker != null && currentTimeView != null) {
		                        	titleBlinker.stop();
		                            currentTimeView.setVisibility(View.VISIBLE);
		                        }
		                        if (progressBar != null) progressBar.setProgress(0);
		                        setTimeText("0:00");
	    	                    break;
	                        // Stopped resets progress and buttons and clears the title, unless the
	                        // title already shows the no_track text.
	                        case Stopped:
	                            if (progressBar == null) progressBar = (SeekBar) findViewById(R.id.seekbar);
	                            if (progressBar != null) progressBar.setProgress(0);
	                            setTimeText("0:00");
			                    updatePlayPauseButtons(false);
		                        //stop the blinker and display the time
		                        if (titleBlinker != null && currentTimeView != null) {
		                        	titleBlinker.stop();
		                            currentTimeView.setVisibility(View.VISIBLE);
		                        }
		                        if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
			                        setTitleText("");
		                        }
	                            break;
	                        case Playing:
	                        	updateNowPlaying();
			                    updatePlayPauseButtons(true);
		                        //stop the blinker and display the time
		                        if (titleBlinker != null && currentTimeView != null) {
		                        	titleBlinker.stop();
		                            currentTimeView.setVisibility(View.VISIBLE);
		                        }
	                            break;
	                        // Paused shows the play button and starts blinking the time.
	                        case Paused:
			                    updatePlayPauseButtons(false);
		                        //start blinking the time
		                        if (titleBlinker != null) {
		                        	titleBlinker.start();
		                        }
	                            break;
	    	                default:
	    	                	break;
                    }
	                // The rows are redrawn after every state change so they show the new state.
	                BaseAdapter adapter = (BaseAdapter) getListAdapter();
	                if (adapter != null) adapter.notifyDataSetChanged();
	    		} else if ("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED".equals(action)) {
	    			if (progressBar != null) {
	    				int position = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
	    		        progressBar.setProgress(position);
	    		        setTimeText(TimeFormatter.format(position));
	    			} else {
	    				int position = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
			            setTimeText(TimeFormatter.format(position));    				
	    			}
	            } else if ("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	                String text = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT");
	                // Empty text becomes the no_track string. While the service is stopped, other
	                // text is blanked unless the title already shows no_track.
	                if (text == null || text.length() == 0) {
	                    text = getString(R.string.no_track);
	                } else {
	                	//don't update the title text if the service is "stopped"
	                	if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
	                			statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
	                		text = "";
	                	}
	                }
	                setTitleText(text);
	            } else if (!"com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED".equals(action)
	            		&& "com.mivorio.dev130378.app146691.broadcast.ERROR".equals(action)) {
					// Only ERROR broadcasts with a message change the title. TRACK_CHANGED gets no
					// handling.
					String error = intent.getStringExtra(
							"com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE");
        			if (error != null) setTitleText(error);
	            }            	
            }
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR".equals(action)) {
            }
        }
	}
	
	/**
	 * Applies playlists loaded or expanded by the manager, falls back to expansion when no saved
	 * copy loads, and hides the spinner on an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
			if ("com.mivorio.dev130378.app146691.Radio24237.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        	// This is computed before the playlist field is replaced. It is true when the
	        	// service has no playlist or has the one shown until now.
	        	boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

	            //set the repeat and playback modes
	        	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	            // getPlaybackMode still reads the old playlist here, so its shuffle mode carries
	            // over. Repeat resets to OFF.
	            Playlist.ShuffleMode shuffleMode = getPlaybackMode();

	            //playlist is already set from the PlaylistManager class
	            Playlist loadedPlaylist = Radio24237_PlaylistManager.getCurrentPlaylist();
	            if (loadedPlaylist != null) {
	            	playlist = loadedPlaylist;
                    //set the repeat and playback modes
	                playlist.setRepeatMode(repeatMode);
	                playlist.setShuffleMode(shuffleMode);

	                // The service is synced first, then the list is filled and the loaded playlist
	                // is saved back through the manager.
	                updateServicePlaylist(playlist);
	            	  //populate the listview and display the results
	            	  populateList(getListView());
	            	  //save the playlist
	            	  savePlaylist();
	            	  if (playlistPlaying) {
		            	  //update the service's copy as well
		            	  audioService.setPlaylist(playlist);
		            	  audioService.updatePlaylist();
	            	  }
	                  updateNowPlaying();
	                  if (audioService != null && isPlayingPlaylist()) {
	                	  AudioService.PlaybackState state = audioService.getState();
	                	  if (state == AudioService.PlaybackState.Paused) {
	    		                if (titleBlinker != null) {
	    		                	titleBlinker.start();
	    		                }
	                	  }
	                  }
	            }
			} else if ("com.mivorio.dev130378.app146691.Radio24237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				//expand the playlist remotely and save it locally
				loadAndExpandPlaylist();
            } else if ("com.mivorio.dev130378.app146691.Radio24237.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This mirrors the loaded case without saving here, since the expand request
                // already asked the manager to save after expanding.
                boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                //set the repeat and playback modes
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                //playlist is already set from the PlaylistManager class
                Playlist expandedPlaylist = Radio24237_PlaylistManager.getCurrentPlaylist();
                // Even when the manager has no playlist, the spinner is still hidden below.
                if (expandedPlaylist != null) {
                	playlist = expandedPlaylist;
                    //set the repeat and playback modes
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);

                    updateServicePlaylist(playlist);
                    //populate the listview and display the results
                    populateList(getListView());
                    if (playlistPlaying) {
                        //update the service's copy as well
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }
                }

                //hide the indeterminate progress indicator
                hideRefreshProgress();
			} else if (!"com.mivorio.dev130378.app146691.Radio24237.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev130378.app146691.Radio24237.PlaylistManager.broadcast.ERROR".equals(action)) {
	            // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING hides
	            // the spinner.
	            String message = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS");
	            if (message != null) {
	                PlaylistStatus status = PlaylistStatus.valueOf(message);
	                switch (status) {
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
}
