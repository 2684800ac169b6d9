/*
 * Tests ConfigUtils loaders against an in-memory class loader that serves fixed text only under
 * the resource name "cfg". The loaded values land in configuration that the static getConfig reads
 * back, so each test keeps to its own key prefix (t1., t2.).
 */
package com.garsadex.lrasp.module.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.garsadex.lrasp.api.policy.PolicyAction;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ConfigUtilsTest {

    /**
     * Serves the given text as the resource "cfg".
     */
    static ClassLoader loader(final String text) {
        // Only getResourceAsStream is overridden, so every name other than "cfg" yields null, just
        // like a missing resource.
        return new ClassLoader(null) {
            @Override
            public InputStream getResourceAsStream(String name) {
                return "cfg".equals(name) ? new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)) : null;
            }
        };
    }

    @Test
    public void checkerHandlerTypesValuesByKeySuffixAndDropsAmpersandValues() {
        // The expected types follow the key suffix: Enable gives a Boolean, action gives a
        // PolicyAction ("Block" becomes BLOCK), length gives an Integer, and any other key gives a
        // String. Values starting with & are not stored at all, whatever the suffix.
        ConfigUtils.loadProperties(loader("t1.xss.Enable=true\nt1.sqli.action=Block\nt1.body.length=64\n"
                + "t1.plain=text\nt1.skipped=&ref\nt1.skipped.size=&ref\n"), "cfg", ConfigUtils.defaultCheckerPropertiesHandler);

        assertEquals(Boolean.TRUE, ConfigUtils.getConfig("t1.xss.Enable"));
        assertEquals(PolicyAction.BLOCK, ConfigUtils.getConfig("t1.sqli.action"));
        assertEquals(64, ConfigUtils.getConfig("t1.body.length"));
        assertEquals("text", ConfigUtils.getConfig("t1.plain"));
        assertNull(ConfigUtils.getConfig("t1.skipped"));
        assertNull(ConfigUtils.getConfig("t1.skipped.size"));
    }

    @Test
    public void lineHandlersSkipCommentsAndStopAtBreak() {
        // Expected result: the empty line and the line starting with # are skipped. "  #kept"
        // stays whole because it starts with spaces, and the \r of "b\r\n" is dropped.
        ConfigUtils.loadStringListConfig(loader("a\n\n# note\n  #kept\nb\r\n"), "t2.list", "cfg");
        assertEquals(Arrays.asList("a", "  #kept", "b"), ConfigUtils.getConfig("t2.list"));

        // The callback returns ConfigUtils.BREAK for "stop", which ends the reading, so k2=v2 is
        // never seen. Every other line is split on = into an entry, so only k1 reaches the map.
        ConfigUtils.loadCustomLinedMapConfig(loader("k1=v1\nstop\nk2=v2\n"), "t2.map", "cfg", "", "",
                new Callback<String, Object>() {
                    public Object call(String line) {
                        if ("stop".equals(line)) {
                            return ConfigUtils.BREAK;
                        }
                        final String[] pair = line.split("=");
                        return ConfigUtils.newEntry(pair[0], pair[1]);
                    }
                });
        assertEquals(Collections.singletonMap("k1", "v1"), ConfigUtils.getConfig("t2.map"));

        // Nothing is served under "none". contains is expected to answer false for whatever
        // getConfig then returns, without throwing.
        ConfigUtils.loadStringListConfig(loader(""), "t2.missing", "none");
        assertFalse(ConfigUtils.contains(ConfigUtils.getConfig("t2.missing"), "a"));
    }
}
