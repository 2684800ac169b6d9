/*
 * Self-attaches to obtain an Instrumentation, puts the spy classes on the bootstrap path, and
 * installs SandboxWeaver once for the class. Each test then registers watches through a
 * DefaultModuleEventWatcher in its own namespace, calls the woven code, checks the recorded events
 * or advice, and removes its watches in a finally block. The tests cover nested-call advice
 * chains, per-namespace call quotas, opting in to bootstrap classes, and a class whose definition
 * is in progress while a watch is being set up.
 */
package com.garsadex.lrasp.core.enhance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsadex.lrasp.api.event.Event;
import com.garsadex.lrasp.api.listener.EventListener;
import com.garsadex.lrasp.api.listener.ext.Advice;
import com.garsadex.lrasp.api.listener.ext.AdviceListener;
import com.garsadex.lrasp.api.listener.ext.EventWatchBuilder;
import com.garsadex.lrasp.api.listener.ext.QuotasCounterManager;
import com.garsadex.lrasp.core.manager.impl.DefaultModuleEventWatcher;
import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Weaves real classes in this JVM: an Instrumentation comes from attaching a manifest-only agent jar
 * to the test JVM itself, and the spy jar built by 020_spy goes onto the bootstrap path.
 */
public class SandboxWeaverTest {

    /**
     * Set by agentmain during attachSelf and shared by every test.
     */
    private static Instrumentation inst;

    /**
     * The weaving target for the chain and quota tests, matched by the pattern "$Targe?".
     */
    public static class Target {
        public int add(int a, int b) {
            return a + b;
        }

        public int outer() {
            return inner();
        }

        public int inner() {
            return 1;
        }
    }

    /**
     * Loaded only by the isolated URLClassLoader in the loading test, so that its definition can
     * be held mid-flight.
     */
    public static class Loading {
        public int one() {
            return 1;
        }
    }

    /**
     * Named as Agent-Class in the jar manifest, so the JVM calls it when loadAgent runs against
     * this process.
     */
    public static void agentmain(String args, Instrumentation instrumentation) {
        inst = instrumentation;
    }

