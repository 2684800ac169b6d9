package weblogic.socket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * A stand-in for the WebLogic server, used to run the weblogic module: a connection of a non-HTTP
 * protocol (T3, IIOP) and the stream its first bytes were already peeked from.
 */
public abstract class AbstractMuxableSocket {

    protected final Socket socket;
    protected final DataInputStream in;

    protected AbstractMuxableSocket(Socket socket, InputStream in) {
        this.socket = socket;
        this.in = new DataInputStream(in);
    }

    /** Reads the messages of the connection until it ends. */
    public abstract void serve() throws Exception;
}
