/*
 * Collects class patterns, each with method patterns and optional exact parameter-type lists, and
 * registers them as one watch on ModuleEventWatcher. onClass and onBehavior append entries.
 * Chained calls on a behavior entry can add more behaviors or start a new class. onWatch hands
 * every class entry built so far to the watcher as an array of filters, where a match by any one
 * filter is enough. It returns an EventWatcher that deletes the watch by its id. The class entries
 * are themselves the filters: the class name must match the class pattern, and a method must match
 * at least one of that class's behavior entries.
 */
package com.garsadex.lrasp.api.listener.ext;

import com.garsadex.lrasp.api.event.Event;
import com.garsadex.lrasp.api.filter.ExtFilter;
import com.garsadex.lrasp.api.filter.Filter;
import com.garsadex.lrasp.api.listener.EventListener;
import com.garsadex.lrasp.api.resource.ModuleEventWatcher;
import com.garsadex.lrasp.api.util.GaStringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 事件观察构建器。类名和方法名按通配符匹配（* 任意串，? 一个字符）；
 * 没有给出参数类型的方法匹配任意参数，多次给出参数类型时匹配其中任意一组。
 */
public class EventWatchBuilder {

    private final ModuleEventWatcher moduleEventWatcher;
    /**
     * Every class entry from any onClass call, in order; each onWatch puts all of them into its
     * watch.
     */
    private final List<BuildingForClass> bfClasses = new ArrayList<BuildingForClass>();

    public EventWatchBuilder(ModuleEventWatcher moduleEventWatcher) {
        this.moduleEventWatcher = moduleEventWatcher;
    }

    public IBuildingForClass onClass(String pattern) {
        final BuildingForClass bfClass = new BuildingForClass(pattern);
        bfClasses.add(bfClass);
        return bfClass;
    }

    public interface IBuildingForClass {

        IBuildingForClass includeBootstrap();

        IBuildingForBehavior onBehavior(String pattern);

    }

    public interface IBuildingForBehavior {

        IBuildingForBehavior withEmptyParameterTypes();

        IBuildingForBehavior withParameterTypes(String... parameterTypes);

        IBuildingForBehavior withParameterTypes(Class<?>... parameterTypes);

        IBuildingForBehavior onBehavior(String pattern);

        IBuildingForClass onClass(String pattern);

        EventWatcher onWatch(AdviceListener adviceListener);

        EventWatcher onWatch(EventListener eventListener, Event.Type... eventTypeArray);

    }

    public interface IBuildingForUnWatching {

        /**
         * 删除本次观察
         */
        void onUnWatched();

    }

    private class BuildingForClass implements IBuildingForClass, ExtFilter {

        private final String pattern;
        private final List<BuildingForBehavior> bfBehaviors = new ArrayList<BuildingForBehavior>();
        private boolean isIncludeBootstrap = false;

        BuildingForClass(String pattern) {
            this.pattern = pattern;
        }

        @Override
        public IBuildingForClass includeBootstrap() {
            isIncludeBootstrap = true;
            return this;
        }

        @Override
        public IBuildingForBehavior onBehavior(String pattern) {
            final BuildingForBehavior bfBehavior = new BuildingForBehavior(this, pattern);
            bfBehaviors.add(bfBehavior);
            return bfBehavior;
        }

        @Override
        public boolean isIncludeBootstrap() {
            return isIncludeBootstrap;
        }

        /**
         * The access flags are not used; only the name is matched. A class entry with no behaviors
         * still matches classes, but its doMethodFilter rejects every method.
         */
        @Override
        public boolean doClassFilter(int access, String javaClassName) {
            return GaStringUtils.matching(javaClassName, pattern);
        }

        @Override
        public boolean doMethodFilter(int access, String javaMethodName, String[] parameterTypeJavaClassNameArray) {
            // The first behavior that matches decides; the order of behaviors affects only speed.
            for (BuildingForBehavior bfBehavior : bfBehaviors) {
                if (bfBehavior.matches(javaMethodName, parameterTypeJavaClassNameArray)) {
                    return true;
                }
            }
            return false;
        }
    }

