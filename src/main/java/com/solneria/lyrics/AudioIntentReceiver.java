package com.solneria.lyrics;

import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends android.content.BroadcastReceiver
{
	/**
	 * Accepts any broadcast and does nothing with it.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
