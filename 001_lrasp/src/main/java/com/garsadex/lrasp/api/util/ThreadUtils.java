/*
 * Lists the live threads in the JVM. It climbs from the current thread's group to the root group,
 * enumerates that group recursively into an array, and returns the non-null entries as a list.
 */
package com.garsadex.lrasp.api.util;

import java.util.ArrayList;
import java.util.List;

public class ThreadUtils {
    public static List<Thread> getThreadList() {
        // Walk parent links until getParent returns null; that group is the root, so the recursive
        // enumerate below covers every subgroup.
        ThreadGroup rootThreadGroup = Thread.currentThread().getThreadGroup();
        ThreadGroup threadGroup;
        while ((threadGroup = rootThreadGroup.getParent()) != null) {
            rootThreadGroup = threadGroup;
        }
        // grow the array until enumerate no longer fills it completely
        Thread currentThreadList[] = new Thread[rootThreadGroup.activeCount()];
        // enumerate returns how many threads it stored. For example, with activeCount 5 and 5
        // stored, the array may have been too small, so it retries with 10; if it then stops at 6
        // of 10, the 4 unused slots stay null and are skipped below.
        while (rootThreadGroup.enumerate(currentThreadList, true) == currentThreadList.length) {
            currentThreadList = new Thread[currentThreadList.length * 2];
        }
        List<Thread> threadList = new ArrayList<Thread>();
        for (Thread thread : currentThreadList) {
            if (null != thread) {
                threadList.add(thread);
            }
        }
        return threadList;
    }
}
