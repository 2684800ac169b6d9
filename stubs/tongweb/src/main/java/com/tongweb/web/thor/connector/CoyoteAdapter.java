package com.tongweb.web.thor.connector;

import com.tongweb.web.thor.core.ApplicationFilterChain;

import java.net.Socket;

import javax.servlet.Servlet;

/**
 * A stand-in for the TongWeb application server, used to run the tongweb module: serves one HTTP
 * request of a connection through the filter chain and finishes the response.
 */
public class CoyoteAdapter {

    private final Servlet servlet;

    public CoyoteAdapter(Servlet servlet) {
        this.servlet = servlet;
    }

    public void service(Socket socket) throws Exception {
        Request request = new Request(new com.tongweb.web.oro.Request(socket));
        Response response = new Response(socket.getOutputStream());
        try {
            new ApplicationFilterChain(servlet).doFilter(request, response);
        } finally {
            response.finishResponse();
        }
    }
}
