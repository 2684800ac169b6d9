package standin;

import weblogic.iiop.IIOPInputStream;
import weblogic.iiop.MuxableSocketIIOP;
import weblogic.rjvm.t3.MuxableSocketT3;
import weblogic.rmi.spi.InboundRequest;
import weblogic.rmi.spi.InvokeHandler;
import weblogic.servlet.internal.ServletRequestImpl;
import weblogic.servlet.internal.WebAppServletContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A stand-in for the WebLogic server, used to run the weblogic module. Serves, on one port of
 * 127.0.0.1, one connection at a time: T3 when it starts with "t3", IIOP when it starts with
 * "GIOP", HTTP (one request) otherwise. Arguments: [port, default 19104] [number of
 * connections, 0 = no limit]; or: send PORT FILE, which sends the bytes of FILE to
 * 127.0.0.1:PORT and prints what comes back.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        if (args.length == 3 && "send".equals(args[0])) {
            send(Integer.parseInt(args[1]), Files.readAllBytes(Paths.get(args[2])));
            return;
        }
        final WebAppServletContext context = new WebAppServletContext(new Echo());
        Server.serve("weblogic", 19104, args, new Server.Connection() {
            public void service(Socket socket) throws Exception {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                in.mark(4);
                byte[] magic = new byte[4];
                for (int i = 0; i < 4; i++) {
                    magic[i] = (byte) in.read();
                }
                in.reset();
                String protocol = new String(magic, "ISO-8859-1");
                if (protocol.startsWith("t3")) {
                    new MuxableSocketT3(socket, in).serve();
                } else if (protocol.equals("GIOP")) {
                    new MuxableSocketIIOP(socket, in, new Iiop()).serve();
                } else {
                    new ServletRequestImpl(new RequestHead(socket, in), context).run();
                }
            }
        });
    }

    private static void send(int port, byte[] bytes) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(10000);
        socket.getOutputStream().write(bytes);
        socket.shutdownOutput();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        InputStream in = socket.getInputStream();
        byte[] b = new byte[512];
        for (int n = in.read(b); n != -1; n = in.read(b)) {
            reply.write(b, 0, n);
        }
        socket.close();
        System.out.println(reply.toString("ISO-8859-1").replaceAll("[^\\x20-\\x7e\\n]", "."));
    }

    /**
     * The T3 and IIOP application: a message whose text holds run=1 starts echo with that text
     * (trimmed); the JDK refuses a text holding a NUL byte, after the agent has seen the call.
     */
    public static void run(String text) {
        if (text.contains("run=1")) {
            try {
                new ProcessBuilder("echo", text.trim()).inheritIO().start();
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    /** The IIOP application: logs each message and hands its text to run. */
    public static class Iiop implements InvokeHandler {
        public void invoke(InboundRequest request) throws IOException {
            IIOPInputStream msg = (IIOPInputStream) request.getMsgInput();
            System.out.println("iiop message of " + msg.head.end + " bytes");
            run(new String(msg.head.buf, 0, msg.head.end, "ISO-8859-1"));
        }
    }
}
