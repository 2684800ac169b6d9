package com.garsadex.lrasp.api.resource;

import java.io.IOException;
import java.io.InputStream;

/**
 * LRASP配置信息, 启动参数中的值优先于配置文件(cfg/lrasp.properties)中的值
 */
public interface ConfigInfo {

    /**
     * 获取配置值
     *
     * @param key          配置项
     * @param defaultValue 配置项不存在或为空白时的返回值
     * @return 配置值
     */
    String getValueWithDefault(String key, String defaultValue);

    /**
     * 获取整数配置值
     *
     * @param key          配置项
     * @param defaultValue 配置项不存在或不是整数时的返回值
     * @return 配置值
     */
    int getIntValueWithDefault(String key, int defaultValue);

    /**
     * @return 是否校验模块jar的签名(sign_check)
     */
    boolean enableSignCheck();

    /**
     * 打开校验模块签名所用的公钥文件, 由调用者关闭
     *
     * @return 公钥文件输入流
     * @throws IOException 公钥文件不存在或无法读取
     */
    InputStream getPublicKeyInputStream() throws IOException;
}
