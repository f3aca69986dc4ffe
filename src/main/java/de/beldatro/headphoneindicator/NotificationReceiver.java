/*
 * Reacts to headset-plug broadcasts by posting or cancelling one ongoing notification, keyed by
 * NOTIFICATION_ID.
 */
package de.beldatro.headphoneindicator;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dordano.accountsdk.R;

/**
 * Shows an indicator notification while headphones are plugged in, and takes it away when they are
 * pulled out.
 */
public class NotificationReceiver extends BroadcastReceiver
{
	/**
	 * One fixed id means a repeated plug replaces the notification and cancel removes it.
	 */
	public static final int NOTIFICATION_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The "state" extra is 1 when plugged. A missing extra defaults to 0 and counts as
		// unplugged.
		boolean plugged = intent.getIntExtra("state", 0) == 1;
		Log.d("NotificationReceiver", "headset plugged: " + plugged);
		if (plugged) {
			// Ongoing, so the user cannot swipe it away.
			Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.push)
				.setContentTitle("耳机已插入")
				.setOngoing(true)
				.build();
			manager.notify(NOTIFICATION_ID, notification);
		} else {
			manager.cancel(NOTIFICATION_ID);
		}
	}
}
