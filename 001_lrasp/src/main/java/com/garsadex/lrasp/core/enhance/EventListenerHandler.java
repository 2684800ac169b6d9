/*
 * Receives Spy callbacks from woven methods and dispatches them to watches. registerBehavior
 * issues the ID that EventWeaver bakes into bytecode. handleOnBefore builds an Invocation and
 * hands it to the woven method, and handleOnReturn or handleOnThrows later get that same object
 * back to deliver end events. Per-thread state tracks call depth, so nested woven calls share the
 * processId of the outermost one. It also counts each watch's open calls, so a quota counter sees
 * one process per outermost call of that watch. The isHandling flag drops events raised from
 * inside listener code.
 */
package com.garsadex.lrasp.core.enhance;

import com.garsadex.lrasp.api.ProcessControlException;
import com.garsadex.lrasp.api.event.BeforeEvent;
import com.garsadex.lrasp.api.event.Event;
import com.garsadex.lrasp.api.event.ReturnEvent;
import com.garsadex.lrasp.api.event.ThrowsEvent;
import com.garsadex.lrasp.api.listener.ext.QuotasCounter;
import com.garsadex.lrasp.api.listener.ext.QuotasCounterManager;

import java.com.garsadex.lrasp.spy.Spy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spy 的事件处理器：把被织入方法的进入、返回和抛出分发给观察了该方法的监听器。
 * 模块冻结或配额用尽时，监听器收不到本次调用的事件；收到 BEFORE 的监听器一定收到本次调用的结束事件。
 * 监听器处理事件期间，本线程再进入被织入的方法不再产生事件。
 */
public class EventListenerHandler implements Spy.SpyHandler {

    private static final Logger logger = LoggerFactory.getLogger(EventListenerHandler.class);

    private static final EventListenerHandler singleton = new EventListenerHandler();

    public static EventListenerHandler getSingleton() {
        return singleton;
    }

    /**
     * All three counters start at 0 and use incrementAndGet, so the first ID issued is 1.
     */
    private final AtomicInteger behaviorIdSequence = new AtomicInteger(0);
    /**
     * Shared by invocation process IDs and per-watch process IDs, so the two kinds never take the
     * same value.
     */
    private final AtomicInteger processIdSequence = new AtomicInteger(0);
    private final AtomicInteger invokeIdSequence = new AtomicInteger(0);
    /**
     * Keyed by the behaviorId written into woven bytecode; an ID with no entry makes
     * handleOnBefore ignore the call.
     */
    private final ConcurrentHashMap<Integer, Behavior> behaviors = new ConcurrentHashMap<Integer, Behavior>();

    /**
     * Each thread lazily gets its own ThreadState, and only that thread reads or writes it, so its
     * fields need no locking.
     */
    private final ThreadLocal<ThreadState> threadStateRef = new ThreadLocal<ThreadState>() {
        @Override
        protected ThreadState initialValue() {
            return new ThreadState();
        }
    };

    /**
     * 被织入的方法
     */
    private static class Behavior {
        /**
         * Held weakly so registration does not keep the loader reachable; after collection
         * getLoader returns null, the same as for the bootstrap loader.
         */
        private final WeakReference<ClassLoader> loaderRef;
        private final String javaClassName;
        private final String javaMethodName;
        private final String javaMethodDesc;
        /**
         * The watches that matched this method when it was woven; they are looked up again on
         * every call, so a watch removed from SandboxWeaver is skipped.
         */
        private final int[] watchIds;

        Behavior(ClassLoader loader, String javaClassName, String javaMethodName, String javaMethodDesc, int[] watchIds) {
            this.loaderRef = null == loader ? null : new WeakReference<ClassLoader>(loader);
            this.javaClassName = javaClassName;
            this.javaMethodName = javaMethodName;
            this.javaMethodDesc = javaMethodDesc;
            this.watchIds = watchIds;
        }

        ClassLoader getLoader() {
            return null == loaderRef ? null : loaderRef.get();
        }
    }

    private static class ThreadState {
        /**
         * Number of open invocations on this thread that had at least one accepted watch and went
         * on to run the body; 0 means the next such call starts a new process.
         */
        private int depth = 0;
        /**
         * processId of the outermost open invocation, reused by nested ones while depth is above
         * 0.
         */
        private int processId;
        /**
         * True while listener code or a quota counter runs on this thread.
         */
        private boolean isHandling = false;
        /**
         * 观察ID -> {该观察在本线程未结束的调用数, 它最外层调用的processId}; 配额按观察的最外层调用计数
         */
        private final Map<Integer, int[]> watchProcesses = new HashMap<Integer, int[]>();
    }

