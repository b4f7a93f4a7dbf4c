/*
 * Routes a track info download to the screen. A result goes with the item to showTrackInfo. An
 * error ends with the shared failure runnable, which removes the progress dialog and shows a
 * toast.
 */
package com.solneria.lyrics;

/**
 * Listener tied to one podcast screen and one item.
 */
final class Podcast_1586519891_056d4b2e48_StatusPageListener
  implements Downloader.DownloadListener
{
  final Podcast_1586519891_056d4b2e48 podcast;
  final AudioItem item;

  Podcast_1586519891_056d4b2e48_StatusPageListener(Podcast_1586519891_056d4b2e48 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    // The item bound at construction is passed on, not one taken from the result.
    this.podcast.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String data, int code)
  {
    // Only codes -3 and -1 store the response text in lastBadHtml; other codes leave the earlier
    // value in place.
    if ((code == -3) || (code == -1))
      this.podcast.lastBadHtml = data;
    // The fetch failed, so the progress dialog closes with the "unable to get track info" message.
    this.podcast.closeLoadingState();
    new Podcast_1586519891_056d4b2e48_TrackInfoFailed(this.podcast).run();
  }
}
