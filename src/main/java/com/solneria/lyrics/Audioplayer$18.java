package com.solneria.lyrics;

/**
 * Gives the same result as a null lyrics result: title and artist come from the item, and every
 * text field is empty.
 */
final class Audioplayer$18
	implements Runnable
{
	final Audioplayer owner;
	final AudioItem item;
	Audioplayer$18(Audioplayer audioplayer, AudioItem audioitem)
	{
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.closeLoadingState();
		owner.trackTitle = item.title;
		owner.lyricsText = "";
		owner.lyricsDetails = "";
		owner.lyricsNotes = "";
		owner.extraInfo = "";
		owner.trackArtist = item.artist;
		owner.updateTrackInfoView();
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
