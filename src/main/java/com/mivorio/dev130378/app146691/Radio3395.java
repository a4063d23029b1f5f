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
 * The list activity base supplies getListView, getListAdapter and the action bar used throughout.
 * The activity is also the click listener that onCreate sets on the play, pause and stop buttons,
 * and every button click is routed through onClick by view id.
 */
public class Radio3395
        extends SherlockListActivity
        implements View.OnClickListener
{
    private static boolean sDefaultEnabled = true;
    /**
     * Static, so a single styler serves every instance of this screen. onCreate asks it for the
     * "list" style when it sets up the action bar.
     */
    private static ThemeHelper.ActionBarStyler themeHelper = new ThemeHelper.ActionBarStyler();
    private boolean   retainingInstance;
    /**
     * List scroll state taken from onSaveInstanceState or onRestoreInstanceState. onResume applies
     * it once and then sets it to null, so a later resume does not jump back to an old position.
     */
    private Parcelable   listState;
    /**
     * The refresh action item. It is null before the menu exists or when the menu was built
     * without a refresh entry, and showRefreshProgress reads null as a signal to defer the spinner
     * through progressPending.
     */
    private MenuItem     refreshMenuItem;
    /**
     * Records a spinner request that arrived while refreshMenuItem was null; onCreateOptionsMenu
     * shows it once the item exists. It is saved in instance state so a request made before
     * recreation still shows afterwards.
     */
    private boolean      progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is only set true when the
     * playlist is expandable. It is saved in instance state.
     */
    private boolean      refreshPending;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The playlist shown by this screen. It may be replaced by the service's own object when both
     * describe the same playlist, or by the manager's current playlist after a load or expand
     * broadcast, so other code must not keep a private copy of the old reference.
     */
    private Playlist     playlist;
    private Playlist.PlaylistLoader      playlistLoader;
    /**
     * True when the track arrays describe a playlist that the manager must expand. onRestart,
     * onStop and onCreate branch on it to choose between manager requests and a playlist built
     * locally.
     */
    private boolean      playlistExpandable;
    /**
     * One-shot request to start track 0. The next service connection or refreshListAdapter call
     * acts on it and clears it.
     */
    private boolean      playOnConnect;
    /**
     * Added to list positions to get playlist indexes in the click and context-menu handlers. It
     * is never assigned in this class, so with its default of 0 a list position equals a playlist
     * index.
     */
    private int          positionOffset;
    /**
     * The last text passed to setTrackTitle. It is saved in instance state and compared with the
     * no_track string to decide whether a stop or a now-playing broadcast may blank the title.
     */
    private String       statusText;
    /**
     * The seek bar, title and time views are looked up lazily. onStop sets titleView and seekBar
     * to null so that the next use finds them again in the current layout.
     */
    private SeekBar      seekBar;
    private TextView     titleView;
    private TextView     timeView;
    private ImageView    coverView;
    private ImageButton  playButton;
    private ImageButton  pauseButton;
    private ImageButton  stopButton;
    /**
     * Set when the playback service connects. Every use is guarded against null, because
     * broadcasts, menu actions and clicks can arrive before the connection or after onDestroy has
     * cleared it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver  ringtoneReceiver;
    /**
     * The ringtone, notification and alarm permissions are checked both when the context menu is
     * built and again when one of its items is chosen. All three start false here.
     */
    private boolean      ringtoneAllowed;
    private boolean      notificationAllowed;
    private boolean      alarmAllowed;
    /**
     * shareAllowed gates the per-track share entry of the context menu. shareEnabled decides
     * whether the options menu keeps its share action provider.
     */
    private boolean      shareAllowed = true;
    private boolean      shareEnabled = false;
    private boolean      cacheBound;
    private AudioCacheService cacheService;
    /**
     * The track-info task that is running, if any. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared once a result is shown.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose info is being fetched. It is saved as "GettingTrackInfo"; a recreated
     * activity that finds it asks the manager for the playlist with a maximum age of 0.
     */
    AudioItem    pendingItem;
    private CacheRefreshTask refreshTask;
    /**
     * Toggled on each blinker tick, and it picks whether the next tick shows or hides the time.
     */
    private boolean      blinkOn = false;
    /**
     * -1 means the theme has not been resolved yet; onCreate resolves it once and onStart
     * reapplies it to the action bar.
     */
    int          themeId = -1;
    private PlayerType      playerType = PlayerType.STREAM;
    /**
     * The inflated content of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll position.
     */
    private View         trackInfoView;
    /**
     * True while dialog 2 is open. It is set when info is ready and cleared by the OK button or a
     * cancel, and it is saved so a recreated activity knows the dialog was showing.
     */
    boolean      showingTrackInfo;
    /**
     * The title, album, artist, year, Shoutcast and description texts are what dialog 2 displays.
     * A null or empty value hides that section, and all six are saved in instance state.
     */
    String       trackInfoTitle;
    String       trackInfoAlbum;
    String       trackInfoArtist;
    String       trackInfoYear;
    String       trackInfoShoutcast;
    String       trackInfoDescription;
    /**
     * Vertical scroll of the dialog 2 scroll view. It is reset to 0 for each newly fetched item
     * and restored after recreation.
     */
    int          trackInfoScrollY;
    /**
     * A single Toast is reused by showToast so that quick successive messages replace each other
     * instead of queueing.
     */
    private Toast        toast = null;
    private boolean      serviceBound = false;
    /**
     * Set when a bind to the playback service is requested, so onStart does not ask twice while a
     * bind is outstanding. onStop clears it together with serviceBound when it unbinds.
     */
    private boolean      bindPending = false;
    /**
     * The last URL for which the Shoutcast query reported one of the recorded error codes;
     * isNewFailedUrl compares against it. Volatile makes a write from another thread visible to
     * the UI thread.
     */
    volatile String lastBadUrl;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private int          lastRotation = -1;

    /**
     * Binding callbacks for the playback service. A connection refreshes the controls and then
     * makes this screen and the service agree on one playlist object.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder must be a ServiceBinder holding an AudioService, otherwise the casts
            // throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).getService();
            serviceBound = true;
            Radio3395.this.updatePlaybackUi();
            // After recreation the blinker is idle, so a service already paused on this playlist
            // must restart the blinking time display here.
            if (Radio3395.this.audioService != null && Radio3395.this.isPlayingPlaylist() &&
                        Radio3395.this.audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (Radio3395.this.blinker != null)
                {
                    Radio3395.this.blinker.start();
                }
            }
            // The playlists are reconciled in three cases. If the service holds a non-empty
            // playlist that is the same playlist, its object is adopted so the current index and
            // state are shared. If the service has none or an empty one, this screen's playlist is
            // pushed to it. If it holds a different non-empty playlist, nothing is changed.
            if (Radio3395.this.playlist != null && Radio3395.this.audioService != null)
            {
                Playlist servicePlaylist = Radio3395.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (Radio3395.this.playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Adopting the service's object, and also handing it to the adapter, means
                        // the rows show the service's current index and playback state rather than
                        // a stale copy.
                        Radio3395.this.playlist = servicePlaylist;
                        Radio3395.this.audioService.updatePlaylist();
                        Radio3395.this.audioService.setAutoPlay(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) Radio3395.this.getListAdapter();
                        if (listAdapter != null)
                        {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    Radio3395.this.audioService.setPlaylist(Radio3395.this.playlist);
                    Radio3395.this.audioService.updatePlaylist();
                    Radio3395.this.audioService.setAutoPlay(false);
                }
                // Runs after reconciliation, so playTrackAt pushes the reconciled playlist. The
                // flag is cleared so a later reconnect does not restart playback.
                if (Radio3395.this.playOnConnect)
                {
                    Radio3395.this.playTrackAt(0);
                    Radio3395.this.playOnConnect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service; each connection starts a fresh CacheRefreshTask
     * over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
            cacheBound = true;
            // Called before the refresh task is created, so whatever this sets on the cache
            // service is in place when doInBackground reads entries.
            cacheService.setItem("Radio3395_cache.dat");
            // The task reaches the activity through its activity field. onStop cancels it through
            // refreshTask.
            refreshTask = new CacheRefreshTask();
            refreshTask.activity = Radio3395.this;
            refreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * BlinkTimer repeatedly runs this runnable, flipping timeView between visible and invisible.
     * It is started on Paused and stopped on Preparing, Stopped, Playing and in onDestroy; those
     * handlers then force the view visible, because stopping can leave it hidden.
     */
    private BlinkTimer   blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // timeView is looked up lazily and may still be null, in which case the tick does
            // nothing and blinkOn is left unchanged.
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
     * Polls the service position once and reschedules itself 1000 ms later only while the service
     * reports playing, so the loop ends by itself when playback pauses or stops. updatePlaybackUi
     * starts it.
     */
    private Runnable     progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                int duration;
                if (seekBar != null)
                {
                    duration = audioService.getPosition();
                    // A position of -1 shows "0:00" instead of a formatted time. In both cases the
                    // seek bar receives the raw value.
                    if (duration != -1)
                    {
                        seekBar.setProgress(duration);
                        setTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        seekBar.setProgress(duration);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // The next run is posted on whichever view exists, the seek bar when it is
                        // present and otherwise the time view.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    duration = audioService.getPosition();
                    if (duration != -1)
                    {
                        setTimeText(TimeFormatter.format(duration));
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        Radio3395 activity;

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the playback service's STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
     * TRACK_CHANGED and ERROR broadcasts, which onStart registers.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service is playing this screen's playlist, so
            // playback started from another playlist never changes these controls.
            if (Radio3395.this.isPlayingPlaylist())
            {
                if ("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 0);
                    // A missing or unrecognised state name makes valueOf throw, so the service
                    // must send one of the PlaybackState names.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state)
                    {
                        // Preparing shows the service's now-playing text, shows the pause button,
                        // stops any blinking and resets the seek bar and time to zero for the new
                        // track.
                        case Preparing:
                            if (Radio3395.this.audioService != null)
                            {
                                Radio3395.this.setTrackTitle(Radio3395.this.audioService.getNowPlayingText());
                            }
                            Radio3395.this.updatePlayPauseButtons(true);
                            if (Radio3395.this.blinker != null && Radio3395.this.timeView != null)
                            {
                                Radio3395.this.blinker.stop();
                                Radio3395.this.timeView.setVisibility(View.VISIBLE);
                            }
                            if (Radio3395.this.seekBar != null)
                            {
                                Radio3395.this.seekBar.setProgress(0);
                            }
                            Radio3395.this.setTimeText("0:00");
                            break;

                        case Stopped:
                            // onStop may have set seekBar to null, so it is looked up again before
                            // being reset to 0.
                            if (Radio3395.this.seekBar == null)
                            {
                                Radio3395.this.seekBar = (SeekBar) Radio3395.this.findViewById(R.id.seekbar);
                            }
                            if (Radio3395.this.seekBar != null)
                            {
                                Radio3395.this.seekBar.setProgress(0);
                            }
                            Radio3395.this.setTimeText("0:00");
                            Radio3395.this.updatePlayPauseButtons(false);
                            if (Radio3395.this.blinker != null && Radio3395.this.timeView != null)
                            {
                                Radio3395.this.blinker.stop();
                                Radio3395.this.timeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no_track
                            // text, which is left in place.
                            if (Radio3395.this.statusText != null && !Radio3395.this.statusText.equals(Radio3395.this.getString(R.string.no_track)))
                            {
                                Radio3395.this.setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // Playing refreshes the title and time and restarts the one-second
                            // progress loop through updatePlaybackUi, then stops the blinker and
                            // forces the time visible.
                            Radio3395.this.updatePlaybackUi();
                            Radio3395.this.updatePlayPauseButtons(true);
                            if (Radio3395.this.blinker != null && Radio3395.this.timeView != null)
                            {
                                Radio3395.this.blinker.stop();
                                Radio3395.this.timeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            // Paused shows the play button and starts the blinker, so the frozen
                            // time flashes until the next state change.
                            Radio3395.this.updatePlayPauseButtons(false);
                            if (Radio3395.this.blinker != null)
                            {
                                Radio3395.this.blinker.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // Redrawn after every state broadcast so the rows can reflect the new playback
                    // state.
                    BaseAdapter listAdapter = (BaseAdapter) Radio3395.this.getListAdapter();
                    if (listAdapter != null)
                    {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (Radio3395.this.seekBar != null)
                    {
                        int seekPosition;
                        // The extra defaults to 0 when absent, which puts the seek bar at the
                        // start and shows the zero time.
                        seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
                        Radio3395.this.seekBar.setProgress(seekPosition);
                        Radio3395.this.setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
                        Radio3395.this.setTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track string. When the service is
                    // stopped and the title is not already no_track, the text is blanked instead,
                    // matching what the Stopped case does.
                    if (nowPlaying == null || nowPlaying.length() == 0)
                    {
                        nowPlaying = Radio3395.this.getString(R.string.no_track);
                    }
                    else if (Radio3395.this.audioService != null &&
                        Radio3395.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                            Radio3395.this.statusText != null && !Radio3395.this.statusText.equals(Radio3395.this.getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                    Radio3395.this.setTrackTitle(nowPlaying);
                }
                else if (!"com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev130378.app146691.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        Radio3395.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results after the LOAD, EXPAND and SAVE requests made by
     * loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146691.Radio3395.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist playlist = null;
                // Computed before this.playlist is replaced, so it compares the service's playlist
                // with the old one. It is true when the service has no playlist or the same one,
                // and only then is the service switched to the new object below.
                boolean playlistMatch = Radio3395.this.audioService != null && (Radio3395.this.audioService
                    .getPlaylist() == null || Radio3395.this.audioService.getPlaylist().isSamePlaylist(Radio3395.this.playlist));
                // Repeat is reset to OFF on every load, while shuffle keeps the mode currently in
                // force through getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio3395.this.getPlaylistMode();
                playlist = Radio3395_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio3395.this.playlist = playlist;
                    Radio3395.this.playlist.setRepeatMode(repeatMode);
                    Radio3395.this.playlist.setShuffleMode(shuffleMode);
                    // syncServicePlaylist runs after the field is assigned, because it compares
                    // against this.playlist. The adapter is refreshed next, and the loaded
                    // playlist is saved back through the manager.
                    Radio3395.this.syncServicePlaylist(Radio3395.this.playlist);
                    Radio3395.this.refreshListAdapter(Radio3395.this.getListView());
                    Radio3395.this.savePlaylist();
                    if (playlistMatch)
                    {
                        Radio3395.this.audioService.setPlaylist(Radio3395.this.playlist);
                        Radio3395.this.audioService.updatePlaylist();
                    }
                    Radio3395.this.updatePlaybackUi();
                    // Same blink restart as on connect, for a service that is paused on the
                    // freshly loaded playlist.
                    if (Radio3395.this.audioService != null && Radio3395.this.isPlayingPlaylist() &&
                         Radio3395.this.audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (Radio3395.this.blinker != null)
                        {
                            Radio3395.this.blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app146691.Radio3395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist was available, so an expand request is sent instead; its
                // answer comes back as PLAYLIST_EXPANDED or ERROR.
                Radio3395.this.expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app146691.Radio3395.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED, except the playlist is not saved here, because
                // the expand request asked the manager to save after expanding. The spinner is
                // hidden even when no playlist came back.
                Playlist playlist = null;
                boolean playlistMatch = Radio3395.this.audioService != null && (Radio3395.this.audioService
                    .getPlaylist() == null || Radio3395.this.audioService.getPlaylist().isSamePlaylist(Radio3395.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio3395.this.getPlaylistMode();
                playlist = Radio3395_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio3395.this.playlist = playlist;
                    Radio3395.this.playlist.setRepeatMode(repeatMode);
                    Radio3395.this.playlist.setShuffleMode(shuffleMode);
                    Radio3395.this.syncServicePlaylist(Radio3395.this.playlist);
                    Radio3395.this.refreshListAdapter(Radio3395.this.getListView());
                    if (playlistMatch)
                    {
                        Radio3395.this.audioService.setPlaylist(Radio3395.this.playlist);
                        Radio3395.this.audioService.updatePlaylist();
                    }
                }
                Radio3395.this.hideRefreshProgress();
            }
            else if (!"com.mivorio.dev130378.app146691.Radio3395.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app146691.Radio3395.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            Radio3395.this.hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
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
    }

    /**
     * Background pass that corrects the cached flag and the play state of each playlist entry held
     * by the cache service. It returns whether any entry changed so that the list is redrawn only
     * when needed.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Radio3395 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean listChanged = false;
            if (this.activity.playlist != null && this.activity.cacheService != null)
            {
                final AudioCacheService cacheService = this.activity.cacheService;
                AudioItem audioItem;

                // Both preferences are read once per pass. If caching is disabled every cached
                // flag is cleared, and automatic download of QUEUED entries happens only when
                // autoCache is on.
                boolean cacheAvailable = CachePrefs.isCacheEnabled();
                boolean autoCache = CachePrefs.isAutoDownloadEnabled();
                if (this.activity.audioService != null)
                {
                    String uri;
                    // Only when the service plays this playlist is its current item compared with
                    // each row; otherwise each row is compared with AudioItem.empty().
                    boolean isPlayingPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem nowPlaying = isPlayingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    boolean isCurrent;
                    for (int index = 0; index < count && !this.isCancelled(); index++)
                    {
                        audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            uri = audioItem.getUri();
                            isCurrent = audioItem.isSameAs(nowPlaying);
                            if (cacheService.contains(uri))
                            {
                                final CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.isCached())
                                {
                                    // Cached entry whose file is no longer present
                                    if (!cacheAvailable || this.activity.cacheService == null || uri == null ||
                                                uri.length() <= 0 || !new File(this.activity.cacheService.getPath(uri)).exists())
                                    {
                                        cacheService.setCached(uri, false);
                                        listChanged = true;
                                    }
                                }
                                final CacheItem.CacheState cacheState = cacheItem.getState();
                                // With automatic download on, a QUEUED entry starts downloading,
                                // but only for downloadable items that are not live streams.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.getType().isLiveStream())
                                    {
                                        cacheService.download(audioItem.getUri(), false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isPlayingPlaylist || !isCurrent)
                                    {
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // The current entry is marked from the service's live state: STREAMING
                            // or PLAYING while playing, PAUSED while paused. For example, with
                            // index 2 streaming, row 2 becomes STREAMING and any other row marked
                            // PLAYING becomes STOPPED.
                            if (isPlayingPlaylist && isCurrent)
                            {
                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming())
                                    {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        listChanged = true;
                                    }
                                    else
                                    {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        listChanged = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused())
                                {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the file check is done, and play states are
                    // left as they are.
                    final int count = this.activity.playlist.size();
                    for (int index = 0; index < count && !this.isCancelled(); index++)
                    {
                        audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String uri = audioItem.getUri();
                            if (cacheService.contains(uri))
                            {
                                final CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.isCached())
                                {
                                    if (!cacheAvailable || this.activity.cacheService == null || uri == null ||
                                                uri.length() <= 0 || !new File(this.activity.cacheService.getPath(uri)).exists())
                                    {
                                        cacheService.setCached(uri, false);
                                        listChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (this.activity.playlist != null)
                {
                    AudioCacheService cacheService = this.activity.cacheService;
                }
                listChanged = false;
            }
            return new Boolean(listChanged);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean listChanged = ((Boolean) result).booleanValue();
            if (!this.isCancelled())
            {
                if (listChanged)
                {
                    BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_list);
        final ViewStub controlStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlStub != null)
        {
            // With NO_ID as the inflated id, the inflated root keeps the id from the
            // radio_controls layout.
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);
            View stubView = controlStub.inflate();
            if (stubView == null)
            {
                controlStub.setVisibility(View.GONE);
            }
            else
            {
                TextView titleView = (TextView) stubView.findViewById(R.id.track_title);
                if (titleView != null)
                {
                    try
                    {
                        // If parsing throws IllegalArgumentException the title keeps the colour
                        // from its layout.
                        int color = ColorParser.parse("#bebebe");
                        titleView.setTextColor(color);
                    }
                    catch (IllegalArgumentException e)
                    {
                    }
                }
            }
        }
        // The buttons are cached here, and this activity becomes their click listener, so onClick
        // handles them by id.
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null)
        {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null)
        {
            this.stopButton.setOnClickListener(this);
        }
        if (this.themeId == -1)
        {
            this.themeId = ThemeHelper.getThemeId(this);
        }
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null)
        {
            ThemeHelper.setupActionBar(actionBar, false, themeHelper.getStyle(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, this.themeId);
        }
        ListView lv = this.getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        this.registerForContextMenu(lv);
        // Becomes true when a track-info fetch was in progress before recreation. It forces a
        // maximum playlist age of 0 below.
        boolean getTrackInfo = false;
        View frosting = this.findViewById(R.id.background_frosting);
        if (frosting != null)
        {
            frosting.setBackgroundColor(0x7F333333);
        }
        // These keys mirror the ones written in onSaveInstanceState, and a missing key gives null,
        // false or 0.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
            {
                getTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects and supplies its own
            // text.
            if (this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.playOnConnect = false;
        // The playlist is only requested or built here when the manager is not already loading or
        // expanding; otherwise its broadcast will deliver the result.
        if (!Radio3395_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio3395_track_types, R.array.Radio3395_track_files);
            if (this.playlistExpandable)
            {
                this.refreshPending = true;
                // The maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), or 0 when
                // track info is being fetched or shown.
                this.loadPlaylist(getTrackInfo || this.showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            }
            else
            {
                // A playlist that needs no expansion is built directly from the track arrays with
                // automatic advance, the current shuffle mode and repeat off, and it is shown at
                // once.
                this.playlist = new Playlist.PlaylistExpander(this).setPath("Radio3395/radio_playlist_146691_130378_3395")
                        .addTracks(this, R.array.Radio3395_track_files,
                        R.array.Radio3395_track_titles, R.array.Radio3395_track_descriptions,
                        R.array.Radio3395_track_types).setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                        .setShuffleMode(this.getPlaylistMode()).setRepeatMode(Playlist.RepeatMode.OFF)
                        .setOwner(this.getClass().getName()).build();
                this.refreshListAdapter(lv);
            }
        }
        else
        {
            // On a fresh start while the manager is busy, the expandable flag is recomputed so the
            // refresh item appears. After recreation the restored values are kept.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio3395_track_types, R.array.Radio3395_track_files);
                this.refreshPending = this.playlistExpandable;
            }
            // If the busy manager is expanding, the spinner is requested; it is deferred until the
            // menu exists.
            if (Radio3395_PlaylistManager.isExpanding(this))
            {
                this.showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        WindowHelper.setup(this);

        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.lastRotation = display.getRotation();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityHelper.onStart(this);
        ThemeHelper.applyActionBarTheme(this.getSupportActionBar(), this.themeId);
        this.playerType = PodcastPreferences.getPlayMode(this);
        if (!this.serviceBound && !this.bindPending)
        {
            // bindPending is set before bindService, so another onStart before the connection
            // callback does not bind a second time.
            this.bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev130378.app146691.audio.action.START", null, this,
                AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioConnection, 0x00000001);
        }
        if (!this.cacheBound)
        {
            // The cache service is bound with BIND_AUTO_CREATE, and each connection starts a new
            // CacheRefreshTask.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146691.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.Radio3395.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio3395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio3395.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio3395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio3395.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Uses whatever audioService reference is held; before the first connection it does
        // nothing.
        this.updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            ActivityHelper.onRestart();
            PlaylistStatus status = Radio3395_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                this.loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (this.listState != null)
        {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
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
        this.savePlaylistPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService audio = this.audioService;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (this.playlistExpandable && !Radio3395_PlaylistManager.isSavingOrExpanding(this))
        {
            this.savePlaylist();
        }
        if (this.refreshTask != null)
        {
            this.refreshTask.cancel(true);
            this.refreshTask = null;
        }
        // bindPending is cleared here as well, so the next onStart binds again.
        if (this.serviceBound)
        {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.cacheBound)
        {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null)
        {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;

        this.hideRefreshProgress();
        ActivityHelper.onStop(this);
    }

    @Override
    protected void onDestroy()
    {
        ActivityHelper.onDestroy(this);
        super.onDestroy();
        if (blinker != null)
        {
            blinker.stop();
        }
        AudioService audio = this.audioService;

        if (this.infoTask != null)
        {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (this.coverView != null)
        {
            this.coverView.setImageDrawable(null);
            this.coverView.setBackgroundDrawable(null);
            this.coverView = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        this.listState = this.getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", this.listState);
        if (this.pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog scroll position is only captured while dialog 2 is showing; otherwise the
        // last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        this.listState = savedInstanceState.getParcelable("listState");
    }

    private void expandPlaylist()
    {
        Intent requestIntent = new Intent("com.mivorio.dev130378.app146691.Radio3395.PlaylistManager.action.EXPAND", null,
             this.getApplicationContext(), Radio3395_PlaylistManager.class);
        Playlist expandedPlaylist = new Playlist.PlaylistExpander(this).setPath("Radio3395/radio_playlist_146691_130378_3395")
            .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC).setShuffleMode(this.getPlaylistMode())
            .setRepeatMode(Playlist.RepeatMode.OFF).setOwner(this.getClass().getName()).build();
        if (expandedPlaylist != null)
        {
            Radio3395_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
            requestIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", R.array.Radio3395_track_files);
            requestIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio3395_track_titles);
            requestIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio3395_track_descriptions);
            requestIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio3395_track_types);
            requestIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio3395_playlist.json");
            requestIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(requestIntent);
            this.showRefreshProgress();
        }
        else
        {
            // If no playlist could be built, a toast is shown and the adapter is refreshed with
            // the playlist that is already held.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.refreshListAdapter(this.getListView());
        }
    }

    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                if (!servicePlaylist.isEqualTo(this.playlist))
                {
                    // The service is playing a different playlist: this method returns without
                    // calling setPlaylist, so that playback is left alone.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int itemIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if the item there is still the service's
                    // current item. Otherwise the current item is searched in newPlaylist, first
                    // as an item and then by URI; for example, an item that moved from index 3 to
                    // index 5 is found at 5.
                    if (itemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(itemIndex),
                                this.audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            itemIndex = newPlaylist.indexOf(audioItem);
                            if (itemIndex == -1)
                            {
                                itemIndex = newPlaylist.indexOfUri(audioItem.getUri());
                            }
                        }
                        else
                        {
                            itemIndex = -1;
                        }
                    }
                    // An index of -1 or an out-of-range index leaves newPlaylist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(itemIndex))
                    {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                // The playback state is copied whenever the service has a playlist, including when
                // the two are already equal.
                newPlaylist.setPlaybackState(this.audioService.getState());
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.updatePlaylist();
        }
    }

    private void refreshListAdapter(ListView lv)
    {
        if (lv != null)
        {
            if (this.getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, this.playlist,
                    R.layout.audio_list_row_radio3395));
            }
            else
            {
                PlaylistAdapter listAdapter = (PlaylistAdapter) this.getListAdapter();
                if (listAdapter != null)
                {
                    listAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                // The index and pixel offset come from savePlaylistPosition; with no saved values
                // the list scrolls to the top (0, 0).
                int firstVisibleItem = preferences.getInt("listIndex", 0);
                int topOffset = preferences.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(firstVisibleItem, topOffset);
            }
            if (this.playOnConnect && this.playlist != null && this.audioService != null)
            {
                boolean playlistHasChanged = true;
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                {
                    playlistHasChanged = false;
                }
                // Track 0 starts when the service is stopped, or when it is paused on a different
                // playlist; a pause on this same playlist is kept.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && playlistHasChanged))
                {
                    this.playTrackAt(0);
                }
                this.playOnConnect = false;
            }
        }
    }

    private void playTrackAt(int trackIndex)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = (AudioItem) this.getListAdapter().getItem(trackIndex);
        if (item != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.updatePlaylist();
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(),
                null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing titleView makes updatePlaybackUi, here or on the next connection, set the
            // title again from the service's now-playing text.
            this.titleView = null;
            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // then refreshes the controls.
            if (!this.serviceBound)
            {
                this.bindPending = true;
                this.bindService(intent, this.audioConnection, 0x00000001);
            }
            else
            {
                this.updatePlaybackUi();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // The list position is converted to a playlist index; a negative result is ignored.
        int fixedPosition = this.positionOffset + position;
        if (fixedPosition >= 0)
        {
            this.playTrackAt(fixedPosition);
        }
        super.onListItemClick(l, v, position, id);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null)
        {
            this.playlist.setRepeatMode(repeatMode);
        }
        SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            this.showToast(toastMessage);
        }
    }

    /**
     * Sets the shuffle mode on this playlist and on the service's playlist (which may be the same
     * object), and writes its name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (this.playlist != null)
        {
            this.playlist.setShuffleMode(shuffleMode);
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null)
        {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.setShuffleMode(shuffleMode);
        }
        SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            this.showToast(toastMessage);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                shuffleMode = this.playlist.getShuffleMode();
            }
            else if (this.audioService != null)
            {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaylistPosition()
    {
        final int index = this.getListView().getFirstVisiblePosition();
        final View v = this.getListView().getChildAt(0);
        int topOffset = (v == null) ? 0 : v.getTop();
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", topOffset);
                if (this.playlist != null)
                {
                    editor.putString("playerState", this.playlist.getPlayerState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareEnabled)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                final ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null)
                {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(this.buildShareIntent());
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (this.refreshPending)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending)
            {
                this.showRefreshProgress();
            }
        }
        else
        {
            this.refreshMenuItem = null;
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
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.refresh:
                this.savePlaylistPosition();
                this.expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                // Share launches the same text intent that the share action provider uses.
                startActivity(this.buildShareIntent());
                handled = true;
                break;

            case R.id.stop:
                if (this.audioService != null)
                {
                    final Intent intent = new Intent(this.audioService.getStopAction(),
                        null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                if (this.playlist != null)
                {
                    AudioService audio = this.audioService;
                    // isPlayingPlaylist has already checked audioService for null, so audio can be
                    // dereferenced; without a current track a toast is shown instead.
                    if (this.isPlayingPlaylist() && audio.hasTrack() && audio.getPlaylist().getCurrentIndex() != -1)
                    {
                        this.getListView().setSelection(audio.getPlaylist().getCurrentIndex());
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist()
    {
        return this.audioService != null && this.playlist != null &&
            this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Menu group ids select the action in onContextItemSelected: 1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 track info, 11 download and play, 12 download, 13 cancel, 18 reset
     * position, 19 delete. Nothing is added for positions outside the playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
        android.view.ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu item id carries the list position, not the playlist index, so
        // onContextItemSelected adds positionOffset again.
        final int position = info.position + this.positionOffset;
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.getTitle());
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
                // For a missing item only a generic header is set, and the ringtone, notification,
                // alarm and share entries are still offered.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony())
            {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed)
            {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed)
            {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed)
            {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        int id = item.getItemId();
        boolean consumed;
        if (id == -1)
        {
            consumed = super.onContextItemSelected(item);
        }
        else
        {
            consumed = true;
            int position = this.positionOffset + id;
            switch (item.getGroupId())
            {
                case 1:
                    // The permission is checked again because the menu could have been built
                    // before the permission flags changed.
                    if (this.ringtoneAllowed)
                    {
                        this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2:
                    if (this.notificationAllowed)
                    {
                        this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3:
                    if (this.alarmAllowed)
                    {
                        this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case 4:
                    if (this.shareAllowed)
                    {
                        Intent sendIntent = null;
                        if (this.playlist != null)
                        {
                            final AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null)
                            {
                                // An empty display text falls back to "listening to" followed by
                                // the app name.
                                String displayText = this.buildDisplayText(audioItem);
                                if (displayText.length() == 0)
                                {
                                    displayText = this.getString(R.string.listening_to,
                                        ThemeHelper.getAppName(this, themeId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, displayText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                        }
                        if (sendIntent != null)
                        {
                            this.startActivity(sendIntent);
                        }
                    }
                    break;

                case 6:
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.getType().isLiveStream();
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads pendingItem to start the fetch.
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (this.playlist != null)
                    {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.getType().isLiveStream())
                        {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent starts it, and the AUTOPLAY extra is true for
                            // download-and-play.
                            if (this.cacheService != null)
                            {
                                this.cacheService.download(audioItem.getUri(), false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    break;

                case 12:
                    if (this.playlist != null)
                    {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.getType().isLiveStream())
                        {
                            if (this.cacheService != null)
                            {
                                // Same as download-and-play, but with automatic playback off.
                                this.cacheService.download(audioItem.getUri(), false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // A download is only cancelled through a bound cache service; without one
                    // nothing happens.
                    if (this.playlist != null && this.cacheService != null)
                    {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null)
                        {
                            this.cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;

                case 14:
                    this.playTrackAt(position);
                    break;

                case 15:
                    this.playTrackAt(position);
                    break;

                case 16:
                    if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                    {
                        if (this.playlist.isCurrentIndex(position))
                        {
                            this.audioService.updatePlaylist();
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(
                                this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                    {
                        if (this.playlist.isCurrentIndex(position))
                        {
                            this.audioService.updatePlaylist();
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(
                                this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;

                case 18:
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean needUpdate = false;
                        // For the track the service is currently on, the service is reset before
                        // the saved position goes back to 0. Other tracks only have the position
                        // reset, and only when the cache service is bound.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                        {
                            this.audioService.updatePlaylist();
                            this.audioService.setAutoPlay(false);
                            this.audioService.reset();
                            if (this.cacheService != null)
                            {
                                this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            needUpdate = true;
                        }
                        else if (this.cacheService != null)
                        {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            needUpdate = true;
                        }
                        // The rows are redrawn only when a position was actually reset.
                        if (needUpdate)
                        {
                            final BaseAdapter listAdapter = (BaseAdapter) this.getListAdapter();
                            if (listAdapter != null)
                            {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (this.playlist != null)
                    {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Deletion goes directly to a bound cache service, otherwise through a
                            // DELETE intent naming the URI.
                            if (this.cacheService != null)
                            {
                                this.cacheService.delete(audioItem.getUri());
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
                                this.startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    consumed = super.onContextItemSelected(item);
                    break;
            }
        }
        return consumed;
    }

    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
    {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null)
        {
            this.uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    Radio3395.this.removeDialog(3);
                    Radio3395.this.fillTrackInfo(audioItem, shoutcastInfo);
                    Radio3395.this.trackInfoScrollY = 0;
                    Radio3395.this.showingTrackInfo = true;
                    Radio3395.this.showDialog(2);
                    Radio3395.this.isNewFailedUrl(audioItem.getUri());
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo)
    {
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
        {
            String newline = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0)
            {
                this.trackInfoTitle = audioItem.getTitle() + newline + newline + shoutcastInfo.getSongTitle();
            }
            else
            {
                this.trackInfoTitle = audioItem.getTitle();
            }
            this.trackInfoShoutcast = new StringBuilder()
                .append(shoutcastInfo.getStatus() != 0
                    ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline))
                .append(newline)
                .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(shoutcastInfo.getCurrentListeners()),
                    Integer.valueOf(shoutcastInfo.getUniqueListeners())))
                .append(newline)
                .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(shoutcastInfo.getPeakListeners())))
                .append(newline)
                .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(shoutcastInfo.getMaxListeners())))
                .append(newline)
                .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(shoutcastInfo.getBitrate())))
                .toString();
        }
        else
        {
            this.trackInfoTitle = audioItem.getTitle();
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked for streams, so dialog 2 hides those sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.getDescription();
    }

    private boolean isNewFailedUrl(String html)
    {
        return html != null && !html.equals(this.lastBadUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id)
        {
            case 0:
                dialog = DialogFactory.create(this);
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear the flag, so a recreated activity does
                                // not treat the dialog as open.
                                Radio3395.this.showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                Radio3395.this.showingTrackInfo = false;
                            }
                        })
                    .create();
                break;

            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the progress dialog cancels the running task and discards
                            // the dialog; if no task is set, nothing is cleaned up.
                            if (Radio3395.this.infoTask != null)
                            {
                                Radio3395.this.infoTask.cancel(true);
                                Radio3395.this.infoTask = null;
                                Radio3395.this.pendingItem = null;
                                Radio3395.this.removeDialog(3);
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
        if (id == 2)
        {
            final TextView titleText;
            View artistHeading, artistLine, albumHeading, albumLine,
                shoutcastHeading, shoutcastLine, descriptionHeading, descriptionLine,
                yearHeading, yearLine;
            TextView artistText, albumText, yearText, shoutcastText, descriptionText;
            // Fields are only filled while showingTrackInfo is true and the view exists; otherwise
            // the dialog keeps its previous contents.
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or null title shows the track_has_no_title string.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                    {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, Shoutcast and description sections use the same rule: a
                // non-empty value shows its heading, divider and text, and an empty value hides
                // all three with GONE so they take no space.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                albumLine = this.trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                yearLine = this.trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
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
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(
                            R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is restored in a posted runnable, after the text has been
                            // laid out, so the offset can be reached. This only happens in the
                            // description branch.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Radio3395.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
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
            }
        }
        else if (id == 3)
        {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null)
            {
                // Live streams query Shoutcast metadata unless their URL is the last recorded
                // failure, in which case the dialog is shown from the item alone. Other items have
                // their tags read.
                if (audioItem.getType().isLiveStream())
                {
                    if (this.isNewFailedUrl(audioItem.getUri()))
                    {
                        this.pendingItem = audioItem;
                        ShoutcastTask shoutcastTask = new ShoutcastTask(new ShoutcastTask.MetadataCallback()
                        {
                            @Override
                            public final void onMetadata(ShoutcastInfo shoutcastInfo)
                            {
                                Radio3395.this.showTrackInfo(audioItem, shoutcastInfo);
                            }

                            @Override
                            public final void onError(String url, int errorCode)
                            {
                                switch (errorCode)
                                {
                                    // For these two codes the URL is recorded, so the next info
                                    // request for the same stream skips the query; other codes are
                                    // not recorded.
                                    case -3:
                                    case -1:
                                        Radio3395.this.lastBadUrl = url;
                                        break;

                                    default:
                                        break;
                                }
                            }
                        });
                        this.infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { audioItem.getUri() });
                    }
                    else
                    {
                        this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                }
                else
                { // MP3 Tags
                    this.pendingItem = audioItem;
                    // Shared by the asset and remote tag tasks. It dismisses dialog 3, copies the
                    // tags (or blanks them when trackInfo is null) and shows dialog 2.
                    TrackInfoCallback callback = new TrackInfoCallback()
                    {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo)
                        {
                            Radio3395.this.removeDialog(3);
                            Radio3395.this.pendingItem = null;
                            Radio3395.this.trackInfoTitle = audioItem.getTitle();
                            if (trackInfo != null)
                            {
                                Radio3395.this.trackInfoArtist = trackInfo.getArtist();
                                Radio3395.this.trackInfoAlbum = trackInfo.getAlbum();
                                Radio3395.this.trackInfoYear = trackInfo.getYear();
                            }
                            else
                            {
                                Radio3395.this.trackInfoArtist = "";
                                Radio3395.this.trackInfoAlbum = "";
                                Radio3395.this.trackInfoYear = "";
                            }
                            Radio3395.this.trackInfoShoutcast = "";
                            Radio3395.this.trackInfoDescription = audioItem.getDescription();
                            Radio3395.this.trackInfoScrollY = 0;
                            Radio3395.this.showingTrackInfo = true;
                            Radio3395.this.infoTask = null;
                            Radio3395.this.showDialog(2);
                        }
                    };
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.infoTask = assetTask;
                        try
                        {
                            String uri = audioItem.getUri();
                            // Asset URIs are relative to the playlist folder. For example, folder
                            // "radio" and URI "a.mp3" open "radio/a.mp3", while a null or empty
                            // folder opens the URI as it is.
                            String assetsPath = this.playlist != null ? this.playlist.getFolder() : null;
                            if (assetsPath != null && !"".equals(assetsPath))
                            {
                                uri = assetsPath + "/" + uri;
                            }
                            AssetFileDescriptor assetDescriptor =
                                this.getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[] { assetDescriptor });
                        }
                        catch (IOException ioe)
                        {
                            ioe.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            // If the asset cannot be opened, the dialog is still shown with the
                            // title and description only, posted to the UI thread like the normal
                            // result.
                            if (this.uiHandler != null)
                            {
                                this.uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        Radio3395.this.removeDialog(3);
                                        Radio3395.this.pendingItem = null;
                                        Radio3395.this.infoTask = null;
                                        Radio3395.this.trackInfoTitle = audioItem.getTitle();
                                        Radio3395.this.trackInfoArtist = "";
                                        Radio3395.this.trackInfoAlbum = "";
                                        Radio3395.this.trackInfoYear = "";
                                        Radio3395.this.trackInfoShoutcast = "";
                                        Radio3395.this.trackInfoDescription = audioItem.getDescription();
                                        Radio3395.this.trackInfoScrollY = 0;
                                        Radio3395.this.showingTrackInfo = true;
                                        Radio3395.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        this.infoTask = remoteTask;
                        remoteTask.execute(new String[] { audioItem.getUri() });
                    }
                }
            }
            else if (this.uiHandler != null)
            {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed and a toast explains it.
                this.uiHandler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        Radio3395.this.removeDialog(3);
                        Toast.makeText(Radio3395.this, R.string.unable_to_get_track_info,
                            Toast.LENGTH_LONG).show();
                    }
                });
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
        final TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        return tm == null ? true :
            tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsRingtone(final int trackIndex, final int ringtoneType)
    {
        String mediaState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(mediaState))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (this.playlist != null)
        {
            AudioItem item = null;
            if (this.playlist.isValidIndex(trackIndex))
            {
                item = this.playlist.getItem(trackIndex);
            }
            if (item != null)
            {
                if (item.getType().isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                }
                else
                {
                    final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                    ringtoneIntent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(ringtoneIntent);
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

    private String ringtoneTypeName(int ringtoneType)
    {
        String name;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private Intent buildShareIntent()
    {
        String displayText = "";
        if (this.audioService != null && this.audioService.hasTrack())
        {
            String trackTitle = this.audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 &&
                    !trackTitle.equals(this.getString(R.string.no_track)))
            {
                displayText = this.getString(R.string.listening_to, trackTitle);
            }
            AudioItem audioItem = this.audioService.getCurrentItem();
            if (audioItem != null && audioItem.hasUrl())
            {
                if (displayText.length() > 0)
                {
                    displayText += " ";
                }
                displayText += audioItem.getUri();
            }
        }
        else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
        {
            displayText = this.buildDisplayText(this.playlist.getCurrentItem());
        }
        if (displayText.length() == 0)
        {
            displayText = this.getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, displayText);
        return sendIntent;
    }

    private String buildDisplayText(AudioItem audioItem)
    {
        String displayText;
        if (audioItem != null)
        {
            displayText = audioItem.getTitle();
            if (displayText != null && displayText.length() > 0)
            {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    displayText += " (";
                    if (hasArtist)
                    {
                        displayText += artist;
                        if (hasAlbum)
                        {
                            displayText += ", " + album;
                        }
                        if (hasYear)
                        {
                            displayText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        displayText += album;
                        if (hasYear)
                        {
                            displayText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        displayText += year;
                    }
                    displayText += ")";
                }
                if (audioItem.hasUrl())
                {
                    if (displayText.length() > 0)
                    {
                        displayText += " ";
                    }
                    displayText += audioItem.getUri();
                }
            }
            else
            {
                String url = audioItem.getUri();
                if (url != null && url.length() > 0)
                {
                    displayText = audioItem.getUri();
                }
                else
                {
                    displayText = "";
                }
            }
        }
        else
        {
            displayText = "";
        }
        return this.getString(R.string.listening_to, displayText);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int id = view.getId();
            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.updatePlaylist();
                    final Intent intent = new Intent(this.audioService.getPlayAction(),
                        null, this, this.audioService.getClass());
                    if (this.playlist != null)
                    {
                        intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX",
                            this.playlist.getCurrentIndex());
                    }
                    else
                    {
                        intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getPauseAction(),
                        null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getStopAction(),
                        null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (this.isPlayingPlaylist())
                {
                    this.startService(new Intent(
                        this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();
                    final BaseAdapter listAdapter = (BaseAdapter) this.getListAdapter();
                    if (listAdapter != null)
                    {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (this.isPlayingPlaylist())
                {
                    this.startService(new Intent(
                        this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    final BaseAdapter listAdapter = (BaseAdapter) this.getListAdapter();
                    if (listAdapter != null)
                    {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // The shuffle box toggles between SEQUENTIAL and SHUFFLE and shows a toast with
                // the new state.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box)
            {
                Playlist.RepeatMode repeatMode = (this.playlist != null ? this.playlist.getRepeatMode() : Playlist.RepeatMode.OFF);
                switch (repeatMode)
                {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void showRefreshProgress()
    {
        if (this.refreshMenuItem != null)
        {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        }
        else
        {
            this.progressPending = true;
        }
    }

    private void hideRefreshProgress()
    {
        if (this.refreshMenuItem != null)
        {
            this.refreshMenuItem.setActionView(null);
        }
        this.progressPending = false;
    }

    private void updatePlaybackUi()
    {
        if (this.audioService != null && this.isPlayingPlaylist())
        {
            if (this.audioService.hasTrack())
            {
                if (this.titleView == null)
                {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int currentTime = this.audioService.getPosition();
                if (currentTime != -1)
                {
                    this.setTimeText(TimeFormatter.format(currentTime));
                }
                else
                {
                    this.setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeView != null)
                {
                    // Removing pending callbacks first keeps a single progress loop on timeView
                    // when this method is called repeatedly.
                    this.timeView.removeCallbacks(this.progressRunnable);
                    this.timeView.postDelayed(this.progressRunnable, 1000);
                }
            }
            else
            {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void loadPlaylist(final long maxAgeMillis)
    {
        final Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio3395.PlaylistManager.action.LOAD",
            null, this, Radio3395_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio3395_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void savePlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio3395.PlaylistManager.action.SAVE",
            null, this, Radio3395_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio3395_playlist.json");
        // The playlist must be published to the manager before the SAVE intent is started, since
        // the intent names only the file.
        Radio3395_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        final boolean isPlaying = playing && this.isPlayingPlaylist();
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (isPlaying)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (isPlaying)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    private void setTimeText(String text)
    {
        if (this.timeView == null)
        {
            this.timeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeView != null)
        {
            this.timeView.setText(text);
        }
    }

    private void setTrackTitle(String title)
    {
        this.statusText = title;
        if (this.titleView == null)
        {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null)
        {
            this.titleView.setText(title);
        }
    }
}
