/*
 * With server as the first argument, main creates a registry and exports this object on the same
 * loopback port, binds it as echo and returns. Any other first argument runs a client that looks
 * up echo on that port and prints the result of echo or, when the fourth argument is run, of run.
 * The remote methods answer echo=<arg> or out=<process output>.
 */
package com.garsadex.lrasp.host.rmi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

/**
 * Java RMI 宿主, 注册表与远程对象共用 127.0.0.1:&lt;port&gt;.
 * 服务: java -jar host-rmi.jar server &lt;port&gt;
 * 调用: java -jar host-rmi.jar client &lt;port&gt; &lt;arg&gt; [run]
 */
public class RmiHost implements EchoService {

    // 注册表与远程对象在服务期间一直被引用
    private static Registry registry;
    private static RmiHost service;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        final int port = Integer.parseInt(args[1]);

        if ("server".equals(args[0])) {
            final RMIServerSocketFactory loopback = new RMIServerSocketFactory() {
                @Override
                public ServerSocket createServerSocket(int p) throws IOException {
                    return new ServerSocket(p, 50, InetAddress.getByName("127.0.0.1"));
                }
            };
            registry = LocateRegistry.createRegistry(port, null, loopback);
            service = new RmiHost();
            // Exporting with the registry's port and the same factory instance lets one listening
            // port serve both; rebind replaces any earlier binding of echo.
            registry.rebind("echo", UnicastRemoteObject.exportObject(service, port, null, loopback));
            System.out.println("host-rmi listening on 127.0.0.1:" + port);
        } else {
            EchoService echo = (EchoService) LocateRegistry.getRegistry("127.0.0.1", port).lookup("echo");
            // The fourth argument is optional; without it, or with any other value, the client
            // calls echo.
            final boolean run = args.length > 3 && "run".equals(args[3]);
            System.out.println(run ? echo.run(args[2]) : echo.echo(args[2]));
        }
    }

    @Override
    public String echo(String arg) {
        return "echo=" + arg;
    }

    @Override
    public String run(String arg) throws RemoteException {
        try {
            Process process = new ProcessBuilder("echo", arg).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are appended without separators, so multi-line output is joined into one
                // line.
                sb.append(line);
            }
            process.waitFor();
            return "out=" + sb;
        } catch (Exception e) {
            // Any failure, including interruption in waitFor, reaches the client as a
            // RemoteException with the cause attached.
            throw new RemoteException("echo failed", e);
        }
    }
}
