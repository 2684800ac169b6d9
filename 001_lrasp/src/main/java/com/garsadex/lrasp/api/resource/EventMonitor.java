package com.garsadex.lrasp.api.resource;

import com.garsadex.lrasp.api.event.Event;

/**
 * 事件池监控
 * 
 * @note 用于监控Agent事件池的情况
 * 
 */
@Deprecated
public interface EventMonitor {

    /**
     * 事件池信息
     */
    public static interface EventPoolInfo {

        /**
         * 获取活动的事件处理器的个数
         * 
         * @return 活动事件处理器的个数
         */
        int getNumActive();

        /**
         * 获取空闲的事件处理器的个数
         * 
         * @return 空闲事件处理器的个数
         */
        int getNumIdle();

        /**
         * 获取活动的事件处理器的个数
         * 
         * @param type
         * @note 可限制事件类型
         * @return 活动事件处理器的个数
         */
        int getNumActive(Event.Type type);

        /**
         * 获取空闲的事件处理器的个数
         * 
         * @param type 限制事件类型
         * @return 空闲事件处理器的个数
         */
        int getNumIdle(Event.Type type);
    }

    /**
     * 获取事件池信息
     * 
     * @return 事件池信息
     */
    EventPoolInfo getEventPoolInfo();
}
