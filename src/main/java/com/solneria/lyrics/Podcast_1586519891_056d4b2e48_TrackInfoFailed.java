package com.solneria.lyrics;

import android.widget.Toast;

final class Podcast_1586519891_056d4b2e48_TrackInfoFailed
  implements Runnable
{
  final Podcast_1586519891_056d4b2e48 podcast;

  Podcast_1586519891_056d4b2e48_TrackInfoFailed(Podcast_1586519891_056d4b2e48 paramPodcast)
  {
    this.podcast = paramPodcast;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed before the message shows.
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
  }
}
