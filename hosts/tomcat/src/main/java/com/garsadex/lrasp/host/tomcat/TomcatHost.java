/*
 * Starts embedded Tomcat on loopback with ReaderEchoServlet at /echo and PoolServlet at /pool,
 * using the shared setup, and blocks in serve until shutdown.
 */
package com.garsadex.lrasp.host.tomcat;

import com.garsadex.lrasp.host.EmbeddedTomcat;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * Tomcat 9 内嵌宿主: java -jar host-tomcat.jar &lt;port&gt;
 * /echo 回显 cmd 参数与请求体, /pool 把同样的工作交给线程池与定时任务.
 */
public class TomcatHost {

    public static void main(String[] args) throws Exception {
        final int port = Integer.parseInt(args[0]);
        Tomcat tomcat = new Tomcat();
        Context context = EmbeddedTomcat.context(tomcat, "host-tomcat", port);
        // Each servlet is registered under a name, and the mapping refers to that name.
        Tomcat.addServlet(context, "echo", new ReaderEchoServlet());
        context.addServletMappingDecoded("/echo", "echo");
        Tomcat.addServlet(context, "pool", new PoolServlet());
        context.addServletMappingDecoded("/pool", "pool");

        EmbeddedTomcat.serve(tomcat, "host-tomcat", port);
    }
}
