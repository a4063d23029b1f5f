/*
 * Shows a radio playlist as a list screen and drives playback through a bound AudioService, while
 * AudioCacheService tracks downloads and Radio19125_PlaylistManager loads, expands and saves
 * expandable playlists in the background. onStart binds both services and registers three
 * broadcast receivers, and onStop undoes each of these steps, so service calls are guarded by null
 * checks. The playlist field is shared by the list adapter, the service and the manager, and the
 * service connection, the manager receiver and syncWithServicePlaylist decide who adopts whose
 * playlist. Track details are fetched by background tasks and shown in managed dialogs whose state
 * is saved to the instance bundle.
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
import com.mivorio.dev130378.app146691.ShoutcastTask.MetadataCallback;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener so the play, pause and stop buttons wired in onCreate, and any
 * other control ids matched in onClick, report straight to this activity.
 */
public class Radio19125 extends SherlockListActivity implements View.OnClickListener {
    private static boolean firstLaunch = true;
    
    /**
     * Static, so one styler is shared by every instance of this screen and survives activity
     * recreation; onCreate asks it for the "list" style when setting up the action bar.
     */
    private static ThemeHelper.ActionBarStyler actionBarStyler = new ThemeHelper.ActionBarStyler();
    
    // Background task used to check cache status of files in playlist
    private CacheStatusTask cacheStatusTask;
    
    /**
     * Non-null only between onStart and onStop; the null check in onStart keeps it from being
     * registered twice, and onStop unregisters it and nulls the field again.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Builds the screen in a fixed order: controls stub, buttons, theme and action bar, context
     * menu, saved state, then the playlist. Saved state must be read before the playlist step,
     * because an open track info dialog or an unfinished metadata request changes how old a cached
     * playlist may be.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.audio_list);

        // The playback controls are not part of audio_list itself; the stub is replaced by
        // radio_controls here, and a layout without the stub skips the whole step.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)  {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated layout keeps the id set in radio_controls
            // instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            // If inflation yields no view, the stub is hidden so it takes no space in the layout.
            if (controls==null) {
                stub.setVisibility(View.GONE);
            }
            else {
                TextView txtCurrentTrack = (TextView)controls.findViewById(R.id.track_title);
                if (txtCurrentTrack != null) {
                    // A color string that ColorParser rejects leaves the default text color rather
                    // than aborting onCreate.
                    try {
                        txtCurrentTrack.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {
                        // Ignore
                    }
                }
            }
        }

        // Buttons are looked up only while their field is still null; setPlayPauseVisibility uses
        // the same lazy lookup, so either place may fill the fields first.
        if (playButton==null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton==null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton==null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // -1 marks the theme as not yet read; once looked up, the id is reused by onStart, the
        // action bar and the share text fallback.
        if (themeId==-1) {  
            themeId = ThemeHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setupActionBar(actionBar, false, actionBarStyler.getStyle(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, themeId);            
        }
        ListView list = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu, whose choices land in
        // onContextItemSelected.
        registerForContextMenu(list);
        
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333);
        }

        // Becomes true when a metadata request was still running when state was saved; like an
        // open track info dialog, it makes the playlist load below accept only a fresh file (max
        // age 0).
        boolean showingMetadataDialog = false;
        if (icicle != null) {
            // Remember if user was browsing metadata when they left
            showingTrackInfo = icicle.getBoolean(SHOWING_TRACK_INFO);
            mLastBad7Html = icicle.getString(LAST_BAD_7HTML);
            mGettingTrackInfo = icicle.getParcelable(GETTING_TRACK_INFO);
            if (mGettingTrackInfo != null) {
                // Not done gathering metadata, show metadata progress dialog again
                showingMetadataDialog = true;
            }
            mTrackInfoTitle = icicle.getString(TRACK_INFO_TITLE);
            mTrackInfoAlbum = icicle.getString(TRACK_INFO_ALBUM);
            mTrackInfoArtist = icicle.getString(TRACK_INFO_ARTIST);
            mTrackInfoYear = icicle.getString(TRACK_INFO_YEAR);
            mTrackInfoShoutcast = icicle.getString(TRACK_INFO_SHOUTCAST);
            mTrackInfoDescription = icicle.getString(TRACK_INFO_DESCRIPTION);
            mTrackInfoScrollY = icicle.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = icicle.getString(STATUS_TEXT);
            // Restores the title shown before the restart; setTrackTitle also writes it back into
            // statusText so it survives the next save.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            mStartProgressWhenReady = icicle.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            mNeedRefreshAction = icicle.getBoolean(NEED_REFRESH_ACTION);
            mPlaylistIsExpandable = icicle.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        
        // Cleared here, so neither updateListAdapter nor the audio connection starts track 0 on
        // its own unless the flag is set again.
        mPendingSync = false;
        // When the manager is idle the playlist is obtained now; when it is still loading or
        // expanding, PlaylistManagerReceiver installs the playlist once the manager broadcasts its
        // result.
        if (!Radio19125_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistIsExpandable = Playlist.isExpandable(this,
                R.array.Radio19125_track_types,
                R.array.Radio19125_track_files);
            // Expandable playlists come from the manager. The max age given to loadPlaylist is 0
            // while a dialog is being restored, and otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms,
            // so a saved copy up to one day old is accepted.
            if (mPlaylistIsExpandable) {
                // This playlist gets expanded by service
                mNeedRefreshAction = true;
                // Load playlist file (if exists in cache)
                loadPlaylist(showingTrackInfo || showingMetadataDialog ? 0L : 24L * 60L * 60L * 1000L);
            }
            else {
                // This non-expandable playlist gets created in memory each time.
                // For expandable playlists, see PlaylistManagerReceiver where
                // playlist is created from loaded string or expanded playlist.
                playlist = new Playlist.PlaylistExpander(this)
                .setPath("Radio19125/radio_playlist_146691_130378_19125")
                .addTracks(this,
                    R.array.Radio19125_track_files,
                    R.array.Radio19125_track_titles,
                    R.array.Radio19125_track_descriptions,
                    R.array.Radio19125_track_types)
                .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
                // A non-expandable playlist is ready at once, so the adapter can be set
                // immediately instead of waiting for a broadcast.
                updateListAdapter(list);
            }
        }
        else {
            // Playlist manager is still working, 
            // the receiver will update the list when its playlist is ready.
            if (icicle==null) {
                // Only on a fresh start are the flags recomputed; after a restart they were
                // already restored from the bundle above.
                mNeedRefreshAction = Playlist.isExpandable(this,
                    R.array.Radio19125_track_types,
                    R.array.Radio19125_track_files);
                mPlaylistIsExpandable = mNeedRefreshAction;
            }
            // While expanding, the refresh spinner is requested; since the options menu does not
            // exist yet, showRefreshProgress only sets mStartProgressWhenReady and
            // onCreateOptionsMenu starts the spinner later.
            if (Radio19125_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ActivityHelper receives every lifecycle call of this screen; here it is also given the
        // content layout to work with.
        ActivityHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));                
        WindowHelper.setup(this);
        
        // Remember rotation
        WindowManager wm = (WindowManager)Radio19125.this.getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay may return null, in which case rotation keeps its initial -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Binds and registers everything that onStop releases, then refreshes the now-playing controls
     * from whatever service reference is already held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityHelper.onStart(this);
        
        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);
        
        playerType = PodcastPreferences.getPlayMode(this);
        
        // bindRequested covers the gap between bindService and onServiceConnected, while
        // serviceBound is still false, so a second onStart in that window does not bind again.
        // onStop resets both flags after unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent(
                    "com.mivorio.dev130378.app146691.audio.action.START",
                    null,
                    this, 
                    AudioService.class);
            // The player type extra is the fixed value 3, the same value onClick sends with play
            // requests.
            serviceIntent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound becomes true only in cacheConnection.onServiceConnected, so a bind still
        // pending when onStart runs again is requested a second time.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and clears the field, so every registration is paired with exactly one
        // unregistration.
        if (audioServiceReceiver==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146691.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.Radio19125.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio19125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio19125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio19125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app146691.Radio19125.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs last so the controls reflect the service if a reference exists; audioService keeps
        // its previous value until onDestroy, while on a first start it is still null and nothing
        // changes.
        updateNowPlayingUi();        
    }

    /**
     * Only expandable playlists are refreshed on return: a manager status of EXPANDED starts a new
     * expansion, SAVED reloads the saved file accepting copies up to one day old, and any other
     * status leaves the current playlist untouched.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mPlaylistIsExpandable) {
            ActivityHelper.onRestart();
            PlaylistStatus status = Radio19125_PlaylistManager.getStatus(this);
            if (status==PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status==PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // listState comes from onRestoreInstanceState or onSaveInstanceState; it is applied once
        // and then cleared, so a later resume does not jump back to an old scroll position.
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
        // Scroll position and player state are written to preferences on every pause, so
        // updateListAdapter can restore them even after the process has been killed.
        ActivityHelper.onPause(this);
        super.onPause();
        savePlaylistState();
        // The flag set in onRetainNonConfigurationInstance only lasts until the next pause.
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The expandable playlist is saved on stop unless the manager is already saving or
        // expanding, so no save is queued while the manager is still writing or rebuilding the
        // same playlist.
        if (mPlaylistIsExpandable && !Radio19125_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling with interrupt ends the reconciliation loop early, since it checks
        // isCancelled before each track, and onPostExecute then leaves the list alone.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        
        // Clearing bindRequested together with serviceBound lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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
        // The title and progress views are dropped so setTrackTitle and the Stopped handler look
        // them up again; updateNowPlayingUi only reloads the title from the service while
        // trackTitleView is null.
        trackTitleView = null;
        progressBar = null;
        
        // Also clears mStartProgressWhenReady, so a spinner requested before stopping is not
        // started after the menu is rebuilt.
        hideRefreshProgress();
        ActivityHelper.onStop(this);
    }

    /**
     * Stops the blink timer and any track info task, forgets the pending metadata item and the
     * service reference, then releases the album art drawables.
     */
    @Override
    protected void onDestroy() {
        ActivityHelper.onDestroy(this);
        super.onDestroy();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        mGettingTrackInfo = null;
        audioService = null;
        // Both drawables are cleared before the view reference is dropped, so the view no longer
        // holds the images.
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }
    
    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag to false.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Remember where user was browsing
     * in case we get killed when in background.
     */
    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        
        // Stored in the field as well as the bundle, so onResume can reapply it even when the
        // activity was not destroyed.
        listState = getListView().onSaveInstanceState();
        icicle.putParcelable("listState", listState);
        
