package com.solleLio;

final class Audio605302$16
	implements ItemLoadingTask.Callback
{
	final Audio605302 this$0;
	final AudioItem val$item;
	final Runnable val$errorRunnable;
	
	Audio605302$16(Audio605302 audio605302, AudioItem audioitem, Runnable errorRunnable)
	{
		this.this$0 = audio605302;
		this.val$item = audioitem;
		this.val$errorRunnable = errorRunnable;
	}

	@Override
	public final void onResult(PlaylistData playlistdata)
	{
		// Passes the captured item along with the result.
		this$0.showTrackInfo(this.val$item, playlistdata);
	}

	@Override
	public final void onError(String response, int errorCode)
	{
		// Only error codes -3 and -1 keep the stream URI, so it is not fetched again; every error
		// runs the screen's error runnable, which closes the progress dialog with a toast.
		if ((errorCode == - 3) || (errorCode == - 1))
			this$0.lastBad7Html = response;
		this.val$errorRunnable.run();
	}
}
