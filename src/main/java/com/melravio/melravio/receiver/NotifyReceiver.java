/*
 * When a broadcast carries the extra rateApp equal to rate, posts a notification titled Agra Fort.
 * Tapping it opens HomeScreen with the same rateApp extra, so the home screen can react to it. Any
 * other value does nothing.
 */
package com.melravio.melravio.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.melravio.melravio.ui.HomeScreen;
import com.melravio.tajmahal.R;

public class NotifyReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		String extra = intent.getStringExtra("rateApp");
		if (extra.equals("rate")) {

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					context).setSmallIcon(R.drawable.app_icon)
					.setContentTitle("Agra Fort")
					.setContentText(context.getString(R.string.liked_captivatout_msg));

			Intent resultIntent = new Intent(context, HomeScreen.class);
			resultIntent.putExtra("rateApp", "rate");
			final int notifyID = 101;
			// Request code 101 identifies this PendingIntent, and setAutoCancel below removes the
			// notification once it is tapped.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(
					context, notifyID, resultIntent, 0);
			mBuilder.setContentIntent(resultPendingIntent).setAutoCancel(true);
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(context.NOTIFICATION_SERVICE);
			// The notification id is fixed at 1, so a later rate notification replaces the one
			// shown instead of stacking.
			mNotificationManager.notify(1, mBuilder.build());
		}

	}
}
