package com.solleLio;

final class Audio605300TrackInfoCallback implements TrackInfoCallback {

    // Members
    final Audio605300 owner;
    final AudioItem item;

    // Constructors
    Audio605300TrackInfoCallback(Audio605300 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    // Implement the trackinfo callback
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	owner.removeDialog(3);

        // Update GUI with trackinfo details
    	owner.onTrackInfoUpdate();
    	// Title and description always come from the item. Only artist, album and year come from
    	// trackInfo.
    	owner.trackInfoTitle = item.title;
        if(trackInfo != null) {
        	owner.trackInfoArtist = trackInfo.artist;
        	owner.trackInfoAlbum = trackInfo.album;
        	owner.trackInfoYear = trackInfo.year;
        } else {
        	
        	// Cleared to "" so the tags carry no values from the previous track.
        	owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setTrackInfoTags();

        // Display the trackinfo pop-up
        owner.showingTrackInfo = true;
        // onTrackInfoBegin runs here after the fields are filled, which is unlike the fallback
        // runnable.
        owner.onTrackInfoBegin();
        owner.showDialog(2);
    }
}
