/*
 * Runnable that opens the track info dialog from an item without any lookup result, so only the
 * title and description are filled.
 */
package com.solneria.lyrics;

final class Podcast_1586519891_056d4b2e48_ShowItemTrackInfo
  implements Runnable
{
  /**
   * The screen written to; the item supplies the title and description.
   */
  final Podcast_1586519891_056d4b2e48 podcast;
  final AudioItem item;

  Podcast_1586519891_056d4b2e48_ShowItemTrackInfo(Podcast_1586519891_056d4b2e48 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same fields as the lyrics result path, but artist, album and year are always cleared, and
    // closeLoadingState runs before they are set.
    this.podcast.removeDialog(Podcast_1586519891_056d4b2e48.DIALOG_GETTING_TRACK_INFO);
    this.podcast.clearTrackInfo();
    this.podcast.closeLoadingState();
    // Title and description are copied exactly as the item holds them, including null.
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.updateTrackInfoView();
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(Podcast_1586519891_056d4b2e48.DIALOG_TRACK_INFO);
  }
}
