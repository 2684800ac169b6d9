package com.garsadex.lrasp.agent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.URI;
import java.security.CodeSource;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AgentLauncher {

    private static final String LAUNCH_MODE_AGENT = "agent";
    private static final String LAUNCH_MODE_ATTACH = "attach";
    private static String DEFAULT_SANDBOX_HOME;
    private static final String KEY_SANDBOX_HOME = "home";
    private static final String KEY_NAMESPACE = "namespace";
    private static final String KEY_UNINSTALL = "uninstall";
    private static final String CLASS_OF_AGENT_LOADER = "com.garsadex.lrasp.agent.loader.AgentLibLoader";
    private static volatile Map<String, AgentClassLoader> agentClassLoaderMap = new ConcurrentHashMap<String, AgentClassLoader>();

    /**
     * 获取the sandbox log path
     *
     * @return the sandbox log path
     */
    private static String getSandboxLogPath(final String home) {
        return home + File.separatorChar + "logs";
    }

    /**
     * inject by premain
     *
     * @param featureString param
     * @param inst          inst
     */
    public static void premain(String featureString, Instrumentation inst) {
        // The home is worked out again on every entry, so a home given by an earlier call does not
        // carry over into this one.
        prepareDefaults();
        install(toFeatureMap(featureString), inst, LAUNCH_MODE_AGENT);
    }

    /**
     * inject by agentmain
     *
     * @param featureString param
     * @param inst          inst
     */
    public static void agentmain(String featureString, Instrumentation inst) {
        final Map<String/*KEY*/, String/*VALUE*/> featureMap = toFeatureMap(featureString);
        prepareDefaults();
        // The value of the uninstall option is the namespace to remove, e.g. "uninstall=default".
        // Startup through premain never uninstalls.
        if (featureMap.containsKey(KEY_UNINSTALL)) {
            try {
                uninstall(getLraspUninstallNamespace(featureMap));
            } catch (Throwable throwable) {
                if (null != DEFAULT_SANDBOX_HOME) {
                    final String logPath = getSandboxLogPath(DEFAULT_SANDBOX_HOME);
                    File logFile = new File(logPath + File.separatorChar + "lrasp-uninstall-error.log");
                    try {
                        if (logFile.exists() || logFile.createNewFile()) {
                            // This overwrites any earlier error log rather than appending to it.
                            // If the logs directory does not exist, createNewFile throws and the
                            // trace goes to stderr instead.
                            PrintStream logFileStream = new PrintStream(new FileOutputStream(logFile));
                            throwable.printStackTrace(logFileStream);
                            logFileStream.close();
                        } else {
                            throw new Exception("can't create log file.");
                        }
                    } catch (Exception e) {
                        System.out.println("error happened, log file can't be written.");
                        System.out.println("uninstall failed. reason: ");
                        throwable.printStackTrace();
                    }
                } else {
                    System.out.println("uninstall failed. reason: ");
                    throwable.printStackTrace();
                }
            }
        } else {
            install(featureMap, inst, LAUNCH_MODE_ATTACH);
        }
    }

    private static void prepareDefaults() {
        CodeSource codeSource = null;
        try {
            codeSource = AgentLauncher.class.getProtectionDomain().getCodeSource();
        } catch (Exception e) {
            //ignore exception
        }
        if (null != codeSource) {
            // The agent jar is expected to sit in <home>/lib, so home is its grandparent. A jar at
            // <home>/lib/x.jar gives <home>. The location is a URL, so a space in the path reads
            // as %20 until it is turned back into a file path.
            File agentFile = new File(URI.create(codeSource.getLocation().toString()));
            File agentParentFile = agentFile.getParentFile();
            if (null != agentParentFile) {
                DEFAULT_SANDBOX_HOME = agentParentFile.getParent();
            } else {
                DEFAULT_SANDBOX_HOME = null;
            }
        } else {
            DEFAULT_SANDBOX_HOME = null;
        }
    }

    private static boolean isNotBlankString(String string) {
        return null != string
                && string.length() > 0
                && !string.matches("^\\s*$");
    }

    private static boolean isBlankString(String string) {
        return !isNotBlankString(string);
    }

    /**
     * Pairs are split on ';' and then on '='. Pairs with a blank side, or with more or fewer than
     * one '=', are skipped. Quotes are removed from keys and values, and a later duplicate key
     * replaces an earlier one. For example, "home='/x/lrasp';namespace=default;bad" gives
     * {home=/x/lrasp, namespace=default}.
     */
    private static Map<String, String> toFeatureMap(String featureString) {
        final Map<String/*KEY*/, String/*VALUE*/> featureMap = new LinkedHashMap<String, String>();
        // featureString的格式如：key1=value1;key2=value2

        if (isBlankString(featureString)) {
            return featureMap;
        }
        final String[] kvPairSegmentArray = featureString.split(";");

        if (kvPairSegmentArray.length <= 0) {
            return featureMap;
        }
        for (String kvPairSegmentString : kvPairSegmentArray) {
            if (isBlankString(kvPairSegmentString)) {
                continue;
            }
            final String[] kvSegmentArray = kvPairSegmentString.split("=");
            if (kvSegmentArray.length != 2) {
                continue;
            }
            if (isBlankString(kvSegmentArray[0]) || isBlankString(kvSegmentArray[1])) {
                continue;
            }
            featureMap.put(
                    kvSegmentArray[0].replace("'", "").replace("\"", ""),
                    kvSegmentArray[1].replace("'", "").replace("\"", "")
                    );
        }
        return featureMap;
    }


    /**
     * get sandbox's home directory.
     *
     * @param featureMap featureMap
     * @return sandbox's home directory
     */
    private static String getLraspHome(final Map<String, String> featureMap) {
        if (featureMap.containsKey(KEY_SANDBOX_HOME)) {
            // An explicit home replaces the shared default. Otherwise the default is written back
            // into featureMap, so the loader's install receives a home either way.
            DEFAULT_SANDBOX_HOME = featureMap.get(KEY_SANDBOX_HOME);
        } else if (null != DEFAULT_SANDBOX_HOME) {
            featureMap.put(KEY_SANDBOX_HOME, DEFAULT_SANDBOX_HOME);
        } else {
            throw new RuntimeException("can't get lrasp's home directory.");
        }
        return DEFAULT_SANDBOX_HOME;
    }

    private static String getLraspNamespace(final Map<String, String> featureMap) {
        if (featureMap.containsKey(KEY_NAMESPACE)) {
            return featureMap.get(KEY_NAMESPACE);
        } else {
            throw new RuntimeException("can't get lrasp's namespace.");
        }

    }

    private static String getLraspUninstallNamespace(final Map<String, String> featureMap) {
        if (featureMap.containsKey(KEY_UNINSTALL)) {
            return featureMap.get(KEY_UNINSTALL);
        } else {
            throw new RuntimeException("can't get lrasp's namespace.");
        }

    }


    /**
     * 获取lrasp-agent-loader's jar path
     *
     * @param lraspHome lraspHome
     * @return lraspHome's jar file path
     */
    private static String getLraspAgentLoaderJarPath(final String lraspHome) {
        final File agentLoaderJar = new File(lraspHome + File.separator + "lib" + File.separator + "lrasp-agent-loader.jar");
        if (!agentLoaderJar.exists()) {
            throw new RuntimeException("lrasp-agent-loader.jar not exists in " + agentLoaderJar.getAbsolutePath());
        }
        return agentLoaderJar.getAbsolutePath();
    }

    private static String getPid() {
        final String name = ManagementFactory.getRuntimeMXBean().getName();
        // On common JVMs this name has the form "pid@host".
        return name.split("@")[0];
    }

    /**
     * runtime directory for every namespace.
     * sandbox/runtime/PID.NAMESPACE/
     *
     * @param lraspHome lraspHome
     * @param namespace namespace
     * @return runtime namespace path.
     */
    private static String getRuntimeNamespacePath(final String lraspHome, final String namespace) {
        final String pid = getPid();
        // For example, pid 1234 and namespace "default" give <home>/runtime/1234.default.
        return lraspHome + File.separator + "runtime" + File.separator + pid + "." + namespace;
    }

    /**
     * 创建命名空间的runtime目录.
     *
     * @param lraspHome    lraspHome
     * @param namespace    命名空间
     * @return Runtime目录
     */
    private static String initRuntimeNamespacePath(String lraspHome, String namespace) {
        final String runtimePath = getRuntimeNamespacePath(lraspHome, namespace);
        final File runtimeFile = new File(runtimePath);
        if (!runtimeFile.exists() && !runtimeFile.mkdirs()) {
            throw new RuntimeException("failed to create runtime pid directory: " + runtimePath);
        }
        return runtimePath;
    }

    /**
     * 安装agent
     *
     * @param featureMap featureMap
     * @param inst       inst
     * @param launchMode launchMode
     */
    public static synchronized void install(final Map<String, String> featureMap, final Instrumentation inst, final String launchMode) {
        // This runs before getLraspHome, so the log path comes from the agent jar's location, not
        // from a home option.
        System.setProperty("lrasp.logspath", getSandboxLogPath(DEFAULT_SANDBOX_HOME));
        final String lraspHome = getLraspHome(featureMap);
        String namespace = getLraspNamespace(featureMap);
        final String runtimeNamespacePath = initRuntimeNamespacePath(lraspHome, namespace);
        final String agentLoaderJarPath = getLraspAgentLoaderJarPath(lraspHome);
        // For example, home /x and jar /x/lib/lrasp-agent-loader.jar give
        // <runtime>/lib/lrasp-agent-loader.jar.
        final String runtimeNamespaceJarPath = runtimeNamespacePath + File.separator + getRelativePath(agentLoaderJarPath, lraspHome);
        try {
            final ClassLoader agentClassLoader = loadOrDefineClassLoader(
                    namespace,
                    agentLoaderJarPath,
                    runtimeNamespaceJarPath
            );
            final Class<?> agentLoaderClass = agentClassLoader.loadClass(CLASS_OF_AGENT_LOADER);
            final Method installMethod = agentLoaderClass
                    .getMethod("install", Map.class, Instrumentation.class, String.class);
            installMethod.invoke(null, featureMap, inst, launchMode);
        } catch (Throwable t) {
            // Only failures inside this try trigger cleanup. A missing home, namespace, loader jar
            // or runtime directory throws before any loader is created.
            uninstall(namespace);
            throw new RuntimeException("lrasp install failed.", t);
        }
    }


    public static String getRelativePath(String path, String parentDir) {
        File file = new File(path);
        File parent = new File(parentDir);
        String filePath = file.getAbsolutePath();
        String parentPath = parent.getAbsolutePath();
        // The result is relative, so any leading separator is stripped below.
        if (!filePath.startsWith(parentPath)) {
            throw new IllegalArgumentException(path + " is not " + parentDir + "'s sub directory");
        }
        String relativePath = filePath.substring(parentPath.length());
        if (relativePath.startsWith(File.separator)) {
            relativePath = relativePath.substring(1);
        }
        return relativePath;

    }

    /**
     * 卸载agent
     */
    public static synchronized void uninstall(String namespace) {
        try {
            final AgentClassLoader agentClassLoader = agentClassLoaderMap.get(namespace);
            // An unknown namespace is a silent no-op.
            if (null == agentClassLoader) {
                return;
            }
            final Class<?> agentLoader = agentClassLoader.loadClass(CLASS_OF_AGENT_LOADER);
            agentLoader.getMethod("uninstall").invoke(null);
            agentClassLoader.closeIfPossible();
            // The entry is removed only after the loader's uninstall and close succeed. On failure
            // it stays in the map and is reused by the next install for this namespace.
            agentClassLoaderMap.remove(namespace);
        } catch (Throwable t) {
            throw new RuntimeException("lrasp uninstall failed.", t);
        }
    }

    private static synchronized ClassLoader loadOrDefineClassLoader(final String namespace,
                                                                    final String agentLoaderJar,
                                                                    final String runtimeAgentLoaderJar) throws Throwable {

        final AgentClassLoader classLoader;
        // 如果已经被启动，则返回之前启动的ClassLoader
        if (agentClassLoaderMap.containsKey(namespace)
                && null != agentClassLoaderMap.get(namespace)) {
            classLoader = agentClassLoaderMap.get(namespace);
        }

        // 如果未启动，则重新加载
        else {
            classLoader = new AgentClassLoader(namespace, agentLoaderJar, runtimeAgentLoaderJar);
            agentClassLoaderMap.put(namespace, classLoader);
        }

        return classLoader;
    }
}
