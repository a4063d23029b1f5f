/*
 * Shows a playlist of radio and audio tracks in a list. Playback runs through a bound
 * AudioService, download state through a bound AudioCacheService, and playlist loading, expansion
 * and saving through the Radio3390_PlaylistManager service. The playlist is either built straight
 * from resource arrays or, when it is expandable, arrives later by broadcast to
 * PlaylistManagerReceiver, which adopts it, hands it to the audio service through
 * setPlaylistFromService and refreshes the list. Both services are bound and the three receivers
 * registered in onStart, and all are released in onStop, so UI updates only flow while the
 * activity is started. Playback changes reach the controls through AudioServiceReceiver broadcasts
 * and a Runnable that polls the position once a second while playing, and a BlinkTimer flashes the
 * elapsed time while paused.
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

import java.io.File;
import java.io.IOException;

/**
 * List activity that is also the click listener for the transport buttons and indicator boxes;
 * onClick tells them apart by view id, and onCreate registers it on play, pause and stop.
 */
public class Radio3390 extends SherlockListActivity implements View.OnClickListener
{
    
	/**
	 * One day in milliseconds (1000 × 60 × 60 × 24 = 86,400,000), passed as the maximum age when
	 * onCreate and onRestart ask the playlist manager for the saved playlist.
	 */
	private final static long PLAYLIST_MAX_AGE_MILLISECS = 1000l * 60l * 60l * 24l;

	/**
	 * Shared by all instances; onCreate asks it for the "list" style when it sets up the support
	 * action bar.
	 */
	private static ThemeHelper.ActionBarStyler fActionBarStyler = new ThemeHelper.ActionBarStyler();
    /**
     * Capability flags that are checked twice. onCreateContextMenu adds groups 1 to 4 only when
     * the matching flag is set, and onContextItemSelected tests the flag again before acting, so a
     * false flag turns the entry into a no-op. The ringtone entry also needs a phone radio.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * Decides whether onCreateOptionsMenu wires a ShareActionProvider to the share item or removes
     * that item.
     */
    private boolean showShareAction = false;
    private AudioService audioService;
    /**
     * -1 marks the theme as unresolved. onCreate replaces it with ThemeHelper.getThemeId once, and
     * the id is then reused for onStart theming and for the app-name share fallback.
     */
    int themeStyle = -1;
    /**
     * Set by the audio connection callback and cleared on disconnect or in onStop after unbinding.
     * onStop unbinds the audio connection only while this is true.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind that has been issued but has not yet connected, so onStart does not call
     * bindService a second time before onServiceConnected sets serviceBound. playTrack also sets
     * it when it binds.
     */
    private boolean bindRequested = false;
    /**
     * Bound cache service and its flag, both set in cacheConnection. Menu actions call the service
     * directly when it is present and otherwise start AudioCacheService with an action intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retaining = false;
    /**
     * Playlist the list shows. It may be replaced by the service's own instance on connect or by
     * the manager's result, so code must read this field rather than keep its own reference.
     */
    private Playlist playlist;
    private Playlist.PlaylistLoader playlistLoader;
    /**
     * Whether the playlist must come from the playlist manager instead of being built in place. It
     * is decided by Playlist.isExpandable or restored from saved state, and it gates reloading in
     * onRestart and saving in onStop.
     */
    private boolean expandable;
    /**
     * When true, the next audio connection or list refresh starts track 0 and resets the flag.
     */
    private boolean refreshPending;
    /**
     * Play mode, read again from PodcastPreferences on every onStart.
     */
    private PlayerType trackLocation = PlayerType.STREAM;
    /**
     * Added to a list position to get the playlist index in onListItemClick and in both context
     * menu callbacks.
     */
    private int playlistOffset;
    int scrollY;
    /**
     * Content of the track info dialog. The info callbacks fill it, onPrepareDialog reads it, and
     * onSaveInstanceState carries it through recreation so the same dialog can be shown again.
     */
    String trackTitle, trackAlbum, trackArtist, trackShoutcast, trackDescription, trackYear;
    /**
     * True from the moment dialog 2 is requested until OK or back dismisses it. onCreate treats a
     * restored true value like a pending fetch and loads the playlist with a zero age limit.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. It is saved under "GettingTrackInfo" so a recreated
     * activity still knows which track the fetch was for.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and it is cleared by each result path.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose metadata fetch failed with error -3 or -1. isNewUrl
     * compares against it, so a repeat request for that URL skips the network and shows the title
     * alone. It is persisted across recreation.
     */
    volatile String lastBadUrl;
    /**
     * Cache sweep started on each cache connection and cancelled in onStop.
     */
    private CacheStatusTask statusTask;
    /**
     * Refresh menu item that hosts the progress action view. It is null before the menu is built
     * or after the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a showProgress call made before refreshItem existed, so onCreateOptionsMenu can
     * start the spinner once the item is there. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set to true whenever the playlist is found
     * to be expandable.
     */
    private boolean needRefreshAction;

    /**
     * Receivers are created and registered in onStart, and unregistered and nulled in onStop. The
     * null test in onStart keeps each one from being registered twice.
     */
    private AudioServiceReceiver stateReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Phase of the blink: each tick shows the time when true, hides it when false, then flips.
     */
    private boolean blinkOn = false;
    /**
     * Flashes the elapsed-time text while playback is paused. It is started when a Paused state is
     * seen. The Preparing, Playing and Stopped handlers stop it and force the view visible, so the
     * time is left showing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() 
    { 
      @Override
      public void run() 
      { 
        if (timeView != null)
        {
          if (blinkOn)
          {
            timeView.setVisibility(View.VISIBLE);
          }
          else
          {
            timeView.setVisibility(View.INVISIBLE);
          }
          blinkOn = !blinkOn;
        }
      }
    });

    /**
     * Created during construction on the main thread, so runnables posted from fetch callbacks run
     * on the UI thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * List scroll state taken in onRestoreInstanceState, applied once in onResume and then
     * cleared.
     */
    private Parcelable listState;

    /**
     * Last text passed to setTitleText, kept even when the title view is absent. It is saved
     * across recreation and compared with the no_track string to decide whether a stop clears the
     * title.
     */
    private String statusText;
    private SeekBar seekBar;
    /**
     * Views are looked up lazily on first use. titleView and seekBar are nulled in onStop, so the
     * next use looks them up again.
     */
    private TextView timeView, titleView;
    private ImageView artView;
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Display rotation recorded in onCreate; it stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * Content of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View infoView;

    /**
     * Binding to the cache service. On connect it stores the service, names its cache file and
     * launches a CacheStatusTask that reconciles the cache state of every playlist row.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).getService();
            cacheBound = true;
            // set the cache file name
            cacheService.setItem("Radio3390_cache.dat");
            // The task reaches the playlist and both services through its radio field, so the
            // field must be assigned before execute.
            statusTask = new CacheStatusTask();
            statusTask.radio = Radio3390.this;
            statusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) 
        {
            cacheBound = false;
            // Disconnecting also drops the playlist loader reference.
            Radio3390.this.playlistLoader = null;
        }
    };

    /**
     * Binding to the audio service. On connect it syncs the controls with the service and settles
     * which Playlist object the activity and the service share.
     */
    private ServiceConnection audioConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            audioService = (AudioService)((ServiceBinder)service).getService();
            serviceBound = true;
            // refreshNowPlaying and the blink check below both do nothing unless the service's
            // playlist matches the one shown here.
            Radio3390.this.refreshNowPlaying();
            
