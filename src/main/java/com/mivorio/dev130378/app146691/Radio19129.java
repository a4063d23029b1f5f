/*
 * Shows a fixed radio playlist as a list with play, pause and stop controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks each item's download state.
 * The playlist is either built at once from array resources or, when expandable, loaded and
 * expanded by Radio19129_PlaylistManager, whose broadcasts hand the result back through
 * PlaylistManagerReceiver. Service state reaches the screen through AudioServiceReceiver
 * broadcasts, the once-a-second progressUpdater and the BlinkTimer used while paused. Bindings and
 * receivers are created in onStart and released in onStop, and track info is fetched behind
 * progress dialog 3 and then shown in dialog 2.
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
import android.net.Uri;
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
import com.mivorio.dev130378.app146691.AudioService.PlaybackState;
import com.mivorio.dev130378.app146691.CacheItem.CacheState;
import com.mivorio.dev130378.app146691.Playlist.RepeatMode;
import com.mivorio.dev130378.app146691.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles the control buttons itself through onClick; the list adapter is a PlaylistAdapter over
 * the playlist field, and list positions are shifted by listOffset before they are used as
 * playlist indexes.
 */
public class Radio19129 extends SherlockListActivity implements View.OnClickListener {

    /**
     * The playlist the list shows. It can be replaced by the service's own object when both have
     * the same content, so the activity and the service may end up sharing one playlist and its
     * current index.
     */
    private Playlist playlist;
    private static boolean debugFlag = true;

    /**
     * Static, so it is shared by every instance; onCreate asks it for the action bar style under
     * the key "list".
     */
    private static ThemeHelper.ActionBarStyler menuHelper = new ThemeHelper.ActionBarStyler();

    // Track info dialog
    private View trackInfoView;
    /**
     * True from showTrackInfo or a track info callback until dialog 2 is dismissed or cancelled;
     * it is saved in the bundle, and after a restart it makes onCreate ask the manager for a load
     * with no cache age allowed.
     */
    boolean showingTrackInfo;
    /**
     * Url of a stream whose metadata query ended with error code -1 or -3. isNewErrorUrl compares
     * against it, so onPrepareDialog skips the query for that url and shows empty stream info
     * instead. Saved in the bundle under "LastBad7Html".
     */
    volatile String lastErrorUrl;
    /**
     * The trackInfo strings are the text of dialog 2, filled by showTrackInfo or the track info
     * callbacks; onPrepareDialog hides the heading, divider and text of any field that is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Background task fetching track info. It is cancelled when dialog 3 is cancelled or the
     * activity is destroyed, and set to null once its result has been handled.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info dialog 3 is fetching. A non-null value in the saved bundle means a fetch was
     * under way, which also forces onCreate to ask for a fresh playlist load.
     */
    AudioItem pendingItem;
    /**
     * Vertical scroll offset of the track info text; saved only while dialog 2 is shown and
     * reapplied after layout in onPrepareDialog, with 0 as the default after a restart.
     */
    int infoScrollY;

    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across restarts.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * shows the spinner then and showRefreshProgress clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Decided from the track type and file arrays by Playlist.isExpandable; it selects between the
     * manager-driven load path and the fixed, array-built playlist.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;
    private MenuItem refreshMenuItem;
    private Playlist.PlaylistLoader cacheHolder;

    /**
     * True from onRetainNonConfigurationInstance until the next onPause sets it back to false.
     */
    private boolean retainingConfig;

    /**
     * Added to list positions to get playlist indexes in list clicks and in both context menu
     * methods.
     */
    private int listOffset;

    // Start the first track once both the service and the playlist are ready
    private boolean pendingSync;

    // Player control buttons
    private ImageButton playButton, pauseButton,  stopButton;
    /**
     * Looked up lazily and cleared in onStop; while it is null, position updates change only the
     * time text.
     */
    private SeekBar progressBar;

    // Now playing title and track time
    private TextView titleView, timeView;
    private ImageView artView;
    private AudioServiceReceiver audioReceiver;

    // Talking to the Audio Cache Service
    private boolean cacheBound;
    private AudioCacheService cacheService;

    // Talking to the Audio service
    int themeId = -1;
    /**
     * Read from PodcastPreferences at every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Set when the bind completes. onStop unbinds but leaves this reference in place until
     * onDestroy clears it, so null checks on it still pass between onStop and onDestroy.
     */
    private AudioService audioService;
    /**
     * audioBinding marks a bind in progress so onStart does not bind a second time; onStop resets
     * both flags after unbinding.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * Phase of the paused-time blink; each BlinkTimer tick shows the time when true and hides it
     * when false, then flips the flag.
     */
    private boolean blinkOn = false;

    // Set ringtone Stuff
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Created with the activity, so posted runnables run on the thread that built it; the track
     * info code posts its dialog changes through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Feature switches for the context menu; each one gates both adding its entry in
     * onCreateContextMenu and acting on it in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share menu item gets a ShareActionProvider; when false the share item is
     * removed from the options menu.
     */
    private boolean shareActionEnabled = false;

    /**
     * List scroll state taken from the bundle in onRestoreInstanceState and applied once in
     * onResume, after which it is dropped.
     */
    private Parcelable listState;

    /**
     * Last text passed to setTitleText, kept even when no title view exists yet; the Stopped and
     * empty now-playing branches compare it with the no_track string before clearing the title.
     */
    private String statusText;
    /**
     * A single Toast reused by showToast, so a new status message replaces the text of the one on
     * screen instead of queueing behind it.
     */
    private Toast statusToast = null;

