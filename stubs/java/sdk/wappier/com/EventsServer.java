// Stand-in for the analytics server that EventSender posts event batches to: checks X-Signature, keeps the events, answers each.
package sdk.wappier.com;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every event of a signed batch is kept and answered with success, unless its id was given an error code
 * (failEvent) or its user is unknown (904). status and reply, when set, replace the answer.
 */
public class EventsServer {

    private HttpServer server;
    private final List<JSONObject> events = new ArrayList<JSONObject>();
    private final Map<String, Integer> eventErrors = new HashMap<String, Integer>();
    private final Set<String> unknownUsers = new HashSet<String>();
    /** Sent with each 904 when not null. */
    public volatile Long resendAfter;
    /** The HTTP status of every answer. */
    public volatile int status = 200;
    /** When not null, sent as the body instead of the per-event answers (e.g. a malformed one). */
    public volatile String reply;
    /** The headers of the last request. */
    public volatile Headers headers;

    public synchronized void failEvent(String eventId, int code) {
        eventErrors.put(eventId, code);
    }

    public synchronized void unknownUser(String userId) {
        unknownUsers.add(userId);
    }

    public synchronized List<JSONObject> events() {
        return new ArrayList<JSONObject>(events);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sdk/events";
    }

    private void answer(HttpExchange exchange) throws IOException {
        headers = exchange.getRequestHeaders();
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            bytes.write(buf, 0, n);
        String body = bytes.toString("UTF-8");

        int code = status;
        String out;
        try {
            if (!RequestSigner.sign(body).equals(exchange.getRequestHeaders().getFirst("X-Signature"))) {
                code = 401;
                out = "{\"message\":\"bad signature\"}";
            } else {
                out = reply != null ? reply : receive(new JSONArray(body)).toString();
            }
        } catch (Exception e) {
            code = 400;
            out = "{\"message\":\"" + e + "\"}";
        }

        byte[] data = out.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, data.length);
        OutputStream os = exchange.getResponseBody();
        os.write(data);
        os.close();
    }

    private synchronized JSONArray receive(JSONArray batch) throws Exception {
        JSONArray answers = new JSONArray();
        for (int i = 0; i < batch.length(); i++) {
            JSONObject event = batch.getJSONObject(i);
            events.add(event);
            String id = event.optString("id");
            Integer error = unknownUsers.contains(event.optString("u")) ? Integer.valueOf(904) : eventErrors.get(id);
            JSONObject result = new JSONObject().put("clientId", id);
            if (error != null) {
                result.put("code", error.intValue());
                if (error == 904 && resendAfter != null)
                    result.put("resendAfter", resendAfter.longValue());
            }
            answers.put(new JSONObject().put(error != null ? "error" : "success", result));
        }
        return answers;
    }
}
