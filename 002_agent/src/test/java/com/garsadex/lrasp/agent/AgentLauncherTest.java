/*
 * Tests AgentLauncher's feature-string parser and its relative-path helper. The parser is private
 * and static, so the test reaches it by reflection.
 */
package com.garsadex.lrasp.agent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.*;

public class AgentLauncherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void featureStringParsing() throws Exception {
        // toFeatureMap is private, so it must be made accessible; it is static, so invoke takes a
        // null receiver.
        Method toFeatureMap = AgentLauncher.class.getDeclaredMethod("toFeatureMap", String.class);
        toFeatureMap.setAccessible(true);
        Map<String, String> expected = new LinkedHashMap<String, String>();
        expected.put("home", "/x/lrasp");
        expected.put("namespace", "demo");
        // Trace: quotes around values are stripped, and the later namespace="demo" replaces
        // "default". "bad" has no '=', "a=b=c" has two, and " =v" has a blank key, so all three
        // are dropped.
        assertEquals(expected, toFeatureMap.invoke(null,
                "home='/x/lrasp';namespace=default;bad;a=b=c; =v;namespace=\"demo\""));
        // A string of only spaces gives an empty map.
        assertTrue(((Map<?, ?>) toFeatureMap.invoke(null, "  ")).isEmpty());
    }

    @Test
    public void relativePath() {
        String home = tmp.getRoot().getAbsolutePath();
        // The result uses the platform separator and has no leading separator.
        assertEquals("lib" + File.separator + "lrasp-agent-loader.jar",
                AgentLauncher.getRelativePath(home + File.separator + "lib" + File.separator + "lrasp-agent-loader.jar", home));
        try {
            // A path outside home is rejected with IllegalArgumentException.
            AgentLauncher.getRelativePath(File.separator + "elsewhere", home);
            fail();
        } catch (IllegalArgumentException expected) {
            // not under home
        }
    }
}
