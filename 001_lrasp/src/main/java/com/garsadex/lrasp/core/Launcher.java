/*
 * Starts and stops the RASP agent through one lazily created, double-checked singleton. start
 * marks the global status as initializing, records the configuration and launch mode, and rejects
 * a missing home path. Inside the shared Initializer's init step it then sets up logging, brings
 * up the ProxyServer worker and builds the JvmSandbox, in that order. Next it asks the sandbox's
 * module manager to reload user modules asynchronously and marks initialization done; any other
 * failure is logged and rethrown wrapped. destroy tears down the sandbox, then stop clears the
 * singleton and stops the proxy, and logging is shut down last.
 */
package com.garsadex.lrasp.core;

import com.garsadex.lrasp.api.ApplicationModel;
import com.garsadex.lrasp.api.GlobalRaspStatus;
import com.garsadex.lrasp.core.util.Initializer;
import com.garsadex.lrasp.core.util.LogbackUtils;

import java.io.File;
import java.lang.instrument.Instrumentation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LRASP启动器
 */
public class Launcher {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Loaded by reflection in ProxyServer, so it must name a Worker class with a no-argument
     * constructor on the classpath.
     */
    private static final String serverClassName = "com.garsadex.lrasp.worker.zmq.ZmqWorker";

    /**
     * Shared by start, stop and isStarted, so the started state comes from this initializer rather
     * than from a separate flag.
     */
    private final Initializer initializer = new Initializer(true);

    private Launcher() {
    }

    /**
     * volatile so the double-checked lock in getInstance publishes a fully built Launcher; stop
     * sets it back to null.
     */
    private static volatile Launcher instance = null;

    public static Launcher getInstance() {
        if (null == instance) {
            synchronized (Launcher.class) {
                if (null == instance) {
                    instance = new Launcher();
                }
            }
        }
        return instance;
    }

    /**
     * 获取JvmSandbox实例
     *
     * @return JvmSandbox实例
     */
    public JvmSandbox getJvmSandbox() {
        return jvmSandbox;
    }

    /**
     * 判断LRASP是否已启动
     *
     * @return TRUE:已启动;FALSE:未启动
     */
    public boolean isStarted() {
        return !initializer.isNew();
    }

    /**
     * LRASP启动配置
     */
    private CoreConfigure cfg;


    /**
     * Null until the init step of start has run, so getJvmSandbox returns null before a successful
     * start.
     */
    private JvmSandbox jvmSandbox;

    /**
     * 启动LRasp
     *
     * @param cfg  rasp配置
     * @param inst inst
     * @throws Exception Exception
     */
    public synchronized void start(final CoreConfigure cfg,
                                   final Instrumentation inst) throws Exception {

        GlobalRaspStatus.onInit();

        this.cfg = cfg;
        //设置启动模式
        ApplicationModel.setLaunchMode(cfg.getLaunchMode());
        try {
            if (null == this.cfg.getJvmSandboxHome()) {
                throw new RuntimeException("can't get rasp's home.");
            }

            initializer.initProcess(new Initializer.Processor() {
                @Override
                public void process() throws Throwable {
                    // 初始化日志组件
                    LogbackUtils.init(cfg.getNamespace(), cfg.getCfgLibPath() + File.separator + "lrasp-logback.xml");

                    // 开始初始化LRASP

                    logger.info("initializing rasp. cfg={}", cfg);

                    // 启动java-worker后,zmq通信层已准备完毕.
                    ProxyServer.init(cfg, serverClassName);

                    // 初始化核心
                    jvmSandbox = new JvmSandbox(cfg, inst);

                }

            });


            // A failure here is only logged, so start still reaches initDone and succeeds with
            // modules possibly not loaded.
            try {
                // 通知探针加载模块
                jvmSandbox.getCoreModuleManager().resetWithUserModuleAsync();
            } catch (Throwable cause) {
                logger.warn("reset occur error when initializing.", cause);
            }

            GlobalRaspStatus.initDone();

        } catch (Throwable cause) {
            logger.warn("initialize rasp failed.", cause);
            throw new Exception("initialize rasp failed.", cause);
        }

        logger.info("{} start success.", this);
    }

    /**
     * 销毁引擎，资源释放
     */
    public void stop() throws Exception {

        GlobalRaspStatus.onUninstall();

        try {

            initializer.destroyProcess(new Initializer.Processor() {
                @Override
                public void process() throws Throwable {
                    // If the singleton was already cleared, the proxy is left alone.
                    if (null == instance) {
                        return;
                    }

                    instance = null;

                    if (null != ProxyServer.getInstance()) {
                        ProxyServer.getInstance().stop();
                    }

                    logger.info("{} is stopping", Launcher.this);
                }

            });

            logger.info("{} is destroying", this);
        } catch (Throwable cause) {
            throw new Exception("stop failed.", cause);
        }
    }

    /**
     * The sandbox is destroyed before stop and Logback only after it, so messages from both steps
     * are still written; a stop failure is logged, not thrown.
     */
    public void destroy() {
        if (null != jvmSandbox) {
            jvmSandbox.destroy();
        }
        try {
            stop();
        } catch (Exception e) {
            logger.warn("{} shutdown failed when destroy.", this, e);
        }
        logger.info("lrasp destroyed.");

        //关闭log
        LogbackUtils.destroy();
    }

}
