/*
 * Declares a broadcast receiver whose onReceive does nothing with the intents it gets.
 */
package com.solneria.lyrics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
