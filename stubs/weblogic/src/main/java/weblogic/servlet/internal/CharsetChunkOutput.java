package weblogic.servlet.internal;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * A stand-in for the WebLogic server, used to run the weblogic module: encodes the chars the
 * response writer gets in the response charset onto the body.
 */
public class CharsetChunkOutput {

    private final OutputStream out;
    private final Charset charset;

    public CharsetChunkOutput(OutputStream out, String charset) {
        this.out = out;
        this.charset = Charset.forName(charset);
    }

    public void write(CharBuffer chars) throws IOException {
        ByteBuffer bytes = charset.encode(chars);
        out.write(bytes.array(), bytes.arrayOffset() + bytes.position(), bytes.remaining());
    }
}
