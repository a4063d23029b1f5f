/*
 * Shows a fixed list of radio tracks, plays them through a bound audio service, and keeps their
 * download-cache state in step through a second bound cache service. On create the playlist is
 * either built straight from array resources or, when those resources are expandable, requested
 * from a playlist manager service, which answers by broadcast with a loaded or expanded list.
 * onStart binds both services and registers three broadcast receivers, and onStop saves, unbinds
 * and unregisters them, so the service references and receivers are only live between those two
 * calls. Broadcasts from the audio service drive the title, elapsed time, seek bar, blinking and
 * play/pause buttons. Track details are fetched by background tasks and shown in managed dialogs
 * whose contents survive recreation through the saved instance state.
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

import java.io.File;
import java.io.IOException;

public class Radio31960 extends SherlockListActivity
        implements View.OnClickListener
{
    private static boolean sInitialized = true;
    /**
     * One styler shared by every instance of this activity; onCreate asks it for the "list" style
     * when it sets up the action bar.
     */
    private static ThemeHelper.ActionBarStyler sActionBarHelper = new ThemeHelper.ActionBarStyler();

    /**
     * -1 means the theme id has not been looked up yet; onCreate fills it once and later code
     * reuses it to theme the action bar in onStart and to get the app name for share text.
     */
    int actionBarTheme = -1;

    private PlaylistManagerReceiver playlistReceiver;
    private CacheRefreshTask cacheRefreshTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view, captured in onSaveInstanceState only
     * while the dialog shows and reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * These strings are the cached contents of the track info dialog; they are saved to and
     * restored from the instance state so onPrepareDialog can rebuild the dialog after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; it is non-null while the progress dialog is up, and
     * its presence in the saved state makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingTrack;
    /**
     * The running detail fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when its result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL whose stream metadata fetch last failed with reason -1 or -3; isNewErrorUrl compares
     * against it to skip a repeat fetch. It is volatile so a write from the task callback is seen
     * by the main thread whichever thread makes it.
     */
    volatile String lastFailedUrl;
    /**
     * True when the track resources must be expanded by the playlist manager; it selects the load
     * path in onCreate, the reload in onRestart and the save in onStop, and it is kept across
     * recreation.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next populateList or audio service connection plays track 0 and then clears
     * it.
     */
    private boolean pendingAutoPlay;

    /**
     * Set when a configuration change retains the instance and cleared again in every onPause.
     */
    private boolean retainingInstance;
    /**
     * List scroll state captured in onSaveInstanceState or taken from the restored bundle;
     * onResume applies it once and then drops it so a later resume does not jump back.
     */
    private Parcelable listState;

    /**
     * Refresh action item; it exists only after onCreateOptionsMenu has run with needRefreshAction
     * true, and it is null otherwise.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made before the menu existed;
     * onCreateOptionsMenu honours it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists and kept
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open; the dialog's OK button and cancel clear it, and it
     * decides whether onSaveInstanceState records the scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * Added to a list position to get the playlist index in the item click and context menu
     * handlers; with its default of 0 the two are equal.
     */
    private int listOffset;

    /**
     * List shown by the adapter; it can be replaced by the audio service's own instance on
     * connection or by the list the playlist manager hands back.
     */
    private Playlist playlist;
    private Playlist.PlaylistLoader pendingCacheTask;
    /**
     * Views below are looked up lazily by the helpers that use them; onStop clears the seek bar
     * and title view so they are found again after restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text put in the track title, kept even when the view is missing so it can be saved and
     * restored.
     */
    private String statusText;

    /**
     * Set only by the service connection and cleared in onDestroy; most callers check it for null
     * because it is absent until binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheService cacheService;

    /**
     * Refreshed from the play mode preference at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused so a quick run of messages replaces the text instead of queuing several
     * toasts.
     */
    private Toast toast = null;
    /**
     * serviceBound and bindingInProgress together keep onStart from binding the audio service a
     * second time; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    /**
     * These flags gate both the context menu entries and the handling of the matching group ids,
     * so an entry cannot act once its flag is off.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareProvider = false;

    /**
     * Toggled on each blink tick; the current time view is shown when it was true and hidden when
     * it was false.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper;
     * task results are handed to the UI through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded when the activity is created.
     */
    private int lastRotation = -1;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        // The layout must be set before the controls stub and views below can be found.
        setContentView(R.layout.audio_list);

        // Playback controls live in a stub that is inflated here, before the buttons are looked
        // up, so their listeners attach to the inflated views.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // When inflation yields nothing the stub is hidden and the buttons below stay null, so
            // every later use of them is null-checked.
            if (inflated == null)
                stub.setVisibility(View.GONE);
            else
            {
                final TextView titleView = (TextView) inflated.findViewById(R.id.track_title);
                if (titleView != null)
                {
                    // ColorParser.parse may throw IllegalArgumentException; the title then keeps
                    // its layout colour.
                    try
                    {
                        titleView.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException e)
                    {
                    }
                }
            }
        }

        // Each button is looked up only when not already known and gets this activity as its click
        // listener, which routes presses to onClick.
        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The theme id is read once per instance; later onStart calls reuse it.
        if (actionBarTheme == -1)
            actionBarTheme = ThemeHelper.getThemeId(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ThemeHelper.setupActionBar(actionBar, false, sActionBarHelper.getStyle(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, actionBarTheme);
        }

        ListView listView = getListView();
        // Long presses on rows open the context menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        View frosting = findViewById(R.id.background_frosting);
        // ARGB colour with alpha 0x7f, about half opaque, over a dark grey.
        if (frosting != null)
            frosting.setBackgroundColor(0x7f333333);

        // Handle change to activity while showing track info.
        boolean forceGetTrackInfo = false;
        // On recreation the track info dialog state, status text and refresh flags come back from
        // the bundle written by onSaveInstanceState.
        if (icicle != null)
        {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastFailedUrl = icicle.getString("LastBad7Html");
            pendingTrack = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            // A fetch that was in progress when the activity went away forces a fresh playlist
            // load below.
            if (pendingTrack != null)
                forceGetTrackInfo = true;
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            // setTrackTitle also stores the text back into statusText, so it survives another
            // recreation.
            if (statusText != null)
                this.setTrackTitle(statusText);
            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }
        // Auto play is always off after creation; only a later assignment can turn it on.
        pendingAutoPlay = false;

        // When the manager is already loading or expanding, no second request is sent; its result
        // arrives through the receiver registered in onStart.
        if (Radio31960_PlaylistManager.isLoadingOrExpanding(this))
        {
            // On a fresh start expandability is computed here; on recreation the restored values
            // are kept as they were.
            if (icicle == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                             R.array.Radio31960_track_types,
                                                             R.array.Radio31960_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is only needed while expanding; a plain load gives no refresh progress.
            if (Radio31960_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        else
        {
            // With the manager idle, expandable resources are loaded from the saved file, while
            // plain ones are built into a playlist right here.
            playlistExpandable = Playlist.isExpandable(this,
                                                         R.array.Radio31960_track_types,
                                                         R.array.Radio31960_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // accept a saved playlist up to a day old, unless track info is being shown
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                // A maximum age of 0 rejects any saved copy, so the list is fetched fresh when
                // track info was open or pending.
                if (showingTrackInfo || forceGetTrackInfo)
                    maxAgeMillis = 0;
                // The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; on
                // NOT_LOADED the receiver starts an expansion.
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Non-expandable tracks are added directly from the four array resources, with
                // automatic advance, the current shuffle mode and repeat off.
                playlist = new Playlist.PlaylistExpander(this).setPath("Radio31960/radio_playlist_146691_130378_31960")
                                                     .addTracks(this,
                                                                    R.array.Radio31960_track_files,
                                                                    R.array.Radio31960_track_titles,
                                                                    R.array.Radio31960_track_descriptions,
                                                                    R.array.Radio31960_track_types)
                                                     .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                                                     .setShuffleMode(getPlaylistMode())
                                                     .setRepeatMode(Playlist.RepeatMode.OFF)
                                                     .setOwner(getClass().getName())
                                                     .build();
                // The playlist exists now, so the adapter can be created at once.
                populateList(listView);
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentLayout);
        ActivityHelper.onCreate(this, layout);
        WindowHelper.setup(this);

        // The window manager may return no display, in which case the rotation stays -1.
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null)
            lastRotation = disp.getRotation();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // ActivityHelper gets each lifecycle callback in turn; its start hook runs before services
        // are bound.
        ActivityHelper.onStart(this);

        ActionBar actionBar = getSupportActionBar();
        ThemeHelper.applyActionBarTheme(actionBar, actionBarTheme);

        // Bind to AudioService
        playerType = PodcastPreferences.getPlayMode(this);
        // Binding starts only when neither bound nor already binding; onServiceConnected later
        // sets serviceBound.
        if (!serviceBound && !bindingInProgress)
        {
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev130378.app146691.audio.action.START", null, this, AudioService.class);
            // Player type 3 is the same value the play button sends in onClick.
            intent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
            this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service connection starts the cache refresh task once it is connected.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered once per start and unregistered and cleared in onStop, so
        // the null checks prevent double registration.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146691.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                this.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                SetRingtoneReceiver.RINGTONE_SET);
            filter.addAction(SetRingtoneReceiver.ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                this.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // The playlist manager announces load, miss, save, expansion and error results on
            // these actions.
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.Radio31960.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio31960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio31960.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio31960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio31960.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Without a connected service this has no effect; the connection callback calls it again
        // once the service is bound.
        this.updateNowPlaying();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an expanded status triggers another
        // expansion, a saved one a reload of copies up to a day old, and any other status leaves
        // the list alone.
        if (playlistExpandable)
        {
            ActivityHelper.onRestart();
            PlaylistStatus status = Radio31960_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // accept a saved playlist up to a day old
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The saved scroll state is applied once and dropped so later resumes keep the user's own
        // scrolling.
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

    @Override
    protected void onPause()
    {
        ActivityHelper.onPause(this);
        super.onPause();

        // Scroll position and current track go to preferences on every pause, and populateList
        // reads them back.
        savePlaybackPosition();

        // Cleared here so the flag reflects only a retain that happens after this pause.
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

        // Saving is skipped while the manager is already saving or expanding, so requests do not
        // overlap.
        if (playlistExpandable && !Radio31960_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The refresh task holds this activity; cancelling it makes onPostExecute skip the adapter
        // update.
        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds afresh.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Pending progress ticks posted on the time view are removed so none arrive while stopped.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);

        // Clearing these forces a fresh lookup, and a null title view lets updateNowPlaying
        // rewrite the title after restart.
        trackTitleView = null;
        seekBar = null;
        // The refresh spinner is hidden while the activity is not visible.
        hideRefreshProgress();

        ActivityHelper.onStop(this);
    }

    @Override
    protected void onDestroy()
    {
        ActivityHelper.onDestroy(this);

        super.onDestroy();
        // The blink timer keeps running until stopped explicitly, so it is stopped here.
        if (blinkHelper != null)
        {
            blinkHelper.stop();
        }

        AudioService service = audioService;

        // Any detail fetch still running is cancelled and its references dropped.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        // Drawables are detached from the album art view before the reference is dropped.
        if (albumArtView != null)
        {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Marks that this destruction is a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The list state is kept in the field as well as the bundle.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // The pending item is written only when present, so a restored bundle yields null
        // otherwise and no forced reload happens.
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is visible; otherwise the last stored
        // value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
        // The list state is kept until onResume, when the list view applies it.
        listState = state.getParcelable("listState");
    }

    private void expandPlaylist()
    {
        // Expansion is done by the manager service in the background; the result comes back as a
        // PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio31960.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Radio31960_PlaylistManager.class);

        // The playlist manager expands the track resources into this playlist in the background.
        Playlist pl = new Playlist.PlaylistExpander(this).setPath("Radio31960/radio_playlist_146691_130378_31960")
                                                .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                                                .setShuffleMode(getPlaylistMode())
                                                .setRepeatMode(Playlist.RepeatMode.OFF)
                                                .setOwner(getClass().getName())
                                                .build();
        // The manager fills this list in place, so it is registered as the current playlist before
        // the service starts.
        if (pl != null)
        {
            Radio31960_PlaylistManager.setCurrentPlaylist(pl);

            // The four array resources and the file name tell the manager what to expand and where
            // to save it afterwards.
            intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", R.array.Radio31960_track_files);
            intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio31960_track_titles);
            intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio31960_track_descriptions);
            intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio31960_track_types);
            intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio31960_playlist.json");
            intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            // Shows the spinner now, or marks it to show once the menu exists.
            showRefreshProgress();
        }
        else
        {
            // Without a playlist shell the current list is shown as it was, after a long toast.
            Toast.makeText(this,
                           R.string.unable_to_expand_playlist,
                           Toast.LENGTH_LONG).show();
            populateList(getListView());
        }
    }

    // Hands the given playlist to the service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Index mapping is skipped when the service list already equals the activity's
                // current playlist field.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A service list for a different playlist is left alone and the new one is not
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's current index is reused when it still points at the item the
                    // service is playing; otherwise the item is searched in the new list, first by
                    // identity and then by URI. For example, service index 3 with the playing item
                    // now at position 5 gives 5.
                    int newPos = servicePlaylist.getCurrentIndex();
                    if (newPos == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(newPos),
                                           audioService.getCurrentItem()))
                    {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null)
                        {
                            newPos = newPlaylist.indexOf(curItem);
                            if (newPos == -1)
                                newPos = newPlaylist.indexOfUri(curItem.getUri());
                        }
                        else
                            newPos = -1;
                    }
                    // An invalid index such as -1 leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newPos))
                        newPlaylist.setCurrentIndex(newPos);
                }
                // Copy the playback state before handing the playlist over, so the new list shows
                // what the service is doing. The service then takes over newPlaylist, even when it
                // had no playlist before.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // Reached also when the service had no playlist, so the service always ends up with
            // the new list here.
            audioService.setPlaylist(newPlaylist);
            audioService.updatePlaylist();
        }
    }

    /**
     * Applies the playlist manager's results to this activity: adopts loaded or expanded lists,
     * starts an expansion on a miss, and hides the spinner on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The direct hand-over below is skipped when there is no service or the service plays
            // a different playlist.
            boolean updateService = true;

            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146691.Radio31960.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                     !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    updateService = false;
                }

                // Repeat is forced off, and the shuffle mode is read before the field is replaced,
                // so it comes from the old list.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager keeps the list it produced in a static slot, which is read here.
                Playlist load = Radio31960_PlaylistManager.getCurrentPlaylist();
                if (load != null)
                {
                    playlist = load;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);

                    // syncServicePlaylist keeps the service's current track in the loaded list
                    // before the adapter shows it.
                    syncServicePlaylist(playlist);
                    populateList(getListView());

                    // The loaded list is written back, which also makes it the manager's current
                    // playlist.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }

                    updateNowPlaying();
                    // If the service is paused on this playlist, the time starts blinking at once.
                    if (audioService != null && isPlayingPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev130378.app146691.Radio31960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or too old saved copy falls back to expanding the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app146691.Radio31960.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The expanded list is handled like a loaded one, without the save; the manager
                // saves it itself when asked to.
                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                     !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    updateService = false;
                }

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist load = Radio31960_PlaylistManager.getCurrentPlaylist();
                if (load != null)
                {
                    playlist = load;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);

                    syncServicePlaylist(playlist);
                    populateList(getListView());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }
                }
                // The spinner is hidden even when no list came back.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev130378.app146691.Radio31960.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app146691.Radio31960.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must be the name of a PlaylistStatus constant, since valueOf
                // throws IllegalArgumentException on any other string.
                String s = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS");
                if (s != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status)
                    {
                        // Only an expansion error needs the spinner hidden; other statuses are
                        // ignored.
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
     * True only when the cache service is bound, the URL is non-empty and the file at the
     * service's path for it exists.
     */
    private boolean hasCachedFile(String url)
    {
        return cacheService != null && url != null && url.length() > 0 &&
               new File(cacheService.getPath(url)).exists();
    }

    /**
     * Reconciles cache entries with the playlist and playback state off the main thread; it
     * returns true when any entry changed so onPostExecute redraws the list.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Set by the cache connection before execute; every step reads the playlist and services
         * through it.
         */
        Radio31960 activity;

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both cache preferences are read once per run and applied to every track.
                final boolean cacheEnabled = CachePrefs.isCacheEnabled();
                final boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // The service's current item counts only when the service is playing this same
                    // playlist; otherwise an empty item is used and no row matches it.
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem curItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    String url;
                    AudioItem item;
                    boolean isCurrentTrack;
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        // Cancellation is checked before each track, so a cancelled run stops at
                        // the next item.
                        if (isCancelled())
                            break;
                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            url = item.getUri();
                            isCurrentTrack = item.isSameAs(curItem);

                            // Entries unknown to the cache are not cleaned, but the current
                            // track's state is still set below.
                            if (activity.cacheService.contains(url))
                            {
                                // clear the cached flag if deleted from disk or cache disabled
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A cached entry is marked uncached, without deleting anything, when
                                // caching is off or its file is no longer on disk.
                                if (cacheItem.isCached())
                                {
                                    if (!cacheEnabled || !activity.hasCachedFile(url))
                                    {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.getState();
                                // Queued downloads resume only when auto download is on, and never
                                // for live streams or items that cannot be downloaded.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    // resume queued download
                                    if (item.isDownloadable() && !item.getType().isLiveStream())
                                        activity.cacheService.download(item.getUri(), false, false);
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                         state == CacheItem.CacheState.STREAMING)
                                {
                                    // reset items that are no longer playing
                                    if (!isCurrent || !isCurrentTrack)
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's state mirrors the service: streaming while
                            // playing a stream, playing while playing otherwise, and paused while
                            // paused; a stopped service changes nothing.
                            if (isCurrent && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        // current track being streamed to cache
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        // current track
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only stale cached flags are cleared; playback
                    // states are left as they are.
                    String url;
                    AudioItem item;
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        if (isCancelled())
                            break;
                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            url = item.getUri();
                            if (activity.cacheService.contains(url) &&
                                activity.cacheService.getItem(url).isCached())
                            {
                                if (!cacheEnabled || !activity.hasCachedFile(url))
                                {
                                    activity.cacheService.setCached(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // False when there was no playlist, no cache service, or nothing to change.
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // A cancelled run never touches the adapter, even if it had changed entries before the
            // cancel.
            if (!isCancelled())
            {
                if (result)
                {
                    BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        Radio31960 activity;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Radio31960 owner = activity;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (!Radio31960.this.isPlayingPlaylist())
            {
            }
            else if ("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must name a PlaybackState constant, because valueOf throws on
                // anything else.
                String extraState = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(extraState))
                {
                    // Preparing shows the new now-playing text and the pause button, stops
                    // blinking and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null)
                            Radio31960.this.setTrackTitle(audioService.getNowPlayingText());
                        Radio31960.this.updatePlayButtons(true);
                        Radio31960.this.stopBlinking();
                        if (Radio31960.this.seekBar != null)
                            Radio31960.this.seekBar.setProgress(0);
                        Radio31960.this.setCurrentTime("0:00");
                        break;
                    // Stopped resets progress, shows the play button and stops blinking.
                    case Stopped:
                        Radio31960.this.resetProgress();
                        Radio31960.this.updatePlayButtons(false);
                        Radio31960.this.stopBlinking();

                        // reset this to help ensure next track will display the correct stopped state
                        if (Radio31960.this.statusText != null &&
                            !Radio31960.this.statusText.equals(getString(R.string.no_track)))
                            Radio31960.this.setTrackTitle("");
                        break;
                    case Playing:
                        Radio31960.this.updateNowPlaying();
                        Radio31960.this.updatePlayButtons(true);
                        Radio31960.this.stopBlinking();
                        break;
                    // Paused shows the play button and blinks the time until playback resumes or
                    // stops.
                    case Paused:
                        Radio31960.this.updatePlayButtons(false);
                        Radio31960.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so their indicators follow the service.
                BaseAdapter adapter = (BaseAdapter) Radio31960.this.getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED".equals(action))
            {
                // The same position extra moves the seek bar when present and always sets the time
                // text.
                if (Radio31960.this.seekBar != null)
                {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
                    Radio31960.this.seekBar.setProgress(pos);
                    Radio31960.this.setCurrentTime(TimeFormatter.format(pos));
                }
                else
                {
                    Radio31960.this.setCurrentTime(TimeFormatter.format(
                            intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0)));
                }
            }
            else if ("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; otherwise, when the service is stopped
                // and the title does not already read no-track, the title is blanked, as the
                // Stopped case does.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app146691.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title; a missing message leaves it
                // unchanged.
                String s = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE");
                if (s != null)
                    setTrackTitle(s);
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is expected to be a ServiceBinder that returns the AudioService.
            audioService = (AudioService) ((ServiceBinder) service).getService();
            serviceBound = true;

            // Refreshes the title, time and buttons now that the service is known.
            updateNowPlaying();

            // handle case where activity restored while service is paused
            if (audioService != null && isPlayingPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Update the local playlist with the service playlist if exists
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list for this playlist is adopted so the rows show the
                // service's live state; an empty or missing one is replaced by the local list. A
                // non-empty list for another playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.updatePlaylist();
                        // Auto play is turned off whenever the service is given or keeps a
                        // playlist here.
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                    audioService.setAutoPlay(false);
                }

                // A pending auto play request is served now that the service exists.
                if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is expected to be a ServiceBinder that returns the AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            cacheServiceBound = true;
            // Points the service at this activity's cache data file before the refresh task reads
            // entries.
            cacheService.setItem("Radio31960_cache.dat");
            // The refresh task starts only after connection, so it always sees a bound cache
            // service.
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Radio31960.this;
            cacheRefreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Each tick shows the time view if it was marked visible and hides it otherwise, then flips
     * the mark, so the time blinks while the timer runs.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (Radio31960.this.currentTimeView != null)
            {
                if (Radio31960.this.blinkVisible)
                    Radio31960.this.currentTimeView.setVisibility(View.VISIBLE);
                else
                    Radio31960.this.currentTimeView.setVisibility(View.INVISIBLE);
                Radio31960.this.blinkVisible = !Radio31960.this.blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Without a service no tick is rescheduled, which ends the chain.
            if (audioService == null)
                return;
            // update the seekbar when present, otherwise only the current time
            if (Radio31960.this.seekBar != null)
            {
                int pos = audioService.getPosition();
                // -1 means the service has no position; the time then reads 0:00 and the seek bar
                // is set to -1.
                if (pos != -1)
                {
                    Radio31960.this.seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else
                {
                    Radio31960.this.seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                // The tick reschedules itself every second only while playing; when playback stops
                // the chain ends and updateNowPlaying starts a new one.
                if (audioService.isPlaying())
                    Radio31960.this.seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                final int pos = Radio31960.this.audioService.getPosition();
                if (pos != -1)
                    setCurrentTime(TimeFormatter.format(pos));
                else
                    setCurrentTime("0:00");
                // Without a seek bar the tick is posted on the time view instead.
                if (Radio31960.this.audioService.isPlaying())
                    Radio31960.this.currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void populateList(ListView listView)
    {
        if (listView == null)
            return;

        // The adapter is created the first time; afterwards only its playlist is swapped so the
        // list keeps its adapter.
        if (getListAdapter() == null)
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio31960));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restores the scroll saved by savePlaybackPosition, defaulting to the top of the list.
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null)
        {
            int listIndex = state.getInt("listIndex", 0);
            int listTop = state.getInt("listTop", 0);
            getListView().setSelectionFromTop(listIndex, listTop);
        }

        // A pending auto play starts track 0 only when the service is stopped, or paused on
        // another playlist, and the request is cleared either way.
        if (pendingAutoPlay && playlist != null && audioService != null)
        {
            boolean isCurrenPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !isCurrenPlaylist))
            {
                playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    private void playTrack(int index)
    {
        // The list's current index is set first so the service receives the list already pointing
        // at the chosen track.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // The adapter position is taken to be the playlist index, so the item is read from the
        // adapter at that index.
        AudioItem track = (AudioItem) getListAdapter().getItem(index);
        if (track != null && audioService != null)
        {
            // The service receives this list with auto play off, then a play request carrying the
            // index.
            audioService.setPlaylist(playlist);
            audioService.updatePlaylist();
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the title view lets updateNowPlaying rewrite the title for the new track.
            trackTitleView = null;

            // When not yet bound the play intent doubles as the bind intent, and the connection
            // callback refreshes the display.
            if (!serviceBound)
            {
                bindingInProgress = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateNowPlaying();
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id)
    {
        // A negative index after the offset is not played; the click still reaches the superclass.
        int index = position + listOffset;
        if (index >= 0)
            playTrack(index);
        super.onListItemClick(listView, v, position, id);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        // The mode goes to both the service and the local list, is stored under REPEAT_MODE, and a
        // non-empty message is toasted.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.setRepeatMode(mode);
        SharedPreferences state = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", MODE_PRIVATE);
        if (state != null)
        {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        // The mode goes to the local list and to the service's list, which may be a different
        // object, and is stored under PLAYLIST_MODE.
        if (playlist != null)
            playlist.setShuffleMode(mode);
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.setShuffleMode(mode);
        SharedPreferences state = getSharedPreferences("com.mivorio.dev130378.app146691.AudioActivity", MODE_PRIVATE);
        if (state != null)
        {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // mode starts null, so the lookup always runs: the local list's mode first, then the
        // service's, and sequential when neither exists.
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.getShuffleMode();
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaybackPosition()
    {
        // Stores the first visible row and its top edge; for example, row 12 scrolled 30 pixels up
        // saves listIndex 12 and listTop -30, which setSelectionFromTop restores.
        int pos = getListView().getFirstVisiblePosition();
        View firstVisSubView = getListView().getChildAt(0);
        int offset = (firstVisSubView == null) ? 0 : firstVisSubView.getTop();
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null)
        {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", pos);
                editor.putInt("listTop", offset);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    // getCurrentIndex() is stored as is, so -1 is saved when no track is current.
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before the pause
                // finishes.
                editor.commit();
            }
        }
    }

    /*
     * Menu and Dialog handling:
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater;
        inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item gets a share action provider with its own history file when enabled;
        // otherwise it is removed from the menu.
        if (showShareProvider)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
                if (provider != null)
                {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(buildShareIntent());
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The shared default menu is appended after the list menu.
        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is kept only when needed, and a spinner requested earlier is shown now
        // that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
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
        boolean handled = false;
        // Unmatched items fall through to ThemeHelper and then to the superclass.
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            // The scroll position is saved before the list is rebuilt by expansion.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;

            // Shuffle items leave handled false, so they also pass on to ThemeHelper and the
            // superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items are consumed only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Jumps to the service's current index only when it plays this playlist and has a
            // track; every other case shows the no-current-track toast.
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    AudioService service = audioService;
                    if (isPlayingPlaylist() && service.hasTrack() && service.getPlaylist().getCurrentIndex() != -1)
                    {
                        getListView().setSelection(service.getPlaylist().getCurrentIndex());
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // true when handled here, else ThemeHelper's answer, else the superclass's.
        return handled ? true :
               (ThemeHelper.handleOptionsItem(this, item) ? true :
                super.onOptionsItemSelected(item));
    }

    private boolean isPlayingPlaylist()
    {
        // True only when a service is bound, a list exists and the service's list is the same
        // playlist.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Menu item ids carry the list position, not the playlist index. onContextItemSelected
        // adds listOffset again. Group ids pick the action: 1 ringtone, 2 notification, 3 alarm, 4
        // share, 6 track info, 11 download and play, 12 download, 13 cancel, 18 reset position, 19
        // delete.
        int index = info.position + listOffset;
        AudioItem item;
        if (playlist != null)
        {
            // Rows outside the playlist get no menu at all.
            if (playlist.isValidIndex(index))
            {
                item = playlist.getItem(index);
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
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                // Ringtone needs both the flag and a phone radio; notification, alarm and share
                // need only their flags.
                if (ringtoneMenuEnabled && hasTelephony())
                    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
                if (notificationMenuEnabled)
                    menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
                if (alarmMenuEnabled)
                    menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
                if (shareMenuEnabled)
                    menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem mit)
    {
        Intent intent;
        boolean handled = false;

        // The item id is the list position that onCreateContextMenu stored; -1 goes straight to
        // the superclass.
        int index = mit.getItemId();
        if (index != -1)
        {
            index += listOffset;

            switch (mit.getGroupId())
            {
            // Each ringtone group re-checks its flag before calling setAsRingtone.
            case 1:
                if (ringtoneMenuEnabled)
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (notificationMenuEnabled)
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (alarmMenuEnabled)
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;

            // Shares a text description of the row's track, or toasts when there is no playlist or
            // no item.
            case 4:
                if (shareMenuEnabled)
                {
                    intent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            String text = describeTrack(item);
                            // The fallback shares the "listening to" text with the app name when
                            // no description could be built.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, ThemeHelper.getAppName(this, actionBarTheme));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Marks the item and opens the progress dialog; onPrepareDialog then starts the fetch.
            case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            item.getType().isLiveStream();
                            pendingTrack = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;

            // Download and play uses the bound service directly, or otherwise starts the cache
            // service with a download intent carrying the URI and auto play true.
            case 11:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() &&
                        !item.getType().isLiveStream())
                    {
                        // Queue download and auto-play
                        if (cacheService != null)
                        {
                            cacheService.download(item.getUri(), false, true);
                        }
                        else
                        {
                            Intent msg = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            msg.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", item.getUri());
                            msg.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", true);
                            startService(msg);
                        }
                    }
                }
                break;

            // Same as download and play but with auto play false.
            case 12:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() &&
                        !item.getType().isLiveStream())
                    {
                        // queue download
                        if (cacheService != null)
                        {
                            cacheService.download(item.getUri(), false, false);
                        }
                        else
                        {
                            Intent msg = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            msg.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", item.getUri());
                            msg.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", false);
                            startService(msg);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; otherwise nothing happens.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                        cacheService.cancelDownload(item.getUri());
                }
                break;

            // Groups 14 and 15 both play the row's track.
            case 14:
                playTrack(index);
                break;

            case 15:
                playTrack(index);
                break;

            // The pause request only goes out for the current track of the playlist the service is
            // playing.
            case 16:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isValidSelection = isCurrentPlaylist && playlist.isCurrentIndex(index);
                    // Pause, stop and jump only act when the service is playing this playlist and
                    // the row is its current track.
                    if (isCurrentPlaylist && isValidSelection)
                    {
                        Radio31960.this.audioService.updatePlaylist();
                        Radio31960.this.audioService.setAutoPlay(false);
                        intent = new Intent(Radio31960.this.audioService.getPauseAction(),
                                            null, this, Radio31960.this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // The stop request follows the same rule as pause.
            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isValidSelection = isCurrentPlaylist && playlist.isCurrentIndex(index);
                    if (isCurrentPlaylist && isValidSelection)
                    {
                        Radio31960.this.audioService.updatePlaylist();
                        Radio31960.this.audioService.setAutoPlay(false);
                        intent = new Intent(Radio31960.this.audioService.getStopAction(),
                                            null, this, Radio31960.this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the current track the player is reset and its cached progress zeroed; for any
            // other row only the cached progress is zeroed, and that needs a bound cache service.
            // The list redraws when something changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean update = false;
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isValidSelection = isCurrentPlaylist && playlist.isCurrentIndex(index);
                    if (isCurrentPlaylist && isValidSelection)
                    {
                        audioService.updatePlaylist();
                        audioService.setAutoPlay(false);
                        // Jump to track
                        Radio31960.this.audioService.reset();
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(index), 0);
                        update = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        update = true;
                    }
                    if (update)
                    {
                        BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file through the bound service, or by a delete intent to the
            // cache service when not bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        if (cacheService != null)
                            cacheService.delete(item.getUri());
                        else
                        {
                            intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", item.getUri());
                            startService(intent);
                        }
                    }
                }
                break;

            // Unknown groups are left to the superclass; every known group counts as handled, even
            // if it did nothing.
            default:
                return super.onContextItemSelected(mit);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(mit);
        }
        return handled;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result)
    {
        // Called with a fetch result; the references are dropped at once and the dialog work is
        // posted to the main thread.
        trackInfoTask = null;
        pendingTrack = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so it is rebuilt and
                    // re-prepared next time.
                    Radio31960.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Results equal to the empty singleton, compared by reference, are treated
                    // like no result.
                    if (result != null && result != ShoutcastInfo.empty())
                    {
                        String line = System.getProperty("line.separator");
                        // The song title goes under the title after a blank line, for
                        // example "Title", newline, newline, "Song".
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.getTitle() + line + line + result.getSongTitle();
                        else
                            trackInfoTitle = item.getTitle();
                        // The stream block lists online or offline status (online when the status
                        // is non-zero), current and unique listeners, peak, maximum and bitrate,
                        // one per line.
                        trackInfoShoutcast =
                            ((result.getStatus() != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + line +
                            getString(R.string.metadata_current_listeners, result.getCurrentListeners(), result.getUniqueListeners()) + line +
                            getString(R.string.metadata_peak_listeners, result.getPeakListeners()) + line +
                            getString(R.string.metadata_max_listeners, result.getMaxListeners()) + line +
                            getString(R.string.metadata_bitrate, result.getBitrate());
                    }
                    else
                    {
                        trackInfoTitle = item.getTitle();
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.getDescription();
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorUrl(item.getUri());
                }
            });
        }
    }

    private boolean isNewErrorUrl(String url)
    {
        // True for a non-null URL that differs from the last failed one; after a failure on a URL,
        // that URL returns false until another failure replaces it.
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Ids of the managed dialogs built by onCreateDialog and filled by onPrepareDialog.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        ProgressDialog progress;

        switch (id)
        {
        case DIALOG_ABOUT:
            dialog = DialogFactory.create(this);
            break;

        case DIALOG_TRACK_INFO:
            // The inflated view is kept so onPrepareDialog can fill its fields and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Both OK and cancel clear the showing flag, so a closed dialog is not
                            // reopened after recreation.
                            Radio31960.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            Radio31960.this.showingTrackInfo = false;
                        }
                    })
                    .create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog stops the fetch only when one is running,
                    // then drops the pending item and the dialog.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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

        switch (id)
        {
        // Runs each time the dialog is shown; fields are filled from the cached strings rather
        // than from the item.
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // A missing or empty title falls back to the no-title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading;
                View artistLine;
                TextView artistView;

                // Each section's heading, divider line and text are shown together when its value
                // is non-empty, and all three are set to GONE otherwise; the album, year, stream
                // and description sections below work the same way.
                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeading;
                View albumLine;
                TextView albumView;
                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View yearHeading;
                View yearLine;
                TextView yearView;
                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                View shoutcastHeading;
                View shoutcastLine;
                TextView shoutcastView;
                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeading;
                View descriptionLine;
                TextView descriptionView;
                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; a saved offset of 240, for
                        // example, scrolls back to 240. It is only restored when a description is
                        // present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
            break;

        case DIALOG_GETTING_TRACK_INFO:
            // The fetch begins when the progress dialog is prepared, using the item recorded in
            // pendingTrack.
            final AudioItem item = pendingTrack;
            if (item != null)
            {
                // Live streams use ShoutcastTask, unless their URL is the one that last failed, in
                // which case empty info is shown at once.
                if (item.getType().isLiveStream())
                {
                    if (isNewErrorUrl(item.getUri()))
                    {
                        pendingTrack = item;
                        ShoutcastTask.MetadataCallback completion = new ShoutcastTask.MetadataCallback()
                        {
                            @Override
                            public void onMetadata(ShoutcastInfo info)
                            {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int reason)
                            {
                                switch (reason)
                                {
                                // Only reasons -1 and -3 mark the URL as failed; other errors
                                // leave it open for another fetch.
                                case -1:
                                case -3:
                                    lastFailedUrl = url;
                                    break;
                                default:
                                    break;
                                }
                            }
                        };
                        ShoutcastTask task = new ShoutcastTask(completion);
                        trackInfoTask = task;
                        String urlString = item.getUri();
                        task.execute(urlString);
                    }
                    else
                    {
                        // Empty info makes showTrackInfo show just the title and description.
                        ShoutcastInfo info = ShoutcastInfo.empty();
                        showTrackInfo(item, info);
                    }
                }
                else
                {
                    pendingTrack = item;

                    // For files the callback shows artist, album and year when details came back,
                    // and blanks them when the result is null.
                    TrackInfoCallback completion = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo)
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            pendingTrack = null;
                            trackInfoTitle = item.getTitle();
                            if (trackInfo != null)
                            {
                                trackInfoArtist = trackInfo.getArtist();
                                trackInfoAlbum = trackInfo.getAlbum();
                                trackInfoYear = trackInfo.getYear();
                            }
                            else
                            {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.getDescription();
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    final String urlString = item.getUri();
                    // Assets are opened by path inside the playlist folder; for example folder
                    // "audio" and URI "a.mp3" give "audio/a.mp3", and an empty or null folder uses
                    // the URI alone.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(completion);
                        trackInfoTask = task;
                        try
                        {
                            String url = urlString;
                            String folder = playlist != null ? playlist.getFolder() : null;
                            if (folder != null && !"".equals(folder))
                                url = folder + "/" + url;
                            task.execute(getAssets().openFd(url));
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the dialog still opens with the
                            // title and description only.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        pendingTrack = null;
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
                    }
                    else
                    {
                        // Any other item has its details read from its URI by a remote task.
                        RemoteInfoTask task = new RemoteInfoTask(completion);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            }
            else
            {
                // With no pending item the progress dialog is closed and the failure toasted.
                if (uiHandler != null)
                {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Radio31960.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;

        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony()
    {
        // Assumes telephony when no TelephonyManager is available; otherwise any phone type other
        // than none counts.
        boolean has = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            has = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return has;
    }

    private void setAsRingtone(int index, int type)
    {
        // Mounted external storage is required first; then a valid item, not a live stream, and
        // telephony for the ringtone type, before SetRingtoneService gets the item, folder and
        // type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null)
                {
                    if (item.getType().isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                       getRingtoneTypeLabel(type)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           getRingtoneTypeLabel(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(int type)
    {
        String text;
        switch (type)
        {
        default:
            // Only the three RingtoneManager types have labels; any other value throws.
            throw new IllegalArgumentException("Invalid type: " + type);
        case RingtoneManager.TYPE_NOTIFICATION:
            text = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            text = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            text = getString(R.string.ringtone);
            break;
        }
        return text;
    }

    private Intent buildShareIntent()
    {
        String text = "";
        // With a current track in the service the text is the now-playing text in the listening_to
        // string followed by the URI; when the now-playing text is empty or no-track, the URI is
        // shared alone.
        if (audioService != null && audioService.hasTrack())
        {
            String s = audioService.getNowPlayingText();
            if (s != null && s.length() > 0 &&
                !s.equals(getString(R.string.no_track)))
            {
                text = getString(R.string.listening_to, s);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasUrl())
            {
                if (text.length() > 0)
                    text += " ";
                text += item.getUri();
            }
        }
        else if (playlist != null)
        {
            // Without a service track, the playlist's current item is described, if it has one.
            if (playlist.getCurrentIndex() != -1)
            {
                AudioItem item = playlist.getCurrentItem();
                text = describeTrack(item);
            }
        }
        // An empty result falls back to listening_to with the app name.
        if (text.length() == 0)
            text = getString(R.string.listening_to, ThemeHelper.getAppName(this, actionBarTheme));

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);

        return intent;
    }

    private String describeTrack(AudioItem item)
    {
        // Builds "title (artist, album, year) uri" from whichever parts are non-empty; for example
        // title Song, artist A and year 1999 give "Song (A, 1999)" plus the URI when the item has
        // one. Without a title only the URI is used, and the whole text is wrapped in
        // listening_to.
        String text = "";
        if (item != null)
        {
            text = item.getTitle();
            if (text != null && text.length() > 0)
            {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasYear)
                        text += year;
                    text += ")";
                }
                if (item.hasUrl())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += item.getUri();
                }
            }
            else
            {
                text = item.getUri();
                if (text == null || text.length() <= 0)
                    text = "";
                else
                    text = item.getUri();
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play sends the list's current index as it is, which may be -1, or 0 when
                    // there is no list.
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", trackIndex);
                    // Player type 3 matches the value used when binding in onStart.
                    intent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);

                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // Previous and next go to the service when it plays this list; otherwise they move
                // only the local current index and redraw the rows.
                if (isPlayingPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // The shuffle box toggles between sequential and shuffle and toasts the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat_box)
            {
                // The repeat box cycles off, one track, all tracks, then off again; with no list
                // it starts from off.
                Playlist.RepeatMode mode = (playlist != null ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF);
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void showRefreshProgress()
    {
        // Without the menu item the request is remembered and onCreateOptionsMenu shows the
        // spinner later.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        // Also drops any remembered request, so a later menu creation shows no spinner.
        startProgressWhenReady = false;
    }

    private void updateNowPlaying()
    {
        // Only updates the display when the service is playing this playlist.
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is rewritten only after the title view was cleared, as playTrack and
                // onStop do.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int pos = audioService.getPosition();
                if (pos != -1)
                    setCurrentTime(TimeFormatter.format(pos));
                else
                    setCurrentTime("0:00");
                // Pending ticks are removed before a new one is posted, so only one progress chain
                // runs at a time.
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setCurrentTime("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    // Shows the current time steadily instead of blinking.
    private void stopBlinking()
    {
        // Leaves the time visible when blinking stops; nothing happens before the time view has
        // been found.
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkHelper != null)
            blinkHelper.start();
    }

    private void resetProgress()
    {
        // Also finds the seek bar when it was cleared, then puts it back to 0 and the time to
        // 0:00.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // The maximum age is in milliseconds; a day is 24 × 60 × 60 × 1000 = 86,400,000.
        Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio31960.PlaylistManager.action.LOAD",
                                   null, this, Radio31960_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio31960_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app146691.Radio31960.PlaylistManager.action.SAVE",
                                   null, this, Radio31960_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio31960_playlist.json");
        // The manager saves the list in its static slot, so this activity's list is put there
        // before the service starts.
        Radio31960_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean isPlaying)
    {
        // The pause button shows only while playing this playlist; in every other case the play
        // button shows.
        boolean useMediaButton = (isPlaying && isPlayingPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (useMediaButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (useMediaButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void showToast(String text)
    {
        // Empty or null text is not shown.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setCurrentTime(String currentTime)
    {
        // The view is looked up on first use and after onStop clears the cached references.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTrackTitle(String text)
    {
        // The text is stored before the view lookup, so it is kept even when the view is missing.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Action names that onStart registers this receiver for.
         */
        private static final String RINGTONE_SET = "com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET";
        private static final String ERROR = "com.mivorio.dev130378.app146691.SetRingtoneService.ERROR";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (RINGTONE_SET.equals(action))
            {
            }
            else if (ERROR.equals(action))
            {
            }
        }
    }
}
