// Stand-in for the Facebook SDK's FacebookSdk: remembers whether it was initialised.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private static Context applicationContext;

	private FacebookSdk() {
	}

	public static void setLegacyTokenUpgradeSupported(boolean supported) {
		// The stand-in issues no legacy tokens, so there is nothing to upgrade.
	}

	public static void sdkInitialize(Context context) {
		applicationContext = context.getApplicationContext();
	}

	public static boolean isInitialized() {
		return applicationContext != null;
	}
}
