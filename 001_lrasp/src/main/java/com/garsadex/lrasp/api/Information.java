package com.garsadex.lrasp.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 模块信息, 标记在模块类上; id为模块的唯一标识
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Information {

    /**
     * 启动模式
     */
    enum Mode {
        /**
         * 随JVM启动(premain)
         */
        AGENT,
        /**
         * 附加到运行中的JVM(agentmain)
         */
        ATTACH
    }

    /**
     * @return 模块ID
     */
    String id();

    /**
     * @return 模块版本
     */
    String version() default "";

    /**
     * @return 模块作者
     */
    String author() default "";

    /**
     * @return 模块支持的启动模式
     */
    Mode[] mode() default {Mode.AGENT, Mode.ATTACH};
}
