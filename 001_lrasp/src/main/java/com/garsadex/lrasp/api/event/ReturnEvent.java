/*
 * Event reporting how a method returned; object holds the value returned by the method or the one
 * forced under IMMEDIATELY_RETURN.
 */
package com.garsadex.lrasp.api.event;

/**
 * 方法返回事件，type 为 RETURN 或 IMMEDIATELY_RETURN
 */
public class ReturnEvent extends Event {

    public final Object object;

    public ReturnEvent(Type type, int processId, int invokeId, Object object) {
        super(type, processId, invokeId);
        this.object = object;
    }

}
