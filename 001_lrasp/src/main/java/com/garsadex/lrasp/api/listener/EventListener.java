package com.garsadex.lrasp.api.listener;

import com.garsadex.lrasp.api.event.Event;

/**
 * 事件监听器
 */
public interface EventListener {

    /**
     * 处理事件。抛出 ProcessControlException 可让被织入的方法立即返回或抛出异常，其它异常只记录日志。
     *
     * @param event 事件
     * @throws Throwable 处理异常
     */
    void onEvent(Event event) throws Throwable;

}
