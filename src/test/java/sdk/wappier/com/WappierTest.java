/*
 * Follows the SDK from install to upload. An install-referrer broadcast stores the campaign fields
 * in the PREFS_PRIVATE preferences, two events are written straight into the events table, and a
 * connectivity broadcast starts WappierService, whose flush posts them to a local EventsServer.
 * The test then checks the JSON fields and headers the server received, that the table is empty
 * and that the device is marked registered.
 */
package sdk.wappier.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.Headers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import sdk.wappier.com.receivers.WappierReceiver;
import sdk.wappier.com.services.WappierService;

@RunWith(RobolectricTestRunner.class)
public class WappierTest {

	@Test
	public void referrerIsStoredAndAConnectivityChangeSendsStoredEvents() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE);
		// A direct call with a VIEW intent is expected to be ignored; only the INSTALL_REFERRER
		// broadcast below stores a referrer.
		new WappierReceiver().onReceive(app, new Intent(Intent.ACTION_VIEW).putExtra("referrer", "utm_campaign=x"));
		assertFalse(prefs.contains("referrer_set"));
		// utm_campaign is expected to become the stored referrer and utm_content the downloaded
		// timestamp.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_campaign=a&utm_content=b"));
		// Broadcasts are delivered on the main looper, so it is idled before the prefs are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("a", prefs.getString("referrer", null));
		assertTrue(prefs.getBoolean("referrer_set", false));
		assertEquals("b", prefs.getString("downloaded timestamp", null));

		SQLiteDatabase db = EventDatabase.getInstance(app).getWritableDatabase();
		db.delete("events", null, null);
		ContentValues row = new ContentValues();
		row.put("type", "FIRST_RUN");
		db.insert("events", null, row);
		row.put("type", "PURCHASE");
		row.put("revenue", "4.99");
		// The same ContentValues is reused, so the second row is the first with its type replaced
		// and revenue and download_timestamp added; the first row has no timestamp, so its dt
		// comes from the prefs.
		row.put("download_timestamp", "7");
		db.insert("events", null, row);

		EventsServer server = new EventsServer();
		server.start();
		try {
			// The endpoint comes from a system property so the service posts to the local server;
			// finally clears it and stops the server even when an assertion fails.
			System.setProperty("analytics.endpoint", server.url());
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(WappierService.class.getName(), started.getComponent().getClassName());
			// Robolectric only records a started service, so WappierService is built and given its
			// start command by hand.
			Robolectric.buildService(WappierService.class, started).create().startCommand(0, 1);
			// The flush runs off the test thread, so the log is polled for up to ten seconds for
			// its "Flushed events" line.
			long end = System.currentTimeMillis() + 10000;
			while (ShadowLog.getLogsForTag("Analytics SDK").toString().indexOf("Flushed events") < 0) {
				assertTrue("not flushed", System.currentTimeMillis() < end);
				Thread.sleep(10);
			}
		} finally {
			System.clearProperty("analytics.endpoint");
			server.stop();
		}
		List<JSONObject> sent = server.events();
		assertEquals(2, sent.size());
		String uuid = prefs.getString("uuid", null);
		JSONObject first = sent.get(0);
		assertEquals("FIRST_RUN", first.getString("t"));
		assertEquals("b", first.getString("dt"));
		assertEquals("a", first.getString("referrer"));
		assertEquals(app.getPackageName(), first.getString("ap"));
		assertEquals(uuid, first.getString("u"));
		assertEquals("7", sent.get(1).getString("dt"));
		// The second event carries its own row's timestamp and sends its revenue as the number
		// 4.99.
		assertEquals(4.99, sent.get(1).getDouble("rv"), 0);
		Headers headers = server.headers;
		assertEquals(uuid, headers.getFirst("X-Uuid"));
		assertEquals("a", headers.getFirst("X-Analytics-Referrer"));
		// X-App joins the package name and 2.24 with a dash.
		assertEquals(app.getPackageName() + "-2.24", headers.getFirst("X-App"));
		assertEquals("application/json", headers.getFirst("Content-Type"));
		// Once acknowledged, both rows are deleted and the device is stored as registered.
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "events"));
		assertTrue(prefs.getBoolean("is device registered", false));
	}
}
