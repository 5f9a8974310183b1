/*
 * Builds the JSON object for one event. Event fields go under short keys, followed by app, device,
 * location and campaign data read from SdkCore, and then the referrer. A JSONException is printed
 * and the object built so far is returned, so callers always get an object, possibly partial.
 */
package sdk.wappier.com;

import android.os.Build;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EventSerializer {
    public static JSONObject toJson(Event event) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("t", event.getType());
            jsonObject.put("ac", event.getAction());
            jsonObject.put("tm", event.getTime());
            // In org.json, putting null removes the key. "rv" is only present when revenue is
            // non-empty; for example "4.99" is sent as the number 4.99.
            jsonObject.put("rv", null);
            if (!TextUtils.isEmpty(event.getRevenue())) {
                jsonObject.put("rv", Double.valueOf(event.getRevenue()));
            }
            jsonObject.put("pt", null);
            if (!TextUtils.isEmpty(event.getPurchaseToken())) {
                jsonObject.put("pt", event.getPurchaseToken());
            }
            jsonObject.put("cc", event.getCurrency());
            // receipt_id and purchaseData are added only when non-empty. cc, dt and ft are put
            // directly, so a null value also leaves them out.
            if (!TextUtils.isEmpty(event.getReceiptId())) {
                jsonObject.put("receipt_id", event.getReceiptId());
            }
            jsonObject.put("dt", event.getDownloadTimestamp());
            jsonObject.put("ft", event.getFirstTimestamp());
            jsonObject.put("u", event.getUserId());
            jsonObject.put("ap", event.getAppId());
            jsonObject.put("ts", event.getTimestamp());
            jsonObject.put("id", event.getEventId());
            if (!TextUtils.isEmpty(event.getPurchaseData())) {
                jsonObject.put("purchaseData", event.getPurchaseData());
            }

            jsonObject.put("platform", "android");
            jsonObject.put("sdk_version", "1.3.3");
            jsonObject.put("app_version", SdkCore.appVersion);


            JSONObject locationObject = new JSONObject();
            // Coordinates are sent as their String.valueOf text, not as JSON numbers.
            locationObject.put("longitude", String.valueOf(SdkCore.getInstance().longitude));
            locationObject.put("latitude", String.valueOf(SdkCore.getInstance().latitude));
            jsonObject.put("location", locationObject);

            JSONObject buildObject = new JSONObject();
            buildObject.put("brand", Build.BRAND);
            buildObject.put("model", Build.MODEL);
            buildObject.put("osVersion", Build.VERSION.RELEASE);
            buildObject.put("carrier", SdkCore.carrier);
            buildObject.put("lang", SdkCore.language);
            buildObject.put("country", SdkCore.country);
            jsonObject.put("build", buildObject);

            jsonObject.put("macAddress", SdkCore.macAddress);
            jsonObject.put("deviceId", SdkCore.deviceId);
            jsonObject.put("androidId", SdkCore.androidId);
            jsonObject.put("campaign", SdkCore.campaign);

            // A null or empty referrer becomes "noReferrer", the same default the flush task uses
            // for the stored preference.
            if (TextUtils.isEmpty(event.getReferrer())) {
                jsonObject.put("referrer", "noReferrer");
            } else {
                jsonObject.put("referrer", event.getReferrer());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
