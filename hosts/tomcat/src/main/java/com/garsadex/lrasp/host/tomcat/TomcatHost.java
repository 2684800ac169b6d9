package com.garsadex.lrasp.host.tomcat;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import java.io.File;
import java.nio.file.Files;

/**
 * Tomcat 9 内嵌宿主: java -jar host-tomcat.jar &lt;port&gt;
 * /echo 回显 cmd 参数与请求体, /pool 把同样的工作交给线程池与定时任务.
 */
public class TomcatHost {

    public static void main(String[] args) throws Exception {
        final int port = Integer.parseInt(args[0]);
        final File base = Files.createTempDirectory("host-tomcat").toFile();

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");

        Context context = tomcat.addContext("", base.getAbsolutePath());
        Tomcat.addServlet(context, "echo", new EchoServlet());
        context.addServletMappingDecoded("/echo", "echo");
        Tomcat.addServlet(context, "pool", new PoolServlet());
        context.addServletMappingDecoded("/pool", "pool");

        tomcat.start();
        System.out.println("host-tomcat listening on 127.0.0.1:" + port);
        tomcat.getServer().await();
    }
}