    /**
     * 一次调用，由 Spy 交给被织入的方法保存，返回或抛出时交回
     */
    private static class Invocation extends Spy.Ret {
        private final int processId;
        private final int invokeId;
        private final int depth;
        /**
         * Only the watches that passed the quota in BEFORE; only these receive end events for this
         * call.
         */
        private final List<Watch> watches = new ArrayList<Watch>();
        /**
         * Once set, finish ignores this object, so end events are never delivered twice.
         */
        private boolean isFinished = false;

        Invocation(int processId, int invokeId, int depth) {
            this.processId = processId;
            this.invokeId = invokeId;
            this.depth = depth;
        }

        /**
         * Any state other than RETURN_IMMEDIATELY is mapped to a throw.
         */
        void control(ProcessControlException pce) {
            state = pce.getState() == ProcessControlException.State.RETURN_IMMEDIATELY
                    ? RETURN_IMMEDIATELY
                    : THROWS_IMMEDIATELY;
            respond = pce.getRespond();
        }
    }

    /**
     * 登记织入的方法，返回写入字节码的方法ID
     */
    int registerBehavior(ClassLoader loader, String javaClassName, String javaMethodName, String javaMethodDesc, int[] watchIds) {
        // IDs start at 1 and are never reused; each transformation of a method registers a new
        // one.
        final int behaviorId = behaviorIdSequence.incrementAndGet();
        behaviors.put(behaviorId, new Behavior(loader, javaClassName, javaMethodName, javaMethodDesc, watchIds));
        return behaviorId;
    }

    @Override
    public Spy.Ret handleOnBefore(int behaviorId, Object target, Object[] argumentArray) {
        final ThreadState threadState = threadStateRef.get();
        final Behavior behavior = behaviors.get(behaviorId);
        // Returning null tracks nothing for this call, and finish later ignores anything that is
        // not an Invocation.
        if (threadState.isHandling || null == behavior) {
            return null;
        }
        // Set before any listener or quota counter runs, so woven methods they call return early
        // above.
        threadState.isHandling = true;
        try {
            Invocation invocation = null;
            BeforeEvent event = null;
            for (int watchId : behavior.watchIds) {
                final Watch watch = SandboxWeaver.getWatch(watchId);
                if (null == watch || !watch.isActivated()) {
                    continue;
                }
                // Created lazily, so calls where no watch is active allocate nothing and draw no
                // IDs. Depth 0 means a new process.
                if (null == invocation) {
                    invocation = new Invocation(
                            threadState.depth == 0 ? processIdSequence.incrementAndGet() : threadState.processId,
                            invokeIdSequence.incrementAndGet(), threadState.depth);
                    event = new BeforeEvent(invocation.processId, invocation.invokeId, behavior.getLoader(),
                            behavior.javaClassName, behavior.javaMethodName, behavior.javaMethodDesc, target, argumentArray);
                }
                int[] watchProcess = threadState.watchProcesses.get(watchId);
                // A watch with no open call on this thread draws a fresh ID; if the quota then
                // rejects it, that ID is simply dropped.
                final int watchProcessId = null == watchProcess ? processIdSequence.incrementAndGet() : watchProcess[1];
                final QuotasCounter quotasCounter = QuotasCounterManager.getQuotasCounter(watch.getModuleId());
                // A quota rejection skips only this watch; the others are still tried.
                if (null != quotasCounter && !quotasCounter.enter(watchId, watchProcessId)) {
                    continue;
                }
                // The entry is created only after the quota accepts, so rejected watches leave no
                // open count to close.
                if (null == watchProcess) {
                    watchProcess = new int[]{0, watchProcessId};
                    threadState.watchProcesses.put(watchId, watchProcess);
                }
                watchProcess[0]++;
                invocation.watches.add(watch);
                // A watch that does not listen to BEFORE is still recorded and still gets end
                // events.
                if (watch.isListen(Event.Type.BEFORE)) {
                    try {
                        watch.getListener().onEvent(event);
                    } catch (ProcessControlException pce) {
                        invocation.control(pce);
                        // The first control request stops the loop, so later watches are not
                        // entered at all for this call.
                        break;
                    } catch (Throwable cause) {
                        logger.warn("watch[id={}] handle BEFORE of {}#{} failed.", watchId, behavior.javaClassName, behavior.javaMethodName, cause);
                    }
                }
            }
            if (null == invocation || invocation.watches.isEmpty()) {
                return null;
            }
            // The body will not run, so the open counts are closed here. isFinished then turns any
            // later return or throws callback into a no-op.
            if (invocation.state != Spy.Ret.NONE) {
                endWatchProcesses(threadState, invocation);
            }
            if (invocation.state == Spy.Ret.RETURN_IMMEDIATELY) {
                invocation.isFinished = true;
                notify(invocation, new ReturnEvent(Event.Type.IMMEDIATELY_RETURN, invocation.processId, invocation.invokeId, invocation.respond));
            } else if (invocation.state == Spy.Ret.THROWS_IMMEDIATELY) {
                invocation.isFinished = true;
                notify(invocation, new ThrowsEvent(Event.Type.IMMEDIATELY_THROWS, invocation.processId, invocation.invokeId, (Throwable) invocation.respond));
            } else {
                // Depth advances only when the body will run; finish restores it to this
                // invocation's depth.
                threadState.depth = invocation.depth + 1;
                threadState.processId = invocation.processId;
            }
            return invocation;
        } finally {
            // Cleared in finally so an error from a quota counter cannot leave events suppressed
            // on this thread.
            threadState.isHandling = false;
        }
    }

