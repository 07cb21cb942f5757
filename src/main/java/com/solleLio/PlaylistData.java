package com.solleLio;

/**
 * Status of a SHOUTcast stream, in the order of its /7.html reply. empty() is the "no data" value
 * and is compared by identity.
 */
public class PlaylistData {
	private static final PlaylistData EMPTY = new PlaylistData(0, 0, 0, 0, 0, 0, "");

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String streamTitle;

	public PlaylistData(int current, int status, int peak, int max, int unique, int bitrate, String streamTitle) {
		this.currentListeners = current;
		this.status = status;
		this.peakListeners = peak;
		this.maxListeners = max;
		this.uniqueListeners = unique;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle != null ? streamTitle : "";
	}

	public static PlaylistData empty() {
		return EMPTY;
	}

	public String getStreamTitle() {
		return streamTitle;
	}
}
