package net.jalvovia;

import net.jalvovia.protocol.ProtocolContext;

/**
 * Response counterpart of RequestInterceptor, but it declares no checked exception.
 */
public interface ResponseInterceptor {
    public void process(HttpResponse httpResponse, ProtocolContext protocolContext);
}
