/*
 * Runs a Tomcat root context where every request passes through the Struts filter, with the
 * default servlet behind it so unmatched paths still reach the chain.
 */
package com.garsadex.lrasp.host.struts2;

import com.garsadex.lrasp.host.EmbeddedTomcat;
import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.struts2.dispatcher.filter.StrutsPrepareAndExecuteFilter;

/**
 * Struts 2.5 宿主 (Tomcat 9 内嵌上下文 + StrutsPrepareAndExecuteFilter): java -jar host-struts2.jar &lt;port&gt;
 * 动作 /echo.action 见 struts.xml.
 */
public class Struts2Host {

    public static void main(String[] args) throws Exception {
        final int port = Integer.parseInt(args[0]);
        Tomcat tomcat = new Tomcat();
        Context context = EmbeddedTomcat.context(tomcat, "host-struts2", port);
        // 过滤链只在请求映射到某个 servlet 时运行
        Tomcat.addServlet(context, "default", new DefaultServlet());
        context.addServletMappingDecoded("/", "default");
        EmbeddedTomcat.addFilter(context, "struts2", new StrutsPrepareAndExecuteFilter(), "/*");

        EmbeddedTomcat.serve(tomcat, "host-struts2", port);
    }
}
