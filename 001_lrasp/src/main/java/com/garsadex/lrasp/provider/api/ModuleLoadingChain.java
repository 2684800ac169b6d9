package com.garsadex.lrasp.provider.api;

import com.garsadex.lrasp.api.Module;

import java.io.File;

/**
 * Hook that is given a loaded module with its id, class, jar file and class loader. It may throw
 * any Throwable.
 */
public interface ModuleLoadingChain {
    /**
     * @param moduleId    module id
     * @param moduleClass module class
     * @param module      module
     * @param moduleFile  module jar file
     * @param loader      module's class loader
     */
    void loading(String moduleId, Class moduleClass, Module module, File moduleFile, ClassLoader loader) throws Throwable;
}
