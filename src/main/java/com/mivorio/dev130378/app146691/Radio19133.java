/*
 * Lists the tracks of one radio playlist and controls a bound AudioService from that list, adding
 * per-track cache downloads, ringtone and share actions, and a track-information dialog. onCreate
 * either builds the playlist at once from resource arrays or asks Radio19133_PlaylistManager to
 * load or expand it, in which case PlaylistManagerReceiver installs the result later. onStart
 * binds the audio and cache services and registers three broadcast receivers, and onStop saves the
 * playlist and undoes each binding and registration. The playlist field is shared with the
 * service: on connection the activity either hands its list to an empty service or adopts the
 * service's copy of the same playlist, and service broadcasts then drive the title, time text,
 * seek bar and play/pause buttons. Track-info fields and dialog flags go into the saved-state
 * bundle, so an open dialog reappears with the same text after recreation.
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
 * Acts as the click listener for the play, pause and stop buttons wired in onCreate; the list, the
 * options menu and the context menu all operate on the same playlist field.
 */
public class Radio19133 extends SherlockListActivity implements View.OnClickListener {
	private static ThemeHelper.ActionBarStyler themeProvider = new ThemeHelper.ActionBarStyler();
	private static boolean initialized = true;
	/**
	 * -1 means "not yet resolved": onCreate replaces it with ThemeHelper.getThemeId, and the value
	 * is then reused for the action bar theme and for the app name in share texts.
	 */
	int actionBarColor = -1;

	/**
	 * Name of the SharedPreferences file that holds the shuffle and repeat modes as enum names;
	 * list scroll position goes to getPreferences instead.
	 */
	private final static String PREFS_OBJECT_KEY = "com.mivorio.dev130378.app146691.AudioActivity";
	private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private final static String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * File name passed to the playlist manager for LOAD, SAVE and EXPAND requests, so all three
	 * act on the same stored playlist.
	 */
	final static String PLAYLIST_NAME = "Radio19133_playlist.json";

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects; the
	 * audioService reference itself is kept until onDestroy.
	 */
	private boolean audioBound = false;
	private boolean cacheBound = false;
	private Parcelable listState;
	private Toast toast = null;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Set when bindService is issued and cleared in onStop, so onStart does not issue a second
	 * bind while the first connection is still pending.
	 */
	private boolean bindPending = false;
	/**
	 * These flags decide which context-menu entries appear and are checked again when an entry is
	 * chosen; with the values set here, ringtone, notification and alarm entries are not added and
	 * share is.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of attaching a
	 * ShareActionProvider to it.
	 */
	private boolean showShareAction = false;
	private boolean configRetained;
	private SeekBar seekBar;
	private ImageView albumArtView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	/**
	 * When true, the first point where both playlist and service are available starts track 0 and
	 * clears the flag; onCreate resets it to false.
	 */
	private boolean pendingSync;
	/**
	 * Added to adapter positions to get playlist indices in the click and context-menu handlers.
	 */
	private int listOffset;
	private boolean blinkVisible = false;
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable, since
	 * only such playlists can be expanded again.
	 */
	private boolean refreshActionPending;
	/**
	 * Remembers a request to show the refresh spinner made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle, kept even when no title view is found so it survives in
	 * the saved state.
	 */
	private String statusText;
	/**
	 * Created on the main thread during construction, so runnables posted to it from task
	 * callbacks run where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * True while the track-info dialog is open; the OK and cancel listeners clear it, and the
	 * bundle carries it across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose information is being fetched; onPrepareDialog for the progress dialog reads it
	 * to start the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * These strings are the text of the track-info dialog; an empty or null value hides the
	 * matching heading, divider and text view.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Volatile because the metadata callback may write it off the main thread; a request for this
	 * same URL skips the network fetch.
	 */
	volatile String lastErrorUrl;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info description, restored after recreation by a posted
	 * scrollTo.
	 */
	int trackInfoScrollY;
	private Playlist.PlaylistLoader playlistLoader;
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * Dialog ids for showDialog/removeDialog; DLG_CACHE_DOWNLOAD is package-visible while the
	 * other two are private.
	 */
	static final int DLG_CACHE_DOWNLOAD = 0;
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_GETTING_TRACK_INFO = 3;

	/**
	 * Context-menu group ids; they must differ from the CTX_GROUP values below because
	 * onContextItemSelected dispatches on the group id alone.
	 */
	private static final int RINGTONE = Menu.FIRST;
	private static final int NOTIFICATION_SOUND = Menu.FIRST + 1;
	private static final int ALARM_SOUND = Menu.FIRST + 2;
	private static final int SHARE = Menu.FIRST + 3;

