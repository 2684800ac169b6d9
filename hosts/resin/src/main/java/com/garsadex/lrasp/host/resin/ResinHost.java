/*
 * Starts embedded Resin on loopback with a temporary root directory, a webapp folder inside it and
 * LineEchoServlet mapped at /echo, then blocks in join.
 */
package com.garsadex.lrasp.host.resin;

import com.caucho.resin.HttpEmbed;
import com.caucho.resin.ResinEmbed;
import com.caucho.resin.ServletMappingEmbed;
import com.caucho.resin.WebAppEmbed;

import java.io.File;
import java.nio.file.Files;

/**
 * Resin 4 内嵌宿主: java -jar host-resin.jar &lt;port&gt;, 路径 /echo.
 */
public class ResinHost {

    public static void main(String[] args) throws Exception {
        final int port = Integer.parseInt(args[0]);
        final File root = Files.createTempDirectory("host-resin").toFile();
        final File webRoot = new File(root, "webapp");
        // The web app's root lives inside the new temporary root, so each start uses fresh, empty
        // directories.
        webRoot.mkdirs();

        ResinEmbed resin = new ResinEmbed();
        resin.setRootDirectory(root.getAbsolutePath());
        resin.addPort(new HttpEmbed(port, "127.0.0.1"));

        WebAppEmbed webApp = new WebAppEmbed("/", webRoot.getAbsolutePath());
        ServletMappingEmbed echo = new ServletMappingEmbed();
        echo.setServletName("echo");
        // The servlet is given by class name, so Resin creates the instance itself.
        echo.setServletClass(LineEchoServlet.class.getName());
        echo.setUrlPattern("/echo");
        webApp.addServletMapping(echo);
        resin.addWebApp(webApp);

        resin.start();
        System.out.println("host-resin listening on 127.0.0.1:" + port);
        resin.join();
    }
}
