package weblogic.servlet.internal;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * A stand-in for the WebLogic server, used to run the weblogic module: the request body, at most
 * Content-Length bytes of the connection.
 */
public class ServletInputStreamImpl extends ServletInputStream {

    private final InputStream in;
    private int remaining;

    public ServletInputStreamImpl(InputStream in, int contentLength) {
        this.in = in;
        this.remaining = contentLength;
    }

    public int read() throws IOException {
        int b = remaining > 0 ? in.read() : -1;
        if (b >= 0) {
            remaining--;
        }
        return b;
    }

    public int read(byte[] b) throws IOException {
        return fill(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return fill(b, off, len);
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

    public boolean isFinished() { return remaining <= 0; }
    public boolean isReady() { return true; }
    public void setReadListener(ReadListener listener) { }
}
