/*
 * Starts Jetty with EchoServlet at /echo on loopback, taking the port from the first argument, and
 * blocks the main thread in join until the server stops.
 */
package com.garsadex.lrasp.host.jetty;

import com.garsadex.lrasp.host.EchoServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Jetty 9.4 宿主: java -jar host-jetty.jar &lt;port&gt;, 路径 /echo.
 */
public class JettyHost {

    public static void main(String[] args) throws Exception {
        final int port = Integer.parseInt(args[0]);

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(EchoServlet.class, "/echo");
        server.setHandler(context);

        server.start();
        System.out.println("host-jetty listening on 127.0.0.1:" + port);
        server.join();
    }
}
