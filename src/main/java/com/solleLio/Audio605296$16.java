package com.solleLio;

/**
 * Playlist metadata callback tied to the item it was requested for.
 */
final class Audio605296$16
implements ShoutcastMetadataTask.PlaylistCallback {
    final Audio605296 audio;
    final AudioItem item;

    Audio605296$16(Audio605296 audio605296, AudioItem audioItem) {
        this.audio = audio605296;
        this.item = audioItem;
    }

    @Override
    public final void onResult(PlaylistData playlistData) {
        // The item is passed along with the result so it is applied to the right entry.
        Audio605296.access$2900(this.audio, this.item, playlistData);
    }

    @Override
    public final void onError(String response, int code) {
        // Keep the response text for error codes -3 and -1
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = response;
        }
    }
}
