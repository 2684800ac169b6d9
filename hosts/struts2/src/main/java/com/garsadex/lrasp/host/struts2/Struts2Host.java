package com.garsadex.lrasp.host.struts2;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.struts2.dispatcher.filter.StrutsPrepareAndExecuteFilter;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

import java.io.File;
import java.nio.file.Files;

/**
 * Struts 2.5 宿主 (Tomcat 9 内嵌上下文 + StrutsPrepareAndExecuteFilter): java -jar host-struts2.jar &lt;port&gt;
 * 动作 /echo.action 见 struts.xml.
 */
public class Struts2Host {

    public static void main(String[] args) throws Exception {
        final int port = Integer.parseInt(args[0]);
        final File base = Files.createTempDirectory("host-struts2").toFile();

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");

        Context context = tomcat.addContext("", base.getAbsolutePath());
        // 过滤链只在请求映射到某个 servlet 时运行
        Tomcat.addServlet(context, "default", new DefaultServlet());
        context.addServletMappingDecoded("/", "default");

        FilterDef def = new FilterDef();
        def.setFilterName("struts2");
        def.setFilter(new StrutsPrepareAndExecuteFilter());
        context.addFilterDef(def);
        FilterMap map = new FilterMap();
        map.setFilterName("struts2");
        map.addURLPattern("/*");
        context.addFilterMap(map);

        tomcat.start();
        System.out.println("host-struts2 listening on 127.0.0.1:" + port);
        tomcat.getServer().await();
    }
}
