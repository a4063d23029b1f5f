/*
 * Shows a radio station playlist as a list, lets the user play, pause, stop and step through it,
 * and offers per-row actions such as track info, sharing, ringtones and cache downloads. The
 * playlist is either built at once from resource arrays or requested from
 * Radio3389_PlaylistManager, which answers by broadcast and hands the result over through its
 * static current playlist. Playback runs in AudioService, bound in onStart and unbound in onStop;
 * commands go to it as start-service intents, and its state broadcasts drive the title, time text,
 * play/pause buttons and a blinking pause indicator. AudioCacheService is bound the same way, and
 * on connection a background task reconciles cache entries with files on disk and with the player
 * state. The track info dialog is a two-step flow: a progress dialog whose preparation starts a
 * metadata task, and a result dialog filled from fields that survive recreation through the saved
 * instance state.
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
 * Implements View.OnClickListener so that the player control buttons found in onCreate and the
 * indicator boxes all route their clicks to onClick, which switches on the view id.
 */
public class Radio3389 extends SherlockListActivity implements View.OnClickListener {
	private static boolean autoStart = true;
	/**
	 * Static, so one styler is shared by every instance of this activity; onCreate asks it for the
	 * "list" style id before the action bar is set up.
	 */
	private static ThemeHelper.ActionBarStyler sActionBarStyle = new ThemeHelper.ActionBarStyler();

	private   ImageButton playButton;
	private   ImageButton pauseButton;
	private   ImageButton stopButton;
	private   TextView titleView;
	private   TextView timeView;
	private   ImageView artView;
	private   SeekBar seekBar;
	/**
	 * Last text passed to setTitleText, kept even when the title view is missing; it is saved
	 * under "StatusText", restored in onCreate, and compared with the no_track string when
	 * playback stops.
	 */
	private   String statusText;

	private   AudioService audioService;
	/**
	 * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
	 * bindService is called, so onStart does not issue a second bind while the first connection is
	 * still pending.
	 */
	private   boolean serviceBound = false;
	private   boolean bindRequested = false;
	/**
	 * Receivers are non-null only between onStart and onStop; onStop unregisters each one and sets
	 * it back to null so the next onStart registers it again.
	 */
	private   AudioServiceReceiver audioReceiver;
	private   AudioCacheService cacheService;
	private   boolean cacheBound;
	private   SetRingtoneReceiver ringtoneReceiver;
	private   PlaylistManagerReceiver playlistReceiver;

	private   Playlist playlist;
	private PlayerType streamType = PlayerType.STREAM;
	
	private   Playlist.PlaylistLoader syncTask;
	private   CacheSyncTask cacheSyncTask;
	/**
	 * List scroll state captured in onSaveInstanceState or onRestoreInstanceState and applied once
	 * in onResume, after which it is cleared so a later resume does not jump back.
	 */
	private   Parcelable savedListState;
	/**
	 * True when the resource arrays must be expanded by the playlist manager; in that case the
	 * playlist arrives by broadcast and is saved through the manager in onStop. Saved and restored
	 * with the instance state.
	 */
	private   boolean playlistExpandable;
	private   boolean retainingInstance;
	/**
	 * Decides whether the refresh item stays in the options menu; onCreateOptionsMenu removes it
	 * when this is false.
	 */
	private   boolean refreshNeeded;
	private   MenuItem refreshItem;
	/**
	 * Added to list row positions to turn them into playlist indices in onListItemClick and the
	 * context menu handlers; at its default of 0 a row position equals its playlist index.
	 */
	private   int listOffset;

    /**
     * Feature switches for the row context menu: ringtone, notification and alarm entries are off,
     * plain sharing is on, and shareProviderEnabled chooses between a ShareActionProvider and
     * removing the share menu item. onContextItemSelected checks the same flags again before
     * acting.
     */
    private   boolean ringtoneEnabled = false;
    private   boolean notificationEnabled = false;
    private   boolean alarmEnabled = false;
    private   boolean shareEnabled = true;
    private   boolean shareProviderEnabled = false;

    private   View trackInfoView;
	/**
	 * showingTrackInfo and the trackInfo strings are the contents of the track info dialog; they
	 * are written by the metadata callbacks, read by onPrepareDialog, and saved and restored so
	 * the dialog shows the same text after recreation. A null or empty string hides its section.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	TrackInfoTask trackInfoTask;
	/**
	 * Track whose info is being fetched; set by context group 6 just before the progress dialog is
	 * shown, cleared when a result arrives or the fetch is cancelled. When restored non-null,
	 * onCreate treats the dialog as open.
	 */
	AudioItem pendingTrack;
	/**
	 * Url whose metadata fetch last failed with a recorded error code; isNewFailure compares
	 * against it so the same stream is not queried again. Volatile makes a write from a task
	 * callback visible to later reads on any thread.
	 */
	volatile String lastFailedUrl;

	/**
	 * progressPending remembers a request to show refresh progress made before the refresh menu
	 * item exists; onCreateOptionsMenu applies it. resumePending, when true, makes
	 * updateListAdapter or onServiceConnected start playing track 0.
	 */
	private   boolean progressPending;
	private   boolean resumePending;

