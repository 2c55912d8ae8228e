/*
 * Forwards a request to an upstream HTTP server and relays the reply, reading the target URL,
 * query string and mode from request attributes rather than parameters. Both GET and POST go to
 * one handler, which rewrites the local proxy prefix to an upstream path. In "get" mode it appends
 * the query string and streams PNG images back as raw bytes or other bodies back as text. In any
 * other mode it sends the query string as the upstream request body. Any exception becomes a 502
 * response.
 */
package org.galtelor.proxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Proxy extends HttpServlet {

    private void processRequest(HttpServletRequest request, HttpServletResponse response) {
        try {
            StringBuilder sb = new StringBuilder();
            // If the "method" attribute is absent, the equals call below throws and the catch
            // sends 502; any value other than exactly "get" takes the body-sending branch.
            String method = (String) request.getAttribute("method");
            String surl;
            String qs;
            if (method.equals("get")) {
                response.setContentType("text/json;charset=UTF-8");
                surl = (String) request.getAttribute("url");
                if (surl.endsWith(".png")) {
                    surl = surl.replaceAll("http://localhost:8084/Proxy/",
                            "http://upstream.example/band/");
                } else {
                    surl = surl.replaceAll("http://localhost:8084/Proxy/",
                            "http://upstream.example/responders/");
                }
                qs = (String) request.getAttribute("qs");

                String httpRequest;
                if (qs != null) {
                    // Example: surl ".../responders/list.php" with qs "id=3" gives
                    // ".../responders/list.php?id=3".
                    httpRequest = String.format("%s?%s", surl, qs);
                } else {
                    httpRequest = surl;
                }
                URL url = new URL(httpRequest);
                URLConnection conn = url.openConnection();
                InputStream is = conn.getInputStream();
                // Images bypass the text decoding and StringBuilder, and the early return skips
                // the shared writer at the end.
                if (surl.endsWith(".png")) {
                    response.setContentType("image/png");
                    is.transferTo(response.getOutputStream());
                    is.close();
                    return;
                }
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader br = new BufferedReader(isr);

                // Decodes the upstream body as UTF-8, one char at a time, until end of stream.
                while (true) {
                    int n = br.read();
                    if (n == -1) {
                        break;
                    }
                    sb.append((char) n);
                }

                is.close();
            } else {
                response.setContentType("text/json;charset=UTF-8");
                surl = (String) request.getAttribute("url");
                // These four scripts map under /responders/, and every other URL maps to the
                // upstream root.
                if (surl.contains("ActiveResponder.php") ||
                        surl.contains("RedeemResponder.php") ||
                        surl.contains("FavoriteResponder.php") ||
                        surl.contains("SearchResponder.php")) {
                    surl = surl.replaceAll("http://localhost:8084/Proxy/",
                            "http://upstream.example/responders/");
                } else {
                    surl = surl.replaceAll("http://localhost:8084/Proxy/",
                            "http://upstream.example/");
                }
                qs = (String) request.getAttribute("qs");

                URL url = new URL(surl);
                URLConnection conn = url.openConnection();
                // Must precede getOutputStream; for HTTP, writing a body makes the connection send
                // a POST.
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
                // A null query string makes write throw, which ends in a 502.
                osw.write(qs);
                // Closing flushes the whole body before the response is read.
                osw.close();

                InputStream is = conn.getInputStream();
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader br = new BufferedReader(isr);

                while (true) {
                    int n = br.read();
                    if (n == -1) {
                        break;
                    }
                    sb.append((char) n);
                }

                is.close();
            }

            PrintWriter ps = response.getWriter();
            ps.print(sb.toString());

        } catch (Exception ex) {
            // Upstream errors, bad URLs and missing attributes all land here; only the message is
            // logged.
            System.out.println(ex.getMessage());
            response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
        }
    }

    /**
     * The branch is chosen by the "method" attribute, not by which HTTP verb arrived.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
