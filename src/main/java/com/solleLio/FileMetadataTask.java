package com.solleLio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Checks that a file path, file: URI or http(s) URI can be read as media. Success gives
 * PlaylistData.empty(), as the track info shows only title and description for files.
 */
public class FileMetadataTask extends ItemLoadingTask<String> {
	public FileMetadataTask(Callback callback) {
		super(callback);
	}

	@Override
	protected PlaylistData doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(params[0]);
			return PlaylistData.empty();
		} catch (RuntimeException e) {
			errorDetail = params[0];
			errorCode = -2;
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
