/*
 * Extends HttpMessage with the request's RequestLine from the httpclient library.
 */
package net.jalvovia;

import cz.msebera.android.httpclient.RequestLine;

public interface HttpRequest extends HttpMessage {
    RequestLine getRequestLine();
}
