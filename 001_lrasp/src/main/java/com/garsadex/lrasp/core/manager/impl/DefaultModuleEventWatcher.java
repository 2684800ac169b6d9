/*
 * Keeps the watches of one module. A watch call builds a Watch from the condition's filters, the
 * listener, the event types and the current activated flag. It then sets up a quota slot for the
 * new id when counting is on for the module, stores the watch by id and hands it to SandboxWeaver.
 * delete and deleteAll undo this per id, removing the quota slot before calling
 * SandboxWeaver.delete. cCnt and mCnt count distinct woven classes and methods across all stored
 * watches.
 */
package com.garsadex.lrasp.core.manager.impl;

import com.garsadex.lrasp.api.event.Event;
import com.garsadex.lrasp.api.listener.EventListener;
import com.garsadex.lrasp.api.listener.ext.EventWatchCondition;
import com.garsadex.lrasp.api.listener.ext.QuotasCounterManager;
import com.garsadex.lrasp.api.resource.ModuleEventWatcher;
import com.garsadex.lrasp.core.enhance.SandboxWeaver;
import com.garsadex.lrasp.core.enhance.Watch;

import java.lang.instrument.Instrumentation;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一个模块的事件观察者。每个观察的监听器在模块的配额计数器中占一个位置；模块冻结时监听器收不到事件。
 */
public class DefaultModuleEventWatcher implements ModuleEventWatcher {

    private final Instrumentation inst;
    private final String moduleId;
    /**
     * A concurrent map, so deleteAll can walk keySet while delete removes entries without a
     * ConcurrentModificationException.
     */
    private final Map<Integer, Watch> watches = new ConcurrentHashMap<Integer, Watch>();
    /**
     * Each new watch copies this value, so a watch added while the module is frozen starts frozen.
     */
    private volatile boolean activated = true;

    public DefaultModuleEventWatcher(Instrumentation inst, String moduleId) {
        this.inst = inst;
        this.moduleId = moduleId;
    }

    @Override
    public int watch(EventWatchCondition condition, EventListener listener, Event.Type... eventTypeArray) {
        final Watch watch = new Watch(moduleId, condition.getOrFilterArray(), listener, eventTypeArray, activated);
        // When counting is off for the module, no quota slot is made for this id.
        if (QuotasCounterManager.shouldCount(moduleId)) {
            QuotasCounterManager.getQuotasCounterAndCreateIfNotExists(moduleId).init(watch.getId());
        }
        watches.put(watch.getId(), watch);
        SandboxWeaver.watch(inst, watch);
        return watch.getId();
    }

    @Override
    public void delete(int watcherId) {
        final Watch watch = watches.remove(watcherId);
        // Unknown or already deleted ids are ignored, so deleting the same id twice does nothing
        // the second time.
        if (null == watch) {
            return;
        }
        QuotasCounterManager.removeQuotasCounter(moduleId, watcherId);
        SandboxWeaver.delete(inst, watch);
    }

    /**
     * 删除本模块的所有观察，恢复被织入的类
     */
    public void deleteAll() {
        for (Integer watcherId : watches.keySet()) {
            delete(watcherId);
        }
    }

    /**
     * @param activated false 为冻结：监听器收不到事件
     */
    public void setActivated(boolean activated) {
        this.activated = activated;
        // Only watches stored now are updated; later watches take the value from the field in
        // watch().
        for (Watch watch : watches.values()) {
            watch.setActivated(activated);
        }
    }

    /**
     * 当前为本模块织入的类的个数
     */
    public int cCnt() {
        // A set, so a class woven by several watches counts once: watches over {A,B} and {B} give
        // 2.
        final Set<String> classKeys = new HashSet<String>();
        for (Watch watch : watches.values()) {
            classKeys.addAll(watch.getWovenClasses().keySet());
        }
        return classKeys.size();
    }

    /**
     * 当前为本模块织入的方法的个数
     */
    public int mCnt() {
        final Set<String> behaviors = new HashSet<String>();
        for (Watch watch : watches.values()) {
            for (Map.Entry<String, String[]> entry : watch.getWovenClasses().entrySet()) {
                for (String behavior : entry.getValue()) {
                    // The key is class#method, so one method name in two classes counts twice,
                    // while the same pair in two watches counts once.
                    behaviors.add(entry.getKey() + "#" + behavior);
                }
            }
        }
        return behaviors.size();
    }

}
