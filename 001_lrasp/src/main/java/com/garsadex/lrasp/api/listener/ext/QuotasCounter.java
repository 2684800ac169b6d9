/*
 * Counts, per listener id, how many entries each listener has admitted, and refuses new ones once
 * a shared cap is reached. enter admits freely until QuotasCounterManager reports its timer
 * started. A thread-local process id keeps repeated calls for the same process on one thread from
 * being counted twice. reset zeroes counts without dropping listeners, while remove drops them.
 */
package com.garsadex.lrasp.api.listener.ext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuotasCounter {

    private final static Logger logger = LoggerFactory.getLogger(QuotasCounter.class);

    /**
     * Maps each listener id to its count of admitted entries; getQuotas hands out this live map.
     */
    private final ConcurrentHashMap<Integer, AtomicInteger> quotas = new ConcurrentHashMap<Integer, AtomicInteger>();
    private final String moduleId;
    /**
     * Volatile so a new cap from setMaxCounter is seen by threads already inside enter.
     */
    private volatile int maxCounter;
    /**
     * Holds, per thread, the last process id counted; starts at 0.
     */
    private final ThreadLocal<Integer> processIdThreadLocal = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };

    public Map<Integer, AtomicInteger> getQuotas() {
        return quotas;
    }

    public QuotasCounter(String moduleId, int maxCount) {
        this.moduleId = moduleId;
        this.maxCounter = maxCount;
    }

    public QuotasCounter(String moduleId) {
        this(moduleId, 10000);
    }

    public void setMaxCounter(int value) {
        maxCounter = value;
    }

    public int getMaxCount() {
        return maxCounter;
    }

    /**
     * Creates a zero counter only when none exists, so an existing count is never cleared.
     */
    public void init(int listenerId) {
        AtomicInteger counter = quotas.get(listenerId);
        if (null == counter) {
            counter = new AtomicInteger(0);
            quotas.put(listenerId, counter);
        }
    }

    /**
     * Returns true to admit the entry and false once the listener's count has reached the cap.
     */
    public synchronized boolean enter(int listenerId, int processId) {
        // With no started timer no quota applies and nothing is counted.
        if (!QuotasCounterManager.isTimerStarted()) {
            return true;
        }

        AtomicInteger counter = quotas.get(listenerId);
        if (null != counter) {
            // count each process only once per thread
            if (processIdThreadLocal.get() != processId) {
                int count;
                // Compare-and-set loop retries when another thread changes the count; with a cap
                // of 2, counts go 0, 1, 2, then the next new process is refused.
                do {
                    count = counter.get();
                    if (count >= maxCounter) {
                        return false;
                    }
                } while (!counter.compareAndSet(count, count + 1));
                processIdThreadLocal.set(processId);
                logger.debug("add counter[moduleId={}, listener={}].", moduleId, listenerId);
            }
        } else {
            // An unknown listener starts at 1 for this entry, without recording the thread's
            // process id.
            counter = new AtomicInteger(1);
            quotas.put(listenerId, counter);
        }

        return true;
    }

    public void remove(int listenerId) {
        AtomicInteger counter = quotas.get(listenerId);
        if (null != counter) {
            quotas.remove(listenerId);
        }
    }

    public void reset(int listenerId) {
        logger.debug("reset counter[listenerId={}].", listenerId);
        AtomicInteger counter = quotas.get(listenerId);
        if (null != counter) {
            counter.set(0);
        }
    }

    /**
     * Zeroes every counter but keeps the listener entries, unlike remove.
     */
    public void reset() {
        logger.debug("reset counters.");
        for (AtomicInteger counter : quotas.values()) {
            counter.set(0);
        }
    }
}
