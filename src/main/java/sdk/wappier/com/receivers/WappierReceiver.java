/*
 * For the install-referrer action, the referrer extra is split on "&" and the utm_campaign and
 * utm_content values are kept. They are written to the PREFS_PRIVATE file as the referrer and the
 * download timestamp, and referrer_set is marked true. Actions other than these two are ignored.
 * Every Throwable is caught, so no broadcast fails out of onReceive.
 */
package sdk.wappier.com.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import sdk.wappier.com.services.WappierService;
import sdk.wappier.com.Logger;
import sdk.wappier.com.SharedPrefsHelper;

/**
 * Handles the install-referrer broadcast and stores campaign data that later event flushes read;
 * a connectivity change starts WappierService, which flushes them.
 */
public class WappierReceiver extends BroadcastReceiver {

    public WappierReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.d("Analytics SDK", "******* Analytics receiver *******");
            Log.d("Analytics SDK", "App is first launched");

            String utmCampaign = null;
            String utmContent = null;

            Logger.debug("WappierReceiver timestamp: " + System.currentTimeMillis());

            // An intent whose extras fail to unparcel is dropped here and nothing is recorded.
            try {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // Touching the extras unparcels them, so a malformed bundle fails here
                    extras.containsKey(null);
                }
            } catch (Exception e) {
                return;
            }

            // A null action, or a missing referrer extra on the split below, throws a
            // NullPointerException. The outer catch absorbs it.
            if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
                // Get Referrer content
                String referrer = intent.getStringExtra("referrer");
                /*
                 * Tracking Code
                 */
                String[] referrerParams = referrer.split("&");
                // A later occurrence overwrites an earlier one. For example
                // "utm_source=x&utm_campaign=spring&utm_content=123" stores "spring" and "123". A
                // key that is absent stays null, and putString with null removes that preference.
                for (String referrerParam : referrerParams) {
                    if (referrerParam.startsWith("utm_campaign=")) {
                        utmCampaign = referrerParam.substring("utm_campaign=".length());
                    } else if (referrerParam.startsWith("utm_content=")) {
                        utmContent = referrerParam.substring("utm_content=".length());
                    }
                }

                Log.d("Analytics SDK", "utmCampaign: " + utmCampaign);
                Log.d("Analytics SDK", "utmContent: " + utmContent);

                SharedPrefsHelper prefs = new SharedPrefsHelper(context.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE));
                prefs.putString("referrer", utmCampaign);
                // Set even when utm_campaign is missing, so EventFlushTask can start sending. The
                // absent referrer is then sent as "noReferrer".
                prefs.putBoolean("referrer_set", true);
                prefs.putString("downloaded timestamp", utmContent);
            } else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                // Each change of the network starts one flush of the stored events.
                context.startService(new Intent(context, WappierService.class));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

}
