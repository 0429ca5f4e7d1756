/*
 * Starts LocalHttpServer on a free local port with one handler for getBooksList requests, then
 * sends raw HTTP through a plain socket. The handler runs on the server's side, so it records the
 * URI and Content-Length it saw in volatile fields and counts down a latch that the test awaits.
 * The reply is read until the server closes the connection. A request that no handler matches
 * therefore reads as an empty string and leaves the latch at 1.
 */
package com.nornenex.bookshelf.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalHttpServerTest {

    private LocalHttpServer server;
    private final CountDownLatch handled = new CountDownLatch(1);
    private volatile String seenUri;
    private volatile String seenLength;

    /**
     * The port is found by binding a ServerSocket to port 0 and closing it again, so the server
     * can bind that number itself.
     */
    private int start() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        TransferSettings settings = new TransferSettings();
        settings.setPort(port);
        server = new LocalHttpServer(settings);
        server.addHandler(new RequestHandler() {
            public boolean matches(String uri) {
                return uri.contains("?action=getBooksList");
            }

            public void handle(String uri, HttpConnection connection) throws Exception {
                seenUri = uri;
                seenLength = connection.getRequestHeaders().get("Content-Length");
                OutputStream os = connection.getOutputStream();
                // The handler writes the whole response itself: status line, a Content-Length of 2
                // for the body "[]", and Connection: close, so the client's read loop ends.
                os.write("HTTP/1.1 200 OK\r\nContent-Length:2\r\nConnection:close\r\n\r\n[]".getBytes("UTF-8"));
                os.flush();
                handled.countDown();
            }
        });
        server.start();
        return port;
    }

    /**
     * Retries the connect up to 52 times, 50 ms apart, because the server may not be listening yet
     * when start() returns. The loop throws when i passes 50. Whatever arrives before the server
     * closes the connection is returned.
     */
    private String get(int port, String path) throws Exception {
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                // The explicit "Content-Length: 0" header is what the handler should see as "0".
                s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nContent-Length: 0\r\n\r\n").getBytes("UTF-8"));
                InputStream in = s.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[256];
                for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                return out.toString("UTF-8");
            } catch (java.net.ConnectException e) {
                if (i > 50) throw e;
                Thread.sleep(50);
            }
        }
    }

    @After
    public void stop() throws Exception {
        if (server != null) server.stop();
    }

    @Test
    public void requestLineGoesToTheMatchingHandlerWithItsHeaders() throws Exception {
        int port = start();
        String reply = get(port, "/?action=getBooksList");
        assertTrue(handled.await(5, TimeUnit.SECONDS));
        assertEquals("/?action=getBooksList", seenUri);
        assertEquals("0", seenLength);
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK") && reply.endsWith("[]"));
    }

    @Test
    public void requestNoHandlerMatchesIsClosedWithoutAnswer() throws Exception {
        int port = start();
        // /index.html does not contain "?action=getBooksList", so the connection closes with
        // nothing written and the handler never runs.
        assertEquals("", get(port, "/index.html"));
        assertEquals(1, handled.getCount());
    }
}
