package com.soltator.util.web.client;

import static com.soltator.util.web.server.WebApiServerTest.*;
import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soltator.util.web.AuthenticationMethod;
import com.soltator.util.web.HttpServerException;
import com.soltator.util.web.InvalidUrlException;
import com.soltator.util.web.UrlUnreachableException;
import com.soltator.util.web.client.WebApiClient.WebApiLineReader;
import com.soltator.util.web.client.WebApiClient.WebApiMultiPartRequest;
import com.soltator.util.web.client.WebApiClient.WebApiSimpleRequest;
import com.soltator.util.web.server.WebApiServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class WebApiClientTest {

    static String read(InputStream in) throws Exception {
        try (InputStream i = in) {
            return new String(i.readAllBytes(), "ISO-8859-1");
        }
    }

    @Test
    public void getAndPostSimpleAndMultipart() throws Exception {
        WebApiServer s = start(users(), new EchoHandler());
        try {
            WebApiClient c = client(s, "u", "p");
            WebApiSimpleRequest get = new WebApiSimpleRequest("/api/g", Collections.singletonMap("a", "x y&z"));
            get.addParameter("b", "2");
            final List<String> lines = new ArrayList<String>();
            c.query(get, new WebApiLineReader() {
                protected void onLine(String line) {
                    lines.add(line);
                }
            });
            assertEquals(Arrays.asList("GET /api/g a=x y&z", "b=2"), lines);
            assertEquals("GET /api/g a=x y&z\nb=2", read(c.query(get)));
            assertEquals("GET /api/u a=1\nb=", read(c.query(new URL("http://elsewhere:1/api/u?a=1&b"))));
            assertEquals("GET /api/u a=x y=&\nb=", read(c.query(new URL("http://elsewhere:1/api/u?a=x%20y=%26&b"))));

            WebApiMultiPartRequest multi = new WebApiMultiPartRequest("/api/m");
            multi.addParameter("t", "text1");
            multi.addParameter("u", "\u00e9");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(new byte[] { 0, (byte) 200, 7 });
            multi.addParameter("bin", bytes);
            String body = read(c.execute(multi));
            assertTrue(body, body.startsWith("POST /api/m ") && body.contains("name=\"t\"") && body.contains("text1")
                && body.contains("\u00c3\u00a9") && body.contains("filename=\"bin\"") && body.contains("\0\u00c8\u0007"));
        } finally {
            s.stop();
        }
    }

    @Test
    public void asyncKeepsCategoryOrderAndDisposeRefuses() throws Exception {
        EchoHandler h = new EchoHandler();
        WebApiServer s = start(users(), h);
        try {
            WebApiClient c = client(s, "u", "p");
            for (int i = 0; i < 5; i++) {
                WebApiSimpleRequest r = new WebApiSimpleRequest("/api/a");
                r.addParameter("i", "" + i);
                c.executeAsync("cat", r);
            }
            c.dispose();
            assertEquals(Arrays.asList("i=0", "i=1", "i=2", "i=3", "i=4"), h.posts);
            try {
                c.query(new WebApiSimpleRequest("/api/g"), null);
                fail();
            } catch (IllegalStateException expected) {
            }
        } finally {
            s.stop();
        }
    }

    @Test
    public void disposeClosesPooledConnections() throws Exception {
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            final WebApiClient c = new WebApiClient("http://127.0.0.1:" + ss.getLocalPort(), "u", "p", null, null, 5000);
            Thread t = new Thread(() -> c.query(new WebApiSimpleRequest("/x"), null));
            t.start();
            try (Socket s = ss.accept()) {
                s.setSoTimeout(5000);
                BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                while (!r.readLine().isEmpty()) {
                }
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
                t.join();
                c.dispose();
                assertEquals(-1, r.read());
            }
        }
    }

    @Test
    public void errorsAreMapped() throws Exception {
        WebApiServer s = start(users(), new EchoHandler());
        try {
            client(s, "u", "p").query(new WebApiSimpleRequest("/api/fail"), null);
            fail();
        } catch (HttpServerException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("(status code 500)"));
        } finally {
            s.stop();
        }
        try {
            new WebApiClient("http://127.0.0.1:" + freePort(), "u", "p", null, null, 5000)
                .execute(new WebApiSimpleRequest("/api/x"), null);
            fail();
        } catch (UrlUnreachableException expected) {
        }
        for (String url : new String[] { "127.0.0.1:80", "ftp://127.0.0.1", "http://127.0.0.1:80/x", "http://127.0.0.1:80:81" }) {
            try {
                new WebApiClient(url, "u", "p", null, null, 5000);
                fail(url);
            } catch (InvalidUrlException expected) {
            }
        }
    }

    @Test
    public void proxyUtilDecodesJson() throws Exception {
        WebApiServer s = start(users(), new EchoHandler());
        try {
            WebProxyUtil w = new WebProxyUtil(s.getBaseUrl(), new Gson(),
                new CredentialsConfig("u", "p", null, AuthenticationMethod.BASIC), 5000);
            java.lang.reflect.Type t = new TypeToken<Map<String, List<Integer>>>() {}.getType();
            Map<String, List<Integer>> got = w.query("/api/json", t);
            assertEquals(Arrays.asList(1, 2), got.get("n"));
            got = w.post("/api/json", t);
            assertEquals(Arrays.asList(3), got.get("n"));
        } finally {
            s.stop();
        }
    }
}
