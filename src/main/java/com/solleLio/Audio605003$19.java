package com.solleLio;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio605003$19
implements Runnable {
    final Audio605003 audio;

    Audio605003$19(Audio605003 audio605003) {
        this.audio = audio605003;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
