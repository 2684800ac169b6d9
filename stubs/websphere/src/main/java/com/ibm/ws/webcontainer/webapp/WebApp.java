package com.ibm.ws.webcontainer.webapp;

import com.ibm.ws.webcontainer.filter.WebAppFilterManager;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A stand-in for the WebSphere application server, used to run the websphere module: the web
 * application, handing requests to its filter manager.
 */
public class WebApp {

    private final WebAppFilterManager filterManager;

    public WebApp(Servlet servlet) {
        this.filterManager = new WebAppFilterManager(servlet);
    }

    public WebAppFilterManager getFilterManager() {
        return filterManager;
    }

    public void handleRequest(ServletRequest request, ServletResponse response) throws IOException, ServletException {
        filterManager.invokeFilters(request, response);
    }
}