    /**
     * Runs when the bind from onStart or playTrack completes. It refreshes the display, resumes
     * the paused blink, then either hands our playlist to the service or adopts the service's
     * copy, and finally starts track 0 if pendingSync asked for it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // We've bound to AudioService, cast the IBinder and get AudioService instance
            audioService = (AudioService) ((ServiceBinder)service).getService();
            audioBound = true;

            // The now-playing refresh comes first so title, time and buttons reflect the service
            // before the playlist is reconciled.
            updateNowPlaying();

            // A service paused on this playlist restarts the blinking time display, as after a
            // restart while paused.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Service may have the playlist. If not send it to the service.
            // If the service does have it, use its copy when the content is the same
            if (playlist != null && audioService!= null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A missing service playlist and an empty one both count as none; for example a
                // service playlist with 0 items is replaced by ours.
                int serviceCount = (servicePlaylist != null) ? servicePlaylist.size() : 0;
                if (serviceCount == 0) {
                    // Service doesn't have a playlist, send it
                    audioService.setPlaylist(playlist);
                    // The same set, update and autoplay-off sequence that playTrack uses for its
                    // hand-over.
                    audioService.updatePlaylist();
                    audioService.setAutoPlay(false);
                } else {
                    // Service already has a playlist, is it the same as ours?
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Playlists have the same content. Use the version on the service
                        playlist = servicePlaylist;
                        // The field and the adapter now point at the service's object, so both
                        // sides share one playlist and its current index; when the contents differ
                        // neither branch runs and the service keeps its own list.
                        audioService.updatePlaylist();
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Starts the first track once both service and playlist are ready, then clears the
                // flag so the start happens once.
                if (pendingSync) {
                    playTrack(0);
                    pendingSync = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag drops here; audioService keeps its reference.
            audioBound = false;
        }

    };

    /**
     * Hands the playlist to the service, carrying over the current track
     * and the play state from the copy the service already has.
     * @param p
     */
    private void syncPlaylistWithService(Playlist p) {

        // Does nothing before the service is bound or without a playlist.
        if (audioService == null || p == null) {
            return;
        }

        // With no playlist on the service, the state carry-over below is skipped and p is handed
        // over as is.
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {

            // Checked against the playlist field, not p. When they are the same object, no index is
            // carried over and only the playback state is copied below.
            if (!servicePlaylist.isEqualTo(playlist)) {
                // A service playlist with different content is left in place and nothing is sent,
                // so the service keeps its own track and state.
                if (!servicePlaylist.isSamePlaylist(p)) {
                    return;
                }

                // Let's do our best to update the current track index
                int indexToUse = servicePlaylist.getCurrentIndex();

                // If the same item is current in servicePlaylist and audioService,
                // the index can be used as it is
                if (indexToUse == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(indexToUse), audioService.getCurrentItem())) {
                    // Whats the current item from audioService?
                    AudioItem item = audioService.getCurrentItem();

                    // The service's current item is looked up in p first with indexOf and then by
                    // uri, so an item re-created by expansion with the same uri still matches.
                    // When neither finds it the result stays -1.
                    if (item != null) {
                        indexToUse = p.indexOf(item);
                        if (indexToUse == -1) {
                            String uri = item.getUri();
                            indexToUse = p.indexOfUri(uri);
                        }
                    } else {
                        indexToUse = -1;
                    }
                }

                // isValidIndex filters -1 and out-of-range values; p then keeps whatever current
                // index it already had.
                if (p.isValidIndex(indexToUse)) {
                    p.setCurrentIndex(indexToUse);
                }
            }

            // Reached whenever the service has a playlist that is equal or of the same content,
            // including when p is the playlist field itself.
            PlaybackState currentState = audioService.getState();
            p.setPlaybackState(currentState);
        }

