package com.bes.enterprise.webtier.connector;

import java.io.IOException;

/**
 * A stand-in for the BES application server, used to run the bes module: the response body buffer;
 * realWriteBytes sends a full or final buffer to the connection.
 */
public class OutputBuffer {

    private final Response response;
    private final byte[] buf = new byte[8192];
    private int count;

    public OutputBuffer(Response response) {
        this.response = response;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            if (count == buf.length) {
                flush();
            }
            int n = Math.min(len, buf.length - count);
            System.arraycopy(b, off, buf, count, n);
            count += n;
            off += n;
            len -= n;
        }
    }

    public void flush() throws IOException {
        if (count > 0) {
            realWriteBytes(buf, 0, count);
            count = 0;
        }
    }

    public void reset() {
        count = 0;
    }

    public void close() throws IOException {
        if (!response.isCommitted()) {
            response.setContentLength(count);
        }
        flush();
        response.commit();
    }

    public void realWriteBytes(byte[] b, int off, int len) throws IOException {
        response.commit();
        response.out.write(b, off, len);
    }

    public int getContentLength() {
        return response.contentLength;
    }
}
