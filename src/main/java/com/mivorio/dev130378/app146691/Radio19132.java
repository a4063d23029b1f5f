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

@SuppressWarnings("deprecation")
public class Radio19132 extends SherlockListActivity implements
        View.OnClickListener
{
    // playlist views
    private Playlist playlist;
    /**
     * Cached title view, found lazily by setTrackTitle. onStop and playTrackAt set it back to
     * null, and updateNowPlaying only rewrites the title while it is null, so clearing it is what
     * makes the next updateNowPlaying refresh the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Not looked up in onCreate: only the Stopped branch of AudioServiceReceiver fills it. While
     * it is null, progressUpdater and position broadcasts update only the time text. onStop nulls
     * it again, so after each restart it stays null until the next Stopped broadcast.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageView albumArtView;
    /**
     * -1 marks the theme as not yet resolved, so onCreate asks ThemeHelper only once. The id is
     * reused for the action bar in onStart and for the app name in share texts.
     */
    int themeId = -1;

    // track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState records it while the dialog
     * shows, and onPrepareDialog reapplies it after layout. Each new track info result resets it
     * to 0, so a fresh dialog starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. Every fetch path fills all of them, and
     * onPrepareDialog hides any section whose string is null or empty. They are carried across
     * recreation under the TrackInfo* bundle keys, so a rotated dialog is refilled without a new
     * fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The context menu sets it before showing the progress
     * dialog, onPrepareDialog reads it to start the fetch, and the result, failure and cancel
     * paths clear it. It is saved as "GettingTrackInfo", and a non-null value on restore makes
     * onCreate request the saved playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task. The progress dialog's cancel listener and onDestroy cancel it, and it
     * is cleared once its result has been handled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL whose metadata request last failed with error code -1 or -3. isNewErrorUrl
     * compares against it, so asking again about that same stream skips the request and shows the
     * info without stream data. Being volatile, a write on one thread is seen by the next read on
     * another. It is saved under the key "LastBad7Html".
     */
    volatile String lastErrorUrl;
    /**
     * True while the info dialog should be open. The dialog's OK and cancel listeners clear it.
     * onSaveInstanceState only records the scroll offset while it is true, and onPrepareDialog
     * only fills the views while it is true.
     */
    boolean showingTrackInfo;

    // dialog ids
    private static final int DIALOG_ABOUT = 0;
    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog fills
     * it or starts its work every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids of context menu entries. The group says which action was chosen, and the item id
     * carries the list row position, to which onContextItemSelected adds listOffset to get the
     * playlist index. Example: row 4 with an offset of 0 acts on playlist index 4.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_STOP_CACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_REPLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    // expandable playlist
    private boolean playlistIsExpandable;
    /**
     * When true, the next service connection or updateListAdapter call starts the first track and
     * then clears the flag. onCreate resets it to false on every creation.
     */
    private boolean needsPlaylistSync;
    /**
     * Set true when the activity hands state over for a configuration change, and back to false in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * List scroll state. onSaveInstanceState and onRestoreInstanceState store it, and onResume
     * applies it once and clears it, so later resumes keep whatever scroll the user has since
     * made.
     */
    private Parcelable listState;
    /**
     * Refresh item of the options menu. It is null before the menu is built, or when the refresh
     * action was removed. showRefreshProgress and hideRefreshProgress swap its action view between
     * a spinner and the normal icon.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before refreshMenuItem existed, so that
     * onCreateOptionsMenu can start it later. It is carried across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean progressPendingWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set for expandable playlists,
     * because only those can be re-expanded.
     */
    private boolean needRefreshAction;

    // offset added to list positions to get playlist indexes
    private int listOffset;

    // AudioService connections and receivers
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound becomes true when the audio service connects, and bindingInProgress from the
     * moment bindService is called. onStart only binds when both are false, so a second onStart
     * during a pending bind does not bind twice. onStop clears both, but only when the service was
     * bound.
     */
    private boolean serviceBound;
    private boolean bindingInProgress;
    /**
     * Brings cache entries in line with the playlist. It is started when the cache service
     * connects, and cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private Playlist.PlaylistLoader cacheServiceListener;

    private static boolean firstRun = true;

    // action bar styler
    private static ThemeHelper.ActionBarStyler metadataHelper = new ThemeHelper.ActionBarStyler();

    // context menu options
    private boolean ringtoneEnabled = false;
    /**
     * Flags for the ringtone, notification, alarm and share entries of the context menu. Each flag
     * gates both the adding of its entry and the handling of its choice, so an entry never acts
     * while its flag is false. With these initial values, only Share is offered.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action item, and the share entry of the
     * context menu is the only way to share.
     */
    private boolean showShareAction = false;

    // time blinking while paused
    private boolean blinkVisible = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the activity. showTrackInfo and the info failure paths use it so that dialog work runs
     * there.
     */
    private final Handler handler = new Handler();
    /**
     * Registered in onStart and removed in onStop. It receives the result and error broadcasts of
     * SetRingtoneService, which setAsSound starts.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    // rotation detection
    private int displayRotation = -1;

    // status string
    private String statusText;

    // playback buttons
    private ImageButton playButton;
    /**
     * Play, pause and stop buttons, looked up in onCreate and again on demand by
     * updatePlayPauseButtons. Play and pause are shown one at a time.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // reused toast for status messages
    private Toast statusToast = null;

    /**
     * Play mode read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * When the service connects, this caches the service, refreshes the now-playing display and
     * starts blinking the time if the service is paused on our playlist. It then reconciles
     * playlists. If the service holds the same playlist, the activity adopts the service's object
     * so both share one current index. If the service has no playlist or an empty one, it is given
     * ours. A different non-empty playlist is left as it is.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName,
                IBinder iBinder)
        {
            // connect to the service
            audioService = (AudioService) ((ServiceBinder) iBinder).getService();
            serviceBound = true;

            updateNowPlaying();
            if (audioService != null && isPlayingOurPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // use the service's copy of our playlist
                        playlist = servicePlaylist;
                        audioService.updatePlaylist();
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the service's object too, so the rows show the
                        // service's current track and state.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // the service has no playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                    audioService.setAutoPlay(false);
                }
                // This flag is consumed here only when a playlist exists. Otherwise it stays set
                // for updateListAdapter to act on.
                if (needsPlaylistSync)
                {
                    playTrackAt(0);
                    needsPlaylistSync = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, this gives it its data file name and starts a
     * CacheSyncTask. Disconnecting only clears the flag and the listener; the task itself is
     * cancelled in onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName,
                IBinder iBinder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
            cacheServiceBound = true;
            cacheService.setItem("Radio19132_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // radio must be set before execute, because doInBackground reads the playlist and both
            // services through it.
            cacheSyncTask.radio = Radio19132.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            cacheServiceListener = null;
        }
    };

    // toggles the current time visibility while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the time between shown and hidden. blinkVisible starts false, so the
            // first tick after launch hides the time, the second shows it, and so on. The Playing,
            // Preparing and Stopped paths stop the timer and force the time visible again.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // updates the seek bar and time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        // Reads the service position and shows it, then reposts itself 1000 ms later, but only
        // while the service reports playing, so the chain ends by itself when playback pauses or
        // stops. updateNowPlaying starts the chain. A position of -1 is shown as "0:00". It posts
        // through the seek bar when there is one, and through the time view otherwise.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Sets up the controls and either loads the saved expandable playlist or
     * builds the playlist from the resources.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.audio_list);

        // The controls layout is inflated into the music_controls stub. If the stub is missing,
        // the later findViewById lookups return null and each use of a control checks for that.
        ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
        if (music_controls != null)
        {
            music_controls.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id set in its own layout instead of
            // taking the stub's.
            music_controls.setInflatedId(View.NO_ID);
            View controlView = music_controls.inflate();
            // A null inflate result hides the stub, so no empty space is left.
            if (controlView == null)
            {
                music_controls.setVisibility(View.GONE);
            }
            else
            {
                TextView trackTitleView = (TextView) controlView.findViewById(R.id.track_title);
                if (trackTitleView != null)
                {
                    try
                    {
                        // The title colour comes from a parsed hex string. If parsing throws
                        // IllegalArgumentException, the layout's own colour stays.
                        trackTitleView.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException e)
                    {
                    }
                }
            }
        }
        // The null checks let onCreate reuse references that updatePlayPauseButtons may already
        // hold. Each button that is found sends its clicks to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        if (themeId == -1)
        {
            themeId = ThemeHelper.getThemeId(this);
        }

        // The action bar is styled with the shared styler's "list" style and then themed. Both
        // steps are skipped when there is no action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ThemeHelper.setupActionBar(actionBar, false, metadataHelper
                    .getStyle(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, themeId);
        }
        ListView listView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null)
        {
            frosting.setBackgroundColor(0x7F333333);
        }
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote, so the key strings here must match the ones
        // used there. Missing keys give null, false or the stated default.
        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastErrorUrl = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // True when a fetch was in progress or the info dialog was open. Further down, it
            // makes the saved playlist be requested with a max age of 0.
            restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                // The restored status text is put back into the title view right away, before the
                // service connects.
                setTrackTitle(statusText);
            }
            progressPendingWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            // Restored here, but recomputed below when the playlist manager is idle.
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        // check for expandable playlist
        needsPlaylistSync = false;
        // The activity only decides how to get its playlist when the manager is neither loading
        // nor expanding. Otherwise the manager's broadcast delivers the playlist to
        // PlaylistManagerReceiver.
        if (!Radio19132_PlaylistManager.isLoadingOrExpanding(this))
        {
            // we are not currently expanding or loading the playlist
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio19132_track_types, R.array.Radio19132_track_files);

            // Expandable playlists get a refresh action and are loaded from the saved file. Other
            // playlists are built directly from the resource arrays and shown at once.
            if (playlistIsExpandable)
            {
                needRefreshAction = true;

                // load the saved playlist if it is less than a day old, or
                // at once when restoring the track info dialog
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                // 24 * 60 * 60 * 1000 works out to 86,400,000 ms. When the info dialog is being
                // restored, the request carries 0 instead.
                if (showingTrackInfo || restoringTrackInfo)
                {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // create the playlist from the resources
                Playlist playlist = new Playlist.PlaylistExpander(this)
                        .setPath("Radio19132/radio_playlist_146691_130378_19132")
                        .addTracks(this, R.array.Radio19132_track_files,
                                R.array.Radio19132_track_titles,
                                R.array.Radio19132_track_descriptions,
                                R.array.Radio19132_track_types)
                        .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                        .setShuffleMode(getPlaybackOrder())
                        .setRepeatMode(Playlist.RepeatMode.OFF)
                        .setOwner(getClass().getName()).build();

                // set it as the current playlist
                this.playlist = playlist;

                // The resource-built playlist is attached right away, and the list position is
                // restored from the preferences.
                updateListAdapter(listView);
            }
        }
        else
        {
            // On a fresh start while the manager is busy, expandability is still worked out, so
            // the refresh item appears. After recreation, the flags restored from the Bundle are
            // kept.
            if (bundle == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio19132_track_types, R.array.Radio19132_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // While an expansion is running, the refresh spinner is shown, or deferred until the
            // menu exists.
            if (Radio19132_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // While this activity is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHelper.onCreate(this,
                (LinearLayout) findViewById(R.id.contentLayout));
        WindowHelper.setup(this);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            // The current screen rotation is kept in displayRotation.
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityHelper.onStart(this);

        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

        // Refreshed on every start, so a preference change made elsewhere takes effect when the
        // activity returns.
        streamMode = PodcastPreferences.getPlayMode(this);

        // bind to the audio service
        if (!serviceBound && !bindingInProgress)
        {
            // bindingInProgress is set before bindService, so a repeated onStart before the
            // connection arrives does not bind again.
            bindingInProgress = true;
            // The bind uses the START action with a player type extra of 3. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev130378.app146691.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            // The cache service is bound with a plain intent. When it connects, the cache sync
            // starts.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // create the receiver
        if (audioServiceReceiver == null)
        {
            // The audio receiver listens for state, now-playing text, position, track change and
            // error broadcasts. It is created only when none is registered, and since onStop drops
            // it, each start registers a fresh one.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146691.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // create the ringtone receiver
        if (ringtoneReceiver == null)
        {
            // Result and error broadcasts of SetRingtoneService, which setAsSound starts.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // create the playlist manager receiver
        if (playlistManagerReceiver == null)
        {
            // Loaded, not loaded, saved, expanded and error broadcasts of the playlist manager.
            // They answer the requests sent by loadPlaylist, savePlaylist and expandPlaylist.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app146691.Radio19132.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app146691.Radio19132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app146691.Radio19132.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app146691.Radio19132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app146691.Radio19132.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the title, time and buttons if the service is already bound. Before the
        // connection arrives this does nothing, and onServiceConnected calls it again.
        updateNowPlaying();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists need work on restart. An EXPANDED status runs the expansion
        // again, and SAVED loads the saved file with a one-day limit. Any other status leaves the
        // playlist as it is.
        if (playlistIsExpandable)
        {
            ActivityHelper.onRestart();

            PlaylistStatus status = Radio19132_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The saved scroll state is applied once and then dropped, so later resumes don't jump
        // back to it.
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
        // After the framework pause, savePosition stores the list scroll and the playlist's state
        // and current index. updateListAdapter reads them back later.
        super.onPause();

        // save the position and current track
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService service = audioService;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // persist the playlist unless the playlist manager is busy with it
        if (playlistIsExpandable && !Radio19132_PlaylistManager.isSavingOrExpanding(this))
        {
            // No save is requested while the manager is already saving or expanding.
            // Non-expandable playlists are never saved, because they are rebuilt from resources.
            savePlaylist();
        }

        // Cancelling lets doInBackground stop at its next isCancelled check, and keeps
        // onPostExecute from redrawing the list.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also clears bindingInProgress, so the next onStart binds again. A bind that
        // has not connected yet leaves serviceBound false, so neither flag is changed in that
        // case.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        // The cache service is unbound. When it is bound again on start, it runs a new sync.
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // unregister receivers to avoid leaking
        if (audioServiceReceiver != null)
        {
            // Each receiver is unregistered and dropped, so that onStart registers a new one.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // unbind from our views
        trackTitleView = null;
        // Views are dropped so that they are looked up again. seekBar stays null until the next
        // Stopped broadcast.
        seekBar = null;

        // stop any indeterminate progress
        hideRefreshProgress();

        // hideRefreshProgress above also clears progressPendingWhenReady, so a spinner that was
        // pending at stop is not shown on return.
        ActivityHelper.onStop(this);
    }

    @Override
    protected void onDestroy()
    {
        ActivityHelper.onDestroy(this);
        super.onDestroy();
        // Stopping the timer keeps its runnable from touching the time view after destruction.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        AudioService service = audioService;

        // A running info fetch is cancelled, and the pending item is dropped.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        this.audioService = null;
        // The album art drawables are released before the view reference is dropped.
        if (albumArtView != null)
        {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Records that state is being handed over for a configuration change. onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // save the list state (position)
        listState = getListView().onSaveInstanceState();
        // The state is also kept in listState, so the next onResume of this instance restores it.
        outState.putParcelable("listState", listState);

        // Only saved while a fetch is pending. An absent key reads back as null, so nothing is
        // restored.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // save the last error
        outState.putString("LastBad7Html", lastErrorUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // keep the track info scroll position
        if (showingTrackInfo && trackInfoView != null)
        {
            // The scroll offset is read from the live dialog view only while the dialog shows.
            // Otherwise the key is not written, and onCreate's getInt default gives 0.
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null)
            {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Written even when null. The getString calls in onCreate then return null, which
        // onPrepareDialog treats as an empty section.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPendingWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume, which applies it once and clears it.
        listState = savedInstanceState.getParcelable("listState");
    }

    private void expandPlaylist()
    {
        // Asks the playlist manager to rebuild the playlist. A playlist is built with the same
        // path and modes but no tracks, and registered as the manager's current playlist. The
        // intent carries the resource array ids and a save flag. The result comes back as
        // PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which hides the spinner shown
        // here.
        Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio19132.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio19132_PlaylistManager.class);

        // No track resources are given here, unlike onCreate's addTracks. The manager gets
        // them as resource ids in the intent.
        Playlist playlist = new Playlist.PlaylistExpander(this)
                .setPath("Radio19132/radio_playlist_146691_130378_19132")
                .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                .setShuffleMode(getPlaybackOrder())
                .setRepeatMode(Playlist.RepeatMode.OFF)
                .setOwner(getClass().getName()).build();

        // If no playlist could be built, a toast is shown and the adapter is refreshed with the
        // old playlist, so the list stays usable.
        if (playlist != null)
        {
            // set it as the current playlist
            Radio19132_PlaylistManager.setCurrentPlaylist(playlist);

            // the playlist manager reads the tracks from these resources
            intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio19132_track_files);
            intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio19132_track_titles);
            intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio19132_track_descriptions);
            intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio19132_track_types);
            intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME",
                    "Radio19132_playlist.json");
            intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);

            // Starting the service returns at once; the expansion reports through broadcasts.
            startService(intent);

            showRefreshProgress();
        }
        else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * Attaches the current playlist to the list adapter and restores the
     * saved list position.
     */
    private void updateListAdapter(ListView listView)
    {
        // Creates the adapter on first use; later calls only swap in the current playlist, so the
        // same adapter instance serves all playlist changes. The list position saved by
        // savePosition is then restored, and a pending sync may start the first track.
        if (listView != null)
        {
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(Radio19132.this, playlist,
                        R.layout.audio_list_row_radio19132));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences(MODE_PRIVATE) is the activity's private preference file.
            // listIndex and listTop come from savePosition.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                // restore the index and top of current item
                int index = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);
                // Example: a saved index of 12 with a top of -40 shows row 12 with its first 40
                // pixels scrolled off the top. With no saved values, both default to 0.
                getListView().setSelectionFromTop(index, top);
            }
            if (needsPlaylistSync)
            {
                if (playlist != null && audioService != null)
                {
                    boolean hasSameItems = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The first track starts when the service is stopped, or when it is paused on
                    // a different playlist. If it is playing, or paused on this one, nothing
                    // starts. The flag is cleared only after a service was available to check.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !hasSameItems))
                    {
                        playTrackAt(0);
                    }

                    needsPlaylistSync = false;
                }
            }
        }
    }

    // points the service at the new playlist, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service while keeping the service's current track. If the
        // service's playlist differs from the activity's and is not the same playlist as
        // newPlaylist, it returns without changing anything. Otherwise, the track index is carried
        // over, the playback state is copied, and newPlaylist is set on the service. With no
        // service playlist, newPlaylist is set on the service directly.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {

                // When the service still holds an object equal to the activity's old playlist, the
                // index step is skipped and only the state is copied.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int actualIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is kept while it still names the service's current
                    // item. Example: service index 3 holding item X gives newPlaylist index 3. If
                    // index 3 no longer holds X, X is looked up in newPlaylist by item and then by
                    // URI, and is found at, say, 5. With no current item, -1 results.
                    if (actualIndex == -1
                            || !AudioItem.areSame(
                                    servicePlaylist.getItem(actualIndex),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            actualIndex = newPlaylist.indexOf(currentItem);
                            if (actualIndex == -1)
                            {
                                actualIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else
                        {
                            actualIndex = -1;
                        }
                    }
                    // point to the old track in the new list
                    if (newPlaylist.isValidIndex(actualIndex))
                    {
                        newPlaylist.setCurrentIndex(actualIndex);
                    }
                }

                // sync playback mode
                newPlaylist.setPlaybackState(audioService.getState());
            }

            // update the service playlist
            audioService.setPlaylist(newPlaylist);
            audioService.updatePlaylist();
        }
    }

    private void playTrackAt(int position)
    {
        // The playlist's current index is set even when the service is missing, so the list marks
        // the choice.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        // The item is read through the adapter at the same position, so nothing plays if the
        // adapter returns null for it.
        AudioItem source = (AudioItem) getListAdapter().getItem(position);
        if (source != null)
        {
            if (audioService != null)
            {
                // The service is given the activity's playlist before the play intent, so
                // TRACK_INDEX is read against this list.
                audioService.setPlaylist(playlist);
                audioService.updatePlaylist();
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes updateNowPlaying write the new track's
                // title.
                trackTitleView = null;

                // If the service is not bound, it is bound with the play intent, and the
                // connection callback refreshes the display. Otherwise the display is refreshed
                // now.
                if (!serviceBound)
                {
                    bindingInProgress = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlaying();
                }
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Negative indexes, which arise when listOffset is below zero, are ignored. The framework
        // call still runs in either case.
        int index = position + listOffset;
        if (index >= 0)
        {
            playTrackAt(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Applies the repeat mode to the service and to the activity's playlist, then stores its enum
     * name under REPEAT_MODE in the shared preferences file named here. commit writes
     * synchronously. A null or empty toastString shows nothing, which lets the options menu change
     * the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString)
    {
        // set playlist and service and save it in prefs
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.setRepeatMode(repeatMode);
        }
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev130378.app146691.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0)
        {
            showToast(toastString);
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the playlist object the service
     * holds, not to the service itself, then stores the enum name under PLAYLIST_MODE. A null or
     * empty statusMessage shows nothing.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode mode, String statusMessage)
    {
        if (playlist != null)
        {
            playlist.setShuffleMode(mode);
        }
        Playlist servicePlayList = null;
        if (audioService != null)
        {
            servicePlayList = audioService.getPlaylist();
        }
        if (servicePlayList != null)
        {
            servicePlayList.setShuffleMode(mode);
        }
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev130378.app146691.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    /**
     * Precedence: the activity's playlist, then the service, then SEQUENTIAL when neither exists.
     * expandPlaylist and the manager broadcasts call this so that a rebuilt playlist keeps the
     * user's shuffle choice.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode playMode = null;
        if (playMode == null)
        {
            // get the mode from the playlist or the service
            if (playlist != null)
                playMode = playlist.getShuffleMode();
            else if (audioService != null)
                playMode = audioService.getShuffleMode();
            else
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playMode;
    }

    private void savePosition()
    {
        // Stores the first visible row and the pixel offset of its top. A row scrolled 40 pixels
        // up gives a top of -40, and an empty list gives 0 for both.
        int listIndex = getListView().getFirstVisiblePosition();
        View listRowView = getListView().getChildAt(0);
        int listTop = listRowView == null ? 0 : listRowView.getTop();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // save the index and top of current item
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);

                // save the current track index and player state
                if (playlist != null)
                {
                    // The playlist's player state name and current index are stored next to the
                    // scroll position when a playlist exists.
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
        MenuInflater menuInflater = getSupportMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // With showShareAction set, the share item gets a provider holding the current share
        // intent. Otherwise the item is removed, and sharing goes through the context menu.
        if (showShareAction)
        {
            // add the share action item
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                ShareActionProvider shareProvider = (ShareActionProvider) item
                        .getActionProvider();
                if (shareProvider != null)
                {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The default menu is appended after the radio menu, so its items follow.
        menuInflater.inflate(R.menu.default_options_menu, menu);

        // When the refresh item is kept, its reference is stored, and a spinner requested before
        // the menu existed is started now. When it is not kept, the item is removed and the
        // reference cleared, so the spinner calls only update the pending flag.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPendingWhenReady)
            {
                showRefreshProgress();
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
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled stays false for the two shuffle items, so after changing the order they still
        // pass on to ThemeHelper and the base class.
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The position is saved first, so that updateListAdapter restores it when the expanded
            // playlist arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items count as handled only when a playlist exists. Without one, they
                // pass on to the theme and default handlers.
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
            // Scrolls to the service's current track when the service plays our playlist and has a
            // track with a valid index. Every other case, including a missing playlist, ends in
            // the no-current-track toast.
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    AudioService service = audioService;
                    // isPlayingOurPlaylist checks the service for null, so service can be used
                    // here without another check.
                    if (isPlayingOurPlaylist() && service.hasTrack()
                            && service.getPlaylist().getCurrentIndex() != -1)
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
        if (!handled)
        {
            // theme menu, then the default menu
            handled = ThemeHelper.handleOptionsItem(this, item)
                    || super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private boolean isPlayingOurPlaylist()
    {
        // True only when a service is bound, the activity has a playlist, and that playlist is the
        // same as the service's. The receivers, buttons and now-playing display all rely on this.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Row position plus listOffset gives the playlist index. Rows outside the playlist get no
        // menu entries.
        int index = info.position + listOffset;

        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.getTitle());
                // Every entry uses the row position as its item id. onContextItemSelected adds
                // listOffset to it again.
                menu.add(MENU_GROUP_TRACK_INFO, info.position, 0,
                        R.string.audio_context_menu_track_info);
                // Cache entries only for tracks that can be downloaded.
                if (audioItem.isDownloadable() && !audioItem.getType().isLiveStream())
                {
                    menu.add(MENU_GROUP_CACHE, info.position, 0,
                            R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_GROUP_DOWNLOAD, info.position, 0,
                            R.string.audio_context_menu_download);
                    menu.add(MENU_GROUP_STOP_CACHE, info.position, 0,
                            R.string.audio_context_menu_cancel_download);
                    menu.add(MENU_GROUP_REMOVE_FROM_CACHE, info.position, 0,
                            R.string.audio_context_menu_reset_position);
                    menu.add(MENU_GROUP_DELETE_CACHE, info.position, 0,
                            R.string.audio_context_menu_delete_download);
                }
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, so it is hidden on devices that report no
            // phone type.
            if (ringtoneEnabled)
            {
                if (hasTelephony())
                {
                    menu.add(MENU_GROUP_RINGTONE, info.position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled)
            {
                menu.add(MENU_GROUP_NOTIFICATION, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(MENU_GROUP_ALARM, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // An item id of -1 goes straight to the framework. All other ids are row positions.
            case -1:
                handled = super.onContextItemSelected(item);
                break;
            default:
                int index = item.getItemId();
                index += listOffset;
                // Every group handled below ends at the shared handled = true. Unknown groups
                // return the framework's answer instead.
                switch (item.getGroupId())
                {
                    case MENU_GROUP_RINGTONE:
                        if (ringtoneEnabled)
                        {
                            setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                        }
                        break;
                    case MENU_GROUP_ALARM:
                        if (alarmEnabled)
                        {
                            setAsSound(index, RingtoneManager.TYPE_ALARM);
                        }
                        break;
                    case MENU_GROUP_NOTIFICATION:
                        if (notificationEnabled)
                        {
                            setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                        }
                        break;
                    case MENU_GROUP_SHARE:
                        if (shareEnabled)
                        {
                            // Shares a text/plain intent built from describeTrack. If that text is
                            // empty, the "listening to" string with the app name is used. A
                            // missing playlist or item shows an error toast and no intent is sent.
                            String selectedTrackText;
                            Intent shareIntent;
                            if (playlist != null)
                            {
                                AudioItem trackItem = playlist.getItem(index);
                                if (trackItem != null)
                                {
                                    selectedTrackText = describeTrack(trackItem);
                                    if (selectedTrackText.length() == 0)
                                    {
                                        selectedTrackText = getString(R.string.listening_to,
                                                ThemeHelper.getAppName(this, themeId));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, selectedTrackText);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                    shareIntent = null;
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                            if (shareIntent != null)
                            {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    // Only stores the item and shows the progress dialog. onPrepareDialog for that
                    // dialog starts the actual fetch.
                    case MENU_GROUP_TRACK_INFO:
                        if (playlist != null)
                        {
                            AudioItem trackInfoItem = playlist.getItem(index);
                            if (trackInfoItem != null)
                            {
                                trackInfoItem.getType().isLiveStream();
                                pendingTrackInfoItem = trackInfoItem;
                                showDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        }
                        break;
                    // Cancelling needs a bound cache service. Without one, nothing happens.
                    case MENU_GROUP_STOP_CACHE:
                        if (playlist != null && cacheService != null)
                        {
                            AudioItem audioItem1 = playlist.getItem(index);
                            if (audioItem1 != null)
                            {
                                cacheService.cancelDownload(audioItem1.getUri());
                            }
                        }
                        break;
                    // Deletion goes to the bound cache service when there is one. Otherwise a
                    // DELETE intent with the item's URI starts the service to do it.
                    case MENU_GROUP_DELETE_CACHE:
                        if (playlist != null)
                        {
                            AudioItem audioItem1 = playlist.getItem(index);
                            if (audioItem1 != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.delete(audioItem1.getUri());
                                }
                                else
                                {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev130378.app146691.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI",
                                            audioItem1.getUri());
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    case MENU_GROUP_REMOVE_FROM_CACHE:
                        if (audioService != null && playlist != null)
                        {
                            boolean updated;
                            // When the item is the service's current track of our playlist,
                            // playback is reset before setProgress is called. With no cache service
                            // bound, any other item is left as it is and the list is not redrawn.
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index))
                            {
                                audioService.updatePlaylist();
                                audioService.setAutoPlay(false);
                                audioService.reset();
                                if (cacheService != null)
                                {
                                    cacheService.setProgress(playlist.getUri(index), 0);
                                }
                                updated = true;
                            }
                            else if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                updated = true;
                            }
                            else
                            {
                                updated = false;
                            }

                            // The list is redrawn only when a position was actually reset, so that
                            // rows show the new state.
                            if (updated)
                            {
                                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Both groups start the chosen track through playTrackAt.
                    case MENU_GROUP_PLAY:
                        playTrackAt(index);
                        break;
                    case MENU_GROUP_REPLAY:
                        playTrackAt(index);
                        break;
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing. Any other row leaves playback alone.
                    case MENU_GROUP_PAUSE:
                        if (audioService != null)
                        {
                            if (playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index))
                            {
                                audioService.updatePlaylist();
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass()));
                            }
                        }
                        break;
                    case MENU_GROUP_STOP:
                        if (audioService != null)
                        {
                            if (playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index))
                            {
                                audioService.updatePlaylist();
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass()));
                            }
                        }
                        break;
                    // Download-and-play and plain download differ only in the last argument, true
                    // here and false below. The intent used without a bound service sets AUTOPLAY
                    // to match. Live streams and items that can't be downloaded are ignored.
                    case MENU_GROUP_CACHE:
                        if (playlist != null)
                        {
                            AudioItem audioItem1 = playlist.getItem(index);
                            if (audioItem1 != null && audioItem1.isDownloadable()
                                    && !audioItem1.getType().isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem1.getUri(), false, true);
                                }
                                else
                                {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI",
                                            audioItem1.getUri());
                                    intent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    case MENU_GROUP_DOWNLOAD:
                        if (playlist != null)
                        {
                            AudioItem audioItem1 = playlist.getItem(index);
                            if (audioItem1 != null && audioItem1.isDownloadable()
                                    && !audioItem1.getType().isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem1.getUri(), false, false);
                                }
                                else
                                {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI",
                                            audioItem1.getUri());
                                    intent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        // Unknown groups return at once, so the framework's result is used and
                        // handled is not forced true.
                        return super.onContextItemSelected(item);
                }
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Shows stream info for a live item. The task and pending item are cleared at once. Everything
     * else is posted to the handler: the progress dialog is removed, the fields are filled from
     * info, and the info dialog is shown. A null info, or the ShoutcastInfo.empty() object, gives
     * the bare title and no stream section.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // stop the progress dialog if it is running
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String newLine = System.getProperty("line.separator");

                    // summarize the shoutcast info options
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        // The comparison with ShoutcastInfo.empty() above is by reference, so only
                        // that exact object counts as having no info.
                        String genre = info.getSongTitle();
                        // With separator "\n", title "T" and song title "G" give "T\n\nG". An empty
                        // song title leaves the title alone.
                        if (genre.length() > 0)
                            trackInfoTitle = item.getTitle() + newLine + newLine
                                    + info.getSongTitle();
                        else
                            trackInfoTitle = item.getTitle();
                        StringBuilder sb = new StringBuilder();
                        // A non-zero status reads as online, and zero as offline. The listener
                        // counts and bitrate follow on separate lines, which onPrepareDialog shows
                        // as the stream section.
                        sb.append(info.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                .append(newLine)
                                .append(getString(R.string.metadata_current_listeners, info.getCurrentListeners(),
                                        info.getUniqueListeners()))
                                .append(newLine)
                                .append(getString(R.string.metadata_peak_listeners,
                                        info.getPeakListeners())).append(newLine)
                                .append(getString(R.string.metadata_max_listeners,
                                        info.getMaxListeners())).append(newLine)
                                .append(getString(R.string.metadata_bitrate, info.getBitrate()));
                        trackInfoShoutcast = sb.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.getTitle();
                        trackInfoShoutcast = "";
                    }
                    // Live items have no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.getDescription();
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewErrorUrl(item.getUri());
                }
            });
        }
    }

    private boolean isNewErrorUrl(String url)
    {
        // False for a null URL. Otherwise true unless it equals the last failed URL. Example: if
        // "u" failed before, "u" gives false and "v" gives true.
        boolean isNew = url != null && !url.equals(lastErrorUrl);
        return isNew;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_ABOUT:
                // Built by DialogFactory.
                dialog = DialogFactory.create(this);
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Both OK and cancel clear the flag, so a later recreation
                                        // does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and removes the dialog so it is rebuilt fresh
                // next time. With no task, the flow is left as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // The framework calls this each time a managed dialog is shown, including after
        // recreation, so the views are filled from the saved fields instead of a new fetch.
        if (id == DIALOG_TRACK_INFO)
        {
            // refresh the track info so a rotation doesn't lose it
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A null or empty title shows the no-title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // set artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a rule line and a text. All three are shown together
                // when the value is non-empty, and all three are set GONE otherwise. Album, year,
                // stream and description follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                // set album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                // Same show-or-hide rule for the album.
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                // set year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                // Same show-or-hide rule for the year.
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // set shoutcast status
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream section is non-empty only for live items whose metadata arrived.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                // set description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // Same rule for the description. It also restores the scroll offset.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the scroller position when we rotate
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after layout. Scrolling before the text is
                            // measured would have no effect.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS)
        {
            // start fetching the info of the pending item
            final AudioItem item = pendingTrackInfoItem;
            // Live items query the stream server, asset items read their own file, and other items
            // use a remote info task. A null pending item just removes the dialog and shows a
            // toast.
            if (item != null)
            {
                if (item.getType().isLiveStream())
                {
                    // ask the stream server for its metadata
                    if (isNewErrorUrl(item.getUri()))
                    {
                        // If the URL failed before, no request is made and the info is shown
                        // without stream data.
                        pendingTrackInfoItem = item;
                        ShoutcastTask.MetadataCallback callback = new ShoutcastTask.MetadataCallback()
                        {
                            @Override
                            public final void onMetadata(ShoutcastInfo info)
                            {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String url, int errorCode)
                            {
                                // Only error codes -1 and -3 record the URL, so only those
                                // failures make isNewErrorUrl skip that stream next time.
                                switch (errorCode)
                                {
                                    case -3:
                                    case -1:
                                        lastErrorUrl = url;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        ShoutcastTask task = new ShoutcastTask(callback);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                    else
                    {
                        // This is the path taken for a URL that failed before.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // The callback removes the progress dialog, fills the fields, using empty
                    // strings when trackInfo is null, and shows the info dialog.
                    pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback()
                    {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo)
                        {
                            // hide the progress window
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                            // save the track info
                            pendingTrackInfoItem = null;
                            trackInfoTitle = item.getTitle();
                            if (trackInfo != null)
                            {
                                trackInfoArtist = trackInfo.getArtist();
                                trackInfoAlbum = trackInfo.getAlbum();
                                trackInfoYear = trackInfo.getYear();
                            }
                            else
                            {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.getDescription();
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;

                            // show the track info dialog
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Asset items are opened from the app's assets and their descriptor is read by
                    // AssetInfoTask. Other items go to RemoteInfoTask by URL.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            String path = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // Asset paths are relative to the playlist folder: folder "f" and URL
                            // "a.mp3" open "f/a.mp3". A null or empty folder uses the URL alone.
                            // Without a playlist no folder is added.
                            if (folder != null && !"".equals(folder))
                            {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException when the asset can't be opened, which
                            // leads to the fallback below.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                            task.execute(assetFileDescriptor);
                        }
                        catch (IOException e)
                        {
                            // On failure, the task and the pending item are cleared. The info
                            // dialog is still shown, through the handler, with only the title and
                            // description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        // hide the progress window
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                                        // save the track info
                                        pendingTrackInfoItem = null;
                                        trackInfoTask = null;
                                        trackInfoTitle = item.getTitle();
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.getDescription();
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        // show the track info dialog
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            }
            else
            {
                // Without a pending item, for example after a restore that had none, the progress
                // dialog is removed and a toast is shown.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            // hide the progress window
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                            Toast.makeText(Radio19132.this, R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as having telephony. Phone type 0 is
        // TelephonyManager.PHONE_TYPE_NONE, which counts as none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Sets the selected audio item as a ringtone, notification or alarm sound.
     * The audio item is selected using its index in the audio list.
     * 
     * @param index - the audio list index for the audio item
     * @param ringtoneType - the type of sound, either TYPE_ALARM,
     *            TYPE_NOTIFICATION, or TYPE_RINGTONE.
     */
    private void setAsSound(final int index, int ringtoneType)
    {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and telephony when the type is ringtone. Each failed check shows a toast. When all pass,
        // SetRingtoneService gets the item, the playlist folder and the type. Its result comes
        // back to SetRingtoneReceiver.
        String state = android.os.Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (item.getType().isLiveStream())
                    {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        final boolean hasTelephony = hasTelephony();
                        if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);

                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType)
    {
        String typeName;
        // Only the three RingtoneManager types have names. Any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        switch (soundType)
        {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);

        }
        return typeName;
    }

    // builds the text/plain share intent for the playing or current track
    private Intent createShareIntent()
    {
        // Prefers what the service is playing. Example: now-playing text "Song" with URL "u" gives
        // the listening_to text for "Song" followed by " u". A now-playing text equal to the
        // no-track string is left out. Without a service track, the playlist's current item is
        // described instead. An empty result falls back to the app name.
        String text = "";
        if (audioService != null && audioService.hasTrack())
        {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0
                    && !trackTitle.equals(getString(R.string.no_track)))
            {
                text = getString(R.string.listening_to, trackTitle);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasUrl())
            {
                if (text.length() > 0)
                {
                    text = text + " ";
                }
                text = text + item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            text = describeTrack(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
                ? getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId))
                : text;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    // "listening to" text with the title, details and optionally the url
    private String describeTrack(AudioItem item)
    {
        // Details go in brackets after the title, separated by commas: title T, artist A, year Y
        // and no album give "T (A, Y)". A track without a title falls back to its URL whether or
        // not hasUrl is set, or to an empty string. The result, URL included, is always
        // passed through listening_to.
        String text;
        if (item != null)
        {
            text = item.getTitle();
            if (text != null && text.length() > 0)
            {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = text + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // The URL is added only on the titled path. Example: "T (A, Y)" with URL u becomes
                // "T (A, Y) u".
                if (item.hasUrl())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + item.getUri();
                }
            }
            else
            {
                String url = item.getUri();
                if (url != null && url.length() > 0)
                {
                    text = item.getUri();
                }
                else
                {
                    text = "";
                }
            }
        }
        else
        {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    // true if the cached copy of the url exists on disk
    private boolean isCachedFileOnDisk(String url)
    {
        // False with no bound cache service or an empty URL. getPath is only called when both
        // are present.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        Radio19132 radio;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Radio19132 activity = radio;
        }
    }

    /**
     * Handles the broadcasts of the playlist manager about loading,
     * expanding and saving the playlist of this activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The saved playlist was loaded. It replaces the activity's playlist, keeping the
            // shuffle order but setting repeat to OFF. The service is pointed at it, the list is
            // refreshed, the playlist is saved again, and the display is updated, with blinking
            // resumed if the service is paused on it. A null playlist from the manager changes
            // nothing.
            if ("com.mivorio.dev130378.app146691.Radio19132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // the service takes the new playlist if it has none or ours
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // preserve the settings we may have changed
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read from the old playlist before it is replaced, so the user's shuffle choice
                // survives.
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                // isPlaying must be worked out above, before playlist is replaced. Afterwards
                // isSamePlaylist would compare the service's list with the new playlist, not the
                // old one.
                Playlist newPlaylist = Radio19132_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);

                    syncServicePlaylist(playlist);

                    updateListAdapter(getListView());

                    // Writes the loaded playlist back through the manager, which also makes it the
                    // manager's current playlist.
                    savePlaylist();

                    // When the service had no playlist or this one, it is given the new object and
                    // told to update.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }

                    // state changed
                    updateNowPlaying();
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app146691.Radio19132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved playlist, it is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app146691.Radio19132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // the service takes the new playlist if it has none or ours
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // preserve the settings we may have changed
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, as in the loaded case.
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist newPlaylist = Radio19132_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);

                    syncServicePlaylist(playlist);

                    updateListAdapter(getListView());

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev130378.app146691.Radio19132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app146691.Radio19132.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent
                        .getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;

                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaylistStatus. Only ERROR_EXPANDING hides the spinner; other statuses change
                // nothing.
                if (statusName != null)
                {
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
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
     * Receives the broadcasts of the AudioService about state, position,
     * now playing text and errors while it plays our playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays the activity's playlist, so
            // another list's playback never touches these controls.
            if (isPlayingOurPlaylist())
            {
                if ("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent
                            .getStringExtra("com.mivorio.dev130378.app146691.extra.STATE");
                    int playerType = intent
                            .getIntExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws NullPointerException when the extra is missing, and
                    // IllegalArgumentException for an unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state)
                    {
                        // Stopped: the seek bar is looked up if needed and reset, the time shows
                        // "0:00", play is shown, and blinking stops with the time left visible.
                        // The title is cleared unless it already reads no-track.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        // Paused: play is shown and the time starts blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                            break;
                        // Playing: the title, time and progress chain are refreshed, pause is
                        // shown, and the time is made steady.
                        case Playing:
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Preparing: the title is taken from the service, pause is shown, and the
                        // progress is reset to zero.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change, so the marks on the current row
                    // follow the service.
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null)
                    {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The seek bar moves only when it has been found, but the time text is always
                    // updated.
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra(
                                "com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        int seekPosition = intent.getIntExtra(
                                "com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // A null or empty text shows the no-track string. While the service is
                    // stopped, a real title clears the status unless it already reads no-track.
                    String trackTitle = intent
                            .getStringExtra("com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT");
                    if (trackTitle == null || trackTitle.length() == 0)
                    {
                        trackTitle = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track)))
                            {
                                trackTitle = "";
                            }
                        }
                    }
                    setTrackTitle(trackTitle);
                }
                else if ("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev130378.app146691.broadcast.ERROR".equals(action))
                {
                    // A missing message leaves the title as it is.
                    String errorMessage = intent
                            .getStringExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play hands the activity's playlist to the service and starts the playlist's current
            // index, or 0 without a playlist. The player type extra is 3, as in the bind intent.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays our playlist, it moves to the previous track. Otherwise
                // only the activity's playlist index moves and the rows are redrawn, so the next
                // play starts there.
                if (isPlayingOurPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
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
            }
            else if (id == R.id.next)
            {
                // Same for next, using the MANUAL advance mode when the service is not playing our
                // playlist.
                if (isPlayingOurPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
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
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // Toggles between SEQUENTIAL and SHUFFLE, and toasts the new state.
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                if (playbackOrder == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box)
            {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting each.
                // Without a playlist, the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode()
                        : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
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
     * Background pass over every playlist item that brings the cache service's entries in line
     * with the disk and with playback. Completed entries whose file is not kept are unmarked.
     * Queued entries are downloaded when auto download is on. Playing or streaming marks that
     * don't belong to the service's current track of this playlist are stopped. The current track
     * gets the service's state. It returns whether anything changed, so onPostExecute redraws the
     * list only when needed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio19132 radio;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean resync = false;

            if (radio.playlist != null && radio.cacheService != null)
            {
                // When caching is disabled, noKeep is true, so every completed entry counts as
                // having no file and is unmarked.
                boolean noKeep = !CachePrefs.isCacheEnabled();
                boolean downloadAll = CachePrefs.isAutoDownloadEnabled();

                if (radio.audioService != null)
                {
                    boolean isPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service plays another playlist, isPlaying is false, so the
                    // current-track branch below never runs and any playing or streaming mark is
                    // stopped.
                    AudioItem currentItem = isPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, n = radio.playlist.size(); i < n; i++)
                    {
                        // Cancellation is checked before each item, so onStop ends the loop at the
                        // next item.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.getUri();
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);

                            if (radio.cacheService.contains(url))
                            {
                                CacheItem cacheItem = radio.cacheService.getItem(url);

                                // drop completed entries whose files are not kept on disk
                                if (cacheItem.isCached())
                                {
                                    // A completed entry stays marked only when caching is on and
                                    // its file exists, as isCachedFileOnDisk checks.
                                    boolean hasFile = !noKeep && radio.isCachedFileOnDisk(url);
                                    if (!hasFile)
                                    {
                                        radio.cacheService.setCached(url, false);
                                        resync = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.getState();

                                // Example: with auto download on, a QUEUED entry that is
                                // downloadable and not live goes to download(url, false, false). A
                                // PLAYING entry for a track the service is not on becomes STOPPED.
                                if (downloadAll && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.getType().isLiveStream())
                                    {
                                        radio.cacheService.download(audioItem.getUri(), false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isCurrentTrack))
                                {
                                    radio.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    resync = true;
                                }
                            }

                            // mark the current track with the service state
                            if (isPlaying && isCurrentTrack)
                            {
                                // For the current track: playing while streaming sets STREAMING,
                                // playing otherwise sets PLAYING, and paused sets PAUSED. A
                                // stopped service leaves the entry unchanged.
                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                    {
                                        radio.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        resync = true;
                                    }
                                    else
                                    {
                                        radio.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        resync = true;
                                    }
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    resync = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service, only the disk check runs. No playback states
                    // are touched.
                    for (int i = 0, n = radio.playlist.size(); i < n; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.getUri();
                            // Unmarks an entry that is present and marked cached but not kept on
                            // disk. This is the same rule as the first check above.
                            if (radio.cacheService.contains(url)
                                    && radio.cacheService.getItem(url).isCached()
                                    && !(!noKeep && radio.isCachedFileOnDisk(url)))
                            {
                                radio.cacheService.setCached(url, false);
                                resync = true;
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
            return new Boolean(resync);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean update = ((Boolean) result).booleanValue();

            // Skipped when cancelled, so a task cancelled in onStop does not touch the adapter.
            if (!isCancelled() && update)
            {
                BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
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

    private void showRefreshProgress()
    {
        // With the refresh item present, the spinner replaces it at once. Otherwise the request is
        // remembered, and onCreateOptionsMenu starts it.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPendingWhenReady = false;
        }
        else
        {
            progressPendingWhenReady = true;
        }
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        // The pending flag is cleared even without a menu item, so a deferred spinner is dropped
        // too.
        progressPendingWhenReady = false;
    }

    private void updateNowPlaying()
    {
        // Does nothing unless the service plays our playlist. Otherwise it writes the title only
        // when the title view is not cached, shows the position as "0:00" for -1, starts the
        // progress chain while playing, and sets the buttons.
        if (audioService != null && isPlayingOurPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();

                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }
                // update the progress meter if we are playing media
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // Removing first keeps a second call from running two progress chains side by
                    // side.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // ask the playlist manager to load the saved playlist
        Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio19132.PlaylistManager.action.LOAD", null, this,
                Radio19132_PlaylistManager.class);
        // Asks the manager to load the saved playlist file. maxAgeMillis is passed to the manager.
        // The answer arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
        intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME",
                "Radio19132_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        // ask the playlist manager to save the current playlist
        Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio19132.PlaylistManager.action.SAVE", null, this,
                Radio19132_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME",
                "Radio19132_playlist.json");
        // The playlist reaches the manager through this static setter, not through the intent, so
        // it must be set before the service starts.
        Radio19132_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // update the buttons
        playing = playing && isPlayingOurPlaylist();
        // Pause shows only while the service is playing our playlist, with play hidden then;
        // otherwise play shows and pause is hidden. The buttons are looked up again if they were
        // not found earlier.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(final String message)
    {
        if (message != null && message.length() > 0)
        {
            // One toast is reused, so rapid changes replace its text instead of queueing new
            // toasts. Null or empty messages are ignored.
            if (statusToast == null)
            {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null)
            {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void setTimeText(String text)
    {
        // The time view is looked up on first use and cached. If it is missing, nothing is shown.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(String title)
    {
        // statusText is stored before the view is touched, so onSaveInstanceState keeps the title
        // even when no title view exists.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }
}
