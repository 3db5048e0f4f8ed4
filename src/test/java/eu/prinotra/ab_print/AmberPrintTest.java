/*
 * Runs end-to-end tests of the REST API. One AmberPrint on a test Preferences node is served by
 * two servers, plain HTTP and TLS, both built with Main.startServer, and one shared HttpClient
 * trusts the key store that Main bundles. Before each test a DELETE of the settings resets them to
 * defaults, so no test depends on what the one before it posted. The call helper joins a base URL
 * with either a path under v1/amberbet-print/ or, when the path has a leading slash, a path from
 * the server root. The tests cover the state, settings, printer status and check, printing a PDF
 * and watching the printer's output folder, the XML2FS store and the cash-op tickets written as
 * XML.
 */
package eu.prinotra.ab_print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.ws.rs.WebApplicationException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.glassfish.grizzly.http.server.HttpServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The REST API, started as Main starts it, on ports of its own and a Preferences node of its own,
 * against the system's default printer (the CUPS PDF printer).
 */
public class AmberPrintTest
{
	/**
	 * Fixed ports, so both must be free when the class starts.
	 */
	private static final String HTTP  = "http://127.0.0.1:17777/";
	private static final String HTTPS = "https://127.0.0.1:17778/";

	private static Preferences	prefs;
	private static HttpServer	serverPlaintext;
	private static HttpServer	serverTLS;
	private static HttpClient	client;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception
	{
		// A node of its own, cleared first, so the user's real settings and leftovers of earlier
		// runs are not read; stop removes it.
		prefs = Preferences.userRoot().node("ab-print-test");
		prefs.clear();
		// Both servers share this one instance and its Preferences node.
		AmberPrint ab = new AmberPrint(prefs, Machine.getInstance());
		serverPlaintext = Main.startServer(HTTP, ab);
		serverTLS       = Main.startServer(HTTPS, ab);

		// trusts the program's own self-signed key
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(Main.class.getResourceAsStream("server_cert.jks"), "123456".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Null key managers mean the client presents no certificate of its own; it only checks the
		// server's certificate against the loaded store.
		ssl.init(null, tmf.getTrustManagers(), null);
		client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(ssl).build();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// shutdownNow stops both servers without waiting for open requests. removeNode then drops
		// every key the tests wrote, child nodes included.
		serverPlaintext.shutdownNow();
		serverTLS.shutdownNow();
		prefs.removeNode();
	}

	@Before
	public void defaults() throws Exception
	{
		// Runs before every test, so each one starts from the default settings.
		assertEquals(200, call("DELETE", "settings", null, null).statusCode());
	}

	private static HttpResponse<String> call(String method, String path, String type, String body) throws Exception
	{
		// Encodes the body as UTF-8 and always uses the plain HTTP server.
		return call(HTTP, method, path, type, body == null ? null : body.getBytes("UTF-8"));
	}

	private static HttpResponse<String> call(String base, String method, String path, String type, byte[] body) throws Exception
	{
		HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(base + (path.startsWith("/") ? path.substring(1) : "v1/amberbet-print/" + path)));
		// With no body an empty publisher is used, so GET and DELETE send nothing.
		r.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofByteArray(body));
		if(type != null)
			r.header("Content-Type", type);
		return client.send(r.build(), BodyHandlers.ofString());
	}

	private void integrations(boolean aspa, boolean xml2fs) throws Exception
	{
		// Points both integrations at the test's temporary folder. The path goes into the JSON
		// unescaped, so it must hold no quotes or backslashes.
		String d = dir.getRoot().getPath();
		String sett = "{\"printer\":\"\",\"align\":\"CENTER\",\"offset\":0,"
				+ "\"aspa\":{\"enabled\":" + aspa + ",\"outputDir\":\"" + d + "\"},"
				+ "\"xml2fs\":{\"enabled\":" + xml2fs + ",\"outputDir\":\"" + d + "\"}}";
		assertEquals(200, call("POST", "settings", "application/json", sett).statusCode());
	}

	@Test
	public void bothServersAnswerWithTheStateAndCORSHeaders() throws Exception
	{
		for(String base : new String[] {HTTP, HTTPS}) {
			// The empty path reaches the API root, which returns the whole state: printers,
			// machine uuid and settings. With the defaults, the printer is the empty string.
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

	@Test
	public void settingsAreSavedReadBackAndReset() throws Exception
	{
		String sett = "{\"printer\":\"PDF\",\"align\":\"LEFT\",\"offset\":2.5,"
				+ "\"aspa\":{\"enabled\":true,\"outputDir\":\"/a\"},\"xml2fs\":{\"enabled\":true,\"outputDir\":\"/x\"}}";
		assertEquals(200, call("POST", "settings", "application/json", sett).statusCode());
		// The body read back must match the posted JSON character for character, so field order
		// and number format (2.5) are part of what is checked.
		assertEquals(sett, call("GET", "settings", null, null).body());

		// A new AmberPrint on the same node shows the values were stored in Preferences, not only
		// kept in memory.
		Settings read = new AmberPrint(prefs, Machine.getInstance()).Settings();
		assertEquals("PDF", read.printer);
		assertEquals(AlignType.LEFT, read.align);
		assertEquals(2.5, read.offset, 0.);
		assertTrue(read.aspa.enabled && read.xml2fs.enabled);
		assertEquals("/a", read.aspa.outputDir);
		assertEquals("/x", read.xml2fs.outputDir);

		// An unknown printer is refused with 400, and the stored settings stay as they were.
		assertEquals(400, call("POST", "settings", "application/json", "{\"printer\":\"no such printer\"}").statusCode());
		assertTrue(call("GET", "settings", null, null).body().startsWith("{\"printer\":\"PDF\""));

		assertEquals(200, call("DELETE", "settings", null, null).statusCode());
		read = new AmberPrint(prefs, Machine.getInstance()).Settings();
		assertEquals("", read.printer);
		assertEquals(AlignType.CENTER, read.align);
		assertFalse(read.aspa.enabled || read.xml2fs.enabled);
	}

	@Test
	public void statusAndCheckOnThePrinter() throws Exception
	{
		// Both the plain status and the refresh must report the printer as available, with a page
		// area starting at 0,0.
		for(String[] req : new String[][] {{"GET", "status"}, {"POST", "status/refresh"}}) {
			HttpResponse<String> r = call(req[0], req[1], null, null);
			assertEquals(200, r.statusCode());
			assertTrue(r.body(), r.body().startsWith("{\"available\":true,\"printer\":\"PDF\",\"dpi\":{\"x\":"));
			// Only the leading digit of the width is matched, not its full value.
			assertTrue(r.body(), r.body().contains("\"pageArea\":{\"x\":0.0,\"y\":0.0,\"width\":2"));
		}
		// 204 means the check passed; the answer has no body.
		assertEquals(204, call("GET", "check", null, null).statusCode());
	}

	@Test
	public void withoutPrinterStatusCheckAndPrintFail() throws Exception
	{
		// A child of the test node, so removeNode in stop also cleans it up if this test fails
		// before its own removeNode.
		Preferences gone = prefs.node("gone");
		gone.put("printerName", "no such printer");
		AmberPrint ab = new AmberPrint(gone, Machine.getInstance());
		assertEquals(500, ab.Check().getStatus());
		// Status and PrintPdf must each throw a WebApplicationException whose response is 500. If
		// either returns normally, the AssertionError is not caught and fails the test.
		for(Runnable r : new Runnable[] {ab::Status, () -> ab.PrintPdf(null)}) {
			try {
				r.run();
				throw new AssertionError("no error");
			} catch(WebApplicationException e) {
				assertEquals(500, e.getResponse().getStatus());
			}
		}
		// XML2FS needs no printer
		gone.putBoolean("xml2fs.enabled", true);
		// With XML2FS enabled, the check passes even though the printer is missing.
		assertEquals(204, new AmberPrint(gone, Machine.getInstance()).Check().getStatus());
		gone.removeNode();
	}

	@Test
	public void printedPdfComesOutOfThePrinter() throws Exception
	{
		// Watches the PDF folder in the user's home, where the printer is expected to put its
		// output; files already there before the print are ignored.
		File out = new File(System.getProperty("user.home"), "PDF");
		// out.list() is null while the folder does not exist.
		Set<String> before = new HashSet<>(Arrays.asList(out.list() == null ? new String[0] : out.list()));

		assertEquals(204, call(HTTP, "POST", "print", "application/octet-stream", PDFPrintableTest.pdf(2)).statusCode());

		int pages = 0;
		// Polls every 500 ms for up to 60 seconds until a new PDF with 2 pages can be opened. A
		// file that fails to load is tried again on the next round.
		for(long end = System.currentTimeMillis() + 60000; pages != 2 && System.currentTimeMillis() < end; Thread.sleep(500)) {
			for(String name : out.list() == null ? new String[0] : out.list()) {
				if(before.contains(name) || !name.endsWith(".pdf")) continue;
				try(PDDocument doc = PDDocument.load(new File(out, name))) {
					pages = doc.getNumberOfPages();
				} catch(Exception e) {
					// still being written
				}
			}
		}
		assertEquals(2, pages);

		HttpResponse<String> r = call(HTTP, "POST", "print", "application/octet-stream", "not a pdf".getBytes());
		assertEquals(400, r.statusCode());
	}

	@Test
	public void xml2fsStoresFilesOnlyWhenOn() throws Exception
	{
		Path d = dir.getRoot().toPath();
		integrations(false, true);
		// The first PUT writes the body as the named file in the output folder.
		assertEquals(204, call("PUT", "xml2fs/a.xml", "application/xml", "<a/>").statusCode());
		assertEquals("<a/>", new String(Files.readAllBytes(d.resolve("a.xml")), "UTF-8"));
		// A second PUT to the same name answers 409 and leaves the first content in place.
		assertEquals(409, call("PUT", "xml2fs/a.xml", "application/xml", "<b/>").statusCode());
		assertEquals("<a/>", new String(Files.readAllBytes(d.resolve("a.xml")), "UTF-8"));

		// An encoded slash that would climb out of the folder answers 500, and nothing is written
		// beside the folder.
		assertEquals(500, call("PUT", "xml2fs/..%2Fout.xml", "application/xml", "<a/>").statusCode());
		assertFalse(Files.exists(d.resolveSibling("out.xml")));

		integrations(false, false);
		// With XML2FS off, the PUT still answers 204 but stores nothing.
		assertEquals(204, call("PUT", "xml2fs/c.xml", "application/xml", "<c/>").statusCode());
		assertFalse(Files.exists(d.resolve("c.xml")));
	}

	private static String cashOp(String type, String currency, String amount, String timestamp)
	{
		// Each null argument leaves its field out, so missing-field messages can be tested. The
		// amount is inserted unquoted, so it is a JSON number unless the caller passes it already
		// quoted, as with "one".
		return "{\"cashOpId\":1,\"slipId\":42"
				+ (type      == null ? "" : ",\"type\":\"" + type + "\"")
				+ (currency  == null ? "" : ",\"currency\":\"" + currency + "\"")
				+ (amount    == null ? "" : ",\"amount\":" + amount)
				+ (timestamp == null ? "" : ",\"timestamp\":\"" + timestamp + "\"") + "}";
	}

	@Test
	public void cashOpWritesTickets() throws Exception
	{
		Path d = dir.getRoot().toPath();
		final String ts = "2026-03-04T05:06:07";
		integrations(true, false);

		// Each row holds type, currency, amount, timestamp and the start of the expected error
		// body. A quoted amount such as "one" is reported as empty, the same as a missing one.
		String[][] rejected = {
				{null, "EUR", "1", ts, "field \"type\" can not be empty"},
				{"n", null, "1", ts, "field \"currency\" can not be empty"},
				{"n", "EURO", "1", ts, "field \"currency\" has invalid value"},
				{"n", "EUR", null, ts, "field \"amount\" can not be empty"},
				{"n", "EUR", "\"one\"", ts, "field \"amount\" can not be empty"},
				{"n", "EUR", "1", null, "field \"timestamp\" can not be empty"},
				{"x", "EUR", "1", ts, "invalid cash-op type"},
				{"n", "EUR", "-1", ts, "invalid amount value"},
				{"n", "USD", "1", ts, "invalid currency"},
		};
		for(String[] op : rejected) {
			HttpResponse<String> r = call("POST", "cash-op", "application/json", cashOp(op[0], op[1], op[2], op[3]));
			assertEquals(op[4], 400, r.statusCode());
			assertTrue(r.body(), r.body().startsWith(op[4]));
		}
		// No rejected operation may leave a file behind.
		assertEquals(0, d.toFile().list().length);

		// Each row maps a type and amount to an XML element and value. 12.5 becomes 1250, -3
		// becomes 300 and -0.07 becomes 7, so the value is the absolute amount in hundredths. The
		// file name ends with the element name.
		String[][] written = {{"n", "12.5", "TotalStake", "1250"}, {"W", "-3", "PayoutAmount", "300"}, {"R", "-0.07", "CanceledAmount", "7"}};
		for(String[] op : written) {
			assertEquals(204, call("POST", "cash-op", "application/json", cashOp(op[0], "EUR", op[1], ts)).statusCode());
			String xml = new String(Files.readAllBytes(d.resolve("ab-print-aspa-42-" + op[2] + ".xml")), "UTF-8");
			// The timestamp comes out with a space in place of the ISO T.
			assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Ticket>\n\t<TID>42</TID>\n\t<" + op[2] + ">" + op[3] + "</" + op[2]
					+ ">\n\t<Timestamp>2026-03-04 05:06:07</Timestamp>\n</Ticket>\n", xml);
		}

		// With ASPA off, a valid operation still answers 204 but writes no ticket. The file from
		// the first row is deleted first, so its absence afterwards proves that.
		integrations(false, false);
		Files.delete(d.resolve("ab-print-aspa-42-TotalStake.xml"));
		assertEquals(204, call("POST", "cash-op", "application/json", cashOp("n", "EUR", "1", ts)).statusCode());
		assertFalse(Files.exists(d.resolve("ab-print-aspa-42-TotalStake.xml")));
	}

	@Test
	public void swaggerDescriptionIsServed() throws Exception
	{
		// The leading slash sends this request to the server root, outside the API path.
		HttpResponse<String> r = call("GET", "/swagger.yaml", null, null);
		assertEquals(200, r.statusCode());
		assertTrue(r.body().startsWith("swagger: \"2.0\""));
		assertTrue(r.body().contains("basePath: /v1/amberbet-print"));
	}
}
