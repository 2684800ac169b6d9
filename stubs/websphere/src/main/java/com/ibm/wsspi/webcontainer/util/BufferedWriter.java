package com.ibm.wsspi.webcontainer.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * A stand-in for the WebSphere application server, used to run the websphere module: the writer
 * under the response's PrintWriter. Chars gather in buf (count of them); flushChars encodes them to
 * the response's output.
 */
public class BufferedWriter extends Writer {

    protected char[] buf = new char[8192];
    protected int count;
    private final OutputStream out;
    private final String encoding;

    public BufferedWriter(OutputStream out, String encoding) {
        this.out = out;
        this.encoding = encoding;
    }

    public void write(char[] c, int off, int len) throws IOException {
        while (len > 0) {
            if (count == buf.length) {
                flushChars();
            }
            int n = Math.min(len, buf.length - count);
            System.arraycopy(c, off, buf, count, n);
            count += n;
            off += n;
            len -= n;
        }
    }

    protected void flushChars() throws IOException {
        out.write(new String(buf, 0, count).getBytes(encoding));
        count = 0;
    }

    public void flush() throws IOException {
        if (count > 0) {
            flushChars();
        }
        out.flush();
    }

    public void close() throws IOException {
        flush();
    }
}