    @Override
    public Spy.Ret handleOnReturn(Spy.Ret ret, Object returnObj) {
        // The returned Invocation carries any control requested by an end listener; Spy.Ret state
        // stays NONE otherwise.
        final Invocation invocation = finish(ret);
        return null == invocation
                ? null
                : notifyEnd(invocation, new ReturnEvent(Event.Type.RETURN, invocation.processId, invocation.invokeId, returnObj));
    }

    @Override
    public Spy.Ret handleOnThrows(Spy.Ret ret, Throwable throwable) {
        final Invocation invocation = finish(ret);
        return null == invocation
                ? null
                : notifyEnd(invocation, new ThrowsEvent(Event.Type.THROWS, invocation.processId, invocation.invokeId, throwable));
    }

    /**
     * 在处理标记下把结束事件交给监听器，返回这次调用。
     */
    private Invocation notifyEnd(Invocation invocation, Event event) {
        final ThreadState threadState = threadStateRef.get();
        // Woven methods called by end listeners raise no events.
        threadState.isHandling = true;
        try {
            notify(invocation, event);
        } finally {
            threadState.isHandling = false;
        }
        return invocation;
    }

    /**
     * 结束一次调用并退回调用深度。已结束的（立即返回或立即抛出后再被异常处理捕获）返回 null。
     */
    private Invocation finish(Spy.Ret ret) {
        if (!(ret instanceof Invocation) || ((Invocation) ret).isFinished) {
            return null;
        }
        final Invocation invocation = (Invocation) ret;
        invocation.isFinished = true;
        // The same object is what the woven code inspects after return or throw, so it is reset
        // here; only an end listener's control can then change the method's outcome.
        invocation.state = Spy.Ret.NONE;
        invocation.respond = null;
        final ThreadState threadState = threadStateRef.get();
        // Example: the outer call has depth 0 and the inner call depth 1. Finishing the inner call
        // sets depth 1, finishing the outer sets 0, and the next call starts a new process.
        threadState.depth = invocation.depth;
        endWatchProcesses(threadState, invocation);
        return invocation;
    }

    /**
     * 调用结束, 它的各观察在本线程未结束的调用数减一, 减到 0 时该观察的 process 结束
     */
    private static void endWatchProcesses(ThreadState threadState, Invocation invocation) {
        for (Watch watch : invocation.watches) {
            final int[] watchProcess = threadState.watchProcesses.get(watch.getId());
            if (null != watchProcess && 0 == --watchProcess[0]) {
                threadState.watchProcesses.remove(watch.getId());
            }
        }
    }

    /**
     * 把结束事件交给收到 BEFORE 的监听器。第一个 ProcessControlException 决定方法的结果，其余监听器照常收到事件。
     */
    private void notify(Invocation invocation, Event event) {
        // Captured before the loop: for immediate-return or immediate-throw events the outcome is
        // already fixed, so every later control request is ignored.
        final boolean isControlled = invocation.state != Spy.Ret.NONE;
        for (Watch watch : invocation.watches) {
            // Deleted watches get no end event even if they received BEFORE.
            if (watch.isDeleted() || !watch.isListen(event.type)) {
                continue;
            }
            try {
                watch.getListener().onEvent(event);
            } catch (ProcessControlException pce) {
                if (!isControlled && invocation.state == Spy.Ret.NONE) {
                    invocation.control(pce);
                }
            } catch (Throwable cause) {
                logger.warn("watch[id={}] handle {} failed.", watch.getId(), event.type, cause);
            }
        }
    }

}
