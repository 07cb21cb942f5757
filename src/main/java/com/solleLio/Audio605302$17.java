package com.solleLio;

final class Audio605302$17
	implements TrackInfoCallback
{
	final Audio605302 this$0;
	final AudioItem val$item;
	
	Audio605302$17(Audio605302 audio605302, AudioItem audioitem)
	{
		this.this$0 = audio605302;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Removes dialog 3 before showing dialog 2.
		this$0.removeDialog(3);
		Audio605302.access$4500(this.this$0);
		this$0.trackInfoTitle = this.val$item.title;
		// A null result is replaced with empty strings, so these fields are never null after this
		// callback.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		// Title and description always come from the item, not from the lookup result.
		this$0.trackInfoDescription = this.val$item.description;
		Audio605302.access$4300(this.this$0);
		this$0.showingTrackInfo = true;
		Audio605302.access$4700(this.this$0);
		this$0.showDialog(2);
	}
}
