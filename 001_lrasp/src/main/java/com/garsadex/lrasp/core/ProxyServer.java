/*
 * Builds and runs a single worker chosen by class name. The constructor instantiates the class
 * through its no-argument constructor, fills its Resource-annotated ConfigInfo fields from the
 * configuration, and starts it through init, which calls the worker's init and then start. The
 * static init creates the shared instance only when none exists. stop clears that instance and
 * shuts the worker down, so a later init builds a fresh worker.
 */
package com.garsadex.lrasp.core;

import com.garsadex.lrasp.api.Resource;
import com.garsadex.lrasp.api.resource.ConfigInfo;
import com.garsadex.lrasp.core.manager.impl.DefaultConfigInfo;
import com.garsadex.lrasp.worker.api.Worker;
import com.garsadex.lrasp.worker.api.notifier.Notifier;

import java.lang.reflect.Field;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * ZmqWorker服务端代理,实现对ZmqWorker的初始化
 */
public class ProxyServer {


    //是否启动
    private boolean isStarted = false;

    /**
     * Null until init(cfg, serverClassName) succeeds; stop() clears it, so a later start builds a
     * new worker.
     */
    private static ProxyServer instance = null;

    /**
     * -- 服务实例
     */
    private Worker zmqInstance = null;


    private ProxyServer(final CoreConfigure cfg, String serverClassName)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Class<Worker> clazz = (Class<Worker>) Class.forName(serverClassName);
        // A class that does not implement Worker fails here with a ClassCastException, because the
        // generic cast above is unchecked.
        zmqInstance = clazz.newInstance();

        injectResource(zmqInstance, cfg);
        init();
    }

    private void injectResource(Worker worker, CoreConfigure cfg) throws IllegalAccessException {
        Field[] resourceFieldArray = FieldUtils.getFieldsWithAnnotation(worker.getClass(), Resource.class);

        if (ArrayUtils.isEmpty(resourceFieldArray)) {
            return;
        }

        for (Field resourceField : resourceFieldArray) {
            Class<?> fieldType = resourceField.getType();
            // Matches fields declared as ConfigInfo or a subtype of it; other annotated fields
            // stay untouched, and each match gets its own DefaultConfigInfo.
            if (ConfigInfo.class.isAssignableFrom(fieldType)) {
                ConfigInfo configInfo = new DefaultConfigInfo(cfg);
                FieldUtils.writeField(resourceField, worker, configInfo, true);
            }
        }
    }

    /**
     * 停止ZMQ服务.
     */
    public void stop() {

        // Cleared even when the worker never started, so getInstance returns null afterwards
        // either way.
        instance = null;
        if (isStarted && null != zmqInstance) {
            try {
                zmqInstance.shutdown();
            } finally {

                // In finally so destroy still runs when shutdown throws.
                zmqInstance.destroy();
            }
            isStarted = false;
        }

    }

    /**
     * 启动ZMQ服务实例.
     */

    public void init() {

        // The isStarted guard makes repeated calls start the worker only once.
        if (!isStarted && null != zmqInstance) {
            zmqInstance.init();
            zmqInstance.start();
            isStarted = true;
        }
    }


    public boolean isStarted() {
        return isStarted;
    }

    public Worker getZmqInstance() {
        return zmqInstance;
    }

    public static ProxyServer getInstance() {
        return instance;
    }

    public static void init(CoreConfigure cfg, String serverClassName)
            throws IllegalAccessException, InstantiationException, ClassNotFoundException {
        if (null == instance) {
            instance = new ProxyServer(cfg, serverClassName);
        }
    }

    public Notifier getNotifier() {
        if (null != zmqInstance) {
            return zmqInstance.getNotifier();
        }
        return null;
    }

}
