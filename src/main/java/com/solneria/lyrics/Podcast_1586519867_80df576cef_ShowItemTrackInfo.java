/*
 * Runnable that opens the track info dialog from an item alone. It removes the progress dialog,
 * clears the screen's track fields, fills in the item's title and description and blanks the rest.
 * It then refreshes the view, sets the showing flag and opens the dialog.
 */
package com.solneria.lyrics;

/**
 * Same dialog switch as the lyrics callback but with no result. Artist, album, year and shoutcast
 * are always empty; only title and description come from the item.
 */
final class Podcast_1586519867_80df576cef_ShowItemTrackInfo implements Runnable {
    final Podcast_1586519867_80df576cef outer;
    final AudioItem item;

    Podcast_1586519867_80df576cef_ShowItemTrackInfo(Podcast_1586519867_80df576cef outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // closeLoadingState runs here before the fields are filled; the lyrics callback runs it
        // after updateTrackInfoView.
        outer.removeDialog(Podcast_1586519867_80df576cef.AUDIODIALOG_GETTING_TRACK_INFO);
        outer.clearTrackInfo();
        outer.closeLoadingState();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoView();
        outer.showingTrackInfo = true;
        outer.showDialog(Podcast_1586519867_80df576cef.AUDIODIALOG_TRACK_INFO);
    }
}
