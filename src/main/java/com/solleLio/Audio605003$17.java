package com.solleLio;

/**
 * Opens the track info dialog for one item. A null trackInfo still opens it, with artist, album
 * and year left blank.
 */
final class Audio605003$17
implements TrackInfoCallback {
    final Audio605003 audio;
    final AudioItem item;

    Audio605003$17(Audio605003 audio605003, AudioItem audioItem) {
        this.audio = audio605003;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, so it is closed before dialog 2 opens.
        this.audio.removeDialog(3);
        Audio605003.access$4500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for item track info.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio605003.access$4300(this.audio);
        this.audio.showingTrackInfo = true;
        Audio605003.access$4700(this.audio);
        this.audio.showDialog(2);
    }
}
