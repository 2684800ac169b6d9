package com.garsadex.lrasp.host.spring;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.springframework.web.filter.FormContentFilter;
import org.springframework.web.filter.HttpPutFormContentFilter;

import javax.servlet.Filter;
import java.io.File;
import java.nio.file.Files;

/**
 * spring-web 表单过滤器宿主 (Tomcat 9 内嵌): java -jar host-spring.jar &lt;port&gt;
 * /echo 经 FormContentFilter, /legacy 经 HttpPutFormContentFilter; PUT/PATCH/DELETE 的表单体由过滤器解析.
 */
public class SpringHost {

    @SuppressWarnings("deprecation")
    public static void main(String[] args) throws Exception {
        final int port = Integer.parseInt(args[0]);
        final File base = Files.createTempDirectory("host-spring").toFile();

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");

        Context context = tomcat.addContext("", base.getAbsolutePath());
        Tomcat.addServlet(context, "echo", new EchoServlet());
        context.addServletMappingDecoded("/echo", "echo");
        context.addServletMappingDecoded("/legacy", "echo");
        addFilter(context, "formContent", new FormContentFilter(), "/echo");
        addFilter(context, "httpPutFormContent", new HttpPutFormContentFilter(), "/legacy");

        tomcat.start();
        System.out.println("host-spring listening on 127.0.0.1:" + port);
        tomcat.getServer().await();
    }

    private static void addFilter(Context context, String name, Filter filter, String urlPattern) {
        FilterDef def = new FilterDef();
        def.setFilterName(name);
        def.setFilter(filter);
        context.addFilterDef(def);
        FilterMap map = new FilterMap();
        map.setFilterName(name);
        map.addURLPattern(urlPattern);
        context.addFilterMap(map);
    }
}
