/*
 * Callback contract for a module that must learn when its jar has finished unloading.
 */
package com.garsadex.lrasp.api.spi;

public interface ModuleJarUnLoadSpi {
    /**
     * 模块卸载完成之后，会回调此方法
     */
    void onJarUnLoadCompleted();
}
