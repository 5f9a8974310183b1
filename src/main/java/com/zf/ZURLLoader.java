/*
 * Performs HTTP GET and POST requests and returns the response bytes, either directly or, for
 * async calls, through a native callback. The synchronous methods fill a one-element status array
 * and return the body or null. The async methods start an AsyncTask from the main looper, and its
 * result goes through asyncLoadingFinished to the ThreadManager service, then to
 * nativeAsyncLoadFinished with the caller's callback id. In debug builds the constructor replaces
 * the process-wide default HTTPS socket factory with one whose trust manager accepts every
 * certificate chain.
 */
package com.zf;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zaldelix.thieves.config.AppConfig;
import com.zf.utils.Base64Util;
import com.zf.utils.DebugLog;
import com.zf3.core.GameContext;
import com.zf3.threads.ThreadManager;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

public class ZURLLoader
{
    static final String TAG = "ZURLLoader";

    public ZURLLoader()
    {
        // The build type is matched as a substring, so any build type whose name contains debug
        // qualifies.
        if (AppConfig.BUILD_TYPE.contains("debug"))
        {
            acceptAllCertificates();
        }
    }

    /**
     * Both check methods return without throwing, so any chain is accepted. The factory is
     * installed as the default, so it applies to every HttpsURLConnection created later in the
     * process.
     */
    @SuppressLint("TrulyRandom")
    public void acceptAllCertificates()
    {
        TrustManager tm = new X509TrustManager()
        {

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }

            @Override
            public X509Certificate[] getAcceptedIssuers()
            {
                return null;
            }

        };

        SSLContext context = null;

