package com.solleLio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map AudioCacheService registered under FILENAME to that file of the app's files, then
 * broadcasts SAVED or ERROR with FILENAME. Started with startForegroundService, so each start goes
 * into the foreground at once, on the channel AudioCacheService made.
 */
public class AudioCacheSaver extends IntentService {
	/** Apart from the ids of AudioCacheService (R.id.audio_download_notification) and the other cache services. */
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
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
		String filename = intent.getStringExtra("com.solleLio.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findMap(filename);
		String result = "ERROR";

		if(map != null) {
			try {
				map.save(getFileStreamPath(filename));
				result = "SAVED";
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}

		Intent broadcastIntent = new Intent("com.solleLio.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.solleLio.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
