package com.tongweb.catalina.connector;

import com.tongweb.catalina.core.ApplicationFilterChain;
import standin.HttpResponse;
import standin.RequestHead;
import standin.Server;

import java.io.BufferedInputStream;
import java.net.Socket;

import javax.servlet.Servlet;

/**
 * A stand-in for the TongWeb 7 application server, used to run the tongweb7 module: serves one HTTP
 * request of a connection through the filter chain and finishes the response.
 */
public class CoyoteAdapter implements Server.Connection {

    private final Servlet servlet;

    public CoyoteAdapter(Servlet servlet) {
        this.servlet = servlet;
    }

    public void service(Socket socket) throws Exception {
        RequestHead head = new RequestHead(socket, new BufferedInputStream(socket.getInputStream()));
        Request request = new Request(head, new InputBuffer(head));
        HttpResponse response = new HttpResponse(new OutputBuffer(socket.getOutputStream()));
        try {
            new ApplicationFilterChain(servlet).doFilter(request, response);
        } finally {
            response.finish();
        }
    }
}
