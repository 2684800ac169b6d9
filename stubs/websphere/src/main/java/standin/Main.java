package standin;

import com.ibm.ws.webcontainer.WebContainer;

import java.net.Socket;

/**
 * A stand-in for the WebSphere application server, used to run the websphere module. Serves HTTP on
 * 127.0.0.1, one request per connection, to an application that echoes the parameter cmd and the
 * body. Arguments: [port, default 19105] [number of requests, 0 = no limit].
 */
public class Main {

    public static void main(String[] args) throws Exception {
        final WebContainer container = new WebContainer(new Echo());
        Server.serve("websphere", 19105, args, new Server.Connection() {
            public void service(Socket socket) throws Exception {
                container.handleRequest(socket);
            }
        });
    }
}
