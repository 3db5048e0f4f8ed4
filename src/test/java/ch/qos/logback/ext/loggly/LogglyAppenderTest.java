/*
 * Checks the logback configuration loaded from /logback.xml. When the LOGGLY_ENDPOINT_URL property
 * is set, a LogglyAppender named LOGGLY sits on the root logger and POSTs each event to that URL;
 * without the property, that appender is absent. A local HTTP server records each request into a
 * queue as one line of method, URI, content type and body, and the test polls that queue. The
 * server's answer code is kept in a one-element array, so the test can switch it to 500 and then
 * check that the appender reports an error status of its own.
 */
package ch.qos.logback.ext.loggly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.status.Status;

/**
 * The appender as the program's logback.xml configures it.
 */
public class LogglyAppenderTest
{
	/**
	 * Builds a new context on each call, so one configuration never carries into the next. The
	 * property is put before doConfigure so the configuration can see it.
	 */
	private static LoggerContext configure(String endpoint) throws Exception
	{
		LoggerContext ctx = new LoggerContext();
		if(endpoint != null)
			ctx.putProperty("LOGGLY_ENDPOINT_URL", endpoint);
		JoranConfigurator jc = new JoranConfigurator();
		jc.setContext(ctx);
		jc.doConfigure(LogglyAppenderTest.class.getResource("/logback.xml"));
		return ctx;
	}

	@Test
	public void postsEachEventToTheEndpoint() throws Exception
	{
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		// An array rather than an int, so the handler lambda can read a value the test changes
		// later.
		int[] answer = {200};
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer input = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		input.createContext("/inputs/", ex -> {
			received.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Content-Type")
					+ " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			ex.sendResponseHeaders(answer[0], -1);
			ex.close();
		});
		input.start();
		try {
			LoggerContext ctx = configure("http://127.0.0.1:" + input.getAddress().getPort() + "/inputs/TOKEN");
			Logger root = ctx.getLogger(Logger.ROOT_LOGGER_NAME);
			assertEquals(LogglyAppender.class, root.getAppender("LOGGLY").getClass());

			ctx.getLogger("test").info("hello loggly");
			// Waits up to 10 seconds. On a timeout poll returns null, and the next assertion then
			// fails.
			String got = received.poll(10, TimeUnit.SECONDS);
			assertTrue(got, got.startsWith("POST /inputs/TOKEN text/plain "));
			assertTrue(got, got.contains("INFO  test - hello loggly"));
			assertTrue(ctx.getStatusManager().getCopyOfStatusList().stream().noneMatch(s -> s.getLevel() == Status.ERROR));

			answer[0] = 500;
			ctx.getLogger("test").info("refused");
			// The error must come from this appender itself, matched by the identity of the status
			// origin.
			assertTrue(ctx.getStatusManager().getCopyOfStatusList().stream().anyMatch(s -> s.getLevel() == Status.ERROR && s.getOrigin() == root.getAppender("LOGGLY")));
		} finally {
			input.stop(0);
		}
		// without an endpoint only the console appender is there
		LoggerContext plain = configure(null);
		assertNull(plain.getLogger(Logger.ROOT_LOGGER_NAME).getAppender("LOGGLY"));
	}
}
