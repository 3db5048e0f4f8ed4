// Stand-in for a Loggly HTTP input, for trying the LogglyAppender without a Loggly account.
// Listens on 127.0.0.1:PORT, answers POST /inputs/<token> with 200 and prints each body it receives.
// Run: java stubs/LogglyInput.java PORT

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class LogglyInput {

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/inputs/", exchange -> {
			int code = 405;
			if (exchange.getRequestMethod().equals("POST")) {
				System.out.println(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				code = 200;
			}
			exchange.sendResponseHeaders(code, -1);
			exchange.close();
		});
		server.start();
		System.out.println("listening on http://127.0.0.1:" + args[0] + "/inputs/");
	}

}
