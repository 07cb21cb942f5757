package com.solleLio;

/**
 * Stream metadata callback tied to the item it was requested for.
 */
final class Audio605003$16
implements ItemLoadingTask.Callback {
    final Audio605003 audio;
    final AudioItem item;

    Audio605003$16(Audio605003 audio605003, AudioItem audioItem) {
        this.audio = audio605003;
        this.item = audioItem;
    }

    @Override
    public final void onResult(PlaylistData playlistData) {
        // The item is passed along with the result so it is applied to the right entry.
        this.audio.onTrackInfoLoaded(this.item, playlistData);
    }

    @Override
    public final void onError(String response, int code) {
        // Keep the stream URI for error codes -3 and -1, so it is not fetched again
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = response;
        }
        // The track info still opens, with the title and description only.
        onResult(null);
    }
}
