package com.ibm.ws.webcontainer.srt;

import standin.BodyStream;
import standin.RequestHead;

import java.io.IOException;

/**
 * A stand-in for the WebSphere application server, used to run the websphere module: the request
 * body, at most Content-Length bytes of the connection.
 */
public class SRTInputStream extends BodyStream {

    public SRTInputStream(RequestHead head) {
        super(head);
    }

    public int read() throws IOException {
        return super.read();
    }

    public int read(byte[] b) throws IOException {
        return super.read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return super.read(b, off, len);
    }
}
