/*
 * Performs one blocking HTTP request and packs the outcome into an array for the caller. Request
 * headers arrive as "Name: value" lines, and an optional body is streamed with a fixed length. The
 * response body is read fully into memory, and the response headers are flattened back into
 * newline-separated lines. Any exception becomes status 0 with the error message.
 */
package org.beltenex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/** Blocking HTTP requests for the game. */
public final class OraclesHttp {
    private OraclesHttp() { }

    /** Returns {status, payload, response headers, error text}. */
    public static Object[] request(String method, String url, String requestHeaders, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            // Lines without a colon, or that begin with one, are skipped.
            for (String header : requestHeaders.split("\n")) {
                int separator = header.indexOf(':');
                if (separator > 0) {
                    connection.setRequestProperty(header.substring(0, separator).trim(),
                            header.substring(separator + 1).trim());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                // Declares the exact body length up front, so the body is streamed without being
                // buffered.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            }

            int status = connection.getResponseCode();
            StringBuilder responseHeaders = new StringBuilder();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The null key holds the HTTP status line, not a header.
                if (header.getKey() == null) continue;
                for (String value : header.getValue()) {
                    responseHeaders.append(header.getKey()).append(": ").append(value).append('\n');
                }
            }

            // Responses with status 400 or above carry their body on the error stream, which may
            // be null.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (input != null) {
                byte[] buffer = new byte[16384];
                for (int read; (read = input.read(buffer)) > 0;) output.write(buffer, 0, read);
                input.close();
            }
            return new Object[] { status, output.toByteArray(), responseHeaders.toString(), "" };
        } catch (Exception error) {
            // String.valueOf turns a null message into the text "null" instead of passing null on.
            return new Object[] { 0, null, "", String.valueOf(error.getMessage()) };
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
