/*
 * Tests RangeFileResponseHandler's resumed downloads against a loopback HttpServer. The handler
 * adds a Range header based on the target file, and AsyncHttpClient sends it. The test then checks
 * how each reply (206 appended, 200 rewritten, chunked, 416, 404) lands in the file and in
 * onSuccess or onFailure. The server records the Range header it received in rangeSent, so each
 * test checks what was actually sent. download() polls with waitUntil, which idles the main
 * looper, until the handler reports done.
 */
package net.jalvovia.async;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.loopj.android.http.AsyncHttpClient;
import com.mb.sp.vkdigital.TestSupport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.client.methods.HttpGet;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Downloads through AsyncHttpClient from a server of the test's own on loopback. */
@RunWith(RobolectricTestRunner.class)
public class RangeFileResponseHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled with a repeating a–z pattern, so the content at any offset is known.
     */
    private final byte[] body = new byte[10000];
    private HttpServer server;
    /**
     * Written on the server's thread and read on the test thread.
     */
    private volatile String rangeSent;

    /** What the handler reported: status, file and error of onSuccess or onFailure. */
    static class Download extends RangeFileResponseHandler {
        /**
         * Each callback writes done last. Because done is volatile, once waitUntil sees it true
         * the fields set before it are visible too.
         */
        volatile boolean done;
        volatile boolean succeeded;
        int status;
        File file;
        Throwable error;

        @Override
        public void onSuccess(int statusCode, Header[] headers, File file) {
            this.status = statusCode;
            this.file = file;
            succeeded = true;
            done = true;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
            this.status = statusCode;
            this.file = file;
            this.error = throwable;
            done = true;
        }
    }

    @Before
    public void startServer() throws IOException {
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) ('a' + i % 26);
        }
        // Port 0 makes the system pick a free port; download() reads it back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /file answers a Range with 206 and Content-Range (416 past the end); /whole ignores Range.
        server.createContext("/file", ex -> serve(ex, true));
        server.createContext("/whole", ex -> serve(ex, false));
        server.start();
        AsyncHttpClient.log = new AndroidLogger();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(HttpExchange ex, boolean ranges) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        rangeSent = range;
        // Removes every non-digit, so "bytes=4000-" gives 4000. This assumes the open-ended
        // bytes=N- form. /whole always starts at 0.
        int from = range == null || !ranges ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        if (from >= body.length) {
            ex.getResponseHeaders().add("Content-Range", "bytes */" + body.length);
            ex.sendResponseHeaders(416, -1);
        } else {
            if (from > 0) {
                // For a start of 4000 this gives "bytes 4000-9999/10000" with a 206 and a
                // 6000-byte body.
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            ex.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, from, body.length - from);
            }
        }
        ex.close();
    }

    /** As a caller resumes: the handler puts its Range header on the request, then get() sends it. */
    private Download download(String path, File target) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        Download handler = new Download();
        // targetFile must be set before addRangeHeader, because the range comes from that file:
        // 4000 existing bytes give bytes=4000-, and a missing file gives no header.
        handler.targetFile = target;
        HttpGet request = new HttpGet(url);
        handler.addRangeHeader(request);
        // Only the headers are taken from the HttpGet; the GET itself is made by AsyncHttpClient
        // with no context and no params.
        new AsyncHttpClient().get(null, url, request.getAllHeaders(), null, handler);
        TestSupport.waitUntil(() -> handler.done);
        return handler;
    }

    @Test
    public void aPartialFileIsResumedWithARangeRequest() throws IOException {
        File file = tmp.newFile("video.bin");
        // The first 4000 bytes are present, the server sends bytes 4000 to 9999, and together they
        // must equal the whole body.
        Files.write(file.toPath(), Arrays.copyOf(body, 4000));

        Download handler = download("/file", file);

        assertEquals("bytes=4000-", rangeSent);
        assertTrue(handler.succeeded);
        assertEquals(206, handler.status);
        assertEquals(file, handler.file);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aFullReplyRewritesTheFile() throws IOException {
        File file = tmp.newFile("video.bin");
        Files.write(file.toPath(), "stale partial content".getBytes());
        Download handler = download("/whole", file);
        // The stale text is 21 bytes, so bytes=21- is sent. /whole ignores the range and answers
        // 200, so the file is rewritten, not appended to.
        assertEquals("bytes=21-", rangeSent);
        assertEquals(200, handler.status);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));

        // No file yet: no Range header, the whole body is written.
        File fresh = new File(tmp.getRoot(), "fresh.bin");
        handler = download("/file", fresh);
        // serve overwrites rangeSent on every request, so null shows this request had no Range
        // header.
        assertNull(rangeSent);
        assertTrue(handler.succeeded);
        assertArrayEquals(body, Files.readAllBytes(fresh.toPath()));
    }

    @Test
    public void aBodyOfUnknownLengthIsWrittenWhole() throws IOException {
        // Length 0 makes the server send the body chunked, so the entity's length is -1.
        server.createContext("/chunked", ex -> {
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
            ex.close();
        });
        // The file does not exist, so no Range header is sent.
        File file = new File(tmp.getRoot(), "chunked.bin");
        Download handler = download("/chunked", file);
        assertTrue(handler.succeeded);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void failuresReachOnFailureWithTheFile() throws IOException {
        // The file is already complete: the server can't satisfy bytes=10000-.
        File file = tmp.newFile("video.bin");
        // A 416 reaches onFailure with no throwable and leaves the complete file untouched.
        Files.write(file.toPath(), body);
        Download handler = download("/file", file);
        assertEquals("bytes=10000-", rangeSent);
        assertTrue(handler.done && !handler.succeeded);
        assertEquals(416, handler.status);
        assertNull(handler.error);
        assertEquals(file, handler.file);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));

        File missing = new File(tmp.getRoot(), "missing.bin");
        // No context matches this path, so HttpServer answers 404; the handler's error is an
        // HttpResponseException carrying that status.
        handler = download("/nothing-here", missing);
        assertTrue(!handler.succeeded);
        assertEquals(404, handler.status);
        assertEquals(404, ((HttpResponseException) handler.error).getStatusCode());
        assertEquals(missing, handler.file);
    }

    @Test
    public void aDirectoryTargetTakesTheNameFromTheUrl() throws IOException {
        File dir = tmp.newFolder("downloads");
        Download handler = new Download();
        handler.targetFile = dir;
        // The URL's last path segment names the file inside the directory target.
        handler.setRequestURI(java.net.URI.create("http://127.0.0.1/file/clip.mp4"));
        assertEquals(new File(dir, "clip.mp4"), handler.getResolvedFile());

        // With renameIfExists set, an existing name gets the first free number before the extension.
        new File(dir, "clip.mp4").createNewFile();
        new File(dir, "clip (0).mp4").createNewFile();
        // Cleared so getResolvedFile works the name out again instead of returning the earlier
        // result.
        handler.resolvedFile = null;
        handler.renameIfExists = true;
        assertEquals(new File(dir, "clip (1).mp4"), handler.getResolvedFile());
    }
}
