/*
 * Runs EventFlushTask on its own thread against a local EventsServer and checks which stored event
 * rows are sent, acknowledged and deleted. Each test points an EventSender at the server, empties
 * its events table, inserts rows by hand, and after each flush reads the server's record and the
 * sender's prefs.
 */
package sdk.wappier.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventFlushTaskTest {
	private final EventsServer server = new EventsServer();
	private EventSender sender;
	private SQLiteDatabase db;
	/**
	 * Counts onFlushed calls; they are made on the worker thread and read only after join, which
	 * makes them visible to the test thread.
	 */
	private int flushed;

	@Before
	public void setUp() throws Exception {
		server.start();
		Application app = RuntimeEnvironment.getApplication();
		SdkCore.getInstance().init(app);
		sender = new EventSender();
		sender.init(app);
		sender.endpointUrl = server.url();
		db = sender.database.getWritableDatabase();
		// Rows left in the table would be sent with the new ones and throw off the counts, so it
		// is emptied first.
		db.delete("events", null, null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void store(int rows) {
		ContentValues row = new ContentValues();
		row.put("type", "LEVEL");
		for (int i = 0; i < rows; i++) {
			db.insert("events", null, row);
		}
	}

	private long stored() {
		return DatabaseUtils.queryNumEntries(db, "events");
	}

	/** Runs a flush on a worker thread, as the service does; one that never ends fails. */
	private void flush() throws InterruptedException {
		Thread worker = new Thread(new EventFlushTask(sender, new FlushListener() {
			public void onFlushed() {
				flushed++;
			}
		}));
		worker.start();
		// Waits at most one minute, so a task that never ends fails the test instead of hanging
		// it.
		worker.join(60000);
		assertFalse("the flush never ends", worker.isAlive());
	}

	@Test
	public void sendsOnceTheStoreIsKnownAndKeepsRowsWithoutAnswer() throws Exception {
		store(1);
		// With neither referrer_set nor no_gplay in the prefs, nothing is expected to be sent yet.
		flush();
		assertEquals(0, server.events().size());
		sender.prefs.putBoolean("no_gplay", true);
		// An unreachable local port, so the row has to stay stored and onFlushed must not run.
		sender.endpointUrl = "http://127.0.0.1:1/sdk/events";
		flush();
		assertEquals(1, stored());
		assertEquals(0, flushed);
		sender.endpointUrl = server.url();
		flush();
		// With no_gplay set, the sent event carries thirdPartyStore as its referrer.
		assertEquals("thirdPartyStore", server.events().get(0).getString("referrer"));
		assertEquals(0, stored());
		assertEquals(1, flushed);
	}

	@Test
	public void sendsBatchesOfFiftyAndHandlesErrorAnswers() throws Exception {
		sender.prefs.putBoolean("referrer_set", true);
		// With 51 rows and a 500 answer, only the first batch of 50 goes out, with ids 1 to 50 in
		// order, and nothing is deleted.
		store(51);
		server.status = 500;
		flush();
		List<JSONObject> sent = server.events();
		assertEquals(50, sent.size());
		for (int i = 0; i < 50; i++) {
			assertEquals(i + 1, sent.get(i).getInt("id"));
		}
		assertEquals(51, stored());
		server.status = 200;
		// Malformed or empty answers acknowledge nothing and end the flush.
		for (String reply : new String[] { "[{\"success\":", "", "[]" }) {
			server.reply = reply;
			flush();
			assertEquals(51, stored());
		}

		server.reply = null;
		// Per-event failures: a 904 is expected to clear the registered flag both in SdkCore and
		// in the prefs and to store the server's resend-after value, and one row stays stored for
		// a later flush.
		server.failEvent("1", 500);
		server.failEvent("50", 904);
		server.failEvent("51", 904);
		server.resendAfter = 5000L;
		flush();
		assertEquals(100, server.events().size());
		assertEquals(1, stored());
		assertFalse(SdkCore.isDeviceRegistered);
		assertFalse(sender.prefs.getBoolean("is device registered", true));
		assertEquals(5000L, (long) sender.prefs.getLong("resend after period"));
		server.resendAfter = null;
		flush();
		assertEquals(0, stored());
		// With no resend-after value in the answer, the stored period is expected to fall back to
		// 3600000 ms, one hour.
		assertEquals(3600000L, (long) sender.prefs.getLong("resend after period"));
	}
}
