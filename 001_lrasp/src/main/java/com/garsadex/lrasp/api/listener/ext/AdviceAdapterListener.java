/*
 * Turns the sandbox's raw events into Advice callbacks on one AdviceListener. Each thread keeps
 * its unfinished calls as a chain linked through parents. A BEFORE event pushes a new Advice whose
 * parent is the current top. A normal or immediate return or throw pops the Advice with the
 * matching invokeId, then calls afterReturning or afterThrowing and, in every case, after. Other
 * event types are ignored.
 */
package com.garsadex.lrasp.api.listener.ext;

import com.garsadex.lrasp.api.event.BeforeEvent;
import com.garsadex.lrasp.api.event.Event;
import com.garsadex.lrasp.api.event.ReturnEvent;
import com.garsadex.lrasp.api.listener.EventListener;

/**
 * 把事件转成 Advice 交给 AdviceListener。每个线程保存当前未结束的调用链；
 * 立即返回和立即抛出与正常返回和抛出一样结束调用。
 */
class AdviceAdapterListener implements EventListener {

    private final AdviceListener adviceListener;
    /**
     * Top of this thread's chain of open calls. It is removed, not set to null, when the outermost
     * call ends, so the thread keeps no entry.
     */
    private final ThreadLocal<Advice> adviceRef = new ThreadLocal<Advice>();

    AdviceAdapterListener(AdviceListener adviceListener) {
        this.adviceListener = adviceListener;
    }

    @Override
    public void onEvent(Event event) throws Throwable {
        switch (event.type) {
            case BEFORE: {
                // The Advice is pushed before before() runs, so if before() throws, the call still
                // stays open until its own return or throw event.
                final Advice advice = new Advice(adviceRef.get(), (BeforeEvent) event);
                adviceRef.set(advice);
                adviceListener.before(advice);
                break;
            }
            case RETURN:
            case IMMEDIATELY_RETURN: {
                final Advice advice = finish(event.invokeId);
                if (null != advice) {
                    advice.setReturnObj(((ReturnEvent) event).object);
                    try {
                        adviceListener.afterReturning(advice);
                    } finally {
                        adviceListener.after(advice);
                    }
                }
                break;
            }
            case THROWS:
            case IMMEDIATELY_THROWS: {
                final Advice advice = finish(event.invokeId);
                if (null != advice) {
                    try {
                        adviceListener.afterThrowing(advice);
                    } finally {
                        adviceListener.after(advice);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 取出本次调用，调用链退回到它的上一层；找不到时返回 null
     */
    private Advice finish(int invokeId) {
        Advice advice = adviceRef.get();
        // Walks up from the top, so inner calls whose end event never arrived are dropped as well:
        // with chain 3 -> 2 -> 1 and invokeId 2, both 3 and 2 are removed and 1 becomes the top.
        while (null != advice && advice.getInvokeId() != invokeId) {
            advice = advice.getParent();
        }
        // An end event with no matching BEFORE on this thread gives null, and the caller then
        // skips every callback.
        if (null == advice) {
            return null;
        }
        if (null == advice.getParent()) {
            adviceRef.remove();
        } else {
            adviceRef.set(advice.getParent());
        }
        return advice;
    }

}
