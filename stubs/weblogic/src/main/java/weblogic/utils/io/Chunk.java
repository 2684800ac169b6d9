package weblogic.utils.io;

/**
 * A stand-in for the WebLogic server, used to run the weblogic module: the bytes of one message
 * received on a connection, buf[0..end).
 */
public final class Chunk {

    public final byte[] buf;
    public final int end;

    public Chunk(byte[] buf, int end) {
        this.buf = buf;
        this.end = end;
    }
}
