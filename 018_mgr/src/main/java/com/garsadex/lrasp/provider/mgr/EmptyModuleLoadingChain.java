/*
 * Provides a no-op module loading step whose loading method takes a module's id, class, instance,
 * jar and class loader and returns without using any of them.
 */
package com.garsadex.lrasp.provider.mgr;

import com.garsadex.lrasp.api.Module;
import com.garsadex.lrasp.provider.api.ModuleLoadingChain;

import java.io.File;

/**
 * @Description: 模块默认加载链（空实现）
 */
public class EmptyModuleLoadingChain implements ModuleLoadingChain{
    @Override
    public void loading(String uniqueId, Class moduleClass, Module module, File moduleJarFile, ClassLoader moduleClassLoader) throws Throwable {
        return;
    }
}
