package com.tongweb.web.thor.connector;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import com.tongweb.catalina.connector.Response;

/**
 * A stand-in for the TongWeb 7 application server, used to run the tongweb7 module: the response
 * body buffer (in the package the module names); doWrite sends a full or final buffer to the
 * connection after the response head.
 */
public class OutputBuffer {

    private final Response response;
    private final OutputStream out;
    private final byte[] buf = new byte[8192];
    private int count;
    private int contentLength = -1;

    public OutputBuffer(Response response, OutputStream out) {
        this.response = response;
        this.out = out;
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
            doWrite(ByteBuffer.wrap(buf, 0, count));
            count = 0;
        }
    }

    public void reset() {
        count = 0;
    }

    public void close() throws IOException {
        if (!response.isCommitted()) {
            contentLength = count;
            response.setContentLength(count);
        }
        flush();
        response.commit();
    }

    public void doWrite(ByteBuffer chunk) throws IOException {
        response.commit();
        out.write(chunk.array(), chunk.arrayOffset() + chunk.position(), chunk.remaining());
        chunk.position(chunk.limit());
    }

    public int getContentLength() {
        return contentLength;
    }
}
