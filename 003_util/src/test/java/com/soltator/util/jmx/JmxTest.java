/*
 * Runs a JMX server and client end to end on loopback. The first test starts a BasicJmxServer with
 * credentials and registers a counter object, then calls it through JmxClient both by query string
 * and by ObjectName. It then checks that closing the client leaves no new non-daemon threads and
 * that a stopped server refuses calls. The second test covers a wrong password, a server started
 * without credentials, and the password authenticator called directly. The third checks JmxConfig
 * port bounds and toString output and the naming done by DefaultManagedObject.
 */
package com.soltator.util.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

import javax.management.ObjectName;
import javax.management.remote.JMXPrincipal;

import org.junit.Test;

import com.soltator.util.jmx.client.JmxClient;
import com.soltator.util.jmx.server.BasicJmxServer;
import com.soltator.util.jmx.server.JmxConfig;

public class JmxTest {

    /**
     * The client proxies this interface, while the test reads CounterImpl directly to prove that
     * remote calls reached the real object.
     */
    public interface Counter {
        int getCount();
        void increment();
    }

    public static class CounterImpl implements Counter {
        /**
         * Package-visible so the test can read the value without going through a proxy.
         */
        int count;
        public int getCount() { return count; }
        public void increment() { count++; }
    }

    /**
     * Binding port 0 lets the OS pick a port, which is returned after the socket closes; it is
     * only known to be free at that moment.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void serverAndClient() throws Exception {
        BasicJmxServer server = new BasicJmxServer("test", freePort(), "127.0.0.1");
        server.setCredentials("admin", "secret");
        server.start();
        try {
            // Once the server is running, a second start and a credentials change must both throw
            // IllegalStateException; the empty catch blocks make that expected path pass.
            try {
                server.start();
                fail("second start");
            } catch (IllegalStateException e) {}
            try {
                server.setCredentials("other", "x");
                fail("credentials changed after start");
            } catch (IllegalStateException e) {}

            CounterImpl counter = new CounterImpl();
            // The query below expects the server named "test" to register this object under domain
            // com.soltator.monterey.test, with type taken from the interface's simple name and
            // name "c1".
            DefaultManagedObject<Counter> managed = new DefaultManagedObject<Counter>(counter, Counter.class, "c1");
            server.registerObject(managed);
            assertEquals(1, server.getManagedObjectCount());

            JmxClient client = new JmxClient("127.0.0.1", server.getPort(), "admin", "secret");
            client.setTimeout(10000);
            // Threads alive before open are recorded so any non-daemon thread that open creates
            // and close leaves running can be found afterwards.
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            client.open();
            try {
                String query = "com.soltator.monterey.test:type=Counter,name=c1";
                Set<ObjectName> names = client.queryObjects(query);
                assertEquals(1, names.size());
                // One increment through each lookup form, so count 2 shows both forms reach the
                // same object.
                client.getManagedObject(Counter.class, query).increment();
                client.getManagedObject(Counter.class, names.iterator().next()).increment();
                assertEquals(2, counter.count);
                assertEquals(2, client.getManagedObjectList(Counter.class, names).get(0).getCount());
            } finally {
                client.close();
            }
            assertFalse(client.isConnected());
            // Each new non-daemon thread gets up to 5 seconds to finish before it counts as still
            // running.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(t) && !t.isDaemon()) {
                    t.join(5000);
                    assertFalse("still running: " + t.getName(), t.isAlive());
                }
            }

            server.unregisterObject(managed);
            assertEquals(0, server.getManagedObjectCount());
        } finally {
            server.stop();
        }
        // After stop, calls that need a running server must throw with exactly the NOT_STARTED
        // message.
        assertFalse(server.isStarted());
        try {
            server.getManagedObjectCount();
            fail("stopped server counted objects");
        } catch (IllegalStateException e) {
            assertEquals(BasicJmxServer.NOT_STARTED, e.getMessage());
        }
    }

    @Test
    public void credentials() throws Exception {
        BasicJmxServer server = new BasicJmxServer("auth", freePort(), "127.0.0.1");
        server.setCredentials("admin", "secret");
        server.start();
        try {
            JmxClient client = new JmxClient("127.0.0.1", server.getPort(), "admin", "wrong");
            client.setTimeout(10000);
            try {
                client.open();
                fail("wrong password accepted");
            } catch (SecurityException e) {
                // Rejection surfaces as a SecurityException carrying the AUTH_FAILED message, and
                // the client must not stay connected.
                assertEquals(JMXPasswordAuthenticator.AUTH_FAILED, e.getMessage());
            }
            assertFalse(client.isConnected());
        } finally {
            server.stop();
        }

        // No setCredentials call is made here, so the server is expected to accept any user name
        // and password.
        BasicJmxServer anonymous = new BasicJmxServer("anon", freePort(), "127.0.0.1");
        anonymous.start();
        try {
            JmxClient client = new JmxClient("127.0.0.1", anonymous.getPort(), "anyone", "anything");
            client.setTimeout(10000);
            client.open();
            assertTrue(client.isConnected());
            client.close();
        } finally {
            anonymous.stop();
        }

        // An authenticator with no users maps any two-element String array to the ANONYMOUS
        // principal, but a credential that is not an array is rejected with AUTH_INVALID.
        JMXPasswordAuthenticator authenticator = new JMXPasswordAuthenticator();
        assertTrue(authenticator.authenticate(new String[] {"x", "y"}).getPrincipals()
                .contains(new JMXPrincipal(JMXPasswordAuthenticator.ANONYMOUS)));
        try {
            authenticator.authenticate("not an array");
            fail("bad credential format accepted");
        } catch (SecurityException e) {
            assertEquals(JMXPasswordAuthenticator.AUTH_INVALID, e.getMessage());
        }
    }

    @Test
    public void config() throws Exception {
        try {
            // An enabled config must reject ports outside 1..65535, whereas a disabled one accepts
            // port 0 and prints only hasJmx=false.
            new JmxConfig(true, 0, null);
            fail("port 0 accepted");
        } catch (IllegalArgumentException e) {}
        try {
            new JmxConfig(true, 65536, null);
            fail("port 65536 accepted");
        } catch (IllegalArgumentException e) {}
        assertEquals("hasJmx=false", new JmxConfig(false, 0, null).toString());

        JmxConfig config = new JmxConfig(true, 1234, "127.0.0.1");
        config.setCredentials("u", "p");
        assertTrue(config.hasAuth);
        // toString shows the credentials as user/password after setCredentials has set hasAuth.
        assertEquals("hasJmx=true; port=1234; address=127.0.0.1; hasAuth=true; credentials=u/p", config.toString());

        DefaultManagedObject<Counter> managed = new DefaultManagedObject<Counter>(new CounterImpl(), Counter.class, "c2");
        // The domain comes from the argument, type from the interface's simple name and name from
        // the constructor argument.
        assertEquals(new ObjectName("d:type=Counter,name=c2"), managed.getObjectName("d"));
        assertEquals("Managed " + Counter.class.getName() + " [name=c2; type=Counter]", managed.toString());
    }
}
