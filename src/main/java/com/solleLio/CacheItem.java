package com.solleLio;

/**
 * One entry of an AudioCacheMap. fileName is relative to the cache directory; persistent means the
 * file has been downloaded.
 */
public class CacheItem {
	/**
	 * QUEUED, DOWNLOADING, DOWNLOADED and READY (idle) are set by the cache, CANCELLED and ERROR when
	 * a download fails; the player states are set by the screens for their list.
	 */
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public CacheState state = CacheState.NONE;
	public boolean persistent;
	public String fileName = "";
	public int fileSize;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
