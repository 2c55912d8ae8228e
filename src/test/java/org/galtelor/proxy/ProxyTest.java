/*
 * Runs the proxy webapp in embedded Jetty on port 8084 under /Proxy, with a local echo server set
 * as the JVM's HTTP proxy. The tests call the webapp and compare what comes back: the method,
 * absolute URL and body the echo server saw, a fixed byte array, or an error status.
 */
package org.galtelor.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProxyTest {

    /**
     * Fixed bytes the echo server returns for /band/ paths, compared byte for byte to check that
     * binary bodies pass through unaltered.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0};

    @BeforeClass
    public static void start() throws Exception {
        HttpServer upstream = HttpServer.create(new InetSocketAddress(0), 0);
        upstream.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            byte[] answer = path.startsWith("/band/") ? PNG
                    : (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body).getBytes("UTF-8");
            // Paths ending in Gone.php get 404, so the proxy's error handling can be observed as a
            // 502.
            exchange.sendResponseHeaders(path.endsWith("Gone.php") ? 404 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        upstream.start();
        // As the JVM-wide proxy, this server receives requests for upstream.example with the
        // absolute URL as the request URI. Calls to Jetty on localhost skip it under the default
        // non-proxy hosts.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + upstream.getAddress().getPort());
        Server server = new Server(8084);
        server.setHandler(new WebAppContext("src/main/webapp", "/Proxy"));
        server.start();
    }

    private URLConnection call(String path, String body) throws Exception {
        URLConnection conn = new URL("http://localhost:8084/Proxy/" + path).openConnection();
        if (body != null) {
            conn.setDoOutput(true);
            // Writing a body makes the connection send a POST; without one the request stays a
            // GET.
            conn.getOutputStream().write(body.getBytes("UTF-8"));
        }
        return conn;
    }

    private String read(String path, String body) throws Exception {
        return new String(call(path, body).getInputStream().readAllBytes(), "UTF-8");
    }

    @Test
    public void getGoesToResponders() throws Exception {
        // The trailing space is the echo server's empty body after the URI.
        assertEquals("GET http://upstream.example/responders/List.php?id=7 ", read("List.php?id=7", null));
    }

    @Test
    public void postToResponderGoesToResponders() throws Exception {
        assertEquals("POST http://upstream.example/responders/SearchResponder.php q=x",
                read("SearchResponder.php", "q=x"));
    }

    @Test
    public void postToOtherPathGoesToRoot() throws Exception {
        assertEquals("POST http://upstream.example/login.php u=me", read("login.php", "u=me"));
    }

    @Test
    public void upstreamErrorIsReported() throws Exception {
        assertEquals(502, ((HttpURLConnection) call("Gone.php", null)).getResponseCode());
    }

    @Test
    public void pngComesBackWhole() throws Exception {
        URLConnection conn = call("logo.png", null);
        assertArrayEquals(PNG, conn.getInputStream().readAllBytes());
        assertEquals("image/png", conn.getContentType());
    }
}
