/*
 * Copies the request's lowercased method, full URL and parameter text into request attributes,
 * then passes the request on down the filter chain.
 */
package org.galtelor.proxy;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class ProxyFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        String method = request.getMethod().toLowerCase();
        request.setAttribute("method", method);
        request.setAttribute("url", request.getRequestURL().toString());
        // GET parameters come from the query string, which is null when there is none.
        if (method.equals("get")) {
            request.setAttribute("qs", request.getQueryString());
        } else {
            // Other methods read the whole body as UTF-8, which consumes the input stream for
            // later handlers.
            request.setAttribute("qs", new String(request.getInputStream().readAllBytes(), "UTF-8"));
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