        // Set new playlist
        audioService.setPlaylist(p);
        // Reached also when the service had no playlist; only the two early returns above skip the
        // hand-over.
        audioService.updatePlaylist();
    }

    /**
     * On binding, points the cache service at this screen's data file and starts a CacheStatusTask
     * to reconcile item states; onStop cancels that task and unbinds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).getService();
            cacheBound = true;
            cacheService.setItem("Radio19129_cache.dat");
            cacheTask = new CacheStatusTask();
            // The task reads the activity's playlist and both services through owner from its
            // background thread.
            cacheTask.owner = Radio19129.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    // Blinks the track time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips timeView between visible and invisible; while timeView is null the
            // phase is not advanced either.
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

    // Updates the seek bar and the track time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms only while the service reports playing, so after a
            // pause or stop the loop ends after one last update.
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // -1 means no position: the bar is set to -1 as well, and the text reads 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar the time text is still updated and the next run is posted
                    // on timeView, which setTimeText has just looked up.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private CacheStatusTask cacheTask;

    /**
     * Receives PlaylistManager results. LOADED and EXPANDED install the new playlist, NOT_LOADED
     * starts an expand, an ERROR with ERROR_EXPANDING stops the spinner, and SAVED needs no
     * action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146691.Radio19129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service follows the new list only if it
                // had no playlist or was playing one with the same content as the old list.
                boolean syncWithService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                // Repeat is reset to OFF on every load while shuffle carries over from the old
                // playlist, the service, or SEQUENTIAL in that order.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio19129_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // syncPlaylistWithService carries the service's current track and playback
                    // state into the new list before the list is redrawn; the second hand-over
                    // below depends only on the check made before replacement.
                    playlist = p;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    syncPlaylistWithService(playlist);
                    refreshList(getListView());
                    // The loaded list is written back through the manager, which also makes it the
                    // manager's current playlist.
                    savePlaylist();
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app146691.Radio19129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded within the age limit, so the playlist is rebuilt
                // by a full expand.
                reloadPlaylist();
            } else if ("com.mivorio.dev130378.app146691.Radio19129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as LOADED, but without savePlaylist or a now-playing refresh;
                // the expand request itself asked the manager to save afterwards.
                boolean syncWithService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio19129_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    syncPlaylistWithService(playlist);
                    refreshList(getListView());
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }
                }

                // The spinner is hidden even when the manager had no current playlist to hand
                // over.
                hideRefreshProgress();
            } else if ("com.mivorio.dev130378.app146691.Radio19129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app146691.Radio19129.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other name.
                String status = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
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
     * Reflects AudioService broadcasts in the controls and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The same test gates all five actions, so broadcasts about another playlist never
            // change the controls of this one.
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.STATE");
                    int type = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 0);

                    // The state extra must name a PlaybackState constant; Enum.valueOf throws for
                    // other names and for null.
                    PlaybackState s = PlaybackState.valueOf(stateString);
                    switch (s) {
                        // Preparing shows the service's now-playing text, switches the buttons to
                        // the playing layout, stops blinking with the time left visible and resets
                        // progress to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinkTimer != null && timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }

                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop clears progressBar, so it is looked up again here before
                            // being reset.
                            if (progressBar == null) {
                                progressBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setTimeText("0:00");

                            updatePlayButtons(false);
                            if (blinkTimer != null && timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            // If we're displaying a status message at the
                            // top, don't wipe it out
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        // Playing refreshes title and time, shows pause instead of play and ends
                        // any blink with the time left visible.
                        case Playing:
                            updateNowPlaying();
                            updatePlayButtons(true);
                            if (blinkTimer != null && timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play again and starts the blink; blinking is stopped again
                        // by Preparing, Stopped, Playing or onDestroy.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so each row's play state follows
                    // the service.
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position extra defaults to 0; without a seek bar only the time text
                    // changes.
                    if (progressBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);

                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text;
                    text = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track string instead of a blank title.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // Don't wipe out error message
                        text = "";
                    }

                    setTitleText(text);
                } else if ("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev130378.app146691.broadcast.ERROR".equals(action)) {
                    // A missing message leaves the current title in place.
                    String message;
                    message = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTitleText(message);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache states with playback and with files on disk in the background, and returns
     * whether any state changed so onPostExecute can redraw the rows.
     */
    final class CacheStatusTask extends AsyncTask {
        Radio19129 owner;

        @Override
        protected final Object doInBackground(Object[] nada) {

            boolean cacheStatusChange;
            Radio19129 activity = owner;

            // With no playlist or no bound cache service, the task reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheAll = CachePrefs.isCacheEnabled();
                boolean startQueued = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // current is the empty item when the service plays another playlist, so no row
                    // of this list matches as current.
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = (playingPlaylist) ? activity.audioService.getCurrentItem() : AudioItem
                            .empty();
                    int count = activity.playlist.size();
                    cacheStatusChange = false;
                    // The loop checks isCancelled for each item, so cancel from onStop stops it
                    // within one item.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.getUri();
                            boolean itemIsCurrent = audioItem.isSameAs(current);

                            if (activity.cacheService.contains(url)) {
                                CacheItem ci = activity.cacheService.getItem(url);
                                // A cached flag is dropped unless caching is on and the file is
                                // still on disk; with caching off, for example, each item marked
                                // cached is marked uncached.
                                if (ci.isCached()
                                        && !(cacheAll && activity.isCachedFileOnDisk(url))) {
                                    // Prior cached item, no longer cached
                                    activity.cacheService
                                            .setCached(url, false);
                                    cacheStatusChange = true;
                                }
                                CacheState state = ci.getState();
                                // Queued items start downloading when auto-download is on, but
                                // only downloadable items that are not live streams.
                                if (startQueued
                                        && state == CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()
                                            && !audioItem.getType().isLiveStream()) {
                                        activity.cacheService.download(audioItem.getUri(), false,
                                                false);
                                    }
                                } else if (state == CacheState.PLAYING
                                        || state == CacheState.STREAMING) {
                                    // Clear odd state
                                    if (!playingPlaylist || !itemIsCurrent) {
                                        // A PLAYING or STREAMING state left on an item that is not
                                        // the current item of the playing playlist is reset to
                                        // STOPPED.
                                        activity.cacheService.setState(url,
                                                CacheState.STOPPED);
                                        cacheStatusChange = true;
                                    }
                                }
                            }
                            // The current item then gets STREAMING, PLAYING or PAUSED from the
                            // service, whether or not the cache had an entry for it.
                            if (playingPlaylist && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService
                                            .isStreaming()) {
                                        activity.cacheService.setState(
                                                url, CacheState.STREAMING);
                                        cacheStatusChange = true;
                                    } else {
                                        activity.cacheService.setState(url,
                                                CacheState.PLAYING);
                                        cacheStatusChange = true;
                                    }
                                } else if (activity.audioService
                                        .isPaused()) {
                                    activity.cacheService.setState(url,
                                            CacheState.PAUSED);
                                    cacheStatusChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached-on-disk check runs; no playback
                    // states are touched.
                    int count = activity.playlist.size();
                    cacheStatusChange = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.getUri();
                            if (activity.cacheService.contains(url)
                                    && activity.cacheService.getItem(url).isCached()
                                    && !(cacheAll && activity.isCachedFileOnDisk(url))) {
                                activity.cacheService.setCached(url, false);
                                cacheStatusChange = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                cacheStatusChange = false;
            }

            return new Boolean(cacheStatusChange);
        }

        @Override
        protected final void onPostExecute(Object value) {

            Boolean newValue = (Boolean)value;
            // A cancelled task leaves the list alone; otherwise the rows are redrawn only when
            // some state changed.
            if (!isCancelled() && newValue.booleanValue()) {
                BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio19129 owner;

        @Override
        public void onReceive(Context context, Intent intent) {

            Radio19129 activity = owner;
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

    // True when the cache service has the file for this url on disk
    private boolean isCachedFileOnDisk(String url) {
        // The checks short-circuit, so getPath is reached only with a bound service and a
        // non-empty url.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Builds the controls and action bar, restores dialog and refresh state, then either starts a
     * load of the expandable playlist or builds the fixed one from arrays; when a manager job is
     * already running it only restores the flags and spinner and waits for the job's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        ViewStub source;
        // The controls come from a ViewStub filled with the radio_controls layout.
        source = (ViewStub)findViewById(R.id.music_controls);
        if (source != null) {
            int layoutRes = R.layout.radio_controls;
            source.setLayoutResource(layoutRes);
            // The inflated controls keep the id from their own layout.
            source.setInflatedId(View.NO_ID);
            View v = source.inflate();
            // When inflation yields no view the stub is hidden; otherwise its title text gets the
            // colour parsed below.
            if (v == null) {
                source.setVisibility(View.GONE);
            } else {
                TextView title = (TextView)v.findViewById(R.id.track_title);
                if (title != null) {
                    try {
                        // A colour string ColorParser rejects leaves the layout's text colour in
                        // place.
                        int colorToUse = ColorParser.parse("#bebebe");
                        title.setTextColor(colorToUse);
                    } catch (IllegalArgumentException ignoreIt) {
                    }
                }
            }

        }

        // The buttons are fields, so they are looked up here once and again lazily in
        // updatePlayButtons.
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

        // -1 marks the theme as not yet resolved.
        if (themeId == -1) {
            Context context = this;
            themeId = ThemeHelper.getThemeId(context);
        }

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            boolean useDropDownNavMode = false;
            ThemeHelper.setupActionBar(bar, useDropDownNavMode, menuHelper.getStyle(this, "list"));
            ThemeHelper.applyTheme(this, bar, themeId);
        }

        final ListView listView = getListView();

        // Long presses on rows open the menu built by onCreateContextMenu.
        registerForContextMenu(listView);

        View frostFrame = findViewById(R.id.background_frosting);
        if (frostFrame != null) {
            int color = 0x7f333333;
            frostFrame.setBackgroundColor(color);
        }

        boolean forceRefresh = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or an open info dialog at restart forces the playlist load to
            // allow no cached age.
            if (pendingItem != null || showingTrackInfo) {
                forceRefresh = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved status text, such as an error message, is put back into the title.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingSync = false;

        // With the manager idle, loading starts now; otherwise the running job's broadcast will
        // deliver the playlist.
        if (!Radio19129_PlaylistManager.isLoadingOrExpanding(this))
        {
        // Saved copies up to a day old are accepted: 24 * 60 * 60 * 1000 = 86,400,000 ms, the same
        // value onRestart passes.
        long maxCacheMsecs = 24 * 60 * 60 * 1000; // 24 hours
            // After a restart with the info dialog open or a fetch pending, the max age passed to
            // the manager drops to 0.
            if (showingTrackInfo || forceRefresh) {
                maxCacheMsecs = 0L;
            }

            // An expandable playlist is loaded asynchronously and shown when PLAYLIST_LOADED
            // arrives; the refresh menu item is kept for it.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio19129_track_types,
                    R.array.Radio19129_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(maxCacheMsecs);
            } else {
                // The fixed playlist is built synchronously from four parallel arrays and shown at
                // once, so no manager broadcast is involved.
                playlist = new Playlist.PlaylistExpander(this)
                        .setPath("Radio19129/radio_playlist_146691_130378_19129")
                        .addTracks(this, R.array.Radio19129_track_files,
                                R.array.Radio19129_track_titles, R.array.Radio19129_track_descriptions,
                                R.array.Radio19129_track_types)
                        .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                        .setShuffleMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                refreshList(listView);
            }
        } else {
            // On a fresh start the flags are recomputed here; after a restart they already came
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio19129_track_types,
                        R.array.Radio19129_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only a running expand shows the spinner; a running load does not.
            if (Radio19129_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout frame = (LinearLayout)findViewById(R.id.contentLayout);
        ActivityHelper.onCreate(this, frame);

        WindowHelper.setup(this);

        Display display;
        final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The rotation is stored once at creation.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Binds both services, the audio one only when neither bound nor binding, and registers the
     * three receivers; each receiver is created only while its field is null, and onStop clears
     * the fields so the next onStart registers afresh.
     */
    @Override
    protected void onStart() {

        super.onStart();
        ActivityHelper.onStart(this);

        ActionBar bar = getSupportActionBar();
        ThemeHelper.applyActionBarTheme(bar, themeId);

        streamType = PodcastPreferences.getPlayMode(this);
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            String action = "com.mivorio.dev130378.app146691.audio.action.START";
            Uri data = null;
            final Context c = this;
            final Class target = AudioService.class;
            final Intent intent = new Intent(action, data, c, target);
            // The PLAYER_TYPE extra is 3, the same value onClick sends with play.
            intent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with BIND_AUTO_CREATE, so it is created if it is not running.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            String action = "com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED";
            IntentFilter filter = new IntentFilter(action);
            filter.addAction("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146691.broadcast.ERROR");

            String category = Intent.CATEGORY_DEFAULT;
            filter.addCategory(category);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            String action = "com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET";
            IntentFilter filter = new IntentFilter(action);
            action = "com.mivorio.dev130378.app146691.SetRingtoneService.ERROR";
            filter.addAction(action);

            String category = Intent.CATEGORY_DEFAULT;
            filter.addCategory(category);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            String action = "com.mivorio.dev130378.app146691.Radio19129.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter filter = new IntentFilter(action);
            action = "com.mivorio.dev130378.app146691.Radio19129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            filter.addAction(action);
            action = "com.mivorio.dev130378.app146691.Radio19129.PlaylistManager.broadcast.PLAYLIST_SAVED";
            filter.addAction(action);
            action = "com.mivorio.dev130378.app146691.Radio19129.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            filter.addAction(action);
            action = "com.mivorio.dev130378.app146691.Radio19129.PlaylistManager.broadcast.ERROR";
            filter.addAction(action);

            String category = Intent.CATEGORY_DEFAULT;
            filter.addCategory(category);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService may still hold a reference from before onStop, in which case the display is
        // refreshed before the new bind completes.
        updateNowPlaying();

    }

    /**
     * Only expandable playlists react: an EXPANDED status starts another expand and a SAVED one a
     * load with the one-day age limit; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ActivityHelper.onRestart();
            PlaylistStatus status = Radio19129_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The saved list scroll state is applied once and then dropped.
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
        // Scroll position, player state and current track go to preferences at every pause;
        // refreshList reads the first two back.
        savePosition();

        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService s = audioService;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services and unregisters all three receivers.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable && !Radio19129_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The task checks isCancelled once per item, so it stops soon after this call.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding leaves audioService set; only onDestroy clears it.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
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

        // The views are dropped so the next use looks them up again with findViewById; the spinner
        // is hidden since the menu may be rebuilt later.
        titleView = null;
        progressBar = null;
        hideRefreshProgress();

        ActivityHelper.onStop(this);

    }

    @Override
    protected void onDestroy() {

        ActivityHelper.onDestroy(this);

        super.onDestroy();
        // Blinking is stopped before references are released so no more ticks touch the time view.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        AudioService s = audioService;

        // An info fetch still running is cancelled and its pending item dropped.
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

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate restores; the scroll offset is read from the info dialog's scroll
     * view only while that dialog is shown, otherwise no offset is saved and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        final ListView listView = getListView();
        // The list state is kept in the field as well as in the bundle.
        listState = listView.onSaveInstanceState();
        bundle.putParcelable("listState", listState);

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        bundle.putString("LastBad7Html", lastErrorUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollFrame = trackInfoView.findViewById(R.id.scrollview);
            if (scrollFrame != null) {
                infoScrollY = scrollFrame.getScrollY();
                bundle.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        listState = state.getParcelable("listState");
    }

    /**
     * Starts a PlaylistManager EXPAND job: publishes a playlist built without tracks, with this
     * screen's path and modes, as the manager's current playlist, then passes the four array
     * resource ids and the save file name. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void reloadPlaylist() {
        Class service = Radio19129_PlaylistManager.class;
        final Context appCtx = getApplicationContext();
        final Intent serviceIntent = new Intent(
                "com.mivorio.dev130378.app146691.Radio19129.PlaylistManager.action.EXPAND", null, appCtx, service);

        Playlist p = new Playlist.PlaylistExpander(this)
                .setPath("Radio19129/radio_playlist_146691_130378_19129")
                .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                .setShuffleMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
        // If the builder returns null, a toast is shown and the list is redrawn with the playlist
        // it already had.
        if (p != null) {
            Radio19129_PlaylistManager.setCurrentPlaylist(p);

            // The manager reads the resource ids from these extras; the local files is reused for
            // each id.
            String key = "com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID";
            int files = R.array.Radio19129_track_files;
            serviceIntent.putExtra(key, files);

            key = "com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID";
            files = R.array.Radio19129_track_titles;
            serviceIntent.putExtra(key, files);

            key = "com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
            files = R.array.Radio19129_track_descriptions;
            serviceIntent.putExtra(key, files);

            key = "com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID";
            files = R.array.Radio19129_track_types;
            serviceIntent.putExtra(key, files);

            key = "com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME";
            String fileString = "Radio19129_playlist.json";
            serviceIntent.putExtra(key, fileString);

            // Asks the manager to save once expansion ends; the EXPANDED handler does not call
            // savePlaylist itself.
            key = "com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
            serviceIntent.putExtra(key, true);

            startService(serviceIntent);

            // The spinner stays until EXPANDED or an ERROR_EXPANDING status hides it.
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            final ListView listView = getListView();
            refreshList(listView);
        }
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the saved scroll position, then starts track 0 if pendingSync is set and the
     * service is stopped or paused on another playlist.
     */
    private void refreshList(ListView listView) {
        if (listView != null) {
            ListAdapter adapter = getListAdapter();
            if (adapter == null) {
                setListAdapter(new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_radio19129));
            } else {
                // Adapters set by this method are PlaylistAdapter instances, so the cast holds for
                // them.
                PlaylistAdapter pa = (PlaylistAdapter)adapter;
                if (pa != null) {
                    pa.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // Defaults of 0 put the list at the top the first time.
                int listIndex = settings.getInt("listIndex", 0);
                int listTop = settings.getInt("listTop", 0);
                final ListView lv2 = getListView();
                lv2.setSelectionFromTop(listIndex, listTop);
            }

            // If we're in a state where we can start playing, do it now.
            if (pendingSync && playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(p);
                // A service paused on the same playlist is left paused rather than restarted.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingSync = false;
            }
        }
    }

    /**
     * Sets the playlist's current index, hands the playlist to the service and sends the play
     * action with TRACK_INDEX; when no service reference exists, nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        ListAdapter adapter = getListAdapter();
        AudioItem item = (AudioItem)adapter.getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.updatePlaylist();
                audioService.setAutoPlay(false);
                Uri data = null;
                final Context c = this;
                Class cls = audioService.getClass();
                Intent intent = new Intent(audioService.getPlayAction(), data, c, cls);

                // Let service know which item to play
                intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing titleView makes updateNowPlaying rewrite the title, since it only sets
                // the title when that field is null.
                titleView = null;
                // If the bind was dropped, the play intent is reused to bind again, and the
                // connection callback then refreshes the display.
                if (!audioBound) {
                    audioBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        // The list position plus listOffset is the playlist index; negative results are ignored.
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Applies the mode to the service and to this playlist, stores its name under REPEAT_MODE in
     * the shared AudioActivity preferences and shows a non-empty status in a toast.
     */
    private void setRepeatMode(RepeatMode repeatState, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatState);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatState);
        }

        String prefsName = "com.mivorio.dev130378.app146691.AudioActivity";
        SharedPreferences settings = getSharedPreferences(prefsName, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                String key = "REPEAT_MODE";
                String val = repeatState.name();
                prefsEditor.putString(key, val);
                prefsEditor.commit();
            }
        }

        // A null or empty status saves the mode silently, as the options menu items do.
        if (status == null || status.length() <= 0) {
        } else {
            showToast(status);
        }
    }

    /**
     * Sets shuffle on this playlist and on the service's playlist object, which may be the same
     * one, and stores the mode's name under PLAYLIST_MODE.
     */
    private void setShuffleMode(ShuffleMode newMode, String status) {

        if (playlist != null) {
            playlist.setShuffleMode(newMode);
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setShuffleMode(newMode);
        }

        // Save new mode for App
        String prefsName = "com.mivorio.dev130378.app146691.AudioActivity";
        SharedPreferences settings = getSharedPreferences(prefsName, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                String key = "PLAYLIST_MODE";
                String val = newMode.name();
                prefsEditor.putString(key, val);
                prefsEditor.commit();
            }
        }

        if (status == null || status.length() <= 0) {
        } else {
            showToast(status);
        }
    }

    /**
     * Takes the mode from this playlist, else from the service, else SEQUENTIAL.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode currentMode = null;
        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.getShuffleMode();
            } else if (audioService != null) {
                currentMode = audioService.getShuffleMode();
            } else {
                currentMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return currentMode;
    }

    /**
     * Stores the first visible row and its top offset in pixels, which is 0 when no row is laid
     * out; a first row scrolled 30 px up, for example, gives listTop -30, which
     * setSelectionFromTop restores.
     */
    private void savePosition() {
        // Save index and top position
        final ListView listView = getListView();
        int index = listView.getFirstVisiblePosition();
        View firstChild = listView.getChildAt(0);
        int top = (firstChild == null) ? 0 : firstChild.getTop();

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", index);
                prefsEditor.putInt("listTop", top);
                if (playlist != null) {
                    // Player state and current track are stored only when a playlist exists.
                    prefsEditor.putString("playerState", playlist.getPlayerState().name());

                    int currentTrack = playlist.getCurrentIndex();
                    prefsEditor.putInt("currentTrack", currentTrack);
                }
                prefsEditor.commit();
            }
        }
    }

    /**
     * Inflates the list menu then the default menu; share either gets an action provider with a
     * ready share intent or is removed, and refresh is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider)shareItem
                        .getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    Intent share = buildShareIntent();
                    actionProvider.setShareIntent(share);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // Keeping the item lets a spinner requested before the menu existed appear now through
        // startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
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
     * Items handled here return true; shuffle items and repeat items without a playlist also go on
     * to ThemeHelper and then the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledHere = true;

        switch (item.getItemId()) {

        case R.id.stop: {
            if (audioService != null) {
                Uri data = null;
                final Context c = this;
                Class cls = audioService.getClass();
                Intent stopIntent = new Intent(audioService.getStopAction(), data, c, cls);
                startService(stopIntent);
            }
        }
            break;
        case R.id.refresh:
            savePosition();
            reloadPlaylist();
            break;
        case R.id.share: {
            Intent shareIntent = buildShareIntent();
            startActivity(shareIntent);
        }
            break;
        // Shuffle is changed here and still offered to ThemeHelper, since handledHere is false.
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handledHere = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handledHere = false;
            break;
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                RepeatMode newMode = RepeatMode.OFF;
                setRepeatMode(newMode, null);
            } else {
                handledHere = false;
            }
        }
            break;
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                RepeatMode newMode = RepeatMode.ONE_TRACK;
                setRepeatMode(newMode, null);
            } else {
                handledHere = false;
            }
        }
            break;
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                RepeatMode newMode = RepeatMode.ALL_TRACKS;
                setRepeatMode(newMode, null);
            } else {
                handledHere = false;
            }
        }
            break;
        // Scrolls to the service's current row when it plays this playlist and has a current
        // index; otherwise a toast says there is no current track.
        case R.id.goto_current_track: {
            if (playlist != null) {
                AudioService s = audioService;
                if (isPlayingPlaylist() && s.hasTrack() && s.getPlaylist().getCurrentIndex() != -1) {
                    getListView().setSelection(s.getPlaylist().getCurrentIndex());
                    handledHere = true;
                    break;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
            break;
        default:
            handledHere = false;
            break;
        }

        // ThemeHelper and the superclass are asked only when this method did not handle the item.
        return handledHere || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service is bound and holds a playlist with the same content as ours; most
     * display updates are gated on it.
     */
    private boolean isPlayingPlaylist() {
        boolean playingPlaylist = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return playingPlaylist;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item ids carry info.position, the list position and not the playlist index; group ids
        // select the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11
        // download and play, 12 download, 13 cancel, 18 reset position, 19 delete).
        // onContextItemSelected adds listOffset back.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Entries are added only for a valid playlist index; an invalid one leaves the menu empty.
        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0,
                        R.string.audio_context_menu_track_info);
                // Cache entries only for tracks that can be downloaded.
                if (item.isDownloadable() && !item.getType().isLiveStream()) {
                    menu.add(11, info.position, 0,
                            R.string.audio_context_menu_download_and_play);
                    menu.add(12, info.position, 0,
                            R.string.audio_context_menu_download);
                    menu.add(13, info.position, 0,
                            R.string.audio_context_menu_cancel_download);
                    menu.add(18, info.position, 0,
                            R.string.audio_context_menu_reset_position);
                    menu.add(19, info.position, 0,
                            R.string.audio_context_menu_delete_download);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as judged by hasTelephony.
            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(1, info.position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on group id with the playlist index rebuilt from the item id; group ids without a
     * case go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem aItem) {

        boolean handledHere = true;

        // The item id holds the list position, the group id the action
        int index = aItem.getItemId();
        // An item id of -1 goes straight to the superclass.
        if (index != -1) {
            index += listOffset;
            int menugroup = aItem.getGroupId();
            switch (menugroup) {
            case 1:
                // Each feature flag is checked again here, so a disabled feature does nothing even
                // if its entry is present.
                if (ringtoneMenuEnabled) {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent saveToPhoneIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String title = describeItem(item);
                            // Shares the item description, or a listening_to message with the app
                            // name when the description is empty.
                            String link = (title.length() > 0) ? title : getString(
                                    R.string.listening_to,
                                    ThemeHelper.getAppName(this, themeId));

                            String action = Intent.ACTION_SEND;
                            saveToPhoneIntent = new Intent(action);
                            String type = "text/plain";
                            saveToPhoneIntent.setType(type);
                            saveToPhoneIntent.putExtra(Intent.EXTRA_TEXT, link);
                        } else {
                            Toast toast = Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }

                    if (saveToPhoneIntent != null) {
                        startActivity(saveToPhoneIntent);
                    }
                }
                break;
            // Stores the item and opens progress dialog 3, whose onPrepareDialog starts the fetch
            // for pendingItem.
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.getType().isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
            }
                break;
            // Downloads and autoplays through the bound cache service, or sends a DOWNLOAD intent
            // with the uri and autoplay flag to start the service when unbound; live streams and
            // non-downloadable items are skipped.
            case 11: {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null && ai.isDownloadable() && !ai.getType().isLiveStream()) {
                        if (cacheService != null) {
                            boolean store = false;
                            boolean autoplay = true;
                            cacheService.download(ai.getUri(), store, autoplay);
                        } else {
                            String action = "com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD";
                            Uri data = null;
                            Context context = getApplicationContext();
                            Class clazz = AudioCacheService.class;
                            Intent intent = new Intent(action, data, context, clazz);
                            String key = "com.mivorio.dev130378.app146691.extra.FROM_URI";
                            String url = ai.getUri();
                            intent.putExtra(key, url);
                            key = "com.mivorio.dev130378.app146691.extra.AUTOPLAY";
                            boolean autoplay = true;
                            intent.putExtra(key, autoplay);
                            startService(intent);
                        }
                    }
                }
            }
                break;
            // Same as group 11 but with autoplay off.
            case 12:

                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null && ai.isDownloadable() && !ai.getType().isLiveStream()) {
                        if (cacheService != null) {
                            boolean store = false;
                            boolean autoplay = false;
                            cacheService.download(ai.getUri(), store, autoplay);
                        } else {
                            String action = "com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD";
                            Uri data = null;
                            Context context = getApplicationContext();
                            Class clazz = AudioCacheService.class;
                            Intent intent = new Intent(action, data, context, clazz);
                            String key = "com.mivorio.dev130378.app146691.extra.FROM_URI";
                            String url = ai.getUri();
                            intent.putExtra(key, url);
                            key = "com.mivorio.dev130378.app146691.extra.AUTOPLAY";
                            boolean autoplay = false;
                            intent.putExtra(key, autoplay);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; there is no intent fallback.
            case 13: {
                if (playlist == null || cacheService == null) {
                } else {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.getUri());
                    }
                }

            }
                break;

            case 14:
                playTrack(index);
                break;
            case 15:
                playTrack(index);
                break;

            // Pauses only when this row is the current item of the playlist the service is
            // playing.
            case 16: {
                boolean playingPlaylist = audioService != null && playlist != null;
                if (playingPlaylist) {
                    boolean part1 = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean part2 = part1 && playlist.isCurrentIndex(index);
                    playingPlaylist = part2;
                }
                if (playingPlaylist) {
                    audioService.updatePlaylist();
                    boolean allowProcessing = false;
                    audioService.setAutoPlay(allowProcessing);
                    String action = audioService.getPauseAction();
                    Uri data = null;
                    Context context = this;
                    Class clazz = audioService.getClass();
                    Intent i = new Intent(action, data, context, clazz);
                    startService(i);
                }
            }
                break;
            // Stops only when this row is the current item of the playlist the service is playing.
            case 17: {
                boolean playingPlaylist = audioService != null && playlist != null;
                if (playingPlaylist) {
                    boolean part1 = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean part2 = part1 && playlist.isCurrentIndex(index);
                    playingPlaylist = part2;
                }
                if (playingPlaylist) {
                    audioService.updatePlaylist();
                    boolean allowProcessing = false;
                    audioService.setAutoPlay(allowProcessing);
                    String action = audioService.getStopAction();
                    Uri data = null;
                    Context context = this;
                    Class clazz = audioService.getClass();
                    Intent i = new Intent(action, data, context, clazz);
                    startService(i);
                }
            }
                break;
            // For the current item the service is reset as well; the stored progress is set to 0
            // only through a bound cache service. For example, the current item with no cache
            // service is reset and the rows redraw, but nothing is stored.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean doSeek;
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (playingPlaylist) {
                        audioService.updatePlaylist();
                        boolean allowProcessing = false;
                        audioService.setAutoPlay(allowProcessing);
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        doSeek = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        doSeek = true;
                    } else {
                        doSeek = false;
                    }

                    if (doSeek) {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
                break;

            // Deletes through the bound cache service or, when unbound, by a DELETE intent
            // carrying the uri.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.delete(item.getUri());
                        } else {
                            String action = "com.mivorio.dev130378.app146691.AudioCache.action.DELETE";
                            Uri data = null;
                            Context context = getApplicationContext();
                            Class clazz = AudioCacheService.class;
                            Intent intent = new Intent(action, data, context, clazz);
                            String key = "com.mivorio.dev130378.app146691.extra.FROM_URI";
                            String url = item.getUri();
                            intent.putExtra(key, url);
                            startService(intent);
                        }
                    }
                }
            }
                break;

            default:
                return super.onContextItemSelected(aItem);
            }
        } else {
            handledHere = super.onContextItemSelected(aItem);
        }
        return handledHere;
    }

    /**
     * Posts through handler, closes progress dialog 3, fills the dialog fields from the stream
     * info and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    final String lineSep = System.getProperty("line.separator");
                    // Compared by reference with the shared empty instance; empty info shows only
                    // the item title and no stream section.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String title = info.getSongTitle();
                        // The song title goes after a blank line, so "Station" with song "Song"
                        // becomes "Station", two separators, then "Song".
                        if (title.length() > 0) {
                            trackInfoTitle = item.getTitle() + lineSep + lineSep + title;
                        } else {
                            trackInfoTitle = item.getTitle();
                        }

                        String statusString;
                        // A status of 0 reads offline; any other value reads online.
                        if (info.getStatus() != 0) {
                            statusString = getString(R.string.metadata_status_online);
                        } else {
                            statusString = getString(R.string.metadata_status_offline);
                        }

                        // Builds five lines: status, current with unique listeners, peak, max and
                        // bitrate.
                        trackInfoShoutcast = statusString +
                                lineSep +
                                getString(R.string.metadata_current_listeners, info.getCurrentListeners(),
                                        info.getUniqueListeners()) +
                                lineSep +
                                getString(R.string.metadata_peak_listeners, info.getPeakListeners()) +
                                lineSep +
                                getString(R.string.metadata_max_listeners, info.getMaxListeners()) +
                                lineSep +
                                getString(R.string.metadata_bitrate, info.getBitrate());
                    } else {
                        trackInfoTitle = item.getTitle();
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.getDescription();
                    infoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewErrorUrl(item.getUri());
                }
            });
        }
    }

    /**
     * True for a non-null url different from lastErrorUrl; with lastErrorUrl null, for example,
     * any non-null url counts as new.
     */
    private boolean isNewErrorUrl(String url) {
        boolean isNew = false;
        if (url != null && !url.equals(lastErrorUrl)) {
            isNew = true;
        }

        return isNew;
    }

    /**
     * Dialog 0 comes from DialogFactory, 2 is the track info alert whose view is kept in
     * trackInfoView for onPrepareDialog, and 3 is the cancelable progress shown while fetching.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog returnDialog = null;

        switch (id) {
        case 0:
            returnDialog = DialogFactory.create(this);
            break;
        case 2: {
            LayoutInflater factory = LayoutInflater.from(this);
            View v = factory.inflate(R.layout.audio_track_info, null);
            trackInfoView = v;

            returnDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(v)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Dismissing or cancelling clears the flag, so onSaveInstanceState no longer
                    // records the dialog as shown.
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
        case 3: {
            final ProgressDialog pd = new ProgressDialog(this);
            returnDialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling stops the fetch and removes the dialog so its cached instance is dropped.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
        }
        break;
        default:
            returnDialog = super.onCreateDialog(id);
            break;
        }
        return returnDialog;

    }

    /**
     * For dialog 2, copies each field into its text view and hides the heading, divider and text
     * of empty fields. For dialog 3, starts the fetch for pendingItem: stream metadata for live
     * streams, tags from the asset for asset items, otherwise a remote lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText;
                titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView, lineView;
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description sections follow the same rule:
                // visible with text when the field is non-empty, all three views gone otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView)trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the view is laid out
                            final ScrollView sv = scrollView;
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // With no pending item, the dialog is removed and a toast reports that no info is
            // available.
            final AudioItem item = pendingItem;
            if (item != null) {
                boolean isStream = item.getType().isLiveStream();
                if (isStream) {
                    // A url whose query failed earlier skips the query and shows the item with
                    // empty stream info.
                    boolean urlIsNew = isNewErrorUrl(item.getUri());
                    if (urlIsNew) {
                        pendingItem = item;
                        ShoutcastTask.MetadataCallback callback = new ShoutcastTask.MetadataCallback() {
                            @Override
                            public final void onMetadata(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String url, int errorCode) {
                                // Only codes -1 and -3 record the url; other codes leave it, so a
                                // later open queries it again.
                                switch (errorCode) {
                                case -3:
                                case -1:
                                    // Remember the url so it isn't queried again
                                    lastErrorUrl = url;
                                    break;
                                default:
                                }
                            }
                        };
                        ShoutcastTask task;
                        task = new ShoutcastTask(callback);
                        infoTask = task;
                        task.execute(item.getUri());
                    } else {
                        ShoutcastInfo info = ShoutcastInfo.empty();
                        showTrackInfo(item, info);
                    }
                } else {
                    // Get local or web track info
                    pendingItem = item;
                    // Closes dialog 3, takes title and description from the item, takes artist,
                    // album and year from the result or blanks them when it is null, then opens
                    // dialog 2.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo parameterInfo) {

                            removeDialog(3);

                            pendingItem = null;
                            trackInfoTitle = item.getTitle();
                            if (parameterInfo != null) {
                                trackInfoArtist = parameterInfo.getArtist();
                                trackInfoAlbum = parameterInfo.getAlbum();
                                trackInfoYear = parameterInfo.getYear();
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }

                            trackInfoShoutcast = "";

                            trackInfoDescription = item.getDescription();

                            infoScrollY = 0;
                            showingTrackInfo = true;

                            infoTask = null;
                            showDialog(2);
                        }
                    };

                    // Asset items are read locally from the app's assets; other items go to the
                    // remote lookup.
                    boolean tryingLocalFile = item.isAsset();
                    if (tryingLocalFile) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String path = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // Asset paths are relative to the playlist folder when it is set;
                            // folder "radio" with uri "a.mp3", for example, opens "radio/a.mp3".
                            String fullPath = (folder != null && !"".equals(folder)) ? folder + "/" + path : path;
                            AssetFileDescriptor fd = getAssets().openFd(fullPath);
                            task.execute(fd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the item's own title and
                            // description are shown with blank artist, album and year.
                            e.printStackTrace();

                            infoTask = null;
                            // Fall back to basic info from the AudioItem
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {

                                        removeDialog(3);
                                        pendingItem = null;
                                        infoTask = null;
                                        trackInfoTitle = item.getTitle();

                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";

                                        trackInfoShoutcast = "";

                                        trackInfoDescription = item.getDescription();

                                        infoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        infoTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {

                            removeDialog(3);
                            Toast.makeText(Radio19129.this, R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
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
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, not a live stream and,
     * for ringtones, telephony; then hands the item, folder and type to SetRingtoneService. Each
     * failed check shows its own toast.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        // Playing an online stream
                        String format = getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type));
                        Toast.makeText(this, format, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent service;
                        service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        service.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(service);
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String string = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type));
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(this, string, duration);
            toast.show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String result = null;
        switch (type) {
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

    /**
     * Prefers the service's now-playing text plus the item uri; without a service track it
     * describes this playlist's current item, and with nothing found it falls back to the app
     * name.
     */
    private Intent buildShareIntent() {

        String message = "";
        // Now-playing text "Song" with uri "u", for example, gives the listening_to message for
        // "Song", a space, then "u"; the no_track text is not shared.
        if (audioService != null && audioService.hasTrack()) {
            String text = audioService.getNowPlayingText();
            if (text != null && text.length() > 0 &&
                    !text.equals(getString(R.string.no_track))) {
                message = getString(R.string.listening_to, text);
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasUrl()) {
                if (message.length() > 0) {
                    message = message + " ";
                }
                message = message + item.getUri();
            }
        } else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = describeItem(playlist.getCurrentItem());
            }
        }

        String link = (message.length() > 0) ? message
                : getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));

        final String action = Intent.ACTION_SEND;
        Intent intent = new Intent(action);
        String type = "text/plain";
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_TEXT, link);
        return intent;
    }

    /**
     * Builds the title, then artist, album and year in parentheses with empty parts skipped, then
     * the uri if the item has one; title "T" with album "A" and year "Y", for example, gives "T
     * (A, Y)". The result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {

        String description = "";

        if (item != null) {
            description = item.getTitle();
            if (description != null && description.length() > 0) {
                String artist = item.getArtist();
                boolean hasArtist = artist != null && artist.length() > 0;
                String albumName = item.getAlbum();
                boolean hasAlbumName = albumName != null && albumName.length() > 0;
                String year = item.getYear();
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbumName || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbumName) {
                            description += ", " + albumName;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbumName) {
                        description += albumName;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                if (item.hasUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.getUri();
                }
            } else {
                // A titleless item is described by its uri, or by an empty string when that is
                // empty too.
                description = item.getUri();
                if (description != null && description.length() > 0) {
                    description = item.getUri();
                } else {
                    description = "";
                }
            }
        } else {
            description = "";
        }

        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Play hands the playlist over and sends its current index; pause and stop send the service's
     * actions; prev and next go through the service only while it plays this playlist; the
     * indicator boxes cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {

            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Have the service use the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();

                    String action = audioService.getPlayAction();
                    Uri data = null;
                    Context appContext = this;
                    Class cls = audioService.getClass();
                    Intent playIntent = new Intent(action, data, appContext, cls);

                    // Without a playlist the index is 0; a playlist's current index of -1 is sent
                    // as is.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", index);

                    playIntent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);

                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Uri data = null;
                    Context c = this;
                    Class cls = audioService.getClass();
                    Intent pauseIntent = new Intent(action, data, c, cls);
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Uri data = null;
                    Context c = this;
                    Class cls = audioService.getClass();
                    Intent stopIntent = new Intent(action, data, c, cls);
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When another playlist is playing, prev and next only move this playlist's
                // current index and redraw the rows.
                boolean playingAudioItem = isPlayingPlaylist();

                if (playingAudioItem) {
                    Context context = this;
                    Class clazz = audioService.getClass();
                    Intent intent = new Intent(audioService.getPreviousAction(), null, context, clazz);
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int time = Toast.LENGTH_LONG;
                    Toast.makeText(this, R.string.error_no_playlist, time).show();
                }
            } else if (id == R.id.next) {
                boolean playingAudioItem = isPlayingPlaylist();

                if (playingAudioItem) {
                    Context context = this;
                    Class clazz = audioService.getClass();
                    Intent intent = new Intent(audioService.getNextAction(), null, context, clazz);
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int time = Toast.LENGTH_LONG;
                    Toast.makeText(this, R.string.error_no_playlist, time).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                ShuffleMode newMode;
                String status;
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, each with a status toast.
                ShuffleMode oldMode = getPlaylistMode();
                if (oldMode == ShuffleMode.SEQUENTIAL) {
                    newMode = ShuffleMode.SHUFFLE;
                    status = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = ShuffleMode.SEQUENTIAL;
                    status = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(newMode, status);
            } else if (id == R.id.indicator_repeat_box) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; without a playlist
                // it starts from OFF.
                RepeatMode oldMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
                switch (oldMode) {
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
     * Before the menu exists, only records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any pending request, so a menu built later shows no spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service plays this playlist: sets the time from its position, restarts
     * the progress loop while playing and sets the play and pause buttons.
     */
    private void updateNowPlaying() {

        if (audioService != null && isPlayingPlaylist()) {
            boolean showStatus = audioService.hasTrack();
            if (showStatus) {
                // The title is written only when titleView is null, which is the state after
                // onStop or playTrack clears it.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                boolean isPlaying = audioService.isPlaying();
                // Removing before posting keeps a single updater loop even when this method runs
                // repeatedly.
                if (isPlaying && timeView != null) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();
            updatePlayButtons(playing);
        }
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than maxAgeMSecs; the result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMSecs) {
        Class service = Radio19129_PlaylistManager.class;
        final Context c = this;
        final Intent serviceIntent = new Intent("com.mivorio.dev130378.app146691.Radio19129.PlaylistManager.action.LOAD", null, c,
                service);
        String key = "com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME";
        String fileString = "Radio19129_playlist.json";
        serviceIntent.putExtra(key, fileString);

        key = "com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS";
        serviceIntent.putExtra(key, maxAgeMSecs);

        startService(serviceIntent);
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself reaches the manager through
     * setCurrentPlaylist just before.
     */
    private void savePlaylist() {
        Class service = Radio19129_PlaylistManager.class;
        final Context c = this;
        final Intent serviceIntent = new Intent("com.mivorio.dev130378.app146691.Radio19129.PlaylistManager.action.SAVE",
                null, c, service);
        String key = "com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME";
        String fileString = "Radio19129_playlist.json";
        serviceIntent.putExtra(key, fileString);

        Radio19129_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Pause shows only while playing this playlist and play shows otherwise; either button is
     * skipped if its view is missing.
     */
    private void updatePlayButtons(boolean isPlaying) {

        boolean activePlayer = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (activePlayer) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (activePlayer) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Null or empty status shows nothing; otherwise the shared toast's text is replaced and shown.
     */
    private void showToast(String status) {
        if (status != null && status.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(status);
                statusToast.show();
            }

        }
    }

    /**
     * Looks timeView up lazily, so a missing time view makes this a no-op.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so a later restore can show it.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }


}
