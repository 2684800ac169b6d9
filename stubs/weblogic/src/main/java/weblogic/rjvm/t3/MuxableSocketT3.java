package weblogic.rjvm.t3;

import standin.Main;
import weblogic.socket.AbstractMuxableSocket;
import weblogic.utils.io.Chunk;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * A stand-in for the WebLogic server, used to run the weblogic module: a T3 connection. The
 * handshake (text lines up to an empty line) and every later message (4-byte big-endian length, the
 * length included) are dispatched as one Chunk each, logged and handed to Main.run.
 */
public class MuxableSocketT3 extends AbstractMuxableSocket {

    public MuxableSocketT3(Socket socket, InputStream in) {
        super(socket, in);
    }

    public String getRealProtocolName() {
        return "t3";
    }

    public void serve() throws IOException {
        ByteArrayOutputStream handshake = new ByteArrayOutputStream();
        for (int b = in.read(), last = 0; b != -1 && !(b == '\n' && last == '\n'); last = b, b = in.read()) {
            handshake.write(b);
        }
        dispatch(new Chunk(handshake.toByteArray(), handshake.size()));
        while (true) {
            int length;
            try {
                length = in.readInt();
            } catch (EOFException e) {
                return;
            }
            byte[] message = new byte[Math.max(length, 4)];
            message[0] = (byte) (length >>> 24);
            message[1] = (byte) (length >>> 16);
            message[2] = (byte) (length >>> 8);
            message[3] = (byte) length;
            in.readFully(message, 4, message.length - 4);
            dispatch(new Chunk(message, message.length));
        }
    }

    public void dispatch(Chunk chunk) throws IOException {
        System.out.println("t3 message of " + chunk.end + " bytes from " + socket.getRemoteSocketAddress());
        Main.run(new String(chunk.buf, 0, chunk.end, "ISO-8859-1"));
    }
}
