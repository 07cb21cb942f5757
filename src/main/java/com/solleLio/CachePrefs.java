package com.solleLio;

import android.content.Context;

import java.io.File;

/**
 * The cache switches and the cache directory. init is called by AudioCacheService before any map
 * asks for the directory.
 */
public final class CachePrefs {
	private static File cacheDirectory;

	public static void init(Context context) {
		File dir = context.getExternalFilesDir("audio_cache");
		cacheDirectory = dir != null ? dir : new File(context.getFilesDir(), "audio_cache");
	}

	public static String getCacheDirectory() {
		return cacheDirectory.getAbsolutePath();
	}

	public static boolean isCacheEnabled() {
		return true;
	}

	public static boolean isAutoDownloadEnabled() {
		return false;
	}
}