        try
        {
            context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { tm }, new SecureRandom());
        }
        catch (NoSuchAlgorithmException e)
        {
            DebugLog.error(TAG, "Could not get SSLContext for TLS");
            e.printStackTrace();
        }
        catch (KeyManagementException e)
        {
            DebugLog.error(TAG, "Could init SSLContex");
            e.printStackTrace();
        }

        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /**
     * Fetches a URL with GET and returns the whole body. It returns null for any status other than
     * 200, 301, 302 or 303, and for any exception. responseCode must hold at least one element. It
     * gets the first status, then the redirected one, so it can hold a status even when null is
     * returned.
     */
    protected byte[] _loadURL(String pUrl, int[] responseCode)
    {
        byte[] bytes = null;

        try
        {
            URL url = new URL(pUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.connect();
            int status = con.getResponseCode();
            responseCode[0] = status;
            DebugLog.info(TAG, "_loadURL url: " + pUrl + ", responseCode: " + status);
            
            // HttpURLConnection by default follows same-protocol redirects itself, so a 3xx seen
            // here is usually one it did not follow, such as a switch between http and https. Only
            // one such hop is taken.
            boolean redirect = false;
            /* 200 represents HTTP OK */
            if (status == HttpURLConnection.HTTP_OK)
            {
            }
            else if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_SEE_OTHER)
            {
                redirect = true;
            }
            else
            {
                return null;
            }

            if (redirect)
            {

                /* take the redirect's Location, resolved against the connection's current url */
                String newUrl = new URL(con.getURL(), con.getHeaderField("Location")).toString();

                /* open the new connection again */
                con = (HttpURLConnection) new URL(newUrl).openConnection();

                // The redirected status is recorded but not checked. getInputStream throws for
                // error statuses, which lands in the outer catch and yields null.
                status = con.getResponseCode();
                responseCode[0] = status;
                DebugLog.info(TAG, "Original url \"" + pUrl + "\" was redirected to \"" + newUrl + "\"");

            }

            InputStream in = con.getInputStream();
            DataInputStream byteInput = new DataInputStream(new BufferedInputStream(in));
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int c;

            try
            {
                // Reads one byte at a time through the buffered stream until the end of the
                // stream. A read failure returns null after the finally block closes the stream
                // and disconnects.
                while (-1 != (c = byteInput.read()))
                {
                    byteBuffer.write(c);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
            finally
            {
                in.close();
                con.disconnect();
            }
            DebugLog.info(TAG, "_loadURL url: " + con.getURL() + ", bytes read: " + byteBuffer.size());
            bytes = byteBuffer.toByteArray();
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
		catch (Exception e)
		{
			e.printStackTrace();
		}
        return bytes;
    }
    
    /**
     * Synchronous GET; it blocks on network I/O for the whole transfer.
     */
    public byte[] loadURLWithStatusCode(String url, int[] responseCode)
    {
        return _loadURL(url, responseCode);
    }
    
    /**
     * The task is created and executed on the main thread, as AsyncTask requires on older platform
     * versions. The result reaches native code through LoadTask and asyncLoadingFinished.
     */
    public void loadURLAsync(final String pUrl, final int callbackId)
    {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable()
		{
			public void run()
			{
				LoadTask task = new LoadTask();
				task.callbackId = callbackId;
				task.execute(pUrl);
			}
		});
    }
    
    /**
     * Like loadURLAsync, but runs a PostTask that carries the params or body into _postURL.
     */
    private void _asyncPostURL(final String pUrl, final Map<String, String> params, final byte[] body, final int callbackId)
    {
    	Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable()
		{
			public void run()
			{
				PostTask task = new PostTask();
				task.params = params;
				task.body = body;
				task.callbackId = callbackId;
				task.execute(pUrl);
			}
		});
    }
    
    /**
     * Sends a POST whose body is the params as a UTF-8 form-encoded query string, followed by the
     * raw body if one is given; the public callers pass only one of the two. Only status 200
     * yields bytes. Other statuses and I/O failures give null, with responseCode set once a status
     * is known.
     */
    protected byte[] _postURL(String pUrl, Map<String, String> params, byte[] body, int[] responseCode)
    {
        byte[] bytes = null;

        try
		{
			DebugLog.info(TAG, "_postURL url: " + pUrl);

			URL url = new URL(pUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);

			// params or body
			OutputStream os = con.getOutputStream();
			try
			{
				if (null != params && !params.isEmpty())
				{
					// Uri.Builder percent-encodes each key and value, so a map holding a=1 and b=x
					// y is written as a=1&b=x%20y, in the map's iteration order.
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					Uri.Builder builder = new Uri.Builder();
					Set<Entry<String, String>> entries = params.entrySet();
					for (Entry<String, String> entry : entries)
					{
						builder.appendQueryParameter(entry.getKey(), entry.getValue());
					}

					writer.write(builder.build().getEncodedQuery());

					writer.flush();
					// Closing the writer also closes os, which the finally block closes again.
					writer.close();
				}

				if (null != body)
				{
					os.write(body);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
			finally
			{
				os.close();
			}

			// send request
			con.connect();

			// Writing the body already connected the request, so the connect call above has no
			// further effect, and this call waits for the response.
			int status = con.getResponseCode();
			responseCode[0] = status;
			DebugLog.info(TAG, "_postURL url: " + pUrl + ", responseCode: " + status);
			if (status != HttpURLConnection.HTTP_OK)
			{
				return null;
			}

			InputStream inputStream = con.getInputStream();
			DataInputStream byteInput = new DataInputStream(new BufferedInputStream(inputStream));
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			int c;

			try
			{
				// The same byte-by-byte read as in _loadURL; here only the stream is closed and
				// the connection is not disconnected.
				while (-1 != (c = byteInput.read()))
				{
					byteBuffer.write(c);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
			finally
			{
				inputStream.close();
			}
			DebugLog.info(TAG, "_postURL url: " + pUrl + ", bytes read: " + byteBuffer.size());
			bytes = byteBuffer.toByteArray();
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
        return bytes;
    }

    /**
     * Async form-encoded POST; the callback receives the body of a 200 response, or null.
     */
    public void postUrlWithParamsAsync(String pUrl, Map<String, String> params, int callbackId)
    {
        _asyncPostURL(pUrl, params, null, callbackId);
    }

    public void postUrlWithDataAsync(String pUrl, byte[] body, int callbackId)
    {
        _asyncPostURL(pUrl, null, body, callbackId);
    }
    
    /**
     * Synchronous form-encoded POST; it blocks until the response has been read.
     */
    public byte[] postUrlWithParamsAndStatusCode(String pUrl, Map<String, String> params, int[] responseCode)
    {
        return _postURL(pUrl, params, null, responseCode);
    }
    
    public byte[] postUrlWithDataAndStatusCode(String pUrl, byte[] body, int[] responseCode)
    {
        return _postURL(pUrl, null, body, responseCode);
    }
    
    /**
     * Sends a GET over HTTPS with HTTP Basic credentials and strict hostname checking. A non-HTTPS
     * URL fails the cast and returns null, and responseCode may be null. The body is read whatever
     * the status, but getInputStream throws for error statuses, so those give null with the status
     * still recorded.
     */
    public byte[] loadAuthURLWithStatusCode(String url, String user, String pass, int[] responseCode)
    {
        byte[] bytes = null;
        
        try
        {
            DebugLog.info(TAG, "loadAuthURLWithStatusCode url: " + url);

            URL oUrl = new URL(url);
            HttpsURLConnection urlConnection = (HttpsURLConnection) oUrl.openConnection();

            try
            {
                // Basic authentication expects the user and the password joined by a colon, then
                // base64-encoded.
                String encoded  = Base64Util.encodeString(user + ":" + pass);
                urlConnection.setRequestProperty("Authorization", "Basic " + encoded);
                // StrictHostnameVerifier requires the certificate name to match the host, with a
                // wildcard covering a single label only.
                urlConnection.setHostnameVerifier(new StrictHostnameVerifier());
                urlConnection.connect();
                int status = urlConnection.getResponseCode();
                DebugLog.info(TAG, "loadAuthURLWithStatusCode url: " + url +  " responseCode: " + status);
                if (responseCode != null)
                {
                    responseCode[0] = status;
                }
                InputStream in = urlConnection.getInputStream();
                DataInputStream byteInput = new DataInputStream(new BufferedInputStream(in));
                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                int c;
                while (-1 != (c = byteInput.read()))
                {
                    byteBuffer.write(c);
                }
                DebugLog.info(TAG, "loadAuthURLWithStatusCode url: " + url + " bytesRead: " + Integer.toString(byteBuffer.size()));
                bytes = byteBuffer.toByteArray();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Disconnecting in finally releases the connection whether the read succeeded or
                // not.
                urlConnection.disconnect();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return bytes;
    }
    
    /**
     * Runs one GET off the main thread and reports the outcome. statusCode starts at 0, so a
     * failure before any response, such as a malformed URL, reaches the callback as status 0 with
     * null data.
     */
    private class LoadTask extends AsyncTask<String, Void, byte[]>
    {
        public int callbackId;
        private int[] statusCode = new int[1];
        
        protected byte[] doInBackground(String... params)
        {
            return loadInBackground(params);
        }
        
        /**
         * onPostExecute runs on the main thread, which then passes the result on to the
         * ThreadManager.
         */
        protected void onPostExecute(byte[] result)
        {
            deliverResult(result);
        }
        
        protected byte[] loadInBackground(String... params)
        {
            String url = params[0];
            return _loadURL(url, statusCode);
        }
        
        protected void deliverResult(byte[] data)
        {
            asyncLoadingFinished(data, callbackId, statusCode[0]);
        }
    }
    
    /**
     * The same flow as LoadTask, but for POST; _asyncPostURL sets params and body before execute.
     */
    private class PostTask extends AsyncTask<String, Void, byte[]>
    {
        public Map<String, String> params;
        public byte[] body;
        public int callbackId;
        private int[] statusCode = new int[1];
        
        protected byte[] doInBackground(String... params)
        {
            return postInBackground(params);
        }
        
        protected void onPostExecute(byte[] result)
        {
            deliverResult(result);
        }
        
        protected byte[] postInBackground(String... urls)
        {
            DebugLog.info(TAG, "postURLTask::doInBackground");
            String url = urls[0];
            return _postURL(url, params, body, statusCode);
        }
        
        protected void deliverResult(byte[] data)
        {
            asyncLoadingFinished(data, callbackId, statusCode[0]);
        }
    }
    
    /**
     * Moves delivery from the main thread to the ThreadManager service's queue. There the native
     * callback receives the data, which may be null, the caller's id and the status.
     */
    void asyncLoadingFinished(final byte[] data, final int callbackId, final int statusCode)
    {
		GameContext.getInstance().getService(ThreadManager.class).post(new Runnable()
		{
			public void run()
			{
				nativeAsyncLoadFinished(data, callbackId, statusCode);
			}
		});
    }

    /**
     * Fire-and-forget POST of raw bytes with the given content type; the response body is
     * discarded and every failure is only printed.
     */
    public static void sendPostRequest(final String url, String contentType, byte[] body)
    {
        try
        {
            URLConnection connection = new URL(url).openConnection();
            connection.setDoOutput(true); // Triggers POST.
            connection.setRequestProperty("Content-Type", contentType);

            OutputStream output = null;
            try
            {
                output = connection.getOutputStream();
                output.write(body);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (output != null)
                        output.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // The request goes out only when its response is asked for.
            connection.getInputStream().close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    
    /**
     * Implemented in native code; it is called only from asyncLoadingFinished.
     */
    private native void nativeAsyncLoadFinished(byte[] data, int callbackId, int statusCode);
}
