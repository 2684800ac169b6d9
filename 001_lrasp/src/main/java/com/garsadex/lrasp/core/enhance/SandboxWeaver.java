/*
 * Owns the global watch table and the single ClassFileTransformer. watch and delete add or remove
 * a watch and then retransform the affected classes, and transform reweaves each class against
 * every watch still present. transform also records each first-time load in a bounded queue, which
 * watch reads to catch classes still loading while it scanned. Each Watch is told, per class key,
 * which methods were woven for it. uninstall and delete use those keys to find the classes they
 * must restore.
 */
package com.garsadex.lrasp.core.enhance;

import java.com.garsadex.lrasp.spy.Spy;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.ref.WeakReference;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类织入器：按当前所有观察织入加载或重新转换的类。类不再被任何观察匹配时返回 null，恢复原样。
 * 不织入 Spy 以及由 LRASP 的类加载器（代理、内核）和模块、provider 的类加载器加载的类；BootstrapClassLoader 加载的类
 * 只有声明了 includeBootstrap 的观察才织入。
 */
public class SandboxWeaver implements ClassFileTransformer {

    private static final Logger logger = LoggerFactory.getLogger(SandboxWeaver.class);

    /**
     * Compared against internal names with slashes; LRASP_PACKAGE is compared against a loader's
     * own class name.
     */
    private static final String SPY_PACKAGE = "java/com/garsadex/lrasp/spy/";
    private static final String LRASP_PACKAGE = "com.garsadex.lrasp.";

    private static final SandboxWeaver weaver = new SandboxWeaver();
    /**
     * Read by EventListenerHandler on every woven call through getWatch.
     */
    private static final ConcurrentHashMap<Integer, Watch> watches = new ConcurrentHashMap<Integer, Watch>();
    /**
     * Read and written only inside the synchronized install and uninstall.
     */
    private static boolean isInstalled = false;

    /**
     * 最近开始首次加载的类 {类加载器的弱引用（BootstrapClassLoader 为 null）, 类名, 访问标志（还没有观察时为 null）}：
     * 这样的类可能在观察加入前读过观察，在观察扫描已加载的类之后才定义完成
     */
    private static final LinkedList<Object[]> loadings = new LinkedList<Object[]>();
    /**
     * When the queue grows past this size the oldest entry is dropped, so it holds at most 1024
     * loads.
     */
    private static final int LOADINGS_MAX = 1024;

    /**
     * Classes loaded on this thread by the weaving work itself reach transform again and are
     * passed through unchanged.
     */
    private final ThreadLocal<Boolean> isTransforming = new ThreadLocal<Boolean>();

    private SandboxWeaver() {
    }

    /**
     * 注册类转换器和 Spy 事件处理器，重复调用无效
     */
    public static synchronized void install(Instrumentation inst) {
        if (isInstalled) {
            return;
        }
        Spy.init(EventListenerHandler.getSingleton());
        // Registered with retransformation enabled so watch and delete can rework classes that are
        // already loaded.
        inst.addTransformer(weaver, true);
        isInstalled = true;
    }

    /**
     * 注销类转换器和 Spy 事件处理器，删除所有观察并恢复所有被织入的类
     */
    public static synchronized void uninstall(Instrumentation inst) {
        if (!isInstalled) {
            return;
        }
        isInstalled = false;
        Spy.clean();
        // The transformer is removed before retransforming, so each class gets its bytes without
        // this weaving.
        inst.removeTransformer(weaver);
        final Set<String> classKeys = new HashSet<String>();
        for (Watch watch : watches.values()) {
            // Marked deleted so invocations still in flight stop delivering end events to it.
            watch.setDeleted();
            classKeys.addAll(watch.getWovenClasses().keySet());
        }
        watches.clear();
        retransform(inst, classKeys);
    }

    static Watch getWatch(int watchId) {
        return watches.get(watchId);
    }

