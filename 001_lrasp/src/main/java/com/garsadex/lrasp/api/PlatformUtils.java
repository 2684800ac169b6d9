/*
 * Reports facts about the host: whether it runs Linux, whether the process is inside a Docker
 * container and under which short container id, and the machine's MAC address. isDocker builds on
 * getDockerIdString, which scans two proc files with a regex. getMacAddress prefers the interface
 * bound to the local host address and falls back to scanning all interfaces.
 */
package com.garsadex.lrasp.api;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * 运行平台信息
 */
public class PlatformUtils {

    /**
     * cgroup/mountinfo中docker容器的64位id
     */
    private static final Pattern DOCKER_ID_PATTERN = Pattern.compile("docker[-/]([0-9a-f]{64})");

    private PlatformUtils() {
    }

    public static boolean isLinux() {
        // The "" default avoids a null when the property is missing, and lowercasing lets "Linux"
        // match.
        return System.getProperty("os.name", "").toLowerCase().contains("linux");
    }

    /**
     * Linux下存在/.dockerenv或能从cgroup/mountinfo中找到容器id时视为运行在docker中.
     */
    public static boolean isDocker() {
        return isLinux() && (new File("/.dockerenv").exists() || getDockerIdString().length() != 0);
    }

    /**
     * @return 容器id的前12位(与docker ps显示的短id相同); 不在docker中或取不到时为""
     */
    public static String getDockerIdString() {
        if (!isLinux()) {
            return "";
        }
        // mountinfo is read only when cgroup gives no match or cannot be read.
        for (String path : new String[]{"/proc/self/cgroup", "/proc/self/mountinfo"}) {
            try {
                final Matcher matcher = DOCKER_ID_PATTERN.matcher(
                        FileUtils.readFileToString(new File(path), Charset.forName("UTF-8")));
                if (matcher.find()) {
                    // The regex captures the full 64 hex chars, and only the first 12 are
                    // returned.
                    return matcher.group(1).substring(0, 12);
                }
            } catch (IOException ignored) {
            }
        }
        return "";
    }

    /**
     * @return 本机地址所在网卡的MAC, 该网卡没有MAC时取第一块有MAC的非回环网卡, 形如"0a:1b:2c:3d:4e:5f"; 都没有时为null
     */
    public static String getMacAddress() throws SocketException, UnknownHostException {
        byte[] mac = null;
        try {
            // getLocalHost throws when the host name does not resolve, and getByInetAddress gives
            // null when no interface has that address.
            final NetworkInterface localInterface = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
            if (null != localInterface) {
                mac = localInterface.getHardwareAddress();
            }
        } catch (UnknownHostException ignored) {
            // 主机名解析不了时改为遍历网卡
        }
        final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        // The loop stops at the first non-loopback interface with a non-empty MAC. An interface
        // without a MAC leaves mac null or empty, so the scan continues.
        while ((null == mac || mac.length == 0) && null != interfaces && interfaces.hasMoreElements()) {
            final NetworkInterface networkInterface = interfaces.nextElement();
            if (!networkInterface.isLoopback()) {
                mac = networkInterface.getHardwareAddress();
            }
        }
        if (null == mac || mac.length == 0) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            // Masking makes the byte unsigned, so byte -1 becomes 255 and prints as "ff".
            sb.append(String.format("%02x", mac[i] & 0xff));
        }
        return sb.toString();
    }
}
