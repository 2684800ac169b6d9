/*
 * Holds one observation: its filters, its listener, one flag per event type and, for each class
 * key, the methods woven into that class. A class matches when any filter accepts it, but a method
 * matches only when one and the same filter accepts both its class and the method. Classes whose
 * loader is null are skipped by every filter that is not an ExtFilter with includeBootstrap set.
 * The watch counts as active only while it is activated and not deleted.
 */
package com.garsadex.lrasp.core.enhance;

import com.garsadex.lrasp.api.event.Event;
import com.garsadex.lrasp.api.filter.ExtFilter;
import com.garsadex.lrasp.api.filter.Filter;
import com.garsadex.lrasp.api.listener.EventListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 一次观察：过滤器、监听器和监听的事件类型。观察ID同时用作监听器ID。
 * 记录当前为它织入的类（类键）及每个类中织入的方法。
 */
public class Watch {

    /**
     * Shared by all instances and starting at 1, so the first Watch gets id 1, the next 2, and so
     * on, with no repeats while this class is loaded.
     */
    private static final AtomicInteger watchIdSequence = new AtomicInteger(1);

    private final int id = watchIdSequence.getAndIncrement();
    private final String moduleId;
    private final Filter[] filters;
    private final EventListener listener;
    /**
     * One slot per Event.Type constant, indexed by ordinal; every slot starts false, so types not
     * passed to the constructor are not listened to.
     */
    private final boolean[] listenTypes = new boolean[Event.Type.values().length];
    private final Map<String, String[]> wovenClasses = new ConcurrentHashMap<String, String[]>();
    private volatile boolean activated;
    private volatile boolean deleted = false;

    public Watch(String moduleId, Filter[] filters, EventListener listener, Event.Type[] eventTypeArray,
            boolean activated) {
        this.moduleId = moduleId;
        this.filters = filters;
        this.listener = listener;
        // A repeated type just sets the same slot again.
        for (Event.Type type : eventTypeArray) {
            listenTypes[type.ordinal()] = true;
        }
        this.activated = activated;
    }

    public int getId() {
        return id;
    }

    public String getModuleId() {
        return moduleId;
    }

    public EventListener getListener() {
        return listener;
    }

    public boolean isListen(Event.Type type) {
        return listenTypes[type.ordinal()];
    }

    public boolean isActivated() {
        // Deleted wins: after setDeleted this returns false even if setActivated(true) is called
        // later, and nothing clears the deleted flag.
        return activated && !deleted;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted() {
        deleted = true;
    }

    /**
     * 类键 -> 织入的方法（方法名+描述符）
     */
    public Map<String, String[]> getWovenClasses() {
        // Returns the live concurrent map, so callers see later changes made by setWovenBehaviors.
        return wovenClasses;
    }

    void setWovenBehaviors(String classKey, List<String> behaviors) {
        // A null or empty list removes the class entry, so the map only holds classes that have at
        // least one woven method.
        if (null == behaviors || behaviors.isEmpty()) {
            wovenClasses.remove(classKey);
        } else {
            // The list is copied into a new array, so later changes to the caller's list do not
            // reach the stored entry.
            wovenClasses.put(classKey, behaviors.toArray(new String[behaviors.size()]));
        }
    }

    /**
     * BootstrapClassLoader 加载的类（loader 为 null）只有声明了 includeBootstrap 的过滤器才能匹配
     */
    private static boolean isMatchClass(Filter filter, ClassLoader loader, int access, String javaClassName) {
        // Example: with a null loader, a plain Filter, or an ExtFilter whose isIncludeBootstrap is
        // false, returns false without calling doClassFilter; any non-null loader goes straight to
        // the filter.
        if (null == loader && !(filter instanceof ExtFilter && ((ExtFilter) filter).isIncludeBootstrap())) {
            return false;
        }
        return filter.doClassFilter(access, javaClassName);
    }

    public boolean isMatchClass(ClassLoader loader, int access, String javaClassName) {
        // The first filter that accepts is enough; an empty filters array matches nothing.
        for (Filter filter : filters) {
            if (isMatchClass(filter, loader, access, javaClassName)) {
                return true;
            }
        }
        return false;
    }

    public boolean isMatchBehavior(ClassLoader loader, int classAccess, String javaClassName,
            int access, String javaMethodName, String[] parameterTypeJavaClassNameArray) {
        for (Filter filter : filters) {
            // Filter A accepting only the class and filter B accepting only the method still gives
            // false, because one filter must accept both.
            if (isMatchClass(filter, loader, classAccess, javaClassName)
                    && filter.doMethodFilter(access, javaMethodName, parameterTypeJavaClassNameArray)) {
                return true;
            }
        }
        return false;
    }

}