    @BeforeClass
    public static void attachSelf() throws Exception {
        // starts the quota timer now, so its first reset is long done when quotas are checked
        QuotasCounterManager.isTimerStarted();
        // The jar holds only a manifest, because its Agent-Class is this test class, which is
        // already on the class path.
        final File agentJar = File.createTempFile("lrasp-weave-test", ".jar");
        agentJar.deleteOnExit();
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Agent-Class", SandboxWeaverTest.class.getName());
        // Without this attribute the Instrumentation could not retransform classes that are
        // already loaded, such as Target and Thread.
        manifest.getMainAttributes().putValue("Can-Retransform-Classes", "true");
        new JarOutputStream(new FileOutputStream(agentJar), manifest).close();
        // The runtime name has the form "pid@host", and its first part is the process id to attach
        // to.
        final VirtualMachine vm = VirtualMachine.attach(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
        // inst is set once this call has returned, and the steps below depend on it.
        vm.loadAgent(agentJar.getPath());
        vm.detach();

        // The path is relative to the working directory, which must be this module's directory.
        File spyJar = new File("../020_spy/target/lrasp-spy.jar");
        if (!spyJar.isFile()) {
            // a reactor run up to the test phase has compiled the spy but not packaged it yet
            spyJar = File.createTempFile("lrasp-spy", ".jar");
            spyJar.deleteOnExit();
            final JarOutputStream jar = new JarOutputStream(new FileOutputStream(spyJar));
            final File spyClasses = new File("../020_spy/target/classes/java/com/garsadex/lrasp/spy");
            for (File spyClass : spyClasses.listFiles()) {
                // Entries keep the java/com/garsadex/lrasp/spy/ prefix that the class files have
                // under the classes directory.
                jar.putNextEntry(new JarEntry("java/com/garsadex/lrasp/spy/" + spyClass.getName()));
                jar.write(Files.readAllBytes(spyClass.toPath()));
            }
            jar.close();
        }
        // With the spy on the bootstrap path, woven code in any loader, bootstrap classes such as
        // Thread included, can reach it.
        inst.appendToBootstrapClassLoaderSearch(new JarFile(spyJar));
        // The weaver is installed only after the spy is reachable.
        SandboxWeaver.install(inst);
    }

    /**
     * The '?' matches one character, so the pattern names exactly the nested class Target.
     */
    private static EventWatchBuilder.IBuildingForBehavior onTarget(DefaultModuleEventWatcher watcher, String behavior) {
        return new EventWatchBuilder(watcher).onClass(SandboxWeaverTest.class.getName() + "$Targe?").onBehavior(behavior);
    }

    /**
     * Records only each event's type, in the order the events arrive.
     */
    private static EventListener recorder(final List<Object> events) {
        return new EventListener() {
            @Override
            public void onEvent(Event event) {
                events.add(event.type);
            }
        };
    }

    /**
     * outer's before hook attaches "outer-task" under the mark "outer". When inner returns,
     * outer's advice is still on the chain, so both afterReturning calls find that advice.
     */
    @Test
    public void nestedCallFindsMarkedAdviceOnChain() {
        final DefaultModuleEventWatcher watcher = new DefaultModuleEventWatcher(inst, "weave-chain");
        final List<Object> found = new ArrayList<Object>();
        // Chaining onBehavior a second time watches both outer and inner with the same listener.
        onTarget(watcher, "outer").onBehavior("inner").onWatch(new AdviceListener() {
            @Override
            protected void before(Advice advice) {
                if (advice.getBehavior().getName().equals("outer")) {
                    advice.attach("outer-task", "outer");
                }
            }

            @Override
            protected void afterReturning(Advice advice) {
                for (Advice marked : advice.listHasMarkOnChain("outer")) {
                    found.add(advice.getBehavior().getName() + ":" + marked.attachment());
                }
            }
        });
        try {
            new Target().outer();
            // inner returns before outer, so its entry comes first, and both entries carry outer's
            // attachment.
            assertEquals(Arrays.<Object>asList("inner:outer-task", "outer:outer-task"), found);
        } finally {
            watcher.deleteAll();
        }
    }

    @Test
    public void quotaSkipsCallsOverTheLimit() {
        final DefaultModuleEventWatcher watcher = new DefaultModuleEventWatcher(inst, "weave-quota");
        final List<Object> events = new ArrayList<Object>();
        // Only BEFORE and RETURN events are delivered to the recorder.
        onTarget(watcher, "add").onWatch(recorder(events), Event.Type.BEFORE, Event.Type.RETURN);
        // A quota of 1 for this namespace: the first call is reported and the second is over the
        // limit.
        QuotasCounterManager.setMaxCount("weave-quota", 1);
        try {
            new Target().add(1, 1);
            new Target().add(1, 1);
            // One BEFORE and one RETURN show that the second call to add produced no events.
            assertEquals(Arrays.<Object>asList(Event.Type.BEFORE, Event.Type.RETURN), events);
        } finally {
            watcher.deleteAll();
        }
    }

    @Test
    public void bootstrapClassIsWovenOnlyWhenIncluded() throws Exception {
        final DefaultModuleEventWatcher watcher = new DefaultModuleEventWatcher(inst, "weave-jdk");
        // Without includeBootstrap, the watch on java.lang.Thread leaves that class alone.
        new EventWatchBuilder(watcher).onClass("java.lang.Thread").onBehavior("run").withEmptyParameterTypes()
                .onWatch(recorder(new ArrayList<Object>()), Event.Type.BEFORE);
        // cCnt is 0 here and becomes 1 once includeBootstrap is added, which ties it to whether
        // Thread was picked up.
        assertEquals(0, watcher.cCnt());

        final List<Object> targets = new ArrayList<Object>();
        new EventWatchBuilder(watcher).onClass("java.lang.Thread").includeBootstrap().onBehavior("run").withEmptyParameterTypes()
                .onWatch(new AdviceListener() {
                    @Override
                    protected void before(Advice advice) {
                        // before runs on whichever thread enters Thread.run, so the list needs the
                        // lock that the test thread also takes to read it.
                        synchronized (targets) {
                            targets.add(advice.getTarget());
                        }
                    }
                });
        try {
            assertEquals(1, watcher.cCnt());
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                }
            });
            thread.start();
            thread.join();
            synchronized (targets) {
                // The check uses contains rather than an exact list, because other threads that
                // run while the watch is active also add their targets.
                assertTrue(targets.contains(thread));
            }
        } finally {
            watcher.deleteAll();
        }
    }

    /**
     * A class whose loading started before a watch and ends after the watch looked at the loaded classes is woven once
     * it is defined: a transformer after the weaver holds the definition until the watch waits for it.
     */
    @Test
    public void classDefinedWhileWatchingIsWoven() throws Exception {
        final String name = SandboxWeaverTest.class.getName() + "$Loading";
        final CountDownLatch transformed = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Holds the first definition of Loading (a null classBeingRedefined rules out
        // retransformation), signals that it has arrived, then waits up to 10 s for the release.
        final ClassFileTransformer holder = new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                    ProtectionDomain protectionDomain, byte[] classfileBuffer) {
                if (null == classBeingRedefined && name.replace('.', '/').equals(className)) {
                    transformed.countDown();
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                }
                return null;
            }
        };
        // Added after the weaver installed in attachSelf, so it runs after the weaver on the same
        // definition.
        inst.addTransformer(holder, true);
        // With a null parent, Loading is defined by this loader from the test classes, not taken
        // from the application loader; the path again assumes the module's directory.
        final URLClassLoader loader = new URLClassLoader(new URL[]{new File("target/test-classes").toURI().toURL()}, null);
        final FutureTask<Class<?>> loading = new FutureTask<Class<?>>(new Callable<Class<?>>() {
            @Override
            public Class<?> call() throws Exception {
                return loader.loadClass(name);
            }
        });
        // The loading thread blocks inside the holder until the release.
        new Thread(loading).start();
        final DefaultModuleEventWatcher watcher = new DefaultModuleEventWatcher(inst, "weave-loading");
        final List<Object> events = new ArrayList<Object>();
        try {
            // From here on, Loading is in the middle of being defined and is not yet among the
            // loaded classes.
            assertTrue(transformed.await(10, TimeUnit.SECONDS));
            // The 300 ms delay lets the watch below look at the loaded classes, miss Loading, and
            // start waiting before the definition finishes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ignored) {
                    }
                    release.countDown();
                }
            }).start();
            // This watch is registered while the definition of Loading is still held.
            new EventWatchBuilder(watcher).onClass(name).onBehavior("one").onWatch(recorder(events), Event.Type.BEFORE);
            final Class<?> clazz = loading.get(10, TimeUnit.SECONDS);
            // Calling one must produce exactly one BEFORE event, which proves that the late
            // definition was woven.
            clazz.getMethod("one").invoke(clazz.newInstance());
            assertEquals(Arrays.<Object>asList(Event.Type.BEFORE), events);
        } finally {
            // Releasing again in finally keeps the loading thread from hanging if an assertion
            // fails; removing the holder keeps it out of the other tests.
            release.countDown();
            inst.removeTransformer(holder);
            watcher.deleteAll();
            loader.close();
        }
    }
}