    /**
     * 加入观察并重新转换匹配的已加载类，以及最近开始首次加载的匹配的类（等它定义完成）
     */
    public static void watch(Instrumentation inst, Watch watch) {
        // Added before scanning, so classes that load concurrently are woven for it by transform.
        watches.put(watch.getId(), watch);
        final List<Object[]> recentLoadings;
        synchronized (loadings) {
            // A snapshot taken under the lock lets loading threads keep appending while this
            // method iterates.
            recentLoadings = new ArrayList<Object[]>(loadings);
        }
        final Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
        for (Class<?> clazz : inst.getAllLoadedClasses()) {
            if (inst.isModifiableClass(clazz)
                    && !isSandboxClass(clazz.getClassLoader(), clazz.getName().replace('.', '/'))
                    && watch.isMatchClass(clazz.getClassLoader(), clazz.getModifiers(), clazz.getName())) {
                classes.add(clazz);
            }
        }
        for (Object[] loading : recentLoadings) {
            final ClassLoader loader = null == loading[0] ? null : (ClassLoader) ((WeakReference<?>) loading[0]).get();
            final String javaClassName = (String) loading[1];
            // Skips entries whose loader has been collected. A null access flag means no watch
            // existed when the class was read, so matching waits until after the lookup.
            if ((null != loading[0] && null == loader)
                    || (null != loading[2] && !watch.isMatchClass(loader, (Integer) loading[2], javaClassName))) {
                continue;
            }
            try {
                // Passing false runs no static initializer; any lookup failure skips the entry.
                final Class<?> clazz = Class.forName(javaClassName, false, loader);
                if (watch.isMatchClass(loader, clazz.getModifiers(), javaClassName)) {
                    classes.add(clazz);
                }
            } catch (Throwable ignored) {
            }
        }
        // The LinkedHashSet keeps a class found by both scans from being retransformed twice.
        retransform(inst, classes);
    }

    /**
     * 删除观察并重新转换为它织入过的类
     */
    public static void delete(Instrumentation inst, Watch watch) {
        watch.setDeleted();
        watches.remove(watch.getId());
        // The watch is already out of the table, so these classes are rewoven only for the
        // remaining watches.
        retransform(inst, new HashSet<String>(watch.getWovenClasses().keySet()));
    }

    private static void retransform(Instrumentation inst, Set<String> classKeys) {
        if (classKeys.isEmpty()) {
            return;
        }
        final List<Class<?>> classes = new ArrayList<Class<?>>();
        for (Class<?> clazz : inst.getAllLoadedClasses()) {
            // Matched by loader identity plus name, the same key transform records.
            if (classKeys.contains(toClassKey(clazz.getClassLoader(), clazz.getName()))) {
                classes.add(clazz);
            }
        }
        retransform(inst, classes);
    }

    private static void retransform(Instrumentation inst, Collection<Class<?>> classes) {
        for (Class<?> clazz : classes) {
            try {
                // Classes are retransformed one at a time, so one failure is only logged and the
                // rest still proceed.
                inst.retransformClasses(clazz);
            } catch (Throwable cause) {
                logger.warn("retransform class[{}] failed.", clazz.getName(), cause);
            }
        }
    }

    /**
     * 同一个类加载器中的同名类对应同一个类键
     */
    static String toClassKey(ClassLoader loader, String javaClassName) {
        // Example: class Foo in a loader whose identity hash is 1b6d3586 gives Foo@1b6d3586; a
        // bootstrap class gives Foo@bootstrap.
        return javaClassName + "@" + (null == loader ? "bootstrap" : Integer.toHexString(System.identityHashCode(loader)));
    }

    /**
     * Spy，以及由 LRASP 的类加载器或以它为父的类加载器（模块、provider）加载的类
     */
    private static boolean isSandboxClass(ClassLoader loader, String internalClassName) {
        // Only the loader itself and its direct parent are checked.
        return internalClassName.startsWith(SPY_PACKAGE)
                || isSandboxLoader(loader)
                || (null != loader && isSandboxLoader(loader.getParent()));
    }

    private static boolean isSandboxLoader(ClassLoader loader) {
        return null != loader && loader.getClass().getName().startsWith(LRASP_PACKAGE);
    }

