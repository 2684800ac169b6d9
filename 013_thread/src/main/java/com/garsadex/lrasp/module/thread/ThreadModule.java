/*
 * Carries two per-thread values, a request-context map and a hook flag, from a thread that creates
 * a thread or submits a pool task to the thread that later runs it. When a thread is created, the
 * creator's values are written straight into the new thread's internal ThreadLocalMap through
 * reflection. When a task is submitted, a CacheModel snapshot is stored in POOL_CACHE under the
 * submitted Runnable; the worker restores it before running and removes it afterwards. Cancel,
 * reject, shutdownNow and a refused periodic re-run also remove the entry, and onUnload clears
 * CACHE and POOL_CACHE for every live thread.
 */
package com.garsadex.lrasp.module.thread;

import com.garsadex.lrasp.api.Information;
import com.garsadex.lrasp.api.Module;
import com.garsadex.lrasp.api.ModuleLifecycleAdapter;
import com.garsadex.lrasp.api.Reflection;
import com.garsadex.lrasp.api.Resource;
import com.garsadex.lrasp.api.listener.ext.Advice;
import com.garsadex.lrasp.api.listener.ext.AdviceListener;
import com.garsadex.lrasp.api.listener.ext.EventWatchBuilder;
import com.garsadex.lrasp.api.resource.ModuleEventWatcher;

import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessControlContext;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableScheduledFuture;

/**
 * 使用软引用避免异步线程的上下文缓存造成内存溢出
 */
@Information(id = "thread", version = "2.1.0", author = "acme")
public class ThreadModule extends ModuleLifecycleAdapter implements Module {

    /**
     * Used by each hook method to register its watch; it must be injected before loadCompleted
     * runs.
     */
    @Resource
    private ModuleEventWatcher moduleEventWatcher;

    /**
     * Its value is propagated, and this ThreadLocal instance itself is the key written into a
     * child thread's map, so requestContextCache.get() in the child sees the same HashMap object,
     * not a copy.
     */
    @Resource
    private ThreadLocal<HashMap<String, Object>> requestContextCache;
    /**
     * Propagation and pool caching happen only when this holds Boolean.TRUE; null counts as off.
     */
    @Resource
    private ThreadLocal<Boolean> enableHook;

    /*
     * 缓存只占线程资源，不占拦截对象等资源
     */
    private static final ThreadLocal<SoftReference<CacheModel>> CACHE = new ThreadLocal<SoftReference<CacheModel>>();

    /*
     * 保存提交到线程池的用户对象 缓存也放在此处，由用户对象主动持有
     */
    private static final HashMap<Runnable, CacheModel> POOL_CACHE = new HashMap<Runnable, CacheModel>();

    /**
     * Resolved once in the static block; each handle stays null if its lookup throws, and
     * writeToNewThread then does nothing.
     */
    private static Field threadLocalsField = null;
    private static Constructor<?> threadLocalMapConstructor = null;
    private static Method threadLocalMapSet = null;

