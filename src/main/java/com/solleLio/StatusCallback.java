package com.solleLio;

/**
 * Told of every change to an AudioCacheMap entry, on the thread that made it.
 */
public interface StatusCallback {
	void onStatusChanged(String from, CacheItem.CacheState state);
}
