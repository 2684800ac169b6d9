/*
 * Helpers for the Tomcat-based hosts, called in order: context prepares a Tomcat instance and its
 * root context, addFilter registers filters on that context, and serve starts it and blocks the
 * calling thread.
 */
package com.garsadex.lrasp.host;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

import javax.servlet.Filter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 内嵌 Tomcat 9 的宿主共用的步骤: 临时基目录, 只监听 127.0.0.1:&lt;port&gt;, 一个根上下文.
 */
public class EmbeddedTomcat {

    /**
     * 设好 tomcat 的基目录与监听地址, 返回它的根上下文.
     */
    public static Context context(Tomcat tomcat, String name, int port) throws IOException {
        // Each call makes a new temporary directory prefixed with the host name, used both as
        // Tomcat's base directory and as the context's document base.
        final File base = Files.createTempDirectory(name).toFile();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setPort(port);
        // getConnector creates the default connector for the port set above, which is then bound
        // to loopback only.
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        return tomcat.addContext("", base.getAbsolutePath());
    }

    public static void addFilter(Context context, String name, Filter filter, String urlPattern) {
        FilterDef def = new FilterDef();
        def.setFilterName(name);
        def.setFilter(filter);
        context.addFilterDef(def);
        FilterMap map = new FilterMap();
        // The FilterMap refers to the FilterDef only by name, so both must use the same name.
        map.setFilterName(name);
        map.addURLPattern(urlPattern);
        context.addFilterMap(map);
    }

    /**
     * 启动 tomcat 并等到它停止.
     */
    public static void serve(Tomcat tomcat, String name, int port) throws LifecycleException {
        tomcat.start();
        System.out.println(name + " listening on 127.0.0.1:" + port);
        // await blocks until the server receives its shutdown command, which keeps main alive.
        tomcat.getServer().await();
    }
}
