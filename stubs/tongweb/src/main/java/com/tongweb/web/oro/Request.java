package com.tongweb.web.oro;

import standin.RequestHead;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;

/**
 * A stand-in for the TongWeb application server, used to run the tongweb module: the request as the
 * connection reads it (request line, headers) and its parameters, filled by the servlet-side
 * request.
 */
public final class Request extends RequestHead {

    public Request(Socket socket) throws IOException {
        super(socket, new BufferedInputStream(socket.getInputStream()));
    }

    public Map<String, String[]> getParameters() {
        return super.getParameters();
    }
}
