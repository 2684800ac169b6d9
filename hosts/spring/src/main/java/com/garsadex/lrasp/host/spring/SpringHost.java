/*
 * Serves one EchoServlet instance under /echo and /legacy on embedded Tomcat, each path behind its
 * own Spring form filter, so the two filters can be exercised side by side.
 */
package com.garsadex.lrasp.host.spring;

import com.garsadex.lrasp.host.EchoServlet;
import com.garsadex.lrasp.host.EmbeddedTomcat;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.springframework.web.filter.FormContentFilter;
import org.springframework.web.filter.HttpPutFormContentFilter;

/**
 * spring-web 表单过滤器宿主 (Tomcat 9 内嵌): java -jar host-spring.jar &lt;port&gt;
 * /echo 经 FormContentFilter, /legacy 经 HttpPutFormContentFilter; PUT/PATCH/DELETE 的表单体由过滤器解析.
 */
public class SpringHost {

    /**
     * HttpPutFormContentFilter is deprecated in favor of FormContentFilter; the annotation
     * silences that warning.
     */
    @SuppressWarnings("deprecation")
    public static void main(String[] args) throws Exception {
        final int port = Integer.parseInt(args[0]);
        Tomcat tomcat = new Tomcat();
        Context context = EmbeddedTomcat.context(tomcat, "host-spring", port);
        Tomcat.addServlet(context, "echo", new EchoServlet());
        // Both mappings point at the servlet named echo, which is registered once.
        context.addServletMappingDecoded("/echo", "echo");
        context.addServletMappingDecoded("/legacy", "echo");
        EmbeddedTomcat.addFilter(context, "formContent", new FormContentFilter(), "/echo");
        EmbeddedTomcat.addFilter(context, "httpPutFormContent", new HttpPutFormContentFilter(), "/legacy");

        EmbeddedTomcat.serve(tomcat, "host-spring", port);
    }
}
