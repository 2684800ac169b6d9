package com.ibm.ws.webcontainer.filter;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A stand-in for the WebSphere application server, used to run the websphere module: runs the
 * filters (none) and the servlet.
 */
public class WebAppFilterManager {

    private final Servlet servlet;

    public WebAppFilterManager(Servlet servlet) {
        this.servlet = servlet;
    }

    public void invokeFilters(ServletRequest request, ServletResponse response) throws IOException, ServletException {
        servlet.service(request, response);
    }
}
