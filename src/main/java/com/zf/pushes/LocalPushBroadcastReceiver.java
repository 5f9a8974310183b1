/*
 * Receives the alarms set by ZPushesLocalScheduler and passes their extras (message, requestCode,
 * pushType, playSounds) to ZPushes.sendNotification.
 */
package com.zf.pushes;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.zf.utils.DebugLog;

public class LocalPushBroadcastReceiver extends WakefulBroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLog.info("LocalPushBroadcastReceiver", "Received LocalPush intent");
		ZPushes.sendNotification(context, intent.getExtras());
	}
}
