package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Shared by the server stand-ins, used to run the server modules: the body of a response. Bytes
 * gather in buf; send takes a full buffer (unless the body gathers whole) and the rest at close to
 * the connection, after the response head.
 */
public class ResponseBody {

    final OutputStream out;
    /** The response of this body; it sets itself here. */
    HttpResponse response;
    private final boolean whole;
    private byte[] buf = new byte[8192];
    private int count;

    public ResponseBody(OutputStream out, boolean whole) {
        this.out = out;
        this.whole = whole;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            if (count == buf.length) {
                if (whole) {
                    buf = Arrays.copyOf(buf, 2 * count);
                } else {
                    flush();
                }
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
            send(buf, 0, count);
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

    protected void send(byte[] b, int off, int len) throws IOException {
        response.commit();
        out.write(b, off, len);
    }

    public int getContentLength() {
        return response.contentLength;
    }
}
