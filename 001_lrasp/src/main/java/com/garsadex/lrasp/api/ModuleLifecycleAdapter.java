package com.garsadex.lrasp.api;

import com.garsadex.lrasp.api.spi.ModuleJarUnLoadSpi;

/**
 * 模块生命周期的空实现, 模块继承后只需覆盖关心的方法。
 * 调用顺序: onLoad → onActive → loadCompleted; 冻结时onFrozen; 卸载时onUnload, 模块jar卸载完成后onJarUnLoadCompleted
 */
public class ModuleLifecycleAdapter implements LoadCompleted, ModuleJarUnLoadSpi {

    /**
     * 模块加载, 注入完成后调用; 抛出异常则模块不被加载
     */
    public void onLoad() throws Throwable {

    }

    /**
     * 模块卸载前调用
     */
    public void onUnload() throws Throwable {

    }

    /**
     * 模块激活时调用; 抛出异常则模块保持冻结
     */
    public void onActive() throws Throwable {

    }

    /**
     * 模块冻结时调用; 抛出异常则模块保持激活
     */
    public void onFrozen() throws Throwable {

    }

    @Override
    public void loadCompleted() {

    }

    @Override
    public void onJarUnLoadCompleted() {

    }
}
