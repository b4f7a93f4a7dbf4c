/*
 * Failure step for a track info request: it removes DIALOG_GETTING_TRACK_INFO, shows
 * unable_to_get_track_info as a long toast and leaves the track fields as they were.
 */
package com.solneria.lyrics;

import android.widget.Toast;

final class Podcast_1586519891_056d4b2e48_TrackInfoFailed
  implements Runnable
{
  final Podcast_1586519891_056d4b2e48 podcast;

  Podcast_1586519891_056d4b2e48_TrackInfoFailed(Podcast_1586519891_056d4b2e48 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(Podcast_1586519891_056d4b2e48.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
