/*
 * Declares a callback that takes the library's HttpResponse and an HttpContext. Unlike
 * RequestInterceptor, it declares no checked exception.
 */
package net.jalvovia;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.protocol.HttpContext;

public interface ResponseInterceptor {
    public void process(HttpResponse httpResponse, HttpContext protocolContext);
}
