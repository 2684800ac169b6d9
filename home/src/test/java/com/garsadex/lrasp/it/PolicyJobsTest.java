/*
 * Tests the policy commands sent with run.task("policy", ...) and the blocking and reporting they
 * cause, all against one host process that is started once for the whole class. The tests run in
 * name order and depend on the policy state that earlier tests leave behind. e1 leaves the example
 * module in BLOCK mode, which e2 reads and e5 relies on. e5 switches the module to log mode, which
 * is still in force when e6 runs. Renaming a test can change that order.
 */
package com.garsadex.lrasp.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * E: the policy module's commands and detection through the policy API, on one Tomcat host with the agent where the
 * example detection module is brought in by the module-mgr `load` command.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PolicyJobsTest {
    /**
     * PARAM and BODY are JSON fragments that stop inside the algorithmPolicyAction string, so each
     * caller appends the action and the closing quote and brace. For example, PARAM + "block\"}"
     * gives one complete algorithm object.
     */
    private static final String PARAM = "{\"algorithmId\":\"command-param\",\"algorithmName\":\"command from parameter\","
            + "\"algorithmPolicyAction\":\"";
    private static final String BODY = "{\"algorithmId\":\"command-body\",\"algorithmName\":\"command from body\","
            + "\"algorithmPolicyAction\":\"";
    /**
     * Both run and url are set once in startAndLoad and shared by every test.
     */
    private static AgentRun run;
    private static String url;

    @BeforeClass
    public static void startAndLoad() throws Exception {
        final File home = AgentRun.copyHome();
        // The password is appended to the copied home's config before the host starts, because the
        // load command below must send the same value. The leading newline keeps the new entry off
        // the file's last existing line.
        Files.write(new File(home, "cfg/lrasp.properties").toPath(),
                "\noptional_module.password=e-pw\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        final int port = AgentRun.freePort();
        url = "http://127.0.0.1:" + port + "/echo";
        run = new AgentRun(home, "it-policy", "", "-jar", AgentRun.hostJar("tomcat").getPath(), String.valueOf(port));
        // The host must be listening and have logged its required modules before any task is sent.
        assertTrue(run.waitOutput("listening on", 60));
        assertTrue(run.waitLog("REQUIRED modules from", 30));
        // The policy commands below only find the moduleId "example" because this command loads
        // it.
        ok(run.task("module-mgr", "load", "{\"password\":\"e-pw\",\"modules\":[\"example-module\"]}"));
    }

    @AfterClass
    public static void stop() throws Exception {
        // run stays null if startAndLoad failed before the host was constructed.
        if (null != run) {
            run.stop();
        }
    }

    private static String policy(String command, String parameter) throws Exception {
        return run.task("policy", command, parameter);
    }

    private static void ok(String reply) {
        assertTrue(reply, null != reply && reply.contains("\"status\":\"SUCCESS\""));
    }

    private static void fail(String info, String reply) {
        // There is no closing quote after info, so the expected text only has to match the start
        // of the reply's info message.
        assertTrue(reply, null != reply && reply.contains("\"status\":\"FAIL\",\"info\":\"" + info));
    }

    private static String exec(String value) throws Exception {
        // With run=1 the echo servlet runs cmd as a command. That is what the example module's
        // command-param algorithm checks.
        return AgentRun.http("GET", url + "?cmd=" + value + "&run=1", null, null);
    }

    private static void passes(String value) throws Exception {
        final String reply = exec(value);
        // A command that passes answers 200, and the body ends with the servlet echoing out=value.
        assertTrue(reply, reply.startsWith("200\n") && reply.endsWith("\nout=" + value + "\n"));
    }

    private static void blocked(String value) throws Exception {
        final String reply = exec(value);
        assertTrue(reply, reply.startsWith("403\n") && reply.endsWith("\n\nProtected by LRASP\n"));
    }

    @Test
    public void e1_update() throws Exception {
        // The mode and actions are sent in lower case, but state reports them upper-cased as LOG
        // and BLOCK.
        ok(policy("update", "[{\"moduleId\":\"example\",\"mode\":\"log\",\"algorithm\":[" + PARAM + "block\"}," + BODY
                + "block\"}]}]"));
        final String algorithms = "\"moduleId\":\"example\",\"algorithm\":[" + PARAM + "BLOCK\"}," + BODY + "BLOCK\"}]}]";
        assertTrue(policy("state", "[\"example\"]").contains("[{\"mode\":\"LOG\"," + algorithms));
        // the first item's algorithm change is rolled back when its next algorithm is unknown; the second item stays
        fail("error when update policy, no policy changed. AlgorithmId nope not exists", policy("update",
                "[{\"moduleId\":\"example\",\"mode\":\"block\",\"algorithm\":[" + PARAM + "log\"},"
                        + "{\"algorithmId\":\"nope\",\"algorithmName\":\"x\",\"algorithmPolicyAction\":\"log\"}]},"
                        + "{\"moduleId\":\"example\",\"mode\":\"block\",\"algorithm\":[]}]"));
        // The mode reads BLOCK because the second item, with its empty algorithm list, was kept.
        // The algorithms are unchanged, which is the state e2 expects.
        assertTrue(policy("state", "[\"example\"]").contains("[{\"mode\":\"BLOCK\"," + algorithms));
    }

    @Test
    public void e2_state() throws Exception {
        // An empty id list returns every module that has a policy. Here that is only example, and
        // no catalina entry appears.
        final String all = policy("state", "[]");
        assertTrue(all, all.contains("\"data\":[{\"mode\":\"BLOCK\",\"moduleId\":\"example\",\"algorithm\":[" + PARAM));
        assertFalse(all, all.contains("catalina"));
        // An id with no policy, such as catalina, is left out of the data rather than failing the
        // command.
        final String byId = policy("state", "[\"catalina\",\"example\"]");
        assertTrue(byId, byId.contains("\"data\":[{\"mode\":\"BLOCK\",\"moduleId\":\"example\"") && !byId.contains("catalina"));
    }

    @Test
    public void e3_whitelists() throws Exception {
        // g1 has no moduleId, so it is a global entry. It matches the loopback address and the
        // /echo path, and so lets the next command through.
        ok(policy("addWhitelist", "[{\"entryId\":\"g1\",\"ip\":[\"127.0.0.0/8\"],\"url\":[\"*/echo\"]}]"));
        passes("e3global");
        ok(policy("addWhitelist", "[{\"moduleId\":\"example\",\"entryId\":\"m1\","
                + "\"hookPoint\":[\"java.lang.ProcessBuilder#start\"],\"algorithmId\":[\"command-param\"]}]"));
        // The batch fails on the duplicate g1. The later getWhitelist for example lists only m1,
        // so m2 from the same batch is not kept either.
        fail("add whitelist failed, exception: EntryId already exists: g1", policy("addWhitelist",
                "[{\"moduleId\":\"example\",\"entryId\":\"m2\",\"ip\":[\"10.0.0.1\"]},{\"entryId\":\"g1\",\"url\":[\"/\"]}]"));
        fail("update whitelist failed, exception: Key not exists: nosuch",
                policy("updateWhitelist", "[{\"entryId\":\"nosuch\",\"ip\":[\"10.0.0.1\"]}]"));

        assertTrue(policy("getWhitelist", "{}").contains("\"data\":[{\"g1\":{\"moduleId\":\"\",\"entryId\":\"g1\","
                + "\"ip\":[\"127.0.0.0/8\"],\"url\":[\"*/echo\"],\"hookPoint\":[],\"algorithmId\":[]}}]"));
        final String m1 = "\"data\":[{\"m1\":{\"moduleId\":\"example\",\"entryId\":\"m1\",\"ip\":[],\"url\":[],"
                + "\"hookPoint\":[\"java.lang.ProcessBuilder#start\"],\"algorithmId\":[\"command-param\"]}}]";
        assertTrue(policy("getWhitelist", "{\"moduleId\":\"example\"}").contains(m1));
        // allModule lists the module entries: it returns m1 but not the global g1, which still
        // exists at this point.
        assertTrue(policy("getWhitelist", "{\"moduleId\":\"allModule\"}").contains(m1));

        ok(policy("deleteWhitelist", "[{\"entryId\":\"g1\"}]"));
        // With g1 gone, the command still passes because m1 whitelists this hook point and
        // algorithm.
        passes("e3module");
        ok(policy("deleteWhitelist", "[{\"entryId\":\"m1\"}]"));
        blocked("e3none");
        assertTrue(policy("getWhitelist", "{\"moduleId\":\"allModule\"}").contains("\"data\":[]"));
    }

    @Test
    public void e4_isModuleLoaded() throws Exception {
        assertTrue(policy("isModuleLoaded", "{\"moduleId\":\"example\"}").contains("\"isLoaded\":true"));
        assertTrue(policy("isModuleLoaded", "{\"moduleId\":\"nosuch\"}").contains("\"isLoaded\":false"));
    }

    @Test
    public void e5_detection() throws Exception {
        // Listening starts before the requests are sent so that their reports are collected.
        FutureTask<List<String>> listening = run.listen(7);
        blocked("e5block");
        // Without run=1 no command runs and nothing is reported, which is why exactly one report
        // is expected below.
        assertTrue(AgentRun.http("GET", url + "?cmd=e5clean", null, null).startsWith("200\n"));
        List<String> data = listening.get();
        final String report = AgentRun.report(data, "\"value\":\"e5block\"");
        for (String field : new String[]{"\"message_id\":\"command-param\"", "\"rule_result\":\"BLOCK\"",
                "\"hook_point\":\"java.lang.ProcessBuilder#start\"", "\"url\":\"" + url + "\"",
                "\"remote_addr\":\"127.0.0.1\"", "\"command\":\"echo e5block\""}) {
            assertTrue(report, report.contains(field));
        }
        assertEquals(data.toString(), 1, AgentRun.reports(data, "").size());

        // An empty algorithm list changes only the mode, so the same request is now reported with
        // LOG and answered 200.
        ok(policy("update", "[{\"moduleId\":\"example\",\"mode\":\"log\",\"algorithm\":[]}]"));
        listening = run.listen(7);
        passes("e5log");
        data = listening.get();
        assertTrue(AgentRun.report(data, "\"value\":\"e5log\"").contains("\"rule_result\":\"LOG\""));
        assertEquals(data.toString(), 1, AgentRun.reports(data, "").size());
    }

    @Test
    public void e6_responseCheck() throws Exception {
        final FutureTask<List<String>> listening = run.listen(7);
        // The echo puts this keyword into the response body, where the response-keyword check
        // reports it even though the request succeeds.
        assertTrue(AgentRun.http("GET", url + "?cmd=java.sql.SQLException", null, null).startsWith("200\n"));
        final String report = AgentRun.report(listening.get(), "\"message_id\":\"response-keyword\"");
        for (String field : new String[]{"\"keyword\":\"java.sql.SQLException\"", "\"encoding\":\"UTF-8\"",
                "\"content_type\":\"text/plain;charset=UTF-8\"", "\"url\":\"" + url + "\""}) {
            assertTrue(report, report.contains(field));
        }
    }
}
