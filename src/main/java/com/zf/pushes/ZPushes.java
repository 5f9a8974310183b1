/*
 * Builds and posts a status-bar notification from a Bundle of push extras, for both remote GCM
 * messages and local alarms, but only while the app is not in the foreground. The static
 * appIsRunning flag is set by the LifecycleListener callbacks, so an instance must be registered
 * as a listener for that check to work. sendNotification reads the title, custom data, text, "p"
 * code, sound flag and notification id through case-insensitive key lookups. It packs them into
 * the app's launch intent so the activity opened from the notification can read them back.
 */
package com.zf.pushes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.zaldelix.thieves.google.R;
import com.zf.LifecycleListener;
import com.zf.utils.DebugLog;

public class ZPushes implements LifecycleListener {

    private static final String TAG = "ZPushes";

    /**
     * Static, so every instance and every sendNotification call share it; it is true from
     * zOnResume until zOnPause or zOnDestroy.
     */
    private static boolean appIsRunning = false;

    public static enum PushType {
        None, Local, Remote,
    }

    /**
     * The push type is kept as the enum ordinal. Of these fields, only pushCustomData is written
     * in this class.
     */
    public static int pushType = PushType.None.ordinal();
    public static int pushId = 0;
    public static String pushTitle = "";
    public static String pushMessage = "";
    public static String pushCustomData = "";

    public static int getPushType() {
        return pushType;
    }

    public static int getPushId() {
        return pushId;
    }

    public static String getPushCustomData() {
        return pushCustomData;
    }

    /**
     * A "p" value must be longer than this to be used: "abcdef" (6 chars) is kept, "abcde" is
     * dropped.
     */
    private static final Integer pCodeLength = 5;

    public static void sendNotification(Context context, Bundle msg) {
        // While the app is in the foreground, nothing is posted and pushCustomData keeps its
        // previous value.
        if (appIsRunning) return;

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        long when = System.currentTimeMillis();
        CharSequence title = lookForKey(msg, "title");
        // lookForKey returns "" when the key is missing, so toString is never called on null.
        pushCustomData = lookForKey(msg, "customData").toString();

        // The title is at worst "", never null; an empty title falls back to the app label.
        if (title == null || title.length() == 0) {
            title = getApplicationName(context);
        }
        CharSequence content = getMessageText(msg);
        Intent notificationIntent = getLaunchIntent(context);
        // The defaults fill in what remote GCM bundles lack (requestCode -1, pushType Remote,
        // isPush true). Local alarms set these keys themselves.
        notificationIntent.putExtra("p", getCode(msg));
        notificationIntent.putExtra("requestCode", msg.getInt("requestCode", -1));
        notificationIntent.putExtra("pushType", msg.getInt("pushType", PushType.Remote.ordinal()));
        notificationIntent.putExtra("isPush", msg.getBoolean("isPush", true));
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("message", content);
        
        // The same id serves as the PendingIntent request code and the notification id. Without
        // "uniqueID", every push uses 1, so a new one replaces the previous notification and
        // FLAG_UPDATE_CURRENT overwrites its intent extras.
        int id = getUniqueId(msg);

        PendingIntent intent =
                PendingIntent.getActivity(context, id, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context.getApplicationContext());
        mBuilder.setSmallIcon(R.drawable.magicseven_triangle_1);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.magicseven_task_dialog_jinbi));
        mBuilder.setContentIntent(intent);
        mBuilder.setContentText(content);
        mBuilder.setTicker(content);
        mBuilder.setContentTitle(title);
        mBuilder.setWhen(when);
        mBuilder.setAutoCancel(true);

        // Lights are always on; sound is added unless the bundle turns it off.
        int defaults = (shouldPlaySounds(msg))
                ? Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS
                : Notification.DEFAULT_LIGHTS;
        mBuilder.setDefaults(defaults);

        mNotificationManager.notify(id, mBuilder.build());
    }

    /**
     * Scans every key ignoring case, so "P" matches too; if several keys match, the last one in
     * iteration order wins. A matching key whose value is not a String makes getString return
     * null, and the caught exception resets the whole result to "".
     */
    private static CharSequence getCode(Bundle msg) {
        String pCode = "";
        try {
            for (String key : msg.keySet()) {
                if (key.compareToIgnoreCase("p") == 0
                        && msg.getString(key).length() > pCodeLength)
                    pCode = msg.getString(key);
            }

        } catch (NullPointerException e) {
            pCode = "";
        }
        return pCode;
    }

    public final static String SOUNDS_KEY = "playSounds";

    /**
     * Sound is on by default: only a present "playSounds" key can turn it off, and an exception
     * leaves it on.
     */
    private static boolean shouldPlaySounds(Bundle msg) {
        boolean result = true;
        try {
            if (msg.keySet().contains(SOUNDS_KEY)) {
                result = msg.getBoolean(SOUNDS_KEY);
            }
        } catch (Exception e) {}
        return result;
    }

    /**
     * Returns the value of the first key met in bundle order among "payload", "message" and
     * "content"; there is no fixed ranking between them. An empty "payload" is skipped, but an
     * empty "message" or "content" is returned as "". With no match, or a null bundle, the result
     * is "".
     */
    private static CharSequence getMessageText(Bundle msg) {
        CharSequence message = "";
        try {
            String val;
            for (String key : msg.keySet()) {
                if (key.compareToIgnoreCase("payload") == 0) {
                    val = msg.getString(key);
                    if (val != null && val.length() > 0) {
                        DebugLog.debug(TAG, String.format("onMessage: %s = %s", key, val));
                        return val;
                    }
                }
                if (key.compareToIgnoreCase("message") == 0) {
                    val = msg.getString(key);
                    if (val != null)
                        return val;
                }
                if (key.compareToIgnoreCase("content") == 0) {
                    val = msg.getString(key);
                    if (val != null)
                        return val;
                }
            }
        } catch (NullPointerException e) {}
        return message;
    }

    /**
     * Returns the first non-empty String stored under a key equal to keyForLookup ignoring case.
     * It returns "" when there is none, and also for a null bundle, because the
     * NullPointerException is caught.
     */
    private static CharSequence lookForKey(Bundle msg, String keyForLookup) {
        CharSequence value = "";
        try {
            String val;
            for (String key : msg.keySet()) {
                if (key.compareToIgnoreCase(keyForLookup) == 0) {
                    val = msg.getString(key);
                    if (val != null && val.length() > 0){
                        return val;
                    }
                }
            }
        } catch (NullPointerException e) {}
        return value;
    }

    /**
     * Falls back to "(unknown)" when the package's own info can't be found.
     */
    private static String getApplicationName(Context c) {
        PackageManager packageManager = c.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(c.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {}
        return (String) (applicationInfo != null ? packageManager
                .getApplicationLabel(applicationInfo) : "(unknown)");
    }
    
    /**
     * Defaults to 1, so pushes without "uniqueID" overwrite one another (see sendNotification).
     */
    private static int getUniqueId(Bundle msg) {
        if (msg.containsKey("uniqueID")) {
            return  msg.getInt("uniqueID");
        }
        return 1;
    }

    private static Intent getLaunchIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }
    
    @Override
    public void zOnResume() {
        // Suppresses notifications while the game is in the foreground.
        appIsRunning = true;
    }

    @Override
    public void zOnPause() {
        appIsRunning = false;
    }

    @Override
    public void zOnDestroy() {
        appIsRunning = false;
    }

    public static native void remoteNotificationReceived(boolean notRegistered);

    /**
     * Called by ZPushesGCM on the GL thread with the new registration id.
     */
    public static native void pushRegIdReceived(String rId);
}
