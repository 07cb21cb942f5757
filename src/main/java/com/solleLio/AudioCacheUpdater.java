package com.solleLio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: a download finished for the cache file AUDIO_CACHE_FILENAME, which is not the
 * current one. Marks KEY downloaded to PATH in that file's map (the registered one, else the file,
 * else a new map), saves the file and broadcasts SAVED or ERROR with every extra it was given.
 * Started with startForegroundService, so each start goes into the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
	/** Apart from the ids of AudioCacheService (R.id.audio_download_notification) and the other cache services. */
	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.solleLio.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.solleLio.extra.KEY");
		String path = intent.getStringExtra("com.solleLio.extra.PATH");
		String result = "SAVED";

		try {
			File file = getFileStreamPath(filename);
			AudioCacheMap map = AudioCacheService.findMap(filename);
			if(map == null) {
				map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
			}
			map.setRelativePath(key, new File(path).getName());
			map.setPersistent(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.save(file);
		}
		catch(IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}

		Intent broadcastIntent = new Intent("com.solleLio.AudioCacheUpdater.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
