/*
 * Starts BackgroundService on every broadcast it receives, without checking the intent's action,
 * and logs each call under the Autostart tag.
 */
package de.beldatro.headphoneindicator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Autostart extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, Intent intent)
	{
		Log.d("Autostart", "onReceive");
		context.startService(
			new Intent(context, BackgroundService.class)
		);
	}
}
