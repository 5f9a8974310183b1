// Stand-in for the vqswe SDK's TimeTickReceiver: logs each TIME_TICK broadcast.
package com.vqswesdk.vqswesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TimeTickReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("TimeTickReceiver", "tick " + intent.getAction() + " at " + System.currentTimeMillis());
	}
}
