package com.tongweb.catalina.connector;

import standin.ResponseBody;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * A stand-in for the TongWeb 7 application server, used to run the tongweb7 module: the response
 * body buffer (in the package the module names); doWrite sends a full or final buffer to the
 * connection after the response head.
 */
public class OutputBuffer extends ResponseBody {

    public OutputBuffer(OutputStream out) {
        super(out, false);
    }

    protected void send(byte[] b, int off, int len) throws IOException {
        doWrite(ByteBuffer.wrap(b, off, len));
    }

    public void doWrite(ByteBuffer chunk) throws IOException {
        super.send(chunk.array(), chunk.arrayOffset() + chunk.position(), chunk.remaining());
        chunk.position(chunk.limit());
    }
}
