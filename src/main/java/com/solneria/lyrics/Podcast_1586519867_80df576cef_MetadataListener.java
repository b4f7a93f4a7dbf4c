/*
 * Lyrics callback bound to one screen and one item. On a result it removes the progress dialog,
 * then clears and refills the screen's track fields from the result and the item. It then
 * refreshes the info view and opens the track info dialog. Title and description always come from
 * the item, and the shoutcast text is always blanked.
 */
package com.solneria.lyrics;

/**
 * Fills the track info from the lyrics result. A null result sets artist, album and year to empty
 * strings, so no earlier values remain.
 */
final class Podcast_1586519867_80df576cef_MetadataListener implements LyricsCallback {
    /**
     * The screen whose fields and dialogs the callback writes; it is held until the callback runs.
     */
    final Podcast_1586519867_80df576cef outer;
    /**
     * Supplies the title and description, whatever the result holds.
     */
    final AudioItem item;

    Podcast_1586519867_80df576cef_MetadataListener(Podcast_1586519867_80df576cef outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(LyricsResult result) {
        // The progress dialog is removed before the track info dialog is shown, and
        // showingTrackInfo is set before showDialog runs.
        outer.removeDialog(Podcast_1586519867_80df576cef.AUDIODIALOG_GETTING_TRACK_INFO);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if (result != null) {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoView();
        outer.showingTrackInfo = true;
        outer.closeLoadingState();
        outer.showDialog(Podcast_1586519867_80df576cef.AUDIODIALOG_TRACK_INFO);
    }
}
