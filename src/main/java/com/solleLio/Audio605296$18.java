package com.solleLio;

/**
 * Opens the track info dialog with only the item's title and description. All other fields are
 * blank.
 */
final class Audio605296$18
implements Runnable {
    final Audio605296 audio;
    final AudioItem item;

    Audio605296$18(Audio605296 audio605296, AudioItem audioItem) {
        this.audio = audio605296;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio605296.access$4500(this.audio);
        Audio605296.access$4700(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio605296.access$4300(this.audio);
        this.audio.showingTrackInfo = true;
        // The fields above must be set before this call, since the dialog reads them.
        this.audio.showDialog(2);
    }
}