	/**
	 * A single Toast is created lazily and reused by showToast, so a new message replaces the text
	 * of the current one instead of queueing another toast.
	 */
	private   Toast toast = null;
	private   boolean blinkState = false;
	/**
	 * Created while the activity is constructed, so runnables posted to it run on that thread's
	 * looper; the dialog callbacks use it to touch dialogs and views.
	 */
	private   final Handler handler = new Handler();
	/**
	 * Display rotation recorded at the end of onCreate; -1 until then.
	 */
	private   int rotation = -1;
	/**
	 * -1 means the theme has not been looked up yet; onCreate resolves it once and the action bar,
	 * app name and share text use it later.
	 */
	int themeId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);

		// The player controls live in a ViewStub; if the stub exists it is inflated with the radio
		// controls layout, and if inflation returns nothing the stub is hidden instead. The title
		// colour is set in code, and an unparseable colour leaves the layout's own colour.
		final ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if( controlStub != null ) {
			controlStub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID leaves the inflated root with the id set in its own layout.
			controlStub.setInflatedId(View.NO_ID);
			final View controlGroup = controlStub.inflate();
			if( controlGroup == null ) {
				controlStub.setVisibility(View.GONE);
			} else {
				final TextView titleTextView = (TextView) controlGroup.findViewById( R.id.track_title );
				if( titleTextView != null ) {
					try { titleTextView.setTextColor( ColorParser.parse("#bebebe") ); }
					catch( IllegalArgumentException ex ) { }
				}
			}
		}
		
		// Each button is looked up only if it is not already known, and only a button that exists
		// gets this activity as its click listener, so a layout without one of them still works.
		if( playButton == null ) 
			playButton = (ImageButton) findViewById( R.id.play );
		if( playButton != null ) 
			playButton.setOnClickListener(this);
		
		if( pauseButton == null ) 
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if( pauseButton != null ) 
			pauseButton.setOnClickListener(this);

		if( stopButton == null ) 
			stopButton = (ImageButton) findViewById( R.id.stop );
		if( stopButton != null ) 
			stopButton.setOnClickListener(this);

		// Resolved once; a value already set keeps its theme through repeated onCreate calls on
		// the same instance.
		if( themeId == -1 ) 
			themeId = ThemeHelper.getThemeId(this);


		// The action bar is styled only when present; the style id comes from the shared styler
		// and the theme from themeId resolved just above, so these two steps must stay in this
		// order.
		ActionBar actionBar = getSupportActionBar();
		if( actionBar != null ) {
			int actionBarId = sActionBarStyle.getStyle(this, "list");
			ThemeHelper.setupActionBar(actionBar, false, actionBarId);
			ThemeHelper.applyTheme(this, actionBar, this.themeId);
		}
		
		// Registering the list makes a long press on a row call onCreateContextMenu with an
		// AdapterContextMenuInfo for that row.
		ListView listView = getListView();
		registerForContextMenu( listView );
		View frosty = findViewById( R.id.background_frosting );
		if( frosty != null ) frosty.setBackgroundColor( 0x7F333333 );
		
		boolean wasShowingTrackInfo = false;
		// Restores dialog and menu state. wasShowingTrackInfo is also set when a metadata fetch
		// was in progress, because onCreate then loads the saved playlist with a maximum age of 0
		// instead of one day.
		if (savedInstanceState != null) {
			showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"); 
			if( pendingTrack != null ) wasShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if( statusText != null ) setTitleText(statusText);

			// These three flags feed onCreateOptionsMenu and the playlist branch below, so they
			// must be restored before the playlist source is chosen.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// A resume request never survives recreation; it is cleared on every create.
		resumePending = false;

		// When the manager is neither loading nor expanding, the playlist source is chosen now.
		// Expandable arrays trigger a load request with a maximum age of 1000*60*60*24 =
		// 86,400,000 ms (one day), or 0 when the track info dialog was open or being fetched.
		// Otherwise the playlist is built directly from the four resource arrays and bound to the
		// list at once.
		if( !Radio3389_PlaylistManager.isLoadingOrExpanding(this) ) { 
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio3389_track_types, R.array.Radio3389_track_files);
			if( playlistExpandable ) {
				refreshNeeded = true;
				long maxAgeMillis = ( (!showingTrackInfo && !wasShowingTrackInfo) ? 1000*60*60*24 : 0 );
				loadPlaylist( maxAgeMillis );
			} else {
				playlist = new Playlist.PlaylistExpander( this )
									   .setPath( "Radio3389/radio_playlist_146691_130378_3389" )
									   .addTracks( this, R.array.Radio3389_track_files, R.array.Radio3389_track_titles, R.array.Radio3389_track_descriptions, R.array.Radio3389_track_types )
									   .setAdvanceMode( Playlist.AdvanceMode.AUTOMATIC )
									   .setShuffleMode( getShuffleMode() )
									   .setRepeatMode( Playlist.RepeatMode.OFF )
									   .setOwner( this.getClass().getName() )
									   .build();
				updateListAdapter( listView );
			}
		} else { 
			// The manager is busy, so its result will arrive later by broadcast. A fresh start
			// recomputes the expandable and refresh flags from the arrays, while a recreated
			// activity keeps the values restored from the bundle; progress is shown only while
			// expanding.
			if( savedInstanceState == null )
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio3389_track_types, R.array.Radio3389_track_files);
			if( Radio3389_PlaylistManager.isExpanding(this) ) 
				showRefreshProgress();
		}
		
		// While this activity is in front, the hardware volume keys adjust the music stream rather
		// than the ringer.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		
		ActivityHelper.onCreate( this,
		  		   		  (LinearLayout) findViewById(R.id.contentLayout) );

		WindowHelper.setup( this );

		// getDefaultDisplay may return null, in which case rotation stays -1.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if( display != null ) this.rotation = display.getRotation();
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		ActivityHelper.onStart(this);

		ActionBar actionBar = getSupportActionBar();
		ThemeHelper.applyActionBarTheme( actionBar, this.themeId );

		// Bind to Service
		streamType = PodcastPreferences.getPlayMode( this ); 
		// Binds the player with the START action and player type extra 3; BIND_AUTO_CREATE creates
		// the service if it is not running. The connection callback, not this call, sets
		// audioService and serviceBound.
		if( !serviceBound && !bindRequested ) {
			bindRequested = true;
			Intent intent = new Intent( "com.mivorio.dev130378.app146691.audio.action.START",
										null, /* URI - none */
										this, 
										AudioService.class );
			intent.putExtra( "com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3 );
			bindService( intent, 
						 playerConnection, 
						 Context.BIND_AUTO_CREATE );
		}
		// The cache connection loads the cache file and starts a CacheSyncTask when it connects.
		if( !cacheBound )
			bindService( new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE );

		// Register broadcast receivers
		if( audioReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED" );
			filter.addAction("com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146691.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if( audioReceiver != null ) registerReceiver( audioReceiver, filter );
		}
		if( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET" );
			filter.addAction("com.mivorio.dev130378.app146691.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if( ringtoneReceiver != null ) registerReceiver( ringtoneReceiver, filter );
		}
		if( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.mivorio.dev130378.app146691.Radio3389.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction("com.mivorio.dev130378.app146691.Radio3389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app146691.Radio3389.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app146691.Radio3389.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app146691.Radio3389.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if( playlistReceiver != null ) registerReceiver( playlistReceiver, filter );
		}

		// Does nothing until the player service is bound; onServiceConnected calls it again once
		// audioService is set.
		updateNowPlaying();

	}
	
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are re-read after a restart. An EXPANDED manager status starts
		// a new expansion, a SAVED status reloads the saved file with a one-day maximum age, and
		// any other status leaves the current playlist in place.
		if( playlistExpandable ) {
			ActivityHelper.onRestart();
			PlaylistStatus status = Radio3389_PlaylistManager.readStatus(this); 
			if( status == PlaylistStatus.EXPANDED ) 
				expandPlaylist();
			else if( status == PlaylistStatus.SAVED ) 
				loadPlaylist( 1000*60*60*24 );
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied here rather than in onRestoreInstanceState so the list adapter set during
		// onCreate or by a broadcast is already attached.
		if( savedListState != null ) {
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

		// Stores the list position and player state on every pause; updateListAdapter reads
		// listIndex and listTop back when it repositions the list.
		savePlaybackState();
		retainingInstance = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService audioSvc = this.audioService;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding, so a save does not overlap a running expansion.
		if( playlistExpandable && !Radio3389_PlaylistManager.isSavingOrExpanding(this) )
			savePlaylist();

		// Cancelling lets the sync loop stop at its next isCancelled check, and onPostExecute then
		// skips the list refresh.
		if( cacheSyncTask != null ) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Both flags are reset so the next onStart binds again; leaving bindRequested set would
		// block that bind.
		if(serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if( cacheBound ) {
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

		// Nulling titleView makes the next updateNowPlaying look the view up again and rewrite the
		// now-playing title.
		titleView = null;
		seekBar = null;
		
		// Also clears progressPending, so a refresh spinner is not restored when the menu is next
		// built.
		hideRefreshProgress();
		
		ActivityHelper.onStop(this);
	}

	@Override
	protected void onDestroy() {

		ActivityHelper.onDestroy(this);

		super.onDestroy();
		// Stops the pause blink so it no longer toggles the time view after the activity is gone.
		if( blinker != null ) {
			blinker.stop();
		}
		
		AudioService audioSvc = this.audioService;

		// A fetch still running would later post dialog work to this activity; cancelling it and
		// dropping the pending track ends that flow.
		if( trackInfoTask != null ) {
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		pendingTrack = null;

		this.audioService = null;
		
		// Drawables are detached from the art view before the reference is dropped.
		if (artView != null) {
			artView.setImageDrawable(null);
			artView.setBackgroundDrawable(null);
			artView = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Records that the instance is being retained across a configuration change; onPause
		// clears the flag again.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		
		super.onSaveInstanceState(state);
		// The list state is kept in the field as well as the bundle, so onResume can apply it if
		// the activity is resumed without recreation.
		savedListState = getListView().onSaveInstanceState();
		state.putParcelable("listState", savedListState);
		// Stored only when a fetch is pending, so the restore side reads null otherwise.
		if(pendingTrack != null) state.putParcelable("GettingTrackInfo", pendingTrack);
		state.putString("LastBad7Html", lastFailedUrl);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the last
		// stored value is saved unchanged.
		if( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if( scrollView != null ) {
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
		state.putBoolean("StartProgressWhenActionReady", progressPending);
		state.putBoolean("NeedRefreshAction", refreshNeeded);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		// The framework calls this after onStart and before onResume, so the stored state is
		// applied by onResume.
		savedListState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Builds a playlist shell with the same path and modes as onCreate but without tracks,
	 * publishes it through the manager's static setter, and passes the resource array ids so the
	 * manager fills it in the background and saves it afterwards. The result arrives as a
	 * PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent( "com.mivorio.dev130378.app146691.Radio3389.PlaylistManager.action.EXPAND", 
									null, /* URI - none */
									getApplicationContext(), 
									Radio3389_PlaylistManager.class ); 

		Playlist playlist = new Playlist.PlaylistExpander( this )
				   							  .setPath( "Radio3389/radio_playlist_146691_130378_3389" )
											  .setAdvanceMode( Playlist.AdvanceMode.AUTOMATIC )
											  .setShuffleMode( getShuffleMode() )
											  .setRepeatMode( Playlist.RepeatMode.OFF )
											  .setOwner( this.getClass().getName() )
											  .build();
		// If no playlist could be built, the user is told and the list falls back to the current
		// playlist.
		if (playlist != null) {
			Radio3389_PlaylistManager.setCurrentPlaylist( playlist );
			intent.putExtra( "com.mivorio.dev130378.app146691.PlaylistManager.extra.FILES_RES_ID", R.array.Radio3389_track_files );
			intent.putExtra( "com.mivorio.dev130378.app146691.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio3389_track_titles );
			intent.putExtra( "com.mivorio.dev130378.app146691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio3389_track_descriptions );
			intent.putExtra( "com.mivorio.dev130378.app146691.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio3389_track_types );
			intent.putExtra( "com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio3389_playlist.json" );
			intent.putExtra( "com.mivorio.dev130378.app146691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

			startService( intent );
			showRefreshProgress();
		} else {
			Toast.makeText( this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG ).show();
			updateListAdapter( getListView() );
		}
	}

	/**
	 * The adapter is created on the first call and only given the new playlist on later ones, so
	 * the list keeps its adapter object across playlist loads.
	 */
	private void updateListAdapter( ListView listView ) {
		if( listView != null ) {
			if( getListAdapter() == null ) {
				setListAdapter( new PlaylistAdapter( this,
													 playlist,
													 R.layout.audio_list_row_radio3389 ) ); 
			} else {
				PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
				if( listAdapter != null ) listAdapter.setPlaylist( playlist );
			}

			// Reposition the list
			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// Resume playing if requested
			if( resumePending && playlist != null && audioService != null ) {
				boolean playingSelectedTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				if(    audioService.isStopped() 
					|| (audioService.isPaused() && !playingSelectedTrack) ) {
					playTrack(0);
				}
				resumePending = false;
			}
		}
	}
	
	/**
	 * The index is a playlist index and also a list adapter position, so the adapter must be set
	 * before this is called. The service receives autoPlay false and then a play intent carrying
	 * TRACK_INDEX.
	 */
	private void playTrack(int index) {
		if( playlist != null ) playlist.setCurrentIndex(index);
		AudioItem selectedTrack = (AudioItem) getListAdapter().getItem(index); 
		if( selectedTrack != null && audioService != null ) {
			// The playlist and its update go to the service before the play intent, so the service
			// plays this list from the given index.
			audioService.setPlaylist( playlist );
			audioService.updatePlaylist();
			audioService.setAutoPlay( false );
			
			Intent intent = new Intent( audioService.getPlayAction(),
										null, /* URI - none */
										this, 
										audioService.getClass() );
			intent.putExtra( "com.mivorio.dev130378.app146691.extra.TRACK_INDEX", index );
			startService( intent );
			
			// Clearing titleView makes updateNowPlaying refresh the title. When the service is not
			// bound yet, the same play intent is used to bind, and the connection callback
			// refreshes the display instead.
			titleView = null;
			if( !serviceBound ) {
				bindRequested = true;
				bindService( intent, 
							 playerConnection, 
							 Context.BIND_AUTO_CREATE );
			} else {
				updateNowPlaying();
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Example: with listOffset 0, tapping row 4 plays playlist index 4; a negative result is
		// ignored.
		int track = position + listOffset;
		if(track >= 0) {
			playTrack(track);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * The repeat mode is applied to both the service and the local playlist, then stored by enum
	 * name under REPEAT_MODE. A null or empty message, as the options menu passes, shows no toast.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String message ) {
		
		if( audioService != null ) audioService.setRepeatMode( mode );
		if( playlist != null ) playlist.setRepeatMode( mode );
		
        SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev130378.app146691.AudioActivity", MODE_PRIVATE );
        if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}

		if( message != null && message.length() > 0 )
			showToast( message );		
	}
	
	/**
	 * The mode goes to the local playlist and to the service's playlist; after onServiceConnected
	 * adopts the service's list these can be the same object. Stored by enum name under
	 * PLAYLIST_MODE.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String message ) {

		if( playlist != null ) playlist.setShuffleMode( mode );
		Playlist audioSvcPlaylist = ( audioService != null ? audioService.getPlaylist() : null );
		if( audioSvcPlaylist != null ) audioSvcPlaylist.setShuffleMode( mode );
		
        SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev130378.app146691.AudioActivity", MODE_PRIVATE );
        if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}

		if( message != null && message.length() > 0 )
		   	showToast( message );
	}
	
	/**
	 * Looks for the mode first in the local playlist, then in the service, and falls back to
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if( mode == null ) {
			if( playlist != null ) {
				mode = playlist.getShuffleMode();
			} else if( audioService != null ) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	
	/**
	 * Saves the first visible row and the pixel offset of its top edge. Example: row 5 scrolled up
	 * by 20 px gives listIndex 5 and listTop -20, and setSelectionFromTop(5, -20) later restores
	 * that view.
	 */
	private void savePlaybackState() {
        int listIndex = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int listTop = (view == null ? 0 : view.getTop());

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				// Player state and current index are stored only when a playlist exists.
				if( playlist != null ) {
					editor.putString( "playerState", playlist.getPlayerState().name() );
					editor.putInt( "currentTrack", playlist.getCurrentIndex() );
				}
				editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With the share provider enabled, the share item gets a provider with a history file and
		// the intent built now; otherwise the item is removed and sharing stays in the context
		// menu.
		if( shareProviderEnabled ) {
			MenuItem item = menu.findItem( R.id.share );
			if( item != null ) {
				ShareActionProvider shareProvider = (ShareActionProvider) item.getActionProvider();
				if( shareProvider != null ) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					Intent intent = buildShareIntent();
					shareProvider.setShareIntent(intent);
				}
			}
		} else {
			menu.removeItem( R.id.share );
		}
		
		// The default menu is appended after the radio list menu, so its items follow in the menu.
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// The refresh item is kept only when a refresh is possible; a progress request made before
		// the menu existed is applied now that refreshItem is set.
		if( refreshNeeded ) {
			refreshItem = menu.findItem( R.id.refresh );

			if( progressPending )
				showRefreshProgress();
		} else {
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}
		
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle cases leave handled false, so those items are also offered to
		// ThemeHelper.handleOptionsItem and then to the superclass, in that order.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if(audioService != null) {
					Intent intent = new Intent( audioService.getStopAction(), 
												null, /* URI - none */
												this, 
												audioService.getClass() );
					startService( intent );
				}
				handled = true;
				break;
			// The list position is saved before expanding, so the rebuilt list opens at the same
			// row.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				startActivity( buildShareIntent() );
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;
			case R.id.repeat_mode_off:
				if( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
			// Jumps to the service's current track only when the service plays this playlist and
			// has a current index; in every other case, including a missing playlist, the
			// no_current_track toast is shown.
			case R.id.goto_current_track:
				if( playlist != null ) {
					AudioService audioSvc = this.audioService;
					if( isPlayingPlaylist() && audioSvc.hasTrack() && audioSvc.getPlaylist().getCurrentIndex() != -1 ) {
						getListView().setSelection( audioSvc.getPlaylist().getCurrentIndex() );
						handled = true;
						break;
					}
				}
				Toast.makeText( this, 
								R.string.no_current_track, 
								Toast.LENGTH_LONG ).show();
				handled = true;
				break;
		}
		return (handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item));
	}
	
	/**
	 * True only when both the service and a local playlist exist and the service holds the same
	 * playlist; most UI updates in this class are gated on it.
	 */
	private boolean isPlayingPlaylist() {
		return( audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist( audioService.getPlaylist() ) );
	}
	
	@Override
	public void onCreateContextMenu( ContextMenu menu, 
									 View listView, 
									 ContextMenu.ContextMenuInfo menuInfo ) {
		super.onCreateContextMenu(menu, listView, menuInfo);
        
        // The menu info gives the row position; only a valid playlist index gets a menu. Each item
        // keeps the raw row position as its id so the selection handler can recover the row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;
        if( playlist != null && playlist.isValidIndex(index) ) {
			AudioItem track = playlist.getItem( index );
	        
	        if( track != null ) {
				menu.setHeaderTitle( track.getTitle() );
				// Context menu items carry the action in the group id and the list position in the
				// item id. onContextItemSelected adds listOffset to turn the position back into a
				// playlist index. Groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
				// info, 11 download and play, 12 download, 13 cancel, 18 reset position, 19 delete.
				menu.add( 6,
						  info.position,
						  0,
						  R.string.audio_context_menu_track_info );
				// Cache entries only for tracks that can be downloaded.
				if( track.isDownloadable() && !track.getType().isLiveStream() ) {
					menu.add( 11, info.position, 0, R.string.audio_context_menu_download_and_play );
					menu.add( 12, info.position, 0, R.string.audio_context_menu_download );
					menu.add( 13, info.position, 0, R.string.audio_context_menu_cancel_download );
					menu.add( 18, info.position, 0, R.string.audio_context_menu_reset_position );
					menu.add( 19, info.position, 0, R.string.audio_context_menu_delete_download );
				}
			
			} else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );	
			}
	        // The ringtone entry also requires telephony; notification, alarm and share entries
	        // depend only on their flags.
	        if(ringtoneEnabled && isPhoneCapable()) {
	        	menu.add( 1,
	        			  info.position,
	        			  0,
	        			  R.string.audio_context_menu_ringtone );
	        }
			if(notificationEnabled) {
				menu.add( 2, 
						  info.position,
						  0,
						  R.string.audio_context_menu_notification_sound );
			}
			if(alarmEnabled) {
				menu.add( 3, 
						  info.position,
						  0,
						  R.string.audio_context_menu_alarm_sound );
			}
			if(shareEnabled) {
				menu.add( 4, 
						  info.position,
						  0,
						  R.string.audio_context_menu_share );
			}
        }
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		// An item id of -1 carries no row, so it goes to the superclass; otherwise the id is
		// turned back into a playlist index.
		int index = item.getItemId();
		if( index == -1 ) {
			handled = super.onContextItemSelected(item);
		} else {
			index += listOffset;
			
			switch(item.getGroupId()) {
			case 1:
				if( ringtoneEnabled )
					setAsRingtone( index, RingtoneManager.TYPE_RINGTONE );
				break;
				
			case 2:
				if( notificationEnabled )
					setAsRingtone( index, RingtoneManager.TYPE_NOTIFICATION );
				break;
			case 3:
				if( alarmEnabled)
					setAsRingtone( index, RingtoneManager.TYPE_ALARM );
				break;
			case 4:
				if(shareEnabled )
				{
					// The share text is built from the track's title, album, artist, year and url;
					// an empty result is replaced by the listening_to text with the app name.
					Intent intent;
					if( playlist != null ) {
						AudioItem track = playlist.getItem(index);
						if( track != null ) {
							String msgText = buildListeningText(track);
							if( msgText.length() == 0 ) 
								msgText = getString( R.string.listening_to, 
													 ThemeHelper.getAppName(this, this.themeId) );
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, msgText);
						} else {
							intent = null;
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						intent = null;
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if( intent != null ) {
						startActivity( intent );
					}
				}
				break;
			case 6 :
				// Setting pendingTrack before showDialog matters: onPrepareDialog for the progress
				// dialog reads it to start the metadata fetch.
				if( playlist != null ) {
					final AudioItem track = playlist.getItem(index);
					if(track != null) {
						track.getType().isLiveStream();
						pendingTrack = track;
						showDialog( DIALOG_GETTING_TRACK_INFO );
					}
					
				}
				break;
			case 11:
				// Groups 11 and 12 differ only in the autoplay flag. A bound cache service is
				// called directly; otherwise the DOWNLOAD action is sent to AudioCacheService with
				// the track uri and the autoplay extra.
				if( playlist != null ) {
					AudioItem track = playlist.getItem(index);
					if( track != null && track.isDownloadable() && !track.getType().isLiveStream() ) {
						if( cacheService != null ) {
							cacheService.download( track.getUri(), false, true );
						} else {
						   	Intent intent = new Intent( "com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD",
						   							    null, /* URI - none */
														getApplicationContext(), 
														AudioCacheService.class );
							intent.putExtra( "com.mivorio.dev130378.app146691.extra.FROM_URI", track.getUri() );
							intent.putExtra( "com.mivorio.dev130378.app146691.extra.AUTOPLAY", true );
							startService( intent );
						}
					}
				}
				break;
			case 12:
				if( playlist != null ) {
					AudioItem track = playlist.getItem(index);
					if( track != null && track.isDownloadable() && !track.getType().isLiveStream() ) {
						if( cacheService != null ) {
							cacheService.download( track.getUri(), false, false );
						} else {
						   	Intent intent = new Intent( "com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD",
														null, /* URI - none */
														getApplicationContext(), 
														AudioCacheService.class );
							intent.putExtra( "com.mivorio.dev130378.app146691.extra.FROM_URI", track.getUri() );
							intent.putExtra( "com.mivorio.dev130378.app146691.extra.AUTOPLAY", false );
							startService( intent );
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it this item does nothing.
				if( playlist != null && cacheService != null ) {
					AudioItem track = playlist.getItem(index);
					if( track != null )
						cacheService.cancelDownload( track.getUri() );
				}
				break;
			case 14: // Play
			case 15: {
				playTrack(index);
				break;
			}
			// Pause, and stop below, act only when the chosen row is the current track of the
			// playlist the service is playing; any other row is ignored.
			case 16: {
				if( audioService == null ) break;
				boolean playingSelectedTrack = ( playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) );
				if( playingSelectedTrack && playlist.isCurrentIndex(index) ) {
					audioService.updatePlaylist();
					audioService.setAutoPlay( false );
					Intent intent = new Intent( audioService.getPauseAction(), 
												null, /* URI - none */
												this, 
												audioService.getClass() );
					startService( intent );
				}
				break;
			}
			case 17: {
				if( audioService == null ) break;
				boolean playingSelectedTrack = ( playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) );
				if( playingSelectedTrack && playlist.isCurrentIndex(index) ) {
					audioService.updatePlaylist();
					audioService.setAutoPlay( false );
					Intent intent = new Intent( audioService.getStopAction(), 
												null, /* URI - none */
												this, 
												audioService.getClass() );
					startService( intent );
				}
				break;
			}
			// For the current track, playback is reset before its saved position goes back to 0. For
			// any other track, the position is reset only when the cache service is bound. The list
			// is refreshed only when one of these ran.
			case 18: {
				if( audioService == null || playlist == null ) break;
				
				boolean playingSelectedTrack = ( playlist.isSamePlaylist( audioService.getPlaylist() ) );
				boolean changed = false;
				if( playingSelectedTrack && playlist.isCurrentIndex(index) ) {
					// Playing the selected track.
					audioService.updatePlaylist();
					audioService.setAutoPlay( false );
					audioService.reset();
					changed = true;
					
					String sourceUri = playlist.getUri(index);
					if( cacheService != null ) 
						cacheService.setProgress( sourceUri, 0 );

				} else 
				if( cacheService != null ) {
					
					String sourceUri = playlist.getUri(index);
					cacheService.setProgress( sourceUri, 0 );
					changed = true;
				}
				
				if( changed ) {
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if( adapter != null )
						adapter.notifyDataSetChanged();
				}
				break;
			}
			case 19: {
				
				// Deletion goes to the bound cache service, or as a DELETE action intent when the
				// service is not bound.
				if( playlist != null ) {
					AudioItem track = playlist.getItem(index);
					if( track != null ) {
						if( cacheService != null ) {
							cacheService.delete( track.getUri() );
						} else {
						   	Intent intent = new Intent( "com.mivorio.dev130378.app146691.AudioCache.action.DELETE",
						   							    null, /* URI - none */
													    getApplicationContext(), 
													    AudioCacheService.class );
							intent.putExtra( "com.mivorio.dev130378.app146691.extra.FROM_URI", track.getUri() );
							startService( intent );
						}
					} 
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
			}
			// Any handled group marks the item consumed even when its checks skipped the action;
			// unknown groups return the superclass result above.
			handled = true;
		}
		
		return handled;
	}
	
	/**
	 * Called from the metadata callback. The task and pending track are cleared at once, while the
	 * dialog work is posted to the handler so it runs on the handler's thread.
	 */
	private void showTrackInfo( final AudioItem track,
								final ShoutcastInfo shoutcastInfo ) {
		this.trackInfoTask = null;
		this.pendingTrack = null;

		if( this.handler != null ) {
			this.handler.post( new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// With live metadata the title gets the song title after a blank line, for
					// example "Station" + separator + separator + "Song". The status text has five
					// lines: online when status is non-zero and offline otherwise, current and
					// unique listeners, peak, maximum and bitrate.
					if( shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty() ) {
			
						String lineTerminator = System.getProperty("line.separator"); 
						if( shoutcastInfo.getSongTitle().length() > 0 ) { 
							Radio3389.this.trackInfoTitle = 
									track.getTitle() + lineTerminator + 
									lineTerminator + 
									shoutcastInfo.getSongTitle();
							
						} else {
							Radio3389.this.trackInfoTitle = track.getTitle();
						}
			
						Radio3389.this.trackInfoShoutcast =
								(shoutcastInfo.getStatus() != 0? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineTerminator +
								getString(R.string.metadata_current_listeners, shoutcastInfo.getCurrentListeners(), shoutcastInfo.getUniqueListeners()) + lineTerminator +
								getString(R.string.metadata_peak_listeners, shoutcastInfo.getPeakListeners()) + lineTerminator +
								getString(R.string.metadata_max_listeners, shoutcastInfo.getMaxListeners()) + lineTerminator +
								getString(R.string.metadata_bitrate, shoutcastInfo.getBitrate());
					} else {
						Radio3389.this.trackInfoTitle = track.getTitle();
						Radio3389.this.trackInfoShoutcast = "";
					}
		
					// Artist, album and year are blanked so onPrepareDialog hides those sections
					// for streams; the scroll offset resets to the top.
					Radio3389.this.trackInfoArtist = "";
					Radio3389.this.trackInfoAlbum = "";
					Radio3389.this.trackInfoYear = "";
					Radio3389.this.trackInfoDescription = track.getDescription();
					Radio3389.this.trackInfoScrollY = 0;
					Radio3389.this.showingTrackInfo = true;
					showDialog( DIALOG_SHOW_TRACK_INFO );
				
					isNewFailure( track.getUri() );
				}
			});
		}
	}

	/**
	 * True when url is non-null and differs from the last failed url. Example: after "u1" failed,
	 * "u1" gives false and "u2" gives true; a null url gives false.
	 */
	private boolean isNewFailure(String url) {
		return url != null && !url.equals( lastFailedUrl );
	}

	/**
	 * Dialog ids used with showDialog and removeDialog; id 0 is built by DialogFactory.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case 0: {
				dialog = DialogFactory.create(this);
				break;
			}
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset. Both OK and cancel clear
			// showingTrackInfo, so a later save does not mark the dialog as open.
			case DIALOG_SHOW_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = (new AlertDialog.Builder(this))
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										Radio3389.this.showingTrackInfo = false;
							    	}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										Radio3389.this.showingTrackInfo = false;
									}
								 }).create();
				break;
			}
			// Cancelling with the back key stops the running task and removes the dialog, so the
			// next request builds a fresh one and runs onPrepareDialog again.
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if( Radio3389.this.trackInfoTask != null ) {
							Radio3389.this.trackInfoTask.cancel( true );
							Radio3389.this.trackInfoTask = null;
							Radio3389.this.pendingTrack = null;
							removeDialog( DIALOG_GETTING_TRACK_INFO );
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		} 
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch(id) {
			case DIALOG_SHOW_TRACK_INFO: {
				// Each section follows one pattern: a non-empty string shows its heading, rule
				// line and text, and an empty or null string hides all three. The title is the
				// exception and shows track_has_no_title when empty.
				if( showingTrackInfo && trackInfoView != null ) {
					TextView textView;

					textView = (TextView) trackInfoView.findViewById( R.id.title_text );
					if( textView != null ) {
						if( Radio3389.this.trackInfoTitle != null && 
							Radio3389.this.trackInfoTitle.length() > 0 ) {
							textView.setText( Radio3389.this.trackInfoTitle );
						} else {
							textView.setText( getString(R.string.track_has_no_title) );
						}
					}
					
					View heading = trackInfoView.findViewById( R.id.artist_heading );
					View line = trackInfoView.findViewById( R.id.artist_line );
					textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
					if( Radio3389.this.trackInfoArtist != null && 
						Radio3389.this.trackInfoArtist.length() > 0 ) {

						if( heading != null ) heading.setVisibility( View.VISIBLE );
						if( line != null ) line.setVisibility( View.VISIBLE );
						if( textView != null ) {
							textView.setText( Radio3389.this.trackInfoArtist );
							textView.setVisibility( View.VISIBLE );
						}
					} else {
						if( heading != null ) heading.setVisibility( View.GONE );
						if( line != null ) line.setVisibility( View.GONE );
						if( textView != null ) textView.setVisibility( View.GONE );
					}
					
					heading = trackInfoView.findViewById( R.id.album_heading );
					line = trackInfoView.findViewById( R.id.album_line );
					textView = (TextView) trackInfoView.findViewById( R.id.album_text );
					if( Radio3389.this.trackInfoAlbum != null && 
						Radio3389.this.trackInfoAlbum.length() > 0 ) {

						if( heading != null ) heading.setVisibility( View.VISIBLE );
						if( line != null ) line.setVisibility( View.VISIBLE );
						if( textView != null ) {
							textView.setText( Radio3389.this.trackInfoAlbum );
							textView.setVisibility( View.VISIBLE );
						}
					} else {
						if( heading != null ) heading.setVisibility( View.GONE );
						if( line != null ) line.setVisibility( View.GONE );
						if( textView != null ) textView.setVisibility( View.GONE );
					}

					heading = trackInfoView.findViewById( R.id.year_heading );
					line = trackInfoView.findViewById( R.id.year_line );
					textView = (TextView) trackInfoView.findViewById( R.id.year_text );
					if( Radio3389.this.trackInfoYear != null && 
						Radio3389.this.trackInfoYear.length() > 0 ) {

						if( heading != null ) heading.setVisibility( View.VISIBLE );
						if( line != null ) line.setVisibility( View.VISIBLE );
						if( textView != null ) {
							textView.setText( Radio3389.this.trackInfoYear );
							textView.setVisibility( View.VISIBLE );
						}
					} else {
						if( heading != null ) heading.setVisibility( View.GONE );
						if( line != null ) line.setVisibility( View.GONE );
						if( textView != null ) textView.setVisibility( View.GONE );
					}
					
					heading = trackInfoView.findViewById( R.id.shoutcast_heading );
					line = trackInfoView.findViewById( R.id.shoutcast_line );
					textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
					if( Radio3389.this.trackInfoShoutcast != null && 
						Radio3389.this.trackInfoShoutcast.length() > 0 ) {
						if( heading != null ) heading.setVisibility( View.VISIBLE );
						if( line != null ) line.setVisibility( View.VISIBLE );
						if( textView != null ) {
							textView.setText( trackInfoShoutcast );
							textView.setVisibility( View.VISIBLE );
						}
						
					} else {
						if( heading != null ) heading.setVisibility( View.GONE );
						if( line != null ) line.setVisibility( View.GONE );
						if( textView != null ) textView.setVisibility( View.GONE ); 
					}
					
					heading = trackInfoView.findViewById( R.id.description_heading );
					line = trackInfoView.findViewById( R.id.description_line );
					textView = (TextView) trackInfoView.findViewById( R.id.description_text );
					if( Radio3389.this.trackInfoDescription != null && 
						Radio3389.this.trackInfoDescription.length() > 0 ) {

						if( heading != null ) heading.setVisibility( View.VISIBLE );
						if( line != null ) line.setVisibility( View.VISIBLE );
						if( textView != null ) {
							textView.setText( Radio3389.this.trackInfoDescription );
							textView.setVisibility( View.VISIBLE );

							// The scroll is posted so it runs after the dialog lays out its text;
							// scrolling before layout has no content height to move into.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
							if( scrollView != null ) {
								scrollView.post(new Runnable() { 
									public void run() { 
										scrollView.scrollTo( 0, Radio3389.this.trackInfoScrollY ); 
									} 
								});
							}
						}
					} else {
						if( heading != null ) heading.setVisibility( View.GONE );
						if( line != null ) line.setVisibility( View.GONE );
						if( textView != null ) textView.setVisibility( View.GONE );
					}
				}
				break;
			}
			// Runs every time the progress dialog is shown, which is where the fetch starts. Live
			// streams use ShoutcastTask unless their url is the last failure, in which case the
			// dialog opens at once with empty metadata; other tracks read tags from an asset or a
			// remote url.
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem track = pendingTrack;
				if( track != null ) {
					if( track.getType().isLiveStream() ) {
						if( isNewFailure( track.getUri() ) ) {
							pendingTrack = track;
							ShoutcastTask.MetadataCallback callback = new ShoutcastTask.MetadataCallback() {
								@Override
								public void onMetadata(ShoutcastInfo info) {
									showTrackInfo(track, info);
								}

								// Only error codes -3 and -1 record the url as failed, so the next
								// request for that stream skips the query; other codes record
								// nothing.
								@Override
								public void onError(String url, int error) {
									switch(error) {
										case -3:
										case -1: {
											lastFailedUrl = url;
											break;
										}
									}
								}
							};
							// The task is stored so the progress dialog's cancel listener and
							// onDestroy can cancel it.
							ShoutcastTask task = new ShoutcastTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{ track.getUri() });
						} else {
							showTrackInfo(track, ShoutcastInfo.empty());
						}
					} else {
						pendingTrack = track;
						// A null TrackInfo leaves artist, album and year empty, so only the title
						// and description sections show.
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
		    					removeDialog(DIALOG_GETTING_TRACK_INFO);
		    					pendingTrack = null;

		    					Radio3389.this.trackInfoTitle = track.getTitle();
								if( info != null ) {
									Radio3389.this.trackInfoArtist = info.getArtist();
									Radio3389.this.trackInfoAlbum = info.getAlbum();
									Radio3389.this.trackInfoYear = info.getYear();
								} else {
					  				Radio3389.this.trackInfoArtist = "";
					  				Radio3389.this.trackInfoAlbum = "";
					  				Radio3389.this.trackInfoYear = "";
								}
	    						Radio3389.this.trackInfoShoutcast = "";
	    						Radio3389.this.trackInfoDescription = track.getDescription();
					  			Radio3389.this.trackInfoScrollY = 0; // Scroll to top
					  			Radio3389.this.showingTrackInfo = true;
					  			
	    						trackInfoTask = null;
					  			showDialog(DIALOG_SHOW_TRACK_INFO);
							}
						};
						if( track.isAsset() ) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								String url = track.getUri();
								// Asset tracks are opened relative to the playlist folder when one
								// is set; for example folder "f" and uri "a.mp3" open "f/a.mp3".
								String folder = playlist != null ? playlist.getFolder() : null;
								if( folder != null && !"".equals(folder) ) {
									url = folder + "/" + url;
								}
								task.execute(new AssetFileDescriptor[]{ getAssets().openFd(url) });

							} catch(IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrack = null;
								if( handler != null ) {
									handler.post(new Runnable() {
										@Override
										public void run() {
			    							removeDialog(DIALOG_GETTING_TRACK_INFO);
			    							pendingTrack = null;
											trackInfoTask = null;
											Radio3389.this.trackInfoTitle = track.getTitle();
											Radio3389.this.trackInfoArtist = "";
											Radio3389.this.trackInfoAlbum = "";
											Radio3389.this.trackInfoYear = "";
											Radio3389.this.trackInfoShoutcast = "";
											Radio3389.this.trackInfoDescription = track.getDescription();
								  			Radio3389.this.trackInfoScrollY = 0;
								  			Radio3389.this.showingTrackInfo = true;
								  			showDialog(DIALOG_SHOW_TRACK_INFO);
										}
									});
								}
							}
						} else {
 							RemoteInfoTask task = new RemoteInfoTask(callback);
							trackInfoTask = task;
   							task.execute(new String[]{ track.getUri() });
						}
					}
				} else {
					// With no pending track there is nothing to fetch, so the progress dialog is
					// removed and an error toast shown.
					if( handler != null ) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Radio3389.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
					 	});
					}
				}
				break;
			}
		}
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns true when the TelephonyManager is unavailable, and otherwise true for any phone type
	 * except PHONE_TYPE_NONE.
	 */
	private boolean isPhoneCapable() {
		boolean isCapable = true;

		TelephonyManager tm = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
		if( tm != null ) {
			isCapable = ( tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
		}
		return isCapable;
	}

	/**
	 * Requires mounted external storage and a valid index. Live streams are refused for every
	 * type, and a ringtone is refused on a device without telephony; otherwise SetRingtoneService
	 * gets the track, its folder and the RingtoneManager type.
	 */
	private void setAsRingtone( int which, int type ) {
		String externalStorageState = Environment.getExternalStorageState();
		if( Environment.MEDIA_MOUNTED.equals(externalStorageState) ) {
			if( playlist != null ) {
				AudioItem track = null;
				if( playlist.isValidIndex(which) )
					track = playlist.getItem(which);
				if( track != null ) {
					if( track.getType().isLiveStream() ) {
		    			Toast.makeText(this, 
		    						   getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 
		    						   Toast.LENGTH_LONG).show();
					} else if(!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
	    	    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {

						Intent intent = new Intent( this, 
													SetRingtoneService.class );
						intent.putExtra( "com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_ITEM", (Parcelable) track );
						intent.putExtra( "com.mivorio.dev130378.app146691.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder() );
						intent.putExtra( "com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_TYPE", type );
						startService( intent );
					}	
				} else {
					Toast.makeText(Radio3389.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio3389.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} 
		} else {
			// External storage not available
			    Toast.makeText( this, 
			                    getString( R.string.unable_to_set_no_external_storage, 
			                               getRingtoneTypeName( type ) ), 
			                    Toast.LENGTH_LONG ).show();
		}
	}
	
	/**
	 * Accepts only the three RingtoneManager types used by this class; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName = null;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE: typeName = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: typeName = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: typeName = getString(R.string.alarm_sound); break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
			
		}
		return typeName;
	}

    /**
     * Prefers the service's now-playing text, skipped when it equals no_track, followed by a space
     * and the current item's url. Example: text "Morning Show" and uri U give
     * listening_to("Morning Show") + " U". Without a track in the service, the playlist's current
     * item is used, and an empty result falls back to the app name.
     */
    private Intent buildShareIntent() {
		String msg = "";
        String stateText = getString( R.string.no_track );
        if( audioService != null && audioService.hasTrack() ) {
			String title = audioService.getNowPlayingText();
			if( title != null && title.length() > 0 && !title.equals(stateText) )
				msg = getString(R.string.listening_to, title);

			AudioItem pendingTrack = audioService.getCurrentItem();
			if( pendingTrack != null && pendingTrack.hasUrl() ) {
				if( msg.length() > 0 ) msg += " ";
				msg += pendingTrack.getUri();
			}
		} else {
			if( playlist != null && playlist.getCurrentIndex() != -1 ) {
				AudioItem track = playlist.getCurrentItem();
				msg = buildListeningText( track );
			}
		}
		
		if( msg.length() == 0 ) 
			msg = getString(R.string.listening_to, ThemeHelper.getAppName(this, this.themeId));
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
		return intent;
	}
    
    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, then appends the
     * url. Examples: album "A" and year "1999" give "T (A, 1999)"; only artist "B" gives "T (B)".
     * A track without a title uses its url alone, and a null track yields the listening_to text
     * with an empty argument.
     */
    private String buildListeningText(AudioItem track) {
		String title_album_artist = "";
		if( track != null ) {
			title_album_artist = track.getTitle();
			if( title_album_artist != null && title_album_artist.length() > 0 ) {

				String album = track.getAlbum();
				boolean hasAlbum = ( album != null && album.length() > 0 );
				String artist = track.getArtist();
				boolean hasArtist = ( artist != null && artist.length() > 0 );
				String year = track.getYear();
				boolean hasYear = ( year != null && year.length() > 0 );
				
				if( hasAlbum || hasArtist || hasYear ) {
					title_album_artist += " (";
					if( hasAlbum ) {
						title_album_artist += album;
						if( hasArtist ) {
							title_album_artist += ", " + artist;
						}
						if( hasYear ) {
							title_album_artist += ", " + year;
						}
					} else if( hasArtist ) {
						title_album_artist += artist;
						if( hasYear ) {
							title_album_artist += ", " + year;
						}
					} else if( hasYear ) {
						title_album_artist += year;
					}
					title_album_artist += ")";
				}
				
				if( track.hasUrl() ) {
					if( title_album_artist.length() > 0 ) title_album_artist += " ";
					title_album_artist += track.getUri();
				}
			} else {
				String url = track.getUri();
				if( url != null && url.length() > 0 ) {
					title_album_artist = track.getUri();
				} else {
					title_album_artist = "";
				}
			}
		}
		return getString(R.string.listening_to, title_album_artist);
	}
	
	@Override
	public void onClick(View view) { 
		// Play hands the local playlist to the service and plays its current index, or 0 when
		// there is no playlist; pause and stop only send the matching action. Each of these needs
		// a bound service and does nothing otherwise.
		if(view != null) {
			int id = view.getId();
	       	if( id == R.id.play ) {
	    		if( audioService != null ) {
	    			audioService.setPlaylist( playlist );
	    			audioService.updatePlaylist();
    				Intent intent = new Intent( audioService.getPlayAction(), 
  												null, /* URI - none */
	    										this, 
	    										audioService.getClass() );
	    			intent.putExtra( "com.mivorio.dev130378.app146691.extra.TRACK_INDEX", 
	    							 ( playlist != null ? playlist.getCurrentIndex() : 0 ) );
	    			intent.putExtra( "com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 3 );
    				startService( intent );
	    		}
			} else if( id == R.id.pause ) {
	    		if( audioService != null ) {
					Intent intent = new Intent( audioService.getPauseAction(), 
												null, /* URI - none */
												this, 
												audioService.getClass() );
					startService( intent );
	    		}
			} else if( id == R.id.stop ) {
	    		if( audioService != null ) {
					Intent intent = new Intent( audioService.getStopAction(), 
												null, /* URI - none */
												this, 
												audioService.getClass() );
					startService( intent );
	    		}
			} else if( id == R.id.prev ) {
				// Previous and next go to the service only while it plays this playlist; otherwise
				// they just move the local current index and redraw the list without starting
				// playback.
				if( isPlayingPlaylist() ) {
					Intent intent = new Intent( audioService.getPreviousAction(), 
												null, /* URI - none */
												this, 
												audioService.getClass() );
					startService( intent );
	    		} else {
	    		   	if( playlist != null ) {
	    		   		playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if( adapter != null )
							adapter.notifyDataSetChanged();
	    		   	} else {
						Toast.makeText( this, 
										R.string.error_no_playlist, 
										Toast.LENGTH_LONG ).show();
	    		   	}
	    		}
			} else if( id == R.id.next ) {
				if( isPlayingPlaylist() ) {
					Intent intent = new Intent( audioService.getNextAction(), 
												null, /* URI - none */
												this, 
												audioService.getClass() );
					startService( intent );
	    		} else {
	    		   	if( playlist != null ) {
	    		   		playlist.next( Playlist.AdvanceMode.MANUAL );
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if( adapter != null )
							adapter.notifyDataSetChanged();
	    		   	} else {
						Toast.makeText( this, 
										R.string.error_no_playlist, 
										Toast.LENGTH_LONG ).show();
	    		   	}
	    		}
			} else if( id == R.id.indicator_shuffle_box ) {
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
				// with the new state.
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				if( playlistMode == Playlist.ShuffleMode.SEQUENTIAL ) {
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, 
									getString(R.string.audio_shuffle_is_on) );
				} else {
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, 
									getString( R.string.audio_shuffle_is_off ) );
				}
			} else if( id == R.id.indicator_repeat_box ) {
				// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
				// a toast each time; without a playlist it starts from OFF.
				Playlist.RepeatMode repeatMode = ( playlist != null ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF );
				switch( repeatMode ) {
					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, 
								   		getString( R.string.repeat_is_off ) );
						break;
					case OFF: {
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, 
								   		getString(R.string.repeating_current_song) );
						break;											  		   
					}
					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, 
								   		getString(R.string.repeating_all_songs) );
						break;
				}
			}
		}
	}

	/**
	 * If the options menu is not built yet, the request is remembered in progressPending and
	 * applied by onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if( refreshItem != null ) {
	         refreshItem.setActionView( R.layout.actionbar_indeterminate_progress );
			 progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	private void hideRefreshProgress() {
		if( refreshItem != null ) {
			refreshItem.setActionView( null );
		}
		progressPending = false;
	}

	/**
	 * Refreshes the controls only when the bound service plays this playlist. The title is written
	 * only when titleView is null, so it is rewritten after playTrack or onStop cleared the view
	 * reference. A position of -1 shows "0:00".
	 */
	private void updateNowPlaying() {

		if( this.audioService != null && isPlayingPlaylist() ) {

			// Update Track info and Progress Bar
			if( this.audioService.hasTrack() ) {
				if( this.titleView == null ) 
					setTitleText( this.audioService.getNowPlayingText() );
				int pos = this.audioService.getPosition();
				if( pos != -1 ) {
					setTimeText( TimeFormatter.format(pos) );
				} else {
					setTimeText( "0:00" );
				}

				// Callbacks are removed before posting, so at most one progress update is queued
				// on the time view; the updater reschedules itself while playback continues.
				if( this.audioService.isPlaying() && timeView != null) {
					this.timeView.removeCallbacks( progressUpdater );
					this.timeView.postDelayed( progressUpdater, 1000 );
				} 
			} else {
				setTimeText( "0:00" );
			}

			// Update the Play/Pause buttons
			updatePlayPauseButtons( this.audioService.isPlaying() );
		}
	}
	/**
	 * Asks the manager to load the saved JSON playlist, passing the maximum age in milliseconds;
	 * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist( long maxAgeMillis ) {
		Intent intent = new Intent( "com.mivorio.dev130378.app146691.Radio3389.PlaylistManager.action.LOAD", 
									null, /* URI - none */
									this, 
									Radio3389_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio3389_playlist.json" );
		intent.putExtra( "com.mivorio.dev130378.app146691.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( intent );
	}
	
	/**
	 * The playlist is published through the manager's static setter before the SAVE intent is
	 * sent, so the manager saves the current list.
	 */
	private void savePlaylist() {
		Intent intent = new Intent( "com.mivorio.dev130378.app146691.Radio3389.PlaylistManager.action.SAVE", 
									null, /* URI - none */
									this, 
									Radio3389_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev130378.app146691.PlaylistManager.extra.FILENAME", "Radio3389_playlist.json" );
		Radio3389_PlaylistManager.setCurrentPlaylist(playlist); 
		startService( intent );
	}

	// Hands a newly loaded playlist to the audio service, keeping its active track.
	private void syncPlaylistWithService( Playlist newPlaylist ) {
		// When the service's list equals the local one, no index search is needed. Otherwise the
		// service's current item is looked up in the new list, first as an item and then by uri;
		// for example, a station at index 3 that moved to index 5 gets index 5. The playback state
		// is copied before the new list is handed over.
		if( audioService != null && newPlaylist != null ) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if( audioPlaylist != null ) {
				if( !audioPlaylist.isEqualTo( playlist ) ) {
					// Leave the service alone if it holds another playlist
					if( !audioPlaylist.isSamePlaylist( newPlaylist ) )
						return;

					// Find the active track in the new playlist
					int index = audioPlaylist.getCurrentIndex();
					if( index == -1 || !AudioItem.areSame( audioPlaylist.getItem(index), audioService.getCurrentItem() ) ) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if( currentTrack != null ) {
							index = newPlaylist.indexOf( currentTrack );
							if( index == -1 ) {
								index = newPlaylist.indexOfUri( currentTrack.getUri() );
							}
						} else {
							index = -1;
						}
					}
					
					// Set the active track
					if( newPlaylist.isValidIndex(index) ) newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.setPlaybackState( audioService.getState() );
			}
			audioService.setPlaylist( newPlaylist );
			audioService.updatePlaylist();
		}
	}
	
	/**
	 * On connection the display is refreshed and the pause blink started if needed. A non-empty
	 * service playlist that matches the local one is adopted, so both sides share one object; an
	 * empty or missing one is replaced by the local playlist.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName className,
									 	IBinder rawBinder ) {
			audioService = (AudioService) ((ServiceBinder) rawBinder).getService();
			serviceBound = true;
		  	
		  	updateNowPlaying();
	  		if( audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused ) {
	  			if( blinker != null ) blinker.start();
	  		}

	  		if( playlist != null && audioService != null ) {
	  			Playlist audioSvcPlaylist = audioService.getPlaylist();
			  	if( audioSvcPlaylist != null && audioSvcPlaylist.size() != 0) {
			  		// Adopt the service's playlist if it matches
					if( playlist.isSamePlaylist(audioSvcPlaylist) ) {
						playlist = audioSvcPlaylist;
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
						if( adapter != null )
						   	adapter.setPlaylist(audioSvcPlaylist);
					}
				} else {
					audioService.setPlaylist( playlist );
					audioService.updatePlaylist();
					audioService.setAutoPlay(false);
				}

				if( resumePending ) {
	  				playTrack(0);
	  				resumePending = false;
	  			}
		  	}		  	
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared here; the next onStart tests it before binding again.
			serviceBound = false;
		}
	};

	/**
	 * Null or empty text shows nothing; otherwise the shared toast gets the new text and is shown
	 * again.
	 */
	private void showToast( String text ) {
		if( text != null && text.length() > 0 ) {
			if( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if( toast != null ) {
				toast.setText( text );
				toast.show();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause while the service is playing this playlist,
	 * play in every other case, including playback of another list.
	 */
	private void updatePlayPauseButtons( boolean playing ) {
	  	boolean playingSelectedTrack = ( playing && isPlayingPlaylist() );
	  	
	  	if( playButton == null ) playButton = (ImageButton) findViewById( R.id.play );
   		if( playButton != null ) {
   			if( playingSelectedTrack )
   				playButton.setVisibility(View.GONE);
   			else
   				playButton.setVisibility(View.VISIBLE);
   		}
   		
		if( pauseButton == null ) pauseButton = (ImageButton) findViewById( R.id.pause );
   		if( pauseButton != null ) {
   			if( playingSelectedTrack )
   				pauseButton.setVisibility(View.VISIBLE);
   			else
   				pauseButton.setVisibility(View.GONE);
   		}
	}
	
	/**
	 * Toggles the time view between visible and invisible on each tick. It is started when
	 * playback pauses, and Preparing, Playing and Stopped stop it and force the time view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(
		new Runnable() {
			@Override
			public void run() {
				if( timeView != null ) {
					if( blinkState )
						timeView.setVisibility(View.VISIBLE);
					else
						timeView.setVisibility(View.INVISIBLE);
					blinkState = !blinkState;
				}
			}
		}
	);

	private void setTimeText( String text ) {
		if( timeView == null ) 
			timeView = (TextView) findViewById( R.id.time_current );
		if( timeView != null )
			timeView.setText( text );
	}

	/**
	 * The text is recorded in statusText before the view lookup, so it is saved and restored even
	 * when the title view does not exist.
	 */
	private void setTitleText( String text ) {
		statusText = text; 
		if( titleView == null ) 
			titleView = (TextView) findViewById( R.id.track_title );
		if( titleView != null ) 
			titleView.setText( text );
	}

	/**
	 * Updates the seek bar and time text from the service position and posts itself again after
	 * 1000 ms while the service is playing. The chain ends on the first run that finds playback
	 * stopped or paused.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if( audioService != null ) {
				if( seekBar != null ) {
					int seekPosition = audioService.getPosition();
					if( seekPosition != -1 ) {
						seekBar.setProgress(seekPosition);
						setTimeText( TimeFormatter.format(seekPosition) );
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText( "0:00" );
					}
					
			    	if( audioService.isPlaying() )
						seekBar.postDelayed( progressUpdater, 1000);
				} else {
					int currentPosition = audioService.getPosition();
					if( currentPosition != -1 ) {
						setTimeText( TimeFormatter.format(currentPosition) );
					} else {
						setTimeText( "0:00" );
					}
					
					if( audioService.isPlaying() ) {
						timeView.postDelayed( progressUpdater, 1000);
					} 
				}
			}
		}
	};

	/**
	 * Reconciles the cache with the playlist on a background thread; the activity field must be
	 * set before execute. It returns whether any entry changed, and onPostExecute refreshes the
	 * list on the UI thread only when that is true and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
		Radio3389 activity;

		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected Boolean doInBackground(Void... args) {
			boolean dataSetChanged = false;
			if( activity.playlist != null && activity.cacheService != null ) {
				
				boolean persistCache = CachePrefs.isCacheEnabled();
				boolean autoCacheNext = CachePrefs.isAutoDownloadEnabled();
				if( activity.audioService != null ) {
					boolean playingSelectedTrack = ( activity.playlist != null && activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() ) );
					// When the service plays another playlist, tracks are compared with an empty
					// item instead of the service's current one.
					AudioItem currentTrack = ( playingSelectedTrack ? activity.audioService.getCurrentItem() : AudioItem.empty() );  
					int n = activity.playlist.size();
					for( int i = 0; i < n && !isCancelled(); i++ ) {
						AudioItem track = activity.playlist.getItem(i);
						if( track != null ) {
							String sourceUri = track.getUri();
							boolean trackIsCurrent = track.isSameAs(currentTrack); 
							if( activity.cacheService.contains(sourceUri) ) {
								CacheItem cacheItem = activity.cacheService.getItem(sourceUri);
								if( cacheItem.isCached() ) {
									// The file check needs caching enabled, a non-empty uri and an
									// existing file; with caching disabled every entry marked
									// cached is set back to uncached.
									boolean cacheFileExists = ( persistCache 
																	&& activity.cacheService != null
																	&& sourceUri != null 
																	&& sourceUri.length() > 0 
																	&& new File(activity.cacheService.getPath(sourceUri)).exists() );
									if( !cacheFileExists ) {
										activity.cacheService.setCached( sourceUri, false );
										dataSetChanged = true;
									}
								}
								
								CacheItem.CacheState state = cacheItem.getState();
								// With auto-download on, queued entries start downloading;
								// otherwise PLAYING or STREAMING entries that are not the
								// service's current track are set to STOPPED.
								if( autoCacheNext && state == CacheItem.CacheState.QUEUED ) {
									if( track.isDownloadable() && !track.getType().isLiveStream() ) {
										activity.cacheService.download( track.getUri(), false, false );
									}
								} else 
								if(    state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING ) {
									if( !playingSelectedTrack || !trackIsCurrent ) {
										activity.cacheService.setState( sourceUri, CacheItem.CacheState.STOPPED );
										dataSetChanged = true;
									}
								}
							}
							// The current track's entry mirrors the player: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED while paused.
							if( playingSelectedTrack && trackIsCurrent ) {
								if( activity.audioService.isPlaying() ) {
									if( activity.audioService.isStreaming() ) {
										activity.cacheService.setState( sourceUri, CacheItem.CacheState.STREAMING );
										dataSetChanged = true;
									} else {
										activity.cacheService.setState( sourceUri, CacheItem.CacheState.PLAYING );
										dataSetChanged = true;
									}
								} else if( activity.audioService.isPaused() ) {
									activity.cacheService.setState( sourceUri, CacheItem.CacheState.PAUSED );
									dataSetChanged = true;
								}
							}
						}
					}
				} else {
					// Without the player service only the cached-file check runs, since there is
					// no current track to compare against.
					int n = activity.playlist.size();
					for( int i = 0; i < n && !isCancelled(); i++ ) {
						AudioItem track = activity.playlist.getItem(i);
						if( track != null ) {
							String sourceUri = track.getUri();
							boolean cached = activity.cacheService.contains(sourceUri);
							if( cached ) {
								CacheItem cacheItem = activity.cacheService.getItem(sourceUri);
								if( cacheItem.isCached() ) {
									boolean cacheFileExists = ( persistCache 
																	&& activity.cacheService != null 
																	&& sourceUri != null 
																	&& sourceUri.length() > 0 
																	&& new File(activity.cacheService.getPath(sourceUri)).exists() );
									if( !cacheFileExists ) {
										activity.cacheService.setCached( sourceUri, false );
										dataSetChanged = true;
									}
								}
							}
						}
					}
				}
			} else {
				if( activity.playlist != null ) {
					AudioCacheService service = activity.cacheService;
				}
			}
			
			
			return Boolean.valueOf(dataSetChanged);
		}
		
		@Override
		protected void onPostExecute(Boolean dataSetChanged) {
			if( !isCancelled() && dataSetChanged ) {
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Ignores every broadcast unless the service is playing this playlist, so another list's
	 * playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playingSelectedTrack = isPlayingPlaylist();
			if( playingSelectedTrack ) {
				if( "com.mivorio.dev130378.app146691.broadcast.STATE_CHANGED".equals(action) ) {

					// Update the state
					String stateName = intent.getStringExtra( "com.mivorio.dev130378.app146691.extra.STATE" );
				  	@SuppressWarnings("unused")
					int playerType = intent.getIntExtra( "com.mivorio.dev130378.app146691.extra.PLAYER_TYPE", 0 ); 
					// The state extra must be a PlaybackState constant name; Enum.valueOf throws
					// for an unknown or null name.
					switch(AudioService.PlaybackState.valueOf(stateName)) {
						case Preparing: {
							if( audioService != null )
							    setTitleText( audioService.getNowPlayingText() );
							updatePlayPauseButtons(true);
							if( blinker != null && timeView != null ) {
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
		  					if( seekBar != null ) {
		  						seekBar.setProgress(0);
		  					}
							setTimeText("0:00");
							break;
						}
						case Playing: {
							updateNowPlaying();
							updatePlayPauseButtons(true);
							if( blinker != null && timeView != null ) {
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						case Paused: {
							updatePlayPauseButtons(false);
				  			if( blinker != null ) {
				  				blinker.start();
				  			}
							break;
						}
						case Stopped: {
							// Update track progress bar.
		  					if( seekBar == null ) 
		  						seekBar = (SeekBar) findViewById( R.id.seekbar );
		  					if( seekBar != null ) {
		  						seekBar.setProgress(0);
		  					}
							setTimeText( "0:00" );
							updatePlayPauseButtons(false);
				  			if( blinker != null && timeView != null ) { 
				  				blinker.stop();
								timeView.setVisibility(View.VISIBLE);
				  			}
				  			// On stop the title is cleared unless it already shows no_track.
				  			if( statusText != null && !statusText.equals( getString(R.string.no_track) ) )
				  				setTitleText( "" );
							break;
						}
					}
					
					// Redraws the list after any state change so rows reflect the new playback
					// state.
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if( adapter != null )
						adapter.notifyDataSetChanged();

				} else if( "com.mivorio.dev130378.app146691.broadcast.POSITION_CHANGED".equals(action) ) {
					// Update track progress bar.
					if( seekBar != null ) {
						int seekPosition = intent.getIntExtra( "com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0 );
						seekBar.setProgress(seekPosition);
						setTimeText( TimeFormatter.format(seekPosition) );
					} else {
						int currentPosition = intent.getIntExtra( "com.mivorio.dev130378.app146691.extra.SEEK_POSITION", 0 );
						setTimeText( TimeFormatter.format(currentPosition) );
					}
				} else if( "com.mivorio.dev130378.app146691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
					// Update track text in the title bar
					String trackTitle = intent.getStringExtra( "com.mivorio.dev130378.app146691.extra.NOW_PLAYING_TEXT" );
					// An empty text shows no_track; while the service is stopped, any other text
					// is replaced by an empty title unless no_track is already shown.
					if( trackTitle == null || trackTitle.length() == 0 ) {
						trackTitle = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						String stateText = getString(R.string.no_track);

						if (statusText != null && !statusText.equals(stateText)) {
							trackTitle = "";
						}

					}
					setTitleText( trackTitle );
				
				} else if( "com.mivorio.dev130378.app146691.broadcast.TRACK_CHANGED".equals(action) ) {
					// Nothing to do for track changes
				} else if( "com.mivorio.dev130378.app146691.broadcast.ERROR".equals(action) ) {
					String error = intent.getStringExtra( "com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE" );
	    			if( error != null ) {
						setTitleText( error );
	    			}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( "com.mivorio.dev130378.app146691.SetRingtoneService.RINGTONE_SET".equals(action) ) {
				// Do nothing
			} else if( "com.mivorio.dev130378.app146691.SetRingtoneService.ERROR".equals(action) ) {
				// Do nothing
			}
				
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// playingSelectedTrack is worked out before the playlist is replaced: true when the
			// service has no playlist or holds the same one. The loaded list gets repeat OFF,
			// keeps the current shuffle mode, is synced with the service, shown, and saved back
			// through the manager.
			if( "com.mivorio.dev130378.app146691.Radio3389.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// The playlist has been loaded from the local storage.
				boolean playingSelectedTrack = ( audioService != null && ( audioService.getPlaylist() == null ||
																		   audioService.getPlaylist().isSamePlaylist(playlist) ) );
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode(); 
				
				Playlist audioSvcPlaylist = Radio3389_PlaylistManager.getCurrentPlaylist();
				if( audioSvcPlaylist != null ) {
					playlist = audioSvcPlaylist;
					playlist.setRepeatMode( repeatMode );
					playlist.setShuffleMode( shuffleMode );
					
					// Sync the playlist with the audio service's playlist.
					syncPlaylistWithService( playlist );
					
					updateListAdapter( getListView() );
	
					// Save the playlist to the local storage
					savePlaylist();
	
					// The service gets the new list again only when it had none or held this
					// playlist, followed by the display refresh and blink check from
					// onServiceConnected.
					if( playingSelectedTrack ) {
						audioService.setPlaylist( playlist );
						audioService.updatePlaylist();
					}
					
				  	updateNowPlaying();

			  		if( audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused ) {
			  			if( blinker != null ) blinker.start();
			  		}
				}
			} else if( "com.mivorio.dev130378.app146691.Radio3389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// No usable saved playlist, so the list is rebuilt by expanding the resource
				// arrays.
				expandPlaylist();

			} else if( "com.mivorio.dev130378.app146691.Radio3389.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				// The playlist has been expanded.
				boolean playingSelectedTrack = ( audioService != null && 
										  		 ( audioService.getPlaylist() == null ||
										  		   audioService.getPlaylist().isSamePlaylist(playlist) ) );
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode(); 
				
				Playlist audioSvcPlaylist = Radio3389_PlaylistManager.getCurrentPlaylist();
				if( audioSvcPlaylist != null ) {
					playlist = audioSvcPlaylist;
					playlist.setRepeatMode( repeatMode );
					playlist.setShuffleMode( shuffleMode );
					
					// Sync the playlist with the audio service's playlist.
					syncPlaylistWithService( playlist );
					
					updateListAdapter( getListView() );
	
					if( playingSelectedTrack ) {
						audioService.setPlaylist( playlist );
						audioService.updatePlaylist();
					}
				}
				
				hideRefreshProgress();

			} else if( "com.mivorio.dev130378.app146691.Radio3389.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
				// Activity doesn't care when the playlist is saved

			} else if( "com.mivorio.dev130378.app146691.Radio3389.PlaylistManager.broadcast.ERROR".equals(action) ) {
				// Only ERROR_EXPANDING changes the UI by hiding the refresh spinner; the status
				// extra must name a PlaylistStatus constant.
				String stateName = intent.getStringExtra( "com.mivorio.dev130378.app146691.PlaylistManager.extra.STATUS" );
				if( stateName != null ) {
					switch( PlaylistStatus.valueOf(stateName) ) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		Radio3389 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Radio3389 owner = activity;
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName className, IBinder rawBinder ) {
			cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).getService();	
			cacheBound = true;
			// The cache is loaded as soon as the service binds, so later contains and getItem
			// calls see saved entries.
			cacheService.setItem( "Radio3389_cache.dat" );
			// A new sync task is started on each connection with a reference to this activity, and
			// onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio3389.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clears the bound flag so the next onStart binds the cache service again.
			cacheBound = false;
			syncTask = null;
		}
	};
	
}
