/*
 * Shows the station's track list and drives playback through a bound AudioService, with play,
 * pause, stop, previous, next, shuffle and repeat controls. onCreate either builds the Playlist
 * straight from string-array resources or, when the list can be expanded, asks
 * Radio3398_PlaylistManager to load a saved copy. The manager's broadcasts then install the new
 * playlist, and PLAYLIST_NOT_LOADED starts an expansion. onStart binds AudioService and
 * AudioCacheService and registers three receivers; onStop saves the playlist, cancels the cache
 * sync task and undoes each binding and registration. The activity and the service share Playlist
 * instances, and isSamePlaylist decides whether service broadcasts touch this screen and which
 * instance each side keeps.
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
import android.widget.ListAdapter;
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

public class Radio3398 extends SherlockListActivity implements View.OnClickListener {
    /**
     * File name sent to the playlist manager with LOAD, SAVE and EXPAND requests, so loading,
     * saving and saving after expansion all use the same stored copy.
     */
    private static final String PLAYLIST_FILENAME = "Radio3398_playlist.json";
    /**
     * Shared-preferences file where setShuffleMode and setRepeatMode store the chosen mode names.
     * Scroll position and player state go to getPreferences instead, which is a different file.
     */
    private static final String PREFS_FILENAME = "com.mivorio.dev130378.app146691.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String UNKNOWN = "";
    private static final String APP_DIRECTORY = "Radio3398";
    /**
     * Joined to APP_DIRECTORY with a slash to form the path given to both PlaylistExpander builds,
     * in onCreate and in expandPlaylist, so both builds carry the same path.
     */
    private static final String PLAYLIST_SIGNATURE = "radio_playlist_146691_130378_3398";
    private static final String DEFAULT_TEXT_COLOR = "#bebebe";
    /**
     * A value of -1 means no accent chosen yet; onCreate then fills it from
     * ThemeHelper.getThemeId. The value is handed to the action bar theme helpers and to
     * getAppName for the share fallback text.
     */
    int accentColor = -1;
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so a rotation keeps
     * the info dialog contents, the pending info request, the title text and the refresh flags.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BROKEN_URL = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_SPINNER = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Unlike the bundle keys above, these four go into getPreferences through savePlaybackState;
     * refreshList reads SCROLL_INDEX and SCROLL_TOP back to restore the list position.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String SCROLL_INDEX = "listIndex";
    private static final String SCROLL_TOP = "listTop";
    private static final Playlist.ShuffleMode DEFAULT_PLAYLIST_MODE = Playlist.ShuffleMode.SEQUENTIAL;
    private static final Playlist.RepeatMode DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF;
    /**
     * Sent as the SAVE_AFTER_EXPANDING extra, so the manager stores the expanded list under
     * PLAYLIST_FILENAME, where a later LOAD with a maximum age can pick it up.
     */
    private static final boolean IS_EXPIRABLE = true;
    /**
     * Multiplied together these give the maximum age of a saved playlist: 3600000 * 24 = 86400000
     * ms, which onCreate and onRestart pass to loadPlaylist.
     */
    private static final long MILLISECS_PER_HOUR = 3600000L;
    private static final int DEFAULT_EXPIRES_IN_HOURS = 24;
    /**
     * Static, so every instance shares one styler; onCreate asks it for the "list" style when
     * setting up the action bar.
     */
    private static ThemeHelper.ActionBarStyler styler = new ThemeHelper.ActionBarStyler();

    // Offset added to list positions to get playlist indices
    private int indexOffset;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Records that a spinner was requested while refreshItem did not exist yet.
     * onCreateOptionsMenu shows the spinner once the item is found, and the flag survives
     * recreation under START_SPINNER.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the track
     * list is expandable.
     */
    private boolean refreshAvailable;
    /**
     * True when the playlist comes from Radio3398_PlaylistManager rather than from the resource
     * arrays; it gates the manager checks in onRestart and the save in onStop.
     */
    private boolean expandable;
    /**
     * When set, refreshList or the audio connection plays track 0 and clears it; onCreate clears
     * it on every creation.
     */
    private boolean autoPlayPending;
    /**
     * The refresh menu item whose action view becomes the indeterminate progress layout; it stays
     * null when the item was removed from the menu.
     */
    private MenuItem refreshItem;
    private boolean retainingInstance;
    /**
     * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
     * and cleared so a later resume does not jump back.
     */
    private Parcelable listState;

    /**
     * Created each time the cache service connects and cancelled in onStop, so one sync runs per
     * binding.
     */
    private CacheSyncTask syncTask;

    /**
     * True from the moment track info is ready until the dialog is dismissed or cancelled. When
     * restored as true, onCreate loads the saved playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The text fields rendered by onPrepareDialog for DIALOG_TRACK_INFO; a null or empty value
     * hides that section's heading, line and text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackDescription;
    String trackShoutcast;
    /**
     * Vertical scroll offset of the info dialog, saved from the live scroll view and applied again
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The metadata task being run for the progress dialog, kept so cancelling the dialog or
     * destroying the activity can cancel it.
     */
    private TrackInfoTask pendingTask;
    /**
     * Item whose track info is being fetched. Saved under GETTING_TRACK_INFO so a recreated
     * activity can start the fetch again when the progress dialog is re-prepared.
     */
    AudioItem pendingItem;
    /**
     * Last stream url whose Shoutcast query reported error -1 or -3; isNewFailedUrl compares
     * against it so that url is not queried again, and it is saved across recreation.
     */
    volatile String failedUrl;

    /**
     * Name given to the cache service through setItem as soon as it connects, before CacheSyncTask
     * reads any entries.
     */
    private final static String CACHE_FILENAME = "Radio3398_cache.dat";

    private Playlist playlist;
    /**
     * Cached lookup of R.id.track_title. playTrack and onStop set it to null so setTitleText
     * searches the layout again on next use.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageView artView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTitleText. Saved across recreation, and compared with the no_track
     * string to decide whether a stop clears the title.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared only in onDestroy; a disconnect clears serviceBound
     * but leaves this reference in place.
     */
    private AudioService audioService;
    private Playlist.PlaylistLoader cacheLoader;
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioReceiver;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so repeated shuffle or repeat toggles replace the text
     * instead of queuing new toasts.
     */
    private Toast toast = null;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding marks a bind call in flight so
     * onStart does not bind twice. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    /**
     * These flags gate both adding the ringtone, notification and alarm entries in
     * onCreateContextMenu and acting on them in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareAllowed gates the share context-menu entry; shareAvailable decides whether the share
     * action provider stays in the options menu or is removed.
     */
    private boolean shareAllowed = true;
    private boolean shareAvailable = false;

    /**
     * Visibility to apply on the next blink tick; the runnable flips it after each tick.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Each tick shows the time when blinkOn is set and hides it otherwise, then flips the flag, so
     * the time flashes. It is started when playback pauses and stopped, with the time forced
     * visible, on Preparing, Playing and Stopped.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection audioConnection =
        new ServiceConnection() {
        // Runs once the audio service binding completes. It reads the service's state, updates the
        // now-playing area and the pause blinker, and then reconciles the two playlist instances
        // so the list and the service agree.
        @Override
        public void onServiceConnected(
            ComponentName className, IBinder binder) {
            // The service's binder is expected to be a ServiceBinder wrapping the AudioService
            // instance.
            audioService = (AudioService) ((ServiceBinder) binder).getService();
            serviceBound = true;
            // Does nothing unless the service is playing a playlist that isSamePlaylist with ours.
            refreshNowPlaying();
            if (audioService != null && isPlayingOurPlaylist()) {
                // A paused track makes the elapsed time blink, as the Paused broadcast would.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }

            // If the audioService returned a new playlist from a previous instance, make sure that
            // we reconnect it.
            if (playlist != null && audioService != null) {
                // A non-empty service playlist that is the same list replaces the local instance,
                // so the list shows the service's current index and play states. A non-empty
                // service playlist that is a different list is left untouched.
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.updatePlaylist();
                        audioService.setAutoPlay(false);
                        // The adapter is repointed at the adopted instance; without this it would
                        // keep drawing the old object.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                else {
                    // A service with no playlist, or an empty one, takes over the local playlist;
                    // setAutoPlay(false) keeps it from starting on its own.
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                    audioService.setAutoPlay(false);
                }
                // A pending autoplay starts track 0 only after the service exists, since playTrack
                // needs audioService.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection =
        new ServiceConnection() {
        @Override
        public void onServiceConnected(
            ComponentName className, IBinder binder) {
            // Binding the cache service points it at CACHE_FILENAME and then launches a
            // CacheSyncTask. The task's activity field is set before execute because
            // doInBackground reads the playlist and both services through it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
            cacheBound = true;
            cacheService.setItem(CACHE_FILENAME);
            syncTask = new CacheSyncTask();
            syncTask.activity = Radio3398.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost cache binding clears cacheBound so the next onStart binds again.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Builds the screen: inflates the control bar, wires the buttons, themes the action bar,
     * restores saved state, then gets a playlist. It builds one directly, starts a load, or joins
     * a load or expansion the manager is already running. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Inflate the radio controls into the stub and set the title color.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The control bar is inflated from R.layout.radio_controls into the stub. NO_ID keeps the
        // inflated view's own id, and a failed inflation hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(android.view.View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                TextView titleView = (TextView)controlsView.findViewById(R.id.track_title);
                if (titleView != null) {
                    // ColorParser.parse throws IllegalArgumentException for text it cannot read;
                    // the title then keeps its layout color.
                    try {
                        int color = ColorParser.parse(DEFAULT_TEXT_COLOR);
                        titleView.setTextColor(color);
                    }
                    catch (IllegalArgumentException iae) {
                        // Can't do anything about this.
                    }
                }
            }
        }

        // Each button is looked up once and this activity becomes its click listener; onClick
        // tells them apart by view id. updatePlayControls repeats the lookup in case a field is
        // still null.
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

        //  Pick up a reasonable accent color
        if (accentColor == -1) {
            accentColor = ThemeHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setupActionBar(actionBar, false, styler.getStyle(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, accentColor);
        }
        
        ListView lv = getListView(); // get the list view
        // The context menu is registered only on this list, so menuInfo in onCreateContextMenu is
        // an AdapterContextMenuInfo.
        registerForContextMenu(lv); // register context menu

        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // Fixed background color for the frosting overlay, applied only when the layout has
            // that view.
            int color = 0x7f333333;
            frosting.setBackgroundColor(color);
        }

        boolean refreshListOnResume = false;
        // Restores what onSaveInstanceState wrote. refreshListOnResume becomes true when the info
        // dialog was showing or an info request was pending; its only use is to request a zero
        // maximum age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            refreshListOnResume = showingTrackInfo;
            failedUrl = savedInstanceState.getString(BROKEN_URL);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                refreshListOnResume = true;
            }

            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Re-applies the saved title text, since the new control bar starts without it.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean(START_SPINNER);
            refreshAvailable = savedInstanceState.getBoolean(NEED_REFRESH);
            expandable = savedInstanceState.getBoolean(EXPANDABLE);
        }
        
        // reset autoplay
        autoPlayPending = false;
        
        // When the manager is idle this instance starts the playlist work itself. When a load or
        // expansion is already running, the result arrives through PlaylistManagerReceiver,
        // registered in onStart.
        if (! Radio3398_PlaylistManager.isLoadingOrExpanding(this)) {
            // Initialize the playlist.
            expandable = Playlist.isExpandable(this,
                R.array.Radio3398_track_types,
                R.array.Radio3398_track_files);

            // For an expandable list the saved copy is accepted up to 86400000 ms old (1 hour *
            // 24). With the info dialog showing or pending the age is 0.
            if (expandable) {
                refreshAvailable = true;

                // Accept a saved playlist up to a day old, unless track info is being shown.
                long expiresIn = !showingTrackInfo && !refreshListOnResume
                                    ? MILLISECS_PER_HOUR * DEFAULT_EXPIRES_IN_HOURS
                                    : 0;
                loadPlaylist(expiresIn);
            }
            else {
                // Non-expandable lists are built in place from the four string arrays. At this
                // point neither playlist nor audioService is set yet, so getPlaylistMode returns
                // DEFAULT_PLAYLIST_MODE.
                playlist = new Playlist.PlaylistExpander(this)
                    .setPath(APP_DIRECTORY + "/" + PLAYLIST_SIGNATURE)
                    .addTracks(this,
                    R.array.Radio3398_track_files,
                    R.array.Radio3398_track_titles,
                    R.array.Radio3398_track_descriptions,
                    R.array.Radio3398_track_types)
                    .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                    .setShuffleMode(getPlaylistMode())
                    .setRepeatMode(DEFAULT_REPEAT_MODE)
                    .setOwner(getClass().getName())
                    .build();
                // Installs the adapter straight away, since no manager broadcast will arrive for
                // this playlist.
                refreshList(lv);
            }
        }
        else {
            // On a fresh start while the manager is busy, expandable and refreshAvailable come
            // from the resources. After recreation the values restored from the bundle are kept.
            if (savedInstanceState == null) {
                expandable = refreshAvailable = Playlist.isExpandable(this,
                    R.array.Radio3398_track_types,
                    R.array.Radio3398_track_files);
            }

            // Queues the spinner; if the menu is not built yet, progressPending carries the
            // request to onCreateOptionsMenu.
            if (Radio3398_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the layout background.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentLayout);
        ActivityHelper.onCreate(this, layout);
        WindowHelper.setup(this);

        // Save the current rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may return null, in which case rotation keeps -1.
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Reads the play mode, binds both services when not already bound, and registers the three
     * receivers. Each receiver is registered only while its field is null, since onStop
     * unregisters them and sets the fields to null.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityHelper.onStart(this);
        ThemeHelper.applyActionBarTheme(getSupportActionBar(), accentColor);

        streamType = PodcastPreferences.getPlayMode(this);

        // serviceBinding guards against a second bindService while the first is still pending;
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev130378.app146691.audio.action.START",
                                    null,
                                    this,
                                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for state, now-playing text, position, track and error broadcasts;
        // AudioServiceReceiver ignores them unless the service plays our playlist.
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

        // SetRingtoneService reports success and errors with these two actions.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The manager reports loaded, not loaded, saved, expanded and error results with these
        // actions.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.Radio3398.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio3398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio3398.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio3398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio3398.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects this does nothing; onServiceConnected calls it again once
        // audioService is set.
        refreshNowPlaying();
    }

    /**
     * On return from the stopped state an expandable list checks the manager's status. EXPANDED
     * starts a new expansion; SAVED reloads the stored copy with the 24-hour maximum age, and the
     * receiver installs the result.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (expandable) {
            ActivityHelper.onRestart();
            PlaylistStatus status = Radio3398_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_PER_HOUR * DEFAULT_EXPIRES_IN_HOURS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scroll state from onRestoreInstanceState is applied once here, after the adapter may
        // have been set, then dropped.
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

    /**
     * Stores the list scroll position and the player state on each pause, so refreshList can
     * return to the same rows later.
     */
    @Override
    protected void onPause() {
        ActivityHelper.onPause(this);
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Tears down what onStart set up, after saving an expandable playlist. The save is skipped
     * while the manager is still saving or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // No new save is started while the manager is still saving or expanding.
        if (expandable && ! Radio3398_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) stops the loop in doInBackground, which checks isCancelled, and
        // onPostExecute then skips the list refresh.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // serviceBinding is reset too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // The cached views are dropped so later lookups search the layout again;
        // hideRefreshSpinner also clears progressPending.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();

        ActivityHelper.onStop(this);
    }

    /**
     * Stops the blink timer, cancels any metadata fetch and releases the art view's drawables.
     */
    @Override
    protected void onDestroy() {
        ActivityHelper.onDestroy(this);

        super.onDestroy();
        if (blinker != null) {
            blinker.stop();
        }

        // cancel(true) keeps a late result from opening the info dialog on a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        // Both the image and the background drawable are cleared before the view reference is
        // dropped.
        if (artView != null) {
            artView.setImageDrawable(null);
            artView.setBackgroundDrawable(null);
            artView = null;
        }
    }

    /**
     * Saves the list position, the pending info request, the failed url, the info dialog fields
     * and the refresh flags. onCreate reads them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list state also goes into listState, so a resume without recreation can apply it.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(BROKEN_URL, failedUrl);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while it is showing; otherwise
        // the previously stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackTitle);
        outState.putString(TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackArtist);
        outState.putString(TRACK_INFO_YEAR, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);

        outState.putBoolean(START_SPINNER, progressPending);
        outState.putBoolean(NEED_REFRESH, refreshAvailable);
        outState.putBoolean(EXPANDABLE, expandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Picks up the list state saved under "listState" for onResume to apply.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState){
        super.onRestoreInstanceState(inState);
        listState = inState.getParcelable("listState");
    }

    /**
     * Starts an expansion through Radio3398_PlaylistManager. A playlist with path and modes but no
     * tracks is built and registered as the manager's current playlist. The EXPAND intent then
     * carries the resource ids of the track arrays, and the manager reports back with
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent("com.mivorio.dev130378.app146691.Radio3398.PlaylistManager.action.EXPAND",
                                null,
                                getApplicationContext(),
                                Radio3398_PlaylistManager.class);

        Playlist newPlaylist = new Playlist.PlaylistExpander(this)
            .setPath(APP_DIRECTORY + "/" + PLAYLIST_SIGNATURE)
            .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
            .setShuffleMode(getPlaylistMode())
            .setRepeatMode(DEFAULT_REPEAT_MODE)
            .setOwner(getClass().getName())
            .build();

        // A null build means nothing can be expanded; the toast explains this and the list is
        // redrawn from the playlist already held.
        if (newPlaylist != null) {
            Radio3398_PlaylistManager.setCurrentPlaylist(newPlaylist);

            // Resource ids the expander reads the tracks from
            startIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID",
                                    R.array.Radio3398_track_files);
            startIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID",
                                    R.array.Radio3398_track_titles);
            startIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    R.array.Radio3398_track_descriptions);
            startIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    R.array.Radio3398_track_types);
            // The same file name as LOAD and SAVE, so the expanded list replaces the stored copy.
            startIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            startIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", IS_EXPIRABLE);
            startService(startIntent);
            // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
            showRefreshSpinner();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            // If we can't expand the playlist, at least make sure we have the currently cached
            // version.
            refreshList(getListView());
        }
    }

    /**
     * Points the list at the current playlist, creating the PlaylistAdapter the first time and
     * repointing it later. It then restores the scroll position saved by savePlaybackState and
     * handles a pending autoplay. A null list view skips all of this.
     */
    private void refreshList(ListView lv) {
        if (lv != null) {
            // In case the playlist has been reinstantiated, make sure we're pointing at it.
            if (getListAdapter() == null) {
                ListAdapter adapter = new PlaylistAdapter(
                    this,
                    playlist,
                    R.layout.audio_list_row_radio3398);
                setListAdapter(adapter);
            }
            else {
                PlaylistAdapter playAdapter = (PlaylistAdapter)getListAdapter();
                if (playAdapter != null) {
                    playAdapter.setPlaylist(playlist);
                }
            }

            // Restore the previous scroll location, if it was saved to the properties.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // Missing keys default to row 0 with offset 0, the top of the list.
            if (prefs != null) {
                int index = prefs.getInt(SCROLL_INDEX, 0);
                int top = prefs.getInt(SCROLL_TOP, 0);
                getListView().setSelectionFromTop(index, top);
            }

            // Handle a pending autoplay request.
            if (autoPlayPending &&
                playlist != null &&
                audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && ! isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }

        }
    }

    /**
     * Makes the given index current, hands the playlist to the service and sends the play action
     * with that index as TRACK_INDEX. The adapter must already be set, since the item is read
     * through getListAdapter().getItem. Without a service nothing is sent.
     */
    private void playTrack(int currentPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(currentPosition);
        }

        AudioItem firstItem = (AudioItem)getListAdapter().getItem(currentPosition);
        if (firstItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.updatePlaylist();
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
            startIntent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", currentPosition);
            startService(startIntent);

            // Nulling the cached view makes setTitleText look the title view up again for the new
            // track.
            titleView = null; // Invalidate the cached title view so it is looked up again

            // If the service is not bound, the same play intent is used to bind, and
            // onServiceConnected refreshes the display; otherwise the display is refreshed now.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshNowPlaying();
            }
        }
    }

    @Override
    protected void onListItemClick(
        ListView l,
        View v,
        int position,
        long id) {
        // The list position plus indexOffset gives the playlist index; with an offset of 0,
        // tapping row 3 plays index 3. A negative result is ignored.
        int adjustedPosition = position + indexOffset;
        if (adjustedPosition >= 0) {
            playTrack(adjustedPosition);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, stores its name under
     * REPEAT_MODE in PREFS_FILENAME, and shows the toast when the text is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                // commit writes synchronously, so the value is on disk before the toast appears.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, which may be the
     * same object, then stores the name under PLAYLIST_MODE. A null or empty toastText shows
     * nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.setShuffleMode(shuffleMode);
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setShuffleMode(shuffleMode);
        }

        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Returns the playlist's shuffle mode, else the service's, else DEFAULT_PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getShuffleMode();
            }
            else {
                mode = audioService != null ? audioService.getShuffleMode() : DEFAULT_PLAYLIST_MODE;
            }
        }
        return mode;
    }

    /**
     * Stores the first visible row and the pixel top of its view; for example row 5 drawn at top
     * -20 is restored by setSelectionFromTop(5, -20). With a playlist, its player state name and
     * current index are saved too.
     */
    private void savePlaybackState() {
        int currentPosition = getListView().getFirstVisiblePosition();
        View positionView = getListView().getChildAt(0);
        // With an empty list there is no child view, so the offset is 0.
        int top = positionView == null ? 0 : positionView.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(SCROLL_INDEX, currentPosition);
                editor.putInt(SCROLL_TOP, top);

                if (playlist != null) {
                    editor.putString(PLAYER_STATE, playlist.getPlayerState().name());
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Builds the menu from two resources. The share entry gets a ShareActionProvider when
     * shareAvailable is set and is removed otherwise. The refresh entry is kept only when
     * refreshAvailable is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAvailable) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (shareProvider != null) {
                    // The provider records share history in this file and is given the intent
                    // describing what is playing now.
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(buildShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now that refreshItem is known.
            if (progressPending) {
                showRefreshSpinner();
            }
        }
        else {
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
     * Handles the control and mode items. handled stays false for the two shuffle items, so after
     * changing the mode they are also offered to ThemeHelper and the base class, as any unmatched
     * item is.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                    startService(startIntent);
                }
                handled = true;
                break;
            }

            case R.id.refresh: {
                 // The scroll position is saved first so refreshList can return to it once the
                 // expanded list arrives.
                 savePlaybackState();
                 expandPlaylist();
                 handled = true;
                 break;
            }

            case R.id.share: {
                startActivity(buildShareIntent());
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
            // Repeat items act only when a playlist exists; otherwise handled stays false and the
            // item passes on below.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                // isPlayingOurPlaylist has already checked audioService for null. The list jumps
                // to the service's current index when there is one; otherwise a toast says there
                // is no current track.
                if (isPlayingOurPlaylist() && audioService.hasTrack() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    getListView().setSelection(audioService.getPlaylist().getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        if (! handled) {
            handled = ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
        }

        return handled;
    }
    /**
     * True only when the service is bound, a local playlist exists and both sides hold the same
     * list.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Context-menu entries store the raw list position as the item id and use the group id as the
     * action code: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info, 11 download and play,
     * 12 download, 13 cancel, 18 reset position, 19 delete. onContextItemSelected adds indexOffset
     * back to the id.
     */
    @Override
    public void onCreateContextMenu(
        ContextMenu menu,
        View v,
        ContextMenu.ContextMenuInfo menuInfo) {
        // Each entry stores the list position, not the adjusted index, as its item id; the comment
        // above the method gives the action codes.
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // The cast holds because only the list view is registered for context menus.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        
        // create dynamic context menu
        int adjustedPosition = info.position + indexOffset;

        // selected item
        if (playlist != null) {
            // Positions outside the playlist give an empty menu.
            if (playlist.isValidIndex(adjustedPosition)) {
                AudioItem clip = playlist.getItem(adjustedPosition);
                if (clip != null) {
                    menu.setHeaderTitle(clip.getTitle());
                    // Track info is offered for every valid item; download and cache entries
                    // follow only for downloadable items that are not live streams.
                    menu.add(6,
                             info.position,
                             0,
                             R.string.audio_context_menu_track_info);
                    // Cache entries only for tracks that can be downloaded.
                    if (clip.isDownloadable() && !clip.getType().isLiveStream()) {
                        menu.add(11,
                                 info.position,
                                 0,
                                 R.string.audio_context_menu_download_and_play);
                        menu.add(12,
                                 info.position,
                                 0,
                                 R.string.audio_context_menu_download);
                        menu.add(13,
                                 info.position,
                                 0,
                                 R.string.audio_context_menu_cancel_download);
                        menu.add(18,
                                 info.position,
                                 0,
                                 R.string.audio_context_menu_reset_position);
                        menu.add(19,
                                 info.position,
                                 0,
                                 R.string.audio_context_menu_delete_download);
                    }
                }
                else {
                    // A valid index that returns no item still gets a generic header, plus the
                    // allowed sound and share entries.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // determine options available for selected item
                if (ringtoneAllowed && hasTelephony()) {
                    // The ringtone entry also needs a phone radio, since hasTelephony is false on
                    // devices without one.
                    menu.add(1,
                             info.position, // group, id, order
                             0,
                             R.string.audio_context_menu_ringtone);
                }
                
                if (notificationAllowed) {
                    menu.add(2,
                         info.position,
                         0,
                         R.string.audio_context_menu_notification_sound);
                }
                
                if (alarmAllowed) {
                    menu.add(3,
                         info.position,
                         0,
                         R.string.audio_context_menu_alarm_sound);
                }
                
                if (shareAllowed) {
                    menu.add(4,
                         info.position,
                         0,
                         R.string.audio_context_menu_share);
                }
            }
        }
    }
    
    /**
     * Item id -1 means no list position, so the base class handles it. Any other id is a list
     * position, turned into a playlist index with indexOffset and dispatched on the group id.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        
        // get list position for selected item 
        int pos = item.getItemId();
        
        switch (pos) {
            // if menu id = -1, meaning no selection menu item selected
            case -1: {
                handled = super.onContextItemSelected(item);
                break;
            }
            
            default: {
                // handled starts true here; only unknown groups fall through to the base class.
                pos += indexOffset;
                handled = true;

                // else, send pos to the different actions based on the group of the menu
                switch (item.getGroupId()) {
                    // Each sound group rechecks its permission flag before passing the index and
                    // the matching RingtoneManager type to setAsRingtone.
                    case 1: {
                        if (ringtoneAllowed) {
                            setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                        }
                        break;
                    }

                    case 2: {
                        if (notificationAllowed) {
                            setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                        }
                        break;
                    }

                    case 3: {
                        if (alarmAllowed) {
                            setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
                        }
                        break;
                    }

                    // Sharing builds a text/plain ACTION_SEND intent from describeItem. A missing
                    // playlist or item shows an error toast instead and starts nothing.
                    case 4: {
                        if (shareAllowed) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem item1 = playlist.getItem(pos);
                                if (item1 != null) {
                                    String shareText = describeItem(item1);
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to,
                                                ThemeHelper.getAppName(Radio3398.this, accentColor));
                                    }
                                    intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                                }
                                else {
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    }

                    // Info only stores the item and opens the progress dialog; onPrepareDialog for
                    // that dialog starts the fetch.
                    case 6: {
                        AudioItem clip = playlist != null ? playlist.getItem(pos) : null;
                        if (clip != null) {
                            clip.getType().isLiveStream();
                            pendingItem = clip;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                        break;
                    }

                    // Group 11 downloads and then plays, group 12 only downloads. With the cache
                    // service bound the call goes to it directly; otherwise a DOWNLOAD intent with
                    // the item's uri starts the service.
                    case 12:
                    case 11: {
                        AudioItem playListItem = playlist != null ? playlist.getItem(pos) : null;
                        if (playListItem != null) {
                            // Live streams can't be downloaded.
                            if (playListItem.isDownloadable() &&
                                ! playListItem.getType().isLiveStream()) {
                                boolean autoPlay = item.getGroupId() == 11;
                                if (cacheService != null) {
                                    cacheService.download(playListItem.getUri(), false, autoPlay);
                                }
                                else {
                                    Intent startIntent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                                    startIntent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI",
                                                            playListItem.getUri());
                                    startIntent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", autoPlay);
                                    startService(startIntent);
                                }
                            }
                        }
                        break;
                    }
                    
                    // Cancelling needs the bound cache service; without it nothing happens.
                    case 13: {
                        if (playlist != null && cacheService != null) {
                            AudioItem playListItem = playlist.getItem(pos);
                            if (playListItem != null) {
                                cacheService.cancelDownload(playListItem.getUri());
                            }
                        }
                        break;
                    }

                    // Groups 14 and 15 both play the track at the adjusted position.
                    case 14: {
                        playTrack(pos);
                        break;
                    }

                    case 15: {
                        playTrack(pos);
                        break;
                    }

                    // Pause and stop are sent only when the position is the current track of the
                    // playlist the service is playing.
                    case 16: {
                        if (audioService != null && playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))) {
                            audioService.updatePlaylist();
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;
                    }

                    case 17: {
                        if (audioService != null && playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))) {
                            audioService.updatePlaylist();
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass());
                            startService(stopIntent);
                        }
                        break;
                    }

                    case 18: {
                        // Resets a track's saved position to 0. For the current track, the
                        // service's player is also reset. Without a cache service, a
                        // track that is not current is left unchanged and the list is not redrawn.
                        if (audioService == null || playlist == null) {
                            // Nothing to do without a service and a playlist.
                            break;
                        }
                        else if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(pos)) {
                            // For the current track the service is reset as well as the stored
                            // progress.
                            audioService.updatePlaylist();
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(pos), 0);
                            }
                        }
                        else if (cacheService != null){
                            cacheService.setProgress(playlist.getUri(pos), 0);
                        }
                        else  {
                            break;
                        }

                        // The list is redrawn so the row shows its reset progress.
                        BaseAdapter api11Adapter = (BaseAdapter)getListAdapter();
                        if (api11Adapter != null) {
                            api11Adapter.notifyDataSetChanged();
                        }
                        break;
                    }

                    // Deleting goes to the bound cache service, or to a DELETE intent carrying the
                    // uri when it is not bound.
                    case 19: {
                        AudioItem deleteItem = playlist != null ? playlist.getItem(pos) : null;
                        if (deleteItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(deleteItem.getUri());
                            }
                            else {
                                Intent deleteIntent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DELETE",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI",
                                                        deleteItem.getUri());
                                startService(deleteIntent);
                            }
                        }
                        break;
                    }
                    default: {
                        handled = super.onContextItemSelected(item);
                        break;
                    }
                }
                break;
            }
        }
        return handled;
    }

    /**
     * Managed dialog ids used with showDialog and removeDialog; onCreateDialog builds id 0 through
     * DialogFactory.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Receives the Shoutcast result and clears the pending request at once. It then posts to the
     * UI handler, which closes the progress dialog, fills the info fields from the stream metadata
     * and shows DIALOG_TRACK_INFO.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // The shared empty instance stands for no metadata, so only the item's title
                    // and description are shown.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty ("line.separator");
                        // Append the song title if available
                        if (info.getSongTitle().length() > 0) {
                            // The song title is appended after a blank line, for example
                            // "Title", then an empty line, then "Song".
                            trackTitle = item.getTitle() + newLine + newLine + info.getSongTitle();
                        }
                        else {
                            trackTitle = item.getTitle();
                        }
                        // The status line reads online for any nonzero status and offline for 0.
                        // Listener counts, peak, maximum and bitrate follow on separate lines.
                        trackShoutcast = (info.getStatus() != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                            + newLine +
                            getString(R.string.metadata_current_listeners, info.getCurrentListeners(),
                                info.getUniqueListeners()) + newLine +
                            getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + newLine +
                            getString(R.string.metadata_max_listeners, info.getMaxListeners()) + newLine +
                            getString(R.string.metadata_bitrate, info.getBitrate());
                    }
                    else {
                        trackTitle = item.getTitle();
                        trackShoutcast = "";
                    }
                    // Stream metadata carries no artist, album or year, so those sections are
                    // hidden.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";

                    trackDescription = item.getDescription();
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewFailedUrl(item.getUri());
                }
            });
        }
    }

    /**
     * Returns true when the url is non-null and differs from failedUrl. For example, with
     * failedUrl equal to the url it returns false, and onPrepareDialog shows empty info without
     * querying; a null url also gives false.
     */
    private boolean isNewFailedUrl(String url) {
        boolean newBadUrl = false;

        // A url that is known to fail is not queried again
        if (url != null && ! url.equals(failedUrl)) {
            newBadUrl = true;
        }
        return newBadUrl;
    }

    /**
     * Builds dialog 0 through DialogFactory, the info dialog around an inflated layout, and an
     * indeterminate progress dialog. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 0: {
                dialog = DialogFactory.create(this);
                break;
            }

            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info,
                                            null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so a recreated activity
                            // does not mark the dialog as showing again.
                            public void onClick(DialogInterface dialog,
                                        int whichButton) {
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
            }

            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progress = new ProgressDialog (this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next showDialog builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For the info dialog, fills each section from the stored fields. For the progress dialog,
     * starts the fetch that suits pendingItem: Shoutcast for live streams, asset metadata for
     * bundled files, remote metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                // An empty or null title shows the track_has_no_title text instead.
                if (titleView != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleView.setText(trackTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section has a heading, a line and a text view; all three are shown when its
                // value is non-empty and hidden otherwise. Album, year, Shoutcast and description
                // follow the same pattern.
                View separator = trackInfoView.findViewById(R.id.artist_heading);
                View separator2 = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (separator2 != null) {
                        separator2.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (separator2 != null) {
                        separator2.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                separator = trackInfoView.findViewById(R.id.album_heading);
                separator2 = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (separator2 != null) {
                        separator2.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (separator2 != null) {
                        separator2.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                separator = trackInfoView.findViewById(R.id.year_heading);
                separator2 = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (separator2 != null) {
                        separator2.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (separator2 != null) {
                        separator2.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                separator = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator2 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (separator2 != null) {
                        separator2.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (separator2 != null) {
                        separator2.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                separator = trackInfoView.findViewById(R.id.description_heading);
                separator2 = trackInfoView.findViewById(R.id.description_line);
                TextView descView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (separator2 != null) {
                        separator2.setVisibility(View.VISIBLE);
                    }

                    if (descView != null) {
                        descView.setText(trackDescription);
                        descView.setVisibility(View.VISIBLE);

                        // If the description is present, scroll the scrollview
                        // to the saved position post-measure.
                        ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            final ScrollView scrollView = scrollview;
                            scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                            });
                        }
                    }
                }
                else {
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (separator2 != null) {
                        separator2.setVisibility(View.GONE);
                    }

                    if (descView != null) {
                        descView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // A null pendingItem leaves nothing to fetch; the last branch then closes the dialog
            // and shows a toast.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams get their info from the Shoutcast server
                if (item.getType().isLiveStream()) {
                    // Only a url not yet marked as failed is queried. Errors -1 and -3 store the
                    // url in failedUrl; other codes record nothing.
                    if (isNewFailedUrl(item.getUri())) {
                        pendingItem = item;
                        ShoutcastTask task = new ShoutcastTask(new ShoutcastTask.MetadataCallback() {
                            public void onMetadata(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            public void onError(String url, int errorCode) {
                                // These errors mark the url as failing
                                switch (errorCode) {
                                    case -3:
                                    case -1: {
                                        failedUrl = url;
                                        break;
                                    }
                                }
                            }
                        });
                        pendingTask = task;
                        task.execute(item.getUri());
                    }
                    else {
                        // A url that already failed gets the title-and-description view right
                        // away, without a network request.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    boolean isAsset = item.isAsset();

                    if (isAsset) {
                        // Bundled files are read with AssetInfoTask. Its callback closes the
                        // progress dialog and fills artist, album and year from the TrackInfo, or
                        // empty strings when none came back.
                        pendingTask = new AssetInfoTask(new TrackInfoCallback() {
                            public void onTrackInfo(TrackInfo info) {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                pendingItem = null;
                                trackTitle = item.getTitle();

                                if (info != null) {
                                    trackArtist = info.getArtist();
                                    trackAlbum = info.getAlbum();
                                    trackYear = info.getYear();
                                }
                                else {
                                    trackArtist = "";
                                    trackAlbum = "";
                                    trackYear = "";
                                }

                                trackShoutcast = "";
                                trackDescription = item.getDescription();
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                pendingTask = null;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });

                        try {
                            // The asset name is prefixed with the playlist folder when one is set;
                            // folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                            String assetFilename = item.getUri();
                            String assetFolder = playlist != null ? playlist.getFolder() : null;
                            if (assetFolder != null && ! "".equals(assetFolder)) {
                                assetFilename = assetFolder + "/" + assetFilename;
                            }
                            AssetFileDescriptor descriptor = this.getAssets().openFd(assetFilename);
                            ((AssetInfoTask)pendingTask).execute(descriptor);
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the dialog still appears, posted to
                            // the handler, with only the title and description.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        pendingItem = null;
                                        pendingTask = null;
                                        trackTitle = item.getTitle();
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = item.getDescription();
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Otherwise read the metadata from the remote file.
                        pendingTask = new RemoteInfoTask(new TrackInfoCallback() {
                            // Remote tracks follow the same pattern as assets, using
                            // RemoteInfoTask on the item's uri and clearing the pending request
                            // before the info dialog opens.
                            public void onTrackInfo(TrackInfo info) {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                pendingItem = null;
                                pendingTask = null;
                                trackTitle = item.getTitle();

                                if (info != null) {
                                    trackArtist = info.getArtist();
                                    trackAlbum = info.getAlbum();
                                    trackYear = info.getYear();
                                }
                                else {
                                    trackArtist = "";
                                    trackAlbum = "";
                                    trackYear = "";
                                }

                                trackShoutcast = "";
                                trackDescription = item.getDescription();
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });

                        ((RemoteInfoTask)pendingTask).execute(item.getUri());
                    }
                }
            }
            else if (handler != null) {
                // The toast and dialog removal are posted, which lets onPrepareDialog return
                // first.
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        Toast.makeText(Radio3398.this, R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports telephony when there is no TelephonyManager or its phone type is anything but
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Hands a playlist item to SetRingtoneService as a ringtone, notification or alarm sound. It
     * needs mounted external storage, a valid index and a non-stream item; a ringtone also needs
     * telephony. Each refusal shows a toast naming the sound type. Results come back through
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int index,
                               int ringTone){
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem clip = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (clip != null) {
                    if (clip.getType().isLiveStream()) {
                        String typeLabel = ringtoneTypeName(ringTone);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeLabel),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (! hasTelephony() && ringTone == RingtoneManager.TYPE_RINGTONE) {
                        // No telephony - can't set as ringtone...
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent ringtoneIntent = new Intent(this,
                                                       SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_ITEM",
                                                clip);
                        ringtoneIntent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_FOLDER",
                                                playlist.getFolder());
                        ringtoneIntent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_TYPE",
                                                ringTone);
                        startService(ringtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeLabel = ringtoneTypeName(ringTone);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeLabel),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other value throws
     * IllegalArgumentException. Callers pass only the three RingtoneManager constants.
     */
    private String ringtoneTypeName(int ringTone) {
        String typeLabel = null;
        switch (ringTone) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeLabel = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeLabel = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeLabel = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringTone);
            }
        }
        return typeLabel;
    }

    /**
     * Builds the share text, preferring what the service reports: the listening_to text with the
     * now-playing title, then a space and the item uri when it has a url. Without a service track
     * it describes the local current item. An empty result falls back to listening_to with the app
     * name.
     */
    private Intent buildShareIntent() {
        String shareText = UNKNOWN;
        if (audioService != null && audioService.hasTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0) {
                // The no_track placeholder is not shared as a title.
                if (! nowPlaying.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasUrl()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += item.getUri();
            }
        }
        else if (playlist != null &&
            playlist.getCurrentIndex() != -1) {
            AudioItem item = playlist.getCurrentItem();
            shareText = describeItem(item);
        }
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to,
                    ThemeHelper.getAppName(this, accentColor));
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    /**
     * Formats an item as "Title (Artist, Album, Year) uri", leaving out missing parts. For example
     * title "T", artist "A", year "Y" and no album give "T (A, Y)". Without a title the uri alone
     * is used, or nothing. The result is wrapped in listening_to.
     */
    private String describeItem(AudioItem item) {
        String shareText = UNKNOWN;
        if (item != null) {
            shareText = item.getTitle();
            if (shareText != null && shareText.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                if (hasArtist || hasAlbum || hasYear) {
                    shareText += " (";
                    
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) {
                            shareText += ", " + album;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        shareText += album;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }
            
                if (item.hasUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.getUri();
                }
            }
            else {
                String link = item.getUri();
                if (link != null && link.length() > 0) {
                    shareText = item.getUri();
                }
                else {
                    shareText = "";
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Handles the control bar buttons by view id. Play, pause and stop go to the service as
     * intents. Previous and next go to the service only when it plays our playlist, and otherwise
     * just move the local index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play hands the local playlist to the service and starts its current index, or index
            // 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // With the service on another list or unbound, previous only moves the local
                // current index and redraws the rows; nothing starts playing.
                if (isPlayingOurPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    // Manual advance is used because the user asked for the next track.
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle_box) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the current mode and
                // toasts the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat_box) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each
                // step; with no playlist it starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }
                    
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }
                    
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    // The broadcast receiver to update UI labels from the playing service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the control bar from service broadcasts, but only while the service plays our
         * playlist; other broadcasts are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingOurPlaylist()) {
                if ("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                    // throws for a null or unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the new title, the pause button and a zeroed seek bar
                        // and time, and stops any blinking.
                        case Preparing: {
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayControls(true);
                            if (blinker != null &&
                                currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            refreshNowPlaying();
                            updatePlayControls(true);
                            if (blinker != null &&
                                currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused swaps to the play button and starts the blinking time.
                        case Paused: {
                            updatePlayControls(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                        // Stopped zeroes the seek bar and time and shows the play button. It
                        // clears the title unless it is the no_track placeholder.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayControls(false);
                            if (blinker != null &&
                                currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        }
                    }
                    // Every handled state change redraws the rows so their play indicators match.
                    BaseAdapter api11Adapter = (BaseAdapter)
                            getListAdapter();
                    if (api11Adapter != null) {
                        api11Adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED".equals(action)) {
                    String timeText = UNKNOWN;
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                        setTimeText(timeText);
                    }
                    else {
                        int position = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
                        timeText = TimeFormatter.format(position);
                        setTimeText(timeText);
                    }
                }
                else if ("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = UNKNOWN;
                        }
                    }

                    setTitleText(nowPlaying);
                }
                else if ("com.mivorio.dev130378.app146691.broadcast.ERROR".equals(action)) {
                    String temp = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE");
                    if (temp != null) {
                        setTitleText(temp);
                    }
                }
            }
        }
    }

    // Receiver for broadcasts from the cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

        Radio3398 owner;
    }

    // The broadcast receiver to get results from the SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // The broadcast receiver to get results from Radio3398_PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the playlist manager's results: installs a loaded or expanded playlist, starts
         * an expansion when nothing could be loaded, and hides the spinner when expansion ends or
         * fails.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the playlist is loaded, set up the list adapter.
            if ("com.mivorio.dev130378.app146691.Radio3398.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Refresh the playlist
                boolean playCurrent = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                // playCurrent is worked out before the playlist field changes: true when the
                // service has no playlist or holds the same list as the old one. The new playlist
                // gets the default repeat mode and the shuffle mode read from the old one.
                Playlist.RepeatMode defaultRepeatMode = DEFAULT_REPEAT_MODE;
                Playlist.ShuffleMode defaultShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio3398_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.setRepeatMode(defaultRepeatMode);
                    playlist.setShuffleMode(defaultShuffleMode);

                    // If the AudioService is playing a playlist that matches the one we
                    // just read, switch to the new instance.
                    syncServicePlaylist(playlist);
                    // The loaded list is shown and saved again; the service is handed the new
                    // instance only when playCurrent is true.
                    refreshList(getListView());
                    savePlaylist();
                    if (playCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }

                    // A paused track of this playlist makes the time blink again, as after a
                    // reconnect.
                    refreshNowPlaying();
                    if (audioService != null &&
                        isPlayingOurPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // If we couldn't load the playlist, expand a new one.
            else if ("com.mivorio.dev130378.app146691.Radio3398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a fresh expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app146691.Radio3398.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Refresh the playlist
                boolean playCurrent = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSamePlaylist(playlist));

                // Same steps as a load, without saving, since the expansion request already asked
                // the manager to save. The spinner is hidden even when no playlist came back.
                Playlist.RepeatMode defaultRepeatMode = DEFAULT_REPEAT_MODE;
                Playlist.ShuffleMode defaultShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio3398_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.setRepeatMode(defaultRepeatMode);
                    playlist.setShuffleMode(defaultShuffleMode);

                    // If the AudioService is playing a playlist that matches the one we
                    // just expanded, switch to the new instance.
                    syncServicePlaylist(playlist);
                    refreshList(getListView());
                    if (playCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }
                }
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev130378.app146691.Radio3398.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING is acted
                // on, by hiding the spinner.
                String temp = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS");
                if (temp != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(temp);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping its current track. A service on a different
     * list is left alone. When the service's index does not match its current item, the item is
     * looked up in the new list, first by item and then by uri. For example a match at index 6
     * becomes the current index there.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's list isEqualTo the local field, no index search is done; only
                // the playback state is copied over.
                if (! servicePlaylist.isEqualTo(playlist)) {
                    // Leave the service alone if it is playing another playlist.
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newPosition = servicePlaylist.getCurrentIndex();
                    if (newPosition == -1 ||
                        ! AudioItem.areSame(servicePlaylist.getItem(newPosition), audioService.getCurrentItem())) {
                        // We can't find the current track.  Either there isn't one, or
                        // the one we have isn't valid for this playlist.  Use a fallback.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newPosition = newPlaylist.indexOf(currentItem);

                            // If the item isn't found, look it up by its URI.
                            if (newPosition == -1) {
                                newPosition = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            newPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newPosition)) {
                        newPlaylist.setCurrentIndex(newPosition);
                    }
                }
                // Copying the state lets the new instance show the same playing or paused status
                // in the list.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.updatePlaylist();
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the cache path
     * for that uri.
     */
    private boolean isCachedFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 &&
            new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Reconciles cache entries with the cache preferences, the files on disk and what the player
     * is doing, off the UI thread. It reports whether anything changed so onPostExecute can redraw
     * the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        protected Object doInBackground(Object... params) {
            boolean changed = false;

            if (activity.playlist != null &&
                activity.cacheService != null) {
                // Read once per run, so a preference change takes effect on the next sync.
                boolean saveCache = CachePrefs.isCacheEnabled();
                boolean startDownloads = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Check the service playlist for play states
                    Playlist playlist = activity.audioService.getPlaylist();
                    boolean samePlaylist = activity.playlist.isSamePlaylist(playlist);
                    // Only the same list can have a matching current track; otherwise the
                    // comparison is made against an empty item.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.getUri();
                            boolean sameUri = item.isSameAs(currentItem);
                            // An entry loses its cached flag when caching is off or its file is
                            // gone.
                            if (activity.cacheService.contains(uri)) {
                                // Drop cached entries that should not be kept.
                                CacheItem item2 = activity.cacheService.getItem(uri);
                                // A cached entry keeps its cached flag only while caching is enabled
                                // and its file still exists on disk.
                                if (item2.isCached() &&
                                    ! (saveCache && activity.isCachedFilePresent(uri))) {
                                    activity.cacheService.setCached(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = item2.getState();
                                // Queued entries start downloading when auto-download is on and
                                // the item is a downloadable, non-stream track.
                                if (startDownloads && state == CacheItem.CacheState.QUEUED) {
                                    // Start the download if we should.
                                    if (item.isDownloadable() &&
                                        ! item.getType().isLiveStream()) {
                                        activity.cacheService.download(item.getUri(), false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Mark things as stopped if the player isn't drawing from them.
                                    if (! samePlaylist || ! sameUri) {
                                        // A PLAYING or STREAMING entry that the player is not
                                        // using is marked STOPPED.
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // If the service is still playing or paused, set the item to playing or
                            // paused.
                            if (samePlaylist && sameUri) {
                                // The entry the player is using gets STREAMING or PLAYING while
                                // playing and PAUSED while paused, so the row shows the live
                                // state.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the cached-flag check runs.
                    int count = activity.playlist.size();
                    // Drop cached entries that should not be kept.
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.getUri();
                            if (activity.cacheService.contains(uri)) {
                                CacheItem item2 = activity.cacheService.getItem(uri);
                                if (item2.isCached() &&
                                    ! (saveCache && activity.isCachedFilePresent(uri))) {
                                    activity.cacheService.setCached(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        protected void onCancelled() {
        }
        /**
         * The list is redrawn only when something changed and the task was not cancelled.
         */
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (! isCancelled()) {
                if (changed) {
                    // If the cache changed, refresh the list.
                    BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        Radio3398 activity;
    }

    /**
     * Shows the spinner in the refresh item when it exists; otherwise progressPending records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Hides the spinner if shown and clears any pending request.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Brings the control bar up to date from the service when it plays our playlist. It sets the
     * title only when the title view is not cached, shows the position or 0:00, and schedules the
     * one-second progress updater while playing.
     */
    private void refreshNowPlaying() {
        if (audioService != null && isPlayingOurPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                if (time != -1) {
                    setTimeText(TimeFormatter.format(time));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing the runnable first keeps a single progress loop running.
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME if it is no older than the given age; 0 asks for
     * the freshest copy. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expiresInMillis) {
        Intent startIntent = new Intent("com.mivorio.dev130378.app146691.Radio3398.PlaylistManager.action.LOAD",
                                null,
                                this,
                                Radio3398_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        startIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS",
                             expiresInMillis);
        startService(startIntent);
    }

    /**
     * The manager saves the playlist it holds as current, so that is set before the SAVE request
     * starts.
     */
    private void savePlaylist() {
        Intent startIntent = new Intent("com.mivorio.dev130378.app146691.Radio3398.PlaylistManager.action.SAVE",
                                null,
                                this,
                                Radio3398_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio3398_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    /**
     * Shows pause while our playlist is playing and play otherwise; a playing service on another
     * list still shows the play button.
     */
    private void updatePlayControls(boolean recentlyPlaying) {
        boolean playing = false;
        if (recentlyPlaying && isPlayingOurPlaylist()) {
            playing = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null messages are skipped; otherwise the one shared toast gets the new text and is
     * shown.
     */
    private void showToast(String message) {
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
     * The time view is looked up on first use and cached.
     */
    private void setTimeText(String message) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so it can be saved and restored.
     */
    private void setTitleText(String message) {
        statusText = message;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    /**
     * Polls the service position once per second while it plays, updating the seek bar if cached
     * and the time text. It reposts itself on whichever view it has and stops once playback ends.
     * A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
}
