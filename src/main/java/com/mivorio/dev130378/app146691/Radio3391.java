/*
 * Shows a radio playlist in a list screen and drives playback through a bound AudioService, while
 * a bound AudioCacheService tracks per-track download and play state. The playlist comes either
 * straight from resource arrays or, when Playlist.isExpandable says so, from the
 * Radio3391_PlaylistManager service. That service is started with LOAD, EXPAND or SAVE intents and
 * answers with broadcasts that PlaylistManagerReceiver turns into a new playlist for the list
 * adapter and the audio service. Service bindings and the three receivers are set up in onStart
 * and torn down in onStop, so AudioServiceReceiver updates the controls only while the screen is
 * started. Playback commands go to the service as intents, and the seek bar, clock, blinking
 * paused time and play/pause buttons follow its broadcasts and a one-second poll. Track info is
 * fetched asynchronously behind a progress dialog and shown in a second managed dialog whose
 * fields survive recreation through the saved instance state.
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
 * Extends the ActionBarSherlock list activity, so the playlist rows live in its built-in ListView
 * and adapter. The activity is also the click listener for its own transport buttons, which
 * onCreate wires up.
 */
public class Radio3391 extends SherlockListActivity implements View.OnClickListener {
  private static boolean sEnabled = true;

  /**
   * Shared across instances; onCreate asks it for the style named "list" before applying the
   * theme.
   */
  private static ThemeHelper.ActionBarStyler actionBarStyler = new ThemeHelper.ActionBarStyler();

  /**
   * Each of the three receivers is non-null exactly while it is registered: onStart creates and
   * registers it when it is null, and onStop unregisters it and sets it back to null.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Background pass started when the cache service connects; onStop cancels it and drops the
   * reference.
   */
  private CacheSyncTask cacheSyncTask;

  private Playlist.PlaylistLoader cacheSession;

  /**
   * Running metadata lookup behind dialog 3: a ShoutcastTask, AssetInfoTask or RemoteInfoTask
   * started in onPrepareDialog. It is set back to null when its result is handled, when the
   * progress dialog is cancelled, or in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  private View trackInfoView;
  /**
   * Last stream URL whose Shoutcast query reported status -3 or -1. isNewUrl compares against it
   * so the same station is not queried again. Declared volatile, so a write from the lookup
   * callback is visible to later reads on any thread.
   */
  volatile String lastFailedUrl;
  /**
   * Item whose track info is being fetched. The context menu sets it before showDialog(3), and it
   * is saved under "GettingTrackInfo" and read back in onCreate.
   */
  AudioItem pendingTrack;
  /**
   * True while the info dialog (id 2) is meant to be visible. It is set when a lookup result
   * arrives and cleared by the dialog's OK button or by cancelling; onPrepareDialog fills the view
   * only when it is true.
   */
  boolean showingTrackInfo;

  /**
   * -1 means not yet resolved. onCreate fills it from ThemeHelper, and it is reused for the action
   * bar in onStart and for the app name in share text.
   */
  int themeId = -1;

  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy. Playback paths check it
   * for null because binding completes asynchronously after onStart.
   */
  private AudioService audioService;
  /**
   * Set when the cache connection completes. Download, cancel, delete and reset actions use it
   * directly when present; download and delete fall back to starting the cache service with an
   * intent when it is null.
   */
  private AudioCacheService cacheService;

  /**
   * The list's playlist. It can be replaced by the audio service's own instance when both describe
   * the same playlist, so that the activity and the service work on one object.
   */
  private Playlist playlist;
  /**
   * Read from PodcastPreferences in onStart; it stays STREAM until then.
   */
  private PlayerType playbackMode = PlayerType.STREAM;

  /**
   * One Toast reused by showToast: the first call creates it with empty text, and later calls only
   * change its text and show it again.
   */
  private Toast toast = null;

  /**
   * serviceBound is set by the connection callback, while bindRequested is set as soon as
   * bindService is called, so a second onStart before the callback arrives does not bind twice.
   * onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  /**
   * Switches for the context menu entries. Each one adds its item in onCreateContextMenu and is
   * checked again when that item is chosen; only the share entry starts enabled.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  /**
   * Chooses between wiring a ShareActionProvider to the share menu item and removing that item
   * from the options menu.
   */
  private boolean shareProviderEnabled = false;

  /**
   * Set true by the cache connection callback, and false on disconnect or after onStop unbinds.
   */
  private boolean cacheBound;
  /**
   * Phase of the paused-clock blink: true means the next tick shows the time view, and false means
   * it hides it.
   */
  private boolean blinkOn = false;

  /**
   * Created with the no-argument constructor while the activity is being built, so it posts to the
   * main thread's looper. Track info results are routed through it before they touch dialogs.
   */
  private final Handler handler = new Handler();

  /**
   * Control views are looked up lazily by setTimeText, setTrackTitle, updatePlayControls and the
   * Stopped branch of the state receiver. onStop sets titleView and seekBar back to null so they
   * are looked up again.
   */
  private TextView timeCurrentView;
  private SeekBar seekBar;
  private ImageView albumArtView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Last text given to setTrackTitle, kept even when no title view exists. It is saved as
   * "StatusText" and compared with the no_track string to decide whether a stopped player should
   * blank the title.
   */
  private String statusText;

  /**
   * Refresh item from the options menu. It is null when the menu has not been built or when
   * needRefreshAction removed the item; showRefreshing and hideRefreshing swap its action view for
   * a spinner.
   */
  private MenuItem refreshMenuItem;
  private boolean playlistExpandable;
  /**
   * Set when showRefreshing runs before the refresh item exists, and onCreateOptionsMenu then
   * starts the spinner. It is saved with the instance state so a deferred spinner survives
   * recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item; it is set for expandable playlists.
   */
  private boolean needRefreshAction;

  /**
   * ListView scroll state from onSaveInstanceState or onRestoreInstanceState; onResume applies it
   * once and clears it.
   */
  private Parcelable listState;
  /**
   * Added to every adapter position before it is used as a playlist index: in row clicks and in
   * both context menu callbacks.
   */
  private int listOffset;

  /**
   * Contents of the track info dialog (id 2), filled by the lookup callbacks and saved and
   * restored across recreation. An empty or null artist, album, year, Shoutcast text or
   * description hides its section, while an empty title shows the track_has_no_title text.
   * trackInfoScrollY is the description scroll offset reapplied after layout.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * True from onRetainNonConfigurationInstance until the next onPause clears it.
   */
  private boolean retainingConfig;
  /**
   * When true, track 0 is started once the audio service connects or refreshListAdapter runs with
   * a bound service, and the flag is then cleared. onCreate resets it to false.
   */
  private boolean pendingAutoPlay;
  /**
   * Display rotation read in onCreate; it stays -1 when no default display is returned.
   */
  private int rotation = -1;

