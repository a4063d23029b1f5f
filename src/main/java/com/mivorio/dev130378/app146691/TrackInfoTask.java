package com.mivorio.dev130378.app146691;

import android.os.AsyncTask;

/**
 * Common type of the track info lookups a screen holds so that it can cancel them.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
