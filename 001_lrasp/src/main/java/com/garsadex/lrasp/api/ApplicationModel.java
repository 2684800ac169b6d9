/*
 * Holds process-wide agent state in static fields that the core, workers and modules read and
 * write directly: agent id, launch mode, version, server name and a map of application details.
 * The scalar fields are volatile, so a value set on one thread is seen by others without locking.
 * The map is a ConcurrentHashMap handed out by reference, so callers edit the shared map in place
 * rather than a copy.
 */
package com.garsadex.lrasp.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内的应用及探针信息, 由核心、worker和模块共享
 */
public class ApplicationModel {

    private ApplicationModel() {
    }

    /**
     * 最近一次frozenAll的原因, activeAll/active后清空
     */
    public static volatile String frozenReason = "";

    /**
     * 心跳生成agentId之前为null
     */
    private static volatile String agentId = null;

    /**
     * Launcher启动时按启动参数设置, 之前为AGENT
     */
    private static volatile Information.Mode launchMode = Information.Mode.AGENT;

    private static volatile String raspVersion = "";

    /**
     * 应用服务器名称, 未识别前为""
     */
    private static volatile String serverName = "";

    /**
     * 应用信息(如containerLocation: 容器所在目录), 返回的即是这份可修改的Map
     */
    private static final Map<String, String> applicationInfo = new ConcurrentHashMap<String, String>();

    public static String getAgentId() {
        return agentId;
    }

    public static void setAgentId(String agentId) {
        ApplicationModel.agentId = agentId;
    }

    public static Information.Mode getLaunchMode() {
        return launchMode;
    }

    public static void setLaunchMode(Information.Mode launchMode) {
        ApplicationModel.launchMode = launchMode;
    }

    public static void setRaspVersion(String raspVersion) {
        ApplicationModel.raspVersion = raspVersion;
    }

    public static String getServerName() {
        return serverName;
    }

    public static Map<String, String> getApplicationInfo() {
        return applicationInfo;
    }

    /**
     * @return 应用的启动命令(主类或jar及其参数), 取不到时为""
     */
    public static String getAppCmd() {
        // The JVM may not set this property, so a missing value becomes "" and callers never see
        // null.
        final String cmd = System.getProperty("sun.java.command");
        return null == cmd ? "" : cmd;
    }
}
