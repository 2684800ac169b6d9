/*
 * Tests private static helpers of AgentLibLoader through reflection, and checks that FileLockUtils
 * refuses a lock that another channel already holds. The system property and the static OS field
 * these helpers read are overridden for the test and restored in finally blocks, so later tests
 * see the original values.
 */
package com.garsadex.lrasp.agent.loader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

public class AgentLibLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Looks up a declared no-argument method when type is null, otherwise a one-parameter method
     * of that type, and invokes it statically; arg is ignored in the no-argument case.
     */
    private static Object callStatic(String name, Class<?> type, Object arg) throws Exception {
        Method method = type == null
                ? AgentLibLoader.class.getDeclaredMethod(name)
                : AgentLibLoader.class.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return type == null ? method.invoke(null) : method.invoke(null, arg);
    }

    @Test
    public void jvmMajorVersion() throws Exception {
        String saved = System.getProperty("java.specification.version");
        try {
            // The test expects "1.8" to map to 8 and "17" to stay 17, and expects a value that
            // does not parse, such as "x", to fall back to 6.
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
            // With an OS name such as "windows 10", the leading "/c/" form is expected to come
            // back as the drive form "c:/"; under "linux" the same path comes back unchanged.
            os.set(null, "windows 10");
            assertEquals("c:/work/lrasp", callStatic("getSandboxHome", Map.class, featureMap));
            os.set(null, "linux");
            assertEquals("/c/work/lrasp", callStatic("getSandboxHome", Map.class, featureMap));
        } finally {
            os.set(null, saved);
        }
    }

    @Test
    public void lockHeldByAnotherStaysWithItsFile() throws Exception {
        final File lock = tmp.newFile("runtime.lock");
        final RandomAccessFile holder = new RandomAccessFile(lock, "rw");
        try {
            // The lock is taken through this separate file channel, so addLock has to fail instead
            // of taking it over.
            holder.getChannel().lock();
            try {
                FileLockUtils.getInstance().addLock(lock.getPath());
                fail();
            } catch (RuntimeException expected) {
                // held by the other side
            }
            // The refused attempt must leave the file of the other holder in place.
            assertTrue(lock.exists());
        } finally {
            // Closing the file also releases the channel lock taken above.
            holder.close();
        }
    }
}
