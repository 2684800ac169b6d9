/*
 * Wraps one woven call for listener code. It is built from a BeforeEvent and keeps the invoke id,
 * the target, the live argument array and a lazily resolved Behavior, and parent links it to the
 * enclosing Advice. The package-private setters let the listener side record the return value
 * after the call. Marks are per-call strings: listHasMarkOnChain follows parent links outward, so
 * a nested hook can tell whether it runs inside another marked call.
 */
package com.garsadex.lrasp.api.listener.ext;

import com.garsadex.lrasp.api.event.BeforeEvent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Type;

/**
 * 一次方法调用的通知。同一线程中同一监听器的嵌套调用通过 parent 连成调用链。
 */
public class Advice {

    private final Advice parent;
    private final int invokeId;
    private final Behavior behavior;
    private final Object target;
    private final Object[] parameterArray;
    /**
     * Each Advice has its own set, so a mark added twice is stored once.
     */
    private final Set<String> marks = new HashSet<String>();
    private Object returnObj;
    private Object attachment;

    Advice(Advice parent, BeforeEvent event) {
        this.parent = parent;
        this.invokeId = event.invokeId;
        this.behavior = new Behavior(event.javaClassLoader, event.javaClassName, event.javaMethodName, event.javaMethodDesc);
        this.target = event.target;
        this.parameterArray = event.argumentArray;
    }

    Advice getParent() {
        return parent;
    }

    int getInvokeId() {
        return invokeId;
    }

    void setReturnObj(Object returnObj) {
        this.returnObj = returnObj;
    }

    /**
     * 被调用的方法或构造方法（名称为 &lt;init&gt;）
     */
    public Behavior getBehavior() {
        return behavior;
    }

    public Object[] getParameterArray() {
        return parameterArray;
    }

    /**
     * 静态方法为 null
     */
    public Object getTarget() {
        return target;
    }

    public Object getReturnObj() {
        return returnObj;
    }

    /**
     * 改写参数，在 before 中改写时方法使用新值
     */
    public Advice changeParameter(int index, Object changeValue) {
        // Writes straight into the event's argument array; an index outside its length throws
        // ArrayIndexOutOfBoundsException.
        parameterArray[index] = changeValue;
        return this;
    }

    public void attach(Object attachment) {
        // Replaces only the attachment and leaves the marks as they are.
        this.attachment = attachment;
    }

    /**
     * 附加对象并给本次调用打上标记，嵌套调用可以通过 listHasMarkOnChain 找到本次调用
     */
    public void attach(Object attachment, String mark) {
        this.attachment = attachment;
        marks.add(mark);
    }

    public Object attachment() {
        return attachment;
    }

    public void unMark(String mark) {
        marks.remove(mark);
    }

    /**
     * 从本次调用开始沿调用链向外，列出带有该标记的调用，最近的在前
     */
    public List<Advice> listHasMarkOnChain(String mark) {
        final List<Advice> advices = new ArrayList<Advice>();
        // Example: with chain A (marked "x") → B → C, calling C.listHasMarkOnChain("x") gives [A];
        // if C is also marked, it gives [C, A].
        for (Advice advice = this; advice != null; advice = advice.parent) {
            if (advice.marks.contains(mark)) {
                advices.add(advice);
            }
        }
        return advices;
    }

    /**
     * 被调用的方法
     */
    public static class Behavior {

        private final ClassLoader loader;
        private final String javaClassName;
        private final String name;
        private final String desc;
        private Class<?> declaringClass;
        private Class<?>[] parameterTypes;

        Behavior(ClassLoader loader, String javaClassName, String name, String desc) {
            this.loader = loader;
            this.javaClassName = javaClassName;
            this.name = name;
            this.desc = desc;
        }

        public String getName() {
            return name;
        }

        /**
         * 声明该方法的类，找不到时为 null
         */
        public Class<?> getDeclaringClass() {
            if (null == declaringClass) {
                try {
                    // initialize=false looks the class up without running its static initializer.
                    // A found class is cached, while a failed lookup leaves null and is retried on
                    // the next call.
                    declaringClass = Class.forName(javaClassName, false, loader);
                } catch (ClassNotFoundException ignored) {
                }
            }
            return declaringClass;
        }

        /**
         * 参数类型，按方法描述符在声明类中查找；找不到时为空数组
         */
        public Class<?>[] getParameterTypes() {
            if (null == parameterTypes) {
                // The empty array is stored first, so a failed match is cached and not searched
                // again.
                parameterTypes = new Class<?>[0];
                final Class<?> clazz = getDeclaringClass();
                if (null != clazz) {
                    if ("<init>".equals(name)) {
                        for (Constructor<?> constructor : clazz.getDeclaredConstructors()) {
                            // Constructors are matched by their ASM descriptor, for example
                            // "(Ljava/lang/String;)V" for a String argument.
                            if (desc.equals(Type.getConstructorDescriptor(constructor))) {
                                parameterTypes = constructor.getParameterTypes();
                            }
                        }
                    } else {
                        for (Method method : clazz.getDeclaredMethods()) {
                            // Name plus the full descriptor, including the return type, picks out
                            // at most one declared method.
                            if (name.equals(method.getName())
                                    && desc.equals(Type.getMethodDescriptor(method))) {
                                parameterTypes = method.getParameterTypes();
                            }
                        }
                    }
                }
            }
            return parameterTypes;
        }
    }
}
