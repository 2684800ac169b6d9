/*
 * Base of every event, holding its Type and two ids that relate events. invokeId ties the before,
 * return and throws events of one call together. processId ties a thread's outermost call to the
 * calls nested inside it. The protected constructor sets all fields once.
 */
package com.garsadex.lrasp.api.event;

/**
 * 事件基类。同一次方法调用的各个事件带相同的 invokeId；同一线程最外层调用及其嵌套调用带相同的
 * processId。
 */
public abstract class Event {

    /**
     * 事件类型
     */
    public enum Type {
        BEFORE, // 方法调用之前
        RETURN, // 方法正常返回
        THROWS, // 方法抛出异常
        IMMEDIATELY_RETURN, // 监听器要求方法立即返回
        IMMEDIATELY_THROWS // 监听器要求方法立即抛出异常
    }

    public final Type type;

    public final int processId;

    public final int invokeId;

    protected Event(Type type, int processId, int invokeId) {
        this.type = type;
        this.processId = processId;
        this.invokeId = invokeId;
    }

}
