/*
 * Declares a message body that can be written to an OutputStream or read as an InputStream. It
 * also answers queries on length, chunking, streaming and repeatability, and keeps a deprecated
 * consumeContent.
 */
package net.jalvovia;

import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface HttpEntity {
    void writeTo(OutputStream outputStream) throws IOException;

    boolean isRepeatable();

    HttpContext getContentType();

    HttpContext getContentEncoding();

    boolean isChunked();

    boolean isStreaming();

    @Deprecated
    void consumeContent() throws IOException;

    InputStream getContent() throws IOException;

    long getContentLength();
}
