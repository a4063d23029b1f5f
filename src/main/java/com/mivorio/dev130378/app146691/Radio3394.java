/*
 * Shows a radio playlist as a list with play, pause, stop, previous and next controls, drives
 * playback through a bound AudioService, and uses a bound AudioCacheService for downloads and
 * cached progress. The playlist is either built locally from four parallel resource arrays or
 * loaded and expanded by the Radio3394_PlaylistManager service, whose replies arrive as broadcasts
 * in PlaylistManagerReceiver. AudioServiceReceiver copies player state into the title, time, seek
 * bar and buttons, but only while the service plays this activity's playlist. Binding and receiver
 * registration happen in onStart and are undone in onStop. Long-press menus lead to track info
 * dialogs 3 and 2, whose contents live in fields so they survive recreation.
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
 * The activity is its own click listener for the control buttons; onClick dispatches on the
 * clicked view's id. List rows map to playlist indexes by adding listOffset to the row position,
 * both for plain clicks and for the context menu.
 */
public class Radio3394 extends SherlockListActivity implements View.OnClickListener {    
    
    // Toggles the time display each time the blink timer fires.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each run flips the visibility and then inverts blinkOn, so successive runs alternate
        // shown and hidden. Nothing happens until timeView has been looked up by setTimeText. The
        // timer is started when the player pauses; every place that stops it also forces the time
        // back to VISIBLE, so it is never left hidden mid-blink.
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
     * Contents of the track info dialog (id 2). They are written by showTrackInfo or the info
     * callbacks, read by onPrepareDialog, and saved in onSaveInstanceState and restored in
     * onCreate, so a dialog rebuilt after rotation shows the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
 
    /**
     * True while dialog 2 is on screen; the dialog's OK button and cancel listener clear it, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched for the progress dialog (id 3). It is saved as
     * "GettingTrackInfo", and a non-null value after restore makes onCreate treat the stored
     * playlist as usable at any age.
     */
    AudioItem pendingTrack;
    /**
     * Set from ShoutcastTask's error callback and read on the main thread by isNewErrorUrl;
     * volatile makes that write visible across threads. It is saved under "LastBad7Html" so the
     * failing station is remembered after recreation.
     */
    volatile String lastFailedUrl;
    /**
     * The running info task, if any. Canceling the progress dialog and onDestroy both cancel it
     * with interruption and drop the reference.
     */
    TrackInfoTask infoTask;
    private View trackInfoView;
    // Updates the progress bar and time display, and schedules the next run while playing.
    private Runnable progressUpdater = new Runnable() {
        // Refreshes position and time once, then reposts itself 1000 ms later only while the
        // service reports playing, so the loop ends by itself on pause or stop. When the seek bar
        // has not been looked up, the repost goes through timeView instead.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playPos = audioService.getPosition();
        
                    // A position of -1 means the service has no position yet; the time then reads
                    // "0:00" while the seek bar is still given the -1 value.
                    if (playPos != -1) {
                        seekBar.setProgress(playPos);
                        setTimeText(TimeFormatter.format(playPos));
                    } else {
                        seekBar.setProgress(playPos);
                        setTimeText("0:00");
                    }
        
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
            
                    int playPos = audioService.getPosition();
        
                    if (playPos != -1) {
                        setTimeText(TimeFormatter.format(playPos));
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
     * The playlist this list shows. It can be swapped for the service's playlist on connect, or
     * for the manager's playlist after a load or expansion, so the adapter must be repointed
     * whenever it changes.
     */
    private Playlist playlist;
    /**
     * Added to list row positions to turn them into playlist indexes in onListItemClick and the
     * context menu handlers.
     */
    private int listOffset;
    private SeekBar seekBar;
    private TextView timeView;
    private Playlist.PlaylistLoader playbackListener;
    /**
     * -1 means the theme has not been resolved; onCreate resolves it once through
     * ThemeHelper.getThemeId, and the value feeds the action bar styling and the app name used in
     * share text.
     */
    int themeId = -1;
    private MenuItem refreshMenuItem;
    private String statusText;
    /**
     * True when the playlist comes from the playlist manager rather than from local resources; it
     * decides whether onRestart reloads and onStop saves. It is kept across recreation in the
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the list and the service are ready; refreshListAdapter
     * and onServiceConnected each consume it and reset it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the progress spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu shows the spinner and clears the request.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is true only for manager-driven
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainNonConfigurationInstance while the activity is recreated for a configuration
     * change and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * Scroll state of the list, taken in onSaveInstanceState or onRestoreInstanceState and applied
     * once in onResume, then cleared so a later resume does not jump back.
     */
    private Parcelable listState;
    
    private static boolean firstRun = true;
    /**
     * Static, so one styler instance is shared by every instance of this activity.
     */
    private static ThemeHelper.ActionBarStyler actionBarStyler = new ThemeHelper.ActionBarStyler();

    
    /**
     * Null whenever unregistered: onStart registers each receiver only when its field is null, and
     * onStop unregisters and nulls it, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // Cache
    private CacheSyncTask cacheSyncTask;
    /**
     * True between the cache connection callback and onStop; onStart binds the cache service again
     * only while it is false.
     */
    private boolean cacheBound;
    //----------------------------------------------------------------------------------
    // Member Variables...
    //----------------------------------------------------------------------------------
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Set in the player connection callback and cleared only in onDestroy. Almost every method
     * checks it for null, because list clicks, menus and broadcasts can arrive before the binding
     * completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound marks a live connection and bindPending marks a bind request whose callback has
     * not arrived yet; onStart binds only when both are false, so two onStart calls before the
     * callback do not bind twice. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ImageView albumArtView;
    private TextView titleView;
    private SetRingtoneReceiver ringtoneReceiver;
    // Settings
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = false;
    // Blinking timer
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, so Runnables posted to it from info task
     * callbacks run on the UI thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    // Orientation change
    private int displayRotation = -1;    
    
    // Connection to the AudioService so that we can call methods defined in that class.
    private ServiceConnection playerConnection = new ServiceConnection() {
        // The binder is cast to ServiceBinder to reach the service object. The order matters: the
        // now-playing display is refreshed first, blinking resumes if this playlist is paused,
        // then the playlists are reconciled, and only after that may a pending autoplay start
        // track 0 on the agreed playlist.
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).getService();
            serviceBound = true;
            updateNowPlaying();

            // A paused player keeps its state across an activity restart, so the blinking time
            // display is started again when reconnecting to it.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Give the service our playlist, or take over the service's playlist if it
            // should replace ours.
            if (playlist != null && audioService != null) {
                // A service with no playlist, or an empty one, takes ours. Otherwise the service's
                // playlist replaces ours only when isSamePlaylist says it must, and the list
                // adapter is repointed so rows and playback refer to the same object.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                    // Autoplay is switched off after each handover, as at every other place where
                    // the activity passes a playlist to the service.
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.updatePlaylist();
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
            
                // Consumed once here, so a later reconnect does not restart playback from the
                // first track.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
    
        // Only the bound flag changes here; audioService keeps its last reference until onDestroy
        // clears it.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };    
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once connected, the cache service is pointed at this activity's cache data file and a
        // CacheSyncTask starts reconciling each playlist item's cache entry. The task gets the
        // activity reference because it reads the playlist and both services through it on a
        // background thread; onStop cancels it.
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).getService();
            cacheBound = true;
            cacheService.setItem("Radio3394_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio3394.this;
            cacheSyncTask.execute();
        }
    
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playbackListener = null;
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the view and controls first, then restores saved state, then obtains the
        // playlist: from the playlist manager when it is expandable or the manager is busy,
        // otherwise built locally from resource arrays. The saved state has to be read before the
        // playlist decision, because a pending or showing track info dialog changes the accepted
        // playlist age.
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);

        // The stub is filled with the radio control layout. With an inflated id of View.NO_ID the
        // inflated root keeps the id from its own layout, so later lookups by the control ids
        // still work.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View radioControls = stub.inflate();
            if (radioControls == null) {
                stub.setVisibility(View.GONE);
            } else {
                // Apply styles to controls if needed.  
                TextView txt = (TextView)radioControls.findViewById(R.id.track_title);
                if (txt != null) {
                    try {
                        // ColorParser.parse throws IllegalArgumentException on a malformed color;
                        // the title then keeps its layout color instead of crashing onCreate.
                        txt.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException iae) {
                        // Ignore a malformed color.
                    }
                }
            }
        }
        
