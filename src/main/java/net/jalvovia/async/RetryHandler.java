/*
 * Decides whether the HTTP client retries a request that failed with an IOException, and pauses
 * retryIntervalMs before each retry. Errors are classed by two static sets of exception types
 * shared by every instance; matching uses isInstance, so subclasses count too.
 */
package net.jalvovia.async;

import android.os.SystemClock;

import cz.msebera.android.httpclient.client.HttpRequestRetryHandler;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.protocol.HttpCoreContext;
import cz.msebera.android.httpclient.NoHttpResponseException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;

import javax.net.ssl.SSLException;

public class RetryHandler implements HttpRequestRetryHandler {
    public static final HashSet<Class<?>> retriableErrors;
    public static final HashSet<Class<?>> nonRetriableErrors;
    public final int maxRetries;
    public final int retryIntervalMs;

    public RetryHandler(int maxRetries, int retryIntervalMs) {
        this.maxRetries = maxRetries;
        this.retryIntervalMs = retryIntervalMs;
    }

    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        // Retries while executionCount is at most maxRetries and the error is either listed as
        // retriable or not listed as non-retriable; if both lists match, the retriable one wins.
        // With maxRetries 3, a SocketException at count 3 retries and at count 4 does not, while
        // an SSLException never retries.
        final boolean retry = executionCount <= maxRetries && (isInSet(retriableErrors, exception) || !isInSet(nonRetriableErrors, exception));
        // Without the original request in the context there is nothing to resend, so it returns
        // false before any pause.
        if (retry && (HttpUriRequest) context.getAttribute(HttpCoreContext.HTTP_REQUEST) == null) {
            return false;
        }
        if(retry) {
            // Sleeps on the calling thread, so the retry starts only after the interval.
            SystemClock.sleep(retryIntervalMs);
        } else {
            exception.printStackTrace();
        }

        return retry;
    }

    public boolean isInSet(HashSet<Class<?>> set, Throwable error) {
        for(Class<?> errorClass : set) {
            if(errorClass.isInstance(error)) return true;
        }
        return false;
    }

    static {
        retriableErrors = new HashSet<>();
        nonRetriableErrors = new HashSet<>();

        retriableErrors.add(NoHttpResponseException.class);
        retriableErrors.add(UnknownHostException.class);
        retriableErrors.add(SocketException.class);
        nonRetriableErrors.add(InterruptedIOException.class);
        nonRetriableErrors.add(SSLException.class);
    }
}
