/*
 * Drives a list screen for one station's playlist. It shows the tracks, sends play, pause, stop,
 * previous and next requests to a bound AudioService, and mirrors that service's broadcasts in the
 * title, time text, seek bar and play/pause buttons. The playlist is built either straight from
 * resource arrays in onCreate or by a Radio24240_PlaylistManager service, which is asked to load
 * or expand it and answers through PlaylistManagerReceiver; the playlist object itself passes
 * through the manager's static setCurrentPlaylist and getCurrentPlaylist. onStart binds the audio
 * and cache services and registers three receivers, and onStop saves, unbinds and unregisters
 * them, so broadcasts reach this screen only between those calls. Track details are fetched by
 * tasks started from loading dialog 3, shown in dialog 2, and kept in fields that survive
 * rotation.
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
 * Implementing View.OnClickListener lets onCreate register the inflated control buttons with this
 * activity, so onClick dispatches on the id of the view that was clicked.
 */
public class Radio24240 extends SherlockListActivity implements View.OnClickListener {

  private static boolean sEnabled = true;

  /**
   * The list shown on screen. onCreate may build it, PlaylistManagerReceiver replaces it when a
   * load or expand finishes, and onServiceConnected may swap in the service's own instance when
   * both describe the same playlist.
   */
  private Playlist playlist;
  /**
   * Starts at -1 so onCreate fills it from ThemeHelper.getThemeId only once; it picks the action
   * bar theme and the app name used in share text.
   */
  int stationIndex = -1;

  private AudioService audioService;
  private AudioCacheService cacheService;

  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Created when the cache service connects and cancelled and dropped in onStop, so a background
   * pass never outlives the binding it reads from.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * A single Toast reused by showToast, so each new message replaces the text of the one already
   * on screen.
   */
  private Toast toast = null;
  private TextView titleView, currentTimeView;
  private ImageView albumArtView;
  private SeekBar seekBar;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * With these starting values the track context menu offers Share, while the ringtone,
   * notification and alarm entries are added only when their flags are true; the action bar share
   * item appears only when shareMenuEnabled is true.
   */
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = false;

  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;

