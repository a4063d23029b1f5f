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
 * Listens for clicks itself; onCreate wires play, pause and stop to this listener, and onClick
 * also recognises prev, next and the shuffle and repeat indicator boxes by their view ids.
 */
public class Radio19128 extends SherlockListActivity implements View.OnClickListener {
    /**
     * -1 means the theme has not been resolved yet; onCreate replaces it with
     * ThemeHelper.getThemeId on first use, and the value is reused by onStart and for the app name
     * in share texts.
     */
    int actionBarTheme = -1;

    /**
     * Non-null only between registration in onStart and unregistration in onStop; the null check
     * in onStart keeps the receiver from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Started when the cache service connects and cancelled in onStop, so a reconciliation pass
     * never outlives the visible period that started it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated once in onCreateDialog for the info dialog; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * These fields hold the text shown by the info dialog and are written to the instance bundle,
     * so a recreated activity can redraw the dialog; an empty or null value hides that section,
     * and the scroll offset is reapplied only when a description is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose details are being fetched: set just before the progress dialog is shown, cleared
     * when a result arrives or the dialog is cancelled, and saved in the bundle so onCreate can
     * tell that a fetch was under way.
     */
    AudioItem pendingTrack;

    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; the callbacks set it back to null once they deliver.
     */
    TrackInfoTask infoTask;

    /**
     * Last stream URL whose Shoutcast lookup reported error code -1 or -3; isNewHtml compares
     * against it to skip a repeat lookup. Being volatile, a write made on any thread is seen by
     * the UI thread.
     */
    volatile String lastBadUrl;

    /**
     * True when the playlist comes from the playlist manager; it gates loading in onRestart,
     * saving in onStop and, through refreshPending, the refresh menu item.
     */
    private boolean playlistExpandable;
    
    /**
     * When true, refreshList and onServiceConnected start playback at track 0 once both a playlist
     * and the service are available, then clear it.
     */
    private boolean pendingSync;

    /**
     * Set while the framework retains state for a configuration change and cleared again in
     * onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * List scroll state read back in onRestoreInstanceState; onResume applies it once and then
     * clears it.
     */
    private Parcelable listState;

    /**
     * The refresh item is kept only while refreshPending is true, so this stays null when the menu
     * has no refresh entry. startProgressPending records a spinner request made before the menu
     * existed, and onCreateOptionsMenu honours it.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressPending;
    private boolean refreshPending;

    /**
     * True while the info dialog is on screen; the dialog's OK and cancel handlers clear it, and
     * onCreate uses it to ask for a fresh playlist load.
     */
    boolean showingTrackInfo;

    private static boolean defaultEnabled = true;

    /**
     * Static, so one styler is shared by every instance of this activity.
     */
    private static ThemeHelper.ActionBarStyler actionBarStyler = new ThemeHelper.ActionBarStyler();

    /**
     * Added to list positions to get playlist indexes in click and context-menu handling; the
     * context menu stores the raw position and onContextItemSelected adds the offset again.
     */
    private int listOffset;

    /**
     * The playlist shown in the list; after the service connects it may be replaced by the
     * service's own instance when both describe the same playlist, so index and state changes are
     * seen by both.
     */
    private Playlist playlist;
    private Playlist.PlaylistLoader pendingLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageView artView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Last text passed to setTitleText, kept even when the title view is missing; it is saved in
     * the bundle and compared with the no_track string when playback stops.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One reused toast, so a new message replaces the one on screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested marks a bindService
     * call still waiting for that callback; together they keep onStart from binding a second time.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareProviderEnabled = false;

    /**
     * Current phase of the blinking time field, flipped by each blinker run.
     */
    private boolean blinkOn = false;

    /**
     * Created with the thread that builds the activity, so posted runnables run on the UI thread,
     * where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display at creation time, -1 until onCreate reads it.
     */
    private int displayRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout is put into the stub here, so the same activity layout can host
            // different control sets.
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();

