/*
 * Deploys EchoServlet at /echo in a servlet deployment, then puts the deployment's handler behind
 * an Undertow listener on 127.0.0.1. Unlike the other hosts, main returns right after start
 * instead of joining the server.
 */
package com.garsadex.lrasp.host.undertow;

import com.garsadex.lrasp.host.EchoServlet;
import io.undertow.Undertow;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;
import io.undertow.servlet.api.DeploymentManager;

/**
 * Undertow 2.2 servlet 宿主: java -jar host-undertow.jar &lt;port&gt;, 路径 /echo.
 */
public class UndertowHost {

    public static void main(String[] args) throws Exception {
        final int port = Integer.parseInt(args[0]);

        // Uses this class's loader so the deployment loads EchoServlet from the host jar.
        DeploymentInfo deployment = Servlets.deployment()
                .setClassLoader(UndertowHost.class.getClassLoader())
                .setContextPath("/")
                .setDeploymentName("host-undertow")
                .addServlets(Servlets.servlet("echo", EchoServlet.class).addMapping("/echo"));
        // deploy must come before start, which returns the HttpHandler that serves the deployment.
        DeploymentManager manager = Servlets.defaultContainer().addDeployment(deployment);
        manager.deploy();

        Undertow server = Undertow.builder()
                .addHttpListener(port, "127.0.0.1")
                .setHandler(manager.start())
                .build();
        server.start();
        System.out.println("host-undertow listening on 127.0.0.1:" + port);
    }
}
