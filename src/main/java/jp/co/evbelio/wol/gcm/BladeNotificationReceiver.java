/*
 * Handles two broadcasts. The alarm broadcast scheduled by BladeNotificationService becomes a
 * status-bar notification that opens BladeActivity. On boot completion, it starts that same
 * service so the alarms are set again.
 */
package jp.co.evbelio.wol.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lorreto.R;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.tordalix.util.Trace;

public class BladeNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationCompat.Builder builder;
		NotificationManager manager;

		String action = intent.getAction();

		if (action.equals(BladeNotificationService.NOTIFICATION_ACTION)) {
			// The user's preference is checked when the alarm fires, not when it is scheduled, so
			// turning notifications off also silences alarms already set.
			if (!isNotificationEnabled(context)) {
				return;
			}

			Intent thisIntent = new Intent(context, BladeActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					thisIntent, 0);

			Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.ob);

			builder = new NotificationCompat.Builder(context.getApplicationContext());
			builder.setContentIntent(contentIntent);
			builder.setTicker("War of Legions");
			builder.setSmallIcon(R.drawable.ob);
			// Title and text come from extras whose keys are the same string resources the service
			// used when it put them.
			builder.setContentTitle(intent
					.getStringExtra(context
							.getString(com.renvirio.wolnew.R.string.notification_title)));
			builder.setContentText(intent
					.getStringExtra(context
							.getString(com.renvirio.wolnew.R.string.notification_message)));
			builder.setLargeIcon(icon);
			builder.setWhen(System.currentTimeMillis());
			builder.setDefaults(Notification.DEFAULT_SOUND);
			builder.setAutoCancel(true);

			manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed id 1 makes a new notification replace one still showing instead of adding
			// another.
			manager.notify(1,  builder.build());
		} else if (action.equals("android.intent.action.BOOT_COMPLETED")) {
			Trace.log(Log.DEBUG,
					"BladeNotificationReceiver action ===> BOOT_COMPLETED");
			// Reschedule the alarms after a reboot
			Intent thisIntent = new Intent();
			thisIntent.setClass(context, BladeNotificationService.class);
			thisIntent.setAction("BladeNotificationService");
			thisIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			context.startService(thisIntent);

		}

	}

	/**
	 * Reads the flag from the app's named preference file. It defaults to true, so notifications
	 * show until the user turns them off.
	 */
	private boolean isNotificationEnabled(Context context) {
		String appName = context.getString(com.renvirio.wolnew.R.string.prefs_app_name);
		String prefKey = context
				.getString(com.renvirio.wolnew.R.string.prefs_option_push_notification_key);

		SharedPreferences sp = context.getSharedPreferences(appName, Context.MODE_PRIVATE);
		return sp.getBoolean(prefKey, true);
	}

}
