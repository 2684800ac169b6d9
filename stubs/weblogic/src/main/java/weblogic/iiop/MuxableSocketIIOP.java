package weblogic.iiop;

import weblogic.rmi.internal.BasicServerRef;
import weblogic.rmi.spi.InvokeHandler;
import weblogic.socket.AbstractMuxableSocket;
import weblogic.utils.io.Chunk;

import java.io.EOFException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A stand-in for the WebLogic server, used to run the weblogic module: an IIOP connection. Each
 * GIOP message (12-byte header: "GIOP", version, flags with bit 0 = little endian, type, body size)
 * is handed whole to the server ref with the handler.
 */
public class MuxableSocketIIOP extends AbstractMuxableSocket {

    private final InvokeHandler handler;

    public MuxableSocketIIOP(Socket socket, InputStream in, InvokeHandler handler) {
        super(socket, in);
        this.handler = handler;
    }

    public void serve() throws Exception {
        byte[] header = new byte[12];
        while (true) {
            try {
                in.readFully(header);
            } catch (EOFException e) {
                return;
            }
            int size = ByteBuffer.wrap(header, 8, 4).order((header[6] & 1) == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN).getInt();
            byte[] message = new byte[12 + size];
            System.arraycopy(header, 0, message, 0, 12);
            in.readFully(message, 12, size);
            InboundRequestImpl request = new InboundRequestImpl(new EndPoint(socket), new IIOPInputStream(new Chunk(message, message.length)));
            new BasicServerRef().handleRequest(request, handler);
        }
    }
}
