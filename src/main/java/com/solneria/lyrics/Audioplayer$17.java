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
	public final void onLyricsLoaded(LyricsResult lyricsresult)
	{
		owner.removeDialog(3);
		Audioplayer.access$4500(owner);
		owner.trackTitle = item.title;
		// A null result sets the lyrics fields to empty strings rather than keeping the previous
		// track's text.
		if (lyricsresult != null)
		{
			owner.lyricsText = lyricsresult.text;
			owner.lyricsDetails = lyricsresult.details;
			owner.lyricsNotes = lyricsresult.notes;
		} else
		{
			owner.lyricsText = "";
			owner.lyricsDetails = "";
			owner.lyricsNotes = "";
		}
		owner.extraInfo = "";
		owner.trackArtist = item.artist;
		Audioplayer.access$4300(owner);
		owner.trackInfoReady = true;
		Audioplayer.access$4700(owner);
		owner.showDialog(2);
		return;
	}
}
