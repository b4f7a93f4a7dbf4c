package com.solneria.lyrics;

import android.widget.Toast;

/**
 * Failure path that removes dialog 3 and shows a long toast. No track info dialog opens and no
 * track fields change.
 */
final class Podcast_1586519867_80df576cef_TrackInfoFailed implements Runnable {
    final Podcast_1586519867_80df576cef outer;

    Podcast_1586519867_80df576cef_TrackInfoFailed(Podcast_1586519867_80df576cef outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        android.widget.Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
