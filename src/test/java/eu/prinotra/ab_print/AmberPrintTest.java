package eu.prinotra.ab_print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.security.KeyStore;
import java.util.prefs.Preferences;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.glassfish.grizzly.http.server.HttpServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The REST API, started as Main starts it, on ports of its own and a Preferences node of its own,
 * against the system's default printer (the CUPS PDF printer).
 */
public class AmberPrintTest
{
	private static final String HTTP  = "http://127.0.0.1:17777/";
	private static final String HTTPS = "https://127.0.0.1:17778/";

	private static Preferences	prefs;
	private static HttpServer	serverPlaintext;
	private static HttpServer	serverTLS;
	private static HttpClient	client;

	@BeforeClass
	public static void start() throws Exception
	{
		prefs = Preferences.userRoot().node("ab-print-test");
		prefs.clear();
		AmberPrint ab = new AmberPrint(prefs, Machine.getInstance());
		serverPlaintext = Main.startServer(HTTP, ab);
		serverTLS       = Main.startServer(HTTPS, ab);

		// trusts the program's own self-signed key
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(Main.class.getResourceAsStream("server_cert.jks"), "123456".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(ssl).build();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		serverPlaintext.shutdownNow();
		serverTLS.shutdownNow();
		prefs.removeNode();
	}

	@Before
	public void defaults() throws Exception
	{
		assertEquals(200, call("DELETE", "settings", null, null).statusCode());
	}

	private static HttpResponse<String> call(String method, String path, String type, String body) throws Exception
	{
		return call(HTTP, method, path, type, body == null ? null : body.getBytes("UTF-8"));
	}

	private static HttpResponse<String> call(String base, String method, String path, String type, byte[] body) throws Exception
	{
		HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(base + (path.startsWith("/") ? path.substring(1) : "v1/amberbet-print/" + path)));
		r.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofByteArray(body));
		if(type != null)
			r.header("Content-Type", type);
		return client.send(r.build(), BodyHandlers.ofString());
	}

	@Test
	public void bothServersAnswerWithTheStateAndCORSHeaders() throws Exception
	{
		for(String base : new String[] {HTTP, HTTPS}) {
			HttpResponse<String> r = call(base, "GET", "", null, null);
			assertEquals(200, r.statusCode());
			assertTrue(r.body(), r.body().contains("\"printers\":[\"PDF\"]"));
			assertTrue(r.body(), r.body().contains("\"uuid\":\"" + Machine.getInstance().uuid + "\""));
			assertTrue(r.body(), r.body().contains("\"settings\":{\"printer\":\"\""));
			assertEquals("*", r.headers().firstValue("Access-Control-Allow-Origin").get());
			assertEquals("GET, POST, PUT, DELETE, OPTIONS", r.headers().firstValue("Access-Control-Allow-Methods").get());
			assertEquals("Content-Type", r.headers().firstValue("Access-Control-Allow-Headers").get());
		}
	}
}
