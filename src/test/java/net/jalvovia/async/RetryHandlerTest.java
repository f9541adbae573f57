/*
 * Tests a RetryHandler built with a limit of 3 and a 1500 ms pause. The tests check that an
 * execution count above the limit is refused whatever the exception. They check which exception
 * types are retried at a count within the limit. They also check that a retry waits exactly once
 * for the pause, and that a refused retry, or a context with no request, causes no wait.
 */
package net.jalvovia.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import cz.msebera.android.httpclient.NoHttpResponseException;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetryHandlerTest {

    /**
     * The tests treat 3 as the highest execution count still retried (count 3 passes, count 4
     * fails) and 1500 as the milliseconds waited before a retry.
     */
    private final RetryHandler handler = new RetryHandler(3, 1500);

    /**
     * The second test shows that without this "http.request" attribute no retry is granted.
     */
    private static BasicHttpContext contextWithRequest() {
        BasicHttpContext context = new BasicHttpContext();
        context.setAttribute("http.request", new HttpGet("http://127.0.0.1/data"));
        return context;
    }

    @Test
    public void retriesStopAtTheCountAndFollowTheTwoSetsAsWritten() {
        BasicHttpContext context = contextWithRequest();
        // Robolectric simulates the uptime clock, so the exact difference of 1500 shows one wait
        // of the configured pause.
        long before = SystemClock.uptimeMillis();
        assertTrue(handler.retryRequest(new IOException(), 3, context));
        assertEquals(before + 1500, SystemClock.uptimeMillis());
        // Count 4 exceeds the limit, so even UnknownHostException, which is retried at count 1, is
        // refused.
        assertFalse(handler.retryRequest(new IOException(), 4, context));
        assertFalse(handler.retryRequest(new UnknownHostException("backend.example"), 4, context));

        // A match in retriableErrors retries; one in nonRetriableErrors (and not in the other) does not.
        assertTrue(handler.retryRequest(new UnknownHostException("backend.example"), 1, context));
        assertTrue(handler.retryRequest(new ConnectException("refused"), 1, context));
        assertTrue(handler.retryRequest(new NoHttpResponseException("no reply"), 1, context));
        assertFalse(handler.retryRequest(new SocketTimeoutException("read timed out"), 1, context));
        assertFalse(handler.retryRequest(new SSLException("handshake"), 1, context));
    }

    @Test
    public void nothingIsRetriedOrAwaitedWithoutARequestInTheContext() {
        long before = SystemClock.uptimeMillis();
        assertFalse(handler.retryRequest(new IOException(), 1, new BasicHttpContext()));
        assertFalse(handler.retryRequest(new SSLException("handshake"), 1, contextWithRequest()));
        // The unchanged clock shows that refused retries never wait.
        assertEquals(before, SystemClock.uptimeMillis());
    }
}
