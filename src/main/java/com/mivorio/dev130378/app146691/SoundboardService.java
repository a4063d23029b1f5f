/*
 * An AudioService for a soundboard: it supplies its own notification ids and action strings,
 * dispatches each start intent to the matching playback method, and restarts a sound from the
 * beginning when play is requested while it is already playing. Audio focus for the music stream
 * is requested only when not already held, and the playback event hooks are left empty, so
 * release, pause, stop, skip and track changes trigger nothing extra here.
 */
package com.mivorio.dev130378.app146691;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	/**
	 * Two separate ids, so the playing notification and the error notification are shown and
	 * replaced independently.
	 */
	private static final int
		SOUNDBOARD_NOTIFICATION_ID = 1,
		SOUNDBOARD_ERROR_NOTIFICATION_ID = 2;
	
	@Override
	final int getNotificationId() { return SOUNDBOARD_NOTIFICATION_ID; }
	@Override
	final int getErrorNotificationId() { return SOUNDBOARD_ERROR_NOTIFICATION_ID; }
	
	@Override
	public final String getPlayAction() { return "com.mivorio.dev130378.app146691.soundboard.action.PLAY";	}
	@Override
	public final String getPauseAction() { return "com.mivorio.dev130378.app146691.soundboard.action.PAUSE"; }
	@Override
	public final String getStopAction() { return "com.mivorio.dev130378.app146691.soundboard.action.STOP";	}
	@Override
	public final String getSkipAction() { return "com.mivorio.dev130378.app146691.soundboard.action.SKIP"; }
	@Override
	public final String getRewindAction() { return "com.mivorio.dev130378.app146691.soundboard.action.REWIND";	}
	
	/* Overrides */	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unrecognised action does nothing beyond the return below.
        if (intent != null) {
        	final String action = intent.getAction();
        	if (getPlayAction().equals(action)) {
        		handlePlay(intent);
    		} else if (getPauseAction().equals(action)) {
    			pause(true);
    		} else if (getSkipAction().equals(action)) {
    			skip();
    		} else if (getStopAction().equals(action)) {
    			stop();
    		} else if (getRewindAction().equals(action)) {
    			rewind();
    		} else if ("com.mivorio.dev130378.app146691.soundboard.action.URL".equals(action)) {
    			handleUrl(intent);
    		} else if ("com.mivorio.dev130378.app146691.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
    			pauseIfPlaying();
    		} else if ("com.mivorio.dev130378.app146691.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
    			playIfPaused(intent);
    		}
    	}
		// START_NOT_STICKY: if the system kills the process, the service is not recreated until a
		// new intent is sent.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<SoundboardService>(this);
	}
	
    @Override
    final void handlePlay(Intent intent) {
    	// Rewind to the start if already playing
        if (playbackState == PlaybackState.Playing && player != null && player.supports(AudioPlayer.PlayerControl.SEEK_TO)) {    	
        	// Seeking to 0 before the base handlePlay makes a repeated play replay the sound from
        	// the start; players without seek support skip this step.
        	player.seekTo(0);
        }
        
        super.handlePlay(intent);
    }
    
    @Override
    final void requestFocus() {
		if (focusState != FocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
			// focusState changes only when the request is granted, so a refused request is tried
			// again on the next call.
			focusState = FocusState.Focused;
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer player) {
		setPlaybackState(PlaybackState.Playing);
    	// The notification shows the title followed by the localized playing label in brackets,
    	// set before playback actually starts.
    	updateNotification(getCurrentTitle() 
    			+ " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayback();
	}

	@Override
	protected final void onPlaybackReleased() {}

	@Override
	protected final void onPlaybackPaused() {}

	@Override
	protected final void onPlaybackStopped() {}

	@Override
	protected final void onPlaybackSkipped() {}

	@Override
	protected final void onTrackChanged(String trackSpec) {}
	
	@Override
	protected final void onTrackChangedAt(String trackSpec, long offsetInMSecs) {}
}
