/*
 * Activity that lists a playlist of radio tracks and controls their playback through a bound
 * AudioService, with a second bound AudioCacheService for downloads and cache state. The playlist
 * is built directly from resource arrays, or, when it is expandable, is loaded or expanded by
 * Radio19135_PlaylistManager, which answers with broadcasts that PlaylistManagerReceiver handles
 * before inlineReplace and setListAdapter2 pass the new list to the service and the adapter.
 * Buttons and menus send action intents to the service, and its state broadcasts drive the title,
 * the time, the seek bar and the play/pause buttons. onStart binds both services and registers the
 * receivers, and onStop releases them. Track info goes through progress dialog 3, whose
 * preparation starts a background lookup, and then info dialog 2.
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

public class Radio19135 extends SherlockListActivity implements View.OnClickListener {
  /**
   * -1 means not yet resolved; onCreate asks ThemeHelper for the theme only while the value is
   * still -1.
   */
  int themeId = -1;
  /**
   * True while info dialog 2 should show track details; the OK button and cancel set it false, and
   * it is saved and restored with the instance state.
   */
  boolean showingTrackInfo;
  /**
   * Text shown in the info dialog, filled by loadTrackInfo or by the TrackInfoCallback and carried
   * across recreation through the bundle keys that start with TrackInfo.
   */
  String trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription;
  int infoScrollY;
  /**
   * Item whose info is being fetched; onPrepareDialog reads it for dialog 3, and it is cleared
   * when the result arrives or when the progress dialog is cancelled.
   */
  AudioItem pendingItem;
  /**
   * Background info lookup currently running, kept so that cancelling the progress dialog and
   * onDestroy can stop it.
   */
  TrackInfoTask infoTask;
  private View infoView;
  /**
   * Live stream URL whose metadata lookup last failed with reason -1 or -3; isNewFailure compares
   * against it so the same URL is not queried again. It is declared volatile so a write from the
   * task callback is visible to other threads.
   */
  volatile String lastErrorUrl;
  private Playlist playlist;
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * playlistExpandable means the list comes from the playlist manager; pendingSync asks for track
   * 0 to start once both the service and the list are ready; progressPending defers the refresh
   * spinner until the menu item exists; refreshNeeded keeps the refresh menu item.
   */
  private boolean playlistExpandable, pendingSync, configChanging, progressPending, refreshNeeded;
  /**
   * Last text put in the title view, kept even when the view is missing so that it survives in the
   * saved state.
   */
  private String statusText;
  private Toast toast = null;
  /**
   * serviceBound is set when the audio connection is up, and serviceBinding is set when a bind has
   * been requested; onStart binds only when both are false.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean cacheBound;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private CacheSyncTask cacheTask;
  /**
   * These flags decide which context menu entries appear and are checked again when an entry is
   * chosen: ringtone, notification and alarm entries start off, and sharing starts on.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  /**
   * Chooses between attaching a ShareActionProvider to the share menu item and removing that item.
   */
  private boolean shareProviderEnabled = false;
  private AudioCacheService cacheService;
  private Playlist.PlaylistLoader infoLoader;
  /**
   * Toggled by the blinker on each tick so the time view flashes while playback is paused.
   */
  private boolean blinkState = false;
  /**
   * Created with the activity, so runnables posted here run on the thread that created the
   * activity, where dialogs and views can be touched.
   */
  private final Handler handler = new Handler();
  private ImageButton playButton, pauseButton, stopButton;
  private ImageView artView;
  private SeekBar seekBar;
  private TextView timeView;
  private TextView titleView;
  private MenuItem refreshItem;
  /**
   * Static, so every instance of this activity shares one styler.
   */
  private static ThemeHelper.ActionBarStyler actionBarStyler = new ThemeHelper.ActionBarStyler();
  /**
   * List scroll state captured in onSaveInstanceState or onRestoreInstanceState and applied once
   * in onResume.
   */
  private Parcelable listState;
  /**
   * Added to adapter positions in the click and context menu handlers to turn them into playlist
   * indices.
   */
  private int listOffset;
  private static boolean sFirstRun = true;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audio_list);
    // The stub is replaced by the radio_controls layout; if inflation returns nothing, the stub is
    // hidden instead.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID); // so it doesn't take on the id R.id.music_controls
      View radioLayout = stub.inflate();
      if (radioLayout == null) {
        stub.setVisibility(View.GONE);
      } else {
        TextView titleText = (TextView) radioLayout.findViewById(R.id.track_title);
        if (titleText != null) {
          try {
            // If the colour cannot be parsed, the exception is swallowed and the title keeps its
            // layout colour.
            titleText.setTextColor(ColorParser.parse("#bebebe"));    
          } catch (IllegalArgumentException e) {
          }
        }
      }
    }
    // Each button is looked up only while its field is null, and this activity becomes its click
    // listener; onClick dispatches by view id.
    if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
    if (playButton != null) { playButton.setOnClickListener(this); }
    if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
    if (pauseButton != null) { pauseButton.setOnClickListener(this); }
    if (stopButton == null) { stopButton = (ImageButton) findViewById(R.id.stop); }
    if (stopButton != null) { stopButton.setOnClickListener(this); }
    if (themeId == -1) { themeId = ThemeHelper.getThemeId(this); }
    ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ThemeHelper.setupActionBar(ab, false, actionBarStyler.getStyle(this, "list"));
      ThemeHelper.applyTheme(this, ab, themeId);
    }
    // Registering the list makes a long press build its menu in onCreateContextMenu.
    final ListView lv = getListView();
    registerForContextMenu(lv);
    View frosting = findViewById(R.id.background_frosting);
    if (frosting != null) { frosting.setBackgroundColor(0x7f333333); }

    // Becomes true when the restored state had an info lookup running or the info dialog open; in
    // that case a max age of 0 is sent with the load request instead of one day.
    boolean pendingInfo = false;
    // Each key read here mirrors a key written in onSaveInstanceState; a missing string key gives
    // null, and a missing boolean gives false.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastErrorUrl = savedInstanceState.getString("LastBad7Html");
      String temp;
      temp = "got mLastBad7Html: " + lastErrorUrl;
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      pendingInfo = pendingItem != null || showingTrackInfo;
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // setTitleText both redraws the restored title and stores it in statusText again.
      if (statusText != null) { setTitleText(statusText); }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    pendingSync = false;
    // When the manager is idle, the resource arrays decide whether the playlist is expandable. An
    // expandable list is requested with a LOAD intent and arrives later through a PLAYLIST_LOADED
    // broadcast; otherwise it is built here and the adapter is set at once.
    if (!Radio19135_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio19135_track_types, R.array.Radio19135_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        final long maxAge;
        // The one-day age is 24 × 60 × 60 × 1000 = 86,400,000 ms.
        if (showingTrackInfo || pendingInfo) {
          maxAge = 0;
        } else {
          // 1 day
          maxAge = 24 * 60 * 60 * 1000;
        }
        loadPlaylist(maxAge);
      } else {
        // The non-expandable list is built in place from the file, title, description and type
        // arrays, so no manager round trip is needed.
        playlist = new Playlist.PlaylistExpander(this)
          .setPath("Radio19135/radio_playlist_146691_130378_19135")
          .addTracks(this, R.array.Radio19135_track_files, R.array.Radio19135_track_titles, R.array.Radio19135_track_descriptions, R.array.Radio19135_track_types)
          .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC).setShuffleMode(getPlaylistMode())
          .setRepeatMode(Playlist.RepeatMode.OFF)
          .setOwner(getClass().getName()).build();
        setListAdapter2(lv);
      }
    } else {
      // The manager is busy, so no new request is sent. A fresh start works out expandability
      // again, while a recreation keeps the restored value; a running expansion shows the spinner,
      // or defers it through progressPending until the menu exists.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio19135_track_types, R.array.Radio19135_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Radio19135_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // The hardware volume keys then adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    ActivityHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout)); 
    WindowHelper.setup(this);    
    // The current display rotation is recorded in the rotation field.
    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) { rotation = display.getRotation(); } 
  }

  private int rotation = -1;
  @Override
  protected void onStart() {
    super.onStart();
    ActivityHelper.onStart(this);
    ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);
    // The play mode is read from preferences on every start, so a change made elsewhere takes
    // effect when the activity returns.
    streamType = PodcastPreferences.getPlayMode(this);
    // serviceBinding is set before bindService so a second onStart before the connection arrives
    // does not bind twice; audioConnection sets serviceBound when the connection is made.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      final Intent intent = new Intent("com.mivorio.dev130378.app146691.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // Binding the cache service starts CacheSyncTask from cacheConnection once it connects.
    if (!cacheBound) { bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE); }
    // Each receiver is registered only when its field is null; onStop unregisters it and clears
    // the field, so every start registers a fresh one.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev130378.app146691.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) { registerReceiver(audioReceiver, filter); }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) { registerReceiver(ringtoneReceiver, filter); }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.Radio19135.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev130378.app146691.Radio19135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev130378.app146691.Radio19135.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev130378.app146691.Radio19135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev130378.app146691.Radio19135.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) { registerReceiver(playlistReceiver, filter); }
    }
    // audioService is cleared only in onDestroy, so after a restart this refreshes from the
    // previously connected service before the new binding completes.
    updateNowPlaying();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only an expandable list is refreshed on restart: an EXPANDED status sends a new expand
    // request, SAVED reloads with a one-day max age, and any other status does nothing.
    if (playlistExpandable) {
      ActivityHelper.onRestart();
      PlaylistStatus status = Radio19135_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        final long maxAge = 24 * 60 * 60 * 1000;  // 1 day
        loadPlaylist(maxAge);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The captured list state is applied once and then dropped, so a later resume without a new
    // save keeps the current scroll.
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
    // The list position and player state are written to preferences on every pause, and
    // setListAdapter2 reads them back.
    savePosition();
    configChanging = false;
  }

  @Override
  protected void onUserLeaveHint() {
    final AudioService service = audioService;
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable list is saved on stop unless the manager is already saving or expanding it.
    if (playlistExpandable) {
      if (!Radio19135_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    // The sync task is cancelled so it does not refresh the adapter after the activity has
    // stopped.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Both binding flags are reset so the next onStart binds again; the audioService reference
    // itself is kept until onDestroy.
    if (serviceBound) { unbindService(audioConnection); serviceBound = false; serviceBinding = false; }
    if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }
    if (audioReceiver != null) { unregisterReceiver(audioReceiver); audioReceiver = null; }
    if (ringtoneReceiver != null) { unregisterReceiver(ringtoneReceiver); ringtoneReceiver = null; }
    if (playlistReceiver != null) { unregisterReceiver(playlistReceiver); playlistReceiver = null; }
    // views are no longer valid
    titleView = null;
    // With these fields null, setTitleText and the STOPPED handler look the views up again.
    // hideRefreshProgress also clears progressPending, so a spinner is not restored later.
    seekBar = null;
    hideRefreshProgress();
    ActivityHelper.onStop(this);
  }

  @Override
  protected void onDestroy() {
    ActivityHelper.onDestroy(this);
    super.onDestroy();
    // The blink timer is stopped and any running info lookup is cancelled; the art drawables are
    // released so the image view no longer holds them.
    if (blinker != null) {
      blinker.stop();
    }
    final AudioService service = audioService;
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    if (artView != null) {
      artView.setImageDrawable(null);
      artView.setBackgroundDrawable(null);
      artView = null;
    }
  }

  /**
   * Called by the system, as part of destroying an activity due to a configuration change, when it
   * is known that a new instance will immediately be created for the new configuration.
   */
  @Override
  public Object onRetainNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The list state is also kept in the field, so if this same instance resumes without being
    // recreated, onResume restores it.
    listState = getListView().onSaveInstanceState();
    outState.putParcelable("listState", listState);
    // The item is written only when a lookup is running; otherwise onCreate reads null and
    // pendingInfo depends on showingTrackInfo alone.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastErrorUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is saved only while the info dialog is open; otherwise the key is missing
    // and onCreate falls back to 0.
    if (showingTrackInfo && infoView != null) {
      View scrollView = infoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        infoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", infoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    listState = savedInstanceState.getParcelable("listState");
  }

  private void expandPlaylist() {
    // An empty playlist with its path and modes is built and handed to the manager through its
    // static setCurrentPlaylist. The intent carries the resource array ids the manager fills it
    // from and asks for a save afterwards; the result comes back as a PLAYLIST_EXPANDED broadcast.
    final Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio19135.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio19135_PlaylistManager.class);
    final Playlist playlist = new Playlist.PlaylistExpander(this)
      .setPath("Radio19135/radio_playlist_146691_130378_19135")
      .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC).setShuffleMode(getPlaylistMode())
      .setRepeatMode(Playlist.RepeatMode.OFF)
      .setOwner(getClass().getName()).build();
    if (playlist != null) {
      Radio19135_PlaylistManager.setCurrentPlaylist(playlist);
      intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", R.array.Radio19135_track_files);
      intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio19135_track_titles);
      intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio19135_track_descriptions);
      intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio19135_track_types);
      intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio19135_playlist.json");
      intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshProgress();
    } else {
      // When the build fails, a toast is shown and the adapter is rebuilt around whatever list is
      // already held.
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      setListAdapter2(getListView());
    }
  }

  /**
   * The first call creates the adapter, and later calls swap the playlist into the existing one,
   * so the list view keeps its adapter across reloads.
   */
  private void setListAdapter2(ListView lv) {
    if (lv != null) {
      if (getListAdapter() == null) {
        PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio19135);
        setListAdapter(adapter);
      } else {
        final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) { adapter.setPlaylist(playlist); }
      }
      // restore the saved ListView position
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int position = prefs.getInt("listIndex", 0);
        int top = prefs.getInt("listTop", 0);
        final ListView listView = getListView();
        listView.setSelectionFromTop(position, top);
      }
      // pendingSync is acted on only once the service is connected; otherwise it stays set and
      // onServiceConnected starts track 0 instead.
      if (pendingSync) {
        if (playlist != null) {
          if (audioService != null) {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            // Track 0 is started when the service is stopped, or is paused on a different
            // playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
              playTrack(0);
            }
            pendingSync = false;
          }
        }
      }
    }
  }

  /**
   * The adapter position must index the playlist, since the same position selects both the
   * playlist's current index and the adapter item.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    AudioItem item = (AudioItem) getListAdapter().getItem(position);
    if (item != null) {
      if (audioService != null) {
        // The service takes this playlist and is told to refresh before the play intent names the
        // track index. Clearing titleView makes the next updateNowPlaying write the new title,
        // because that method sets the title only while titleView is null.
        audioService.setPlaylist(playlist);
        audioService.updatePlaylist();
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", position);
        startService(intent);
        titleView = null;
        // If the service is not bound yet, the same play intent is used to bind it; otherwise the
        // display is refreshed at once.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateNowPlaying();
        }
      }
    }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // Adding listOffset turns the adapter position into a playlist index; a negative result is
    // ignored.
    final int index = position + listOffset;
    if (index >= 0) playTrack(index);
    super.onListItemClick(l, v, position, id);
  }

  /**
   * The mode goes to the service and the local playlist and is stored as REPEAT_MODE in the shared
   * AudioActivity preferences; a toast appears only for non-empty text, so the menu paths, which
   * pass null, stay silent.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String showToast) {
    if (audioService != null) { audioService.setRepeatMode(mode); }
    if (playlist != null) { playlist.setRepeatMode(mode); }
    final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (showToast != null && showToast.length() > 0) {
      showToast(showToast);
    }
  }

  /**
   * The mode is set on both the local playlist and the service's playlist, which may be a
   * different object, and is stored as PLAYLIST_MODE.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String showToast) {
    if (playlist != null) { playlist.setShuffleMode(mode); }
    if (audioService != null) {
      final Playlist playlist = audioService.getPlaylist();
      if (playlist != null) { playlist.setShuffleMode(mode); }
    }
    final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (showToast != null && showToast.length() > 0) {
      showToast(showToast);
    }
  }

  /**
   * The local playlist's mode takes precedence, then the service's, and SEQUENTIAL is used when
   * neither exists; stored preferences are not read here.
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
   * Stores the first visible row and its top pixel offset. For example, if row 12 is first and
   * scrolled 30 px up, listIndex is 12 and listTop is -30, which setSelectionFromTop restores
   * exactly. The player state and current track are stored too when a playlist exists.
   */
  private void savePosition() {
    // save the list position
    int position = getListView().getFirstVisiblePosition();
    View view = getListView().getChildAt(0);
    int top = view == null ? 0 : view.getTop();
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", position);
        editor.putInt("listTop", top);
        if (playlist != null) {
          editor.putString("playerState", playlist.getPlayerState().name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // With the provider enabled, the share item gets an intent built from the current track;
    // otherwise the item is removed from the menu.
    if (shareProviderEnabled) {
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        final ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
        if (actionProvider != null) {
          actionProvider.setShareHistoryFileName("share_history.xml");
          actionProvider.setShareIntent(createShareIntent());  
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The default menu is appended after the radio menu, so its items follow.
    inflater.inflate(R.menu.default_options_menu, menu);
    // The refresh item is kept only while refreshNeeded. A spinner requested before the menu
    // existed is shown now that the item is available.
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending) {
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

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      }
      case R.id.refresh: {
        // The position is saved first so that setListAdapter2 restores it when the expanded list
        // arrives.
        savePosition();
        expandPlaylist();
        handled = true;
        break;
      }
      case R.id.share: {
        final Intent shareIntent = createShareIntent();      
        startActivity(shareIntent);
        handled = true;
        break;
      }
      // The shuffle cases leave handled false, so the item is also offered to ThemeHelper and then
      // to the superclass.
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      // Repeat changes are made only when a playlist exists; otherwise the item falls through to
      // ThemeHelper and the superclass.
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
        if (playlist != null) {
          final AudioService service = audioService;
          // The list jumps to the service's current track only when the service plays this
          // playlist, has a track and has a current index; every other case shows the
          // no-current-track toast.
          if (isPlayingThisPlaylist() && service.hasTrack() && service.getPlaylist().getCurrentIndex() != -1) {
            getListView().setSelection(service.getPlaylist().getCurrentIndex());
            handled = true;
            break;
          }
        }
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
    }
    if (handled || ThemeHelper.handleOptionsItem(this, item)) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private boolean isPlayingThisPlaylist() {
    // Requires a connected service and a local playlist that isSamePlaylist matches with the
    // service's list.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Item ids are adapter positions, and onContextItemSelected adds listOffset back. Group ids
   * select the action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11 download and
   * play, 12 download, 13 cancel, 18 reset position, 19 delete.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    // The playlist index includes listOffset, while each menu item stores the raw adapter position
    // as its id.
    int position = info.position + listOffset;
    // An invalid index gives a menu with no entries.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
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
      // The ringtone entry also needs a phone radio, since a ringtone cannot be set without one.
      if (ringtoneAllowed) {
        if (isPhoneCapable()) {
          menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);    
        }
      }
      if (notificationAllowed) {
        menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, info.position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean handled = false;
    // A menu item id of -1 is ignored; any other id has listOffset added back to become a playlist
    // index.
    int index = item.getItemId();
    if (index != -1) {
      index += listOffset;
      switch (item.getGroupId()) {
        // Each permission flag is checked again here, and the item counts as handled even when the
        // flag is off.
        case 1: { if (ringtoneAllowed) { setRingtone(index, RingtoneManager.TYPE_RINGTONE); } handled = true; break; }
        case 2: { if (notificationAllowed) { setRingtone(index, RingtoneManager.TYPE_NOTIFICATION); } handled = true; break; }
        case 3: { if (alarmAllowed) { setRingtone(index, RingtoneManager.TYPE_ALARM); } handled = true; break; }
        case 4: {
          if (shareAllowed) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
                // The share text comes from buildListeningText, with the app name used when it is
                // empty.
                String text = buildListeningText(audioItem);
                if (text.length() == 0) {
                  text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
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
          handled = true;
          break;
        }
        case 6: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              audioItem.getType().isLiveStream();
              // Only the item is stored here; showing dialog 3 runs onPrepareDialog, which starts
              // the lookup.
              pendingItem = audioItem;
              // indeterminate progress dialog
              showDialog(3);
            }
          }
          handled = true;
          break;
        }
        // Downloads only non-live downloadable items. A bound service is called directly, whose
        // third argument matches the AUTOPLAY extra of the DOWNLOAD intent sent when it is not
        // bound.
        case 11: {
          handled = true;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              if (audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                if (cacheService != null) {
                  cacheService.download(audioItem.getUri(), false, true);
                } else {
                  final Intent cacheIntent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
                  cacheIntent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", true);
                  startService(cacheIntent);
                }
              }
            }
          }
          break;
        }
        case 12: {
          handled = true;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              if (audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                if (cacheService != null) {
                  cacheService.download(audioItem.getUri(), false, false);
                } else {
                  final Intent cacheIntent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
                  cacheIntent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", false);
                  startService(cacheIntent);
                }
              }
            }
          }
          break;
        }
        // Cancelling a download needs the bound cache service; there is no intent fallback.
        case 13: {
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.getUri());
            }
          }
          handled = true;
          break;
        }
        // Groups 14 and 15 both play the chosen index.
        case 14: {
          playTrack(index);
          handled = true;
          break;
        }
        case 15: {
          playTrack(index);
          handled = true;
          break;
        }
        case 16: {
          // The pause is sent only when the service plays this playlist and the index is its
          // current track.
          final boolean sameList = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
          // Pause is sent only when the service plays this playlist and the index is its current track.
          if (sameList && playlist.isCurrentIndex(index)) {
            audioService.updatePlaylist();
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          handled = true;
          break;
        }
        case 17: {
          // Stop follows the same rule as pause: this playlist, current track only.
          final boolean sameList = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
          if (sameList && playlist.isCurrentIndex(index)) {
            audioService.updatePlaylist();
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          handled = true;
          break;
        }
        case 18: {
          if (audioService != null && playlist != null) {
            boolean needsUpdate = false;
            final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            // On the current track, the service takes the list and releases the track before its
            // cached position is set to 0. Otherwise only the cached position is set to 0.
            if (sameList && playlist.isCurrentIndex(index)) {
              audioService.updatePlaylist();
              audioService.setAutoPlay(false);
              audioService.reset();
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(index), 0);
              }
              needsUpdate = true;            
            } else {
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(index), 0);
                needsUpdate = true;
              }
            }
            if (needsUpdate) {
              BaseAdapter adapter = (BaseAdapter) getListAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          handled = true;
          break;
        }
        // Deletion uses the bound cache service if it is there, or else a DELETE intent that
        // starts the service.
        case 19: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.delete(audioItem.getUri());
              } else{
                Intent cacheIntent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
                startService(cacheIntent);
              }
            }
          }
          handled = true;
          break;
        }
      }
    }
    if (handled) {
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Both task fields are cleared at once; the dialog work is posted to the handler so that it runs
   * on the thread that owns the dialogs.
   */
  private void loadTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          // Null or empty metadata gives the item title alone with no stream section.
          if (info == null || info == ShoutcastInfo.empty()) {
            trackTitle = item.getTitle();
            trackShoutcast = "";
          } else {
            final String EOL = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              // With title "Jazz" and song title "Live", the title becomes "Jazz", two line
              // separators, then "Live".
              trackTitle = item.getTitle() + EOL + EOL + info.getSongTitle();
            } else {
              trackTitle = item.getTitle();
            }
            // A non-zero status reads as online and zero as offline, followed by listener counts,
            // peak, maximum and bitrate on separate lines.
            trackShoutcast = (info.getStatus() != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackShoutcast += EOL + getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners());
            trackShoutcast += EOL + getString(R.string.metadata_peak_listeners, info.getPeakListeners());
            trackShoutcast += EOL + getString(R.string.metadata_max_listeners, info.getMaxListeners());
            trackShoutcast += EOL + getString(R.string.metadata_bitrate, info.getBitrate());
          }
          // Stream metadata has no artist, album or year, so those sections are emptied and
          // onPrepareDialog hides them.
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.getDescription();
          infoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewFailure(item.getUri());
        }
      });
    }
  }

  /**
   * True when the URL is non-null and differs from the last failed one. For example, with
   * lastErrorUrl "a", the URL "b" gives true and "a" gives false.
   */
  private boolean isNewFailure(final String html) {
    return html != null && !html.equals(lastErrorUrl);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    final Dialog dialog;
    switch (id) {
      case 0 : {
        // Dialog 0 comes from DialogFactory.
        dialog = DialogFactory.create(this);
        break;
      }
      case 2: {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in infoView because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll offset.
        infoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(infoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              // Dismissing by OK or by cancel both clear showingTrackInfo, so the dialog is not
              // treated as open after recreation.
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
        break;
      }
      case 3: {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling stops the lookup and removes the dialog, so the next showDialog(3) builds
            // a new one and prepares it again.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(3);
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

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each section's heading, divider line and text are shown together when its value is non-empty
    // and hidden together otherwise.
    if (id == 2) {
      if (showingTrackInfo && infoView != null) {
        TextView textView = (TextView) infoView.findViewById(R.id.title_text);
        if (textView != null) {
          if (trackTitle != null && trackTitle.length() > 0) {
            textView.setText(trackTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }
        View textHeading = infoView.findViewById(R.id.artist_heading);
        View textLine = infoView.findViewById(R.id.artist_line);
        textView = (TextView) infoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
          if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
          if (textLine != null) textLine.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (textHeading != null) textHeading.setVisibility(View.GONE);
          if (textLine != null) textLine.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        textHeading = infoView.findViewById(R.id.album_heading);
        textLine = infoView.findViewById(R.id.album_line);
        textView = (TextView) infoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
          if (textLine != null) textLine.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (textHeading != null) textHeading.setVisibility(View.GONE);
          if (textLine != null) textLine.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        textHeading = infoView.findViewById(R.id.year_heading);
        textLine = infoView.findViewById(R.id.year_line);
        textView = (TextView) infoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
          if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
          if (textLine != null) textLine.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (textHeading != null) textHeading.setVisibility(View.GONE);
          if (textLine != null) textLine.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        textHeading = infoView.findViewById(R.id.shoutcast_heading);
        textLine = infoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
          if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
          if (textLine != null) textLine.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (textHeading != null) textHeading.setVisibility(View.GONE);
          if (textLine != null) textLine.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        textHeading = infoView.findViewById(R.id.description_heading);
        textLine = infoView.findViewById(R.id.description_line);
        textView = (TextView) infoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
          if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
          if (textLine != null) textLine.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackDescription);
            textView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after layout, using infoScrollY, which is either
            // restored from the bundle or reset to 0 by a fresh lookup.
            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, infoScrollY);
                }
              });
            }
          }
        } else {
          if (textHeading != null) textHeading.setVisibility(View.GONE);
          if (textLine != null) textLine.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      // Preparing dialog 3 starts the lookup for pendingItem, with a different path for live
      // streams, assets and remote files.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.getType().isLiveStream()) { 
          // A live stream whose URL has not just failed is queried with a ShoutcastTask; a URL
          // that has failed goes straight to loadTrackInfo with empty metadata, so the dialog
          // shows only the title.
          if (isNewFailure(item.getUri())) {
            pendingItem = item;
            ShoutcastTask task = new ShoutcastTask(new ShoutcastTask.MetadataCallback() {
              @Override
              public void onMetadata(ShoutcastInfo info) {
                loadTrackInfo(item, info);
              }
              @Override
              public void onError(String url, int reason) {
                String temp;
                temp = "onError: " + reason + " for: " + url;
                // Only reasons -3 and -1 record the URL as failed; other reasons leave
                // lastErrorUrl unchanged.
                switch (reason) {
                  case -3:
                  case -1: {
                    lastErrorUrl = url;
                    break;
                  }
                }
              }
            });
            infoTask = task;
            task.execute(item.getUri());
          } else {
            loadTrackInfo(item, ShoutcastInfo.empty());
          }
        } else {
          pendingItem = item;
          // Shared by the asset and remote tasks: it closes the progress dialog, fills artist,
          // album and year from the result or with empty strings, and opens the info dialog.
          TrackInfoCallback callback = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(final TrackInfo info) {
              // indeterminate progress dialog
              removeDialog(3);
              pendingItem = null;
              trackTitle = item.getTitle();
              if (info != null) {
                trackArtist = info.getArtist();
                trackAlbum = info.getAlbum();
                trackYear = info.getYear();
              } else {
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
              }
              trackShoutcast = "";
              trackDescription = item.getDescription();
              infoScrollY = 0;
              showingTrackInfo = true;
              infoTask = null;
              showDialog(2);
            }
          };
          // An asset is opened under the playlist folder: folder "music" and file "a.mp3" give
          // "music/a.mp3", while a null or empty folder gives "a.mp3".
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            infoTask = task;
            try {
              final String filename = item.getUri();
              final Playlist playlist = this.playlist;
              String folder = playlist != null ? playlist.getFolder() : null;
              String path;
              if (folder == null || "".equals(folder)) {
                path = filename;
              } else {
                path = folder + "/" + filename;
              }
              final AssetFileDescriptor afd = getAssets().openFd(path);                
              task.execute(afd);
            } catch (IOException ioe) {
              // When the asset cannot be opened, the posted runnable shows the info dialog with
              // only the title and description.
              ioe.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                    pendingItem = null;
                    infoTask = null;
                    trackTitle = item.getTitle();
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackShoutcast = "";
                    trackDescription = item.getDescription();
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          } else {
            // A file that is neither a live stream nor an asset is looked up by its URI.
            RemoteInfoTask task = new RemoteInfoTask(callback);
            infoTask = task;
            task.execute(item.getUri());
          }
        }
      } else {
        // With no pending item, the progress dialog is removed and a toast reports that no info is
        // available.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
              Toast.makeText(Radio19135.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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
   * A missing telephony manager counts as phone-capable; only PHONE_TYPE_NONE counts as not
   * capable.
   */
  private boolean isPhoneCapable() {
    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephony == null ? true : telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Requires mounted external storage, a playlist, a valid index and a track that is not a live
   * stream, and a phone radio for the ringtone type. The item, folder and type are then handed to
   * SetRingtoneService.
   */
  private void setRingtone(int index, int type) {
    String status = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(status)) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item != null) {
          if (item.getType().isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
          } else {          
            if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
              intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_TYPE", type);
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the alarm, ringtone and notification constants are accepted, and any other type throws;
   * the callers here pass only those three.
   */
  private String getTypeName(int type) {
    String typeName;
    switch (type) {
      case RingtoneManager.TYPE_ALARM: {
        typeName = getString(R.string.alarm_sound);
        break;
      }
      case RingtoneManager.TYPE_RINGTONE: {
        typeName = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        typeName = getString(R.string.notification_sound);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return typeName;
  }

  /**
   * Text is taken first from the service's track, as the listening text plus its URI, then from
   * the playlist's current item, and finally from the app name when both give nothing.
   */
  private Intent createShareIntent() {
    String text = "";
    final AudioService service = audioService;
    if (service != null && service.hasTrack()) {
      final String title = service.getNowPlayingText();
      // The placeholder no-track text is skipped so the share message does not announce it.
      if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
        text = getString(R.string.listening_to, title);
      }
      AudioItem item = service.getCurrentItem();
      if (item != null && item.hasUrl()) {
        if (text.length() > 0) {
          text += " ";
        }
        text += item.getUri();
      }
    } else if (playlist != null) {
      if (playlist.getCurrentIndex() != -1) {
        text = buildListeningText(playlist.getCurrentItem());
      }
    }
    if (text.length() == 0) {
      text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
    }
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");    
    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
    return shareIntent;
  }

  /**
   * Joins title, artist, album and year, with the URI added after a space. For example, title
   * "Blue", artist "A", no album and year "1999" give "Blue (A, 1999)". Without a title, only the
   * URI is used, and the result is always wrapped in the listening_to string.
   */
  private String buildListeningText(AudioItem audioItem) {
    String muiscInfo = "";
    if (audioItem != null) {
      String title = audioItem.getTitle();
      if (title != null && title.length() > 0) {
        String artist = audioItem.getArtist();
        String album = audioItem.getAlbum();
        String year = audioItem.getYear();
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        muiscInfo = title;
        if (haveArtist || haveAlbum || haveYear) {
          muiscInfo += " (";
          if (haveArtist) {
            muiscInfo += artist;
            if (haveAlbum) {
              muiscInfo += ", " + album;
            }
            if (haveYear) {
              muiscInfo += ", " + year;
            }
          } else if (haveAlbum) {
            muiscInfo += album;
            if (haveYear) {
              muiscInfo += ", " + year;
            }
          } else if (haveYear) {
            muiscInfo += year;
          }
          muiscInfo += ")";
        }
        if (audioItem.hasUrl()) {
          if (muiscInfo.length() > 0) {
            muiscInfo += " ";
          }
          muiscInfo += audioItem.getUri();
        }
      } else {
        String url = audioItem.getUri();
        if (url != null && url.length() > 0) {
          muiscInfo = audioItem.getUri();      
        }
      }
    }
    return getString(R.string.listening_to, muiscInfo);    
  }

  /**
   * Click handler for player control buttons.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      final int id = view.getId();
      // Play hands this playlist to the service and starts its current index, or index 0 when
      // there is no local playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.updatePlaylist();
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
          startService(intent);
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // When the service plays this playlist, previous and next go to the service; otherwise
        // only the local index moves and the rows are redrawn.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.previous();
            BaseAdapter adapter = (BaseAdapter) getListAdapter();
            if (adapter != null) { adapter.notifyDataSetChanged(); }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            BaseAdapter adapter = (BaseAdapter) getListAdapter();
            if (adapter != null) { adapter.notifyDataSetChanged(); }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle_box) {
        // The shuffle box toggles between SEQUENTIAL and SHUFFLE, using getPlaylistMode for the
        // current value.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat_box) {
        // The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist, it
        // starts from OFF.
        Playlist.RepeatMode mode = (playlist != null ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF);
        switch (mode) {
          case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
          case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
          case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
          default: break;
        }
      }
    }
  }

  /**
   * If the refresh item exists, the spinner appears now; otherwise progressPending is set so
   * onCreateOptionsMenu shows it later.
   */
  private void showRefreshProgress() {
    if (refreshItem != null) {
      refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  private void hideRefreshProgress() {
    if (refreshItem != null) {
      refreshItem.setActionView(null);
    }
    progressPending = false;
  }

  /**
   * Reads the position once a second while the service is playing and posts itself again through
   * the seek bar, or through the time view when there is no seek bar; when playback stops, no
   * further run is posted. A position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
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
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int position = audioService.getPosition();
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
   * True only with a bound cache service, a non-empty URL and an existing file at the cache path
   * for that URL.
   */
  private boolean isCacheFilePresent(String url) {
    return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
  }

  /** Brings the cache states of the playlist items in line with the player. */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Must be set before execute; cacheConnection sets it to the activity.
     */
    Radio19135 _delegate;

    @Override
    protected Boolean doInBackground(Void... arg0) {
      boolean changed;
      if (_delegate.playlist != null && _delegate.cacheService != null) {
        final boolean autoClear = CachePrefs.isCacheEnabled();
        final boolean queueDownloads = CachePrefs.isAutoDownloadEnabled();
        if (_delegate.audioService != null) {
          final boolean sameList = _delegate.playlist.isSamePlaylist(_delegate.audioService.getPlaylist());
          // The service's current item counts only when the service plays this playlist; otherwise
          // AudioItem.empty() is used for the comparisons.
          final AudioItem currentItem = sameList ? _delegate.audioService.getCurrentItem() : AudioItem.empty();
          final int count = _delegate.playlist.size();
          changed = false;
          // The loop checks for cancellation on each item, so a cancel from onStop ends it early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = _delegate.playlist.getItem(i);
            if (item != null) {
              String url = item.getUri();
              boolean same = item.isSameAs(currentItem);
              if (_delegate.cacheService.contains(url)) {
                CacheItem cacheItem = _delegate.cacheService.getItem(url);
                // A cached entry is marked not cached unless caching is on and its file still
                // exists on disk.
                if (cacheItem.isCached() && !(autoClear && _delegate.isCacheFilePresent(url))) {
                  _delegate.cacheService.setCached(url, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.getState();
                // Queued entries are started again only when auto-download is on, and only for
                // downloadable, non-live items.
                if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.getType().isLiveStream()) {
                    _delegate.cacheService.download(item.getUri(), false, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !same)) {
                  _delegate.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's state comes from the service: STREAMING or PLAYING while it
              // plays, PAUSED while it is paused.
              if (sameList && same) {
                if (_delegate.audioService.isPlaying()) {
                  if (_delegate.audioService.isStreaming()) {
                    _delegate.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    _delegate.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (_delegate.audioService.isPaused()) {
                  _delegate.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without the audio service, only the cached flags are checked against the files on
          // disk.
          final int count = _delegate.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = _delegate.playlist.getItem(i);
            if (item != null) {
              String url = item.getUri();
              if (_delegate.cacheService.contains(url) && _delegate.cacheService.getItem(url).isCached()
                  && !(autoClear && _delegate.isCacheFilePresent(url))) {
                _delegate.cacheService.setCached(url, false);
                changed = true;
              }
            }
          }
        }
      } else {
        if (_delegate.playlist != null) {
          final AudioCacheService service = _delegate.cacheService;
        }
        changed = false;
      }
      return new Boolean(changed);
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // The rows are redrawn only when something changed and the task was not cancelled.
      if (!isCancelled() && result) {
        BaseAdapter adapter = (BaseAdapter) _delegate.getListAdapter();
        if (adapter != null) { adapter.notifyDataSetChanged(); }
      }
    }

    @Override
    protected void onCancelled() {}
  }

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder is unwrapped to reach the service instance; the display is refreshed, and a
      // paused track of this playlist starts the blinking.
      audioService = (AudioService) ((ServiceBinder) service).getService();
      serviceBound = true;
      updateNowPlaying();
      if (audioService != null && isPlayingThisPlaylist()) {
        final AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Paused) {
          if (blinker != null) { blinker.start(); }
        }
      }

      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        // A service without a list takes this one. If the service already holds this same list,
        // its instance is adopted so index and state are shared, and the adapter is switched to
        // it; a different non-empty list is left alone.
        if (serviceList == null || serviceList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.updatePlaylist();
          audioService.setAutoPlay(false);
        } else if (playlist.isSamePlaylist(serviceList)) {
          playlist = serviceList;
          audioService.updatePlaylist();
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
          if (adapter != null) {
            adapter.setPlaylist(serviceList);
          }
        }
        // A deferred start of track 0 runs here now that the service is available.
        if (pendingSync) {
          playTrack(0);
          pendingSync = false;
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
    public void onServiceConnected(final ComponentName name, IBinder service) {
      // The cache service is pointed at this activity's cache data file before the sync task reads
      // its entries; the task is kept so onStop can cancel it.
      cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
      cacheBound = true;
      cacheService.setItem("Radio19135_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask._delegate = Radio19135.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      infoLoader = null;
    }
  };

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio19135 delegate;
    @Override
    public void onReceive(Context arg0, Intent intent) {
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
   * Each tick flips the time view between visible and invisible.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeView != null) {
        if (blinkState) {
          timeView.setVisibility(View.VISIBLE);
        } else {
          timeView.setVisibility(View.INVISIBLE);
        }
        blinkState = !blinkState;
      }
    }
  });

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every broadcast is ignored unless the service is playing this playlist.
      if (isPlayingThisPlaylist()) {
        if ("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED".equals(action)) {
          String playbackState = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.STATE");
          intent.getIntExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 0);
          // The STATE extra must be the name of a PlaybackState, since Enum.valueOf throws for
          // null or an unknown name.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
          switch (state) {
            // On stop, the seek bar and time are reset, blinking ends with the time visible, and
            // the title is cleared unless it already shows the no-track text.
            case Stopped: {
              if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); }
              if (seekBar != null) { seekBar.setProgress(0); }
              setTimeText("0:00");
              updateControls(false);
              if (timeView != null && blinker != null) {
                blinker.stop();
                timeView.setVisibility(View.VISIBLE);
              }
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTitleText("");
              }
              break;
            }
            case Preparing: {
              if (audioService != null) {
                setTitleText(audioService.getNowPlayingText());
              }
              updateControls(true);
              if (timeView != null && blinker != null) {
                blinker.stop();
                timeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) { seekBar.setProgress(0); }
              setTimeText("0:00");
              break;
            }
            case Playing: {
              updateNowPlaying();
              updateControls(true);
              if (timeView != null && blinker != null) {
                blinker.stop();
                timeView.setVisibility(View.VISIBLE);
              }
              break;
            }
            // On pause, the buttons switch back to play and the time starts blinking.
            case Paused: {
              updateControls(false);
              if (blinker != null) { blinker.start(); }
              break;
            }
            default: { break; }
          }
          // Rows are redrawn after every state change so each row's state stays current.
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            final int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setTimeText(TimeFormatter.format(seekPosition));
          } else {
            final int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(seekPosition));
          }
        } else if ("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT");
          if (text == null || text.length() == 0) {
            text = getString(R.string.no_track);
          } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          }
          setTitleText(text);
        } else if ("com.mivorio.dev130378.app146691.broadcast.ERROR".equals(action)) {
          final String message = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE");
          if (message != null) {
            setTitleText(message);
          }          
        }
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev130378.app146691.Radio19135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The new list is withheld from the service when there is no service or when the service
        // holds a different list. The shuffle mode is read before the playlist is replaced, so it
        // carries over from the old list, while repeat is reset to OFF.
        boolean ingorePlaylist = audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        final Playlist parcelled = Radio19135_PlaylistManager.getCurrentPlaylist();
        if (parcelled != null) {
          playlist = parcelled;
          playlist.setRepeatMode(mode);
          playlist.setShuffleMode(shuffleMode);
          inlineReplace(playlist);
          setListAdapter2(getListView());
          // A loaded list is saved again right away, with the carried-over modes.
          savePlaylist();
          if (!ingorePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.updatePlaylist();
          }
          updateNowPlaying();
          if (audioService != null && isPlayingThisPlaylist()) {
            final AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Paused) {
              if (blinker != null) { blinker.start(); }
            }
          }          
        }
      } else if ("com.mivorio.dev130378.app146691.Radio19135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When nothing could be loaded, the list is built by expansion instead.
        expandPlaylist();
      } else if ("com.mivorio.dev130378.app146691.Radio19135.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean ingorePlaylist = audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        final Playlist parcelled = Radio19135_PlaylistManager.getCurrentPlaylist();
        if (parcelled != null) {
          playlist = parcelled;
          playlist.setRepeatMode(mode);
          playlist.setShuffleMode(shuffleMode);
          inlineReplace(playlist);
          setListAdapter2(getListView());
          // No save here, because the expand request already asked the manager to save after
          // expanding.
          if (!ingorePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.updatePlaylist();
          }
        }
        hideRefreshProgress();
      } else if ("com.mivorio.dev130378.app146691.Radio19135.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only an ERROR_EXPANDING status removes the spinner; other statuses are ignored.
        String statusText = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
            case ERROR_EXPANDING: { hideRefreshProgress(); break; }
            default: { break; }
          }
        }
      }
    }
  }

  /** Carries the service's current track over to a newly loaded playlist and hands it to the service. */
  private void inlineReplace(Playlist newPlaylist) {
    // With no service or no new list, nothing is changed.
    if (audioService != null && newPlaylist != null) {
      final Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        // If the service list is neither the current playlist nor the same list as the new one,
        // the method returns without handing anything over.
        if (!serviceList.isEqualTo((Object) playlist)) {
          if (!serviceList.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is reused when it still points at the service's current item;
          // otherwise the new list is searched by item, then by URI. For example, an index of 4
          // whose entry differs from the playing item falls back to the search.
          int index = serviceList.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
            final AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.getUri());
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The service's playback state is copied so the new list's rows show the correct state.
        newPlaylist.setPlaybackState(audioService.getState());
      }
      audioService.setPlaylist(newPlaylist);
      audioService.updatePlaylist();
    }
  }

  private void updateNowPlaying() {
    // Runs only while the service plays this playlist. The title is written only when titleView is
    // null, and the progress runnable is removed before being posted again so only one chain of
    // updates runs.
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        if (titleView == null) {
          setTitleText(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
            timeView.postDelayed(progressUpdater, 1000);
          }
        }
      } else {
        setTimeText("0:00");
      }
      updateControls(audioService.isPlaying());
    }
  }

  /**
   * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, both handled by
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis) {
    final Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio19135.PlaylistManager.action.LOAD", null, this, Radio19135_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio19135_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * The list is handed to the manager through its static field before the SAVE intent is sent,
   * under the same file name that load and expand use.
   */
  private void savePlaylist() {
    final Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio19135.PlaylistManager.action.SAVE", null, this, Radio19135_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio19135_playlist.json");
    Radio19135_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void updateControls(final boolean playing) {
    // Pause is visible only while playing this playlist, and play is visible in every other case.
    final boolean sameList = playing && isPlayingThisPlaylist();
    if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
    if (playButton != null) {
      if (sameList) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
    if (pauseButton != null) {
      if (sameList) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * One toast is reused, so quick taps on the shuffle or repeat box replace its text instead of
   * queueing new toasts.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * The view is looked up lazily, so calls made before the controls exist change nothing.
   */
  private void setTimeText(String text) {
    if (timeView == null) { timeView = (TextView) findViewById(R.id.time_current); }
    if (timeView != null) { timeView.setText(text); }
  }

  /**
   * statusText is updated even when no title view is found, so the saved state still holds the
   * latest text.
   */
  private void setTitleText(final String text) {
    statusText = text;
    if (titleView == null) { titleView = (TextView) findViewById(R.id.track_title); }
    if (titleView != null) { titleView.setText(text); }
  }
}
