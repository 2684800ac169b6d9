/*
 * Integration tests that run real JVMs with the agent from the built home. They cover starting
 * with a host application, start-up refusals and the error log these write, and attaching to a
 * running JVM and then uninstalling. AgentRun provides the home, free ports, host jars, file
 * reading and process handling. echo retries HTTP until the host answers, and run collects the
 * combined output of a command.
 */
package com.garsadex.lrasp.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A: the agent's start, refusals, attach and uninstall on real JVMs with the built home.
 */
public class AgentLifecycleTest {

    /**
     * Stub controller jar, used both to attach the agent and to receive its messages on given
     * ports.
     */
    private static final String CONTROLLER = new File(AgentRun.PARTS, "stubs/controller/target/lrasp-controller.jar").getPath();
    /**
     * jcmd of the running JDK, used to dump the threads of the target JVM.
     */
    private static final String JCMD = System.getProperty("java.home") + "/bin/jcmd";

    @Test
    public void startWithApplication() throws Exception {
        // left by a JVM that is gone: no one holds its lock
        final File stale = new File(AgentRun.HOME, "runtime/1.a1");
        stale.mkdirs();
        new File(stale, "runtime.lock").createNewFile();
        // not a runtime directory: it has no lock file
        final File other = new File(AgentRun.HOME, "runtime/other");
        other.mkdirs();
        final int port = AgentRun.freePort();
        // The agent runs with namespace a1, so its runtime directory is expected at
        // runtime/<pid>.a1.
        final AgentRun run = new AgentRun(AgentRun.HOME, "a1", "",
                "-jar", AgentRun.hostJar("tomcat").getPath(), String.valueOf(port));
        final File runtime = new File(AgentRun.HOME, "runtime/" + run.pid() + ".a1");
        try {
            // Start-up counts as done once the log shows the REQUIRED modules loaded; the other
            // lines are checked only after that.
            assertTrue(run.waitLog("loaded 13 REQUIRED modules", 30));
            final String log = AgentRun.read(run.log());
            assertTrue(log.contains("start success"));
            assertTrue(log.contains("loaded 3 SYSTEM modules"));
            assertTrue(new File(runtime, "runtime.lock").exists());
            // The stale directory, whose lock nobody holds, is expected to be removed during
            // start. The directory without a lock file is left alone, and the test deletes it
            // itself.
            assertFalse(stale.exists());
            assertTrue(other.delete());
        } finally {
            run.stop();
        }
        // Stopping the JVM is expected to remove its runtime directory.
        assertFalse(runtime.exists());
    }

    @Test
    public void refusalsStopTheStart() throws Exception {
        // Works on a copy of the home, so writing and deleting its files does not affect the other
        // tests.
        final File home = AgentRun.copyHome();
        final File errorLog = new File(home, "logs/error.log");
        // a blank value is dropped, so the agent gets no namespace
        assertTrue(refused(home, " ").contains("can't get lrasp's namespace."));
        // The refusal for a missing namespace writes nothing to error.log; each of the three later
        // refusals adds one line.
        assertFalse(errorLog.exists());
        // Trace of the error log, in order: refusing "default" writes code 2, the version-check
        // file listing this JVM's version writes code 1, and the missing core jar writes code 3
        // with its path.
        refused(home, "default");
        final File versionCheck = new File(home, "cfg/version-check.properties");
        Files.write(versionCheck.toPath(), ("1.6.0_45;\n" + System.getProperty("java.version")).getBytes(StandardCharsets.UTF_8));
        refused(home, "a2");
        assertTrue(versionCheck.delete());
        assertTrue(new File(home, "lib/core/lrasp-core.jar").delete());
        refused(home, "a2");
        final String[] lines = AgentRun.read(errorLog).split("\n");
        assertEquals(3, lines.length);
        // Each line has the form |number|code|text; the number itself is not compared.
        assertTrue(lines[0], lines[0].matches("\\|\\d+\\|2\\|.+"));
        assertTrue(lines[1], lines[1].matches("\\|\\d+\\|1\\|.+"));
        assertTrue(lines[2], lines[2].matches("\\|\\d+\\|3\\|.+lib/core/lrasp-core.jar"));
    }

    /**
     * Starts the greeter with the agent on the home; returns what the JVM printed.
     */
    private static String refused(File home, String namespace) throws Exception {
        final AgentRun run = Greeter.start(home, namespace, "");
        try {
            // a failed -javaagent stops the JVM's start
            assertTrue(run.process.waitFor(30, TimeUnit.SECONDS));
            assertNotEquals(0, run.process.exitValue());
        } finally {
            run.stop();
        }
        final File[] left = new File(home, "runtime").listFiles(File::isDirectory);
        // A refused start must leave no runtime directory. listFiles returns null when runtime
        // does not exist, and that case passes too.
        assertTrue(null == left || 0 == left.length);
        return AgentRun.read(run.output);
    }

