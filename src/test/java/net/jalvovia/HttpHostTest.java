/*
 * Checks HttpHost equality: host name and scheme compare without case, the port must match, and
 * equal hosts give equal hash codes.
 */
package net.jalvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class HttpHostTest {

    @Test
    public void hostsEqualIgnoringTheCaseOfNameAndSchemeButNotThePort() {
        HttpHost host = new HttpHost("Backend.Example", 8443, "HTTPS");
        HttpHost same = new HttpHost("backend.example", 8443, "https");
        assertEquals(host, same);
        assertEquals(host.hashCode(), same.hashCode());
        assertNotEquals(host, new HttpHost("backend.example", 443, "https"));
        assertNotEquals(host, new HttpHost("backend.example", 8443, "http"));
    }
}
