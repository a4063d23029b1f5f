/*
 * Adapts a Playlist to a list view, one row per track position, and reuses recycled row views.
 * Each row shows the track's title or a placeholder text. A playback-state label appears only on
 * the current track. A lower-case cache-state label comes from the running cache service when
 * there is one. Callers use setPlaylist to swap lists so that the rows redraw.
 */
package com.mivorio.dev130378.app146691;

import java.util.Locale;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * List rows of a playlist: each track's title, the playback state of the current track and the
 * track's cache state.
 */
public class PlaylistAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/** Swaps in another playlist (or null) and redraws the rows. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null playlist gives an empty list.
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public Object getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its old texts and visibility, so each branch below sets both.
		View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
		AudioItem item = playlist.getItem(position);
		String title = item == null ? null : item.getTitle();
		((TextView) row.findViewById(R.id.row_title)).setText(TextUtils.isEmpty(title) ? row.getContext().getString(R.string.track_has_no_title) : title);

		TextView stateView = (TextView) row.findViewById(R.id.row_state);
		if (playlist.isCurrentIndex(position)) {
			stateView.setText(stateText(playlist.getPlayerState()));
			stateView.setVisibility(View.VISIBLE);
		} else {
			stateView.setVisibility(View.GONE);
		}

		TextView cacheView = (TextView) row.findViewById(R.id.row_cache);
		// Read once per row. With no running service, or no uri at this position, an empty entry
		// is used and the mark stays hidden.
		AudioCacheService cache = AudioCacheService.running;
		String uri = playlist.getUri(position);
		CacheItem cacheItem = (cache == null || uri == null) ? CacheItem.empty() : cache.getItem(uri);
		CacheItem.CacheState cacheState = cacheItem.getState();
		// READY without a cached copy is a deleted copy: no mark.
		if (cacheState == null || cacheState == CacheItem.CacheState.NONE
				|| (cacheState == CacheItem.CacheState.READY && !cacheItem.isCached())) {
			cacheView.setVisibility(View.GONE);
		} else {
			// Shows the state's own name, so DOWNLOADING appears as "downloading". Locale.US keeps
			// the lower-casing the same on every device.
			cacheView.setText(cacheState.name().toLowerCase(Locale.US));
			cacheView.setVisibility(View.VISIBLE);
		}
		return row;
	}

	private static int stateText(AudioService.PlaybackState state) {
		// null and any state without its own text are shown as stopped.
		if (state == null) return R.string.row_state_stopped;
		switch (state) {
		case Playing: return R.string.row_state_playing;
		case Paused: return R.string.row_state_paused;
		case Preparing: return R.string.row_state_preparing;
		default: return R.string.row_state_stopped;
		}
	}
}
