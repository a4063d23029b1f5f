/*
 * An immutable track description, made from playlist entries and passed between components as a
 * Parcelable. Its type decides where the track plays from (asset or URL), whether the cache may
 * download it, and whether it can be shared. A shared placeholder with no type stands in for "no
 * track" and matches nothing.
 */
package com.mivorio.dev130378.app146691;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its URI (asset path or URL), title, description and type.
 */
public class AudioItem implements Parcelable {
	// The placeholder has no type, so it is the same as no track.
	private static final AudioItem EMPTY = new AudioItem("", "", "", null);

	private final String uri;
	private final String title;
	private final String description;
	private final TrackType type;

	AudioItem(String uri, String title, String description, TrackType type) {
		// Null text fields become "". isSameAs can then call equals without null checks, and
		// writeToParcel never writes null.
		this.uri = uri != null ? uri : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.type = type;
	}

	/** A shared non-null item that matches no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/** The files-array entry: an asset path relative to the playlist folder, or a URL. */
	public String getUri() {
		return uri;
	}

	/** The track's type; null only for the placeholder. */
	public TrackType getType() {
		return type;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** True for remote files, the only tracks the cache downloads. */
	public boolean isDownloadable() {
		return type == TrackType.FILE;
	}

	/** True when the URI may be shared: every remote track, no asset. */
	public boolean hasUrl() {
		return type != null && type != TrackType.ASSET;
	}

	// No station array supplies tags, so these stay empty.
	public String getArtist() {
		return "";
	}

	public String getAlbum() {
		return "";
	}

	public String getYear() {
		return "";
	}

	/** Same URI, title and type; false when either is null. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	public boolean isSameAs(AudioItem other) {
		// The description is ignored. Because a null type fails here, the placeholder is not the
		// same as any item, not even itself.
		return other != null && type != null && type == other.type
			&& uri.equals(other.uri) && title.equals(other.title);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		// The type is written as its ordinal, with -1 for no type. The reading side must use the
		// same TrackType constant order.
		dest.writeInt(type != null ? type.ordinal() : -1);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String uri = in.readString();
			String title = in.readString();
			String description = in.readString();
			int type = in.readInt();
			// A non-negative value indexes TrackType.values(). -1 restores the null type. Null
			// strings read back become "" through the constructor.
			return new AudioItem(uri, title, description, type >= 0 ? TrackType.values()[type] : null);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
