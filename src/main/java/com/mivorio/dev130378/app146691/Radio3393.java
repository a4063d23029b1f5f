/*
 * Shows a list of radio tracks, runs playback through a bound AudioService and keeps each track's
 * download state in line with a bound AudioCacheService. The playlist is built straight from
 * resource arrays, or, when it can be expanded, loaded or expanded by Radio3393_PlaylistManager.
 * The manager hands its result back through a static current playlist and broadcasts that
 * PlaylistManagerReceiver handles. onStart binds both services and registers three receivers, and
 * onStop undoes each step, so every service call first checks mAudioService or mCacheService for
 * null. Track details come from background lookups whose callbacks fill the shared mTrackInfo
 * fields before the info dialog opens, and those fields survive recreation through the instance
 * bundle.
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
 * The activity is its own View.OnClickListener, so onClick tells the transport and indicator views
 * apart by view id rather than through separate listener objects.
 */
public class Radio3393
    extends SherlockListActivity
    implements View.OnClickListener
{
    /**
     * Name of the SharedPreferences file where setRepeatMode and setShuffleMode store the chosen
     * mode as an enum name. List scroll and player state go to getPreferences instead, which is a
     * separate file per activity.
     */
    private static final String PREF_FILE_NAME = "com.mivorio.dev130378.app146691.AudioActivity";
    /**
     * One file name is passed to the manager in the load, save and expand intents, so all three
     * act on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio3393_playlist.json";
    // One day
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
    
    /**
     * These offsets serve as context-menu group ids. onCreateContextMenu adds each entry with ROOT
     * + n as its group and the row position as its item id, and onContextItemSelected switches on
     * the group. Entry 19, delete download, has no named constant and is matched as ROOT + 19.
     */
    private static final int ALL_SONGS_CONTEXT_MENU_ROOT = 0;
    private static final int ALL_SONGS_CONTEXT_MENU_RINGTONE = ALL_SONGS_CONTEXT_MENU_ROOT + 1;
    private static final int ALL_SONGS_CONTEXT_MENU_NOTIFICATION = ALL_SONGS_CONTEXT_MENU_ROOT + 2;
    private static final int ALL_SONGS_CONTEXT_MENU_ALARM = ALL_SONGS_CONTEXT_MENU_ROOT + 3;
    private static final int ALL_SONGS_CONTEXT_MENU_SHARE = ALL_SONGS_CONTEXT_MENU_ROOT + 4;
    private static final int ALL_SONGS_CONTEXT_MENU_TRACK_INFO = ALL_SONGS_CONTEXT_MENU_ROOT + 6;
    private static final int ALL_SONGS_CONTEXT_MENU_DOWNLOAD_PLAY = ALL_SONGS_CONTEXT_MENU_ROOT + 11;
    private static final int ALL_SONGS_CONTEXT_MENU_DOWNLOAD = ALL_SONGS_CONTEXT_MENU_ROOT + 12;
    private static final int ALL_SONGS_CONTEXT_MENU_DOWNLOAD_CANCEL = ALL_SONGS_CONTEXT_MENU_ROOT + 13;
    private static final int ALL_SONGS_CONTEXT_MENU_PLAY_DOWNLOAD = ALL_SONGS_CONTEXT_MENU_ROOT + 14;
    private static final int ALL_SONGS_CONTEXT_MENU_PLAY_STREAM = ALL_SONGS_CONTEXT_MENU_ROOT + 15;
    private static final int ALL_SONGS_CONTEXT_MENU_STREAM_PAUSE = ALL_SONGS_CONTEXT_MENU_ROOT + 16;
    private static final int ALL_SONGS_CONTEXT_MENU_STREAM_STOP = ALL_SONGS_CONTEXT_MENU_ROOT + 17;
    private static final int ALL_SONGS_CONTEXT_MENU_STREAM_DOWNLOAD = ALL_SONGS_CONTEXT_MENU_ROOT + 18;
    /**
     * Bundle key for the ListView's own saved state, written in onSaveInstanceState and read back
     * in onRestoreInstanceState.
     */
    private static final String STATE_LIST = "listState";
    
    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog flow.
     * DIALOG_SHOW_PROGRESS comes from DialogFactory; the other two are built in onCreateDialog.
     */
    private static final int DIALOG_SHOW_PROGRESS = 0;
    
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_INFO = 3;
    /**
     * Track-info dialog state. The fields below are filled by the info callbacks, read by
     * onPrepareDialog, saved in onSaveInstanceState and restored in onCreate, so an open dialog
     * comes back with the same text and scroll offset after the activity is recreated.
     */
    boolean mShowingTrackInfo;
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog shows. If it is non-null on
     * restore, onCreate loads the playlist with a maximum age of 0 rather than one day.
     */
    AudioItem mGettingTrackInfo;
    int mTrackInfoScrollY;
    /**
     * URL that last made a Shoutcast lookup fail with code -1 or -3, so isNewUrl treats it as
     * already tried. Being volatile, a value written by the lookup callback is visible to reads on
     * any other thread.
     */
    volatile String mLastBad7Html;
    
    /**
     * View inflated for DIALOG_TRACK_INFO. onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position. It is null until that dialog is first created.
     */
    private View mTrackInfoView;
    
    private static boolean sDebug = true;
    /**
     * Static, so every instance shares one styler; onCreate asks it for the style named list.
     */
    private static ThemeHelper.ActionBarStyler sActionBarStyler = new ThemeHelper.ActionBarStyler();
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    /**
     * Running pass that reconciles cache state with the playlist. It starts when the cache service
     * connects and is cancelled and dropped in onStop.
     */
    private CacheSyncTask mCacheSyncTask;
    /**
     * -1 means the theme has not been looked up yet. onCreate resolves it once, and the theme
     * calls in onStart, sharing and the action bar reuse that value.
     */
    int mThemeIndex = -1;
    /**
     * True when the playlist can be expanded. onCreateOptionsMenu then keeps the refresh item, and
     * the value is saved across recreation.
     */
    private boolean mNeedRefreshAction;
    /**
     * Refresh menu item, or null while the menu is not built or has no refresh entry.
     * showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem mRefreshAction;
    /**
     * Set when a spinner is wanted but mRefreshAction is still null. onCreateOptionsMenu starts
     * the spinner once the item exists, and showRefreshProgress clears the flag when it can act at
     * once.
     */
    private boolean mStartProgressWhenActionReady;
    private boolean mIsPlaylistExpandable;
    /**
     * While true, the first track starts once the audio service connects, or once refreshList runs
     * with the service bound, and the flag is then cleared. onCreate resets it to false on each
     * creation.
     */
    private boolean mHavePendingPlaybackSync;
    /**
     * Offset added to list positions to turn them into playlist indexes in item clicks and in both
     * context-menu methods.
     */
    private int mListIndex;
    private Playlist mPlaylist;
    private AudioService mAudioService;
    private AudioServiceReceiver mAudioReceiver;
    private AudioCacheService mCacheService;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private Playlist.PlaylistLoader mPlaylistLoader;
    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean mIsRetainingInstance;
    /**
     * List scroll state waiting to be applied. onRestoreInstanceState and onSaveInstanceState set
     * it; onResume applies it and clears it.
     */
    private Parcelable mListState;
    /**
     * Replaced in onStart by the mode read from PodcastPreferences.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;
    /**
     * View references here are found lazily by setTimeText, showTrackTitle and
     * setPlayButtonsVisible. onStop nulls mTitle and mSeekBar so they are looked up again on later
     * use.
     */
    private TextView mTime;
    private SeekBar mSeekBar;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mStopButton;
    private TextView mTitle;
    private ImageView mIcon;
    /**
     * Last text given to showTrackTitle. It is saved in the bundle and compared with the no_track
     * string when playback stops or the now-playing text changes.
     */
    private String mStatusText;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * waiting behind it.
     */
    private Toast mStatusToast = null;
    /**
     * mIsServiceBound is true from onServiceConnected until onStop or a disconnect. mBindPending
     * is set when bindService is called, so onStart does not bind a second time before the
     * connection arrives; onStop clears both.
     */
    private boolean mIsServiceBound = false;
    private boolean mBindPending = false;
    TrackInfoTask mTrackInfoTask;
    /**
     * These flags decide which context-menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on the matching group.
     */
    private boolean mIsRingtoneEnabled = false;
    private boolean mIsNotificationEnabled = false;
    private boolean mIsAlarmEnabled = false;
    private boolean mIsSharingEnabled = true;
    private boolean mIsShareEnabled = false;
    /**
     * Blink phase. The blinker sets the time view visible when this is true and invisible when
     * false, then flips it.
     */
    private boolean mIsBlinkVisible = false;
    /**
     * Created as a field while the activity is constructed, which Android does on the main thread,
     * so runnables posted to it run there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate; -1 until then, or if no default display is
     * found.
     */
    private int mLastRotation = -1;
    
    /**
     * Receives the audio service binder and reconciles playlists. If the service holds none, this
     * activity's list is pushed to it. If it holds the same list, the service's copy is adopted so
     * both share one object. A different list is left playing untouched, and only the display is
     * refreshed.
     */
    private ServiceConnection mAudioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose getService returns an AudioService; any
            // other binder makes these casts throw ClassCastException.
            mAudioService = (AudioService)((ServiceBinder)service).getService();
            mIsServiceBound = true;
            Radio3393.this.updateNowPlaying();
            // Blink the time display if this playlist is paused
            if (mAudioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = mAudioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (mBlinker != null) {
                        mBlinker.start();
                    }
                }
            }
            // With either side missing there is nothing to reconcile. The early return also skips
            // the pending playback start below.
            if (mPlaylist == null || mAudioService == null) {
                return;
            }
            // A null or empty service playlist counts as none, so this activity's list takes its
            // place.
            Playlist playlist = mAudioService.getPlaylist();
            if (playlist == null || playlist.size() == 0) {
                // We have a service but no playlist, so push our playlist to the service instead of the
                // other way around
                mAudioService.setPlaylist(mPlaylist);
                // setAutoPlay(false) follows updatePlaylist so that handing over the playlist never
                // starts playback by itself. The same pairing appears wherever the service's
                // playlist is replaced.
                mAudioService.updatePlaylist();
                mAudioService.setAutoPlay(false);
            } else if (mPlaylist.isSamePlaylist(playlist)) {
                // Adopting the service's object means that current index and play state changes
                // made by the service show in this list without copying.
                mPlaylist = playlist;
                
                mAudioService.updatePlaylist();
                mAudioService.setAutoPlay(false);
                
                Radio3393.this.updateUi();
                PlaylistAdapter adapter = (PlaylistAdapter)Radio3393.this.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            Radio3393.this.updateUi();
            // The deferred start runs after the playlists are reconciled, so track 0 refers to
            // whichever list mPlaylist now holds.
            if (mHavePendingPlaybackSync) {
                Radio3393.this.playTrack(0);
                mHavePendingPlaybackSync = false;
            }
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; mAudioService keeps the old reference until
            // onDestroy nulls it.
            mIsServiceBound = false;
        }
    };
    /**
     * Receives the cache service binder, points the service at its data file and starts a
     * CacheSyncTask, so cached flags and play states match the current playlist.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            mCacheService = (AudioCacheService)((ServiceBinder)service).getService();
            mCacheBound = true;
            
            // The file name is handed to the service before the sync pass starts reading entries
            // from it.
            String filename = "Radio3393_cache.dat";
            mCacheService.setItem(filename);
            // A new task object is made each time, since an AsyncTask instance can be executed
            // only once. The radio field must be set before execute because doInBackground reaches
            // the activity only through it.
            mCacheSyncTask = new CacheSyncTask();
            mCacheSyncTask.radio = Radio3393.this;
            mCacheSyncTask.execute();
            Radio3393.this.updateUi();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            mCacheBound = false;
            mPlaylistLoader = null;
            Radio3393.this.updateUi();
        }
    };
    private boolean mCacheBound;
    /**
     * Blink callback that toggles the time text on each tick while the current track is paused. It
     * is started for the Paused state and stopped, with the view forced visible, for Preparing,
     * Playing and Stopped.
     */
    private BlinkTimer mBlinker = new BlinkTimer(new Runnable() {
        
        @Override
        public final void run() {
            if (mTime != null) {
                if (mIsBlinkVisible) {
                    mTime.setVisibility(View.VISIBLE);
                } else {
                    mTime.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying means the first tick hides the text, because the flag
                // starts false: false gives INVISIBLE and becomes true, and the next tick gives
                // VISIBLE.
                mIsBlinkVisible = !mIsBlinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time text once a second. It reposts itself only while the service
     * reports playing, so the loop ends on pause or stop; updateNowPlaying starts it again.
     */
    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (mAudioService != null) {
                if (mSeekBar != null) {
                    int position = mAudioService.getPosition();
                    // getPosition returns -1 when there is no position. The -1 then goes to the
                    // seek bar unchanged, and the text falls back to 0:00.
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        Radio3393.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        mSeekBar.setProgress(position);
                        Radio3393.this.setTimeText("0:00");
                    }
                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(mProgressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the text is updated, and the time view, just looked
                    // up by setTimeText, carries the next tick.
                    int position = mAudioService.getPosition();
                    if (position != -1) {
                        Radio3393.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio3393.this.setTimeText("0:00");
                    }
                    if (mAudioService.isPlaying()) {
                        mTime.postDelayed(mProgressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the view, restores saved state, then gets a playlist in one of three ways. It
        // asks the manager to load the stored one, or builds it at once from resource arrays when
        // it cannot be expanded. When the manager is already busy, it waits for that broadcast and
        // shows progress only if an expansion is running.
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.audio_list);
        // The controls layout is swapped into the stub at run time. If inflation yields no view,
        // the stub is hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedControls = controlsStub.inflate();
            if (inflatedControls == null) {
                controlsStub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView)inflatedControls.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // A string ColorParser rejects raises IllegalArgumentException, which is
                        // caught so the title keeps its default color.
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException ex) {
                        // not a valid color
                    }
                }
            }
        }
        mPlayButton = (ImageButton)this.findViewById(R.id.play);
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        mPauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
        mStopButton = (ImageButton)this.findViewById(R.id.stop);
        if (mStopButton != null) {
            mStopButton.setOnClickListener(this);
        }
        // The theme is resolved only once, while the index is still -1.
        if (mThemeIndex == -1) {
            mThemeIndex = ThemeHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setupActionBar(actionBar, false, sActionBarStyler.getStyle(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, mThemeIndex);
        }
        ListView listView = getListView();
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            int color = 0x7f333333;
            frosting.setBackgroundColor(color);
        }
        
        // True when a track-info lookup was running or its dialog was open at save time. This
        // decides the playlist age limit further down.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");
            mGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = mGettingTrackInfo != null || mShowingTrackInfo;
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            // Puts the last status text back into the title view at once, before any service has
            // connected.
            if (mStatusText != null) {
                this.showTrackTitle(mStatusText);
            }
            mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mIsPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // Reset on every creation, so no playback start carries over from an earlier instance.
        mHavePendingPlaybackSync = false;
        // If the manager is neither loading nor expanding, this instance starts the work itself.
        // Otherwise a request from an earlier instance is still running, and its broadcast will
        // deliver the playlist.
        if (!Radio3393_PlaylistManager.isLoadingOrExpanding(this)) {
            mIsPlaylistExpandable = Playlist.isExpandable(this, R.array.Radio3393_track_types, R.array.Radio3393_track_files);
            // An expandable playlist always gets the refresh item, and a stored copy is requested
            // rather than expanding at once.
            if (mIsPlaylistExpandable) {
                mNeedRefreshAction = true;
                // Accept a saved playlist of up to a day old unless track info is being restored
                this.loadPlaylist(!mShowingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays, with automatic advance, repeat off and the current shuffle mode, and
                // then shown at once.
                mPlaylist = new Playlist.PlaylistExpander(this).setPath("Radio3393/radio_playlist_146691_130378_3393")
                        .addTracks(this, R.array.Radio3393_track_files, R.array.Radio3393_track_titles,
                                R.array.Radio3393_track_descriptions, R.array.Radio3393_track_types)
                        .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                        .setShuffleMode(currentShuffleMode()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(this.getClass().getName()).build();
                this.refreshList(listView);
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy there is no bundle, so expandability
                // is read here. After recreation the saved values are kept.
                mNeedRefreshAction = mIsPlaylistExpandable = Playlist.isExpandable(this, R.array.Radio3393_track_types,
                        R.array.Radio3393_track_files);
            }
            // A load in progress shows no spinner; only an expansion does.
            if (Radio3393_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        WindowHelper.setup(this);
        
        WindowManager wm = ((WindowManager)getSystemService(WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation is read once here and stored for later comparison.
            mLastRotation = display.getRotation();
        }
    }
    
    @Override
    protected void onStart() {
        // Reads the play mode, binds both services if not yet bound and registers the three
        // receivers. Each step is guarded, so a repeated onStart without an onStop in between does
        // no double work, and onStop reverses every step.
        super.onStart();
        ActivityHelper.onStart(this);
        ThemeHelper.applyActionBarTheme(getSupportActionBar(), mThemeIndex);
        
        mPlayerType = PodcastPreferences.getPlayMode(this);
        // Both flags are checked: bound means connected, and pending means bindService has been
        // called but the connection has not arrived yet.
        if (!mIsServiceBound && !mBindPending) {
            mBindPending = true;
            Intent intent = new Intent("com.mivorio.dev130378.app146691.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
            bindService(intent, mAudioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!mCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field again.
        if (mAudioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146691.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioReceiver = new AudioServiceReceiver();
            if (mAudioReceiver != null) {
                this.registerReceiver(mAudioReceiver, filter);
            }
        }
        if (mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                this.registerReceiver(mSetRingtoneReceiver, filter);
            }
        }
        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.Radio3393.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio3393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio3393.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio3393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio3393.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                this.registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }
        // Refreshes title, time and buttons if the service is already connected. Otherwise
        // onServiceConnected does it when the binding completes.
        this.updateNowPlaying();
    }
    
    @Override
    protected void onRestart() {
        // Coming back from the background, an expandable playlist is picked up from the manager.
        // EXPANDED status starts a new expansion, SAVED loads the file with the one-day limit, and
        // other statuses do nothing here.
        super.onRestart();
        if (mIsPlaylistExpandable) {
            ActivityHelper.onRestart();
            PlaylistStatus status = Radio3393_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The list state is applied after the adapter is set, then cleared so later resumes keep
        // the user's own scroll.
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
    
    @Override
    protected void onPause() {
        // The list position and player state are written on every pause, so refreshList can
        // restore them after the next load even if the process is killed.
        ActivityHelper.onPause(this);
        super.onPause();
        this.savePlaybackState();
        mIsRetainingInstance = false;
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void onStop() {
        // After the playlist is saved, the sync pass is cancelled and both services unbound; each
        // receiver is then unregistered, the view references dropped and the spinner hidden.
        super.onStop();
        // An expandable playlist is written out on stop unless the manager is already saving or
        // expanding it, so the next onCreate or onRestart can load it instead of expanding.
        if (mIsPlaylistExpandable && !Radio3393_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // Cancelling stops the loop between items, since doInBackground checks isCancelled on each
        // step, and onPostExecute then does nothing.
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }
        // mBindPending is cleared with the bound flag, so the next onStart binds again.
        if (mIsServiceBound) {
            unbindService(mAudioConnection);
            mIsServiceBound = false;
            mBindPending = false;
        }
        if (mCacheBound) {
            unbindService(mCacheConnection);
            mCacheBound = false;
        }
        if (mAudioReceiver != null) {
            this.unregisterReceiver(mAudioReceiver);
            mAudioReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            this.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            this.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
        // With mTitle null, updateNowPlaying rewrites the title on the next start, and the Stopped
        // handler looks the seek bar up again.
        mTitle = null;
        mSeekBar = null;
        // Removes a running spinner from the refresh item and drops any deferred spinner request.
        this.hideRefreshProgress();
        ActivityHelper.onStop(this);
    }
    
    @Override
    protected void onDestroy() {
        // Stops the blinker, cancels any info lookup and drops the service and icon references.
        // The icon's drawables are cleared before its reference goes.
        ActivityHelper.onDestroy(this);
        super.onDestroy();
        if (mBlinker != null) {
            mBlinker.stop();
        }
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mGettingTrackInfo = null;
        mAudioService = null;
        if (mIcon != null) {
            mIcon.setImageDrawable(null);
            mIcon.setBackgroundDrawable(null);
            mIcon = null;
        }
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark again.
        mIsRetainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The list state goes into the bundle and also stays in mListState, so onResume reapplies
        // it if the activity is paused but not destroyed.
        super.onSaveInstanceState(outState);
        mListState = getListView().onSaveInstanceState();
        outState.putParcelable(STATE_LIST, mListState);
        if (mGettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }
        outState.putString("LastBad7Html", mLastBad7Html);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // The scroll offset is stored only while the info dialog shows. Otherwise the key is
        // missing and onCreate reads the default 0.
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View sv = mTrackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                mTrackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mIsPlaylistExpandable);
        outState.putString("StatusText", mStatusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        mListState = state.getParcelable(STATE_LIST);
    }
    
    private void expandPlaylist() {
        // Starts a background expansion. A playlist shell with path and modes but no tracks is
        // handed to the manager through its static slot, and the intent carries the four resource
        // array ids and the file name. The result arrives in PlaylistManagerReceiver as
        // PLAYLIST_EXPANDED or as ERROR.
        Intent expand = new Intent("com.mivorio.dev130378.app146691.Radio3393.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio3393_PlaylistManager.class);
        Playlist playlist = new Playlist.PlaylistExpander(this).setPath("Radio3393/radio_playlist_146691_130378_3393")
                .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                .setShuffleMode(currentShuffleMode())
                .setRepeatMode(Playlist.RepeatMode.OFF)
                .setOwner(this.getClass().getName())
                .build();
        if (playlist != null) {
            // This must come before startService, because the manager reads this static playlist
            // when it handles EXPAND.
            Radio3393_PlaylistManager.setCurrentPlaylist(playlist);
            expand.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", R.array.Radio3393_track_files);
            expand.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio3393_track_titles);
            expand.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio3393_track_descriptions);
            expand.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio3393_track_types);
            expand.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            // Asks the manager to store the expanded list, which is why the EXPANDED handler does
            // not save it again.
            expand.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(expand);
            
            this.showRefreshProgress();
        } else {
            // If the builder gives null, the list is redrawn with whatever playlist is already
            // held.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.refreshList(getListView());
        }
    }
    
    private void refreshList(final ListView list) {
        // Shows mPlaylist in the list: the adapter is created the first time and later gets the
        // new playlist swapped in. It then restores the scroll saved by savePlaybackState; with no
        // saved values both default to 0, the top of the list.
        if (list != null) {
            if (this.getListAdapter() == null) {
                this.setListAdapter(new PlaylistAdapter(this, mPlaylist, R.layout.audio_list_row_radio3393));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);
                }
            }
            // getPreferences is per activity, the same store savePlaybackState writes.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                int nonVisibleTop = prefs.getInt("listTop", 0);
                // setSelectionFromTop takes a row index and that row's top offset in pixels. For
                // example, 5 and -20 put row 5 at the top with 20 pixels scrolled off.
                this.getListView().setSelectionFromTop(position, nonVisibleTop);
            }
            // The deferred start runs only if the service is stopped, or is paused on a different
            // track list. Either way the flag is cleared.
            if (mHavePendingPlaybackSync && mPlaylist != null && mAudioService != null) {
                // Cases: a stopped service plays track 0; a service paused on another list plays
                // track 0; a service paused on this list stays paused, so the user resumes at the
                // same place.
                boolean sameTracks = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || (mAudioService.isPaused() && !sameTracks)) {
                    // Start of first track has been deferred to here.
                    this.playTrack(0);
                }
                mHavePendingPlaybackSync = false;
            }
        }
    }
    
    private void playTrack(final int index) {
        // Plays the track at index. It moves the playlist cursor, pushes the playlist to the
        // service with auto-play off, then sends the play action with TRACK_INDEX. The list
        // adapter must already be set, since the item is fetched from it.
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(index);
        }
        // A null item or an unbound service means nothing is sent.
        AudioItem item = (AudioItem)this.getListAdapter().getItem(index);
        if (item != null && mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.updatePlaylist();
            mAudioService.setAutoPlay(false);
            
            Intent serviceIntent = new Intent(mAudioService.getPlayAction(), null, this,
                    mAudioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", index);
            this.startService(serviceIntent);
            // Clearing mTitle makes updateNowPlaying fetch the new now-playing text instead of
            // keeping the old title.
            this.mTitle = null;
            // If the service is not connected, the same intent binds it, and onServiceConnected
            // refreshes the display. Otherwise the display refreshes now.
            if (!mIsServiceBound) {
                mBindPending = true;
                bindService(serviceIntent, mAudioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlaying();
            }
        }
        
    }
    
    @Override
    protected void onListItemClick(final ListView list, final View view, final int position, final long id) {
        // Position 3 with mListIndex 0 plays playlist index 3; a negative sum is ignored and only
        // the superclass runs.
        int index = mListIndex + position;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(list, view, position, id);
    }
    
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applies the mode to the service and to the local playlist, then stores its name under
        // REPEAT_MODE. commit writes synchronously. A null or empty message suppresses the toast.
        if (mAudioService != null) {
            mAudioService.setRepeatMode(mode);
        }
        if (mPlaylist != null) {
            mPlaylist.setRepeatMode(mode);
        }
        
        // For example, ONE_TRACK is stored as the string ONE_TRACK.
        final SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                final String modeName = mode.name();
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Shuffle is set on the local playlist and on the service's own playlist object, which is
        // the same object when onServiceConnected adopted it. The name is stored under
        // PLAYLIST_MODE.
        if (mPlaylist != null) {
            mPlaylist.setShuffleMode(mode);
        }
        Playlist playlist = null;
        if (mAudioService != null) {
            playlist = mAudioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.setShuffleMode(mode);
        }
        
        final SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                final String modeName = mode.name();
                editor.putString("PLAYLIST_MODE", modeName);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    private Playlist.ShuffleMode currentShuffleMode() {
        // Takes the mode from the local playlist first, then from the service, and falls back to
        // SEQUENTIAL when neither exists.
        Playlist.ShuffleMode mode;
        mode = null;
        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.getShuffleMode();
            } else if (mAudioService != null) {
                mode = mAudioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    private void savePlaybackState() {
        // Records the first visible row and the top of its view. The top is 0 or negative when the
        // row is partly scrolled off, and with no child views the offset is 0.
        int position = this.getListView().getFirstVisiblePosition();
        View firstChild = this.getListView().getChildAt(0);
        int nonVisibleTop = firstChild == null ? 0 : firstChild.getTop();
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                editor.putInt("listTop", nonVisibleTop);
                if (mPlaylist != null) {
                    // The player state is stored by enum name together with the current index,
                    // only when a playlist exists.
                    final String stateName = mPlaylist.getPlayerState().name();
                    editor.putString("playerState", stateName);
                    editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the menu from two resources. The share item stays only when sharing is on, and
        // its provider gets a history file and the current share intent. The refresh item stays
        // only when mNeedRefreshAction is set; keeping a reference to it lets a deferred spinner
        // start here.
        MenuInflater inflater = getSupportMenuInflater();
        
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (mIsShareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    Intent intent = buildShareIntent();
                    provider.setShareIntent(intent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // If a spinner was requested before the menu existed, it starts here now that
        // mRefreshAction is set.
        if (mNeedRefreshAction) {
            mRefreshAction = menu.findItem(R.id.refresh);
            if (mStartProgressWhenActionReady) {
                this.showRefreshProgress();
            }
        } else {
            mRefreshAction = null;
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
        // Items not marked handled fall through to ThemeHelper and then to the superclass, in that
        // order.
        boolean handled = false;
        switch (item.getItemId()) {
            
            case R.id.stop:
                handled = true;
                if (mAudioService != null) {
                    Intent serviceIntent = new Intent(mAudioService.getStopAction(), null, this,
                            mAudioService.getClass());
                    this.startService(serviceIntent);
                }
                break;
            
            case R.id.refresh:
                // The scroll position is saved first, so refreshList can return to it when the
                // expanded playlist arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                handled = true;
                break;
            
            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;
            
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle choices are applied but left unhandled, so ThemeHelper and the
                // superclass also see the item.
                handled = false;
                break;
            
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                } else {
                    handled = false;
                }
                break;
            
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                } else {
                    handled = false;
                }
                break;
            
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                } else {
                    handled = false;
                }
                break;
            
            case R.id.goto_current_track:
                // Jumps only when the service is playing this playlist, has a track and has a
                // current index other than -1. Otherwise a toast says there is no current track,
                // and the item still counts as handled.
                if (isPlayingThisPlaylist() && mAudioService.hasTrack() && mAudioService.getPlaylist().getCurrentIndex() != -1) {
                    this.getListView().setSelection(mAudioService.getPlaylist().getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }
    
    private boolean isPlayingThisPlaylist() {
        // False unless both the service and the local playlist exist and the playlist says the
        // service's list is the same one.
        boolean result = mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
        return result;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu for a row. Only rows whose offset index is valid in the
        // playlist get entries, and each entry's item id is the row position, read back in
        // onContextItemSelected.
        super.onCreateContextMenu(menu, v, menuInfo);
        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int index = info.position + mListIndex;
        // Rows beyond the playlist end get only the header the superclass set, and no entries.
        if (mPlaylist != null && mPlaylist.isValidIndex(index)) {
            
            AudioItem item = mPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(ALL_SONGS_CONTEXT_MENU_ROOT + 6, info.position, 0, R.string.audio_context_menu_track_info);
                // Cache entries only for tracks that can be downloaded: 11 download and play, 12
                // download, 13 cancel, 18 reset position, 19 delete.
                if (item.isDownloadable() && !item.getType().isLiveStream()) {
                    menu.add(ALL_SONGS_CONTEXT_MENU_ROOT + 11, info.position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(ALL_SONGS_CONTEXT_MENU_ROOT + 12, info.position, 0, R.string.audio_context_menu_download);
                    menu.add(ALL_SONGS_CONTEXT_MENU_ROOT + 13, info.position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(ALL_SONGS_CONTEXT_MENU_ROOT + 18, info.position, 0, R.string.audio_context_menu_reset_position);
                    menu.add(ALL_SONGS_CONTEXT_MENU_ROOT + 19, info.position, 0, R.string.audio_context_menu_delete_download);
                }
            } else {
                // A null item still gets the ringtone, notification, alarm and share entries
                // below, under a generic title.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with a phone type, as canSetRingtone checks.
            if (mIsRingtoneEnabled && canSetRingtone()) {
                menu.add(ALL_SONGS_CONTEXT_MENU_ROOT + 1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (mIsNotificationEnabled) {
                menu.add(ALL_SONGS_CONTEXT_MENU_ROOT + 2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mIsAlarmEnabled) {
                menu.add(ALL_SONGS_CONTEXT_MENU_ROOT + 3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mIsSharingEnabled) {
                menu.add(ALL_SONGS_CONTEXT_MENU_ROOT + 4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        // Item id -1 means no row position was attached, so the superclass handles it. Otherwise
        // the group picks the action, and the item id plus mListIndex gives the playlist index.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups not matched below go to the superclass after the switch.
        int index = mListIndex + itemId;
        int groupId = item.getGroupId();
        switch (groupId) {
            case ALL_SONGS_CONTEXT_MENU_RINGTONE:
                if (mIsRingtoneEnabled) {
                    this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                handled = true;
                break;
            
            case ALL_SONGS_CONTEXT_MENU_NOTIFICATION:
                if (mIsNotificationEnabled) {
                    this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                handled = true;
                break;
            
            case ALL_SONGS_CONTEXT_MENU_ALARM:
                if (mIsAlarmEnabled) {
                    this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                handled = true;
                break;
            
            case ALL_SONGS_CONTEXT_MENU_SHARE:
                if (mIsSharingEnabled) {
                    Intent share = null;
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(index);
                        if (audioItem != null) {
                            // describeItem already wraps its text in listening_to, so the app-name
                            // fallback only replaces an empty result.
                            String status = describeItem(audioItem);
                            if (status.length() == 0) {
                                status = this.getString(R.string.listening_to, ThemeHelper.getAppName(this, mThemeIndex));
                            }
                            share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(android.content.Intent.EXTRA_TEXT, status);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        this.startActivity(share);
                    }
                }
                handled = true;
                break;
            
            case ALL_SONGS_CONTEXT_MENU_TRACK_INFO:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(index);
                    if (audioItem != null) {
                        audioItem.getType().isLiveStream();
                        // Stored for onPrepareDialog, which starts the lookup when DIALOG_GET_INFO
                        // is shown.
                        mGettingTrackInfo = audioItem;
                        this.showDialog(DIALOG_GET_INFO);
                    }
                }
                handled = true;
                break;
            
            // Live or non-downloadable items are skipped. The bound cache service is used directly
            // when available; otherwise a DOWNLOAD intent starts it, and the AUTOPLAY extra
            // mirrors download's last argument.
            case ALL_SONGS_CONTEXT_MENU_DOWNLOAD_PLAY:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                        // Download and play differ only in download's last argument, which the
                        // intent path sends as AUTOPLAY: true here and false below.
                        if (mCacheService != null) {
                            mCacheService.download(audioItem.getUri(), false, true);
                        } else {
                            Intent download = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
                            download.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", true);
                            this.startService(download);
                        }
                    }
                }
                handled = true;
                break;
            
            case ALL_SONGS_CONTEXT_MENU_DOWNLOAD:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                        if (mCacheService != null) {
                            mCacheService.download(audioItem.getUri(), false, false);
                        } else {
                            Intent download = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
                            download.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", false);
                            this.startService(download);
                        }
                    }
                }
                handled = true;
                break;
            
            case ALL_SONGS_CONTEXT_MENU_DOWNLOAD_CANCEL:
                if (mPlaylist != null) {
                    // Cancelling needs the bound service; unlike download and delete, there is no
                    // intent fallback.
                    if (mCacheService != null) {
                        AudioItem audioItem = mPlaylist.getItem(index);
                        if (audioItem != null) {
                            mCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                }
                handled = true;
                break;
            
            case ALL_SONGS_CONTEXT_MENU_PLAY_DOWNLOAD: // Play downloaded track
                this.playTrack(index);
                handled = true;
                break;
            
            case ALL_SONGS_CONTEXT_MENU_PLAY_STREAM: // Play streamed track
                this.playTrack(index);
                handled = true;
                break;
            
            case ALL_SONGS_CONTEXT_MENU_STREAM_PAUSE:
                // Pause and stop act only on the row the service is playing from this playlist;
                // for any other row the item is simply marked handled.
                if (mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist())
                        && mPlaylist.isCurrentIndex(index)) {
                    mAudioService.updatePlaylist();
                    mAudioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(mAudioService.getPauseAction(), null, this,
                            mAudioService.getClass());
                    this.startService(serviceIntent);
                }
                handled = true;
                break;
            
            case ALL_SONGS_CONTEXT_MENU_STREAM_STOP:
                if (mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist())
                        && mPlaylist.isCurrentIndex(index)) {
                    mAudioService.updatePlaylist();
                    mAudioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(mAudioService.getStopAction(), null, this,
                            mAudioService.getClass());
                    this.startService(serviceIntent);
                }
                handled = true;
                break;
            
            // If the row is what the service is playing, its player is reset first. The saved
            // position then goes back to 0 and the list is redrawn to show the new state.
            case ALL_SONGS_CONTEXT_MENU_STREAM_DOWNLOAD: // reset position
                if (mAudioService != null && mPlaylist != null) {
                    // True only when the service plays this list and the row is its current index.
                    // Then the service's player is also reset, not just the stored position.
                    boolean currentItemIsPlaying = mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(index);
                    boolean started = false;
                    if (currentItemIsPlaying) {
                        mAudioService.updatePlaylist();
                        mAudioService.setAutoPlay(false);
                        mAudioService.reset();
                        if (mCacheService != null) {
                            mCacheService.setProgress(mPlaylist.getUri(index), 0);
                        }
                        started = true;
                    } else {
                        if (mCacheService != null) {
                            mCacheService.setProgress(mPlaylist.getUri(index), 0);
                            started = true;
                        }
                    }
                    if (started) {
                        BaseAdapter tracks = (BaseAdapter)this.getListAdapter();
                        if (tracks != null) {
                            tracks.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            
            // Delete goes to the bound service when present, or else as a DELETE intent that
            // starts the cache service.
            case ALL_SONGS_CONTEXT_MENU_ROOT + 19: // delete downloaded file
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (mCacheService != null) {
                            mCacheService.delete(audioItem.getUri());
                        } else {
                            Intent delete = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
                            this.startService(delete);
                        }
                    }
                }
                handled = true;
                break;
            
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        // Called from the Shoutcast callback, or directly with empty metadata. The lookup task and
        // pending item are cleared at once, and the dialog work is posted to mHandler so it runs
        // on the main thread.
        mTrackInfoTask = null;
        mGettingTrackInfo = null;
        
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_INFO);
                    // The comparison with ShoutcastInfo.empty() is by reference, so only that
                    // exact object counts as having no data.
                    if (metadata != null && metadata != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // For example, an item titled Station playing Tune gives Station, a
                            // blank line, then Tune; an empty song title leaves only Station.
                            mTrackInfoTitle = item.getTitle() + newLine + newLine + metadata.getSongTitle();
                        } else {
                            mTrackInfoTitle = item.getTitle();
                        }
                        String status = metadata.getStatus() != 0 ? Radio3393.this.getString(R.string.metadata_status_online)
                                : Radio3393.this.getString(R.string.metadata_status_offline);
                        int current = metadata.getCurrentListeners();
                        int unique = metadata.getUniqueListeners();
                        int peak = metadata.getPeakListeners();
                        int max = metadata.getMaxListeners();
                        int bitrate = metadata.getBitrate();
                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum and bitrate, each formatted from a string resource.
                        mTrackInfoShoutcast = status + newLine + Radio3393.this.getString(R.string.metadata_current_listeners, current, unique)
                                + newLine + Radio3393.this.getString(R.string.metadata_peak_listeners, peak) + newLine
                                + Radio3393.this.getString(R.string.metadata_max_listeners, max) + newLine
                                + Radio3393.this.getString(R.string.metadata_bitrate, bitrate);
                    } else {
                        mTrackInfoTitle = item.getTitle();
                        mTrackInfoShoutcast = "";
                    }
                    // Stream lookups carry no artist, album or year, so onPrepareDialog hides
                    // those sections.
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = item.getDescription();
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    String url = item.getUri();
                    isNewUrl(url);
                }
            });
        }
    }
    
    private boolean cacheFileExists(String url) {
        // True only with a bound cache service, a non-empty URL and a file at the path the service
        // gives for that URL.
        return mCacheService != null && url != null && url.length() > 0 && new File(mCacheService.getPath(url)).exists();
    }
    
    private void syncPlaylistWithService(Playlist playlist) {
        // Hands playlist to the service while keeping the service's current track. If the
        // service's list equals mPlaylist, only the play state is copied. If it is the same list
        // but not equal, the current index is carried over. A service list that is a different
        // playlist ends the method before anything is pushed.
        if (mAudioService != null && playlist != null) {
            Playlist servicePlaylist = mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                // isEqualTo and isSamePlaylist are separate tests: equal lists skip the index
                // search, while merely the same list goes through it.
                if (!servicePlaylist.isEqualTo(mPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still names the service's current
                    // item. For example, if index 2 no longer holds that item, the item is
                    // searched for in the new list, then by its URI, and -1 results when there is
                    // no current item.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), mAudioService.getCurrentItem())) {
                        AudioItem current = mAudioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                // Give another shot at finding the same current track in the
                                // new playlist
                                index = playlist.indexOfUri(current.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the playlist's own current index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The play state is copied only when the service had a playlist; with none, the
                // playlist is pushed without it.
                playlist.setPlaybackState(mAudioService.getState());
            }
            mAudioService.setPlaylist(playlist);
            mAudioService.updatePlaylist();
        }
    }
    
    /**
     * Receives the two results of SetRingtoneService while the activity is started.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to update
            } else if ("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR".equals(action)) {
                // nothing to update
            }
        }
    }
    
    /**
     * Handles manager results. Loaded and expanded playlists replace mPlaylist and are synced to
     * the service and the list, a failed load falls back to expansion, and an expansion error
     * removes the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146691.Radio3393.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before mPlaylist is replaced, so it asks whether the service had no
                // list or held the old local list; only then is the new playlist pushed to it.
                boolean needToSyncQueue = mAudioService != null
                        && (mAudioService.getPlaylist() == null
                        || mAudioService.getPlaylist().isSamePlaylist(mPlaylist));
                // Repeat is reset to OFF on every load, while shuffle keeps the current mode, read
                // from the old mPlaylist before it is replaced.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist playlist = Radio3393_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setShuffleMode(shuffleMode);
                    Radio3393.this.syncPlaylistWithService(mPlaylist);
                    Radio3393.this.refreshList(getListView());
                    // A loaded playlist is saved again right away, so the stored copy matches the
                    // synced one.
                    Radio3393.this.savePlaylist();
                    if (needToSyncQueue) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.updatePlaylist();
                    }
                    Radio3393.this.updateNowPlaying();
                    // Blink the time display if this playlist is paused
                    if (mAudioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = mAudioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (mBlinker != null) {
                                mBlinker.start();
                            }
                        }
                    }
                    Radio3393.this.updateUi();
                }
            } else if ("com.mivorio.dev130378.app146691.Radio3393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old stored playlist leads to a fresh expansion.
                Radio3393.this.expandPlaylist();
            } else if ("com.mivorio.dev130378.app146691.Radio3393.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needToSyncQueue = mAudioService != null
                        && (mAudioService.getPlaylist() == null
                        || mAudioService.getPlaylist().isSamePlaylist(mPlaylist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist playlist = Radio3393_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setShuffleMode(shuffleMode);
                    Radio3393.this.syncPlaylistWithService(mPlaylist);
                    Radio3393.this.refreshList(getListView());
                    if (needToSyncQueue) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.updatePlaylist();
                    }
                    Radio3393.this.updateUi();
                }
                // The spinner is hidden even when the manager's current playlist is null.
                Radio3393.this.hideRefreshProgress();
            } else if ("com.mivorio.dev130378.app146691.Radio3393.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev130378.app146691.Radio3393.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Of the valid values, only ERROR_EXPANDING changes
                    // anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio3393.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        Radio3393 activity;
        
        @Override
        public void onReceive(Context context, Intent intent) {
            Radio3393.this.updateUi();
        }
    }
    
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to service broadcasts only while the service plays this activity's playlist;
            // any other broadcast is dropped.
            String action = intent.getAction();
            if (Radio3393.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 0);
                    
                    // The STATE extra must name an AudioService.PlaybackState constant.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                    switch (newState) {
                        // A track is starting: the title shows the service's text, the blink
                        // stops, and seek and time go back to zero.
                        case Preparing:
                            if (mAudioService != null) {
                                Radio3393.this.showTrackTitle(mAudioService.getNowPlayingText());
                            }
                            setPlayButtonsVisible(true);
                            if (mBlinker != null && mTime != null) {
                                mBlinker.stop();
                                mTime.setVisibility(View.VISIBLE);
                            }
                            if (mSeekBar != null) {
                                mSeekBar.setProgress(0);
                            }
                            Radio3393.this.setTimeText("0:00");
                            break;
                        
                        // updateNowPlaying also restarts the once-a-second progress loop.
                        case Playing:
                            Radio3393.this.updateNowPlaying();
                            setPlayButtonsVisible(true);
                            if (mBlinker != null && mTime != null) {
                                mBlinker.stop();
                                mTime.setVisibility(View.VISIBLE);
                            }
                            break;
                        
                        // The play button shows again, and the blinking time marks the pause.
                        case Paused:
                            setPlayButtonsVisible(false);
                            if (mBlinker != null) {
                                mBlinker.start();
                            }
                            break;
                        
                        case Stopped:
                            // Looked up again here, because onStop nulls the seek bar.
                            if (mSeekBar == null) {
                                mSeekBar = (SeekBar)Radio3393.this.findViewById(R.id.seekbar);
                            }
                            if (mSeekBar != null) {
                                mSeekBar.setProgress(0);
                            }
                            Radio3393.this.setTimeText("0:00");
                            setPlayButtonsVisible(false);
                            if (mBlinker != null && mTime != null) {
                                mBlinker.stop();
                                mTime.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared unless it already shows the no_track text.
                            if (mStatusText != null && !mStatusText.equals(Radio3393.this.getString(R.string.no_track))) {
                                Radio3393.this.showTrackTitle("");
                            }
                            break;
                        
                        default:
                            break;
                    }
                    
                    // Rows are redrawn after every state change, so each row shows the new play
                    // state.
                    BaseAdapter tracks = (BaseAdapter)Radio3393.this.getListAdapter();
                    if (tracks != null) {
                        tracks.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED".equals(action)) {
                    if (mSeekBar != null) {
                        // Position comes from the SEEK_POSITION extra, 0 if absent.
                        int position = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
                        mSeekBar.setProgress(position);
                        Radio3393.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
                        Radio3393.this.setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT");
                    // Cases: empty or missing text shows no_track. Non-empty text while stopped,
                    // with a title other than no_track, becomes blank. Otherwise the text is shown
                    // as sent.
                    if (text == null || text.length() == 0) {
                        text = Radio3393.this.getString(R.string.no_track);
                    } else if (mAudioService != null) {
                        AudioService.PlaybackState state = mAudioService.getState();
                        if (state == AudioService.PlaybackState.Stopped && mStatusText != null
                                && !mStatusText.equals(Radio3393.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    Radio3393.this.showTrackTitle(text);
                } else if ("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                } else if ("com.mivorio.dev130378.app146691.broadcast.ERROR".equals(action)) {
                    // Error text replaces the title only when a message is present.
                    String message = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Radio3393.this.showTrackTitle(message);
                    }
                }
            }
        }
    }
    
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean>
    {
        Radio3393 radio;
        
        @Override
        protected final Boolean doInBackground(Void... params) {
            // Runs on a background thread and reads the activity's fields through radio. It
            // returns true when any cache entry changed, so onPostExecute redraws the list.
            boolean isSet = false;
            if (radio.mPlaylist != null && radio.mCacheService != null) {
                // policyChanged holds whether caching is enabled; autoDownload says whether queued
                // items should start downloading.
                boolean policyChanged = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (radio.mAudioService != null) {
                    boolean isPlaylistRunning = radio.mPlaylist.isSamePlaylist(radio.mAudioService.getPlaylist());
                    // When another playlist is running, an empty item is used for the isCurrent
                    // comparison.
                    AudioItem current = isPlaylistRunning ? radio.mAudioService.getCurrentItem() : AudioItem.empty();
                    int size = radio.mPlaylist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item = radio.mPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.getUri();
                            // isCurrent marks the item the service plays when this playlist is
                            // running.
                            boolean isCurrent = item.isSameAs(current);
                            if (radio.mCacheService.contains(url)) {
                                CacheItem cacheItem = radio.mCacheService.getItem(url);
                                // Cached entries lose their cached flag, except when caching is
                                // enabled and the file is still on disk.
                                if (cacheItem.isCached() && !(policyChanged && radio.cacheFileExists(url))) {
                                    radio.mCacheService.setCached(url, false);
                                    isSet = true;
                                }
                                CacheItem.CacheState state = cacheItem.getState();
                                // Queued items start downloading only when auto-download is on and
                                // the item is downloadable and not live. Otherwise a row marked
                                // playing or streaming that is not the running playlist's current
                                // item goes back to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.getType().isLiveStream()) {
                                        radio.mCacheService.download(item.getUri(), false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistRunning || !isCurrent)) {
                                    radio.mCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    isSet = true;
                                }
                            }
                            // The current item's state is rewritten from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused. A stopped service leaves
                            // it as it was.
                            if (isPlaylistRunning && isCurrent) {
                                if (radio.mAudioService.isPlaying()) {
                                    if (radio.mAudioService.isStreaming()) {
                                        radio.mCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        isSet = true;
                                    } else {
                                        radio.mCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        isSet = true;
                                    }
                                } else if (radio.mAudioService.isPaused()) {
                                    radio.mCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    isSet = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the cached-flag pass runs; no play states are
                    // touched.
                    int size = radio.mPlaylist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item = radio.mPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.getUri();
                            if (radio.mCacheService.contains(url) && radio.mCacheService.getItem(url).isCached()
                                    && !(policyChanged && radio.cacheFileExists(url))) {
                                radio.mCacheService.setCached(url, false);
                                isSet = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(isSet);
        }
        
        @Override
        protected final void onPostExecute(final Boolean changed) {
            // A cancelled task changes nothing on screen, even if entries were already changed.
            if (!this.isCancelled()) {
                if (changed) {
                    BaseAdapter tracks = (BaseAdapter)radio.getListAdapter();
                    if (tracks != null) {
                        tracks.notifyDataSetChanged();
                    }
                }
            }
        }
        
        @Override
        protected final void onCancelled() {}
    }
    
    private boolean isNewUrl(final String url) {
        // True for a non-null URL that differs from the last failing one. For example, after
        // onError stores U, isNewUrl(U) is false and the dialog opens without a network query.
        boolean result = false;
        if (url != null && !url.equals(mLastBad7Html)) {
            result = true;
        }
        return result;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Each managed dialog is created once per id until removeDialog discards it;
        // onPrepareDialog fills it each time it is shown.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_SHOW_PROGRESS:
                return DialogFactory.create(this);
            
            case DIALOG_GET_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and forgets the
                // pending item. removeDialog discards the instance, so the next request builds a
                // fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (mTrackInfoTask != null) {
                            mTrackInfoTask.cancel(true);
                            mTrackInfoTask = null;
                            mGettingTrackInfo = null;
                            Radio3393.this.removeDialog(DIALOG_GET_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent, since AlertDialog hosts it, and kept in
                // mTrackInfoView for onPrepareDialog and onSaveInstanceState.
                mTrackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Both ways of closing clear the flag, so a later save does not
                                // reopen the dialog on restore.
                                mShowingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                mShowingTrackInfo = false;
                            }
                        }).create();
                break;
            
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For DIALOG_TRACK_INFO it copies the mTrackInfo fields into the view. For DIALOG_GET_INFO
        // it starts the lookup for mGettingTrackInfo, whose callback later shows
        // DIALOG_TRACK_INFO.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The view is filled only while mShowingTrackInfo is set and the view exists.
            if (mShowingTrackInfo && mTrackInfoView != null) {
                TextView titleText = (TextView)mTrackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                        titleText.setText(mTrackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                // Each section's heading, divider and text are shown together when its string is
                // non-empty and hidden together otherwise. Artist, album, year, Shoutcast and
                // description all follow this pattern.
                View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)mTrackInfoView.findViewById(R.id.artist_text);
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(mTrackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(mTrackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(mTrackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(mTrackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(mTrackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted, so it runs after layout, when the description's
                        // height is known; mTrackInfoScrollY is 0 for a fresh dialog and the saved
                        // offset after restore.
                        final ScrollView sv = (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_INFO) {
            // With no pending item, the progress dialog is removed and a toast reports that no
            // info could be had.
            final AudioItem item = mGettingTrackInfo;
            if (item != null) {
                boolean isLive = item.getType().isLiveStream();
                if (isLive) {
                    String url = item.getUri();
                    // Live streams get Shoutcast metadata unless their URL already failed, in
                    // which case the dialog shows with empty metadata.
                    if (this.isNewUrl(url)) {
                        mGettingTrackInfo = item;
                        ShoutcastTask.MetadataCallback callback = new ShoutcastTask.MetadataCallback() {
                            @Override
                            public final void onMetadata(final ShoutcastInfo metadata) {
                                Radio3393.this.showTrackInfo(item, metadata);
                            }
                            
                            @Override
                            public final void onError(final String url, final int code) {
                                switch (code) {
                                    case -3:
                                    case -1: {
                                        // Remember the failing URL so it is not queried again
                                        mLastBad7Html = url;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        };
                        // The lookup is kept in mTrackInfoTask, so the progress dialog's cancel
                        // can stop it.
                        ShoutcastTask task = new ShoutcastTask(callback);
                        mTrackInfoTask = task;
                        task.execute(new String[] { url });
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    mGettingTrackInfo = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            // For files, artist, album and year come from the info when present
                            // and are blank otherwise, and there is no Shoutcast section.
                            removeDialog(DIALOG_GET_INFO);
                            mGettingTrackInfo = null;
                            mTrackInfoTitle = item.getTitle();
                            if (info != null) {
                                mTrackInfoArtist = info.getArtist();
                                mTrackInfoAlbum = info.getAlbum();
                                mTrackInfoYear = info.getYear();
                            } else {
                                mTrackInfoArtist = "";
                                mTrackInfoAlbum = "";
                                mTrackInfoYear = "";
                            }
                            mTrackInfoShoutcast = "";
                            mTrackInfoDescription = item.getDescription();
                            mTrackInfoScrollY = 0;
                            mShowingTrackInfo = true;
                            mTrackInfoTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Assets are read through a file descriptor from the app's assets; other items
                    // are queried by URI.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        mTrackInfoTask = task;
                        try {
                            String url = item.getUri();
                            String folder = mPlaylist != null ? mPlaylist.getFolder() : null;
                            // Folder music and URI track.mp3 give music/track.mp3; a null or empty
                            // folder leaves track.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        } catch (IOException e) {
                            // openFd throws IOException for a missing asset. The dialog then still
                            // shows title and description only, posted so it runs after this
                            // prepare call returns.
                            e.printStackTrace();
                            mTrackInfoTask = null;
                            mGettingTrackInfo = null;
                            if (mHandler != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GET_INFO);
                                        mGettingTrackInfo = null;
                                        mTrackInfoTask = null;
                                        mTrackInfoTitle = item.getTitle();
                                        mTrackInfoArtist = "";
                                        mTrackInfoAlbum = "";
                                        mTrackInfoYear = "";
                                        mTrackInfoShoutcast = "";
                                        mTrackInfoDescription = item.getDescription();
                                        mTrackInfoScrollY = 0;
                                        mShowingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are not assets are queried remotely by their URI.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        mTrackInfoTask = task;
                        task.execute(new String[] { item.getUri() });
                    }
                }
            } else {
                // Posted so removeDialog runs after the current prepare call returns.
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GET_INFO);
                            Toast.makeText(Radio3393.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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
    
    private boolean canSetRingtone() {
        // True when no TelephonyManager is available or the phone type is anything but
        // PHONE_TYPE_NONE.
        TelephonyManager phoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private void setAsRingtone(int ringtoneIndex, int ringtoneType) {
        // Sends the chosen track to SetRingtoneService as ringtone, notification or alarm. It
        // needs mounted external storage, a playlist, a valid index and a track that is not live,
        // and each failed check shows its own toast.
        String sdcardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
            if (mPlaylist != null) {
                // An invalid index gives null and the could-not-get-item toast rather than an
                // exception.
                AudioItem audioItem = mPlaylist.isValidIndex(ringtoneIndex) ? mPlaylist.getItem(ringtoneIndex) : null;
                if (audioItem != null) {
                    boolean isLive = audioItem.getType().isLiveStream();
                    if (isLive) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A plain ringtone needs a phone; notification and alarm sounds do not.
                        if (canSetRingtone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtone = new Intent(this, SetRingtoneService.class);
                            setRingtone.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtone.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_FOLDER", mPlaylist.getFolder());
                            setRingtone.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(setRingtone);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to display names for toasts.
        String typeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = this.getString(R.string.ringtone);
                break;
            
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = this.getString(R.string.notification_sound);
                break;
            
            case RingtoneManager.TYPE_ALARM:
                typeName = this.getString(R.string.alarm_sound);
                break;
            
            default:
                // Any other type throws, so callers must pass one of the three types above.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }
    
    private Intent buildShareIntent() {
        // Builds plain-text share content. It prefers the service's now-playing text and URI, then
        // the local playlist's current item, and falls back to listening_to with the app name.
        Intent result = null;
        String text = "";
        
        // For example, a title Tune with URI U gives listening_to applied to Tune, then a space
        // and U; a title equal to no_track is skipped, leaving just U.
        if (mAudioService != null && mAudioService.hasTrack()) {
            String title = mAudioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                text = this.getString(R.string.listening_to, title);
            }
            AudioItem item = mAudioService.getCurrentItem();
            if (item != null && item.hasUrl()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.getUri();
            }
        } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
            // describeItem returns text already wrapped in listening_to.
            text = describeItem(mPlaylist.getCurrentItem());
        }
        // An empty result after both sources falls back to the app name.
        if (!(text.length() > 0)) {
            text = this.getString(R.string.listening_to, ThemeHelper.getAppName(this, mThemeIndex));
        }
        result = new Intent(android.content.Intent.ACTION_SEND);
        result.setType("text/plain");
        result.putExtra(android.content.Intent.EXTRA_TEXT, text);
        return result;
    }
    
    private String describeItem(final AudioItem audioItem) {
        // Builds one line for a track and wraps it in listening_to. For example, title Song and
        // artist Band with no album or year give Song (Band), then a space and the URI when the
        // item has one.
        String text;
        if (audioItem != null) {
            text = audioItem.getTitle();
            if (text != null && text.length() > 0) {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album or year is
                // present, joined by comma and space, such as Band, Album.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " ";
                    text += "(";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                // The URI is added only for titled items that report hasUrl.
                if (audioItem.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.getUri();
                }
            } else {
                // Untitled items use the URI alone, or empty text.
                String url = audioItem.getUri();
                if (url != null && url.length() > 0) {
                    text = audioItem.getUri();
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // Every result, even empty text, passes through listening_to.
        text = this.getString(R.string.listening_to, text);
        return text;
    }
    
    @Override
    public void onClick(View v) {
        // Handles taps by view id. Play, pause and stop go to the service as intents, prev and
        // next go to the service or move the local cursor, and the two indicator boxes toggle
        // shuffle and cycle repeat.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // The playlist is pushed to the service before play, so the index sent refers to
                // this list.
                if (mAudioService != null) {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.updatePlaylist();
                    Intent serviceIntent = new Intent(mAudioService.getPlayAction(), null, this,
                            mAudioService.getClass());
                    // The current playlist index is sent, or 0 when there is no playlist.
                    serviceIntent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX",
                            mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
                    this.startService(serviceIntent);
                }
            } else if (id == R.id.pause) {
                if (mAudioService != null) {
                    Intent serviceIntent = new Intent(mAudioService.getPauseAction(), null, this,
                            mAudioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (mAudioService != null) {
                    Intent serviceIntent = new Intent(mAudioService.getStopAction(), null, this,
                            mAudioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When another playlist is playing, prev and next only move the local cursor and
                // redraw; the service is not contacted.
                if (this.isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(mAudioService.getPreviousAction(), null, this,
                            mAudioService.getClass());
                    this.startService(serviceIntent);
                } else if (mPlaylist != null) {
                    mPlaylist.previous();
                    BaseAdapter tracks = (BaseAdapter)this.getListAdapter();
                    if (tracks != null) {
                        tracks.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(mAudioService.getNextAction(), null, this,
                            mAudioService.getClass());
                    this.startService(serviceIntent);
                } else if (mPlaylist != null) {
                    mPlaylist.next(Playlist.AdvanceMode.MANUAL);
                    BaseAdapter tracks = (BaseAdapter)this.getListAdapter();
                    if (tracks != null) {
                        tracks.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows which one is now on.
                Playlist.ShuffleMode mode = currentShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // it starts from OFF.
                Playlist.RepeatMode mode = (mPlaylist != null ? mPlaylist.getRepeatMode() : Playlist.RepeatMode.OFF);
                switch (mode) {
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
    
    private void showRefreshProgress() {
        // With the menu item ready the spinner shows at once. Otherwise the request is remembered
        // for onCreateOptionsMenu.
        if (mRefreshAction != null) {
            mRefreshAction.setActionView(R.layout.actionbar_indeterminate_progress);
            mStartProgressWhenActionReady = false;
        } else {
            mStartProgressWhenActionReady = true;
        }
    }
    
    /**
     * Clears the spinner and any pending request, so a menu built later shows no spinner.
     */
    private void hideRefreshProgress() {
        if (mRefreshAction != null) {
            mRefreshAction.setActionView(null);
        }
        mStartProgressWhenActionReady = false;
    }
    
    private void updateUi() {
    }

    private void updateNowPlaying() {
        // Refreshes title, time and buttons, but only while the service plays this playlist.
        if (mAudioService != null && isPlayingThisPlaylist()) {
            if (mAudioService.hasTrack()) {
                // The title is rewritten only when mTitle is null, as after onStop or playTrack
                // cleared it.
                if (mTitle == null) {
                    String trackTitle = mAudioService.getNowPlayingText();
                    showTrackTitle(trackTitle);
                }
                int position = mAudioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (mAudioService.isPlaying() && mTime != null) {
                    // Removed first, so repeated calls do not leave two update loops running.
                    mTime.removeCallbacks(mProgressUpdater);
                    mTime.postDelayed(mProgressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // Play or pause button follows the service's playing state, including when there is no
            // track.
            setPlayButtonsVisible(mAudioService.isPlaying());
        }
    }
    
    private void loadPlaylist(final long expiredMillis) {
        // Asks the manager to read PLAYLIST_FILENAME, taking a stored copy no older than
        // expiredMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent load = new Intent("com.mivorio.dev130378.app146691.Radio3393.PlaylistManager.action.LOAD", null, this,
                Radio3393_PlaylistManager.class);
        load.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        load.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", expiredMillis);
        this.startService(load);
    }
    
    private void savePlaylist() {
        // Starts a SAVE of PLAYLIST_FILENAME with the manager; the answer arrives as
        // PLAYLIST_SAVED.
        Intent save = new Intent("com.mivorio.dev130378.app146691.Radio3393.PlaylistManager.action.SAVE", null, this,
                Radio3393_PlaylistManager.class);
        save.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // mPlaylist is published through the manager's static slot before the intent starts, so
        // the manager writes this instance's list.
        Radio3393_PlaylistManager.setCurrentPlaylist(mPlaylist);
        this.startService(save);
    }
    
    private void setPlayButtonsVisible(boolean isPlaying) {
        // The pause button shows only when the argument is true and this playlist is the one
        // playing; in every other case the play button shows. Both buttons are looked up lazily.
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (mPlayButton == null) {
            mPlayButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (playing) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (playing) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text and reused; an empty or null message is ignored.
            if (mStatusToast == null) {
                mStatusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mStatusToast != null) {
                mStatusToast.setText(message);
                mStatusToast.show();
            }
        }
    }
    
    private void setTimeText(String text) {
        // The time view is found lazily, so calls before it exists do nothing.
        if (mTime == null) {
            mTime = (TextView)this.findViewById(R.id.time_current);
        }
        if (mTime != null) {
            mTime.setText(text);
        }
    }
    
    private void showTrackTitle(String title) {
        // The text is recorded even when no title view exists, so onSaveInstanceState and the stop
        // handling still see it.
        mStatusText = title;
        if (mTitle == null) {
            mTitle = (TextView)this.findViewById(R.id.track_title);
        }
        if (mTitle != null) {
            mTitle.setText(title);
        }
    }
}
