/*
 * A playlist track whose uri, title, description and source type are fixed at construction, while
 * the artist, album and year tags can be filled in later. Two items are compared only by uri,
 * through matches and areSame. The item travels between components as a Parcel: writeToParcel
 * writes seven strings in a fixed order and CREATOR reads them back in that same order, with the
 * type stored by its enum name.
 */
package com.solleLio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is an asset name relative to the playlist folder, a file path or
 * an http(s) URL.
 */
public class AudioItem implements Parcelable {
	public enum SourceType {
		ASSET, FILE, URL, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", SourceType.URL);

	public final String uri;
	public final String title;
	public final String description;
	public final SourceType type;
	public String artist = "";
	public String album = "";
	public String year = "";

	public AudioItem(String uri, String title, String description, SourceType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A sentinel that matches no real item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same, but a null a never does. Otherwise matches decides, so two
		// instances with the same uri but different titles or tags are the same item.
		return a == b || (a != null && a.matches(b));
	}

	public boolean matches(AudioItem o) {
		return o != null && uri.equals(o.uri);
	}

	public boolean isAsset() {
		return type == SourceType.ASSET;
	}

	public boolean isRemote() {
		return type == SourceType.URL || type == SourceType.LIVE_STREAM;
	}

	/**
	 * LIVE_STREAM counts as remote in isRemote, but only URL items are downloadable, so a live
	 * stream is never downloadable.
	 */
	public boolean isDownloadable() {
		return type == SourceType.URL;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order here must match createFromParcel. The type goes by name, so a parcel holding a
		// name the enum no longer has makes valueOf throw IllegalArgumentException on read.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the three reads take uri, title and
			// description in the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), SourceType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
