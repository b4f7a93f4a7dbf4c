package com.solneria.lyrics;

final class Audioplayer$16 implements Downloader.DownloadListener
{
	final Audioplayer owner;
	final AudioItem item;

	Audioplayer$16(Audioplayer audioplayer, AudioItem audioitem)
	{
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onResult(DownloadResult downloadresult)
	{
		owner.showTrackInfo(item, downloadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 record the message; any other code leaves loadError as it was.
		if (i == -3 || i == -1) owner.loadError = s;
		// The fetch failed, so the progress dialog closes with the "unable to get track info" message.
		new Audioplayer$19(owner).run();
	}
}
