/*
 * Serves a 200,000-byte random body from a JDK HttpServer on loopback, honours Range requests, and
 * drives DownloadManager against it while pumping the Robolectric main looper so that its
 * callbacks run. One test checks a whole download through onComplete and onProgress. The other
 * cancels a download part way, checks the partial ".tmp" file it leaves, and downloads again,
 * expecting the last request to carry a Range header. ranges records every request's Range header,
 * as the string "null" when there is none.
 */
package com.nornenex.download.xx.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private final byte[] body = new byte[200000];
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private String url;
    private File dir;

    @Before
    public void startServer() throws Exception {
        // The fixed seed 7 makes the body the same bytes on every run.
        new Random(7).nextBytes(body);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // "bytes=123-" becomes from = 123. A ranged reply is 206 with body.length - from
            // bytes, and a plain one is 200 with all 200,000.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sent in 1000-byte chunks. Only the unranged transfer sleeps 2 ms per chunk, at
                // least 400 ms over its 200 chunks, which leaves time to cancel mid-stream. A
                // resumed transfer comes at full speed.
                for (int i = from; i < body.length; i += 1000) {
                    out.write(body, i, Math.min(1000, body.length - i));
                    out.flush();
                    if (range == null) Thread.sleep(2);
                }
            } catch (Exception stopped) {
                // the client went away
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
        dir = Files.createTempDirectory("download").toFile();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Polls every 5 ms for up to 10 s, idling the main looper each time so that callbacks posted
     * there run. It stops once a file is delivered or the percentage reaches until. With until =
     * 101 only the file can end the wait, because progress stops at 100.
     */
    private void waitFor(File[] got, int[] percent, int until) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (got[0] == null && percent[0] < until && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    @Test
    public void updateDownloadArrivesWholeThroughTheUpdaterCallbacks() throws Exception {
        final File[] got = new File[1];
        final int[] percent = {0};
        DownloadManager.getInstance(RuntimeEnvironment.getApplication()).download(url, dir.getPath(), "app.apk",
                new DownloadCallback() {
                    public void onComplete(File file) { got[0] = file; }
                    public void onProgress(String u, int p) { percent[0] = p; }
                });
        waitFor(got, percent, 101);
        assertNotNull(got[0]);
        assertArrayEquals(body, Files.readAllBytes(got[0].toPath()));
        assertEquals(100, percent[0]);
    }

    @Test
    public void cancelledDownloadResumesFromThePartialFile() throws Exception {
        final File[] got = new File[1];
        final int[] percent = {0};
        // This callback overrides the onDownloadSuccess and onDownloadProgress pair instead of
        // onComplete and onProgress, so this test exercises that form of the callback.
        DownloadCallback readerForm = new DownloadCallback() {
            public void onDownloadSuccess(File file) { got[0] = file; }
            public void onDownloadProgress(String u, int p) { percent[0] = p; }
        };
        DownloadManager manager = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
        manager.download(url, dir.getPath(), "voice.apk", readerForm);
        // The wait stops once progress reaches 20%, while the slowed transfer is still running.
        waitFor(got, percent, 20);
        manager.cancel(url);
        // The pause and the looper idle let the cancelled transfer wind down and any pending
        // callback run before got is checked.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(got[0]);
        // The partial data sits under the target name plus ".tmp", and must be neither empty nor
        // complete.
        long partial = new File(dir, "voice.apk.tmp").length();
        assertTrue(partial > 0 && partial < body.length);

        manager.download(url, dir.getPath(), "voice.apk", readerForm);
        // A fresh percent array is used, because the earlier 20 would otherwise carry over into
        // this wait.
        waitFor(got, new int[]{0}, 101);
        assertNotNull(got[0]);
        assertArrayEquals(body, Files.readAllBytes(got[0].toPath()));
        // The final request's Range header shows the second download resumed from the partial file
        // rather than starting over.
        assertTrue(ranges.toString(), ranges.get(ranges.size() - 1).startsWith("bytes="));
    }
}
