package com.garsadex.lrasp.api.resource;

import com.garsadex.lrasp.api.event.Event;
import com.garsadex.lrasp.api.listener.EventListener;
import com.garsadex.lrasp.api.listener.ext.EventWatchCondition;

/**
 * 模块事件观察者
 */
public interface ModuleEventWatcher {

    /**
     * 观察匹配条件的类和方法，已加载的类立即重新织入
     *
     * @param condition     条件，其中任一过滤器匹配即可
     * @param listener      事件监听器
     * @param eventTypeArray 监听的事件类型
     * @return 观察ID
     */
    int watch(EventWatchCondition condition, EventListener listener, Event.Type... eventTypeArray);

    /**
     * 删除观察，受影响的类恢复原样
     *
     * @param watcherId 观察ID
     */
    void delete(int watcherId);

}
