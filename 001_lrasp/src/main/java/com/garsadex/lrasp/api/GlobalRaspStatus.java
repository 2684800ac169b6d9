/*
 * Process-wide lifecycle flags. onInit, initDone and onUninstall set status to the matching
 * constant, with no order enforced. loadUserModuleStatus uses only ON_INIT and INIT_DONE, and each
 * query compares the current value with one constant.
 */
package com.garsadex.lrasp.api;

/**
 * 可以通过该类获取到agent当前的启动状态、用户模块的初始化状态
 *
 */
public class GlobalRaspStatus {

    /**
     * Both fields start as null, so every query returns false until its setter has run. Volatile
     * makes a write from one thread visible to readers on other threads.
     */
    public static volatile Status status;
    public static volatile Status loadUserModuleStatus;

    public enum Status {
        //on init
        ON_INIT,
        //init done && rasp run
        INIT_DONE,
        //on uninstall
        ON_UNINSTALL
    }

    public static void onInit() {
        status = Status.ON_INIT;
    }

    public static void initDone() {
        status = Status.INIT_DONE;
    }

    public static void onUninstall() {
        status = Status.ON_UNINSTALL;
    }

    public static boolean isOnInit() {
        return status == Status.ON_INIT;
    }

    public static boolean isInitDone() {
        return status == Status.INIT_DONE;
    }

    public static boolean isOnUninstall() {
        return status == Status.ON_UNINSTALL;
    }

    public static void loadUserModuleOnInit() {
        loadUserModuleStatus = Status.ON_INIT;
    }

    public static void loadUserModuleInitDone() {
        loadUserModuleStatus = Status.INIT_DONE;
    }

    public static boolean isLoadUserModuleOnInit() {
        return loadUserModuleStatus == Status.ON_INIT;
    }

    public static boolean isLoadUserModuleInitDone() {
        return loadUserModuleStatus == Status.INIT_DONE;
    }
}
