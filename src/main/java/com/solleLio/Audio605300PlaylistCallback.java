package com.solleLio;

/**
 * Passes metadata results for one AudioItem back to its owner.
 */
final class Audio605300PlaylistCallback implements ShoutcastMetadataTask.PlaylistCallback {
    // Members
    final Audio605300 owner;
    final AudioItem item;

    // Constructors
    Audio605300PlaylistCallback(Audio605300 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    // Implement the playlist callback
    @Override
    public final void onPlaylistData(PlaylistData data) {
        // Update GUI with playlist details
        owner.postTrackInfoUpdate(item, data);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Keep the response for these error codes
        if((errorCode == -3)  ||
           (errorCode == -1)) {
            // Only error codes -3 and -1 keep the response HTML. Other codes leave lastBadHtml
            // unchanged.
            owner.lastBadHtml = html;
        }
    }
    
}
