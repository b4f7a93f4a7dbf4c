/*
 * Holds only the screen, so it fits any failed request; the status page listener's onError builds
 * it and runs it directly.
 */
package com.solneria.lyrics;

import android.widget.Toast;

/**
 * Failure path that removes the progress dialog and shows a long toast. No track info dialog
 * opens and no track fields change.
 */
final class Podcast_1586519867_80df576cef_TrackInfoFailed implements Runnable {
    final Podcast_1586519867_80df576cef outer;

    Podcast_1586519867_80df576cef_TrackInfoFailed(Podcast_1586519867_80df576cef outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(Podcast_1586519867_80df576cef.AUDIODIALOG_GETTING_TRACK_INFO);
        // The screen itself is the toast's Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
