package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Shared by the server stand-ins (bes, tongweb, tongweb7, weblogic, websphere), used to run the
 * server modules: the loop that serves 127.0.0.1, one connection at a time. Argument of a
 * stand-in: [port].
 */
public class Server {

    /** What a stand-in does with one connection. */
    public interface Connection {
        void service(Socket socket) throws Exception;
    }

    public static void serve(String name, int defaultPort, String[] args, Connection connection) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : defaultPort;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println(name + " stand-in listening on 127.0.0.1:" + port);
        while (true) {
            Socket socket = server.accept();
            try {
                socket.setSoTimeout(10000);
                connection.service(socket);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                socket.close();
            }
        }
    }

    /** Answers null, false or 0 for the servlet methods the stand-ins do not serve. */
    public static <T> T absent(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                Class<?> t = method.getReturnType();
                return t == boolean.class ? Boolean.FALSE : t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : null;
            }
        }));
    }
}
