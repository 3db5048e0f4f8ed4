/*
 * Sends each logging event to Loggly as one HTTP POST. append formats the event with the inherited
 * layout, and postToLoggly opens a connection to endpointUrl, through the proxy when one is set,
 * writes the body and checks the status code. An IOException from the network is reported through
 * addError rather than propagated to the logging caller.
 */
package ch.qos.logback.ext.loggly;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LogglyAppender<E> extends AbstractLogglyAppender<E> {

    /**
     * Path segment handed to the base class through getEndpointPrefix.
     */
    public static final String ENDPOINT_URL_PATH = "inputs/";

    @Override
    protected void append(E event) {
        String input = layout.doLayout(event);
        postToLoggly(input);
    }

    @Override
    protected String getEndpointPrefix() {
        return ENDPOINT_URL_PATH;
    }

    private void postToLoggly(String input) {
        try {
            assert endpointUrl != null;
            URL url = new URL(endpointUrl);
            HttpURLConnection connection;
            if (proxy == null) {
                connection = (HttpURLConnection) url.openConnection();
            } else {
                connection = (HttpURLConnection) url.openConnection(proxy);
            }
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.addRequestProperty("Content-Type", layout.getContentType());
            connection.connect();
            // The body must be fully written and the stream closed before getResponseCode, which
            // waits for the server's reply.
            sendAndClose(input, connection.getOutputStream());
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                // Codes below 400, for example 201 or 302, are read from the normal input stream;
                // 400 and above come from getErrorStream, which can return null, hence the
                // empty-string fallback.
                InputStream body = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
                String responseBody = body == null ? "" : readResponseBody(body);
                addError("Loggly post failed (HTTP " + responseCode + ").  Response body:\n" + responseBody);
            }
            connection.disconnect();
        } catch (IOException e) {
            addError("IOException while attempting to communicate with Loggly", e);
        }
    }

    private void sendAndClose(String input, OutputStream out) throws IOException {
        try {
            // Encoded as UTF-8 regardless of the platform default charset; the finally block
            // closes the stream even when the write fails.
            out.write(input.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }


}
