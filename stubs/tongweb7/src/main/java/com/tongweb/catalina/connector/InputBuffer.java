package com.tongweb.catalina.connector;

import standin.BodyStream;
import standin.RequestHead;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * A stand-in for the TongWeb 7 application server, used to run the tongweb7 module: the request
 * body, at most Content-Length bytes of the connection, read as bytes or decoded as chars.
 */
public class InputBuffer extends Reader {

    private final BodyStream bytes;
    private final Reader chars;

    public InputBuffer(RequestHead head) throws IOException {
        this.bytes = new BodyStream(head);
        this.chars = new InputStreamReader(bytes, head.encoding == null ? "UTF-8" : head.encoding);
    }

    public int readByte() throws IOException { return bytes.read(); }
    public int read(byte[] b, int off, int len) throws IOException { return bytes.read(b, off, len); }
    public int read() throws IOException { return chars.read(); }
    public int read(char[] c) throws IOException { return chars.read(c, 0, c.length); }
    public int read(char[] c, int off, int len) throws IOException { return chars.read(c, off, len); }
    public void close() { }
}
