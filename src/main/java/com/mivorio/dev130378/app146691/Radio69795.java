/*
 * Shows one radio playlist in a list screen and drives playback through a bound AudioService,
 * while a bound AudioCacheService keeps download and play state for each row. The playlist is
 * either built at once from resource arrays or, when it can be expanded, loaded and expanded by
 * Radio69795_PlaylistManager, which hands the result back through a static current playlist and a
 * broadcast. onStart binds both services and registers three broadcast receivers, and onStop
 * saves, unbinds and unregisters them, so the receivers only run between those two calls. The
 * playlist field is shared with the player: on connect and after each reload the activity either
 * hands its list to the service or adopts the service's own instance. Track details come from
 * async tasks started in onPrepareDialog and are shown in a dialog whose text survives recreation
 * through the saved-state bundle.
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

/**
 * List screen whose rows come from a PlaylistAdapter; it is also the click listener for the
 * transport controls, and onClick tells the buttons apart by view id.
 */
@SuppressWarnings("unused")
public class Radio69795 extends SherlockListActivity implements View.OnClickListener {
    /**
     * File name sent to the playlist manager with every load, save and expand request, so all
     * three work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio69795_playlist.json";
    /**
     * Cache record name handed to AudioCacheService.setItem as soon as the cache service connects,
     * before the CacheUpdateTask starts.
     */
    private static final String CACHE_FILENAME = "Radio69795_cache.dat";

    /**
     * Dialog ids for showDialog; id 0 is also handled in onCreateDialog through DialogFactory.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT = 3;

    /**
     * One styler shared by every instance; onCreate asks it for the "list" style when it sets up
     * the action bar.
     */
    private static ThemeHelper.ActionBarStyler styler = new ThemeHelper.ActionBarStyler();

    private static boolean sharedFlag = true;
    /**
     * Content view of the track-info dialog, inflated once in onCreateDialog and looked up again
     * by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's ScrollView; saved while the dialog shows, reset to 0 for
     * each new track, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track-info texts filled by the info callbacks and read by onPrepareDialog; an empty or null
     * value hides that section of the dialog. All six are saved in the bundle so a recreated
     * dialog shows the same text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose details are being fetched; set before DIALOG_WAIT is shown, cleared when a result
     * arrives or the wait is cancelled, and kept in the bundle under "GettingTrackInfo".
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; kept so the wait dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Last stream URL whose metadata query failed with code -1 or -3; it is written inside a
     * ShoutcastTask callback, and isNewErrorUrl skips new queries for that URL.
     */
    volatile String lastErrorUrl;
    /**
     * Whether the track arrays describe a playlist that must go through the playlist manager;
     * decides loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the service connection starts track 0 and then clears it; onCreate
     * resets it to false.
     */
    private boolean pendingListRefresh;
    private boolean inBackground;
    /**
     * Background pass started when the cache service connects; onStop cancels it because it reads
     * this activity's fields.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * List scroll state taken from onSaveInstanceState or onRestoreInstanceState and applied once
     * in onResume.
     */
    private Parcelable listState;
    /**
     * Refresh menu item, or null when the menu was built without it; showRefreshProgress falls
     * back to refreshProgressPending while this is null.
     */
    private MenuItem refreshItem;
    /**
     * Set when refresh progress was asked for before the menu item existed; onCreateOptionsMenu
     * shows the progress once the item is there.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the refresh item stays in the options menu; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True while the track-info dialog is meant to be on screen; the dialog's OK and cancel
     * handlers clear it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * -1 means the theme id has not been looked up yet; onCreate resolves it once.
     */
    int actionBarTheme = -1;

