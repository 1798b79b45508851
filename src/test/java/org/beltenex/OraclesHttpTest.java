/*
 * Runs OraclesHttp.request against a loopback JDK HTTP server, without Robolectric. Judging by
 * what the tests assert, the answer array holds the status, the body bytes, the response headers
 * as text and an error message.
 */
package org.beltenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OraclesHttpTest {
    private HttpServer server;
    private String address;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with what it was sent; /missing is a 404 with a body.
        server.createContext("/", exchange -> {
            byte[] sent = exchange.getRequestBody().readAllBytes();
            String reply = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Save")
                    + " " + new String(sent, StandardCharsets.UTF_8);
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            exchange.getResponseHeaders().add("X-Reply", "yes");
            byte[] body = (missing ? "no such save" : reply).getBytes(StandardCharsets.UTF_8);
            // The reply length is fixed before the body is written, and a 404 still sends a body.
            exchange.sendResponseHeaders(missing ? 404 : 201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        address = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void sendsMethodHeadersAndBodyAndReturnsTheAnswer() {
        Object[] answer = OraclesHttp.request("POST", address + "/save",
                "X-Save: slot 2\n: skipped\nContent-Type: text/plain", "link".getBytes(StandardCharsets.UTF_8));
        assertEquals(201, answer[0]);
        assertArrayEquals("POST slot 2 link".getBytes(StandardCharsets.UTF_8), (byte[]) answer[1]);
        // The JDK server writes header names with only the first letter upper-case, hence X-reply.
        assertTrue(((String) answer[2]).contains("X-reply: yes\n"));
        // A successful request leaves the message empty.
        assertEquals("", answer[3]);
    }

    @Test
    public void errorStatusCarriesTheErrorBody() {
        Object[] answer = OraclesHttp.request("GET", address + "/missing", "", null);
        assertEquals(404, answer[0]);
        assertArrayEquals("no such save".getBytes(StandardCharsets.UTF_8), (byte[]) answer[1]);
    }

    @Test
    public void failedConnectionGivesStatusZeroAndTheMessage() throws Exception {
        int port;
        // Binding and then closing a socket yields a port that most likely has nothing listening,
        // so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) { port = closed.getLocalPort(); }
        Object[] answer = OraclesHttp.request("GET", "http://127.0.0.1:" + port + "/", "", null);
        assertEquals(0, answer[0]);
        // Without a connection there is no body and no header text, only the message.
        assertNull(answer[1]);
        assertEquals("", answer[2]);
        assertNotEquals("", answer[3]);
    }
}
