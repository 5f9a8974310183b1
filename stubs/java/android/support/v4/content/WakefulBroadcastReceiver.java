// Stand-in for the support library's WakefulBroadcastReceiver: holds a partial wake lock from the service start until the service completes the intent.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
	private static final String EXTRA_WAKE_LOCK_ID = "android.support.v4.content.wakeLockId";
	private static final Map<Integer, PowerManager.WakeLock> locks = new HashMap<Integer, PowerManager.WakeLock>();
	private static int lastId = 0;

	/** Starts the intent's service under a new wake lock whose id rides in the intent. */
	public static ComponentName startWakefulService(Context context, Intent intent) {
		synchronized (locks) {
			int id = ++lastId;
			intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
			PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeful:" + id);
			lock.acquire();
			ComponentName service = context.startService(intent);
			if (service == null) {
				lock.release();
			} else {
				locks.put(id, lock);
			}
			return service;
		}
	}

	/** Releases the wake lock taken for this intent by startWakefulService, if any. */
	public static void completeWakefulIntent(Intent intent) {
		synchronized (locks) {
			PowerManager.WakeLock lock = locks.remove(intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0));
			if (lock != null) {
				lock.release();
			}
		}
	}
}
