package com.garsadex.lrasp.agent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.Assert.*;

public class AgentLauncherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void featureStringParsing() throws Exception {
        Method toFeatureMap = AgentLauncher.class.getDeclaredMethod("toFeatureMap", String.class);
        toFeatureMap.setAccessible(true);
        Map<String, String> expected = new LinkedHashMap<String, String>();
        expected.put("home", "/x/lrasp");
        expected.put("namespace", "demo");
        assertEquals(expected, toFeatureMap.invoke(null,
                "home='/x/lrasp';namespace=default;bad;a=b=c; =v;namespace=\"demo\""));
        assertTrue(((Map<?, ?>) toFeatureMap.invoke(null, "  ")).isEmpty());
    }

    @Test
    public void relativePath() {
        String home = tmp.getRoot().getAbsolutePath();
        assertEquals("lib" + File.separator + "lrasp-agent-loader.jar",
                AgentLauncher.getRelativePath(home + File.separator + "lib" + File.separator + "lrasp-agent-loader.jar", home));
        try {
            AgentLauncher.getRelativePath(File.separator + "elsewhere", home);
            fail();
        } catch (IllegalArgumentException expected) {
            // not under home
        }
    }

    @Test
    public void agentClassLoaderPrefersRuntimeCopy() throws Exception {
        String name = AgentLauncher.class.getName();
        String resource = name.replace('.', '/') + ".class";
        File jar = tmp.newFile("lrasp-agent-loader.jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        InputStream in = getClass().getClassLoader().getResourceAsStream(resource);
        try {
            out.putNextEntry(new JarEntry(resource));
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        File copy = new File(tmp.getRoot(), "runtime/1.demo/lib/lrasp-agent-loader.jar");
        AgentClassLoader loader = new AgentClassLoader("demo", jar.getPath(), copy.getPath());
        try {
            assertTrue(copy.isFile());
            // the class is also on the test class path; the copy wins
            assertSame(loader, loader.loadClass(name).getClassLoader());
        } finally {
            loader.closeIfPossible();
        }
    }
}
