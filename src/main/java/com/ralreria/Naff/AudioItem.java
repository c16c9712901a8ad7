package com.ralreria.Naff;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The type comes from the screen's track types array.
 */
public class AudioItem implements Parcelable {

	/**
	 * The strings of the Audio3600NN_track_types arrays.
	 */
	public enum TrackType {
		/** A file in the app's assets, under the playlist folder. */
		ASSET,
		/** A whole audio file at an http(s) URL. */
		REMOTE_FILE,
		/** A live stream at an http(s) URL. */
		LIVE_STREAM,
		/** A remote M3U list of URLs, expanded into its tracks by the playlist manager. */
		M3U_PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		boolean isExpandable() {
			return this == M3U_PLAYLIST;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String uri;
	public String title;
	public String description;
	public String album = "";
	public String artist = "";
	public String year = "";
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title) && type == other.type;
	}

	public static boolean areSame(AudioItem first, AudioItem second) {
		return first == second || (first != null && first.isSameAs(second));
	}

	/** Only whole remote files can be downloaded into the cache. */
	public boolean isCacheable() {
		return type == TrackType.REMOTE_FILE;
	}

	/** A remote URI is worth sharing; an asset's name is not. */
	public boolean isLink() {
		return !isAsset() && uri != null && uri.length() > 0;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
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
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
