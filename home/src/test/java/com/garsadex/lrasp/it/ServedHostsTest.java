package com.garsadex.lrasp.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * F: request protection on the served hosts, each run once with the agent and the example detection module (its
 * [data] reports carry the recorded request) on a copied home.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServedHostsTest {

    private static File home;
    private static AgentRun tomcat;
    private static String tomcatUrl;

    @BeforeClass
    public static void copyHome() throws Exception {
        home = AgentRun.copyHome();
        for (String name : new String[]{"example-module.jar", "example-module.jar.asc"}) {
            Files.copy(new File(home, "optional-module/" + name).toPath(), new File(home, "lrasp-module/" + name).toPath());
        }
        AgentRun.jarTestModule("RecordModule", new File(home, "lrasp-module/record-module.jar"));
    }

    @AfterClass
    public static void stopTomcat() throws Exception {
        if (null != tomcat) {
            tomcat.stop();
        }
    }

    @Test
    public void f01Catalina() throws Exception {
        final int port = AgentRun.freePort();
        tomcat = start("tomcat", port);
        tomcatUrl = "http://127.0.0.1:" + port + "/";
        served(tomcat, tomcatUrl + "echo", "POST", "ExampleRASP", "catalina", true);
    }

    /**
     * F13 on the Tomcat host: /pool runs the command in a submitted, a delayed and a periodic task (three runs, then
     * cancelled); in log mode each run is reported with the request, a plain task's failure reaches the pool thread's
     * uncaught handler, and no request is left on any thread after.
     */
    @Test
    public void f01CatalinaThreadPools() throws Exception {
        assertTrue(tomcat.task("policy", "update", "[{\"moduleId\":\"example\",\"mode\":\"log\",\"algorithm\":[]}]")
                .contains("SUCCESS"));
        final FutureTask<List<String>> data = tomcat.listen(7);
        final String reply = AgentRun.http("GET", tomcatUrl + "pool?cmd=pooled&run=1", null, null);
        assertTrue(reply, reply.matches("(?s)200\n.*pool=pool-1-thread-\\d:pooled\nscheduled=pool-2-thread-1:pooled\n"
                + "periodic=(pool-2-thread-1:pooled;){3}\n"));
        final List<String> reports = AgentRun.reports(data.get(), "\"value\":\"pooled\"");
        assertEquals(5, reports.size());
        for (String report : reports) {
            assertTrue(report.contains("\"url\":\"" + tomcatUrl + "pool\""));
        }
        assertEquals(3, AgentRun.reports(reports, "PoolServlet$2.run").size());
        assertTrue(tomcat.waitOutput("java.lang.IllegalStateException: task failed: pooled", 10));
        assertNoRequestLeft(tomcat);
    }

    @Test
    public void f02Jetty() throws Exception {
        final int port = AgentRun.freePort();
        final AgentRun run = start("jetty", port);
        try {
            served(run, "http://127.0.0.1:" + port + "/echo", "POST", "AcmeRASP", "jetty", true);
        } finally {
            run.stop();
        }
    }

    /**
     * Undertow parses the form body without its servlet input stream: the form's parameters are seen, its bytes not.
     */
    @Test
    public void f03Jboss() throws Exception {
        final int port = AgentRun.freePort();
        final AgentRun run = start("undertow", port);
        try {
            served(run, "http://127.0.0.1:" + port + "/echo", "POST", "GarsadexRASP", "jboss", false);
        } finally {
            run.stop();
        }
    }

    @Test
    public void f04Resin() throws Exception {
        final int port = AgentRun.freePort();
        final AgentRun run = start("resin", port);
        try {
            served(run, "http://127.0.0.1:" + port + "/echo", "POST", "ExampleRASP", "resin", true);
        } finally {
            run.stop();
        }
    }

    /**
     * Tomcat parses no PUT form: the parameters of the PUT form come from FormContentFilter's wrapper, the recorded
     * request from then on (the form's bytes were read into the request it wraps).
     */
    @Test
    public void f05Spring() throws Exception {
        final int port = AgentRun.freePort();
        final AgentRun run = start("spring", port);
        try {
            final String form = AgentRun.report(served(run, "http://127.0.0.1:" + port + "/echo", "PUT", "ExampleRASP", "catalina",
                    false), "\"value\":\"springform\"");
            assertTrue(form.contains("\"method\":\"PUT\""));
        } finally {
            run.stop();
        }
    }

    @Test
    public void f06Struts2() throws Exception {
        final int port = AgentRun.freePort();
        final AgentRun run = start("struts2", port);
        try {
            final List<String> reports = served(run, "http://127.0.0.1:" + port + "/echo.action", "POST", "ExampleRASP",
                    "catalina", true);
            assertTrue(AgentRun.report(reports, "\"value\":\"struts2get\"").contains("\"url_pattern\":\"/echo.action\""));
        } finally {
            run.stop();
        }
    }

    /**
     * The call's request is seen by the record test module (the example module's rules match no RMI call). No check
     * of what is left: RMI's DGC lease checker, a periodic task first scheduled inside a call, keeps that call's context.
     */
    @Test
    public void f12Jre() throws Exception {
        final int port = AgentRun.freePort();
        final AgentRun run = start("rmi", port, "server");
        try {
            final Process client = new ProcessBuilder(AgentRun.JAVA, "-jar", AgentRun.hostJar("rmi").getPath(), "client",
                    String.valueOf(port), "rmicall", "run").redirectErrorStream(true).start();
            assertTrue(client.waitFor(30, TimeUnit.SECONDS));
            assertEquals("out=rmicall\n", new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            final String recorded = "recorded JavaRmiRequest rmi 127.0.0.1:" + port + " <- 127.0.0.1 body=";
            assertTrue(run.waitOutput(recorded, 10));
            final String output = AgentRun.read(run.output);
            assertTrue(output.substring(output.indexOf(recorded)).matches("(?s)[^\n]*rmicall\n.*"));
        } finally {
            run.stop();
        }
    }

    private static AgentRun start(String host, int port, String... args) throws Exception {
        final List<String> command = new ArrayList<String>(Arrays.asList("-jar", AgentRun.hostJar(host).getPath()));
        command.addAll(Arrays.asList(args));
        command.add(String.valueOf(port));
        final AgentRun run = new AgentRun(home, host, "sign_check=false;", command.toArray(new String[0]));
        assertTrue(run.waitOutput("listening on 127.0.0.1:" + port, 60));
        assertTrue(run.waitLog("loaded 15 REQUIRED modules", 30));
        return run;
    }

    /**
     * A GET with a query parameter, a form and a raw body each make the servlet run a command from a parameter:
     * blocked with the module's header, and reported with the request as the server parsed and the servlet read it.
     * A GET whose echo carries a response keyword is reported from the module's response hook. Returns the reports.
     */
    private static List<String> served(AgentRun run, String url, String formMethod, String header, String server,
                                       boolean formBody) throws Exception {
        final String name = run.namespace;
        final FutureTask<List<String>> data = run.listen(7);
        for (String reply : new String[]{
                AgentRun.http("GET", url + "?cmd=" + name + "get&run=1", null, null),
                AgentRun.http(formMethod, url, "application/x-www-form-urlencoded", "cmd=" + name + "form&run=1"),
                AgentRun.http("POST", url + "?cmd=" + name + "raw&run=1", "text/plain", name + "raw")}) {
            assertTrue(reply, reply.startsWith("403\n") && reply.contains("\nX-Protected-By: [" + header + "]\n")
                    && reply.contains("\n\nProtected by LRASP\n"));
        }
        assertTrue(AgentRun.http("GET", url + "?cmd=java.sql.SQLException", null, null).startsWith("200\n"));

        final List<String> reports = AgentRun.reports(data.get(), "");
        for (String value : new String[]{"get", "form", "raw"}) {
            final String report = AgentRun.report(reports, "\"value\":\"" + name + value + "\"");
            assertTrue(report, report.contains("\"url\":\"" + url + "\"") && report.contains("\"remote_addr\":\"127.0.0.1\"")
                    && report.contains("\"cmd\":[\"" + name + value + "\"]"));
        }
        if (formBody) {
            assertTrue(AgentRun.report(reports, "\"value\":\"" + name + "form\"").contains("\"body\":\"cmd=" + name + "form&run=1\""));
        }
        assertTrue(AgentRun.report(reports, "\"value\":\"" + name + "raw\"").contains("\"body\":\"" + name + "raw"));
        final String response = AgentRun.report(reports, "\"keyword\":\"java.sql.SQLException\"");
        assertTrue(response, response.contains("\"server\":\"" + server + "\"") && response.contains("\"url\":\"" + url + "\""));
        assertNoRequestLeft(run);
        return reports;
    }

    /**
     * After a full GC no request wrapper is alive: no thread keeps a request in its thread-locals.
     */
    private static void assertNoRequestLeft(AgentRun run) throws Exception {
        final Process jcmd = new ProcessBuilder(System.getProperty("java.home") + "/bin/jcmd", String.valueOf(run.pid()),
                "GC.class_histogram").redirectErrorStream(true).start();
        final String histogram = new String(jcmd.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(histogram, histogram.contains("\nTotal "));
        final StringBuilder left = new StringBuilder();
        for (String line : histogram.split("\n")) {
            if (line.contains("com.garsadex.lrasp.api.wrapper.")) {
                left.append(line).append('\n');
            }
        }
        assertEquals("", left.toString());
    }
}
