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

public class Radio31959 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Path given to the playlist builder in both onCreate and expandPlaylist, so the directly
	 * built playlist and the empty one handed to the manager carry the same path.
	 */
	private static final String PLAYLIST_NAME = "Radio31959/radio_playlist_146691_130378_31959";
	/**
	 * Static, so every instance of this activity shares one styler; onCreate asks it for the
	 * "list" style when setting up the action bar.
	 */
	private static ThemeHelper.ActionBarStyler themeHelper = new ThemeHelper.ActionBarStyler();
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeHelper only while it is still -1, and
	 * onStart and the share fallback text read it afterwards.
	 */
	int themeId = -1;
	private boolean retainingInstance;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    /**
     * Added to a list row position to get the playlist index; with an offset of 0, row 3 maps to
     * index 3, and the context menu subtracts nothing on the way back because it stores the raw
     * row position as the item id.
     */
    private int playlistOffset;
    private Toast toast = null;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called, so onStart does not bind a second time while the first connection
     * is pending; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
	/**
	 * These flags decide which context-menu entries are added and honoured; with the values set
	 * here, only the share entry is offered. shareEnabled decides whether the share action item
	 * stays in the options menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareEnabled = false;
	/**
	 * Records a request for the refresh spinner made while refreshItem was still null;
	 * onCreateOptionsMenu replays it once the menu item exists.
	 */
	private boolean showProgress;
	/**
	 * Decides whether the refresh item stays in the options menu; it is set whenever the playlist
	 * is expandable.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshItem;
    /**
     * When true, the next refreshList or service connection starts track 0; onCreate resets it to
     * false.
     */
    private boolean pendingSeekStart;
    /**
     * List scroll state taken in onSaveInstanceState or onRestoreInstanceState and applied once in
     * onResume, which then clears it so a later resume does not jump back.
     */
    private Parcelable listState;
    /**
     * Flipped on each blink tick; it decides whether the time view is shown or hidden on the next
     * tick.
     */
    private boolean blinkState = false;
    private final Handler handler = new Handler();
    /**
     * True when the track arrays describe a playlist that must be loaded or expanded through the
     * playlist manager rather than built on the spot.
     */
    private boolean playlistExpandable = false;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;
	private Playlist.PlaylistLoader playlistLoader;
	private boolean cacheBound;
	/**
	 * Track-info state shared by the fetch callbacks, onPrepareDialog and the saved bundle.
	 * showingTrackInfo is true while dialog 2 is up, and pendingItem is the track whose info is
	 * being fetched behind dialog 3.
	 */
	boolean showingTrackInfo;
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Uri of the last metadata fetch that failed with code -1 or -3; isNewErrorUrl treats that uri
	 * as not new, and the dialog then opens with empty metadata instead of fetching again. It is
	 * volatile so a write made on one thread is seen by reads on another.
	 */
	volatile String lastErrorUrl;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Vertical scroll of the track-info scroll view, saved in the bundle and restored after the
	 * dialog lays out.
	 */
	int scrollY;
	private View trackInfoView;

	private TextView trackTitleView;
	private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private String statusText;
	private static boolean sFirstRun = true;
	/**
	 * Display rotation read at the end of onCreate; it stays -1 when no default display is
	 * returned.
	 */
	private int rotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

		// The stub is swapped for the radio_controls layout; if the stub is absent, the later
		// findViewById calls for the buttons return null and those buttons stay without listeners.
		ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
		if (controlsView != null) {
			controlsView.setLayoutResource(R.layout.radio_controls);
			// The inflated root keeps the id from radio_controls. The lookups
			// of play, pause, stop and track_title then resolve against that layout.
			controlsView.setInflatedId(View.NO_ID);
			View realView = controlsView.inflate();
			// When inflation yields no view, the stub is hidden so it takes no space.
			if (realView == null) {
				controlsView.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView) realView.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// A parse failure is caught and ignored, which leaves the title with the
						// layout's own colour.
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}

		// Each button is looked up at most once and then cached; setControlsVisible uses the same
		// lazy lookup, so whichever method runs first fills the field.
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
			ThemeHelper.setupActionBar(actionBar, false, themeHelper.getStyle(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		// Long presses on list rows then raise onCreateContextMenu.
		registerForContextMenu(listView);

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			// ARGB value with alpha 0x7F, so the frosting is a roughly half-transparent dark grey
			// over the background.
			frosting.setBackgroundColor(0x7F333333);
		}
		boolean showingFullScreen = false;
		// Restores state from a recreation; the keys match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorUrl = savedInstanceState.getString("LastBad7Html");
			StringBuilder message = new StringBuilder();
			message.append("got mLastBad7Html: ").append(lastErrorUrl);
			AudioItem pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means the progress dialog for track info was up;
			// showingFullScreen then makes the playlist load below pass a max age of 0.
			if (pendingItem != null) {
				this.pendingItem = pendingItem;
				showingFullScreen = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status line back into the title view at once, before the service
			// reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingSeekStart = false;
		// When the manager is not already busy, this instance decides how to get its playlist;
		// when it is busy, the manager's broadcast will deliver one later.
		if (!Radio31959_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio31959_track_types, R.array.Radio31959_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The max age is 1000 * 60 * 60 * 24 = 86,400,000 ms (one day) on a normal start,
				// and 0 while a track-info dialog or fetch is being restored.
				long playlistAge = (!showingTrackInfo && !showingFullScreen) ? 1000 * 60 * 60 * 24 : 0;
				loadPlaylist(playlistAge);
			} else {
				// Builds the playlist synchronously from the files, titles, descriptions and types
				// arrays, with automatic advance and repeat off. On a fresh instance both playlist
				// and audioService are still null, so resolvePlaylistMode yields SEQUENTIAL.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				playlist = expander.setPath(PLAYLIST_NAME).addTracks(this, R.array.Radio31959_track_files, R.array.Radio31959_track_titles, R.array.Radio31959_track_descriptions, R.array.Radio31959_track_types).setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC).setShuffleMode(resolvePlaylistMode()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(getClass().getName()).build();
				refreshList(listView);
			}
		} else {
			// On a fresh launch the expandable flag is computed here; on recreation the value
			// restored from the bundle stands.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio31959_track_types, R.array.Radio31959_track_files);
				refreshNeeded = playlistExpandable;
			}
			// An expansion already running gets its spinner now, or gets it deferred through
			// showProgress until the menu exists.
			if (Radio31959_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		WindowHelper.setup(this);
		WindowManager mgr = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = mgr.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
    }

	protected void onStart() {
		super.onStart();

		ActivityHelper.onStart(this);
		ActionBar actionBar = getSupportActionBar();
		ThemeHelper.applyActionBarTheme(actionBar, themeId);

		playerType = PodcastPreferences.getPlayMode(this);
		// Binds with the START action and player type 3. bindRequested stays true until onStop, so
		// repeated starts do not queue more binds.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev130378.app146691.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start until its connection callback sets cacheBound;
		// that callback also starts the cache sync task.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start; onStop unregisters it and nulls the field,
		// so the next onStart registers it again.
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.Radio31959.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app146691.Radio31959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app146691.Radio31959.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app146691.Radio31959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app146691.Radio31959.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Does nothing while audioService is null; on the first start, the connection callback
		// calls it again once bound.
		updateNowPlaying();
    }

	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are rechecked. An EXPANDED status starts a new expansion,
		// SAVED reloads the saved copy with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			ActivityHelper.onRestart();
			PlaylistStatus status = Radio31959_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000L * 60 * 60 * 24);
			}
		}
	}

    protected void onResume() {
        super.onResume();
        // Applies a list position captured during state saving exactly once, then drops it.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

		ActivityHelper.onResume(this);
    }

	public void onBackPressed() {
		ActivityHelper.onBackPressed(this);

		super.onBackPressed();
	}

	protected void onPause() {
		ActivityHelper.onPause(this);
		super.onPause();
		// Stores the scroll position and current track each time the activity leaves the
		// foreground, so refreshList can restore them later.
		savePlaybackState();
		retainingInstance = false;
	}

	protected void onUserLeaveHint() {
		AudioService service = audioService;
		return;
	}

	protected void onStop() {
		super.onStop();

		// Skipped while the manager is already saving or expanding, so two writes to the same JSON
		// file are not started together.
		if (this.playlistExpandable && !Radio31959_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelled here because the task reads the activity's playlist and cache service, which
		// stop being maintained once the service is unbound below.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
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
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulling the cached title view makes the next updateNowPlaying rewrite the title from the
		// service; the seek bar is looked up again when next needed.
		trackTitleView = null;
		seekBar = null;
		// Clears the spinner and any deferred spinner request.
		hideRefreshProgress();

		ActivityHelper.onStop(this);
	}

	protected void onDestroy() {
		ActivityHelper.onDestroy(this);

		super.onDestroy();
		// Stops the blink ticks so they no longer touch the time view.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		AudioService service = audioService;
		// An unfinished metadata fetch is cancelled so its callback does not open a dialog on this
		// instance.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;

		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);

		// Kept both in the field, for onResume if this instance survives, and in the bundle, for
		// onRestoreInstanceState if it is recreated.
		listState = getListView().onSaveInstanceState();
		savedState.putParcelable("listState", listState);
		// Written only while a fetch is pending; onCreate takes its presence as the sign that the
		// progress dialog was up.
		if (pendingItem != null) {
			savedState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedState.putString("LastBad7Html", lastErrorUrl);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only from a live track-info view; otherwise no key is written
		// and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackTitle);
		savedState.putString("TrackInfoAlbum", trackAlbum);
		savedState.putString("TrackInfoArtist", trackArtist);
		savedState.putString("TrackInfoYear", trackYear);
		savedState.putString("TrackInfoShoutcast", trackShoutcast);
		savedState.putString("TrackInfoDescription", trackDescription);
		savedState.putBoolean("StartProgressWhenActionReady", showProgress);
		savedState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);

		listState = savedState.getParcelable("listState");
	}

	/**
	 * Builds an empty playlist with the same path and modes, hands it to the manager through a
	 * static setter, and starts an EXPAND with the four array resource ids and the JSON file name.
	 * The manager is asked to save after expanding, and its PLAYLIST_EXPANDED broadcast is handled
	 * by PlaylistManagerReceiver. If the builder returns null, the user gets a toast and the list
	 * is redrawn with the playlist it already has.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio31959.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio31959_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		Playlist unitializedPlaylist = expander.setPath(PLAYLIST_NAME).setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC).setShuffleMode(resolvePlaylistMode()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(getClass().getName()).build();
		if (unitializedPlaylist != null) {
			Radio31959_PlaylistManager.setCurrentPlaylist(unitializedPlaylist);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", R.array.Radio31959_track_files);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio31959_track_titles);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio31959_track_descriptions);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio31959_track_types);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio31959_playlist.json");
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	private void refreshList(ListView listView) {
        if (listView != null) {
            // The first call creates the adapter; later calls hand the existing adapter the
            // current playlist, which may be null before a load arrives.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio31959));
            } else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

			// Restores the position saved by savePlaybackState. For example, listIndex 5 and
			// listTop -12 put row 5 at the top of the list, scrolled 12 px up.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // A pending start plays track 0 only when the service is stopped, or paused on a
            // different playlist, so a track this playlist already has paused is not restarted.
            if (pendingSeekStart && playlist != null && audioService != null) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
                    playTrack(0);
                }
                pendingSeekStart = false;
            }
        }
    }

    /**
     * Sets the index on the local playlist, gives the playlist to the service and sends a play
     * intent with the index. Nulling trackTitleView makes updateNowPlaying rewrite the title; when
     * unbound, binding with the same intent lets onServiceConnected do that update instead.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        if (getListAdapter().getItem(index) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.updatePlaylist();
			audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Row position plus offset gives the playlist index; negative results are ignored.
        int index = playlistOffset + position;
        if (index >= 0) {
			playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

	/**
	 * The mode goes to the service and to the local playlist, and is stored by name under
	 * REPEAT_MODE. commit writes synchronously before the toast is shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The mode is set on the local playlist and on the service's playlist, which may be the same
	 * object once onServiceConnected has adopted it. It is stored by name under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.setShuffleMode(mode);
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setShuffleMode(mode);
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Order of preference: the local playlist's mode, then the service's, then SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode resolvePlaylistMode() {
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

    private void savePlaybackState() {
        // Records the first visible row and its pixel offset. If row 7 is scrolled 20 px off the
        // top, index is 7 and top is -20; an empty list gives top 0.
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
		int top = (v == null ? 0 : v.getTop());
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				// Player state and current index are stored only when a playlist exists.
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share provider gets an intent built now, so its text reflects the track playing when
		// the menu was created, not when it is tapped.
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider sap = (ShareActionProvider) item.getActionProvider();
				if (sap != null) {
					sap.setShareHistoryFileName("share_history.xml");
					sap.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Default items are inflated after the radio items, so they come later in the menu.
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only for expandable playlists. Its reference lets
		// showRefreshProgress swap in a spinner, and a spinner requested earlier is applied here.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (showProgress) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(menu);
    }

	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        AudioService service;
	    // The shuffle cases leave handled false, so those items are still passed on to ThemeHelper
	    // and then to super.
	    switch (item.getItemId()) {
			case R.id.share:
				startActivity(buildShareIntent());
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the expansion replaces the playlist, so
				// refreshList can restore it when the new one arrives.
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Jumps to the service's current index only when the service holds this playlist and
			// has a track with a valid index; every other case falls through to the toast.
			case R.id.goto_current_track:
				if (playlist != null) {
					AudioService current = audioService;
					if (isPlaylistPlaying() && current.hasTrack() && current.getPlaylist().getCurrentIndex() != -1) {
						getListView().setSelection(current.getPlaylist().getCurrentIndex());
						handled = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				service = audioService;
				if (service != null) {
					Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		// Short-circuits: ThemeHelper is asked only when no case handled the item, and super only
		// when ThemeHelper did not either.
		return handled || (ThemeHelper.handleOptionsItem(this, item)) || super.onOptionsItemSelected(item);
    }

	/**
	 * True when the service holds the same playlist as this activity, whether or not audio is
	 * actually sounding; false when either is missing.
	 */
	private boolean isPlaylistPlaying() {
		boolean playlistPlaying = false;
		if (audioService != null && playlist != null) {
			playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return playlistPlaying;
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Each context entry carries its row position as the item id and its action as the group
		// id: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11 download and play, 12
		// download, 13 cancel, 18 reset position, 19 delete.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The row position is turned back into a playlist index; an invalid index produces a menu
		// with no entries and no header.
		int index = info.position + playlistOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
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
			// The ringtone entry also needs a phone radio, as reported by hasTelephony.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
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

	public boolean onContextItemSelected(android.view.MenuItem item) {
		Intent intent;
		AudioItem audioItem;

		boolean handled = false;
		int itemId = item.getItemId();
		// Entries added by onCreateContextMenu carry a row position as their id, so an id of -1
		// comes from elsewhere and is passed to super.
		if (itemId != -1) {
			// Adds the offset back to the stored row position to recover the playlist index.
			int index = playlistOffset + itemId;
			switch (item.getGroupId()) {
				case 1:
					// Ringtone
					if (ringtoneAllowed) {
						setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					// Notification Sound
					if (notificationAllowed) {
						setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					// Alarm Sound
					if (alarmAllowed) {
						setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4:
					// Share
					if (shareAllowed) {
						// Builds a plain-text share from the selected item, falling back to the
						// app-name text when the description is empty; a missing item or playlist
						// gives a toast and no intent.
						intent = null;
						if (playlist != null) {
							audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String text = describeItem(audioItem);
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
					break;
		        case 6:
			        if (playlist != null) {
		                audioItem = playlist.getItem(index);
		                if (audioItem != null) {
				            audioItem.getType().isLiveStream();
		                    // Stores the track and opens dialog 3; onPrepareDialog for that id
		                    // starts the fetch for pendingItem.
		                    pendingItem = audioItem;
	                		showDialog(3);
		                }
					}
			        break;
				case 11:
					// Downloads only downloadable non-live tracks, through the bound cache service
					// when there is one or else through a DOWNLOAD intent. This case passes true
					// as the last argument and AUTOPLAY true, while case 12 passes false for both.
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable()) {
							if (!audioItem.getType().isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(audioItem.getUri(), false, true);
								} else {
									intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable()) {
							if (!audioItem.getType().isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(audioItem.getUri(), false, false);
								} else {
									intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; unlike download and delete, there
					// is no intent fallback.
					if (playlist != null && cacheService != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				case 14:
					playTrack(index);
					break;
				case 15:
					playTrack(index);
					break;
				case 16:
					// Pauses only when the chosen row is the current track of the playlist the
					// service holds; otherwise nothing happens.
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isCurrent) {
							audioService.updatePlaylist();
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case 17:
					// Same check as the pause case, but sends the stop action.
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isCurrent) {
							audioService.updatePlaylist();
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				case 18:
					// For the service's current track, the player is reset and the cached progress
					// is zeroed; for any other row only the cached progress is zeroed. The adapter
					// is then redrawn so the row shows the change.
					if (audioService != null && playlist != null) {
						boolean modified = false;
						boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isCurrent) {
							audioService.updatePlaylist();
							audioService.setAutoPlay(false);
							audioService.reset();
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							modified = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							modified = true;
						}
						if (modified) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Deletes the cached copy through the bound service, or through a DELETE
					// intent when unbound.
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.delete(audioItem.getUri());
							} else {
								intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups return super's answer at once and skip the handled flag.
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Runs from the metadata callback. The dialog work is posted to the handler, which was created
	 * with the activity and so uses its looper. It fills the track fields from the stream metadata
	 * and opens dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(3);
					// Compared by reference with ShoutcastInfo.empty(), the same object used when
					// a fetch is skipped, so a skipped fetch shows only the title and no status
					// block.
					if (info != null && info != ShoutcastInfo.empty()) {
						String linesep = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// For example, item title "Station" and song "Song" give "Station",
							// two line separators, then "Song".
							trackTitle = item.getTitle() + linesep + linesep + info.getSongTitle();
						} else {
							trackTitle = item.getTitle();
						}
						StringBuilder shoutcast = new StringBuilder();
						// A non-zero status counts as online; each metadata line is separated by
						// the platform line separator.
						if (info.getStatus() != 0) {
							shoutcast.append(getString(R.string.metadata_status_online));
						} else {
							shoutcast.append(getString(R.string.metadata_status_offline));
						}
						shoutcast.append(linesep);
						shoutcast.append(getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()));
						shoutcast.append(linesep);
						shoutcast.append(getString(R.string.metadata_peak_listeners, info.getPeakListeners()));
						shoutcast.append(linesep);
						shoutcast.append(getString(R.string.metadata_max_listeners, info.getMaxListeners()));
						shoutcast.append(linesep);
						shoutcast.append(getString(R.string.metadata_bitrate, info.getBitrate()));
						trackShoutcast = shoutcast.toString();
					} else {
						trackTitle = item.getTitle();
						trackShoutcast = "";
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.getDescription();
					scrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewErrorUrl(item.getUri());
				}
			});
		}
	}

	/**
	 * A null uri or the uri of the last failed fetch counts as not new. With lastErrorUrl set to
	 * the uri of stream A, asking about A returns false and asking about B returns true.
	 */
	private boolean isNewErrorUrl(String url) {
		boolean isNew = true;
		if (url == null || url.equals(lastErrorUrl)) {
			isNew = false;
		}
		return isNew;
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progressDialog;
		switch (id) {
			case 0:
				dialog = DialogFactory.create(this);
				break;
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
									// Both closing the dialog with OK and cancelling it clear
									// showingTrackInfo, so a recreation does not reopen it.
									public void onClick(DialogInterface dlg, int id) {
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new Dialog.OnCancelListener() {
									public void onCancel(DialogInterface dlg) {
										showingTrackInfo = false;
									}
								})
								.create();
				break;
			case 3:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new Dialog.OnCancelListener() {
					// Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
					// builds it anew and runs onPrepareDialog again.
					public void onCancel(DialogInterface dlg) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section (artist, album, year, stream status, description) shows its heading,
		// divider and text only when its text is non-empty; otherwise all three are set to GONE.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A null or empty title shows the track_has_no_title text.
					if (trackTitle != null && trackTitle.length() > 0) {
						titleText.setText(trackTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its content;
							// scrolling before layout would have nothing to scroll.
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, scrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Starts the fetch for the track stored in pendingItem. The result arrives through a
			// callback that closes this dialog and opens dialog 2.
			final AudioItem trackItem = pendingItem;
			if (trackItem != null) {
				if (trackItem.getType().isLiveStream()) {
					// A live stream whose uri last failed is not fetched again; it shows at once
					// with empty metadata.
					if (isNewErrorUrl(trackItem.getUri())) {
						pendingItem = trackItem;
						final ShoutcastTask.MetadataCallback metaCall = new ShoutcastTask.MetadataCallback() {
							public final void onMetadata(ShoutcastInfo info) {
								showTrackInfo(trackItem, info);
							}

							public final void onError(String errorUrl, int error) {
								// Only error codes -3 and -1 record the uri; after other codes the
								// same stream is fetched again next time.
								switch (error) {
									case -3:
									case -1:
										lastErrorUrl = errorUrl;
										break;
								}
							}
						};
						ShoutcastTask metadataTask = new ShoutcastTask(metaCall);
						infoTask = metadataTask;
						metadataTask.execute(new String[] {trackItem.getUri()});
					} else {
						showTrackInfo(trackItem, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = trackItem;
					final TrackInfoCallback infoCall = new TrackInfoCallback() {
						public final void onTrackInfo(TrackInfo trackInfo) {
							removeDialog(3);
							pendingItem = null;
							trackTitle = trackItem.getTitle();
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
							trackDescription = trackItem.getDescription();
							scrollY = 0;
							showingTrackInfo = true;
							infoTask = null;
							showDialog(2);
						}
					};
					// Bundled assets are read through a file descriptor, and any other track is
					// fetched by uri. Both share the callback above.
					if (trackItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(infoCall);
						infoTask = assetInfoTask;
						try {
							String path = trackItem.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								// A non-empty playlist folder is prefixed, so folder "music" and
								// uri "a.mp3" open "music/a.mp3".
								path = folder + "/" + path;
							}
							assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										removeDialog(3);
										pendingItem = null;
										infoTask = null;
										trackTitle = trackItem.getTitle();
										trackArtist = "";
										trackAlbum = "";
										trackYear = "";
										trackShoutcast = "";
										trackDescription = trackItem.getDescription();
										scrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoCall);
						infoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] {trackItem.getUri()});
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					public final void run() {
						removeDialog(3);
						Toast.makeText(Radio31959.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only a reported phone type of
		// NONE gives false.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setRingtoneOrSound(int index, int type) {
		// External storage must be mounted. Live streams are refused, and a ringtone also needs
		// telephony, though notification and alarm sounds do not. The item, folder and type go to
		// SetRingtoneService, whose results are broadcast to SetRingtoneReceiver.
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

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
				// Only the three RingtoneManager types used by the context menu have names; any
				// other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private Intent buildShareIntent() {
		String text = "";
		// The service's now-playing text is used unless it is empty or equals the no_track text,
		// with the item's uri appended after a space when it has one. Without a service track, the
		// local current item is described instead, and the app name is the last fallback.
		if (audioService != null && audioService.hasTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasUrl()) {
				if (text.length() > 0) {
					text = text + " ";
				}
				text = text + item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = describeItem(playlist.getCurrentItem());
		}
		String shareText;
		if (text == null || (text.length() == 0)) {
			shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
		} else {
			shareText = text;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	/**
	 * Formats as title, then a bracketed list of the artist, album and year that exist, then the
	 * uri when the item has one. For example, title "T", artist "A" and year "Y" with no album
	 * give "T (A, Y)". An item with no title yields just its uri, and the result is always wrapped
	 * in the listening_to format.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.getTitle();
			if (title == null || title.length() <= 0) {
				String url = item.getUri();
				if (url != null && url.length() > 0) {
					text = item.getUri();
				}
			} else {
				text = title;
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text = text + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasAlbum) {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasYear) {
						text = text + year;
					}
					text = text + ")";
				}
				if (item.hasUrl()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the local playlist's current index, or 0 without a playlist, with
					// player type 3.
					playIntent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, previous and next are sent to it;
				// otherwise only the local index moves and the rows are redrawn.
				boolean playing = isPlaylistPlaying();
				if (playing) {
					Intent doNothingIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(doNothingIntent);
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
				boolean playing = isPlaylistPlaying();
				if (playing) {
					Intent doNothingIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(doNothingIntent);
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
				// Shuffle toggles between two states, and the toast names the new one.
				Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				Playlist.RepeatMode repeatMode = (playlist != null ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF);
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
				// the cycle starts from OFF.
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
				}
			}
		}
	}

	/**
	 * With the refresh item present, the spinner is shown at once and the deferred flag is
	 * cleared; otherwise the request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			showProgress = false;
		} else {
			showProgress = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		showProgress = false;
	}

    private void updateNowPlaying() {
        // Acts only when the service holds this playlist. The title is rewritten only when
        // trackTitleView has been nulled, as playTrack and onStop do.
        if (audioService != null && isPlaylistPlaying()) {
	        if (audioService.hasTrack()) {
	            if (trackTitleView == null) {
	                setTrackTitle(audioService.getNowPlayingText());
	            }
	            int seekPosition = audioService.getPosition();
	            // A position of -1 means none and shows 0:00.
	            if (seekPosition != -1) {
	                setTimeText(TimeFormatter.format(seekPosition));
	            } else {
                    setTimeText("0:00");
	            }
	            boolean playing = audioService.isPlaying();
	            if (playing && currentTimeView != null) {
	                // Earlier callbacks are removed before posting, so only one chain of
	                // one-second updates runs.
	                currentTimeView.removeCallbacks(progressUpdater);
	                currentTimeView.postDelayed(progressUpdater, 1000);
	            }
	        } else {
                setTimeText("0:00");
	        }
	        boolean playing = audioService.isPlaying();
        	setControlsVisible(playing);
	    }
    }

    /**
     * maxAge is in milliseconds and tells the manager how old a saved copy it may accept; the
     * result comes back as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
	    Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio31959.PlaylistManager.action.LOAD", null, this, Radio31959_PlaylistManager.class);
	    intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio31959_playlist.json");
	    intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	    startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio31959.PlaylistManager.action.SAVE", null, this, Radio31959_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio31959_playlist.json");
        // The playlist is handed over through the static setter before the SAVE intent starts, so
        // the manager has it when it runs.
        Radio31959_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setControlsVisible(boolean playing) {
        // Pause is shown and play hidden only when playback is on and the service holds this
        // playlist.
        playing = playing && isPlaylistPlaying();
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

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so quick toggles replace its text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTimeText(String text) {
	    if (currentTimeView == null) {
		    currentTimeView = (TextView) findViewById(R.id.time_current);
	    }
	    if (currentTimeView != null) {
		    currentTimeView.setText(text);
	    }
    }

    private void setTrackTitle(String text) {
        // statusText keeps the last title so onSaveInstanceState can store it and the Stopped
        // handling can compare against it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // True if the cached file for this uri exists on disk.
    private boolean isCachedFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    // Carries the service's current track and state over to the new playlist, then hands it to the service.
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds a playlist equal to the current one, no index is
                // carried over; only the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing an unrelated playlist is left untouched and does not
                    // receive the new one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int queuedTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item matches the item the service
                    // reports as current; otherwise the current item is looked up in the new
                    // playlist, first as an item and then by uri. No match, or no current item,
                    // gives -1, and the index is left unchanged.
                    if (queuedTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(queuedTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            queuedTrackIndex = newPlaylist.indexOf(currentItem);
                            if (queuedTrackIndex == -1) {
                                queuedTrackIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            queuedTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(queuedTrackIndex)) {
                        newPlaylist.setCurrentIndex(queuedTrackIndex);
                    }
                }
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.updatePlaylist();
        }
    }

    /**
     * Runs off the UI thread and reconciles cache entries with the playlist. It clears the cached
     * flag where caching is off or the file is missing, asks for queued downloads again when
     * auto-download is on, sets stale PLAYING or STREAMING rows to STOPPED, and marks the current
     * track as playing, streaming or paused. It returns whether any entry changed, and
     * onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the activity's fields through
         * it; the cache connection does this.
         */
        Radio31959 radio;
        protected final Object doInBackground(Object[] params) {
	        boolean needsRefresh = false;
	        if (radio.playlist != null && radio.cacheService != null) {
	            boolean cacheRequired = CachePrefs.isCacheEnabled();
	            boolean cancelQueued = CachePrefs.isAutoDownloadEnabled();
		        AudioService audioService = radio.audioService;
		        // Without a service, only the cached-flag check runs, since there is no current
		        // track to compare against.
		        if (audioService == null) {
		            if (radio.playlist != null) {
	                    int count = radio.playlist.size();
	                    for (int i = 0; i < count && !isCancelled(); i++) {
	                        AudioItem item = radio.playlist.getItem(i);
	                        if (item != null) {
	                            String uri = item.getUri();
	                            if (radio.cacheService.contains(uri)) {
	                                CacheItem cacheItem = radio.cacheService.getItem(uri);
	                                // A cached entry is reset when caching is off or when its file
	                                // is missing on disk.
	                                if (cacheItem.isCached() && (!cacheRequired || !radio.isCachedFilePresent(uri))) {
	                                    radio.cacheService.setCached(uri, false);
	                                    needsRefresh = true;
	                                }
	                            }
	                        }
	                    }
		            }
		        } else {
		            boolean isCurrentPlaylist = radio.playlist.isSamePlaylist(audioService.getPlaylist());
		            AudioItem currentTrack;
		            if (isCurrentPlaylist) {
		            	currentTrack = audioService.getCurrentItem();
		            } else {
			            // Against an empty item no row matches, so each playing or streaming row
			            // of this playlist is set to STOPPED.
			            currentTrack = AudioItem.empty();
		            }
		            int count = radio.playlist.size();
		            for (int i = 0; i < count && !isCancelled(); i++) {
	                    AudioItem item = radio.playlist.getItem(i);
	                    if (item != null) {
	                        String uri = item.getUri();
	                        boolean currentTrackMatch = item.isSameAs(currentTrack);
		            		if (radio.cacheService.contains(uri)) {
	                            CacheItem cacheItem = radio.cacheService.getItem(uri);
		            		    if (cacheItem.isCached() && (!cacheRequired || !radio.isCachedFilePresent(uri))) {
		            		    	radio.cacheService.setCached(uri, false);
		            		    	needsRefresh = true;
		            		    }
		            		    CacheItem.CacheState state = cacheItem.getState();
		            		    if (cancelQueued && state == CacheItem.CacheState.QUEUED) {
			            		    if (item.isDownloadable() && !item.getType().isLiveStream()) {
			                            radio.cacheService.download(item.getUri(), false, false);
		                            }
		            		    } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !currentTrackMatch)) {
		            		    	radio.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
		            		    	needsRefresh = true;
		            		    }
		                    }
	                        // Only the row matching the service's current track gets a live state;
	                        // a stopped service leaves it untouched.
	                        if (isCurrentPlaylist && currentTrackMatch) {
		            		    if (radio.audioService.isPlaying()) {
			                        if (radio.audioService.isStreaming()) {
			                            radio.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
			                            needsRefresh = true;
			                        } else {
			                            radio.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
			                            needsRefresh = true;
			                        }
		                        } else if (radio.audioService.isPaused()) {
			                        radio.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
			                        needsRefresh = true;
		                        }
	                        }
	                    }
	                }
		        }
	        }
	        return new Boolean(needsRefresh);
        }

        protected final void onPostExecute(Object result) {
        	boolean needRefresh = ((Boolean) result).booleanValue();
        	if (!isCancelled() && needRefresh) {
        		BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
        	}
        }

        protected final void onCancelled() {
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio31959 radio;
	    public void onReceive(Context context, Intent intent) {
		    Radio31959 activity = radio;
		    return;
	    }
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        } else if ("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR".equals(action)) {
	        }
	    }
	}

    /**
     * Shows the service position and reposts itself every 1000 ms while the service is playing, on
     * the seek bar when present and on the time view otherwise. A position of -1 shows 0:00.
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {
	        AudioService audioService = Radio31959.this.audioService;
	        if (audioService != null) {
		        if (seekBar != null) {
	                int seekPosition = audioService.getPosition();
	                if (seekPosition != -1) {
	                    seekBar.setProgress(seekPosition);
	                    setTimeText(TimeFormatter.format(seekPosition));
	                } else {
	                    seekBar.setProgress(seekPosition);
	                    setTimeText("0:00");
	                }
			        boolean playing = audioService.isPlaying();
			        if (playing) {
			            seekBar.postDelayed(this, 1000);
			        }
		        } else {
			        int seekPosition = audioService.getPosition();
	                if (seekPosition != -1) {
	                    setTimeText(TimeFormatter.format(seekPosition));
	                } else {
	                    setTimeText("0:00");
	                }
			        boolean playing = audioService.isPlaying();
			        if (playing) {
			            currentTimeView.postDelayed(this, 1000);
			        }
		        }
		    }
            return;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            AudioService.PlaybackState state;
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so updates about
            // another playlist do not touch these controls.
            boolean playlistPlaying = isPlaylistPlaying();
	        if (playlistPlaying) {
	            if ("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED".equals(action)) {
	                String stateString = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.STATE");
	                int playerIndex = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 0);
	                // The state extra is parsed with valueOf, so it must be a PlaybackState
	                // constant name.
	                state = AudioService.PlaybackState.valueOf(stateString);
	                switch (state) {
		                // Preparing shows the new title and the pause control, stops blinking and
		                // resets the time to 0:00.
		                case Preparing:
			                if (audioService != null) {
				                setTrackTitle(audioService.getNowPlayingText());
				            }
			                setControlsVisible(true);
			                if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
			                if (seekBar != null) {
				                seekBar.setProgress(0);
				            }
			                setTimeText("0:00");
	 		                break;
		                case Playing:
                            updateNowPlaying();
                            setControlsVisible(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
	                    	break;
		                // Paused starts the blink timer, which flashes the time view until another
		                // state stops it.
		                case Paused:
                            setControlsVisible(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
	                    	break;
		                case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            setControlsVisible(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop, the title is cleared unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
	                        break;
	                }
	                // Rows are redrawn after every state change so the playing marker follows the
	                // service.
	                BaseAdapter adapter = (BaseAdapter) getListAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
	            } else if ("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED".equals(action)) {
			        if (seekBar != null) {
				        int seek = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seek);
                        setTimeText(TimeFormatter.format(seek));
	                } else {
                        int seek = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seek));
	                }
	            } else if ("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			        String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT");
			        // Empty text becomes the no_track text; non-empty text arriving while the
			        // service is stopped is blanked unless the title already reads no_track.
			        if (nowPlaying != null && nowPlaying.length() != 0) {
				        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					        nowPlaying = "";
					    }
				    } else {
				        nowPlaying = getString(R.string.no_track);
				    }
			        setTrackTitle(nowPlaying);
	            } else if ("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED".equals(action)) {
			    } else if ("com.mivorio.dev130378.app146691.broadcast.ERROR".equals(action)) {
		            // A playback error message replaces the title; a missing message leaves the
		            // title as it is.
		            String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE");
			        if (errorMessage != null) {
	                    setTrackTitle(errorMessage);
				    }
	            }
	        }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder to reach the service object; the UI is then
            // refreshed, and blinking starts if the service is paused on this playlist.
            audioService = (AudioService) ((ServiceBinder) binder).getService();
			serviceBound = true;

			updateNowPlaying();
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
	            if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
	            Playlist servicePlaylist = audioService.getPlaylist();
	            // A service with no playlist or an empty one receives this activity's playlist. If
	            // it already holds the same playlist, the activity adopts the service's instance,
	            // so index and mode changes made by either side are seen by both.
	            if (servicePlaylist == null || servicePlaylist.size() == 0) {
		            audioService.setPlaylist(playlist);
		            audioService.updatePlaylist();
					audioService.setAutoPlay(false);
		        } else {
		            if (playlist.isSamePlaylist(servicePlaylist)) {
			            playlist = servicePlaylist;
		                audioService.updatePlaylist();
						audioService.setAutoPlay(false);
			            PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		                if (adapter != null) {
			                adapter.setPlaylist(servicePlaylist);
			            }
				    }
			    }
                // A start requested before the bind completed plays track 0 now.
                if (pendingSeekStart) {
                    playTrack(0);
                    pendingSeekStart = false;
                }
	        }
        }

        public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache file name is set before the sync task starts, and the task runs again on
            // every connection.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
	        cacheBound = true;
			cacheService.setItem("Radio31959_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.radio = Radio31959.this;
			cacheSyncTask.execute();
        }

        public final void onServiceDisconnected(ComponentName name) {
	        cacheBound = false;
	        playlistLoader = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible; nothing happens while the view
     * has not been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState ? true : false;
            }
        }
    });

	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev130378.app146691.Radio31959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the playlist to the service if it isn't playing a different one
				boolean updateService = true;
				// && binds tighter than ||, so the service is updated unless it is missing or
				// already holds a playlist that is not the same as the current one; a service with
				// a null playlist counts as updatable.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// The shuffle mode is read before the playlist field is replaced, so the current
				// mode carries over to the loaded playlist while repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
				Playlist loadedPlaylist = Radio31959_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					syncWithService(playlist);
					refreshList(getListView());
					// The loaded playlist is saved back at once; the expansion branch skips this
					// because its intent already asked the manager to save after expanding.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}
					updateNowPlaying();
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
	        } else if ("com.mivorio.dev130378.app146691.Radio31959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	            // With no usable saved copy, the playlist is expanded from the resource arrays
	            // instead.
	            expandPlaylist();
			} else if ("com.mivorio.dev130378.app146691.Radio31959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as a load, except that no save is started here and the spinner is
				// hidden afterwards.
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
				Playlist expandedPlaylist = Radio31959_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					syncWithService(playlist);
					refreshList(getListView());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev130378.app146691.Radio31959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        } else if ("com.mivorio.dev130378.app146691.Radio31959.PlaylistManager.broadcast.ERROR".equals(action)) {
	            // Only a status of ERROR_EXPANDING acts, by hiding the spinner; other error
	            // statuses are ignored.
	            String statusName = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS");
	            if (statusName != null) {
		            PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
		        }
	        }
	    }
	}
}
