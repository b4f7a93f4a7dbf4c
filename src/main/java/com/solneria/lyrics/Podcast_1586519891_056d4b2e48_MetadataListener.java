/*
 * Lyrics callback for one screen and one item that turns a finished lookup into the track info
 * dialog. It removes the getting-info dialog, then clears and refills the screen's track fields
 * from the result and the item. It then refreshes the info view and opens DIALOG_TRACK_INFO. Title
 * and description always come from the item, and the shoutcast text is always blanked.
 */
package com.solneria.lyrics;

final class Podcast_1586519891_056d4b2e48_MetadataListener
  implements LyricsCallback
{
  /**
   * The screen whose fields and dialogs this callback writes.
   */
  final Podcast_1586519891_056d4b2e48 podcast;
  final AudioItem item;

  Podcast_1586519891_056d4b2e48_MetadataListener(Podcast_1586519891_056d4b2e48 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onResult(LyricsResult result)
  {
    this.podcast.removeDialog(Podcast_1586519891_056d4b2e48.DIALOG_GETTING_TRACK_INFO);
    this.podcast.clearTrackInfo();
    this.podcast.trackInfoTitle = this.item.title;
    // A null result clears artist, album and year, so nothing from a previously shown track
    // remains.
    if (result != null)
    {
      this.podcast.trackInfoArtist = result.artist;
      this.podcast.trackInfoAlbum = result.album;
      this.podcast.trackInfoYear = result.year;
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.updateTrackInfoView();
    // The flag and all track fields are set before showDialog so the dialog is built from this
    // item's values.
    this.podcast.showingTrackInfo = true;
    this.podcast.closeLoadingState();
    this.podcast.showDialog(Podcast_1586519891_056d4b2e48.DIALOG_TRACK_INFO);
  }
}
