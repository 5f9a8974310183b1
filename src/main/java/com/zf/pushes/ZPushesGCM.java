/*
 * Registers the device with GCM. register() first checks that Play services are available; on a
 * user-recoverable error it shows the resolution dialog on the UI thread and stops. Otherwise an
 * AsyncTask fetches the registration id off the main thread and stores it in regid. It then
 * forwards the id to native code on the GLSurfaceView's render thread and to the game event bus as
 * GcmRegistrationIdReceived. Failures are only logged.
 */
package com.zf.pushes;

import android.app.Activity;
import android.app.Dialog;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zf.utils.DebugLog;
import com.zf3.core.GameContext;
import com.zf3.notifications.events.GcmRegistrationIdReceived;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class ZPushesGCM {
	static final String TAG = "ZPushesGCM";
	String regid;
	AtomicInteger msgId = new AtomicInteger();
	protected GLSurfaceView view;
	protected Activity activity;

	public ZPushesGCM(Activity activity, GLSurfaceView view) {
		this.activity = activity;
		this.view = view;
	}

	public void register() {
		if (checkPlayServices()) {
			DebugLog.info(TAG, "register");
			registerInBackground();
		} else {
			DebugLog.info(TAG, "checkPlayServices() failed");
		}
	}

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private boolean checkPlayServices() {
		// Any status other than SUCCESS returns false, whether or not a dialog is shown. The
		// dialog is posted asynchronously, so register() has already returned by the time the user
		// acts on it.
		final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		boolean result = true;
		if (status != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
				// show dialog from UI thread only
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, activity,
									PLAY_SERVICES_RESOLUTION_REQUEST);
							if (dialog != null) {
								dialog.show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			result = false;
		}
		return result;
	}

	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
					String SENDER_ID = "YOUR_GCM_SENDER_ID";
					// register blocks on the network, which is why it runs in doInBackground. An
					// IOException skips the forwarding below and only logs the error.
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;
					// Runs on the background thread: queueEvent moves the native call onto the GL
					// thread, while the event bus post happens right here.
					sendRegistrationIdToBackend();

				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				// onPostExecute runs on the main thread with the success or error text.
				logResult(msg);
			}

			protected void logResult(String msg) {
				DebugLog.info(TAG, msg);
			}
		}.execute(null, null, null);

	}

	private void sendRegistrationIdToBackend() {
		DebugLog.info(TAG, "sendRegistrationIdToBackend");
		view.queueEvent(new Runnable() {
			public void run() {
				// regid is read from the field when the GL thread runs this, not when the runnable
				// is queued.
				ZPushes.pushRegIdReceived(regid);
			}
		});
		GameContext.getInstance().getEventBus().post(new GcmRegistrationIdReceived(regid));
	}
}
