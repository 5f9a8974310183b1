/*
 * Uploads stored events in batches of up to 50 and deletes each row the server acknowledges. run()
 * exits at once unless referrer_set or no_gplay is set in the preferences. Each batch reads the
 * oldest rows, builds Event objects, stamps the app and user ids from SdkCore, serializes them
 * into one JSON array and posts it through HttpClient. The per-item results in the reply decide
 * which rows are deleted and whether another batch is tried. The loop ends when the table is empty
 * or a reply stops it, and then the listener is notified; a null network response returns without
 * notifying it.
 */
package sdk.wappier.com;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EventFlushTask implements Runnable {

    /**
     * Supplies the database, endpoint and preferences. EventSender.init must have set them before
     * the task runs.
     */
    final EventSender sender;
    final FlushListener listener;

    EventFlushTask(EventSender sender, FlushListener listener) {
        this.sender = sender;
        this.listener = listener;
    }

    /**
     * Counts every row in the events table. It is called before each batch, so the loop ends once
     * deletions have emptied the table.
     */
    private int countStoredEvents() {
        SQLiteDatabase db = sender.database.getWritableDatabase();
        String countQuery = "SELECT count(*) FROM events";
        Cursor cursor = db.rawQuery(countQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        Logger.info("Total events stored at database: " + String.valueOf(count));
        return count;
    }

    @Override
    public void run() {

        boolean referrerSet = sender.prefs.getBoolean("referrer_set", false);
        boolean noGplay = sender.prefs.getBoolean("no_gplay", false);

        // Events are only sent after the referrer receiver has run or no_gplay is set, so each
        // sent event carries a settled referrer value.
        if (!referrerSet && !noGplay) {
            Logger.info("Referrer not set yet");
            return;
        }

        boolean shouldContinue;

        int batchCount = 0;

        shouldContinue = true;
        // Rows the server does not acknowledge stay in the table. shouldContinue is what keeps the
        // same rows from being posted again and again within one flush.
        while (countStoredEvents() > 0 && shouldContinue) {
            batchCount++;
            Logger.debug("Batch number " + String.valueOf(batchCount));
            final List<Event> events = new ArrayList<>();

            SQLiteDatabase db = sender.database.getWritableDatabase();
            // Oldest rows first by id, at most 50 per request. Rows added while the flush runs are
            // picked up by later batches.
            String selectQuery = "SELECT  * FROM events ORDER BY id ASC LIMIT 50";
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    Event event = new Event();
                    // Columns are read by index, so the events table must keep this column order.
                    // Column 0 is parsed as the integer id.
                    event.setEventId(Integer.parseInt(cursor.getString(0)));
                    event.setType(cursor.getString(1));
                    event.setAction(cursor.getString(2));
                    event.setTime(cursor.getString(3));
                    event.setRevenue(cursor.getString(4));
                    event.setPurchaseToken(cursor.getString(5));
                    event.setCurrency(cursor.getString(6));
                    event.setReceiptId(cursor.getString(7));
                    event.setPurchaseData(cursor.getString(8));
                    event.setDownloadTimestamp(cursor.getString(9));
                    event.setFirstTimestamp(cursor.getString(10));
                    event.setTimestamp(cursor.getString(11));

                    // no_gplay overrides any stored referrer. Otherwise a missing referrer
                    // preference becomes "noReferrer".
                    if (noGplay) {
                        event.setReferrer("thirdPartyStore");
                    } else {
                        event.setReferrer(sender.prefs.getStringOrDefault("referrer", "noReferrer"));
                    }
                    // Only FIRST_RUN events get the download timestamp filled in, and only when
                    // their row has none.
                    if ("FIRST_RUN".equals(event.getType())) {
                        if (event.getDownloadTimestamp() == null) {
                            event.setDownloadTimestamp(sender.prefs.getString("downloaded timestamp"));
                        }
                    }
                    events.add(event);
                } while (cursor.moveToNext());
            }
            cursor.close();

            Logger.debug("Sending database events...");
            if ((events != null) && (events.size() > 0)) {
                JSONArray eventsArray = new JSONArray();
                for (Event e : events) {
                    // The app and user ids come from SdkCore at send time, not from the row, so
                    // every event in a batch gets the current values.
                    e.setAppId(SdkCore.getInstance().appId);
                    e.setUserId(SdkCore.getInstance().userId);
                    eventsArray.put(EventSerializer.toJson(e));
                }

                Logger.debug(sender.endpointUrl);
                HttpResponse response = HttpClient.post(sender.endpointUrl, eventsArray.toString());

                // HttpClient returns null when opening the connection, signing or writing the body
                // threw. Returning here keeps every row for a later flush and skips
                // listener.onFlushed.
                if (response == null) {
                    Logger.info("Network response is null");
                    return;
                }

                // Any status other than 200, including other 2xx codes, ends the flush and keeps
                // the rows.
                if (response.statusCode == HttpURLConnection.HTTP_OK) {

                    String responseBody = response.body;
                    if (TextUtils.isEmpty(responseBody)) {
                        // An empty answer acknowledges no event, so this flush ends.
                        shouldContinue = false;
                    } else {
                        try {
                            Logger.info("Response: " + responseBody);
                            JSONArray jsonResult = new JSONArray(responseBody);
                            // An empty array acknowledges no event either.
                            shouldContinue = jsonResult.length() > 0;
                            // Each item is handled on its own, so one malformed item does not stop
                            // the others in this reply from being applied. It only prevents a
                            // further batch.
                            for (int i = 0; i < jsonResult.length(); i++) {
                                JSONObject jsonObject = jsonResult.getJSONObject(i);
                                if (jsonObject.has("success")) {
                                    JSONObject successObject = jsonObject.getJSONObject("success");

                                    if (successObject.has("clientId")) {
                                        String clientId = successObject.getString("clientId");
                                        if (!TextUtils.isEmpty(clientId)) {
                                            Logger.debug("Deleting event with id: " + clientId);
                                            // The clientId string is bound as a parameter. An id
                                            // that matches no row deletes nothing, but it still
                                            // counts as a success.
                                            db.delete("events", "id = ?", new String[]{clientId});

                                            // A success shows the server knows this device. The
                                            // flag is set in memory and persisted only when it
                                            // changes.
                                            if (!SdkCore.isDeviceRegistered) {
                                                SdkCore.isDeviceRegistered = true;
                                                SdkCore.prefs.putBoolean("is device registered", true);
                                            }
                                        } else {
                                            shouldContinue = false;
                                        }


                                    } else {
                                        shouldContinue = false;
                                    }
                                } else if (jsonObject.has("error")) {
                                    JSONObject errorObject = jsonObject.getJSONObject("error");
                                    if (errorObject.has("code") && errorObject.has("clientId")) {
                                        int errorCode = errorObject.getInt("code");
                                        String clientId = errorObject.getString("clientId");

                                        // The value arrives as a string. Boolean.parseBoolean maps
                                        // anything but "true" (case-insensitive) to false.
                                        if (errorObject.has("non_user_allow_events")) {
                                            String storeNotReged = errorObject.getString("non_user_allow_events");
                                            SdkCore.prefs.putBoolean("store_not_reged", Boolean.parseBoolean(storeNotReged));
                                        }

                                        // The resendAfter value, or DateUtils.HOUR_IN_MILLIS
                                        // (3,600,000) when it is absent, is stored with the
                                        // current time. The event is then deleted and no further
                                        // batch is sent.
                                        if (errorCode == 904) {
                                            // user not found
                                            Logger.debug("User not found. Deleting event with id: " + clientId);
                                            SdkCore.isDeviceRegistered = false;
                                            SdkCore.prefs.putBoolean("is device registered", false);

                                            if (errorObject.has("resendAfter")) {
                                                long timeToResend = errorObject.getLong("resendAfter");
                                                SdkCore.prefs.putLong("resend after period", timeToResend);
                                            } else {
                                                SdkCore.prefs.putLong("resend after period", DateUtils.HOUR_IN_MILLIS);
                                            }
                                            SdkCore.prefs.putLong("sent timestamp", System.currentTimeMillis());
                                            db.delete("events", "id = ?", new String[]{clientId});
                                            shouldContinue = false;
                                        } else {
                                            // Any other error code still deletes the row, so
                                            // events the server rejects are not retried.
                                            Logger.debug("Deleting event with id: " + clientId);
                                            db.delete("events", "id = ?", new String[]{clientId});
                                        }
                                    } else {
                                        // An error object that lacks either code or clientId stops
                                        // the flush without deleting anything for that item.
                                        shouldContinue = false;
                                    }
                                } else {
                                    shouldContinue = false;
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed body ends the flush. Rows deleted by items handled
                            // before the exception stay deleted.
                            e.printStackTrace();
                            shouldContinue = false;
                        }
                    }
                } else {
                    Logger.debug("Analytics server is unavailable. Is it up?");
                    shouldContinue = false;
                }
            } else {
                Logger.info("No more events to send");
            }
        }

        // Reached when the table is empty or a reply ended the loop. The early returns above skip
        // it.
        listener.onFlushed();
    }
}
