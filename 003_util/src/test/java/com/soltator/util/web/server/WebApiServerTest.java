package com.soltator.util.web.server;

import static org.junit.Assert.*;

import com.soltator.util.web.AuthenticationMethod;
import com.soltator.util.web.InvalidCredentialsException;
import com.soltator.util.web.client.WebApiClient;
import com.soltator.util.web.client.WebApiClient.WebApiSimpleRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.HttpResponseException;
import org.junit.Test;

public class WebApiServerTest {

    /** Answers GET with the target and parameters a and b, POST with the target and raw body. */
    public static class EchoHandler implements WebServerHandler {
        /**
         * Synchronized because POSTs are handled on server threads while the test reads the list
         * on its own thread; bodies are kept in arrival order.
         */
        public final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Volatile so the value written in stop() is visible to the test thread that asserts it
         * afterwards.
         */
        public volatile boolean stopped;

        /**
         * The asserts show that the target handed to doGetRequest still includes this prefix, for
         * example "/api/x/y".
         */
        public String getRequestPrefix() {
            return "/api";
        }

        public void doGetRequest(String target, HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // "/fail" produces a 500 for error tests and "/json" returns fixed JSON; any other
            // path echoes the target with parameters a and b, and a missing parameter prints as
            // null.
            if (target.endsWith("/fail")) {
                resp.sendError(500, "boom");
            } else {
                resp.getWriter().print(target.endsWith("/json") ? "{\"n\":[1,2]}"
                    : "GET " + target + " a=" + req.getParameter("a") + "\nb=" + req.getParameter("b"));
            }
        }

        public void doPostRequest(String target, HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // ISO-8859-1 maps each byte to exactly one char, so binary multipart bytes survive for
            // string comparison.
            String body = new String(req.getInputStream().readAllBytes(), "ISO-8859-1");
            posts.add(body);
            resp.getWriter().print(target.endsWith("/json") ? "{\"n\":[3]}" : "POST " + target + " " + body);
        }

        public void stop() {
            stopped = true;
        }
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    /**
     * A single user u/p in realm "r" using BASIC authentication.
     */
    public static SecurityHandlerFactory users() {
        ServerCredentials c = new ServerCredentials() {
            public String getName() { return "u"; }
            public String getPassword() { return "p"; }
        };
        return UsernamePasswordSecurityHandlerFactory.Factory.newInstance("r", "BASIC", Arrays.asList(c));
    }

    /**
     * The address and port must be set before start; freePort binds the same loopback address the
     * server will use.
     */
    public static WebApiServer start(SecurityHandlerFactory f, WebServerHandler h) throws Exception {
        WebApiServer s = new WebApiServer(f, h);
        s.setPreferredAddress("127.0.0.1");
        s.setPort(freePort());
        s.start();
        return s;
    }

    public static WebApiClient client(WebApiServer s, String user, String password) {
        return new WebApiClient(s.getBaseUrl().toString(), user, password, null, AuthenticationMethod.BASIC, 5000);
    }

    /**
     * The one-slot array lets the lambda hand back the response, and the result is read right
     * after query returns, so the tests rely on the callback having run by then.
     */
    static String get(WebApiClient c, String path) {
        final String[] out = new String[1];
        c.query(new WebApiSimpleRequest(path), r -> out[0] = r);
        return out[0];
    }

    @Test
    public void servesGetAndPostOnNextFreePort() throws Exception {
        EchoHandler h = new EchoHandler();
        WebApiServer s = new WebApiServer(users(), h);
        s.setPreferredAddress("127.0.0.1");
        // Holding the configured port open during start forces the server onto another port, which
        // the assert expects to be higher; the socket closes once start returns.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            s.setPort(taken.getLocalPort());
            s.start();
            assertTrue(s.getPort() > taken.getLocalPort());
        }
        try {
            assertEquals("http://127.0.0.1:" + s.getPort(), s.getBaseUrl().toString());
            WebApiClient c = client(s, "u", "p");
            assertEquals("GET /api/x/y a=null\nb=null", get(c, "/api/x/y"));
            WebApiSimpleRequest post = new WebApiSimpleRequest("/api/p");
            post.addParameter("a", "1 2");
            String[] out = new String[1];
            c.execute(post, r -> out[0] = r);
            // The POST body is form-encoded, so the space in "1 2" arrives as "+".
            assertEquals("POST /api/p a=1+2", out[0]);
            try {
                // Adding a handler after start must throw IllegalStateException.
                s.addHandler(new EchoHandler());
                fail();
            } catch (IllegalStateException expected) {
            }
        } finally {
            s.stop();
        }
        // Stopping the server must also call stop() on its handler.
        assertTrue(h.stopped);
    }

