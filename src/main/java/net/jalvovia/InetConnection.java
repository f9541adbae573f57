/*
 * Extends ManagedConnection with the remote end's InetAddress and port number.
 */
package net.jalvovia;

import java.net.InetAddress;

public interface InetConnection extends ManagedConnection {

    InetAddress getRemoteAddress();

    int getRemotePort();
}
