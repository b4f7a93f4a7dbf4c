package com.solneria.lyrics;

import android.widget.Toast;

final class Audioplayer$19
	implements Runnable
{
	
	final Audioplayer owner;
	
	Audioplayer$19(Audioplayer audioplayer)
	{
		owner = audioplayer;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Toast duration 1 is LENGTH_LONG. Track fields stay unchanged.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
