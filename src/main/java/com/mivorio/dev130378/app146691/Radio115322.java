/*
 * Shows a playlist of audio tracks in a list and drives playback through a bound AudioService,
 * sending it play, pause, stop, previous and next actions as service intents. onStart binds the
 * audio and cache services and registers three broadcast receivers, and onStop undoes all of them,
 * so service state only reaches the screen between those two calls. The playlist is either built
 * at once from resource arrays or, when it is expandable, loaded, expanded and saved through
 * Radio115322_PlaylistManager. That manager's broadcasts install the new playlist, sync it with
 * the service and refresh the adapter. When the cache service connects, a background task
 * reconciles each track's cache record and redraws the list. Context menus and two managed dialogs
 * add per-track info, download, reset, share and ringtone actions.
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
 * Activity shows a list of audio files from a Playlist in a ListView. Clicking
 * an item in the list or pressing Play button starts audio playback and jumps
 * to the item selected in the list. Clicking the Pause button pauses playback,
 * if playback has been started. Pressing the Stop button ends playback.
 * Clicking on Previous and Next buttons skips to the previous/next file in the
 * list. When coming back to this activity while the AudioService is paused,
 * the elapsed time starts flashing.
 * 
 * Handles context menus for each list item, including setting ringtone,
 * notification sound and alarm sound for non-streaming items.
 */

