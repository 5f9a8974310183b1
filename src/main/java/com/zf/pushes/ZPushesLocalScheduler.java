/*
 * Schedules and cancels local notifications through AlarmManager. Each alarm fires a broadcast
 * PendingIntent at LocalPushBroadcastReceiver, keyed by requestCode, carrying the extras that
 * ZPushes.sendNotification reads.
 */
package com.zf.pushes;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class ZPushesLocalScheduler {

	private Context context;

	public ZPushesLocalScheduler(Context context) {
		this.context = context;
	}

	/**
	 * offset is in seconds from now (3600 fires in one hour). RTC_WAKEUP wakes the device when the
	 * alarm fires.
	 */
	public void schedule(int requestCode, String message, int offset, boolean shouldPlaySounds) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, offset);

		AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmService.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), createSender(
				requestCode, message, shouldPlaySounds));
	}

	public void cancel(int requestCode) {
		AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// PendingIntent matching ignores extras, so a sender rebuilt with the same requestCode
		// finds the scheduled alarm even though the message is null.
		alarmService.cancel(createSender(requestCode, null, false));
	}

	private PendingIntent createSender(int requestCode, String message, boolean shouldPlaySounds) {
		Intent intent = new Intent(context, LocalPushBroadcastReceiver.class);
		if (message != null) {
			intent.putExtra("message", message);
		}
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("isPush", true);
		intent.putExtra("pushType", ZPushes.PushType.Local.ordinal());
		intent.putExtra(ZPushes.SOUNDS_KEY, shouldPlaySounds);
		// Scheduling the same requestCode again reuses this PendingIntent with updated extras, so
		// the new alarm replaces the earlier one.
		return PendingIntent.getBroadcast(context, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Clears every notification the app has posted, remote ones included.
	 */
	public void removeAllNotifications() {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
	}
}
