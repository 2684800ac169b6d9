/*
 * Reads the current process ID and Java version from the JVM's runtime sources.
 */
package com.garsadex.lrasp.worker.api.util;

import java.lang.management.ManagementFactory;

public class ProcessUtil {
    /**
     * 获取当前进程ID
     */
    public static int getCurrentPID() {
        return Integer.parseInt(getCurrentPIDString());
    }

    /**
     * 从 RuntimeMXBean 名称（pid@host）中获取当前进程ID字符串
     */
    public static String getCurrentPIDString() {

        String name = ManagementFactory.getRuntimeMXBean().getName();
        // Keeps the text before the first '@'; if there is none, the whole name is returned, and
        // getCurrentPID throws NumberFormatException when that text is not numeric.
        return name.split("@")[0];
    }

    /**
     * 获取当前 JVM 版本号，取不到返回 "-"
     */
    public static String getJvmVersion() {
        try {
            String version = System.getProperty("java.version");
            if (null != version) {
                return version;
            } else {
                return "-";
            }
        } catch (Exception e) {
            return "-";
        }
    }
}