  /**
   * Binding callbacks for AudioService. On connect the activity takes the service from the binder,
   * refreshes the now-playing controls and reconciles its playlist with the one the service
   * already holds.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName arg0, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).getService();
      serviceBound = true;

      Radio3391.this.updateNowPlaying();
      // If the service is paused on this playlist, the clock starts blinking as soon as the screen
      // is back.
      if (audioService != null && isPlaylistPlaying()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      // There are three cases. A service with no playlist or an empty one is given this one. A
      // service holding the same playlist keeps its own instance, which the activity and adapter
      // then adopt. A service playing some other playlist is left alone. Autoplay is switched off
      // in the first two cases.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.updatePlaylist();
          audioService.setAutoPlay(false);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.updatePlaylist();
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // A deferred request for the first track is served now, because playTrackAt needs
        // audioService to send its intent.
        if (pendingAutoPlay) {
          playTrackAt(0);
          pendingAutoPlay = false;
        }
      }
    }

    // Only the flag changes here; audioService keeps pointing at the old instance until onDestroy
    // clears it.
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  /**
   * Binding callbacks for AudioCacheService. On connect a CacheSyncTask is started, which reads
   * the activity's playlist and services from a background thread through its activity field.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName arg0, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
      cacheBound = true;
      // Gives the cache service this activity's data file name before the sync task starts
      // querying entries.
      cacheService.setItem("Radio3391_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Radio3391.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // cacheService itself is not cleared here; only the flag and the cache session are reset.
      cacheBound = false;
      cacheSession = null;
    }
  };

  /**
   * Ticks toggle the time view between visible and hidden while playback is paused. It is started
   * on Paused and on reconnecting to a paused service. It is stopped on Preparing, Playing and
   * Stopped, where the view is made visible again, and in onStop.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        // Example: blinkOn starts false, so the first tick hides the view and sets blinkOn to
        // true; the second tick shows it again, and so on.
        if (blinkOn) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Polls the service position once a second while it is playing and mirrors it into the seek bar
   * and the time text. It reposts itself only while isPlaying() is true, so a pause or stop ends
   * the chain; updateNowPlaying starts a new one.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int nowPlaying = audioService.getPosition();
          // -1 means the service has no position, so the clock shows 0:00 instead of a formatted
          // time.
          if (nowPlaying != -1) {
            seekBar.setProgress(nowPlaying);
            Radio3391.this.setTimeText(TimeFormatter.format(nowPlaying));
          } else {
            seekBar.setProgress(nowPlaying);
            Radio3391.this.setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        } else {
          int nowPlaying = audioService.getPosition();
          if (nowPlaying != -1) {
            Radio3391.this.setTimeText(TimeFormatter.format(nowPlaying));
          } else {
            Radio3391.this.setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds the screen, restores saved state and picks the playlist source. If the playlist manager
   * is still busy, the activity waits for its broadcast. With an expandable playlist it asks the
   * manager to load the saved file. Otherwise it builds the playlist straight from resource arrays
   * and fills the list.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.audio_list);

    // The radio controls layout replaces the stub; with NO_ID the inflated root keeps the id it
    // has in that layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated != null) {
        TextView title = (TextView) inflated.findViewById(R.id.track_title);
        if (title != null) {
          try {
            title.setTextColor(ColorParser.parse("#bebebe"));
          } catch (IllegalArgumentException e) {
            // Ignore bad color.
          }
        }
      } else {
        // inflate() gave no view, so the placeholder is hidden.
        stub.setVisibility(View.GONE);
      }
    }

    // The buttons can be missing from the inflated layout, so each one is wired only if it is
    // found; the three found here all route to onClick.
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

    // Resolved once per instance; -1 is the unset marker.
    if (themeId == -1) {
      themeId = ThemeHelper.getThemeId(Radio3391.this);
    }
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      ThemeHelper.setupActionBar(actionBar, false, actionBarStyler.getStyle(Radio3391.this, "list"));
      ThemeHelper.applyTheme(Radio3391.this, actionBar, themeId);
    }

    ListView listView = getListView();
    // A long press on a row opens the menu built in onCreateContextMenu.
    registerForContextMenu(listView);

    View frosting = findViewById(R.id.background_frosting);
    if (frosting != null) {
      // An ARGB colour with alpha 0x7f, so the gray laid over the background is about half
      // transparent.
      frosting.setBackgroundColor(0x7f333333);
    }

    // refreshList records that a track info lookup or the info dialog was in progress before
    // recreation; it changes the load below to ask for a fresh file.
    boolean refreshList = false;
    if (savedInstanceState != null) {
      // These keys match those written in onSaveInstanceState. Missing strings come back null and
      // missing booleans false.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");

      pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      refreshList = pendingTrack != null || showingTrackInfo;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // Puts the last title text back into the controls and into statusText.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    pendingAutoPlay = false;

    if (Radio3391_PlaylistManager.isLoadingOrExpanding(Radio3391.this)) {
      // A load or expand started earlier is still running.
      if (savedInstanceState == null) {
        // Only a fresh start recomputes expandability; a restored instance keeps the saved
        // PlaylistIsExpandable and NeedRefreshAction values.
        playlistExpandable = Playlist.isExpandable(Radio3391.this, R.array.Radio3391_track_types, R.array.Radio3391_track_files);
        needRefreshAction = playlistExpandable;
      }

      // A running expand is shown as the refresh spinner. Because the menu may not exist yet,
      // showRefreshing can defer it through startProgressWhenReady.
      if (Radio3391_PlaylistManager.isExpanding(Radio3391.this)) {
        showRefreshing();
      }
    } else {
      playlistExpandable = Playlist.isExpandable(Radio3391.this, R.array.Radio3391_track_types, R.array.Radio3391_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Maximum age passed in milliseconds: 86400000, which is 24 hours, for a normal start, and
        // 0 when a track info lookup or dialog was active before recreation.
        loadPlaylist(!showingTrackInfo && !refreshList ? 86400000L : 0L);
      } else {
        // Non-expandable path: all four resource arrays go into one playlist with automatic
        // advance and repeat off. In a new instance getPlaylistMode() sees neither a playlist nor
        // a service here, so shuffle starts as SEQUENTIAL.
        playlist =
            new Playlist.PlaylistExpander(Radio3391.this).setPath("Radio3391/radio_playlist_146691_130378_3391").addTracks(
                Radio3391.this,
                R.array.Radio3391_track_files,
                R.array.Radio3391_track_titles,
                R.array.Radio3391_track_descriptions,
                R.array.Radio3391_track_types).setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC).setShuffleMode(Radio3391.this.getPlaylistMode()).setRepeatMode(
                Playlist.RepeatMode.OFF).setOwner(Radio3391.this.getClass().getName()).build();
        refreshListAdapter(listView);
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    Radio3391.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    ActivityHelper.onCreate(Radio3391.this, (LinearLayout) findViewById(R.id.contentLayout));

    WindowHelper.setup(Radio3391.this);
    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
  }

  /**
   * Reads the play mode, binds the audio and cache services, and registers receivers for audio
   * state, ringtone results and playlist manager results, then refreshes the controls. onStop
   * undoes the bindings and registrations.
   */
  @Override
  protected void onStart() {
    super.onStart();

    ActivityHelper.onStart(this);

    ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

    playbackMode = PodcastPreferences.getPlayMode(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;

      // PLAYER_TYPE 3 is also sent with the play button's intent in onClick.
      Intent intent =
          new Intent("com.mivorio.dev130378.app146691.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // cacheBound turns true only in the connection callback, so this guard skips binding once the
    // cache service is connected.
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // These action strings have to match what AudioService broadcasts and the string comparisons
    // in AudioServiceReceiver.onReceive; the same holds for the two filters below and their
    // receivers.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev130378.app146691.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();

      if (audioReceiver != null) {
        Radio3391.this.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        Radio3391.this.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.mivorio.dev130378.app146691.Radio3391.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev130378.app146691.Radio3391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev130378.app146691.Radio3391.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev130378.app146691.Radio3391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev130378.app146691.Radio3391.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        Radio3391.this.registerReceiver(playlistReceiver, filter);
      }
    }

    // Does nothing until the audio service is connected and holds this playlist; the connection
    // callback calls it again.
    updateNowPlaying();
  }

  /**
   * On a restart with an expandable playlist, this repeats the step the manager last reported:
   * EXPANDED triggers a new expand, and SAVED reloads the file with the 24-hour limit. Any other
   * status leaves the playlist as it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      ActivityHelper.onRestart();

      PlaylistStatus playlistStatus = Radio3391_PlaylistManager.getStatus(Radio3391.this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Applied once and then cleared, so later resumes without a new save keep the user's current
    // scroll.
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
   * Persists the scroll position and player state each time the screen leaves the foreground, and
   * clears retainingConfig.
   */
  @Override
  protected void onPause() {
    ActivityHelper.onPause(this);

    super.onPause();
    savePreferences();
    retainingConfig = false;
  }

  @Override
  protected void onUserLeaveHint() {
    AudioService service = audioService;
  }

  /**
   * Releases what onStart acquired. The playlist is saved first unless the manager is already
   * saving or expanding. Then the sync task is cancelled, the services are unbound, the receivers
   * are unregistered and the clock timers are stopped.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Radio3391_PlaylistManager.isSavingOrExpanding(Radio3391.this)) {
      savePlaylist();
    }

    // cancel(true) ends the background loop at its next isCancelled() check, and the result is not
    // applied to the list.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      Radio3391.this.unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      Radio3391.this.unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioReceiver != null) {
      Radio3391.this.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      Radio3391.this.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      Radio3391.this.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    if (blinker != null) {
      blinker.stop();
    }
    if (timeCurrentView != null) {
      // Removes a pending progressUpdater run posted through this view.
      timeCurrentView.removeCallbacks(progressUpdater);
    }

    // Forgetting the title view makes the next updateNowPlaying look it up and write the title
    // again, because that method sets the title only when titleView is null.
    titleView = null;
    seekBar = null;

    // Clears the spinner together with the deferred-start flag.
    hideRefreshing();

    ActivityHelper.onStop(this);
  }

  /**
   * Cancels an unfinished track info lookup and drops the references to the service, the pending
   * item and the album art drawables.
   */
  @Override
  protected void onDestroy() {
    ActivityHelper.onDestroy(this);

    super.onDestroy();

    AudioService service = audioService;

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrack = null;

    audioService = null;

    if (albumArtView != null) {
      albumArtView.setImageDrawable(null);
      albumArtView.setBackgroundDrawable(null);
      albumArtView = null;
    }
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainNonConfigurationInstance();
  }

  /**
   * Saves the list scroll, the pending lookup item, the failed URL, the info dialog fields and the
   * playlist flags; onCreate reads the same keys back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The state is also kept in listState so that onResume can reapply it.
    listState = getListView().onSaveInstanceState();
    outState.putParcelable("listState", listState);

    // Written only when a lookup is pending, so after a restore getParcelable otherwise returns
    // null.
    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    outState.putString("LastBad7Html", lastFailedUrl);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing. Otherwise no value
    // is written, and onCreate falls back to 0.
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

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  /**
   * Runs after onStart and before onResume, which then applies listState.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    listState = savedInstanceState.getParcelable("listState");
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist built
   * without tracks, carrying the path and modes, goes into the manager's static slot. The intent
   * names the arrays, the save file and SAVE_AFTER_EXPANDING, so the manager writes the file
   * itself. PlaylistManagerReceiver handles the PLAYLIST_EXPANDED or ERROR broadcast that follows.
   */
  private void expandPlaylist() {
    Intent intent = null;
    intent =
        new Intent("com.mivorio.dev130378.app146691.Radio3391.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Radio3391_PlaylistManager.class);
    Playlist expandable =
        new Playlist.PlaylistExpander(Radio3391.this).setPath("Radio3391/radio_playlist_146691_130378_3391").setAdvanceMode(
            Playlist.AdvanceMode.AUTOMATIC).setShuffleMode(getPlaylistMode()).setRepeatMode(
            Playlist.RepeatMode.OFF).setOwner(Radio3391.this.getClass().getName()).build();
    if (expandable != null) {
      Radio3391_PlaylistManager.setPlaylist(expandable);
      intent.putExtra(
          "com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID",
          R.array.Radio3391_track_files);
      intent.putExtra(
          "com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Radio3391_track_titles);
      intent.putExtra(
          "com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Radio3391_track_descriptions);
      intent.putExtra(
          "com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Radio3391_track_types);
      intent.putExtra(
          "com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME",
          "Radio3391_playlist.json");
      intent.putExtra(
          "com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
          true);
      Radio3391.this.startService(intent);

      showRefreshing();
    } else {
      Toast.makeText(Radio3391.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      refreshListAdapter(getListView());
    }
  }

  /**
   * Creates the adapter on first use and otherwise points it at the current playlist. It then
   * restores the scroll position written by savePreferences and serves a pending autoplay.
   */
  @SuppressWarnings("unchecked")
  private void refreshListAdapter(ListView listView) {
    if (listView == null) {
      return;
    }
    if (getListAdapter() == null) {
      setListAdapter(new PlaylistAdapter(
          Radio3391.this,
          playlist,
          R.layout.audio_list_row_radio3391));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Defaults of 0 and 0 put the first row at the top when nothing was saved.
    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
    if (settings != null) {
      final int listIndex = settings.getInt("listIndex", 0);
      final int listTop = settings.getInt("listTop", 0);
      getListView().setSelectionFromTop(listIndex, listTop);
    }

    // Track 0 starts when the service is stopped, or when it is paused on some other playlist; a
    // service paused on this playlist stays paused. Once the service exists the flag is cleared
    // either way.
    if (pendingAutoPlay && playlist != null && audioService != null) {
      boolean pendingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !pendingPlaylist)) {
        playTrackAt(0);
      }
      pendingAutoPlay = false;
    }
  }

  /**
   * position is used as an index into both the playlist and the adapter, so the two have to list
   * the same items in the same order.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    // The adapter's item only gates the call; the service plays by the index sent in the intent,
    // from the playlist it has just been given.
    AudioItem newTrack = (AudioItem) getListAdapter().getItem(position);
    if (newTrack != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.updatePlaylist();
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", position);
      Radio3391.this.startService(intent);
      // Clearing titleView makes updateNowPlaying write the new track's title.
      titleView = null;

      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        // updateNowPlaying() should be called from onServiceConnected().
      } else {
        updateNowPlaying();
      }
    }
  }

  /**
   * Any position that is negative after adding listOffset is ignored.
   */
  @Override
  protected void onListItemClick(ListView listView, View view, int position, long id) {
    int clickedPosition = position + listOffset;
    if (clickedPosition >= 0) {
      playTrackAt(clickedPosition);
    }

    super.onListItemClick(listView, view, position, id);
  }

  /**
   * Applies a repeat mode to the service and to the local playlist, and stores its name under
   * REPEAT_MODE in the shared AudioActivity preferences with a synchronous commit(). A non-empty
   * msg is shown as a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeat, String msg) {
    if (audioService != null) {
      audioService.setRepeatMode(repeat);
    }

    if (playlist != null) {
      playlist.setRepeatMode(repeat);
    }

    SharedPreferences settings = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeat.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Follows the same pattern for shuffle, but it updates the service's own playlist object, which
   * may differ from the local one, and stores the mode under PLAYLIST_MODE.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffle, String msg) {
    if (playlist != null) {
      playlist.setShuffleMode(shuffle);
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.setShuffleMode(shuffle);
    }

    SharedPreferences settings = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffle.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Prefers the local playlist's mode, then the service's, and falls back to SEQUENTIAL when
   * neither exists.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.getShuffleMode();
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Records the first visible row and its top edge in pixels. Example: scrolled so that row 12 is
   * first with 30 pixels above the list edge, it stores listIndex 12 and listTop -30, which
   * refreshListAdapter passes to setSelectionFromTop. With no rows shown, top is 0.
   */
  private void savePreferences() {
    final int index = getListView().getFirstVisiblePosition();
    View view = getListView().getChildAt(0);
    final int top = view == null ? 0 : view.getTop();

    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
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
   * Inflates the list menu and then the default menu into the same Menu. The share item is either
   * wired to a ShareActionProvider or removed, and the refresh item is kept only when
   * needRefreshAction holds.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareProviderEnabled) {
      // Set file with share history to the provider and set the share intent.
      MenuItem actionItem = menu.findItem(R.id.share);
      if (actionItem != null) {
        ShareActionProvider actionProvider = (ShareActionProvider) actionItem.getActionProvider();
        if (actionProvider != null) {
          actionProvider.setShareHistoryFileName("share_history.xml");
          Intent intent = createShareIntent();
          actionProvider.setShareIntent(intent);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    inflater.inflate(R.menu.default_options_menu, menu);
    // A spinner requested before the menu existed is started here, now that refreshMenuItem is
    // set.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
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

  /**
   * Handles the stop, refresh, share, shuffle, repeat and go-to-current items. Items marked as
   * consumed end here. The rest go on to ThemeHelper and then the superclass, and that includes
   * the shuffle cases, which leave itemConsumed false.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean itemConsumed = false;
    switch (item.getItemId()) {
      case R.id.stop:
        itemConsumed = true;
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          Radio3391.this.startService(intent);
        }
        break;
      case R.id.refresh:
        // Saves the scroll position before expanding so that refreshListAdapter can put the list
        // back when the new playlist arrives.
        itemConsumed = true;
        savePreferences();
        expandPlaylist();
        break;
      case R.id.share:
        itemConsumed = true;
        startActivity(createShareIntent());
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        // Without a playlist the repeat items are not consumed and are passed on.
        if (playlist != null) {
          itemConsumed = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          itemConsumed = true;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          itemConsumed = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;
      case R.id.goto_current_track:
        itemConsumed = true;
        if (playlist != null) {
          AudioService service = audioService;
          // isPlaylistPlaying() is evaluated first and is false when audioService is null, so
          // service is non-null in the later calls. The break inside the if leaves the switch and
          // skips the toast.
          if (isPlaylistPlaying() && service.hasTrack() && service.getPlaylist().getCurrentIndex() != -1) {
            getListView().setSelection(service.getPlaylist().getCurrentIndex());
            break;
          }
        }
        Toast.makeText(Radio3391.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
    }

    return itemConsumed || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
  }

  /**
   * True only when a service is bound and its playlist passes isSamePlaylist against ours. It
   * gates the state receiver, the play controls and the routing of next and previous.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Builds the long-press menu for a row. Each item's id is the raw adapter position and its group
   * id names the action; onContextItemSelected adds listOffset to the id to find the playlist
   * index.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    int adjustedPos = info.position + listOffset;

    if (playlist == null || !playlist.isValidIndex(adjustedPos)) {
      // Didn't click on an item.
      return;
    }

    AudioItem item = playlist.getItem(adjustedPos);
    // Without an item the header falls back to the generic title, and only the ringtone,
    // notification, alarm and share entries can appear.
    if (item != null) {
      menu.setHeaderTitle(item.getTitle());
      menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
      // Cache entries only for tracks that can be downloaded: groups 11 download and play, 12
      // download, 13 cancel, 18 reset position, 19 delete.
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

    // The ringtone entry also needs a phone radio, as reported by hasTelephony.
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

  /**
   * Dispatches on the group id set in onCreateContextMenu and turns the item id back into a
   * playlist index. Groups not handled here go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem menuItem) {
    // Row positions are never negative, so an id of -1 goes straight to the superclass.
    if (menuItem.getItemId() == -1) {
      return super.onContextItemSelected(menuItem);
    }

    boolean menuConsumed = false;
    Intent intent = null;
    AudioItem item = null;
    // Group ids 1–4, 6, 11–13, 18 and 19 match those added in onCreateContextMenu. Any change to
    // one side must be made on the other.
    int position = menuItem.getItemId() + listOffset;
    switch (menuItem.getGroupId()) {
      case 1:
        menuConsumed = true;
        if (ringtoneMenuEnabled) {
          setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        menuConsumed = true;
        if (notificationMenuEnabled) {
          setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        menuConsumed = true;
        if (alarmMenuEnabled) {
          setAsRingtone(position, RingtoneManager.TYPE_ALARM);
        }
        break;
      case 4:
        // The share text comes from buildShareText, and the app-name text is used when that text
        // is empty.
        menuConsumed = true;
        if (shareMenuEnabled) {
          if (playlist != null) {
            item = playlist.getItem(position);
            if (item != null) {
              String pageUrl = buildShareText(item);
              if (pageUrl.length() == 0) {
                pageUrl = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, pageUrl);
            } else {
              Toast.makeText(
                  Radio3391.this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG)
                  .show();
            }
          } else {
            Toast.makeText(Radio3391.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        if (intent != null) {
          startActivity(intent);
        }
        break;
      case 6:
        // Stores the row as pendingTrack; showing dialog 3 runs onPrepareDialog, which starts the
        // lookup.
        menuConsumed = true;
        item = null;
        if (playlist != null) {
          item = playlist.getItem(position);
          if (item != null) {
            item.getType().isLiveStream();
            pendingTrack = item;
            showDialog(3);
          }
        }
        break;
      case 11:
        // Download and play goes through the bound cache service when present, or otherwise
        // through a DOWNLOAD intent with AUTOPLAY true. Live streams and items that are not
        // downloadable are skipped.
        menuConsumed = true;
        item = null;
        if (playlist != null) {
          item = playlist.getItem(position);
          if (item != null && item.isDownloadable() && !(item.getType().isLiveStream())) {
            if (cacheService != null) {
              cacheService.download(item.getUri(), false, true);
            } else {
              intent =
                  new Intent(
                      "com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              intent.putExtra(
                  "com.mivorio.dev130378.app146691.extra.FROM_URI",
                  item.getUri());
              intent.putExtra(
                  "com.mivorio.dev130378.app146691.extra.AUTOPLAY",
                  true);
              startService(intent);
            }
          }
        }
        break;
      case 12:
        // Same as download and play, but without playing afterwards.
        menuConsumed = true;
        item = null;
        if (playlist != null) {
          item = playlist.getItem(position);
          if (item != null && item.isDownloadable() && !(item.getType().isLiveStream())) {
            if (cacheService != null) {
              cacheService.download(item.getUri(), false, false);
            } else {
              intent =
                  new Intent(
                      "com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              intent.putExtra(
                  "com.mivorio.dev130378.app146691.extra.FROM_URI",
                  item.getUri());
              intent.putExtra(
                  "com.mivorio.dev130378.app146691.extra.AUTOPLAY",
                  false);
              startService(intent);
            }
          }
        }
        break;
      case 13:
        // Cancelling needs the bound cache service; there is no intent fallback.
        menuConsumed = true;
        if (playlist != null && cacheService != null) {
          item = playlist.getItem(position);
          if (item != null) {
            cacheService.cancelDownload(item.getUri());
          }
        }
        break;
      case 14:
        menuConsumed = true;
        playTrackAt(position);
        break;
      case 15:
        menuConsumed = true;
        playTrackAt(position);
        break;
      case 16:
        // Pauses only when the row is the current track of the playlist the service is playing;
        // group 17 does the same with stop.
        menuConsumed = true;
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
          if (playlist.isCurrentIndex(position)) {
            audioService.updatePlaylist();
            audioService.setAutoPlay(false);
            intent =
                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            Radio3391.this.startService(intent);
          }
        }
        break;
      case 17:
        menuConsumed = true;
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
          if (playlist.isCurrentIndex(position)) {
            audioService.updatePlaylist();
            audioService.setAutoPlay(false);
            intent =
                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            Radio3391.this.startService(intent);
          }
        }
        break;
      case 18:
        // Resets a track's saved position. For the service's current track the service itself is
        // reset as well; for any other row only the cache progress is zeroed, which needs the
        // cache service. The list is redrawn only when something changed.
        menuConsumed = true;
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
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
          }
          if (changed) {
            BaseAdapter adapter = (BaseAdapter) getListAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        // Delete follows the same bound-service-or-intent pattern as download.
        menuConsumed = true;
        item = null;
        if (playlist != null) {
          item = playlist.getItem(position);
          if (item != null) {
            if (cacheService != null) {
              cacheService.delete(item.getUri());
            } else {
              intent =
                  new Intent(
                      "com.mivorio.dev130378.app146691.AudioCache.action.DELETE",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              intent.putExtra(
                  "com.mivorio.dev130378.app146691.extra.FROM_URI",
                  item.getUri());
              startService(intent);
            }
          }
        }
        break;
    }

    return menuConsumed || super.onContextItemSelected(menuItem);
  }

  /**
   * Turns a Shoutcast lookup result into dialog fields on the handler's thread. Artist, album and
   * year are blanked because this path supplies only the title and the Shoutcast block.
   */
  private void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    pendingTrack = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          Radio3391.this.removeDialog(3);

          // Null, or the value returned by ShoutcastInfo.empty() compared with ==, gives a
          // title-only dialog with no Shoutcast section.
          if (info == null || info == ShoutcastInfo.empty()) {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
          } else {
            String newline = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item title, a blank line and then
            // the song. Example: item "Station" and song "Tune" give "Station", an empty line,
            // then "Tune".
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
            } else {
              trackInfoTitle = item.getTitle();
            }

            // Status 0 reads as offline and any other value as online. It is followed by lines for
            // current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast =
                (info.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    + newline
                    + getString(
                        R.string.metadata_current_listeners,
                        Integer.valueOf(info.getCurrentListeners()),
                        Integer.valueOf(info.getUniqueListeners()))
                    + newline
                    + getString(
                        R.string.metadata_peak_listeners,
                        Integer.valueOf(info.getPeakListeners()))
                    + newline
                    + getString(
                        R.string.metadata_max_listeners,
                        Integer.valueOf(info.getMaxListeners()))
                    + newline
                    + getString(
                        R.string.metadata_bitrate,
                        Integer.valueOf(info.getBitrate()));
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.getDescription();
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          isNewUrl(item.getUri());
        }
      });
    }
  }

  /**
   * False for a null URL or for the URL that last failed with status -3 or -1, so onPrepareDialog
   * shows empty info for that station instead of querying it again.
   */
  private boolean isNewUrl(String url) {
    if (url != null && !url.equals(lastFailedUrl)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Managed dialogs: 0 comes from DialogFactory, 2 is the track info dialog, and 3 is the
   * indeterminate progress shown during a lookup. The inflated view of dialog 2 is kept in
   * trackInfoView for onPrepareDialog to fill.
   */
  @Override
  protected Dialog onCreateDialog(int dialogId) {
    Dialog dialog;
    switch (dialogId) {
      case 0:
        dialog = DialogFactory.create(this);
        break;
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog =
            new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int which) {
                    // OK and cancel both clear showingTrackInfo, so a later recreation does not
                    // treat the dialog as open.
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                  }
                })
                .create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // Cancelling the progress dialog cancels the running lookup and discards the dialog,
            // so the next showDialog(3) builds a new one.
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
        dialog = super.onCreateDialog(dialogId);
        break;
    }

    return dialog;
  }

  /**
   * Runs before each showDialog. For dialog 2 it copies the trackInfo fields into the kept view,
   * and for dialog 3 it starts the lookup for pendingTrack.
   */
  @Override
  protected void onPrepareDialog(int dialogId, final Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);

    if (dialogId == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            title.setText(trackInfoTitle);
          } else {
            title.setText(getString(R.string.track_has_no_title));
          }
        }

        // Each optional section is a heading, a divider line and a text view. All three are hidden
        // when the value is null or empty and shown with the text otherwise; the album, year,
        // Shoutcast and description blocks below repeat this.
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistHeadingLine != null) {
            artistHeadingLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistHeadingLine != null) {
            artistHeadingLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumHeadingLine != null) {
            albumHeadingLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumHeadingLine != null) {
            albumHeadingLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearHeadingLine != null) {
            yearHeadingLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearHeadingLine != null) {
            yearHeadingLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastHeadingLine != null) {
            shoutcastHeadingLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastHeadingLine != null) {
            shoutcastHeadingLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionHeadingLine != null) {
            descriptionHeadingLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionHeadingLine != null) {
            descriptionHeadingLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so that the scroll happens after the new text has been laid out; before
              // layout the scroll view has no content height to scroll over.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    } else if (dialogId == 3) {
      // There are three lookup routes. Live streams query Shoutcast unless the URL failed before,
      // assets are read through a file descriptor, and anything else is fetched by RemoteInfoTask.
      // Successful results end in showDialog(2).
      final AudioItem item = pendingTrack;
      if (item != null) {
        if (item.getType().isLiveStream()) {
          if (isNewUrl(item.getUri())) {
            pendingTrack = item;
            ShoutcastTask.MetadataCallback callback = new ShoutcastTask.MetadataCallback() {
              @Override
              public final void onMetadata(ShoutcastInfo info) {
                onTrackInfoLoaded(item, info);
              }

              @Override
              public final void onError(String url, int status) {
                switch (status) {
                  // Only these two statuses record the URL as failed; any other error leaves it
                  // open for a retry next time.
                  case -3:
                  case -1:
                    lastFailedUrl = url;
                    break;
                  default:
                    break;
                }
              }
            };

            trackInfoTask = new ShoutcastTask(callback);
            ((ShoutcastTask) trackInfoTask).execute(item.getUri());
          } else {
            // A URL that failed before skips the network and opens the dialog with only the title
            // and description.
            onTrackInfoLoaded(item, ShoutcastInfo.empty());
          }
        } else {
          pendingTrack = item;
          // Shared by the asset and remote tasks; a null TrackInfo leaves artist, album and year
          // empty.
          TrackInfoCallback callback = new TrackInfoCallback() {
            @Override
            public final void onTrackInfo(TrackInfo trackInfo) {
              removeDialog(3);
              pendingTrack = null;
              trackInfoTitle = item.getTitle();
              if (trackInfo != null) {
                trackInfoArtist = trackInfo.getArtist();
                trackInfoAlbum = trackInfo.getAlbum();
                trackInfoYear = trackInfo.getYear();
              } else {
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
            trackInfoTask = new AssetInfoTask(callback);
            try {
              String relativeFile = item.getUri();
              // Asset paths are relative to the playlist folder. Example: folder "radio" and uri
              // "a.mp3" open "radio/a.mp3", while an empty or null folder opens the uri as given.
              String audioFolder = playlist != null ? playlist.getFolder() : null;
              if (audioFolder != null && !"".equals(audioFolder)) {
                relativeFile = audioFolder + "/" + relativeFile;
              }
              AssetFileDescriptor afd = getAssets().openFd(relativeFile);
              ((AssetInfoTask) trackInfoTask).execute(afd);
            } catch (IOException ioe) {
              // If the asset cannot be opened, the info dialog is still shown through the handler,
              // with title and description only.
              ioe.printStackTrace();
              trackInfoTask = null;
              pendingTrack = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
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
          } else {
            trackInfoTask = new RemoteInfoTask(callback);
            ((RemoteInfoTask) trackInfoTask).execute(item.getUri());
          }
        }
      } else {
        // With nothing pending, the progress dialog is removed and a toast reports that no track
        // info could be fetched.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(3);
              Toast.makeText(
                  Radio3391.this,
                  R.string.unable_to_get_track_info,
                  Toast.LENGTH_LONG)
                  .show();
            }
          });
        }
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports no phone.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Hands a track to SetRingtoneService after checking, in order: external storage is mounted, a
   * playlist exists, the index is valid, the item is not a live stream, and for the ringtone type
   * a phone radio exists. Each failed check shows its own toast. The service answers with the
   * actions SetRingtoneReceiver listens for.
   */
  private void setAsRingtone(int position, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }

        if (item != null) {
          if (item.getType().isLiveStream()) {
            Toast.makeText(
                Radio3391.this,
                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                Toast.LENGTH_LONG)
                .show();
          } else {
            if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(Radio3391.this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
              intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              Toast.makeText(Radio3391.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(
              Radio3391.this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(
            Radio3391.this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG)
            .show();
      }
    } else {
      Toast.makeText(Radio3391.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Names the sound type for toasts. setAsRingtone is called only with the three RingtoneManager
   * types handled here; any other value throws.
   */
  private String ringtoneTypeName(int type) {
    String typeName;
    switch (type) {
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
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
  }

  /**
   * Builds the share intent for the options menu. Text from a bound service with a track comes
   * first: its now-playing text wrapped in listening_to, then the track URL if there is one.
   * Otherwise the playlist's current item is used, and an empty result falls back to the app name.
   */
  private Intent createShareIntent() {
    String pageUrl = "";
    if (audioService != null && audioService.hasTrack()) {
      String trackTitle = audioService.getNowPlayingText();
      // The no_track text is not shared as a title.
      if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
        pageUrl = getString(R.string.listening_to, trackTitle);
      }
      AudioItem item = audioService.getCurrentItem();
      if (item != null && item.hasUrl()) {
        if (pageUrl.length() > 0) {
          pageUrl += " ";
        }
        pageUrl += item.getUri();
      }
    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
      pageUrl = buildShareText(playlist.getCurrentItem());
    }
    if (pageUrl.length() == 0) {
      pageUrl = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
    }

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, pageUrl);

    return intent;
  }

  /**
   * Formats "Title (Artist, Album, Year) uri", leaving out absent parts, and wraps the result in
   * listening_to. Example: title "T", no artist, album "B", no year and no URL give "T (B)".
   * Without a title, only the URI is used, or an empty string.
   */
  private String buildShareText(AudioItem item) {
    String pageUrl = "";
    if (item != null) {
      pageUrl = item.getTitle();
      if (pageUrl != null && pageUrl.length() > 0) {
        String artist = item.getArtist();
        String album = item.getAlbum();
        String year = item.getYear();

        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        if (hasArtist || hasAlbum || hasYear) {
          pageUrl += " (";
          if (hasArtist) {
            pageUrl += artist;
            if (hasAlbum) {
              pageUrl += ", " + album;
            }
            if (hasYear) {
              pageUrl += ", " + year;
            }
          } else if (hasAlbum) {
            pageUrl += album;
            if (hasYear) {
              pageUrl += ", " + year;
            }
          } else if (hasYear) {
            pageUrl += year;
          }
          pageUrl += ")";
        }

        if (item.hasUrl()) {
          if (pageUrl.length() > 0) {
            pageUrl += " ";
          }
          pageUrl += item.getUri();
        }
      } else {
        pageUrl = item.getUri();
        if (pageUrl != null && pageUrl.length() > 0) {
          pageUrl = item.getUri();
        } else {
          pageUrl = "";
        }
      }
    }

    return getString(R.string.listening_to, pageUrl);
  }

  /**
   * Transport buttons. Play hands the current playlist and index to the service, while pause and
   * stop only send intents. Previous and next go to the service when it plays this playlist;
   * otherwise they move the local index and redraw the list.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    int id = view.getId();

    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.updatePlaylist();
        Intent intent =
            new Intent(audioService.getPlayAction(), null, Radio3391.this, audioService.getClass());
        // Falls back to index 0 when there is no playlist.
        intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
        Radio3391.this.startService(intent);
      }

    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent =
            new Intent(audioService.getPauseAction(), null, Radio3391.this, audioService.getClass());
        Radio3391.this.startService(intent);
      }

    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent =
            new Intent(audioService.getStopAction(), null, Radio3391.this, audioService.getClass());
        Radio3391.this.startService(intent);
      }
    } else if (id == R.id.prev) {
      if (isPlaylistPlaying()) {
        Intent intent =
            new Intent(audioService.getPreviousAction(), null, Radio3391.this, audioService.getClass());
        Radio3391.this.startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        @SuppressWarnings("unchecked")
        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(Radio3391.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

    } else if (id == R.id.next) {
      if (isPlaylistPlaying()) {
        Intent intent =
            new Intent(audioService.getNextAction(), null, Radio3391.this, audioService.getClass());
        Radio3391.this.startService(intent);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceMode.MANUAL);
        @SuppressWarnings("unchecked")
        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(Radio3391.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

    } else if (id == R.id.indicator_shuffle_box) {
      // Toggles between SEQUENTIAL and SHUFFLE and announces the new state in a toast.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }

    } else if (id == R.id.indicator_repeat_box) {
      // Cycles from off to one track, to all tracks, and back to off. With no playlist the current
      // mode counts as off, so the first tap turns on single-track repeat.
      Playlist.RepeatMode mode = (playlist != null ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF);
      switch (mode) {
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

  /**
   * Shows the spinner in the refresh item, or records the request in startProgressWhenReady when
   * the menu is not built yet.
   */
  private void showRefreshing() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshing() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    startProgressWhenReady = false;
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio3391 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  // Carries the service's current track and player state over to the new playlist,
  // then hands the playlist to the service.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // There is nothing to hand over without a service or a new playlist.
    if (audioService == null || newPlaylist == null) {
      return;
    }
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      // When the service's playlist already equals the activity's playlist, which the callers have
      // just set to newPlaylist, only the playback state is copied. Otherwise a different playlist
      // makes the method return and leaves the service untouched, while the same playlist gets its
      // current index carried over.
      if (!servicePlaylist.isEqualTo(playlist)) {
        if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
          return;
        }
        int currentTrack = servicePlaylist.getCurrentIndex();
        // The service's index is trusted only if it points at the item actually playing. Otherwise
        // the playing item is searched for in the new playlist, first as an item and then by URI;
        // -1 or an invalid index leaves the new playlist's index unchanged.
        if (currentTrack == -1
          || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
          AudioItem nowPlayingTrack = audioService.getCurrentItem();
          if (nowPlayingTrack != null) {
            currentTrack = newPlaylist.indexOf(nowPlayingTrack);
            if (currentTrack == -1) {
              currentTrack = newPlaylist.indexOfUri(nowPlayingTrack.getUri());
            }
          } else {
            currentTrack = -1;
          }
        }
        if (newPlaylist.isValidIndex(currentTrack)) {
          newPlaylist.setCurrentIndex(currentTrack);
        }
      }
      // The playback state is copied whenever the service had a playlist, even when the index was
      // not moved.
      newPlaylist.setPlaybackState(audioService.getState());
    }

    audioService.setPlaylist(newPlaylist);
    audioService.updatePlaylist();
  }

  /**
   * Applies playlist manager results. A loaded or expanded playlist replaces the activity's
   * playlist with repeat off and the current shuffle mode, is synced into the audio service and is
   * shown in the list; a loaded one is also saved back.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev130378.app146691.Radio3391.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced, so it compares the service's playlist with the
        // old one. It is true when the service has no playlist or holds the same one.
        boolean forcePlay = (audioService != null)
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(
            Radio3391.this.playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist managerPlaylist = Radio3391_PlaylistManager.getPlaylist();

        if (managerPlaylist != null) {
          Radio3391.this.playlist = managerPlaylist;

          Radio3391.this.playlist.setRepeatMode(repeatMode);
          Radio3391.this.playlist.setShuffleMode(shuffleMode);
          syncServicePlaylist(Radio3391.this.playlist);

          refreshListAdapter(getListView());

          savePlaylist();

          if (forcePlay) {
            audioService.setPlaylist(Radio3391.this.playlist);
            audioService.updatePlaylist();
          }

          // Restores the now-playing controls, and the blinking clock for a paused service.
          Radio3391.this.updateNowPlaying();
          if (audioService != null && isPlaylistPlaying()
            && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
            blinker.start();
          }
        }
      } else if ("com.mivorio.dev130378.app146691.Radio3391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When the saved playlist could not be loaded, it is rebuilt by expanding.
        expandPlaylist();
      } else if ("com.mivorio.dev130378.app146691.Radio3391.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean forcePlay = (audioService != null)
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(
            Radio3391.this.playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist managerPlaylist = Radio3391_PlaylistManager.getPlaylist();
        if (managerPlaylist != null) {
          Radio3391.this.playlist = managerPlaylist;

          Radio3391.this.playlist.setRepeatMode(repeatMode);
          Radio3391.this.playlist.setShuffleMode(shuffleMode);
          syncServicePlaylist(Radio3391.this.playlist);

          refreshListAdapter(getListView());

          if (forcePlay) {
            audioService.setPlaylist(Radio3391.this.playlist);
            audioService.updatePlaylist();
          }
        }

        // The spinner is cleared even when the manager had no playlist to hand over.
        hideRefreshing();
      } else if ("com.mivorio.dev130378.app146691.Radio3391.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev130378.app146691.Radio3391.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusMsg = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS");
        if (statusMsg == null) {
          return;
        }
        // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
        // constant. Only ERROR_EXPANDING has an effect here: it clears the spinner.
        PlaylistStatus status = PlaylistStatus.valueOf(statusMsg);
        switch (status) {
          case ERROR_EXPANDING:
            hideRefreshing();
            break;
          default:
            break;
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
   * Mirrors AudioService broadcasts in the controls. Every broadcast is ignored unless the service
   * is playing this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlaylistPlaying()) {
        return;
      }

      if ("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED".equals(action)) {
        String stateMsg = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 0);
        // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateMsg);

        switch (state) {
          // Preparing shows the new title, the pause button and a steady 0:00 clock.
          case Preparing:
            if (audioService != null) {
              Radio3391.this.setTrackTitle(audioService.getNowPlayingText());
            }
            Radio3391.this.updatePlayControls(true);
            if (blinker != null && timeCurrentView != null) {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            Radio3391.this.setTimeText("0:00");
            break;
          case Playing:
            // Playing lets updateNowPlaying set the time and restart the one-second poll.
            updateNowPlaying();
            Radio3391.this.updatePlayControls(true);
            if (blinker != null && timeCurrentView != null) {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          // Paused brings the play button back and makes the clock blink.
          case Paused:
            Radio3391.this.updatePlayControls(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          // Stopped looks the seek bar up again if needed, resets the clock and stops its
          // blinking, and blanks the title unless it is no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            Radio3391.this.setTimeText("0:00");
            Radio3391.this.updatePlayControls(false);
            if (blinker != null && timeCurrentView != null) {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              Radio3391.this.setTrackTitle("");
            }
            break;
          default:
            break;
        }

        // Rows are redrawn after every state change so they can reflect the new state.
        @SuppressWarnings("unchecked")
        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek position goes as given to the seek bar and to TimeFormatter, and is 0 when the
        // extra is missing.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          Radio3391.this.setTimeText(TimeFormatter.format(seekPosition));
        } else {
          int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
          Radio3391.this.setTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text shows no_track. A non-empty text that arrives while the service is stopped
        // and the status text is not no_track blanks the title instead.
        String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT");
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else if (audioService != null
          && audioService.getState() == AudioService.PlaybackState.Stopped
          && statusText != null
          && !statusText.equals(getString(R.string.no_track))) {
          nowPlaying = "";
        }
        Radio3391.this.setTrackTitle(nowPlaying);
      } else if ("com.mivorio.dev130378.app146691.broadcast.ERROR".equals(action)) {
        String errorMsg = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE");
        if (errorMsg != null) {
          Radio3391.this.setTrackTitle(errorMsg);
        }
      }
    }
  }

  /**
   * Asks the manager to load Radio3391_playlist.json, passing maxAge as MAX_AGE_MILLISECS; callers
   * use 86400000 (24 hours) or 0. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = null;
    intent =
        new Intent("com.mivorio.dev130378.app146691.Radio3391.PlaylistManager.action.LOAD", null, this, Radio3391_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio3391_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    Radio3391.this.startService(intent);
  }

  private void savePlaylist() {
    Intent intent =
        new Intent("com.mivorio.dev130378.app146691.Radio3391.PlaylistManager.action.SAVE", null, Radio3391.this, Radio3391_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio3391_playlist.json");
    // The playlist travels through the manager's static slot rather than the intent, so it is set
    // before the service is started.
    Radio3391_PlaylistManager.setPlaylist(playlist);
    Radio3391.this.startService(intent);
  }

  /**
   * Background pass that brings the cache entries in line with the playlist. For cached entries it
   * clears the cached flag when caching is off or the file is gone. With the audio service bound
   * it also starts queued downloads when auto-download is on, resets stale PLAYING or STREAMING
   * states and marks the now-playing item. It returns whether anything changed so onPostExecute
   * can redraw the list.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio3391 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      // With no playlist or no cache service there is nothing to compare, and the result is false.
      if (activity.playlist == null || activity.cacheService == null) {
        if (activity.playlist != null) {
          AudioCacheService cacheService = activity.cacheService;
        }
        return new Boolean(changed);
      }

      boolean manageCache = CachePrefs.isCacheEnabled();
      boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

      if (activity.audioService != null) {
        boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
        AudioItem nowPlaying;
        // When the service plays another playlist, nowPlaying is AudioItem.empty(), and
        // playlistIsPlaying being false keeps every item out of the live-state branch below.
        if (playlistIsPlaying) {
          nowPlaying = activity.audioService.getCurrentItem();
        } else {
          nowPlaying = AudioItem.empty();
        }

        // The loop checks isCancelled() on every step, so the cancel in onStop ends it early.
        int count = activity.playlist.size();
        for (int i = 0; i < count && !isCancelled(); ++i) {
          AudioItem item = activity.playlist.getItem(i);
          if (item == null) {
            continue;
          }
          String cacheUrl = item.getUri();
          boolean isNowPlaying = item.isSameAs(nowPlaying);

          // Bring the cache in line with the playlist
          if (activity.cacheService.contains(cacheUrl)) {
            CacheItem item1 = activity.cacheService.getItem(cacheUrl);
            if (item1.isCached()) {
              // Drop the cache entry when its file is missing or caching is off.
              boolean isCached =
                  manageCache
                      && activity.cacheService != null
                      && cacheUrl != null
                      && cacheUrl.length() > 0
                      && (new File(activity.cacheService.getPath(cacheUrl))).exists();
              if (!isCached) {
                activity.cacheService.setCached(cacheUrl, false);
                changed = true;
              }
            }

            CacheItem.CacheState state = item1.getState();
            // Example: with auto-download on, an entry in QUEUED for a downloadable, non-live item
            // starts a plain download without autoplay; with auto-download off, a queued entry is
            // left alone.
            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
              if (item.isDownloadable() && !(item.getType().isLiveStream())) {
                activity.cacheService.download(item.getUri(), false, false);
              }
            } else if ((state == CacheItem.CacheState.PLAYING
              || state == CacheItem.CacheState.STREAMING)
              && (!playlistIsPlaying || !isNowPlaying)) {
              // The item is marked as playing or streaming but isn't the current track, so reset it to stopped.
              activity.cacheService.setState(cacheUrl, CacheItem.CacheState.STOPPED);
              changed = true;
            }
          }

          // The current item gets STREAMING or PLAYING while the service plays and PAUSED while it
          // is paused; a stopped service leaves its state untouched.
          if (playlistIsPlaying && isNowPlaying) {
            if (activity.audioService.isPlaying()) {
              if (activity.audioService.isStreaming()) {
                activity.cacheService.setState(cacheUrl, CacheItem.CacheState.STREAMING);
                changed = true;
              } else {
                activity.cacheService.setState(cacheUrl, CacheItem.CacheState.PLAYING);
                changed = true;
              }
            } else if (activity.audioService.isPaused()) {
              activity.cacheService.setState(cacheUrl, CacheItem.CacheState.PAUSED);
              changed = true;
            }
          }
        }
      } else {
        // Without the audio service, only the cached-file check runs.
        int count = activity.playlist.size();
        for (int i = 0; i < count && !isCancelled(); ++i) {
          AudioItem item = activity.playlist.getItem(i);
          if (item == null) {
            continue;
          }
          String cacheUrl = item.getUri();
          if (activity.cacheService.contains(cacheUrl) && activity.cacheService.getItem(cacheUrl).isCached()) {
            boolean isCached =
                manageCache
                    && activity.cacheService != null
                    && cacheUrl != null
                    && cacheUrl.length() > 0
                    && (new File(activity.cacheService.getPath(cacheUrl))).exists();
            if (!isCached) {
              activity.cacheService.setCached(cacheUrl, false);
              changed = true;
            }
          }
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * The list is redrawn only for a run that was not cancelled and changed something.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled()) {
        if (changed) {
          BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Empty or null messages are ignored.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(Radio3391.this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * Refreshes the title, clock, poll and buttons from the service, but only when it is playing
   * this playlist. The title is written only when titleView is null, which is the case on first
   * use and after onStop or playTrackAt clear it.
   */
  private void updateNowPlaying() {
    if (audioService == null || !isPlaylistPlaying()) {
      return;
    }

    if (audioService.hasTrack()) {
      if (titleView == null) {
        setTrackTitle(audioService.getNowPlayingText());
      }
      int nowPlaying = audioService.getPosition();
      if (nowPlaying != -1) {
        setTimeText(TimeFormatter.format(nowPlaying));
      } else {
        setTimeText("0:00");
      }
      if (audioService.isPlaying() && timeCurrentView != null) {
        // Removing any pending run first keeps a single poll chain; otherwise each call would add
        // another chain and the clock would update more than once a second.
        timeCurrentView.removeCallbacks(progressUpdater);
        timeCurrentView.postDelayed(progressUpdater, 1000);
      }
    } else {
      setTimeText("0:00");
    }
    // Also reached for a service without a track, so the buttons still follow isPlaying().
    updatePlayControls(audioService.isPlaying());
  }

  /**
   * When both buttons exist, exactly one is visible: pause only while this playlist is playing,
   * and play otherwise. Missing buttons are looked up again on each call until they are found.
   */
  private void updatePlayControls(boolean isPlaying) {
    boolean showPause = isPlaying && isPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Looks the clock view up on first use; in a layout without it, this does nothing.
   */
  private void setTimeText(String timeText) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(timeText);
    }
  }

  /**
   * statusText is updated even when the view is missing, so the text is still saved and restored.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }
}
