package standin;

import com.tongweb.web.thor.connector.CoyoteAdapter;

/**
 * A stand-in for the TongWeb application server, used to run the tongweb module. Serves HTTP on
 * 127.0.0.1, one request per connection, to an application that echoes the parameter cmd and the
 * body. Arguments: [port, default 19102] [number of requests, 0 = no limit].
 */
public class Main {

    public static void main(String[] args) throws Exception {
        Server.serve("tongweb", 19102, args, new CoyoteAdapter(new Echo()));
    }
}
