/*
 * Reconfigures logback from a Joran XML file when SLF4J is bound to logback and the file exists;
 * otherwise logging is left as it is. Before parsing, it resets the context and sets two
 * properties the file can reference: the namespace and a logs directory under the home two levels
 * above the file. destroy stops the logback context when one is bound.
 */
package com.garsadex.lrasp.core.util;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.File;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

/**
 * LOGBACK日志工具: 用配置目录下的lrasp-logback.xml配置内核的日志;
 * 配置文件中可用${LRASP_NAMESPACE}(命名空间)和${lrasp.logspath}(<home>/logs)
 */
public class LogbackUtils {

    private static final String KEY_NAMESPACE = "LRASP_NAMESPACE";
    private static final String KEY_LOGS_PATH = "lrasp.logspath";

    /**
     * 初始化日志; 配置文件不存在或有误时保留logback的默认配置
     *
     * @param namespace       命名空间
     * @param logbackCfgFilePath 配置文件路径(<home>/cfg/lrasp-logback.xml)
     */
    public static void init(final String namespace, final String logbackCfgFilePath) {
        final ILoggerFactory iLoggerFactory = LoggerFactory.getILoggerFactory();
        if (!(iLoggerFactory instanceof LoggerContext)) {
            return;
        }
        final File configureFile = new File(logbackCfgFilePath);
        if (!configureFile.isFile()) {
            return;
        }
        final LoggerContext loggerContext = (LoggerContext) iLoggerFactory;
        // Home is the file's grandparent: /opt/lrasp/cfg/lrasp-logback.xml gives home /opt/lrasp
        // and logs path /opt/lrasp/logs. getAbsoluteFile makes this work for relative paths too.
        final File home = configureFile.getAbsoluteFile().getParentFile().getParentFile();
        final JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(loggerContext);
        // reset drops the existing appenders and properties, so the two properties must be put
        // after it or they would be lost.
        loggerContext.reset();
        loggerContext.putProperty(KEY_NAMESPACE, namespace);
        loggerContext.putProperty(KEY_LOGS_PATH, new File(home, "logs").getPath());
        try {
            configurator.doConfigure(configureFile);
        } catch (JoranException cause) {
            // Printed to System.err because, after the reset, a failed parse can leave logging
            // only partly configured.
            System.err.println("lrasp load logback configuration failed. file=" + logbackCfgFilePath + ", cause=" + cause);
        }
    }

    /**
     * 关闭日志
     */
    public static void destroy() {
        final ILoggerFactory iLoggerFactory = LoggerFactory.getILoggerFactory();
        if (iLoggerFactory instanceof LoggerContext) {
            ((LoggerContext) iLoggerFactory).stop();
        }
    }
}