  /** True if we're retaining config during rotation. */
  private boolean retainingConfig;
  private boolean cacheBound;
  /**
   * When true, updateList and onServiceConnected each start track 0 and then clear the flag, so
   * the auto-play happens at most once; onCreate resets it to false.
   */
  private boolean pendingAutoPlay;
  /**
   * Added to a list row position to get the playlist index, in onListItemClick,
   * onCreateContextMenu and onContextItemSelected.
   */
  private int listOffset;
  /**
   * Scroll state of the list, captured in onSaveInstanceState or onRestoreInstanceState and
   * applied once in onResume, which then clears it so a later resume does not jump back.
   */
  private Parcelable listState;
  /**
   * Kept only while the refresh menu item exists; showRefreshProgress and hideRefreshProgress swap
   * a progress view in and out of it.
   */
  private MenuItem refreshItem;

  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is true when the playlist is
   * expandable and is saved across rotation.
   */
  private boolean needRefresh;
  /**
   * Remembers a request to show refresh progress made before the menu existed; onCreateOptionsMenu
   * replays it once refreshItem is found.
   */
  private boolean progressPending;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Content view of track info dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
   */
  private View trackInfoView;
  /**
   * Saved vertical scroll of the track info dialog, so its description can be scrolled back to the
   * same place after rotation; fresh results reset it to 0.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;
  /**
   * Item whose details are being fetched. It is set before showDialog(3) and read by
   * onPrepareDialog to start the fetch, and it is saved across rotation so the fetch restarts.
   */
  AudioItem pendingItem;
  /**
   * Running info task, kept so the loading dialog's cancel listener and onDestroy can cancel it.
   */
  TrackInfoTask pendingTask;
  /**
   * Stream URL whose metadata query last ended with a recorded error; isNewTrack compares against
   * it. It is volatile so a write from whichever thread runs the error callback is seen by the UI
   * thread.
   */
  volatile String lastErrorUrl;
  /**
   * Last text passed to setTitle2, saved in the bundle and compared against the no_track string
   * when playback stops.
   */
  private String statusText;
  /**
   * serviceBound is set only in onServiceConnected, so bindPending covers the gap between
   * bindService and the connection and keeps onStart from binding twice.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  /**
   * Whether the resource arrays call for the manager to expand the playlist; it gates saving in
   * onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;

  private Playlist.PlaylistLoader playlistLoader;

  /**
   * Created with the activity on the main thread, so Runnables posted from task callbacks run on
   * the UI thread, where dialogs and views may be touched.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;

  private static ThemeHelper.ActionBarStyler sHelper = new ThemeHelper.ActionBarStyler();

  private boolean blinkVisible = false;

  /**
   * Each tick shows or hides the time text and then flips blinkVisible, so successive ticks
   * alternate and the time blinks while playback is paused.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
        else currentTimeView.setVisibility(View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Updates the seek bar and the time text once a second while the service is playing.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Nothing is scheduled without a bound service, so the loop ends when the service is gone.
      if (audioService != null) {
        int position;
        if (seekBar != null) {
          position = audioService.getPosition();
          // A position of -1 means the service has no position, so the text falls back to 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          // The next run is posted only while the service is still playing, so the once-a-second
          // loop stops by itself after a pause or stop.
          if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        }
        else {
          // Without a seek bar only the time text is updated; setTimeText has just looked up
          // currentTimeView, which the delayed post below uses.
          position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          }
          else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The layout must be set first, because every findViewById below, including the stub for the
    // controls, looks inside it.
    setContentView(R.layout.audio_list);

    // Inflate the radio controls into the view stub
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // View.NO_ID leaves the inflated layout with its own root id.
      stub.setInflatedId(View.NO_ID);
      // After inflate the stub is replaced by the radio_controls layout, so the play, pause and
      // stop buttons looked up next come from that layout.
      View inflated = stub.inflate();
      // If nothing was inflated the stub is hidden so it takes no space.
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
      else {
        TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
        if (trackTitle != null) {
          try {  // Put in try block in case of bad color
            trackTitle.setTextColor(ColorParser.parse("#bebebe"));
          }
          catch (IllegalArgumentException ignore) { }
        }
      }
    }

    // Each button is looked up only if not already cached and gets this activity as its click
    // listener when it exists.
    if (this.playButton == null) this.playButton = (ImageButton) findViewById(R.id.play);
    if (this.playButton != null) this.playButton.setOnClickListener(this);
    if (this.pauseButton == null) this.pauseButton = (ImageButton) findViewById(R.id.pause);
    if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);
    if (this.stopButton == null) this.stopButton = (ImageButton) findViewById(R.id.stop);
    if (this.stopButton != null) this.stopButton.setOnClickListener(this);

    if (this.stationIndex == -1) this.stationIndex = ThemeHelper.getThemeId(this);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      // The action bar gets the list style from the shared static styler and then the theme chosen
      // for stationIndex.
      ThemeHelper.setupActionBar(actionBar, false, sHelper.getStyle(this, "list"));
      ThemeHelper.applyTheme(this, actionBar, this.stationIndex);
    }

    ListView listView = getListView();
    // Registering the list view makes a long press on a row call onCreateContextMenu.
    registerForContextMenu(listView);

    View frosting = findViewById(R.id.background_frosting);
    if (frosting != null) {
      frosting.setBackgroundColor(0x7f333333);
    }

    boolean hasState = savedInstanceState != null;
    boolean restoringTrackInfo = false;
    // Bundle keys here must match the ones written in onSaveInstanceState.
    if (hasState) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastErrorUrl = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // True when a fetch was under way or the info dialog was open; it makes the saved-playlist
      // load below use a max age of 0 instead of one day.
      restoringTrackInfo = this.pendingItem != null || this.showingTrackInfo;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // The restored status text is put straight back into the title view.
      if (this.statusText != null) {
        setTitle2(this.statusText);
      }

      this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    this.pendingAutoPlay = false;

    // The manager's state decides the path: when it is busy, this activity waits for its broadcast
    // instead of starting another load or build.
    if (!Radio24240_PlaylistManager.isLoadingOrExpanding(this)) {
      // The playlist service is NOT loading/expanding the current playlist

      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio24240_track_types, R.array.Radio24240_track_files);
      if (this.playlistExpandable) {
        // We need to expand the playlist
        this.needRefresh = true;

        // Load the saved playlist, with a one-day max age unless track info is being shown or restored
        loadPlaylist((!this.showingTrackInfo && !restoringTrackInfo) ? 24*60*60*1000 : 0);
      }
      else {
        // Create a new playlist from the local resources.
        this.playlist = new Playlist.PlaylistExpander(this)
          .setPath("Radio24240/radio_playlist_146691_130378_24240")
          .addTracks(this,
              R.array.Radio24240_track_files,
              R.array.Radio24240_track_titles,
              R.array.Radio24240_track_descriptions,
              R.array.Radio24240_track_types)
          .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
          .setShuffleMode(getPlaybackMode())
          .setRepeatMode(Playlist.RepeatMode.OFF)
          .setOwner(getClass().getName())
          .build();

        // We just created a new playlist, so we need to update the list view
        updateList(listView);
      }
    }

    else {
      // The playlist service IS loading/expanding the current playlist

      if (!hasState) {
        // We're not restoring after a rotation, so check for tracks and set the needRefresh flag if needed
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio24240_track_types, R.array.Radio24240_track_files);
        // Outside a restore the refresh flag follows whether the playlist is expandable; during a
        // restore the saved values are kept.
        this.needRefresh = this.playlistExpandable;
      }

      // showRefreshProgress only marks progress as pending when the menu has not been created yet.
      if (Radio24240_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // The user should be able to adjust the media volume from this activity.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Hands the activity and its content layout to the shared helper, which also gets every
    // lifecycle call below.
    ActivityHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
    WindowHelper.setup(this);

    // Get current rotation value.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.rotation = display.getRotation();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    ActivityHelper.onStart(this);
    // The theme is applied again on every start, after onCreate has set stationIndex.
    ThemeHelper.applyActionBarTheme(getSupportActionBar(), this.stationIndex);
    this.playerType = PodcastPreferences.getPlayMode(this);

    // Both flags are checked so a bind already in flight is not repeated.
    if (!this.serviceBound && !this.bindPending) {
      // Not bound to the service and no bind pending
      this.bindPending = true;

      Intent i = new Intent("com.mivorio.dev130378.app146691.audio.action.START", null, this, AudioService.class);
      i.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
      // BIND_AUTO_CREATE creates the service if needed; the connection callback then sets
      // audioService and serviceBound.
      bindService(i, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound whenever it is not bound yet; its connection starts a
    // CacheSyncTask.
    if (!this.cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null; onStop unregisters it and nulls the
    // field, so the next onStart registers it again.
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev130378.app146691.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if (this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        registerReceiver(this.ringtoneReceiver, filter);
      }
    }

    if (this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.Radio24240.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev130378.app146691.Radio24240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev130378.app146691.Radio24240.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev130378.app146691.Radio24240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev130378.app146691.Radio24240.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        registerReceiver(this.playlistReceiver, filter);
      }
    }

    // Runs before the bindings complete, so it updates only when audioService is still set from an
    // earlier connection; onServiceConnected calls it again.
    updateNowPlaying();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only an expandable playlist is refreshed on restart: an EXPANDED status expands it again,
    // SAVED reloads the file with the same one-day limit of 86,400,000 ms, and any other status
    // leaves it as is.
    if (this.playlistExpandable) {
      ActivityHelper.onRestart();
      PlaylistStatus status = Radio24240_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Applies the list state restored by onRestoreInstanceState, which runs before onResume, and
    // then drops it.
    if (this.listState != null) {
      getListView().onRestoreInstanceState(this.listState);
      this.listState = null;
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

    // Scroll position and current track are written to preferences on every pause, so updateList
    // can restore the list later.
    savePosition();
    this.retainingConfig = false;
  }

  @Override
  protected void onUserLeaveHint() {
    AudioService service = this.audioService;
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Only an expandable playlist is saved, and only when the manager is not already saving or
    // expanding it.
    if (this.playlistExpandable) {
      // We only need to save the current playlist if it was expandable.
      if (!Radio24240_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (this.cacheSyncTask != null) {
      // cancel(true) may interrupt the background pass; onPostExecute checks isCancelled before
      // redrawing.
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    if (this.serviceBound) {
      // Both flags are cleared so the next onStart binds again.
      unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.bindPending = false;
    }
    if (this.cacheBound) {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }

    if (this.audioServiceReceiver != null) {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.ringtoneReceiver != null) {
      unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if (this.playlistReceiver != null) {
      unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    // Dropping the cached views makes setTitle2 and the seek bar lookups find fresh views later;
    // updateNowPlaying sets the title only while titleView is null.
    this.titleView = null;
    this.seekBar = null;

    // Also clears progressPending, so a spinner is not replayed on the next menu creation.
    hideRefreshProgress();
    ActivityHelper.onStop(this);
  }

  @Override
  protected void onDestroy() {
    ActivityHelper.onDestroy(this);
    super.onDestroy();
    if (blinker != null) {
      blinker.stop();
    }

    AudioService service = this.audioService;

    // The running info task is cancelled so its callback does not try to show a dialog on a
    // destroyed activity.
    if (this.pendingTask != null) {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingItem = null;

    this.audioService = null;

    // Clearing both drawables releases album art bitmaps held by the view before the reference is
    // dropped.
    if (this.albumArtView != null) {
      this.albumArtView.setImageDrawable(null);
      this.albumArtView.setBackgroundDrawable(null);
      this.albumArtView = null;
    }
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause resets the
    // flag.
    this.retainingConfig = true;
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The same state goes in under listState and is kept in the field for onResume.
    this.listState = getListView().onSaveInstanceState();
    outState.putParcelable("listState", this.listState);
    // The fetch item is written only while a fetch is pending, so a restore without it reads null.
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastErrorUrl);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read only while the dialog is showing; otherwise the restore uses the
    // default of 0.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
    outState.putBoolean("NeedRefreshAction", this.needRefresh);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    // Runs after onStart, so onResume can apply the list state.
    this.listState = savedInstanceState.getParcelable("listState");
  }

  /**
   * Start the playlist manager service to expand the current playlist.
   */
  private void expandPlaylist() {
    // The intent goes to the application context, so the manager runs independently of this
    // activity instance.
    Intent i = new Intent("com.mivorio.dev130378.app146691.Radio24240.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio24240_PlaylistManager.class);

    // The list is built without addTracks. The manager gets the resource array ids as extras
    // and fills it in.
    Playlist pl = new Playlist.PlaylistExpander(this)
      .setPath("Radio24240/radio_playlist_146691_130378_24240")
      .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
      .setShuffleMode(getPlaybackMode())
      .setRepeatMode(Playlist.RepeatMode.OFF)
      .setOwner(getClass().getName())
      .build();

    // A null build means nothing can be expanded, so a message is shown and the list keeps the
    // current playlist.
    if (pl != null) {
      // The empty playlist is handed over through the manager's static slot before the service
      // starts, so the manager finds it when it handles the intent.
      Radio24240_PlaylistManager.setCurrentPlaylist(pl);
      i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", R.array.Radio24240_track_files);
      i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio24240_track_titles);
      i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio24240_track_descriptions);
      i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio24240_track_types);
      // The same file name is used by loadPlaylist and savePlaylist, so a saved expansion can be
      // loaded later.
      i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio24240_playlist.json");
      i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(i);
      // The spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast calls
      // hideRefreshProgress.
      showRefreshProgress();
    }
    else {
      // The playlist could not be built.
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      updateList(getListView());
    }
  }

  /**
   * Update the ListView after adding a new playlist.
   */
  private void updateList(final ListView listView) {
    // Without a list view there is nothing to fill.
    if (listView == null) return;

    // The adapter is created once; later playlists are swapped into it so the list keeps its
    // adapter.
    if (getListAdapter() == null) {
      setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_radio24240));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
      if (adapter != null) adapter.setPlaylist(this.playlist);
    }

    // Restore list position
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      int top = prefs.getInt("listTop", 0);
      getListView().setSelectionFromTop(index, top);
    }

    // If we're loading the playlist after an activity restart, AutoPlay may be in effect
    if (this.pendingAutoPlay && this.playlist != null && this.audioService != null) {
      boolean isSameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

      if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameList)) {
        playTrack(0);
      }
      this.pendingAutoPlay = false;
    }
  }

  /**
   * Start playing the item with the specified index in the current playlist.
   *
   * @param index
   */
  private void playTrack(int index) {
    if (this.playlist != null) {
      // The current index is set first so the service sees the chosen track as current when it
      // gets the playlist.
      this.playlist.setCurrentIndex(index);
    }
    // Rows map to playlist indices, so the item is read from the adapter at the same index.
    AudioItem item = (AudioItem) getListAdapter().getItem(index);
    if (item != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.updatePlaylist();
      // Auto-play is turned off because this is an explicit play request with a track index.
      this.audioService.setAutoPlay(false);
      // The action and class come from the service itself, so the start intent targets whatever
      // player is bound.
      Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      i.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", index);
      startService(i);

      // Clear the cached views so they can be refreshed
      this.titleView = null;

      // The same intent is used to bind when not bound, and the connection then refreshes the
      // display; when bound, the refresh happens at once.
      if (!this.serviceBound) {
        // Start the service and refresh the views when it's bound
        this.bindPending = true;
        bindService(i, this.serviceConnection, BIND_AUTO_CREATE);
      }
      else {
        // Service is already bound, so just refresh
        updateNowPlaying();
      }
    }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // Rows map to playlist indices shifted by listOffset; a negative result is ignored.
    int index = this.listOffset + position;
    if (index >= 0) playTrack(index);
    super.onListItemClick(l, v, position, id);
  }

  /**
   * Set the repeat mode in the playlist and the service, and save it in the preferences.
   * This also displays a toast message if one is provided.
   *
   * @param repeatMode
   * @param message
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (this.audioService != null) {
      // The service and the activity's playlist both get the new mode, so playback and the repeat
      // toggle in onClick agree.
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) this.playlist.setRepeatMode(repeatMode);

    // Save the selected mode for the next time
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    // A null or empty message shows no toast, which the menu handlers rely on by passing null.
    if (message != null && message.length() > 0) showToast(message);
  }

  /**
   * Set the shuffle mode in the playlist and the service, and save it in the preferences.
   * This also displays a toast message if one is provided.
   *
   * @param shuffleMode
   * @param message
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    // Shuffle is set on the activity's playlist and on the playlist object the service holds, not
    // on the service itself.
    if (this.playlist != null) this.playlist.setShuffleMode(shuffleMode);
    Playlist pl = this.audioService != null ? this.audioService.getPlaylist() : null;
    if (pl != null) pl.setShuffleMode(shuffleMode);

    // Save the selected mode for the next time
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) showToast(message);
  }

  /**
   * Get the shuffle mode used for this activity's playlists: the playlist's, else the service's, else SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaybackMode() {
    Playlist.ShuffleMode result = null;

    if (result == null) {
      // The activity's playlist is consulted first, so after setShuffleMode the toggle in onClick
      // reads back the mode it just stored.
      if (this.playlist != null) {
        result = this.playlist.getShuffleMode();
      }
      else if (this.audioService != null) {
        result = this.audioService.getShuffleMode();
      }
      else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return result;
  }

  /**
   * Save the current list scroll position.
   */
  private void savePosition() {
    // Save current list position
    int index = getListView().getFirstVisiblePosition();
    View v = getListView().getChildAt(0);
    int top = (v == null) ? 0 : v.getTop();

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", index);
        editor.putInt("listTop", top);
        // Player state and current track are stored only when a playlist exists.
        if (this.playlist != null) {
          editor.putString("playerState", this.playlist.getPlayerState().name());
          editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();

    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share action provider is set up only when the share menu is enabled; otherwise the item
    // is removed.
    if (this.shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        ShareActionProvider shareAction = (ShareActionProvider) shareItem.getActionProvider();
        if (shareAction != null) {
          shareAction.setShareHistoryFileName("share_history.xml");
          shareAction.setShareIntent(createShareIntent());
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The default menu is inflated after the list menu, so its items follow the station items.
    inflater.inflate(R.menu.default_options_menu, menu);

    // The refresh item is kept and remembered only when a refresh is possible, and any progress
    // requested earlier is shown on it now.
    if (this.needRefresh) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.progressPending) {
        showRefreshProgress();
      }
    }
    else {
      this.refreshItem = null;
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
    int id = item.getItemId();
    if (id == R.id.share) {
      startActivity(createShareIntent());
      handled = true;
    }

    else if (id == R.id.refresh) {
      savePosition();
      expandPlaylist();
      handled = true;
    }

    else if (id == R.id.shuffle_mode_on) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    }

    else if (id == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    }

    else if (id == R.id.repeat_mode_off) {
      // Repeat changes are applied and reported as handled only when a playlist exists.
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
    }

    else if (id == R.id.repeat_mode_single) {
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
    }

    else if (id == R.id.repeat_mode_all) {
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
    }

    else if (id == R.id.goto_current_track) {
      if (this.playlist != null) {
        AudioService service = this.audioService;
        // isPlaylistPlaying is true only with a bound service, so service is non-null in the rest
        // of this check.
        if (isPlaylistPlaying() && service.hasTrack() && service.getPlaylist().getCurrentIndex() != -1) {
          getListView().setSelection(service.getPlaylist().getCurrentIndex());
          handled = true;
        }
      }
      // Any case that does not jump to the current track shows the message, and the item counts as
      // handled either way.
      if (!handled) {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      handled = true;
    }

    else if (id == R.id.stop) {
      if (this.audioService != null) {
        Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(i);
      }
      handled = true;
    }

    // Fall through if not handled here
    return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
  }

  /**
   * Check to see if we're playing a track in the current playlist.
   */
  private boolean isPlaylistPlaying() {
    // True when the service holds this same playlist, whether or not audio is actually playing.
    if (this.audioService != null && this.playlist != null) {
      return this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    return false;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

    // The row position plus listOffset gives the playlist index; invalid indices get no menu at
    // all.
    int index = info.position + this.listOffset;

    if (this.playlist != null && this.playlist.isValidIndex(index)) {
      AudioItem item = this.playlist.getItem(index);

      if (item != null) {
        // Use the name of the selected track as the header title
        menu.setHeaderTitle(item.getTitle());
        // The group id carries the action and the item id carries the row position;
        // onContextItemSelected decodes both.
        menu.add(6, info.position, 0, R.string.audio_context_menu_track_info); // Track info
        // Cache entries only for tracks that can be downloaded.
        if (item.isDownloadable() && !item.getType().isLiveStream()) {
          menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play); // Download and play
          menu.add(12, info.position, 0, R.string.audio_context_menu_download); // Download
          menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download); // Cancel download
          menu.add(18, info.position, 0, R.string.audio_context_menu_reset_position); // Reset position
          menu.add(19, info.position, 0, R.string.audio_context_menu_delete_download); // Delete download
        }
      }
      else {
        // Unable to display the name of the selected track, so supply a generic header
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone radio, which isGsmPhone reports.
      if (this.ringtoneEnabled && isGsmPhone()) {
        menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone); // Set as ringtone
      }

      if (this.notificationEnabled) {
        menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound); // Set as notification sound
      }

      if (this.alarmEnabled) {
        menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound); // Set as alarm sound
      }

      if (this.shareEnabled) {
        menu.add(4, info.position, 0, R.string.audio_context_menu_share); // Share Track
      }
    }
  }

  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean result;

    // The item id is the row position set in onCreateContextMenu; -1 leaves the item to the
    // superclass.
    int index = item.getItemId();
    if (index != -1) {

      index += this.listOffset;
      switch (item.getGroupId()) { // Group IDs set in onCreateContextMenu()
        case 1: // ringtone
          if (this.ringtoneEnabled) {
            setRingtone(index, RingtoneManager.TYPE_RINGTONE);
          }
          break;
        case 2: // notification
          if (this.notificationEnabled) {
            setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
        case 3: // alarm
          if (this.alarmEnabled) {
            setRingtone(index, RingtoneManager.TYPE_ALARM);
          }
          break;
        case 4: // share
          if (this.shareEnabled) {
            Intent intent = null;
            if (this.playlist != null) {
              AudioItem pl = this.playlist.getItem(index);
              if (pl != null) {
                String message = describeItem(pl);
                // describeItem always wraps its text in the listening_to string, so this fallback
                // covers only an empty formatted result.
                if (message.length() == 0) {
                  // Use fallback text if nothing's selected for some reason
                  message = getString(R.string.listening_to, ThemeHelper.getAppName(this, this.stationIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        case 6: // Show track info
          if (this.playlist != null) {
            AudioItem pl = this.playlist.getItem(index);
            if (pl != null) {
              boolean isUrl = pl.getType().isLiveStream();
              // The item is parked in pendingItem because onPrepareDialog for dialog 3 reads it to
              // start the fetch.
              this.pendingItem = pl;
              showDialog(3);
            }
          }
          break;
        case 11: // Download
          if (this.playlist != null) {
            AudioItem item2 = this.playlist.getItem(index);
            if (item2 != null && item2.isDownloadable() && !item2.getType().isLiveStream()) {
              // A bound cache service is called directly; otherwise the download is started
              // through an intent, which also starts the service. Group 11 passes true for the
              // last argument and the AUTOPLAY extra, group 12 passes false.
              if (this.cacheService != null) {
                this.cacheService.download(item2.getUri(), false, true);
              }
              else {
                // Start the service
                Intent i = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", item2.getUri());
                i.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", true);
                startService(i);
              }
            }
          }
          break;
        case 12: // Download w/o autoplay
          if (this.playlist != null) {
            AudioItem item2 = this.playlist.getItem(index);
            if (item2 != null && item2.isDownloadable() && !item2.getType().isLiveStream()) {
              if (this.cacheService != null) {
                this.cacheService.download(item2.getUri(), false, false);
              }
              else {
                // Start the service
                Intent i = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", item2.getUri());
                i.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", false);
                startService(i);
              }
            }
          }
          break;
        case 13: // Cancel download
          // Cancelling needs a bound cache service; otherwise nothing happens.
          if (this.playlist != null && this.cacheService != null) {
            AudioItem item2 = this.playlist.getItem(index);
            if (item2 != null) {
              this.cacheService.cancelDownload(item2.getUri());
            }
          }
          break;
        case 14: // Play now
          playTrack(index);
          break;
        case 15:
          playTrack(index);
          break;
        case 16: // Pause
          // Pause and stop act only when this playlist is the service's and the chosen index is
          // its current track.
          if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
            this.audioService.updatePlaylist();
            this.audioService.setAutoPlay(false);
            Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            startService(i);
          }
          break;
        case 17: // Stop
          if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
            this.audioService.updatePlaylist();
            this.audioService.setAutoPlay(false);
            Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            startService(i);
          }
          break;
        case 18: // Clear
          if (this.audioService != null && this.playlist != null) {
            // Clearing the active track also resets the player and its position. In both branches
            // the URL's saved position in the cache is set to 0 when the cache service is bound.
            boolean isActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
            boolean mustUpdate = false;
            if (isActive) {
              this.audioService.updatePlaylist();
              this.audioService.setAutoPlay(false);
              this.audioService.reset();
              if (this.cacheService != null) {
                this.cacheService.setProgress(this.playlist.getUri(index), 0);
              }
              mustUpdate = true;
            }
            else {
              if (this.cacheService != null) {
                this.cacheService.setProgress(this.playlist.getUri(index), 0);
                mustUpdate = true;
              }
            }
            // Rows are redrawn only when a position was actually reset.
            if (mustUpdate) {
              BaseAdapter adapter = (BaseAdapter) getListAdapter();
              if (adapter != null) adapter.notifyDataSetChanged();
            }
          }
          break;
        case 19: // Remove
          if (this.playlist != null) {
            AudioItem item2 = this.playlist.getItem(index);
            if (item2 != null) {
              if (this.cacheService != null) {
                this.cacheService.delete(item2.getUri());
              }
              else {
                // Start the service
                Intent i = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", item2.getUri());
                startService(i);
              }
            }
          }
          break;
        // Unknown groups go to the superclass; every listed group returns true even when its
        // conditions skip the action.
        default:
          return super.onContextItemSelected(item);
      }
      result = true;
    }
    else {
      result = super.onContextItemSelected(item);
    }

    return result;
  }

  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    // Pending state is cleared at once, before the post runs, so a rotation in between does not
    // restart the fetch.
    this.pendingTask = null;
    this.pendingItem = null;

    if (this.handler != null) {
      // Posting to the main-thread handler lets task callbacks deliver results from any thread and
      // still touch dialogs.
      this.handler.post(new Runnable() {
        @Override
        public void run() {
          // removeDialog discards dialog 3 rather than hiding it, so the next showDialog(3)
          // rebuilds it and onPrepareDialog starts a new fetch.
          removeDialog(3); // the loading dialog, which is dialog 3

          // Metadata is used only when a result came back that is not the shared empty instance.
          if (info != null && info != ShoutcastInfo.empty()) {
            // The song title is placed two line breaks below the title. For example, title "Jazz FM"
            // and song "Blue" give "Jazz FM", a blank line, then "Blue".
            String crLf = System.getProperty("line.separator");
            String genre = info.getSongTitle();
            if (genre.length() > 0) {
              Radio24240.this.trackInfoTitle = item.getTitle() + crLf + crLf + genre;
            }
            else {
              Radio24240.this.trackInfoTitle = item.getTitle();
            }

            // Builds five lines: online when the status is non-zero and offline when it is 0,
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            StringBuilder sb = new StringBuilder();
            sb.append(info.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            sb.append(crLf);
            sb.append(getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()));
            sb.append(crLf);
            sb.append(getString(R.string.metadata_peak_listeners, info.getPeakListeners()));
            sb.append(crLf);
            sb.append(getString(R.string.metadata_max_listeners, info.getMaxListeners()));
            sb.append(crLf);
            sb.append(getString(R.string.metadata_bitrate, info.getBitrate()));
            Radio24240.this.trackInfoShoutcast = sb.toString();
          }
          else {
            Radio24240.this.trackInfoTitle = item.getTitle();
            Radio24240.this.trackInfoShoutcast = "";
          }
          // Streams have no artist, album or year, so those sections are blanked and
          // onPrepareDialog hides them.
          Radio24240.this.trackInfoArtist = "";
          Radio24240.this.trackInfoAlbum = "";
          Radio24240.this.trackInfoYear = "";
          Radio24240.this.trackInfoDescription = item.getDescription();
          Radio24240.this.trackInfoScrollY = 0;
          // showingTrackInfo must be true before showDialog(2), because onPrepareDialog fills the
          // dialog only when it is set.
          Radio24240.this.showingTrackInfo = true;
          showDialog(2);

          isNewTrack(item.getUri());
        }
      });
    }
  }

  private boolean isNewTrack(String url) {
    // True for a non-null URL that differs from the last failing one; with lastErrorUrl null, any
    // non-null URL counts as new.
    return url != null && !url.equals(this.lastErrorUrl);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog result = null;
    switch (id) {
      case 0:
        // Dialog 0 is built by DialogFactory.
        result = DialogFactory.create(this);
        break;
      case 2: {
        LayoutInflater factory = LayoutInflater.from(this);
        // The view is kept in trackInfoView so onPrepareDialog can fill it each time the dialog is
        // shown.
        this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        result = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(this.trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              // Both OK and cancel clear the flag, so a closed dialog is not saved and reopened
              // after rotation.
              Radio24240.this.showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              Radio24240.this.showingTrackInfo = false;
            }
          })
          .create();
        break; }
      case 3: {
        ProgressDialog progressDlg = new ProgressDialog(this);
        progressDlg.setMessage(getString(R.string.getting_track_info));
        progressDlg.setIndeterminate(true);
        progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the loader stops the running task and drops the pending item; when no
            // task is running, nothing is cleared.
            if (Radio24240.this.pendingTask != null) {
              Radio24240.this.pendingTask.cancel(true);
              Radio24240.this.pendingTask = null;
              Radio24240.this.pendingItem = null;
              removeDialog(3);
            }
          }
        });
        result = progressDlg; }
        break;
      default:
        result = super.onCreateDialog(id);
        break;
    }
    return result;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Each time dialog 2 is shown, its sections are rebuilt from the saved track info fields.
    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        View section;

        TextView title_text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (title_text != null) {
          // An empty or missing title shows the track_has_no_title string instead.
          if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
            title_text.setText(this.trackInfoTitle);
          }
          else {
            title_text.setText(getString(R.string.track_has_no_title));
          }
        }

        section = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artist_text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        // Each section's heading, divider line and text are shown only when its value is
        // non-empty; otherwise all three are set to GONE.
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (section != null) section.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (artist_text != null) artist_text.setText(this.trackInfoArtist);
          if (artist_text != null) artist_text.setVisibility(View.VISIBLE);
        }
        else {
          if (section != null) section.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (artist_text != null) artist_text.setVisibility(View.GONE);
        }

        section = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView album_text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (section != null) section.setVisibility(View.VISIBLE);
          if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
          if (album_text != null) album_text.setText(this.trackInfoAlbum);
          if (album_text != null) album_text.setVisibility(View.VISIBLE);
        }
        else {
          if (section != null) section.setVisibility(View.GONE);
          if (albumLine != null) albumLine.setVisibility(View.GONE);
          if (album_text != null) album_text.setVisibility(View.GONE);
        }

        section = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView year_text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (section != null) section.setVisibility(View.VISIBLE);
          if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if (year_text != null) year_text.setText(this.trackInfoYear);
          if (year_text != null) year_text.setVisibility(View.VISIBLE);
        }
        else {
          if (section != null) section.setVisibility(View.GONE);
          if (yearLine != null) yearLine.setVisibility(View.GONE);
          if (year_text != null) year_text.setVisibility(View.GONE);
        }

        section = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcast_text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (section != null) section.setVisibility(View.VISIBLE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcast_text != null) shoutcast_text.setText(this.trackInfoShoutcast);
          if (shoutcast_text != null) shoutcast_text.setVisibility(View.VISIBLE);
        }
        else {
          if (section != null) section.setVisibility(View.GONE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
          if (shoutcast_text != null) shoutcast_text.setVisibility(View.GONE);
        }

        section = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView description_text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (section != null) section.setVisibility(View.VISIBLE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
          if (description_text != null) {
            description_text.setText(this.trackInfoDescription);
            description_text.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the new text is laid out; it uses 0 for
              // fresh results and the saved offset after rotation.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, Radio24240.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (section != null) section.setVisibility(View.GONE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
          if (description_text != null) description_text.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3) {
      // Showing dialog 3 is what starts a fetch for pendingItem; the fetch completes through a
      // callback that opens dialog 2.
      final AudioItem item = this.pendingItem;
      if (item != null) {
        if (item.getType().isLiveStream()) {
          // A stream is queried only if its URL is not the last one that failed.
          if (isNewTrack(item.getUri())) {
            this.pendingItem = item;
            ShoutcastTask.MetadataCallback callback = new ShoutcastTask.MetadataCallback() {
              @Override
              public void onMetadata(ShoutcastInfo info) {
                showTrackInfo(item, info);
              }

              @Override
              public void onError(String url, int error) {
                // Error codes -3 and -1 record the URL, so the next request for it skips the query
                // and shows only the item's own info; other codes are not recorded.
                switch (error) {
                  case -3:
                  case -1: {
                    // Remember the failing URL so it isn't queried again
                    Radio24240.this.lastErrorUrl = url;
                    break; }
                  default:
                    break;
                }
              }
            };
            ShoutcastTask task = new ShoutcastTask(callback);
            this.pendingTask = task;
            // The task is stored before it runs so the loader's cancel listener can stop it.
            task.execute(new String[] { item.getUri() });
          }
          else {
            // Don't try to get metadata from a bad url. Just show the current info.
            showTrackInfo(item, ShoutcastInfo.empty());
          }
        }
        else { // not a stream
          // Files and assets go through TrackInfoCallback, which fills artist, album and year from
          // the result or blanks them when it is null.
          this.pendingItem = item;
          TrackInfoCallback callback = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
              removeDialog(3); // the loading dialog, which is dialog 3
              Radio24240.this.pendingItem = null;

              Radio24240.this.trackInfoTitle = item.getTitle();
              if (info != null) {
                Radio24240.this.trackInfoArtist = info.getArtist();
                Radio24240.this.trackInfoAlbum = info.getAlbum();
                Radio24240.this.trackInfoYear = info.getYear();
              }
              else {
                Radio24240.this.trackInfoArtist = "";
                Radio24240.this.trackInfoAlbum = "";
                Radio24240.this.trackInfoYear = "";
              }
              Radio24240.this.trackInfoShoutcast = "";
              Radio24240.this.trackInfoDescription = item.getDescription();
              Radio24240.this.trackInfoScrollY = 0;
              Radio24240.this.showingTrackInfo = true;
              Radio24240.this.pendingTask = null;
              showDialog(2);
            }
          };

          // Asset items are read from the app's assets with a file descriptor; other items go
          // through RemoteInfoTask with their URI.
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            this.pendingTask = task;
            try {
              String filepath = item.getUri();
              String folder = this.playlist != null ? this.playlist.getFolder() : null;
              // A non-empty playlist folder is prefixed to the path; for example, folder music and
              // URI a.mp3 open music/a.mp3.
              if (folder != null && !"".equals(folder)) {
                filepath = folder + "/" + filepath;
              }
              // openFd throws IOException when the asset cannot be opened this way, and the catch
              // below shows the item's own details instead.
              AssetFileDescriptor afd = getAssets().openFd(filepath);
              task.execute(new AssetFileDescriptor[] { afd });
            }
            catch (IOException ex) {
              ex.printStackTrace();
              this.pendingTask = null;
              this.pendingItem = null;
              if (this.handler != null) {
                this.handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3); // the loading dialog, which is dialog 3
                    Radio24240.this.pendingItem = null;
                    Radio24240.this.pendingTask = null;

                    Radio24240.this.trackInfoTitle = item.getTitle();
                    Radio24240.this.trackInfoArtist = "";
                    Radio24240.this.trackInfoAlbum = "";
                    Radio24240.this.trackInfoYear = "";
                    Radio24240.this.trackInfoShoutcast = "";
                    Radio24240.this.trackInfoDescription = item.getDescription();
                    Radio24240.this.trackInfoScrollY = 0;
                    Radio24240.this.showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          }
          else { // not an asset item
            RemoteInfoTask task = new RemoteInfoTask(callback);
            this.pendingTask = task;
            task.execute(new String[] { item.getUri() });
          }
        }
      }
      else {
        // With no pending item there is nothing to fetch, so the loader is removed on the UI
        // thread and a message is shown.
        if (this.handler != null) {
          this.handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3); // the loading dialog, which is dialog 3
              Toast.makeText(Radio24240.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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
   * Return true if the device has a phone radio (or no telephony service is found),
   * so setting a ringtone should work.
   */
  private boolean isGsmPhone() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony service counts as a phone, so the ringtone entries are still offered.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void setRingtone(int index, int type) {
    String storageState = Environment.getExternalStorageState();
    // Setting a sound needs mounted external storage; otherwise the message names the requested
    // sound type.
    if (Environment.MEDIA_MOUNTED.equals(storageState)) {
      if (this.playlist != null) {
        AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
        if (item != null) {
          // Live streams cannot be used, and a ringtone additionally needs a phone radio;
          // notifications and alarms do not.
          if (item.getType().isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else if (!isGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            // The service gets the item, the playlist's folder and the type; its result comes back
            // as a broadcast to SetRingtoneReceiver.
            Intent i = new Intent(this, SetRingtoneService.class);
            i.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_ITEM", item);
            i.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
            i.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_TYPE", type);
            startService(i);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Return a String describing the supplied type.
   */
  private String ringtoneTypeName(int ringtoneType) {
    String result = null;

    switch (ringtoneType) {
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
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return result;
  }

  /**
   * Return an Intent that contains a text describing the current item.
   */
  private Intent createShareIntent() {
    String message = ""; // Set to empty string in case there's no playlist

    // A bound service with a track supplies the share text; otherwise the playlist's current item
    // is described.
    if (this.audioService != null && this.audioService.hasTrack()) {
      // AudioService is available, so use its info
      String title = this.audioService.getNowPlayingText();
      // The no_track placeholder is not shared as a title.
      if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
        // Create a description for the currently playing track
        message = getString(R.string.listening_to, title);
      }

      // Add URL if present
      AudioItem ai = this.audioService.getCurrentItem();
      if (ai != null && ai.hasUrl()) {
        // The URL follows the title after one space, or stands alone when there is no usable
        // title.
        if (message.length() > 0) message += ' ';
        message += ai.getUri();
      }
    }
    else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
      // AudioService is not running, so try to get info from the playlist
      message = describeItem(this.playlist.getCurrentItem());
    }

    // With nothing found, the share text names the app for this station.
    if (message.length() == 0) {
      // Use fallback text if nothing's selected for some reason
      message = getString(R.string.listening_to, ThemeHelper.getAppName(this, this.stationIndex));
    }

    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, message);
    return intent;
  }

  /**
   * Return a text string describing the supplied item.
   */
  private String describeItem(AudioItem mediaItem) {
    // A null item gives the listening_to string formatted with an empty text.
    String message = "";

    if (mediaItem != null) {
      message = mediaItem.getTitle();
      if (message != null && message.length() > 0) {
        String artist = mediaItem.getArtist();
        boolean hasArtist = (artist != null && artist.length() > 0);

        String album = mediaItem.getAlbum();
        boolean hasAlbum = (album != null && album.length() > 0);

        String year = mediaItem.getYear();
        boolean hasYear = (year != null && year.length() > 0);

        // The title is followed by the non-empty parts in parentheses; for example, title Blue,
        // artist Ann, no album and year 1999 give Blue (Ann, 1999), and without artist the album
        // leads.
        if (hasArtist || hasAlbum || hasYear) message += " (";

        if (hasArtist) {
          message += artist;
          if (hasAlbum) message += ", " + album;
          if (hasYear) message += ", " + year;
        }
        else if (hasAlbum) {
          message += album;
          if (hasYear) message += ", " + year;
        }
        else if (hasYear) {
          message += year;
        }

        if (hasArtist || hasAlbum || hasYear) message += ')';

        // The URL is appended after one space when the item has one.
        if (mediaItem.hasUrl()) {
          if (message.length() > 0) message += ' ';
          message += mediaItem.getUri();
        }
      }
      else {
        // Without a title the URI alone is used, with no parenthesised details.
        String url = mediaItem.getUri();
        if ((url != null) && (url.length() > 0)) {
          message = mediaItem.getUri();
        }
        else {
          message = "";
        }
      }
    }

    return getString(R.string.listening_to, message);
  }

  /**
   * SetRingtoneReceiver receives intents for ringtone service completion.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Both the success and the error broadcast are received but show nothing.
      String action = intent.getAction();
      if ("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to display
      }
      else if ("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR".equals(action)) {
        // Nothing to display
      }
    }
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int vid = v.getId();
      // Play gives the service this playlist and starts it at the playlist's current index, or 0
      // without a playlist, with the same player type extra as the bind in onStart.
      if (vid == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.updatePlaylist();
          Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
          i.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", index);
          i.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
          startService(i);
        }
      }
      else if (vid == R.id.pause) {
        if (this.audioService != null) {
          Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(i);
        }
      }
      else if (vid == R.id.stop) {
        if (this.audioService != null) {
          Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(i);
        }
      }
      else if (vid == R.id.prev) {
        // Use service if this playlist is playing, otherwise move back in the list in the activity
        if (isPlaylistPlaying()) {
          Intent i = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          startService(i);
        }
        else if (this.playlist != null) {
          this.playlist.previous();
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (vid == R.id.next) {
        // Use service if this playlist is playing, otherwise advance current list in activity
        if (isPlaylistPlaying()) {
          Intent i = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          startService(i);
        }
        else if (this.playlist != null) {
          this.playlist.next(Playlist.AdvanceMode.MANUAL);
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (vid == R.id.indicator_shuffle_box) {
        // The shuffle box toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
        // state.
        Playlist.ShuffleMode shuffleMode = getPlaybackMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (vid == R.id.indicator_repeat_box) {
        // The repeat box cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
        // it reads as OFF, so the first tap selects ONE_TRACK.
        Playlist.RepeatMode adv = (this.playlist != null ? this.playlist.getRepeatMode() : Playlist.RepeatMode.OFF);
        switch (adv) {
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

  private void showRefreshProgress() {
    // With the menu item present the progress view is shown now; otherwise progressPending is set
    // for onCreateOptionsMenu to replay.
    if (this.refreshItem != null) {
      this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
      this.progressPending = false;
    }
    else {
      this.progressPending = true;
    }
  }

  private void hideRefreshProgress() {
    // progressPending is cleared even without a menu item, so a stale request cannot show a
    // spinner later.
    if (this.refreshItem != null) {
      this.refreshItem.setActionView(null);
    }
    this.progressPending = false;
  }

  private void updateNowPlaying() {
    // The display is updated only while this playlist is the service's, so another screen's
    // playback does not change this one.
    if (this.audioService != null && isPlaylistPlaying()) {
      if (this.audioService.hasTrack()) {
        // The title is set only when no title view is cached; clearing titleView elsewhere forces
        // this refresh.
        if (this.titleView == null) {
          setTitle2(this.audioService.getNowPlayingText());
        }
        int position = this.audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        }
        else {
          setTimeText("0:00");
        }
        if (this.audioService.isPlaying() && (this.currentTimeView != null)) {
          // Removing first and then posting keeps exactly one progressUpdater chain running,
          // however often this is called.
          this.currentTimeView.removeCallbacks(progressUpdater);
          this.currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        setTimeText("0:00");
      }
      setPlayPauseVisible(this.audioService.isPlaying());
    }
  }

  private void loadPlaylist(long maxAge) {
    // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; a file older
    // than maxAge counts as not loaded.
    Intent i = new Intent("com.mivorio.dev130378.app146691.Radio24240.PlaylistManager.action.LOAD", null, this, Radio24240_PlaylistManager.class);
    i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio24240_playlist.json");
    i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(i);
  }

  private void savePlaylist() {
    Intent i = new Intent("com.mivorio.dev130378.app146691.Radio24240.PlaylistManager.action.SAVE", null, this, Radio24240_PlaylistManager.class);
    i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio24240_playlist.json");
    // The playlist is handed over through the manager's static slot before the service starts, so
    // the save writes this list.
    Radio24240_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(i);
  }

  /**
   * Return true if the cache service has a file on disk for the supplied URL.
   */
  private boolean hasCachedFile(String url) {
    // Requires a bound cache service and a non-empty URL, then checks the file at the path the
    // service gives for that URL.
    return this.cacheService != null && url != null && url.length() > 0
        && new File(this.cacheService.getPath(url)).exists();
  }

  /**
   * Inner class to receive broadcast intents from the AudioService.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts are ignored unless the service is playing from this playlist.
      if (isPlaylistPlaying()) {
        // We are playing an item in this playlist, so update the activity display
        if ("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.STATE");
          intent.getIntExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 0);
          // valueOf throws when the state extra is missing or names no PlaybackState value.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
          switch (state) {
            case Stopped: {
              // Stopped resets the seek bar and time, shows the play button and stops the blinking
              // with the time left visible.
              if (Radio24240.this.seekBar == null) {
                Radio24240.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (Radio24240.this.seekBar != null) {
                Radio24240.this.seekBar.setProgress(0);
              }
              setTimeText("0:00");

              setPlayPauseVisible(false);

              // Stop the blinking time cursor
              if (Radio24240.this.blinker != null) {
                if (Radio24240.this.currentTimeView != null) {
                  Radio24240.this.blinker.stop();
                  Radio24240.this.currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              // The title is cleared unless it already shows the no_track text.
              if ((Radio24240.this.statusText != null) && !Radio24240.this.statusText.equals(getString(R.string.no_track))) {
                setTitle2("");
              }
              break;
            }
            case Playing: {
              // updateNowPlaying restarts the once-a-second progress updates.
              updateNowPlaying();

              setPlayPauseVisible(true);

              // Stop the blinking time cursor
              if (Radio24240.this.blinker != null) {
                if (Radio24240.this.currentTimeView != null) {
                  Radio24240.this.blinker.stop();
                  Radio24240.this.currentTimeView.setVisibility(View.VISIBLE);
                }
              }

              break;
            }
            case Paused: {
              setPlayPauseVisible(false);

              // Show the blinking time cursor
              if (Radio24240.this.blinker != null) {
                // The time text blinks while paused, until another state stops the blinker.
                Radio24240.this.blinker.start();
              }

              break;
            }
            case Preparing: {
              // Preparing shows the new track's text and the pause button and resets the position
              // to 0:00 before playback starts.
              if (Radio24240.this.audioService != null) {
                setTitle2(Radio24240.this.audioService.getNowPlayingText());
              }
              setPlayPauseVisible(true);

              // Stop the blinking time cursor
              if (Radio24240.this.blinker != null) {
                if (Radio24240.this.currentTimeView != null) {
                  Radio24240.this.blinker.stop();
                  Radio24240.this.currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              if (Radio24240.this.seekBar != null) Radio24240.this.seekBar.setProgress(0);
              setTimeText("0:00");
              break;
            }
            default:
              break;
          }

          // Rows are redrawn after every state change so the playing marker follows the service.
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else if ("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED".equals(action)) {
          if (Radio24240.this.seekBar != null) {
            // The broadcast position goes to the seek bar when one is cached and always to the
            // time text.
            int position = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
            Radio24240.this.seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else {
            int position = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(position));
          }
        }
        else if ("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT");
          // An empty text shows no_track instead.
          if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
            nowPlayingText = getString(R.string.no_track);
          }
          else if (Radio24240.this.audioService != null) {
            AudioService.PlaybackState state = Radio24240.this.audioService.getState();
            // After a stop, a late text for the stopping track would bring back its title, so a
            // blank is shown unless the title already reads no_track.
            if ((state == AudioService.PlaybackState.Stopped) && (Radio24240.this.statusText != null) && !Radio24240.this.statusText.equals(getString(R.string.no_track))) {
              // When stopped, this may be the last broadcast for the track that is stopping.
              nowPlayingText = "";
            }
          }
          setTitle2(nowPlayingText);
        }
        else if ("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED".equals(action)) {
          // Nothing to do
        }
        else if ("com.mivorio.dev130378.app146691.broadcast.ERROR".equals(action)) {
          String message = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE");
          // Error messages from the service replace the title.
          if (message != null) setTitle2(message);
        }
      }
    }
  }

  /**
   * Inner class to receive broadcast intents from the cache service.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio24240 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
      Radio24240 activity = this.activity;
    }
  }

  /**
   * Inner class to receive broadcast intents from the playlist manager.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev130378.app146691.Radio24240.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Keep the loaded playlist in the activity, and sync it with the service if the service
        // has no playlist or is playing this one.
        boolean mustSyncWithService = Radio24240.this.audioService != null && (Radio24240.this.audioService.getPlaylist() == null || Radio24240.this.audioService.getPlaylist().isSamePlaylist(Radio24240.this.playlist));

        // Repeat is reset to OFF, while shuffle keeps the mode getPlaybackMode reads from the
        // current playlist before it is replaced.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio24240.this.getPlaybackMode();
        Playlist newlist = Radio24240_PlaylistManager.getCurrentPlaylist();
        if (newlist != null) {
          Radio24240.this.playlist = newlist;

          Radio24240.this.playlist.setRepeatMode(repeatMode);
          Radio24240.this.playlist.setShuffleMode(shuffleMode);

          // syncPlaylists runs before the list is updated, so the current index matches the
          // service's track when rows are drawn.
          syncPlaylists();

          updateList(getListView());

          // The loaded list is saved back, passing through the manager's static slot again.
          savePlaylist(); // Save current playlist

          if (mustSyncWithService) {
            Radio24240.this.audioService.setPlaylist(Radio24240.this.playlist);
            Radio24240.this.audioService.updatePlaylist(); // make sure it has the new playlist
          }

          // Now update the UI
          updateNowPlaying();

          // Show the blinking time cursor if playback is paused
          if (Radio24240.this.audioService != null && isPlaylistPlaying()) {
            // A paused service gets the blinking time text, as in onServiceConnected.
            if (Radio24240.this.audioService.getState() == AudioService.PlaybackState.Paused) {
              if (Radio24240.this.blinker != null) {
                Radio24240.this.blinker.start();
              }
            }
          }
        }
      }

      else if ("com.mivorio.dev130378.app146691.Radio24240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The saved playlist was either not found or too old.
        expandPlaylist();
      }

      else if ("com.mivorio.dev130378.app146691.Radio24240.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Sync the service and activity playlists
        boolean mustSyncWithService = Radio24240.this.audioService != null && (Radio24240.this.audioService.getPlaylist() == null || Radio24240.this.audioService.getPlaylist().isSamePlaylist(Radio24240.this.playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio24240.this.getPlaybackMode();
        Playlist newlist = Radio24240_PlaylistManager.getCurrentPlaylist();
        if (newlist != null) {
          Radio24240.this.playlist = newlist;

          Radio24240.this.playlist.setRepeatMode(repeatMode);
          Radio24240.this.playlist.setShuffleMode(shuffleMode);

          syncPlaylists();

          updateList(getListView());

          if (mustSyncWithService) {
            Radio24240.this.audioService.setPlaylist(Radio24240.this.playlist);
            Radio24240.this.audioService.updatePlaylist(); // make sure it has the new playlist
          }
        }
        // The spinner is hidden even when no playlist came back.
        hideRefreshProgress();
      }

      else if ("com.mivorio.dev130378.app146691.Radio24240.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }

      else if ("com.mivorio.dev130378.app146691.Radio24240.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only the ERROR_EXPANDING status is acted on, by hiding the spinner; valueOf throws for a
        // name that is not a PlaylistStatus.
        String statusName = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /** Called when a new playlist comes in, to sync the activity's playlist with the one in the AudioService. */
    private void syncPlaylists() {
      // Works only with a bound service and a playlist; without either, nothing changes.
      Playlist list = Radio24240.this.playlist;
      if (Radio24240.this.audioService != null && list != null) {
        Playlist alist = Radio24240.this.audioService.getPlaylist();
        if (alist != null) {

          if (!alist.isEqualTo((Object) Radio24240.this.playlist)) {
            // A service playing a different playlist is left alone, and this method returns
            // without giving it this list.
            if (!alist.isSamePlaylist(list)) {
              return;
            }
            // Keep the current index of the service's playlist
            int currentIndex = alist.getCurrentIndex();
            // The service's index is kept when it points at the service's current item; otherwise
            // the item is looked up in the new list by item and then by URI.
            if (currentIndex == -1 || !AudioItem.areSame(alist.getItem(currentIndex), Radio24240.this.audioService.getCurrentItem())) {
              AudioItem item = Radio24240.this.audioService.getCurrentItem();
              if (item != null) {
                currentIndex = list.indexOf(item);
                if (currentIndex == -1) {
                  // Find index by URL, since the title could have changed
                  currentIndex = list.indexOfUri(item.getUri());
                }
              }
              else {
                currentIndex = -1;
              }
            }
            // An index that is not valid in the new list, such as -1, leaves the list's own
            // current index.
            if (list.isValidIndex(currentIndex)) list.setCurrentIndex(currentIndex);
          }

          // The service's playback state is copied into the list so its rows show the right state.
          list.setPlaybackState(Radio24240.this.audioService.getState());
        }
        // This point is reached when the service has no list, or when the service list equals this
        // list or is current for it. In those cases the service is always given this list and takes
        // it over.
        Radio24240.this.audioService.setPlaylist(list);
        Radio24240.this.audioService.updatePlaylist();
      }
    }
  }

  /**
   * Runs over the playlist on a background thread to bring cache entries in line with playback.
   * The activity field must be set before execute, because doInBackground reads everything through
   * it.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
    Radio24240 activity;

    @Override
    protected Boolean doInBackground(Object... params) {
      boolean dataChanged = false;

      // Needs both a playlist and a bound cache service; otherwise nothing changes and false is
      // returned.
      if (this.activity.playlist != null && this.activity.cacheService != null) {
        boolean cleanupEnabled = CachePrefs.isCacheEnabled();
        boolean cachingEnabled = CachePrefs.isAutoDownloadEnabled();
        if (this.activity.audioService != null) {
          // Cache states can follow the service's current item only when the service holds this
          // same playlist.
          boolean isSameList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());

          AudioItem current;
          if (isSameList) {
            current = this.activity.audioService.getCurrentItem();
          }
          else {
            current = AudioItem.empty(); // no current item
          }

          int listLength = this.activity.playlist.size();
          for (int index = 0; index < listLength; ++index) {
            // Checking isCancelled each pass lets onStop end a long scan early.
            if (isCancelled()) break;

            AudioItem item = this.activity.playlist.getItem(index);
            if (item != null) {
              String fromUri = item.getUri();
              boolean isCurrent = item.isSameAs(current);

              if (this.activity.cacheService.contains(fromUri)) {
                CacheItem cacheItem = this.activity.cacheService.getItem(fromUri);

                // A cached entry loses its cached flag, unless caching is on and its file exists on
                // disk.
                if (cacheItem.isCached() && !(cleanupEnabled && this.activity.hasCachedFile(fromUri))) {
                  this.activity.cacheService.setCached(fromUri, false);
                  dataChanged = true;
                }

                CacheItem.CacheState state = cacheItem.getState();
                // Queued entries start downloading only when auto-download is on and the item is a
                // downloadable non-stream file.
                if (cachingEnabled && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.getType().isLiveStream()) {
                    this.activity.cacheService.download(item.getUri(), false, false);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSameList || !isCurrent)) {
                  this.activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                  dataChanged = true;
                }
              }

              // The current track's entry gets STREAMING or PLAYING while playing and PAUSED while
              // paused; a stopped service leaves it as is.
              if (isSameList && isCurrent) {
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                    dataChanged = true;
                  }
                  else {
                    this.activity.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                    dataChanged = true;
                  }
                }
                else if (this.activity.audioService.isPaused()) {
                  this.activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                  dataChanged = true;
                }
              }
            }
          }
        }
        else {
          // if audioService is null
          int listLength = this.activity.playlist.size();
          for (int index = 0; index < listLength; ++index) {
            if (isCancelled()) break;

            AudioItem item = this.activity.playlist.getItem(index);
            if (item != null) {
              String fromUri = item.getUri();

              if (this.activity.cacheService.contains(fromUri)
                  && this.activity.cacheService.getItem(fromUri).isCached()
                  && !(cleanupEnabled && this.activity.hasCachedFile(fromUri))) {
                this.activity.cacheService.setCached(fromUri, false);
                dataChanged = true;
              }
            }
          }
        }
      }

      else {
        // playlist or cache service is null
        if (this.activity.playlist != null) {
          AudioCacheService cacheService = this.activity.cacheService;
        }
      }
      // True when any entry changed, which tells onPostExecute to redraw.
      return dataChanged;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // Runs on the UI thread and redraws rows only when the pass finished and changed something.
      if (!isCancelled() && result.booleanValue()) {
        BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter(); // Tell the ListView to update
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  private void setPlayPauseVisible(boolean visible) {
    // The pause button shows only when requested and this playlist is the service's; for example,
    // true while the service plays another list still shows play.
    visible = visible && isPlaylistPlaying();

    if (this.playButton == null) this.playButton = (ImageButton) findViewById(R.id.play);
    if (this.playButton != null) {
      if (visible) this.playButton.setVisibility(View.GONE);
      else this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null) this.pauseButton = (ImageButton) findViewById(R.id.pause);
    if (this.pauseButton != null) {
      if (visible) this.pauseButton.setVisibility(View.VISIBLE);
      else this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Show the supplied message in a toast.
   * This differs from using Toast.makeText() by saving the Toast
   * and using the saved version if one is available.
   *
   * @param message
   */
  private void showToast(String message) {
    // A null or empty message shows nothing; otherwise the one saved Toast gets the new text and
    // is shown again.
    if (message != null && message.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  private void setTimeText(String time) {
    // The view is looked up once and cached; without it the text is simply not shown.
    if (currentTimeView == null) {
      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(time);
    }
  }

  private void setTitle2(String title) {
    // statusText is recorded even when no title view exists, so saved state and the stop checks
    // still see it.
    statusText = title;
    if (this.titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) titleView.setText(title);
  }

  /**
   * Monitors the connection to the audio service. This will be notified when we have bound to the service
   * and when we unbind from the service.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is a ServiceBinder whose getService returns the AudioService; bindPending stays
      // set until onStop clears both flags.
      Radio24240.this.audioService = (AudioService) ((ServiceBinder) binder).getService();
      Radio24240.this.serviceBound = true;

      Radio24240.this.updateNowPlaying();

      // Show the blinking time cursor if playback is paused
      if (Radio24240.this.audioService != null && isPlaylistPlaying()) {
        if (Radio24240.this.audioService.getState() == AudioService.PlaybackState.Paused) {
          if (Radio24240.this.blinker != null) {
            Radio24240.this.blinker.start();
          }
        }
      }

      // While we were waiting to bind, the PlaylistManagerReceiver may have received a new playlist
      // before the service was available, so sync the playlists here.
      if ((Radio24240.this.playlist != null) && (Radio24240.this.audioService != null)) {
        Playlist serviceList = Radio24240.this.audioService.getPlaylist();
        if (serviceList != null && serviceList.size() != 0) {
          // When both describe the same playlist, the activity adopts the service's instance so
          // both share one object, and the adapter is switched to it.
          if (Radio24240.this.playlist.isSamePlaylist(serviceList)) {
            // The two playlists are the same, so sync them up
            Radio24240.this.playlist = serviceList;

            Radio24240.this.audioService.updatePlaylist();
            Radio24240.this.audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
            if (adapter != null) adapter.setPlaylist(serviceList);
          }
        }
        else {
          // The service has no playlist yet, so give it ours
          Radio24240.this.audioService.setPlaylist(Radio24240.this.playlist);
          Radio24240.this.audioService.updatePlaylist();
          Radio24240.this.audioService.setAutoPlay(false);
        }

        // A pending auto-play starts track 0 once the service is known.
        if (Radio24240.this.pendingAutoPlay) {
          playTrack(0);
          Radio24240.this.pendingAutoPlay = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared, so onStop then skips unbindService.
      Radio24240.this.serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      Radio24240.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
      Radio24240.this.cacheBound = true;

      // The cache service gets the data file name for this station before the sync pass reads from
      // it.
      Radio24240.this.cacheService.setItem("Radio24240_cache.dat");
      Radio24240.this.cacheSyncTask = new CacheSyncTask();
      // The activity is assigned before execute because doInBackground dereferences it at once.
      Radio24240.this.cacheSyncTask.activity = Radio24240.this;
      Radio24240.this.cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      Radio24240.this.cacheBound = false;
      Radio24240.this.playlistLoader = null;
    }
  };
}
