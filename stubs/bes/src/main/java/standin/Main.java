package standin;

import com.bes.enterprise.webtier.connector.CoyoteAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A stand-in for the BES application server, used to run the bes module. Serves HTTP on 127.0.0.1,
 * one request per connection, to an application that echoes the parameter cmd and the body.
 * Arguments: [port, default 19101] [number of requests, 0 = no limit].
 */
public class Main {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 19101;
        int max = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("bes stand-in listening on 127.0.0.1:" + port);
        CoyoteAdapter adapter = new CoyoteAdapter(new Echo());
        for (int served = 0; max == 0 || served < max; served++) {
            Socket socket = server.accept();
            try {
                socket.setSoTimeout(10000);
                adapter.service(socket);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                socket.close();
            }
        }
        server.close();
    }

    /**
     * The application: reads the parameter cmd and the body and writes both back; with run=1 it
     * starts echo with cmd.
     */
    public static class Echo extends HttpServlet {
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            String cmd = req.getParameter("cmd");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = req.getInputStream();
            byte[] b = new byte[512];
            int first = in.read();
            if (first != -1) {
                body.write(first);
            }
            for (int n = in.read(b, 0, b.length); n != -1; n = in.read(b, 0, b.length)) {
                body.write(b, 0, n);
            }
            if ("1".equals(req.getParameter("run")) && cmd != null) {
                new ProcessBuilder("echo", cmd).inheritIO().start();
            }
            res.setContentType("text/plain");
            res.setCharacterEncoding("UTF-8");
            res.getWriter().print(req.getMethod() + " " + req.getRequestURI() + " cmd=" + cmd + " body=" + body.toString("UTF-8") + "\n");
        }
    }

    /** Answers null, false or 0 for the servlet methods this stand-in does not serve. */
    public static <T> T absent(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                Class<?> t = method.getReturnType();
                return t == boolean.class ? Boolean.FALSE : t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : null;
            }
        }));
    }
}
