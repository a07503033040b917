/*
 * Integration tests for the Java and command-line forwarders: each opens a forward to a local
 * control socket, sends "hi" through the proxy address, expects "echo hi" back, then kills the
 * forward and waits for the proxy port to refuse connections. A third test covers how a wrong
 * password, an unknown host key and a failing ssh process are reported.
 */
package com.soltator.util;

import static org.junit.Assert.*;

import com.soltator.util.exception.KnownRuntimeException;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.logging.*;

import org.junit.Test;

/** Uses the SSH server on 127.0.0.1:22 and the account that .ci/ssh-test-server sets up. */
public class SshNetworkForwarderTest {

    static final String USER = "sshfwdtest", PASSWORD = "sshfwd-pass";

    @Test(timeout = 30000)
    public void javaForwarderCarriesBytesToControlAddress() throws Exception {
        try (ServerSocket control = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            InetSocketAddress controlAddress = new InetSocketAddress("127.0.0.1", control.getLocalPort());
            JavaSshNetworkForwarder f = new JavaSshNetworkForwarder("127.0.0.1", USER, PASSWORD);
            try {
                f.makeConnection(controlAddress);
                assertTrue(f.isActive());
                assertEquals(controlAddress, f.getDestinationAddress());
                assertEquals("echo hi", roundTrip(control, f.getForwardingProxyAddress()));
                // kill reports true for a live forward; awaitRefused then confirms its listener is
                // gone.
                assertTrue(f.kill());
                awaitRefused(f.getForwardingProxyAddress());
            } finally {
                f.dispose();
            }
        }
    }

    /** with GatewayPorts=no the forward listens on the server's loopback, so control is on 127.0.0.2 */
    @Test(timeout = 30000)
    public void commandLineForwarderCarriesBytesToControlAddress() throws Exception {
        try (ServerSocket control = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.2"))) {
            InetSocketAddress controlAddress = new InetSocketAddress("127.0.0.2", control.getLocalPort());
            CommandLineSshNetworkForwarder f = new CommandLineSshNetworkForwarder("127.0.0.1", USER, null);
            try {
                f.makeConnection(controlAddress);
                f.makeConnection(new InetSocketAddress("127.0.0.2", 1)); // already active: ignored
                assertTrue(f.isActive());
                assertEquals(controlAddress, f.getDestinationAddress());
                assertEquals(new InetSocketAddress("127.0.0.1", control.getLocalPort()), f.getForwardingProxyAddress());
                assertEquals("echo hi", roundTrip(control, f.getForwardingProxyAddress()));
                assertTrue(f.kill());
                awaitRefused(f.getForwardingProxyAddress());
            } finally {
                f.dispose(); // ends ssh even when an assertion failed
            }
            // After dispose there is nothing left to kill, so kill reports false.
            assertFalse(f.kill());
        }
    }

    @Test(timeout = 30000)
    public void failedLoginsAreReported() throws Exception {
        InetSocketAddress control = new InetSocketAddress("127.0.0.1", 1);
        JavaSshNetworkForwarder j = new JavaSshNetworkForwarder("127.0.0.1", USER, "wrong");
        assertFalse(j.kill());
        try {
            j.makeConnection(control);
            fail();
        } catch (KnownRuntimeException e) {}
        j.makeConnection(control); // a failed forwarder does not try again
        assertFalse(j.isActive());

        String home = System.getProperty("user.home");
        // An empty temporary user.home hides any known-hosts entry, so the server's host key is
        // unknown and the connection must fail; finally restores the property for later tests.
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("nohosts").toString());
        try {
            new JavaSshNetworkForwarder("127.0.0.1", USER, PASSWORD).makeConnection(control);
            fail("unknown host key accepted");
        } catch (KnownRuntimeException e) {
        } finally {
            System.setProperty("user.home", home);
        }

        final List<String> warnings = new ArrayList<>();
        // Collects WARNING messages from CommandLineSshNetworkForwarder so the exit-code report
        // can be checked.
        Logger.getLogger(CommandLineSshNetworkForwarder.class.getName()).addHandler(new Handler() {
            public void publish(LogRecord r) { if (r.getLevel() == Level.WARNING) warnings.add(r.getMessage()); }
            public void flush() {}
            public void close() {}
        });
        CommandLineSshNetworkForwarder c = new CommandLineSshNetworkForwarder("127.0.0.1", "nosuchuser", null);
        c.makeConnection(control);
        // ssh exits with 255 on its own errors, here a failed login as nosuchuser, and the
        // forwarder is expected to log that code as a failure.
        assertEquals(255, c.waitForExit());
        assertTrue(warnings.toString(), warnings.toString().contains("returned 255 (failure)"));
    }

    static String roundTrip(ServerSocket control, InetSocketAddress proxy) throws Exception {
        // Both timeouts bound each accept and read to 10 s, so a broken forward fails the test
        // rather than hanging.
        control.setSoTimeout(10000);
        try (Socket c = connect(proxy)) {
            c.setSoTimeout(10000);
            c.getOutputStream().write("hi\n".getBytes());
            try (Socket s = control.accept()) {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                // The control side answers "echo " plus what it read, so the client reading "echo
                // hi" shows bytes crossed in both directions.
                s.getOutputStream().write(("echo " + line + "\n").getBytes());
                return new BufferedReader(new InputStreamReader(c.getInputStream())).readLine();
            }
        }
    }

    /** retries until the forward is up */
    static Socket connect(InetSocketAddress a) throws Exception {
        // Makes 102 attempts with 100 ms sleeps between them, about 10 s, since the forward may
        // not be listening yet; the last IOException is rethrown.
        for (int i = 0; ; i++) {
            try {
                return new Socket(a.getAddress(), a.getPort());
            } catch (IOException e) {
                if (i > 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    static void awaitRefused(InetSocketAddress a) throws Exception {
        for (int i = 0; i < 100; i++) {
            // A successful connect means the proxy still listens, so the socket is closed and
            // retried after 100 ms, up to 100 times; the first refusal ends the wait.
            try (Socket s = new Socket(a.getAddress(), a.getPort())) {
                Thread.sleep(100);
            } catch (IOException e) {
                return;
            }
        }
        fail("still accepting at " + a);
    }
}
