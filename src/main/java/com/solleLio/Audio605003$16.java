package com.solleLio;

/**
 * Playlist metadata callback tied to the item it was requested for.
 */
final class Audio605003$16
implements ShoutcastMetadataTask.PlaylistCallback {
    final Audio605003 audio;
    final AudioItem item;

    Audio605003$16(Audio605003 audio605003, AudioItem audioItem) {
        this.audio = audio605003;
        this.item = audioItem;
    }

    @Override
    public final void onResult(PlaylistData playlistData) {
        // The item is passed along with the result so it is applied to the right entry.
        Audio605003.access$2900(this.audio, this.item, playlistData);
    }

    @Override
    public final void onError(String response, int code) {
        // Keep the response text for error codes -3 and -1
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = response;
        }
    }
}
