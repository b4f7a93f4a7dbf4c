/*
 * Download listener bound to one screen and one item. A result is handed, with the item, to the
 * screen's onTrackInfoReady. An error ends in the same failure runnable as other track info
 * failures, after the response text may have been kept.
 */
package com.solneria.lyrics;

/**
 * Passes metadata for this item on to the outer class.
 */
final class Podcast_1586519867_80df576cef_StatusPageListener implements Downloader.DownloadListener {
    final Podcast_1586519867_80df576cef outer;
    final AudioItem item;

    Podcast_1586519867_80df576cef_StatusPageListener(Podcast_1586519867_80df576cef outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult metadata) {
        outer.onTrackInfoReady(item, metadata);
    }

    @Override
    public final void onError(String data, int code) {
        // Only codes -3 and -1 keep the returned data in lastBadHtml.
        if ((code == -3) || (code == -1)) {
            outer.lastBadHtml = data;
        }
        // The request has ended; the progress dialog closes with the "unable to get track info" message.
        outer.closeLoadingState();
        // The failure steps run at once on the current call rather than being posted.
        new Podcast_1586519867_80df576cef_TrackInfoFailed(outer).run();
    }
}