	/**
	 * In each context-menu entry the group id names the action and the item id carries the adapter
	 * position of the pressed row.
	 */
	private static final int CTX_GROUP_TRACK_INFO = 6;
	private static final int CTX_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
	private static final int CTX_GROUP_CACHE_DOWNLOAD = 12;
	private static final int CTX_GROUP_CACHE_STOP = 13;
	private static final int CTX_GROUP_PLAY = 14;
	private static final int CTX_GROUP_CACHE_PLAY = 15;
	private static final int CTX_GROUP_PAUSE = 16;
	private static final int CTX_GROUP_STOP = 17;
	private static final int CTX_GROUP_RESTART = 18;
	private static final int CTX_GROUP_CACHE_DELETE = 19;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The controls layout is inflated into the music_controls stub; NO_ID keeps the ids inside
		// radio_controls, so later lookups such as R.id.play and R.id.track_title find them.
		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView) inflated.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// If ColorParser rejects the string, the exception is swallowed and the
						// title keeps its layout color.
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException ioe) {}
				}
			}
		}
		
		// Buttons are looked up only when still null; setPlayPauseVisibility repeats the same lazy
		// lookup, so either path can find them first.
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

		if (actionBarColor == -1) {
			actionBarColor = ThemeHelper.getThemeId(this);
		}
		final ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ThemeHelper.setupActionBar(bar, false, themeProvider.getStyle(this, "list"));
			ThemeHelper.applyTheme(this, bar, actionBarColor);
		}
		
		final ListView list = getListView();
		// Needed so a long press on a row reaches onCreateContextMenu.
		registerForContextMenu(list);

		View v = findViewById(R.id.background_frosting);
		if (v != null) {
			v.setBackgroundColor(0x7F333333);
		}
		
		// Becomes true when the saved state holds an item whose track-info fetch was in progress;
		// it and showingTrackInfo influence the playlist max age below.
		boolean showTrackInfo = false;
		// Restores the track-info dialog contents and the refresh flags written by
		// onSaveInstanceState; missing keys yield null, false or the given 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorUrl = savedInstanceState.getString("LastBad7Html");
			Parcelable p = savedInstanceState.getParcelable("GettingTrackInfo");
			if (p != null) {
				pendingItem = (AudioItem) p;
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);		
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle both shows the text and stores it back into statusText.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		pendingSync = false;
		// Only when the playlist manager is idle does the activity start its own work; otherwise a
		// LOAD or EXPAND already running will answer through PlaylistManagerReceiver.
		if (!Radio19133_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio19133_track_types, R.array.Radio19133_track_files);
			if (playlistExpandable) {
				refreshActionPending = true;
				// Asks the manager for the saved file with a maximum age of 24*60*60*1000 =
				// 86,400,000 ms, or 0 when a track-info dialog is being restored or was open.
				loadPlaylist(showingTrackInfo || showTrackInfo ? 0 : 24*60*60*1000); // 1 day
			} else {
				// Non-expandable playlists are built directly from the four resource arrays and
				// shown at once, with no manager round trip.
				playlist = new Playlist.PlaylistExpander(this)
						.setPath("Radio19133/radio_playlist_146691_130378_19133")
						.addTracks(this, R.array.Radio19133_track_files,
								R.array.Radio19133_track_titles,
								R.array.Radio19133_track_descriptions,
								R.array.Radio19133_track_types)
						.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
						.setShuffleMode(getShuffleMode())
						.setRepeatMode(Playlist.RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();
				populateList(list);
			}
		} else {
			// A restored bundle already carries playlistExpandable and the refresh flag, so they
			// are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio19133_track_types, R.array.Radio19133_track_files);
				refreshActionPending = playlistExpandable;
			}
			// An expansion already running gets its spinner back; the PLAYLIST_EXPANDED or ERROR
			// broadcast hides it.
			if (Radio19133_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentView = (LinearLayout) findViewById(R.id.contentLayout);
		ActivityHelper.onCreate(this, contentView);

		WindowHelper.setup(this);
		
		// The display rotation at creation is stored in lastRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		if (display != null) {
		    lastRotation = display.getRotation();
		}		
	}

	private boolean playlistExpandable;

	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityHelper.onStart(this);
		
		final ActionBar bar = getSupportActionBar();
		ThemeHelper.applyActionBarTheme(bar, actionBarColor);
		
	    // The play mode is re-read on every start, so a change made in preferences while stopped
	    // takes effect.
	    playerType = PodcastPreferences.getPlayMode(this);
		// Binding with the START action and PLAYER_TYPE 3; BIND_AUTO_CREATE creates the service if
		// needed, and onServiceConnected completes the setup.
		if (!audioBound && !bindPending) {
			bindPending = true;
			final Intent intent = new Intent("com.mivorio.dev130378.app146691.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service connection starts a CacheRefreshTask each time it connects.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so every start/stop pair registers exactly once.
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED");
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
			final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev130378.app146691.Radio19133.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app146691.Radio19133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app146691.Radio19133.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app146691.Radio19133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app146691.Radio19133.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}	
		
		// Refreshes the controls from audioService; it changes nothing until a service reference
		// exists and plays this playlist.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are re-read on restart, based on the manager's last status:
		// EXPANDED reruns expansion and SAVED reloads the file if under one day old.
		if (playlistExpandable) {
			ActivityHelper.onRestart();
			
			final PlaylistStatus status = Radio19133_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24*60*60*1000); // 1 day
			}
		}		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// listState is set by onRestoreInstanceState and applied once here, after the adapter has
		// been attached in onCreate.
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
		
		// Stores the list scroll position and the playlist state so populateList can restore the
		// scroll later.
		savePlaybackPosition();
		configRetained = false;
	}

	@Override
	protected void onUserLeaveHint() {
		if (audioService == null) {
			return;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Saves on every stop unless the manager is already saving or expanding; an expansion
		// started by expandPlaylist saves on its own through SAVE_AFTER_EXPANDING.
		if (playlistExpandable && !Radio19133_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// The refresh task reads this activity's service fields in the background, so it is
		// cancelled before the services are unbound.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		// bindPending is reset together with audioBound so the next onStart binds again.
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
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

		// Cleared so the next use looks the views up again; updatePlaybackUi also uses a null
		// trackTitleView as its cue to reset the title.
		trackTitleView = null;
		seekBar = null;
		
		// Also clears startProgressWhenReady, so a pending spinner request is not replayed after a
		// stop.
		hideRefreshProgress();
		
		ActivityHelper.onStop(this);
	}

	@Override
	protected void onDestroy() {
		ActivityHelper.onDestroy(this);
		
		super.onDestroy();
		// The blink timer and any track-info task would otherwise keep running and touching views
		// of the destroyed activity.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingItem = null;
		audioService = null;
		// Releases the album art drawables so they are not kept alive through the view.
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark again.
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// The list state is kept in the field as well as the bundle, so onResume can reapply it.
		listState = getListView().onSaveInstanceState();
		state.putParcelable("listState", listState);
		// Saving the pending item lets onCreate know a track-info fetch was in progress.
		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastErrorUrl);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is open; otherwise the key is
		// absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", refreshActionPending);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Read here rather than in onCreate and applied in onResume, once the list has its
		// adapter.
		listState = state.getParcelable("listState");
	}
	
	private void expandPlaylist() {
		// Expansion runs in Radio19133_PlaylistManager; the activity hands over an empty playlist
		// shell plus the resource array ids, and the filled list comes back via PLAYLIST_EXPANDED.
		final Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio19133.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio19133_PlaylistManager.class);
		// No tracks are added here, unlike the non-expandable branch of onCreate; the manager
		// fills the shell from the resource ids in the intent.
		final Playlist newPlaylist = new Playlist.PlaylistExpander(this)
				.setPath("Radio19133/radio_playlist_146691_130378_19133")
			.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
			.setShuffleMode(getShuffleMode())
			.setRepeatMode(Playlist.RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
		if (newPlaylist != null) {
			// The shell is published statically before the service starts, so the manager works on
			// this exact instance.
			Radio19133_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", R.array.Radio19133_track_files);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio19133_track_titles);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio19133_track_descriptions);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio19133_track_types);
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
			// Requests a save after expansion, which is why the PLAYLIST_EXPANDED handler does not
			// call savePlaylist itself.
			intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			// If the shell cannot be built, the list falls back to whatever playlist the field
			// currently holds.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			populateList(getListView());
		}
	}

	private void populateList(ListView list) {
		if (list == null) {
			return;
		}
		// The adapter is created on the first call and only given the new playlist on later calls,
		// so the list keeps its adapter across playlist replacements.
		if (getListAdapter() == null) {
			setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio19133));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the scroll stored by savePlaybackPosition; with nothing stored, index 0 and top
		// 0 show the start of the list.
		final SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			final int index = pref.getInt("listIndex", 0);
			final int top = pref.getInt("listTop", 0);
			getListView().setSelectionFromTop(index, top);
		}
		
		// pendingSync stays set until a service reference exists; then track 0 starts when the
		// service is stopped, or paused on a different playlist.
		if (pendingSync && playlist != null) {
			if (audioService != null) {
				final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrackAt(0);
				}
				pendingSync = false;
			}
		}
	}

	/**
	 * The adapter position is used as the playlist index here, so the adapter must present items
	 * in playlist order.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		final AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			// Hands over the whole playlist with the clicked index already set; TRACK_INDEX in the
			// intent names the same track again for the service.
			audioService.setPlaylist(playlist);
			audioService.updatePlaylist();
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the title view makes updatePlaybackUi reload the title from the service for
			// the new track.
			trackTitleView = null;
			// When not bound, the same play intent is used to bind; onServiceConnected then
			// refreshes the UI instead of the else branch.
			if (!audioBound) {
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	@Override
	protected void onListItemClick(final ListView list, final View view, final int position, final long id) {
		// Example: with listOffset 0, a tap on the third row gives index 2; negative results are
		// ignored.
		final int index = listOffset + position;
		if (index >= 0) {
			playTrackAt(index);
		}
		super.onListItemClick(list, view, position, id);
	}

	/**
	 * Applies the mode to the service and the playlist, then persists it; commit writes
	 * synchronously. Menu paths pass a null message, so no toast appears for them.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		final SharedPreferences settings = getSharedPreferences(PREFS_OBJECT_KEY, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the mode on both the activity's playlist and the service's playlist, which may be the
	 * same object after the service connection adopted it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.setShuffleMode(mode);
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} if (servicePlaylist != null) {
			servicePlaylist.setShuffleMode(mode);
		}
		
		final SharedPreferences settings = getSharedPreferences(PREFS_OBJECT_KEY, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Priority is the activity's playlist, then the service, then SEQUENTIAL; mode starts as null,
	 * so the outer test always passes.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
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
	 * Stores the first visible row and its pixel offset. Example: row 5 scrolled up by 20 px
	 * stores listIndex 5 and listTop -20, which setSelectionFromTop later reproduces.
	 */
	private void savePlaybackPosition() {
		final int index = getListView().getFirstVisiblePosition();
		final View view = getListView().getChildAt(0);
		// An empty list has no child, so 0 is stored as the offset.
		final int top = view == null ? 0 : view.getTop();
		final SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					// Playlist state is written only when a playlist exists; listIndex and listTop
					// are written regardless.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With showShareAction set, the provider gets a fresh intent from buildShareIntent each
		// time the menu is built.
		if (showShareAction) {
			final MenuItem item = menu.findItem(R.id.share);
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

		// The default menu is appended after the radio menu, so both contribute items to the same
		// bar.
		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item exists only when refreshActionPending; a spinner requested earlier is
		// started now that the item can hold it.
		if (refreshActionPending) {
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		case R.id.refresh:
			// Saves the scroll position first so the re-populated list returns to the same place
			// after expansion.
			savePlaybackPosition();
			expandPlaylist();
			handled = true;
			break;
			
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;
			
		// The shuffle cases leave handled false, so after the mode changes the item is still
		// offered to ThemeHelper and super.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		// Repeat changes are accepted only when a playlist exists; otherwise the item falls
		// through to the handlers below.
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

		case R.id.goto_current_track:
			AudioService service = null;
			if (playlist != null) {
				service = audioService;
				// isPlaylistPlaying guarantees the service is non-null before it is dereferenced;
				// the list jumps to the service's current index, and any other case shows the
				// no-current-track toast.
				if (isPlaylistPlaying() && service.hasTrack() && service.getPlaylist().getCurrentIndex() != -1) {
					getListView().setSelection(service.getPlaylist().getCurrentIndex());
					handled = true;
				}
			}
			if (!handled) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
		}

		// Each handler is tried in order, and the first that returns true stops the chain.
		if (handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	private boolean isPlaylistPlaying() {
		// Compares by isSamePlaylist, so a service holding a different instance of the same
		// playlist still counts as playing it.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// menuInfo is cast without a check, since the menu is registered only on the list view.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final int index = info.position + listOffset;
		// No menu entries are added for an index the playlist rejects.
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(CTX_GROUP_TRACK_INFO, info.position, Menu.NONE, R.string.audio_context_menu_track_info);
				// Cache entries only for tracks that can be downloaded.
				if (item.isDownloadable() && !item.getType().isLiveStream()) {
					menu.add(CTX_GROUP_CACHE_DOWNLOAD_AND_PLAY, info.position, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(CTX_GROUP_CACHE_DOWNLOAD, info.position, Menu.NONE, R.string.audio_context_menu_download);
					menu.add(CTX_GROUP_CACHE_STOP, info.position, Menu.NONE, R.string.audio_context_menu_cancel_download);
					menu.add(CTX_GROUP_RESTART, info.position, Menu.NONE, R.string.audio_context_menu_reset_position);
					menu.add(CTX_GROUP_CACHE_DELETE, info.position, Menu.NONE, R.string.audio_context_menu_delete_download);
				}
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires telephony, matching the check in setAsRingtone.
			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(RINGTONE, info.position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(NOTIFICATION_SOUND, info.position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ALARM_SOUND, info.position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE, info.position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		final int id = item.getItemId();
		// -1 is treated as a missing position and left to super.
		if (id != -1) {
			final int index = listOffset + id;
			switch (item.getGroupId()) {
			case RINGTONE:
				if (ringtoneEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;
			case NOTIFICATION_SOUND:
				if (notificationEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;
			case ALARM_SOUND:
				if (alarmEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;
			case SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem trackInfo = playlist.getItem(index);
						if (trackInfo != null) {
							String subject = describeTrack(trackInfo);
							// describeTrack builds the shared text; the app-name fallback covers a
							// zero-length result.
							if (subject.length() == 0) {
								subject = getString(R.string.listening_to, ThemeHelper.getAppName(this, actionBarColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, subject);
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
			case CTX_GROUP_TRACK_INFO:
				if (playlist != null) {
					final AudioItem trackInfo = playlist.getItem(index);
					if (trackInfo != null) {
						trackInfo.getType().isLiveStream();
						// pendingItem must be set before showDialog, because onPrepareDialog reads
						// it to start the fetch.
						pendingItem = trackInfo;
						showDialog(DLG_GETTING_TRACK_INFO);
					}
				}
				handled = true;
				break;
			case CTX_GROUP_CACHE_DOWNLOAD_AND_PLAY:
				handled = true;
				if (playlist != null) {
					final AudioItem trackInfo = playlist.getItem(index);
					if (trackInfo != null && trackInfo.isDownloadable() && !trackInfo.getType().isLiveStream()) {
						// A bound cache service is called directly; otherwise the request goes
						// through startService with the same URI and autoplay choice as extras.
						if (cacheService != null) {
							cacheService.download(trackInfo.getUri(), false, true);
						} else {
							final Intent intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", trackInfo.getUri());
							intent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case CTX_GROUP_CACHE_DOWNLOAD:
				handled = true;
				if (playlist != null) {
					final AudioItem trackInfo = playlist.getItem(index);
					if (trackInfo != null && trackInfo.isDownloadable() && !trackInfo.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(trackInfo.getUri(), false, false);
						} else {
							final Intent intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", trackInfo.getUri());
							intent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case CTX_GROUP_CACHE_STOP:
				handled = true;
				// Cancelling needs a bound cache service; there is no intent fallback here, unlike
				// download and delete.
				if (playlist != null && cacheService != null) {
					final AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						cacheService.cancelDownload(item2.getUri());
					}
				}
				break;
			case CTX_GROUP_CACHE_DELETE:
				handled = true;
				if (playlist != null) {
					final AudioItem trackInfo = playlist.getItem(index);
					if (trackInfo != null) {
						if (cacheService != null) {
							cacheService.delete(trackInfo.getUri());
						} else {
							final Intent intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", trackInfo.getUri());
							startService(intent);
						}
					}
				}
				break;
			case CTX_GROUP_PLAY:
				handled = true;
				playTrackAt(index);
				break;
			case CTX_GROUP_CACHE_PLAY:
				handled = true;
				playTrackAt(index);
				break;
			case CTX_GROUP_PAUSE:
				handled = true;
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.updatePlaylist();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case CTX_GROUP_STOP:
				handled = true;
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.updatePlaylist();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case CTX_GROUP_RESTART:
				handled = true;
				// If the row is the service's current track, playback is reset and its stored
				// progress zeroed; any other row only has its progress zeroed. Either way the list
				// is redrawn.
				if (audioService != null && playlist != null) {
					boolean needSyncListView = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						needSyncListView = true;
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);
						audioService.reset();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						needSyncListView = true;
					}
					if (needSyncListView) {
						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Clears the task and pending item first, then posts the UI work to the handler, since the
	 * metadata callback may not run on the main thread.
	 */
	private void loadTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DLG_GETTING_TRACK_INFO);
					// Compared by reference, so only the shared ShoutcastInfo.empty() instance
					// counts as no metadata.
					if (info != null && info != ShoutcastInfo.empty()) {
						String lineDelim = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// Example: item "Radio" with song "Tune" gives "Radio", two line
							// separators, then "Tune"; an empty song title leaves just "Radio".
							trackInfoTitle = item.getTitle() + lineDelim + lineDelim + info.getSongTitle();
						} else {
							trackInfoTitle = item.getTitle();
						}
						// A non-zero status shows the online text, zero the offline text; listener
						// counts and bitrate follow, one per line.
						final StringBuilder shoutcast = new StringBuilder()
						.append(info.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
						.append(lineDelim)
						.append(getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners())).append(lineDelim)
						.append(getString(R.string.metadata_peak_listeners, info.getPeakListeners())).append(lineDelim)
						.append(getString(R.string.metadata_max_listeners, info.getMaxListeners())).append(lineDelim)
						.append(getString(R.string.metadata_bitrate, info.getBitrate()));
						trackInfoShoutcast = shoutcast.toString();
					} else {
						trackInfoTitle = item.getTitle();
						trackInfoShoutcast = "";
					}
					// Stream metadata has no artist, album or year, so those sections are blanked
					// and hidden by onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.getDescription();
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
					isNewErrorUrl(item.getUri());
				}});
		}
	}

	/**
	 * True when url is non-null and differs from the last failing URL; null returns false.
	 * Example: after onError records URL X, a later request for X gets empty info without a
	 * network call.
	 */
	private boolean isNewErrorUrl(String url) {
		if (url != null && !url.equals(lastErrorUrl)) {
			return true;
		}
		return false;
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DLG_CACHE_DOWNLOAD:
				dialog = DialogFactory.create(this);
				break;
			case DLG_TRACK_INFO:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// showDialog keeps the created dialog, so this view is inflated once and its text
				// is filled in onPrepareDialog on every show.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							// Both OK and cancel clear the flag, so a closed dialog is not
							// reopened after recreation.
							showingTrackInfo = false;
							}})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
							}})
					.create();
			}
			break;
			case DLG_GETTING_TRACK_INFO:
				ProgressDialog pdialog = new ProgressDialog(this);
				dialog = pdialog;
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running task and removes the dialog, so the next
						// request creates a new progress dialog and a new fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DLG_GETTING_TRACK_INFO);
						}
					}});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DLG_TRACK_INFO:
				// Set title
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							// A missing or empty title is replaced by the no-title string rather
							// than hidden like the other sections.
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
	
					// Set artist
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
	
					// Set album
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
	
					// Set year
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
	
					// Set Shoutcast heading
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
	
					// The description section also restores the saved scroll offset.
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the view has been laid out
								// with the new text; scrolling earlier would have nothing to
								// scroll.
								scrollView.post(new Runnable() {
					                public void run() {
					                    scrollView.scrollTo(0, trackInfoScrollY);
					                }
					            });
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DLG_GETTING_TRACK_INFO:
				// Because the fetch starts here rather than at the menu click, showing this dialog
				// with pendingItem set starts or restarts the request.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.getType().isLiveStream()) {
						// A URL that previously failed skips the metadata request and shows the
						// dialog with empty stream information.
						if (isNewErrorUrl(item.getUri())) {
							pendingItem = item;
							ShoutcastTask.MetadataCallback callback = new ShoutcastTask.MetadataCallback() {
								public void onMetadata(ShoutcastInfo info) {
									loadTrackInfo(item, info);
								}
								// Only codes -1 and -3 record the URL as failing; any other code
								// leaves it eligible for a later request.
								public void onError(String url, int code) {
									switch (code) {
									case -3:
									case -1:
										lastErrorUrl = url;
										break;
									}
								}};
							ShoutcastTask shoutcastTask = new ShoutcastTask(callback);	
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(item.getUri());
						} else {
							loadTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						pendingItem = item;
						// Shared by the asset and remote tasks: it closes the progress dialog,
						// fills the fields, and shows the info dialog; a null TrackInfo leaves
						// artist, album and year empty.
						TrackInfoCallback callback = new TrackInfoCallback() {
				        	public void onTrackInfo(TrackInfo info) {
				        		removeDialog(DLG_GETTING_TRACK_INFO);
								pendingItem = null;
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
								trackInfoTask = null;
								showDialog(DLG_TRACK_INFO);
				        	}};

				        if (item.isAsset()) {
				        	AssetInfoTask assetInfoTask = new AssetInfoTask(callback);	
				        	trackInfoTask = assetInfoTask;
				        	try {
				        		String assetPath = item.getUri();
				        		// Assets are opened relative to the playlist folder when one is
				        		// set. Example: folder "music" and URI "a.mp3" open "music/a.mp3".
				        		final String folder = playlist != null ? playlist.getFolder() : null;
				        		if (folder != null && !"".equals(folder)) {
				        			assetPath = folder + "/" + assetPath;
				        		}
				        		AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
				        		assetInfoTask.execute(descriptor);
				        	} catch (IOException ioe) {
				        		ioe.printStackTrace();
				        		trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(DLG_GETTING_TRACK_INFO);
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
											showDialog(DLG_TRACK_INFO);
									}});
								}
				        	}
				        } else {
				        	RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);	
				        	trackInfoTask = remoteInfoTask;
				        	remoteInfoTask.execute(item.getUri());
				        }
					}
				} else {
					// With no pending item there is nothing to fetch, so the progress dialog is
					// removed and a toast shown.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(DLG_GETTING_TRACK_INFO);
								Toast.makeText(Radio19133.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
								}});
					}
				}
				break;
		}
	}

	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhoneAvailable() {
		// Returns true when no telephony manager is available or the phone type is anything but
		// PHONE_TYPE_NONE; only a device that reports no phone radio yields false.
		TelephonyManager tel = (TelephonyManager)getSystemService("phone");
		if (tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	private void setAsRingtone(int genericIndex, int ringtoneType) {
		// Requires mounted external storage, a valid index and a non-live item; a ringtone on a
		// device without telephony is refused. Otherwise the item, folder and type go to
		// SetRingtoneService, whose result arrives via SetRingtoneReceiver.
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(genericIndex)) {
					item = playlist.getItem(genericIndex);
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_FOLDER",  playlist.getFolder());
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value, so
	 * callers pass only those three.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
		default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}
	
	private Intent buildShareIntent() {
		String txt = "";
		// Use the service's now-playing text if it is active, otherwise the list's current item
		if (audioService != null && audioService.hasTrack()) {
			// The now-playing text is used unless it is empty or equals the no-track string, which
			// would make a meaningless message.
			String station = audioService.getNowPlayingText();
			if (station != null && station.length() > 0 &&
					!station.equals(getString(R.string.no_track))) {
				txt = getString(R.string.listening_to, station);
			}
			AudioItem playing = audioService.getCurrentItem();
			// The current item's URI is appended, separated by a space when text came before it.
			if (playing != null && playing.hasUrl()) {
				if (txt.length() > 0) {
					txt += " ";
				}
				txt += playing.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// Without an active service track, the list's current item is described instead.
			txt = describeTrack(playlist.getCurrentItem());
		}
		// Falls back to the app name when neither source produced text.
		if (txt.length() == 0) {
			txt = getString(R.string.listening_to, ThemeHelper.getAppName(this, actionBarColor));			
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, txt);
		return intent;
	}

	/**
	 * Example: title "Song", line1 "A", empty line2 and line3 "C" give "Song (A, C)", plus a space
	 * and the URI when hasUrl. A title-less item uses its URI alone. The result is always
	 * wrapped in listening_to, even for a null item.
	 */
	private String describeTrack(AudioItem item) {
		String txt = "";
		if (item != null) {
			txt = item.getTitle();
			if (txt != null && txt.length() > 0) {
				final String line1 = item.getArtist();
				final String line2 = item.getAlbum();
				final String line3 = item.getYear();
				final boolean hasLine1 = line1 != null && line1.length() > 0;
				final boolean hasLine2 = line2 != null && line2.length() > 0;
				final boolean hasLine3 = line3 != null && line3.length() > 0;
				if (hasLine1 || hasLine2 || hasLine3) {
					txt += " (";
					if (hasLine1) {
						txt += line1;
						if (hasLine2) {
							txt += ", " + line2;
						}
						if (hasLine3) {
							txt += ", " + line3;
						}
					} else if (hasLine2) {
						txt += line2;
						if (hasLine3) {
							txt += ", " + line3;
						}
					} else if (hasLine3) {
						txt += line3;
					}
					txt += ")";
				}
				if (item.hasUrl()) {
					if (txt.length() > 0) {
						txt += " ";
					}
					txt += item.getUri();
				}
			} else {
				final String url = item.getUri();
				if (url != null && url.length() > 0) {
					txt = item.getUri();
				} else {
					txt = "";
				}
			}
		}
		return getString(R.string.listening_to, txt);
	}

	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play sends the playlist's current index, or 0 without a playlist, so the service
			// starts from the track the list points at.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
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
				// Previous and next go to the service only while it plays this playlist; otherwise
				// they just move the playlist cursor and redraw the list, without starting
				// playback.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();					
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();					
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
				// back to it.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; without a playlist the cycle
				// starts from OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
				switch(mode) {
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
     * The refresh item is created only in onCreateOptionsMenu, which can run after this call, so
     * the flag defers the spinner until then.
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
     * Clears the deferred request as well, so a later menu build does not bring the spinner back.
     */
    private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
    	public void onReceive(Context context, Intent intent) {
    		final String action = intent.getAction();
    		boolean needRefreshListView = false;
    		// Broadcasts are ignored unless the service is playing this activity's playlist, so
    		// another list's playback leaves these controls unchanged.
    		if (isPlaylistPlaying()) {
    			if ("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED".equals(action)) {
    				final String stateName = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.STATE");
    				final int playerTypeValue = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 0);
    				// The STATE extra must hold the exact name of a PlaybackState constant, as
    				// Enum.valueOf requires.
    				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
    				switch (state) {
    				// Preparing shows the service's title, switches to the pause button, stops any
    				// blinking and resets the seek bar and time to 0:00.
    				case Preparing:
    					if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
    					}
						setPlayPauseVisibility(true);
						if (blinkTimer != null && timeCurrentView != null) {
			    			blinkTimer.stop();
			    			timeCurrentView.setVisibility(View.VISIBLE);
			    		}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
    				case Playing:
    					// updatePlaybackUi restarts the one-second progress updater for the new
    					// playing state.
    					updatePlaybackUi();
						setPlayPauseVisibility(true);
						if (blinkTimer != null && timeCurrentView != null) {
			    			blinkTimer.stop();
			    			timeCurrentView.setVisibility(View.VISIBLE);
			    		}
    					break;
					case Paused:
						setPlayPauseVisibility(false);
						if (blinkTimer != null) {
			    			// While paused, the time text blinks on and off via blinkTimer.
			    			blinkTimer.start();
			    		}
						break;
					case Stopped:
						// seekBar is nulled in onStop, so it is looked up again here before being
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						setPlayPauseVisibility(false);
						if (blinkTimer != null && timeCurrentView != null) {
			    			blinkTimer.stop();
			    			timeCurrentView.setVisibility(View.VISIBLE);
			    		}
						// The title is blanked on stop unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
    				// Each state change redraws the list so the row indicators follow the service.
    				needRefreshListView = true;
    			} else if ("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED".equals(action)) {
        			// The reported position updates the seek bar when present and always updates
        			// the time text.
        			if (seekBar != null) {
        				final int position = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
        				seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
	    				final int position = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
    			} else if ("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text becomes the no-track string. Example: while
					// stopped with the title showing a station name, a new non-empty text is
					// replaced by "" instead.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTrackTitle(text);
    			} else if ("com.mivorio.dev130378.app146691.broadcast.ERROR".equals(action)) {
    				final String error = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE");
    				// An error message replaces the track title in the controls.
    				if (error != null) {
    					setTrackTitle(error);
    				}
    			}
    		}
			if (needRefreshListView) {
				final BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
    	}
    }
	
    public class SetRingtoneReceiver extends BroadcastReceiver {
    	public void onReceive(Context context, Intent intent) {
    		final String action = intent.getAction();
    		if ("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET".equals(action)) {

    		} else if ("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR".equals(action)) {
    		}
    	}
    }
	
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	public void onReceive(Context context, Intent intent) {
    		final String action = intent.getAction();
    		if ("com.mivorio.dev130378.app146691.Radio19133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			// Hand the new list to the service only if it already plays this list (or none)
    			boolean updateService = true;
    			// && binds tighter than ||, so updateService stays true when the service holds no
    			// playlist or the same one as before, and becomes false when the service is null
    			// or plays another list.
    			if (audioService == null || audioService.getPlaylist() != null
    					&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
    				updateService = false;
    			}
    			
    			final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    			// The shuffle mode is read before the field is replaced, so the old playlist's
    			// mode carries over to the loaded one; repeat is reset to OFF.
    			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        		Playlist loadedList = Radio19133_PlaylistManager.getCurrentPlaylist();
    			if (loadedList != null) {
    				playlist = loadedList;
    				playlist.setRepeatMode(repeatMode);
    				playlist.setShuffleMode(shuffleMode);
    				syncServicePlaylist(playlist);
    				populateList(getListView());
    				// The loaded list is written straight back through the manager, republishing
    				// it as its current playlist.
    				savePlaylist();
    				if (updateService) {
	    				audioService.setPlaylist(playlist);
	    				audioService.updatePlaylist();
    				}
    				updatePlaybackUi();
					// If the service was already paused on this list, the time text starts
					// blinking at once, as a Paused broadcast would do.
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
			    			blinkTimer.start();
			    		}
					}
    			}
    		} else if ("com.mivorio.dev130378.app146691.Radio19133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// With no usable saved file, the playlist is rebuilt from the resource arrays
    			// instead.
    			expandPlaylist();
    		} else if ("com.mivorio.dev130378.app146691.Radio19133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			// Hand the new list to the service only if it already plays this list (or none)
    			boolean updateService = true;
    			if (audioService == null || audioService.getPlaylist() != null
    					&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
    				updateService = false;
    			}
    			
    			final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        		Playlist loadedList = Radio19133_PlaylistManager.getCurrentPlaylist();
    			if (loadedList != null) {
    				playlist = loadedList;
    				playlist.setRepeatMode(repeatMode);
    				playlist.setShuffleMode(shuffleMode);
    				syncServicePlaylist(playlist);
    				populateList(getListView());
    				// No save here, because expandPlaylist asked the manager to save after
    				// expanding.
    				if (updateService) {
	    				audioService.setPlaylist(playlist);
	    				audioService.updatePlaylist();
    				}
    			}
        		// The spinner is hidden whether or not the expanded playlist was available.
        		hideRefreshProgress();
    		} else if ("com.mivorio.dev130378.app146691.Radio19133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    		} else if ("com.mivorio.dev130378.app146691.Radio19133.PlaylistManager.broadcast.ERROR".equals(action)) {
    			final String status = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS");
    			if (status != null) {
    				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
    				// hides the spinner.
    				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
    				switch (playlistStatus) {
					case ERROR_EXPANDING: hideRefreshProgress(); break;
					default: break;
    				}
    			}
    		}
    	}
    }
	
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	Radio19133 activity;
    	public void onReceive(Context context, Intent intent) {
    		final Radio19133 activity = this.activity;
    		if (activity == null) {
    			return;
    		}
		}
	}

    // Moves the service onto the new list, keeping its current track and state when the lists match
    private void syncServicePlaylist(Playlist newPlaylist) {
		// Called after the playlist field has been replaced by newPlaylist, so the isEqualTo test
		// below compares the service's list with the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				if (!oldPlaylist.isEqualTo(playlist)) {
					// A service playing a different playlist is left untouched, including its own
					// list.
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keeps the old index if it still points at the service's current item;
					// otherwise searches the new list by item, then by URI, giving -1 when neither
					// finds it.
					int position = oldPlaylist.getCurrentIndex();
					if (position == -1 || !AudioItem.areSame(oldPlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							position = newPlaylist.indexOf(serviceItem);
							if (position == -1) {
								position = newPlaylist.indexOfUri(serviceItem.getUri());
							}
						} else {
							position = -1;
						}
					}
					// An index the new list rejects, such as -1, leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				// The new list takes over the service's playback state so its rows show the right
				// state.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
    }

    private boolean cachedFileExists(String uri) {
		// False when the cache service is unbound or the URI empty; otherwise the service maps the
		// URI to a cache path and the file's existence decides.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
		final Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio19133.PlaylistManager.action.LOAD", null, this, Radio19133_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);		
	}

    private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio19133.PlaylistManager.action.SAVE", null, this, Radio19133_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		// The playlist is published as the manager's current playlist before SAVE is sent, since
		// the intent carries only the file name.
		Radio19133_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);		
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// The binder must be a ServiceBinder that returns an AudioService; any other binder
			// fails this cast.
			audioService = (AudioService) ((ServiceBinder) service).getService();
			audioBound = true;
			updatePlaybackUi();
			
			// Resuming onto a paused service starts the blinking time text immediately, without
			// waiting for a broadcast.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
	    			blinkTimer.start();
	    		}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist(); 
				// An empty service takes this list. A service already holding the same playlist is
				// adopted instead, so the index and state come from the service and the adapter
				// shows that list.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Same playlist: take over the service's list
						playlist = servicePlaylist;
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A sync requested before the service connected starts track 0 now and is then
				// cleared.
				if (pendingSync) {
					playTrackAt(0);
					pendingSync = false;
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			audioBound = false;
		}
	};	

	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			cacheBound = true;
			// Selects the cache's state file before the refresh task reads cache entries.
			cacheService.setItem("Radio19133_cache.dat");
			// The task gets the activity reference directly because it reads the playlist and
			// services from the background thread.
			cacheRefreshTask = new CacheRefreshTask();
			cacheRefreshTask.activity = Radio19133.this;
			cacheRefreshTask.execute();
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Losing the cache service also drops the playlist loader reference.
			playlistLoader = null;
		}
	};	

    /**
     * Each tick flips the time text between visible and invisible; blinkVisible holds the
     * visibility for the next tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
            public void run() {
		    	if (timeCurrentView != null) {
		    		if (blinkVisible) {
		    			timeCurrentView.setVisibility(View.VISIBLE);
		    		} else {
		    			timeCurrentView.setVisibility(View.INVISIBLE);
		    		}
		    		blinkVisible = !blinkVisible;
		    	}
            }});

	/**
	 * Runs once a second while the service is playing and reposts itself only then, so the chain
	 * ends by itself after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
			public void run() {
				if (audioService != null) {
					if (seekBar != null) {
						final int position = audioService.getPosition();
						// A position of -1 shows 0:00; the seek bar is still given -1 as its
						// progress.
						if (position != -1) {
							seekBar.setProgress(position);
							final CharSequence time = TimeFormatter.format(position);
							setTimeText(time);
						} else {
							seekBar.setProgress(position);
							setTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000); // 1 second!
						}
					} else {
						final int position2 = audioService.getPosition();
						if (position2 != -1) {
							final CharSequence time2 = TimeFormatter.format(position2);
							setTimeText(time2);
						} else {
							setTimeText("0:00");
						}

						if (audioService.isPlaying()) {
							// Without a seek bar the repost goes through the time view instead.
							timeCurrentView.postDelayed(progressUpdater, 1000); // 1 second!
						}
					}
				}
		    }
		};

	/**
	 * Reconciles every playlist item's cache entry with the files on disk and with the service's
	 * current playback. Cancellation is checked before each item, and the result says whether any
	 * entry changed.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Radio19133 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean cacheChanged = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean downloadQueued = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, items are compared with
					// AudioItem.empty() rather than the service's current item.
					AudioItem playlistItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.getUri();
							boolean itemIsPlayingOrPaused = item.isSameAs(playlistItem);
							String value = uri;
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(value);
								if (cacheItem.isCached()) {
									// A cached flag is cleared when caching is disabled or the
									// cached file is gone.
									if (!cacheEnabled || !activity.cachedFileExists(value)) {
										activity.cacheService.setCached(value, false);
										cacheChanged = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.getState();
								// Queued entries start downloading only while automatic downloads
								// are enabled, and only for downloadable, non-live items.
								if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.getType().isLiveStream()) {
										activity.cacheService.download(item.getUri(), false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING entry that is not the service's
									// current track is set to STOPPED.
									if (!playlistPlaying || !itemIsPlayingOrPaused) {
										activity.cacheService.setState(value, CacheItem.CacheState.STOPPED);
										cacheChanged = true;
									}
								}
							}
							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playlistPlaying && itemIsPlayingOrPaused) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(value, CacheItem.CacheState.STREAMING);
										cacheChanged = true;
									} else {
										activity.cacheService.setState(value, CacheItem.CacheState.PLAYING);
										cacheChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(value, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the cached-flag check runs.
					int listSize = activity.playlist.size();
					for (int i = 0; i < listSize; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.getUri();
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem2 = activity.cacheService.getItem(uri);
								if (cacheItem2.isCached() && (!cacheEnabled || !activity.cachedFileExists(uri))) {
									activity.cacheService.setCached(uri, false);
									cacheChanged = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean cacheChanged = (Boolean) result;
			// The list is redrawn only when the task finished uncancelled and changed at least one
			// entry.
			if (isCancelled() || !cacheChanged.booleanValue()) {
				return;
			}
			final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}

	};

	private void setPlayPauseVisibility(boolean playing) {
		// Exactly one of play and pause is visible; pause appears only when playing is true and
		// the service is playing this playlist.
		boolean actuallyPlaying = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (actuallyPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}			
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (actuallyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    private void showToast(final String msg) {
		if (msg != null && msg.length() > 0) {
			// A single Toast is reused, so a new message replaces the visible one instead of
			// queuing behind it.
			if (toast == null) {
				toast = Toast.makeText(Radio19133.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

    /**
     * The time view is looked up lazily, so this works before and after the controls stub is
     * inflated.
     */
    private void setTimeText(CharSequence timeText) {
    	if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
    	}
    	if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
    	}
    }

    private void setTrackTitle(String title) {
    	// statusText is updated even when no title view exists, so the saved state still holds the
    	// latest text.
    	statusText = title;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
	    	trackTitleView.setText(title);
    	}
    }

    /**
     * The running track-info fetch; it is cancelled on progress-dialog cancel and in onDestroy,
     * and cleared when its result arrives.
     */
    TrackInfoTask trackInfoTask;

    private void updatePlaybackUi() {
    	// Does nothing unless the service is playing this activity's playlist.
    	if (audioService != null && isPlaylistPlaying()) {
    		if (audioService.hasTrack()) {
	        	// The title is reloaded only when the title view reference was cleared, as onStop
	        	// and playTrackAt do, so a newer broadcast title is not overwritten.
	        	if (trackTitleView == null) {
	        		setTrackTitle(audioService.getNowPlayingText());
	        	}
				final int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
        		if (audioService.isPlaying()) {
        			if (timeCurrentView != null) {
        				// Removing before posting keeps a single updater chain even when this
        				// method runs several times.
        				timeCurrentView.removeCallbacks(progressUpdater);
        				timeCurrentView.postDelayed(progressUpdater, 1000); // 1 second!
        			}
        		}
    		} else {
    			setTimeText("0:00");
    		}
    		// The buttons follow the service's current playing flag.
    		setPlayPauseVisibility(audioService.isPlaying());
    	}
    }

}
