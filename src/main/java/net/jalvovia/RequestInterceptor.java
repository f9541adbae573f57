/*
 * Declares a callback that takes an HttpRequest and an HttpContext and may throw the library's
 * HttpException.
 */
package net.jalvovia;

import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.protocol.HttpContext;

public interface RequestInterceptor {
    public void process(HttpRequest httpRequest, HttpContext protocolContext) throws HttpException;
}
