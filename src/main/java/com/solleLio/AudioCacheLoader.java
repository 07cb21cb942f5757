package com.solleLio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file FILENAME from the app's files and registers the map with AudioCacheService
 * under that name before it broadcasts LOADED; otherwise FILE_NOT_FOUND or ERROR. FILENAME and
 * MERGE_AND_DELETE are echoed in the broadcast.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.solleLio.extra.FILENAME");
		String result = "LOADED";

		try {
			AudioCacheService.registerMap(filename, AudioCacheMap.load(getFileStreamPath(filename)));
		}
		catch(FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		}
		catch(IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}

		Intent broadcastIntent = new Intent("com.solleLio.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.solleLio.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.solleLio.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.solleLio.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
