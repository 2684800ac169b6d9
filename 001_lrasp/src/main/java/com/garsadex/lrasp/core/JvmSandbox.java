/*
 * Builds the core by installing the class weaver and then creating the module manager. destroy
 * undoes this in reverse order: it unloads the modules first, then removes the weaver, which also
 * restores every class the weaver had woven.
 */
package com.garsadex.lrasp.core;

import com.garsadex.lrasp.core.enhance.SandboxWeaver;
import com.garsadex.lrasp.core.manager.impl.DefaultCoreModuleManager;

import java.lang.instrument.Instrumentation;

/**
 * 内核: 安装类增强, 持有模块管理
 */
public class JvmSandbox {

    private final Instrumentation inst;

    private final DefaultCoreModuleManager coreModuleManager;

    public JvmSandbox(final CoreConfigure cfg, final Instrumentation inst) {
        this.inst = inst;
        SandboxWeaver.install(inst);
        this.coreModuleManager = new DefaultCoreModuleManager(cfg, inst);
    }

    public DefaultCoreModuleManager getCoreModuleManager() {
        return coreModuleManager;
    }

    /**
     * 卸载全部模块后撤销类增强
     */
    public void destroy() {
        coreModuleManager.destroy();
        SandboxWeaver.uninstall(inst);
    }
}
