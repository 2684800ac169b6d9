package weblogic.servlet.internal;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A stand-in for the WebLogic server, used to run the weblogic module: the web application, running
 * its servlet (no filters) for a request.
 */
public class WebAppServletContext {

    private final Servlet servlet;

    public WebAppServletContext(Servlet servlet) {
        this.servlet = servlet;
    }

    public void securedExecute(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        servlet.service(request, response);
    }
}
