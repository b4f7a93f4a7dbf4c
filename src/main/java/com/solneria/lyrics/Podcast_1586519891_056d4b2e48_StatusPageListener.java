package com.solneria.lyrics;

/**
 * Listener tied to one podcast screen and one item.
 */
final class Podcast_1586519891_056d4b2e48_StatusPageListener
  implements Downloader.DownloadListener
{
  final Podcast_1586519891_056d4b2e48 podcast;
  final AudioItem item;

  Podcast_1586519891_056d4b2e48_StatusPageListener(Podcast_1586519891_056d4b2e48 paramPodcast, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(DownloadResult paramDownloadResult)
  {
    this.podcast.showTrackInfo(this.item, paramDownloadResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the response text in lastBadHtml; other codes leave the earlier
    // value in place.
    if ((paramInt == -3) || (paramInt == -1))
      this.podcast.lastBadHtml = paramString;
    // The fetch failed, so the progress dialog closes with the "unable to get track info" message.
    this.podcast.closeLoadingState();
    new Podcast_1586519891_056d4b2e48_TrackInfoFailed(this.podcast).run();
  }
}
