package com.solleLio;

final class Audio605302$18
	implements Runnable
{
	final Audio605302 this$0;
	final AudioItem val$item;
	
	Audio605302$18(Audio605302 audio605302, AudioItem audioitem)
	{
		this.this$0 = audio605302;
		this.val$item = audioitem;
	}

	/**
	 * Same display as the track-info callback, but with no lookup data, so every other field is
	 * empty.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio605302.access$4500(this.this$0);
		// Here access$4700 runs before the fields are filled, whereas the callback runs it after.
		Audio605302.access$4700(this.this$0);
		this$0.trackInfoTitle = this.val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.val$item.description;
		Audio605302.access$4300(this.this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
