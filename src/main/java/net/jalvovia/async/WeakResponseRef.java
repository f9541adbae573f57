package net.jalvovia.async;

import com.loopj.android.http.AsyncHttpRequest;

import java.lang.ref.WeakReference;

/**
 * Holds the AsyncHttpRequest weakly so this holder does not keep it alive. get() can return null once it is
 * collected.
 */
public class WeakResponseRef {
    public final WeakReference<AsyncHttpRequest> ref;

    public WeakResponseRef(AsyncHttpRequest r) {
        ref = new WeakReference<>(r);
    }
}
