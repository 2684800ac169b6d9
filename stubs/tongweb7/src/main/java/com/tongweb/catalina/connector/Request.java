package com.tongweb.catalina.connector;

import standin.HttpRequest;
import standin.RequestHead;

import java.io.BufferedReader;
import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * A stand-in for the TongWeb 7 application server, used to run the tongweb7 module: the HTTP
 * request read from a connection, its body through the InputBuffer (for getReader through a
 * CoyoteReader over it). Parameters are parsed on first use by parseParameters, from the query and
 * a form body.
 */
public class Request extends HttpRequest {

    private final InputBuffer inputBuffer;
    private BufferedReader reader;

    public Request(RequestHead head, final InputBuffer inputBuffer) {
        super(head, new ServletInputStream() {
            public int read() throws IOException { return inputBuffer.readByte(); }
            public int read(byte[] b, int off, int len) throws IOException { return inputBuffer.read(b, off, len); }
            public boolean isFinished() { return false; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) { }
        });
        this.inputBuffer = inputBuffer;
    }

    protected void parseParameters() {
        super.parseParameters();
    }

    public BufferedReader getReader() {
        if (reader == null) {
            bodyTaken = true;
            reader = new CoyoteReader(inputBuffer);
        }
        return reader;
    }
}
