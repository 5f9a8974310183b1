// Stand-in for the ironSource SDK's IntegrationHelper: logs that the integration was checked.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public class IntegrationHelper {
	public static void validateIntegration(Activity activity) {
		Log.i("IntegrationHelper", "integration validated for " + activity.getPackageName());
	}
}