public class Radio115322 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Theme resource id, with -1 meaning not yet resolved. onCreate resolves it once through
	 * ThemeHelper.getThemeId; onStart and the app-name lookups for share text read it afterwards.
	 */
	int themeId = -1;

	/**
	 * One styler shared by every instance of the activity; onCreate asks it for the action bar
	 * style under the "list" key.
	 */
	private static ThemeHelper.ActionBarStyler helper = new ThemeHelper.ActionBarStyler();

	/**
	 * Background pass that compares the cache service's records for each playlist track with what
	 * the disk and the audio service report. It returns true when any record was changed, so
	 * onPostExecute knows to redraw the list. cacheConnection starts a new task on every
	 * connection, and onStop cancels it.
	 */
	final class CacheStatusTask extends AsyncTask<Object, Integer, Boolean> {

	    /**
	     * Must be assigned before execute(): doInBackground dereferences it without a null check.
	     */
	    Radio115322 activity;

	    @Override
	    protected Boolean doInBackground(Object... params) {
	        boolean rebuild = false;
	        // Both a playlist and a connected cache service are required; otherwise the task
	        // returns false and the list is not redrawn.
	        if (activity.playlist != null && activity.cacheService != null) {
	            // The two preferences are read once per run. keep decides whether a cached flag
	            // may stand, and queue decides whether queued tracks are handed to the downloader.
	            boolean keep = CachePrefs.isCacheEnabled();
	            boolean queue = CachePrefs.isAutoDownloadEnabled();
	            if (activity.audioService != null) {
	                // When the service holds a different playlist, a placeholder empty item stands
	                // in for the current track. Every later use of isCurrent is paired with
	                // playlistPlaying, so in that case no track of this list counts as current,
	                // whatever the placeholder matches.
	                boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	                AudioItem current = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
	                int size = activity.playlist.size();
	                for (int i = 0; i < size; i++) {
	                    // Polling isCancelled on each pass lets cancel(true) from onStop end the
	                    // loop early; onPostExecute then drops the partial result.
	                    if (isCancelled()) {
	                        break;
	                    }
	                    AudioItem item = activity.playlist.getItem(i);
	                    if (item != null) {
	                        String uri = item.getUri();
	                        boolean isCurrent = item.isSameAs(current);
	                        if (activity.cacheService.contains(uri)) {
	                            CacheItem cacheItem = activity.cacheService.getItem(uri);
	                            // A cached flag survives only when caching is enabled and the file
	                            // exists. Example: keep true but file missing gives !(true &&
	                            // false) = true, so the flag is cleared. With keep false, the flag
	                            // is cleared whatever the disk holds.
	                            if (cacheItem.isCached() && !(keep && activity.cacheFileExists(uri))) {
	                                activity.cacheService.setCached(uri, false);
	                                rebuild = true;
	                            }
	                            // The state is read from the CacheItem fetched before setCached
	                            // ran, so a cleared flag above does not change which branch is
	                            // taken here.
	                            CacheItem.CacheState cacheState = cacheItem.getState();
	                            // With auto-download on, a QUEUED track is handed to the
	                            // downloader, but only when it is downloadable and not a live
	                            // stream. The else branch covers every other state, and also
	                            // QUEUED when auto-download is off.
	                            if (queue && cacheState == CacheItem.CacheState.QUEUED) {
	                                if (item.isDownloadable() && !item.getType().isLiveStream()) {
	                                    activity.cacheService.download(item.getUri(), false, false);
	                                }
	                            } else {
	                                // A PLAYING or STREAMING record that no longer matches the
	                                // service is reset to STOPPED. This happens when the service
	                                // plays another playlist or another track, so at most the
	                                // current track keeps an active state.
	                                if (cacheState == CacheItem.CacheState.PLAYING ||
	                                    cacheState == CacheItem.CacheState.STREAMING) {
	                                    if (!playlistPlaying || !isCurrent) {
	                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
	                                        rebuild = true;
	                                    }
	                                }
	                            }
	                        }
	                        // The current track's record is then rewritten from the live service:
	                        // STREAMING or PLAYING while it plays, PAUSED while it is paused. A
	                        // stopped service leaves the record alone. Each of these writes sets
	                        // rebuild, so the list is redrawn after every run while this playlist
	                        // is playing or paused.
	                        if (playlistPlaying && isCurrent) {
	                            if (activity.audioService.isPlaying()) {
	                                if (activity.audioService.isStreaming()) {
	                                    activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
	                                    rebuild = true;
	                                } else {
	                                    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
	                                    rebuild = true;
	                                }
	                            } else if (activity.audioService.isPaused()) {
	                                activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
	                                rebuild = true;
	                            }
	                        }
	                    }
	                } 
	            } else {
	                // Without an audio service there is no current track to reason about, so only
	                // the cached flags are corrected and the states stay as they are.
	                int size = activity.playlist.size();
	                for (int i = 0; i < size; i++) {
	                    if (isCancelled()) {
	                        break;
	                    }
	                    AudioItem item = activity.playlist.getItem(i);
	                    if (item != null) {
	                        String uri = item.getUri();
	                        if (activity.cacheService.contains(uri)) {
	                            CacheItem cacheItem = activity.cacheService.getItem(uri);
	                            if (cacheItem.isCached() && !(keep && activity.cacheFileExists(uri))) {
	                                activity.cacheService.setCached(uri, false);
	                                rebuild = true;
	                            }
	                        }
	                    }
	                }
	            }
	        }
	        // true means at least one setCached or setState call was made during this pass.
	        return new Boolean(rebuild);
	    }

	    @Override
	    protected void onPostExecute(Boolean rebuild) {
	        // A cancelled task never touches the adapter. The adapter can also be null if the list
	        // has not been built yet.
	        if (!isCancelled()) {
	            if (rebuild) {
	                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
	            }
	        }
	    }

	    /**
	     * Nothing to undo on cancellation; the result is simply never applied.
	     */
	    @Override
	    protected void onCancelled() {
	    }

	}

    /**
     * Texts shown by the track info dialog. They are filled by showTrackInfo or by the track info
     * callback and written to the instance state, so the dialog can be redrawn after the activity
     * is recreated.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Track whose info is being fetched. A non-null value restored in onCreate means a fetch was
     * interrupted, and onPrepareDialog restarts it when the progress dialog is shown again.
     */
    AudioItem pendingItem;
    /**
     * Fetch in flight. The progress dialog's cancel listener and onDestroy cancel it, and the
     * completion paths clear it.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream URL recorded when metadata fetching failed with certain error codes. isNewTrack then
     * returns false for it, so a later info request skips the network and shows empty metadata. It
     * is saved across recreation, and volatile keeps writes visible across threads.
     */
    volatile String lastBadUrl;
	private ImageButton stopButton;
    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * Set when the player connection comes up. onServiceDisconnected does not clear it; onDestroy
     * does.
     */
    private AudioService audioService;
	private AudioServiceReceiver audioReceiver;

    private static boolean sFirstRun = true;

    /**
     * bindPending stops onStart from issuing a second bind while one is outstanding. onStop resets
     * both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    /**
     * Last text given to setTrackTitle. It is kept even when no title view exists, so it can be
     * saved and restored. The Stopped handling compares it with the no_track string.
     */
    private String statusText;

    /**
     * True when the playlist must come from the manager service (load, expand, save) instead of
     * being built directly from resource arrays.
     */
    private boolean playlistExpandable;

    /**
     * Visibility the next blinker tick applies; the runnable flips it after each tick.
     */
    private boolean blinkVisible = false;
    private TextView timeView;
    private SeekBar seekBar;
    private TextView titleView;
    private Toast toast = null;

    private boolean retainingConfig;
    /**
     * List scroll state captured in onSaveInstanceState or onRestoreInstanceState, applied once in
     * onResume and then cleared so it is not applied again.
     */
    private Parcelable listState;
    private Playlist.PlaylistLoader playlistLoader;
	private AudioCacheService cacheService;
    private boolean cacheBound;

    private ImageView albumArtView;

    /**
     * True while the info dialog should be on screen. It is set just before
     * showDialog(DIALOG_INFO) and cleared by OK or cancel. onCreate reads the restored value to
     * pick a max age of 0 for the playlist load.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * When true, the next service connection or refreshList with a bound service starts track 0
     * and clears the flag. onCreate always resets it to false.
     */
    private boolean pendingSync;

    /**
     * Gate the ringtone, notification, alarm and share context entries, both when the menu is
     * built and again when an item is chosen. Only sharing starts enabled.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean hasShareProvider = false;

    private CacheStatusTask cacheStatusTask;
    private Playlist playlist;
    // Offset added to list positions to get playlist indices.
    private int positionOffset;
    /**
     * Display rotation read at the end of onCreate; -1 until then or if no display is returned.
     */
    private int rotation = -1;

    /**
     * Called back after bindService in onStart or playTrack. It reconciles this activity's
     * playlist with the one the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder service) {
			// Assumes the service returns a ServiceBinder; any other binder type would fail this
			// cast.
			audioService = (AudioService) ((ServiceBinder) service).getService();
            serviceBound = true;
            // Runs now because the broadcasts that normally refresh the title and time may have
            // been sent before the binding completed.
            updateNowPlaying();
			// Returning to a paused session of this playlist makes the elapsed time blink.
			if (audioService != null && isPlaylistPlaying()
			        && audioService.getState() == AudioService.PlaybackState.Paused) {
    	        if (blinker != null) {
    	            blinker.start();
    	        }
            }
            // If the service already holds a non-empty playlist with the same identity, this
            // activity adopts the service's instance, so both share one object and its current
            // index. If the service holds nothing or an empty list, it is given this playlist. A
            // different non-empty playlist in the service is left untouched. In every case
            // auto-play is switched off.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.updatePlaylist();
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter2 = (PlaylistAdapter) getListAdapter();
                        if (adapter2 != null) {
							adapter2.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                    audioService.setAutoPlay(false);
                }
                // A sync requested earlier can only start playing once the service exists, so it
                // is honoured here and then cleared.
                if (pendingSync) {
                    playTrack(0);
                    pendingSync = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference remains until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at this activity's data file name, then a fresh
     * CacheStatusTask reconciles the list against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            cacheBound = true;
			cacheService.setItem("Radio115322_cache.dat");
			cacheStatusTask = new CacheStatusTask();
			cacheStatusTask.activity = Radio115322.this;
			cacheStatusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader reference is dropped together with the cache binding.
            playlistLoader = null;
		}
    };

    /**
     * Each tick flips the time view between VISIBLE and INVISIBLE. INVISIBLE keeps the
     * view's space, so the controls do not shift while blinking.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeView != null) {
                // The flag holds the state to apply on this tick. Because it starts false, the
                // first tick hides the time.
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
			    blinkVisible = !blinkVisible;
            }
        }

    });

	/**
	 * Refreshes the seek bar and elapsed time once a second while the service is playing, and
	 * stops rescheduling itself as soon as playback stops. A position of -1 is shown as 0:00. The
	 * seek bar posts the next tick when it exists; otherwise the time view does. updateNowPlaying
	 * removes the callback from the time view before posting, so only one chain runs.
	 */
	private Runnable progressUpdater = new Runnable() {

	    @Override
	    public final void run() {
            if (audioService != null) {
	            if (seekBar != null) {
					int pos = audioService.getPosition();
	                if (pos != -1) {
	                    seekBar.setProgress(pos);
	                    setTimeText(TimeFormatter.format(pos));
	                } else {
	                    seekBar.setProgress(pos);
	                    setTimeText("0:00");
	                }
					if (audioService.isPlaying()) {
	                    seekBar.postDelayed(this, 1000);
	                }
	            } else {
					int pos = audioService.getPosition();
	                if (pos != -1) {
	                    setTimeText(TimeFormatter.format(pos));
	                } else {
	                    setTimeText("0:00");
	                }
					if (audioService.isPlaying()) {
	                    timeView.postDelayed(this, 1000);
	                }
	            }
	        }
	    }

	};

    /**
     * Created during construction on the activity's thread, so runnables posted by task callbacks
     * run on the UI thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();

    /**
     * True only when the cache service is bound, the URI is non-empty and the path the service
     * maps it to exists on disk. CacheStatusTask calls it from its background thread.
     */
    private boolean cacheFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Hands target to the service, first copying over the service's current track and playback
     * state so switching instances does not lose the playing position. If the service holds a
     * playlist that is neither equal to this.playlist nor the same playlist as target, the method
     * returns without touching the service. With no service playlist, target is handed over
     * unchanged.
     */
    private void syncWithService(Playlist target) {
        if (audioService != null && target != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(target)) {
                        return;
                    }
                    // The service playlist's index is trusted only if it points at the item the
                    // service reports as current. Otherwise the current item is looked up in
                    // target by identity, then by URI. Example: the service index is 3 but item 3
                    // is not the current item, and target.indexOf finds it at 5, so target gets
                    // index 5. A lookup of -1 leaves target's own index.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentIndex = target.indexOf(current);
                            if (currentIndex == -1) {
                                currentIndex = target.indexOfUri(current.getUri());
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (target.isValidIndex(currentIndex)) {
                        target.setCurrentIndex(currentIndex);
                    }
                }
                // Copied even when the playlists are equal, so the adapter can draw the service's
                // state for the current row.
                target.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(target);
            audioService.updatePlaylist();
        }
    }

    /**
     * Builds the UI, restores the saved fields, then either builds the playlist directly or asks
     * the manager to load it. Services are not bound yet (that happens in onStart), so
     * audioService is still null throughout this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The controls layout is chosen at run time, before the stub is inflated.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the ids from their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View v = controlsStub.inflate();
            if (v == null) {
                // A stub that inflates nothing takes no space.
                controlsStub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) v.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // A colour string that fails to parse throws IllegalArgumentException; it
                        // is ignored, so the title keeps the layout's colour.
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
		}

		// Only play, pause and stop are given the click listener here. The fields cache the views,
		// so updateControls and later calls skip the lookup.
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

        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setupActionBar(actionBar, false, helper.getStyle(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, themeId);
        }

        final ListView listView = getListView();
        // Lets a long press on a row raise onCreateContextMenu.
        registerForContextMenu(listView);
        
        View v = findViewById(R.id.background_frosting);
        if (v != null) {
            // ARGB colour whose alpha byte 0x7f makes the frosting roughly half transparent.
            v.setBackgroundColor(0x7f333333);
        }

        boolean needTrackInfo = false;
		// Keys must match those written in onSaveInstanceState. A restored pendingItem marks an
		// interrupted info fetch.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
	            needTrackInfo = true;
	        }
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {    
                // Puts the last title back at once, before the service reconnects and sends a
                // fresh one.
                setTrackTitle(statusText);
            }
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        pendingSync = false;

		// Starts playlist work only when the manager is idle. An expandable playlist asks for a
		// load with max age 86400000, or 0 when the info dialog is showing or a fetch is pending,
		// and needsRefresh keeps the refresh menu entry. A non-expandable playlist is built from
		// the resource arrays and bound to the list at once.
		if (!Radio115322_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Radio115322_track_types, R.array.Radio115322_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				loadPlaylist(!showingTrackInfo && !needTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// playlist and audioService are both still null here, so getPlaylistMode yields
				// SEQUENTIAL; repeat is fixed to OFF.
				playlist = expander.setPath("Radio115322/radio_playlist_146691_130378_115322").addTracks(
					this, R.array.Radio115322_track_files, R.array.Radio115322_track_titles,
					R.array.Radio115322_track_descriptions, R.array.Radio115322_track_types).setAdvanceMode(
					Playlist.AdvanceMode.AUTOMATIC).setShuffleMode(getPlaylistMode()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(getClass().getName()).build();
				refreshList(listView);
			}
		} else {
			// While the manager is busy, a fresh start works out expandability again, and a
			// recreated activity keeps the restored value. showProgress usually runs before the
			// menu exists, so it only sets progressPending, which onCreateOptionsMenu applies
			// later.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this, R.array.Radio115322_track_types, R.array.Radio115322_track_files);
				needsRefresh = playlistExpandable;
			}
        	if (Radio115322_PlaylistManager.isExpanding(this)) {
            	showProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        WindowHelper.setup(this);
        // "window" is the window service name; the rotation read here is kept in the rotation
        // field.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Binds the player and cache services and registers the receivers. onStop undoes each step, so
     * every start/stop pair registers once.
     */
    @Override
    protected void onStart() {
        super.onStart();

		ActivityHelper.onStart(this);

        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

        playerType = PodcastPreferences.getPlayMode(this);

        // bindPending blocks a second bind while the first is outstanding. The intent carries the
        // START action and player type 3.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent bindIntent = new Intent(
                "com.mivorio.dev130378.app146691.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when the field is null; onStop unregisters them and nulls the
        // fields, so registration always pairs with one unregistration.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146691.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter2);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter3 = new IntentFilter(
                "com.mivorio.dev130378.app146691.Radio115322.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.mivorio.dev130378.app146691.Radio115322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.mivorio.dev130378.app146691.Radio115322.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.mivorio.dev130378.app146691.Radio115322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.mivorio.dev130378.app146691.Radio115322.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter3);
            }
        }

        // Does nothing until the player service has connected and holds this playlist.
        updateNowPlaying();
    }

    /**
     * Only for expandable playlists: if the manager last finished an expansion, expansion is run
     * again; if it last saved, the saved file is reloaded with max age 86400000. Any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
			ActivityHelper.onRestart();
            PlaylistStatus status = Radio115322_PlaylistManager.getStatus(this);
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
        // Applied here rather than in onRestoreInstanceState so the adapter set in onCreate is in
        // place, then cleared so later resumes keep the user's scroll.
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

        // Writes the scroll position and track to preferences on every pause, so refreshList can
        // restore them whether or not the activity is recreated.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    /**
     * Tears down everything onStart set up, in the reverse role: save the playlist, stop
     * background work, unbind, unregister, and drop cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A save is not started while the manager is already saving or expanding, which would
        // otherwise race with its own write.
        if (playlistExpandable && !Radio115322_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) also stops the per-track loop at its next isCancelled check.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
    	}
		if (serviceBound) {
			unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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
        // Nulling titleView makes the next updateNowPlaying rewrite the title, because that method
        // only sets the title when the view is not cached.
        titleView = null;
        seekBar = null;
        hideProgress();
        ActivityHelper.onStop(this);
    }

    @Override
    protected void onDestroy() {
        ActivityHelper.onDestroy(this);
        super.onDestroy();
        if (blinker != null) {
            blinker.stop();
        }
		// Cancels any running info fetch and drops the service reference and album art drawables,
		// so nothing keeps the destroyed activity reachable through them.
		AudioService service = audioService;
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
		pendingItem = null;
		audioService = null;
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

	@Override
	public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause resets the
        // flag to false.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // The list state is also kept in the field, so onResume can reapply it if the activity
        // resumes without being recreated.
        listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
        }
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while the info dialog is shown; otherwise the
        // last stored infoScrollY is saved unchanged.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Builds an empty playlist shell carrying the path and modes, publishes it through the
     * manager's static slot, and starts the manager with the resource array ids it fills the
     * playlist from. SAVE_AFTER_EXPANDING asks it to write the result afterwards. The answer
     * arrives as a PLAYLIST_EXPANDED broadcast. This local shadows the field, so the shown list
     * does not change until that broadcast.
     */
    private void expandPlaylist() {
		Intent intent = new Intent(
			"com.mivorio.dev130378.app146691.Radio115322.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio115322_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		Playlist playlist = expander.setPath("Radio115322/radio_playlist_146691_130378_115322").setAdvanceMode(
			Playlist.AdvanceMode.AUTOMATIC).setShuffleMode(getPlaylistMode()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(
			getClass().getName()).build();
        if (playlist != null) {
            Radio115322_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", R.array.Radio115322_track_files);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio115322_track_titles);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio115322_track_descriptions);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio115322_track_types);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio115322_playlist.json");
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
            showProgress();
        } else {
            // When no shell can be built, the list is redrawn with the playlist it already has.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Binds the playlist to the list, creating the adapter the first time and swapping its
     * playlist later. It then restores the scroll position saved by savePlaylistState.
     */
    private void refreshList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio115322));
            } else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
            		adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
				// Example: savePlaylistState stored index 12 with top -30, so row 12 is shown 30
				// pixels above the list's top edge.
				int index = settings.getInt("listIndex", 0);
				int top = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            if (pendingSync) {
                if (playlist != null && audioService != null) {
                    boolean b = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Reads as isStopped() || (isPaused() && !b). A service paused on this same
                    // playlist is left alone, while a stopped one, or one paused on another
                    // playlist, starts track 0.
                    if (audioService.isStopped() || audioService.isPaused() && !b) {
                        playTrack(0);
                    }
					// The flag is cleared only when a playlist and service were both present;
					// otherwise the request waits for onServiceConnected.
					pendingSync = false;
                }
            }
        }
    }

    /**
     * Plays playlist index position. It sets the current index, hands the playlist to the service
     * and sends a play intent carrying TRACK_INDEX. The item is read from the list adapter at the
     * same index, so an adapter must already be set.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.updatePlaylist();
                audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", position);
                startService(serviceIntent);
                // Clearing titleView makes updateNowPlaying refresh the title for the new track.
                titleView = null;
                // If the binding has dropped, it is rebuilt with the play intent, and
                // onServiceConnected refreshes the display; otherwise the refresh happens now.
                if (!serviceBound) {
					bindPending = true;
					bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    @Override
    protected void onListItemClick(android.widget.ListView l, View v, int position, long id) {
        // Example: with an offset of 0, row 4 plays playlist index 4; with an offset of -1, row 0
        // maps to -1 and is ignored.
        int index = positionOffset + position;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Applies the mode to the service and to this playlist, then stores its name under REPEAT_MODE
     * in the shared AudioActivity preferences. The toast appears only for a non-empty message; the
     * options menu passes null, so it never toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
		Playlist audioPlayList = playlist;
		if (audioPlayList != null) {
			audioPlayList.setRepeatMode(repeatMode);
		}
        SharedPreferences sPrefs =
            getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", MODE_PRIVATE);
        if (sPrefs != null) {
            SharedPreferences.Editor prefsEditor = sPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
        }
    }
    
    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object
     * after onServiceConnected, then stores its name under PLAYLIST_MODE. The message rules match
     * setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		Playlist audioPlayList = playlist;
        if (audioPlayList != null) {
            audioPlayList.setShuffleMode(shuffleMode);
        }
		Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setShuffleMode(shuffleMode);
		}
        SharedPreferences sPrefs =
            getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", MODE_PRIVATE);
        if (sPrefs != null) {
            SharedPreferences.Editor prefsEditor = sPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
        }
    }

    /**
     * Current shuffle mode: taken from this playlist, then from the service, falling back to
     * SEQUENTIAL. The stored PLAYLIST_MODE preference is not consulted.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Records the first visible row and its pixel offset (0 when the list has no children) for
     * refreshList, plus the player state name and current index. These go to activity-private
     * preferences.
     */
    private void savePlaylistState() {
        int index = getListView().getFirstVisiblePosition();
        View child = getListView().getChildAt(0);
        int top = child == null ? 0 : child.getTop();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", index);
                prefsEditor.putInt("listTop", top);
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.getPlayerState().name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    /**
     * Two menu resources are inflated into one menu. The share entry is kept only when a share
     * provider is available, and the refresh entry only when needsRefresh. Keeping refreshItem
     * lets showProgress attach the spinner, and any progress requested before the menu existed is
     * applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(hasShareProvider) {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if(shareItem != null) {
	        	ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
	        	if(shareProvider != null) {
	                shareProvider.setShareHistoryFileName("share_history.xml");
	                shareProvider.setShareIntent(createShareIntent());
	        	}
        	}
        } else {
        	menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgress();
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
     * Shuffle cases leave handled false, so ThemeHelper and the superclass still see those items.
     * Repeat changes need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
		switch (item.getItemId()) {
        case (R.id.stop): {
            if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        }
        case (R.id.refresh): {
            savePlaylistState();
            expandPlaylist();
            handled = true;
            break;
        }
        case (R.id.share): {
        	startActivity(createShareIntent());
            handled = true;
        	break;
        }
        case (R.id.shuffle_mode_on): {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        }
        case (R.id.shuffle_mode_off): {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }
        case (R.id.repeat_mode_off): {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        }
        case (R.id.repeat_mode_single): {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        }
        case (R.id.repeat_mode_all): {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }
        // isPlaylistPlaying guarantees a service before hasTrack is called. The inner break leaves
        // the switch, so the toast runs only when there is no current track to jump to.
        case (R.id.goto_current_track): {
            if (playlist != null) {
                AudioService service = audioService;
                if (isPlaylistPlaying() && service.hasTrack() && service.getPlaylist().getCurrentIndex() != -1) {
                    getListView().setSelection(service.getPlaylist().getCurrentIndex());
                    handled = true;
                    break;
                }
            }
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
        }
        // Short-circuit: ThemeHelper is consulted only for items the switch did not handle.
        handled = handled || ThemeHelper.handleOptionsItem(this, item);
        
		if (handled) {
			return true;
    	}
		handled = super.onOptionsItemSelected(item);
		if (handled) {
			return true;
    	}
		return false;
    }

    /**
     * True when the service holds a playlist with the same identity as this one, whatever its play
     * state; most broadcasts and controls are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry's item id is the raw adapter position and its group id picks the action.
     * onContextItemSelected adds positionOffset back to the id. Entries appear only for a valid
     * playlist index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position =
			adapterInfo.position + positionOffset;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.getTitle());
					menu.add(GROUP_INFO,
						adapterInfo.position, 0, R.string.audio_context_menu_track_info);
                    // Cache entries only for tracks that can be downloaded.
                    if (item.isDownloadable() && !item.getType().isLiveStream()) {
                        menu.add(GROUP_DOWNLOAD,
                            adapterInfo.position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(GROUP_DOWNLOAD_LATER,
                            adapterInfo.position, 0, R.string.audio_context_menu_download);
                        menu.add(GROUP_REMOVER,
                            adapterInfo.position, 0, R.string.audio_context_menu_cancel_download);
                        menu.add(GROUP_RESET,
                            adapterInfo.position, 0, R.string.audio_context_menu_reset_position);
                        menu.add(GROUP_DELETE_DOWNLOAD,
                            adapterInfo.position, 0, R.string.audio_context_menu_delete_download);
                    }
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (canSetRingtone) {
                    // The ringtone entry also needs telephony; notification and alarm entries need
                    // only their flags.
                    if (hasTelephony()) {
                        menu.add(GROUP_RINGTONE,
                            adapterInfo.position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (canSetNotification) {
                    menu.add(GROUP_NOTIFICATION,
                        adapterInfo.position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (canSetAlarm) {
                    menu.add(GROUP_ALARM,
                        adapterInfo.position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (canShare) {
                	menu.add(GROUP_SHARE,
                		adapterInfo.position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Item id -1 is passed to the superclass. Any other id is a list position mapped to a playlist
     * index, and the group id selects the action. Unknown groups fall back to the superclass's
     * result.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        Intent intent;
        boolean handled = false;
		int position = item.getItemId();
        if (position != -1) {
            handled = true;
			position += positionOffset;
            intent = null;
            switch (item.getGroupId()) {
            case GROUP_INFO: {
                if (playlist != null) {
                    AudioItem target = playlist.getItem(position);
                    if (target != null) {
                        target.getType().isLiveStream();
                        // The fetch itself starts in onPrepareDialog, which reads pendingItem when
                        // the progress dialog is shown.
                        pendingItem = target;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            }
            case GROUP_RINGTONE: {
                if (canSetRingtone) {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case GROUP_NOTIFICATION: {
                if (canSetNotification) {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case GROUP_ALARM: {
                if (canSetAlarm) {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case GROUP_SHARE: {
                if (canShare) {
                	if(playlist != null) {
                		AudioItem selectedItem = playlist.getItem(position);
                		if(selectedItem != null) {
                			// formatNowPlaying builds the share text; an empty result falls back
                			// to the app name.
                			String nowPlaying = formatNowPlaying(selectedItem);
                      		if(nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                       		}
                       		intent = new Intent(Intent.ACTION_SEND);
                       		intent.setType("text/plain");
                       		intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                       	} else {
                        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                       	}
                	} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                   	}
            		if(intent != null) {
            			startActivity(intent);
               		}
            	}
            	break;
            }
            // When the cache service is not bound, the request goes through a DOWNLOAD service
            // intent with AUTOPLAY true; otherwise download is called directly with true as its
            // last argument. The later-download case mirrors this with false.
            case GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem target = playlist.getItem(position);
                    if (target != null) {
                        if (target.isDownloadable()) {
                            if (!target.getType().isLiveStream()) {
                                if (cacheService == null) {
									Intent cacheIntent = new Intent(
										"com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", target.getUri());
									cacheIntent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", true);
									startService(cacheIntent);
                                } else {
									cacheService.download(target.getUri(), false, true);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case GROUP_DOWNLOAD_LATER: {
                if (playlist != null) {
                    AudioItem target = playlist.getItem(position);
                    if (target != null) {
                        if (target.isDownloadable()) {
                            if (!target.getType().isLiveStream()) {
                                if (cacheService == null) {
									Intent cacheIntent = new Intent(
										"com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", target.getUri());
									cacheIntent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", false);
									startService(cacheIntent);
                                } else {
									cacheService.download(target.getUri(), false, false);
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound service; with none bound the choice does nothing.
            case GROUP_REMOVER: {
                if (playlist != null && cacheService != null) {
                    AudioItem target = playlist.getItem(position);
                    if (target != null) {
						cacheService.cancelDownload(target.getUri());
                    }
                }
                break;
            }
            case GROUP_PLAY: {
                playTrack(position);
                break;
            }
            case GROUP_RESUME: {
                playTrack(position);
                break;
            }
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track.
            case GROUP_PAUSE: {
                if (audioService != null) {
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);
                        startService(new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            case GROUP_STOP: {
                if (audioService != null) {
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);
                        startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            // For the current track of this playlist, the service is reset and the cached progress
            // set to 0. For any other track only the cached progress is zeroed, which needs the
            // cache service. The list is then redrawn so the row shows the new position.
            case GROUP_RESET: {
                if (audioService != null && playlist != null) {
                    boolean updateAdapter = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);
						audioService.reset();
                        if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        updateAdapter = true;
                    } else {
                        if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
                            updateAdapter = true;
                        }
                    }
                    if (updateAdapter) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletion runs through a DELETE service intent when the cache service is not bound,
            // otherwise directly.
            case GROUP_DELETE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem target = playlist.getItem(position);
                    if (target != null) {
                        if (cacheService == null) {
							Intent cacheIntent = new Intent(
								"com.mivorio.dev130378.app146691.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", target.getUri());
							startService(cacheIntent);
                        } else {
							cacheService.delete(target.getUri());
                        }
                    }
                }
                break;
            }
            default: {
                handled = super.onContextItemSelected(item);
            }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_COMMON = 0;
    static final int DIALOG_INFO = 2;
    static final int DIALOG_GETTING_INFO = 3;

    /**
     * Metadata callback for live streams. The UI work is posted to the handler so it runs on the
     * main thread, and pendingTask and pendingItem are cleared first.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
		pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio115322.this.removeDialog(DIALOG_GETTING_INFO);
                    String combined;
					// Compared by identity with the object empty() returns. Example: title "News"
					// and song "Story" give "News", two line separators, then "Story". The status
					// line reads online for any non-zero status.
					if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							combined = item.getTitle() + lineSep + lineSep
								+ info.getSongTitle();
                        } else {
                            combined = item.getTitle();
                        }
						infoTitle = combined;
						infoShoutcast = new StringBuilder().append(
							info.getStatus() != 0 ?
							getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline)).append(
							lineSep).append(
							getString(R.string.metadata_current_listeners,
								Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners()))).append(
							lineSep).append(
							getString(R.string.metadata_peak_listeners,
								Integer.valueOf(info.getPeakListeners()))).append(
							lineSep).append(
							getString(R.string.metadata_max_listeners,
								Integer.valueOf(info.getMaxListeners()))).append(
							lineSep).append(
							getString(R.string.metadata_bitrate,
								Integer.valueOf(info.getBitrate()))).toString();
                    } else {
						infoTitle = item.getTitle();
						infoShoutcast = "";
                    }
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					// Stream metadata carries no artist, album or year, so those sections stay
					// hidden and the description comes from the item.
					infoDescription = item.getDescription();
					infoScrollY = 0;
					showingTrackInfo = true;
					
					Radio115322.this.showDialog(DIALOG_INFO);
					Radio115322.this.isNewTrack(item.getUri());
                }
            });
        }
    }
    
    /**
     * True when url is non-null and differs from the last recorded bad URL; a null url gives
     * false. Example: with lastBadUrl null and url "a", the result is true.
     */
    private boolean isNewTrack(String url) {
    	boolean newTrack = false;
        if (url != null) {
			newTrack = !url.equals(lastBadUrl);
		}
		return newTrack;
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog fills them each time
     * they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case (DIALOG_COMMON): {
            dialog = DialogFactory.create(this);
            break;
        }
        case (DIALOG_GETTING_INFO): {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancel stops the fetch and discards the dialog so a new fetch gets a new
                    // dialog. With no task running, the dialog simply closes.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                }
			});
            break;
        }
        case (DIALOG_INFO): {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
            // views.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })

            .create();
            break;
        }
        default: {
            dialog = super.onCreateDialog(id);
        }
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the info fields, or starts the fetch for pendingItem when the
     * progress dialog is shown. This includes the automatic re-show after recreation, which is
     * what restarts an interrupted fetch.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section is shown when its text is non-empty and hidden with GONE otherwise.
        // The title falls back to the no-title string.
        if (id == DIALOG_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (infoTitle != null) {
                        	if (infoTitle.length() > 0) {
                            	titleView.setText(infoTitle);
                            } else {
                            	titleView.setText(getString(R.string.track_has_no_title));
                            }
                        } else {
                       		titleView.setText(getString(R.string.track_has_no_title));
                        }                        
                    }
					View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
					View artistDivider = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (infoArtist != null) {
						if (infoArtist.length() > 0) {
							if (artistHeader != null) {
								artistHeader.setVisibility(View.VISIBLE);
							}
							if (artistDivider != null) {
								artistDivider.setVisibility(View.VISIBLE);
							}
							if (artistView != null) {
								artistView.setText(infoArtist);
								artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
							if (artistHeader != null) {
								artistHeader.setVisibility(View.GONE);
							}
							if (artistDivider != null) {
								artistDivider.setVisibility(View.GONE);
							}
							if (artistView != null) {
								artistView.setVisibility(View.GONE);
                            }
                        }
					} else {
						if (artistHeader != null) {
							artistHeader.setVisibility(View.GONE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
                        }
                    }
					View albumHeader = trackInfoView.findViewById(R.id.album_heading);
					View albumDivider = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (infoAlbum != null) {
						if (infoAlbum.length() > 0) {
							if (albumHeader != null) {
								albumHeader.setVisibility(View.VISIBLE);
							}
							if (albumDivider != null) {
								albumDivider.setVisibility(View.VISIBLE);
							}
							if (albumView != null) {
								albumView.setText(infoAlbum);
								albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
							if (albumHeader != null) {
								albumHeader.setVisibility(View.GONE);
							}
							if (albumDivider != null) {
								albumDivider.setVisibility(View.GONE);
							}
							if (albumView != null) {
								albumView.setVisibility(View.GONE);
                            }
                        }
					} else {
						if (albumHeader != null) {
							albumHeader.setVisibility(View.GONE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
                        }
                    }
					View yearHeader = trackInfoView.findViewById(R.id.year_heading);
					View yearDivider = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (infoYear != null) {
						if (infoYear.length() > 0) {
							if (yearHeader != null) {
								yearHeader.setVisibility(View.VISIBLE);
							}
							if (yearDivider != null) {
								yearDivider.setVisibility(View.VISIBLE);
							}
							if (yearView != null) {
								yearView.setText(infoYear);
								yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
							if (yearHeader != null) {
								yearHeader.setVisibility(View.GONE);
							}
							if (yearDivider != null) {
								yearDivider.setVisibility(View.GONE);
							}
							if (yearView != null) {
								yearView.setVisibility(View.GONE);
                            }
                        }
					} else {
						if (yearHeader != null) {
							yearHeader.setVisibility(View.GONE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
                        }
                    }
					View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null) {
						if (infoShoutcast.length() > 0) {
							if (shoutcastHeader != null) {
								shoutcastHeader.setVisibility(View.VISIBLE);
							}
							if (shoutcastDivider != null) {
								shoutcastDivider.setVisibility(View.VISIBLE);
							}
							if (shoutcastView != null) {
								shoutcastView.setText(infoShoutcast);
								shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
							if (shoutcastHeader != null) {
								shoutcastHeader.setVisibility(View.GONE);
							}
							if (shoutcastDivider != null) {
								shoutcastDivider.setVisibility(View.GONE);
							}
							if (shoutcastView != null) {
								shoutcastView.setVisibility(View.GONE);
                            }
                        }
					} else {
						if (shoutcastHeader != null) {
							shoutcastHeader.setVisibility(View.GONE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
                        }
                    }
					View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
					View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (infoDescription != null) {
						if (infoDescription.length() > 0) {
							if (descriptionHeader != null) {
								descriptionHeader.setVisibility(View.VISIBLE);
							}
							if (descriptionDivider != null) {
								descriptionDivider.setVisibility(View.VISIBLE);
							}
							if (descriptionView != null) {
								descriptionView.setText(infoDescription);
								descriptionView.setVisibility(View.VISIBLE);
								// Posted so the scroll runs after layout, restoring the offset
								// saved in onSaveInstanceState. It only happens when a description
								// is shown.
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
											scrollView.scrollTo(0, infoScrollY);
                                        }
                                    });
								}
							}
                        } else {
							if (descriptionHeader != null) {
								descriptionHeader.setVisibility(View.GONE);
							}
							if (descriptionDivider != null) {
								descriptionDivider.setVisibility(View.GONE);
							}
							if (descriptionView != null) {
								descriptionView.setVisibility(View.GONE);
                            }
                        }
					} else {
						if (descriptionHeader != null) {
							descriptionHeader.setVisibility(View.GONE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
		} else if (id == DIALOG_GETTING_INFO) {
			// Live streams query stream metadata unless their URL failed before; in that case
			// empty metadata is shown at once. Other tracks read tags from the bundled asset, or
			// from the remote URI when the item is not an asset.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
                if (audioItem.getType().isLiveStream()) {
					if (isNewTrack(audioItem.getUri())) {
						pendingItem = audioItem;
                        ShoutcastTask task = new ShoutcastTask(new ShoutcastTask.MetadataCallback() {
                            @Override
                            public final void onMetadata(ShoutcastInfo info) {
                                showTrackInfo(audioItem, info);
                            }

							@Override
							public final void onError(String streamUri, int errorCode) {
								// Only codes -3 and -1 record the URL as bad; any other code
								// leaves lastBadUrl unchanged.
								switch (errorCode) {
                                case -3:
                                case -1:
									lastBadUrl = streamUri;
                                    break;
                                }
                            }
                            
                        });
                        pendingTask = task;
						task.execute(new String[]{audioItem.getUri()});
                    } else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
					pendingItem = audioItem;
                    // Shared by the asset and remote tasks. A null TrackInfo blanks the artist,
                    // album and year, so their sections are hidden.
                    final TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            removeDialog(DIALOG_GETTING_INFO);
							pendingItem = null;
							infoTitle = audioItem.getTitle();
							if (info != null) {
								infoArtist = info.getArtist();
								infoAlbum = info.getAlbum();
								infoYear = info.getYear();
							} else {
								infoArtist = "";
								infoAlbum = "";
								infoYear = "";
                            }
							infoShoutcast = "";
							infoDescription = audioItem.getDescription();
							infoScrollY = 0;
							showingTrackInfo = true;
							pendingTask = null;
							showDialog(DIALOG_INFO);
                        }

                    };
					if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						pendingTask = assetInfoTask;
						try {
							String trackFile = audioItem.getUri();
							String pFolder = playlist != null ? playlist.getFolder() : null;
							// Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens the URI as it stands.
							if (pFolder != null && !"".equals(pFolder)) {
								trackFile = pFolder + "/" + trackFile;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFile)});
                        } catch (IOException e) {
                            // If the asset can't be opened, the dialog still appears, with only
                            // the title and description.
                            e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
										pendingItem = null;
										pendingTask = null;
										infoTitle = audioItem.getTitle();
										infoArtist = "";
										infoAlbum = "";
										infoYear = "";
										infoShoutcast = "";
										infoDescription = audioItem.getDescription();
										infoScrollY = 0;
										showingTrackInfo = true;
                                        showDialog(DIALOG_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						pendingTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{audioItem.getUri()});
                    }
                }
            } else {
                // With no item to describe, the progress dialog is removed and a toast shown,
                // posted so it runs after the dialog has been prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                            Toast.makeText(Radio115322.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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
     * "phone" is the telephony service name. A phone type of 0 (PHONE_TYPE_NONE) means no
     * telephony, and a missing manager is treated as having telephony.
     */
    private boolean hasTelephony () {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Asks SetRingtoneService to install the track as the given sound type. External storage must
     * report "mounted", live streams are refused, and ringtones are refused without telephony.
     * Each refusal shows a toast naming the sound type.
     */
    private void setAsSound(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, 
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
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
            Toast.makeText(this, 
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the alarm, notification and ringtone types are named; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String names;
        switch (type) {
        case RingtoneManager.TYPE_ALARM: {
            names = getString(R.string.alarm_sound);
            break;
        }
        case RingtoneManager.TYPE_NOTIFICATION: {
            names = getString(R.string.notification_sound);
            break;
        }
        case RingtoneManager.TYPE_RINGTONE: {
            names = getString(R.string.ringtone);
            break;
        }
        default: {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        }
        return names;
    }
    
    /**
     * Share text prefers what the service reports: its now-playing text, unless empty or the
     * no_track string, then the current item's URI after a space. Without a service track, the
     * playlist's current item is formatted instead, and an empty result falls back to the app
     * name. Example: text "Song" with URI u gives listening_to("Song") + " " + u.
     */
    private Intent createShareIntent() {
    	String contentBody = "";
    	if(audioService != null && audioService.hasTrack()) {
        	String track = audioService.getNowPlayingText();
        	if(track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
        		contentBody = getString(R.string.listening_to, track);
        	}
        	AudioItem item = audioService.getCurrentItem();
        	if(item != null && item.hasUrl()) {
        		if(contentBody.length() > 0) {
        			contentBody += " ";
        		}
                contentBody += item.getUri();
            }
    	} else if(playlist != null && playlist.getCurrentIndex() != -1) {
    		contentBody = formatNowPlaying(playlist.getCurrentItem());
    	}
	 	if(contentBody.length() == 0) {
			contentBody = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
       	}
    	Intent intent = new Intent(Intent.ACTION_SEND);
      	intent.setType("text/plain");
       	intent.putExtra(Intent.EXTRA_TEXT, contentBody);
       	return intent;
    }

    /**
     * Example: title "T", artist "A", year "Y" and no album give "T (A, Y)", then a space and the
     * URI when the item has one. An empty title uses the URI alone, or "" when that is empty. The
     * result is always wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
    	String title = "";
        if (item != null) {
        	title = item.getTitle();
			if (title != null && title.length() > 0) {
				String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
            		title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
                        }
						if (hasYear) {
							title += ", " + year;
                        }
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
                        }
					} else if (hasYear) {
						title += year;
                    }
					title += ")";
                }

				if (item.hasUrl()) {
					if (title.length() > 0) {
						title += " ";
                    }
					title += item.getUri();
                }              
    		} else {
				title = item.getUri();
				if (title == null || title.length() <= 0) {
					title = "";
                } else {
					title = item.getUri();
                }
            }
        }
    	return getString(R.string.listening_to, title);
    }

	/**
	 * Play hands the service this playlist with its current index, or 0 without a playlist.
	 * Previous and next go to the service when it holds this playlist; otherwise they only move
	 * the local index and redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					Intent playIntent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
						audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(
						audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					startService(new Intent(
						audioService.getPreviousAction(), null, this, audioService.getClass()));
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
				if (isPlaylistPlaying()) {
					startService(new Intent(
						audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				Playlist.RepeatMode repeatMode = (playlist != null ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF);
				switch (repeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
				}
			}
		}
	}

	/**
	 * Before the menu exists there is no refresh item, so the request is remembered in
	 * progressPending and applied by onCreateOptionsMenu.
	 */
	private void showProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
        } else {
			progressPending = true;
		}
    }

	private void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
        }
		progressPending = false;
    }

    /**
     * Refreshes the title, elapsed time and buttons, but only while the service holds this
     * playlist. The title is rewritten only when titleView is uncached, as after onStop or
     * playTrack.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int secondsIn = audioService.getPosition(); 
                if (secondsIn != -1) {
                    setTimeText(TimeFormatter.format(secondsIn));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        // Removing any pending tick first keeps a single once-a-second chain;
                        // without it, repeated calls would stack chains and speed up the updates.
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }
    
    /*
     * BroadcastReceiver that gets notifications of changes to SetRingtoneService
     * state.
    */

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if ("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Asks the manager to load the saved playlist file no older than maxAge milliseconds. A
     * PLAYLIST_NOT_LOADED reply makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
			"com.mivorio.dev130378.app146691.Radio115322.PlaylistManager.action.LOAD",
			null, this, Radio115322_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio115322_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
		Intent intent = new Intent(
			"com.mivorio.dev130378.app146691.Radio115322.PlaylistManager.action.SAVE",
			null, this, Radio115322_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio115322_playlist.json");
        // The intent carries only the file name, so the playlist itself is passed through the
        // manager's static slot before the service starts.
        Radio115322_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the manager's results. A loaded playlist is installed, synced with the service,
     * shown and saved back. An expanded one is installed and shown, since the manager already
     * saved it. An error while expanding hides the spinner. PLAYLIST_SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app146691.Radio115322.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when a service is bound and holds
				// either no playlist or the same playlist as the old one. Example: no service
				// gives false; a service on another playlist gives false; a service with no
				// playlist gives true.
				boolean updateService = !(audioService == null || audioService.getPlaylist() != null
				    && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loaded = Radio115322_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    syncWithService(playlist);
					refreshList(getListView());
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}
					updateNowPlaying();
					if (audioService != null && isPlaylistPlaying()
					    && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev130378.app146691.Radio115322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app146691.Radio115322.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = !(audioService == null || audioService.getPlaylist() != null
				    && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expanded = Radio115322_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    syncWithService(playlist);
					refreshList(getListView());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}
				}
				hideProgress();
			} else if (!"com.mivorio.dev130378.app146691.Radio115322.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
			        && "com.mivorio.dev130378.app146691.Radio115322.PlaylistManager.broadcast.ERROR".equals(action)) {
				String extraStatus = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS");
                if (extraStatus != null) {
					// valueOf throws for a status string that is not a PlaylistStatus name; only
					// ERROR_EXPANDING changes anything.
					PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);
					switch (status) {
					case ERROR_EXPANDING:
						hideProgress();
						break;
					default:
						break;
					}
				}
            }
        }

    }

    /**
     * Looks up the time view on first use, so it works after onStop has cleared the cached views.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

	/**
	 * statusText is updated before the view lookup, so the text is saved even when the layout has
	 * no title view.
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

	/**
	 * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED needs its
	 * state extra, since valueOf throws on null or an unknown name. After any state change the
	 * list is redrawn, so the rows reflect the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED".equals(action)) {
                    String extraState = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.STATE");
			        intent.getIntExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 0);
			        switch (AudioService.PlaybackState.valueOf(extraState)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updateNowPlaying();
                        updateControls(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused starts the blink; Preparing, Playing and Stopped stop it and force
                    // the time visible, since it might be stopped mid-blink while hidden.
                    case Paused: {
                        updateControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked, except when it already shows the no_track
                        // text.
                        if (statusText != null) {
						    if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    default:
                        break;
			        }
			        BaseAdapter playlistAdapter = (BaseAdapter) getListAdapter();
			        if (playlistAdapter != null) {
			            playlistAdapter.notifyDataSetChanged();
			        }
                } else if ("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
				        int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
				        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
				        int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
					    setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			        String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While the service is stopped, a real text is
                    // blanked unless the title currently reads no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == 
                            AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
 						        if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev130378.app146691.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE");
			        if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        Radio115322 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }

    }

    /**
     * One Toast is reused, so rapid toggles replace its text instead of queuing a new toast each
     * time.
     */
    private void showToast(String text) {
		if (text != null) {
			if (text.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
        }
    }

    /**
     * Pause is shown only when isPlaying is true and the service holds this playlist; play is
     * shown otherwise. Example: playing another playlist shows play and hides pause.
     */
    private void updateControls(boolean isPlaying) {
		boolean isPlaylistPlaying = false;
		if (isPlaying) {
			isPlaylistPlaying = isPlaylistPlaying();
        }
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
        }
		if (playButton != null) {
			if (isPlaylistPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
            }
        }
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
            }
		}
    }

    /**
     * Context menu group ids; the item id carries the list position. Each value must be distinct
     * because onContextItemSelected switches on the group.
     */
    static final int GROUP_INFO = 6;
    static final int GROUP_RINGTONE = 1;
    static final int GROUP_NOTIFICATION = 2;
    static final int GROUP_ALARM = 3;
    static final int GROUP_SHARE = 4;
    static final int GROUP_DOWNLOAD = 11;
    static final int GROUP_DOWNLOAD_LATER = 12;
    static final int GROUP_REMOVER = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_RESUME = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_RESET = 18;
    static final int GROUP_DELETE_DOWNLOAD = 19;
    /**
     * Set only by onCreateOptionsMenu when needsRefresh is true; showProgress and hideProgress
     * attach and remove the spinner on it.
     */
    private MenuItem refreshItem;
	/**
	 * True for expandable playlists; decides whether the refresh entry stays in the menu and is
	 * saved across recreation.
	 */
	private boolean needsRefresh;
    /**
     * A spinner requested before the menu existed; onCreateOptionsMenu shows it, and hideProgress
     * clears it.
     */
    private boolean progressPending;
}
