package net.jalvovia.async;

import android.os.SystemClock;

import d.a.a.a.h0.h;
import d.a.a.a.h0.o.j;
import d.a.a.a.s0.e_2;
import net.jalvovia.y;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;

import javax.net.ssl.SSLException;

/**
 * Decides whether a failed request is retried. It sleeps retryIntervalMs before each retry.
 */
public class RetryHandler implements h {
    public static final HashSet<Class<?>> nonRetriableErrors;
    public static final HashSet<Class<?>> retriableErrors;
    public final int maxRetries;
    public final int retryIntervalMs;

    public RetryHandler(int maxRetries, int retryIntervalMs) {
        this.maxRetries = maxRetries;
        this.retryIntervalMs = retryIntervalMs;
    }

    @Override
    public boolean a(IOException exception, int executionCount, e_2 context) {
        final Boolean b = (Boolean) context.a("http.request_sent");
        final boolean successfulConnect = b != null && b;
        // The executionCount must not exceed maxRetries. With maxRetries 5, the sixth failure is
        // never retried.
        final boolean retry = executionCount <= maxRetries && (isInSet(nonRetriableErrors, exception) || !isInSet(retriableErrors, exception));
        // With no request in the context there is nothing to resend, so it gives up without
        // sleeping.
        if (retry && (j) context.a("http.request") == null) {
            return false;
        }
        if(retry) {
            // Blocks the calling thread for the whole interval.
            android.os.SystemClock.sleep(retryIntervalMs);
        } else {
            exception.printStackTrace();
        }

        return retry;
    }

    /**
     * Uses isInstance, so subclasses match too. For example, the SocketException entry also covers
     * ConnectException.
     */
    public boolean isInSet(HashSet<Class<?>> set, Throwable error) {
        for(Class<?> errorClass : set) {
            if(errorClass.isInstance(error)) return true;
        }
        return false;
    }

    static {
        // These sets are shared by all instances and are filled once, when the class loads.
        nonRetriableErrors = new HashSet<>();
        retriableErrors = new HashSet<>();

        nonRetriableErrors.add(y.class);
        nonRetriableErrors.add(UnknownHostException.class);
        nonRetriableErrors.add(SocketException.class);
        retriableErrors.add(InterruptedIOException.class);
        retriableErrors.add(SSLException.class);
    }
}
