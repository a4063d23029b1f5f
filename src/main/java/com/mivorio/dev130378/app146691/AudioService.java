package com.mivorio.dev130378.app146691;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a station's playlist. (Being written.)
 */
public class AudioService extends Service {
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}
}
