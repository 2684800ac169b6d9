package com.tongweb.catalina.connector;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * A stand-in for the TongWeb 7 application server, used to run the tongweb7 module: the reader
 * getReader returns; its reads go to the InputBuffer.
 */
public class CoyoteReader extends BufferedReader {

    private final InputBuffer ib;

    public CoyoteReader(InputBuffer ib) {
        super(ib, 1);
        this.ib = ib;
    }

    public int read() throws IOException { return ib.read(); }
    public int read(char[] c) throws IOException { return ib.read(c, 0, c.length); }
    public int read(char[] c, int off, int len) throws IOException { return ib.read(c, off, len); }
    public void close() { }
}
