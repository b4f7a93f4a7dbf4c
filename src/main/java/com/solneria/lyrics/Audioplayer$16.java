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
	public final void onDataLoaded(DownloadResult downloadresult)
	{
		Audioplayer.access$2900(owner, item, downloadresult);
	}

	@Override
	public final void onLoadError(String s, int i)
	{
		// Only codes -3 and -1 record the message; any other code leaves loadError as it was.
		if (i == -3 || i == -1) owner.loadError = s;
	}
}
