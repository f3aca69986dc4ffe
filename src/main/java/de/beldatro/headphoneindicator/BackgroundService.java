/*
 * Runs as an unbound service whose job is to keep a NotificationReceiver registered for headset
 * plug broadcasts from onCreate until onDestroy.
 */
package de.beldatro.headphoneindicator;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

public class BackgroundService extends Service
{
	protected NotificationReceiver receiver;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Called when the service is created
	 */	
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d("BackgroundService", "onCreate");

		IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
		receiver = new NotificationReceiver();
		registerReceiver(receiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY asks the system to recreate the service after it is killed, and recreation
		// runs onCreate again, which registers a new receiver.
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		Log.d("BackgroundService", "onDestroy");
		// Releases the receiver registered in onCreate; the framework throws if asked to
		// unregister a receiver it does not hold.
		unregisterReceiver(receiver);
	}
}
