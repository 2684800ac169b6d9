package com.garsadex.lrasp.api;

/**
 * 该接口需要在ApiConfiguration创建前初始化完整后，放入到ApiConfiguration中。
 * 并调用loadCompleted方法
 *
 */
public interface LoadCompleted {

    /**
     * 完全装载后，通知依赖此接口功能的代码继续执行。
     */
    void loadCompleted();
}
