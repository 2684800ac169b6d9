package com.bes.enterprise.webtier.connector;

import standin.BodyStream;
import standin.RequestHead;

import java.io.IOException;

/**
 * A stand-in for the BES application server, used to run the bes module: the request body, at most
 * Content-Length bytes of the connection, read by the application through readByte and read.
 */
public class InputBuffer extends BodyStream {

    public InputBuffer(RequestHead head) {
        super(head);
    }

    public int read() throws IOException {
        return readByte();
    }

    public int readByte() throws IOException {
        return super.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return super.read(b, off, len);
    }
}
