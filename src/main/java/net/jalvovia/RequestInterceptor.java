package net.jalvovia;

import net.jalvovia.protocol.ProtocolContext;

/**
 * Hook run on an outgoing request with the shared protocol context. It may throw HttpException.
 */
public interface RequestInterceptor {
    public void process(HttpRequest httpRequest, ProtocolContext protocolContext) throws HttpException;
}
