package com.garsadex.lrasp.agent.loader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.Assert.*;

public class AgentLibLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File home;

    @Before
    public void setUp() throws Exception {
        home = tmp.newFolder("home");
        // 运行期目录只初始化一次, 每个测试用自己的home
        setStatic("runtimeNamespacePath", null);
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = AgentLibLoader.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object callStatic(String name, Class<?> type, Object arg) throws Exception {
        Method method = type == null
                ? AgentLibLoader.class.getDeclaredMethod(name)
                : AgentLibLoader.class.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return type == null ? method.invoke(null) : method.invoke(null, arg);
    }

    private Map<String, String> features(String namespace) {
        Map<String, String> featureMap = new HashMap<String, String>();
        featureMap.put("home", home.getAbsolutePath());
        featureMap.put("task_id", "t1");
        if (null != namespace) {
            featureMap.put("namespace", namespace);
        }
        return featureMap;
    }

    /** install fails, leaves no runtime dir, and returns the error.log line */
    private String failedInstall(Map<String, String> featureMap) throws Exception {
        try {
            AgentLibLoader.install(featureMap, null, "agent");
            fail("install should fail");
        } catch (RuntimeException expected) {
            // logged below
        }
        assertFalse(new File(AgentLibLoader.getRuntimeNamespacePath()).exists());
        List<String> lines = Files.readAllLines(new File(home, "logs/error.log").toPath(), StandardCharsets.UTF_8);
        return lines.get(lines.size() - 1);
    }

    @Test
    public void noNamespaceLogsCode2() throws Exception {
        assertTrue(failedInstall(features(null)).matches("t1\\|\\d+\\|2\\|no namespace specified.*"));
    }

    @Test
    public void missingCoreJarLogsCode3() throws Exception {
        String line = failedInstall(features("demo"));
        assertTrue(line, line.matches("t1\\|\\d+\\|3\\|missing .*lrasp-core\\.jar"));
    }

    @Test
    public void listedJvmVersionIsRefusedWithCode1() throws Exception {
        File cfg = new File(home, "cfg");
        assertTrue(cfg.mkdirs());
        // 各行直接拼接, 以;分隔, 两端空白去掉
        Files.write(new File(cfg, "version-check.properties").toPath(),
                ("1.5.0;\n  " + System.getProperty("java.version") + " ;").getBytes(StandardCharsets.UTF_8));
        String line = failedInstall(features("demo"));
        assertTrue(line, line.matches("t1\\|\\d+\\|1\\|java version not supported.*"));
    }

    @Test
    public void jvmMajorVersion() throws Exception {
        String saved = System.getProperty("java.specification.version");
        try {
            System.setProperty("java.specification.version", "1.8");
            assertEquals(8, callStatic("getJvmMajorVersion", null, null));
            System.setProperty("java.specification.version", "17");
            assertEquals(17, callStatic("getJvmMajorVersion", null, null));
            System.setProperty("java.specification.version", "x");
            assertEquals(6, callStatic("getJvmMajorVersion", null, null));
        } finally {
            System.setProperty("java.specification.version", saved);
        }
    }

    @Test
    public void windowsHomeForm() throws Exception {
        Field os = AgentLibLoader.class.getDeclaredField("OS");
        os.setAccessible(true);
        Object saved = os.get(null);
        Map<String, String> featureMap = new HashMap<String, String>();
        featureMap.put("home", "/c/work/lrasp");
        try {
            os.set(null, "windows 10");
            assertEquals("c:/work/lrasp", callStatic("getSandboxHome", Map.class, featureMap));
            os.set(null, "linux");
            assertEquals("/c/work/lrasp", callStatic("getSandboxHome", Map.class, featureMap));
        } finally {
            os.set(null, saved);
        }
    }

    @Test
    public void sweepKeepsLockedDirAndRemovesStaleOne() throws Exception {
        AgentLibLoader.initRuntimeVariable(features("demo"));
        File runtime = new File(AgentLibLoader.getRuntimeNamespacePath()).getParentFile();
        File stale = new File(runtime, "1.old");
        File live = new File(runtime, "2.live");
        assertTrue(stale.mkdirs() && live.mkdirs());
        assertTrue(new File(stale, "runtime.lock").createNewFile());
        RandomAccessFile held = new RandomAccessFile(new File(live, "runtime.lock"), "rw");
        try {
            FileLock lock = held.getChannel().lock();
            AgentLibLoader.cleanRuntimeNameSpacePath();
            assertFalse(stale.exists());
            assertTrue(live.exists());
            lock.release();
        } finally {
            held.close();
        }
    }

    @Test
    public void sandboxLoaderPrefersCopiedJars() throws Exception {
        String name = FileLockUtils.class.getName();
        String resource = name.replace('.', '/') + ".class";
        File jar = tmp.newFile("core.jar");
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
        File rt = new File(home, "runtime/1.demo");
        SandboxClassLoader loader = new SandboxClassLoader("demo",
                jar.getPath(), rt + "/lib/core/lrasp-core.jar",
                jar.getPath(), rt + "/lib/core/8/lrasp-worker-zmq.jar");
        try {
            assertSame(loader, loader.loadClass(name).getClassLoader());
            assertTrue(loader.getResource(resource).toString().contains("1.demo/lib/core/lrasp-core.jar"));
            assertTrue(loader.getResources(resource).nextElement().toString().contains("1.demo/lib/core/"));
            assertTrue(new File(rt, "lib/core/8/lrasp-worker-zmq.jar").isFile());
        } finally {
            loader.closeIfPossible();
        }
    }
}