        // Each button is looked up only if not already known and gets a listener only when the
        // layout has it, so a layout missing a button just loses that control.
        if(playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
            
        }
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null){
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(stopButton != null)
            stopButton.setOnClickListener(this);  
        
        if(themeId == -1)
        	themeId = ThemeHelper.getThemeId((Context) this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
	        // Styling + theme
	        ThemeHelper.setupActionBar(actionBar, false, actionBarStyler.getStyle(this, "list"));
	        ThemeHelper.applyTheme(this, actionBar, themeId);
        }
        ListView lv = getListView();
        // Registering the list makes long presses on rows call onCreateContextMenu.
        registerForContextMenu(lv);
        
        View background = findViewById(R.id.background_frosting);
        if (background != null) {
        	// The color is ARGB: alpha 0x7F, 127 of 255, about half opaque, over grey 0x333333.
        	background.setBackgroundColor(0x7F333333);
        }        
        
        // Dialog and configuration state.
        boolean gettingTrackInfo = false;
        // These keys must match those written in onSaveInstanceState exactly; a missing key gives
        // null, false or the stated default. gettingTrackInfo is true when a track info fetch was
        // in progress at save time.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored status text is shown at once and statusText is set again, so the
                // title is correct before the service reconnects.
                setTitleText(statusText);
            }
            // Action Bar
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
                
        // Defaults
        autoPlayPending = false;
                        
        // Load the playlist from the playlist manager
        if (!Radio3394_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check whether the playlist has to be expanded by the playlist manager
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio3394_track_types,
                R.array.Radio3394_track_files); 

            // For expandable playlists a load request goes to the manager; a PLAYLIST_NOT_LOADED
            // reply makes the receiver expand the playlist instead.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load what we stored before.  While the track info is showing or being
                // fetched, accept a stored playlist of any age.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 
                        0 : 86400000L;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, so a playlist stored more than a
                // day ago is not accepted on a normal start.
                loadPlaylist(maxAge);
            } else {
                // Create a local playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The local playlist is built from four parallel resource arrays of files, titles,
                // descriptions and types. In a freshly created instance neither playlist nor
                // audioService is set yet, so getPlaylistOrder returns SEQUENTIAL here.
                playlist = expander.setPath("Radio3394/radio_playlist_146691_130378_3394").addTracks(
                    this,
                    R.array.Radio3394_track_files,
                    R.array.Radio3394_track_titles,
                    R.array.Radio3394_track_descriptions,
                    R.array.Radio3394_track_types)
                    .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                    .setShuffleMode(getPlaylistOrder())
                    .setRepeatMode(Playlist.RepeatMode.OFF)
                    .setOwner(getClass().getName()).build();
                refreshListAdapter(lv);
            }
        } else {
            // The playlist manager is alive
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio3394_track_types,
                        R.array.Radio3394_track_files);        
                needRefreshAction = playlistExpandable;
            }
            if (Radio3394_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }        
        
        // Tell the system to use the music volume control.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        ActivityHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        
        WindowHelper.setup(this);
        
        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation time is stored in displayRotation.
        if (display != null) {
            displayRotation = display.getRotation();
        }      
    }
    
    
    @Override
    protected void onStart() {
        super.onStart();
        
        ActivityHelper.onStart(this);
        
        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

        // Restore user preferences
        streamType =  PodcastPreferences.getPlayMode(this);
        // The service is bound with a START action intent that carries PLAYER_TYPE 3, the same
        // value the play button sends. bindPending is set before binding so a second onStart ahead
        // of the connection callback does not bind again.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev130378.app146691.audio.action.START", null, this, AudioService.class); 
            intent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);       
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }    
        // The cache service has no pending flag, so it is bound on every onStart that finds
        // cacheBound false.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // The audio receiver listens for state, now-playing text, position, track change and error
        // broadcasts; what it does with each is decided in AudioServiceReceiver.onReceive.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        // Replies from the playlist manager arrive here; without this receiver a load or expansion
        // would finish without the list being updated.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.Radio3394.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio3394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio3394.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio3394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio3394.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }     
        
        // Has an effect only when audioService is set and playing this activity's playlist; on a
        // first start that waits for onServiceConnected.
        updateNowPlaying();

    }

    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Expand or reload the playlist depending on the playlist manager's status.
        if (playlistExpandable) {
            ActivityHelper.onRestart();
            PlaylistStatus status = Radio3394_PlaylistManager.getStatus(this);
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
        // Applied here rather than in onRestoreInstanceState because the adapter may not have been
        // set by then; clearing it stops later resumes from jumping back to an old position.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityHelper.onResume(this);
    }
    
    
    public void onBackPressed() {
        ActivityHelper.onBackPressed(this);
        super.onBackPressed();
    }
        
    @Override
    protected void onPause() {
        ActivityHelper.onPause(this);
        super.onPause();
                
        // Store where in the playlist the listview currently is so we can start up in the same place next time.
        savePlaybackState();
        
        // Reset any 'rotate' condition here in case they rotated and then went back.
        retainingConfig = false;
    }   
    
    
    @Override
    protected void onUserLeaveHint()
    {
        AudioService service = audioService;
    }
        
    @Override
    protected void onStop() {

        super.onStop();
        
        // The playlist is saved only when it is manager-driven and the manager is not already
        // saving or expanding, so a stop in mid-expansion does not overwrite the file being
        // produced.
        if(playlistExpandable && !Radio3394_PlaylistManager.isSavingOrExpanding(this)){
            savePlaylist();
        }
        
        // Clean up the cache sync task if necessary
        if (cacheSyncTask != null) {
            // The sync task is cancelled before the cache service is unbound; its loop checks
            // isCancelled on each item, so it stops touching the cache service between items.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbind from the audio service.
        if (serviceBound) {
            // The player connection is undone and both binding flags reset, so the next onStart
            // binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the receivers so that we don't get called on a stopped instance.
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
        
        // Dropping these cached views forces fresh lookups after restart; updateNowPlaying only
        // sets the title while titleView is null, so this also makes the title refresh.
        titleView = null;
        seekBar = null;
        hideProgressIndicator();
        
        ActivityHelper.onStop(this);
    }
    
    
    @Override
    protected void onDestroy()
    {
        // Teardown stops the blink timer, cancels any info fetch, forgets the pending track and
        // the service reference, and detaches the album art drawables from their view.
        ActivityHelper.onDestroy(this);
        super.onDestroy();
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        
        AudioService svc = audioService; 

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        
        audioService = null;
        
        // Release the album art so the view does not keep references to the drawables.
        if (albumArtView != null)
        {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }
        
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Remember we're rotating
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    

    public void onSaveInstanceState(Bundle savedInstanceState) {

       super.onSaveInstanceState(savedInstanceState);

       // The list state is saved both in the bundle and in listState, so onResume can restore it
       // even without a restore call.
       listState = getListView().onSaveInstanceState();
       savedInstanceState.putParcelable("listState", listState);

       // Only written when a fetch is pending, so its absence on restore means no progress dialog
       // needs resuming.
       if (pendingTrack != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
       savedInstanceState.putString("LastBad7Html", lastFailedUrl);
       savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
       // The dialog scroll offset is read from the live view only while dialog 2 is showing;
       // otherwise no offset is written and onCreate falls back to 0.
       if (showingTrackInfo && trackInfoView != null)
       {
           View scrollView = trackInfoView.findViewById(R.id.scrollview);
           if (scrollView != null)
           {
               trackInfoScrollY = scrollView.getScrollY();
               savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
           }
       }
       savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
       savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
       savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
       savedInstanceState.putString("TrackInfoYear", trackInfoYear);
       savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
       savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
       // Action Bar
       savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
       savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
       savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
       savedInstanceState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Picked up here and applied later in onResume.
        listState = savedInstanceState.getParcelable("listState");
    }

    
    //---------------------------------------------------------------------------------------------------------------------
    // Playlist Management Code
    //---------------------------------------------------------------------------------------------------------------------
    private void expandPlaylist() {
        // Expansion is done by the playlist manager service. An empty playlist with the same path
        // and modes as the local one is handed over through setCurrentPlaylist, and the intent
        // carries the four resource array ids, the JSON file name and a request to save after
        // expanding. The reply comes back as PLAYLIST_EXPANDED or ERROR, which hide the spinner
        // shown here.
        Intent expander = new Intent("com.mivorio.dev130378.app146691.Radio3394.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio3394_PlaylistManager.class);
        // Create an empty local playlist
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        Playlist local = pe.setPath("Radio3394/radio_playlist_146691_130378_3394")
            .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
            .setShuffleMode(getPlaylistOrder())
            .setRepeatMode(Playlist.RepeatMode.OFF)
            .setOwner(getClass().getName())
            .build();
        if (local != null) {
            Radio3394_PlaylistManager.setCurrentPlaylist(local);
            expander.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio3394_track_files);
            expander.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio3394_track_titles);
            expander.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio3394_track_descriptions);
            expander.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio3394_track_types);
            expander.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME",
                    "Radio3394_playlist.json");
            expander.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expander);
            showProgressIndicator();
        } else {
            // If the empty playlist cannot be built, the user is told and the list is refreshed
            // with whatever playlist is already held.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }
    
    /**
     * Creates the adapter on first use or repoints the existing one at the current playlist, then
     * restores the scroll position stored by savePlaybackState. With no stored values both default
     * to 0, which shows row 0 at the top.
     */
    private void refreshListAdapter(ListView lv) {

        if (lv != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio3394));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Make sure we're still looking at where we left off:
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int offset = prefs.getInt("listIndex", 0);
                int position = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(offset, position);
            }
            
            // A pending autoplay starts track 0 only if the player is stopped, or paused on
            // another playlist; a paused player on this playlist is left to resume where it was.
            // The flag is cleared either way.
            if (autoPlayPending && (playlist != null && audioService != null)) {
                boolean playingMainPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingMainPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }
    
    /**
     * The playlist index and the adapter position are the same value here, so the adapter row must
     * correspond to the playlist item at that index. The playlist goes to the service before the
     * play intent, whose TRACK_INDEX extra tells the service which track to start.
     */
    private void playTrack(int localIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(localIndex);
        }

        int position = localIndex;
        AudioItem track = (AudioItem) getListAdapter().getItem(position);
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.updatePlaylist();
            audioService.setAutoPlay(false);
            {
                // startService with the service's own play action keeps the service running on its
                // own rather than only while bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); 
                intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", localIndex);
                startService(intent);
            
                // Look up the title view again on the next update
                titleView = null;
            
                // If not yet bound, the same intent is used to bind and the connection callback
                // refreshes the display; when bound, the display is refreshed at once.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }


    }
    
    @Override
    protected void onListItemClick(ListView lv, View v, int position, long id) {
        // Example: with listOffset 0, tapping row 3 plays playlist index 3; a negative result is
        // not played.
        int trackIndex = position+listOffset;
    
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }

        super.onListItemClick(lv, v, position, id);
    }
    
    
    //---------------------------------------------------------------------------------------------------------------------
    // Playback Control Code
    //---------------------------------------------------------------------------------------------------------------------
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The repeat mode is set on both the service and the local playlist so the two agree, then
        // stored by enum name under "REPEAT_MODE"; commit writes synchronously. A null or empty
        // toast text shows nothing.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    
        // Store the mode so we can restore it when the user restarts the playlist.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    
    /**
     * Set the shuffle mode of this activity's playlist and of the audio service's playlist,
     * and store it in the preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // The service's playlist may be a different object from the local one, so the mode is
        // applied to each in turn, then stored by enum name under "PLAYLIST_MODE".
        if (playlist != null) {
        	playlist.setShuffleMode(mode);
        }

        Playlist servicePlaylist = null; 
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
        	servicePlaylist.setShuffleMode(mode);
        }
    
        // Store the mode so we can restore it when the user restarts the playlist.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }   
    }
        
    /**
     * Priority order: the local playlist's mode, then the service's mode, then SEQUENTIAL.
     * Example: before the playlist exists and before the service binds, the result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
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
     * Save the list position and playback state to SharedPreferences.
     */
    private void savePlaybackState() {
        // Example: if row 12 is the first visible row and its top is 30 px above the list edge,
        // listIndex is 12 and listTop is -30, and setSelectionFromTop(12, -30) later restores the
        // same view. An empty list stores 0 for the offset.
        int offset = getListView().getFirstVisiblePosition();
        View  start = getListView().getChildAt(0);
        int position = start == null ? 0 : start.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", offset);
                edit.putInt("listTop", position);
                // Player state and current track are stored only when a playlist exists.
                if (playlist != null) {
                    edit.putString("playerState", playlist.getPlayerState().name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }    
        
    //---------------------------------------------------------------------------------------------------------------------
    // Option Menu Code
    //---------------------------------------------------------------------------------------------------------------------
    /**
     * Create the option menu, with the share action and the refresh action when they are enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        // Two menu resources are inflated into the same menu, the list menu first, then the
        // default menu. The share item keeps a ShareActionProvider with its own history file when
        // share actions are enabled and is removed otherwise.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                ShareActionProvider sharer = (ShareActionProvider) shareItem.getActionProvider();
                if (sharer != null)
                {
                    sharer.setShareHistoryFileName("share_history.xml");
                    sharer.setShareIntent(buildShareIntent());
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item exists only for manager-driven playlists. If a spinner was requested
        // before the menu existed, it is shown now; otherwise refreshMenuItem is nulled so
        // showProgressIndicator falls back to the pending flag.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showProgressIndicator();
            }
        }
        else
        {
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
     * Check for menu item selections.  Handle all the menu item clicks here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        
        switch (item.getItemId()) {           
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); 
                }
                itemHandled = true;
                break;
            // The scroll position is stored before expansion, so refreshListAdapter can restore it
            // when the expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                itemHandled = true;
                break;
            case R.id.share:
                Intent shareIntent = buildShareIntent();
                startActivity(shareIntent);
                itemHandled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            // The service is known to be non-null once isPlayingPlaylist is true. The service
            // playlist's current index is selected in the list; with no playlist, no track or an
            // index of -1 the user gets a toast instead.
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = audioService;
                    if (isPlayingPlaylist() && service.hasTrack() && service.getPlaylist().getCurrentIndex() != -1) {
                        getListView().setSelection(service.getPlaylist().getCurrentIndex());
                        itemHandled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
        }

        // An item not handled by the switch is offered to ThemeHelper and then to the superclass.
        if (itemHandled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item)) {
           return true;
        } else {
           return false;
        }
    }
    
    /**
     * Check whether the audio service is currently playing this playlist, regardless of
     * whether the player is stopped, paused, etc.
     */
    private boolean isPlayingPlaylist() {
        // Compares by isSamePlaylist, not by object identity, so a reloaded copy of the same
        // playlist still counts as this activity's.
        return (audioService != null) && (playlist != null) && 
                playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    // Long click menu code.  Handles clicks on the tracks in the list.
    //---------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Each entry's item id is the row position and its group id is the action;
        // onContextItemSelected decodes both. Download, cancel, reset and delete entries appear
        // only for downloadable tracks that are not live streams, and the ringtone entry only when
        // the device has a phone radio.
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int offset = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(offset)) {
            AudioItem track = playlist.getItem(offset);
            if (track != null) {
                menu.setHeaderTitle(track.getTitle());            
                menu.add(ContextMenuGroups.TRACK, info.position, 0, R.string.audio_context_menu_track_info);
                // Cache entries only for tracks that can be downloaded.
                if (track.isDownloadable() && !track.getType().isLiveStream()) {
                    menu.add(ContextMenuGroups.DOWNLOAD_PLAY, info.position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(ContextMenuGroups.DOWNLOAD_ONLY, info.position, 0, R.string.audio_context_menu_download);
                    menu.add(ContextMenuGroups.CANCEL_DOWNLOAD, info.position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(ContextMenuGroups.RESET, info.position, 0, R.string.audio_context_menu_reset_position);
                    menu.add(ContextMenuGroups.CLEAR, info.position, 0, R.string.audio_context_menu_delete_download);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);            
            }
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(ContextMenuGroups.RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(ContextMenuGroups.NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(ContextMenuGroups.ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(ContextMenuGroups.SHARE, info.position, 0, R.string.audio_context_menu_share);
            }
        }        
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean itemHandled = false;
        // The item id carries the row position, turned into a playlist index by adding listOffset.
        // An id of -1 goes straight to the superclass.
        int offset = menuItem.getItemId();
        // -1 = Hide the menu
        if (offset != -1) {
            offset += listOffset;
            int group = menuItem.getGroupId();
            switch(group) {
                // The group ids differ from the sound type codes: RINGTONE passes 1,
                // NOTIFICATION_SOUND 2 and ALARM_SOUND (group 3) passes 4, the codes soundTypeName
                // accepts.
                case ContextMenuGroups.RINGTONE:
                    if (ringtoneEnabled) {
                        setAsSound(offset, 1);
                    }
                    break;
                case ContextMenuGroups.NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        setAsSound(offset, 2);
                    }
                    break;
                case ContextMenuGroups.ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        setAsSound(offset, 4);
                    }
                    break;
                case ContextMenuGroups.SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(offset);
                            if (item != null) {
                                String shareText = describeItem(item);
                                // If the item description comes back empty, the share text falls
                                // back to the app name for the current theme.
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
                case ContextMenuGroups.TRACK:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(offset);
                        if (track != null) {
                            track.getType().isLiveStream();
                            // The track is stored before showDialog(3) because onPrepareDialog
                            // reads pendingTrack to start the info fetch.
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    break;                 
                case ContextMenuGroups.DOWNLOAD_PLAY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(offset);
                        if (track != null && track.isDownloadable() && !track.getType().isLiveStream()) { 
                            // When bound, the cache service is called directly with autoplay true;
                            // otherwise the same request is sent as a DOWNLOAD intent with the
                            // AUTOPLAY extra.
                            if (cacheService != null) {
                                cacheService.download(track.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", track.getUri());
                                intent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case ContextMenuGroups.DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(offset);
                        if (track != null && track.isDownloadable() && !track.getType().isLiveStream()) { 
                            // Same as download and play, but with autoplay false on both paths.
                            if (cacheService != null) {
                                cacheService.download(track.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", track.getUri());
                                intent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case ContextMenuGroups.CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(offset);
                        if (track != null) {
                            cacheService.cancelDownload(track.getUri());
                        }
                    }
                    break;
                case ContextMenuGroups.PLAY_ADVANCE:
                    playTrack(offset);
                    break;
                case ContextMenuGroups.PLAY:
                    playTrack(offset);
                    break;
                case ContextMenuGroups.PAUSE:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing; other rows are ignored.
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(offset);
                        if (currentTrack) {
                            audioService.updatePlaylist();
                            audioService.setAutoPlay(false); 
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass())); 
                        }
                    }
                    break;
                case ContextMenuGroups.STOP:
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(offset);
                        if (currentTrack) {
                            audioService.updatePlaylist();
                            audioService.setAutoPlay(false); 
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); 
                        }
                    }
                    break;
                case ContextMenuGroups.RESET:
                    // For the current track the player is reset and the cached position set to 0;
                    // for any other row only the cached position is reset, which needs the cache
                    // service. The adapter redraws only when something was reset.
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(offset);
                        if (currentTrack) {
                            audioService.updatePlaylist();
                            audioService.setAutoPlay(false); 
                            audioService.reset();
                            
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(offset), 0);
                            }
                            itemHandled = true;
                        } else {
                            // If we're not playing, at least reset the item in the cache
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(offset), 0);
                                itemHandled = true;
                            }
                        }
                        if (itemHandled) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case ContextMenuGroups.CLEAR:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(offset);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.delete(track.getUri());
                            } else {
                                Intent intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", track.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every matched group reports the item as handled, even when a guard inside it skipped
            // the action.
            itemHandled = true;
        } else {
            itemHandled = super.onContextItemSelected(menuItem);
        }
        
        return itemHandled;        
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    // Dialog Code
    //---------------------------------------------------------------------------------------------------------------------
    
    /**
     * Display the track info dialog on the main thread, since the callback with the
     * stream information may come from a background thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        
        // The task and pending track are cleared on the calling thread, then the dialog work is
        // posted to the UI handler. It removes the progress dialog, fills the dialog fields and
        // shows dialog 2.
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    
                    // Show it with whatever information we have
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // Two separators leave a blank line between the station title and the
                        // song, e.g. "Station", empty line, "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.getTitle() + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.getTitle();
                        }
                        // A non-zero status is shown as online. The summary lists current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = (info.getStatus() != 0 ? 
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
                    showDialog(2);
                    isNewErrorUrl(item.getUri());
                }
            });
        }
    }
    
    /**
     * Example: with lastFailedUrl "a", the URL "b" gives true and "a" gives false; a null URL
     * gives false.
     */
    private boolean isNewErrorUrl(String url) {
        // True for a URL other than the one that last failed.
        return url != null &&
                !url.equals(lastFailedUrl);
    }
  
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        Dialog dialog = null;
        
        // Dialog 0 comes from DialogFactory, 3 is the indeterminate progress dialog shown while
        // info is fetched, and 2 is the track info dialog; other ids go to the superclass.
        switch (dialogId) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info)); 
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Canceling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Clearing the flag on OK or cancel stops the dialog from being
                            // refilled and counted as showing after recreation.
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
            default:
                dialog = super.onCreateDialog(dialogId);
        }
        
        return dialog;
    }
    
    /**
     * Fills in the track info dialog, or starts fetching the track info for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Runs each time a managed dialog is shown, including when the system restores it after
        // recreation, so everything is rebuilt from fields rather than from the original request.
        super.onPrepareDialog(dialogId, dialog);
        
        // Repopulate the dialog fields
        if (dialogId == 2) {
            // Each section is shown with its heading and divider line only when its text is
            // non-empty, and hidden entirely otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView txt = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (txt != null) {
                        txt.setText(trackInfoArtist);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (txt != null) txt.setVisibility(View.GONE);
                }
                
                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                txt = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (txt != null) {
                        txt.setText(trackInfoAlbum);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (txt != null) txt.setVisibility(View.GONE);
                }
                
                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                txt = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (txt != null) {
                        txt.setText(trackInfoYear);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (txt != null) txt.setVisibility(View.GONE);
                }
                
                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (txt != null) {
                        txt.setText(trackInfoShoutcast);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (txt != null) txt.setVisibility(View.GONE);
                }
                
                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                txt = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (txt != null) {
                        txt.setText(trackInfoDescription);
                        txt.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling at once would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (txt != null) txt.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == 3) {
            if (pendingTrack != null) {
                final AudioItem item = pendingTrack;
                // Live streams are queried for station metadata unless their URL is the one that
                // last failed, in which case the dialog opens at once with the track title and
                // description only.
                if (item.getType().isLiveStream()) {
                    if (isNewErrorUrl(item.getUri())) {
                        pendingTrack = item;
                        ShoutcastTask.MetadataCallback callback = new ShoutcastTask.MetadataCallback() {
                            public void onMetadata(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                            // Only error statuses -3 and -1 record the URL as failed; other errors
                            // leave the next attempt allowed.
                            public void onError(String url, int errorStatus) {
                                switch (errorStatus) {
                                    case -3:
                                    case -1:
                                        lastFailedUrl = url;
                                        break;
                                }
                            }
                        };
                        ShoutcastTask shoutcastTask = new ShoutcastTask(callback);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(item.getUri());
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else { // Not a live stream
                	
                    pendingTrack = item;
                    // Shared by the asset and remote tasks: it closes the progress dialog and
                    // shows dialog 2 with artist, album and year from the result, or blanks when
                    // the result is null.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(3);
                            
                            // Show it with whatever information we have
                            pendingTrack = null;
                            trackInfoTitle = item.getTitle();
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
                            trackInfoDescription = item.getDescription();
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            infoTask = null;
                            showDialog(2);
                        }
                    };
                    boolean assetResource = item.isAsset();
                    if (assetResource) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String trackFileName = item.getUri();
                            // Example: with folder "audio" and file "a.mp3" the asset path is
                            // "audio/a.mp3"; with a null or empty folder it is just "a.mp3".
                            String audioSubFolder = playlist != null ? playlist.getFolder() : null;
                            String resourcePath;
                            if (audioSubFolder != null && !"".equals(audioSubFolder)) {
                                resourcePath = audioSubFolder + "/" + trackFileName;
                            } else {
                                resourcePath = trackFileName;
                            }
                            AssetFileDescriptor trackFD = getAssets().openFd(resourcePath);
                            assetTask.execute(trackFD);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        pendingTrack = null;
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
                        // Tracks that are neither live streams nor assets are read from their URI
                        // by RemoteInfoTask.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(item.getUri());
                    }
                }
            } else {
                // With no pending track, as after a restore without one, the progress dialog is
                // removed and the user told, posted so it runs after the current prepare call
                // returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio3394.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    // Set Ringtone Code
    //---------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        super.onActivityResult(requestCode, resultCode, data); 
        
    }
    
    /**
     * Returns false only when the device has no phone radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a radio; only a reported phone type of
        // NONE returns false.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE); 
    }
    
    private void setAsSound(int offset, int type) {
        // The sound is set only while external storage is mounted; live streams are refused, and a
        // ringtone (type 1) is refused on a device without a phone radio. Otherwise
        // SetRingtoneService gets the item, its folder and the type code; its replies go to
        // SetRingtoneReceiver.
        String sdCardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(offset)) {
                    item = playlist.getItem(offset);
                }
                if (item != null) {
                    if (!item.getType().isLiveStream()) {
                        if (!hasPhoneRadio() && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Start a background service to set the sound.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show(); 
        }
    }
    
    /**
     * Only the codes 1, 2 and 4 have names; any other code throws IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    // Sharing Code
    //---------------------------------------------------------------------------------------------------------------------
    private Intent buildShareIntent() {
        // While the service has a track, the share text is its now-playing text, unless that
        // equals the no-track string, followed by the track URI when it has one. Otherwise the
        // playlist's current item is described. An empty result falls back to the app name.
        String shareText = "";
        if (audioService != null && audioService.hasTrack()) {
            // Share the current track
            String currentTrackName = audioService.getNowPlayingText();
            if (currentTrackName != null && currentTrackName.length() > 0 &&
                    !currentTrackName.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, currentTrackName);
            }
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null && currentTrack.hasUrl()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += currentTrack.getUri();
            }
        } else {
            // Use the currently selected item.
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeItem(playlist.getCurrentItem());
            } 
        }
        
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }
    
    /**
     * Builds the title, then artist, album and year in parentheses, then the URI if the item has
     * one. Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)". Without a title
     * the URI alone is used with no details, and a null item gives an empty text; the result is
     * wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String musicEmphasis;
        if (item != null) {
            musicEmphasis = item.getTitle();
            if (musicEmphasis == null || musicEmphasis.length() == 0) {
                musicEmphasis = item.getUri();
                if (musicEmphasis == null || musicEmphasis.length() == 0) {
                    musicEmphasis = "";
                } else {
                    musicEmphasis = item.getUri();
                }
            } else {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    musicEmphasis += " (";
                    if (hasArtist) {
                        musicEmphasis += artist;
                        if (hasAlbum) {
                            musicEmphasis += ", " + album;
                        }
                        if (hasYear) {
                            musicEmphasis += ", " + year;
                        }
                    } else if (hasAlbum) {
                        musicEmphasis += album;
                        if (hasYear) {
                            musicEmphasis += ", " + year;
                        }
                    } else if (hasYear) {
                        musicEmphasis += year;
                    }
                    musicEmphasis += ")";
                }
                if (item.hasUrl()) {
                    if (musicEmphasis.length() > 0) {
                        musicEmphasis += " ";
                    }
                    musicEmphasis += item.getUri();
                }
            }
        } else {
            musicEmphasis = "";
        }
        return getString(R.string.listening_to, musicEmphasis);
    }    

    // Button Clicks
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play hands the playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist, with PLAYER_TYPE 3 as in onStart.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); 
                	intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                	intent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
                	startService(intent);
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
                // Previous and next go to the service only when it is playing this playlist;
                // otherwise only the local selection moves and the list redraws, without starting
                // playback.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass())); 
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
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
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass())); 
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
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
                // Any mode other than SEQUENTIAL counts as shuffled, so the toggle switches it
                // back to SEQUENTIAL.
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL)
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
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
                // it is treated as OFF, so the first tap asks for ONE_TRACK.
                switch (playlist != null ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF)
                {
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
    
    // Send info to the toast
    private void showToast(String message) {
        // One Toast is reused, so rapid toggles replace its text instead of queuing several
        // toasts.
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
    
    // Time during song
    private void setTimeText(String time) {
        // The view is looked up on first use and after onStop clears it; missing views are
        // skipped.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(time);
        }
    }
    
    // Track Title
    private void setTitleText(String title) {
        // statusText is updated even when the title view is missing, because onSaveInstanceState
        // and the receiver compare against it.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    
    /**
     * Show the pause button while this playlist is playing, the play button otherwise.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // The pause button replaces play only when the player is playing and the service's
        // playlist is this one.
        boolean playingMain = isPlaying && isPlayingPlaylist();
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingMain) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingMain) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }    
    
    /**
     * Show the progress spinner on the refresh action, or remember to show it once the
     * action exists.
     */
    private void showProgressIndicator() {
        // The refresh item's icon is replaced by a spinner layout when the item exists; otherwise
        // the request is kept until onCreateOptionsMenu runs.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Hide the progress spinner on the refresh action.
     */
    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }    
    
    /**
     * Update the text and play button based on the current audio service status.
     */
    private void updateNowPlaying() {

        // Does nothing unless the service plays this playlist. The title is set only while
        // titleView is null, the time comes from the service position, and the button state from
        // isPlaying.
        if (audioService != null && isPlayingPlaylist()) {
                        
            boolean hasActiveTrack = audioService.hasTrack();
                    
            if (hasActiveTrack) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                
                // While playing, the pending progress update is replaced by one a second later.
                if (audioService.isPlaying() && timeView != null) {
                    // Any queued update is removed before a new one is posted, so two update loops
                    // never run side by side.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }       
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }    
    
    /**
     * Ask the playlist manager to load the stored playlist if it is not older than the given age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a stored file older
        // than maxAgeMillis counts as not loaded in the latter case and leads to expansion.
        Intent loader = new Intent("com.mivorio.dev130378.app146691.Radio3394.PlaylistManager.action.LOAD", null, Radio3394.this,
            Radio3394_PlaylistManager.class);
        loader.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME",
                "Radio3394_playlist.json");
        loader.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loader);
    }
    
    private void savePlaylist() {
        Intent saver = new Intent("com.mivorio.dev130378.app146691.Radio3394.PlaylistManager.action.SAVE", null, Radio3394.this,
            Radio3394_PlaylistManager.class);
        saver.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME",
                "Radio3394_playlist.json");
        // The playlist travels through the manager's static setCurrentPlaylist, not the intent;
        // the intent carries only the file name.
        Radio3394_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saver);
    }
    
    /**
     * Hand the given playlist to the audio service.  When the service is playing from the
     * same playlist, keep its current track selected in the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The new playlist reaches the service in these cases: the service has none; the service's
        // playlist equals the current local one; or it is the same playlist with other content. In
        // the last case the current track is found again so playback position in the list
        // survives. A service playing a different playlist is left alone.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceQueue = audioService.getPlaylist();
            if (serviceQueue != null) {
                if (!serviceQueue.isEqualTo(playlist)) {
                    if (!serviceQueue.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // First check the service's selected track, otherwise scan for
                    // the track that is currently playing.
                    int sourceIndex = serviceQueue.getCurrentIndex();
                    if (sourceIndex == -1 || 
                            !AudioItem.areSame(serviceQueue.getItem(sourceIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            sourceIndex = newPlaylist.indexOf(currentItem);
                            if (sourceIndex == -1) {
                                sourceIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            sourceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(sourceIndex)) {
                        newPlaylist.setCurrentIndex(sourceIndex);
                    }
                }
                // The service's playback state is copied onto the new playlist before the
                // handover.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.updatePlaylist();
        }
    }
            
    //---------------------------------------------------------------------------------------------------------------------
    // Inner classes
    //---------------------------------------------------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist.
            boolean playingThis = isPlayingPlaylist();

            // Ignore if we're not playing this playlist
            if (!playingThis) {
                return;
            }
    
            if ("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED".equals(action)) {
        
                String state = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant. Enum.valueOf
                // throws for any other name and for null.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
        
                // Stopped resets seek bar and time, shows play, stops blinking and blanks the
                // title unless it already shows the no-track text. Paused starts blinking. Playing
                // refreshes display and update loop. Preparing shows the service's title, the
                // pause button and a zeroed time.
                switch (playerState) {
                case Stopped:
                    if(seekBar == null){
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");  
                    updatePlayButtons(false);
                    if(blinkTimer != null && timeView != null){
                        blinkTimer.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }                    
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))){
                        setTitleText("");
                    }
                    break;
                case Paused:
                    updatePlayButtons(false);
                    if(blinkTimer != null){
                        blinkTimer.start();
                    }
                    break;
                case Playing:
                    updateNowPlaying();
                    updatePlayButtons(true);
                    if(blinkTimer != null && timeView != null){
                        blinkTimer.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Preparing:
                    if(audioService != null)
                        setTitleText(audioService.getNowPlayingText());
                    updatePlayButtons(true);
                    if(blinkTimer != null && timeView != null){
                        blinkTimer.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    if(seekBar != null){
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                default:
                    break;
                }            

                // The adapter is redrawn after each state change so rows can reflect the new
                // player state.
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null){
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else{
                    int position = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                
                String newNowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT"); 
                // An empty text becomes the no-track string. A stopped player blanks a non-empty
                // text unless the title already shows the no-track string.
                if (newNowPlayingText == null || newNowPlayingText.length() == 0) {
                    newNowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState(); 
                        if ((playbackState == AudioService.PlaybackState.Stopped) && 
                            (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            newNowPlayingText = "";
                        }
                    }
                }
                setTitleText(newNowPlayingText);
            }
            else if ("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app146691.broadcast.ERROR".equals(action))
            {
                // A null error message leaves the title as it was.
                String errorStatus = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE");
                if (errorStatus != null)
                {
                    setTitleText(errorStatus);
                }
            }
        }
    }    
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio3394 activity;
        
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }    
        
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146691.Radio3394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service follows this playlist is decided from the old playlist,
                // before it is replaced, and the shuffle mode is read from it too, so the user's
                // choice carries over. A service with no playlist counts as following.
                boolean playingMainPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || 
                     audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistOrder();
                
                // See if the playlist manager has loaded a playlist
                Playlist managerPlaylist = Radio3394_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.setRepeatMode(repeat);
                    playlist.setShuffleMode(shuffle);

                    syncServicePlaylist(playlist);
                    refreshListAdapter(getListView());
                    
                    // The loaded playlist is saved back through the manager.
                    savePlaylist();

                    // If we were still playing, hand the playlist to the service again.
                    if (playingMainPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }
                    updateNowPlaying();
            
                    // Test for blinking
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app146691.Radio3394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app146691.Radio3394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a load, without the save, since expansion was started with
                // SAVE_AFTER_EXPANDING. The spinner is hidden even when the manager has no
                // playlist.
                boolean playingMainPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || 
                     audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistOrder();
                
                // See if the playlist manager has expanded a playlist
                Playlist managerPlaylist = Radio3394_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.setRepeatMode(repeat);
                    playlist.setShuffleMode(shuffle);

                    syncServicePlaylist(playlist);
                    refreshListAdapter(getListView());
                    
                    // If we were still playing, hand the playlist to the service again.
                    if (playingMainPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }
                }

                // Unlock the UI
                hideProgressIndicator();
                
            } else if ("com.mivorio.dev130378.app146691.Radio3394.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app146691.Radio3394.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must be the exact name of a PlaylistStatus constant, or
                    // valueOf throws. Only ERROR_EXPANDING changes anything: it hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Unlock the UI
                            hideProgressIndicator();
                            break;
                    }
                }
            }
        }
    }          
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
    
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }    
    
    /**
     * Runs off the UI thread and reads the activity's playlist and services through the activity
     * field set in the cache connection callback. It returns whether any cache entry changed, and
     * onPostExecute redraws the list for a true result when not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio3394 activity;
        
        @Override
        protected Object doInBackground(Object[] params) {

            boolean shouldUpdate = false;
            if (activity.playlist != null && activity.cacheService != null) {
                
                // Loop through the items in the playlist and ensure their cache entries
                // are in the correct state
                boolean deleteWhenUnplayable = CachePrefs.isCacheEnabled();
                boolean downloadInBackground = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingMainPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, no item here counts as playing, so
                    // stale playing states are reset below.
                    AudioItem playingTrack = playingMainPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String guid = item.getUri();
                            boolean playingNow = item.isSameAs(playingTrack);
                            
                            // Clear the cached flag unless caching is enabled and the cached file
                            // still exists.
                            if (activity.cacheService.contains(guid)) {
                                CacheItem cachedItem = activity.cacheService.getItem(guid);
                                if (cachedItem.isCached() &&
                                        !(deleteWhenUnplayable &&
                                            activity.cacheService != null &&
                                            guid != null && guid.length() > 0 &&
                                            new File(activity.cacheService.getPath(guid)).exists())) {
                                    activity.cacheService.setCached(guid, false);
                                    shouldUpdate = true;
                                }
                                
                                // Download queued tracks
                                CacheItem.CacheState cacheState = cachedItem.getState();
                                // Queued entries are downloaded only with auto download on, and
                                // only for downloadable tracks that are not live streams.
                                if (downloadInBackground && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.getType().isLiveStream()) { 
                                        activity.cacheService.download(item.getUri(), false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // Only keep a playing state for the track that is playing.
                                    if (!playingMainPlaylist || !playingNow) {
                                        // Not playing, so not in a valid state. Set to stopped.
                                        activity.cacheService.setState(guid, CacheItem.CacheState.STOPPED);
                                        shouldUpdate = true;
                                    }
                                }
                            }
                            
                            // Now that we've checked for obsolete states, check if this
                            // one should be marked as playing.
                            if (playingMainPlaylist && playingNow) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(guid, CacheItem.CacheState.STREAMING);
                                        shouldUpdate = true;
                                    } else {
                                        activity.cacheService.setState(guid, CacheItem.CacheState.PLAYING);
                                        shouldUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(guid, CacheItem.CacheState.PAUSED);
                                    shouldUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // The service is not bound, so only the cached flags are checked
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String guid = item.getUri();
                            
                            if (activity.cacheService.contains(guid)) {
                                CacheItem cachedItem = activity.cacheService.getItem(guid);
                                if (cachedItem.isCached() &&
                                        !(deleteWhenUnplayable &&
                                            activity.cacheService != null &&
                                            guid != null && guid.length() > 0 &&
                                            new File(activity.cacheService.getPath(guid)).exists())) {
                                    activity.cacheService.setCached(guid, false);
                                    shouldUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return new Boolean(shouldUpdate);
        }
    
        @Override
        protected void onPostExecute(Object result) {
            Boolean shouldUpdate = (Boolean) result;
            if (!isCancelled() && shouldUpdate) {
                // Update the UI if appropriate.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }    
    
        @Override
        protected void onCancelled() {
        }
    };
}

/**
 * Menu group ids for the track context menu; onContextItemSelected switches on them, so each value
 * must be distinct. They are not the sound type codes: ALARM_SOUND is group 3 but sets type 4.
 */
class ContextMenuGroups
{
    public static final int RINGTONE = 1;
    public static final int NOTIFICATION_SOUND = 2;
    public static final int ALARM_SOUND = 3;
    public static final int SHARE = 4;
    // Track Info
    public static final int TRACK = 6;
    // Downloads
    public static final int DOWNLOAD_PLAY = 11;
    public static final int DOWNLOAD_ONLY = 12;
    public static final int CANCEL_DOWNLOAD = 13;
    public static final int CLEAR = 19;
    // Player
    public static final int PLAY_ADVANCE = 14;
    public static final int PLAY = 15;
    public static final int PAUSE = 16;
    public static final int STOP = 17;
    public static final int RESET = 18;
}
