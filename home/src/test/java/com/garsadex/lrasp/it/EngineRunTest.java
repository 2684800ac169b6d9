/*
 * Starts the Greeter host with the agent on fresh copies of the built home and checks module
 * loading through the agent's log. One test compiles GreetModule into an unsigned jar, turns off
 * signature checks and compares the Greeter's replies with and without the module. The other
 * spoils one signature and deletes another, and expects both jars refused.
 */
package com.garsadex.lrasp.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Test;

/**
 * The core engine through the real start: a test module (src/test/module) watching the Greeter, and
 * signed module jars (G1).
 */
public class EngineRunTest {

    @Test
    public void moduleWatchesTheProgramUntilUnloaded() throws Exception {
        final File home = AgentRun.copyHome();
        // Written into lrasp-module, so the agent loads it along with the built modules.
        AgentRun.jarTestModule("GreetModule", new File(home, "lrasp-module/greet-module.jar"));
        // the greet module has no signature: sign_check=false lets it load
        final AgentRun run = Greeter.start(home, "demo", "sign_check=false;");
        try {
            assertTrue(run.waitLog("loaded 14 REQUIRED modules", 30));
            final String log = AgentRun.read(run.log());
            assertTrue(log.contains("loaded 3 SYSTEM modules"));
            assertTrue(log.contains("module[id=greet] activated."));
            // Each input gives a before line, a return or throws line, and the final answer.
            // "change" has its argument rewritten, "return" is answered at once, and "bad" and
            // "throw" end in errors.
            assertEquals(Arrays.asList(
                    "before x", "return hello x", "= hello x",
                    "before bad", "throws", "! bad name",
                    "before change", "return hello changed", "= hello changed",
                    "before return", "return at once", "= at once",
                    "before throw", "throws", "! blocked"),
                    Greeter.send(run, "x", "bad", "change", "return", "throw"));

            assertTrue(run.task("module-mgr", "unload", "[\"greet\"]").contains("\"status\":\"SUCCESS\""));
            // Once greet is unloaded, "change" passes straight through and only the plain answer
            // comes back.
            assertEquals(Arrays.asList("= hello change"), Greeter.send(run, "change"));
        } finally {
            run.stop();
        }
    }

    @Test
    public void jarsWithBadOrMissingSignatureAreRefused() throws Exception {
        final File home = AgentRun.copyHome();
        final File modules = new File(home, "lrasp-module");
        // another jar's signature does not match this jar
        Files.copy(new File(modules, "bes-module.jar.asc").toPath(), new File(modules, "jetty-module.jar.asc").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        assertTrue(new File(modules, "resin-module.jar.asc").delete());
        // No options are passed here, so signature checking stays on, unlike the unsigned greet
        // run.
        final AgentRun run = Greeter.start(home, "g1", "");
        try {
            // The two refused jars are not counted among the loaded REQUIRED modules.
            assertTrue(run.waitLog("loaded 11 REQUIRED modules", 30));
            final String log = AgentRun.read(run.log());
            assertTrue(log.contains("jetty-module.jar] refused by provider"));
            assertTrue(log.contains("signature verify failed."));
            assertTrue(log.contains("resin-module.jar] refused by provider"));
            assertTrue(log.contains("signature file not exists."));
        } finally {
            run.stop();
        }
    }
}
