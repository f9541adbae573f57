/*
 * Extends Closeable with shutdown, a socket timeout setter, and open and stale checks. close() is
 * redeclared without IOException, so callers need not catch it.
 */
package net.jalvovia;

import java.io.Closeable;
import java.io.IOException;

public interface ManagedConnection extends Closeable {
    void shutdown() throws IOException;

    void setSocketTimeout(int socketTimeout);

    @Override
    void close();

    boolean isStale();

    boolean isOpen();
}