    static {
        // Any Throwable is swallowed so class loading never fails here; a partial lookup leaves
        // later handles null, which writeToNewThread checks one by one.
        try {
            // 获取ThreadLocalMap
            threadLocalsField = Thread.class.getDeclaredField("threadLocals");
            threadLocalsField.setAccessible(true);

            // The nested map class is not public, so it is found by name among ThreadLocal's
            // declared classes.
            for (Class clazz : ThreadLocal.class.getDeclaredClasses()) {
                if (clazz.getName().equals("java.lang.ThreadLocal$ThreadLocalMap")) {
                    // This constructor creates a map that already holds one entry; it is used when
                    // the new thread has no map yet.
                    threadLocalMapConstructor = clazz.getDeclaredConstructor(ThreadLocal.class, Object.class);
                    threadLocalMapConstructor.setAccessible(true);

                    // set函数使用弱引用
                    threadLocalMapSet = clazz.getDeclaredMethod("set", ThreadLocal.class, Object.class);
                    threadLocalMapSet.setAccessible(true);
                    break;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void loadCompleted() {
        // Each call registers an independent watch; they share state only through CACHE,
        // POOL_CACHE and the two injected thread-locals.
        hookThreadRun();
        hookThreadCreate();
        hookThreadPool();
        hookScheduledFutureTask();
    }

    /**
     * Restore-and-clear side: Thread.run and beforeExecute install a cached snapshot on the
     * running thread, while afterExecute and the end of Thread.run remove it again.
     */
    void hookThreadRun() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("java.lang.Thread").includeBootstrap()
                .onBehavior("run").withEmptyParameterTypes()
                .onClass("java.util.concurrent.ThreadPoolExecutor").includeBootstrap()
                .onBehavior("beforeExecute").withParameterTypes(Thread.class, Runnable.class)
                .onBehavior("afterExecute").withParameterTypes(Runnable.class, Throwable.class)
                .onWatch(new AdviceListener() {
                    @Override
                    protected void before(Advice advice) throws Throwable {
                        if (advice.getBehavior().getName().equals("afterExecute")) {
                            // afterExecute receives (Runnable, Throwable), so the task is at index
                            // 0.
                            Runnable that = (Runnable) advice.getParameterArray()[0];
                            // The task has ended: the worker's thread-locals go, and so does
                            // its POOL_CACHE entry unless the task is periodic.
                            clearAsyncContext(that, true, false);
                            return;
                        }

                        Runnable that;
                        if (advice.getBehavior().getName().equals("beforeExecute")) {
                            // beforeExecute receives (Thread, Runnable), so the task is at index
                            // 1; for Thread.run the target Thread is itself the Runnable key.
                            that = (Runnable) advice.getParameterArray()[1];
                        } else {
                            that = (Runnable) advice.getTarget();
                        }
                        loadLocalCacheFromPoolCache(that);
                    }

                    @Override
                    protected void after(Advice advice) throws Throwable {
                        String name = advice.getBehavior().getName();
                        // Pool cleanup is already done in before for afterExecute, so only
                        // Thread.run reaches the code below.
                        if (name.equals("beforeExecute") || name.equals("afterExecute")) {
                            return;
                        }

                        Runnable that = (Runnable) advice.getTarget();
                        // The target here is a Thread, so its thread-locals are removed once run
                        // returns, along with any POOL_CACHE entry keyed by that thread.
                        clearAsyncContext(that, !(that instanceof FutureTask), false);
                    }
                });
    }

    /**
     * Only a cancel that returned true drops the entry; removePeriodic is true so a periodic
     * task's entry also goes, and removeLocal is false because the cancelling thread is not the
     * worker.
     */
    void hookScheduledFutureTask() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("java.util.concurrent.ScheduledThreadPoolExecutor$ScheduledFutureTask").includeBootstrap()
                .onBehavior("cancel").withParameterTypes(boolean.class)
                .onWatch(new AdviceListener() {
                    @Override
                    protected void afterReturning(Advice advice) throws Throwable {
                        Runnable that = (Runnable) advice.getTarget();
                        if (Boolean.TRUE.equals(advice.getReturnObj())) {
                            clearAsyncContext(that, false, true);
                        }
                    }
                });
    }

    /**
     * Only an init with exactly these six parameter types is watched. It runs on the creating
     * thread after init returns: initCache snapshots the creator's values, then writeToNewThread
     * seeds the child's map.
     */
    void hookThreadCreate() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("java.lang.Thread").includeBootstrap()
                .onBehavior("init").withParameterTypes(ThreadGroup.class, Runnable.class, String.class, long.class, AccessControlContext.class, boolean.class)
                .onWatch(new AdviceListener() {
                    @Override
                    protected void afterReturning(Advice advice) throws Throwable {
                        initCache();
                        Thread that = (Thread) advice.getTarget();
                        writeToNewThread(that);
                    }
                });
    }

    /**
     * Submission side: execute and delayedExecute snapshot the submitter's values into POOL_CACHE,
     * while reject and shutdownNow remove entries for tasks that will never run.
     */
    void hookThreadPool() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("java.util.concurrent.ThreadPoolExecutor").includeBootstrap()
                .onBehavior("execute").withParameterTypes(Runnable.class)
                .onBehavior("reject").withParameterTypes(Runnable.class)
                .onBehavior("shutdownNow").withEmptyParameterTypes()
                .onClass("java.util.concurrent.ScheduledThreadPoolExecutor").includeBootstrap()
                .onBehavior("delayedExecute").withParameterTypes(RunnableScheduledFuture.class)
                .onWatch(new AdviceListener() {
                    @Override
                    protected void before(Advice advice) throws Throwable {
                        String name = advice.getBehavior().getName();
                        // shutdownNow is handled in afterReturning, where its returned task list
                        // is available.
                        if (name.equals("shutdownNow")) {
                            return;
                        }

                        if (name.equals("reject")) {
                            Runnable runnable = (Runnable) advice.getParameterArray()[0];
                            // A rejected task never runs, so its entry, periodic or not, is
                            // removed; the submitting thread keeps its own values.
                            clearAsyncContext(runnable, false, true);
                            return;
                        }
                        // Refreshes CACHE from the submitter's current values so the snapshot
                        // saved below is not left over from an earlier call.
                        initCache();

                        Runnable runnable = (Runnable) advice.getParameterArray()[0];
                        // Non-FutureTask commands are wrapped so every submission gets its own
                        // identity-keyed POOL_CACHE entry, even when the same Runnable is
                        // submitted twice. changeParameter makes the pool pass the wrapper on, so
                        // later hooks see the same key. The wrapper only calls the command, so
                        // what it throws still reaches afterExecute and the uncaught handler.
                        // delayedExecute already receives a RunnableScheduledFuture.
                        if (!advice.getBehavior().getName().equals("delayedExecute") && !(runnable instanceof FutureTask)) {
                            final Runnable command = runnable;
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    command.run();
                                }
                            };
                            advice.changeParameter(0, runnable);
                        }
                        // Stores the snapshot only if the hook flag is TRUE; a null or cleared
                        // soft reference stores nothing.
                        saveLocalCacheToPoolCache(runnable);
                    }

                    @Override
                    protected void afterReturning(Advice advice) throws Throwable {
                        String name = advice.getBehavior().getName();
                        if (!name.equals("shutdownNow")) {
                            return;
                        }

                        // The returned tasks never started, so each entry is removed here because
                        // afterExecute will not run for them.
                        List<Runnable> runnableList = (List<Runnable>) advice.getReturnObj();
                        for (Runnable runnable : runnableList) {
                            clearAsyncContext(runnable, false, true);
                        }
                    }
                });

        // Catches a periodic task that the pool refuses to re-queue: canRunInCurrentRunState
        // returning false while nested inside reExecutePeriodic means the task will not run again.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("java.util.concurrent.ScheduledThreadPoolExecutor").includeBootstrap()
                .onBehavior("reExecutePeriodic").withParameterTypes("java.util.concurrent.RunnableScheduledFuture")
                .onBehavior("canRunInCurrentRunState").withParameterTypes(boolean.class)
                .onWatch(new AdviceListener() {
                    @Override
                    protected void before(Advice advice) throws Throwable {
                        if (advice.getBehavior().getName().equals("reExecutePeriodic")) {
                            // The task is attached under this mark so the nested
                            // canRunInCurrentRunState call can find it on the call chain.
                            advice.attach(advice.getParameterArray()[0], "reExecutePeriodic");
                        }
                    }

                    @Override
                    protected void after(Advice advice) throws Throwable {
                        if (advice.getBehavior().getName().equals("reExecutePeriodic")) {
                            // Mark and attachment are dropped when reExecutePeriodic ends, so a
                            // later canRunInCurrentRunState outside it finds no marked parent.
                            advice.unMark("reExecutePeriodic");
                            advice.attach(null);
                        }
                    }

                    @Override
                    protected void afterReturning(Advice advice) throws Throwable {
                        if (advice.getBehavior().getName().equals("canRunInCurrentRunState") && !(Boolean) advice.getReturnObj()) {
                            List<Advice> advices = advice.listHasMarkOnChain("reExecutePeriodic");
                            // A false result outside reExecutePeriodic has no marked parent and is
                            // ignored.
                            if (advices.isEmpty()) return;
                            Advice parent = advices.get(0);
                            Runnable task = (Runnable) parent.attachment();
                            clearAsyncContext(task, false, true);
                        }
                    }
                });
    }

    /**
     * Returns null when no snapshot was taken on this thread or the garbage collector has cleared
     * the soft reference.
     */
    private CacheModel getCache() {
        SoftReference<CacheModel> cache = CACHE.get();
        if (cache == null) {
            return null;
        }
        return cache.get();
    }

    private void initCache() {
        // Replaces any earlier snapshot; the CacheModel holds the same map object returned by
        // requestContextCache.get().
        CacheModel cacheModel = new CacheModel(requestContextCache.get(), enableHook.get());
        CACHE.set(new SoftReference<CacheModel>(cacheModel));
    }

    void loadLocalCacheFromPoolCache(Runnable runnable) {
        CacheModel cacheModel;
        // POOL_CACHE is a plain HashMap shared by all submitting and worker threads, so every
        // access holds its lock. Keys compare by the Runnable's equals; the wrappers built in
        // execute use identity.
        synchronized (POOL_CACHE) {
            cacheModel = POOL_CACHE.get(runnable);
        }

        // On a miss the worker keeps its own values. CACHE is pointed at the same model so
        // clearAsyncContext on this thread clears that object.
        if (cacheModel != null) {
            CACHE.set(new SoftReference<CacheModel>(cacheModel));
            requestContextCache.set(cacheModel.getRequestContextCache());
            enableHook.set(cacheModel.getEnableHook());
        }
    }

    void saveLocalCacheToPoolCache(Runnable runnable) {
        CacheModel cacheModel = getCache();
        if (cacheModel == null) {
            return;
        }

        Boolean enable = cacheModel.getEnableHook();
        // For example a submitter whose flag is null or false stores nothing, and the worker then
        // runs without restored values.
        if (enable == null || !enable) {
            return;
        }

        synchronized (POOL_CACHE) {
            // The map holds the model strongly until removal, so it survives even when the
            // submitter's soft CACHE reference is cleared.
            POOL_CACHE.put(runnable, cacheModel);
        }
    }

    void writeToNewThread(Thread thread) {
        // Any missing reflective handle disables creation-time propagation entirely.
        if (threadLocalsField == null) return;
        if (threadLocalMapConstructor == null) return;
        if (threadLocalMapSet == null) return;
        if (!Boolean.TRUE.equals(enableHook.get())) return;

        try {
            Object threadLocal = threadLocalsField.get(thread);
            // A fresh thread usually has no map yet: it is created with the context entry and then
            // gets the flag entry; otherwise both are added to the existing map.
            if (threadLocal == null) {
                threadLocal = threadLocalMapConstructor.newInstance(requestContextCache, requestContextCache.get());
                threadLocalsField.set(thread, threadLocal);
            } else {
                threadLocalMapSet.invoke(threadLocal, requestContextCache, requestContextCache.get());
            }
            threadLocalMapSet.invoke(threadLocal, enableHook, enableHook.get());
        } catch (Throwable ignored) {
        }
    }

    /**
     * removeLocal clears the current thread's values; removePeriodic allows dropping a periodic
     * task's entry. For example, afterExecute on a periodic scheduled task passes (true, false):
     * the worker's values go, but the entry stays for the next run.
     */
    void clearAsyncContext(Runnable runnable, boolean removeLocal, boolean removePeriodic) {
        if (removeLocal) {
            requestContextCache.remove();
            enableHook.remove();
        }

        synchronized (POOL_CACHE) {
            if (runnable instanceof RunnableScheduledFuture) {
                RunnableScheduledFuture<?> runnableScheduledFuture = (RunnableScheduledFuture<?>) runnable;
                if (runnableScheduledFuture.isPeriodic() && !removePeriodic) {
                    return;
                }
            }

            // CACHE is cleared only when an entry was actually removed and removeLocal is true; a
            // miss changes nothing further.
            CacheModel removed = POOL_CACHE.remove(runnable);
            if (removed != null) {
                if (removeLocal) {
                    SoftReference<CacheModel> cacheReference = CACHE.get();
                    if (cacheReference != null) {
                        CacheModel cacheModel = cacheReference.get();
                        if (cacheModel != null) {
                            cacheModel.clear();
                        }
                        cacheReference.clear();
                    }
                    CACHE.remove();
                }
                removed.clear();
            }
        }
    }

    @Override
    public void onUnload() throws Throwable {
        // Removes CACHE only on the unloading thread; the loop below removes it from the other
        // threads' maps.
        CACHE.remove();

        synchronized (POOL_CACHE) {
            for (CacheModel cacheModel : POOL_CACHE.values()) {
                cacheModel.clear();
            }
            POOL_CACHE.clear();
        }

        // Only threads alive at this moment are visited; a failure on one thread is ignored and
        // the loop continues.
        Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
        for (Thread thread : threadSet) {
            if (!thread.isAlive()) {
                continue;
            }

            try {
                Object threadLocals = Reflection.getSuperField(thread, "threadLocals");
                if (threadLocals == null) {
                    continue;
                }
                // Calls the map's remove with CACHE as the key, dropping that thread's soft
                // snapshot.
                Reflection.invokeMethod(threadLocals, "remove", new Class[]{ThreadLocal.class}, new Object[]{CACHE});
            } catch (Throwable ignored) {
            }
        }
    }
}
