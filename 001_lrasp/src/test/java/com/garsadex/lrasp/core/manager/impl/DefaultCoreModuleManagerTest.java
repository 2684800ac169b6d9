/*
 * Tests DefaultCoreModuleManager against a temporary sandbox home. Setup compiles a provider class
 * and four module classes with the system Java compiler and packs each into its own jar with a
 * service entry. The jars go under provider/, module/ and lrasp-module/, and the manager is
 * started with an Instrumentation that does nothing. Setup then waits for user module loading to
 * finish. The test checks the module type for each directory, the provider's refusal of the jar
 * named "bad" under sign check, the ThreadLocals injected into every module, and the order of
 * lifecycle callbacks.
 */
package com.garsadex.lrasp.core.manager.impl;

import com.garsadex.lrasp.api.GlobalRaspStatus;
import com.garsadex.lrasp.api.Module;
import com.garsadex.lrasp.api.ModuleType;
import com.garsadex.lrasp.core.CoreConfigure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Module manager on a temporary home with module and provider jars compiled here.
 */
public class DefaultCoreModuleManagerTest {

    private static final String MODULE_SOURCE = "package t;\n"
            + "import com.garsadex.lrasp.api.*; import com.garsadex.lrasp.api.Module;\n"
            + "import com.garsadex.lrasp.api.resource.*; import java.util.*;\n"
            + "@Information(id = \"ID\") public class CLS extends ModuleLifecycleAdapter implements Module {\n"
            + "  @Resource ModuleManager moduleManager; @Resource ConfigInfo configInfo; @Resource org.slf4j.Logger logger;\n"
            + "  @Resource ThreadLocal<HashMap<String, Object>> requestContextCache; @Resource ThreadLocal<Boolean> enableHook;\n"
            + "  List<String> calls = new ArrayList<String>();\n"
            + "  public void onLoad() { calls.add(\"load\"); } public void onActive() { calls.add(\"active\"); }\n"
            + "  public void onFrozen() { calls.add(\"frozen\"); } public void onUnload() { calls.add(\"unload\"); }\n"
            + "  public void loadCompleted() { calls.add(\"completed\"); }\n"
            + "  public void onJarUnLoadCompleted() { calls.add(\"jarUnloaded\"); }\n}\n";

    /**
     * A jar-loading chain that throws for any jar whose file name starts with "bad", but only
     * while the injected configuration has sign check enabled.
     */
    private static final String PROVIDER_SOURCE = "package p;\n"
            + "import com.garsadex.lrasp.api.*;\n"
            + "public class Refuse implements com.garsadex.lrasp.provider.api.ModuleJarLoadingChain {\n"
            + "  @Resource private com.garsadex.lrasp.api.resource.ConfigInfo cfg;\n"
            + "  public void loading(java.io.File jar) throws Throwable {\n"
            + "    if (cfg.enableSignCheck() && jar.getName().startsWith(\"bad\"))\n"
            + "      throw new ModuleException(\"provider\", ModuleException.ErrorCode.MODULE_LOAD_ERROR);\n  }\n}\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DefaultCoreModuleManager manager;

    @Before
    public void setUp() throws Exception {
        File home = tmp.getRoot();
        File src = tmp.newFolder("src");
        File classes = tmp.newFolder("classes");
        write(new File(src, "p/Refuse.java"), PROVIDER_SOURCE);
        // The ids sys, a, b and bad produce the classes Msys, Ma, Mb and Mbad.
        for (String id : Arrays.asList("sys", "a", "b", "bad")) {
            write(new File(src, "t/M" + id + ".java"), MODULE_SOURCE.replace("ID", id).replace("CLS", "M" + id));
        }
        // The compile class path is the location holding the Module API plus the one holding
        // slf4j's Logger, which the sources reference.
        String classPath = location(Module.class) + File.pathSeparator + location(Logger.class);
        List<String> args = new java.util.ArrayList<String>(Arrays.asList("-d", classes.getPath(), "-cp", classPath));
        args.add(new File(src, "p/Refuse.java").getPath());
        for (String id : Arrays.asList("sys", "a", "b", "bad")) {
            args.add(new File(src, "t/M" + id + ".java").getPath());
        }
        // run returns 0 on success; the null streams fall back to System in, out and err.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));

        // The service entry registers Refuse as a ModuleJarLoadingChain for the provider
        // directory.
        jar(new File(home, "provider/provider.jar"), classes, "p/Refuse",
                "com.garsadex.lrasp.provider.api.ModuleJarLoadingChain");
        // sys sits in the system_module directory, while a, b and bad sit in the user_module
        // directory.
        jar(new File(home, "module/sys.jar"), classes, "t/Msys", Module.class.getName());
        jar(new File(home, "lrasp-module/a.jar"), classes, "t/Ma", Module.class.getName());
        jar(new File(home, "lrasp-module/b.jar"), classes, "t/Mb", Module.class.getName());
        jar(new File(home, "lrasp-module/bad.jar"), classes, "t/Mbad", Module.class.getName());

        String h = home.getPath();
        // sign_check=true turns on the provider's refusal check.
        CoreConfigure cfg = CoreConfigure.toConfigure(";cfg=" + h + "/cfg;system_module=" + h + "/module;launch_mode=agent;"
                + "sandbox_home=" + h + ";user_module=" + h + "/lrasp-module;optional_module=" + h + "/optional-module;"
                + "provider=" + h + "/provider;namespace=test;sign_check=true;", h + "/cfg/lrasp.properties");
        manager = new DefaultCoreModuleManager(cfg, instrumentation());
        // Loading runs asynchronously, so setup polls every 50 ms, up to 200 times (about 10 s),
        // then asserts that loading finished.
        manager.resetWithUserModuleAsync();
        for (int i = 0; i < 200 && !GlobalRaspStatus.isLoadUserModuleInitDone(); i++) {
            Thread.sleep(50);
        }
        assertTrue(GlobalRaspStatus.isLoadUserModuleInitDone());
    }

