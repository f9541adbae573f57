/*
 * Declares one method, returning the message's ProtocolVersion from the httpclient library.
 */
package net.jalvovia;

import cz.msebera.android.httpclient.ProtocolVersion;

public interface HttpMessage {
    ProtocolVersion getProtocolVersion();
}
