package com.tongweb.catalina.core;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A stand-in for the TongWeb 7 application server, used to run the tongweb7 module: the filter
 * chain (no filters) ending in the servlet.
 */
public final class ApplicationFilterChain implements FilterChain {

    private final Servlet servlet;

    public ApplicationFilterChain(Servlet servlet) {
        this.servlet = servlet;
    }

    public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
        servlet.service(request, response);
    }
}
