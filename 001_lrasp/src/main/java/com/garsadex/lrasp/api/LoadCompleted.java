package com.garsadex.lrasp.api;

/**
 * 模块jar中的模块全部加载后，核心对实现了该接口的模块
 * 调用loadCompleted方法
 *
 */
public interface LoadCompleted {

    /**
     * 完全装载后，通知依赖此接口功能的代码继续执行。
     */
    void loadCompleted();
}
