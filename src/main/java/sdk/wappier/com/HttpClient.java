/*
 * Posts a JSON body to the events endpoint and returns its status code and body. The body is
 * signed by RequestSigner and sent with headers read from SdkCore: the signature, the uuid, the
 * stored referrer, the app id and version, and the user agent. It returns null when opening the
 * connection, signing or writing throws. The connection is disconnected in finally on every path.
 */
package sdk.wappier.com;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

public class HttpClient {

    public static HttpResponse post(String endpointUrl, String eventsJson) {

        Log.d("Analytics SDK", eventsJson);

        HttpResponse response = null;

        HttpURLConnection connection = null;
        try {
            URL urlToRequest = new URL(endpointUrl);
            if (endpointUrl.startsWith("http")) {
                connection = (HttpURLConnection) urlToRequest.openConnection();
            } else {
                connection = (HttpsURLConnection) urlToRequest.openConnection();
            }
            connection.setDoOutput(true);
            connection.setDoInput(true);

            SdkCore.getInstance();
            // A NoSuchAlgorithmException or InvalidKeyException from signing is caught below. The
            // response stays null and nothing is sent.
            String signature = RequestSigner.sign(eventsJson);

            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Signature", signature);
            connection.setRequestProperty("X-Uuid", SdkCore.prefs.getString("uuid"));
            connection.setRequestProperty("X-Analytics-Referrer", SdkCore.prefs.getStringOrDefault("referrer", "noReferrer"));
            // Joins the app id and version with a hyphen; for example "abc" and "2.0" give
            // "abc-2.0".
            connection.setRequestProperty("X-App", String.format("%s-%s", SdkCore.appId, SdkCore.appVersion));
            connection.setRequestProperty("User-Agent", SdkCore.userAgent);
            connection.setRequestMethod("POST");
            // The writer is flushed but not closed. getResponseCode below completes the request
            // and reads the status.
            OutputStreamWriter outputStreamWriter =
                    new OutputStreamWriter(connection.getOutputStream());
            outputStreamWriter.write(eventsJson);
            outputStreamWriter.flush();

            // If getResponseCode then throws an IOException, this object is still returned with
            // statusCode 0 and a null body. Callers see that as a non-200 reply.
            response = new HttpResponse();
            response.statusCode = connection.getResponseCode();
            response.body = readResponseBody(connection);

            Log.d("Analytics SDK", "Status code: " + response.statusCode);
            Log.d("Analytics SDK", "" + response.body);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Logger.info("HMAC algorithm HmacSHA256 is not recognized: " + e.getMessage(), e);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            Logger.info("HMAC key is not valid: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return response;
    }

    /**
     * Reads the body line by line and joins the lines with no separator, so "[\n]" becomes "[]".
     * It returns null if reading fails, for example when getInputStream throws for an error
     * status.
     */
    private static String readResponseBody(HttpURLConnection connection) {
        String body = null;
        InputStream in = null;

        StringBuffer sb = new StringBuffer();
        try {
            in = new BufferedInputStream(connection.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(in));

            String inputLine;
            while ((inputLine = br.readLine()) != null)
                sb.append(inputLine);
            body = sb.toString();
        } catch (Exception e) {
            Logger.error("Error reading InputStream: " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.error("Error closing InputStream");
                }
            }
        }

        return body;
    }
}
