package com.solleLio;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of the track info dialog.
 */
final class Audio605300ToastRunnable implements Runnable {

    // Members
    final Audio605300 owner;

    Audio605300ToastRunnable(Audio605300 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        // We weren't able to get proper track info
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
