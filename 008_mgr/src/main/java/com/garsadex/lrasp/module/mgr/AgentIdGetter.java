/*
 * Builds an identifier for the running agent in the form prefix-deviceId-applicationId-pid, and
 * keeps it once it is built. generateAgentIdProc is meant to be called repeatedly. Each call tries
 * one source for the application part, chosen by getMethod, and counters move it from the main
 * class's jar path, to the container location, to the class path. The device part comes from the
 * Docker id inside Docker, otherwise from a hash of the MAC address, otherwise from random hex.
 * After a call succeeds, or after the constructor receives a non-empty id, later calls return true
 * and leave agentId unchanged.
 */
package com.garsadex.lrasp.module.mgr;

import com.garsadex.lrasp.api.ApplicationModel;
import com.garsadex.lrasp.api.PlatformUtils;
import com.garsadex.lrasp.api.util.ThreadUtils;
import com.garsadex.lrasp.worker.api.util.ProcessUtil;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentIdGetter {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Set by the constructor when it receives an id, and after any successful generation. When
     * true, generateAgentIdProc returns at once.
     */
    boolean alreadyHasAgentId = false;

    private static final int GET_CONTAINER_LOCATION_MAX_TRY = 3;
    /**
     * Counts CON_LOC calls that find no containerLocation. The third such call switches getMethod
     * to CLS_PATH.
     */
    private int getContainerLocationTry = 0;

    /**
     * Counts failed MAIN_CLASS calls. The first failure leaves the count at 1 and keeps the
     * method. The second failure reaches 2, which switches getMethod to CON_LOC.
     */
    private int GET_MAIN_CLASS_MAX_TRY = 2;
    private int getMainClassTry = 0;

    /**
     * Sources for the application part, in the order generateAgentIdProc tries them. getMethod
     * only ever moves forward through this list.
     */
    enum GET_METHOD {
        MAIN_CLASS,
        CON_LOC,
        CLS_PATH,
        RANDOM,
    }
    private GET_METHOD getMethod = GET_METHOD.MAIN_CLASS;

    private String agentId;

    /**
     * A null or empty argument leaves agentId null and the flag false, so an id has to be
     * generated.
     */
    public AgentIdGetter(String agentId) {
        if (null != agentId && agentId.length() != 0) {
            this.agentId = agentId;
            alreadyHasAgentId = true;
        }
    }

    /**
     * Returns null until generateAgentIdProc has returned true, unless the constructor received an
     * id.
     */
    public String getAgentId() {
        return agentId;
    }

    /**
     * Finds the thread named "main" in the thread group "main" and returns the class of the bottom
     * frame of its stack. It returns null if there is no such thread or its stack is empty.
     */
    private String getMainClassName() {
        final List<Thread> threads = ThreadUtils.getThreadList();
        for (Thread thread : threads) {
            if (thread.getThreadGroup().getName().equals("main")
                    && thread.getName().equals("main")) {
                final StackTraceElement[] stackTrace = thread.getStackTrace();
                if (stackTrace.length != 0) {
                    return stackTrace[stackTrace.length - 1].getClassName();
                }
            }
        }
        return null;
    }

    /**
     * Gets the canonical path of the jar or directory the class was loaded from, loading the class
     * through the system class loader. The protection domain's code source is tried first, then
     * the class's own .class resource URL. Any exception is logged and gives null.
     */
    private String getJarPathByClassName(String className) {
        logger.info("try to get {}'s jar path.", className);

        String filePath = null;

        ClassLoader appClassLoader = ClassLoader.getSystemClassLoader();
        try {
            if (null != appClassLoader) {
                final Class<?> clazz = appClassLoader.loadClass(className);

                final CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
                if (null != codeSource) {
                    filePath = new File(codeSource.getLocation().toURI()).getCanonicalPath();
                } else {
                    final URL resUrl = clazz.getResource(clazz.getSimpleName() + ".class");
                    if (null != resUrl) {
                        final String scheme = resUrl.toURI().getScheme();
                        // For a URL such as jar:file:/app/x.jar!/a/B.class, getPath gives
                        // file:/app/x.jar!/a/B.class. The text before '!' is parsed as the jar
                        // file's URI. Without a '!', the whole path is used.
                        if (scheme.equals("jar")) {
                            final String path = resUrl.getPath();
                            int lastIdx = path.indexOf('!');
                            lastIdx = lastIdx == -1 ? path.length() : lastIdx;
                            String jarPath = path.substring(0, lastIdx);
                            filePath = new File(new URI(jarPath)).getCanonicalPath();
                        } else if (scheme.equals("file")) {
                            filePath = new File(resUrl.toURI()).getCanonicalPath();
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("error when find application id with main class.", e);
        }

        return filePath;
    }

    /**
     * Hex-encodes the MD5 digest of the string's default-charset bytes. toHexString does not
     * zero-pad, so the byte 0x0a becomes "a", and a 16-byte digest gives between 16 and 32
     * characters. If MD5 is unavailable, the raw string bytes are encoded instead.
     */
    private String md5Hex(String str) {
        byte[] byteData;

        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(str.getBytes());
            byteData = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            byteData = str.getBytes();
        }

        final StringBuilder sb = new StringBuilder();
        for (byte byteValue : byteData) {
            sb.append(Integer.toHexString(byteValue & 0xFF));
        }

        return sb.toString();
    }

    private String getClassPath() {
        try {
            final String classPath = ManagementFactory.getRuntimeMXBean().getClassPath();
            final StringBuilder strBuilder = new StringBuilder();

            final String separator;
            if (PlatformUtils.isLinux()) {
                separator = ":";
            } else {
                separator = File.pathSeparator;
            }
            for (String singleCp : classPath.split(separator)) {
                File cpFile = new File(StringUtils.strip(singleCp, "*"));
                if (cpFile.exists()) {
                    strBuilder.append(cpFile.getCanonicalPath());
                    strBuilder.append(separator);
                }
            }

            return strBuilder.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private String randomHexString(int len) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < len; i++) {
            result.append(Integer.toHexString(new Random().nextInt(16)));
        }
        return result.toString().toLowerCase();
    }

    /**
     * Returns a 12-character device id: the first 12 characters of the MAC address's hex digest.
     * It uses 12 random hex digits when the MAC is null or one of the two caught exceptions is
     * thrown.
     */
    private String getDeviceIdByMacAddressHexOrRandomHex() {
        String hexString = "";
        try {
            final String mac = PlatformUtils.getMacAddress();
            if (null != mac) {
                logger.info("mac address: {}", mac);
                hexString = md5Hex(mac);
            }
        } catch (SocketException e) {
            logger.warn("error when getting mac address.", e);
        } catch (UnknownHostException e) {
            logger.warn("error when getting mac address.", e);
        }
        
        // An empty string here means no MAC hash was produced.
        if (hexString.length() == 0){
            hexString = randomHexString(12);
            logger.info("get device id by random hex. deviceId={}", hexString);
        } else {
            hexString = hexString.substring(0, 12);
            logger.info("get device id by mac hash. deviceId={}", hexString);
        }
        
        return hexString;
    }

    /***
     * 生成一个agentId的过程。此过程可能需要多次调用，每种获取方式的尝试次数达到上限之后，
     * 会切换到下一种获取方式。agentId生成成功之后不会再发生变更。
     */
    public boolean generateAgentIdProc() {
        if (alreadyHasAgentId) {
            return true;
        }
        boolean bRes = false;

        String applicationId = null;
        try {
            switch (getMethod) {
                case MAIN_CLASS: {
                    // If the bottom frame's class is in sun.instrument. or sun.launcher., it is
                    // JDK agent or launcher code rather than the application, so the call counts
                    // as a failure.
                    String mainClassName = getMainClassName();
                    if (null != mainClassName
                            && !mainClassName.startsWith("sun.instrument.")
                            && !mainClassName.startsWith("sun.launcher.")) {
                        String filePath = getJarPathByClassName(mainClassName);
                        // A path under java.home means the class came from the JDK, so it cannot
                        // identify the application. Such a path counts as a failure, just like a
                        // null or empty one.
                        if (null == filePath
                                || filePath.length() == 0
                                || FileUtils.directoryContains(new File(System.getProperty("java.home")),
                                new File(filePath))) {
                            getMainClassTry++;
                        } else {
                            applicationId = md5Hex(filePath);
                            bRes = true;
                        }
                    } else {
                        getMainClassTry++;
                    }
                    // Checked after every MAIN_CLASS attempt, including a successful one. After a
                    // success, alreadyHasAgentId makes the switch irrelevant.
                    if (getMainClassTry >= GET_MAIN_CLASS_MAX_TRY) {
                        getMethod = GET_METHOD.CON_LOC;
                    }
                }
                break;

                case CON_LOC: {
                    // Succeeds as soon as the shared application info map holds containerLocation.
                    // Its value is hashed.
                    if (ApplicationModel.getApplicationInfo().containsKey("containerLocation")) {
                        applicationId = md5Hex(ApplicationModel.getApplicationInfo().get("containerLocation"));
                        bRes = true;
                    } else {
                        getContainerLocationTry++;
                    }
                    if (getContainerLocationTry >= GET_CONTAINER_LOCATION_MAX_TRY) {
                        getMethod = GET_METHOD.CLS_PATH;
                    }
                }
                break;

                case CLS_PATH: {
                    // CLS_PATH always succeeds. It uses the class path hash, or 32 random hex
                    // digits when the class path is null or empty; in that case getMethod is also
                    // set to RANDOM.
                    String classPath = getClassPath();
                    if (null != classPath && classPath.length() != 0) {
                        applicationId = md5Hex(classPath);
                    } else {
                        getMethod = GET_METHOD.RANDOM;
                        applicationId = randomHexString(32);
                    }
                    bRes = true;
                }
                break;

                default: {
                    applicationId = randomHexString(32);
                    bRes = true;
                }
                break;
            }

            if (bRes) {
                String prefix;
                String vmId;
                // The prefix is c outside Docker and d inside Docker. Inside Docker, the container
                // id is used, with the MAC-derived id as a fallback when that id is empty.
                // Example: c-0a1b2c3d4e5f-<hash>-1234.
                if (!PlatformUtils.isDocker()) {  // c代表vm/宿主机/虚拟机
                    prefix = "c";
                    vmId = getDeviceIdByMacAddressHexOrRandomHex();
                } else {  // d代表docker中
                    prefix = "d";
                    vmId = PlatformUtils.getDockerIdString();
                    if (null == vmId || vmId.length() == 0) {
                        vmId = getDeviceIdByMacAddressHexOrRandomHex();
                    } else {
                        logger.info("get device id by containerId. DeviceId={}", vmId);
                    }
                }
                agentId = prefix + "-" + vmId + "-" + applicationId + "-" + ProcessUtil.getCurrentPIDString();
                logger.info("full agent id: {}", agentId);
            }
        } catch (Exception e) {
            logger.warn("error when getting agent id.", e);
            agentId = "u-" + randomHexString(12) + "-" + randomHexString(32);
            bRes = true;
        }

        // Only a successful call freezes the id. A false return keeps the advanced counters, so a
        // later call may try the next source.
        if (bRes) {
            alreadyHasAgentId = true;
        }
        return bRes;
    }

}
