/*
 * Keeps one QuotasCounter per module id in a static concurrent map and clears every counter on a
 * fixed period using a daemon Timer, which the static initializer starts. Counters are created
 * lazily by getQuotasCounterAndCreateIfNotExists with the default maximum current at that moment,
 * so a later setDefaultMaxCount leaves existing counters unchanged. The period is read from
 * timerDuration only when a timer is scheduled, so a new duration takes effect through
 * resetTimerWithNewDuration, which stops, clears, stores and reschedules in that order.
 * shouldCount reports modules on the exempt list, and null ids, as not counted.
 */
package com.garsadex.lrasp.api.listener.ext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class QuotasCounterManager {
    private static final ConcurrentHashMap<String, QuotasCounter> quotasCounters = new ConcurrentHashMap<String, QuotasCounter>();
    /**
     * Held in seconds and converted to milliseconds only when a timer is scheduled.
     */
    private static final AtomicInteger timerDuration = new AtomicInteger(60); // 默认配额一分钟重置
    /**
     * Module ids exempt from counting; the same id can be added twice, and nothing here removes an
     * id.
     */
    private static final List<String> doNotCountList = new ArrayList<String>();
    private static Timer timer;
    private static volatile int defaultMaxCount = 10000;
    private static volatile boolean timerStarted = false;

    static {
        // Runs once at class load, so periodic resets are active from the first use of the class
        // without an explicit start call.
        startNewTimer();
    }

    public static boolean isTimerStarted() {
        return timerStarted;
    }

    public static void setDefaultMaxCount(int max) {
        defaultMaxCount = max;
    }

    public static void doNotCount(String moduleId) {
        if (null != moduleId) {
            doNotCountList.add(moduleId);
        }
    }

    public static boolean shouldCount(String moduleId) {
        return ((moduleId != null) && !doNotCountList.contains(moduleId));
    }

    public static void startNewTimer() {
        // Cancels the previous timer first, so two timers never both reset the counters.
        if (null != timer) {
            timer.cancel();
        }
        // Daemon thread, so it does not keep the JVM alive; delay 0 fires one reset at once, then
        // one every period, e.g. 60 seconds gives 60000 ms.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            public void run() {
                QuotasCounterManager.reset();
            }
        }, 0, TimeUnit.SECONDS.toMillis(timerDuration.get()));

        timerStarted = true;
    }

    public static void resetTimerWithNewDuration(int duration) {
        stopTimer();
        // Clears counts before the new period is stored, so counts taken under the old period do
        // not carry into the new one.
        reset();
        setTimerDuration(duration);
        startNewTimer();
    }

    public static void stopTimer() {
        if (null != timer) {
            timer.cancel();
        }
        timer = null;
        timerStarted = false;
    }

    public static void setTimerDuration(int duration) {
        timerDuration.set(duration);
    }

    public static int getTimerDuration() {
        return timerDuration.get();
    }

    /**
     * Has no effect when the module has no counter yet.
     */
    public static void setMaxCount(String moduleId, int max) {
        QuotasCounter quotasCounter = quotasCounters.get(moduleId);
        if (null != quotasCounter) {
            quotasCounter.setMaxCounter(max);
        }
    }

    /**
     * Returns 0 for a module id with no counter.
     */
    public static int getMaxCount(String moduleId) {
        QuotasCounter quotasCounter = quotasCounters.get(moduleId);
        if (null != quotasCounter) {
            return quotasCounter.getMaxCount();
        } else {
            return 0;
        }
    }

    public static void removeQuotasCounter(String moduleId) {
        quotasCounters.remove(moduleId);
    }

    /**
     * Drops one listener's quota, and removes the whole module counter once its quota map is left
     * empty.
     */
    public static void removeQuotasCounter(String moduleId, int listenerId) {
        QuotasCounter quotasCounter = getQuotasCounter(moduleId);
        if (null != quotasCounter) {
            quotasCounter.remove(listenerId);
            Map<Integer, AtomicInteger> quotas = quotasCounter.getQuotas();
            if (null != quotas && quotas.isEmpty()) {
                removeQuotasCounter(moduleId);
            }
        }
    }

    public static QuotasCounter getQuotasCounter(String moduleId) {
        return quotasCounters.get(moduleId);
    }

    public static QuotasCounter getQuotasCounterAndCreateIfNotExists(String moduleId) {
        // The containsKey test avoids building a counter on every call; if two threads race,
        // putIfAbsent keeps the first and the final get returns that one.
        if (!quotasCounters.containsKey(moduleId)) {
            quotasCounters.putIfAbsent(moduleId, new QuotasCounter(moduleId, defaultMaxCount));
        }
        return quotasCounters.get(moduleId);
    }

    public static void reset() {
        for (QuotasCounter quotasCounter : quotasCounters.values()) {
            quotasCounter.reset();
        }
    }

    public static void reset(String moduleId) {
        QuotasCounter quotasCounter = quotasCounters.get(moduleId);
        if (null != quotasCounter) {
            quotasCounter.reset();
        }
    }

    public static void reset(String moduleId, int listenerId) {
        QuotasCounter quotasCounter = quotasCounters.get(moduleId);
        if (null != quotasCounter) {
            quotasCounter.reset(listenerId);
        }
    }
}