    @Test
    public void securityLetsOnlyItsUsersIn() throws Exception {
        WebApiServer s = start(users(), new EchoHandler());
        try {
            get(client(s, "u", "bad"), "/api/x");
            fail();
        } catch (InvalidCredentialsException expected) {
        } finally {
            s.stop();
        }

        File realm = File.createTempFile("realm", ".properties");
        realm.deleteOnExit();
        Files.write(realm.toPath(), "fileuser: fp,admin\nplain: pp,guest\n".getBytes("ISO-8859-1"));
        RealmSecurityHandlerFactory f = new RealmSecurityHandlerFactory("r", realm,
            Arrays.asList(new RealmSecurityHandlerFactory.ConstraintConfig("c", new String[] { "admin" }, "/secure/*")),
            Arrays.asList(new RealmSecurityHandlerFactory.AdditionalUser("extra", "ep", new String[] { "admin" })));
        s = start(f, new EchoHandler());
        try {
            // The open path admits anyone. On the secure path an unknown user raises
            // InvalidCredentialsException, while a known user without the admin role gets a 403
            // wrapped as an HttpResponseException cause.
            assertEquals("GET /api/open a=null\nb=null", get(client(s, "nobody", "x"), "/api/open"));
            assertEquals("GET /api/secure/a a=null\nb=null", get(client(s, "fileuser", "fp"), "/api/secure/a"));
            assertEquals("GET /api/secure/a a=null\nb=null", get(client(s, "extra", "ep"), "/api/secure/a"));
            try {
                get(client(s, "nobody", "x"), "/api/secure/a");
                fail();
            } catch (InvalidCredentialsException expected) {
            }
            try {
                get(client(s, "plain", "pp"), "/api/secure/a");
                fail();
            } catch (RuntimeException expected) {
                assertEquals(403, ((HttpResponseException) expected.getCause()).getStatusCode());
            }
        } finally {
            s.stop();
        }
    }

    @Test
    public void servesHttpsWithKeystore() throws Exception {
        File dir = Files.createTempDirectory("ks").toFile();
        File ks = new File(dir, "ks.jks");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
            "-keyalg", "RSA", "-alias", "srv", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
            "-validity", "2", "-storetype", "JKS", "-keystore", ks.getPath(), "-storepass", "secret1",
            "-keypass", "secret1").redirectErrorStream(true).start();
        // The output is drained so keytool cannot block on a full pipe before waitFor.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        ks.deleteOnExit();
        dir.deleteOnExit();

        WebApiServer s = new WebApiServer(users(), new EchoHandler());
        s.setPreferredAddress("127.0.0.1");
        s.setPort(freePort());
        s.setProtocol("https");
        s.setSslKeystore(ks.getPath());
        s.setSslKeystorePassword("secret1");
        s.setSslKeyPassword("secret1");
        s.start();
        try {
            assertEquals("https://127.0.0.1:" + s.getPort(), s.getBaseUrl().toString());
            WebApiClient c = new WebApiClient(s.getBaseUrl().toString(), "u", "p", null, AuthenticationMethod.BASIC,
                5000, ks.getPath(), "secret1");
            try (InputStream in = c.query(new WebApiSimpleRequest("/api/s"))) {
                assertEquals("GET /api/s a=null\nb=null", new String(in.readAllBytes(), "ISO-8859-1"));
            }
        } finally {
            s.stop();
        }
    }

    @Test
    public void badConfigurationIsRefused() throws Exception {
        WebApiServer s = new WebApiServer(users(), new EchoHandler());
        // An unknown protocol is only rejected when start is called.
        s.setProtocol("ftp");
        try {
            s.start();
            fail();
        } catch (IllegalStateException expected) {
        }
        // An enabled WebConfig must reject ports outside 1..65535, while a disabled one keeps port
        // 0.
        for (int port : new int[] { 0, 65536 }) {
            try {
                new WebConfig(true, port, "http", null);
                fail("" + port);
            } catch (IllegalArgumentException expected) {
            }
        }
        assertEquals(0, new WebConfig(false, 0, "http", null).port);
        // The SSL constructor must hand back the keystore, store password and key password
        // unchanged.
        WebConfig ssl = new WebConfig(true, 65535, "https", "ks", "sp", "kp", "127.0.0.1");
        assertEquals("ks sp kp", ssl.getSslKeystore() + " " + ssl.getSslKeystorePassword() + " " + ssl.getSslKeyPassword());
    }
}
