package net.jalvovia.async;

import net.jalvovia.async.e_2;

import java.lang.ref.WeakReference;

/**
 * Holds the e_2 weakly so this holder does not keep it alive. get() can return null once it is
 * collected.
 */
public class WeakResponseRef {
    public final WeakReference<e_2> ref;

    public WeakResponseRef(e_2 r) {
        ref = new WeakReference<>(r);
    }
}