            // When nothing was inflated the stub is hidden so it takes no space.
            if (view == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) view.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    // A parse failure is swallowed and leaves the title with its layout colour.
                    try {
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException iae) {
                    }
                }
            }
        }
        // The button fields are still null on a fresh instance, so each is looked up by id and
        // given this activity as its click listener; a layout without a button is skipped.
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

        // Resolve the theme once, then style and theme the action bar with it.
        if (actionBarTheme == -1) {
            actionBarTheme = ThemeHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setupActionBar(actionBar, false, actionBarStyler.getStyle(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, actionBarTheme);
        }

        ListView listView = getListView();
        // Long presses on rows now open the menu built by onCreateContextMenu.
        registerForContextMenu(listView);

        View background = findViewById(R.id.background_frosting);
        if (background != null) {
            background.setBackgroundColor(0x7f333333);
        }

        // True when the saved state shows a track-info fetch in progress; together with
        // showingTrackInfo it decides the maximum age passed to the playlist load below.
        boolean fetchingTrackInfo = false;

        // Restore the dialog fields, refresh flags and status text written by onSaveInstanceState;
        // on a fresh start all of them keep their defaults.
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrack = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                fetchingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status back into the title view.
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        pendingSync = false;
        // Only when the manager is idle is a new load or a direct build started; otherwise the
        // result of the running job arrives later through PlaylistManagerReceiver.
        if (!Radio19128_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio19128_track_types, R.array.Radio19128_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // The maximum age is 24*60*60*1000 = 86,400,000 ms (one day) normally, and 0 when
                // the info dialog is showing or a fetch was in progress.
                loadPlaylist(!showingTrackInfo && !fetchingTrackInfo ? 24*60*60*1000L : 0L);
            } else {
                // A playlist that is not expandable is built right away from the resource arrays.
                // On a new instance playlist and audioService are still null, so
                // currentShuffleMode yields SEQUENTIAL here.
                playlist = new Playlist.PlaylistExpander(this)
                        .setPath("Radio19128/radio_playlist_146691_130378_19128")
                        .addTracks(this, R.array.Radio19128_track_files,
                                 R.array.Radio19128_track_titles,
                                 R.array.Radio19128_track_descriptions,
                                 R.array.Radio19128_track_types)
                        .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                        .setShuffleMode(currentShuffleMode())
                        .setRepeatMode(Playlist.RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();

                refreshList(listView);
            }
        } else {
            // While the manager is busy, a fresh start works out the expandable flag itself and
            // uses it as refreshPending as well; after recreation both flags come from the bundle
            // instead.
            if (savedInstanceState == null) {            
                refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Radio19128_track_types, R.array.Radio19128_track_files);
            }
            // The spinner request is remembered through startProgressPending until the menu
            // exists.
            if (Radio19128_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }
        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        WindowHelper.setup(this);

        // Records the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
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
        // The audio service is bound with a START intent that carries the player type extra;
        // BIND_AUTO_CREATE creates the service if it is not running, and bindRequested stops
        // repeat binds until the connection is delivered.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app146691.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // cacheBound only becomes true in onServiceConnected and false again in onStop, so a bind
        // is issued each time onStart finds it false.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Broadcast receivers live from here until onStop, so service and manager broadcasts are
        // handled only while the activity is started.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146691.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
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

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146691.Radio19128.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app146691.Radio19128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app146691.Radio19128.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app146691.Radio19128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app146691.Radio19128.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // audioService is not cleared in onStop, so after a restart this can already refresh the
        // title, time and buttons before the new connection arrives.
        updateNowPlaying();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist, a return to the screen checks the manager: an EXPANDED
        // status expands again, a SAVED status loads the file with a one-day maximum age; other
        // statuses do nothing.
        if (playlistExpandable) {
            ActivityHelper.onRestart();
            PlaylistStatus status = Radio19128_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applies the list scroll restored in onRestoreInstanceState, then clears it so a later
        // resume leaves the list where the user put it.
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

        // Stores the list scroll position and the player state in preferences each time the
        // activity leaves the foreground.
        savePlayerState();

        retainedForConfigChange = false;
    }

    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the playlist file unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Radio19128_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        // Stops the cache reconciliation pass; its loop checks isCancelled on every track.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding and clearing both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // updateNowPlaying only rewrites the title while titleView is null, so dropping it here
        // makes the next start refresh the title; both views are looked up again when needed.
        titleView = null;
        seekBar = null;

        // Clears the spinner and any pending spinner request.
        hideRefreshing();

        ActivityHelper.onStop(this);
    }

    @Override
    protected void onDestroy() {
        ActivityHelper.onDestroy(this);

        super.onDestroy();
        // Stops the blinking time field so its runnable stops running.
        if (blinker != null) {
            blinker.stop();
        }

        if (audioService != null) {
        }

        // Cancels a lookup still in flight so its callback does not show a dialog after
        // destruction.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        if (artView != null) {
            artView.setImageDrawable(null);
            artView.setBackgroundDrawable(null);
            artView = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainedForConfigChange = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The list state goes both into the bundle and into the field.
        listState = getListView().onSaveInstanceState();
        bundle.putParcelable("listState", listState);

        // pendingTrack is written only while a fetch is running, so onCreate reads null when none
        // was.
        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                this.trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
        bundle.putBoolean("NeedRefreshAction", refreshPending);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onStart and before onResume, so onResume finds the list state waiting.
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Starts a background expansion. The playlist built here has a path and modes but no tracks;
     * it is handed to the manager through a static, and the intent names the resource arrays to
     * expand from. The result comes back as a PLAYLIST_EXPANDED broadcast, and with
     * SAVE_AFTER_EXPANDING set the manager is asked to save the file itself.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio19128.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio19128_PlaylistManager.class);

        Playlist p = new Playlist.PlaylistExpander(this)
                .setPath("Radio19128/radio_playlist_146691_130378_19128")
                .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                .setShuffleMode(currentShuffleMode())
                .setRepeatMode(Playlist.RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();

        if (p != null) {
            Radio19128_PlaylistManager.setCurrentPlaylist(p);
            intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", R.array.Radio19128_track_files);
            intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio19128_track_titles);
            intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio19128_track_descriptions);
            intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio19128_track_types);
            intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio19128_playlist.json");
            intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // Shows the spinner, or queues it until the menu exists; the EXPANDED and ERROR
            // broadcasts hide it.
            showRefreshing();
        } else {
            // When no playlist could be built, the list is redrawn with the playlist already held.
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * The first call creates the adapter; later calls swap the playlist into the existing adapter,
     * so list views are reused. A null list view makes this do nothing.
     */
    private void refreshList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio19128));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the first visible row and its pixel offset written by savePlayerState in
            // the same activity preferences; both default to 0, the top of the list.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            
            // A pending start runs only when both playlist and service exist: it plays track 0 if
            // the service is stopped, or paused on a different playlist. Otherwise the flag stays
            // set for onServiceConnected to act on.
            if (pendingSync) {
                if (playlist != null && audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() 
                            || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    pendingSync = false;
                }
            }
        }
    }

    /**
     * The index is set on the playlist before it is handed to the service, so updatePlaylist sees
     * the chosen track.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The track comes from the adapter at the same position, so position must be valid for the
        // adapter as well as the playlist.
        AudioItem track = (AudioItem) getListAdapter().getItem(position);
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.updatePlaylist();

            // Auto-play is switched off before the play intent carrying the track index is sent.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the title view makes updateNowPlaying write the new title.
            titleView = null;

            // If the service is not bound yet, the play intent also binds it, and
            // onServiceConnected then refreshes the display; when bound, the display is refreshed
            // right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Converts the list position to a playlist index; negative results are ignored.
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Applies the repeat mode to the service and to the local playlist, stores its name under
     * REPEAT_MODE in the shared AudioActivity preferences, and toasts a non-empty message; a null
     * or empty message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        // These are named shared preferences, separate from the activity-private file used by
        // savePlayerState.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * The service's playlist may be a different object from the local one, so the mode is set on
     * both before it is stored under PLAYLIST_MODE; a non-empty message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.setShuffleMode(shuffleMode);
        }

        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.setShuffleMode(shuffleMode);
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * The mode comes from the local playlist first, then from the service, and is SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = playlist.getShuffleMode();
            } else {
                if (this.audioService != null) {
                    shuffleMode = this.audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first visible row and the top of its view, which is negative when the row is
     * partly scrolled off, e.g. -20, so setSelectionFromTop can restore the exact pixel position.
     * Player state and current index are stored only when a playlist exists; commit writes
     * synchronously.
     */
    private void savePlayerState() {
        int firstPosition = getListView().getFirstVisiblePosition();
        View childView = getListView().getChildAt(0);
        int offsetY = 0;
        if (childView != null) {
            offsetY = childView.getTop();
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", firstPosition);
                ed.putInt("listTop", offsetY);
                if (playlist != null) {
                    ed.putString("playerState", playlist.getPlayerState().name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * The share item is kept only with the share provider enabled, in which case the provider gets
     * a history file and a share intent built now; otherwise the item is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getSupportMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareProviderEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The default menu is appended after the list menu.
        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item stays only while refreshPending is set; a spinner requested before the
        // menu existed is shown now that the item is available.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshing();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Items that set handled are consumed here; all others are offered to
        // ThemeHelper.handleOptionsItem and then to the superclass.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position before expanding, so refreshList can put the list back
                // afterwards.
                savePlayerState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;
            // The shuffle items leave handled false, so after setting the mode the item is also
            // offered to ThemeHelper and the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items act only when a playlist exists; without one they fall through to the
            // theme and superclass handlers.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Scrolls to the service's current index when the service is playing this playlist and
            // has a track; isPlayingThisPlaylist ensures audioService is non-null first. In every
            // other case a no-current-track toast is shown and the item still counts as handled.
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = audioService;
                    if (isPlayingThisPlaylist() && service.hasTrack() && service.getPlaylist().getCurrentIndex() != -1) {
                        getListView().setSelection(service.getPlaylist().getCurrentIndex());
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            handled = ThemeHelper.handleOptionsItem(this, item);
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }

    /**
     * True only when both service and playlist exist and the service's playlist is the same
     * playlist as the local one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) 
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info,
     * 11 download and play, 12 download, 13 cancel, 18 reset position, 19 delete) and the item id
     * carries the list position. onContextItemSelected decodes both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // The menu is built only for a valid playlist index; any other position yields a menu with
        // no items.
        int index = info.position + listOffset;

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            // Every item added below carries the raw list position as its id, and
            // onContextItemSelected adds listOffset to it again.
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
                // Cache entries only for tracks that can be downloaded.
                if (item.isDownloadable() && !item.getType().isLiveStream()) {
                    menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, info.position, 0, R.string.audio_context_menu_download);
                    menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(18, info.position, 0, R.string.audio_context_menu_reset_position);
                    menu.add(19, info.position, 0, R.string.audio_context_menu_delete_download);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone entries need a telephony-capable device, as reported by hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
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
        boolean handled;

        // The item id is the list position stored by onCreateContextMenu; an id of -1 is passed
        // straight to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            position += listOffset;

            // Groups 1 to 3 re-check their enable flag before setting the sound, so a disabled
            // entry does nothing even if selected.
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        // Shares a text built by describeTrack, falling back to the listening_to
                        // text with the app name when it comes back empty; a missing item or
                        // playlist shows an error toast instead.
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String trackName = describeTrack(audioItem);

                                if (trackName.length() == 0) {
                                    trackName = getString(R.string.listening_to,
                                            ThemeHelper.getAppName(this, actionBarTheme));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            // The track is stored before showing the progress dialog, because
                            // onPrepareDialog reads pendingTrack to start the lookup.
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-and-play: skipped for missing, non-downloadable or live items. With the
                // cache service bound it is called directly; otherwise a DOWNLOAD intent with
                // AUTOPLAY true starts the service.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem == null || !audioItem.isDownloadable()
                                || audioItem.getType().isLiveStream()) {
                            break;
                        }
                        if (cacheService != null) {
                            cacheService.download(audioItem.getUri(), false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                // Same as the previous case but without auto-play, both on the direct call and in
                // the intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem == null || !audioItem.isDownloadable()
                                || audioItem.getType().isLiveStream()) {
                            break;
                        }
                        if (cacheService != null) {
                            cacheService.download(audioItem.getUri(), false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling needs the cache service bound; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                // Pause and stop act only when the service plays this playlist and the chosen
                // position is its current track; the playlist is refreshed and auto-play turned
                // off before the intent is sent.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlaying && playlist.isCurrentIndex(position)) {
                            audioService.updatePlaylist();
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlaying && playlist.isCurrentIndex(position)) {
                            audioService.updatePlaylist();
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass()));
                        }
                    }
                    break;
                // Resets the saved position: for the track now playing the service is reset as
                // well; for any other track only the cache progress is zeroed, which needs the
                // cache service. The list is redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlaying && playlist.isCurrentIndex(position)) {
                            audioService.updatePlaylist();
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly when the cache service is bound, otherwise
                // through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(audioItem.getUri());
                            } else {
                                Intent intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups return the superclass result directly instead of reaching the
                // handled = true below.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Called from the Shoutcast callback; the work is posted to the handler so fields and dialogs
     * are changed on the UI thread. infoTask and pendingTrack are cleared at once, so a cancel
     * arriving before the post has nothing left to cancel.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        infoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses the progress dialog and drops it, so the next showDialog for it
                    // goes through onCreateDialog again.
                    removeDialog(3);

                    // The comparison with ShoutcastInfo.empty() is by reference, so the instance
                    // passed for a known-bad URL takes the plain branch below.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty ("line.separator");

                        // A song title is added under the station title after a blank line, e.g.
                        // "Morning Show", a blank line, then the current song.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.getTitle()
                                    + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.getTitle();
                        }

                        StringBuilder shoutcastText = new StringBuilder();

                        // A nonzero status reads as online; listener counts and bitrate follow,
                        // one per line.
                        boolean online = info.getStatus() != 0;
                        shoutcastText.append(online ?
                                getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                .append(newline)
                                .append(getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()))
                                .append(newline)
                                .append(getString(R.string.metadata_peak_listeners, info.getPeakListeners()))
                                .append(newline)
                                .append(getString(R.string.metadata_max_listeners, info.getMaxListeners()))
                                .append(newline)
                                .append(getString(R.string.metadata_bitrate, info.getBitrate()));

                        trackInfoShoutcast = shoutcastText.toString();
                    } else {
                        trackInfoTitle = audioItem.getTitle();
                        trackInfoShoutcast = "";
                    }
                    // Streams have no artist, album or year, so those sections are hidden; scroll
                    // starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.getDescription();
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.getUri());
                }
            });
        }
    }

    /**
     * True only for a non-null URL different from lastBadUrl; for example after a -1 error on URL
     * u, isNewHtml(u) is false while any other URL gives true, and null gives false.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = false;

        if (html != null) {
            newHtml = !html.equals(lastBadUrl);
        }

        return newHtml;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            // The view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset; OK and cancel both mark the dialog
            // as no longer showing.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            // Indeterminate progress shown while track info loads. Cancelling it cancels the
            // running task and removes the dialog, so the next request builds a fresh one; with no
            // task in flight the cancel listener does nothing further.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, so the dialog always reflects the current fields and, for the
     * progress dialog, each show starts a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section's heading, divider and text are shown together when its text is
                // non-empty and all three are hidden otherwise; a null or empty title shows the
                // no-title text instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The saved scroll is applied in a posted runnable so it runs after
                            // the dialog has laid out its content; it is restored only when a
                            // description is shown.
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // For a live stream a URL not marked bad starts a Shoutcast lookup; a known-bad
                // URL shows the info at once with the empty marker, so no Shoutcast section
                // appears.
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        if (isNewHtml(item.getUri())) {
                            pendingTrack = item;

                            ShoutcastTask.MetadataCallback callback = new ShoutcastTask.MetadataCallback() {
                                @Override
                                public void onMetadata(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only codes -3 and -1 mark the URL as bad; other codes leave
                                    // lastBadUrl unchanged.
                                    switch (code) {
                                        case -3:
                                        case -1:
                                            lastBadUrl = url;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            };

                            ShoutcastTask shoutcastTask = new ShoutcastTask(callback);
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.getUri()});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // For files the callback copies artist, album and year from the result, or
                        // empties them when the result is null, then swaps the progress dialog for
                        // the info dialog.
                        pendingTrack = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                removeDialog(3);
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
                        // Asset tracks are opened from the app's assets, with the playlist folder
                        // prefixed when non-empty: folder "radio" and URI "a.mp3" open
                        // "radio/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String fileName = item.getUri();
                                String folder = playlist != null ? playlist.getFolder() : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException ie) {
                                // If the asset cannot be opened the lookup is dropped and a posted
                                // runnable shows the dialog with only title and description.
                                ie.printStackTrace();
                                infoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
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
                            // Any other track is looked up by its URI in a background task.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.getUri()});
                        }
                    }
                } else {
                    // Without a pending track the dialog removal and error toast are posted, so
                    // they run after the current showDialog call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio19128.this,
                                        R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service taken from it; serviceBound is
            // set before the display is refreshed.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.getService();
            serviceBound = true;
            
            updateNowPlaying();
            
            // blink the time while this playlist is paused
            if (isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            
            // If the service already holds a non-empty playlist that is the same playlist, its
            // instance replaces the local one and goes into the adapter, so both share index and
            // state. A different non-empty playlist is left alone; an empty or missing one is
            // replaced by the local playlist.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist newPlaylist = audioService.getPlaylist();
                    if (newPlaylist != null && newPlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(newPlaylist)) {
                            playlist = newPlaylist;
                            audioService.updatePlaylist();
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(newPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                        audioService.setAutoPlay(false);
                    }

                    // A start requested before the service was ready runs now, at track 0.
                    if (pendingSync) {
                        playTrack(0);
                        pendingSync = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Tells the cache service which data file to use, then starts a reconciliation pass;
            // the task's activity field must be set before execute, because doInBackground reads
            // the playlist and services through it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            cacheBound = true;
            cacheService.setItem("Radio19128_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio19128.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * A missing TelephonyManager counts as telephony present; otherwise any phone type other than
     * none does.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs mounted external storage and a valid playlist item; live streams, and ringtones on
     * devices without telephony, are refused with a toast. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the sound type.
     */
    private void setAsRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A load result replaces the local playlist with the manager's copy, keeps the current
            // shuffle mode and resets repeat to OFF.
            if ("com.mivorio.dev130378.app146691.Radio19128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the swap: true when the service exists and has no playlist or is
                // on the one shown until now.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the shuffle mode of the old playlist carries over to
                // the loaded one.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Radio19128_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    // syncWithService may return early without handing the playlist over when the
                    // service holds an unrelated playlist; the isPlaying block below then hands it
                    // over in the cases worked out before the swap.
                    syncWithService(playlist);

                    refreshList(getListView());

                    // The loaded playlist is saved back through the manager right away.
                    savePlaylistFile();
                
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }

                    updateNowPlaying();
                
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app146691.Radio19128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so an expansion from the resource arrays is
                // started instead.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app146691.Radio19128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, but without a save here, since the
                // expand request asked the manager to save after expanding; the spinner is hidden
                // either way.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expanded = Radio19128_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    syncWithService(playlist);

                    refreshList(getListView());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }
                }

                hideRefreshing();
            } else if ("com.mivorio.dev130378.app146691.Radio19128.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app146691.Radio19128.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for any other string. Only ERROR_EXPANDING has an
                // effect, which is hiding the spinner.
                String status = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus status1 = PlaylistStatus.valueOf(status);
                    switch (status1) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio19128 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
            Radio19128 activity1 = this.activity;
        }
    }

    /**
     * Carries the service's current track and player state over to the given
     * playlist and hands the playlist to the service.
     */
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist equals the local one, only the state is copied.
                // Otherwise an unrelated playlist makes this return without handing anything over.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it points at the service's current item;
                    // otherwise the current item is searched in the new playlist by item and then
                    // by URI. Example: index 3 but the current item sits at 5 in the new playlist
                    // gives 5; no current item gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // The playlist is handed over even when the service had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.updatePlaylist();
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and the file at the cache
     * path exists on disk.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Reconciles cache records with the playlist and the service off the UI thread; activity must
     * be set before execute. The Boolean result reports whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio19128 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            if (activity.playlist != null && activity.cacheService != null) {
                // Cached flags are cleared when caching is disabled or the file is gone: with
                // caching disabled, a cached item gives !(false && ...) = true and is marked not
                // cached.
                boolean previous = CachePrefs.isCacheEnabled();
                boolean download = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in for the
                    // playing track.
                    AudioItem playingTrack = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int length = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem playlistTrack = activity.playlist.getItem(i);
                        if (playlistTrack != null) {
                            String uri = playlistTrack.getUri();
                            boolean isPlayingThisTrack = playlistTrack.isSameAs(playingTrack);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.isCached() && !(previous && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setCached(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.getState();
                                // With auto-download on, queued downloadable non-live tracks are
                                // started; otherwise a PLAYING or STREAMING record for a track
                                // that is not playing now is set to STOPPED.
                                if (download && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistTrack.isDownloadable()
                                            && !playlistTrack.getType().isLiveStream()) {
                                        activity.cacheService.download(playlistTrack.getUri(),
                                                false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playing || !isPlayingThisTrack)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track now playing gets STREAMING or PLAYING from the service, or
                            // PAUSED when paused; these run after the STOPPED check, so the
                            // current state wins.
                            if (playing && isPlayingThisTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the cached flags are checked.
                    int length = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem playlistTrack = activity.playlist.getItem(i);
                        if (playlistTrack != null) {
                            String uri = playlistTrack.getUri();
                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).isCached()
                                    && !(previous && activity.cachedFileExists(uri))) {
                                activity.cacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object aobj) {
            Boolean result = (Boolean) aobj;
            // Runs on the UI thread and redraws the list only when the pass was not cancelled and
            // changed something.
            if (!isCancelled() && result.booleanValue() == true) {
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this playlist.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 0);
                    // The state extra holds a PlaybackState name; valueOf throws for any other
                    // string.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing and Playing stop the blinker and make the time visible again,
                        // since a blink may have left it hidden; Preparing also resets the seek
                        // bar and time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            updateNowPlaying();
                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            // The seek bar is looked up here because no other path assigns it.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // When playback stops the title is cleared, unless it already shows
                            // the no-track text.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        default:
                            break;
                    }
                    // After any state change the list is redrawn.
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position goes to the seek bar when one exists and is always shown
                    // as text.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
                        // without a seek bar only the time is updated
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackName = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no-track text; while the service is
                    // stopped and the title shows something else, the new text is blanked instead.
                    if (trackName == null || trackName.length() == 0) {
                        trackName = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            trackName = "";
                        }
                    }

                    setTitleText(trackName);
                } else if ("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev130378.app146691.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the title.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int resourceId = view.getId();
            // Play hands the local playlist to the service first, then asks it to play the
            // playlist's current index, or 0 without a playlist, with player type 3 as extra.
            if (resourceId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                    
                    Intent intent = new Intent(audioService.getPlayAction(), 
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", 
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (resourceId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
            } else if (resourceId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
            } else if (resourceId == R.id.prev) {
                // When the service plays this playlist it moves to the previous track; otherwise
                // only the local playlist's index moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resourceId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resourceId == R.id.indicator_shuffle_box) {
                // Flips between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (resourceId == R.id.indicator_repeat_box) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
                // it starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * With the refresh item present the spinner is shown in it and any pending request is cleared;
     * otherwise the request is kept for onCreateOptionsMenu.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Hides the spinner if the item exists and drops any pending request.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressPending = false;
    }


    /**
     * Each run flips the time field between visible and hidden; it is started while this playlist
     * is paused and stopped on Preparing, Playing, Stopped and in onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // toggle the time field on each tick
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


    private void updateNowPlaying() {
        // Acts only while the service plays this playlist. The title is written only when
        // titleView is null, and a position of -1 shows "0:00".
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean isPlaying = audioService.hasTrack();
            if (isPlaying) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                // start the progress ticker while playing
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing pending callbacks first keeps repeated calls from stacking
                        // several tickers on the time view.
                        currentTimeView.removeCallbacks(progressTicker);
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // Buttons show pause while the service is playing, play otherwise.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private Runnable progressTicker = new Runnable() {
        // Updates the seek bar and the time, and runs again every second
        // while the track is playing.
        @Override
        public void run() {
            if (audioService != null) {
                // The seek bar path reposts on the seek bar and the text-only path on the time
                // view, each one second later and only while playing, so the ticker ends by itself
                // once playback stops.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age; the outcome comes
     * back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio19128.PlaylistManager.action.LOAD", null, this, Radio19128_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio19128_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager reads the playlist through its static holder, so it is set before the SAVE
     * intent is sent.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio19128.PlaylistManager.action.SAVE", null, this, Radio19128_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio19128_playlist.json");
        Radio19128_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Play and pause are shown in turn, never both; playing only counts when the service is on
     * this playlist, and the stop button is left unchanged.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ignores null or empty text and reuses one toast, so rapid changes show only the latest
     * message.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The time view is looked up lazily and cached; without one the text is dropped.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text still reaches the saved
     * bundle.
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
     * With a track in the service the text is the listening_to phrase around the title (skipped
     * when empty or the no-track text), followed by the item's URL when it has one. Otherwise the
     * playlist's current item is described; an empty result becomes listening_to with the app
     * name.
     */
    private Intent buildShareIntent() {
        String trackName = "";
        if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0
                    && !title.equals(getString(R.string.no_track))) {
                trackName = getResources().getString(R.string.listening_to,
                        title);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasUrl()) {
                if (trackName.length() > 0) {
                    trackName = trackName + " ";
                }
                trackName = trackName + item.getUri();
            }
        } else if (playlist != null
                && playlist.getCurrentIndex() != -1) {
            trackName = describeTrack(playlist.getCurrentItem());
        }

        if (trackName.length() == 0) {
            trackName = getResources().getString(R.string.listening_to,
                    ThemeHelper.getAppName(this, actionBarTheme));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackName);
        return intent;
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts; for example "Morning
     * Show" with album "Intro" and artist "Band" gives "Morning Show (Intro, Band)". The URI
     * is appended when the item allows sharing it. An item without a title uses its URI, or ""
     * when that is empty. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String trackName = "";
        boolean hasStuff = false;
        if (item != null) {
            trackName = item.getTitle();
            if (trackName != null && trackName.length() > 0) {

                String good7Title = item.getAlbum();
                String good7Artist = item.getArtist();
                String good7Year = item.getYear();

                // hasTitle is set from the album value; the parenthesis lists album, artist and
                // year in that order, skipping empty ones.
                boolean hasTitle = good7Title != null && good7Title.length() > 0;
                boolean hasArtist = good7Artist != null
                        && good7Artist.length() > 0;
                boolean hasYear = good7Year != null && good7Year.length() > 0;
                hasStuff = hasTitle || hasArtist || hasYear;

                if (hasStuff) {
                    trackName = trackName + " (";
                    if (hasTitle) {
                        trackName = trackName + good7Title;
                        if (hasArtist) {
                            trackName = trackName + ", " + good7Artist;
                        }
                        if (hasYear) {
                            trackName = trackName + ", " + good7Year;
                        }
                    } else if (hasArtist) {
                        trackName = trackName + good7Artist;
                        if (hasYear) {
                            trackName = trackName + ", " + good7Year;
                        }
                    } else if (hasYear) {
                        trackName = trackName + good7Year;
                    }
                    trackName = trackName + ")";
                }

                // For items that report a URL, the URI follows after a space.
                if (item.hasUrl()) {
                    if (trackName.length() > 0) {
                        trackName = trackName + " ";
                    }
                    trackName = trackName + item.getUri();
                }
            } else {
                // Without a title the URI is used alone, and a null or empty URI becomes "".
                trackName = item.getUri();
                if (trackName != null && trackName.length() > 0) {
                    trackName = item.getUri();
                } else {
                    trackName = "";
                }
            }
        }
        return getResources().getString(R.string.listening_to, trackName);
    }
}
