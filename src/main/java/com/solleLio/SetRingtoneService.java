package com.solleLio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * and makes it the default sound of that type. Answers with the local broadcast RINGTONE_SET, or
 * ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.solleLio.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.solleLio.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.solleLio.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent("com.solleLio.SetRingtoneService.RINGTONE_SET");

		try (InputStream in = openSource(item, folder)) {
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			String name = Uri.parse(item.uri).getLastPathSegment();
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			// From Android 10 MediaStore makes the file in the folder and the copy is written through
			// it; before, the file is written directly and MediaStore gets its path.
			File file = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			} else {
				file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				file.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			}
			Uri ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (ringtoneUri == null) {
				throw new IOException("MediaStore insert failed: " + name);
			}

			try (OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(ringtoneUri)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
		} catch (Exception e) {
			e.printStackTrace();
			result = new Intent("com.solleLio.SetRingtoneService.ERROR");
			result.putExtra("com.solleLio.SetRingtoneService.ERROR_MESSAGE", e.toString());
		}

		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's item, folder and type go back with the answer.
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * An asset is read from the playlist folder, a local file by its path, and a remote track is
	 * downloaded into the cache folder first.
	 */
	private InputStream openSource(AudioItem item, String folder) throws IOException {
		if (item.isRemote()) {
			File download = new File(getCacheDir(), Uri.parse(item.uri).getLastPathSegment());
			DownloadUtils.download(item.uri, download, "audio/*", Collections.singleton("text/html"), null);
			return new FileInputStream(download);
		}
		if (item.isAsset()) {
			return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
		}
		return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
	}
}
