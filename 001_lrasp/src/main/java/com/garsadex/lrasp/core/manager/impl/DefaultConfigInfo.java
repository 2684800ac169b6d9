/*
 * Adapts CoreConfigure to ConfigInfo: values are read by key with a fallback default, the
 * sign-check flag is passed through, and the public key is opened from the configuration
 * directory.
 */
package com.garsadex.lrasp.core.manager.impl;

import com.garsadex.lrasp.api.resource.ConfigInfo;
import com.garsadex.lrasp.core.CoreConfigure;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 提供给worker、模块和provider的配置信息
 */
public class DefaultConfigInfo implements ConfigInfo {

    /**
     * 模块签名校验公钥, 位于配置目录(cfg)下
     */
    private static final String PUBLIC_KEY_FILE_NAME = "lrasp-sign.pub.asc";

    private final CoreConfigure cfg;

    public DefaultConfigInfo(final CoreConfigure cfg) {
        this.cfg = cfg;
    }

    @Override
    public String getValueWithDefault(final String key, final String defaultValue) {
        final String value = cfg.getValue(key);
        // Only a missing key (null) falls back to the default.
        return null == value ? defaultValue : value;
    }

    @Override
    public int getIntValueWithDefault(final String key, final int defaultValue) {
        final String value = cfg.getValue(key);
        if (null == value) {
            return defaultValue;
        }
        try {
            // A value such as "12a", or one outside the int range, makes parseInt throw, and the
            // default is returned instead of an error.
            return Integer.parseInt(value);
        } catch (NumberFormatException cause) {
            return defaultValue;
        }
    }

    @Override
    public boolean enableSignCheck() {
        return cfg.isEnableSignCheck();
    }

    @Override
    public InputStream getPublicKeyInputStream() throws IOException {
        // Each call opens a new stream that the caller must close; if the file is absent,
        // FileInputStream throws FileNotFoundException, which is an IOException.
        return new FileInputStream(cfg.getCfgLibPath() + File.separator + PUBLIC_KEY_FILE_NAME);
    }
}