    @Override
    public byte[] transform(ClassLoader loader, String internalClassName, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // Calls with no class name, sandbox classes and re-entrant calls on this thread are left
        // unchanged.
        if (null == internalClassName || isSandboxClass(loader, internalClassName) || null != isTransforming.get()) {
            return null;
        }
        isTransforming.set(Boolean.TRUE);
        try {
            final String javaClassName = internalClassName.replace('/', '.');
            // The loader is held weakly so the queue does not keep it alive. The access slot is
            // filled in below only when at least one watch exists.
            final Object[] loading = {null == loader ? null : new WeakReference<ClassLoader>(loader), javaClassName, null};
            // Only first-time loads are queued; retransformations pass a non-null class.
            if (null == classBeingRedefined) {
                synchronized (loadings) {
                    loadings.addLast(loading);
                    if (loadings.size() > LOADINGS_MAX) {
                        loadings.removeFirst();
                    }
                }
            }
            // With no watches nothing is woven, and the queued entry keeps a null access flag.
            if (watches.isEmpty()) {
                return null;
            }
            final ClassReader reader = new ClassReader(classfileBuffer);
            loading[2] = reader.getAccess();
            final List<Watch> matchWatches = new ArrayList<Watch>();
            for (Watch watch : watches.values()) {
                if (watch.isMatchClass(loader, reader.getAccess(), javaClassName)) {
                    matchWatches.add(watch);
                }
            }

            EventWeaver eventWeaver = null;
            byte[] wovenBuffer = null;
            if (!matchWatches.isEmpty()) {
                final ClassWriter writer = new WeaveClassWriter(reader, loader);
                eventWeaver = new EventWeaver(writer, loader, javaClassName, reader.getAccess(), matchWatches);
                // Frames are skipped on read because WeaveClassWriter recomputes them.
                reader.accept(eventWeaver, ClassReader.SKIP_FRAMES);
                // A class can match a watch yet have no matching method; then the rewritten bytes
                // are discarded.
                if (eventWeaver.isWoven()) {
                    wovenBuffer = writer.toByteArray();
                }
            }

            final String classKey = toClassKey(loader, javaClassName);
            for (Watch watch : watches.values()) {
                // Every watch is updated, with null when nothing was woven, so a watch that stops
                // matching on a retransform is told so.
                watch.setWovenBehaviors(classKey, null == wovenBuffer ? null : eventWeaver.getWovenBehaviors(watch));
            }
            if (null != wovenBuffer) {
                logger.debug("weave class[{}] for {} watches.", javaClassName, matchWatches.size());
            }
            return wovenBuffer;
        } catch (Throwable cause) {
            logger.warn("weave class[{}] failed.", internalClassName, cause);
            // Any failure returns null, so the class loads without weaving.
            return null;
        } finally {
            isTransforming.remove();
        }
    }

    /**
     * 计算栈帧时通过读取类文件求公共父类，不加载任何类
     */
    private static class WeaveClassWriter extends ClassWriter {

        private final ClassLoader loader;
        private final String className;
        private final String superName;
        private final boolean isInterface;

        WeaveClassWriter(ClassReader reader, ClassLoader loader) {
            // COMPUTE_FRAMES makes ASM call getCommonSuperClass while writing.
            super(reader, COMPUTE_FRAMES);
            this.loader = loader;
            this.className = reader.getClassName();
            this.superName = reader.getSuperName();
            this.isInterface = (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0;
        }

        @Override
        protected String getCommonSuperClass(String type1, String type2) {
            // Example: for ArrayList and LinkedList the chains share AbstractList as their first
            // common entry, so that is returned.
            final List<String> supers1 = listSuperClasses(type1);
            final List<String> supers2 = listSuperClasses(type2);
            if (null == supers1 || null == supers2) {
                // If either chain cannot be read, Object is returned.
                return "java/lang/Object";
            }
            for (String type : supers1) {
                if (supers2.contains(type)) {
                    return type;
                }
            }
            return "java/lang/Object";
        }

        /**
         * 类本身及其所有父类；接口只返回 java/lang/Object；读不到类文件时返回 null
         */
        private List<String> listSuperClasses(String type) {
            final List<String> supers = new ArrayList<String>();
            String current = type;
            while (null != current) {
                if ("java/lang/Object".equals(current)) {
                    supers.add(current);
                    return supers;
                }
                final String nextSuper;
                final boolean isCurrentInterface;
                // The class being woven is resolved from its own reader instead of a resource
                // lookup.
                if (current.equals(className)) {
                    nextSuper = superName;
                    isCurrentInterface = isInterface;
                } else {
                    final ClassReader reader = readClass(current);
                    if (null == reader) {
                        return null;
                    }
                    nextSuper = reader.getSuperName();
                    isCurrentInterface = (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0;
                }
                if (isCurrentInterface) {
                    // An interface resets the chain, so its result is just java/lang/Object once
                    // the loop reaches that class.
                    supers.clear();
                } else {
                    supers.add(current);
                }
                current = nextSuper;
            }
            supers.add("java/lang/Object");
            return supers;
        }

        private ClassReader readClass(String type) {
            final String resource = type + ".class";
            InputStream is = null;
            try {
                is = null == loader ? ClassLoader.getSystemResourceAsStream(resource) : loader.getResourceAsStream(resource);
                return null == is ? null : new ClassReader(is);
            } catch (Throwable cause) {
                // Any read error is treated as an unreadable class.
                return null;
            } finally {
                if (null != is) {
                    try {
                        is.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

}
