/*
 * Holds the database, endpoint URL and preferences that EventFlushTask reads, and starts each
 * flush on a new thread. init must run before flush.
 */
package sdk.wappier.com;

import android.content.Context;

public class EventSender implements EventFlusher {

    EventDatabase database;
    String endpointUrl;
    SharedPrefsHelper prefs;

    public EventSender() {
    }

    public void init(Context context) {
        database = EventDatabase.getInstance(context);
        // The analytics.endpoint system property overrides the default URL.
        endpointUrl = System.getProperty("analytics.endpoint", "https://api.events-host.example/sdk/events");
        prefs = new SharedPrefsHelper(context.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE));
    }

    @Override
    public synchronized void flush(FlushListener listener) {
        new Thread(new EventFlushTask(this, listener)).start();
    }

}