    @After
    public void tearDown() {
        // Tears down the manager after each test, before the temporary folder is removed.
        manager.destroy();
    }

    @Test
    public void loadsByDirectorySkipsRefusedJarAndSharesThreadLocals() throws Exception {
        // Three modules: sys, a and b; the provider refused bad.jar.
        assertEquals(3, manager.list().size());
        assertEquals(ModuleType.SYSTEM, manager.getModuleType("sys"));
        // The module's type follows its directory: module/ gives SYSTEM and lrasp-module/ gives
        // REQUIRED.
        assertEquals(ModuleType.REQUIRED, manager.getModuleType("a"));
        assertFalse(manager.isLoaded("bad"));

        Module a = manager.get("a");
        Module b = manager.get("b");
        // The injected ModuleManager is this very manager instance.
        assertSame(manager, field(a, "moduleManager"));
        ThreadLocal<HashMap<String, Object>> cache = (ThreadLocal<HashMap<String, Object>>) field(a, "requestContextCache");
        ThreadLocal<Boolean> enableHook = (ThreadLocal<Boolean>) field(a, "enableHook");
        // Both modules receive the same ThreadLocal instances, so per-thread request state is
        // shared between them.
        assertSame(cache, field(b, "requestContextCache"));
        assertSame(enableHook, field(b, "enableHook"));
        // On a fresh thread, the cache starts as an empty map and the hook flag starts as false.
        assertTrue(cache.get().isEmpty());
        assertFalse(enableHook.get());
        // Loading runs onLoad, then onActive, then loadCompleted; no frozen or unload callback has
        // happened yet.
        assertEquals(Arrays.asList("load", "active", "completed"), field(a, "calls"));
    }

    /**
     * forceAccess=true lets the test read the modules' package-private fields, whose classes come
     * from another loader.
     */
    private static Object field(Object target, String name) throws IllegalAccessException {
        return FieldUtils.readField(target, name, true);
    }

    /**
     * Returns the jar or directory that the class was loaded from, as a file path.
     */
    private static String location(Class<?> clazz) throws Exception {
        return new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }

    /**
     * Writes a jar holding one class entry and one META-INF/services file that lists that class,
     * which is the form ServiceLoader reads.
     */
    private static void jar(File jarFile, File classes, String className, String service) throws Exception {
        jarFile.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jarFile));
        out.putNextEntry(new JarEntry(className + ".class"));
        out.write(Files.readAllBytes(new File(classes, className + ".class").toPath()));
        out.putNextEntry(new JarEntry("META-INF/services/" + service));
        // The service file needs the dotted binary name, so "t/Ma" becomes "t.Ma".
        out.write(className.replace('/', '.').getBytes("UTF-8"));
        out.close();
    }

    /**
     * An Instrumentation that changes nothing: false, 0, empty arrays or null.
     */
    private static Instrumentation instrumentation() {
        return (Instrumentation) Proxy.newProxyInstance(Instrumentation.class.getClassLoader(),
                new Class<?>[]{Instrumentation.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        Class<?> type = method.getReturnType();
                        // Decides the answer by return type: boolean gives false, long gives 0, an
                        // array type gives an empty array of its component type, and anything
                        // else, void included, gives null.
                        if (type == boolean.class) {
                            return false;
                        } else if (type == long.class) {
                            return 0L;
                        } else if (type.isArray()) {
                            return Array.newInstance(type.getComponentType(), 0);
                        }
                        return null;
                    }
                });
    }
}
