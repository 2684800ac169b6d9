/*
 * Parses the ;k=v; feature string into a map and loads an optional properties file, both once, at
 * construction. Each getter resolves its key through getValue, so a non-blank feature value wins
 * over the file value, and a blank value in either source counts as absent. The class has no
 * setters, and values are resolved again on every call rather than cached. checkArgs requires the
 * home, the namespace, the five path keys and a recognized launch mode.
 */
package com.garsadex.lrasp.core;

import com.garsadex.lrasp.api.Information;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 内核启动配置: 由AgentLibLoader拼出的配置字符串(;k=v;k=v;)和配置文件(cfg/lrasp.properties)构成,
 * 同名项以配置字符串中的非空值为准
 */
public class CoreConfigure {

    /**
     * Key names, looked up the same way in the feature map and in the properties file.
     */
    private static final String KEY_CFG_LIB_PATH = "cfg";
    private static final String KEY_SYSTEM_MODULE_LIB_PATH = "system_module";
    private static final String KEY_USER_MODULE_LIB_PATH = "user_module";
    private static final String KEY_OPTIONAL_MODULE_LIB_PATH = "optional_module";
    private static final String KEY_PROVIDER_LIB_PATH = "provider";
    private static final String KEY_LAUNCH_MODE = "launch_mode";
    private static final String KEY_SANDBOX_HOME = "sandbox_home";
    private static final String KEY_NAMESPACE = "namespace";
    private static final String KEY_TASK_ID = "task_id";
    private static final String KEY_SIGN_CHECK = "sign_check";

    /**
     * 配置字符串中的配置项
     */
    private final Map<String, String> featureMap;

    /**
     * 配置文件中的配置项
     */
    private final Properties properties;

    private CoreConfigure(final Map<String, String> featureMap, final Properties properties) {
        this.featureMap = featureMap;
        this.properties = properties;
    }

    /**
     * 构造内核配置
     *
     * @param featureString      配置字符串, 形如";cfg=/opt/h/cfg;namespace=demo;"
     * @param propertiesFilePath 配置文件路径, 文件不存在或无法读取时只用配置字符串
     * @return 内核配置
     */
    public static CoreConfigure toConfigure(final String featureString, final String propertiesFilePath) {
        return new CoreConfigure(toFeatureMap(featureString), loadProperties(propertiesFilePath));
    }

    private static Map<String, String> toFeatureMap(final String featureString) {
        final Map<String, String> featureMap = new HashMap<String, String>();
        if (StringUtils.isBlank(featureString)) {
            return featureMap;
        }
        // With ";cfg=/opt/h/cfg;a=b=c;;x;=v;", cfg and a ("b=c") are kept. The empty piece and "x"
        // (no '=') and "=v" (empty key) are skipped. A repeated key keeps its last value.
        for (final String kvPair : featureString.split(";")) {
            // 值中可以含有'=', 只在第一个'='处拆分
            final int index = kvPair.indexOf('=');
            if (index <= 0) {
                continue;
            }
            // Keys and values are trimmed, so " k = v " is stored as "k" -> "v".
            featureMap.put(kvPair.substring(0, index).trim(), kvPair.substring(index + 1).trim());
        }
        return featureMap;
    }

    private static Properties loadProperties(final String propertiesFilePath) {
        final Properties properties = new Properties();
        // A blank path, a missing file or a directory all give empty properties, so only the
        // feature string is used.
        if (StringUtils.isBlank(propertiesFilePath) || !new File(propertiesFilePath).isFile()) {
            return properties;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(propertiesFilePath);
            // load can fail after some entries are already read; the catch clears them so no
            // partial file is used.
            properties.load(is);
        } catch (IOException cause) {
            // 读取失败时按没有配置文件处理
            properties.clear();
        } finally {
            // closeQuietly accepts null, which is what is left if opening the file failed.
            IOUtils.closeQuietly(is);
        }
        return properties;
    }

    /**
     * 获取配置值: 配置字符串中的非空值优先, 其次为配置文件中的非空值
     *
     * @param key 配置项
     * @return 配置值, 都不存在时返回null
     */
    public String getValue(final String key) {
        final String featureValue = featureMap.get(key);
        // Feature values were trimmed when parsed; file values are trimmed here. Feature namespace
        // "  " with file value "demo " gives "demo".
        if (StringUtils.isNotBlank(featureValue)) {
            return featureValue;
        }
        final String propertyValue = properties.getProperty(key);
        return StringUtils.isNotBlank(propertyValue) ? propertyValue.trim() : null;
    }

    /**
     * 检查配置, 缺少内核运行所必须的配置时返回false
     *
     * @return TRUE:配置可用; FALSE:配置不可用
     */
    public boolean checkArgs() {
        // Short-circuits on the first missing value; task_id and sign_check are optional.
        return StringUtils.isNotBlank(getJvmSandboxHome())
                && StringUtils.isNotBlank(getNamespace())
                && StringUtils.isNotBlank(getCfgLibPath())
                && StringUtils.isNotBlank(getSystemModuleLibPath())
                && StringUtils.isNotBlank(getUserModuleLibPath())
                && StringUtils.isNotBlank(getOptionalModuleLibPath())
                && StringUtils.isNotBlank(getProviderLibPath())
                && null != getLaunchMode();
    }

    public String getJvmSandboxHome() {
        return getValue(KEY_SANDBOX_HOME);
    }

    public String getNamespace() {
        return getValue(KEY_NAMESPACE);
    }

    /**
     * @return 启动模式, launch_mode不是agent或attach时返回null
     */
    public Information.Mode getLaunchMode() {
        final String launchMode = getValue(KEY_LAUNCH_MODE);
        for (final Information.Mode mode : Information.Mode.values()) {
            // equalsIgnoreCase is false for null, so a missing launch_mode gives null, while any
            // letter case of a mode name matches.
            if (mode.name().equalsIgnoreCase(launchMode)) {
                return mode;
            }
        }
        return null;
    }

    public String getCfgLibPath() {
        return getValue(KEY_CFG_LIB_PATH);
    }

    public String getSystemModuleLibPath() {
        return getValue(KEY_SYSTEM_MODULE_LIB_PATH);
    }

    public String getUserModuleLibPath() {
        return getValue(KEY_USER_MODULE_LIB_PATH);
    }

    public String getOptionalModuleLibPath() {
        return getValue(KEY_OPTIONAL_MODULE_LIB_PATH);
    }

    public String getProviderLibPath() {
        return getValue(KEY_PROVIDER_LIB_PATH);
    }

    public String getTaskId() {
        return getValue(KEY_TASK_ID);
    }

    /**
     * @return 是否校验模块签名, 只有sign_check=false时关闭
     */
    public boolean isEnableSignCheck() {
        // A missing value keeps checking on; only "false", in any letter case, turns it off, so
        // "no" or "0" leave it on.
        return !"false".equalsIgnoreCase(getValue(KEY_SIGN_CHECK));
    }

    @Override
    public String toString() {
        // Each getter is resolved again here, so the text shows the values in effect when it is
        // called.
        return String.format("CoreConfigure{home=%s; namespace=%s; launchMode=%s; taskId=%s; signCheck=%s; "
                        + "cfg=%s; systemModule=%s; userModule=%s; optionalModule=%s; provider=%s;}",
                getJvmSandboxHome(), getNamespace(), getLaunchMode(), getTaskId(), isEnableSignCheck(),
                getCfgLibPath(), getSystemModuleLibPath(), getUserModuleLibPath(), getOptionalModuleLibPath(),
                getProviderLibPath());
    }
}
