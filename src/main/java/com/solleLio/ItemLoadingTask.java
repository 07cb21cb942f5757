package com.solleLio;

import android.os.AsyncTask;

/**
 * Loads the info of one item off the main thread. A null result from doInBackground means failure:
 * the callback then gets onError with errorDetail and errorCode instead of onResult.
 */
public abstract class ItemLoadingTask<P> extends AsyncTask<P, Void, PlaylistData> {
	public interface Callback {
		void onResult(PlaylistData data);

		/**
		 * By default a failure shows as a null result, so callers with only onResult still close
		 * their progress dialog.
		 */
		default void onError(String detail, int code) {
			onResult(null);
		}
	}

	private final Callback callback;
	protected String errorDetail;
	protected int errorCode;

	protected ItemLoadingTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(PlaylistData result) {
		if (result != null) {
			callback.onResult(result);
		} else {
			callback.onError(errorDetail, errorCode);
		}
	}
}
