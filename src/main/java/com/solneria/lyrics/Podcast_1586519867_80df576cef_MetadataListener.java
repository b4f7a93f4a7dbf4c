package com.solneria.lyrics;

/**
 * Fills the track info from the lyrics result. A null result sets artist, album and year to empty
 * strings, so no earlier values remain.
 */
final class Podcast_1586519867_80df576cef_MetadataListener implements LyricsCallback {
    final Podcast_1586519867_80df576cef outer;
    final AudioItem item;

    Podcast_1586519867_80df576cef_MetadataListener(Podcast_1586519867_80df576cef outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(LyricsResult result) {
        // Dialog 3 is removed before dialog 2 is shown, and showingTrackInfo is set before
        // showDialog runs.
        outer.removeDialog(3);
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
        outer.showDialog(2);
    }
}