        // Only an unfinished metadata request is saved; a restored non-null value makes onCreate
        // ask for a fresh playlist load.
        if (mGettingTrackInfo != null) {
            icicle.putParcelable(GETTING_TRACK_INFO, mGettingTrackInfo);
        }
        icicle.putString(LAST_BAD_7HTML, mLastBad7Html);
        icicle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset of the track info text is captured only while the dialog is open;
        // otherwise the previously stored mTrackInfoScrollY is not written to the bundle.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    mTrackInfoScrollY = scrollview.getScrollY();
                    icicle.putInt(TRACK_INFO_SCROLL_Y, mTrackInfoScrollY);
                }                        
            }
        }
        icicle.putString(TRACK_INFO_TITLE, mTrackInfoTitle);
        icicle.putString(TRACK_INFO_ALBUM, mTrackInfoAlbum);
        icicle.putString(TRACK_INFO_ARTIST, mTrackInfoArtist);
        icicle.putString(TRACK_INFO_YEAR, mTrackInfoYear);
        icicle.putString(TRACK_INFO_SHOUTCAST, mTrackInfoShoutcast);
        icicle.putString(TRACK_INFO_DESCRIPTION, mTrackInfoDescription);
        icicle.putBoolean(START_PROGRESS_WHEN_ACTION_READY, mStartProgressWhenReady);
        icicle.putBoolean(NEED_REFRESH_ACTION, mNeedRefreshAction);
        icicle.putBoolean(PLAYLIST_IS_EXPANDABLE, mPlaylistIsExpandable);
        icicle.putString(STATUS_TEXT, statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
        listState = icicle.getParcelable("listState");
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays. An
     * empty playlist carrying only path, modes and owner is handed to the manager first as its
     * current playlist, and the intent names the arrays to fill it from. Completion arrives as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev130378.app146691.Radio19125.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio19125_PlaylistManager.class);
        
        Playlist newPlaylist = new Playlist.PlaylistExpander(this).setPath("Radio19125/radio_playlist_146691_130378_19125")
        .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
        .setShuffleMode(getShuffleMode())
        .setRepeatMode(RepeatMode.OFF)
        .setOwner(getClass().getName())
        .build();
        // If the builder yields nothing, the user is told and the list is refreshed with whatever
        // playlist the screen already holds.
        if (newPlaylist != null) {
            Radio19125_PlaylistManager.setCurrentPlaylist(newPlaylist);
            playlistManagerIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", R.array.Radio19125_track_files);
            playlistManagerIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio19125_track_titles);
            playlistManagerIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio19125_track_descriptions);
            playlistManagerIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio19125_track_types);
            // The same file name that loadPlaylist and savePlaylist use, so the expanded result
            // replaces the copy those calls read and write.
            playlistManagerIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio19125_playlist.json");
            playlistManagerIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(playlistManagerIntent);
            // The spinner keeps running until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
            // it.
            showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }
    
    /**
     * Points the list at the current playlist field, restores the saved scroll position and, when
     * mPendingSync is set, may start track 0. Called whenever the playlist field has been
     * replaced.
     */
    private void updateListAdapter(ListView list) {
        if (list != null) {
            // The first call creates the adapter; later calls swap the playlist into the existing
            // adapter so the ListView keeps the same adapter object.
            if (getListAdapter() == null) {
                // Initially, when first launched
                setListAdapter(new PlaylistAdapter(
                    Radio19125.this, 
                    playlist, 
                    R.layout.audio_list_row_radio19125));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore saved scroll position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // Restores what savePlaylistState stored; without saved values both default to 0, the
            // top of the list. For example listIndex 5 and listTop -20 place row 5 twenty pixels
            // above the list's top edge.
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // The sync needs both a playlist and a bound service; whichever of this method and
            // onServiceConnected runs with both present performs it.
            if (mPendingSync && playlist != null && audioService != null) {
                // Start playing auto-play track?
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts track 0 when the service is stopped, or when it is paused on a
                // different playlist.
                if (audioService.isStopped() || 
                    (audioService.isPaused() && !isSamePlaylist)) {
                    // Start track
                    playTrack(0);
                }
                // Cleared even when no track was started, so the auto-play decision is made only
                // once.
                mPendingSync = false;
            }
        }
    }
        
    /**
     * Hands the playlist to the service and starts playing the selected track.
     * @param position Offset into list.
     */
    private void playTrack(int position) {
        // The playlist's current index moves even when no service is bound, so the list still
        // reflects the selection.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // position indexes the adapter, which is built on the same playlist, so it matches the
        // playlist index set above.
        AudioItem item = (AudioItem)getListAdapter().getItem(position);
        if (item != null) {
            if (audioService != null) {
                // The service receives this playlist object before the play intent, so the
                // TRACK_INDEX it gets refers to these tracks.
                audioService.setPlaylist(playlist);
                audioService.updatePlaylist();
                audioService.setAutoPlay(false);
                
                // Start service to get playing
                Intent serviceIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this, 
                    audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", position);

                // Starting the service as well as binding keeps it running after this screen
                // unbinds in onStop.
                startService(serviceIntent);
                
                // Nulling the title view makes updateNowPlayingUi reload the title from the
                // service, since it only sets the title while this field is null.
                trackTitleView = null;
    
                // If not bound yet, the play intent is reused for binding, and the UI update then
                // happens in onServiceConnected.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlayingUi();
                }
            }
        }
    }
        
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Row position plus listOffset gives the playlist index; negative results are ignored and
        // nothing plays.
        int index = position + listOffset;
        if (index>=0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Sets repeat mode for this activity and the service.
     * @param mode
     * @param description
     */
    private void setRepeatMode(RepeatMode mode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        // The enum name is stored, for example "ALL_TRACKS"; commit writes the preferences
        // synchronously before the toast appears.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and stay silent; the repeat indicator in onClick passes a
        // message that becomes a toast.
        if (description != null && description.length()>0) {
            showToast(description);
        }
    }

    /**
     * Used to set shuffle mode for this activity.
     * @param mode
     * @param description
     */
    private void setShuffleMode(ShuffleMode mode, String description) {
        if (playlist != null) {
            playlist.setShuffleMode(mode);
        }
        // Unlike repeat mode, shuffle is set on the service's playlist object rather than through
        // a service method; when that object is this same playlist, the second call repeats the
        // first.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setShuffleMode(mode);
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PREFS_PLAYLIST_MODE_KEY in the same preferences file as the repeat
                // mode, as the enum's name.
                editor.putString(PREFS_PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length()>0) {
            showToast(description);
        }
    }
    
    /**
     * @return the playlist's shuffle mode, else the service's, else ShuffleMode.SEQUENTIAL
     */
    private ShuffleMode getShuffleMode() {
        // The receivers call this before replacing the playlist field, so a newly loaded or
        // expanded playlist inherits the previous one's shuffle mode.
        ShuffleMode mode = null;
        if (mode==null) {
            if (playlist != null) {
                mode = playlist.getShuffleMode();
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }
    
    /**
     * Always OFF; the receivers apply it to every loaded or expanded playlist, matching the OFF
     * mode onCreate and expandPlaylist build with.
     */
    private RepeatMode getRepeatMode() {
        return RepeatMode.OFF;
    }
    
    /**
     * Records the scroll position as the first visible row plus its pixel offset, and the player
     * state and current track when a playlist exists. Called from onPause and before a refresh.
     */
    private void savePlaylistState() {
        // This assumes getListView().getChildAt(0) is the first VISIBLE item from the top of the current list view.
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // An empty list has no child, so the offset falls back to 0. A row scrolled partly out of
        // view has a negative top, for example -20.
        int listTop = (v == null) ? 0 : v.getTop();
        // Save view position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {                
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    // getCurrentIndex may be -1, the value other checks in this class treat as no
                    // current track.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
    /**
     * Builds the menu from two resources, keeping the share and refresh items only when their
     * features apply. The refresh item is remembered in refreshItem so the spinner methods can
     * reach it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With shareProviderEnabled false, the share item is removed from the action bar menu.
        if (shareProviderEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider mShareActionProvider = (ShareActionProvider)item.getActionProvider();
                if (mShareActionProvider != null) {
                    // The share intent is built once at menu creation, so its text reflects what
                    // was playing at that moment.
                    mShareActionProvider.setShareHistoryFileName("share_history.xml");
                    mShareActionProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Append default menu after item specific ones to avoid mixing up order
        inflater.inflate(R.menu.default_options_menu, menu);
        // Only when a refresh action is needed is the item kept. A spinner requested before the
        // menu existed is started now that refreshItem is known.
        if (mNeedRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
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
            handled = true;
            // Stop is sent through startService with the service's stop action; without a service
            // reference nothing is sent but the item still counts as handled.
            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(), 
                        null, 
                        this, 
                        audioService.getClass()));
            }
            break;
        case R.id.refresh:
            // Refresh this playlist by downloading and loading it 
            handled = true;
            // Scroll position is saved first so updateListAdapter can restore it when the expanded
            // playlist arrives.
            savePlaylistState();
            expandPlaylist();
            break;
        case R.id.share:
            handled = true;
            startActivity(createShareIntent());
            break;
        // The shuffle cases leave handled false, so after changing the mode the item is still
        // offered to ThemeHelper.handleOptionsItem and the superclass.
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        // Repeat items count as handled only when a playlist exists; otherwise they fall through
        // to the theme helper and the superclass.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                handled = true;
                setRepeatMode(RepeatMode.OFF, null);
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                handled = true;
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                handled = true;
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
            break;
        case R.id.goto_current_track:
            // isPlayingFromPlaylist is evaluated first, which also ensures audioService is not
            // null before hasTrack is called. With no current track a toast is shown instead.
            if (isPlayingFromPlaylist() && audioService.hasTrack() && audioService.getPlaylist().getCurrentIndex() != -1) {
                getListView().setSelection(audioService.getPlaylist().getCurrentIndex());
                handled = true;
                break;
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        default:
            break;
        }
        // Short-circuit order: items handled here are not passed on, then ThemeHelper gets a
        // chance, then the superclass.
        return handled || ThemeHelper.handleOptionsItem(this, item)
            || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is bound, a playlist exists and isSamePlaylist matches them; most
     * updates driven by the service are gated on this.
     */
    private boolean isPlayingFromPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); 
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Each item added below uses the row position as its item id and the action as its group
        // id, so onContextItemSelected recovers both from the chosen item.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;
        // Rows without a valid playlist index get no header and no items.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // The five cache actions are added only for downloadable tracks that are not live
                // streams; other tracks get just the info item.
                menu.setHeaderTitle(item.getTitle());
                menu.add(GROUP_INFO, info.position, 0, R.string.audio_context_menu_track_info);
                // Cache entries only for tracks that can be downloaded.
                if (item.isDownloadable() && !item.getType().isLiveStream()) {
                    menu.add(DOWNLOAD_AND_PLAY_GROUP, info.position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(DOWNLOAD_TO_CACHE_GROUP, info.position, 0, R.string.audio_context_menu_download);
                    menu.add(DELETE_FROM_CACHE_GROUP, info.position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(QUEUE_GROUP, info.position, 0, R.string.audio_context_menu_reset_position);
                    menu.add(DELETE_GROUP, info.position, 0, R.string.audio_context_menu_delete_download);
                }
            }
            else {
                // A valid index without an item still gets a menu, titled with a generic string.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone, notification, alarm and share entries depend on their flags; the ringtone
            // entry also requires telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(SET_RINGTONE_GROUP, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(SET_NOTIFICATION_SOUND_GROUP, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(SET_ALARM_SOUND_GROUP, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_GROUP, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }
        
    /**
     * Dispatches on the group id; the item id is the row position set in onCreateContextMenu. An
     * id of -1 and unknown groups go to the superclass, while every known group counts as handled
     * even when its guards let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            handled = true;
            // Converts the row position to a playlist index with the same offset onListItemClick
            // uses.
            index += listOffset;
            switch (item.getGroupId()) {
            case SET_RINGTONE_GROUP:
            {
                // The flag is checked again here as well as when the menu was built.
                if (ringtoneMenuEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case SET_NOTIFICATION_SOUND_GROUP:
            {
                if (notificationMenuEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case SET_ALARM_SOUND_GROUP:
            {
                if (alarmMenuEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            case SHARE_GROUP:
            {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Shares the item's title, metadata and URL; the app name is used when
                            // that text comes back empty.
                            String text = buildListeningText(audioItem);
                            if (text.length()==0) {
                                text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            }
            break;
            case GROUP_INFO: 
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.getType().isLiveStream();
                        // The item is stored before showDialog, because onPrepareDialog reads
                        // mGettingTrackInfo to decide which metadata task to start.
                        mGettingTrackInfo = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            break;
            case DOWNLOAD_AND_PLAY_GROUP:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Download-and-play uses the bound cache service when available, otherwise a
                    // started DOWNLOAD intent with AUTOPLAY true; the last download argument
                    // differs from the cache-only case the same way the AUTOPLAY extra does.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.getUri(), false, true);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            case DOWNLOAD_TO_CACHE_GROUP:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.getUri(), false, false);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            case DELETE_FROM_CACHE_GROUP:
            {
                // Cancelling a download needs the bound cache service; without it nothing is sent.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.getUri());
                    }
                }
            }
            break;
            // ACTION_GROUP and PLAY_GROUP both start the track at the index through playTrack.
            case ACTION_GROUP:
                playTrack(index);
                break;
            case PLAY_GROUP:
            {
                playTrack(index);
            }
            break;
            case PAUSE_GROUP:
            {
                // Pause and stop only act on the track the service is currently playing from this
                // playlist; for any other row nothing is sent.
                if (audioService != null && playlist != null && 
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.updatePlaylist();
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this, 
                        audioService.getClass());
                    startService(serviceIntent);
                }
            }
            break;
            case STOP_GROUP:
            {
                if (audioService != null && playlist != null && 
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.updatePlaylist();
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this, 
                        audioService.getClass());
                    startService(serviceIntent);
                }
            }
            break;
            case QUEUE_GROUP:
            {
                if (audioService != null && playlist != null) {
                    // For the current track the service's player is reset first and then its
                    // cached progress set to 0; for any other track only the cached progress is
                    // reset, which needs the bound cache service.
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    boolean didSomething = false;
                    if (isCurrentTrack) {
                        audioService.updatePlaylist();
                        audioService.setAutoPlay(false);
                        // The current track's player is released before its cached position is reset
                        // to 0.
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        didSomething = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        didSomething = true;
                    }
                    // The list is redrawn only when a reset was actually made.
                    if (didSomething) {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case DELETE_GROUP:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.getUri());
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev130378.app146691.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", audioItem.getUri());
                            startService(intent);
                        }
                    }
                }
            }
            break;
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Shows the service position once and, while the service keeps playing, reposts itself every
     * 1000 ms on the view it updated, so the loop stops by itself when playback ends.
     * updateNowPlayingUi removes pending copies before posting, keeping a single loop.
     */
    private Runnable progressUpdater = new Runnable() {        
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is shown as 0:00 rather than formatted.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposted on the seek bar when one exists, otherwise on the time view.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                // Without a progress bar there is only current position
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Runs when a bind from onStart or playTrack completes. It stores the service, refreshes the
     * controls, restarts blinking for a paused playback of this playlist, and then decides which
     * side's playlist both will share.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder binder) {
            // The binder is cast to ServiceBinder and its service to AudioService; any other
            // binder type throws ClassCastException.
            audioService = (AudioService)((ServiceBinder)binder).getService();
            serviceBound = true;
            updateNowPlayingUi();
            // Blinking starts when the service is paused on this playlist.
            if (audioService != null && isPlayingFromPlaylist() && audioService.getState()==PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this screen's playlist. Otherwise this screen adopts
                // the service's list when it is the same playlist, so both share one object.
                if (servicePlaylist == null || servicePlaylist.size()==0) {
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's object means index moves and mode changes made by
                    // either side are seen by both.
                    playlist = servicePlaylist;
                    audioService.updatePlaylist();
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Start playing auto-play track?
                if (mPendingSync) {
                    // Unlike updateListAdapter, this starts track 0 without checking whether the
                    // service is stopped or paused.
                    playTrack(0);
                    mPendingSync = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder binder) {
            // Once bound, the cache service is pointed at this station's cache file and a new
            // CacheStatusTask reconciles cache entries with the playlist. Each bind starts a new
            // task, and onStop cancels it.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
            cacheBound = true;
            audioCacheService.setItem(PODCAST_CACHE_FILENAME);
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceName) {
            cacheBound = false;
            // The pending loader is dropped along with the binding.
            pendingTask = null;
        }
    };

    /** When blinker is running, toggle visibility of play time text. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // blinkVisible decides the visibility for this tick and then flips, so ticks alternate
            // shown and hidden; with no time view found yet nothing toggles.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible ? true  : false;
            }
        }
    });

    /**
     * Checks before handing work to SetRingtoneService: external storage must be mounted, a
     * playlist must exist, the index must be valid, the track must not be a live stream, and a
     * ringtone needs telephony. Each failed check shows a toast, most naming the sound type
     * through getRingtoneTypeName.
     */
    private void setAsRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // A live stream cannot be set
                    if (audioItem.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    // Only stop now if on a device without telephony call capability and ringtone is requested. 
                    else if (!hasTelephony() && type==RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Let a service do the work
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // External media is not available, so could not write ringtone file.
            Toast.makeText(this, 
                            getString(R.string.unable_to_set_no_external_storage, 
                                    getRingtoneTypeName(type)), 
                            Toast.LENGTH_LONG).show(); 
        }
    }
    
    /**
     * Assumes telephony unless the manager reports PHONE_TYPE_NONE; a missing TelephonyManager
     * still counts as telephony present.
     */
    private boolean hasTelephony() {
        boolean telephonyEnabled = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            telephonyEnabled = false;
        }
        return telephonyEnabled;
    }
    
    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, so callers must pass one of the three.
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
     * Builds the share text from the service's now-playing text and URL when it has a track, else
     * from this playlist's current item, else the app name. Example: now-playing text "Evening
     * Show" plus a URL gives the listening_to string formatted with "Evening Show", a space, then
     * the URL.
     */
    private Intent createShareIntent() {
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            // The no_track placeholder is not shared as a title; only the URL remains in that
            // case.
            if (title != null && title.length()>0 
                && !title.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, title);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.hasUrl()) {
                if (text.length()>0) {
                    text += " ";
                }
                text += audioItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = buildListeningText(playlist.getCurrentItem());
        }
        if (text.length()==0) {
            text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        return intent;
    }
    
    /**
     * Joins the non-empty parts as "title (album, artist, year) url" and formats the result into
     * the listening_to string. Example: title "Song", album "Live", no artist, year "1999" and a
     * URL give "Song (Live, 1999) url". Without a title only the URI is used.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.getTitle();
            if (title != null && title.length()>0) {
                String album = audioItem.getAlbum();
                String artist = audioItem.getArtist();
                String year = audioItem.getYear();
                text = title;
                boolean hasAlbum = album != null && album.length()>0;
                boolean hasArtist = artist != null && artist.length()>0;
                boolean hasYear = year != null && year.length()>0;
                // Add details of other metadata
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Append url
                if (audioItem.hasUrl()) {
                    if (text.length()>0) {
                        text += " ";
                    }
                    text += audioItem.getUri();
                }
            }
            else {
                String url = audioItem.getUri();
                if (url != null && url.length()>0) {
                    text = audioItem.getUri(); 
                }
            }
        }
        return getString(R.string.listening_to, text);
    }
    
    /**
     * Called from the Shoutcast callback, so the dialog work is posted to handler, which belongs
     * to the main thread. The task fields are cleared first, so a cancel from the progress dialog
     * no longer finds a running task.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        mGettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newline = System.getProperty("line.separator");
                    // empty() is compared by reference, as the marker for "no stream info". Any
                    // other info object is rendered as stream details.
                    if (info != null && info!=ShoutcastInfo.empty()) {
                        // A non-empty song title is placed under the station title, separated by a
                        // blank line.
                        if (info.getSongTitle().length()>0) {
                            mTrackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
                        }
                        else {
                            mTrackInfoTitle = item.getTitle();
                        }
                        // Builds the stream summary line by line: online for a non-zero status,
                        // offline otherwise, then current and unique listeners, peak, maximum and
                        // bitrate.
                        mTrackInfoShoutcast = (info.getStatus()!=0 ? 
                                getString(R.string.metadata_status_online) : 
                                getString(R.string.metadata_status_offline)) + newline + 
                                getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + newline +
                                getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + newline +
                                getString(R.string.metadata_max_listeners, info.getMaxListeners()) + newline +
                                getString(R.string.metadata_bitrate, info.getBitrate());                     
                    }
                    else {
                        mTrackInfoTitle = item.getTitle();
                        mTrackInfoShoutcast = "";
                    }
                    // Stream info carries no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = item.getDescription();
                    // A newly filled dialog starts scrolled to the top.
                    mTrackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewFailedUrl(item.getUri());
                }
            });
        }
    }

    /**
     * Compares with the URL last recorded by the Shoutcast error callback. Example: after a
     * recorded failure on URL X, X returns false and onPrepareDialog shows the dialog with empty
     * stream info instead of querying again; any other non-null URL returns true.
     */
    private boolean isNewFailedUrl(String targetUrl) {
        return targetUrl != null && !targetUrl.equals(mLastBad7Html);
    }
    
    /** True if the cache service has a file on disk for this url. */
    private boolean isCachedFileOnDisk(String url) {
        // The file check runs only while the cache service is bound and the URL is non-empty;
        // getPath maps the URL to its cache file path.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }
    
    /**
     * Creates the three managed dialogs once each; their contents are filled by onPrepareDialog,
     * which runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater inflater;
        AlertDialog.Builder builder;
        switch (id) {
        case DIALOG_WORKING: 
            dialog = DialogFactory.create(this);
            break;
        case DIALOG_TRACK_INFO: 
            inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its text and scroll views.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            builder = new AlertDialog.Builder(this);
            dialog = builder
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(
                    android.R.string.ok, 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag stops onSaveInstanceState from saving a scroll offset
                        // and onCreate from treating the dialog as open.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back button/click outside dialog is treated same as OK
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog pdialog = new ProgressDialog(this);
            dialog = pdialog;
            pdialog.setMessage(getString(R.string.getting_track_info));
            pdialog.setIndeterminate(true);
            // Backing out of the progress dialog cancels the running fetch and forgets its item,
            // so a later save does not restore the request.
            pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                       trackInfoTask.cancel(true);
                       trackInfoTask = null;
                       mGettingTrackInfo = null;
                       removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        default: 
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For the track info dialog, fills each section from the stored fields. For the progress
     * dialog, starts the fetch that later fills those fields and shows the track info dialog.
     * Since this runs on every showDialog, each request starts a new task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d)  {
        final TextView textView;
        TextView shoutcast;
        super.onPrepareDialog(id, d);
        if (id==DIALOG_TRACK_INFO) {
            // Each section (artist, album, year, stream, description) is shown only with non-empty
            // text; otherwise its heading, divider line and text are all set GONE so no empty
            // heading remains.
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (mTrackInfoTitle != null && mTrackInfoTitle.length()>0) {
                        textView.setText(mTrackInfoTitle);
                    }
                    else {
                        // An empty title shows a placeholder string instead of a blank line.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (mTrackInfoArtist != null && mTrackInfoArtist.length()>0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(mTrackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length()>0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(mTrackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear != null && mTrackInfoYear.length()>0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(mTrackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length()>0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(mTrackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (mTrackInfoDescription != null && mTrackInfoDescription.length()>0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(mTrackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out,
                            // restoring the offset saved by onSaveInstanceState.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id==DIALOG_GETTING_TRACK_INFO) {
            // A local copy is captured so the callbacks below keep their item even after
            // mGettingTrackInfo is cleared.
            final AudioItem item = mGettingTrackInfo;
            if (item != null) {
                // Live streams are queried for Shoutcast metadata unless their URL is remembered
                // as failed; other items go through a TrackInfoCallback.
                if (item.getType().isLiveStream()) {
                    if (isNewFailedUrl(item.getUri())) {
                        mGettingTrackInfo = item;
                        MetadataCallback callback = new MetadataCallback() {
                            @Override
                            public void onMetadata(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                            @Override
                            public void onError(String url, int what) {
                                // Remember urls that failed with these errors
                                switch (what) {
                                // Error codes -3 and -1 record the URL in mLastBad7Html so later
                                // requests for it skip the query; other error codes are not
                                // remembered.
                                case -3:
                                case -1:
                                    mLastBad7Html = url;
                                    break;
                                default:
                                    break;
                                }
                            }
                        };
                        // trackInfoTask is held so the progress dialog's cancel listener and
                        // onDestroy can stop it.
                        trackInfoTask = new ShoutcastTask(callback);
                        ((ShoutcastTask)trackInfoTask).execute(new String[] {item.getUri()});
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    mGettingTrackInfo = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo metadata) {
                            // Clears the request and fills the same fields as showTrackInfo with
                            // the stream section empty; null metadata gives empty artist, album
                            // and year, which hides those sections.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            mGettingTrackInfo = null;
                            mTrackInfoTitle = item.getTitle();
                            if (metadata != null) {
                                mTrackInfoArtist = metadata.getArtist();
                                mTrackInfoAlbum = metadata.getAlbum();
                                mTrackInfoYear = metadata.getYear();
                            }
                            else {
                                mTrackInfoArtist = "";
                                mTrackInfoAlbum = "";
                                mTrackInfoYear = "";
                            }
                            mTrackInfoShoutcast = "";
                            mTrackInfoDescription = item.getDescription();
                            mTrackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    
                    // Assets are opened by path, prefixed with the playlist folder when one is
                    // set. Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                    if (item.isAsset()) {
                        trackInfoTask = new AssetInfoTask(callback);
                        try {
                            String filePath = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            ((AssetInfoTask)trackInfoTask).execute(new AssetFileDescriptor[] {afd});

                        } catch (IOException e) {
                            // When the asset cannot be opened, the dialog still appears with the
                            // item's title and description only; the work is posted, so it runs
                            // after onPrepareDialog returns.
                            e.printStackTrace();

                            trackInfoTask = null;
                            mGettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        mGettingTrackInfo = null;
                                        trackInfoTask = null;
                                        mTrackInfoTitle = item.getTitle();
                                        mTrackInfoArtist = "";
                                        mTrackInfoAlbum = "";
                                        mTrackInfoYear = "";
                                        mTrackInfoShoutcast = "";
                                        mTrackInfoDescription = item.getDescription();
                                        mTrackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Other items are read from their URI by RemoteInfoTask.
                        trackInfoTask = new RemoteInfoTask(callback);
                        ((RemoteInfoTask)trackInfoTask).execute(new String[] {item.getUri()});
                    }
                }
            }
            else {
                // No item to get info for, so tell the user
                if (handler != null) {
                    // Posted so the progress dialog being prepared is removed only after this call
                    // returns.
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Radio19125.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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
     * This implementation just watches for change of state so it can manage UI,
     * like enabling or disabling PLAY and STOP buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // another screen's playback never changes these controls.
            String action = intent.getAction();
            boolean isCurrentTrack = isPlayingFromPlaylist();
            if (!isCurrentTrack) {
                return;
            }
            
            // STATE_CHANGE
            if ("com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 0);
    	        // valueOf throws IllegalArgumentException if the state extra is not a
    	        // PlaybackState name, and NullPointerException if it is missing.
    	        switch (PlaybackState.valueOf(stateName)) {
                // Playing and Preparing stop any blinking and keep the time visible, Paused starts
                // blinking, and Stopped resets progress and time.
                case Playing:
                	updateNowPlayingUi();
                	setPlayPauseVisibility(true);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Preparing shows the service's now-playing text and resets the seek bar and time
                // to 0:00 before playback begins.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    setPlayPauseVisibility(true);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    setTimeText("0:00");
        	        break;
                case Paused:
                    setPlayPauseVisibility(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                case Stopped:
                	if (progressBar==null) {
                		progressBar = (SeekBar)findViewById(R.id.seekbar);
                	}
                	if (progressBar != null) {
                		progressBar.setProgress(0);
                	}
                	setTimeText("0:00");
                    setPlayPauseVisibility(false);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // After a stop the title is blanked unless it already shows the no_track
                    // placeholder.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    	setTrackTitle("");
                    }
                    break;
                default:
                    break;
    	        }
    	        // The list is redrawn after every state change.
    	        BaseAdapter adapter = (BaseAdapter)getListAdapter();
    	        if (adapter != null) {
    	            adapter.notifyDataSetChanged();
    	        }
    		}
            // SEEK_POSITION_CHANGE
    		else if ("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0; it updates the bar when present and
                // always the time text.
                int position = 0;
    			if (progressBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
    	    		progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
    			}
                else {
                    position = intent.getIntExtra("com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
    		}
            // NOW_PLAYING_TEXT_CHANGE
    		else if ("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    	        String text = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT");
    	        // Empty text shows the no_track placeholder. Non-empty text is blanked while the
    	        // service is stopped and the title is not already the placeholder. Example:
    	        // stopped with title "Evening Show" and new text "Next" leaves an empty title.
    	        if (text == null || text.length()==0) {
    	        	text = getString(R.string.no_track);
    	        }
    	        else {
    	        	if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
    	        		text = "";
    	        	}
    	        }
    	        setTrackTitle(text);
    		}
    		// TRACK_CHANGE
    		else if ("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED".equals(action)) {
    		}
    		else if ("com.mivorio.dev130378.app146691.broadcast.ERROR".equals(action)) {
    	        // A service error replaces the track title; a null message leaves it unchanged.
    	        String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
    		}
        }
    }
	
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Neither result is shown
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    /**
     * Cache file name handed to the cache service in cacheConnection.onServiceConnected.
     */
    private static final String PODCAST_CACHE_FILENAME = "Radio19125_cache.dat";
	
	/**
	 * The playlist shown in the list. It may be replaced by the service's object on connect or by
	 * the manager's on load or expansion; each replacement reaches the adapter through
	 * updateListAdapter or adapter.setPlaylist.
	 */
	private Playlist playlist;

	/**
	 * Preferences file shared by setRepeatMode and setShuffleMode; the list position uses the
	 * activity's own getPreferences file instead.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev130378.app146691.AudioActivity";
	private static final String PREFS_PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Bundle keys for saved instance state, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Set while the progress dialog's fetch is pending, and cleared when it completes, fails or is
	 * cancelled.
	 */
	private AudioItem mGettingTrackInfo;
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String LAST_BAD_7HTML = "LastBad7Html";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_WORKING = 0;
	
	/**
	 * -1 until onCreate reads the theme id.
	 */
	int themeId = -1;
	
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Created when the activity is constructed, so it posts to the main thread; showTrackInfo and
	 * the asset fallback use it to update dialogs.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Replaced in onStart by the stored play mode.
	 */
	private PlayerType playerType = PlayerType.STREAM; 
	
	private Parcelable listState;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private TextView trackTitleView;
	private SeekBar progressBar;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist.PlaylistLoader pendingTask;

	/**
	 * Single reused toast for mode change messages; see showToast.
	 */
	private Toast toast = null;
	
	private View trackInfoView;
	int mTrackInfoScrollY;
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoYear;
	String mTrackInfoArtist;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	/**
	 * volatile, so a value written by one thread is seen by other threads that read it, such as
	 * through isNewFailedUrl.
	 */
	volatile String mLastBad7Html;

	TrackInfoTask trackInfoTask;

	/**
	 * True while the track info dialog is open; saved so the dialog's scroll offset and the
	 * playlist max age can be restored.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Added to list positions to get playlist indexes.
	 */
	private int listOffset;
	
	/**
	 * serviceBound turns true in onServiceConnected; bindRequested marks a bind already issued but
	 * not yet connected.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Flags for optional menu items; with these values the share context item is added and the
     * ringtone, notification, alarm and share provider items are not.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareProviderEnabled = false;
    private boolean blinkVisible = false;
    private boolean retainingInstance;
    /**
     * Set when track 0 should start once both playlist and service are ready.
     */
    private boolean mPendingSync;
    private TextView currentTimeView;
    private ImageView albumArtView;
    /**
     * True when a refresh action is offered; onCreate ties it to the playlist being expandable.
     */
    private boolean mNeedRefreshAction;
    /**
     * Remembers a spinner request made before the options menu existed.
     */
    private boolean mStartProgressWhenReady;
    private boolean mPlaylistIsExpandable;
    private MenuItem refreshItem;
    private String statusText;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;
    
    //
    // Context menu groups
    //
    
    private static final int SET_RINGTONE_GROUP = 1;
    private static final int SET_NOTIFICATION_SOUND_GROUP = 2;
    private static final int SET_ALARM_SOUND_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int GROUP_INFO = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_TO_CACHE_GROUP = 12;
    private static final int DELETE_FROM_CACHE_GROUP = 13;
    private static final int ACTION_GROUP = 14;
    private static final int PLAY_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int QUEUE_GROUP = 18;
    private static final int DELETE_GROUP = 19;
    
    /**
     * Reconciles cache entries with the playlist and the service's real state on a background
     * thread, then refreshes the list on the main thread when anything changed. Started from
     * cacheConnection.onServiceConnected and cancelled in onStop.
     */
    final class CacheStatusTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object... params) {
            boolean listHasChanged = false;
            if (playlist != null && audioCacheService != null) {
                // Both settings are read once per run, so a change takes effect on the next run.
                boolean keepDownloads = CachePrefs.isCacheEnabled();
                boolean downloadAll = CachePrefs.isAutoDownloadEnabled();
                
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, each track is compared with
                    // AudioItem.empty() rather than the service's item.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    CacheItem entry;
                    int trackCount = playlist.size();
                    for (int i=0; i<trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.getUri();
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (audioCacheService.contains(url)) {
                                // The entry is checked before the state below. Example: caching
                                // enabled but the file was deleted, so the entry is unmarked and
                                // the list flagged as changed.
                                entry = audioCacheService.getItem(url);
                                // Drop entries whose file is not kept on disk
                                if (entry.isCached() && !(keepDownloads && isCachedFileOnDisk(url))) {
                                    audioCacheService.setCached(url, false);
                                    listHasChanged = true;
                                }
                                CacheState state = entry.getState();
                                // With auto-download on, queued downloadable tracks resume
                                // downloading.
                                if (downloadAll && state==CacheState.QUEUED) {
                                    // Pick up where we left off
                                    if (item.isDownloadable() && !item.getType().isLiveStream()) {
                                        audioCacheService.download(item.getUri(), false, false);
                                    }
                                }
                                else if (state==CacheState.PLAYING || state==CacheState.STREAMING) {
                                    // Not playing it now, so mark it stopped
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        audioCacheService.setState(url, CacheState.STOPPED);
                                        listHasChanged = true;
                                    }
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                // Mirror the service state into the cache service
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(url, CacheState.STREAMING);
                                        listHasChanged = true;
                                    }
                                    else {
                                        audioCacheService.setState(url, CacheState.PLAYING);
                                        listHasChanged = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setState(url, CacheState.PAUSED);
                                    listHasChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the cached flag is checked; play states
                    // are left alone.
                    int trackCount = playlist.size();
                    for (int i=0; i<trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.getUri();
                            if (audioCacheService.contains(url) && audioCacheService.getItem(url).isCached()
                                    && !(keepDownloads && isCachedFileOnDisk(url))) {
                                audioCacheService.setCached(url, false);
                                listHasChanged = true;
                            }
                        }
                    }
                }
            }
            // Boxed so onPostExecute can unwrap it from the untyped AsyncTask result.
            return new Boolean(listHasChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean listHasChanged = (Boolean)result;
            // A cancelled run does not redraw the list even if it changed entries.
            if (!isCancelled() && listHasChanged) {
                // Refresh the list so user sees results
                BaseAdapter adapter = (BaseAdapter)getListAdapter();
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
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Hands the given playlist to the service, keeping the service's current track position
     * when the service is already playing a matching playlist.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Callers assign playlist = newPlaylist first, so this compares the service's
                // playlist with the new one. When they differ but isSamePlaylist matches, the
                // service's current track is located in the new list; an unrelated playlist
                // returns without touching the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if the item there is the one playing;
                    // otherwise the playing item is searched in the new list by item, then by URI.
                    // Example: service index 3 holds another item and the playing item sits at 5
                    // in the new list, so the new current index becomes 5.
                    if (index==-1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, including when
                // it equals the new one.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.updatePlaylist();
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Installs loaded or expanded playlists, falls back to expansion when nothing could be
            // loaded, and hides the spinner once expansion ends or fails.
            String action = intent.getAction();
            // PLAYLIST_LOADED
            if ("com.mivorio.dev130378.app146691.Radio19125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: the service is synced when it has no
                // playlist or holds the old one. getShuffleMode also reads the old playlist, so
                // its shuffle mode carries over.
                final boolean syncWithService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio19125_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    syncWithServicePlaylist(playlist);
                    updateListAdapter(getListView());
                    // The loaded playlist is saved back through the manager, which sets it as the
                    // manager's current playlist again before writing.
                    savePlaylist();
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingFromPlaylist() && audioService.getState()==PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            // PLAYLIST_NOT_LOADED
            else if ("com.mivorio.dev130378.app146691.Radio19125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist to get latest files
                expandPlaylist();
            }
            // PLAYLIST_EXPANDED
            else if ("com.mivorio.dev130378.app146691.Radio19125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncWithService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio19125_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    syncWithServicePlaylist(playlist);
                    updateListAdapter(getListView());
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            }
            // PLAYLIST_SAVED
            else if ("com.mivorio.dev130378.app146691.Radio19125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app146691.Radio19125.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * Asks the manager to load the saved JSON file if it is no older than the given age; the
     * answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev130378.app146691.Radio19125.PlaylistManager.action.LOAD",
            null,
            this,
            Radio19125_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio19125_playlist.json");
        playlistManagerIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(playlistManagerIntent);
    }
    
    /**
     * The manager saves its current playlist, so this playlist is set as current before the intent
     * is sent.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev130378.app146691.Radio19125.PlaylistManager.action.SAVE",
            null,
            this,
            Radio19125_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio19125_playlist.json");
        Radio19125_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }
    
    /**
     * Shows exactly one of play and pause: pause only when visible is true and the service is on
     * this playlist. Example: another screen's playlist playing with visible true still shows
     * play.
     */
    private void setPlayPauseVisibility(boolean visible) {
        boolean showPause = visible && isPlayingFromPlaylist();
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } 
            else {
                playButton.setVisibility(View.VISIBLE);
            }                    
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } 
            else {
                pauseButton.setVisibility(View.GONE);
            }                    
        }
    }
    
    /**
     * One Toast is reused, so quick repeated toggles replace its text instead of queueing several
     * toasts; empty messages are ignored.
     */
    private void showToast(String message) {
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
     * Find "current time" text view when first needed, or fail silently.
     */
    private void setTimeText(String text) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(text);
    	}
    }

    /**
     * The text is kept in statusText even when no view exists, so it is saved to the bundle and
     * restored in onCreate.
     */
    private void setTrackTitle(String text) {
        statusText = text;
    	if (trackTitleView==null) {
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(text);
    	}
    }

    /**
     * Updates title, play time and play/pause buttons from the service
     * when it is playing this playlist.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingFromPlaylist()) {
            if (audioService.hasTrack()) {
	        	// The title is only reloaded after onStop or playTrack dropped the view, so titles
	        	// set by broadcasts are not overwritten on every call.
	        	if (trackTitleView==null) {
	        		setTrackTitle(audioService.getNowPlayingText());
	        	}
                int position = audioService.getPosition();
                if (position != -1) {
                	setTimeText(TimeFormatter.format(position));
                }
                else {
                	setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Show play time as it moves along
                        currentTimeView.removeCallbacks(progressUpdater);
                        // Removing first keeps at most one updater queued, so repeated calls do
                        // not make the ticks run faster.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
            	setTimeText("0:00");
            }
        	// Controls are only touched while the service plays this screen's playlist.
        	setPlayPauseVisibility(audioService.isPlaying());
        }
    }    

    @Override
    public void onClick(View v) {
        // Play, pause and stop act on the bound service; previous and next use the service only
        // when it plays this playlist, otherwise they just move the list's current index; the two
        // indicators cycle shuffle and repeat modes.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service first, then starts its current
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                    Intent serviceIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this, 
                        audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev130378.app146691.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3);

                    // Start service to get playing
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this, 
                        audioService.getClass());

                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this, 
                        audioService.getClass());

                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingFromPlaylist()) {
                    Intent serviceIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this, 
                        audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    // This just shifts the UI
                    playlist.previous();
                    // The adapter is told to redraw so the moved current index becomes visible in
                    // the list.
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingFromPlaylist()) {
                    Intent serviceIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this, 
                        audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    // This just shifts the UI
                    playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL counts as on, so pressing the toggle then
                // switches to SEQUENTIAL.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step; with no playlist the cycle starts from OFF.
                RepeatMode mode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
                switch (mode) {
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
     * If the options menu is not built yet, only the request is stored; onCreateOptionsMenu calls
     * back here once refreshItem exists.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            mStartProgressWhenReady = false;
        }
        else {
            mStartProgressWhenReady = true;
        }
    }
    
    /**
     * Clears both the action view and any pending request, so a later menu rebuild does not
     * restart the spinner.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        mStartProgressWhenReady = false;
    }

}
