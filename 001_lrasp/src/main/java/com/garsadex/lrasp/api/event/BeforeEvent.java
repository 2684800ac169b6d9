/*
 * Event raised before a woven method body runs, typed BEFORE, carrying the method's identity, its
 * receiver and its argument array. The array is stored by reference, so writes to its elements are
 * the values the method then uses.
 */
package com.garsadex.lrasp.api.event;

/**
 * 方法调用之前的事件。argumentArray 就是被织入方法的参数数组，其中的元素被改写后，方法使用改写后的值。
 * 构造方法的事件在调用父类构造方法之后产生，因此 target 可用。
 */
public class BeforeEvent extends Event {

    public final ClassLoader javaClassLoader;

    public final String javaClassName;

    public final String javaMethodName;

    /**
     * JVM method descriptor; Advice.Behavior uses it to match the reflective Method or
     * Constructor.
     */
    public final String javaMethodDesc;

    public final Object target;

    public final Object[] argumentArray;

    public BeforeEvent(int processId, int invokeId, ClassLoader javaClassLoader, String javaClassName,
            String javaMethodName, String javaMethodDesc, Object target, Object[] argumentArray) {
        super(Type.BEFORE, processId, invokeId);
        this.javaClassLoader = javaClassLoader;
        this.javaClassName = javaClassName;
        this.javaMethodName = javaMethodName;
        this.javaMethodDesc = javaMethodDesc;
        this.target = target;
        this.argumentArray = argumentArray;
    }

}
