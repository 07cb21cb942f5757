package com.solleLio;

/**
 * Stream metadata callback tied to the item it was requested for.
 */
final class Audio605296ShoutcastCallback
implements ItemLoadingTask.Callback {
    final Audio605296 screen;
    final AudioItem item;

    Audio605296ShoutcastCallback(Audio605296 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistData playlistData) {
        // The item is passed along with the result so it is applied to the right entry.
        this.screen.showTrackInfo(this.item, playlistData);
    }

    @Override
    public final void onError(String detail, int code) {
        // Keep the stream URI for error codes -3 and -1, so it is not fetched again
        if (code == -3 || code == -1) {
            this.screen.lastBad7Html = detail;
        }
        // The track info still opens, with the title and description only.
        onResult(null);
    }
}
