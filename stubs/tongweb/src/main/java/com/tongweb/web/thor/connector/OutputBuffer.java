package com.tongweb.web.thor.connector;

import standin.ResponseBody;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A stand-in for the TongWeb application server, used to run the tongweb module: the response body
 * buffer; realWriteBytes sends a full or final buffer to the connection.
 */
public class OutputBuffer extends ResponseBody {

    public OutputBuffer(OutputStream out) {
        super(out, false);
    }

    protected void send(byte[] b, int off, int len) throws IOException {
        realWriteBytes(b, off, len);
    }

    public void realWriteBytes(byte[] b, int off, int len) throws IOException {
        super.send(b, off, len);
    }
}
