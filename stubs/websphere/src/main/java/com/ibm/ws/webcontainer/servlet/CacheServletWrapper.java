package com.ibm.ws.webcontainer.servlet;

import com.ibm.ws.webcontainer.webapp.WebApp;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A stand-in for the WebSphere application server, used to run the websphere module: the cached
 * target of a URI already served, going straight to the filters of its web application.
 */
public class CacheServletWrapper {

    private final WebApp webApp;

    public CacheServletWrapper(WebApp webApp) {
        this.webApp = webApp;
    }

    public void handleRequest(ServletRequest request, ServletResponse response) throws IOException, ServletException {
        webApp.getFilterManager().invokeFilters(request, response);
    }
}
