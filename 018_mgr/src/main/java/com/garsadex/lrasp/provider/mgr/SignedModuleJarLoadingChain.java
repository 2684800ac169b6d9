/*
 * Checks a module jar before it is loaded. When signature checking is enabled in the
 * configuration, the jar must have a detached .asc signature file beside it, verified against the
 * configured public key. A missing file or a failed check throws a ModuleException.
 */
package com.garsadex.lrasp.provider.mgr;

import com.garsadex.lrasp.api.ModuleException;
import com.garsadex.lrasp.api.Resource;
import com.garsadex.lrasp.api.resource.ConfigInfo;
import com.garsadex.lrasp.provider.api.ModuleJarLoadingChain;
import com.garsadex.lrasp.provider.mgr.utils.PgpUtils;

import java.io.File;
import java.io.IOException;

/**
 * 模块包签名校验
 */
public class SignedModuleJarLoadingChain implements ModuleJarLoadingChain{

    @Resource
    private ConfigInfo cfg;
    @Override
    public void loading(File moduleJarFile) throws Throwable {
        if (!cfg.enableSignCheck()) {
            return;
        }
        String moduleJarFolderPath = moduleJarFile.getParent();
        // For /mods/a.jar the signature is looked up as /mods/a.jar.asc, in the same folder as the
        // jar.
        String ascFileName = moduleJarFolderPath + File.separator + moduleJarFile.getName() + ".asc";
        File ascFile = new File(ascFileName);
        if(!ascFile.exists()) {
            throw new ModuleException("provider", ModuleException.ErrorCode.MODULE_LOAD_ERROR,
                    new IOException("signature file not exists."));
        }
        // verify
        boolean result = PgpUtils.verifySignature(moduleJarFile, cfg.getPublicKeyInputStream(), ascFile);
        // PgpUtils reports parse and verification errors as false, so they also end here as a load
        // error.
        if (!result) {
            throw new ModuleException("provider", ModuleException.ErrorCode.MODULE_LOAD_ERROR,
                    new IOException("signature verify failed."));
        }
    }
}
