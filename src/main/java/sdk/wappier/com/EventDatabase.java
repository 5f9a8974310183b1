/*
 * Keeps analytics events waiting for upload in one SQLite table, which is created on first open.
 * Each caller shares the single helper that getInstance returns.
 */
package sdk.wappier.com;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The stored events waiting for upload. The column order is the one EventFlushTask reads by index.
 */
public class EventDatabase extends SQLiteOpenHelper {

    private static EventDatabase instance;

    /**
     * Synchronized, so concurrent first calls still make only one helper. It keeps the application
     * context, so no activity passed in stays referenced.
     */
    public static synchronized EventDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new EventDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private EventDatabase(Context context) {
        super(context, "events.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // An id declared INTEGER PRIMARY KEY stands for SQLite's rowid, so an insert that leaves
        // it out gets the next number. Every other column, revenue included, is text.
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY, type TEXT, action TEXT, time TEXT, revenue TEXT,"
                + " token TEXT, currency TEXT, receipt TEXT, purchase_data TEXT, download_timestamp TEXT,"
                + " first_timestamp TEXT, event_timestamp TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
