/*
 * Tests CoreConfigure as read through DefaultConfigInfo. Pairs in the feature string override the
 * properties file. A blank value keeps the file's value. Only the first '=' splits a pair, and a
 * value that is not a number falls back to the caller's default. checkArgs refuses a feature
 * string that has no namespace or has an unknown launch mode.
 */
package com.garsadex.lrasp.core;

import com.garsadex.lrasp.api.resource.ConfigInfo;
import com.garsadex.lrasp.core.manager.impl.DefaultConfigInfo;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CoreConfigureTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a complete feature string with every directory key under home, namespace "demo" and
     * launch_mode "agent", with task_id left blank, then appends the caller's extra pairs.
     */
    static String featureString(String home, String extra) {
        return ";cfg=" + home + "/cfg;system_module=" + home + "/module;launch_mode=agent;sandbox_home=" + home
                + ";user_module=" + home + "/lrasp-module;optional_module=" + home + "/optional-module;provider="
                + home + "/provider;worker=" + home + "/worker;namespace=demo;task_id=;sign_check=true;" + extra;
    }

    @Test
    public void featureStringOverridesPropertiesFile() throws Exception {
        File properties = tmp.newFile("lrasp.properties");
        FileWriter writer = new FileWriter(properties);
        // The file sets a numeric zmq.send and monitor.timer, an agent_id, and a zmq.recv that is
        // not a number.
        writer.write("zmq.send=1111\nmonitor.timer=5000\nagent_id=from-file\nzmq.recv=abc\n");
        writer.close();
        String home = tmp.getRoot().getPath();
        CoreConfigure cfg = CoreConfigure.toConfigure(
                featureString(home, "zmq.send=7582;zmq.private_key=a=b;agent_id=;"), properties.getPath());
        ConfigInfo configInfo = new DefaultConfigInfo(cfg);

        // 7582 from the feature string wins over the file's 1111, and the default of 1 is not
        // used.
        assertEquals(7582, configInfo.getIntValueWithDefault("zmq.send", 1));
        assertEquals(5000, configInfo.getIntValueWithDefault("monitor.timer", 1));
        // a blank value in the feature string leaves the file's value
        assertEquals("from-file", configInfo.getValueWithDefault("agent_id", null));
        // Splitting stops at the first '=', so "zmq.private_key=a=b" keeps "a=b" as its whole
        // value.
        assertEquals("a=b", configInfo.getValueWithDefault("zmq.private_key", null));
        // "abc" is not an int, so the default 7581 is returned.
        assertEquals(7581, configInfo.getIntValueWithDefault("zmq.recv", 7581));
        // A null properties path still gives a usable configuration, and sign checking follows the
        // feature string's "false".
        assertFalse(new DefaultConfigInfo(CoreConfigure.toConfigure(featureString(home, "sign_check=false;"), null))
                .enableSignCheck());
        assertTrue(cfg.checkArgs());
    }

    @Test
    public void checkArgsRefusesMissingNamespaceOrUnknownLaunchMode() {
        String home = tmp.getRoot().getPath();
        // Removing "namespace=demo;" or changing the launch mode to "x" each makes checkArgs
        // return false.
        assertFalse(CoreConfigure.toConfigure(featureString(home, "").replace("namespace=demo;", ""), null).checkArgs());
        assertFalse(CoreConfigure.toConfigure(featureString(home, "").replace("launch_mode=agent", "launch_mode=x"), null)
                .checkArgs());
    }
}
