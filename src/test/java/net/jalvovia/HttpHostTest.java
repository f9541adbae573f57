package net.jalvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class HttpHostTest {

    @Test
    public void stringFormsEqualityAndHash() {
        HttpHost host = new HttpHost("Backend.Example", 8443, "HTTPS");
        assertEquals("https://Backend.Example:8443", host.toString());
        assertEquals("Backend.Example:8443", host.toHostString());

        HttpHost same = new HttpHost("backend.example", 8443, "https");
        assertEquals(host, same);
        assertEquals(host.hashCode(), same.hashCode());
        assertEquals(new cz.msebera.android.httpclient.HttpHost("backend.example", 8443, "https").hashCode(), host.hashCode());
        assertNotEquals(host, new HttpHost("backend.example", 443, "https"));
        assertNotEquals(host, new HttpHost("backend.example", 8443, "http"));
    }

    @Test
    public void noPortAndNoScheme() {
        HttpHost host = new HttpHost("api.example", -1, null);
        assertEquals("http://api.example", host.toString());
        assertEquals("api.example", host.toHostString());
        assertEquals(new HttpHost("API.example", -1, "http"), host);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aBlankHostNameIsRefused() {
        new HttpHost("  ", 80, "http");
    }
}