    /**
     * Added to adapter positions to turn them into playlist indices in list clicks and context
     * menus.
     */
    private int playlistOffset;
    /**
     * Playlist shown in the list; it can be replaced by the manager's reloaded list or by the
     * service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    private Playlist.PlaylistLoader cacheService;
    /**
     * Cached views found lazily by id; onStop clears titleView and seekBar so they are looked up
     * again after the next start.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageView artView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Text last written to the title view through setTrackTitle; saved in the bundle and compared
     * with the "no track" string when playback stops.
     */
    private String statusText;
    /**
     * Bound playback service; set on connect and cleared only in onDestroy, so it can outlive an
     * unbind between onStop and the next onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Play mode read from PodcastPreferences on each start.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Single reused toast so repeated messages replace each other instead of queueing.
     */
    private Toast toast = null;
    /**
     * serviceBound is true between connect and disconnect or unbind; bindPending marks a bind
     * request that has not connected yet, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Switches for the optional context-menu entries; each is checked both when the menu is built
     * and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = false;
    /**
     * Toggled by blinkHelper on each tick; decides whether the next tick shows or hides the time
     * view.
     */
    private boolean blinkOn = false;
    /**
     * Blinks the elapsed-time view while the player is paused on this playlist; started on pause
     * and stopped on prepare, play, stop and destroy.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override public void run() {
            if (timeView != null) {
                // Each tick applies the current flag and then flips it, so the view alternates
                // between visible and invisible.
                if (blinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn ? true : false;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the main thread and may touch dialogs and views.
     */
    final private Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Builds the screen, restores dialog and title state from the bundle, and then either asks the
     * playlist manager for the playlist or builds it directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The stub is replaced by the radio control layout; NO_ID keeps the inflated root's own
        // id, so findViewById for the controls below still works.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                // The title color is set in code; an IllegalArgumentException from the parser
                // leaves the layout's own color.
                TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Do nothing
                    }
                }
            }
        }

        // Buttons are looked up only when not already set; setPlayButtonsVisible uses the same
        // lazy lookup.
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

        // Resolved only once; the field keeps its value across later calls in this instance.
        if (actionBarTheme == -1) {
            actionBarTheme = ThemeHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setupActionBar(actionBar, false, styler.getStyle(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, actionBarTheme);
        }

        // Long-pressing a row opens the menu built in onCreateContextMenu.
        ListView listView = getListView();
        registerForContextMenu(listView);

        View frosting = findViewById(R.id.background_frosting);
        if (frosting!= null) {
            // Translucent background color behind the list.
            int frostingColor = 0x7F333333;
            frosting.setBackgroundColor(frostingColor);
        }

        // True when a track-info fetch was pending or its dialog was showing; it forces a fresh
        // playlist load below.
        boolean playlistReady = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key name must match the one written in onSaveInstanceState; getString returns
            // null when it is absent.
            lastErrorUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            playlistReady = pendingItem != null || showingTrackInfo;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is written back at once so the control bar shows the same text
            // before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These flags come back only from the bundle; on a first start they keep their field
            // defaults until set below.
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A fresh activity never inherits a pending autoplay request.
        pendingListRefresh = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. Expandability is recomputed only on a first start, since
        // otherwise the bundle already supplied it.
        if (Radio69795_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio69795_track_types,
                        R.array.Radio69795_track_files);
                needRefreshAction = playlistExpandable;
            }
            //decide whether to show progress
            if (Radio69795_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Manager idle: an expandable list is requested from the manager, and any other list
            // is built right here.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio69795_track_types,
                    R.array.Radio69795_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                //load playlist (will get filled in later)
                long maxAge = 24 * 60 * 60 * 1000; //1 day
                // When a track-info dialog was open or being filled, 0 is passed as the maximum
                // age instead of one day.
                if (showingTrackInfo || playlistReady) {
                    //set maxAge to 0 if the track info dialog was active.
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Synchronous path: the list is built from the four resource arrays with automatic
                // advance, repeat off and the current shuffle mode, and the adapter is set up
                // right away.
                playlist = new Playlist.PlaylistExpander(this)
                        .setPath("Radio69795/radio_playlist_146691_130378_69795")
                        .addTracks(
                                this,
                                R.array.Radio69795_track_files,
                                R.array.Radio69795_track_titles,
                                R.array.Radio69795_track_descriptions,
                                R.array.Radio69795_track_types)
                        .setAdvanceMode(AdvanceMode.AUTOMATIC)
                        .setShuffleMode(getShuffleMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                refreshList(listView);
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        WindowHelper.setup(this);

        // The rotation is stored once; a null display leaves the field at -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Each start reads the play mode, binds the playback and cache services, registers the three
     * receivers and refreshes the control bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityHelper.onStart(this);
        ThemeHelper.applyActionBarTheme(getSupportActionBar(), actionBarTheme);
        streamType = PodcastPreferences.getPlayMode(this);

        // Binding happens only when neither bound nor already pending; onStop clears both flags so
        // the next start binds again.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev130378.app146691.audio.action.START", null, this, AudioService.class);
            // The bind intent carries player type 3, the same value onClick sends with a play
            // request.
            intent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service binds once per start; its connection callback starts the cache update
        // pass.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so a start/stop pair registers and unregisters exactly once.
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

        if (ringtoneReceiver == null) {
            // Ringtone results from SetRingtoneService arrive here after setAsRingtone starts it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Replies from the playlist manager for load, save and expand requests, plus its error
        // broadcast.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.Radio69795.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio69795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio69795.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio69795.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio69795.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start audioService is still null and nothing happens; the connection callback
        // calls this again once the service is bound.
        updateNowPlayingUi();
    }

    /**
     * Before onStart, an expandable list is resynced with the manager: an expanded status triggers
     * another expand, a saved status a one-day load, and any other status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ActivityHelper.onRestart();
            PlaylistStatus status = Radio69795_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000; //1 day
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Scroll state saved before a recreation is applied once, then dropped so later resumes keep
     * the user's position.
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

    @Override
    public void onBackPressed() {
        ActivityHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * List position and player state are written to preferences each time the screen leaves the
     * foreground, so refreshList can restore the position later.
     */
    @Override
    protected void onPause() {
        ActivityHelper.onPause(this);

        super.onPause();

        savePlaybackState();
        inBackground = false;
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }

    /**
     * Saves an expandable list, stops the background cache pass, unbinds both services and
     * unregisters every receiver.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // When the manager is already saving or expanding, it will store the list itself, so a
        // second save request is not sent.
        if (playlistExpandable) {
            if (Radio69795_PlaylistManager.isSavingOrExpanding(this)) {
                //service will save it
            } else {
                savePlaylist();
            }
        }
        // Cancelled here because the task reads this activity's playlist and services, which
        // change while stopped.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // bindPending is reset together with serviceBound so onStart can bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With titleView null, the next updateNowPlayingUi rewrites the title, since it only sets
        // the title when this view is unset.
        titleView = null;
        seekBar = null;

        // Any refresh spinner is removed and the pending flag cleared; a running expand will not
        // show progress again unless asked.
        hideRefreshProgress();
        ActivityHelper.onStop(this);
    }

    /**
     * Stops the blink timer, cancels any info fetch and drops the service and artwork references.
     */
    @Override
    protected void onDestroy() {
        ActivityHelper.onDestroy(this);

        super.onDestroy();
        if (blinkHelper != null) {
            blinkHelper.stop();
        }

        AudioService audioService = this.audioService;

        // An info task still running would otherwise call back into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        this.audioService = null;

        // Both drawables are cleared before the view reference is dropped.
        if (artView != null) {
            artView.setImageDrawable(null);
            artView.setBackgroundDrawable(null);
            artView = null;
        }
    }

    /**
     * Marks the activity as going through a configuration change before returning the superclass's
     * retained object.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        inBackground = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Stores the list position, any pending info fetch, the failed-URL marker, dialog text and
     * scroll, refresh flags and the title text, which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The state is kept in the field as well, for onResume of this same instance.
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        // Written only when a fetch is pending; on restore getParcelable then returns null.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastErrorUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is captured only while it is showing; otherwise the
        // previous value of trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Runs before onResume, which applies the list state fetched here.
     */
    @Override
    protected  void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

	/**
	 * Builds an empty playlist shell carrying path and modes, publishes it as the manager's
	 * current playlist, and starts an EXPAND request that passes the four resource array ids and
	 * asks the manager to save afterwards.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
                "com.mivorio.dev130378.app146691.Radio69795.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Radio69795_PlaylistManager.class);
		Playlist playlist = new Playlist.PlaylistExpander(this)
                .setPath("Radio69795/radio_playlist_146691_130378_69795")
                .setAdvanceMode(AdvanceMode.AUTOMATIC)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
		// A null build shows an error and redraws the list with the playlist already held.
		if (playlist != null) {
			Radio69795_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", R.array.Radio69795_track_files);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio69795_track_titles);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio69795_track_descriptions);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio69795_track_types);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
			showRefreshProgress();
		} else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
	}

    /**
     * Points the adapter at the current playlist, restores the saved scroll position and, when a
     * pending refresh is set, may start the first track.
     */
    private void refreshList(ListView listView) {
        if (listView != null) {
            // The adapter is created on the first call and only rebound to the new playlist
            // afterwards, so the ListView keeps the same adapter object.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio69795));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            //restore/align list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // The position comes from savePlaybackState; with nothing saved it defaults to the
            // first row at offset 0.
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // A pending refresh starts track 0 if the player is stopped, or paused on a different
            // list. The flag is cleared either way.
            if (pendingListRefresh && playlist != null && audioService != null) {
                // Computed before the check so the paused case can compare against the player's
                // list.
                boolean sameAsPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlayer)) {
                    playTrackAt(0);
                }
                pendingListRefresh = false;
            }
        }
    }

    /**
     * position is used both as the playlist index and as the adapter position. The service takes
     * over this list with autoplay off before the start request carries the index.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is read from the adapter, but the playlist's index was already moved above even
        // when the item or service is null.
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist); //updates the player list/queue
            audioService.updatePlaylist();
            audioService.setAutoPlay(false);

            // The intent targets the bound service's own class with its play action, so the
            // service starts playing the index given here.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing the cached title view makes the next updateNowPlayingUi rewrite the title.
            titleView = null;
            // Without a binding yet, the same intent is used to bind and the UI refresh waits for
            // the connection callback.
            if (!serviceBound) {
                bindPending = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Tapping a row plays the matching playlist index, the adapter position plus playlistOffset; a
     * negative result is ignored.
     */
    @Override
    protected void onListItemClick(ListView listView, View clickedView, int position, long id) {
        int index = position + playlistOffset;
        if (index >= 0) {
            playTrackAt(index);
        }
        super.onListItemClick(listView, clickedView, position, id);
    }

    /**
     * Applies the repeat mode to the player and to the shown playlist, stores it under REPEAT_MODE
     * in the shared AudioActivity preferences, and shows the toast text when it is non-empty.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shuffle is set on both the shown list and the player's list, which may be separate objects,
     * then stored under PLAYLIST_MODE; the player's list is set only when the service is bound.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.setShuffleMode(shuffleMode);
        }
        Playlist playerList = null;
        if (audioService != null) {
            playerList = audioService.getPlaylist();
        }
        if (playerList != null) {
            playerList.setShuffleMode(shuffleMode);
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

	/**
	 * Resolves the shuffle mode from the shown playlist first, then from the player, and falls
	 * back to SEQUENTIAL when neither exists.
	 */
	private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getShuffleMode();
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first visible row and its pixel offset. For example, with row 7 at the top and 12
     * px of it scrolled off, listIndex is 7 and listTop is -12, and refreshList later calls
     * setSelectionFromTop(7, -12) to return there.
     */
    private void savePlaybackState() {
        int listIndex = getListView().getFirstVisiblePosition();
        View listView = getListView().getChildAt(0);
        // An empty list has no child row, so the offset falls back to 0.
        int listTop = listView == null ? 0 : listView.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);

                // Player state and current index are stored only when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Builds the radio menu, wires or removes the share item, appends the default menu, and keeps
     * the refresh item only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With the share action enabled, the action provider holds the share intent and keeps its
        // own history file; otherwise the share item is removed.
        if (shareActionEnabled) {
	        MenuItem item = menu.findItem(R.id.share);
	        // Set file with share history to the provider and set the share intent.
	        if (item != null) {
		        ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();
		        if (actionProvider != null) {
		            actionProvider.setShareHistoryFileName("share_history.xml");
		            actionProvider.setShareIntent(buildShareIntent());
		        }
	        }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // A spinner requested before this item existed is shown now, so a refresh started during
        // creation still gets its progress indicator.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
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
     * Menu ids handled here return true; anything else goes to ThemeHelper and then the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean updateStatus = false;
        switch (item.getItemId()) {
        case R.id.stop:
           if (audioService != null) {
              Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(serviceIntent);
           }
           updateStatus = true;
           break;
       case R.id.refresh:
           // The scroll position is saved before the expand, so refreshList can restore it when
           // the new list arrives.
           savePlaybackState();
           expandPlaylist();
           updateStatus = true;
           break;
       case R.id.share:
           startActivity(buildShareIntent());
           updateStatus = true;
      	   break;
       case R.id.shuffle_mode_on:
           setShuffleMode(ShuffleMode.SHUFFLE, null);
           break;

       case R.id.shuffle_mode_off:
           setShuffleMode(ShuffleMode.SEQUENTIAL, null);
           break;

       case R.id.repeat_mode_off:
           if (playlist != null) {
               setRepeatMode(RepeatMode.OFF, null);
               updateStatus = true;
           }
           break;

       case R.id.repeat_mode_single:
           if (playlist != null) {
               setRepeatMode(RepeatMode.ONE_TRACK, null);
               updateStatus = true;
           }
           break;

       case R.id.repeat_mode_all:
           if (playlist != null) {
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
               updateStatus = true;
           }
           break;
       // Jumps to the player's current row. The service is known to be non-null here, since
       // isPlayingFromPlaylist checked it first; when any condition fails, control reaches the "no
       // current track" toast below.
       case R.id.goto_current_track:
           if (playlist != null) {
               AudioService service = audioService;
               if (isPlayingFromPlaylist() && service.hasTrack() && service.getPlaylist().getCurrentIndex() != -1) {
                   getListView().setSelection(service.getPlaylist().getCurrentIndex());
                   updateStatus = true;
                   break;
               }
           }
           Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
           updateStatus = true;
           break;
       }
       return updateStatus ||
    		   ThemeHelper.handleOptionsItem(this, item) ||
    		   super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and the player's list is the same playlist as the one shown.
     */
    private boolean isPlayingFromPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The item id of each entry is the list position, not the playlist index;
     * onContextItemSelected adds the offset back. The group id picks the action: FIRST for
     * ringtone, +1 for notification, +2 for alarm, +3 for share, +5 for track info, +10 for download
     * and play, +11 for download, +12 for cancel, +17 for reset position and +18 for delete.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Menu entries are added only for a valid playlist index; each stores the list position as
        // its item id.
        int index = info.position + playlistOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(Menu.FIRST + 5, info.position, Menu.NONE, R.string.audio_context_menu_track_info);
                // Cache entries only for tracks that can be downloaded.
                if (item.isDownloadable() && !item.getType().isLiveStream()) {
                    menu.add(Menu.FIRST + 10, info.position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(Menu.FIRST + 11, info.position, Menu.NONE, R.string.audio_context_menu_download);
                    menu.add(Menu.FIRST + 12, info.position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    menu.add(Menu.FIRST + 17, info.position, Menu.NONE, R.string.audio_context_menu_reset_position);
                    menu.add(Menu.FIRST + 18, info.position, Menu.NONE, R.string.audio_context_menu_delete_download);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; notification, alarm and share entries
            // depend only on their flags.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(Menu.FIRST, info.position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(Menu.FIRST + 1, info.position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(Menu.FIRST + 2, info.position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(Menu.FIRST + 3, info.position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Maps the group id back to an action and adds playlistOffset to the item id to get the
     * playlist index; a handled entry returns true, and anything else goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean updated = false;
        int id = menuItem.getItemId();
        if (id != -1) {
            int index = id + playlistOffset;
            switch (menuItem.getGroupId()) {
            // Each ringtone-type entry rechecks its flag, so a disabled type does nothing even if
            // chosen.
            case Menu.FIRST:
                if (ringtoneMenuEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                updated = true;
                break;
            case Menu.FIRST + 1:
                if (notificationMenuEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                updated = true;
                break;
            case Menu.FIRST + 2:
                if (alarmMenuEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                updated = true;
                break;
            case Menu.FIRST + 3:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String text = describeItem(item);
                            // An empty description falls back to "listening to" with the app name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ThemeHelper.getAppName(this, actionBarTheme));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                    	startActivity(intent);
                    }
                }
                updated = true;
                break;
            // Only records the item and opens the wait dialog; onPrepareDialog starts the actual
            // fetch.
            case Menu.FIRST + 5:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        boolean stream = item.getType().isLiveStream();
                        pendingItem = item;
                        showDialog(DIALOG_WAIT);
                    }
                }
                updated = true;
                break;
            // Downloads and then plays; the bound cache service is called directly, and when it is
            // not bound a DOWNLOAD intent with AUTOPLAY true starts it instead.
            case Menu.FIRST + 10:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.getType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.getUri(), false, true);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", item.getUri());
                            intent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                updated = true;
                break;
            // Same as download-and-play but with autoplay off in both paths.
            case Menu.FIRST + 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.getType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.getUri(), false, false);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", item.getUri());
                            intent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                updated = true;
                break;
            // Cancelling works only through a bound cache service; without one this entry does
            // nothing.
            case Menu.FIRST + 12:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.getUri());
                    }
                }
                updated = true;
                break;
            // Both entries play the chosen row; index already includes the offset, as playTrackAt
            // expects a playlist index.
            case Menu.FIRST + 13:
                playTrackAt(index);
                updated = true;
                break;
            case Menu.FIRST + 14:
                playTrackAt(index);
                updated = true;
                break;
            // Pause and stop act only when the chosen row is the player's current track. Before
            // the intent is sent, the service takes over the list with autoplay off.
            case Menu.FIRST + 15:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.updatePlaylist();
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                updated = true;
                break;
            case Menu.FIRST + 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.updatePlaylist();
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                updated = true;
                break;
            // The row's saved position in the cache is set to 0. For the current track, the player
            // is reset first. The rows are redrawn only when something was reset.
            case Menu.FIRST + 17:
                if (audioService != null && playlist != null) {
                    boolean refreshUi = false;
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        //same track already playing
                        audioService.updatePlaylist();
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            String url = playlist.getUri(index);
                            audioCacheService.setProgress(url, 0);
                        }
                        refreshUi = true;
                    } else if (audioCacheService != null) {
                        String url = playlist.getUri(index);
                        audioCacheService.setProgress(url, 0);
                        refreshUi = true;
                    }
                    if (refreshUi) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                updated = true;
                break;
            // Deletion goes through the bound cache service, or a DELETE intent starts the service
            // when it is not bound.
            case Menu.FIRST + 18:
                updated = true;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(item.getUri());
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev130378.app146691.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", item.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
            }
        }
        return updated || super.onContextItemSelected(menuItem);
    }

    /**
     * Fills the dialog texts from stream metadata and shows the dialog; the work is posted to
     * handler, so it runs on the main thread whatever thread the callback used. Task and pending
     * item are cleared first.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT);
                    // With no metadata, or the shared empty instance, only the item's title is
                    // shown and the stream section is hidden.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackTitle = item.getTitle();
                        trackShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // A non-empty song title is added below the track title,
                            // separated by a blank line.
                            trackTitle = item.getTitle() + eol + eol + info.getSongTitle();
                        } else {
                            trackTitle = item.getTitle();
                        }
                        // Status 0 shows the offline string, any other status the online string;
                        // listener counts, peak, maximum and bitrate follow on separate lines.
                        trackShoutcast = "" + (info.getStatus() == 0 ?
                        		getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online)) + eol +
                            getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + eol +
                            getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + eol +
                            getString(R.string.metadata_max_listeners, info.getMaxListeners()) + eol +
                            getString(R.string.metadata_bitrate, info.getBitrate());
                    }
                    // Stream metadata has no artist, album or year, so those sections are hidden.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.getDescription();
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorUrl(item.getUri());
                }
            });
        }
    }

    /**
     * True for a non-null URL different from the last failed one. After onError with code -1 for
     * URL U, lastErrorUrl becomes U, so the next info request for U skips the query and shows
     * empty metadata.
     */
    private boolean isNewErrorUrl(String url) {
        return url != null && !url.equals(lastErrorUrl);
    }

    /**
     * showDialog creates each dialog once through this method and reuses it until removeDialog;
     * the wait dialog is always removed when done, so it is rebuilt each time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog theDialog = null;
        switch (id) {
        case 0:
            theDialog = DialogFactory.create(this);
            break;

        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it on every show.
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            theDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Both closing the dialog with OK and cancelling it clear the flag, so a
                    // recreation does not reopen it.
                    public void onClick(DialogInterface dialog, int whichButton) {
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

        case DIALOG_WAIT:
            ProgressDialog waitDialog = new ProgressDialog(this);
            waitDialog.setMessage(getString(R.string.getting_track_info));
            waitDialog.setIndeterminate(true);
            waitDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    // Cancelling the wait cancels the fetch, forgets the item and removes the
                    // dialog; when no task is set, nothing here runs.
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }
                }
            );
            theDialog = waitDialog;
            break;

        default:
            theDialog = super.onCreateDialog(id);
            break;
        }

        return theDialog;
    }

    /**
     * Runs before each show: the track-info dialog gets its texts, and the wait dialog starts the
     * fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                	TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title falls back to the "no title" string.
                        if (trackTitle != null && trackTitle.length() > 0) {
                            textView.setText(trackTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown only when its value is
                    // non-empty and hidden otherwise; album, year, stream and description follow
                    // the same pattern.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textField = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textField != null) {
                            textField.setText(trackShoutcast);
                            textField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textField != null) {
                            textField.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after layout, when the content height
                            // is known; the saved offset is applied only when a description is
                            // shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

        case DIALOG_WAIT:
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams query stream metadata; other items read tag info from an asset or a
                // remote URL.
                boolean stream = item.getType().isLiveStream();
                if (stream) {
                    // A URL that failed before is not queried again; it gets empty metadata
                    // straight away.
                    if (isNewErrorUrl(item.getUri())) {
                        pendingItem = item;
                        ShoutcastTask.MetadataCallback listener = new ShoutcastTask.MetadataCallback() {
                            @Override
                            public void onMetadata(ShoutcastInfo currentTrack) {
                                showTrackInfo(item, currentTrack);
                            }

                            @Override
                            public void onError(String url, int code) {
                                switch (code) {
                                // Only codes -3 and -1 record the URL as failed; other codes leave
                                // it open for another query.
                                case -3:
                                case -1:
                                    // remember the url so it is not queried again
                                    lastErrorUrl = url;
                                    break;
                                default:
                                    break;
                                }
                            }
                        };
                        ShoutcastTask task = new ShoutcastTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.getUri()});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Tag results, or a null result, fill the dialog: missing tags become empty
                    // strings so their sections are hidden.
                    pendingItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            removeDialog(DIALOG_WAIT);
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
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Asset paths are prefixed with the playlist folder when it is set; for
                    // example folder "music" and URI "a.mp3" open "music/a.mp3".
                    boolean asset = item.isAsset();
                    if (asset) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = item.getUri();
                            String path = playlist != null ? playlist.getFolder() : null;
                            if (path != null && !"".equals(path)) {
                                url = path + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_WAIT);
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
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.getUri()});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_WAIT);
                        Toast.makeText(Radio69795.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * A missing telephony manager counts as having telephony; otherwise any phone type except
	 * PHONE_TYPE_NONE does.
	 */
	private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid index, a non-stream item
     * and, for the ringtone type, telephony; only when all pass does SetRingtoneService get the
     * item, folder and type. Each failed check shows its own toast.
     */
    private void setAsRingtone(int selectedIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        	if (playlist != null) {
        		AudioItem item = null;
        		if (playlist.isValidIndex(selectedIndex)) {
        			item = playlist.getItem(selectedIndex);
        		}
        		if (item != null) {
        			if (item.getType().isLiveStream()) {
        				String typeName = ringtoneTypeName(ringtoneType);
        				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
        			} else {
        				boolean hasTelephony = hasTelephony();
        				boolean wrongConfig = !hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE;
        				if (wrongConfig) {
        					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        				} else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
        				}
        			}
        		} else {
        		    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        		}
        	} else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        } else {
            String typeName = ringtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings and throws for any other value; the
     * context-menu handlers pass only those three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String typeName = "";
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
     * Builds a plain-text share: with a current track in the player, "listening to" plus the
     * now-playing text followed by a space and the item's URI; otherwise a description of the
     * shown playlist's current item.
     */
    private Intent buildShareIntent() {
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            // The now-playing text is skipped when empty or equal to the "no track" string, so
            // only the URI may remain.
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasUrl()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.getUri();
            }
        } else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = describeItem(playlist.getCurrentItem());
            }
        }
        // If nothing produced text, the share falls back to the app name.
        if (text.length() == 0) {
            text = getString(R.string.listening_to, ThemeHelper.getAppName(this, actionBarTheme));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * Formats title, artist, album and year, then the URI, inside the "listening to" string. For
     * example title "T", artist "A", no album, year "Y" and a URL give "T (A, Y) " followed by the
     * URI; with no title only the URI, or an empty string, is used.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.getTitle();
            if (text != null && text.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }  else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.getUri();
                }
            } else {
                String url = item.getUri();
                if (url != null && url.length() > 0) {
                    text = item.getUri();
                } else {
                    text = "";
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Shows an indeterminate spinner on the refresh item; while the item does not exist yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            int actionLayout = R.layout.actionbar_indeterminate_progress;
            refreshItem.setActionView(actionLayout);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu build shows no
     * spinner.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshProgressPending = false;
    }

    /**
     * Updates title, elapsed time, progress ticks and play/pause buttons, but only while the
     * player is on this playlist.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingFromPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when the cached view was dropped, after onStop or
                // playTrackAt, so broadcast-driven titles are not overwritten.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 means the player has none yet, shown as 0:00.
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    //start progress updater
                    if (timeView != null) {
                        // Removing before posting keeps a single one-second update chain even when
                        // this runs several times.
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            setPlayButtonsVisible(audioService.isPlaying());
        }
    }

    /**
     * Routes control clicks by id: play, pause and stop go to the service; previous and next go to
     * the service when it plays this list and otherwise just move the shown list's selection; the
     * shuffle and repeat boxes toggle modes.
     */
    @Override
    public void onClick(View clickedView) {
        if (clickedView != null) {
            int id = clickedView.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The player takes over this playlist before the play intent, which starts at
                    // the shown list's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist); //updates the player list/queue
                    audioService.updatePlaylist();

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingFromPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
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
                if (isPlayingFromPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                ShuffleMode mode = getShuffleMode();
                String message = "";
                if (mode == ShuffleMode.SEQUENTIAL) {
                    mode = ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, message);
            } else if (id == R.id.indicator_repeat_box) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // shown list's mode or OFF without a list.
                RepeatMode repeatMode = (playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF);
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Reads the player position each second while it plays, updating seek bar and time text; it
     * reposts itself only while playing, so the chain ends on pause or stop. It posts on the seek
     * bar when one is cached, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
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
                    final int position = audioService.getPosition();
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
     * On connect the activity refreshes its controls, blinks the time if paused, and reconciles
     * playlists: an empty player gets this list, the same playlist makes the activity adopt the
     * player's instance, and a different non-empty list is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).getService();
            serviceBound = true;

            updateNowPlayingUi();
            // While this playlist is paused, the time display blinks.
            if (audioService != null && isPlayingFromPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList == null || serviceList.size() == 0) {
                    //initial init or after service stop
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // After this, the activity, adapter and service share one Playlist object, so
                    // index and state changes in the player show up in the list.
                    playlist = serviceList;
                    audioService.updatePlaylist();
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A pending refresh starts the first track once the service is available.
                if (pendingListRefresh) {
                    playTrackAt(0);
                    pendingListRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once bound, the cache service is pointed at this screen's cache file and a
            // background pass reconciles its entries with the playlist.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            cacheBound = true;
            audioCacheService.setItem(CACHE_FILENAME);
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Radio69795.this;
            cacheUpdateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * True when the cache service is bound, the URL is non-empty and the file at the service's
     * path for it exists.
     */
    private boolean hasCachedFile(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    // carries the player's current track and state over to a reloaded playlist and hands it to the player
    private void restorePlayerState(Playlist updatedPlaylist) {
        if (audioService != null && updatedPlaylist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                // When the player already holds the shown list, only the playback state is copied;
                // otherwise the current track is matched into the reloaded list.
                if (!currentList.isEqualTo(playlist)) {
                    // A player list for a different playlist is left untouched and the reloaded
                    // list is not handed over.
                    if (!currentList.isSamePlaylist(updatedPlaylist)) {
                        return;
                    }
                    int trackIndex = currentList.getCurrentIndex();
                    // The player's index is trusted only when its item matches the player's
                    // current item; otherwise the current item is looked up in the reloaded list
                    // by identity and then by URI.
                    if (trackIndex == -1
                            || !AudioItem.areSame(currentList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = updatedPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = updatedPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the reloaded list's own current index.
                    if (updatedPlaylist.isValidIndex(trackIndex)) {
                        updatedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                updatedPlaylist.setPlaybackState(audioService.getState());
            }
            // The service always ends up with the updated list and takes it over, even when it
            // held no list before.
            audioService.setPlaylist(updatedPlaylist);
            audioService.updatePlaylist();
        }
    }

    /**
     * Asks the manager to load the stored playlist if it is no older than maxAge; the reply
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio69795.PlaylistManager.action.LOAD", null, this, Radio69795_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager reads the list from its static current playlist, so it is published before the
     * SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio69795.PlaylistManager.action.SAVE", null, this, Radio69795_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio69795_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Play and pause are never shown together; pause appears only when the player is running and
     * on this playlist.
     */
    private void setPlayButtonsVisible(boolean playerStarted) {
        boolean playing = playerStarted && isPlayingFromPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null text shows nothing; the one toast is created on first use and reused
     * afterwards.
     */
    private void showToast(final String infoText) {
        if (infoText != null && infoText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(infoText);
                toast.show();
            }
        }
    }

    /**
     * The time view is found lazily; without it the text is dropped.
     */
    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text still survives recreation.
     */
    private void setTrackTitle(final String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app146691.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles manager replies: a loaded or expanded list replaces the shown one, keeps the current
     * shuffle mode, resets repeat to OFF and is reconciled with the player; a failed load starts
     * an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146691.Radio69795.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old list before it is replaced: the player counts as on this
                // list when it has none or the same playlist.
                boolean isCurrentlyPlaying = audioService != null &&
                		(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                // Read before the playlist is replaced, so the reloaded list inherits the previous
                // list's shuffle mode.
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Radio69795_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    restorePlayerState(playlist);
                    refreshList(getListView());
                    // A freshly loaded list is saved again right away; the expanded case skips
                    // this because the expand request already asked the manager to save.
                    savePlaylist();
                    if (isCurrentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingFromPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app146691.Radio69795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable stored list exists, the list is rebuilt by expanding.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app146691.Radio69795.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentlyPlaying = audioService != null &&
                		(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Radio69795_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    restorePlayerState(playlist);
                    refreshList(getListView());
                    if (isCurrentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev130378.app146691.Radio69795.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //do nothing for now
            } else if ("com.mivorio.dev130378.app146691.Radio69795.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus constant name, since valueOf throws
                // otherwise; only ERROR_EXPANDING removes the spinner.
                String status = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio69795 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Player broadcasts update the control bar only while the player is on this playlist; all
     * others are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingFromPlaylist()) {
                if ("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name a PlaybackState constant, since valueOf throws
                    // otherwise.
                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    switch (playbackState) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        if (blinkHelper != null && timeView != null) {
                            blinkHelper.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped resets progress and buttons and blanks the title unless it already
                    // shows "no track".
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        setPlayButtonsVisible(false);
                        if (blinkHelper != null && timeView != null) {
                            blinkHelper.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing restarts the progress updater through updateNowPlayingUi and keeps
                    // the time steadily visible.
                    case Playing:
                        updateNowPlayingUi();
                        setPlayButtonsVisible(true);
                        if (blinkHelper != null && timeView != null) {
                            blinkHelper.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        setPlayButtonsVisible(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                    }

                    // Every state change redraws the rows so their play-state marks follow the
                    // player.
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Without SEEK_POSITION the position reads as 0 and shows as 0:00.
                        int position = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes "no track"; while stopped, any other text is blanked
                    // when a real title was showing, as the Stopped case does.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED".equals(action)) {
                    //do nothing for now
                } else if ("com.mivorio.dev130378.app146691.broadcast.ERROR".equals(action)) {
                    // Player error messages replace the title text; a null message leaves it.
                    String message = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Off the main thread, brings each cache entry in line with the playlist and the player: stale
     * cached flags are cleared, queued downloads restarted, stale play states stopped and the
     * current row marked playing, streaming or paused. It returns whether anything changed, so the
     * list is redrawn only then.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio69795 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean modified = false;
            // Needs both the playlist and the cache service; without them nothing changes and
            // false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keep = CachePrefs.isCacheEnabled();
                boolean autoQueue = CachePrefs.isAutoDownloadEnabled();
                AudioItem currentItem = null;
                boolean sameItem;
                boolean samePlaylist = false;

                // With a bound player, play states are also reconciled; without one only the
                // cached flags are checked below.
                if (activity.audioService != null) {
                    //determine state of current track only if we're in the same playlist/track as the player
                    samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the player is on another playlist, the empty item stands in as the
                    // current item.
                    currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked on every row so onStop's cancel ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.getUri();
                            sameItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // The cached flag is cleared on a cached entry unless keeping
                                // downloads is enabled and the file is still on disk. With keep on
                                // and the file present nothing changes; with keep off, or the file
                                // gone, the flag is cleared and the list is marked for a redraw.
                                if (cacheItem.isCached() && !(keep && activity.hasCachedFile(url))) {
                                    activity.audioCacheService.setCached(url, false);
                                    modified = true;
                                }

                                CacheState cacheState = cacheItem.getState();
                                // Queued entries are downloaded only with auto download on and
                                // only for downloadable, non-stream items.
                                if (autoQueue && cacheState == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.getType().isLiveStream()) {
                                        //enqueue download
                                        activity.audioCacheService.download(item.getUri(), false, false);
                                    }
                                } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    // A row still marked playing or streaming is set to STOPPED
                                    // unless it is the player's current track on this playlist.
                                    boolean active = samePlaylist && sameItem;
                                    if (!active) {
                                        activity.audioCacheService.setState(url, CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current row is marked last, after any STOPPED reset, so its
                            // state follows the player: streaming or playing while it runs, paused
                            // when paused, unchanged otherwise.
                            if (samePlaylist && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.audioCacheService.setState(url, CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.getUri();
                            if (activity.audioCacheService.contains(url)
                                    && activity.audioCacheService.getItem(url).isCached()
                                    && !(keep && activity.hasCachedFile(url))) {
                                activity.audioCacheService.setCached(url, false);
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(modified);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean modified = (Boolean) result;
            if (!isCancelled()) {
                if (modified) {
                    BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
