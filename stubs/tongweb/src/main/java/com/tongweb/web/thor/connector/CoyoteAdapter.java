package com.tongweb.web.thor.connector;

import com.tongweb.web.thor.core.ApplicationFilterChain;
import standin.HttpRequest;
import standin.HttpResponse;
import standin.Server;

import java.net.Socket;

import javax.servlet.Servlet;

/**
 * A stand-in for the TongWeb application server, used to run the tongweb module: serves one HTTP
 * request of a connection through the filter chain and finishes the response. The servlet request
 * parses its parameters into the map that getParameters of the connection's request returns.
 */
public class CoyoteAdapter implements Server.Connection {

    private final Servlet servlet;

    public CoyoteAdapter(Servlet servlet) {
        this.servlet = servlet;
    }

    public void service(Socket socket) throws Exception {
        com.tongweb.web.oro.Request coyoteRequest = new com.tongweb.web.oro.Request(socket);
        HttpRequest request = new HttpRequest(coyoteRequest, new InputBuffer(coyoteRequest));
        HttpResponse response = new HttpResponse(new OutputBuffer(socket.getOutputStream()));
        try {
            new ApplicationFilterChain(servlet).doFilter(request, response);
        } finally {
            response.finish();
        }
    }
}
