/*
 * Holds an immutable host, port and scheme and renders them as a URI prefix or a host:port string.
 * Equality and hashing ignore host-name case by using a lowercased copy. A port of -1 means none
 * and is left out of both strings.
 */
package net.jalvovia;

import cz.msebera.android.httpclient.util.Args;
import cz.msebera.android.httpclient.util.LangUtils;

import java.io.Serializable;
import java.util.Locale;

public final class HttpHost implements Cloneable, Serializable {
    public final String hostname;
    public final String lowerHostname;
    public final String schemeName;
    public final int port;

    /**
     * Creates a string representation of this host.
     *
     * @return a string representation of this host.
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(schemeName);
        buffer.append("://");
        buffer.append(hostname);
        if (port != -1) {
            buffer.append(':');
            buffer.append(Integer.toString(port));
        }
        return buffer.toString();
    }

    public HttpHost(String hostname, int port, String scheme) {
        Args.notBlank(hostname, "Host name");
        this.hostname = hostname;
        this.lowerHostname = hostname.toLowerCase(Locale.ENGLISH);
        if (scheme != null) {
            this.schemeName = scheme.toLowerCase(Locale.ENGLISH);
        } else {
            this.schemeName = "http";
        }
        this.port = port;
    }

    public String getHostName() {
        return this.hostname;
    }

    public int getPort() {
        return this.port;
    }

    public String getSchemeName() {
        return this.schemeName;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String toHostString() {
        if (this.port != -1) {
            // The +6 capacity leaves room for the colon and a five-digit port.
            return new StringBuilder(this.hostname.length() + 6).append(this.hostname).append(":").append(Integer.toString(this.port)).toString();
        }
        return this.hostname;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HttpHost)) {
            return false;
        }
        HttpHost httpHost = (HttpHost) obj;
        if (this.lowerHostname.equals(httpHost.lowerHostname) && this.port == httpHost.port && this.schemeName.equals(httpHost.schemeName)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return LangUtils.hashCode(LangUtils.hashCode(LangUtils.HASH_SEED, this.lowerHostname) * LangUtils.HASH_OFFSET + this.port, this.schemeName);
    }
}
