/*
 * Declares a ManagedConnection that sends request headers and bodies and response headers, flushes
 * output, waits for input with a timeout and reads a response.
 */
package net.jalvovia;

import cz.msebera.android.httpclient.HttpResponse;

import java.io.IOException;

public interface BufferedConnection extends ManagedConnection {
    void sendRequestEntity(HttpEntityRequest request) throws IOException;

    void sendRequestHeader(HttpRequest request) throws IOException;

    void sendResponseHeader(HttpResponse response);

    boolean awaitInput(int timeout) throws IOException;

    void flush() throws IOException;

    HttpResponse receiveResponse();
}
