package com.garsadex.lrasp.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * B, C and D: the controller jobs on Tomcat hosts with the agent, driven by the controller stand-in.
 * One host gets commands from the start; the other ("idle", monitor.timer 10 s, its own agent_id)
 * hears nothing until the auto-freeze job at the end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ControllerJobsTest {
    /**
     * Response header that the tests treat as the sign that the request hooks ran: it is present
     * while catalina is active and absent once it is frozen or unloaded.
     */
    private static final String HEADER = "X-Protected-By";
    /**
     * Given to the idle agent as agent_id. e_ then expects this exact value as probe_id in its
     * heartbeat instead of a generated one.
     */
    private static final String IDLE_ID = "it-idle-agent";
    /**
     * Copy of the built home made in start() and deleted in stop(). Both hosts run on it.
     */
    private static File home;
    private static AgentRun run;
    private static AgentRun idle;
    private static String url;
    private static String idleUrl;

    @BeforeClass
    public static void start() throws Exception {
        // Taken from the same freePort() pool as the agents' ZeroMQ ports, so an HTTP port never
        // collides with one of those in this JVM.
        final int port = AgentRun.freePort();
        final int idlePort = AgentRun.freePort();
        url = "http://127.0.0.1:" + port + "/echo";
        idleUrl = "http://127.0.0.1:" + idlePort + "/echo";
        // a copy: flush and reset read the module jars again, which other builds may be replacing
        home = AgentRun.copyHome();
        // The prop option names a temporary properties file. The password set there is the one
        // c6_load must send to load a module.
        run = new AgentRun(home, "it-ctl",
                "prop=" + properties("optional_module.password=t0ps3cret") + ";",
                "-jar", AgentRun.hostJar("tomcat").getPath(), String.valueOf(port));
        // both start at once on one home
        idle = new AgentRun(home, "it-idle",
                "prop=" + properties("monitor.timer=10000") + ";agent_id=" + IDLE_ID + ";",
                "-jar", AgentRun.hostJar("tomcat").getPath(), String.valueOf(idlePort));
        // On timeout the host's whole console output becomes the assertion message, which shows
        // why the modules did not load.
        final boolean started = run.waitLog("REQUIRED modules from", 40);
        assertTrue(AgentRun.read(run.output), started);
        // Waiting for each host to report it is listening keeps the first HTTP request from racing
        // the server start.
        assertTrue(run.waitOutput("listening on", 20));
        assertTrue(idle.waitOutput("listening on", 20));
    }

    @AfterClass
    public static void stop() throws Exception {
        // Each field is checked for null because start() may have failed before creating it.
        if (null != run) {
            run.stop();
        }
        if (null != idle) {
            idle.stop();
        }
        if (null != home) {
            // Walks in reverse order so files are deleted before the directories that hold them.
            // Failed deletes are ignored.
            Files.walk(home.toPath()).sorted(Collections.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    /**
     * Writes the given line plus a watchdog interval of 1000 into a temporary properties file that
     * is removed when the JVM exits.
     */
    private static File properties(String line) throws Exception {
        final File file = File.createTempFile("lrasp-it", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), (line + "\nzmq.watchdog_interval=1000\n").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Cuts the reply from its first "status" key so the callers can compare with startsWith. A
     * null reply means no [task] line with the run's id came back, and it fails here.
     */
    private static String status(String reply) {
        assertNotNull(reply);
        return reply.substring(reply.indexOf("\"status\""));
    }

    /** The JSON object of one module in a state/detail reply, or null. */
    private static String module(String reply, String id) {
        // Matches a brace-delimited object built from quoted strings, characters other than braces
        // and quotes, and empty {} pairs, which holds "module_id" or "moduleId" equal to the id.
        // Objects with non-empty nested objects never match, so for example
        // {"module_id":"thread","is_active":true} inside a larger reply is returned alone.
        final Matcher m = Pattern.compile("\\{(\"[^\"]*\"|[^{}\"]|\\{})*\"module(_id|Id)\":\"" + id
                + "\"(\"[^\"]*\"|[^{}\"]|\\{})*}")
                .matcher(reply);
        return m.find() ? m.group() : null;
    }

    private static String state(AgentRun agent) throws Exception {
        return agent.task("module-mgr", "state");
    }

    private static boolean hooked(String target) throws Exception {
        return AgentRun.http("GET", target + "?a=1", null, null).contains(HEADER);
    }

    /**
     * SUCCESS must be the first key after status. Any other status fails, with the whole reply as
     * the message.
     */
    private static void assertOk(String reply) {
        assertTrue(reply, status(reply).startsWith("\"status\":\"SUCCESS\""));
    }

    /**
     * The info text is matched as a prefix, so the callers give only its start.
     */
    private static void assertFail(String info, String reply) {
        assertTrue(reply, status(reply).startsWith("\"status\":\"FAIL\",\"info\":\"" + info));
    }

    @Test
    public void a_heartbeatAndGeneratedAgentId() throws Exception {
        // Keeps the last heartbeat line printed during the three seconds. Heartbeats can come more
        // than once.
        String beat = null;
        for (String line : run.controller("--seconds", "3")) {
            beat = line.startsWith("[beat]") ? line : beat;
        }
        assertNotNull(beat);
        for (String field : new String[]{"\"initialized\":true", "\"total_module\":", "\"frozen_module\":0",
                "\"boot_time\":", "\"deploy_type\":0", "\"app_type\":"}) {
            assertTrue(beat, beat.contains(field));
        }
        // A generated id has the shape c-or-d, a word, a hex part and the host's pid, for example
        // "d-x-1f-4242" for pid 4242.
        final Matcher id = Pattern.compile("\"probe_id\":\"([cd]-\\w+-[0-9a-f]+-" + run.pid() + ")\"")
                .matcher(beat);
        assertTrue(beat, id.find());
        assertOk(run.task("--agent-id", id.group(1), "module-mgr", "state"));
        // A task addressed to another agent id must get no reply carrying its task id within three
        // seconds.
        assertFalse(run.controller("--seconds", "3", "--task-id", "it-other", "--agent-id", "other-agent",
                "module-mgr", "state").toString().contains("\"task_id\":\"it-other\""));
    }

    @Test
    public void b_dispatch() throws Exception {
        // Unknown module, unknown command and a blank parameter each fail with their own info
        // text.
        assertFail("module not exists", run.task("nosuch", "state"));
        assertFail("command not exists", run.task("module-mgr", "nosuch"));
        assertFail("command or parameter not exists", run.task("module-mgr", "state", ""));
        final String reply = run.task("monitor", "state", "[\"catalina\",\"thread\"]");
        assertOk(reply);
        assertNotNull(module(reply, "thread"));
    }

    @Test
    public void c1_state() throws Exception {
        final String reply = state(run);
        assertOk(reply);
        final String catalina = module(reply, "catalina");
        // The class_count check only requires the value to start with a digit from 1 to 9, that
        // is, at least one class.
        assertTrue(catalina, catalina.matches(".*\"is_active\":true.*") && catalina.contains("\"is_loaded\":true")
                && catalina.contains("\"type\":2") && catalina.matches(".*\"class_count\":[1-9].*"));
        assertTrue(module(reply, "module-mgr").contains("\"type\":1"));
    }

    @Test
    public void c2_detail() throws Exception {
        // A list in detail returns only the named modules. The empty list returns all of them, so
        // policy appears. A blank name in the list yields empty data.
        final String two = run.task("module-mgr", "detail", "[\"catalina\",\"monitor\"]");
        assertTrue(module(two, "catalina").contains("common-module.jar"));
        assertTrue(module(two, "monitor").contains("\"author\":\"DevTeam\""));
        assertNull(module(two, "policy"));
        assertNotNull(module(run.task("module-mgr", "detail", "[]"), "policy"));
        assertTrue(run.task("module-mgr", "detail", "[\"catalina\",\" \"]").endsWith("\"data\":{}}}"));
    }

    @Test
    public void c3_frozenActive() throws Exception {
        assertTrue(hooked(url));
        // Glob patterns: catal* picks catalina and jett? picks jetty.
        assertOk(run.task("module-mgr", "frozen", "[\"catal*\",\"jett?\"]"));
        assertFalse(hooked(url));
        assertTrue(module(state(run), "jetty").contains("\"is_active\":false"));
        // catalina is already frozen yet still counts as frozen; the unmatched pattern counts as
        // one failure. The activate call still wakes catalina, so the header returns while jetty
        // stays frozen until the next call.
        assertFail("1 module frozen, 1 module freeze failed.",
                run.task("module-mgr", "frozen", "[\"catalina\",\"nosuch*\"]"));
        assertFail("1 module activated, 1 module activate failed.",
                run.task("module-mgr", "active", "[\"catalina\",\"nosuch\"]"));
        assertTrue(hooked(url));
        assertOk(run.task("module-mgr", "active", "[\"jetty\",\"catalina\"]"));
        assertTrue(module(state(run), "jetty").contains("\"is_active\":true"));
    }

    @Test
    public void c4_frozenAllActiveAll() throws Exception {
        // The reason given to frozenAll shows up in state as frozen_reason. activeAll resets it to
        // the empty string.
        assertOk(run.task("module-mgr", "frozenAll", "{\"reason\":\"maintenance\"}"));
        assertFalse(hooked(url));
        String reply = state(run);
        assertTrue(reply, reply.contains("\"frozen_reason\":\"maintenance\"") && !reply.contains("\"is_active\":true"));
        assertOk(run.task("module-mgr", "activeAll"));
        assertTrue(hooked(url));
        reply = state(run);
        assertTrue(reply, reply.contains("\"frozen_reason\":\"\"") && !reply.contains("\"is_active\":false"));
    }

    @Test
    public void c5_unload() throws Exception {
        // The state below shows catalina gone and monitor still present, so catalina and jre are
        // the two unloaded and monitor is the one refused.
        assertFail("2 module unloaded, 1 module unload failed.",
                run.task("module-mgr", "unload", "[\"catalina\",\"jre\",\"monitor\"]"));
        assertFalse(hooked(url));
        final String reply = state(run);
        assertNull(module(reply, "catalina"));
        assertNotNull(module(reply, "monitor"));
    }

    @Test
    public void c6_load() throws Exception {
        // An empty module list fails. A wrong password still answers SUCCESS but loads nothing.
        // The right password loads example-module and skips the unknown name without failing the
        // task.
        assertFail("wrong modules", run.task("module-mgr", "load", "{\"password\":\"t0ps3cret\",\"modules\":[]}"));
        assertOk(run.task("module-mgr", "load", "{\"password\":\"bad\",\"modules\":[\"example-module\"]}"));
        assertNull(module(state(run), "example"));
        assertOk(run.task("module-mgr", "load",
                "{\"password\":\"t0ps3cret\",\"modules\":[\"example-module\",\"nosuch\"]}"));
        assertTrue(module(state(run), "example").contains("\"type\":3"));
    }

    @Test
    public void c7_flushReset() throws Exception {
        // common-module.jar (catalina, jre) is wholly unloaded: a plain flush loads it again
        assertOk(run.task("module-mgr", "flush", "{}"));
        assertTrue(hooked(url));
        // jre keeps the jar loaded: only a forced flush brings catalina back
        assertOk(run.task("module-mgr", "unload", "[\"catalina\",\"bes\"]"));
        assertOk(run.task("module-mgr", "flush", "{\"force\":false}"));
        assertFalse(hooked(url));
        assertOk(run.task("module-mgr", "flush", "{\"force\":true}"));
        assertTrue(hooked(url));
        // reset after unloading catalina and jetty brings both back and drops the example module
        // loaded in c6.
        assertOk(run.task("module-mgr", "unload", "[\"catalina\",\"jetty\"]"));
        assertOk(run.task("module-mgr", "reset"));
        assertTrue(hooked(url));
        final String reply = state(run);
        assertTrue(reply, null != module(reply, "jetty") && null == module(reply, "example"));
    }

    @Test
    public void d_monitorUpdateState() throws Exception {
        // Sets a global maxCount of 500, a 600 timer duration and a quota of 2 for catalina.
        assertOk(run.task("monitor", "update", "{\"maxCount\":500,\"timerDuration\":600,"
                + "\"moduleMaxCounts\":[{\"moduleId\":\"catalina\",\"maxCount\":2},{\"maxCount\":9}]}"));
        // the new timer's first counter reset runs at once on its own thread: let it pass first
        Thread.sleep(1000);
        // Four requests in a row, each answered before the next one starts.
        final List<Boolean> hooks = new ArrayList<Boolean>();
        for (int i = 0; i < 4; i++) {
            hooks.add(hooked(url));
        }
        // each request counts once on its worker thread: the third is over catalina's quota and skipped
        assertEquals(Arrays.asList(true, true, false, false), hooks);
        final String reply = run.task("monitor", "state", "[\"catalina\",\"thread\"]");
        assertTrue(reply, reply.contains("\"timerDuration\":600"));
        assertTrue(module(reply, "thread").contains("\"maxCount\":500"));
        final String catalina = module(reply, "catalina");
        assertTrue(catalina, catalina.contains("\"maxCount\":2"));
        // The catalina object holds counters keyed by numbers. The highest must be exactly 2, so
        // the skipped requests did not raise any counter past the quota.
        final Matcher counter = Pattern.compile("\"\\d+\":(\\d+)").matcher(catalina);
        int max = 0;
        while (counter.find()) {
            max = Math.max(max, Integer.parseInt(counter.group(1)));
        }
        assertEquals(catalina, 2, max);
    }

    @Test
    public void e_autoFreezeAndGivenAgentId() throws Exception {
        String beat = "";
        // Polls in two-second controller runs, at most ten times, until a heartbeat reports
        // is_frozen. The idle agent's monitor timer is 10 seconds.
        for (int i = 0; i < 10 && !beat.contains("\"is_frozen\":true"); i++) {
            beat = idle.controller("--seconds", "2").toString();
        }
        assertTrue(beat, beat.contains("\"is_frozen\":true") && beat.contains("\"probe_id\":\"" + IDLE_ID + "\""));
        assertFalse(hooked(idleUrl));
        // An explicit freeze addressed by the given agent id is still accepted on the frozen
        // agent.
        assertOk(idle.task("--agent-id", IDLE_ID, "module-mgr", "frozen", "[\"catalina\",\"jetty\"]"));
        assertFalse(hooked(idleUrl));
        final String reply = state(idle);
        assertTrue(module(reply, "jetty").contains("\"is_active\":false"));
        // jetty reads inactive while the thread module stays active.
        assertTrue(module(reply, "thread").contains("\"is_active\":true"));
    }
}
