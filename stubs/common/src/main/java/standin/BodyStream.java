package standin;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * Shared by the server stand-ins, used to run the server modules: the body of a request, at most
 * Content-Length bytes of the connection.
 */
public class BodyStream extends ServletInputStream {

    private final InputStream in;
    private int remaining;

    public BodyStream(RequestHead head) {
        this.in = head.in;
        this.remaining = head.contentLength;
    }

    public int read() throws IOException {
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

    public boolean isFinished() { return remaining <= 0; }
    public boolean isReady() { return true; }
    public void setReadListener(ReadListener listener) { }
}
