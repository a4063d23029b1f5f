/*
 * Drives playback of a Playlist. Start commands and bound callers pick a track, and playCurrent
 * prepares a fresh AudioPlayer from an asset, a cached copy or the URL. onPrepared then starts it.
 * MediaPlayer callbacks count only when they come from the current player. Completion advances the
 * playlist; an error stops the service and posts an error notification. Every state, track and
 * position change is broadcast inside the app. Audio focus is requested on start and given back on
 * stop or a user pause. Subclasses hook into releases, pauses, stops, skips and track changes.
 */
package com.mivorio.dev130378.app146691;

import java.io.File;
import java.io.IOException;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays a station's playlist one track at a time and broadcasts its state, position and title.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	public enum FocusState { NoFocus, Focused }

	private static final String ACTION = "com.mivorio.dev130378.app146691.audio.action.";
	private static final String BROADCAST = "com.mivorio.dev130378.app146691.broadcast.";
	private static final String EXTRA = "com.mivorio.dev130378.app146691.extra.";
	/**
	 * The prefix of the cache service's download results. DOWNLOADED and ALREADY_IN_CACHE are both
	 * heard, so an auto-play request plays even when no download was needed.
	 */
	private static final String CACHE_BROADCAST = "com.mivorio.dev130378.app146691.AudioCache.broadcast.";
	// The screens save their repeat and shuffle modes here.
	private static final String PREFS = "com.mivorio.dev130378.app146691.AudioActivity";
	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1, ERROR_NOTIFICATION_ID = 2;

	/**
	 * Null while no track is being prepared or played. It is replaced for every track by
	 * playCurrent and cleared by releasePlayer.
	 */
	AudioPlayer player;
	PlaybackState playbackState = PlaybackState.Stopped;
	FocusState focusState = FocusState.NoFocus;
	AudioFocusHelper audioFocusHelper;

	private Playlist playlist;
	private AudioItem currentItem;
	// Whether the current item plays from its copy in the cache.
	private boolean fromCache;
	private boolean autoPlay;
	private NotificationManager notificationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Broadcasts the position in whole seconds once a second, and reposts itself only while
	 * playing. For example, 83500 ms goes out as 83. Once playback stops being Playing, the chain
	 * ends by itself. Pause and release also remove the chain explicitly.
	 */
	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			if (isPlaying()) {
				send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
				handler.postDelayed(this, 1000);
			}
		}
	};

	// Posted by updatePlaylist, so that setAutoPlay(false) right after it still prevents playback.
	private final Runnable autoPlayer = new Runnable() {
		@Override
		public void run() {
			// The checks run again when the task fires, because the state may have changed since
			// it was posted.
			if (autoPlay && isStopped() && playlist != null && playlist.getCurrentItem() != null) {
				playCurrent();
			}
		}
	};

	// Plays the track of a download asked for with AUTOPLAY, once the cache holds it.
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)) {
				return;
			}
			String uri = intent.getStringExtra(EXTRA + "FROM_URI");
			// A URI missing from the held playlist, or no playlist at all, is played as a new
			// one-track playlist. That replaces the held playlist.
			int index = playlist != null ? playlist.indexOfUri(uri) : -1;
			if (index != -1) {
				playlist.setCurrentIndex(index);
				playCurrent();
			} else {
				handleUrl(new Intent(null, Uri.parse(uri)));
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		audioFocusHelper = new AudioFocusHelper(this, this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26 on. Low importance keeps the ongoing
		// playback notification silent.
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		// The soundboard plays its own sounds, not the stations' downloads.
		if (!(this instanceof SoundboardService)) {
			IntentFilter filter = new IntentFilter(CACHE_BROADCAST + "DOWNLOADED");
			filter.addAction(CACHE_BROADCAST + "ALREADY_IN_CACHE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// From API 33 a dynamically registered receiver must declare whether it is exported.
			// This one is not.
			if (Build.VERSION.SDK_INT >= 33) {
				registerReceiver(cacheReceiver, filter, RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(cacheReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// A null intent or an unknown action does nothing.
			if (getPlayAction().equals(action)) {
				handlePlay(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getPreviousAction().equals(action)) {
				if (playlist != null && playlist.previous()) {
					playCurrent();
				}
			} else if (getNextAction().equals(action)) {
				skip();
			} else if (getRewindAction().equals(action)) {
				rewind();
			}
		}
		// If the system kills the service, it is not restarted; playback resumes only on a new
		// command.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onDestroy() {
		// Removes the position ticker and any pending autoPlayer, so neither runs after the
		// service is gone.
		handler.removeCallbacksAndMessages(null);
		if (!(this instanceof SoundboardService)) {
			// Mirrors onCreate: only a service that registered the receiver unregisters it.
			unregisterReceiver(cacheReceiver);
		}
		releasePlayer();
		notificationManager.cancel(getNotificationId());
		abandonFocus();
		super.onDestroy();
	}

	/* The playlist */

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Hands over a playlist; updatePlaylist then takes it over. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Takes over the playlist it holds, with the saved repeat and shuffle modes. The current track
	 * plays on; playback starts only with the auto-play flag set, after the caller has returned.
	 */
	public void updatePlaylist() {
		// Without a playlist there is nothing to configure. Even the auto-play post is skipped.
		if (playlist == null) {
			return;
		}
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		Playlist.RepeatMode repeatMode = savedMode(prefs, "REPEAT_MODE", Playlist.RepeatMode.class);
		if (repeatMode != null) {
			playlist.setRepeatMode(repeatMode);
		}
		Playlist.ShuffleMode shuffleMode = savedMode(prefs, "PLAYLIST_MODE", Playlist.ShuffleMode.class);
		// Setting the shuffle mode makes a new playing order, so only a change is set.
		if (shuffleMode != null && shuffleMode != playlist.getShuffleMode()) {
			playlist.setShuffleMode(shuffleMode);
		}
		// The playlist learns the service's current state, because the state is otherwise pushed
		// to it only on changes.
		playlist.setPlaybackState(playbackState);
		if (autoPlay) {
			// Posted rather than run directly. The auto-play decision is made after the current
			// call returns, so a setAutoPlay(false) made in between still counts.
			handler.post(autoPlayer);
		}
	}

	private static <E extends Enum<E>> E savedMode(SharedPreferences prefs, String key, Class<E> type) {
		try {
			// A missing key reads as "", and valueOf then throws. Missing or unknown saved names
			// therefore give null, and the playlist keeps its current mode.
			return Enum.valueOf(type, prefs.getString(key, ""));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** When false (the default), handing over a playlist never starts playback. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// With no playlist, SEQUENTIAL is reported.
		return playlist != null ? playlist.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/* State */

	public PlaybackState getState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/** True while a track is preparing, playing or paused. */
	public boolean hasTrack() {
		return playbackState != PlaybackState.Stopped;
	}

	/** True while playing a track from the network. */
	public boolean isStreaming() {
		return isPlaying() && currentItem != null && !currentItem.isAsset() && !fromCache;
	}

	/** The position of the playing or paused track in seconds, -1 when there is none. */
	public int getPosition() {
		// Only playing or paused tracks report a position; preparing and stopped give -1. For
		// example, 83500 ms becomes 83.
		return player != null && (isPlaying() || isPaused()) ? player.getPosition() / 1000 : -1;
	}

	/** The item being played, null when stopped. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The current track's title, or the no_track text when stopped. */
	public String getNowPlayingText() {
		// A preparing track counts as having a track, so its title shows before playback starts.
		return hasTrack() ? getCurrentTitle() : getString(R.string.no_track);
	}

	/** The current item's title, its URI when untitled, "" without an item. */
	String getCurrentTitle() {
		if (currentItem == null) {
			return "";
		}
		return currentItem.getTitle().length() > 0 ? currentItem.getTitle() : currentItem.getUri();
	}

	/* Actions */

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	/** Skipping is moving to the next track. */
	public String getSkipAction() {
		return ACTION + "NEXT";
	}

	/** Restarts the current track at 0; not the previous track. */
	public String getRewindAction() {
		return ACTION + "REWIND";
	}

	int getNotificationId() {
		return NOTIFICATION_ID;
	}

	int getErrorNotificationId() {
		return ERROR_NOTIFICATION_ID;
	}

	/* Playback */

	/**
	 * Plays track TRACK_INDEX of the held playlist (its current track when the index is invalid).
	 * The track being played goes on, or resumes when paused.
	 */
	void handlePlay(Intent intent) {
		if (playlist == null) {
			return;
		}
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		if (!playlist.isValidIndex(index)) {
			// An invalid index falls back to the current one. A current index of -1 becomes 0, the
			// first track.
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		// Asking for the track that is already loaded does not prepare it again. A paused track
		// resumes, and a preparing or playing one is left as it is.
		if (player != null && item.isSameAs(currentItem)) {
			if (isPaused()) {
				startPlayback();
			}
		} else {
			playCurrent();
		}
	}

	/** Plays the URL of the intent's data as a playlist of one file. */
	void handleUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			// The URL serves as the playlist name, the track's URI and its title. Its type name is
			// "file", so it is treated as a downloadable remote file.
			playlist = new Playlist.PlaylistExpander(url, url)
				.addTracks(new String[] { url }, new String[] { url }, new String[] { "" }, new String[] { "file" })
				.build();
			playlist.setCurrentIndex(0);
			playCurrent();
		}
	}

	/** Prepares the playlist's current track, from its copy when the cache holds one; onPrepared starts it. */
	private void playCurrent() {
		// Any earlier player is released first, so its late callbacks fail the wraps check.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		if (currentItem == null) {
			stop();
			return;
		}
		// Listeners hear of the new track and the Preparing state before preparation starts. The
		// now-playing text is sent after the state changes, so hasTrack is already true and the
		// new title goes out.
		onTrackChanged(currentItem.getUri());
		send(new Intent(BROADCAST + "TRACK_CHANGED"));
		setPlaybackState(PlaybackState.Preparing);
		sendNowPlayingText();
		// Live streams get a player that does not support seeking, which turns rewind into a
		// no-op.
		player = new AudioPlayer(this, !currentItem.getType().isLiveStream());
		// The cache is read through AudioCacheService.running. When that is null, an empty item
		// means no cached copy.
		CacheItem cached = AudioCacheService.running != null ? AudioCacheService.running.getItem(currentItem.getUri()) : CacheItem.empty();
		String copy = cached.path;
		// The copy is used only if the entry is marked cached, has a path and the file still
		// exists. Otherwise the URL is streamed.
		fromCache = cached.isCached() && copy.length() > 0 && new File(copy).exists();
		try {
			if (currentItem.isAsset()) {
				// Asset URIs are relative to the playlist's folder; for example, folder "s1" and
				// URI "a.mp3" open "s1/a.mp3".
				player.prepare(getAssets().openFd(playlist.getFolder() + "/" + currentItem.getUri()));
			} else if (fromCache) {
				player.prepare(copy);
			} else {
				player.prepare(currentItem.getUri());
			}
		} catch (IOException e) {
			// An unopenable asset or a rejected data source stops playback and reports the error,
			// as a MediaPlayer error would.
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Ignores a prepare that finishes for a player already released by a later track change.
		if (player != null && player.wraps(mediaPlayer)) {
			startPlayback();
		}
	}

	/** Starts or resumes the prepared player. */
	void startPlayback() {
		if (player == null) {
			return;
		}
		// Focus is requested before start, but start runs whether or not focus was granted.
		requestFocus();
		player.start();
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		onTrackChangedAt(currentItem.getUri(), player.getPosition());
		// Removing any pending tick before posting keeps exactly one ticker chain running, even
		// when a paused track is resumed.
		handler.removeCallbacks(positionTicker);
		handler.post(positionTicker);
	}

	/** Pauses a playing track; the user's pause also gives up audio focus. */
	void pause(boolean abandonFocus) {
		if (player == null || !isPlaying()) {
			return;
		}
		player.pause();
		handler.removeCallbacks(positionTicker);
		setPlaybackState(PlaybackState.Paused);
		// The ongoing notification is shown only while playing, so pausing removes it.
		notificationManager.cancel(getNotificationId());
		if (abandonFocus) {
			abandonFocus();
		}
		onPlaybackPaused();
	}

	/** Pauses for another player (focus loss); the focus request stays registered. */
	void pauseIfPlaying() {
		if (isPlaying()) {
			pause(false);
		}
	}

	/** A paused service plays the intent's track (resuming it when it is the paused one). */
	void playIfPaused(Intent intent) {
		if (isPaused()) {
			handlePlay(intent);
		}
	}

	/** Moves to the next track and plays it; at the end of a list that does not repeat, nothing. */
	void skip() {
		// MANUAL marks this as a user skip. The playlist's own rules decide what the next track
		// is, and false means there is none.
		if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
			onPlaybackSkipped();
			playCurrent();
		}
	}

	/** Restarts the current track at 0. */
	void rewind() {
		// Works only on a playing or paused track whose player can seek. A live stream or a
		// preparing track is left unchanged.
		if (player != null && (isPlaying() || isPaused()) && player.supports(AudioPlayer.PlayerControl.SEEK_TO)) {
			player.seekTo(0);
			onTrackChangedAt(currentItem.getUri(), 0);
			send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", 0));
		}
	}

	/** Releases the current track's player, so that the track starts again from 0. */
	public void reset() {
		releasePlayer();
		currentItem = null;
		// With currentItem null and the state Stopped, the now-playing text sent next is the
		// no_track text.
		setPlaybackState(PlaybackState.Stopped);
		notificationManager.cancel(getNotificationId());
		sendNowPlayingText();
	}

	void stop() {
		reset();
		abandonFocus();
		onPlaybackStopped();
		// Called last, after reset, focus release and the subclass hook have run.
		stopSelf();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (player == null || !player.wraps(mediaPlayer)) {
			return;
		}
		// AUTOMATIC marks the end of a track. When the playlist has no next track, playback stops
		// and the service ends.
		if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		if (player != null && player.wraps(mediaPlayer)) {
			fail();
		}
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion for it.
		return true;
	}

	/** Stops and reports that the current track cannot be played. */
	private void fail() {
		// The message is built before stop, because stop clears currentItem and the title would
		// then be "".
		String message = getString(R.string.error_playing_track, getCurrentTitle());
		stop();
		// A separate notification id, so the error stays visible after the playback notification
		// is cancelled.
		notificationManager.notify(getErrorNotificationId(), notification(message, android.R.drawable.stat_notify_error, false));
		send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionTicker);
		if (player != null) {
			player.release();
			player = null;
			// The hook runs only when a player existed, not on every call.
			onPlaybackReleased();
		}
	}

	/* Audio focus */

	void requestFocus() {
		// Skipped when already focused, so repeated starts do not request focus again.
		if (focusState != FocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
			focusState = FocusState.Focused;
		}
	}

	private void abandonFocus() {
		if (audioFocusHelper != null) {
			audioFocusHelper.abandonFocus();
		}
		// The state is cleared even without a helper, and whether or not focus was held.
		focusState = FocusState.NoFocus;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			focusState = FocusState.Focused;
		} else if (focusChange < 0) {
			focusState = FocusState.NoFocus;
			pauseIfPlaying();
		}
	}

	/* Broadcasts and notifications */

	/** Sets the state on the service and its playlist; a change is broadcast as STATE_CHANGED. */
	void setPlaybackState(PlaybackState state) {
		// The playlist always gets the state; the STATE_CHANGED broadcast goes out only when the
		// value changes.
		if (playlist != null) {
			playlist.setPlaybackState(state);
		}
		if (state != playbackState) {
			playbackState = state;
			send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name()));
		}
	}

	private void sendNowPlayingText() {
		send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Limits every service broadcast to receivers in this app.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/** Shows the playback notification with the text. */
	void updateNotification(String text) {
		// The playback notification is ongoing, so the user cannot swipe it away while a track
		// plays.
		notificationManager.notify(getNotificationId(), notification(text, android.R.drawable.ic_media_play, true));
	}

	@SuppressWarnings("deprecation")
	private Notification notification(String text, int icon, boolean ongoing) {
		// Before API 26 there are no channels, so the builder without a channel id is used.
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26
			? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
		return builder.setSmallIcon(icon)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(text)
			.setOngoing(ongoing)
			.getNotification();
	}

	/* Hooks for subclasses */

	protected void onPlaybackReleased() {}

	protected void onPlaybackPaused() {}

	protected void onPlaybackStopped() {}

	protected void onPlaybackSkipped() {}

	/** A new track (its URI) is being prepared. */
	protected void onTrackChanged(String trackSpec) {}

	/** The track (its URI) plays on from the offset. */
	protected void onTrackChangedAt(String trackSpec, long offsetInMSecs) {}
}
