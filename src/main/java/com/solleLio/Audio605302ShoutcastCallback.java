package com.solleLio;

final class Audio605302ShoutcastCallback
	implements ItemLoadingTask.Callback
{
	final Audio605302 screen;
	final AudioItem item;
	final Runnable errorRunnable;
	
	Audio605302ShoutcastCallback(Audio605302 screen, AudioItem item, Runnable errorRunnable)
	{
		this.screen = screen;
		this.item = item;
		this.errorRunnable = errorRunnable;
	}

	@Override
	public final void onResult(PlaylistData playlistdata)
	{
		// Passes the captured item along with the result.
		this.screen.showTrackInfo(this.item, playlistdata);
	}

	@Override
	public final void onError(String detail, int errorCode)
	{
		// Only error codes -3 and -1 keep the stream URI, so it is not fetched again; every error
		// runs the screen's error runnable, which closes the progress dialog with a toast.
		if ((errorCode == -3) || (errorCode == -1))
			this.screen.lastBad7Html = detail;
		this.errorRunnable.run();
	}
}
