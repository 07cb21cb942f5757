package com.solleLio;

/**
 * Fallback that shows only the item's own title and description and clears all other track fields
 * to "".
 */
final class Audio605300TrackInfoRunnable implements Runnable {

    // Members
    final Audio605300 owner;
    final AudioItem item;

    // Constructors
    Audio605300TrackInfoRunnable(Audio605300 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        // As a fallback, show only the item's title and description
        owner.onTrackInfoUpdate();
        // This is called before the fields are set, which is the reverse of the order in the
        // callback.
        owner.onTrackInfoBegin();
    	owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear =
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setTrackInfoTags();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
