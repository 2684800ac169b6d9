/*
 * Runs an init step at most once, and a destroy step at most once and only after init was entered.
 * Both run under one lock, so they never overlap. The state moves NEW to INITIALIZED to DESTROYED
 * and is set before the step runs, so an init that throws still counts as done and a later destroy
 * still runs.
 */
package com.garsadex.lrasp.core.util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 初始化/销毁过程控制: 初始化只执行一次, 销毁只在初始化执行过之后执行一次
 */
public class Initializer {

    /**
     * 执行过程
     */
    public interface Processor {
        void process() throws Throwable;
    }

    private enum State {
        NEW,
        INITIALIZED,
        DESTROYED
    }

    /**
     * volatile so isNew can read it without taking the lock.
     */
    private volatile State state = State.NEW;

    /**
     * 初始化与销毁互斥执行
     */
    private final ReentrantLock barrier = new ReentrantLock();

    /**
     * @param isBarrier TRUE:初始化与销毁互斥执行, 只有这一种方式
     */
    public Initializer(final boolean isBarrier) {
    }

    /**
     * 执行初始化; 过程抛出异常时也算已初始化, 之后的销毁过程仍会执行
     *
     * @param processor 初始化过程
     * @throws Throwable 初始化过程抛出的异常
     */
    public void initProcess(final Processor processor) throws Throwable {
        barrier.lock();
        try {
            if (state != State.NEW) {
                return;
            }
            // Set before running, so a call from inside the step on the same thread gets past the
            // reentrant lock but returns early instead of running the step again.
            state = State.INITIALIZED;
            processor.process();
        } finally {
            barrier.unlock();
        }
    }

    /**
     * 执行销毁; 未初始化或已销毁时不执行
     *
     * @param processor 销毁过程
     * @throws Throwable 销毁过程抛出的异常
     */
    public void destroyProcess(final Processor processor) throws Throwable {
        barrier.lock();
        try {
            if (state != State.INITIALIZED) {
                return;
            }
            state = State.DESTROYED;
            processor.process();
        } finally {
            barrier.unlock();
        }
    }

    /**
     * @return 是否还未初始化
     */
    public boolean isNew() {
        return state == State.NEW;
    }
}
