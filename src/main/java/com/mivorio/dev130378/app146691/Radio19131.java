/*
 * Shows a radio playlist as a list, plays its tracks through a bound AudioService and keeps
 * per-track download state in step through a bound AudioCacheService. onCreate either builds the
 * playlist straight from resource arrays or, for expandable playlists, asks
 * Radio19131_PlaylistManager to load or expand it. PlaylistManagerReceiver then adopts the result
 * and hands it to the audio service through syncServicePlaylist. onStart binds both services and
 * registers the broadcast receivers, onStop undoes each step, and the service fields stay null
 * until the first connection. Player broadcasts update the title, time, seek bar and play/pause
 * buttons only while the service is playing this playlist, and track metadata is fetched in the
 * background into fields that the saved bundle carries across recreation.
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
import com.mivorio.dev130378.app146691.CacheItem.CacheState;
import com.mivorio.dev130378.app146691.Playlist.RepeatMode;
import com.mivorio.dev130378.app146691.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener so that the play, pause, stop, previous, next, shuffle and
 * repeat views all send their taps to onClick, which branches on the view id.
 */
public class Radio19131 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Item whose track info is being fetched. The context menu's info entry sets it,
	 * onPrepareDialog reads it, and it is cleared when the result arrives or the fetch is
	 * cancelled; it is also written to the bundle so a fetch in progress is not lost on
	 * recreation.
	 */
	AudioItem pendingItem; 
	/**
	 * The running metadata task (Shoutcast, asset or remote), kept so the progress dialog's cancel
	 * listener and onDestroy can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Result of Playlist.isExpandable for the resource arrays. When true the playlist goes through
	 * the manager service for loading, expanding, saving and refreshing; when false onCreate
	 * builds it in place.
	 */
	private boolean playlistExpandable;
	private boolean pendingRestore;
	private boolean retainingInstance;
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showProgress runs before the options menu exists; onCreateOptionsMenu checks it and
	 * starts the spinner once refreshMenuItem has been found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; onCreate only sets it for expandable playlists.
	 */
	private boolean needRefreshAction;
	int actionBarColor = 0xFFFFFFFF;
	/**
	 * The track info dialog's texts and scroll offset are held in fields so that onPrepareDialog
	 * can fill the dialog and onSaveInstanceState can carry them across recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	volatile String lastBadUrl; // To avoid retrying bad URLs
	/**
	 * Shared styler that onCreate asks for the "list" action bar style.
	 */
	private static ThemeHelper.ActionBarStyler cacheHelper = new ThemeHelper.ActionBarStyler();
	private static boolean firstRun = true;
    
	/**
	 * Added to list row positions to turn them into playlist indexes, in both row clicks and
	 * context menu handling.
	 */
	private int positionOffset;
	/** Main playlist. */
	private Playlist playlist;
	private Playlist.PlaylistLoader listAdapter;
	private SeekBar progressBar;
	/** The current stream time. */
	private TextView timeCurrentView;
	/** The track title. */
	private TextView trackTitleView;
	/**
	 * Released in onDestroy by clearing both its image and background drawables.
	 */
	private ImageView frostingImage;
	/** The play, pause and stop buttons. */
	private ImageButton playButton, pauseButton, stopButton;
	/** The text shown as track title. */
	private String statusText;
	/** The audio service. */
	private AudioService audioService;
	/** The audio service receiver. */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Tracks whether audioCacheServiceConnection is bound, so that onStart binds it only once and
	 * onStop unbinds it only when bound.
	 */
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Background scan started when the cache service connects; onStop cancels it before unbinding
	 * the service it reads.
	 */
	private CacheStateUpdater cacheTask;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/** The set ringtone receiver. */
	private SetRingtoneReceiver setRingtoneReceiver;
	/** The player type. */
	private PlayerType streamType = PlayerType.STREAM;
	/** The toast notification. */
	private Toast toast = null;
	/** Service bound state. */
	private boolean serviceBound = false;
	/** Request to bind service pending. */
	private boolean bindRequested = false;
	/** Whether tracks can be set as ringtone. */
	private boolean ringtoneEnabled = false;
	/** Whether tracks can be set as notification sound. */
	private boolean notificationEnabled = false;
	/** Whether tracks can be set as alarm sound. */
	private boolean alarmEnabled = false;
	/** Indicates if the user can share items. */
	private boolean shareEnabled = true;
	/** Indicates if we can share using the share action provider. */
	private boolean shareProviderEnabled = false;
	/** Indicates if the blinky should be visible or not. */
	private boolean blinkVisible = false;
	/** Handler for posting to the UI thread. */
	private final Handler handler = new Handler();
	/** The device rotation. */
	private int rotation = -1;
	
	/**
	 * Builds the controls and theme, restores dialog and title state from the bundle, then gets
	 * the playlist either from the manager service or directly from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// The player controls come from a ViewStub; if inflation yields no view the stub is hidden
		// so the layout keeps no empty slot.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated view keep the id given in its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView title = (TextView) inflated.findViewById(R.id.track_title);
				if (title != null) {
					try {
						// ColorParser can throw IllegalArgumentException on a bad string; the
						// title then keeps the colour from its layout.
						title.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Invalid color
					}
				}
			}
		}
		// The button fields are null on first creation, so each is looked up once and wired to
		// onClick; a view missing from the layout is simply skipped.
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

		// actionBarColor starts as 0xFFFFFFFF, which is -1 as a 32-bit int, so on creation this
		// branch replaces it with the theme id from ThemeHelper.
		if (actionBarColor == -1) {
			actionBarColor = ThemeHelper.getThemeId(this);
		}

		// The action bar is styled only when the support library returns one.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, cacheHelper.getStyle(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, actionBarColor);
		}

		ListView listView = getListView();
		// Long-pressing a row opens onCreateContextMenu for that position.
		registerForContextMenu(listView);
		
		
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			// Semi-transparent dark grey: alpha 0x7F is about half opacity over the background.
			frosting.setBackgroundColor(0x7F333333);
		}
		
		// Restores what onSaveInstanceState wrote; each key string here must match the one used
		// there exactly, or the value comes back as null, false or 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setTitleText also writes statusText back, so the restored title survives the next
			// save.
			if (statusText != null) setTitleText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		pendingRestore = false; 
		// When the manager is already loading or expanding, for example after a rotation, no new
		// request is sent and its broadcast later delivers the playlist to
		// PlaylistManagerReceiver. Expandability is recomputed only when there is no bundle, since
		// a restored bundle already holds it.
		if (Radio19131_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio19131_track_types, R.array.Radio19131_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner is shown only while the manager expands, not while it simply loads.
			if (Radio19131_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		} else { 
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio19131_track_types, R.array.Radio19131_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist is accepted if it is younger than 24*60*60*1000 = 86,400,000 ms
				// (one day); while a track info dialog is showing or a fetch is pending the
				// maximum age is 0.
				long maxAgeMillis = showingTrackInfo ? 0 : (24 * 60 * 60 * 1000);
				if (showingTrackInfo) maxAgeMillis = 0;
				if (pendingItem != null) maxAgeMillis = 0;
				// The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
				// PlaylistManagerReceiver handles both; the second one starts an expansion.
				loadPlaylist(maxAgeMillis);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with automatic advance, repeat off and the current shuffle mode, then shown at
				// once.
				playlist = 
					new Playlist.PlaylistExpander(this)
						.setPath("Radio19131/radio_playlist_146691_130378_19131")
						.addTracks(
							this,
							R.array.Radio19131_track_files,
							R.array.Radio19131_track_titles,
							R.array.Radio19131_track_descriptions,
							R.array.Radio19131_track_types)
						.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
						.setShuffleMode(getShuffleMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();
				refreshList(listView);
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		WindowHelper.setup(this);

		// The display rotation is recorded once at creation.
		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			rotation = d.getRotation();
		}
	}
	
	/**
	 * Binds both services and registers the three receivers. onStop undoes every step, and the
	 * flag and null checks keep a second onStart from binding or registering twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityHelper.onStart(this);
		
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), actionBarColor);
		// Stream type depends on preference setting
		streamType = PodcastPreferences.getPlayMode(this);
		// bindRequested covers the gap between bindService and onServiceConnected, so a quick
		// second onStart does not bind again before serviceBound is set.
		if (!serviceBound && !bindRequested) { 
			bindRequested = true;
			Intent audioIntent = new Intent("com.mivorio.dev130378.app146691.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
			this.bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound) {
			bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) { 
			// Broadcasts from the audio service; AudioServiceReceiver ignores them all unless the
			// service is playing this playlist.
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
		// Results from the playlist manager for load, expand, save and error;
		// PlaylistManagerReceiver adopts new playlists and stops the spinner.
		if (playlistManagerReceiver == null) { 
			IntentFilter intentFilter =
					new IntentFilter("com.mivorio.dev130378.app146691.Radio19131.PlaylistManager.broadcast.PLAYLIST_LOADED"); 
			intentFilter.addAction("com.mivorio.dev130378.app146691.Radio19131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); 
			intentFilter.addAction("com.mivorio.dev130378.app146691.Radio19131.PlaylistManager.broadcast.PLAYLIST_SAVED"); 
			intentFilter.addAction("com.mivorio.dev130378.app146691.Radio19131.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); 
			intentFilter.addAction("com.mivorio.dev130378.app146691.Radio19131.PlaylistManager.broadcast.ERROR"); 
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Syncs the controls now; if the service is not connected yet this does nothing, and
		// onServiceConnected calls it again.
		updatePlaybackState();
	}

	/**
	 * When returning from the stopped state, an expandable playlist is refreshed according to the
	 * manager's status: EXPANDED starts a new expansion, SAVED starts a load that accepts a saved
	 * file up to one day old, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityHelper.onRestart();
			PlaylistStatus status = Radio19131_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// listState comes from onRestoreInstanceState or onSaveInstanceState. It is applied once
		// and then dropped, so a later resume does not jump the list back.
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
		// Scroll position and player state are written on every pause, so that refreshList can
		// restore the position later.
		savePlaylistState();
		// Cleared on each pause; onRetainNonConfigurationInstance sets it when the activity is
		// handed over for a configuration change.
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	/**
	 * Saves an expandable playlist, then cancels the cache scan, unbinds both services,
	 * unregisters all receivers and drops cached view references.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// A save is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Radio19131_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The cache scan is cancelled before its service is unbound, so it stops reading
		// audioCacheService.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Both flags are reset so that the next onStart binds afresh.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioCacheBound) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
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
		// Dropping these references makes setTitleText and resetProgress look the views up again.
		// Because updatePlaybackState only rewrites the title when trackTitleView is null, the
		// next update refreshes the title as well.
		trackTitleView = null;
		progressBar = null;
		// hideProgress also clears startProgressWhenReady, so a spinner requested earlier does not
		// reappear when the menu is rebuilt.
		hideProgress();
		
		ActivityHelper.onStop(this);
	}

	/**
	 * Stops the blink timer, cancels any metadata task and drops the references to the service and
	 * the image.
	 */
	@Override
	protected void onDestroy() {
		ActivityHelper.onDestroy(this);
		super.onDestroy();
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
		AudioService service = audioService;
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		// The drawables are detached so the image view no longer holds them after the activity is
		// gone.
		if (frostingImage != null) {
			frostingImage.setImageDrawable(null);
			frostingImage.setBackgroundDrawable(null);
			frostingImage = null;
		}
	}
	
	/**
	 * Marks that the instance is being retained; onPause clears the mark again.
	 */
	@Override 
    public Object onRetainNonConfigurationInstance() { 
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
    }

	/**
	 * Writes the list scroll state and every dialog and title field that onCreate reads back.
	 * listState is kept both in the bundle and in the field, and onResume applies it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing; otherwise the key is left
		// out and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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
	 * The restored list state is applied later in onResume, once the adapter may be in place.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}
	
	/**
	 * Asks the manager service to expand the playlist from the resource arrays and shows the
	 * spinner until a PLAYLIST_EXPANDED or ERROR broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent intent =
			new Intent(
				"com.mivorio.dev130378.app146691.Radio19131.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio19131_PlaylistManager.class);
		// Builds an empty shell holding only path, modes and owner; the manager fills it from the
		// resource arrays named in the extras.
		Playlist playlist =
				new Playlist.PlaylistExpander(this)
					.setPath("Radio19131/radio_playlist_146691_130378_19131")
					.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();
		if (playlist != null) {
			// The shell is handed to the manager through its static setter before the EXPAND
			// intent is sent.
			Radio19131_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(
					"com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio19131_track_files);
			intent.putExtra(
					"com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio19131_track_titles);
			intent.putExtra(
					"com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio19131_track_descriptions);
			intent.putExtra(
					"com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio19131_track_types);
			intent.putExtra(
					"com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME",
					"Radio19131_playlist.json"); 
			// The filename matches the one loadPlaylist and savePlaylist send, so a saved
			// expansion can be found by a later load.
			intent.putExtra(
					"com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showProgress();
		} else {
			// If no playlist could be built, the user is told and the list is redrawn with
			// whatever playlist is current.
			Toast.makeText(
					this,
					R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG)
				.show();
			refreshList(getListView());
		}
		
	}
	
	/**
	 * Shows the current playlist, restores the stored scroll position and, when a restore is
	 * pending, may start track 0.
	 */
	private void refreshList(ListView listView) {
		if (listView != null) {
			// Load the playlist to the list.
			if (getListAdapter() == null) {
				setListAdapter(
					new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio19131));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restore the stored scroll position.
			SharedPreferences trackPrefs = getPreferences(Context.MODE_PRIVATE);
			if (trackPrefs != null) {
				// listIndex and listTop are written by savePlaylistState; both default to 0, which
				// is the top of the list.
				int listIndex = trackPrefs.getInt("listIndex", 0);
				int listTop = trackPrefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// A pending restore starts track 0 only when the service is stopped, or paused on
			// another playlist; a paused track of this playlist is left as it is. Either way the
			// flag is cleared.
			if (pendingRestore && playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
				// Reset pending status whether we restart or not.
				pendingRestore = false;
			}
		}
	}
	
	/**
	 * Makes jindex current, hands the playlist to the service and sends a play intent for that
	 * index; jindex must be valid for both the playlist and the adapter.
	 */
	private void playTrack(int jindex) {
		if (playlist != null) {
			playlist.setCurrentIndex(jindex);
		}
		
		AudioItem item = (AudioItem) getListAdapter().getItem(jindex);
		if (item != null) {
			if (audioService != null) {
				// The service gets this playlist with autoplay off before the play intent, and the
				// intent's TRACK_INDEX selects the track.
				audioService.setPlaylist(playlist);
				audioService.updatePlaylist();
				audioService.setAutoPlay(false);
				Intent intent =
						new Intent(
								audioService.getPlayAction(),
								null,
								this,
								audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", jindex);
				startService(intent);
				// Nulling the title view makes the next updatePlaybackState fetch the new
				// now-playing text.
				trackTitleView = null;
				// If the service is not bound, the same intent also binds it and
				// onServiceConnected refreshes the controls; otherwise they are refreshed at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(
							intent,
							audioServiceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackState();
				}
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Row positions become playlist indexes through positionOffset; a negative result is
		// ignored.
		int index = position + positionOffset;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Applies the mode to the service and the playlist, then stores its enum name under
	 * REPEAT_MODE with a synchronous commit; a null or empty msg shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeat, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeat);
		}
		SharedPreferences playlistPrefs = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", MODE_PRIVATE);
		if (playlistPrefs != null) {
			SharedPreferences.Editor editor = playlistPrefs.edit();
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
	 * The activity's playlist and the service's playlist are updated separately, since they may be
	 * different objects, before the mode is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(ShuffleMode shuffle, String msg) {
		if (playlist != null) {
			playlist.setShuffleMode(shuffle);
		}
		Playlist newPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (newPlaylist != null) {
			newPlaylist.setShuffleMode(shuffle);
		}
		SharedPreferences playlistPrefs = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", MODE_PRIVATE);
		if (playlistPrefs != null) {
			SharedPreferences.Editor editor = playlistPrefs.edit();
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
	 * Takes the shuffle mode from the playlist first, then from the service, and falls back to
	 * SEQUENTIAL when neither exists.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getShuffleMode();
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	private void savePlaylistState() {
		// Save the scroll position and playlist in the playlist preferences.
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// top is the first visible row's pixel offset from the list top, negative when the row is
		// partly scrolled off. For example, row 7 scrolled up by 20 px is stored as listIndex 7
		// and listTop -20, and setSelectionFromTop restores exactly that.
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences playlistPrefs = getPreferences(MODE_PRIVATE);
		if (playlistPrefs != null) {
			SharedPreferences.Editor editor = playlistPrefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				// Player state and current index are stored only when a playlist exists; the
				// scroll values are stored in any case.
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * Both inflaters come from getSupportMenuInflater, so the list menu and the default menu are
	 * inflated into the same menu in that order.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflaterOverFlow = getSupportMenuInflater();
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflaterOverFlow.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is kept as an action provider only when that is enabled; otherwise it is
		// removed from the menu.
		if (shareProviderEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider =
						(ShareActionProvider) shareItem.getActionProvider();
				if (shareActionProvider != null) {
					// The share intent is built once, when the menu is created, from whatever is
					// playing at that moment.
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		menuInflater.inflate(R.menu.default_options_menu, menu);
		// refreshMenuItem is kept so showProgress can put the spinner into it; a spinner requested
		// before the menu existed starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showProgress();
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
	 * Handles bar and overflow items. Items it does not mark as handled go on to ThemeHelper and
	 * then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		boolean startActivity = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent =
						new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
				this.startService(intent);
			}
			handled = true;
			break;
		// The scroll position is saved first, because the expansion replaces the list contents.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity = true;
			handled = true;
			break;
		// The shuffle cases leave handled false, so after changing the mode the item still goes on
		// to ThemeHelper and then the superclass.
		case R.id.shuffle_mode_on:
			setShuffleMode(
					ShuffleMode.SHUFFLE,
					null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(
					ShuffleMode.SEQUENTIAL,
					null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(
						RepeatMode.OFF,
						null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(
						RepeatMode.ONE_TRACK,
						null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(
						RepeatMode.ALL_TRACKS,
						null);
				handled = true;
			}
			break;
		// Scrolls to the service's current index. The inner break leaves the switch; any failed
		// check falls through to the no-current-track toast.
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
				if (isPlayingThisPlaylist() && service.hasTrack() && service.getPlaylist().getCurrentIndex() != -1) {
					getListView().setSelection(service.getPlaylist().getCurrentIndex());
					handled = true;
					break;
				}
			}
			Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG)
				.show();
			handled = true;
			break;
		}
		// The share activity starts only after the switch, using a share intent built fresh at
		// that moment.
		if (handled) {
			if (startActivity) {
				startActivity(createShareIntent());
			}
		} else {
			if (ThemeHelper.handleOptionsItem(this, item)) {
				handled = true;
			}
			if (!handled) {
				handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;
	}
	
	/**
	 * True only when both the service and the playlist exist and isSamePlaylist matches the
	 * service's playlist with this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return
				audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Each entry stores the row's list position as its item id and the action as its group id, and
	 * onContextItemSelected reads both back.
	 */
	@Override
	public void onCreateContextMenu(
			ContextMenu menu,
			View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info =
				(AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// Long-press positions are list positions, so positionOffset is added before the playlist
		// is asked for the item.
		int jndex = info.position + positionOffset;
		
		// Only valid tracks get a context menu
		if (playlist == null || !playlist.isValidIndex(jndex)) return;

		AudioItem item = playlist.getItem(jndex);
		if (item != null) {
			menu.setHeaderTitle(item.getTitle());
			menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			// Cache entries only for tracks that can be downloaded: groups 11 download and play,
			// 12 download, 13 cancel, 18 reset position, 19 delete.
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
		// The ringtone entry also requires telephony; the notification, alarm and share entries
		// depend only on their flags.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, info.position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches context menu choices by group id, using the item id as the row position.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int jndex = item.getItemId();
        
		// An item id of -1 carries no row position, so it goes straight to the superclass.
		if (jndex != -1) {
			jndex += positionOffset;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					setRingtone(jndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setRingtone(jndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setRingtone(jndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			// The shared text comes from buildShareText; an empty result falls back to the
			// listening_to text with the app name.
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					AudioItem listItem = null;
					if (playlist != null) {
						listItem = playlist.getItem(jndex);
						if (listItem != null) {
							String text = buildShareText(listItem);
							if (text.length() == 0) {
								String appName = ThemeHelper.getAppName(this, actionBarColor);
								text = getString(R.string.listening_to, appName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
								.show();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG)
							.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Track info stores the item and opens the progress dialog; onPrepareDialog then
			// starts the metadata task for pendingItem.
			case 6:
				if (playlist != null) {
					AudioItem currItem = null;
					currItem = playlist.getItem(jndex);
					if (currItem != null) {
						currItem.getType().isLiveStream();
						pendingItem = currItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// With the cache service bound the download starts directly; without it, a DOWNLOAD
			// intent is sent with AUTOPLAY true. Live streams and items that cannot be downloaded
			// are skipped.
			case 11: // Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(jndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, true);
						} else {
							Intent intent =
									new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", true);
							this.startService(intent);
						}
					}
				}
				break;
			// Same as the previous case, but with AUTOPLAY false and false as the last argument of
			// download.
			case 12: // Pre-download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(jndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, false);
						} else {
							Intent intent =
									new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;
			// Cancelling only works while the cache service is bound; there is no intent fallback
			// here.
			case 13: // De-list cached item
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(jndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 14: // Play cached item
				playTrack(jndex);
				break;
			case 15: // Stream cached item
				playTrack(jndex);
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing.
			case 16: // Pause
				if (audioService != null && playlist != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playingThisPlaylist && playlist.isCurrentIndex(jndex)) {
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);
						Intent intent =
								new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playingThisPlaylist && playlist.isCurrentIndex(jndex)) {
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);
						Intent intent =
								new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			// Resets the saved playback position to 0. For the current track the service is reset
			// first; for any other row only the cache progress changes, and only while the cache
			// service is bound.
			case 18: // Stop and don't play from cache
				if (audioService != null && playlist != null) {
                	boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean actuallyDidIt = 
						(playingThisPlaylist && playlist.isCurrentIndex(jndex));
					if (actuallyDidIt) {
						// Stop this track 
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);
						audioService.reset();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(jndex), 0);
						}
						handled = true;
					} else if (audioCacheService != null){
						audioCacheService.setProgress(playlist.getUri(jndex), 0);
						handled = true;
					}
					// Rows are redrawn so the reset shows at once.
					if (handled) {
						BaseAdapter list = (BaseAdapter) getListAdapter();
						if (list != null) {
							list.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete cached item
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(jndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(audioItem.getUri());
						} else {
							Intent intent =
									new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
							this.startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Every group listed above counts as handled, even when its checks skipped the action.
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Root view of the track info dialog, kept so onPrepareDialog and onSaveInstanceState can
	 * reach its children.
	 */
	private View trackInfoView;

	/**
	 * Used by the Shoutcast callback and by the failed-URL path. It clears the task and the
	 * pending item, then posts the UI work through handler, which was created together with the
	 * activity on the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Dismiss the progress dialog if necessary
					removeDialog(Radio19131.DIALOG_GETTING_TRACK_INFO);
					// A missing or empty result shows only the station title, with no Shoutcast
					// section.
					if (info == null || info == ShoutcastInfo.empty()) {
						// No shoutcast information
						trackInfoTitle = item.getTitle();
						trackInfoShoutcast = "";
					} else {
						// Show the shoutcast info
						String br = System.getProperty("line.separator");
						// Build the track description
						if (info.getSongTitle().length() > 0) {
							// For example, station "Jazz" and song "Blue" give "Jazz", two line
							// separators, then "Blue".
							trackInfoTitle = item.getTitle() + br + br + info.getSongTitle();
						} else {
							trackInfoTitle = item.getTitle(); 
						}
						// Now build the shoutcast info summary.
						String shoutcastOnlineOffline =
								info.getStatus() != 0 ?
										getString(R.string.metadata_status_online) :
											getString(R.string.metadata_status_offline);
						// A status of 0 reads as offline and any other value as online. The
						// summary then lists current and unique listeners, peak, maximum and
						// bitrate, one per line.
						trackInfoShoutcast =
								shoutcastOnlineOffline + br +
								getString(
										R.string.metadata_current_listeners,
										info.getCurrentListeners(),
										info.getUniqueListeners()) + br +
								getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + br +
								getString(R.string.metadata_max_listeners, info.getMaxListeners()) + br +
								getString(R.string.metadata_bitrate, info.getBitrate());
					}
					// Shoutcast data fills no artist, album or year, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.getDescription();
					// A new result always starts the dialog scrolled to the top.
					trackInfoScrollY = 0; 
					// Show the track information dialog.
					showingTrackInfo = true;
					showDialog(Radio19131.DIALOG_TRACK_INFO);
					Radio19131.this.isNewTrack(item.getUri());
				}
			});
		}
	}

	/**
	 * For example, if lastBadUrl is u, isNewTrack(u) is false and isNewTrack(v) is true; a null
	 * URL is never new.
	 */
	private boolean isNewTrack(String currTrack) {
		// Compare this to the last URL that failed.
		return currTrack != null && !currTrack.equals(Radio19131.this.lastBadUrl);
	}
	
	/**
	 * Builds each managed dialog once per id; the content changes on every showing and is filled
	 * in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {
			case DIALOG_ABOUT: {
				d = DialogFactory.create(this);
				break;
			}
			case DIALOG_TRACK_INFO: {
				trackInfoView =
						LayoutInflater
								.from(this)
								.inflate(
										R.layout.audio_track_info,
										null);
				// OK and cancel both clear showingTrackInfo, which is saved and restored with the
				// instance state.
				d = 
					new AlertDialog.
							Builder(this).
							setTitle(R.string.track_info_dialog_title).
							setView(trackInfoView).
							setPositiveButton(
									android.R.string.ok,
									new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Radio19131.this.showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Radio19131.this.showingTrackInfo = false;
							}
						}).
						create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				String message;
				d = progressDialog;
				message = getString(R.string.getting_track_info);

				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the metadata task and forgets the pending
				// item; with no task running, nothing is cleared.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(Radio19131.DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default: {
				d = super.onCreateDialog(id);
				break;
			}
		}
		return d;
	}

	/**
	 * For the info dialog, copies the info fields into the views; for the progress dialog, starts
	 * the metadata fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == Radio19131.DIALOG_TRACK_INFO) {
			// Each section's heading, rule and text are shown together when the text is non-empty
			// and set to GONE otherwise, so an absent field takes no space.
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title.setText(trackInfoTitle);
					} else {
						title.setText(Radio19131.this.getString(R.string.track_has_no_title));
					}
				}
				// Artist
				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistRule = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
					if (artistRule != null) artistRule.setVisibility(View.VISIBLE);
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeader != null) artistHeader.setVisibility(View.GONE);
					if (artistRule != null) artistRule.setVisibility(View.GONE);
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				// Album
				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumRule = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
					if (albumRule != null) albumRule.setVisibility(View.VISIBLE);
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeader != null) albumHeader.setVisibility(View.GONE);
					if (albumRule != null) albumRule.setVisibility(View.GONE);
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}
				// Year
				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearRule = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
					if (yearRule != null) yearRule.setVisibility(View.VISIBLE);
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeader != null) yearHeader.setVisibility(View.GONE);
					if (yearRule != null) yearRule.setVisibility(View.GONE);
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				// Shoutcast
				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.VISIBLE);
					if (shoutcastRule != null) shoutcastRule.setVisibility(View.VISIBLE);
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
					if (shoutcastRule != null) shoutcastRule.setVisibility(View.GONE);
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}
				// Description
				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionRule = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeader != null) descriptionHeader.setVisibility(View.VISIBLE);
					if (descriptionRule != null) descriptionRule.setVisibility(View.VISIBLE);
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Run this on the end of the event queue so the scroll position actually happens
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeader != null) descriptionHeader.setVisibility(View.GONE);
					if (descriptionRule != null) descriptionRule.setVisibility(View.GONE);
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == Radio19131.DIALOG_GETTING_TRACK_INFO) {
			// Picks the fetcher: live streams use ShoutcastTask unless their URL failed before,
			// asset items read their file through AssetInfoTask, and all others use
			// RemoteInfoTask.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					if (isNewTrack(item.getUri())) {
						pendingItem = item;
						ShoutcastTask.MetadataCallback infoTaskCallback =
								new ShoutcastTask.MetadataCallback() {
									@Override
									public void onMetadata(ShoutcastInfo info) {
										showTrackInfo(item, info);
									}

									@Override
									public void onError(String url, int code) {
										// Codes -3 and -1 record the URL in lastBadUrl, so a later
										// request for it goes straight to showTrackInfo with empty
										// data; other codes leave it unchanged.
										switch (code) {
											case -3:
											case -1:
												Radio19131.this.lastBadUrl = url;
												break;
											default:
												break;
										}
									}
								};
						ShoutcastTask shoutcastTask = new ShoutcastTask(infoTaskCallback);
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.getUri() });
					} else {
						// This URL already failed; just display basic track information
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = item;
					// Fills the info fields from the result; a null result leaves artist, album
					// and year empty, and the Shoutcast section is always empty here.
					TrackInfoCallback infoTaskCallback =
							new TrackInfoCallback() {
								@Override
								public void onTrackInfo(TrackInfo info) {
									removeDialog(Radio19131.DIALOG_GETTING_TRACK_INFO);
									Radio19131.this.pendingItem = null;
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
									// Show the track information dialog.
									Radio19131.this.showingTrackInfo = true;
									Radio19131.this.infoTask = null;
									showDialog(Radio19131.DIALOG_TRACK_INFO);
								}
							};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(infoTaskCallback);
						infoTask = assetTask;
						try {
							AssetFileDescriptor afd;
							String filename = item.getUri();
							// A non-empty playlist folder is put in front of the file name; for
							// example folder "music" and URI "a.mp3" open "music/a.mp3".
							String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								StringBuilder str = new StringBuilder();
								str.append(folder);
								str.append('/');
								str.append(filename);
								filename = str.toString();
							}
							// openFd throws IOException when the asset cannot be opened as a
							// descriptor; the catch below handles that.
							afd = getAssets().openFd(filename);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// On failure the dialog still appears, showing only the title and
							// description.
							e.printStackTrace();
							Radio19131.this.infoTask = null;
							Radio19131.this.pendingItem = null;
							// Post this back onto the UI thread
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Dismiss the progress dialog if necessary
										removeDialog(Radio19131.DIALOG_GETTING_TRACK_INFO);
										Radio19131.this.pendingItem = null;
										Radio19131.this.infoTask = null;
										// Show the track information dialog. No track info except the title
										trackInfoTitle = item.getTitle();
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.getDescription();
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(Radio19131.DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(infoTaskCallback);
						infoTask = remoteTask;
						remoteTask.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// Post this back onto the UI thread so we can handle any errors
				if (handler != null) {
					// With no pending item the progress dialog is removed and a toast reports that
					// no info could be fetched.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(Radio19131.DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Radio19131.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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
	 * A null TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = 
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// If phone type is none, this is likely a Wi-Fi device.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Needs mounted external storage, a playlist and a valid index before anything is sent; each
	 * failure shows its own toast.
	 */
	private void setRingtone(int jndex, int type) {
		// Make sure we have external storage
		String mediaState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
			if (playlist != null) {
				AudioItem item = null; 
				if (playlist.isValidIndex(jndex)) {
					item = playlist.getItem(jndex);
				}
				if (item != null) {
					// Live streams are refused for every type, the ringtone type also needs
					// telephony, and anything else goes to SetRingtoneService.
					if (item.getType().isLiveStream()) {
						String typeName = getRingtoneTypeName(type);
						String message =
								getString(
										R.string.unable_to_set_live_stream,
										typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
							.show();
					} else {
						// The service receives the item, the playlist folder and the ringtone
						// type; its result comes back as the broadcasts SetRingtoneReceiver
						// listens for.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_ITEM", (Parcelable) item);
						intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
						.show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
					.show();
			}
		} else {
			String typeName = getRingtoneTypeName(type);
			String message =
					getString(
							R.string.unable_to_set_no_external_storage,
							typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
	 * other; setRingtone is its only caller.
	 */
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	
	/**
	 * When the service has a track, shares its now-playing text plus the URI for items that have a
	 * URL. Otherwise it uses the playlist's current item through buildShareText, and as a last
	 * resort the app name.
	 */
	private Intent createShareIntent() {
		Intent intent;
		String text = "";
		if (audioService != null && audioService.hasTrack()) { 
			String title = audioService.getNowPlayingText();
			// The placeholder no_track text is never shared as a title.
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, title);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null) {
				if (currentItem.hasUrl()) {
					if (text.length() > 0) text += " ";
					text += currentItem.getUri();
				}
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				text = buildShareText(currentItem);
			}
		}
		if (text.length() == 0) {
			String appName = ThemeHelper.getAppName(this, actionBarColor);
			text = getString(R.string.listening_to, appName);
		}
		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}
	
	/**
	 * Example: title "Song", artist "A", empty album and year "1999" give "Song (A, 1999)",
	 * followed by a space and the URI when the item has a URL. The parentheses are added only when
	 * at least one tag is non-empty.
	 */
	private String buildShareText(AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.getTitle();
			if (text != null && text.length() > 0) {
				// Add the track details and the file name
				final String[] tags = 
						new String[] {
								item.getArtist(),
								item.getAlbum(),
								item.getYear()
						};
				boolean gotDetails = false;
				for (String tag : tags) {
					if (tag != null && tag.length() > 0) {
						gotDetails = true;
						break;
					}
				}
				if (gotDetails) {
					text += " (";
					if (tags[0] != null && tags[0].length() > 0) { 
						text += tags[0];
						if (tags[1] != null && tags[1].length() > 0) text += ", " + tags[1]; 
						if (tags[2] != null && tags[2].length() > 0) text += ", " + tags[2]; 
					} else if (tags[1] != null && tags[1].length() > 0) {
						text += tags[1];
						if (tags[2] != null && tags[2].length() > 0) text += ", " + tags[2]; 
					} else if (tags[2] != null && tags[2].length() > 0) {
						text += tags[2];
					}
					text += ")";
				}
				if (item.hasUrl()) {
					if (text.length() > 0) text += " ";
					text += item.getUri();
				}
			} else if (item.getUri() != null && item.getUri().length() > 0) {
				// Without a title the URI is used alone; with neither, the text stays empty before
				// formatting.
				text = item.getUri();
			} else {
				text = "";
			}
		}
		// Every result, even an empty one, is wrapped in the listening_to format.
		text = getString(R.string.listening_to, text);
		return text;
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			int vid = v.getId();
			if (vid == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					Intent intent =
							new Intent(
									audioService.getPlayAction(),
									null,
									this,
									audioService.getClass());
					// Play resumes at the playlist's current index, or at 0 when there is no
					// playlist.
					intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
					this.startService(intent);
				}
			} else if (vid == R.id.pause) {
				if (audioService != null) {
					Intent intent =
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			} else if (vid == R.id.stop) {
				if (audioService != null) {
					Intent intent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			}	else if (vid == R.id.prev) {
				// Previous and next go through the service when it is playing this playlist;
				// otherwise they only move the playlist's current index and redraw the rows.
				if (isPlayingThisPlaylist()) {
					Intent intent =
							new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					this.startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter list = (BaseAdapter) getListAdapter();
						if (list != null) {
							list.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG)
							.show();
					}
				}
			} else if (vid == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent =
							new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						BaseAdapter list = (BaseAdapter) getListAdapter();
						if (list != null) {
							list.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG)
							.show();
					}
				}
			} else if (vid == R.id.indicator_shuffle_box) {
				// Toggles between SEQUENTIAL and SHUFFLE and confirms the change with a toast.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
							ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
							ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (vid == R.id.indicator_repeat_box) {
				// Set playlist repeat mode
				switch (playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF) {
					// Tapping cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a
					// playlist the cycle starts from OFF.
					case OFF:
						setRepeatMode(
								RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(
								RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(
								RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
    
	/* ============================================================
	 * PROGRESS BUSINESS LOGIC
	 * ============================================================ */

    private void showProgress() {
    	// Until the options menu exists there is no item to hold the spinner, so the request is
    	// remembered and onCreateOptionsMenu carries it out.
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		startProgressWhenReady = false;
    	} else {
    		// Wait until Action Bar is ready.
    		startProgressWhenReady = true;
    	}
    }

    /**
     * Removes the spinner, if any, and cancels any remembered request.
     */
    private void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
    }

	/* ============================================================
	 * PLAYLIST MANAGER REQUESTS
	 * ============================================================ */

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager for the saved playlist file, which must be no older than maxAgeMillis;
		// 0 means no saved copy is accepted.
		Intent intent =
				new Intent(
						"com.mivorio.dev130378.app146691.Radio19131.PlaylistManager.action.LOAD", null, this,
						Radio19131_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio19131_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist is handed over through setCurrentPlaylist before the SAVE intent, which carries
	 * only the filename.
	 */
	private void savePlaylist() {
		Intent intent =
				new Intent(
						"com.mivorio.dev130378.app146691.Radio19131.PlaylistManager.action.SAVE", null, this,
						Radio19131_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio19131_playlist.json");
		Radio19131_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the
	 * service's current track selected in it.
	 */
	private void syncServicePlaylist(Playlist newList) {
		// Without an old service list, newList is handed over directly. Otherwise the service's
		// current track is carried over into newList before it replaces the old list.
		if (audioService != null && newList != null) {
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null) {
				// Callers set playlist to newList first, so this compares the service's list with
				// the new one; when they are equal, no index search is needed.
				if (!oldList.isEqualTo(playlist)) {
					// A different playlist in the service is left untouched, and the method
					// returns without handing anything over.
					if (!oldList.isSamePlaylist(newList)) {
						return;
					}
					int index = oldList.getCurrentIndex();
					// The old index is kept if it still points at the service's current item.
					// Otherwise the item is looked up in the new list, first as an item and then
					// by URI; for example, if it moved from index 3 to 5, indexOf gives 5.
					if (index == -1 || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem())) {
						// Not matching, look up the service's track in the new list
						AudioItem serviceCurrent = audioService.getCurrentItem();
						if (serviceCurrent != null) {
							index = newList.indexOf(serviceCurrent);
							if (index == -1) {
								index = newList.indexOfUri(serviceCurrent.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's current index
					// unchanged.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's current playback state.
				newList.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newList);
			audioService.updatePlaylist();
		}
	}

	/* ============================================================
	 * PLAYER BUSINESS LOGIC
	 * ============================================================ */

	/**
	 * Updates the player UI according to the player state.
	 */
	private void updatePlaybackState() {
		// Acts only while the service is playing this playlist; otherwise the controls keep their
		// current state.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is rewritten only when the view reference was dropped, as playTrack
				// and onStop do.
				if (trackTitleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				// A position of -1 means none is known and shows 0:00.
				int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// The callback is removed before posting, so repeated calls keep a single
						// update chain running every 1000 ms.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			boolean currPlaying = audioService.isPlaying(); 
			updatePlayPauseButtons(currPlaying);
		}
	}
	
	/* ============================================================
	 * CONNECTIONS TO SERVICES IN BACKGROUND
	 * ============================================================ */

	/**
	 * The audio service connection.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		/** {@inheritDoc} */
		@Override
		public final void onServiceConnected(
				ComponentName componentName,
				IBinder binder) {
			// The binder must be a ServiceBinder; the service comes from it, and serviceBound is
			// set before the controls are refreshed.
			audioService =
					(AudioService) ((ServiceBinder)binder).getService();
			serviceBound = true;
			updatePlaybackState();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					// A paused track of this playlist makes the time text blink straight away.
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist newList = audioService.getPlaylist();
				// If the service already holds a non-empty copy of this playlist, the activity
				// adopts the service's instance and points the adapter at it; if the service has
				// none, it gets the activity's playlist.
				if (newList != null && newList.size() != 0) {
					if (playlist.isSamePlaylist(newList)) {
						playlist = newList;
						audioService.updatePlaylist();
						
						audioService.setAutoPlay(false);
						PlaylistAdapter listAdapter =
								(PlaylistAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(newList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					audioService.setAutoPlay(false);
				}
				if (pendingRestore) {
					playTrack(0);
					pendingRestore = false;
				}
			}
		}

		/** {@inheritDoc} */
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			Radio19131.this.serviceBound = false;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		/** {@inheritDoc} */
		@Override
		public final void onServiceConnected(
				ComponentName componentName,
				IBinder binder) {
			// Points the cache service at this screen's cache file, then starts a background scan
			// of the playlist against it.
			audioCacheService =
					(AudioCacheService) ((ServiceBinder)binder).getService();
			audioCacheBound = true;
			audioCacheService.setItem("Radio19131_cache.dat");
			cacheTask = new CacheStateUpdater();
			cacheTask.radio = Radio19131.this;
			cacheTask.execute();
		}

		/** {@inheritDoc} */
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// The cache binding ends here; cacheTask is still cancelled separately in onStop.
			Radio19131.this.audioCacheBound = false;
			Radio19131.this.listAdapter = null;
		}
	};

	/* ============================================================
	 * CONNECTIONS TO SERVICES FOR BROADCASTS
	 * ============================================================ */

	/**
	 * The audio service receiver.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/** {@inheritDoc} */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every action is ignored unless the service is playing this playlist.
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED".equals(action)) {
					String state =
							intent.getStringExtra("com.mivorio.dev130378.app146691.extra.STATE");
					intent.getIntExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold the exact name of a PlaybackState constant,
					// because valueOf throws for anything else.
					switch (AudioService.PlaybackState.valueOf(state)) {
					case Playing:
						updatePlaybackState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// After a stop the title is blanked unless it already shows the no_track
						// text.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
						}
						break;
					default:
						break;
					}
					// Rows are redrawn after every state change, whichever branch ran.
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED".equals(action)) {
					// The seek bar moves only when the view is known; the time text is updated
					// either way.
					if (progressBar != null) {
						int pos = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
						progressBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText(
								TimeFormatter.format(
										intent.getIntExtra(
												"com.mivorio.dev130378.app146691.extra.SEEK_POSITION",
												0)));
					}
				} else if ("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT");
					// An empty title becomes no_track. While the service is stopped, a non-empty
					// title is blanked unless the current title is already no_track.
					if (title == null || title.length() == 0) {
						// Always show something here so it doesn't look like our app is broken
						title = getString(R.string.no_track);
					} else if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							// Make the default station blank
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									title = "";
								}
							}
						}
					}
				    setTitleText(title);
				} else if ("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED".equals(action)) { 
				} else if ("com.mivorio.dev130378.app146691.broadcast.ERROR".equals(action)) {
					// The error message replaces the title; a broadcast without a message changes
					// nothing.
					final String errorText = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE");
					if (errorText != null) setTitleText(errorText);
				}
			}
		}
	}

	/**
	 * The Playlist Manager receiver.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/** {@inheritDoc} */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// wasPlaying and getShuffleMode are read before playlist is replaced, so both still
			// refer to the old playlist. The loaded list then gets repeat OFF and the old shuffle
			// mode.
			if ("com.mivorio.dev130378.app146691.Radio19131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean wasPlaying =
						audioService != null &&
						(
								audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Radio19131_PlaylistManager.getCurrentPlaylist(); 
				if (newList != null) {
					playlist = newList;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					syncServicePlaylist(playlist);
					refreshList(getListView());
					// The loaded list is saved back through the manager straight away.
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}
					updatePlaybackState();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								startBlinking();
							}
						}
					}
				}
			} else if ("com.mivorio.dev130378.app146691.Radio19131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist now
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app146691.Radio19131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for a load, without the save, since the expand request already
				// asked for one; the spinner is hidden afterwards in any case.
				boolean wasPlaying = 
						audioService != null &&
						(
								audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Radio19131_PlaylistManager.getCurrentPlaylist(); 
				if (newList != null) {
					playlist = newList;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					syncServicePlaylist(playlist);
					refreshList(getListView());
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}
				}
				hideProgress();
			} else if ("com.mivorio.dev130378.app146691.Radio19131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev130378.app146691.Radio19131.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING hides
				// the spinner.
				String statusVal =
						intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS");
				if (statusVal != null) {
					PlaylistStatus state =
							PlaylistStatus.valueOf(statusVal);
					switch (state) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio19131 radio;
		
		/** {@inheritDoc} */
		@Override
		public void onReceive(Context context, Intent intent) {
			Radio19131 radio = this.radio;
		}
	}

	/**
	 * The Set Ringtone receiver.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/** {@inheritDoc} */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/* ============================================================
	 * TIMED EVENT BUSINESS LOGIC
	 * ============================================================ */

	private BlinkTimer blinkHelper =
			new BlinkTimer(
					new Runnable() {
						@Override
						public void run() {
							// Each timer tick flips the time view between visible and invisible,
							// and blinkVisible holds what the next tick will set.
							if (timeCurrentView != null) {
								if (blinkVisible) {
									timeCurrentView.setVisibility(View.VISIBLE);
								} else {
									timeCurrentView.setVisibility(View.INVISIBLE);
								}
								blinkVisible = !blinkVisible;
							}
						}
					}
	);

	/**
	 * Started when a track of this playlist is paused.
	 */
	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * The timer is stopped only when the time view is known, and the view is then forced visible
	 * so that it is not left hidden by the last tick.
	 */
	private void stopBlinking() {
		if (blinkHelper != null && timeCurrentView != null) {
			blinkHelper.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again if needed, then sets it and the time text back to zero.
	 */
	private void resetProgress() {
		if (progressBar == null) {
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	
	/**
	 * Handles auto updating the player UI.
	 */
	private Runnable progressUpdater = new Runnable() {
		/** {@inheritDoc} */
		@Override
		public void run() {
			// Reads the service position, moves the seek bar and the time text, and reposts itself
			// after 1000 ms only while isPlaying stays true, so the chain ends on pause or stop.
			if (audioService != null) {
				if (progressBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						progressBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						progressBar.setProgress(0);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Immediately Update position
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	private void updatePlayPauseButtons(boolean isPlayingNew) {
		// Pause is shown only while the service plays this playlist; in every other case play is
		// shown.
		boolean isPlaying = isPlayingNew && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Displays the toast message.
	 * @param message to display.
	 */
	private void showToast(String message) {
		// One Toast is reused, so a new message replaces the text on screen instead of queueing
		// behind the old one.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * The view is looked up lazily, since onStop drops other view references and the controls come
	 * from a stub.
	 */
	private void setTimeText(String str) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(str);
		}
	}

	private void setTitleText(String str) {
		// statusText always gets the new value, even when no title view exists, so it can be saved
		// and compared later.
		statusText = str;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(str);
		}
	}

	/**
	 * Updates the cache state of the playlist items in the background.
	 */
	final class CacheStateUpdater extends AsyncTask<Object, Object, Object> {
		/**
		 * Set by the cache connection before execute; every field the task reads goes through this
		 * reference.
		 */
		Radio19131 radio;
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Walks the playlist, checks each cache entry against the files on disk and the
			// service state, and returns whether anything changed.
			boolean update = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				// When limitCache is false, f is null, so every entry marked cached is marked
				// uncached; when it is true, an entry stays cached only if its file exists at
				// getPath(uri).
				boolean limitCache = CachePrefs.isCacheEnabled();
				boolean cachePlaylist = CachePrefs.isAutoDownloadEnabled();
				if (radio.audioService != null) {
					boolean playingThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					// When the service plays another playlist, serviceItem is AudioItem.empty(),
					// and isServiceItem is only used together with playingThisPlaylist.
					AudioItem serviceItem = playingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int jcount = radio.playlist.size();
					for (int jndex = 0; jndex < jcount; jndex++) {
						// Cancellation is checked before each item, and the task returns the
						// changes found so far.
						if (isCancelled()) return new Boolean(update);
						AudioItem audioItem = radio.playlist.getItem(jndex);
						if (audioItem != null) {
							String uri = audioItem.getUri();
							boolean isServiceItem = audioItem.isSameAs(serviceItem);
							if (radio.audioCacheService.contains(uri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(uri);
								// Handle cleanup of items whose cached file no longer exists.
								if (cacheItem.isCached()) {
									File f =
											(limitCache) ?
												(uri != null && uri.length() > 0) ?
														new File(radio.audioCacheService.getPath(uri)) :
															null :
																null;
									if (!(f != null && f.exists())) {
										radio.audioCacheService.setCached(uri, false);
										update = true;
									}
								}
								CacheState state = cacheItem.getState();
								// With auto-download on, queued entries start a download, except
								// for live streams and items that cannot be downloaded.
								if (cachePlaylist && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() &&
										!audioItem.getType().isLiveStream()) {
										radio.audioCacheService.download(audioItem.getUri(), false, false);
									}
								} else if (state == CacheState.PLAYING ||
										state == CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any track other than the
									// service's current one is reset to STOPPED.
									if (!playingThisPlaylist ||
										!isServiceItem) {
										// Reset, because this isn't the current track
										radio.audioCacheService.setState(uri, CacheState.STOPPED);
										update = true;
									}
								}
							}
							// The service's current track gets STREAMING or PLAYING while it plays
							// and PAUSED while it is paused.
							if (playingThisPlaylist && isServiceItem) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setState(uri, CacheState.STREAMING);
										update = true;
									} else {
										radio.audioCacheService.setState(uri, CacheState.PLAYING);
										update = true;
									}
								} else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setState(uri, CacheState.PAUSED);
									update = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file check runs; play states are left as
					// they are.
					int jcount = radio.playlist.size();
					for (int jndex = 0; jndex < jcount; jndex++) {
						if (isCancelled()) return new Boolean(update);
						AudioItem audioItem = radio.playlist.getItem(jndex);
						if (audioItem != null) {
							String uri = audioItem.getUri();
							if (radio.audioCacheService.contains(uri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(uri);
								if (cacheItem.isCached()) {
									File f =
											(limitCache) ?
												(uri != null && uri.length() > 0) ?
														new File(radio.audioCacheService.getPath(uri)) :
															null :
																null;
									if (!(f != null && f.exists())) {
										radio.audioCacheService.setCached(uri, false);
										update = true;
									}
								}
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService service = radio.audioCacheService;
			}
			return new Boolean(update);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Rows are redrawn only when something changed and the task was not cancelled.
			boolean update = ((Boolean) result).booleanValue();
			if (!isCancelled() && update) {
				BaseAdapter list = (BaseAdapter) radio.getListAdapter();
				if (list != null) {
					list.notifyDataSetChanged();
				}
			}
		}
	}

}
