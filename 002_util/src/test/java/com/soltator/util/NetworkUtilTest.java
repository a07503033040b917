/*
 * Checks that NetworkUtil parses socket and plain addresses in both "ip:port" and InetAddress
 * toString "host/ip" forms, and finds a local IPv4 address.
 */
package com.soltator.util;

import static org.junit.Assert.*;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

public class NetworkUtilTest {

    @Test
    public void parseAddresses() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        assertEquals(new InetSocketAddress(lo, 8080), NetworkUtil.parseInetSocketAddress("127.0.0.1:8080"));
        InetSocketAddress named = NetworkUtil.parseInetSocketAddress("localhost/127.0.0.1:8080");
        assertTrue(named.getAddress().isLoopbackAddress());
        assertEquals(8080, named.getPort());
        InetSocketAddress sa = new InetSocketAddress(lo, 9);
        // Round-tripping a toString output shows the parser accepts the form InetSocketAddress
        // itself prints.
        assertEquals(sa, NetworkUtil.parseInetSocketAddress(sa.toString()));
        // A missing port is rejected rather than defaulted.
        assertThrows(IllegalArgumentException.class, () -> NetworkUtil.parseInetSocketAddress("127.0.0.1"));
        assertEquals(lo, NetworkUtil.parseInetAddress("127.0.0.1"));
        assertEquals(lo, NetworkUtil.parseInetAddress(lo.toString()));
        assertTrue(NetworkUtil.parseInetAddress("localhost/127.0.0.1").isLoopbackAddress());
    }

    @Test
    public void preferredLocalIp4() {
        // Needs only some IPv4 address; which interface is preferred is not checked.
        assertTrue(NetworkUtil.findPreferredLocalIp4() instanceof Inet4Address);
    }
}
