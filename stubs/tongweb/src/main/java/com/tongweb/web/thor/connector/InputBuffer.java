package com.tongweb.web.thor.connector;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stand-in for the TongWeb application server, used to run the tongweb module: the request body,
 * at most Content-Length bytes of the connection.
 */
public class InputBuffer {

    private final InputStream in;
    private int remaining;

    public InputBuffer(InputStream in, int contentLength) {
        this.in = in;
        this.remaining = contentLength;
    }

    public int readByte() throws IOException {
        int b = remaining > 0 ? in.read() : -1;
        if (b >= 0) {
            remaining--;
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int n = in.read(b, off, Math.min(len, remaining));
        if (n > 0) {
            remaining -= n;
        }
        return n;
    }
}
