package com.solneria.lyrics;

final class Audioplayer$17 implements LyricsCallback
{
	final Audioplayer owner;
	final AudioItem item;

	Audioplayer$17(Audioplayer audioplayer, AudioItem audioitem)
	{
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onResult(LyricsResult lyricsresult)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackTitle = item.title;
		// A null result sets the lyrics fields to empty strings rather than keeping the previous
		// track's text.
		if (lyricsresult != null)
		{
			owner.lyricsText = lyricsresult.artist;
			owner.lyricsDetails = lyricsresult.album;
			owner.lyricsNotes = lyricsresult.year;
		} else
		{
			owner.lyricsText = "";
			owner.lyricsDetails = "";
			owner.lyricsNotes = "";
		}
		owner.extraInfo = "";
		owner.trackArtist = item.artist;
		owner.updateTrackInfoView();
		owner.trackInfoReady = true;
		owner.closeLoadingState();
		owner.showDialog(2);
		return;
	}
}
