package com.tongweb.catalina.connector;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * A stand-in for the TongWeb 7 application server, used to run the tongweb7 module: the request
 * body, at most Content-Length bytes of the connection, read as bytes or decoded as chars.
 */
public class InputBuffer extends Reader {

    private final InputStream in;
    private int remaining;
    private final Reader chars;

    public InputBuffer(InputStream in, int contentLength, String enc) throws IOException {
        this.in = in;
        this.remaining = contentLength;
        this.chars = new InputStreamReader(new InputStream() {
            public int read() throws IOException { return next(); }
            public int read(byte[] b, int off, int len) throws IOException { return fill(b, off, len); }
        }, enc);
    }

    private int next() throws IOException {
        int b = remaining > 0 ? in.read() : -1;
        if (b >= 0) {
            remaining--;
        }
        return b;
    }

    private int fill(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int n = in.read(b, off, Math.min(len, remaining));
        if (n > 0) {
            remaining -= n;
        }
        return n;
    }

    public int readByte() throws IOException { return next(); }
    public int read(byte[] b, int off, int len) throws IOException { return fill(b, off, len); }
    public int read() throws IOException { return chars.read(); }
    public int read(char[] c) throws IOException { return chars.read(c, 0, c.length); }
    public int read(char[] c, int off, int len) throws IOException { return chars.read(c, off, len); }
    public void close() { }
}
