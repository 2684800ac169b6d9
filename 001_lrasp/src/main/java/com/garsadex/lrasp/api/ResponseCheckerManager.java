/*
 * Holds two independent ResponseCheckerModule slots, xssModule and responseModule, in one instance
 * reached through getInstance. Each slot is null until its setter runs, and a later set replaces
 * the earlier module.
 */
package com.garsadex.lrasp.api;

/**
 * 此类用于管理ResponseCheckerModule
 * 此类为单例
 *
 */
public class ResponseCheckerManager {

    /**
     * ResponseCheckerModule的实例
     */
    private ResponseCheckerModule xssModule = null;
    
    private ResponseCheckerModule responseModule = null;

    /**
     * Created during class initialization, so getInstance returns this same object on every call
     * without locking. The private constructor keeps it the only instance.
     */
    private static final ResponseCheckerManager instance = new ResponseCheckerManager();

    private ResponseCheckerManager() {}

    public static ResponseCheckerManager getInstance() {

        return instance;
    }

    /**
     * 设置responseModule
     * @param responseModule 要设置的responseModule
     */
    public void setResponseModule(ResponseCheckerModule responseModule) {
        this.responseModule = responseModule;
    }
    
    /**
     * 设置xssModule
     * @param xssModule 要设置的xssModule
     */
    public void setXssModule(ResponseCheckerModule xssModule) {
        this.xssModule = xssModule;
    }

    /**
     * 获取responseModule ，工具类请勿使用
     * @return 当前的responseModule
     */
    public ResponseCheckerModule getResponseModule() {
        return responseModule;
    }
    
    /**
     * 获取xssModule ，工具类请勿使用
     * @return 当前的xssModule
     */
    public ResponseCheckerModule getXssModule() {
        return xssModule;
    }
}
