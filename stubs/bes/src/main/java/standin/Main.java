package standin;

import com.bes.enterprise.webtier.connector.CoyoteAdapter;

/**
 * A stand-in for the BES application server, used to run the bes module. Serves HTTP on 127.0.0.1,
 * one request per connection, to an application that echoes the parameter cmd and the body.
 * Arguments: [port, default 19101] [number of requests, 0 = no limit].
 */
public class Main {

    public static void main(String[] args) throws Exception {
        Server.serve("bes", 19101, args, new CoyoteAdapter(new Echo()));
    }
}
