/*
 * Gives the call frames that lead into the Spy class, as strings, for checks that need to know
 * what triggered a hook. getStackTrace lists full frame text from the outermost frame inward,
 * while getForCheckStackTrace lists "class.method" from the innermost caller outward.
 */
package com.garsadex.lrasp.module.common;

import java.util.ArrayList;

public class StackTrace {

    private final static String LRASP_STACK_BEGIN = "java.com.garsadex.lrasp.spy.Spy";

    /**
     * Walks from the outermost frame inward and stops at the first frame whose text starts with
     * the Spy class name, so only frames outside Spy are kept. i > 0 leaves out index 0; with no
     * Spy frame, every frame but index 0 is returned.
     */
    public static ArrayList<String> getStackTrace() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        ArrayList<String> effectiveStacks = new ArrayList<String>(50);

        // 从栈底向上收集，遇到 Spy 帧即停止
        for (int i = stackTraceElements.length - 1; i > 0; --i) {
            String info = stackTraceElements[i].toString();
            if (info.startsWith(LRASP_STACK_BEGIN)) {
                break;
            }
            effectiveStacks.add(info);
        }
        return effectiveStacks;
    }

    public static ArrayList<String> getForCheckStackTrace() {//Hook触发点追溯
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        ArrayList<String> effectiveStacks = new ArrayList<String>(50);
        // Frames up to and including the first one whose class is exactly Spy are skipped, and the
        // frames after it, the callers, are kept. Without a Spy frame the result is empty.
        boolean noLRASP = true;//跳过 Spy 帧及其之前的栈帧
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            if (noLRASP) {
                if (stackTraceElement.getClassName().equals(LRASP_STACK_BEGIN)) {
                    noLRASP = false;
                }
            } else {
                String info = stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName();
                effectiveStacks.add(info);
            }
        }
        return effectiveStacks;
    }
}
