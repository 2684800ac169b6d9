package com.garsadex.lrasp.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * F7-F11: the server stand-ins (stubs/) with the agent and the example detection module. The
 * echo application starts a process with cmd when run=1; the example module reports it with the
 * request the server module recorded. A stand-in serves all requests on one thread, so each
 * request having its own header and its own recorded request shows the context was cleared.
 */
public class StandInHostsTest {

    private static File home;

    @BeforeClass
    public static void exampleModuleInHome() throws IOException {
        home = AgentRun.copyHome();
        for (String name : new String[]{"example-module.jar", "example-module.jar.asc"}) {
            Files.copy(new File(home, "optional-module/" + name).toPath(), new File(home, "lrasp-module/" + name).toPath());
        }
    }

    @Test
    public void bes() throws Exception {
        run("bes", "AcmeRASP", AgentRun.freePort());
    }

    @Test
    public void tongweb() throws Exception {
        run("tongweb", "ExampleVendorRASP", AgentRun.freePort());
    }

    @Test
    public void tongweb7() throws Exception {
        run("tongweb7", "GarsadexRASP", AgentRun.freePort());
    }

    @Test
    public void websphere() throws Exception {
        run("websphere", "GarsadexRASP", AgentRun.freePort());
    }

    @Test
    public void weblogicHttpT3AndIiop() throws Exception {
        final int port = AgentRun.freePort();
        // a T3 handshake, then one message (4-byte length included)
        final byte[] t3 = "t3 12.2.1\nAS:255\nHL:19\nMS:10000000\n\n\0\0\0\014run=1 t3".getBytes(StandardCharsets.ISO_8859_1);
        // a GIOP 1.2 Request: id 7, object key "abcd", operation "run=1"
        final byte[] giop = "GIOP\1\2\0\0\0\0\0$\0\0\0\7\3\0\0\0\0\0\0\0\0\0\0\4abcd\0\0\0\6run=1\0\0\0\0\0\0\0"
                .getBytes(StandardCharsets.ISO_8859_1);
        final List<String> data = run("weblogic", "GarsadexRASP", port, t3, giop);
        final String peer = "127.0.0.1:" + port + "\",\"url_pattern\":null,\"method\":null,\"protocol\":\"";
        assertTrue(AgentRun.report(data, "\"url\":\"t3://").contains(peer + "t3\",\"remote_addr\":\"127.0.0.1\""));
        assertTrue(AgentRun.report(data, "\"url\":\"t3://").contains("\"body\":\"\\u0000\\u0000\\u0000\\frun=1 t3\""));
        final String iiop = AgentRun.report(data, "\"url\":\"iiop://");
        assertTrue(iiop.contains(peer + "iiop\",\"remote_addr\":\"127.0.0.1\""));
        assertTrue(iiop.contains("\"body\":\"GIOP\\u0001\\u0002"));
        assertTrue(iiop.contains("abcd\\u0000\\u0000\\u0000\\u0006run=1\\u0000\\u0000\\u0000\\u0000\\u0000\\u0000\\u0000\"}"));
    }

    /**
     * Runs the stand-in with the agent and, while the controller stand-in listens, sends it the
     * HTTP requests and then the raw messages; checks the answers and the reports of the HTTP
     * requests and returns all [data] lines.
     */
    private static List<String> run(String name, String header, int port, byte[]... messages) throws Exception {
        final AgentRun run = new AgentRun(home, "f-" + name, "", "-jar",
                new File(AgentRun.PARTS, "stubs/" + name + "/target/" + name + "-standin.jar").getPath(), String.valueOf(port));
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            assertTrue(run.waitLog("loaded 14 REQUIRED modules", 30));
            assertTrue(run.waitOutput("listening on", 30));
            final Future<List<String>> controller = executor.submit(new Callable<List<String>>() {
                public List<String> call() throws Exception {
                    return run.controller("--seconds", "8");
                }
            });
            // what the agent sends before the controller's socket is connected is dropped
            Thread.sleep(3000);
            final String url = "http://127.0.0.1:" + port + "/echo";
            final String protectedBy = "X-Protected-By: [" + header + "]";
            final String plain = AgentRun.http("GET", url + "?cmd=java.lang.NullPointerException", null, null);
            assertTrue(plain, plain.startsWith("200") && plain.contains(protectedBy)
                    && plain.endsWith("cmd=java.lang.NullPointerException body=\n"));
            blocked(AgentRun.http("GET", url + "?cmd=get7&run=1", null, null), protectedBy);
            blocked(AgentRun.http("POST", url, "application/x-www-form-urlencoded", "cmd=form7&run=1"), protectedBy);
            blocked(AgentRun.http("POST", url + "?cmd=json7&run=1", "application/json", "{\"k\":\"json7\"}"), protectedBy);
            for (byte[] message : messages) {
                send(port, message);
            }

            final List<String> data = AgentRun.reports(controller.get(), "");
            assertEquals(data.toString(), 4 + messages.length, data.size());
            assertTrue(AgentRun.report(data, "\"keyword\":\"java.lang.NullPointerException\"").contains("\"server\":\"" + name + "\""));
            final String request = "\"request\":{\"url\":\"" + url + "\"";
            assertTrue(AgentRun.report(data, "\"value\":\"get7\"").contains(request + ",\"url_pattern\":null,\"method\":\"GET\""));
            assertTrue(AgentRun.report(data, "\"value\":\"get7\"").contains("\"parameters\":{\"cmd\":[\"get7\"],\"run\":[\"1\"]},\"body\":\"\""));
            assertTrue(AgentRun.report(data, "\"value\":\"form7\"").contains(request));
            assertTrue(AgentRun.report(data, "\"value\":\"form7\"").contains("\"parameters\":{\"cmd\":[\"form7\"],\"run\":[\"1\"]},\"body\":\"cmd=form7&run=1\""));
            assertTrue(AgentRun.report(data, "\"value\":\"json7\"").contains(request));
            assertTrue(AgentRun.report(data, "\"value\":\"json7\"").contains("\"run\":[\"1\"]},\"body\":\"{\\\"k\\\":\\\"json7\\\"}\""));
            return data;
        } finally {
            executor.shutdownNow();
            run.stop();
        }
    }

    private static void blocked(String answer, String protectedBy) {
        assertTrue(answer, answer.startsWith("403") && answer.contains(protectedBy));
    }

    /**
     * Sends the bytes on one connection and waits until the stand-in has served it and closed.
     */
    private static void send(int port, byte[] message) throws IOException {
        final Socket socket = new Socket("127.0.0.1", port);
        try {
            socket.setSoTimeout(20000);
            socket.getOutputStream().write(message);
            socket.shutdownOutput();
            final InputStream in = socket.getInputStream();
            while (in.read() != -1) {
                continue;
            }
        } finally {
            socket.close();
        }
    }
}
