/*
 * Runs on each connectivity-change start: it initializes SdkCore and a fresh EventSender and
 * launches a flush on a background thread. stopSelf is called right away without waiting for that
 * flush, and onFlushed only logs.
 */
package sdk.wappier.com.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import sdk.wappier.com.EventSender;
import sdk.wappier.com.FlushListener;
import sdk.wappier.com.Logger;
import sdk.wappier.com.SdkCore;

public class WappierService extends Service implements FlushListener {

    private EventSender eventSender;

    public WappierService() {
    }

    @Override
    public void onFlushed() {
        Logger.debug("******* Flushed events *******");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("Analytics SDK", "Connected to network. Flushing database events (if any)");
        SdkCore.getInstance().init(this);
        eventSender = new EventSender();
        eventSender.init(this);
        eventSender.flush(this);
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }
}
