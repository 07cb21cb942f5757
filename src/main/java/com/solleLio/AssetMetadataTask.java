package com.solleLio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Checks that an asset can be read as media, and closes its descriptor. Success gives
 * PlaylistData.empty(), as for FileMetadataTask.
 */
public class AssetMetadataTask extends ItemLoadingTask<AssetFileDescriptor> {
	public AssetMetadataTask(Callback callback) {
		super(callback);
	}

	@Override
	protected PlaylistData doInBackground(AssetFileDescriptor... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try (AssetFileDescriptor afd = params[0]) {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return PlaylistData.empty();
		} catch (IOException | RuntimeException e) {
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
