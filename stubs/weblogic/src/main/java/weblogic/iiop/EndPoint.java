package weblogic.iiop;

import weblogic.protocol.ServerChannel;

import java.net.Socket;

/**
 * A stand-in for the WebLogic server, used to run the weblogic module: the two sides of an IIOP
 * connection.
 */
public class EndPoint {

    private final Socket socket;

    public EndPoint(Socket socket) {
        this.socket = socket;
    }

    public ServerChannel getServerChannel() {
        return new ServerChannel(socket.getLocalAddress().getHostAddress(), socket.getLocalPort(), "iiop");
    }

    public ServerChannel getRemoteChannel() {
        return new ServerChannel(socket.getInetAddress().getHostAddress(), socket.getPort(), "iiop");
    }
}
