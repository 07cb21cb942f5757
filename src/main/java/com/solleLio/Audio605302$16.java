package com.solleLio;

final class Audio605302$16
	implements ShoutcastMetadataTask.PlaylistCallback
{
	final Audio605302 this$0;
	final AudioItem val$item;
	
	Audio605302$16(Audio605302 audio605302, AudioItem audioitem)
	{
		this.this$0 = audio605302;
		this.val$item = audioitem;
	}

	@Override
	public final void onPlaylist(PlaylistData playlistdata)
	{
		// Passes the captured item along with the result.
		Audio605302.access$2900(this.this$0, this.val$item, playlistdata);
	}

	@Override
	public final void onError(String response, int errorCode)
	{
		// Only error codes -3 and -1 keep the response; all other errors are ignored.
		if ((errorCode == - 3) || (errorCode == - 1))
			this$0.lastBad7Html = response;
	}
}