            if (audioService != null && isPlaylistPlaying()) 
            {
              if (audioService.getState() == AudioService.PlaybackState.Paused)
              {
              	if (blinker != null)
              	{
             	  blinker.start();
          	    }
              }
            }
            // There are three cases. A service without tracks receives this playlist without
            // autoplay. A service already holding the same playlist wins: its instance, with its
            // current index and state, replaces ours in the field and in the adapter. A service
            // holding some other playlist is left alone.
            if (playlist != null && audioService != null)
            {
              Playlist servicePlaylist = audioService.getPlaylist();
              if (servicePlaylist == null || servicePlaylist.size() == 0)
              {
                  audioService.setPlaylist(playlist);              	
                  audioService.updatePlaylist();
                  audioService.setAutoPlay(false);
              }
              else if (playlist.isSamePlaylist(servicePlaylist))
              {
                playlist = servicePlaylist;
                audioService.updatePlaylist();
                audioService.setAutoPlay(false);
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null)
                {
                  adapter.setPlaylist(servicePlaylist);
                }
              }
              // A deferred start from refreshPending happens here, after the service has the
              // playlist.
              if (refreshPending)
              {
                Radio3390.this.playTrack(0);
                refreshPending = false;
              }
            }            
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) 
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        
        // The controls area is a ViewStub swapped for the radio_controls layout. NO_ID keeps the
        // inflated root's own id. If inflation yields no view, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
          stub.setLayoutResource(R.layout.radio_controls);
          stub.setInflatedId(ViewStub.NO_ID);       
          View view = stub.inflate();
          if (view == null)
          {
            stub.setVisibility(View.GONE);
          }
          else
          {
            TextView textView = (TextView)view.findViewById(R.id.track_title);
            if (textView != null)
            {
        	  // ColorParser may reject the string with IllegalArgumentException; in that case the
        	  // color from the layout is kept.
        	  try
              {
        	    textView.setTextColor(ColorParser.parse("#bebebe"));
        	  }
              catch (IllegalArgumentException ilex)
              {
        	    // do nothing
              }
            }
          }
        }

      	// Each button is looked up once and shares this activity's onClick; missing buttons are
      	// skipped.
      	if (playButton == null)
      	{
            playButton = (ImageButton)findViewById(R.id.play);
        }
      	if (playButton != null)
      	{
          playButton.setOnClickListener(this);
      	}
      	
      	if (pauseButton == null)
      	{
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
      	if (pauseButton != null)
      	{
          pauseButton.setOnClickListener(this);
      	}
      	
      	if (stopButton == null)
      	{
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
      	if (stopButton != null)
      	{
          stopButton.setOnClickListener(this);
      	}
      	
      	if (themeStyle == -1)
      	{
          themeStyle = ThemeHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
          ThemeHelper.setupActionBar(actionBar, false, fActionBarStyler.getStyle(this, "list"));
          ThemeHelper.applyTheme(this, actionBar, themeStyle);
        }
      	

        ListView listView = getListView();
        // A long press on a row opens the per-track context menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null)
        {
          frosting.setBackgroundColor(0x7f333333);
        }

        // True when a track info fetch or dialog is being restored. It makes onCreate load the
        // saved playlist with age 0 instead of the one-day limit.
        boolean gettingTrackInfo;
        if (savedInstanceState != null)
        {
    	  showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    	  lastBadUrl = savedInstanceState.getString("LastBad7Html");
    	  pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
    	  gettingTrackInfo = pendingItem != null ? true : showingTrackInfo;
    	  trackTitle = savedInstanceState.getString("TrackInfoTitle");
    	  trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
    	  trackArtist = savedInstanceState.getString("TrackInfoArtist");
    	  trackYear = savedInstanceState.getString("TrackInfoYear");
    	  trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    	  trackDescription = savedInstanceState.getString("TrackInfoDescription");
    	  scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    	  statusText = savedInstanceState.getString("StatusText");
    	  // Re-showing the saved status keeps the title stable across rotation until the service
    	  // reports.
    	  if (statusText != null)
    	  {
    	      setTitleText(statusText);
    	  }
    	  startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    	  needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    	  expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
          gettingTrackInfo = false;
        }
        refreshPending = false;
        // A load starts only when the manager is idle. If it is already loading or expanding, its
        // broadcast later delivers the playlist to the receiver registered in onStart.
        if (!Radio3390_PlaylistManager.isLoadingOrExpanding(this))
        {
	      expandable = Playlist.isExpandable(this, R.array.Radio3390_track_types, R.array.Radio3390_track_files);
	      if (expandable)
	      {
            needRefreshAction = true;
		    if (!showingTrackInfo && !gettingTrackInfo)
		    {
		      // load the saved playlist if it is less than 1 day old
		      loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
		    }
		    else
		    {
		      loadPlaylist(0);
		    }
	      }
	      else
		  {
            // A non-expandable playlist is built synchronously from the four resource arrays. At
            // this point playlist and audioService are both still null, so currentShuffleMode
            // yields SEQUENTIAL.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            playlist = expander.setPath("Radio3390/radio_playlist_146691_130378_3390").addTracks(this, R.array.Radio3390_track_files, R.array.Radio3390_track_titles, R.array.Radio3390_track_descriptions, R.array.Radio3390_track_types).setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC).setShuffleMode(currentShuffleMode()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(getClass().getName()).build();
            updateList(listView);
		  }
        }
        else 
        {
    	  // Without saved state the expandable flag is computed again; with saved state the
    	  // restored value stays. If an expansion is running, showProgress runs before the menu
    	  // exists, so it only sets startProgressWhenReady.
    	  if (savedInstanceState == null)
    	  {
    	    expandable = Playlist.isExpandable(this, R.array.Radio3390_track_types, R.array.Radio3390_track_files);
    	    needRefreshAction = expandable;
    	  }
    	  if (Radio3390_PlaylistManager.isExpanding(this))
    	  {
    	    showProgress();
    	  }
        }
        
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
	    ActivityHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout)); 
	    WindowHelper.setup(this);
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
          rotation = display.getRotation();
        }
    }

    @Override
    protected void onStart() 
    {
        super.onStart();

        ActivityHelper.onStart(this);

        ThemeHelper.applyActionBarTheme(this.getSupportActionBar(), themeStyle);

        trackLocation = PodcastPreferences.getPlayMode(this);

        // start and bind the audio service
        if (!serviceBound && !bindRequested)
        {
 	      // The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates
 	      // the service if needed, and audioConnection does the rest once it attaches.
 	      bindRequested = true;
          Intent tintent = new Intent("com.mivorio.dev130378.app146691.audio.action.START", null, this, AudioService.class);
          tintent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
          bindService(tintent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
          // The cache service is bound on every start until it connects; cacheConnection then
          // starts the cache sweep.
          bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
    	// Listen for status messages from the audio service
        if (stateReceiver == null)
        {
          // Playback broadcasts handled by AudioServiceReceiver, which tells them apart by action
          // name.
          IntentFilter playbackIntentFilter =  new IntentFilter("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED");
          playbackIntentFilter.addAction("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED");
          playbackIntentFilter.addAction("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED");
	      playbackIntentFilter.addAction("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED");
	      playbackIntentFilter.addAction("com.mivorio.dev130378.app146691.broadcast.ERROR");

	      playbackIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
 	      stateReceiver = new AudioServiceReceiver(); 

 	      if (stateReceiver != null)
 	      {
   	        registerReceiver(stateReceiver, playbackIntentFilter);
 	      }
   	    }

        // Listen for status messages from the ringtone service
        if (ringtoneReceiver == null)
        {
          // Results from SetRingtoneService, which setAsSound starts.
          IntentFilter ringtoneIntentFilter =  new IntentFilter("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET");
          ringtoneIntentFilter.addAction("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR");

	      ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
 	      ringtoneReceiver = new SetRingtoneReceiver(); 

 	      if (ringtoneReceiver != null)
 	      {
   	        registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
 	      }
        }

        // Listen for status messages from the playlist manager
        if (playlistReceiver == null)
        {
            // Playlist manager results: loaded, not loaded, saved, expanded and error, each
            // handled by name in PlaylistManagerReceiver.
            IntentFilter playlistIntentFilter =  new IntentFilter(
                    "com.mivorio.dev130378.app146691.Radio3390.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev130378.app146691.Radio3390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev130378.app146691.Radio3390.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev130378.app146691.Radio3390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev130378.app146691.Radio3390.PlaylistManager.broadcast.ERROR");

            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver(); 

            if (playlistReceiver != null)
            {
              registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
       

        // update state
        refreshNowPlaying();
    }

    @Override
    protected void onRestart()
    {
      super.onRestart();
      // On return from the background, an expandable playlist is re-synced from the manager's
      // status. EXPANDED reruns the expansion, SAVED reloads the saved file under the one-day
      // limit, and any other status does nothing here.
      if (expandable)
      {
        ActivityHelper.onRestart();
        PlaylistStatus status = Radio3390_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED)
        {
          expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED)
        { 
          loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
        }
      }
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
        // Applied once and then dropped, so later resumes keep the current scroll.
        if (listState != null)
        {
          getListView().onRestoreInstanceState(listState);
          listState = null;
        }

  		ActivityHelper.onResume(this);
    }

    @Override
    public void onBackPressed()
    {
      ActivityHelper.onBackPressed(this);
      super.onBackPressed();
    }

    @Override
    protected void onPause() 
    {
        ActivityHelper.onPause(this);
    	super.onPause();
        // List position and current track are persisted on every pause, so updateList can restore
        // the scroll the next time it builds the list.
        savePosition();
        retaining = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService service = audioService;
    }
    
    @Override
    protected void onStop() 
    {
    	// Teardown order: start a save, stop the cache sweep, unbind both services, unregister
    	// every receiver, then drop cached views and the spinner. onStart redoes each of these.
    	super.onStop();

        // kick off a save if (a) the playlist is expandable, and
        // (b) we are not currently saving or expanding
        if (expandable && !Radio3390_PlaylistManager.isSavingOrExpanding(this))
		{
          savePlaylist();
		}
    	if (statusTask != null)
    	{
          statusTask.cancel(true);
          statusTask = null;
        }
        if (serviceBound) 
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        if (stateReceiver != null)  
        {
          unregisterReceiver(stateReceiver);
          stateReceiver = null;
        }
        if (ringtoneReceiver != null)  
        {
          unregisterReceiver(ringtoneReceiver);
          ringtoneReceiver = null;
        }
        if (playlistReceiver != null)  
        {
          unregisterReceiver(playlistReceiver);
          playlistReceiver = null;
        }


        // Clearing titleView makes refreshNowPlaying rewrite the title from the service on the
        // next start, because it only sets the title while this reference is null.
        titleView = null;
        seekBar = null;
        hideProgress();
        ActivityHelper.onStop(this);
    }

    @Override
    protected void onDestroy() 
    {
  		ActivityHelper.onDestroy(this);
        super.onDestroy();
        // The blink timer is stopped so it no longer toggles timeView after destruction.
        if (blinker != null)
        {
            blinker.stop();
        }
        AudioService service = audioService;

        // stop any running task
        if (infoTask != null)
        {
      	  infoTask.cancel(true);
      	  infoTask = null;
        }

        // The pending fetch and the service reference are dropped; the binding itself is released
        // in onStop.
        pendingItem = null;
        audioService = null;

        // Releasing the artwork drawables drops the view's references to them.
        if (artView != null)
        {
          artView.setImageDrawable(null);
          artView.setBackgroundDrawable(null);
          artView = null;
        }
    }


    @Override
    public Object onRetainNonConfigurationInstance()
    {
      retaining = true;
      return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
      super.onSaveInstanceState(outState);

      // The list state is written to the bundle and also kept in listState, so onResume reapplies
      // it even when the activity is not recreated.
      listState = getListView().onSaveInstanceState();
      outState.putParcelable("listState", listState);
     
      if (pendingItem != null)
      {
        outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastBadUrl);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog only while it is showing. Otherwise no
      // offset is saved and onCreate restores the default of 0.
      if (showingTrackInfo && infoView != null)
      {
        View scrollView = infoView.findViewById(R.id.scrollview);
        if (scrollView != null)
        {
          scrollY = scrollView.getScrollY();
      	  outState.putInt("TrackInfoScrollY", scrollY);
        }
      }
      outState.putString("TrackInfoTitle", trackTitle);
      outState.putString("TrackInfoAlbum", trackAlbum);
      outState.putString("TrackInfoArtist", trackArtist);
      outState.putString("TrackInfoYear", trackYear);
      outState.putString("TrackInfoShoutcast", trackShoutcast);
      outState.putString("TrackInfoDescription", trackDescription);
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", expandable);
      outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
      super.onRestoreInstanceState(savedInstanceState);

      listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Asks the manager to fill a playlist from the resource arrays in the background. The playlist
     * built here has path, modes and owner but no tracks, and it goes through the static
     * setPlaylist because the intent carries only resource ids and the file name. The result
     * arrives as PLAYLIST_EXPANDED or as an ERROR broadcast, and both stop the spinner started
     * here.
     */
    private void expandPlaylist()
    {
      Intent tintent = new Intent("com.mivorio.dev130378.app146691.Radio3390.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio3390_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      Playlist p = expander.setPath("Radio3390/radio_playlist_146691_130378_3390").setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC).setShuffleMode(currentShuffleMode()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(getClass().getName()).build();
      if (p != null)
      {
        Radio3390_PlaylistManager.setPlaylist(p);
        tintent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", R.array.Radio3390_track_files);
        tintent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio3390_track_titles);
        tintent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio3390_track_descriptions);
        tintent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio3390_track_types);
        tintent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio3390_playlist.json");
        // The manager saves the expanded playlist itself, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylist.
        tintent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(tintent);
        showProgress();
      }
      else
      {
    	// could not expand the playlist; refresh the list adapter
        Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
        updateList(getListView());
      }
    }
    
    /**
     * Points the adapter at the current playlist, creating it on first use, and then restores the
     * scroll that savePosition stored.
     */
    private void updateList(ListView listView)
    {
      if (listView != null)
      {
        if (getListAdapter() == null)
        {
          setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio3390));
        }
        else
        {
          PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
          if (adapter != null)
          {
            adapter.setPlaylist(playlist);
          }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
          int listIndex = prefs.getInt("listIndex", 0);
          int listTop = prefs.getInt("listTop", 0);
          getListView().setSelectionFromTop(listIndex, listTop);
        }
        // A pending start plays track 0 when the service is stopped, or when it is paused on a
        // different playlist. && binds tighter than ||, so a stopped service starts regardless of
        // playlist, while a service paused on this same playlist stays paused.
        if (refreshPending && playlist != null && audioService != null)
        {
          Playlist servicePlaylist = audioService.getPlaylist();
          boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
          if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
          {
            playTrack(0); 
          }
          refreshPending = false;
        }
      }
    }

    /**
     * Starts a track by index. The item is read from the list adapter, so an adapter must already
     * be set. The service then receives this playlist without autoplay, followed by a play intent
     * carrying the index.
     */
    private void playTrack(int trackIndex)
    {
 		// set the current track and start playing 
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
        if (item != null && audioService != null)
        {
          audioService.setPlaylist(playlist);
  		  audioService.updatePlaylist();
          audioService.setAutoPlay(false);
          Intent tintent = new Intent(audioService.getPlayAction(), null, Radio3390.this, audioService.getClass());
          tintent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", trackIndex);
          startService(tintent);
          // Nulling titleView makes refreshNowPlaying read the title again for the new track.
          titleView = null;
          // If the service is not bound yet, the play intent doubles as the bind intent, and
          // onServiceConnected refreshes the UI when it attaches.
          if (!serviceBound)
          {
            // Defer refresh
            bindRequested = true;
            bindService(tintent, audioConnection, Context.BIND_AUTO_CREATE);
          } 
          else
          {
            Radio3390.this.refreshNowPlaying();
          }
        }

    }

    @Override
    protected void onListItemClick(ListView list, View view, int position,
                                   long id) 
    {
        // Example: position 3 with offset 0 plays playlist index 3. Negative sums are ignored.
        int trackIndex = playlistOffset + position;
	    if (trackIndex >= 0)
	    {
		  playTrack(trackIndex);
	    }
        super.onListItemClick(list, view, position, id);
    }

    /**
     * Applies a repeat mode to the service and to the local playlist, then persists its name under
     * REPEAT_MODE in the AudioActivity preferences. A non-empty message is toasted; the options
     * menu passes null and stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
      if (audioService != null)
      {
        audioService.setRepeatMode(mode);
      }
      if (playlist != null)
      {
        playlist.setRepeatMode(mode);
      }
      SharedPreferences preferences = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putString("REPEAT_MODE", mode.name());
          editor.commit();
        }
      }
      if (message != null && message.length() > 0)
      {
        showToast(message);
      }
    }

    /**
     * Works like setRepeatMode, but for shuffle. The mode goes on the local playlist and on the
     * service's playlist object, which can be the same instance after a connect, and is stored
     * under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
      if (playlist != null)
      {
        playlist.setShuffleMode(mode);
      }
      Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (servicePlaylist != null)
      {
        servicePlaylist.setShuffleMode(mode);
      }
      SharedPreferences preferences = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putString("PLAYLIST_MODE", mode.name());
          editor.commit();
        }
      }
      if (message != null && message.length() > 0)
      {
        showToast(message);
      }
    }


    /**
     * Current shuffle mode, by preference: the shown playlist, then the service's mode, then
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
      Playlist.ShuffleMode mode = null;
      if (mode == null)
      {
        if (playlist != null)
        {
          mode = playlist.getShuffleMode();
        }
        else if (audioService != null)
        {
           mode = audioService.getShuffleMode();
        }
        else
        {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
      return mode;
    }
    
    /**
     * Stores the first visible row and its pixel offset so setSelectionFromTop can restore the
     * exact scroll. Example: row 5 first visible with its top 12 px above the list gives listIndex
     * 5 and listTop -12. The player state name and current index are also stored when a playlist
     * exists.
     */
    private void savePosition()
    {
      int listIndex = getListView().getFirstVisiblePosition();
      
      View view = getListView().getChildAt(0);
      int listTop = view == null ? 0 : view.getTop();
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          editor.putInt("listTop", listTop);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.getPlayerState().name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
      MenuInflater inflator = getSupportMenuInflater();
      // The menu is built from two resources, and the share and refresh items are removed when
      // they are not wanted.
      inflator.inflate(R.menu.radio_list_options_menu, menu);
      if (showShareAction)
      {
        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null)
        {
          ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
          if (provider != null)
          {
            // The provider keeps its history under this file name and receives the same text
            // intent the share item would start.
            provider.setShareHistoryFileName("share_history.xml");
            Intent shareIntent = createShareIntent();
            provider.setShareIntent(shareIntent);
          }
        }
      }
      else
      {
        // Disable sharing...
        menu.removeItem(R.id.share);
      }
      inflator.inflate(R.menu.default_options_menu, menu);
      if (needRefreshAction)
      {
        refreshItem = menu.findItem(R.id.refresh);        
        // A spinner requested before the menu existed is started now that refreshItem is set.
        if (startProgressWhenReady)
        {
          showProgress();
        }
      }
      else
      {
        refreshItem = null;
        menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
      boolean result = super.onPrepareOptionsMenu(menu);
      return result;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;
        // Handled items stop here; otherwise ThemeHelper and then the superclass get the item. The
        // shuffle cases leave handled false, so those items also reach both.
        switch (item.getItemId())
        {
          case R.id.stop:
              if (audioService != null)
              {
                Intent tintent;
            	tintent = new Intent(audioService.getStopAction(), null, Radio3390.this, audioService.getClass());
                startService(tintent);
              }
              handled = true;
              break;

          case R.id.refresh:
            // The scroll is saved first so the rebuilt list returns to the same place.
            savePosition();
            expandPlaylist();
            handled = true;
            break;

          case R.id.share:
          {  
        	startActivity(createShareIntent());
            handled = true;
            break;
          }

          case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

          case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

          case R.id.repeat_mode_off:
            // Repeat changes count as handled only when there is a playlist to change.
            if (playlist != null)
            {
              setRepeatMode(Playlist.RepeatMode.OFF, null);
              handled = true;
            }
            break;

          case R.id.repeat_mode_single:
            if (playlist != null)
            {
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
              handled = true;
            }
            break;

          case R.id.repeat_mode_all:
            if (playlist != null)
            {
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
              handled = true;
            }
            break;

          case R.id.goto_current_track:
          {
        	// Scrolls to the service's current track only when the service holds this playlist,
        	// has a track and knows its index; otherwise a toast says there is no current track.
        	if (playlist != null)
        	{
        	  AudioService service = audioService;
        	  if (isPlaylistPlaying() && service.hasTrack() && service.getPlaylist().getCurrentIndex() != -1)
        	  {
        	    getListView().setSelection(service.getPlaylist().getCurrentIndex());
        	    handled = true;
        	    break;
        	  }
        	}
        	
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
              	
            handled = true;
            break;
          }
            
        }
        return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }


    /**
     * True when the bound service holds a playlist that isSamePlaylist accepts as this one; it
     * says nothing about whether audio is actually playing. UI updates are gated on it so that
     * broadcasts about other playlists are ignored.
     */
    private boolean isPlaylistPlaying()
    {
      return audioService != null &&
	             playlist != null &&
	             playlist.isSamePlaylist(audioService.getPlaylist());
    }



    // -----------------------------------------------------------------------
    // Context menu code. 
    // -----------------------------------------------------------------------

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) 
    {
      // The menu group id selects the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
      // info, 11 download and play, 12 download, 13 cancel, 18 reset position, 19 delete). The
      // item id carries the list position, which onContextItemSelected shifts by playlistOffset
      // again.
      super.onCreateContextMenu(menu, view, menuInfo); // always first.
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
      // Rows whose index falls outside the playlist get no header and no items.
      int trackIndex = info.position + playlistOffset;
      if (playlist != null && playlist.isValidIndex(trackIndex))
      {
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null)
        {
          menu.setHeaderTitle(item.getTitle());
          // Every valid item gets the info entry; the cache entries below are limited to
          // downloadable tracks that are not live streams.
          menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
          // Cache entries only for tracks that can be downloaded.
          if (item.isDownloadable() && !item.getType().isLiveStream())
          {
            menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, info.position, 0, R.string.audio_context_menu_download);
            menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(18, info.position, 0, R.string.audio_context_menu_reset_position);
            menu.add(19, info.position, 0, R.string.audio_context_menu_delete_download);
          }
        }
        else
        {
          // Set a generic title
          menu.setHeaderTitle(R.string.audio_context_menu_title); 
        }
        // Add the generic menu items for this playlist track
        if (canSetRingtone && hasPhoneService())
        {
          menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);    	
        }
        if (canSetNotification)
        {
          menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);    	
        }
        if (canSetAlarm)
        {
          menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);    	
        }
        if (canShare)
        {
          menu.add(4, info.position, 0, R.string.audio_context_menu_share);    	
        }
      }
    }

    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem)
    {
        boolean handled = false;
        // The item id carries the row position set in onCreateContextMenu; an id of -1 goes to the
        // superclass.
        int offset = menuItem.getItemId();
        if (offset == -1)
        {
          return super.onContextItemSelected(menuItem);
        }
        int trackIndex = playlistOffset + offset;
        AudioItem item;
        // Groups 14–17 are handled below although onCreateContextMenu does not add them.
        switch (menuItem.getGroupId())
        {
    	  // Sound assignment runs through setAsSound with the RingtoneManager type that matches
    	  // the group.
    	  case 1:
            if (canSetRingtone)
    	    {
              setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            handled = true;
    	    break;

    	  case 2:
            if (canSetNotification)
    	    {
              setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            handled = true;
    	    break;

    	  case 3:
            if (canSetAlarm)
    	    {
              setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }
            handled = true;
    	    break;
    	    
    	  // Builds a plain-text share from listeningText, using the app-name text as fallback, and
    	  // shows a toast when the item or the playlist is missing.
    	  case 4:
          {
            Intent intent = null;
    	    if (canShare)
    	    {
              if (playlist != null)
              {
                item = playlist.getItem(trackIndex);
                if (item != null)
                {
                  String text = listeningText(item);
                  if (text.length() == 0)
                  {
                    text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeStyle));
                  }
                  intent = new Intent(android.content.Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                }
                else
                {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              }
              else
              {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
            }
            if (intent != null)
            {
              startActivity(intent);
            }
            handled = true;
    	    break;
          }

          // Info only records the item and shows progress dialog 3; onPrepareDialog for id 3
          // starts the fetch.
          case 6:
          {
            // Show track information dialog.
            if (playlist != null)
            {
              item = playlist.getItem(trackIndex);
              if (item != null)
              {
                item.getType().isLiveStream();
                pendingItem = item;
                showDialog(3);    	    	
              }
            }
            handled = true;
            break;
    	  }
    	    
    	  // Downloads with autoplay, either directly through the bound cache service or, when it
    	  // is not bound, by starting AudioCacheService with FROM_URI and AUTOPLAY true. The third
    	  // download argument follows the AUTOPLAY extra.
    	  case 11:
    	    // download this track and play when done
    	    if (playlist != null)
    	    {
    	      item = playlist.getItem(trackIndex);
              if (item != null)
              {
        	    if (item.isDownloadable() && !item.getType().isLiveStream())
        	    {
                  if (cacheService != null)
                  {
                    cacheService.download(item.getUri(), false, true);
                  }
                  else
                  {
                    Intent tintent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              	    tintent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", item.getUri());
              	    tintent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", true);
       		        startService(tintent);
                  }

        	    }
              }
      	    }
            handled = true;
    	    break;

    	  // Same as group 11, but with autoplay off.
    	  case 12:
      	    // download this track, do not play when done
      	    if (playlist != null)
      	    {
        	    AudioItem item2 = playlist.getItem(trackIndex);
                if (item2 != null)
                {
          	    if (item2.isDownloadable() && !item2.getType().isLiveStream())
          	    {
                  if (cacheService != null)
                  {
                    cacheService.download(item2.getUri(), false, false);
                  }
                  else
                  {
                    Intent tintent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            	    tintent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", item2.getUri());
            	    tintent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", false);
       		        startService(tintent);
                  }
          	    }
              }
          	}
            handled = true;
    	    break;

    	  case 13:
    	      // Cancelling needs the bound cache service. Without it nothing happens.
    	      if (playlist != null && cacheService != null)
    	      {
    	        AudioItem item2 = playlist.getItem(trackIndex);
    	        if (item2 != null)
    	        {
                  cacheService.cancelDownload(item2.getUri());
    	        }
    	      }
              handled = true;
     	      break;

    	  case 14:
        	// play track in playlist order
      	    playTrack(trackIndex);
            handled = true;
    	    break;

    	  case 15:
            playTrack(trackIndex);
            handled = true;
    	    break;

    	  // Pause and stop act only when the chosen row is the service's current track in this
    	  // same playlist. Any other row is ignored but still counts as handled.
    	  case 16:
    	    // pause request
    	    if (audioService != null && playlist != null)
    	    {
              boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
              if (samePlaylist && playlist.isCurrentIndex(trackIndex))
              {
                audioService.updatePlaylist();                   
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
              }
    	    }
    	    handled = true;
    	    break;

    	  case 17:
    	    // stop request
    	    if (audioService != null && playlist != null)
    	    {
              boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
              if (samePlaylist && playlist.isCurrentIndex(trackIndex))
              {
                audioService.updatePlaylist();                   
                audioService.setAutoPlay(false);
            	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
              }
    	    }
    	    handled = true;
    	    break;
    	    
    	  case 18:
    	    // reset the saved position (and the player, for the current track)
    	    if (audioService != null && playlist != null)
    	    {
              boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
              boolean cacheChanged = false;
              if (samePlaylist && playlist.isCurrentIndex(trackIndex))
              {
                audioService.updatePlaylist();                   
                audioService.setAutoPlay(false);
                // The player is released before the saved position is set back to 0.
                audioService.reset();
                cacheChanged = true;
                if (cacheService != null)
                {
                  cacheService.setProgress(playlist.getUri(trackIndex), 0);
                }
              }
              else if (cacheService != null)
              {
                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                cacheChanged = true;
              }
              if (cacheChanged)
              {
                // Rows are redrawn so the track's saved progress shows the reset.
                BaseAdapter adapter = (BaseAdapter)getListAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                }
              }
    	    }
    	    handled = true;
    	    break;
    	    
    	  case 19:
    	    // delete the cached file for this track
    	    if (playlist != null)
    	    {
      	      AudioItem item2 = playlist.getItem(trackIndex);
      	      if (item2 != null)
      	      {
    	        // Deletion uses the bound service when present and otherwise starts the service
    	        // with the DELETE action.
    	        if (cacheService != null)
    	        {
    	          cacheService.delete(item2.getUri());
    	        }
    	        else
    	        {
                  Intent tintent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  tintent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", item2.getUri());
                  startService(tintent);
    	        }
      	      }
    	    }
    	    handled = true;
    	    break;

    	  default:
    	    return super.onContextItemSelected(menuItem);
        }
    
        return handled;
    }

    // show track info on the UI thread
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Task and pending item are cleared before posting, so a later cancel of dialog 3 finds no
        // task to cancel.
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {      
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              removeDialog(3);
              // A null result or the shared empty() instance gives just the item title and no
              // stream section. Otherwise a non-empty song title is appended after a blank line:
              // for example "Station" and "Song" become "Station", two line separators, then
              // "Song".
              if (info != null && info != ShoutcastInfo.empty())
              {
          	    String newLine = System.getProperty("line.separator");
          	    if (info.getSongTitle().length() > 0)
          	    {
            	  trackTitle = item.getTitle() + 
                               newLine + newLine +
                               info.getSongTitle();
          	    }
          	    else
          	    {
          	      trackTitle = item.getTitle();
          	    }
          	    // The stream section shows online or offline depending on whether the status is
          	    // non-zero, then current and unique listeners, peak, maximum and bitrate, one per
          	    // line.
          	    trackShoutcast = 
          	      (info.getStatus() != 0 ? 
                  	   getString(R.string.metadata_status_online) : 
                       getString(R.string.metadata_status_offline)) + newLine + 
                   getString(R.string.metadata_current_listeners, 
                             info.getCurrentListeners(),
          		             info.getUniqueListeners()) + newLine +
          		   getString(R.string.metadata_peak_listeners,
          		             info.getPeakListeners()) + newLine +
          		   getString(R.string.metadata_max_listeners,
          		             info.getMaxListeners()) + newLine +
          		   getString(R.string.metadata_bitrate,
          			         info.getBitrate());
              }
              else
              {
                trackTitle = item.getTitle();
                trackShoutcast = "";
              }
              // Stream metadata has no artist, album or year, so onPrepareDialog hides those
              // sections.
              trackArtist = "";
              trackAlbum = "";
              trackYear = "";
              trackDescription = item.getDescription();
              scrollY = 0;
              showingTrackInfo = true;
              // Dialog 2 is filled in onPrepareDialog from the fields just set.
              showDialog(2);
              isNewUrl(item.getUri());
           }
          });
        }
    }

    /**
     * True for a non-null URL other than lastBadUrl. A null URL counts as not new, so dialog 3
     * shows empty stream info without fetching.
     */
    private boolean isNewUrl(String url)
    {
      boolean retval = false;
      if (url != null && !url.equals(lastBadUrl))
      {
        retval = true;
      }
      return retval;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
       // Managed dialogs by id: 0 comes from DialogFactory, 3 is the indeterminate fetch progress
       // and 2 is the track info view. Their contents are filled in onPrepareDialog.
       Dialog dialog = null;
       
       switch(id) 
       {
          case 0:
            dialog = DialogFactory.create(this);
            break;

          case 3:
        	  
        	  // Backing out of the progress dialog cancels the fetch and removes the dialog, so a
        	  // later request builds a fresh one.
        	  ProgressDialog pd = new ProgressDialog(this);
        	  dialog = pd;
        	  pd.setMessage(getString(R.string.getting_track_info));
        	  pd.setIndeterminate(true);
        	  pd.setOnCancelListener(new DialogInterface.OnCancelListener() 
        	  {
                @Override
				public void onCancel(DialogInterface paramDialog)
				{
                  if (infoTask != null)
                  { 
                    infoTask.cancel(true);
                    infoTask = null;
                    pendingItem = null;
        			removeDialog(3);
        		  }
        	    }
        	  });
          break;
          
          case 2:
            // Inflated without a parent and kept in infoView; onPrepareDialog finds each section
            // inside it.
            infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

       	    dialog = new AlertDialog.Builder(this)
        	  .setTitle(R.string.track_info_dialog_title)
        	  .setView(infoView)
           	  .setPositiveButton(android.R.string.ok,
        	    new DialogInterface.OnClickListener()
        	    {
        	  	  @Override
        	  	  public void onClick(DialogInterface dialog, int whichButton)
        		  {
                    // Clearing the flag stops onSaveInstanceState from saving the dialog scroll
                    // and stops onCreate from treating the dialog as open.
                    showingTrackInfo = false;
        		    // no other action required -- dialog is closed automatically
        		  }
        	    })
        	  .setOnCancelListener(new DialogInterface.OnCancelListener() 
        	  {
                @Override
				public void onCancel(DialogInterface paramDialog)
				{
                  showingTrackInfo = false;
        		  // Treat back button the same as OK
        		}
         	  })
        	  .create();
        	break;

          default:
            dialog = super.onCreateDialog(id);
            break;
       }
       return dialog;       
    }
    
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) 
    {
      super.onPrepareDialog(dialogId, dialog);
      // Each optional section hides its heading, divider line and text together when its value is
      // empty, and shows all three otherwise.
      if (dialogId == 2) 
      {
        if (showingTrackInfo && infoView != null)
        {
          // populate the dialog....
          TextView tv = (TextView)infoView.findViewById(R.id.title_text);
          if (tv != null)
          {
            // An empty or null title falls back to the track_has_no_title string.
            if (trackTitle != null && trackTitle.length() > 0)
            {
              tv.setText(trackTitle);
            }
            else
            {
              tv.setText(getString(R.string.track_has_no_title));
            }
          }
        
          // Artist is optional
          View artistHeading = infoView.findViewById(R.id.artist_heading);
          View artistLine = infoView.findViewById(R.id.artist_line);
          tv = (TextView)infoView.findViewById(R.id.artist_text);
          if (trackArtist == null || trackArtist.length() == 0)
          {
            if (artistHeading != null)
            {
              artistHeading.setVisibility(View.GONE);        	
            }
            if (artistLine != null)
            {
              artistLine.setVisibility(View.GONE);        	
            }
            if (tv != null)
            {
              tv.setVisibility(View.GONE);        	
            }
          }
          else
          {
            if (artistHeading != null)
            {
              artistHeading.setVisibility(View.VISIBLE);        	
            }
            if (artistLine != null)
            {
              artistLine.setVisibility(View.VISIBLE);        	
            }
            if (tv != null)
            {
              tv.setText(trackArtist);
              tv.setVisibility(View.VISIBLE);        	
            }
          }

          // album is optional
          View albumHeading = infoView.findViewById(R.id.album_heading);
          View albumLine = infoView.findViewById(R.id.album_line);
          tv = (TextView)infoView.findViewById(R.id.album_text);
          if (trackAlbum == null || trackAlbum.length() == 0)
          {
            if (albumHeading != null)
            {
              albumHeading.setVisibility(View.GONE);        	
            }
            if (albumLine != null)
            {
              albumLine.setVisibility(View.GONE);        	
            }
            if (tv != null)
            {
              tv.setVisibility(View.GONE);        	
            }
          }
          else
          {
            if (albumHeading != null)
            {
              albumHeading.setVisibility(View.VISIBLE);        	
            }
            if (albumLine != null)
            {
              albumLine.setVisibility(View.VISIBLE);        	
            }
            if (tv != null)
            {
              tv.setText(trackAlbum);
              tv.setVisibility(View.VISIBLE);        	
            }
          }

          // year is optional
          View yearHeading = infoView.findViewById(R.id.year_heading);
          View yearLine = infoView.findViewById(R.id.year_line);
          tv = (TextView)infoView.findViewById(R.id.year_text);
          if (trackYear == null || trackYear.length() == 0)
          {
            if (yearHeading != null)
            {
              yearHeading.setVisibility(View.GONE);        	
            }
            if (yearLine != null)
            {
              yearLine.setVisibility(View.GONE);        	
            }
            if (tv != null)
            {
              tv.setVisibility(View.GONE);        	
            }
          }
          else
          {
            if (yearHeading != null)
            {
              yearHeading.setVisibility(View.VISIBLE);        	
            }
            if (yearLine != null)
            {
              yearLine.setVisibility(View.VISIBLE);        	
            }
            if (tv != null)
            {
              tv.setText(trackYear);
              tv.setVisibility(View.VISIBLE);        	
            }
          }

          // shoutcast is optional
          View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
          tv = (TextView)infoView.findViewById(R.id.shoutcast_text);
          if (trackShoutcast == null || trackShoutcast.length() == 0)
          {
            if (shoutcastHeading != null)
            {
              shoutcastHeading.setVisibility(View.GONE);        	
            }
            if (shoutcastLine != null)
            {
              shoutcastLine.setVisibility(View.GONE);        	
            }
            if (tv != null)
            {
              tv.setVisibility(View.GONE);        	
            }
          }
          else
          {
            if (shoutcastHeading != null)
            {
              shoutcastHeading.setVisibility(View.VISIBLE);        	
            }
            if (shoutcastLine != null)
            {
              shoutcastLine.setVisibility(View.VISIBLE);        	
            }
            if (tv != null)
            {
              tv.setText(trackShoutcast);
              tv.setVisibility(View.VISIBLE);        	
            }
          }

          // description is optional
          View descriptionHeading = infoView.findViewById(R.id.description_heading);
          View descriptionLine = infoView.findViewById(R.id.description_line);
          final TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
          if (trackDescription == null || trackDescription.length() == 0)
          {
            if (descriptionHeading != null)
            {
              descriptionHeading.setVisibility(View.GONE);        	
            }
            if (descriptionLine != null)
            {
              descriptionLine.setVisibility(View.GONE);        	
            }
            if (descriptionText != null)
            {
              descriptionText.setVisibility(View.GONE);        	
            }
          }
          else
          {
            if (descriptionHeading != null)
            {
              descriptionHeading.setVisibility(View.VISIBLE);        	
            }
            if (descriptionLine != null)
            {
              descriptionLine.setVisibility(View.VISIBLE);        	
            }
            if (descriptionText != null)
            {
              descriptionText.setText(trackDescription);
              descriptionText.setVisibility(View.VISIBLE); 
              // reset scroll position after layout...
  	          {
  	            final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                  // Posting defers the restore of scrollY until after the new description text has
                  // been laid out.
                  scrollView.post(new Runnable() 
                  { 
                    @Override
                    public void run() 
                    { 
                      scrollView.scrollTo(0, scrollY); 
                    } 
                  }); 
                }
              }
            }
          }
        }
      }
      else if (dialogId == 3) 
      {
        // Holding on dialog info message
        final AudioItem item = pendingItem;
        // Dialog 3 starts its fetch here, so each showDialog(3) begins one. Live streams use
        // ShoutcastTask unless the URL is the one that last failed; other tracks read tags from an
        // asset or from a remote URI.
        if (item != null)
        {
          TrackInfoCallback infoCallback;
          if (item.getType().isLiveStream())
          {
            if (isNewUrl(item.getUri()))
            {
              pendingItem = item;

              // Success goes through showTrackInfo. Errors -3 and -1 record the URL in lastBadUrl
              // so the next request for it skips the fetch; other codes are ignored.
              ShoutcastTask.MetadataCallback callback = new ShoutcastTask.MetadataCallback()
              {
                @Override
				public void onMetadata(ShoutcastInfo info)
				{
                  showTrackInfo(item, info);
                }
                
                @Override
				public void onError(String url, int error)
				{
                  switch (error)
                  {
         		    case -3:
         		    case -1:
                      lastBadUrl = url;
                      break;
                    default:
                      break;
         		  }
                }
              };
              ShoutcastTask task = new ShoutcastTask(callback);
              infoTask = task;
              task.execute(item.getUri());                  
            }
            else
            {
              showTrackInfo(item, ShoutcastInfo.empty());                
            }
          }
          else
          {
            pendingItem = item;
              
            // Shared result handler for asset and remote tracks. It dismisses the progress dialog,
            // takes artist, album and year from the tags (blank when info is null) and opens
            // dialog 2.
            infoCallback = new TrackInfoCallback()
            {
              @Override
              public void onTrackInfo(TrackInfo info)
              {
                removeDialog(3);
                pendingItem = null;
                trackTitle = item.getTitle();
                if (info != null)
                {
                  trackArtist = info.getArtist();
                  trackAlbum =  info.getAlbum();
                  trackYear = info.getYear();
                }
                else
                {
                  trackArtist = "";
                  trackAlbum = "";
                  trackYear = "";
                }
                trackShoutcast = "";
                trackDescription = item.getDescription();
                scrollY = 0;
                showingTrackInfo = true;
                infoTask = null;
                showDialog(2);    	    	    	    	    	
              }
            };
            if (item.isAsset())
            {
              // track bundled in the assets
              AssetInfoTask task = new AssetInfoTask(infoCallback);
              infoTask = task;
              try
              {
                String fileName = item.getUri();
                // Asset names are relative to the playlist folder: folder "radio" and URI "a.mp3"
                // open "radio/a.mp3". A null or empty folder opens the URI as it is.
                String prefix = playlist != null ? playlist.getFolder() : null;
                if (prefix != null && !"".equals(prefix))
                {
                  fileName = prefix + "/" + fileName;
                }
                task.execute(getAssets().openFd(fileName));
              }
              catch (IOException e)
              {
                // When the asset cannot be opened, the dialog still appears, with the title and
                // description only.
                e.printStackTrace();
                infoTask = null;
                pendingItem = null;
                if (handler != null)
                {      
                  handler.post(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      removeDialog(3);
                      pendingItem = null;
                      infoTask = null;
                      trackTitle = item.getTitle();
                      trackArtist = "";
                      trackAlbum = "";
                      trackYear = "";
                      trackShoutcast = "";
                      trackDescription = item.getDescription();
                      scrollY = 0;
                      showingTrackInfo = true;
                      showDialog(2);    	    	    	    	    	
                    }
                  });
                }
              }
            }
            else
            {
              // remote track
              RemoteInfoTask task = new RemoteInfoTask(infoCallback);
              infoTask = task;
              task.execute(item.getUri());
            }
          }
        }
        else
        {
          // With no pending item, the progress dialog is removed and a toast reports that no info
          // could be fetched.
          if (handler != null)
          {      
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                removeDialog(3);
                Toast.makeText(Radio3390.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
              }
            });
          }
        }
      }
    }

    @Override       
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService()
    {
      // Assumes a phone when no TelephonyManager is available. Otherwise a PHONE_TYPE_NONE device,
      // such as a Wi-Fi-only tablet, gives false.
      boolean result = true;
      TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (manager != null)
      {
        result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }
      return result;
    }
    
    private void setAsSound(int trackIndex, int type)
    {
      // Checks run in order: external storage mounted, a playlist, a valid item, not a live
      // stream, and a phone radio when the type is a ringtone. Each failure shows its own toast;
      // success hands the item, folder and type to SetRingtoneService.
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state))
      {
        if (playlist != null)
        {
          AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
          if (item != null)
          {
            boolean isPodcast = item.getType().isLiveStream();
            if (!isPodcast)
            {
              if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE)
              {
                // Move this into a background service 
                Intent tintent = new Intent(this, SetRingtoneService.class);
                tintent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_ITEM", item);
                tintent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                tintent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_TYPE", type);
                startService(tintent);
              }
              else
              {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();      	    	
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }      
      }
      else
      {
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();      	    	
      }
    }
        
    private String soundTypeName(int type)
    {
      // Names a RingtoneManager type for messages. Any other type throws IllegalArgumentException,
      // so callers pass only the three handled types.
      String result = "";
      switch (type)
      {
        case RingtoneManager.TYPE_RINGTONE:
          result = getString(R.string.ringtone);
    	break;
        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
          break;
        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + type);          
      }
      return result;
    }

    private Intent createShareIntent()
    {
      // Share text prefers the service's now-playing text, which is skipped when empty or equal to
      // no_track, followed by the current item's URI when it has one. Without a service track, the
      // playlist's current item is described by listeningText. An empty result falls back to the
      // app name.
      String listeningTo = "";
      if (audioService != null && audioService.hasTrack())
      {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
        {
          listeningTo = getString(R.string.listening_to, title);
        }
        AudioItem item = audioService.getCurrentItem();
        if (item != null && item.hasUrl())
        {
          if (listeningTo.length() > 0)
          {
            listeningTo += " ";
          }
          listeningTo += item.getUri();        	
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
        AudioItem item = playlist.getCurrentItem();
        listeningTo = listeningText(item);
      }
      if (listeningTo.length() == 0)
      {
        listeningTo = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeStyle));
      }
      Intent intent = new Intent(android.content.Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
      return intent;
    }
    
    private String listeningText(AudioItem item)
    {
      // Example: title "Song", album "A", artist "B", no year, with a URL gives "Song (A, B)" plus
      // a space and the URI, which is then wrapped in the listening_to string. Without a title
      // only the URI is used, and with neither the format gets an empty string.
      String listeningTo = "";
      if (item != null)
      {
        String title = item.getTitle();
        if (title != null && title.length() > 0)
        {
          listeningTo = title;
          String album = item.getAlbum();
          String artist = item.getArtist();
          String year = item.getYear();
          boolean hasAlbum = album != null && album.length() > 0;
          boolean hasArtist = artist  != null && artist.length() > 0;
          boolean hasYear = year  != null && year.length() > 0;
          // The parenthesis opens only when at least one detail exists; details are joined by
          // commas in album, artist, year order.
          if (hasAlbum || hasArtist || hasYear)
          {
              listeningTo += " (";
              if (hasAlbum)
              {
                listeningTo += album;
                if (hasArtist)
                {
                  listeningTo += ", " + artist;
                }
                if (hasYear)
                {
                  listeningTo += ", " + year;
                }
              }
              else if (hasArtist)
              {
                listeningTo += artist;
                if (hasYear)
                {
                  listeningTo += ", " + year;
                }
              }
              else if (hasYear)
              {
                  listeningTo += year;
              }
              listeningTo += ")";          	  
          }
          if (item.hasUrl())
          {
            if (listeningTo.length() > 0)
            {
              listeningTo += " ";
            }
            listeningTo += item.getUri();        	
          }
        }
        else
        {
          String url = item.getUri();
          if (url != null && url.length() > 0)
          {
            listeningTo = item.getUri();        	  
          }
        }
      }
      listeningTo = getString(R.string.listening_to, listeningTo);
      return listeningTo;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver 
    {
      @Override
      public void onReceive(Context context, Intent intent) 
      {
          String action = intent.getAction();
              
          if (!"com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET".equals(action))
          {
              "com.mivorio.dev130378.app146691.SetRingtoneService.ERROR".equals(action);
          }
      }
    } // End of class SetRingtoneReceiver


    // receives AudioService broadcasts to update the UI
    public class AudioServiceReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
          String action = intent.getAction();
              
          // Everything is ignored unless the service's playlist is the one shown, so broadcasts
          // about other playlists leave these controls alone.
          if (!isPlaylistPlaying())
          {
        	return;
          }

          if ("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED".equals(action))
          {
        	String stateName = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.STATE");
        	intent.getIntExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 0);
        	// The STATE extra must name a PlaybackState constant; valueOf throws for any other
        	// string.
        	AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
              switch (state)
              {
            	// Preparing shows the service's title, resets the seek bar and time to 0:00 and
            	// stops the blink with the time visible.
            	case Preparing:
                  if (audioService != null)
                  {
                    setTitleText(audioService.getNowPlayingText());
                  }
                  updatePlayButtons(true);
                  if (blinker != null && timeView != null)
                  {
                	blinker.stop();
                	timeView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null)
                  {
                    seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
            	  break;
            	
            	case Playing:
                  // refreshNowPlaying also restarts the one-second position polling.
                  refreshNowPlaying();
                  updatePlayButtons(true);
                  
                  if (blinker != null && timeView != null)
                  {
                	blinker.stop();
                	timeView.setVisibility(View.VISIBLE);
                  }
            	  break;
        	  
            	case Paused:
        	      updatePlayButtons(false);
        	      if (blinker != null)
        	      {
        	     	blinker.start();
        	      }
            	  break;

                case Stopped:
                  // Stopped finds the seek bar again if onStop cleared it, resets progress and
                  // blanks the title unless it already reads no_track.
                  if (seekBar == null)
                  {
                	seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                    seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  updatePlayButtons(false);

                  if (blinker != null && timeView != null)
                  {
                	blinker.stop();
                	timeView.setVisibility(View.VISIBLE);
                  }

                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                    setTitleText("");
                  }
                  break;
                  
                default:
                  break;
              }
              // Rows are redrawn after every state change so each one reflects the new playback
              // state.
              BaseAdapter adapter = (BaseAdapter)getListAdapter();
              if (adapter != null)
              {
            	adapter.notifyDataSetChanged();
              }
          }
          else if ("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED".equals(action))
          {
        	// Position broadcasts update the seek bar when it is present, and the time text in
        	// every case.
        	if (seekBar != null)
        	{
        	  int position = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
        	  seekBar.setProgress(position);
              setTimeText(TimeFormatter.format(position));
        	}
        	else
        	{
              int position = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
              setTimeText(TimeFormatter.format(position));
        	}
          }
          else if ("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
          {
            String title = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track. While the service is stopped, any other text is blanked
            // if the title currently shows something other than no_track.
            if (title == null || title.length() == 0)
            {
          	  title = getString(R.string.no_track);
            }
            else if (audioService != null)
            {
              if (audioService.getState() == AudioService.PlaybackState.Stopped)
              {
                if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
              	  title = "";
                }
              }
            }

            setTitleText(title);
          }
          else if ("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED".equals(action))
          {
        	// nothing to do
          }
          else if ("com.mivorio.dev130378.app146691.broadcast.ERROR".equals(action))
          {
            // Error messages replace the title; a broadcast without a message changes nothing.
            String error = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE");
            if (error != null)
            {
              setTitleText(error);
            }
          }
      }
    } // End of class AudioServiceReceiver


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        Radio3390 radio;

        @Override
        public void onReceive(Context context, Intent intent)
        {
          Radio3390 activity = radio;
        }
    } // End of class AudioCacheServiceReceiver


    // hands a playlist to the audio service, keeping the service's current track if it is in the new playlist
    private void setPlaylistFromService(Playlist newPlaylist)
    {
      if (audioService != null && newPlaylist != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
          // When the service already holds a playlist equal to the shown one, its index is left as
          // it is. Otherwise the service must hold the same playlist as newPlaylist; if it does
          // not, this returns without handing anything over and the service keeps its own
          // playlist.
          if (!servicePlaylist.isEqualTo((Object)playlist))
          {
            if (!servicePlaylist.isSamePlaylist(newPlaylist))
            {
              return;
            }
            // The service's index is kept while it still points at the service's current item;
            // otherwise the item is looked up in newPlaylist, first as an item and then by URI.
            // Example: the current item moved from index 4 to 2 in the reloaded list, so the
            // lookup gives 2.
            int index = servicePlaylist.getCurrentIndex();
            if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
            {
              AudioItem item = audioService.getCurrentItem();
              if (item != null)
              {
                index = newPlaylist.indexOf(item);
                if (index == -1)
                {
                  index = newPlaylist.indexOfUri(item.getUri());
                }
              }
              else
              {
                index = -1;
              }
            }
            if (newPlaylist.isValidIndex(index))
            {
              newPlaylist.setCurrentIndex(index);
            }
          }
          // The new playlist also takes the service's playback state before it is handed over.
          newPlaylist.setPlaybackState(audioService.getState());
        }
        audioService.setPlaylist(newPlaylist);
        audioService.updatePlaylist();
      }
    }

    // receives playlist manager broadcasts to update the UI
    public class PlaylistManagerReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
          String action = intent.getAction();
              
          if ("com.mivorio.dev130378.app146691.Radio3390.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
          {
            // Computed before the field is replaced: true when the service has no playlist or
            // holds the old one, so the service follows the reload.
            boolean playlistWasPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            // update the playlist from the loader and set attributes.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            // Taken before playlist is reassigned, so the new playlist keeps the shuffle mode of
            // the one it replaces, while repeat is reset to OFF.
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            Playlist p = Radio3390_PlaylistManager.getPlaylist();
            if (p != null)
            {
              playlist = p;
              playlist.setRepeatMode(repeatMode);
              playlist.setShuffleMode(shuffleMode);
              Radio3390.this.setPlaylistFromService(playlist);

              // update the list view
              Radio3390.this.updateList(Radio3390.this.getListView());
              
              // save the playlist
              Radio3390.this.savePlaylist();

              if (playlistWasPlaying)
              {
                audioService.setPlaylist(playlist); // stored playlist with repeat and shuffle set
                audioService.updatePlaylist();
              }
              // The controls are resynced, and the blink restarts if the service is paused on this
              // playlist.
              refreshNowPlaying();
              if (audioService != null && isPlaylistPlaying()) 
              {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                	if (blinker != null)
                	{
                	   blinker.start();
                	}
                }
              }
            }
          }
          else if ("com.mivorio.dev130378.app146691.Radio3390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
          {
            // With no usable saved file, the handler falls back to a full expansion.
            Radio3390.this.expandPlaylist();
          }
          else if ("com.mivorio.dev130378.app146691.Radio3390.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
          {
            // Same adoption as PLAYLIST_LOADED, but without a save, since the manager saves after
            // expanding.
            boolean playlistWasPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            // update the playlist from the loader and set attributes.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            Playlist p = Radio3390_PlaylistManager.getPlaylist();
            if (p != null)
            {
              playlist = p;
              playlist.setRepeatMode(repeatMode);
              playlist.setShuffleMode(shuffleMode);
              Radio3390.this.setPlaylistFromService(playlist);

              // update the list view
              Radio3390.this.updateList(Radio3390.this.getListView());

              if (playlistWasPlaying)
              {
                audioService.setPlaylist(playlist); // stored playlist with repeat and shuffle set
                audioService.updatePlaylist();
              }
            }
            // The spinner stops even when the manager returned no playlist.
            hideProgress();
          }
          else if ("com.mivorio.dev130378.app146691.Radio3390.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          {
            // nothing to do
          }
          else if ("com.mivorio.dev130378.app146691.Radio3390.PlaylistManager.broadcast.ERROR".equals(action)) 
          {
            // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING needs a response,
            // which stops the spinner.
            String status = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS");
            if (status != null)
            {
              PlaylistStatus enumValue = PlaylistStatus.valueOf(status);
              switch (enumValue)
              {
                case ERROR_EXPANDING:
                  hideProgress();
                  break;
                default:
                  break;
              }
            }
          }
        }
    } // End of class PlaylistManagerReceiver

    
    /**
     * Polls the service position and reschedules itself every second only while the service is
     * playing, so polling ends on its own after a pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
      @Override
      public void run()
      { 
        if (audioService != null)
        { 
          if (seekBar != null)
          {
            int progress = audioService.getPosition();
            if (progress != -1)
            {
              seekBar.setProgress(progress);
              setTimeText(TimeFormatter.format(progress));
            }
            else
            {
              seekBar.setProgress(progress);
              setTimeText("0:00");
            }
        
            if (audioService.isPlaying())
            {    	
              seekBar.postDelayed(progressRunnable, 1000);
            }
          }
          else
          {
            int progress = audioService.getPosition();
            if (progress != -1)
            {
              setTimeText(TimeFormatter.format(progress));
            }
            else
            {
              setTimeText("0:00");
            }
        	
            if (audioService.isPlaying())
            {    	
              timeView.postDelayed(progressRunnable, 1000);
            }
          }
        }
      }
    };
 
    
    // Shared button press
    @Override
    public void onClick(android.view.View view)
    {
      if (view != null)
      { 
        int id = view.getId();
        if (id == R.id.play)
        {
          if (audioService != null)
          {
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist, with player type 3.
            audioService.setPlaylist(playlist);
            audioService.updatePlaylist();
            Intent tintent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Treat null playlist as zero
            int action = 0;
            if (playlist != null)
            {
          	  action = playlist.getCurrentIndex();
            }
            tintent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", action);
            tintent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
            startService(tintent);
          }
        }
        else if (id == R.id.pause)
        {
          if (audioService != null)
          {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
        }
        else if (id == R.id.stop)
        {
          if (audioService != null)
          {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
       	  }
        }
        else if (id == R.id.prev)
        {
          // When the service holds this playlist, previous and next go to the service. Otherwise
          // only the local cursor moves and the rows redraw, without starting playback.
          if (isPlaylistPlaying())
          {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
          }
          else if (playlist != null)
          {
            playlist.previous();
            BaseAdapter adapter = (BaseAdapter)getListAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          } 
        }
        else if (id == R.id.next)
        {
          if (isPlaylistPlaying())
          {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          }
          else if (playlist != null)
          {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            BaseAdapter adapter = (BaseAdapter)getListAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          } 
        }
        else if (id == R.id.indicator_shuffle_box)
        {
          // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
          if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          }
          else
          {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }            	  
          
        }
        else if (id == R.id.indicator_repeat_box)
        {
          Playlist.RepeatMode nextRepeatMode;
          Playlist.RepeatMode currentRepeatMode = (playlist != null ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF);
          // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each step. No
          // playlist counts as OFF, so the first tap then selects ONE_TRACK.
          switch (currentRepeatMode)
          {
            case OFF:
              nextRepeatMode = Playlist.RepeatMode.ONE_TRACK;
              setRepeatMode(nextRepeatMode, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              nextRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
              setRepeatMode(nextRepeatMode, getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              nextRepeatMode = Playlist.RepeatMode.OFF;
              setRepeatMode(nextRepeatMode, getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }            	  
        }
      }
    }

    private void showProgress()
    {
      // Swaps the refresh item for an indeterminate spinner, or defers until onCreateOptionsMenu
      // when the item does not exist yet.
      if (refreshItem != null)
      {
	    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	    startProgressWhenReady = false;
	  }
	  else
	  {
	    startProgressWhenReady = true;
	  }
    }

    private void hideProgress()
    {
      // Removes the spinner and cancels any deferred request.
      if (refreshItem != null)
      {
	    refreshItem.setActionView(null);
	  }
	  startProgressWhenReady = false;
    }


   
    private void refreshNowPlaying()
    {
      // Syncs title, elapsed time, polling and the play/pause buttons with the service, but only
      // when it serves this playlist. The title is written only while titleView is null, which
      // holds before the first lookup and after onStop or playTrack cleared it.
      if (audioService != null && isPlaylistPlaying())
      {
        if (audioService.hasTrack())
        {
          if (titleView == null)
          {
            setTitleText(audioService.getNowPlayingText());
          }
          int seek = audioService.getPosition();
          if (seek != -1)
          {
            setTimeText(TimeFormatter.format(seek));
          }
          else
          {
            setTimeText("0:00");
          }
          if (audioService.isPlaying() && timeView != null)
          {                      
            // Removing first keeps a single pending poll even when this runs repeatedly.
            timeView.removeCallbacks(progressRunnable);
            timeView.postDelayed(progressRunnable, 1000);
          }
        }
        else
        {
          setTimeText("0:00");
        }
        updatePlayButtons(audioService.isPlaying());
      }
    }

    private void loadPlaylist(long maxAgeMillisecs)
    {
      // Requests the saved playlist file. PlaylistManagerReceiver handles the reply: loaded adopts
      // the playlist, not loaded starts an expansion.
      Intent tintent = new Intent("com.mivorio.dev130378.app146691.Radio3390.PlaylistManager.action.LOAD", null, this, Radio3390_PlaylistManager.class);
      tintent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio3390_playlist.json");
      tintent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
      startService(tintent);
    }

    private void savePlaylist()
    {
      Intent tintent = new Intent("com.mivorio.dev130378.app146691.Radio3390.PlaylistManager.action.SAVE", null, this, Radio3390_PlaylistManager.class);
      tintent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio3390_playlist.json");
      // The playlist object goes through the static setter because the intent carries only the
      // file name.
      Radio3390_PlaylistManager.setPlaylist(playlist);
      startService(tintent);
    }

    private void updatePlayButtons(boolean isPlaying)
    {
      boolean displaying;
      // Pause is shown and play hidden only when the service is playing this playlist. A true
      // argument while the service holds another playlist still leaves play visible.
      displaying = isPlaying && isPlaylistPlaying();

      if (playButton == null)
      {
    	playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
        if (displaying)
      	{
          playButton.setVisibility(View.GONE);
      	}
      	else
      	{
          playButton.setVisibility(View.VISIBLE);
      	}
      }
   
 	  if (pauseButton == null)
 	  {
 		pauseButton = (ImageButton)findViewById(R.id.pause);
	  }
 	  if (pauseButton != null)
 	  {
        if (displaying)
        {
          pauseButton.setVisibility(View.VISIBLE);
        }
        else
        {
          pauseButton.setVisibility(View.GONE);
        }
 	  }
    }

    private Toast toast = null;

    private void showToast(String message)
    {
      // Reuses a single Toast and changes its text, instead of creating one per message; empty
      // messages are ignored.
      if (message != null && message.length() > 0)
      {
        if (toast == null)
        {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
          toast.setText(message);
          toast.show(); //duration is specified by Toast when it is constructed
        }
      }
    }
    

    private void setTimeText(String timeName)
    {
      if (timeView == null)
      {
    	timeView = (TextView) findViewById(R.id.time_current);
      }
      if (timeView != null)
      {
        timeView.setText(timeName);
      }
    }

    private void setTitleText(String title)
    {
      // statusText is updated even when the view cannot be found, so the text survives into
      // onSaveInstanceState.
      statusText = title;
      if (titleView == null)
      {
          titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null)
      {
        titleView.setText(title);
      }
    }

    /**
     * Background sweep that aligns each playlist item's cache record with the player and the files
     * on disk and returns whether anything changed. onPostExecute redraws the list only in that
     * case and only if the task was not cancelled. isCancelled is checked on every item, so the
     * cancel in onStop ends the loop early.
     */
    final class CacheStatusTask extends AsyncTask 
    {
      Radio3390 radio;

      @Override
      protected final Object doInBackground(Object[] params)
      {
        boolean dataSetChanged = false;

        if (radio.playlist != null && radio.cacheService != null)
        {
      	  // autoRemove holds the cache-enabled setting and autoQueue the auto-download setting;
      	  // both are read once per sweep.
      	  boolean autoRemove = CachePrefs.isCacheEnabled();
      	  boolean autoQueue = CachePrefs.isAutoDownloadEnabled();
          if (radio.audioService != null)
          {
            boolean isSamePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
            // When the service holds another playlist, items are compared with AudioItem.empty()
            // instead of the service's current item.
            AudioItem serviceItem = isSamePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

            int count = radio.playlist.size();
            for (int index=0; index < count && !isCancelled(); index++)
            {
              AudioItem item = radio.playlist.getItem(index);
              if (item != null)
              {
                String fromUri = item.getUri();
                boolean isSameItem = item.isSameAs(serviceItem);
                if (radio.cacheService.contains(fromUri)) 
                {
                  CacheItem cacheItem = radio.cacheService.getItem(fromUri);
                  if (cacheItem.isCached())
                  {
                    // drop the cached flag unless caching is on and the file exists
                    boolean exists = false;
                    // The cached flag stays only when caching is on and the cache file exists.
                    // Otherwise it is cleared.
                    if (autoRemove && radio.cacheService != null && fromUri != null &&
                        fromUri.length() > 0 && 
                        (new File(radio.cacheService.getPath(fromUri))).exists())
                    {
                      exists = true;
                    }
                    if (!exists)
                    {
                      radio.cacheService.setCached(fromUri, false);
                      dataSetChanged = true;
                    }
                  }
                  // Queued items start downloading without autoplay when auto-download is on.
                  // Items still marked PLAYING or STREAMING that are not the service's current
                  // item of this playlist are set to STOPPED.
                  CacheItem.CacheState state = cacheItem.getState();
                  // With auto-download on, queued items that are cacheable and not streams are
                  // downloaded without autoplay.
                  if (autoQueue && state == CacheItem.CacheState.QUEUED)
                  {
                    if (item.isDownloadable() && !item.getType().isLiveStream())
                    {
                      radio.cacheService.download(item.getUri(), false, false);
                    }
                  }
                  else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                  {
                    if (!isSamePlaylist || !isSameItem)
                    {
                      radio.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                      dataSetChanged = true;
                    }
                  }
                }
                // The service's current item is marked STREAMING, PLAYING or PAUSED from the live
                // player state; any other state leaves it unchanged.
                if (isSamePlaylist && isSameItem)
                {
                  boolean isPlaying = radio.audioService.isPlaying();
                  if (isPlaying)
                  {
                    if (radio.audioService.isStreaming())
                    {
                      radio.cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                      dataSetChanged = true;
                    }
                    else
                    {
                      radio.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                      dataSetChanged = true;
                    }
                  }
                  else if (radio.audioService.isPaused())
                  {
                    radio.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                    dataSetChanged = true;
                  }
                }
              }
            }
          }
          else
          {
            // playlist without a playing item
            int count = radio.playlist.size();
            // Without an audio service only the cached-flag check runs.
            for (int index=0; index < count && !isCancelled(); index++)
            {
              AudioItem item = radio.playlist.getItem(index);
              if (item != null)
              {
                String fromUri = item.getUri();
                if (radio.cacheService.contains(fromUri)) 
                {
                  CacheItem cacheItem = radio.cacheService.getItem(fromUri);
                  if (cacheItem.isCached())
                  {
                    // drop the cached flag unless caching is on and the file exists
                    boolean exists = false;
                    if (autoRemove && radio.cacheService != null && fromUri != null &&
                        fromUri.length() > 0 && 
                        (new File(radio.cacheService.getPath(fromUri))).exists())
                    {
                      exists = true;
                    }
                    if (!exists)
                    {
                      radio.cacheService.setCached(fromUri, false);
                      dataSetChanged = true;
                    }
                  }
                }
              }
            }
          }
        }
        else
        {
          if (radio.playlist != null)
          {
            AudioCacheService service = radio.cacheService;
          }
        }
        // Boxed because this raw AsyncTask passes its result as Object.
        return new Boolean(dataSetChanged);
      }
      
      @Override
      protected final void onPostExecute(Object result)
      {
        Boolean flag = (Boolean)result;
        // A cancelled sweep leaves the list as it is, even if records changed.
        if (!isCancelled() && flag)
        {
          BaseAdapter adapter = (BaseAdapter)(radio.getListAdapter());
          if (adapter != null)
          {
        	adapter.notifyDataSetChanged();
          }
        }
      }
      
      @Override
      protected final void onCancelled()
      {
      }
    }
        
}
