package weblogic.servlet.internal;

import standin.BodyStream;
import standin.RequestHead;

import java.io.IOException;

/**
 * A stand-in for the WebLogic server, used to run the weblogic module: the request body, at most
 * Content-Length bytes of the connection.
 */
public class ServletInputStreamImpl extends BodyStream {

    public ServletInputStreamImpl(RequestHead head) {
        super(head);
    }

    public int read() throws IOException {
        return super.read();
    }

    public int read(byte[] b) throws IOException {
        return super.read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return super.read(b, off, len);
    }
}
