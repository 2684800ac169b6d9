package weblogic.servlet.internal;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * A stand-in for the WebLogic server, used to run the weblogic module: the writer under the
 * response's PrintWriter; encodes the chars it gets in the response charset onto the body.
 */
public class CharsetChunkOutput extends Writer {

    private final OutputStream out;
    private final Charset charset;

    public CharsetChunkOutput(OutputStream out, String charset) {
        this.out = out;
        this.charset = Charset.forName(charset);
    }

    public void write(char[] c, int off, int len) throws IOException {
        write(CharBuffer.wrap(c, off, len));
    }

    public void write(CharBuffer chars) throws IOException {
        ByteBuffer bytes = charset.encode(chars);
        out.write(bytes.array(), bytes.arrayOffset() + bytes.position(), bytes.remaining());
    }

    public void flush() { }
    public void close() { }
}
