/*
 * Shows a radio playlist in a list and controls playback through a bound AudioService, while a
 * bound AudioCacheService tracks downloaded copies of tracks. The playlist is either built at once
 * from resource arrays or, when expandable, loaded or expanded by the Radio3397_PlaylistManager
 * service, which reports back through broadcasts that PlaylistManagerReceiver turns into a new
 * mPlaylist, a service sync and a list refresh. Service bindings and the three broadcast receivers
 * are set up in onStart and torn down in onStop, so UI updates arrive only while the activity is
 * visible. Playback state reaches the UI through AudioServiceReceiver and the self-reposting
 * progressUpdater. Track info takes a two-step dialog path: a context menu choice stores
 * mGettingTrackInfo and shows the progress dialog, onPrepareDialog starts a fetch task, and its
 * callback fills the mTrackInfo fields and shows the info dialog.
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
import com.mivorio.dev130378.app146691.AudioService.PlaybackState;
import com.mivorio.dev130378.app146691.CacheItem.CacheState;
import com.mivorio.dev130378.app146691.Playlist.AdvanceMode;
import com.mivorio.dev130378.app146691.Playlist.RepeatMode;
import com.mivorio.dev130378.app146691.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio3397 extends SherlockListActivity implements
View.OnClickListener {

	/**
	 * Context menu group ids; onContextItemSelected switches on the group id to pick the action,
	 * while each item's id carries the list row position of the track it applies to.
	 */
	private static final int TRACK_CONTEXT_MENU_RINGTONE = 1;
	private static final int TRACK_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int TRACK_CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int TRACK_CONTEXT_MENU_SHARE = 4;

	private static final int TRACK_CONTEXT_MENU_TRACK_INFO = 6;

	private static final int TRACK_CONTEXT_MENU_CACHE_TRACK_AND_PLAY = 11;
	private static final int TRACK_CONTEXT_MENU_CACHE_TRACK = 12;
	private static final int TRACK_CONTEXT_MENU_REMOVE_FROM_CACHE = 13;
	private static final int TRACK_CONTEXT_MENU_PLAY_TRACK = 14;
	private static final int TRACK_CONTEXT_MENU_RESTART_TRACK = 15;
	private static final int TRACK_CONTEXT_MENU_PAUSE_TRACK = 16;
	private static final int TRACK_CONTEXT_MENU_STOP_TRACK = 17;
	private static final int TRACK_CONTEXT_MENU_RESET_TRACK = 18;
	private static final int TRACK_CONTEXT_MENU_DELETE_FILE = 19;

	/**
	 * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog
	 * refreshes it every time it is shown.
	 */
	private static final int DIALOG_GENERAL = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * progressUpdater reposts itself at this interval while the service is playing, so the time
	 * label advances once per second.
	 */
	private static final int PROGRESS_UPDATE_INTERVAL = 1000;  // millisecs
	
	/**
	 * Name of the shared preference file that holds the shuffle and repeat modes; the list and
	 * playback keys further down go to the activity-private file from getPreferences instead.
	 */
	private static final String PREF_ID = "com.mivorio.dev130378.app146691.AudioActivity";

	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Written by savePlaybackPosition; refreshList reads the index and top offset back to restore
	 * the list's scroll position.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_LIST_TOP = "listTop";
	private static final String PREF_PLAYBACK_MODE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeHelper, and later menu, share and
	 * theme calls reuse the same id.
	 */
	int themeId = -1;

	private static ThemeHelper.ActionBarStyler mActionBarHelper = new ThemeHelper.ActionBarStyler();

	private static boolean sFirstLaunch = true;

	/**
	 * Can be replaced by the service's own instance in onServiceConnected when both describe the
	 * same playlist, or by the manager's loaded or expanded playlist, so other code should not
	 * hold on to an older reference.
	 */
	private Playlist mPlaylist;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; every user checks it for null because
	 * the bind completes asynchronously after onStart.
	 */
	private AudioService mPlaybackService;
	
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Added to list positions to get playlist indexes; nothing in this class assigns it, so it
	 * stays 0 and a row position equals the track index.
	 */
	private int mListOffset;

	private AudioServiceReceiver mReceiver;
	private TextView mTitleView;

	private SeekBar mSeekBar;
	private TextView mCurrentTime;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private ImageButton mStopButton;
	private ImageView mCoverView;

	/**
	 * Created and started each time the cache service connects; cancelled and dropped in onStop.
	 */
	private CacheSyncTask mSync;

	/**
	 * Last text given to setTitleText; it survives recreation through the saved state, and the
	 * Stopped handling compares it with the no_track string.
	 */
	private String mStatusText;
	
	/**
	 * Becomes true when the activity is being kept for a configuration change and is reset in
	 * onPause.
	 */
	private boolean mRetainingConfig;

	private boolean mCacheBound;
	private AudioCacheService mCacheService;
	private Playlist.PlaylistLoader mPlaylistAdapter;

	/**
	 * Holds the list's saved scroll state from onRestoreInstanceState or onSaveInstanceState until
	 * onResume applies it once and clears it.
	 */
	private Parcelable mListState;

	private SetRingtoneReceiver mRingtoneReceiver;
	
	/**
	 * A single reused toast, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast mToast = null;
	
	/**
	 * mBound is true only after the playback connection succeeds; mBindPending is set as soon as a
	 * bind is requested so onStart does not bind twice, and onStop clears both after unbinding.
	 */
	private boolean mBound = false;
	private boolean mBindPending = false;
	private PlaylistManagerReceiver mPlaylistReceiver;

	/**
	 * True when the playlist comes from the manager service rather than straight from resources;
	 * it decides whether playlists are saved on stop and reloaded on restart.
	 */
	private boolean mPlaylistExpandable;
	/**
	 * Only share is on by default; each flag gates both adding its context menu entry and acting
	 * on it when chosen.
	 */
	private boolean mRingtoneMenuEnabled = false;
	private boolean mNotificationMenuEnabled = false;
	private boolean mAlarmMenuEnabled = false;
	private boolean mShareMenuEnabled = true;
	private boolean mShareProviderEnabled = false;
	/**
	 * When false the refresh action is removed from the options menu.
	 */
	private boolean mNeedActionBarRefresh;
	/**
	 * When true, the next refreshList or service connection starts track 0 and then clears the
	 * flag.
	 */
	private boolean mPendingRefresh;
	private MenuItem mRefreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * honours it once the item is created.
	 */
	private boolean mStartProgressWhenPossible;

	/**
	 * Inflated in onCreateDialog for the track info dialog; onPrepareDialog and
	 * onSaveInstanceState look up its child views.
	 */
	private View mTrackInfoView;
	/**
	 * Scroll offset of the info dialog, taken in onSaveInstanceState and applied by a posted
	 * scrollTo when the dialog is prepared.
	 */
	int mTrackInfoScrollY;
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog is pending, and it is
	 * saved in the instance state so the fetch can start again after recreation.
	 */
	AudioItem mGettingTrackInfo;

	TrackInfoTask mTrackInfoTask;
	boolean mShowingTrackInfo;
	/**
	 * URL of the last stream whose metadata request reported error -1 or -3; isNewTrack compares
	 * against it so that URL is not queried again. Volatile makes writes visible to other threads.
	 */
	volatile String mLastBad7Html;

	private boolean mBlinkVisible = false;

	private final Handler mHandler = new Handler();
	/**
	 * Display rotation captured at creation time, or -1 if no display was returned.
	 */
	private int mRotation = -1;

	// Toggles the visibility of the current time view
	private BlinkTimer mBlinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (mCurrentTime != null) {
				// The flag flips after every tick; starting from false, the first tick hides the
				// label and the second shows it, producing the blink.
				if (mBlinkVisible) {
					mCurrentTime.setVisibility(View.VISIBLE);
				} else {
					mCurrentTime.setVisibility(View.INVISIBLE);
				}
				mBlinkVisible = !mBlinkVisible;
			}
		}
	});

	/**
	 * Reads the service position, updates the seek bar if present and the time label, and reposts
	 * itself after PROGRESS_UPDATE_INTERVAL only while the service is playing, so the chain ends
	 * by itself when playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			AudioService service = mPlaybackService;
			if (service != null) {
				if (
					mSeekBar != null) {
					int seekPosition =
					service.getPosition();
					// -1 means the service has no position; the label then falls back to "0:00"
					// instead of formatting -1.
					if (seekPosition != -1) {
						mSeekBar.setProgress(seekPosition);
						setTimeText(
							TimeFormatter.format(seekPosition)
						);
					} else {
						mSeekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (service.isPlaying()) {
						mSeekBar.postDelayed(
							progressUpdater,
							PROGRESS_UPDATE_INTERVAL
						);
					}
				} else {
					// Without a seek bar only the label is updated, and the next run is posted on
					// the time view instead.
					int seekPosition =
						service.getPosition();
					if (seekPosition != -1) {
						setTimeText(
							TimeFormatter.format(seekPosition)
						);
					} else {
						setTimeText("0:00");
					}
					if (service.isPlaying()) {
						mCurrentTime.postDelayed(
							progressUpdater,
							PROGRESS_UPDATE_INTERVAL
						);
					}
				}
			}
		}
	};

	private ServiceConnection mPlaybackConnection = new ServiceConnection() {
		
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder wrapping an AudioService; the cast fails
			// otherwise.
			mPlaybackService = (AudioService) ((ServiceBinder) service).getService();
			mBound = true;
			// Refreshes title, time and buttons first; it does nothing unless the service is
			// already playing this playlist.
			updatePlaybackUi();
			// A paused playback of this playlist resumes blinking the time label, as the Paused
			// broadcast would have done.
			if (mPlaybackService != null && isPlayingThisPlaylist() &&
				mPlaybackService.getState() == PlaybackState.Paused) {
				startBlink();
			}
			if (mPlaylist != null &&
				mPlaybackService != null) {
				Playlist playlist = mPlaybackService.getPlaylist();
				// When the service already holds a non-empty playlist that matches ours, the
				// activity adopts the service's instance so both share one object and its current
				// index; a different playlist is left alone. A null or empty service playlist is
				// replaced with ours, with autoplay off so nothing starts.
				if (playlist != null && playlist.size() != 0) {
					if (mPlaylist.isSamePlaylist(playlist)) {
						mPlaylist = playlist;
						mPlaybackService.updatePlaylist();
						mPlaybackService.setAutoPlay(false);
						PlaylistAdapter audioAdapter = (PlaylistAdapter) getListAdapter();
						if (audioAdapter != null) {
							audioAdapter.setPlaylist(playlist);
						}
					}
				} else {
					mPlaybackService.setPlaylist(mPlaylist);
					mPlaybackService.updatePlaylist();
					mPlaybackService.setAutoPlay(false);
				}
				// A refresh requested before the service was bound starts the first track now that
				// the service can take the request.
				if (mPendingRefresh) {
					playTrack(0);
					mPendingRefresh = false;
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			mBound = false;
		}
	};

	private ServiceConnection mCacheConnection = new ServiceConnection() {
		
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Once bound, the cache service loads its item store and a CacheSyncTask reconciles
			// every track's cache entry with the current playback.
			mCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			mCacheBound = true;
			mCacheService.setItem("Radio3397_cache.dat");
			mSync = new CacheSyncTask();
			mSync.activity = Radio3397.this;
			mSync.execute();
		}
		
		public void onServiceDisconnected(ComponentName name) {
			mCacheBound = false;
			// Dropped with the binding; the cache bound flag is cleared so the next onStart binds
			// again.
			mPlaylistAdapter = null;
		}
	};

	// Returns true if the cache file for a given URI exists
	private boolean isCached(String uri) {
		boolean cached = false;
		// Cached only when the cache service is bound, the URI is non-empty and the file at the
		// service's path for that URI exists; any other case returns false.
		if (mCacheService != null && uri != null && uri.length() > 0) {
			File outFile = new File(mCacheService.getPath(uri));
			if (outFile.exists()) {
				cached = true;
			}
		}
		return cached;
	}

	private void applyTrackInfo(AudioItem item, ShoutcastInfo shoutcast) {
		// Only a real shoutcast result, not null and not the same object as ShoutcastInfo.empty(),
		// adds stream details; otherwise only the item title and an empty stream section are used.
		if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
			// Shoutcast info
			String nl = System.getProperty("line.separator");
			// Title
			if (shoutcast.getSongTitle().length() > 0) {
				// The song title goes two line breaks below the station title, for example "Radio"
				// and "Song" give "Radio", an empty line, then "Song".
				mTrackInfoTitle = item.getTitle() + nl + nl + shoutcast.getSongTitle();
			} else {
				mTrackInfoTitle = item.getTitle();
			}
			// Shoutcast server info
			String serverInfo =
				shoutcast.getStatus() != 0 ?
					getString(R.string.metadata_status_online) :
					getString(R.string.metadata_status_offline);
			serverInfo += nl;
			serverInfo +=
				getString(
					R.string.metadata_current_listeners,
					shoutcast.getCurrentListeners(),
					shoutcast.getUniqueListeners()
				);
			serverInfo += nl;
			serverInfo +=
				getString(
					R.string.metadata_peak_listeners,
					shoutcast.getPeakListeners()
				);
			serverInfo += nl;
			serverInfo +=
				getString(
					R.string.metadata_max_listeners,
					shoutcast.getMaxListeners()
				);
			serverInfo += nl;
			serverInfo +=
				getString(
					R.string.metadata_bitrate,
					shoutcast.getBitrate()
				);
			mTrackInfoShoutcast = serverInfo;
		} else {
			mTrackInfoTitle = item.getTitle();
			mTrackInfoShoutcast = "";
		}
		// Stream metadata carries no artist, album or year, so those sections are emptied and
		// onPrepareDialog hides them; the description always comes from the item.
		mTrackInfoArtist = "";
		mTrackInfoAlbum  = "";
		mTrackInfoYear   = "";
		mTrackInfoDescription = item.getDescription();
	}

	// Synchronizes playback service to this playlist
	private void syncPlaylist(Playlist playlist) {
		// Does nothing without a bound service or a playlist. A service with no playlist simply
		// receives this one; a service playlist equal to mPlaylist only passes its playback state
		// over; a matching but not equal one first has its current index remapped; a service
		// playing an unrelated playlist is left untouched by the early return.
		if (mPlaybackService != null && playlist != null) {
			Playlist oldPlaylist = mPlaybackService.getPlaylist();
			if (oldPlaylist != null) {
				if (!oldPlaylist.isEqualTo(mPlaylist)) {
					// Not the "same" playlist
					if (oldPlaylist.isSamePlaylist(playlist)) {
						// Current playlist does match new one. Remap current track index.
						int index = oldPlaylist.getCurrentIndex();
						// The service's index is kept only when it points at the item the service
						// is actually playing; otherwise the item is searched in the new list,
						// first as an item and then by URI.
						boolean indexValid =
							index != -1 &&
							AudioItem.areSame(oldPlaylist.getItem(index), mPlaybackService.getCurrentItem());
						if (!indexValid) {
							AudioItem currentItem = mPlaybackService.getCurrentItem();
							if (currentItem != null) {
								index = playlist.indexOf(currentItem);
								if (index == -1) {
									index = playlist.indexOfUri(currentItem.getUri());
								}
							} else {
								index = -1;
							}
						}
						// An index of -1 or one outside the new list leaves the playlist's current
						// index as it was.
						if (playlist.isValidIndex(index)) {
							playlist.setCurrentIndex(index);
						}
					} else {
						// If new list doesn't match old one,
						// don't go through these steps
						return;
					}
				}
				// Sync the playback state with the new playlist
				playlist.setPlaybackState(mPlaybackService.getState());
			}
			mPlaybackService.setPlaylist(playlist);
			mPlaybackService.updatePlaylist();
		}
	}

	// Return this activity back to an idle state
	private void resetProgress() {
		// The seek bar is looked up lazily because onStop drops the reference and the layout may
		// not contain one.
		if (mSeekBar == null) {
			mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (mSeekBar != null) {
			mSeekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void startBlink() {
		if (mBlinker != null) {
			mBlinker.start();
		}
	}

	private void showTimeView() {
		// Stops blinking and forces the label visible, so a blink cycle stopped mid-way never
		// leaves the time hidden.
		if (mBlinker != null && mCurrentTime != null) {
			mBlinker.stop();
			mCurrentTime.setVisibility(View.VISIBLE);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// Inflate the radio controller view
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by the radio_controls layout; if inflation returns no view the stub
		// area is hidden.
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.radio_controls);
			// The inflated controls keep the id given in the radio_controls
			// layout rather than the stub's id.
			controlStub.setInflatedId(View.NO_ID);
			View v = controlStub.inflate();
			if (v == null) {
				controlStub.setVisibility(View.GONE);
			} else {
				// This view is only recoloured here; setTitleText looks up the title view again
				// when it first needs it.
				TextView mTitleView = (TextView) v.findViewById(R.id.track_title);
				if (mTitleView != null) {
					try {
						mTitleView.setTextColor(
							ColorParser.parse("#bebebe")
						);
					} catch (IllegalArgumentException e) {}
				}
			}
		}
		
		// Only play, pause and stop are wired here; onClick receives their clicks through this
		// activity.
		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			mPlayButton.setOnClickListener(this);
		}
		
		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			mPauseButton.setOnClickListener(this);
		}
		
		if (mStopButton == null) {
			mStopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (mStopButton != null) {
			mStopButton.setOnClickListener(this);
		}

		// Resolved once per instance; a value already set is kept.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, mActionBarHelper.getStyle(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}
		
		ListView lv = getListView();
		// Lets long presses on rows open the menu built by onCreateContextMenu.
		registerForContextMenu(lv);
		
		View bgFrosting = findViewById(R.id.background_frosting);
		if (bgFrosting != null) {
			// ARGB colour whose alpha byte 0x7F makes the gray about half transparent over the
			// background.
			bgFrosting.setBackgroundColor(0x7F333333);
		}

		boolean showTrackInfo = false;
		// Restores the track info state; a fetch that was under way or a dialog that was open sets
		// showTrackInfo, which changes the load request below.
		if (savedInstanceState != null) {
			mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			mLastBad7Html = savedInstanceState.getString("LastBad7Html");
			mGettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			showTrackInfo = mGettingTrackInfo != null || mShowingTrackInfo;

			mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
			mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			mStatusText = savedInstanceState.getString("StatusText");
			// The restored status goes straight to the title view so the controls show it before
			// the service reports again.
			if (mStatusText != null) {
				setTitleText(mStatusText);
			}

			mStartProgressWhenPossible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			mNeedActionBarRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		mPendingRefresh = false;  // Only when refresh is explicitly clicked or playlist is replaced
		// When the manager is idle the playlist source is decided now; while it is busy loading or
		// expanding, its broadcast will deliver the playlist later.
		if (!Radio3397_PlaylistManager.isLoadingOrExpanding(this)) {
			mPlaylistExpandable =
				Playlist.isExpandable(
					this,
					R.array.Radio3397_track_types,
					R.array.Radio3397_track_files
				);

			if (mPlaylistExpandable) {
				mNeedActionBarRefresh = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, is the maximum age of a saved
				// playlist; while track info is being shown a maximum age of 0 is passed instead.
				loadPlaylist(!mShowingTrackInfo && !showTrackInfo ? 24L * 60L * 60L * 1000L  /* One day */ : 0L);
			} else {
				// A non-expandable playlist is built at once from the four resource arrays; here
				// mPlaylist and the service are both still null, so currentShuffleMode yields
				// SEQUENTIAL.
				mPlaylist =
					new Playlist.PlaylistExpander(this)
						.setPath("Radio3397/radio_playlist_146691_130378_3397")
						.addTracks(
							this,
							R.array.Radio3397_track_files,
							R.array.Radio3397_track_titles,
							R.array.Radio3397_track_descriptions,
							R.array.Radio3397_track_types
						)
						.setAdvanceMode(
							AdvanceMode.AUTOMATIC
						)
						.setShuffleMode(
							currentShuffleMode()
						)
						.setRepeatMode(
							RepeatMode.OFF
						)
						.setOwner(getClass().getName())
						.build();
				refreshList(lv);
			}
		} else {
			// After a restore the saved expandable flag is kept; only a fresh start recomputes it.
			if (savedInstanceState == null) {
				mPlaylistExpandable =
					Playlist.isExpandable(
						this,
						R.array.Radio3397_track_types,
						R.array.Radio3397_track_files
					);
				mNeedActionBarRefresh = mPlaylistExpandable;
			}

			// Resumes the spinner for an expansion started before recreation; if the menu item
			// does not exist yet the request is deferred.
			if (Radio3397_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHelper.onCreate(
			this,
			(LinearLayout) findViewById(R.id.contentLayout)
		);
		WindowHelper.setup(this);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			mRotation = display.getRotation();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityHelper.onStart(this);

		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		// Ensure that this activity will play in the right mode
		// when it starts
		streamMode = PodcastPreferences.getPlayMode(this);
		// Binding is asynchronous, so mBindPending blocks another bind until onStop clears it.
		if (!mBound && !mBindPending) {
			mBindPending = true;  // So we don't try again to bind before bind process completes
			Intent eventIntent = new Intent(
				"com.mivorio.dev130378.app146691.audio.action.START",
				null,
				this,
				AudioService.class
			);
			// Player type 3 is the same value onClick sends with play requests.
			eventIntent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
			bindService(
				eventIntent,
				mPlaybackConnection,
				Context.BIND_AUTO_CREATE
			);
		}
		// Binds the cache service on every start while not bound; onStop unbinds it.
		if (!mCacheBound) {
			bindService(new Intent(this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per visible period; onStop unregisters it
		// and nulls the field so the next onStart registers a fresh one.
		if (mReceiver == null) {
			IntentFilter filter = 
				new IntentFilter("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146691.broadcast.ERROR");
			filter.addCategory(
				Intent.CATEGORY_DEFAULT
			);
			mReceiver = new AudioServiceReceiver();
			if (mReceiver != null) {
				registerReceiver(mReceiver, filter);
			}
		}

		if (mRingtoneReceiver == null) {
			IntentFilter filter = 
				new IntentFilter("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR");
			filter.addCategory(
				Intent.CATEGORY_DEFAULT
			);
			mRingtoneReceiver = new SetRingtoneReceiver();
			if (mRingtoneReceiver != null) {
				registerReceiver(mRingtoneReceiver, filter);
			}
		}

		if (mPlaylistReceiver == null) {
			IntentFilter filter = 
				new IntentFilter("com.mivorio.dev130378.app146691.Radio3397.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app146691.Radio3397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app146691.Radio3397.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app146691.Radio3397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app146691.Radio3397.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistReceiver = new PlaylistManagerReceiver();
			if (mPlaylistReceiver != null) {
				registerReceiver(mPlaylistReceiver, filter);
			}
		}

		// Has no effect until the playback service is bound and playing this playlist.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an already expanded manager state
		// triggers a new expansion and a saved one a reload of the file if it is under a day old.
		if (mPlaylistExpandable) {
			ActivityHelper.onRestart();
			PlaylistStatus status = Radio3397_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60L * 60L * 1000L); // One day
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The saved list state is applied once and cleared, so later resumes keep the user's
		// current scroll.
		if (mListState != null) {
			getListView().onRestoreInstanceState(mListState);
			mListState = null;
		}
		ActivityHelper.onResume(this);
	}

	@Override
	public void onBackPressed() {
		ActivityHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Called when the activity loses focus.
	 */
	@Override
	protected void onPause() {
		ActivityHelper.onPause(this);
		super.onPause();
		// Scroll position and the playlist's state and index are stored each time the activity
		// loses focus.
		savePlaybackPosition();
		mRetainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = mPlaybackService;
	}

	/**
	 * Called when you are no longer visible to the user.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// A save is requested unless the manager is already saving or expanding, which avoids
		// starting a second write of the same file.
		if (mPlaylistExpandable) {
			// Save the playlist to a file for reuse
			if (!Radio3397_PlaylistManager.isSavingOrExpanding(this)) {
				requestPlaylistSave();
			}
		}

		// The sync task reads activity fields, so it is cancelled before the services it uses are
		// unbound.
		if (mSync != null) {
			mSync.cancel(true);
			mSync = null;
		}
		if (mBound) {
			unbindService(mPlaybackConnection);
			mBound = false;
			mBindPending = false;
		}
		if (mCacheBound) {
			unbindService(mCacheConnection);
			mCacheBound = false;
		}
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if (mRingtoneReceiver != null) {
			unregisterReceiver(mRingtoneReceiver);
			mRingtoneReceiver = null;
		}
		if (mPlaylistReceiver != null) {
			unregisterReceiver(mPlaylistReceiver);
			mPlaylistReceiver = null;
		}
		// View references are dropped so the setters look them up again after the next start.
		mTitleView = null;
		mSeekBar = null;

		// The menu item may outlive this visible period, so the spinner is cleared and the
		// deferred request dropped.
		hideRefreshProgress();
		ActivityHelper.onStop(this);
	}

	/**
	 * Perform any final cleanup before the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		ActivityHelper.onDestroy(this);
		super.onDestroy();
		// Stops the blink timer so it no longer changes the time label.
		if (mBlinker != null) {
			mBlinker.stop();
		}
		AudioService service = mPlaybackService;
		// Cancelling the info task and clearing mGettingTrackInfo keep a late callback from acting
		// on a destroyed activity.
		if (mTrackInfoTask != null) {
			mTrackInfoTask.cancel(true);
			mTrackInfoTask = null;
		}
		mGettingTrackInfo = null;
		mPlaybackService = null;
		// Releases the cover image and background drawables.
		if (mCoverView != null) {
			mCoverView.setImageDrawable(null);
			mCoverView.setBackgroundDrawable(null);
			mCoverView = null;
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		mRetainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save ListView state
		ListView listView = getListView();
		// Also kept in mListState so onResume can reapply it if the activity is not recreated.
		mListState = listView.onSaveInstanceState();
		outState.putParcelable("listState", mListState);

		if (mGettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
		}

		outState.putString("LastBad7Html", mLastBad7Html);

		outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
		// The scroll offset is read only while the info dialog is showing, from the scroll view
		// inside it.
		if (mShowingTrackInfo && mTrackInfoView != null) {
			View s = mTrackInfoView.findViewById(R.id.scrollview);
			if (s != null) {
				mTrackInfoScrollY = s.getScrollY();
				outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
			}
		}
		// These keys must match the ones onCreate reads back.
		outState.putString("TrackInfoTitle", mTrackInfoTitle);
		outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
		outState.putString("TrackInfoArtist", mTrackInfoArtist);
		outState.putString("TrackInfoYear", mTrackInfoYear);
		outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
		outState.putString("TrackInfoDescription", mTrackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenPossible);
		outState.putBoolean("NeedRefreshAction", mNeedActionBarRefresh);
		outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
		outState.putString("StatusText", mStatusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mListState = savedInstanceState.getParcelable("listState");
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		
		public @Override void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// another playlist's events do not change this screen.
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED".equals(action)) {
					String state =
						intent.getStringExtra(
							"com.mivorio.dev130378.app146691.extra.STATE"
						);
					int playerType =
						intent.getIntExtra(
							"com.mivorio.dev130378.app146691.extra.PLAYER_TYPE",
							0
						);
					// The STATE extra must hold the name of a PlaybackState constant; valueOf
					// throws otherwise.
					switch (PlaybackState.valueOf(state)) {
					// Preparing shows the now-playing text and the pause button and resets the
					// seek bar and time, since no position exists yet.
					case Preparing:
						if (mPlaybackService != null) {
							setTitleText(mPlaybackService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showTimeView();
						if (mSeekBar != null) {
							mSeekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						showTimeView();
						// Stopping blanks the title unless it already reads no_track, which is
						// left in place.
						if (mStatusText != null && !mStatusText.equals(
							getString(R.string.no_track)
						)) {
							setTitleText("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						showTimeView();
						break;
					// A pause keeps the play button visible and blinks the paused time.
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
					}
					// Rows are redrawn so their state indicators follow the new playback state.
					BaseAdapter listAdapter =
						(BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else if (
						"com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates move the seek bar when one exists and always update the
					// time label.
					if (mSeekBar != null) {
						int position = intent.getIntExtra(
							"com.mivorio.dev130378.app146691.extra.SEEK_POSITION",
							0
						);
						mSeekBar.setProgress(position);
						setTimeText(
							TimeFormatter.format(position)
						);
					} else {
						int position = intent.getIntExtra(
							"com.mivorio.dev130378.app146691.extra.SEEK_POSITION",
							0
						);
						setTimeText(
							TimeFormatter.format(position)
						);
					}
				} else if (
						"com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
							action
						)) {
					String text = intent.getStringExtra(
						"com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT"
					);
					// An empty text becomes no_track; a real text is blanked when the service is
					// stopped and the title is not already no_track, so a stopped player does not
					// show the last track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (mPlaybackService != null &&
						mPlaybackService.getState() ==
						PlaybackState.Stopped
						&& mStatusText != null &&
						!mStatusText.equals(
							getString(R.string.no_track)
						)) {
						text = "";
					}
					setTitleText(text);
				} else if (
					"com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED".equals(
						action
					)) {
					// Nothing to do on a track change
				} else if (
					"com.mivorio.dev130378.app146691.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra(
						"com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE"
					);
					if (error != null) {
						setTitleText(error);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		Radio3397 activity;

		public @Override void onReceive(Context context, Intent intent) {
			Radio3397 current = activity;
		}
	}

	public class PlaylistManagerReceiver
	extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app146691.Radio3397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playlistExists is false with no service, true when the service has no playlist,
				// and otherwise tells whether the service's playlist matches ours.
				boolean playlistExists =
					mPlaybackService == null ?
						false :
						mPlaybackService.getPlaylist() == null ?
							true :
							mPlaybackService.getPlaylist().isSamePlaylist(mPlaylist);

				// If it found and loaded a playlist from a file,
				// use it now and save over the last one
				Radio3397 outer = Radio3397.this;
				RepeatMode repeatMode =
					RepeatMode.OFF;
				ShuffleMode shuffleMode =
					outer.currentShuffleMode();

				// The manager keeps the loaded playlist; repeat is forced off and shuffle keeps
				// the mode currently in use.
				Playlist loadedPlaylist = Radio3397_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					mPlaylist = loadedPlaylist;
					mPlaylist.setRepeatMode(repeatMode);
					mPlaylist.setShuffleMode(shuffleMode);
					syncPlaylist(mPlaylist);

					// After loading new playlist,
					// refresh the list view
					final ListView listView = getListView();
					refreshList(listView);

					// The loaded playlist is written back through the manager, saving over the
					// previous file.
					requestPlaylistSave();

					// In both the true cases the service then takes the new playlist object
					// directly.
					if (playlistExists) {
						mPlaybackService.setPlaylist(mPlaylist);
						mPlaybackService.updatePlaylist();
					}
					updatePlaybackUi();
					if (mPlaybackService != null && isPlayingThisPlaylist() &&
						mPlaybackService.getState() == PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.mivorio.dev130378.app146691.Radio3397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved playlist the activity falls back to expanding one from
				// resources.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app146691.Radio3397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistExists =
					mPlaybackService == null ?
						false :
						mPlaybackService.getPlaylist() == null ?
							true :
							mPlaybackService.getPlaylist().isSamePlaylist(mPlaylist);

				// If it got a freshly expanded playlist, use it now
				Radio3397 activity = Radio3397.this;
				RepeatMode repeatMode =
					RepeatMode.OFF;
				ShuffleMode shuffleMode =
					activity.currentShuffleMode();

				Playlist loadedPlaylist = Radio3397_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					mPlaylist = loadedPlaylist;
					mPlaylist.setRepeatMode(repeatMode);
					mPlaylist.setShuffleMode(shuffleMode);
					syncPlaylist(mPlaylist);

					// After loading new playlist,
					// refresh the list view
					final ListView listView = getListView();
					refreshList(listView);
					if (playlistExists) {
						mPlaybackService.setPlaylist(mPlaylist);
						mPlaybackService.updatePlaylist();
					}
				}
				// The spinner is hidden after an expansion whether or not a playlist was
				// delivered.
				hideRefreshProgress();
			} else if ("com.mivorio.dev130378.app146691.Radio3397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once saved
			} else if ("com.mivorio.dev130378.app146691.Radio3397.PlaylistManager.broadcast.ERROR".equals(action)) {
				String value = intent.getStringExtra(
					"com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS"
				);
				if (value != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// needs action, which ends the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(value);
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
	}

	private void expandPlaylist() {
		Context context = getApplicationContext();
		Intent getLinksIntent = new Intent(
			"com.mivorio.dev130378.app146691.Radio3397.PlaylistManager.action.EXPAND",
			null,
			context,
			Radio3397_PlaylistManager.class
		);
		// The recipe holds only path, modes and owner; the manager adds the tracks from the
		// resource arrays passed as extras and saves the result to the JSON file after expanding.
		Playlist recipe =
			new Playlist.PlaylistExpander(this)
			.setPath("Radio3397/radio_playlist_146691_130378_3397")
			.setAdvanceMode(
				AdvanceMode.AUTOMATIC
			)
			.setShuffleMode(
				currentShuffleMode()
			)
			.setRepeatMode(
				RepeatMode.OFF
			)
			.setOwner(getClass().getName())
			.build();
		if (recipe != null) {
			// The recipe must be registered with the manager before the service starts, because
			// the expansion works on the current playlist.
			Radio3397_PlaylistManager.setCurrentPlaylist(recipe);
			getLinksIntent.putExtra(
				"com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio3397_track_files
			);
			getLinksIntent.putExtra(
				"com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio3397_track_titles
			);
			getLinksIntent.putExtra(
				"com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio3397_track_descriptions
			);
			getLinksIntent.putExtra(
				"com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio3397_track_types
			);
			getLinksIntent.putExtra(
				"com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME",
				"Radio3397_playlist.json"
			);
			getLinksIntent.putExtra(
				"com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
			);
			startService(getLinksIntent);
			showRefreshProgress();
		} else {
			// When no recipe could be built the list is redrawn with whatever playlist is already
			// held.
			Toast.makeText(
				Radio3397.this,
				R.string.unable_to_expand_playlist,
				Toast.LENGTH_LONG
			).show();
			ListView listView = getListView();
			refreshList(listView);
		}
	}

	private void refreshList(ListView listView) {
		if (listView != null) {
			// The first call creates the adapter; later calls hand the current playlist to the
			// existing one.
			if (getListAdapter() == null) {
				PlaylistAdapter adapter =
					new PlaylistAdapter(
						this,
						mPlaylist,
						R.layout.audio_list_row_radio3397
					);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(mPlaylist);
				}
			}
			// Restores the scroll saved by savePlaybackPosition, row index and pixel offset, or
			// the top when nothing was saved.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
				int yOffs = prefs.getInt(PREF_LIST_TOP, 0);
				getListView().setSelectionFromTop(listIndex, yOffs);
			}
			// After a refresh, track 0 starts when the service is stopped, or when it is paused on
			// a different playlist; since && binds before ||, a pause on this playlist leaves the
			// paused track alone.
			if (mPendingRefresh && mPlaylist != null && mPlaybackService != null) {
				boolean oldPlaylistWasPlaying =
					mPlaylist.isSamePlaylist(mPlaybackService.getPlaylist());
				if (mPlaybackService.isStopped() ||
					mPlaybackService.isPaused() &&
						!oldPlaylistWasPlaying) {
					playTrack(0);
				}
				mPendingRefresh = false;
			}
		}
	}

	// Makes the track at "trackIndex" current and asks the
	// playback service to play it
	private void playTrack(int trackIndex) {
		// The index is set on the playlist before the service receives it, so the play request and
		// the playlist agree on the current track.
		if (mPlaylist != null) {
			mPlaylist.setCurrentIndex(trackIndex);
		}
		AudioItem newItem =
			(AudioItem) getListAdapter().getItem(trackIndex);
		// With no item or no bound service nothing is sent.
		if (newItem != null && mPlaybackService != null) {
			mPlaybackService.setPlaylist(mPlaylist);
			mPlaybackService.updatePlaylist();
			mPlaybackService.setAutoPlay(false);
			Intent eventIntent =
				new Intent(
					mPlaybackService.getPlayAction(),
					null,
					Radio3397.this,
					mPlaybackService.getClass()
				);
			eventIntent.putExtra(
				"com.mivorio.dev130378.app146691.extra.TRACK_INDEX",
				trackIndex
			);
			startService(eventIntent);
			// Clearing the title view makes updatePlaybackUi set the title again from the
			// service's now-playing text.
			mTitleView = null;
			// When not bound yet, the same play intent is used to bind, and the connection
			// callback refreshes the UI.
			if (!mBound) {
				mBindPending = true;
				bindService(
					eventIntent,
					mPlaybackConnection,
					Context.BIND_AUTO_CREATE
				);
			} else {
				updatePlaybackUi();
			}
		}
	}

	@Override
	protected void onListItemClick(
		ListView l,
		View v,
		int position,
		long id) {
		// A negative index is ignored; otherwise the tapped row plays.
		final int trackIndex = mListOffset + position;
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Applies the mode to the service and the playlist, stores its name in the shared preference
	 * file and shows a toast only for a non-empty message; menu choices pass null and stay silent.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (mPlaybackService != null) {
			mPlaybackService.setRepeatMode(mode);
		}
		if (mPlaylist != null) {
			mPlaylist.setRepeatMode(mode);
		}
		SharedPreferences prefs =
			getSharedPreferences(
				PREF_ID,
				MODE_PRIVATE
			);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
					PREF_REPEAT_MODE,
					mode.name()
				);
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service's playlist is updated too, since it can be a different object from mPlaylist.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (mPlaylist != null) {
			mPlaylist.setShuffleMode(mode);
		}
		final Playlist oldPlaylist =
			mPlaybackService != null ?
				mPlaybackService.getPlaylist() :
				null;
		if (oldPlaylist != null) {
			oldPlaylist.setShuffleMode(mode);
		}
		SharedPreferences prefs =
			getSharedPreferences(
				PREF_ID,
				MODE_PRIVATE
			);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
					PREF_PLAYLIST_MODE,
					mode.name()
				);
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The playlist's mode wins, then the service's, and with neither available the default is
	 * SEQUENTIAL.
	 */
	private ShuffleMode currentShuffleMode() {
		ShuffleMode result = null;
		if (result == null) {
			if (mPlaylist != null) {
				result = mPlaylist.getShuffleMode();
			} else if (mPlaybackService != null) {
				result = mPlaybackService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private void savePlaybackPosition() {
		// Saves the first visible row and its top pixel offset; a row scrolled 40 pixels off the
		// top is stored with offset -40 so the list returns to the same pixel.
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int yOffs = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putInt(PREF_LIST_INDEX, listIndex);
				ed.putInt(PREF_LIST_TOP, yOffs);
				// The player state name and current index are stored only when a playlist exists.
				if (mPlaylist != null) {
					ed.putString(
						PREF_PLAYBACK_MODE,
						mPlaylist.getPlayerState().name()
					);
					ed.putInt(
						PREF_CURRENT_TRACK,
						mPlaylist.getCurrentIndex()
					);
				}
				ed.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean handled = false;

		MenuInflater inflater =
			getSupportMenuInflater();
		inflater.inflate(
			R.menu.radio_list_options_menu,
			menu
		);

		// With the share provider on, the share action gets an intent built from what is playing
		// now; otherwise the share action is removed and sharing goes through
		// onOptionsItemSelected.
		if (mShareProviderEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider =
					(ShareActionProvider) item.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept and remembered only for playlists that can be refreshed; a
		// spinner requested earlier is shown now that the item exists.
		if (mNeedActionBarRefresh) {
			mRefreshMenuItem = menu.findItem(R.id.refresh);
			if (mStartProgressWhenPossible) {
				showRefreshProgress();
			}
		} else {
			mRefreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return handled || super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
		case R.id.share:
			Intent shareIntent = buildShareIntent();
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.refresh:
			// Must save seek position @ refresh
			savePlaybackPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.stop:
			if (mPlaybackService != null) {
				Intent eventIntent =
					new Intent(
						mPlaybackService.getStopAction(),
						null,
						this,
						mPlaybackService.getClass()
					);
				startService(eventIntent);
			}
			handled = true;
			break;
		// Repeat choices need a playlist; without one they fall through to the theme handler and
		// the superclass.
		case R.id.repeat_mode_off:
			if (mPlaylist != null) {
				setRepeatMode(
					RepeatMode.OFF,
					null
				);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (mPlaylist != null) {
				setRepeatMode(
					RepeatMode.ONE_TRACK,
					null
				);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (mPlaylist != null) {
				setRepeatMode(
					RepeatMode.ALL_TRACKS,
					null
				);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(
				ShuffleMode.SHUFFLE,
				null
			);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(
				ShuffleMode.SEQUENTIAL,
				null
			);
			break;
		case R.id.goto_current_track:
			if (mPlaylist != null) {
				AudioService service = mPlaybackService;
				// isPlayingThisPlaylist guarantees a bound service; the list jumps to the
				// service's current index only when a track is loaded and the index is not -1.
				if (isPlayingThisPlaylist() && service.hasTrack() && service.getPlaylist().getCurrentIndex() != -1) {
					getListView().setSelection(
						service.getPlaylist().getCurrentIndex()
					);
					handled = true;
					break;
				}
			}
			// Every other outcome reports that there is no current track.
			Toast.makeText(
				this,
				R.string.no_current_track,
				Toast.LENGTH_LONG
			).show();
			handled = true;
			break;
		}

		// Unhandled items go to the theme helper first and then to the superclass.
		return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingThisPlaylist() {
		// True only with a bound service and a playlist that isSamePlaylist reports as the
		// service's.
		return mPlaybackService != null &&
			mPlaylist != null &&
			mPlaylist.isSamePlaylist(mPlaybackService.getPlaylist());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu,
		View v,
		ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterInfo =
			(AdapterView.AdapterContextMenuInfo) menuInfo;
		// The row position becomes each item's id, so onContextItemSelected can recover the track.
		final int trackIndex = mListOffset + adapterInfo.position;
		// Rows outside the playlist get no menu entries at all.
		if (mPlaylist != null && mPlaylist.isValidIndex(trackIndex)) {
			AudioItem track = mPlaylist.getItem(trackIndex);
			if (track != null) {
				menu.setHeaderTitle(track.getTitle());
				menu.add(
					TRACK_CONTEXT_MENU_TRACK_INFO,
					adapterInfo.position,
					0,
					R.string.audio_context_menu_track_info
				);
				// Cache entries only for tracks that can be downloaded.
				if (track.isDownloadable() && !track.getType().isLiveStream()) {
					menu.add(
						TRACK_CONTEXT_MENU_CACHE_TRACK_AND_PLAY,
						adapterInfo.position,
						0,
						R.string.audio_context_menu_download_and_play
					);
					menu.add(
						TRACK_CONTEXT_MENU_CACHE_TRACK,
						adapterInfo.position,
						0,
						R.string.audio_context_menu_download
					);
					menu.add(
						TRACK_CONTEXT_MENU_REMOVE_FROM_CACHE,
						adapterInfo.position,
						0,
						R.string.audio_context_menu_cancel_download
					);
					menu.add(
						TRACK_CONTEXT_MENU_RESET_TRACK,
						adapterInfo.position,
						0,
						R.string.audio_context_menu_reset_position
					);
					menu.add(
						TRACK_CONTEXT_MENU_DELETE_FILE,
						adapterInfo.position,
						0,
						R.string.audio_context_menu_delete_download
					);
				}
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio; notification and alarm entries depend
			// only on their flags.
			if (mRingtoneMenuEnabled && isTelephonyAvailable()) {
				menu.add(
					TRACK_CONTEXT_MENU_RINGTONE,
					adapterInfo.position,
					0,
					R.string.audio_context_menu_ringtone
				);
			}
			if (mNotificationMenuEnabled) {
				menu.add(
					TRACK_CONTEXT_MENU_NOTIFICATION_SOUND,
					adapterInfo.position,
					0,
					R.string.audio_context_menu_notification_sound
				);
			}
			if (mAlarmMenuEnabled) {
				menu.add(
					TRACK_CONTEXT_MENU_ALARM_SOUND,
					adapterInfo.position,
					0,
					R.string.audio_context_menu_alarm_sound
				);
			}
			if (mShareMenuEnabled) {
				menu.add(
					TRACK_CONTEXT_MENU_SHARE,
					adapterInfo.position,
					0,
					R.string.audio_context_menu_share
				);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem mi) {
		boolean handled = false;
		// Item id -1 carries no row and goes straight to the superclass.
		int listPosition = mi.getItemId();
		int trackIndex = -1;
		if (listPosition != -1) {
			trackIndex = mListOffset + listPosition;
			switch (mi.getGroupId()) {
			// Every action reports handled even when its flag is off, so disabled entries do
			// nothing.
			case TRACK_CONTEXT_MENU_RINGTONE:
				if (mRingtoneMenuEnabled) {
					setAsRingtone(
						trackIndex,
						RingtoneManager.TYPE_RINGTONE
					);
				}
				handled = true;
				break;
			case TRACK_CONTEXT_MENU_NOTIFICATION_SOUND:
				if (mNotificationMenuEnabled) {
					setAsRingtone(
						trackIndex,
						RingtoneManager.TYPE_NOTIFICATION
					);
				}
				handled = true;
				break;
			case TRACK_CONTEXT_MENU_ALARM_SOUND:
				if (mAlarmMenuEnabled) {
					setAsRingtone(
						trackIndex,
						RingtoneManager.TYPE_ALARM
					);
				}
				handled = true;
				break;
			case TRACK_CONTEXT_MENU_SHARE:
				if (mShareMenuEnabled) {
					Intent shareIntent =
						null;
					// The share text comes from describeItem for the chosen track; an empty text
					// is replaced by the listening_to message with the app name.
					if (mPlaylist != null) {
						AudioItem item = mPlaylist.getItem(
							trackIndex
						);
						if (item != null) {
							String url =
								describeItem(item);
							if (url.length() == 0) {
								url =
									getString(
										R.string.listening_to,
										ThemeHelper.getAppName(this, themeId)
									);
							}
							shareIntent =
								new Intent(Intent.ACTION_SEND);
							shareIntent.setType(
								"text/plain"
							);
							shareIntent.putExtra(
								Intent.EXTRA_TEXT,
								url
							);
						} else {
							Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG
							).show();
						}
					} else {
						Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
						).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				handled = true;
				break;
			case TRACK_CONTEXT_MENU_RESTART_TRACK:
				playTrack(trackIndex);
				handled = true;
				break;
			case TRACK_CONTEXT_MENU_PLAY_TRACK:
				playTrack(trackIndex);
				handled = true;
				break;
			case TRACK_CONTEXT_MENU_PAUSE_TRACK:
				// Pause, stop and reset act on the player only when the chosen track is the
				// current track of the playlist the service is playing.
				if (
					mPlaybackService != null &&
					mPlaylist != null) {
					boolean isCurrentTrack =
						mPlaylist.isSamePlaylist(mPlaybackService.getPlaylist()) &&
						mPlaylist.isCurrentIndex(trackIndex);
					if (isCurrentTrack) {
						mPlaybackService.updatePlaylist();
						mPlaybackService.setAutoPlay(false);
						Intent eventIntent =
							new Intent(
								mPlaybackService.getPauseAction(),
								null,
								this,
								mPlaybackService.getClass()
							);
						startService(eventIntent);
					}
				}
				handled = true;
				break;
			case TRACK_CONTEXT_MENU_STOP_TRACK:
				if (
					mPlaybackService != null &&
					mPlaylist != null) {
					boolean isCurrentTrack =
						mPlaylist.isSamePlaylist(mPlaybackService.getPlaylist()) &&
						mPlaylist.isCurrentIndex(trackIndex);
					if (isCurrentTrack) {
						mPlaybackService.updatePlaylist();
						mPlaybackService.setAutoPlay(false);
						Intent eventIntent =
							new Intent(
								mPlaybackService.getStopAction(),
								null,
								this,
								mPlaybackService.getClass()
							);
						startService(eventIntent);
					}
				}
				handled = true;
				break;
			case TRACK_CONTEXT_MENU_RESET_TRACK:
				if (
					mPlaybackService != null &&
					mPlaylist != null) {
					boolean isCurrentTrack =
						mPlaylist.isSamePlaylist(mPlaybackService.getPlaylist()) &&
						mPlaylist.isCurrentIndex(trackIndex);
					if (isCurrentTrack) {
						mPlaybackService.updatePlaylist();
						mPlaybackService.setAutoPlay(false);
						mPlaybackService.reset();
					}
					
					boolean playerStateChanged =
						isCurrentTrack;
					
					boolean cacheChanged = false;
					// With the cache service bound the track's stored progress is reset to 0
					// whether or not it is the current track.
					if (mCacheService != null) {
						cacheChanged = true;
						mCacheService.setProgress(mPlaylist.getUri(trackIndex), 0);
					}
					// The list is redrawn only if the player or the cache entry changed.
					if (playerStateChanged ||
						cacheChanged) {
						BaseAdapter listAdapter =
							(BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			case TRACK_CONTEXT_MENU_CACHE_TRACK:
			case TRACK_CONTEXT_MENU_CACHE_TRACK_AND_PLAY: {
				if (mPlaylist != null) {
					AudioItem item =
						mPlaylist.getItem(trackIndex);
					// Only downloadable, non-live items are cached; the last argument asks the
					// service to play the track once downloaded when the download-and-play entry
					// was chosen.
					if (item != null &&
							item.isDownloadable() &&
							!item.getType().isLiveStream()) {
						if (mCacheService != null) {
							mCacheService.download(
								item.getUri(),
								false,
								mi.getGroupId() == TRACK_CONTEXT_MENU_CACHE_TRACK_AND_PLAY
							);
						} else {
							// When the cache service is not bound the same request is sent as a
							// DOWNLOAD intent, which starts the service.
							Intent eventIntent =
								new Intent(
									"com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
							eventIntent.putExtra(
								"com.mivorio.dev130378.app146691.extra.FROM_URI",
								item.getUri()
							);
							eventIntent.putExtra(
								"com.mivorio.dev130378.app146691.extra.AUTOPLAY",
					mi.getGroupId() == TRACK_CONTEXT_MENU_CACHE_TRACK_AND_PLAY
							);
							startService(eventIntent);
						}
					}
				}
				handled = true;
				break;
			}
			case TRACK_CONTEXT_MENU_REMOVE_FROM_CACHE:
				// Cancelling a download needs the bound cache service; without it nothing is sent.
				if (mPlaylist != null && mCacheService != null) {
					AudioItem item =
						mPlaylist.getItem(trackIndex);
					if (item != null) {
						mCacheService.cancelDownload(
							item.getUri()
						);
					}
				}
				handled = true;
				break;
			case TRACK_CONTEXT_MENU_DELETE_FILE:
				if (mPlaylist != null) {
					AudioItem item =
						mPlaylist.getItem(trackIndex);
					if (item != null) {
						if (mCacheService != null) {
							mCacheService.delete(
								item.getUri()
							);
						} else {
							// Without a bound cache service the delete goes out as a DELETE intent
							// with the track URI.
							Intent eventIntent =
							new Intent(
							"com.mivorio.dev130378.app146691.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class
								);
							eventIntent.putExtra(
										"com.mivorio.dev130378.app146691.extra.FROM_URI",
										item.getUri());
							startService(eventIntent);
						}
					}
				}
				handled = true;
				break;
			case TRACK_CONTEXT_MENU_TRACK_INFO:
				if (mPlaylist != null) {
					AudioItem item =
						mPlaylist.getItem(trackIndex);
					if (item != null) {
						item.getType().isLiveStream();
						// Only the item is stored here; showing the progress dialog makes
						// onPrepareDialog start the fetch.
						mGettingTrackInfo = item;
						showDialog(DIALOG_PROGRESS);
					}
				}
				handled = true;
				break;
			default:
				handled = super.onContextItemSelected(mi);
				break;
			}
		} else {
			handled = super.onContextItemSelected(mi);
		}
		return handled;
	}

	private void showTrackInfo(
			final AudioItem item, final ShoutcastInfo shoutcast) {
		// Clears the fetch state at once, then posts the dialog work to mHandler so dismissing and
		// showing dialogs happens on the thread that created the activity.
		mTrackInfoTask = null;
		mGettingTrackInfo = null;
		if (mHandler != null) {
			mHandler.post(
				new Runnable() {
					public void run() {
						removeDialog(DIALOG_PROGRESS);
						applyTrackInfo(item, shoutcast);
						mTrackInfoScrollY = 0;
						mShowingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isNewTrack(item.getUri());
					}
				}
			);
		}
	}

	private boolean isNewTrack(String url) {
		// True for any non-null URL other than the last one whose metadata request failed.
		boolean newBad7 =
			url != null &&
			!url.equals(mLastBad7Html);
		return newBad7;
	}

	@Override
	protected Dialog onCreateDialog(int which) {
		final Dialog dialog;
		switch (which) {
			case DIALOG_GENERAL: {
				dialog = DialogFactory.create(this);
				break;
			}
			case DIALOG_PROGRESS: {
				final ProgressDialog d = new ProgressDialog(this);
				dialog = d;
				d.setMessage(
					getString(R.string.getting_track_info)
				);
				d.setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch and clears its item, so
				// no callback shows the info dialog afterwards.
				d.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						public void onCancel(
							DialogInterface dialog) {
							if (mTrackInfoTask != null) {
								mTrackInfoTask.cancel(true);
								mTrackInfoTask = null;
								mGettingTrackInfo = null;
								removeDialog(DIALOG_PROGRESS);
							}
						}
					}
				);
				break;
			}
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater =
					LayoutInflater.from(this);
				mTrackInfoView =
					inflater.inflate(R.layout.audio_track_info, null);
				dialog =
					new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(mTrackInfoView)
					.setPositiveButton(
						android.R.string.ok,
						new DialogInterface.OnClickListener() {
							// Closing the dialog either way clears mShowingTrackInfo, so it is
							// neither saved as open nor restored.
							public void onClick(
								DialogInterface dlg,
								int which) {
								mShowingTrackInfo = false;
							}
						})
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							public void onCancel(
								DialogInterface dialog) {
								mShowingTrackInfo = false;
							}
						})
					.create();
				break;
			}
			default: {
				dialog = super.onCreateDialog(which);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int which, Dialog dialog) {
		super.onPrepareDialog(which, dialog);
		switch (which) {
		case DIALOG_GENERAL:
			break;
		case DIALOG_TRACK_INFO:
			// Fills the dialog from the mTrackInfo fields; each section's heading, divider line
			// and text are shown only when its value is non-empty and set to GONE otherwise.
			if (mShowingTrackInfo && mTrackInfoView != null) {
				TextView mTrackInfoView = (TextView) this.mTrackInfoView
					.findViewById(R.id.title_text);
				if (mTrackInfoView != null) {
					if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
						mTrackInfoView.setText(mTrackInfoTitle);
					} else {
						mTrackInfoView.setText(
							getString(R.string.track_has_no_title)
						);
					}
				}
				View heading = this.mTrackInfoView
					.findViewById(R.id.artist_heading);
				View line = this.mTrackInfoView
					.findViewById(R.id.artist_line);
				TextView textView = (TextView) this.mTrackInfoView
					.findViewById(R.id.artist_text);
				if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(mTrackInfoArtist);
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
				heading = this.mTrackInfoView.findViewById(R.id.album_heading);
				line = this.mTrackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.mTrackInfoView
					.findViewById(R.id.album_text);
				if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(mTrackInfoAlbum);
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
				heading = this.mTrackInfoView.findViewById(R.id.year_heading);
				line = this.mTrackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.mTrackInfoView
					.findViewById(R.id.year_text);
				if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(mTrackInfoYear);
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
				heading = this.mTrackInfoView
					.findViewById(R.id.shoutcast_heading);
				line = this.mTrackInfoView
					.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.mTrackInfoView
					.findViewById(R.id.shoutcast_text);
				if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(mTrackInfoShoutcast);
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
				heading = this.mTrackInfoView
					.findViewById(R.id.description_heading);
				line = this.mTrackInfoView
					.findViewById(R.id.description_line);
				textView = (TextView) this.mTrackInfoView
					.findViewById(R.id.description_text);
				if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(mTrackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)
							this.mTrackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the text has been laid out;
							// scrolling earlier would be limited by the old height.
							scrollView.post(
								new Runnable() {
									public void run() {
										scrollView.scrollTo(
											0,
											mTrackInfoScrollY
										);
									}
								}
							);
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
		case DIALOG_PROGRESS:
			// onPrepareDialog runs on each showing, including when a managed dialog is restored
			// after recreation, so the saved mGettingTrackInfo restarts the fetch.
			final AudioItem item = mGettingTrackInfo;
			if (item != null) {
				if (!item.getType().isLiveStream()) {
					mGettingTrackInfo = item;
					// Shared by both file fetches: it dismisses the progress dialog, fills artist,
					// album and year from the result or empties them on null, and shows the info
					// dialog.
					TrackInfoCallback callback =
						new TrackInfoCallback() {
							public void onTrackInfo(TrackInfo trackInfo) {
								removeDialog(DIALOG_PROGRESS);
								mGettingTrackInfo = null;
								mTrackInfoTitle = item.getTitle();
								if (trackInfo != null) {
									mTrackInfoArtist = trackInfo.getArtist();
									mTrackInfoAlbum = trackInfo.getAlbum();
									mTrackInfoYear = trackInfo.getYear();
								} else {
									mTrackInfoArtist = "";
									mTrackInfoAlbum  = "";
									mTrackInfoYear   = "";
								}
								mTrackInfoShoutcast = "";
								mTrackInfoDescription = item.getDescription();
								mTrackInfoScrollY = 0;
								mShowingTrackInfo = true;
								mTrackInfoTask = null;
								showDialog(DIALOG_TRACK_INFO);
							}
						};
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask =
							new AssetInfoTask(
								callback
							);
						mTrackInfoTask = assetInfoTask;
						try {
							// Asset paths are relative to the playlist folder when one is set, for
							// example folder "music" and URI "a.mp3" open "music/a.mp3".
							String fileName = item.getUri();
							String folder = mPlaylist != null ? mPlaylist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							assetInfoTask.execute(
								new AssetFileDescriptor[] {
									getAssets().openFd(
										fileName
									)
								}
							);
						} catch (IOException e) {
							// If the asset cannot be opened the dialog still appears, with only
							// title and description.
							e.printStackTrace();
							mTrackInfoTask = null;
							mGettingTrackInfo = null;
							if (mHandler != null) {
								mHandler.post(
									new Runnable() {
										public void run() {
											removeDialog(DIALOG_PROGRESS);
											mGettingTrackInfo = null;
											mTrackInfoTask = null;
											mTrackInfoTitle = item.getTitle();
											mTrackInfoArtist = "";
											mTrackInfoAlbum  = "";
											mTrackInfoYear   = "";
											mTrackInfoShoutcast = "";
											mTrackInfoDescription = item.getDescription();
											mTrackInfoScrollY = 0;
											mShowingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									}
								);
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask =
							new RemoteInfoTask(callback);
						mTrackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] { item.getUri() });
					}
				} else if (isNewTrack(item.getUri())) {
					mGettingTrackInfo = item;
					ShoutcastTask.MetadataCallback shoutcastCallback =
						new ShoutcastTask.MetadataCallback() {
							public void onMetadata(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}

							// For error codes -1 and -3 the URL is recorded, so the next request
							// for the same stream skips the query.
							public void onError(String url, int error) {
								switch (error) {
									case -3:
									case -1:
										mLastBad7Html = url;
										break;
									default:
										break;
								}
							}
						};
					ShoutcastTask shoutcastTask =
						new ShoutcastTask(shoutcastCallback);
					mTrackInfoTask = shoutcastTask;
					shoutcastTask.execute(new String[] { item.getUri() });
				} else {
					// A stream whose last query failed shows its basic info at once.
					showTrackInfo(item, ShoutcastInfo.empty());
				}
			} else if (mHandler != null) {
				mHandler.post(
					new Runnable() {
						public void run() {
							removeDialog(DIALOG_PROGRESS);
							Toast.makeText(
								Radio3397.this,
								R.string.unable_to_get_track_info,
								Toast.LENGTH_LONG
							).show();
						}
					}
				);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(
		int requestCode,
		int resultCode,
		Intent data) {
		super.onActivityResult(
			requestCode,
			resultCode,
			data
		);
	}

	private boolean isTelephonyAvailable() {
		TelephonyManager t =
			(TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as available; otherwise any phone type except
		// PHONE_TYPE_NONE does.
		boolean result =
			t == null ?
				true :
				t.getPhoneType() !=
					TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}

	// Send a request to set the ringtone
	private void setAsRingtone(
		final int trackIndex,
		final int type) {
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, then a phone radio for ringtones only; each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (mPlaylist != null) {
				AudioItem item =
					mPlaylist.isValidIndex(trackIndex) ?
						mPlaylist.getItem(trackIndex) :
						null;
				if (item != null) {
					if (!item.getType().isLiveStream()) {
						if (isTelephonyAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent =
								new Intent(
									this,
									SetRingtoneService.class
								);
							// The service receives the item, the playlist folder for resolving
							// asset paths, and the RingtoneManager type.
							intent.putExtra(
								"com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_ITEM",
								item
							);
							intent.putExtra(
								"com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_FOLDER",
								mPlaylist.getFolder()
							);
							intent.putExtra(
								"com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_TYPE",
								type
							);
							startService(intent);
						} else {
							Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
							).show();
						}
					} else {
						Toast.makeText(
							this,
							getString(
								R.string.unable_to_set_live_stream,
								ringtoneTypeName(type)
							),
							Toast.LENGTH_LONG
						).show();
					}
				} else {
					Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
					).show();
				}
			} else {
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
				).show();
			}
		} else {
			Toast.makeText(
				this,
					getString(
						R.string.unable_to_set_no_external_storage,
						ringtoneTypeName(type)
					),
				Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used by the context menu and throws for any
	 * other value.
	 */
	private String ringtoneTypeName(int type) {
		String result;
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

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Ringtone set: nothing to report
			} else if ("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR".equals(action)) {
				// Error: nothing to report
			}
		}
	}

	private Intent buildShareIntent() {
		// With a loaded track the text is the listening_to message for the now-playing title plus
		// the track URI, joined by a space; otherwise the playlist's current item is described; an
		// empty result falls back to the listening_to message with the app name.
		String message = "";
		if (mPlaybackService != null &&
			mPlaybackService.hasTrack()) {
			String title = mPlaybackService.getNowPlayingText();
			if (title != null &&
				title.length() > 0 &&
				!title.equals(getString(R.string.no_track))) {
				message +=
					getString(
						R.string.listening_to,
						title
					);
			}
			AudioItem item = mPlaybackService.getCurrentItem();
			if (item != null && item.hasUrl()) {
				if (message.length() > 0) {
					message += " ";
				}
				message += item.getUri();
			}
		} else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
			message += describeItem(mPlaylist.getCurrentItem());
		}
		if (message.length() == 0) {
			message =
				getString(
					R.string.listening_to,
					ThemeHelper.getAppName(this, themeId)
				);
		}
		Intent shareIntent =
			new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(
			Intent.EXTRA_TEXT,
			message
		);
		return shareIntent;
	}

	/**
	 * For title "T", artist "A" and year "1999" this gives "T (A, 1999)" followed by a space and
	 * the URI if the item has one; an untitled item uses only its URI. The result is always passed
	 * through listening_to.
	 */
	private String describeItem(AudioItem item) {
		String message = "";
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean haveArtist =
					artist != null && artist.length() > 0;
				boolean haveAlbum =
					album != null && album.length() > 0;
				boolean haveYear =
					year != null && year.length() > 0;
				message += title;
				// The parentheses appear only when at least one of artist, album and year is
				// present, joined with ", " in that order.
				if (haveArtist || haveAlbum || haveYear) {
					message += " (";
					if (haveArtist) {
						message += artist;
						if (haveAlbum) {
							message += ", " + album;
						}
						if (haveYear) {
							message += ", " + year;
						}
					} else if (haveAlbum) {
						message += album;
						if (haveYear) {
							message += ", "+ year;
						}
					} else if (haveYear) {
						message += year;
					}
					message += ")";
				}
				if (item.hasUrl()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item.getUri();
				}
			} else {
				String url = item.getUri();
				if (url != null && url.length() > 0) {
					message += item.getUri();
				}
			}
		}
		message =
			getString(
				R.string.listening_to,
				message
			);
		return message;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (mPlaybackService != null) {
					// Play hands the playlist to the service first, then asks for its current
					// index, or 0 without a playlist.
					mPlaybackService.setPlaylist(mPlaylist);
					mPlaybackService.updatePlaylist();
					Intent eventIntent =
						new Intent(
							mPlaybackService.getPlayAction(),
							null,
							this,
							mPlaybackService.getClass()
						);
					eventIntent.putExtra(
						"com.mivorio.dev130378.app146691.extra.TRACK_INDEX",
						mPlaylist != null ? mPlaylist.getCurrentIndex() : 0
					);
					eventIntent.putExtra(
						"com.mivorio.dev130378.app146691.extra.PLAYER_TYPE",
						3
					);
					startService(eventIntent);
				}
			} else if (id == R.id.pause) {
				if (mPlaybackService != null) {
					Intent eventIntent =
						new Intent(
							mPlaybackService.getPauseAction(),
							null,
							this,
							mPlaybackService.getClass()
						);
					startService(eventIntent);
				}
			} else if (id == R.id.stop) {
				if (mPlaybackService != null) {
					Intent eventIntent =
						new Intent(
							mPlaybackService.getStopAction(),
							null,
							this,
							mPlaybackService.getClass()
						);
					startService(eventIntent);
				}
			} else if (id == R.id.prev) {
				// Prev and next go to the service only while it plays this playlist; otherwise
				// they move this playlist's cursor and redraw the rows without starting playback.
				if (isPlayingThisPlaylist()) {
					Intent eventIntent =
						new Intent(
							mPlaybackService.getPreviousAction(),
							null,
							this,
							mPlaybackService.getClass()
						);
					startService(eventIntent);
				} else {
					if (mPlaylist != null) {
						mPlaylist.previous();
						BaseAdapter listAdapter =
							(BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
						).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent eventIntent =
						new Intent(
							mPlaybackService.getNextAction(),
							null,
							this,
							mPlaybackService.getClass()
						);
					startService(eventIntent);
				} else {
					if (mPlaylist != null) {
						mPlaylist.next(AdvanceMode.MANUAL);
						BaseAdapter listAdapter =
							(BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
						).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the
				// new mode.
				if (currentShuffleMode() ==
					ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
						ShuffleMode.SHUFFLE,
						getString(
							R.string.audio_shuffle_is_on
						)
					);
				} else {
					setShuffleMode(
						ShuffleMode.SEQUENTIAL,
						getString(
							R.string.audio_shuffle_is_off
						)
					);
				}
			} else if (id == R.id.indicator_repeat_box) {
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without
				// a playlist it starts from OFF.
				RepeatMode repeatMode =
					(mPlaylist != null ? mPlaylist.getRepeatMode() : RepeatMode.OFF);
				switch (repeatMode) {
				case OFF:
					setRepeatMode(
						RepeatMode.ONE_TRACK,
						getString(
							R.string.repeating_current_song
						)
					);
					break;
				case ONE_TRACK:
					setRepeatMode(
						RepeatMode.ALL_TRACKS,
						getString(
							R.string.repeating_all_songs
						)
					);
					break;
				case ALL_TRACKS:
					setRepeatMode(
						RepeatMode.OFF,
						getString(
							R.string.repeat_is_off
						)
					);
					break;
				default:
					break;
				}
			}
		}
	}

	private void showRefreshProgress() {
		// Without the menu item the request is remembered and onCreateOptionsMenu shows the
		// spinner when the item appears.
		if (mRefreshMenuItem != null) {
			mRefreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			mStartProgressWhenPossible = false;
		} else {
			mStartProgressWhenPossible = true;
		}
	}

	private void hideRefreshProgress() {
		if (mRefreshMenuItem != null) {
			mRefreshMenuItem.setActionView(null);
		}
		mStartProgressWhenPossible = false;
	}

	private void updatePlaybackUi() {
		AudioService service = mPlaybackService;
		// Updates only while the service plays this playlist; the title is set only after its view
		// reference was cleared.
		if (service != null && isPlayingThisPlaylist()) {
			if (service.hasTrack()) {
				if (mTitleView == null) {
					setTitleText(service.getNowPlayingText());
				}
				int seekPosition =
					service.getPosition();
				if (seekPosition != -1) {
					setTimeText(
						TimeFormatter.format(seekPosition)
					);
				} else {
					setTimeText("0:00");
				}
				if (service.isPlaying() && mCurrentTime != null) {
					// Removing pending callbacks before posting keeps a single updater chain
					// running however often this is called.
					mCurrentTime.removeCallbacks(progressUpdater);
					mCurrentTime.postDelayed(
						progressUpdater,
						PROGRESS_UPDATE_INTERVAL
					);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(service.isPlaying());
		}
	}

	// Asks the playlist manager to load the saved playlist
	// if it is not older than maxage
	private void loadPlaylist(long maxage) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
		// PlaylistManagerReceiver handles.
		Intent getLinksIntent =
			new Intent(
				"com.mivorio.dev130378.app146691.Radio3397.PlaylistManager.action.LOAD",
				null,
				this,
				Radio3397_PlaylistManager.class
			);
		getLinksIntent.putExtra(
			"com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME",
			"Radio3397_playlist.json"
		);
		getLinksIntent.putExtra(
			"com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxage
		);
		startService(getLinksIntent);
	}

	private void requestPlaylistSave() {
		Intent i =
			new Intent(
				"com.mivorio.dev130378.app146691.Radio3397.PlaylistManager.action.SAVE",
				null,
				this,
				Radio3397_PlaylistManager.class
			);
		i.putExtra(
			"com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME",
			"Radio3397_playlist.json"
		);
		// The manager saves its current playlist, so mPlaylist is registered before the service
		// starts.
		Radio3397_PlaylistManager.setCurrentPlaylist(mPlaylist);
		startService(i);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while this playlist is playing; in every other case the play
		// button shows instead.
		boolean disablePlayButton =
			isPlaying && isPlayingThisPlaylist();
		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			if (disablePlayButton) {
				mPlayButton.setVisibility(View.GONE);
			} else {
				mPlayButton.setVisibility(View.VISIBLE);
			}
		}
		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			if (disablePlayButton) {
				mPauseButton.setVisibility(View.VISIBLE);
			} else {
				mPauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String text) {
		// Empty or null text shows nothing.
		if (text != null && text.length() > 0) {
			if (mToast == null) {
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (mToast != null) {
				mToast.setText(text);
				mToast.show();
			}
		}
	}

	/**
	 * Reconciles the cache service's per-track entries with the files on disk and with the
	 * service's playback, and redraws the list only when an entry changed.
	 */
	final class CacheSyncTask extends AsyncTask <
			Void, Void, Boolean> {

		Radio3397 activity;

		protected @Override Boolean doInBackground(Void... params) {
			boolean changed;
			if (activity.mPlaylist != null &&
				activity.mCacheService != null) {
				// With a service, each track's cache entry is reconciled with the service's
				// playback; without one, only the cached flag is checked. Cancellation is checked
				// once per track.
				boolean streamEnabled = CachePrefs.isCacheEnabled();
				boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();

				AudioService service = activity.mPlaybackService;
				if (service != null) {
					boolean isCurrentSong =
						activity.mPlaylist.isSamePlaylist(service.getPlaylist());
					// When the service plays another playlist, the empty item stands in for the
					// current item, so no track here counts as current.
					AudioItem currentItem =
						isCurrentSong ?
							service.getCurrentItem() :
							AudioItem.empty();
					final int size = activity.mPlaylist.size();
					changed = false;
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem track = activity.mPlaylist.getItem(i);
						if (track != null) {
							String uri = track.getUri();
							boolean isCurrentItem =
								track.isSameAs(currentItem);

							// If mode set to stream and track cached, replace with streamer
							if (activity.mCacheService.contains(uri)){
								CacheItem cacheItem =
									activity.mCacheService.getItem(uri);
								// A cached entry loses its cached flag unless caching is on and
								// its file is on disk.
								if (cacheItem.isCached() &&
										!(streamEnabled &&
										activity.isCached(uri))) {
									activity.mCacheService.setCached(uri, false);
									changed = true;
								}

								// Start caching again if auto-download is enabled
								CacheState cacheState = cacheItem.getState();
								// Queued entries are downloaded again only when auto-download is enabled
								// and the track is cacheable and not a stream.
								if (queueEnabled &&
								cacheState == CacheState.QUEUED) {
									if (track.isDownloadable() &&
										!track.getType().isLiveStream()) {
										activity.mCacheService.download(
											track.getUri(),
											false,
											false
										);
									}
								} else if (
									(cacheState == CacheState.PLAYING ||
									cacheState == CacheState.STREAMING) && 
									(!isCurrentSong ||
									!isCurrentItem)) {
									activity.mCacheService.setState(
										uri,
										CacheState.STOPPED
									);
									changed = true;
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused.
							if (isCurrentSong && isCurrentItem) {
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										activity.mCacheService.setState(
											uri,
											CacheState.STREAMING
										);
										changed = true;
									} else {
										activity.mCacheService.setState(
											uri,
											CacheState.PLAYING
										);
										changed = true;
									}
								} else if (service.isPaused()) {
									activity.mCacheService.setState(
										uri,
										CacheState.PAUSED
									);
									changed = true;
								}
							}
						}
					}
				} else {
					final int size = activity.mPlaylist.size();
					changed = false;
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem track = activity.mPlaylist.getItem(i);
						if (track != null) {
							String uri = track.getUri();
							// If mode set to stream and track cached, replace with streamer
							if (activity.mCacheService.contains(uri) &&
									activity.mCacheService.getItem(uri).isCached()) {
								if (!(streamEnabled &&
										activity.isCached(uri))) {
									activity.mCacheService.setCached(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return changed;
		}

		protected @Override void onPostExecute(Boolean changed) {
			// A cancelled task leaves the list as it is.
			if (!isCancelled() && changed) {
				BaseAdapter listAdapter =
					(BaseAdapter) activity.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}

		protected @Override void onCancelled() {
		}
	}

	private void setTimeText(String text) {
		// The time view is looked up lazily because onStop does not keep view references for the
		// next start.
		if (mCurrentTime == null) {
			mCurrentTime = (TextView) findViewById(R.id.time_current);
		}
		if (mCurrentTime != null) {
			mCurrentTime.setText(text);
		}
	}

	private void setTitleText(String text) {
		// The text is stored even when no title view exists, so it is still saved and restored
		// with the instance state.
		mStatusText = text;
		if (mTitleView == null) {
			mTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (mTitleView != null) {
			mTitleView.setText(text);
		}
	}
}