    @Test
    public void attachToRunningJvmThenUninstall() throws Exception {
        final File home = AgentRun.copyHome();
        // a heartbeat every second
        Files.write(new File(home, "cfg/lrasp.properties").toPath(), "\nzmq.watchdog_interval=1000\n".getBytes(),
                StandardOpenOption.APPEND);
        final int port = AgentRun.freePort();
        final String url = "http://127.0.0.1:" + port + "/echo?a=1";
        final Process host = new ProcessBuilder(AgentRun.JAVA, "-jar", AgentRun.hostJar("tomcat").getPath(), String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        final String pid = String.valueOf(host.pid());
        final String agent = new File(home, "lib/lrasp-agent.jar").getPath();
        final String recv = String.valueOf(AgentRun.freePort());
        final String send = String.valueOf(AgentRun.freePort());
        final File runtime = new File(home, "runtime/" + pid + ".a3");
        final File log = new File(home, "logs/lrasp-a3.log");
        try {
            // Before attach the response lacks the X-Protected-By header, whose presence later
            // shows that the agent is active.
            assertFalse(echo(url).contains("X-Protected-By"));
            // a refused attach leaves the target running
            assertTrue(run(AgentRun.JAVA, "-jar", CONTROLLER, "attach", pid, agent, "namespace=default")
                    .contains("AgentInitializationException"));
            // recv and send are fresh free ports, which the controller then uses to talk to this
            // agent.
            run(AgentRun.JAVA, "-jar", CONTROLLER, "attach", pid, agent, "namespace=a3;zmq.recv=" + recv + ";zmq.send=" + send);
            // deploy_type is the ordinal of the launch mode: 1 is ATTACH
            assertTrue(run(AgentRun.JAVA, "-jar", CONTROLLER, "--recv", recv, "--send", send, "--seconds", "8")
                    .contains("\"deploy_type\":1"));
            assertTrue(AgentRun.read(log).contains("loaded 13 REQUIRED modules"));
            assertTrue(new File(runtime, "runtime.lock").exists());
            assertTrue(echo(url).contains("X-Protected-By"));
            // A thread named lrasp-zmqSender in the target shows that the agent's messaging is
            // running.
            assertTrue(run(JCMD, pid, "Thread.print").contains("\"lrasp-zmqSender\""));

            // Uninstalling a namespace that is not installed changes nothing, so the header is
            // still present afterwards.
            run(AgentRun.JAVA, "-jar", CONTROLLER, "attach", pid, agent, "uninstall=nosuch");
            assertTrue(echo(url).contains("X-Protected-By"));
            run(AgentRun.JAVA, "-jar", CONTROLLER, "attach", pid, agent, "uninstall=a3");
            final String plain = echo(url);
            assertTrue(plain.startsWith("200") && !plain.contains("X-Protected-By"));
            // every step of the uninstall logs "... failed" when it goes wrong
            final String uninstalled = AgentRun.read(log);
            assertTrue(uninstalled.contains("module[id=catalina] unloaded.") && !uninstalled.contains(" failed"));
            assertFalse(runtime.exists());
            assertFalse(new File(home, "logs/lrasp-uninstall-error.log").exists());
            final String threads = run(JCMD, pid, "Thread.print");
            // The presence of Attach Listener shows that jcmd produced a thread dump at all, which
            // gives meaning to the check that no thread named lrasp- remains.
            assertTrue(threads.contains("\"Attach Listener\"") && !threads.contains("\"lrasp-"));
        } finally {
            // destroy asks the host to end; if it has not ended after 20 seconds, it is killed
            // forcibly.
            host.destroy();
            if (!host.waitFor(20, TimeUnit.SECONDS)) {
                host.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
            }
        }
    }

    private static String echo(String url) throws Exception {
        // Makes up to 101 attempts, 200 ms apart, and rethrows the last IOException, so a host
        // that is still starting has about 20 seconds to begin answering.
        for (int i = 0; ; i++) {
            try {
                return AgentRun.http("GET", url, null, null);
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    private static String run(String... command) throws Exception {
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to the end before waiting, so a command that fills its pipe cannot stall.
        // The exit status is not checked.
        final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor(60, TimeUnit.SECONDS);
        return out;
    }
}
