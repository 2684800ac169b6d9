package com.garsadex.lrasp.provider.api;

import java.io.File;

/**
 * Hook that is given a module jar file. It may throw any Throwable to its caller.
 */
public interface ModuleJarLoadingChain {
    /**
     * @param moduleFile module jar file
     */
    void loading(File moduleFile) throws Throwable;
}
