/*
 * Tests the URL loader against a local HttpServer whose handler echoes each request. The handler
 * records the Content-Type and body, and answers with the Authorization header plus the body, or
 * "hello" when both are empty; it redirects /moved to location and answers /missing with 404.
 * Blocking calls return the body and put the status in status[0], while async calls report to the
 * engine, read through EngineLog. The HTTPS test builds its own certificate and TLS context and
 * puts the global provider and socket factory back afterwards.
 */
package com.zf;

import static org.junit.Assert.*;

import com.sun.net.httpserver.*;
import com.zaldelix.thieves.*;

import java.io.*;
import java.net.*;
import java.security.*;
import java.util.Collections;
import java.util.concurrent.*;

import javax.net.ssl.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ZURLLoaderTest {
	/**
	 * Filled on the server's thread and polled with a timeout by the test.
	 */
	final BlockingQueue<String> posted = new LinkedBlockingQueue<String>();
	HttpServer server;
	String url;
	ZURLLoader loader;
	int[] status = new int[1];
	/**
	 * Where /moved redirects; the HTTPS test points it at the HTTPS server.
	 */
	String location = "/ok";

	/** Redirects /moved to location, 404 for /missing; else answers the Authorization and the body, or "hello". */
	final HttpHandler handler = new HttpHandler() {
		public void handle(HttpExchange ex) throws IOException {
			Headers in = ex.getRequestHeaders();
			ByteArrayOutputStream read = new ByteArrayOutputStream();
			for (int c; (c = ex.getRequestBody().read()) != -1;)
				read.write(c);
			String body = read.toString();
			posted.add(in.getFirst("Content-Type") + " " + body);
			String answer = (in.containsKey("Authorization") ? in.getFirst("Authorization") : "") + body;
			byte[] bytes = (answer.isEmpty() ? "hello" : answer).getBytes();
			ex.getResponseHeaders().add("Location", location);
			String path = ex.getRequestURI().getPath();
			ex.sendResponseHeaders(path.equals("/moved") ? 302 : path.equals("/missing") ? 404 : 200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		}
	};

	static String text(byte[] data) {
		return data == null ? null : new String(data);
	}

	@Before
	public void start() throws Exception {
		Robolectric.buildActivity(ThievesActivity.class).setup();
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", handler);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		loader = new ZURLLoader();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void getPostAndTheirAsyncFormsAnswerWithTheirStatus() throws Exception {
		assertEquals("hello", text(loader.loadURLWithStatusCode(url + "/ok", status)));
		assertEquals(200, status[0]);
		// The space goes out as %20 and the & as %26, so the value stays one parameter.
		assertEquals("a=x%20y%26",
				text(loader.postUrlWithParamsAndStatusCode(url, Collections.singletonMap("a", "x y&"), status)));
		assertEquals("raw", text(loader.postUrlWithDataAndStatusCode(url, "raw".getBytes(), status)));
		// The 302 is followed to /ok, and status holds the final 200.
		assertEquals("hello", text(loader.loadURLWithStatusCode(url + "/moved", status)));
		assertEquals(200, status[0]);
		// A 404 gives null, though the server still sent "hello".
		assertNull(loader.loadURLWithStatusCode(url + "/missing", status));
		assertEquals(404, status[0]);
		assertNull(loader.postUrlWithDataAndStatusCode(url + "/missing", new byte[1], status));
		assertEquals(404, status[0]);

		EngineLog engine = new EngineLog();
		// EngineLog prints arrays by length: "hello" is byte[5], "k=v" is byte[3] and the four
		// echoed zero bytes are byte[4]; 7 to 10 are the callers' ids.
		loader.loadURLAsync(url + "/ok", 7);
		engine.await("ZURLLoader.nativeAsyncLoadFinished(byte[5], 7, 200)");
		loader.loadURLAsync(url + "/missing", 8);
		engine.await("ZURLLoader.nativeAsyncLoadFinished(null, 8, 404)");
		loader.postUrlWithParamsAsync(url, Collections.singletonMap("k", "v"), 9);
		engine.await("ZURLLoader.nativeAsyncLoadFinished(byte[3], 9, 200)");
		loader.postUrlWithDataAsync(url, new byte[4], 10);
		engine.await("ZURLLoader.nativeAsyncLoadFinished(byte[4], 10, 200)");
	}

	@Test
	public void fireAndForgetPostReachesTheServer() throws Exception {
		ZURLLoader.sendPostRequest(url, "application/json", "{}".getBytes());
		// The caller doesn't wait for the post, so the test waits up to 10 s for the server's
		// record of it.
		assertEquals("application/json {}", posted.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void basicAuthGetOverHttps() throws Exception {
		File store = new File(System.getProperty("java.io.tmpdir"), "localhost-" + System.nanoTime() + ".p12");
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
				store.getPath(), "-storepass", "secret", "-alias", "localhost", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost").inheritIO().start().waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(store), "secret".toCharArray());
		store.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keys, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		// The same store serves as key and trust material, so the client trusts the server's own
		// certificate.
		tmf.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", handler);
		https.start();
		SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		// The host's TLS can't start with Robolectric's Conscrypt first among the providers.
		Provider conscrypt = Security.getProvider("Conscrypt");
		Security.removeProvider("Conscrypt");
		try {
			String secure = "https://localhost:" + https.getAddress().getPort();
			assertEquals("Basic dXNlcjpwYXNz", text(loader.loadAuthURLWithStatusCode(secure, "user", "pass", status)));
			assertEquals(200, status[0]);
			// The same credentials over plain http give null; a null status array is accepted.
			assertNull(loader.loadAuthURLWithStatusCode(url, "user", "pass", null));
			// The connection follows no redirect from http to https: the loader's own step does.
			location = secure + "/ok";
			assertEquals("hello", text(loader.loadURLWithStatusCode(url + "/moved", status)));
			assertEquals(200, status[0]);
		} finally {
			if (conscrypt != null)
				Security.insertProviderAt(conscrypt, 1);
			HttpsURLConnection.setDefaultSSLSocketFactory(before);
			https.stop(0);
		}
	}
}
