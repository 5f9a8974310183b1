/*
 * Turns a GCM push handed over by the wakeful receiver into a local notification, unless the push
 * is from Helpshift or carries no extras. It reads the message type, skips pushes whose "origin"
 * extra is "helpshift", and passes the extras of send-error, deleted and ordinary message pushes
 * to ZPushes.sendNotification. It then releases the wake lock whatever the outcome.
 */
package com.zf.pushes;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zf.utils.DebugLog;

public class GcmIntentService extends IntentService {
	private static final String TAG = "GcmIntentService";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you
		// received in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		String origin = extras.getString("origin");
		// Checking for null first means a push without an "origin" extra counts as a normal push
		// and doesn't throw.
		boolean isHelpshiftPush = (origin != null && origin.equals("helpshift"));

		// Any other message type falls through with no notification, but the wake lock below is
		// still released.
		if (!isHelpshiftPush && !extras.isEmpty()) {
			/**
			 * Filter messages based on message type.
			 **/
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				ZPushes.sendNotification(this.getApplicationContext(), extras);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				ZPushes.sendNotification(this.getApplicationContext(), extras);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				ZPushes.sendNotification(this.getApplicationContext(), extras);

				DebugLog.info(TAG, "Received: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
