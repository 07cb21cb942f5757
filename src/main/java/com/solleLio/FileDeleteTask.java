/*
 * doInBackground checks each path on a worker thread, then onPostExecute passes the combined
 * result to the listener on the main thread.
 */
package com.solleLio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread. Success means every file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface Listener {
		void onResult(boolean success);
	}

	private final Listener listener;

	public FileDeleteTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for(String path : paths) {
			File file = new File(path);
			// A missing path counts as deleted; a failed delete clears success, but the loop still
			// tries the remaining paths.
			success &= !file.exists() || file.delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onResult(success);
	}
}
