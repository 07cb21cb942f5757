/*
 * Runs SetRingtoneService directly for one asset track and checks the local broadcast it answers
 * with and the default sound it leaves. setSound registers a receiver for both answer actions,
 * builds the start intent with the item, its asset folder and the sound type, and handles it on
 * the test thread, so answers already holds the reply when the test reads it.
 */
package com.solleLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Replies in arrival order; each test reads the first.
	 */
	private final List<Intent> answers = new ArrayList<>();

	private void setSound(String uri, int type) {
		IntentFilter filter = new IntentFilter("com.solleLio.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.solleLio.SetRingtoneService.ERROR");
		// With DEFAULT in the filter, answers carrying that category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent);
			}
		}, filter);
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.solleLio.SetRingtoneService.AUDIO_ITEM", new AudioItem(uri, "Intro", "", AudioItem.SourceType.ASSET));
		// Folder and uri together name the asset, as the size check opens
		// Audio605003/playlist_0/intro.wav.
		intent.putExtra("com.solleLio.SetRingtoneService.AUDIO_FOLDER", "Audio605003/playlist_0");
		intent.putExtra("com.solleLio.SetRingtoneService.RINGTONE_TYPE", type);
		// handleIntent runs onHandleIntent synchronously on this thread.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
	}

	@Test
	public void copiesAnAssetAndMakesItTheDefaultAlarm() throws Exception {
		setSound("intro.wav", RingtoneManager.TYPE_ALARM);

		assertEquals("com.solleLio.SetRingtoneService.RINGTONE_SET", answers.get(0).getAction());
		// The default alarm points at a MediaStore row flagged alarm but not ringtone, whose file
		// sits in a directory named Environment.DIRECTORY_ALARMS and has the asset's byte count.
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		try (Cursor row = app.getContentResolver().query(alarm, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)));
			assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
			File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
			assertEquals(Environment.DIRECTORY_ALARMS, copy.getParentFile().getName());
			assertEquals(app.getAssets().open("Audio605003/playlist_0/intro.wav").available(), copy.length());
		}
	}

	@Test
	public void reportsAnErrorForAMissingAsset() {
		// A missing asset yields ERROR with a message extra and leaves the default ringtone unset.
		setSound("missing.wav", RingtoneManager.TYPE_RINGTONE);

		assertEquals("com.solleLio.SetRingtoneService.ERROR", answers.get(0).getAction());
		assertTrue(answers.get(0).hasExtra("com.solleLio.SetRingtoneService.ERROR_MESSAGE"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
