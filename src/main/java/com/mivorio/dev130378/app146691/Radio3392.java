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

public class Radio3392
		extends SherlockListActivity
		implements View.OnClickListener {

	/**
	 * One day in milliseconds (24 * 60 * 60 * 1000 = 86,400,000). onCreate and onRestart pass it
	 * to loadPlaylist as the maximum age of a saved playlist file. onCreate passes 0 instead while
	 * a track info dialog is showing or being fetched.
	 */
	private static final long MAX_DOWNLOAD_DELAY = 24L * 60 * 60 * 1000;

	/**
	 * Path given to every Playlist built here, both the one built directly in onCreate and the
	 * settings-only one handed to the manager in expandPlaylist.
	 */
	private static final String PLAYLIST_NAME = "Radio3392/radio_playlist_146691_130378_3392";

	/**
	 * Ids given to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for each
	 * one.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Group ids for context menu entries. onCreateContextMenu adds each entry with one of these as
	 * its group and the list row position as its item id. onContextItemSelected switches on the
	 * group to pick the action and rebuilds the playlist index from the item id.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_NEXT = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_STOP_DOWNLOAD = 18;
	private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 19;

	/**
	 * -1 marks a theme id not yet looked up. onCreate resolves it once, and it is then reused for
	 * the action bar theme and for the app name in share text.
	 */
	int themeId = -1;

	private static boolean debugLogging = true;
	private static ThemeHelper.ActionBarStyler actionBarStyler = new ThemeHelper.ActionBarStyler();

	private SeekBar seekBar;
	private TextView timeCurrentView;

	private ImageButton stopButton;
	private ImageButton pauseButton;
	private ImageButton playButton;
	/**
	 * Replaced on every onStart with the play mode stored in PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queuing another toast.
	 */
	private Toast errorToast = null;
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * serviceBindPending is set when bindService is called, and serviceBound is set when
	 * onServiceConnected runs. onStart binds only when both are false, which avoids a second bind
	 * while one is in flight. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * These switches gate both the context menu entries that onCreateContextMenu adds and the
	 * actions onContextItemSelected performs. Only sharing starts enabled.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	/**
	 * When true, the share menu item gets a share action provider. When false, onCreateOptionsMenu
	 * removes the share item.
	 */
	private boolean shareHistoryEnabled = false;
	/**
	 * Flipped on each blinkTimer tick so the time view alternates between visible and invisible
	 * while paused.
	 */
	private boolean blinkVisible = false;
	private TextView trackTitleView;
	private ImageView albumArtView;
	/**
	 * Set by cacheServiceConnection when the cache service connects. The cache context menu
	 * actions fall back to start intents while it is null.
	 */
	AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Started on each cache service connection and cancelled in onStop. Its loop checks
	 * isCancelled, so cancelling stops it between items.
	 */
	CacheUpdateTask cacheUpdateTask;
	Playlist.PlaylistLoader cacheBindingHandle;
	private MenuItem refreshMenuItem;

	/**
	 * Created on the UI thread while the activity is constructed. Task callbacks use it to post
	 * dialog changes back to that thread.
	 */
	private final Handler handler = new Handler();
	private View trackInfoView;

	private int displayRotation = -1;
	/**
	 * True while the track info dialog is meant to be visible. It is saved across recreation,
	 * onPrepareDialog only fills the dialog when it is set, and onCreate uses it to pass a max age
	 * of 0 to loadPlaylist.
	 */
	boolean showingTrackInfo;
	private String trackInfoTitle;
	private String trackInfoArtist;
	private String trackInfoAlbum;
	private String trackInfoYear;
	private String trackInfoDescription;
	/**
	 * The item whose info is being fetched. A non-null value is saved under "GettingTrackInfo",
	 * and after recreation it tells onCreate that a fetch was in progress. onPrepareDialog reads
	 * it to start the fetch.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because the ShoutcastTask error callback writes it while isNewErrorUrl and the
	 * instance bundle read it. A live stream whose URL equals this value skips the metadata
	 * request.
	 */
	volatile String lastBadUrl;
	private boolean retainingInstance;
	/**
	 * List scroll state taken in onSaveInstanceState or onRestoreInstanceState. It is applied once
	 * in onResume and then cleared so a later resume does not jump back.
	 */
	private Parcelable savedListState;
	/**
	 * Mirrors the last text passed to setTrackTitle. It is saved and reapplied on recreation, and
	 * the Stopped and now-playing handlers compare it with the no_track string.
	 */
	private String statusText;
	private int trackInfoScrollY;
	private String trackInfoShoutcast;
	/**
	 * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
	 * shows the spinner once the item is created, and showRefreshSpinner clears the flag after
	 * applying it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for an
	 * expandable playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, the first track is started once both the service and the playlist are available,
	 * either in updateListView or in onServiceConnected. onCreate resets it to false.
	 */
	private boolean playOnConnect;
	private boolean playlistExpandable;
	/**
	 * Added to list row positions to turn them into playlist indexes in the click and context menu
	 * handlers.
	 */
	private int listOffset;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before the findViewById calls below, which all search it.
		setContentView(R.layout.audio_list);

		// The controls come from a ViewStub filled with radio_controls. If inflation gives no
		// view, the stub is hidden so it takes no space.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID lets the inflated layout keep its own root id instead of taking the stub's.
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
			} else {
				TextView v = (TextView)controls.findViewById(R.id.track_title);
				if (v != null) {
					// A colour that fails to parse leaves the title view with its layout colour.
					try {
						v.setTextColor(ColorParser.parse("#bebebe"));
					} catch(IllegalArgumentException e) {}
				}
			}
		}

 		// Each button is looked up only if not already held. This activity is the click listener
 		// for all of them, and onClick dispatches on the view id.
 		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		if (themeId == -1) themeId = ThemeHelper.getThemeId(this);
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ThemeHelper.setupActionBar(bar, false, actionBarStyler.getStyle(this, "list"));
			ThemeHelper.applyTheme(this, bar, themeId);
		}
		ListView listView = getListView();
		// Registering the list makes a long press on a row call onCreateContextMenu with that
		// row's AdapterContextMenuInfo.
		registerForContextMenu(listView);

		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(0x7f333333);
		}

		// True when a restored pendingItem shows a track info fetch was running before recreation.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match the ones written in onSaveInstanceState. A key missing from
			// the bundle yields null, false or 0, and the scroll position defaults to 0.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Re-applies the saved status text so the title view shows the same text after
			// rotation.
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		playOnConnect = false;
		// When the manager is idle, this decides between loading and building. When it is busy,
		// the activity only waits for its broadcasts, and PlaylistManagerReceiver sets the
		// playlist later.
		if (!Radio3392_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Radio3392_track_types,
							R.array.Radio3392_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A fresh start gives maxAge 86,400,000, so a saved playlist up to a day old can
				// be reused. With an info dialog showing or a fetch pending, 0 is passed instead.
				long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? MAX_DOWNLOAD_DELAY : 0;
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built right away from four parallel resource
				// arrays. In a new activity both playlist and audioService are still null here, so
				// getPlaylistMode gives SEQUENTIAL.
				playlist = new Playlist.PlaylistExpander(this)
					.setPath(PLAYLIST_NAME)
					.addTracks(
							this,
							R.array.Radio3392_track_files,
							R.array.Radio3392_track_titles,
							R.array.Radio3392_track_descriptions,
							R.array.Radio3392_track_types)
					.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
					.setShuffleMode(getPlaylistMode())
					.setRepeatMode(Playlist.RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();
				updateListView(listView);
			}
		} else {
			// With saved state these flags were already restored from the bundle, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Radio3392_track_types,
							R.array.Radio3392_track_files);
				needRefreshAction = playlistExpandable;
			}
			// While the manager is expanding, the spinner is shown, or deferred until the menu
			// exists.
			if (Radio3392_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		WindowHelper.setup(this);

		// The display rotation is stored once per creation.
		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityHelper.onStart(this);

		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayMode(this);

		// The bind intent carries the START action and a player type extra. BIND_AUTO_CREATE
		// creates the service if it is not running, and audioServiceConnection receives the
		// binder.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent startService = new Intent("com.mivorio.dev130378.app146691.audio.action.START", null, this, AudioService.class);
			startService.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
			bindService(startService, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Binding the cache service causes cacheServiceConnection to start a CacheUpdateTask on
		// every connection.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, so each start and stop pair stays balanced.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app146691.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146691.Radio3392.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app146691.Radio3392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app146691.Radio3392.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev130378.app146691.Radio3392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app146691.Radio3392.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Uses whatever audioService reference is held. On the first start it is still null, so
		// nothing changes until onServiceConnected calls this again.
		updateNowPlaying();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react. An EXPANDED status starts a fresh expansion, a SAVED
		// status reloads the file with the one-day limit, and any other status does nothing.
		if (playlistExpandable) {
			ActivityHelper.onRestart();

			PlaylistStatus status = Radio3392_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_DOWNLOAD_DELAY);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restores the list scroll position once and then drops the saved state.
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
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

		// Stores list position and playlist state on every pause, so updateListView can restore
		// the scroll on the next build.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is written out only when the manager is not already saving or expanding.
		if (playlistExpandable && !Radio3392_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		// Cancelling makes the task's loop stop and onPostExecute skip the adapter refresh.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Both flags are cleared so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
	    }

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
	    }

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these view references makes setTrackTitle and the Stopped handler look the
		// views up again. A null trackTitleView also lets updateNowPlaying rewrite the title.
		trackTitleView = null;
		seekBar = null;

		// Also clears startProgressWhenReady, so no spinner is pending across the stop.
		hideRefreshSpinner();

		ActivityHelper.onStop(this);
	}

	@Override
	protected void onDestroy() {
		ActivityHelper.onDestroy(this);
		super.onDestroy();
		// Stops blinking so the timer no longer touches the time view after destruction.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		AudioService service = audioService;

		// A running fetch is cancelled and the pending item dropped, so no callback opens a dialog
		// on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		// Releases the drawables held by the album art view.
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Set during a configuration change and cleared again in onPause.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The list state is also kept in the field, so a following onResume in this same instance
		// restores it.
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);

		// Written only when a fetch is pending, so onCreate reads null, and no fetch in progress,
		// in every other case.
		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view only while the dialog is showing.
		// Otherwise no value is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		savedListState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Hands the manager a playlist that carries only path and mode settings, through the static
	 * setCurrentPlaylist. It then starts the EXPAND action with the resource array ids and the
	 * file name, and asks for a save after expanding. The result comes back as a PLAYLIST_EXPANDED
	 * or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio3392.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio3392_PlaylistManager.class);

		Playlist playlist = new Playlist.PlaylistExpander(this)
			.setPath(PLAYLIST_NAME)
			.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
			.setShuffleMode(getPlaylistMode())
			.setRepeatMode(Playlist.RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
		if (playlist != null) {
			Radio3392_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", R.array.Radio3392_track_files);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio3392_track_titles);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio3392_track_descriptions);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio3392_track_types);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio3392_playlist.json");
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			showRefreshSpinner();
		} else {
			// If the builder returns no playlist, the user is told and the list is refreshed with
			// whatever playlist is already held.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

			updateListView(getListView());
		}
	}

	/**
	 * Does nothing without a list view. The adapter is created once, and later calls only swap its
	 * playlist, so scroll and row views persist.
	 */
	private void updateListView(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio3392));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// Restores the scroll saved by savePlaybackState. With nothing saved, 0 and 0 put
				// row 0 at the top.
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// A play request waiting for a connection starts track 0 when the service is stopped,
			// or paused on a different playlist. The flag is cleared once both the service and the
			// playlist exist, even if nothing was started.
			if (playOnConnect && playlist != null && audioService != null) {
				boolean isPlayThisTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused()
						&& !isPlayThisTrack)) {
					playTrackAt(0);
				}
				playOnConnect = false;
			}
		}
	}

	/**
	 * The adapter must already be set, because the item is read from it at the same position.
	 * Nothing is sent to the service when that item or the service is missing.
	 */
	private void playTrackAt(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		AudioItem audioItem = (AudioItem)getListAdapter().getItem(position);
		if (audioItem != null && audioService != null) {
			// The service gets this playlist with auto-play off, then a play intent naming the
			// track index.
			audioService.setPlaylist(playlist);
			audioService.updatePlaylist();
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", position);
			startService(intent);

			// Nulling the view makes the next updateNowPlaying, or the service connection, write
			// the new track title.
			trackTitleView = null;

			// When not yet bound, the play intent itself is used to bind. onServiceConnected then
			// refreshes the now-playing state.
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Rows map to playlist indexes through listOffset. A negative result is ignored.
		int index = listOffset + position;
		if (index >= 0)
			playTrackAt(index);
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Applies the mode to the service and to the local playlist, and stores its enum name under
	 * REPEAT_MODE in the shared AudioActivity preferences. Callers pass a toast message only for
	 * the control-bar toggle.
	 */
	private void setRepeatMode(
			final Playlist.RepeatMode mode,
			final String toastMessage) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, which may be the same
	 * object. The mode is stored under PLAYLIST_MODE in the same preferences file.
	 */
	private void setShuffleMode(
			final Playlist.ShuffleMode mode,
			final String toastMessage) {

		if (playlist != null) {
			playlist.setShuffleMode(mode);
		}

		Playlist activePlaylist = null;
		if (audioService != null) {
			activePlaylist = audioService.getPlaylist();
		}
		if (activePlaylist != null) {
			activePlaylist.setShuffleMode(mode);
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * The source is chosen in order: the local playlist, then the service, then SEQUENTIAL when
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

	private void savePlaybackState() {
		// Saves the first visible row and the pixel offset of its top edge. If row 5 is first and
		// sits 12 px above the list top, this stores 5 and -12, and setSelectionFromTop(5, -12)
		// later restores the same view. An empty list gives top 0.
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = (view == null) ? 0 : view.getTop();

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				// Player state and current track are stored only when a playlist exists. commit
				// writes synchronously before onPause returns.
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

		// The share item either gets a history-backed action provider with the current share
		// intent or is removed from the menu.
		if (shareHistoryEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareAction = (ShareActionProvider)shareItem.getActionProvider();
				if (shareAction != null) {
					shareAction.setShareHistoryFileName("share_history.xml");
					shareAction.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The default menu is inflated after the list menu, so its items follow. The refresh item
		// is kept only when needRefreshAction is set, and any spinner requested earlier is shown
		// now that the item exists.
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshSpinner();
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
		// The shuffle cases leave handled false, so ThemeHelper and then the superclass also see
		// those items.
		boolean handled = false;
		switch (item.getItemId()) {

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;

			case R.id.refresh:
				// The list position is saved before expanding, so updateListView can restore it
				// when the expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;

			case R.id.share:
				startActivity(createShareIntent());
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// The repeat items count as handled only when a playlist exists. Otherwise they fall
			// through to ThemeHelper.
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

			// Scrolls to the service's current track only when the service plays this playlist,
			// has a track and has a current index. The inner break skips the toast that every
			// other case shows.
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

		if (!handled)
			handled = ThemeHelper.handleOptionsItem(this, item);
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Brings cache entries for every playlist item into line with the files on disk and with the
	 * service's playback state. The radio field must be set before execute. The boolean result
	 * tells onPostExecute, which runs on the UI thread, whether the rows need redrawing.
	 */
	class CacheUpdateTask extends AsyncTask {

		Radio3392 radio;

		@Override
		protected final Object doInBackground(Object[] objArray) {
			boolean playlistChanged = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				// With caching disabled, checkFiles is false, so every cached entry is marked
				// uncached. With caching enabled, an entry stays cached only if its file exists.
				boolean checkFiles = CachePrefs.isCacheEnabled();
				boolean resumeQueued = CachePrefs.isAutoDownloadEnabled();

				AudioService audioService = radio.audioService;
				if (audioService != null) {
					boolean isPlayThisTrack = radio.playlist.isSamePlaylist(audioService.getPlaylist());
					// isCurrentItem is used only together with isPlayThisTrack, so the placeholder
					// for a different service playlist never decides anything.
					AudioItem currentItem = isPlayThisTrack ? audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = radio.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.getUri();
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if (radio.audioCacheService.contains(fromUri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);
								if (cacheItem.isCached()
									&& !(checkFiles && radio.isCachedFileOnDisk(fromUri))) {
									radio.audioCacheService.setCached(fromUri, false);
									playlistChanged = true;
								}

								CacheItem.CacheState state = cacheItem.getState();

								// With auto-download on, queued downloadable non-live items are
								// restarted. Otherwise, an entry left PLAYING or STREAMING is
								// reset to STOPPED unless it is the service's current item on this
								// playlist.
								if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable()
										&& !audioItem.getType().isLiveStream())
										radio.audioCacheService.download(audioItem.getUri(), false, false);
								} else if ((state == CacheItem.CacheState.PLAYING
											|| state == CacheItem.CacheState.STREAMING)
										&& (!isPlayThisTrack
											|| !isCurrentItem)) {
									radio.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}

							// The service's current item gets its state from the service. Playing
							// and streaming gives STREAMING, playing alone gives PLAYING, and
							// paused gives PAUSED. A stopped service leaves the entry as it is.
							if (isPlayThisTrack && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										radio.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
										playlistChanged = true;
									} else {
										radio.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
										playlistChanged = true;
									}
								} else if (audioService.isPaused()) {
									radio.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the cached flags are reconciled with the
					// disk.
					int trackCount = radio.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.getUri();

							if (radio.audioCacheService.contains(fromUri)
								&& radio.audioCacheService.getItem(fromUri).isCached()
								&& !(checkFiles && radio.isCachedFileOnDisk(fromUri))) {
								radio.audioCacheService.setCached(fromUri, false);
								playlistChanged = true;
							}
						}
					}
				}
			} else {
				if (radio.playlist != null) {
					AudioCacheService service = radio.audioCacheService;
				}
			}

			return new Boolean(playlistChanged);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Skips the redraw when the task was cancelled or nothing changed.
			Boolean playlistChanged = (Boolean)result;
			if (!isCancelled() && playlistChanged) {
				BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * False for a null or empty URI, or when the cache service is not bound. Otherwise it checks
	 * whether the cache service's path for the URI exists as a file.
	 */
	private boolean isCachedFileOnDisk(String uri) {
		return audioCacheService != null
				&& uri != null
				&& uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Gates now-playing updates, the service broadcasts, the play/pause buttons and prev/next
	 * routing. Each of these acts only when the service holds this same playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The row position becomes the item id of every entry, and listOffset is added separately
		// here and in onContextItemSelected. An index outside the playlist adds no entries.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(CONTEXT_MENU_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
				// Cache entries only for tracks that can be downloaded: download and play, download,
				// cancel, reset position, delete.
				if (item.isDownloadable() && !item.getType().isLiveStream()) {
					menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, info.position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(CONTEXT_MENU_DOWNLOAD, info.position, 0, R.string.audio_context_menu_download);
					menu.add(CONTEXT_MENU_DELETE_FROM_CACHE, info.position, 0, R.string.audio_context_menu_cancel_download);
					menu.add(CONTEXT_MENU_STOP_DOWNLOAD, info.position, 0, R.string.audio_context_menu_reset_position);
					menu.add(CONTEXT_MENU_REMOVE_FROM_CACHE, info.position, 0, R.string.audio_context_menu_delete_download);
				}
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a telephony-capable device. Notification, alarm and
			// share entries depend only on their flags.
			if (ringtoneMenuEnabled && isPhoneCapable()) {
				menu.add(CONTEXT_MENU_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(CONTEXT_MENU_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(CONTEXT_MENU_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		// An item id of -1 goes to the superclass. Any other id is a row position and is shifted
		// by listOffset before the group switch.
		int index = item.getItemId();

		switch (index) {
			case -1:
				handled = super.onContextItemSelected(item);
				break;

			default:
				index += listOffset;
				switch (item.getGroupId())
				{
					// Each flag is checked again here, so an entry added while a flag was on does
					// nothing if the flag has changed since.
					case CONTEXT_MENU_RINGTONE:
						if (ringtoneMenuEnabled)
							setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
						handled = true;
						break;

					case CONTEXT_MENU_NOTIFICATION_SOUND:
						if (notificationMenuEnabled)
							setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
						handled = true;
						break;

					case CONTEXT_MENU_ALARM_SOUND:
						if (alarmMenuEnabled)
							setAsRingtone(index, RingtoneManager.TYPE_ALARM);
						handled = true;
						break;

					case CONTEXT_MENU_SHARE:
					{
						// Shares the item's description as plain text through ACTION_SEND. A
						// missing playlist or item shows a toast instead.
						if (shareMenuEnabled) {
							Intent share = null;
							if (playlist != null)
							{
								AudioItem ringtoneItem = playlist.getItem(index);
								if (ringtoneItem != null) {
									String descriptionText = describeItem(ringtoneItem);

									if (descriptionText.length() == 0) {
										String appName = ThemeHelper.getAppName(this, themeId);
										descriptionText = getString(R.string.listening_to, appName);
									}

									share = new Intent(android.content.Intent.ACTION_SEND);
									share.setType("text/plain");
									share.putExtra(android.content.Intent.EXTRA_TEXT, descriptionText);

								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (share != null) {
								startActivity(share);
							}
						}
					}
					handled = true;
					break;

					case CONTEXT_MENU_TRACK_INFO:
					{
						if (playlist != null)
						{
							// Storing the item and showing the progress dialog is all that happens
							// here. onPrepareDialog for that dialog starts the fetch.
							AudioItem currentItem = playlist.getItem(index);
							if (currentItem != null) {
								currentItem.getType().isLiveStream();
								pendingItem = currentItem;
								showDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					}
					handled = true;
					break;

					case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							// Download and play, and plain download, differ only in the last
							// argument to download() and in the AUTOPLAY extra of the fallback
							// intent. Live streams and non-downloadable items are ignored. Without
							// a bound cache service, a DOWNLOAD intent starts it instead.
							if (audioItem != null && audioItem.isDownloadable()) {
								boolean isLiveStream = audioItem.getType().isLiveStream();
								if (!isLiveStream) {
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.getUri(), false, true);
									} else {
										Intent intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
										intent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", true);
										startService(intent);
									}
								}
							}
						}
					}
					handled = true;
					break;

					case CONTEXT_MENU_DOWNLOAD:
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null && audioItem.isDownloadable()) {
								boolean isLiveStream = audioItem.getType().isLiveStream();
								if (!isLiveStream) {
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.getUri(), false, false);
									} else {
										Intent intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
										intent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
						}
					}
					handled = true;
					break;

					case CONTEXT_MENU_DELETE_FROM_CACHE:
					{
						// Cancelling needs the bound cache service. There is no intent fallback,
						// so nothing happens while it is unbound.
						if (playlist != null && audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.getUri());
							}
						}
					}
					handled = true;
					break;

					case CONTEXT_MENU_PLAY:
						playTrackAt(index);
						handled = true;
						break;

					case CONTEXT_MENU_PLAY_NEXT:
						playTrackAt(index);
						handled = true;
						break;

					case CONTEXT_MENU_PAUSE:
					{
						// Pause and stop act only when the chosen index is the current track of
						// the service's playlist. The playlist is updated and auto-play turned off
						// before the intent is sent.
						if (audioService != null && playlist != null) {
							boolean found = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index);
							if (found) {
								audioService.updatePlaylist();
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					handled = true;
					break;

					case CONTEXT_MENU_STOP:
					{
						if (audioService != null && playlist != null) {
							boolean found = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index);
							if (found) {
								audioService.updatePlaylist();
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					handled = true;
					break;

					case CONTEXT_MENU_STOP_DOWNLOAD:
					{
						if (audioService != null && playlist != null) {
							boolean req = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index);
							// For the service's current track, the player is reset before its saved
							// position goes back to 0. For any other track only the position is
							// reset, and that needs the cache service.
							if (req) {
								audioService.updatePlaylist();
								audioService.setAutoPlay(false);
								audioService.reset();

								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(index), 0);
								}
							} else {
								boolean didSomething = false;
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(index), 0);
									didSomething = true;
								}
								req = didSomething;
							}
							// Rows are redrawn only when a reset was actually requested.
							if (req) {
								BaseAdapter adapter = (BaseAdapter)getListAdapter();
								if (adapter != null) adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;

					case CONTEXT_MENU_REMOVE_FROM_CACHE:
						// Deletion goes directly to the bound cache service, or else through a
						// DELETE intent carrying the URI.
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								if (audioCacheService != null) {
									audioCacheService.delete(audioItem.getUri());
								} else {
									Intent intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
									startService(intent);
								}
							}
						}
					handled = true;
					break;

					default:
						handled = super.onContextItemSelected(item);
						break;
				}
				break;
		}

		return handled;
	}

	/**
	 * Called from the ShoutcastTask metadata callback, or directly for a URL that failed before.
	 * The task and pending item are cleared at once, while the dialog swap is posted to the
	 * handler so it runs on the UI thread.
	 */
	private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setShoutcastTrackInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewErrorUrl(item.getUri());
				}
			});
		}
	}

	private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
		// Without metadata, or with the shared empty instance compared by reference, only the item
		// title is used and the stream section stays empty.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty stream song title is put under the item title after a blank line, for
			// example "Station", a blank line, then "Song".
			if (shoutcastInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// Builds five lines: online or offline from a non-zero status, current and unique
			// listeners, peak listeners, maximum listeners and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(shoutcastInfo.getStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(shoutcastInfo.getCurrentListeners()),
							Integer.valueOf(shoutcastInfo.getUniqueListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(shoutcastInfo.getPeakListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(shoutcastInfo.getMaxListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(shoutcastInfo.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Stream items have no artist, album or year, so those sections of the dialog are hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this once per id and then reuses the dialog until removeDialog discards
        // it. That is why the progress dialog is removed after each fetch.
        Dialog dialog;
        AlertDialog.Builder builder;
        switch(id) {
        	case DIALOG_ABOUT:
        		dialog = DialogFactory.create(this);
        		break;

	        case DIALOG_TRACK_INFO: {
	        	LayoutInflater factory = LayoutInflater.from(this);
	        	// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
	        	// can read its scroll offset.
	        	trackInfoView = factory.inflate(R.layout.audio_track_info, null);

	            builder = new AlertDialog.Builder(this);
	            builder.setTitle(R.string.track_info_dialog_title);
	            builder.setView(trackInfoView);
	            builder.setPositiveButton(
	            		android.R.string.ok,
	            		new DialogInterface.OnClickListener() {
	            			@Override
	            			public void onClick(DialogInterface dialog, int which) {
	            				// Either way of closing the dialog clears the flag, so the dialog
	            				// is not reshown or saved as open.
	            				showingTrackInfo = false;
	            			}
	            });
	            builder.setOnCancelListener(
	            		new DialogInterface.OnCancelListener() {
	            			@Override
	            			public void onCancel(DialogInterface dialog) {
	        					showingTrackInfo = false;
	            			}
	            		});
	            dialog = builder.create();
	            break;
	        }

	        case DIALOG_GETTING_TRACK_INFO: {
	        	final ProgressDialog progressDialog = new ProgressDialog(this);
	        	dialog = progressDialog;
	        	progressDialog.setMessage(getString(R.string.getting_track_info));
	        	progressDialog.setIndeterminate(true);

	        	// Cancelling cancels the running fetch and removes the dialog, so the next request
	        	// builds and prepares a fresh one. With no task running, the cancel leaves the
	        	// fields as they are.
	        	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        		@Override
	        		public void onCancel(DialogInterface dialog) {
	        			if (trackInfoTask != null) {
	        				trackInfoTask.cancel(true);
	        				trackInfoTask = null;
	        				pendingItem = null;
	        				removeDialog(DIALOG_GETTING_TRACK_INFO);
	        			}
	        		}
	        	});
	        	break;
	        }

	        default:
	            dialog = super.onCreateDialog(id);
	            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing of a dialog. For the progress dialog this is the step that
        // starts the fetch.
        super.onPrepareDialog(id, dialog);
        switch(id) {
        	case DIALOG_TRACK_INFO:
        		// Each section is shown only when its text is non-empty. Otherwise the heading,
        		// divider and text are all set to GONE. An empty title shows the
        		// track_has_no_title string instead.
        		if (showingTrackInfo && trackInfoView != null) {
        			TextView messageView;

        			TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        			if (titleView != null) {
        				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
        					titleView.setText(trackInfoTitle);
        				else
        					titleView.setText(getString(R.string.track_has_no_title));
        			}

        			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        			messageView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            		{
        				if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
        				if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
        				if (messageView != null)
	        			{
	        				messageView.setText(trackInfoArtist);
	        				messageView.setVisibility(View.VISIBLE);
	        			}
            		} else {
        				if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
        				if (artistLineView != null) artistLineView.setVisibility(View.GONE);
        				if (messageView != null)
	        			{
	        				messageView.setVisibility(View.GONE);
	        			}
            		}

        			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        			View albumLineView = trackInfoView.findViewById(R.id.album_line);
        			messageView = (TextView)trackInfoView.findViewById(R.id.album_text);
        			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            		{
        				if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
        				if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
        				if (messageView != null)
	        			{
	        				messageView.setText(trackInfoAlbum);
	        				messageView.setVisibility(View.VISIBLE);
	        			}
            		} else {
        				if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
        				if (albumLineView != null) albumLineView.setVisibility(View.GONE);
        				if (messageView != null)
	        			{
	        				messageView.setVisibility(View.GONE);
	        			}
            		}

        			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        			View yearLineView = trackInfoView.findViewById(R.id.year_line);
        			messageView = (TextView)trackInfoView.findViewById(R.id.year_text);
        			if (trackInfoYear != null && trackInfoYear.length() > 0)
            		{
        				if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
        				if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
        				if (messageView != null)
	        			{
	        				messageView.setText(trackInfoYear);
	        				messageView.setVisibility(View.VISIBLE);
	        			}
            		} else {
        				if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
        				if (yearLineView != null) yearLineView.setVisibility(View.GONE);
        				if (messageView != null)
	        			{
	        				messageView.setVisibility(View.GONE);
	        			}
            		}

        			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        			messageView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            		{
        				if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
        				if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
        				if (messageView != null)
	        			{
	        				messageView.setText(trackInfoShoutcast);
	        				messageView.setVisibility(View.VISIBLE);
	        			}
            		} else {
        				if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
        				if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
        				if (messageView != null)
	        			{
	        				messageView.setVisibility(View.GONE);
	        			}
            		}

        			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        			messageView = (TextView)trackInfoView.findViewById(R.id.description_text);
        			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            		{
        				if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
        				if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
        				if (messageView != null)
	        			{
	        				messageView.setText(trackInfoDescription);
	        				messageView.setVisibility(View.VISIBLE);

	        				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	        				if (scrollView != null) {
								// Scrolling is posted so it runs after the view is laid out;
								// before layout the scroll would have no height to move into. It
								// happens only when a description is shown.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
	        			}
            		} else {
        				if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
        				if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
        				if (messageView != null)
	        			{
	        				messageView.setVisibility(View.GONE);
	        			}
            		}
        		}
        		break;

        	case DIALOG_GETTING_TRACK_INFO: {
        		final AudioItem item = pendingItem;
        		if (item != null) {
        			// A live stream gets Shoutcast metadata unless its URL is the last one that
        			// failed. In that case the dialog opens at once with empty metadata.
        			if (item.getType().isLiveStream()) {
        				if (isNewErrorUrl(item.getUri())) {
        					pendingItem = item;
        					ShoutcastTask.MetadataCallback shoutcastCallback = new ShoutcastTask.MetadataCallback() {
        						@Override
        						public void onMetadata(ShoutcastInfo shoutcastInfo) {
        							showTrackInfoDialog(item, shoutcastInfo);
        						}

        						@Override
        						public void onError(String url, int responseCode) {
        			        		// Only error codes -3 and -1 record the URL, so later requests
        			        		// for that stream skip the network call. Other codes leave
        			        		// lastBadUrl unchanged.
        			        		switch (responseCode) {
        			        		case -3:
        			        		case -1:
        							{
        			        			lastBadUrl = url;
        			        			break;
        							}
        			        		}
        			        	}
        					};

        					ShoutcastTask task = new ShoutcastTask(shoutcastCallback);
        					trackInfoTask = task;
        					task.execute(item.getUri());
        				} else {
        					showTrackInfoDialog(item, ShoutcastInfo.empty());
        				}

        			} else {

	        			pendingItem = item;
	                	// The callback clears the progress dialog and pending item, then fills the
	                	// fields. A null trackInfo leaves artist, album and year empty.
	                	TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
	                		@Override
	        				public void onTrackInfo(TrackInfo trackInfo) {
	        					removeDialog(DIALOG_GETTING_TRACK_INFO);
	        					pendingItem = null;

	        					String title = item.getTitle();
	        					String artist = "";
	        					String album = "";
	        					String year = "";
	        					if (trackInfo != null) {
	    							artist = trackInfo.getArtist();
	    							album = trackInfo.getAlbum();
	    							year = trackInfo.getYear();
	        				    }
	    						trackInfoTitle = title;
	    						trackInfoArtist = artist;
	    						trackInfoAlbum = album;
	    						trackInfoYear = year;
	    						trackInfoShoutcast = "";

	    						trackInfoDescription = item.getDescription();

	    						trackInfoScrollY = 0;
	    						showingTrackInfo = true;
	    						trackInfoTask = null;

	    						showDialog(DIALOG_TRACK_INFO);
	        				}
	        			};
	        			if (item.isAsset()) {
		        			AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
		        			trackInfoTask = task;
		        			try {
		         				String fromUri = item.getUri();
		         				// The playlist folder prefixes the asset path, e.g. folder
		         				// "sounds" and URI "a.mp3" open "sounds/a.mp3". Without a playlist
		         				// no folder is added.
		         				String folder = playlist != null ? playlist.getFolder() : null;
		         				if (folder != null && !"".equals(folder))
		         					fromUri = folder + "/" + fromUri;
		         				// If the asset cannot be opened, a fallback posted to the UI
		         				// thread shows the dialog with only the title and description.
		         				AssetFileDescriptor afd = getAssets().openFd(fromUri);
		         				task.execute(afd);
		        			} catch (IOException ex) {
		        				ex.printStackTrace();
			        			trackInfoTask = null;

		        				pendingItem = null;
		              			if (handler != null) {
		              				handler.post(new Runnable() {
		              					@Override
		              					public void run() {
		              						removeDialog(DIALOG_GETTING_TRACK_INFO);

		              						pendingItem = null;
		              						trackInfoTask = null;
		      			        			trackInfoTitle = item.getTitle();
		      			        			trackInfoArtist = "";
		      			        			trackInfoAlbum = "";
		      			        			trackInfoYear = "";
		      			        			trackInfoShoutcast = "";
		      			        			trackInfoDescription = item.getDescription();
		      			        			trackInfoScrollY = 0;
		      			        			showingTrackInfo = true;
		      			        			showDialog(DIALOG_TRACK_INFO);
		              					}
		              				});
		              			}
		        			}
	        			} else {
		        			// Items that are not assets are fetched by URI with RemoteInfoTask.
		        			RemoteInfoTask task = new RemoteInfoTask(trackInfoCallback);
		        			trackInfoTask = task;
		        			task.execute(item.getUri());
		        		}
        			}
        		} else {
        			// Without a pending item, for example when the dialog comes back without one,
        			// the progress dialog is removed and a toast is shown.
        			if (handler != null) {
        				handler.post(new Runnable() {
        					@Override
        					public void run() {
        						removeDialog(DIALOG_GETTING_TRACK_INFO);
        						Toast.makeText(Radio3392.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        					}
        				});
        			}
        		}
        		break;
        	}
        }
    }

    private boolean isNewErrorUrl(String url) {
		// False for null and for the URL that last failed. With lastBadUrl null, any non-null URL
		// is new.
		return url != null && !url.equals(lastBadUrl);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable() {
    	// Counts the device as phone-capable when no TelephonyManager is available or its phone
    	// type is anything but NONE.
    	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Checks in order: external storage is mounted, a playlist exists, the index gives an item,
	 * the item is not a live stream, and a ringtone needs a phone. The first failure shows its own
	 * toast. If all pass, SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem ringtoneItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (ringtoneItem != null) {
					if (ringtoneItem.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtone = new Intent(this, SetRingtoneService.class);
						ringtone.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
						ringtone.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						ringtone.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtone);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by the context menu are accepted. Any other value
	 * throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	private Intent createShareIntent() {
		Intent intent;

		// The text is chosen in order: the service's now-playing text plus its item URI, then a
		// description of the local current item, then the app name. For example, now-playing
		// "Song" on an item with a URL gives listening_to("Song"), a space, then the URI. The
		// no_track string counts as no text.
		String descriptionText = "";

		if (audioService != null && audioService.hasTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				descriptionText = getString(R.string.listening_to, trackTitle);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.hasUrl()) {
				if (descriptionText.length() > 0) descriptionText += " ";
				descriptionText += currentItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			descriptionText = describeItem(playlist.getCurrentItem());
		}

		if (descriptionText.length() == 0) {
			String appName = ThemeHelper.getAppName(this, themeId);
			descriptionText = getString(R.string.listening_to, appName);
		}

		intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, descriptionText);

		return intent;
	}

	private String describeItem(AudioItem item) {
		// A null item, or one with neither title nor URI, gives the listening_to string with empty
		// text. A titled item gets its URI after a space when it has a URL, and an untitled one
		// uses the URI alone.
		String descriptionText = "";
		String text;
		if (item != null)
		{
			text = item.getTitle();
			if (text != null && text.length() > 0) {
				String album = item.getAlbum();
				String year = item.getYear();
				String genre = item.getArtist();

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasGenre = genre != null && genre.length() > 0;

				// Builds the bracketed part in album, year, artist order (the artist is held in
				// genre). For example, title "Song", album "Live" and artist "Ann" give
				// "Song (Live, Ann)"; with only an artist it is "Song (Ann)".
				if (hasAlbum || hasYear || hasGenre) {
					text = text + " (";
					if (hasAlbum) {
						text += album;
						if (hasYear)
							text += ", " + year;
						if (hasGenre)
							text += ", " + genre;
					} else if (hasYear) {
						text += year;
						if (hasGenre)
							text += ", " + genre;
					} else if (hasGenre) {
						text += genre;
					}
					text += ")";
				}
				descriptionText = text;
				if (item.hasUrl()) {
					if (descriptionText.length() > 0) {
						descriptionText = descriptionText + " ";
					}
					descriptionText = descriptionText + item.getUri();
				}
			} else {
				text = item.getUri();
				if (text != null && text.length() > 0) {
					text = item.getUri();
					descriptionText = text;
				}
			}
		}

		return getString(R.string.listening_to, descriptionText);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this playlist to the service and starts the local current index, or 0
			// without a playlist. Pause and stop send only the action.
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
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, prev and next go to the service. Otherwise
				// they only move the local playlist's current index and redraw the rows, without
				// starting playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getPlaylistMode
				// reports.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the local
				// playlist's mode, or from OFF without a playlist.
				Playlist.RepeatMode repeatMode = (playlist != null ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF);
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

	private void showRefreshSpinner() {
		// Without the menu item, the request is only recorded. onCreateOptionsMenu shows the
		// spinner once the item exists.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		startProgressWhenReady = false;
	}

	private void updateNowPlaying() {
		// Acts only when the service plays this playlist. The title is written only while
		// trackTitleView is null, as after onStop or playTrackAt, so a title set by a broadcast is
		// not overwritten.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				// A position of -1 means there is none yet, so "0:00" is shown.
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing the callback first keeps repeated calls from scheduling more than
					// one progress updater.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected in it when possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service has no playlist, the new one is handed over without copying any state. If
		// the service's playlist equals the local one, only the playback state is copied. If the
		// service holds a different playlist altogether, nothing is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				if (!currentPlaylist.isEqualTo((Object) playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service playlist's index is kept while it still points at the service's
					// current item. Otherwise the item is searched for in the new playlist, first
					// as an item and then by URI. For example, a track at index 3 of the old list
					// that sits at index 5 of the new one gives 5. An invalid result leaves the
					// new playlist's index unchanged.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev130378.app146691.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app146691.Radio3392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Compared against the old local playlist before it is replaced. It is true when
				// the service has no playlist or holds the same one.
				final boolean isSameTrackLoaded =
					audioService != null
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// The loaded playlist takes repeat OFF and the shuffle mode read before it
				// replaces the old one.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio3392_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					syncServicePlaylist(playlist);

					updateListView(getListView());

					// A loaded playlist is saved right away. An expanded one is not, because the
					// expand request already asked the manager to save after expanding.
					savePlaylistToFile();

					if (isSameTrackLoaded) {
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}

					updateNowPlaying();

					if (audioService != null
						&& isPlayingThisPlaylist()) {
						// A paused service on this playlist resumes the time blinking.
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev130378.app146691.Radio3392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, the playlist is rebuilt by expanding it.
				expandPlaylist();

			} else if ("com.mivorio.dev130378.app146691.Radio3392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean isSameTrackLoaded =
					audioService != null
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio3392_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					syncServicePlaylist(playlist);

					updateListView(getListView());

					if (isSameTrackLoaded) {
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}
				}

				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshSpinner();

			} else if (!"com.mivorio.dev130378.app146691.Radio3392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev130378.app146691.Radio3392.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// Only ERROR broadcasts reach this branch. The status must be a PlaylistStatus
					// name, or valueOf throws, and only ERROR_EXPANDING hides the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the bound service plays this playlist, which also
			// covers the time before the service connects.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant, or valueOf throws. After any
				// handled state the rows are redrawn.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch(state) {
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) blinkTimer.start();
						break;

					// A stop resets the seek bar and time, shows the play button and stops
					// blinking. The title is cleared unless it already shows the no_track text.
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;
				}
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Without a seek bar, only the time text follows the position. A missing extra
					// counts as position 0.
					int position = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT");
				// Empty text is shown as no_track. Non-empty text is blanked while the service is
				// stopped and the status shows something other than no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev130378.app146691.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		Radio3392 radio;

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (errorToast == null) {
				errorToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (errorToast != null) {
				errorToast.setText(message);
				errorToast.show();
			}
		}
	}

	private void setTimeText(String message) {
		if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(message);
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is recorded even when the view cannot be found, so it is still saved and
		// reapplied after recreation.
		statusText = trackTitle;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(trackTitle);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Playing counts only when the service plays this playlist. For example, playing=true
		// while the service plays another playlist still shows the play button.
		boolean isPlayingThisPlaylist = playing;
		if (isPlayingThisPlaylist) {
			isPlayingThisPlaylist = isPlayingThisPlaylist();
		}

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(isPlayingThisPlaylist ? View.GONE : View.VISIBLE);

 		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlayingThisPlaylist ? View.VISIBLE : View.GONE);
	}

	/**
	 * Runs every second while the service is playing, reading its position into the seek bar and
	 * time text. It reschedules itself through the seek bar, or through the time view without one,
	 * and stops once playback stops.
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
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Each tick toggles the time view's visibility: with blinkVisible false the view hides and the
	 * flag becomes true, and the next tick shows it again. It is started on pause and stopped on
	 * play, stop, preparing and destroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable() {
			@Override
			public void run() {
				if (timeCurrentView != null) {
					if (blinkVisible)
						timeCurrentView.setVisibility(View.VISIBLE);
					else
						timeCurrentView.setVisibility(View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service reference is stored before the now-playing update and the playlist
			// reconciliation below, which both need it.
			audioService = (AudioService) ((ServiceBinder)service).getService();
			serviceBound = true;

			updateNowPlaying();

			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty copy of this playlist, the activity
				// adopts the service's instance and the adapter shows it, so index and state are
				// shared. If the service's playlist is empty or missing, it gets the local one. A
				// different non-empty playlist is left in the service.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;

						audioService.updatePlaylist();
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					audioService.setAutoPlay(false);
				}

				if (playOnConnect) {
					playTrackAt(0);
					playOnConnect = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared. The audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).getService();
			cacheBound = true;

			// The cache service is given its data file name before the update task reads any
			// entries.
			audioCacheService.setItem("Radio3392_cache.dat");
			// A new task starts on every connection. Its radio field is set before execute because
			// doInBackground reads it at once.
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.radio = Radio3392.this;
			cacheUpdateTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBindingHandle = null;
		}
	};

	/**
	 * Asks the manager to load the saved playlist file no older than the given age. The answer
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent i = new Intent("com.mivorio.dev130378.app146691.Radio3392.PlaylistManager.action.LOAD", null, this, Radio3392_PlaylistManager.class);
		i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio3392_playlist.json");
		i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(i);
	}

	private void savePlaylistToFile() {
		Intent i = new Intent("com.mivorio.dev130378.app146691.Radio3392.PlaylistManager.action.SAVE", null, this, Radio3392_PlaylistManager.class);
		i.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio3392_playlist.json");
		// The playlist goes to the manager through its static setter before the SAVE action
		// starts, because the intent carries only the file name.
		Radio3392_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

}
