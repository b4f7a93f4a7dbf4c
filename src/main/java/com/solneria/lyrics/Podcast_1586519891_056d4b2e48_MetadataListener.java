package com.solneria.lyrics;

final class Podcast_1586519891_056d4b2e48_MetadataListener
  implements LyricsCallback
{
  final Podcast_1586519891_056d4b2e48 podcast;
  final AudioItem item;

  Podcast_1586519891_056d4b2e48_MetadataListener(Podcast_1586519891_056d4b2e48 paramPodcast, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(LyricsResult paramLyricsResult)
  {
    this.podcast.removeDialog(3);
    this.podcast.clearTrackInfo();
    this.podcast.trackInfoTitle = this.item.title;
    // A null result clears artist, album and year, so nothing from a previously shown track
    // remains.
    if (paramLyricsResult != null)
    {
      this.podcast.trackInfoArtist = paramLyricsResult.artist;
      this.podcast.trackInfoAlbum = paramLyricsResult.album;
      this.podcast.trackInfoYear = paramLyricsResult.year;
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
    // The flag and all track fields are set before showDialog(2) so the dialog is built from this
    // item's values.
    this.podcast.showingTrackInfo = true;
    this.podcast.closeLoadingState();
    this.podcast.showDialog(2);
  }
}
