/*
 * Drives the static HttpConnectionAndroid request API against a local HTTP server run inside the
 * test. The server records each request as one line holding its method, path, two headers, range
 * and body, and answers by path: a redirect, a short text, an echoed post body, a byte file served
 * whole or as a range, or a body with no declared length. Each test follows the order
 * initializeTask, requestUrl, then optional headers, post data or file target, then connect, and
 * reads the results afterwards. The recorded lines show requestUrl type 1 as GET, 2 as POST and 3
 * as HEAD, with a HEAD first for a file download; type 4 is refused.
 */
package com.telvaza.app.Network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionAndroidTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The served file: 1000 bytes whose values run 0 to 250 and repeat every 251 bytes, so data
     * written at the wrong offset shows up in the comparison.
     */
    private final byte[] file = new byte[1000];
    /**
     * One line per request, in arrival order; the tests compare the whole list, so an extra or
     * missing request fails them.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i % 251);
        }
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Ends any task a test left open, so the static state cannot carry over into the next
        // test.
        HttpConnectionAndroid.finalizeTask();
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        // The body is read before any reply, even for GET and HEAD where it is empty.
        byte[] posted = exchange.getRequestBody().readAllBytes();
        requests.add(exchange.getRequestMethod() + " " + path + " game=" + exchange.getRequestHeaders().getFirst("X-Game")
                + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie") + " range=" + range
                + " body=" + new String(posted, StandardCharsets.UTF_8));
        byte[] body = file;
        int status = 200;
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        // /moved answers 302 with no body (length -1) and a Location pointing at /data.
        if (path.equals("/moved")) {
            exchange.getResponseHeaders().set("Location", base + "/data");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        } else if (path.equals("/data") || path.equals("/post")) {
            // /post echoes the posted bytes; /data returns the 11 bytes of "hello world".
            body = path.equals("/post") ? posted : "hello world".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.getResponseHeaders().set("Content-Encoding", "identity");
        } else if (range != null && !path.equals("/whole")) {
            String[] bounds = range.substring("bytes=".length()).split("-");
            int from = Integer.parseInt(bounds[0]);
            int to = Math.min(Integer.parseInt(bounds[1]), file.length - 1);
            body = Arrays.copyOfRange(file, from, to + 1);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
            status = 206;
        }
        // A HEAD reply has no body (-1), so the length the body would have is set by hand.
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
        } else {
            // For /chunked a length of 0 makes the server use chunked encoding, so the client gets
            // no Content-Length.
            exchange.sendResponseHeaders(status, path.equals("/chunked") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    @Test
    public void getSendsHeadersAndReadsTheBodyIntoMemory() {
        HttpConnectionAndroid.initializeTask();
        assertTrue(HttpConnectionAndroid.requestUrl(base + "/data", 5f, 1));
        assertTrue(HttpConnectionAndroid.addHeaderField("X-Game", "poketoru"));
        // Returns false while no cookie is stored for the address, and true once one is.
        assertFalse(HttpConnectionAndroid.addCookieHeaderField(base + "/data"));
        CookieManager.getInstance().setCookie(base, "session=abc");
        assertTrue(HttpConnectionAndroid.addCookieHeaderField(base + "/data"));
        // The second argument caps the body size: 1 << 20 is 1,048,576 bytes here, while the limit
        // test below passes 10 and fails on the 11-byte body.
        HttpConnectionAndroid.connect(false, 1 << 20, 0);

        assertTrue(HttpConnectionAndroid.isSuccess());
        assertEquals(200, HttpConnectionAndroid.getStatusCode());
        assertEquals("text/plain", HttpConnectionAndroid.getContentType());
        assertEquals("identity", HttpConnectionAndroid.getContentEncoding());
        assertEquals(11, HttpConnectionAndroid.getContentSize());
        assertEquals(11, HttpConnectionAndroid.getDownloadSize());
        assertEquals("hello world", new String(HttpConnectionAndroid.getResponseData(), StandardCharsets.UTF_8));
        // The header and the cookie added before connect both travel with the single request.
        assertEquals(List.of("GET /data game=poketoru cookie=session=abc range=null body="), requests);

        // After cancel the same task takes a new URL without initializeTask.
        HttpConnectionAndroid.cancel();
        assertTrue(HttpConnectionAndroid.requestUrl(base + "/data", 5f, 1));
        // A read size of 4 must still give the same 11-byte body.
        HttpConnectionAndroid.setReciveReadSize(4);
        HttpConnectionAndroid.connect(false, 1 << 20, 0);
        assertTrue(HttpConnectionAndroid.isSuccess());
        assertEquals("hello world", new String(HttpConnectionAndroid.getResponseData(), StandardCharsets.UTF_8));

        // After finalizeTask the results are reset (status -1, no data), and requestUrl is refused
        // until the next initializeTask.
        HttpConnectionAndroid.finalizeTask();
        assertEquals(-1, HttpConnectionAndroid.getStatusCode());
        assertNull(HttpConnectionAndroid.getResponseData());
        assertFalse(HttpConnectionAndroid.requestUrl(base + "/data", 5f, 1));
    }

    @Test
    public void postHeadRedirectAndLimits() {
        HttpConnectionAndroid.initializeTask();
        assertTrue(HttpConnectionAndroid.requestUrl(base + "/post", 5f, 2));
        assertTrue(HttpConnectionAndroid.setPostData("score=1200".getBytes(StandardCharsets.UTF_8)));
        HttpConnectionAndroid.connect(false, 1 << 20, 0);
        assertEquals("score=1200", new String(HttpConnectionAndroid.getResponseData(), StandardCharsets.UTF_8));

        HttpConnectionAndroid.initializeTask();
        assertTrue(HttpConnectionAndroid.requestUrl(base + "/data", 5f, 3));
        // Post data is refused for a type-3 request, and the recorded HEAD line has an empty body.
        assertFalse(HttpConnectionAndroid.setPostData(new byte[] { 1 }));
        HttpConnectionAndroid.connect(false, 1 << 20, 0);
        assertTrue(HttpConnectionAndroid.isSuccess());
        assertEquals(11, HttpConnectionAndroid.getContentSize());
        // The size comes from the HEAD reply's Content-Length, but there is no data.
        assertNull(HttpConnectionAndroid.getResponseData());

        HttpConnectionAndroid.initializeTask();
        assertTrue(HttpConnectionAndroid.requestUrl(base + "/moved", 5f, 1));
        HttpConnectionAndroid.connect(false, 1 << 20, 0);
        // The redirect is only reported, not followed: the only GET /data in the list comes from
        // the limit case that follows.
        assertTrue(HttpConnectionAndroid.isRedirectResponse());
        assertEquals(base + "/data", HttpConnectionAndroid.getRedirectUrl());

        HttpConnectionAndroid.initializeTask();
        assertTrue(HttpConnectionAndroid.requestUrl(base + "/data", 5f, 1));
        // A cap of 10 bytes is below the 11-byte body, so the request fails even though the server
        // still records it.
        HttpConnectionAndroid.connect(false, 10, 0);
        assertFalse(HttpConnectionAndroid.isSuccess());

        HttpConnectionAndroid.initializeTask();
        // Type 4 is refused before anything is sent, which leaves four lines in the list.
        assertFalse(HttpConnectionAndroid.requestUrl(base + "/data", 5f, 4));
        assertEquals(List.of("POST /post game=null cookie=null range=null body=score=1200",
                "HEAD /data game=null cookie=null range=null body=", "GET /moved game=null cookie=null range=null body=",
                "GET /data game=null cookie=null range=null body="), requests);
    }

    @Test
    public void downloadToAFileResumesWithARange() throws IOException {
        File target = folder.newFile();
        // The target already holds the first 400 bytes, as after an interrupted download.
        Files.write(target.toPath(), Arrays.copyOf(file, 400));
        download(target, base + "/file", true, 1);
        assertTrue(HttpConnectionAndroid.isSuccess());
        // A HEAD learns the size of 1000, then the GET asks for "bytes=400-1000". The server
        // clamps the end to 999 and sends the 600 missing bytes with 206, so the file reaches 1000
        // bytes.
        assertEquals(206, HttpConnectionAndroid.getStatusCode());
        assertEquals(1000, HttpConnectionAndroid.getDownloadSize());
        assertArrayEquals(file, Files.readAllBytes(target.toPath()));

        // The file is already complete, so only a HEAD is sent and no GET follows.
        download(target, base + "/file", true, 1);
        assertTrue(HttpConnectionAndroid.isSuccess());
        assertEquals(List.of("HEAD /file game=null cookie=null range=null body=",
                "GET /file game=null cookie=null range=bytes=400-1000 body=",
                "HEAD /file game=null cookie=null range=null body="), requests);
    }

    private static void download(File target, String url, boolean resumable, int type) {
        HttpConnectionAndroid.initializeTask();
        HttpConnectionAndroid.setFileSave(target.getPath(), resumable);
        assertTrue(HttpConnectionAndroid.requestUrl(url, 5f, type));
        HttpConnectionAndroid.connect(false, 1 << 20, 0);
    }

    /**
     * Counts this process's open file descriptors that point at target by reading the links under
     * /proc/self/fd, which exists on Linux. toRealPath resolves symlinks, so it matches the link
     * targets. An entry that cannot be read, for example one closed during the listing, counts as
     * no match.
     */
    private static long handlesTo(File target) throws IOException {
        Path real = target.toPath().toRealPath();
        try (Stream<Path> handles = Files.list(Paths.get("/proc/self/fd"))) {
            return handles.filter(handle -> {
                try {
                    return Files.readSymbolicLink(handle).equals(real);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void fileDownloadsRestartOnAWholeBodyReadWithoutALengthAndCloseTheFile() throws IOException {
        File target = folder.newFile();
        Files.write(target.toPath(), Arrays.copyOf(file, 400));
        // /whole ignores the range and sends all 1000 bytes with 200, so the file must end as
        // exactly those 1000 bytes, not the 400 kept bytes plus 1000.
        download(target, base + "/whole", true, 1);
        assertTrue(HttpConnectionAndroid.isSuccess());
        assertEquals(200, HttpConnectionAndroid.getStatusCode());
        assertEquals(1000, HttpConnectionAndroid.getDownloadSize());
        assertArrayEquals(file, Files.readAllBytes(target.toPath()));

        // Emptied, so the chunked body with no length is written from the start without resuming.
        Files.write(target.toPath(), new byte[0]);
        download(target, base + "/chunked", false, 1);
        assertTrue(HttpConnectionAndroid.isSuccess());
        // With no Content-Length, the size still comes out as the 1000 bytes actually read.
        assertEquals(1000, HttpConnectionAndroid.getContentSize());
        assertArrayEquals(file, Files.readAllBytes(target.toPath()));

        download(target, base + "/file", false, 3);
        assertTrue(HttpConnectionAndroid.isSuccess());
        // Zero descriptors means the file was closed by the time connect returned.
        assertEquals(0, handlesTo(target));
    }
}