    private class BuildingForBehavior implements IBuildingForBehavior {

        private final BuildingForClass bfClass;
        private final String pattern;
        /**
         * Each element is one exact parameter list. While the list is empty, any parameters match,
         * so withEmptyParameterTypes is what limits a behavior to no-argument methods.
         */
        private final List<String[]> withParameterTypes = new ArrayList<String[]>();

        BuildingForBehavior(BuildingForClass bfClass, String pattern) {
            this.bfClass = bfClass;
            this.pattern = pattern;
        }

        boolean matches(String javaMethodName, String[] parameterTypeJavaClassNameArray) {
            if (!GaStringUtils.matching(javaMethodName, pattern)) {
                return false;
            }
            if (withParameterTypes.isEmpty()) {
                return true;
            }
            for (String[] parameterTypes : withParameterTypes) {
                // Length, order and names must all agree: {"int", "java.lang.String"} matches only
                // (int, String), not (String, int).
                if (Arrays.equals(parameterTypes, parameterTypeJavaClassNameArray)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public IBuildingForBehavior withEmptyParameterTypes() {
            withParameterTypes.add(new String[0]);
            return this;
        }

        @Override
        public IBuildingForBehavior withParameterTypes(String... parameterTypes) {
            withParameterTypes.add(parameterTypes);
            return this;
        }

        @Override
        public IBuildingForBehavior withParameterTypes(Class<?>... parameterTypes) {
            // Class objects are turned into the same name form the filter receives, so both
            // overloads store comparable string arrays.
            final String[] javaClassNames = new String[parameterTypes.length];
            for (int index = 0; index < parameterTypes.length; index++) {
                javaClassNames[index] = toJavaClassName(parameterTypes[index]);
            }
            withParameterTypes.add(javaClassNames);
            return this;
        }

        @Override
        public IBuildingForBehavior onBehavior(String pattern) {
            // Adds a sibling behavior to the same class entry, so chains like
            // onBehavior("a").onBehavior("b") watch both methods.
            return bfClass.onBehavior(pattern);
        }

        @Override
        public IBuildingForClass onClass(String pattern) {
            // Starts a new class entry on the enclosing builder; the current class entry keeps its
            // behaviors.
            return EventWatchBuilder.this.onClass(pattern);
        }

        @Override
        public EventWatcher onWatch(AdviceListener adviceListener) {
            // The adapter turns raw events into Advice calls; it listens to the event types in
            // SimpleEventListener.LISTEN_TYPES.
            return onWatch(new AdviceAdapterListener(adviceListener), SimpleEventListener.LISTEN_TYPES);
        }

        @Override
        public EventWatcher onWatch(EventListener eventListener, Event.Type... eventTypeArray) {
            // Array of the class entries present at this call; classes added with onClass later
            // are not in it.
            final Filter[] filters = bfClasses.toArray(new Filter[bfClasses.size()]);
            final int watchId = moduleEventWatcher.watch(new EventWatchCondition() {
                @Override
                public Filter[] getOrFilterArray() {
                    return filters;
                }
            }, eventListener, eventTypeArray);
            return new EventWatcher() {
                @Override
                public int getWatchId() {
                    return watchId;
                }

                @Override
                public void onUnWatched() {
                    // Removes the watch by the id captured when it was registered.
                    moduleEventWatcher.delete(watchId);
                }
            };
        }
    }

    /**
     * 数组写作 char[] 的形式，与方法签名中的参数类型名一致
     */
    private static String toJavaClassName(Class<?> clazz) {
        // Arrays are named by recursion on the component type: int[][] gives
        // toJavaClassName(int[]) + "[]", then "int" + "[]" + "[]", so "int[][]". String[] gives
        // "java.lang.String[]" rather than the JVM form getName returns.
        return clazz.isArray() ? toJavaClassName(clazz.getComponentType()) + "[]" : clazz.getName();
    }

}
