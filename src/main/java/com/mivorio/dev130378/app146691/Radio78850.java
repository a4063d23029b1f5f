/*
 * An Android list activity that shows a radio playlist, drives playback through a bound
 * AudioService and manages downloads through a bound AudioCacheService. When the track resources
 * need expansion, the playlist is built off-screen by Radio78850_PlaylistManager: loadPlaylist,
 * expandPlaylist and savePlaylist send it intents, and its PLAYLIST_* broadcasts arrive in
 * PlaylistManagerReceiver, which swaps in the new list, carries the service's current track over
 * and refreshes the adapter. Otherwise onCreate builds the playlist straight from resource arrays.
 * onStart binds both services and registers the receivers, and onStop undoes each of those steps.
 * Track details go context menu, then progress dialog, then background task, then callback, then
 * the notice dialog, which onPrepareDialog fills from the track* fields.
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
import com.mivorio.dev130378.app146691.AudioService.PlaybackState;
import com.mivorio.dev130378.app146691.CacheItem.CacheState;
import com.mivorio.dev130378.app146691.Playlist.AdvanceMode;
import com.mivorio.dev130378.app146691.Playlist.RepeatMode;
import com.mivorio.dev130378.app146691.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio78850 extends SherlockListActivity implements View.OnClickListener
{
	private static boolean enabled = true;
	/**
	 * Static, so every instance of the activity shares one styler; onCreate asks it for the "list"
	 * style when setting up the action bar.
	 */
	private static ThemeHelper.ActionBarStyler actionBarStyler = new ThemeHelper.ActionBarStyler();
	/**
	 * -1 means the theme has not been resolved yet; onCreate then fills it from
	 * ThemeHelper.getThemeId, and the value is later passed to every theming and app-name call.
	 */
	int themeColor = -1;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info dialog's scroll view; onSaveInstanceState captures
	 * it only while the dialog is showing, and onPrepareDialog scrolls back to it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the notice dialog, filled by loadTrackInfo or the TrackInfoCallback and saved
	 * across recreation; a null or empty value hides that group's heading, rule and body.
	 */
	String trackTitle, trackAlbum, trackArtist, trackYear;
	String trackShoutcast, trackDescription;
	/**
	 * Item whose details are being fetched; saved as "GettingTrackInfo", and a non-null restored
	 * value makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * Task currently fetching track details, kept so that cancelling the progress dialog or
	 * destroying the activity can cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Stream URL whose metadata request failed with code -1 or -3; isNewHtml compares against it
	 * so that URL is not fetched again. Volatile makes a write from the metadata callback visible
	 * to the next reader on any thread.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the resource arrays say the tracks must be expanded by the playlist manager; it
	 * selects the asynchronous load/expand path, saving in onStop, and the refresh handling in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, updateListAdapter and the service connection restart playback at track 0 and then
	 * clear it; onCreate resets it to false.
	 */
	private boolean needsPlaybackSync;
	private boolean retainingInstance;
	/**
	 * List scroll state from onSaveInstanceState or onRestoreInstanceState; onResume applies it
	 * once and clears it so a later resume does not jump back.
	 */
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenActionReady records a spinner request made before the refresh menu item
	 * exists; onCreateOptionsMenu honours it. needRefreshAction decides whether the refresh item
	 * is kept in the menu at all.
	 */
	private boolean startProgressWhenActionReady, needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Added to every list row position to turn it into a playlist index, both on click and in the
	 * context menu.
	 */
	private int playlistOffset;
	private Playlist playlist;
	/**
	 * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int progressDialogNumber = 0,
			noticeDialogNumber = 2, trackInfoDialogNumber = 3;
	/**
	 * Context menu group ids. Each menu item's id is the row position, so onContextItemSelected
	 * gets the action from the group and the track from the id plus playlistOffset.
	 */
	private static final int CONTEXTGROUP_RING = 1, CONTEXTGROUP_NOTIFY = 2,
			CONTEXTGROUP_ALARM = 3, CONTEXTGROUP_SHARE = 4,
			CONTEXTGROUP_TRACKINFO = 6, CONTEXTGROUP_DOWNLOAD = 11,
			CONTEXTGROUP_CACHE = 12, CONTEXTGROUP_STOPCACHE = 13,
			CONTEXTGROUP_PLAY = 14, CONTEXTGROUP_PAUSE = 16,
			CONTEXTGROUP_STOP = 17, CONTEXTGROUP_ENQUEUE = 18,
			CONTEXTGROUP_REMOVECACHE = 19;
	/**
	 * Set to null when the cache service disconnects.
	 */
	private Playlist.PlaylistLoader cacheReceiverHolder;
	private ImageView albumArt;
	private ImageButton playButton, pauseButton, stopButton;
	private SeekBar seekBar;
	private TextView titleText, timeText;
	// ------------------------------------------------------------
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the previous one
	 * instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * bindRequested stops onStart from calling bindService again while a bind is pending;
	 * serviceBound is set by the connection callback. onStop resets both after unbinding.
	 */
	private boolean serviceBound = false, bindRequested = false;
	/**
	 * Gate the ringtone, notification, alarm and share entries in the context menu and their
	 * handlers.
	 */
	private boolean ringtoneEnabled = false, notificationEnabled = false,
			alarmEnabled = false, shareEnabled = true;
	private boolean shareInMenu = false;
	private boolean blinkVisible = false;
	/**
	 * Created along with the activity, so posted runnables run on the main thread; loadTrackInfo
	 * and the error paths use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation = -1;

	// Toggles the elapsed time display on and off while playback is paused.
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (timeText != null)
			{
				// Each tick sets visibility from blinkVisible and then flips it, so consecutive
				// ticks alternate visible and invisible; the Playing, Preparing and Stopped states
				// stop the timer and force the text visible.
				if (blinkVisible)
					timeText.setVisibility(View.VISIBLE);
				else
					timeText.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.audio_list);
		// The playback controls live in a ViewStub; it is inflated with the radio layout here, and
		// hidden if inflation yields no view.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID lets the inflated layout keep its own root id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
			else
			{
				TextView title = (TextView) inflated
						.findViewById(R.id.track_title);
				if (title != null)
				{
					// ColorParser rejects a malformed string with IllegalArgumentException, in
					// which case the title keeps the layout's colour.
					try
					{
						title.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e)
					{
						// keep the default text color
					}
				}
			}
		}
		// Buttons are looked up only if still null; updateControlButtons repeats the same lazy
		// lookup.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		if (themeColor == -1)
			themeColor = ThemeHelper.getThemeId(this);
		ActionBar bar = getSupportActionBar();
		if (bar != null)
		{
			ThemeHelper.setupActionBar(bar, false, actionBarStyler.getStyle(this, "list"));
			ThemeHelper.applyTheme(this, bar, themeColor);
		}
		ListView list = getListView();
		// Registers the list so a long press calls onCreateContextMenu with an
		// AdapterContextMenuInfo.
		registerForContextMenu(list);
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
			frosting.setBackgroundColor(2134061875);
		boolean scrollWhenReady = false;
		// These keys must match the ones written in onSaveInstanceState; a restored statusText is
		// pushed back into the title view at once.
		if (icicle != null)
		{
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			lastBadUrl = icicle.getString("LastBad7Html");
			pendingItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				scrollWhenReady = true;
			trackTitle = icicle.getString("TrackInfoTitle");
			trackAlbum = icicle.getString("TrackInfoAlbum");
			trackArtist = icicle.getString("TrackInfoArtist");
			trackYear = icicle.getString("TrackInfoYear");
			trackShoutcast = icicle.getString("TrackInfoShoutcast");
			trackDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);
			startProgressWhenActionReady = icicle
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		needsPlaybackSync = false;
		// If the manager is idle, an expandable playlist is loaded from its saved file, with a max
		// age of 0 while track info is showing or pending, otherwise (86401 - 1) * 1000 =
		// 86,400,000 ms, that is 24 hours. A non-expandable playlist is built synchronously from
		// the four arrays and bound to the list at once.
		if (!Radio78850_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist
					.isExpandable(this,
							R.array.Radio78850_track_types,
							R.array.Radio78850_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge = (showingTrackInfo || scrollWhenReady) ? 0
						: (86401 - 1) * 1000l;
				loadPlaylist(maxAge);
			}
			else
			{
				playlist = new Playlist.PlaylistExpander(this)
						.setPath(
								"Radio78850/radio_playlist_146691_130378_78850")
						.addTracks(
								this,
								R.array.Radio78850_track_files,
								R.array.Radio78850_track_titles,
								R.array.Radio78850_track_descriptions,
								R.array.Radio78850_track_types)
						.setAdvanceMode(AdvanceMode.AUTOMATIC)
						.setShuffleMode(getPlaylistMode()).setRepeatMode(
								Playlist.RepeatMode.OFF).setOwner(
								getClass().getName()).build();
				updateListAdapter(list);
			}
		}
		else
		{
			// The manager is busy. Only a fresh start recomputes expandability, since a restored
			// instance keeps its saved value. An ongoing expansion gets the spinner, which is
			// deferred until the menu exists.
			if (icicle == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio78850_track_types,
						R.array.Radio78850_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio78850_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		WindowHelper.setup(this);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	/**
	 * Binding and registration happen here and are undone in onStop. The early updateNowPlaying
	 * does nothing until the service is connected, and onServiceConnected calls it again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		ActivityHelper.onStart(this);
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeColor);
		playerType = PodcastPreferences.getPlayMode(this);
		if (!serviceBound)
		{
			// The intent carries the START action and a player type of 3, and BIND_AUTO_CREATE
			// creates the service if it is not running.
			if (bindRequested == false)
			{
				bindRequested = true;
				Intent i = new Intent(
						"com.mivorio.dev130378.app146691.audio.action.START",
						null, this, AudioService.class);
				i.putExtra(
						"com.mivorio.dev130378.app146691.extra.PLAYER_TYPE",
						3);
				bindService(i, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so registrations and unregistrations stay paired.
		if (this.audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146691.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null)
				registerReceiver(this.audioReceiver, filter);
		}
		if (this.ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
				registerReceiver(this.ringtoneReceiver, filter);
		}
		if (this.playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app146691.Radio78850.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter
					.addAction("com.mivorio.dev130378.app146691.Radio78850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter
					.addAction("com.mivorio.dev130378.app146691.Radio78850.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter
					.addAction("com.mivorio.dev130378.app146691.Radio78850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter
					.addAction("com.mivorio.dev130378.app146691.Radio78850.PlaylistManager.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
				registerReceiver(this.playlistReceiver, filter);
		}
		updateNowPlaying();
	}

	/**
	 * For an expandable playlist the manager's status decides the next step: EXPANDED re-runs the
	 * expansion, and SAVED reloads the file with the one-day max age used in onCreate.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			ActivityHelper.onRestart();
			PlaylistStatus status = Radio78850_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist((86401 - 1) * 1000l);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Restores the list scroll saved by onSaveInstanceState, once.
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityHelper.onResume(this);
	}
	@Override
	public void onBackPressed()
	{
		ActivityHelper.onBackPressed(this);
		super.onBackPressed();
	}
	/**
	 * Writes the list position and the playlist's state to preferences on every pause, so
	 * updateListAdapter can restore the scroll later.
	 */
	@Override
	protected void onPause()
	{
		ActivityHelper.onPause(this);
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
		AudioService service = audioService;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Skipped while the manager is already saving or expanding, so two writes of the same file
		// are never requested at once.
		if (playlistExpandable
				&& !Radio78850_PlaylistManager
						.isSavingOrExpanding(this))
			savePlaylist();
		// The cache sync task holds a reference to this activity, so it is cancelled before the
		// services it reads are unbound.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (this.serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (this.audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (this.ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping the cached views makes setTitleText and updateNowPlaying look them up again; a
		// null titleText is also what lets updateNowPlaying refresh the title.
		titleText = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityHelper.onStop(this);
	}

	@Override
	protected void onDestroy()
	{
		ActivityHelper.onDestroy(this);
		super.onDestroy();
		// Stops the blink loop and any running info task, and releases the service and the album
		// art drawables held by this instance.
		if (blinkController != null)
		{
			blinkController.stop();
		}
		AudioService service = audioService;
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (albumArt != null)
		{
			albumArt.setImageDrawable(null);
			albumArt.setBackgroundDrawable(null);
			albumArt = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	/**
	 * Also records the list scroll in listState. The scroll offset of the info dialog is stored
	 * only when that dialog is showing and its view has been inflated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
		listState = state.getParcelable("listState");
	}

	/**
	 * Builds an empty playlist carrying only path and modes, and hands it to the manager through
	 * the static setCurrentPlaylist. It then starts the EXPAND action with the four resource ids,
	 * the file name and save-after-expanding. The result comes back as a PLAYLIST_EXPANDED or
	 * ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent i = new Intent(
				"com.mivorio.dev130378.app146691.Radio78850.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio78850_PlaylistManager.class);
		Playlist playlist = new Playlist.PlaylistExpander(this)
		.setPath(
				"Radio78850/radio_playlist_146691_130378_78850")
				.setAdvanceMode(AdvanceMode.AUTOMATIC).setShuffleMode(getPlaylistMode())
				.setRepeatMode(Playlist.RepeatMode.OFF)
				.setOwner(getClass().getName()).build();
		if (playlist != null)
		{
			Radio78850_PlaylistManager.setCurrentPlaylist(playlist);
			i
					.putExtra(
							"com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID",
							R.array.Radio78850_track_files);
			i
					.putExtra(
							"com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID",
							R.array.Radio78850_track_titles);
			i
					.putExtra(
							"com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							R.array.Radio78850_track_descriptions);
			i
					.putExtra(
							"com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							R.array.Radio78850_track_types);
			i.putExtra(
					"com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME",
					"Radio78850_playlist.json");
			i
					.putExtra(
							"com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							true);
			startService(i);
			showRefreshProgress();
		}
		else
		{
			// If the builder returns null, the current playlist is rebound to the list and nothing
			// is sent to the manager.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			ListView list = getListView();
			updateListAdapter(list);
		}
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. It then restores
	 * the first visible row and its pixel offset written by savePlaybackPosition, defaulting to
	 * row 0 at offset 0.
	 */
	private void updateListAdapter(ListView list)
	{
		if (list != null)
		{
			boolean playingThis;
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio78850));
			}
			else
			{
				PlaylistAdapter adapter =
						(PlaylistAdapter) getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// Restarts at track 0 when the service is stopped, or is paused on a different
			// playlist.
			if (needsPlaybackSync && playlist != null && audioService != null)
			{
				playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingThis))
				{
					playTrack(0);
				}
				needsPlaybackSync = false;
			}
		}
	}

	/**
	 * index must be valid both for the playlist and as an adapter position, since the item comes
	 * from getListAdapter().getItem. The service gets this playlist with autoplay off, then a play
	 * intent with TRACK_INDEX. If not yet bound, the same intent is used for binding.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioItem obj = (AudioItem) getListAdapter().getItem(index);
		if ((obj != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.updatePlaylist();
			audioService.setAutoPlay(false);
			Intent i = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			i.putExtra(
					"com.mivorio.dev130378.app146691.extra.TRACK_INDEX",
					index);
			startService(i);
			// Clearing the cached title view makes the next updateNowPlaying set the title from
			// the service's now-playing text.
			titleText = null;
			if (serviceBound == false)
			{
				bindRequested = true;
				bindService(i, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}
		}
	}

	@Override
	protected void onListItemClick(ListView list, View row, int pos, long id)
	{
		// Row positions are shifted by playlistOffset; a negative result is ignored but still
		// passed to super.
		int nAdjustPos = pos + playlistOffset;
		if (nAdjustPos >= 0)
			playTrack(nAdjustPos);
		super.onListItemClick(list, row, pos, id);
	}

	/**
	 * The mode goes to the service, the local playlist and the "AudioActivity" preferences as
	 * REPEAT_MODE; a non-empty status is shown as a toast, and null keeps the change silent.
	 */
	private void setRepeatMode(RepeatMode mode, String status)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.setRepeatMode(mode);
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev130378.app146691.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((status != null) && (status.length() > 0))
			showToast(status);
	}

	/**
	 * The mode is applied to the local playlist and to the service's playlist, which may be the
	 * same object after onServiceConnected adopted it, then stored as PLAYLIST_MODE.
	 */
	private void setShuffleMode(ShuffleMode mode, String status)
	{
		if (playlist != null)
			playlist.setShuffleMode(mode);
		Playlist service = (audioService == null) ? null
				: audioService.getPlaylist();
		if (service != null)
			service.setShuffleMode(mode);
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev130378.app146691.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((status != null) && (status.length() > 0))
			showToast(status);
	}

	/**
	 * Takes the mode from the local playlist first, then from the service, and falls back to
	 * SEQUENTIAL when neither exists.
	 */
	private ShuffleMode getPlaylistMode()
	{
		ShuffleMode mode = null;
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.getShuffleMode();
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void savePlaybackPosition()
	{
		// Stores the first visible row and its top offset in pixels, e.g. row 12 scrolled so its
		// top sits at -30 is restored by setSelectionFromTop(12, -30). The player state and
		// current index are stored too when a playlist exists.
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.getPlayerState()
							.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The share action provider is set up only when shareInMenu is on, otherwise the share item is
	 * removed. The refresh item is kept only when needRefreshAction holds, and a spinner requested
	 * earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareInMenu)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				ShareActionProvider provider = (ShareActionProvider) item
						.getActionProvider();
				if (provider != null)
				{
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		inflater.inflate(R.menu.default_options_menu, menu);
		// If there is a refresh action, add a refresh menu item and start
		// progress bar if necessary.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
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
		boolean bHandled = false;
		// The shuffle cases leave bHandled false, so after switching mode the item is still passed
		// to ThemeHelper.handleOptionsItem and then to super.
		switch (item.getItemId())
		{
			case R.id.share :
				startActivity(createShareIntent());
				bHandled = true;
				break;
			case R.id.shuffle_mode_on :
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off :
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off :
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					bHandled = true;
				}
				break;
			case R.id.repeat_mode_single :
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					bHandled = true;
				}
				break;
			case R.id.repeat_mode_all :
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					bHandled = true;
				}
				break;
			case R.id.goto_current_track :
				if (playlist != null)
				{
					AudioService service = audioService;
					// isPlayingPlaylist is checked first, so service is non-null before hasTrack
					// is called; any failed condition falls through to the no_current_track toast.
					if (isPlayingPlaylist() && service.hasTrack()
							&& (service.getPlaylist().getCurrentIndex() != -1))
					{
						getListView().setSelection(service.getPlaylist().getCurrentIndex());
						bHandled = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				bHandled = true;
				break;
			case R.id.stop :
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				bHandled = true;
				break;
			case R.id.refresh :
				// The scroll position is saved before expanding, so updateListAdapter can restore
				// it when the expanded list arrives.
				savePlaybackPosition();
				expandPlaylist();
				bHandled = true;
				break;
		}
		if (!bHandled)
		{
			bHandled = ThemeHelper.handleOptionsItem(this, item);
			if (!bHandled)
				bHandled = super.onOptionsItemSelected(item);
		}
		return bHandled;
	}
	/**
	 * True only when both the service and a local playlist exist and isSamePlaylist says the
	 * service is playing this playlist; prev/next, display updates and the broadcast receiver all
	 * depend on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return ((audioService != null) && (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist()) ? true
						: false));
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Nothing is added when the shifted index is not valid in the playlist. Otherwise every
		// entry uses the row position as its id, so the handler can recover the track.
		int nIndex = info.position + playlistOffset;
		AudioItem item = null;
		if ((playlist != null) && playlist.isValidIndex(nIndex))
		{
			item = playlist.getItem(nIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());
				menu.add(CONTEXTGROUP_TRACKINFO, info.position, 0,
						R.string.audio_context_menu_track_info);
				// Cache entries only for tracks that can be downloaded.
				if (item.isDownloadable() && !item.getType().isLiveStream())
				{
					menu.add(CONTEXTGROUP_DOWNLOAD, info.position, 0,
							R.string.audio_context_menu_download_and_play);
					menu.add(CONTEXTGROUP_CACHE, info.position, 0,
							R.string.audio_context_menu_download);
					menu.add(CONTEXTGROUP_STOPCACHE, info.position, 0,
							R.string.audio_context_menu_cancel_download);
					menu.add(CONTEXTGROUP_ENQUEUE, info.position, 0,
							R.string.audio_context_menu_reset_position);
					menu.add(CONTEXTGROUP_REMOVECACHE, info.position, 0,
							R.string.audio_context_menu_delete_download);
				}
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry also needs a phone radio, since isPhoneAvailable is false when
			// the phone type is NONE.
			if (ringtoneEnabled)
			{
				if (isPhoneAvailable())
					menu.add(CONTEXTGROUP_RING, info.position, 0,
							R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
				menu.add(CONTEXTGROUP_NOTIFY, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(CONTEXTGROUP_ALARM, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(CONTEXTGROUP_SHARE, info.position, 0,
						R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean bHandled = false;
		int itemId = item.getItemId();
		// Items with id -1 and any group not handled below go to super; every handled group
		// returns true even when its conditions skip the action.
		if (itemId != -1)
		{
			int group = item.getGroupId();
			int nIndex = playlistOffset + itemId;
			switch (group)
			{
				case CONTEXTGROUP_DOWNLOAD :
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(nIndex);
						if ((audioItem != null)
								&& audioItem.isDownloadable() && !audioItem.getType().isLiveStream())
						{
							// A bound cache service downloads directly with its third argument
							// true; without one, an intent with AUTOPLAY true asks the service to
							// start. The CACHE case below is identical except that it passes
							// false.
							if (cacheService != null)
								cacheService.download(audioItem.getUri(), false, true);
							else
							{
								Intent intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case CONTEXTGROUP_CACHE :
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(nIndex);
						if ((audioItem != null)
								&& audioItem.isDownloadable() && !audioItem.getType().isLiveStream())
						{
							if (cacheService != null)
								cacheService.download(audioItem.getUri(), false, false);
							else
							{
								Intent intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case CONTEXTGROUP_STOPCACHE :
					// Cancelling needs the bound service, because no intent fallback exists for
					// this action.
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem audioItem = playlist.getItem(nIndex);
						if (audioItem != null)
							cacheService.cancelDownload(audioItem.getUri());
					}
					break;
				case CONTEXTGROUP_REMOVECACHE :
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(nIndex);
						if (audioItem != null)
						{
							if (cacheService != null)
								cacheService.delete(audioItem.getUri());
							else
							{
								Intent intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				case CONTEXTGROUP_PLAY :
					playTrack(nIndex);
					break;
				// Group 15 has no named constant and, like CONTEXTGROUP_PLAY, plays the selected
				// track.
				case 15 :
					playTrack(nIndex);
					break;
				case CONTEXTGROUP_ENQUEUE :
					if ((audioService != null) && (playlist != null))
					{
						boolean enqueued = false;
						boolean playingThis = playlist.isSamePlaylist(audioService
								.getPlaylist())
								&& playlist.isCurrentIndex(nIndex);
						// When the service is on this playlist at this row's index, it takes over
						// the list and its track is reset before the saved position is set to 0.
						if (playingThis)
						{
							audioService.updatePlaylist();
							audioService.setAutoPlay(false);
							audioService.reset();
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(nIndex),
										0);
							}
							enqueued = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(nIndex),
										0);
								enqueued = true;
							}
						}
						if (enqueued)
						{
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case CONTEXTGROUP_TRACKINFO :
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(nIndex);
						if (audioItem != null)
						{
							boolean live =
									audioItem.getType().isLiveStream();
							// Only records the item and shows the progress dialog; onPrepareDialog
							// starts the actual fetch.
							pendingItem = audioItem;
							showDialog(trackInfoDialogNumber);
						}
					}
					break;
				case CONTEXTGROUP_RING :
					if (ringtoneEnabled)
						setRingtone(nIndex,
								RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXTGROUP_NOTIFY :
					if (notificationEnabled)
						setRingtone(nIndex,
								RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXTGROUP_ALARM :
					if (alarmEnabled)
						setRingtone(nIndex, RingtoneManager.TYPE_ALARM);
					break;
				case CONTEXTGROUP_PAUSE :
					// Pause and stop act only when the service is on this playlist at this same
					// index; other rows leave playback alone.
					if ((audioService != null) && (playlist != null))
					{
						boolean playing = playlist.isSamePlaylist(audioService
								.getPlaylist())
								&& playlist.isCurrentIndex(nIndex);
						if (playing)
						{
							audioService.updatePlaylist();
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass()));
						}
					}
					break;
				case CONTEXTGROUP_STOP :
					if ((audioService != null) && (playlist != null))
					{
						boolean playing = playlist.isSamePlaylist(audioService
								.getPlaylist())
								&& playlist.isCurrentIndex(nIndex);
						if (playing)
						{
							audioService.updatePlaylist();
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(),
									null, this, audioService.getClass()));
						}
					}
					break;
				case CONTEXTGROUP_SHARE :
					if (shareEnabled)
					{
						String message = "";
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(nIndex);
							if (audioItem != null)
							{
								// buildNowPlayingText already wraps the text in listening_to; the
								// app-name message is used only if that result is empty.
								message = buildNowPlayingText(audioItem);
								if (message.length() == 0)
									message = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
								Intent intent = new Intent(
										android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(
										android.content.Intent.EXTRA_TEXT,
										message);
								startActivity(intent);
							}
							else
								Toast
										.makeText(
												this,
												R.string.error_could_not_get_selected_item,
												Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
					}
					break;
				default :
					return super.onContextItemSelected(item);
			}
			bHandled = true;
		}
		else
			bHandled = super.onContextItemSelected(item);
		return bHandled;
	}
	/**
	 * Clears the pending state at once, then posts the UI work to the handler so the dialogs
	 * change on the main thread. A null result, or the ShoutcastInfo.empty() instance compared by
	 * reference, yields only the item title and no metadata block.
	 */
	private void loadTrackInfo(final AudioItem item,
			final ShoutcastInfo result)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(trackInfoDialogNumber);
					if ((result == null)
							|| (result == ShoutcastInfo.empty()))
					{
						trackTitle = item.getTitle();
						trackShoutcast = "";
					}
					else
					{
						String NL = System
								.getProperty("line.separator");
						// The song title follows the title after a blank line (two line
						// separators).
						if (result.getSongTitle().length() > 0)
							trackTitle = item.getTitle() + NL + NL
									+ result.getSongTitle();
						else
							trackTitle = item.getTitle();
						// Status is reported online for any non-zero status, followed by listener
						// counts, peak, max and bitrate on separate lines, joined by the platform
						// line separator.
						trackShoutcast = (result.getStatus() != 0 ? Radio78850.this
								.getString(R.string.metadata_status_online)
								: Radio78850.this
										.getString(R.string.metadata_status_offline))
								+ NL
								+ getString(
										R.string.metadata_current_listeners,
										result.getCurrentListeners(),
										result.getUniqueListeners()) + NL
								+ getString(
										R.string.metadata_peak_listeners,
										result.getPeakListeners()) + NL
								+ getString(R.string.metadata_max_listeners,
										result.getMaxListeners()) + NL
								+ getString(R.string.metadata_bitrate,
										result.getBitrate());
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.getDescription();
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(noticeDialogNumber);
					// Its boolean result is not used here.
					isNewHtml(item.getUri());
				}
			});
	}

	/**
	 * Returns true for a non-null URI that differs from lastBadUrl. After a stream fails with code
	 * -1, its URI is stored, and the next info request for it goes straight to loadTrackInfo with
	 * the empty result. A null URI returns false.
	 */
	private boolean isNewHtml(String html)
	{
		if (html != null)
			return !html.equals(lastBadUrl) ? true : false;
		return false;
	}
	@Override
	protected Dialog onCreateDialog(int nID)
	{
		Dialog dialog = null;
		switch (nID)
		{
			case progressDialogNumber :
				dialog = DialogFactory.create(this);
				break;
			// trackInfoView is re-inflated each time this dialog is created; both OK and cancel
			// clear showingTrackInfo, so a later save does not restore the dialog.
			case noticeDialogNumber :
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(
						R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int whichButton)
									{
										showingTrackInfo = false;
									}
								}).setOnCancelListener(
								new DialogInterface.OnCancelListener()
								{
									public void onCancel(DialogInterface dialog)
									{
										showingTrackInfo = false;
									}
								}).create();
				break;
			case trackInfoDialogNumber :
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling cancels the task only when one is still pending; once the callback
				// has run, pendingTask is already null.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(trackInfoDialogNumber);
						}
					}
				});
				break;
			default :
				dialog = super.onCreateDialog(nID);
				break;
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog. For the notice dialog it fills each group from its field and hides
	 * the group when the text is null or empty. For the progress dialog it starts the fetch for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int nID, Dialog dialog)
	{
		super.onPrepareDialog(nID, dialog);
		if (nID == noticeDialogNumber)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null)
				{
					if ((trackTitle != null) && (trackTitle.length() > 0))
						textView.setText(trackTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}
				// artist group
				View spacer = trackInfoView.findViewById(R.id.artist_heading);
				View rule = trackInfoView.findViewById(R.id.artist_line);
				TextView body = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if ((trackArtist == null) || (trackArtist.length() <= 0))
				{
					if (spacer != null)
						spacer.setVisibility(View.GONE);
					if (rule != null)
						rule.setVisibility(View.GONE);
					if (body != null)
						body.setVisibility(View.GONE);
				}
				else
				{
					if (spacer != null)
						spacer.setVisibility(View.VISIBLE);
					if (rule != null)
						rule.setVisibility(View.VISIBLE);
					if (body != null)
					{
						body.setText(trackArtist);
						body.setVisibility(View.VISIBLE);
					}
				}
				// album group
				spacer = trackInfoView.findViewById(R.id.album_heading);
				rule = trackInfoView.findViewById(R.id.album_line);
				body = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if ((trackAlbum == null) || (trackAlbum.length() <= 0))
				{
					if (spacer != null)
						spacer.setVisibility(View.GONE);
					if (rule != null)
						rule.setVisibility(View.GONE);
					if (body != null)
						body.setVisibility(View.GONE);
				}
				else
				{
					if (spacer != null)
						spacer.setVisibility(View.VISIBLE);
					if (rule != null)
						rule.setVisibility(View.VISIBLE);
					if (body != null)
					{
						body.setText(trackAlbum);
						body.setVisibility(View.VISIBLE);
					}
				}
				// release date group
				spacer = trackInfoView.findViewById(R.id.year_heading);
				rule = trackInfoView.findViewById(R.id.year_line);
				body = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if ((trackYear == null) || (trackYear.length() <= 0))
				{
					if (spacer != null)
						spacer.setVisibility(View.GONE);
					if (rule != null)
						rule.setVisibility(View.GONE);
					if (body != null)
						body.setVisibility(View.GONE);
				}
				else
				{
					if (spacer != null)
						spacer.setVisibility(View.VISIBLE);
					if (rule != null)
						rule.setVisibility(View.VISIBLE);
					if (body != null)
					{
						body.setText(trackYear);
						body.setVisibility(View.VISIBLE);
					}
				}
				// shoutcast info group
				spacer = trackInfoView.findViewById(R.id.shoutcast_heading);
				rule = trackInfoView.findViewById(R.id.shoutcast_line);
				body = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackShoutcast == null) || (trackShoutcast.length() <= 0))
				{
					if (spacer != null)
						spacer.setVisibility(View.GONE);
					if (rule != null)
						rule.setVisibility(View.GONE);
					if (body != null)
						body.setVisibility(View.GONE);
				}
				else
				{
					if (spacer != null)
						spacer.setVisibility(View.VISIBLE);
					if (rule != null)
						rule.setVisibility(View.VISIBLE);
					if (body != null)
					{
						body.setText(trackShoutcast);
						body.setVisibility(View.VISIBLE);
					}
				}
				// description group
				spacer = trackInfoView
						.findViewById(R.id.description_heading);
				rule = trackInfoView.findViewById(R.id.description_line);
				body = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackDescription == null)
						|| (trackDescription.length() <= 0))
				{
					if (spacer != null)
						spacer.setVisibility(View.GONE);
					if (rule != null)
						rule.setVisibility(View.GONE);
					if (body != null)
						body.setVisibility(View.GONE);
				}
				else
				{
					if (spacer != null)
						spacer.setVisibility(View.VISIBLE);
					if (rule != null)
						rule.setVisibility(View.VISIBLE);
					if (body != null)
					{
						body.setText(trackDescription);
						body.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted because scrollTo before layout has no content
							// height to scroll into; it is applied only when the description group
							// is shown.
							scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0,
											trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		}
		else if (nID == trackInfoDialogNumber)
		{
			AudioItem audioItem = pendingItem;
			if (audioItem != null)
			{
				final AudioItem item = audioItem;
				// Live streams go to ShoutcastTask unless their URL already failed; other tracks
				// read tags from an asset file descriptor or from the remote URI.
				if (item.getType().isLiveStream())
				{
					if (isNewHtml(item.getUri()))
					{
						pendingItem = item;
						ShoutcastTask.MetadataCallback callback = new ShoutcastTask.MetadataCallback()
						{
							public void onMetadata(ShoutcastInfo result)
							{
								loadTrackInfo(item, result);
							}
							public void onError(String url, int code)
							{
								// Only codes -1 and -3 record the URL as bad; other error codes
								// leave it eligible for another attempt.
								switch (code)
								{
									case -3 :
									case -1 :
										lastBadUrl = url;
										break;
								}
							}
						};
						ShoutcastTask task = new ShoutcastTask(callback);
						pendingTask = task;
						task.execute(item.getUri());
					}
					else
						loadTrackInfo(item, ShoutcastInfo.empty());
				}
				else
				{
					pendingItem = item;
					TrackInfoCallback callback = new TrackInfoCallback()
					{
						public void onTrackInfo(final TrackInfo result)
						{
							removeDialog(trackInfoDialogNumber);
							pendingItem = null;
							trackTitle = item.getTitle();
							if (result != null)
							{
								trackArtist = result.getArtist();
								trackAlbum = result.getAlbum();
								trackYear = result.getYear();
							}
							else
							{
								trackArtist = "";
								trackAlbum = "";
								trackYear = "";
							}
							trackShoutcast = "";
							trackDescription = item.getDescription();
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							pendingTask = null;
							showDialog(noticeDialogNumber);
						}
					};
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try
						{
							// Asset paths are resolved under the playlist folder when one is set,
							// e.g. folder "music" and uri "a.mp3" open "music/a.mp3".
							String path = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							if ((folder != null) && !"".equals(folder))
								path = folder + "/" + path;
							task
									.execute(getAssets()
											.openFd(path));
						}
						catch (final IOException e)
						{
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new Runnable()
								{
									public void run()
									{
										removeDialog(trackInfoDialogNumber);
										pendingItem = null;
										pendingTask = null;
										trackTitle = item.getTitle();
										trackArtist = "";
										trackAlbum = "";
										trackYear = "";
										trackShoutcast = "";
										trackDescription = item.getDescription();
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(noticeDialogNumber);
									}
								});
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(callback);
						pendingTask = task;
						task.execute(item.getUri());
					}
				}
			}
			else if (handler != null)
				handler.post(new Runnable()
				{
					public void run()
					{
						removeDialog(trackInfoDialogNumber);
						Toast.makeText(Radio78850.this,
								R.string.unable_to_get_track_info,
								Toast.LENGTH_LONG).show();
					}
				});
		}
	}

	@Override
	protected void onActivityResult(int nRequest, int nResult, Intent data)
	{
		super.onActivityResult(nRequest, nResult, data);
	}

	private boolean isPhoneAvailable()
	{
		// Defaults to true when no TelephonyManager is available; otherwise any phone type other
		// than NONE counts.
		boolean available = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null)
			available = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return available;
	}

	/**
	 * Checks in order external storage, a playlist, a valid item, not a live stream and, for
	 * ringtones only, a phone radio. Each failure shows its own toast. On success the item, folder
	 * and type go to SetRingtoneService.
	 */
	private void setRingtone(int index, int type)
	{
		boolean storage = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
		if (storage)
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null)
				{
					boolean isLiveStream = item.getType().isLiveStream();
					if (isLiveStream)
					{
						Toast
								.makeText(
										this,
										getString(
												R.string.unable_to_set_live_stream,
												getRingtoneTypeName(type)),
										Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean phoneEnabled = isPhoneAvailable();
						if (!phoneEnabled && (type == RingtoneManager.TYPE_RINGTONE))
						{
							Toast
									.makeText(this,
											R.string.unable_to_set_ringtone_on_wifi,
											Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent
									.putExtra(
											"com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_ITEM",
											item);
							intent
									.putExtra(
											"com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_FOLDER",
											playlist.getFolder());
							intent
									.putExtra(
											"com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_TYPE",
											type);
							startService(intent);
						}
					}
				}
				else
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
	}
	/**
	 * Throws for any type other than the three RingtoneManager constants; every caller in this
	 * class passes one of them.
	 */
	private String getRingtoneTypeName(int type)
	{
		String name = null;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM :
				name = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE :
				name = getString(R.string.ringtone);
				break;
			default :
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * With a service track, the message is listening_to with the now-playing text, unless it
	 * equals no_track, followed by the item URL when it has one. Otherwise the playlist's current
	 * item is formatted by buildNowPlayingText. An empty result falls back to the app name.
	 */
	private Intent createShareIntent()
	{
		String message = "";
		if ((audioService != null) && audioService.hasTrack())
		{
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0
					&& !nowPlaying.equals(getString(R.string.no_track)))
			{
				message = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.hasUrl())
			{
				if (message.length() > 0)
					message += " ";
				message += audioItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			message = buildNowPlayingText(playlist
					.getCurrentItem());
		}
		// Falls back to a message naming the app.
		if (message.length() == 0)
			message = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		return intent;
	}
	/**
	 * Appends non-empty artist, album and year in parentheses, comma-separated, e.g. title
	 * "Morning Show", artist "A", album "B" gives "Morning Show (A, B)". The URL follows after a
	 * space when the item has one. An untitled item uses its URI, or "" if there is none.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String title = "";
		if (item != null)
		{
			String name = item.getTitle();
			if ((name != null) && (name.length() > 0))
			{
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean haveArtist = (artist != null)
						&& (artist.length() > 0);
				boolean haveAlbum = (album != null)
						&& (album.length() > 0);
				boolean haveYear = (year != null)
						&& (year.length() > 0);
				if (haveArtist || haveAlbum || haveYear)
				{
					// track_title (artist, album, releasedate)
					// track_title (artist, album)
					// track_title (artist, releasedate)
					// track_title (artist)
					// track_title (album, releasedate)
					// track_title (album)
					// track_title (releasedate)
					name += " (";
					if (haveArtist)
					{
						name += artist;
						if (haveAlbum)
							name += ", " + album;
						if (haveYear)
							name += ", " + year;
					}
					else if (haveAlbum)
					{
						name += album;
						if (haveYear)
							name += ", " + year;
					}
					else if (haveYear)
					{
						name += year;
					}
					name += ")";
				}
				title = name;
				boolean hasUri = item.hasUrl();
				if (hasUri)
				{
					if (title.length() > 0)
						title += " ";
					title += item.getUri();
				}
			}
			else
			{
				title = item.getUri();
				if ((title == null) || (title.length() <= 0))
					title = "";
				else
					title = item.getUri();
			}
		}
		return getString(R.string.listening_to, title);
	}

	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands this playlist to the service and starts at the playlist's current
					// index, or 0 without a playlist, with player type 3 as in onStart.
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					Intent i = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					i
							.putExtra(
									"com.mivorio.dev130378.app146691.extra.TRACK_INDEX",
									playlist != null ? playlist.getCurrentIndex()
											: 0);
					i
							.putExtra(
									"com.mivorio.dev130378.app146691.extra.PLAYER_TYPE",
									3);
					startService(i);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// Prev and next go through the service only when it plays this playlist; otherwise
				// they move the local playlist cursor and refresh the list.
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for
				// the new mode; without a playlist it starts from OFF.
				switch ((playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF)
				{
					case OFF :
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK :
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS :
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Without a menu item yet, it only records the request so onCreateOptionsMenu can start the
	 * spinner later.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenActionReady = false;
		}
		else
			startProgressWhenActionReady = true;
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Does nothing unless the service plays this playlist. The title is refreshed only when the
	 * cached view was cleared. Position -1 shows "0:00". While playing, progressUpdater is
	 * rescheduled after removing any earlier post, so only one update loop runs.
	 */
	private void updateNowPlaying()
	{
		int nPosition = -1;
		if ((audioService != null) && isPlayingPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (titleText == null)
					setTitleText(audioService
							.getNowPlayingText());
				nPosition = audioService.getPosition();
				if (nPosition != -1)
				{
					setTimeText(TimeFormatter.format(nPosition));
				}
				else
					setTimeText("0:00");
				if (audioService.isPlaying() && (timeText != null))
				{
					timeText.removeCallbacks(progressUpdater);
					timeText.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updateControlButtons(audioService.isPlaying());
		}
	}

	/**
	 * Refreshes the seek bar, when present, and the time text from the service position, and
	 * reposts itself every 1000 ms while the service reports playing, so the loop ends on its own
	 * when playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			boolean bPlaying = false;
			int nPosition = -1;
			if (audioService != null)
			{
				if (seekBar != null)
				{
					nPosition = audioService.getPosition();
					if (nPosition != -1)
					{
						int position = nPosition;
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(nPosition);
						setTimeText("0:00");
					}
					bPlaying = audioService.isPlaying();
					if (bPlaying)
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					nPosition = audioService.getPosition();
					if (nPosition != -1)
					{
						setTimeText(TimeFormatter.format(nPosition));
					}
					else
						setTimeText("0:00");
					bPlaying = audioService.isPlaying();
					if (bPlaying)
						timeText.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is
	 * missing or older than maxAge, and the latter makes the receiver expand instead.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent i = new Intent(
				"com.mivorio.dev130378.app146691.Radio78850.PlaylistManager.action.LOAD",
				null, this, Radio78850_PlaylistManager.class);
		i
				.putExtra(
						"com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME",
						"Radio78850_playlist.json");
		i
				.putExtra(
						"com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
		startService(i);
	}
	private void savePlaylist()
	{
		Intent i = new Intent(
				"com.mivorio.dev130378.app146691.Radio78850.PlaylistManager.action.SAVE",
				null, this, Radio78850_PlaylistManager.class);
		i
				.putExtra(
						"com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME",
						"Radio78850_playlist.json");
		// The playlist is handed over through the static setter before the intent is sent, because
		// the SAVE intent carries only the file name.
		Radio78850_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	private void updateControlButtons(boolean playing)
	{
		// Shows pause and hides play only when playback is on and it is this playlist; otherwise
		// it shows play.
		boolean playingPlaylist = playing && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playingPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playingPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	private void setTimeText(String text)
	{
		if (timeText == null)
			timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setText(text);
	}
	private void setTitleText(String text)
	{
		// statusText is updated even when the view cannot be found, so saved state keeps the
		// latest text.
		statusText = text;
		if (titleText == null)
			titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setText(text);
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Once connected, the display is refreshed and blinking starts if this playlist is paused.
		// An empty service receives the local playlist. If the service already holds the same
		// source, the activity adopts the service's instance, so both share one Playlist object
		// and the adapter follows it.
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).getService();
			serviceBound = true;
			updateNowPlaying();
			if ((audioService != null) && isPlayingPlaylist()
					&& (audioService.getState() == PlaybackState.Paused))
			{
				if (blinkController != null)
					blinkController.start();
			}
			if ((playlist != null) && (audioService != null))
			{
				Playlist currentList = audioService.getPlaylist();
				if ((currentList == null) || (currentList.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(currentList))
				{
					playlist = currentList;
					audioService.updatePlaylist();
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
					if (adapter != null)
						adapter.setPlaylist(currentList);
				}
				if (needsPlaybackSync)
				{
					playTrack(0);
					needsPlaybackSync = false;
				}
			}
		}
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while registered between
	 * onStart and onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET"
					.equals(action))
			{
				"com.mivorio.dev130378.app146691.SetRingtoneService.ERROR"
						.equals(action);
			}
		}
	}
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this playlist, so another
			// playlist's playback never changes this screen.
			if (isPlayingPlaylist())
			{
				if ("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED"
						.equals(action))
				{
					String name = intent
							.getStringExtra("com.mivorio.dev130378.app146691.extra.STATE");
					int type = intent
							.getIntExtra(
									"com.mivorio.dev130378.app146691.extra.PLAYER_TYPE",
									0);
					// PlaybackState.valueOf needs the STATE extra to name a constant exactly,
					// because Enum.valueOf throws for a null or unknown name.
					AudioService.PlaybackState newState = AudioService.PlaybackState
							.valueOf(name);
					switch (newState)
					{
						case Paused :
							updateControlButtons(false);
							if (blinkController != null)
								blinkController.start();
							break;
						case Playing :
							updateNowPlaying();
							updateControlButtons(true);
							if ((blinkController != null) && (timeText != null))
							{
								blinkController.stop();
								timeText.setVisibility(View.VISIBLE);
							}
							break;
						case Preparing :
							if (audioService != null)
								setTitleText(audioService
										.getNowPlayingText());
							updateControlButtons(true);
							if ((blinkController != null) && (timeText != null))
							{
								blinkController.stop();
								timeText.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setTimeText("0:00");
							break;
						case Stopped :
							if (seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setTimeText("0:00");
							updateControlButtons(false);
							if ((blinkController != null) && (timeText != null))
							{
								blinkController.stop();
								timeText.setVisibility(View.VISIBLE);
							}
							// Stopping blanks the title unless it already reads no_track.
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track)))
								setTitleText("");
							break;
						default :
							break;
					}
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED"
						.equals(action))
				{
					if (seekBar != null)
					{
						int position = intent
								.getIntExtra(
										"com.mivorio.dev130378.app146691.extra.SEEK_POSITION",
										0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						int position = intent
								.getIntExtra(
										"com.mivorio.dev130378.app146691.extra.SEEK_POSITION",
										0);
						setTimeText(TimeFormatter.format(position));

					}
				}
				else if ("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action))
				{
					String status = intent
							.getStringExtra("com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track; when the service is stopped and the title is
					// not already no_track, the title is blanked instead.
					if ((status == null) || (status.length() == 0))
						status = getString(R.string.no_track);
					else if ((audioService != null)
							&& (audioService.getState() == PlaybackState.Stopped)
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						status = "";
					Radio78850.this.setTitleText(status);
				}
				else if ("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED"
						.equals(action))
				{
				}
				else if ("com.mivorio.dev130378.app146691.broadcast.ERROR"
						.equals(action))
				{
					String error = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE");
					if (error != null)
					{
						Radio78850.this.setTitleText(error);
					}
				}
			}
		}
	}
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app146691.Radio78850.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// Computed before the swap: true when the service has no playlist or plays the
				// same source as the old local one, in which case it is pointed at the new list
				// again below.
				boolean playing = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService
								.getPlaylist().isSamePlaylist(playlist));
				// Repeat is reset to OFF, while shuffle carries over from the old playlist or the
				// service.
				RepeatMode mode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist currentList = Radio78850_PlaylistManager
						.getCurrentPlaylist();
				if (currentList != null)
				{
					playlist = currentList;
					// Preserve settings.
					playlist.setRepeatMode(mode);
					playlist.setShuffleMode(shuffleMode);
					// Carry the service's current track over to the new playlist.
					checkCurrent: if (audioService != null
							&& currentList != null)
					{
						Playlist original = audioService.getPlaylist();
						if (original != null)
						{
							if (!original.isEqualTo((Object) playlist))
							{
								boolean isSameSrc = original
										.isSamePlaylist(currentList);
								// A service playlist from another source is left alone. The
								// labelled break also skips the setPlaylist and updatePlaylist
								// calls below.
								if (!isSameSrc)
									break checkCurrent;
								// The service's index is kept when its item there still matches
								// the current item. Otherwise the current item is looked up in the
								// new list by object, then by URI; e.g. index -1 with the current
								// item found at 7 selects 7. An index invalid in the new list is
								// not applied.
								int newIndex = original.getCurrentIndex();
								if ((newIndex == -1)
										|| !AudioItem.areSame(original.getItem(newIndex),
												audioService.getCurrentItem()))
								{
									AudioItem current = audioService
											.getCurrentItem();
									if (current != null)
									{
										newIndex = currentList
												.indexOf(current);
										if (newIndex == -1)
											newIndex = currentList
													.indexOfUri(current.getUri());
									}
									else
										newIndex = -1;
								}
								if (currentList.isValidIndex(newIndex))
									currentList.setCurrentIndex(newIndex);
							}
							currentList.setPlaybackState(audioService.getState());
						}
						audioService.setPlaylist(currentList);
						audioService.updatePlaylist();
					}
					ListView list = getListView();
					updateListAdapter(list);
					// Only the LOADED path saves the list again and restarts the paused blink; the
					// EXPANDED path below otherwise repeats these steps and then hides the
					// spinner.
					savePlaylist();
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}
					updateNowPlaying();
					if ((audioService != null) && isPlayingPlaylist()
							&& (audioService.getState() == PlaybackState.Paused))
					{
						if (blinkController != null)
							blinkController.start();
					}
				}
			}
			else if ("com.mivorio.dev130378.app146691.Radio78850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// A missing or stale file turns into a full expansion.
				expandPlaylist();
			}
			else if ("com.mivorio.dev130378.app146691.Radio78850.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				boolean playing = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService
								.getPlaylist().isSamePlaylist(playlist));
				RepeatMode mode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist currentList = Radio78850_PlaylistManager
						.getCurrentPlaylist();
				if (currentList != null)
				{
					playlist = currentList;
					// Preserve settings.
					playlist.setRepeatMode(mode);
					playlist.setShuffleMode(shuffleMode);
					// Carry the service's current track over to the new playlist.
					checkCurrent: if (audioService != null
							&& currentList != null)
					{
						Playlist original = audioService.getPlaylist();
						if (original != null)
						{
							if (!original.isEqualTo((Object) playlist))
							{
								boolean isSameSrc = original
										.isSamePlaylist(currentList);
								if (!isSameSrc)
									break checkCurrent;
								int newIndex = original.getCurrentIndex();
								if ((newIndex == -1)
										|| !AudioItem.areSame(original.getItem(newIndex),
												audioService.getCurrentItem()))
								{
									AudioItem current = audioService
											.getCurrentItem();
									if (current != null)
									{
										newIndex = currentList
												.indexOf(current);
										if (newIndex == -1)
											newIndex = currentList
													.indexOfUri(current.getUri());
									}
									else
										newIndex = -1;
								}
								if (currentList.isValidIndex(newIndex))
									currentList.setCurrentIndex(newIndex);
							}
							currentList.setPlaybackState(audioService.getState());
						}
						audioService.setPlaylist(currentList);
						audioService.updatePlaylist();
					}
					ListView list = getListView();
					updateListAdapter(list);
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}
				}
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev130378.app146691.Radio78850.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
			}
			else if ("com.mivorio.dev130378.app146691.Radio78850.PlaylistManager.broadcast.ERROR"
					.equals(action))
			{
				String code = intent
						.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS");
				if (code != null)
				{
					// PlaylistStatus.valueOf needs the exact constant name; only ERROR_EXPANDING
					// has an effect, which is to stop the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(code);
					switch (status)
					{
						case ERROR_EXPANDING :
							hideRefreshProgress();
							break;
						default :
							break;
					}
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		Radio78850 activity;
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Radio78850 activity = this.activity;
		}
	}
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		// After binding, the cache service is pointed at this activity's cache file and a sync
		// task reconciles cache states with the playlist in the background.
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService =
					(AudioCacheService) ((ServiceBinder) service).getService();
			cacheServiceBound = true;
			cacheService.setItem("Radio78850_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio78850.this;
			cacheTask.execute();
		}
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheReceiverHolder = null;
		}
	};

	/**
	 * Compares every playlist entry with the cache service off the main thread. It reads the
	 * activity's fields through the activity reference set before execute, stops early once
	 * cancelled, and reports whether any cache state changed.
	 */
	final class CacheSyncTask extends
			AsyncTask<Object, Object, Object>
	{
		Radio78850 activity;
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean bUpdating = false;
			if (activity.playlist != null
					&& activity.cacheService != null)
			{
				// When CachePrefs.isCacheEnabled is false, fileExists stays false, so each
				// downloaded entry is marked not cached.
				boolean bRemoveUnused = CachePrefs.isCacheEnabled();
				boolean bDownloadQueued = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService
									.getPlaylist());
					AudioItem current = playingThisPlaylist ? activity.audioService
							.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item
									.getUri();
							boolean currentMatch = item
									.isSameAs(current);
							boolean isCached = activity.cacheService
									.contains(uri);
							if (isCached)
							{
								CacheItem cacheItem = activity.cacheService
										.getItem(uri);
								boolean bIsDownloaded = cacheItem
										.isCached();
								if (bIsDownloaded)
								{
									boolean fileExists = false;
									if (bRemoveUnused)
									{
										fileExists = ((activity.cacheService != null)
												&& (uri != null)
												&& (uri.length() > 0) && (new File(
												activity.cacheService.getPath(uri))
												.exists() == true)) ? true
												: false;
									}
									if (!fileExists)
									{
										activity.cacheService.setCached(uri, false);
										bUpdating = true;
									}
								}
								CacheState state = cacheItem
										.getState();
								// Queued entries are downloaded only with auto-download on and
								// only for downloadable non-live items; a PLAYING or STREAMING
								// mark on anything other than the service's current item is reset
								// to STOPPED.
								if (bDownloadQueued
										&& (state == CacheState.QUEUED))
								{
									if (item.isDownloadable())
									{
										boolean isLiveStream = item
												.getType().isLiveStream();
										if (!isLiveStream)
											activity.cacheService.download(
													item.getUri(), false, false);
									}
								}
								else if ((state == CacheState.PLAYING)
										|| (state == CacheState.STREAMING))
								{
									if (!playingThisPlaylist
											|| (playingThisPlaylist && !currentMatch))
									{
										activity.cacheService.setState(uri,
												CacheState.STOPPED);
										bUpdating = true;
									}
								}
							}
							// For the service's current item the mark is set from the live state:
							// STREAMING or PLAYING while playing, PAUSED while paused, and
							// unchanged otherwise.
							if (playingThisPlaylist == true)
							{
								if (currentMatch == true)
								{
									if (activity.audioService.isPlaying())
									{
										if (activity.audioService.isStreaming())
										{
											activity.cacheService.setState(uri,
													CacheState.STREAMING);
											bUpdating = true;
										}
										else
										{
											activity.cacheService.setState(uri,
													CacheState.PLAYING);
											bUpdating = true;
										}
									}
									else if (activity.audioService.isPaused())
									{
										activity.cacheService.setState(uri,
												CacheState.PAUSED);
										bUpdating = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service only the missing-file check runs; play states are
					// left alone.
					String uri;
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							uri = item.getUri();
							boolean isCached = activity.cacheService
									.contains(uri);
							if (isCached)
							{
								CacheItem cacheItem = activity.cacheService
										.getItem(uri);
								boolean bIsDownloaded = cacheItem
										.isCached();
								if (bIsDownloaded)
								{
									boolean fileExists = false;
									if (bRemoveUnused)
									{
										fileExists = ((activity.cacheService != null)
												&& (uri != null)
												&& (uri.length() > 0) && (new File(
												activity.cacheService.getPath(uri))
												.exists() == true)) ? true
												: false;
									}
									if (!fileExists)
									{
										activity.cacheService.setCached(uri, false);
										bUpdating = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.cacheService;
				}
			}
			return new Boolean(bUpdating);
		}
		@Override
		protected final void onPostExecute(Object results)
		{
			Boolean updated = (Boolean) results;
			// The list is redrawn only if something changed and the task was not cancelled by
			// onStop.
			if (!isCancelled() && updated.booleanValue() == true)
			{
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		@Override
		protected final void onCancelled()
		{
		}
	}
}
