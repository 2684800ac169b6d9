package com.bes.enterprise.webtier.connector;

import com.bes.enterprise.webtier.core.ApplicationFilterChain;
import standin.HttpResponse;
import standin.RequestHead;
import standin.Server;

import java.io.BufferedInputStream;
import java.net.Socket;

import javax.servlet.Servlet;

/**
 * A stand-in for the BES application server, used to run the bes module: serves one HTTP request of
 * a connection through the filter chain and finishes the response.
 */
public class CoyoteAdapter implements Server.Connection {

    private final Servlet servlet;

    public CoyoteAdapter(Servlet servlet) {
        this.servlet = servlet;
    }

    public void service(Socket socket) throws Exception {
        Request request = new Request(new RequestHead(socket, new BufferedInputStream(socket.getInputStream())));
        HttpResponse response = new HttpResponse(new OutputBuffer(socket.getOutputStream()));
        try {
            new ApplicationFilterChain(servlet).doFilter(request, response);
        } finally {
            response.finish();
        }
    }
}
