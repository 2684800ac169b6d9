/*
 * Event reporting the throwable a method exited with, either thrown by the method (THROWS) or
 * forced by a listener (IMMEDIATELY_THROWS).
 */
package com.garsadex.lrasp.api.event;

/**
 * 方法抛出异常事件，type 为 THROWS 或 IMMEDIATELY_THROWS
 */
public class ThrowsEvent extends Event {

    public final Throwable throwable;

    public ThrowsEvent(Type type, int processId, int invokeId, Throwable throwable) {
        super(type, processId, invokeId);
        this.throwable = throwable;
    }

}
