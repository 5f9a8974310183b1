/*
 * Wraps one SharedPreferences file with typed getters and single-value writers. Each put opens its
 * own editor and applies it asynchronously, so several puts are not written as one unit.
 */
package sdk.wappier.com;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SharedPrefsHelper {

    private final SharedPreferences prefs;

    public SharedPrefsHelper(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putLong(String key, long value) {
        Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public void putString(String key, String value) {
        Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void putBoolean(String key, boolean value) {
        Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Compares today's yyyy-MM-dd date, in the default time zone, with the stored last_date and
     * then overwrites it. Only the first call on a new day returns true. With no stored date,
     * today is used as the default, so the result is false.
     */
    public boolean isNewDay() {
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        String todayAsString = sdf.format(date);
        String lastDate = getStringOrDefault("last_date", todayAsString);
        saveLastDate();
        return !todayAsString.equals(lastDate);
    }

    /**
     * A missing key reads as 0. The primitive value is boxed, so the result is never null.
     */
    public Long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    public String getStringOrDefault(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void saveLastDate() {
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateAsString = sdf.format(date);

        putString("last_date", dateAsString);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }
}
