package sdk.wappier.com;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.UUID;

/**
 * Holds what the event upload sends about the app, the install and the device; init fills it.
 */
public class SdkCore {

    private static SdkCore instance;

    public static SharedPrefsHelper prefs;
    public static boolean isDeviceRegistered;
    public static String appId;
    public static String appVersion;
    public static String userAgent;
    public static String deviceId;
    public static String androidId;
    /**
     * Stays null: since Android 6 apps are given no MAC address.
     */
    public static String macAddress;
    public static String carrier;
    public static String language;
    public static String country;
    public static String campaign;

    /**
     * The install's uuid, made once and kept in prefs.
     */
    public String userId;
    public double longitude;
    public double latitude;

    public static synchronized SdkCore getInstance() {
        if (instance == null) {
            instance = new SdkCore();
        }
        return instance;
    }

    public void init(Context context) {
        prefs = new SharedPrefsHelper(context.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE));
        appId = context.getPackageName();
        try {
            appVersion = context.getPackageManager().getPackageInfo(appId, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "";
        }

        String uuid = prefs.getString("uuid");
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.putString("uuid", uuid);
        }
        userId = uuid;

        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The IMEI needs READ_PHONE_STATE, which the app does not ask for; the Android id stands for the device.
        deviceId = androidId;
        carrier = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        userAgent = System.getProperty("http.agent");
        language = Locale.getDefault().getLanguage();
        country = Locale.getDefault().getCountry();

        campaign = prefs.getString("referrer");
        isDeviceRegistered = prefs.getBoolean("is device registered", false);
    }
}
