package com.garsadex.lrasp.it;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * A: the agent's start, refusals, attach and uninstall on real JVMs with the built home.
 */
public class AgentLifecycleTest {

    @Test
    public void startWithApplication() throws Exception {
        final int port = AgentRun.freePort();
        final AgentRun run = new AgentRun(AgentRun.HOME, "a1", "",
                "-jar", AgentRun.hostJar("tomcat").getPath(), String.valueOf(port));
        final File runtime = new File(AgentRun.HOME, "runtime/" + run.pid() + ".a1");
        try {
            assertTrue(run.waitLog("loaded 13 REQUIRED modules", 30));
            final String log = AgentRun.read(run.log());
            assertTrue(log.contains("start success"));
            assertTrue(log.contains("loaded 3 SYSTEM modules"));
            assertTrue(new File(runtime, "runtime.lock").exists());
        } finally {
            run.stop();
        }
        assertFalse(runtime.exists());
    }
}
