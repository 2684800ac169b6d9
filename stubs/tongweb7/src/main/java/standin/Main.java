package standin;

import com.tongweb.catalina.connector.CoyoteAdapter;

import java.io.IOException;
import java.io.Reader;

import javax.servlet.http.HttpServletRequest;

/**
 * A stand-in for the TongWeb 7 application server, used to run the tongweb7 module. Serves HTTP on
 * 127.0.0.1, one request per connection, to an application that echoes the parameter cmd and the
 * body (read through getReader). Arguments: [port, default 19103] [number of requests, 0 = no
 * limit].
 */
public class Main {

    public static void main(String[] args) throws Exception {
        Server.serve("tongweb7", 19103, args, new CoyoteAdapter(new Echo() {
            protected String body(HttpServletRequest req) throws IOException {
                StringBuilder body = new StringBuilder();
                Reader in = req.getReader();
                char[] c = new char[512];
                int first = in.read();
                if (first != -1) {
                    body.append((char) first);
                }
                for (int n = in.read(c, 0, c.length); n != -1; n = in.read(c, 0, c.length)) {
                    body.append(c, 0, n);
                }
                return body.toString();
            }
        }));
    }
}
