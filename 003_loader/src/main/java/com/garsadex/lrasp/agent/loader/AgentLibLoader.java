/*
 * Boots an instrumentation agent into the running JVM from a map of feature arguments, in either
 * the agent or the attach launch mode. install first settles a per-process runtime directory
 * (static runtimeNamespacePath), which every later path and cleanup step reads. Under a
 * folder-wide file lock it then sweeps stale sibling runtime directories and creates and locks its
 * own. After that it checks the JVM version and the namespace. It builds a single cached isolated
 * class loader over the core jar and a version-specific worker jar, then drives the Launcher
 * singleton and CoreConfigure from that loader through reflection. A shutdown hook deletes the
 * runtime directory, and uninstall or a failed install does the same early, with failures appended
 * to logs/error.log and rethrown.
 */
package com.garsadex.lrasp.agent.loader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AgentLibLoader {
    private static final String LAUNCH_MODE_AGENT = "agent";
    private static final String LAUNCH_MODE_ATTACH = "attach";
    private static final String RUNTIME_ARG = "runtime";
    /**
     * Recorded by the three-argument install and used by toFeatureString as the launch_mode value
     * when the feature map has no launch_mode entry; if only agentInstall or attachInstall is
     * called it stays null and String.format writes "null".
     */
    private static String LAUNCH_MODE;

    private static String getSandboxCfgPath(String sandboxHome) {
        return sandboxHome + File.separatorChar + "cfg";
    }

    private static String getSandboxModulePath(String sandboxHome) {
        return sandboxHome + File.separatorChar + "module";
    }

    /**
     * Directory that must hold lrasp-core.jar plus the subdirectories 6 and 8 with the worker jar;
     * for home "/h" this is "/h/lib/core".
     */
    private static String getSandboxCoreJarPath(String sandboxHome) {
        return sandboxHome + File.separatorChar + "lib" + File.separator + "core";
    }

    private static String getSandboxSpyJarPath(String sandboxHome) {
        return sandboxHome + File.separatorChar + "lib" + File.separator + "lrasp-spy.jar";
    }

    private static String getSandboxPropertiesPath(String sandboxHome) {
        return getSandboxCfgPath(sandboxHome) + File.separator + "lrasp.properties";
    }

    private static String getSandboxProviderPath(String sandboxHome) {
        return sandboxHome + File.separatorChar + "provider";
    }

    private static String getSandboxWorkerPath(String sandboxHome) {
        return sandboxHome + File.separatorChar + "worker";
    }

    private static String getSandboxLogPath(String home) {
        return home + File.separator + "logs";
    }

    /**
     * Any mode other than exactly "agent" takes the attach branch, and both branches end in the
     * same private install, so the mode only changes the recorded LAUNCH_MODE; a null launchMode
     * throws at equals.
     */
    public static void install(Map<String, String> featureMap, Instrumentation inst, String launchMode) {
        LAUNCH_MODE = launchMode;
        if (launchMode.equals(LAUNCH_MODE_AGENT)) {
            agentInstall(featureMap, inst);
        } else {
            attachInstall(featureMap, inst);
        }
    }

    public static void agentInstall(Map<String, String> featureMap, Instrumentation inst) {
        install(featureMap, inst);
    }

    public static void attachInstall(Map<String, String> featureMap, Instrumentation inst) {
        install(featureMap, inst);
    }

    /**
     * Appends one line of the form taskId|millis|errorCode ordinal|message to home/logs/error.log,
     * creating the directory and file on demand. It reads "home" raw, without the Windows drive
     * conversion of getSandboxHome. Any failure, including its own, is swallowed and only reported
     * on stdout.
     */
    private static void logError(Map<String, String> featureMap, Throwable throwable) {
        String logPath = getSandboxLogPath(featureMap.get("home"));
        try {
            File logPathFile = new File(logPath);
            if (!logPathFile.exists()) {
                if (!logPathFile.mkdirs()) {
                    throw new Exception("can't create log file dir.");
                }
            }
            File logFile = new File(logPath + File.separatorChar + "error.log");
            if (!logFile.exists()) {
                if (!logFile.createNewFile()) {
                    throw new Exception("can't create log file.");
                }
            }

            String error = throwable.getMessage();
            // Throwables that are not AgentException are logged with the UNKNOWN code, so the line
            // always carries an ordinal.
            AgentException.ErrorCode errorCode = AgentException.ErrorCode.UNKNOWN;
            if (throwable instanceof AgentException) {
                errorCode = ((AgentException) throwable).getErrorCode();
            }
            long time = System.currentTimeMillis();
            // A null message becomes empty, so such a line ends with "|"; with the default empty
            // task id the line also starts with "|".
            if (null == error) { error = EMPTY_STRING; }
            String errorLine = getTaskId(featureMap) + "|" + time + "|" + errorCode.ordinal() + "|" + error;
            BufferedWriter out = null;
            try {
                out = new BufferedWriter(new FileWriter(logFile, true));
                out.write(errorLine + "\n");
            } finally {
                if (null != out) {
                    out.close();
                }
            }
        } catch (Exception e) {

            System.out.println("error happened, log file can't be written.");

        }
    }

    /**
     * Returns false only when cfg/version-check.properties exists and one of its ";"-separated
     * entries, trimmed, equals java.version exactly. A missing file, or a read error that leaves
     * the text empty, yields true.
     */
    private static boolean checkJvmVersion(Map<String, String> featureMap) {
        String cfgPath = getSandboxCfgPath(getSandboxHome(featureMap));
        String blackListCfgPath = cfgPath + File.separator + "version-check.properties";

        File versionCheckFile = new File(blackListCfgPath);
        boolean bRes = true;
        if (versionCheckFile.exists()) {
            String versionStr = EMPTY_STRING;
            BufferedReader in = null;
            StringBuilder sb = new StringBuilder();
            try {
                in = new BufferedReader(new FileReader(versionCheckFile));
                // Lines are concatenated without a separator, so an entry must end with ";" to
                // stay apart from the next line: "1.8.0_20;" then "11.0.2" gives
                // "1.8.0_20;11.0.2".
                while (in.ready()) {
                    sb.append(in.readLine());
                }
                versionStr = sb.toString();
            } catch (Throwable e) {

            } finally {
                try {
                    if (null != in) {
                        in.close();
                    }
                } catch (IOException ioException) {
                }
            }

            String jvmVersion = getJvmVersion();
            for (String version : versionStr.split(";")) {
                if (jvmVersion.equals(version.trim())) {
                    bRes = false;
                    break;
                }
            }

        }
        return bRes;
    }

    /**
     * Falls back to "-" both when the property is absent and when reading it throws, for example a
     * SecurityException.
     */
    private static String getJvmVersion() {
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

    /**
     * Maps java.specification.version to a major number: "1.6" gives 6, "1.8" gives 8, "11" gives
     * 11. Any parse error, or a "1" with no second part, is caught and the default 6 is returned.
     */
    private static int getJvmMajorVersion() {
        int version = 6;
        try {
            String versionStr = System.getProperty("java.specification.version");
            if (null != versionStr) {

                // 用.拆分版本
                String[] sversion = versionStr.split("\\.");

                int[] versionSplit = new int[sversion.length];
                for (int i = 0; i < sversion.length; i++) {
                    versionSplit[i] = Integer.parseInt(sversion[i]);
                }

                // jdk9之前的版本号形如1.x
                if (versionSplit[0] == 1) {
                    // Only evaluated when assertions are enabled; otherwise "1.5" would yield 5.
                    assert (versionSplit[1] >= 6);
                    version = versionSplit[1];
                } else {
                    version = versionSplit[0];
                }
            }

        } catch (Exception e) { }
        return version;
    }

    private static String getPid() {
        // Takes the text before the first "@"; on JVMs that name the runtime pid@host this is the
        // process id, otherwise the whole name.
        String name = ManagementFactory.getRuntimeMXBean().getName();
        return name.split("@")[0];
    }

    /**
     * 列出指定目录下的所有jar文件
     *
     * @param dir 目标目录
     * @return 所有jar文件
     */
    private static List<String> listJarFiles(String dir) {
        return listJarFiles(new File(dir));
    }

    /**
     * 列出指定目录下的所有jar文件
     *
     * @param dirFile 目标目录
     * @return 所有jar文件
     */
    private static List<String> listJarFiles(File dirFile) {
        final List<String> jarFiles = new ArrayList<String>();
        try {
            final File[] files = dirFile.listFiles();
            if (null == files || files.length == 0) {
                return jarFiles;
            }
            for (File mayJarFile : files) {
                if (mayJarFile.getName().endsWith(".jar")) {
                    jarFiles.add(mayJarFile.getAbsolutePath());
                }
            }
        } catch (Exception cause) {
        }
        return jarFiles;
    }

    /**
     * 已创建的隔离ClassLoader, 同一进程中只创建一份
     */
    private static SandboxClassLoader sandboxClassLoader;

    private static final String CLASS_OF_CORE_CONFIGURE = "com.garsadex.lrasp.core.CoreConfigure";
    private static final String CLASS_OF_LAUNCHER = "com.garsadex.lrasp.core.Launcher";
    private static final String LOCK_FILE_NAME = "runtime.lock";

    /**
     * 加载或创建隔离的ClassLoader
     *
     * @param namespace            命名空间
     * @param home                 沙箱主目录
     * @param runtimeNamespacePath 运行期命名空间目录
     * @param coreDir              core jar所在目录
     * @return ClassLoader
     * @throws Throwable
     */
    private static synchronized ClassLoader loadOrDefineClassLoader(final String namespace,
                                                                    final String home,
                                                                    final String runtimeNamespacePath,
                                                                    final String coreDir) throws Throwable {

        final SandboxClassLoader classLoader;


        // Once cached, the loader is returned for every later call whatever namespace or paths are
        // passed.
        if (null != sandboxClassLoader) {
            classLoader = sandboxClassLoader;
        } else {

            final File coreJarFile = new File(coreDir + File.separator + "lrasp-core.jar");
            if (!coreJarFile.exists()) {
                throw new AgentException(AgentException.ErrorCode.MISSING_FILE, "missing " + coreJarFile);
            }

            // Worker jars exist only in the buckets 6 and 8: JVM 11 or 17 uses 8, JVM 7 uses 6.
            int jvmVersion = getJvmMajorVersion();
            if (jvmVersion >= 8) {
                jvmVersion = 8;
            } else {
                jvmVersion = 6;
            }
            final File zmqJarFile = new File(coreDir + File.separator + jvmVersion + File.separator + "lrasp-worker-zmq.jar");
            if (!zmqJarFile.exists()) {
                throw new AgentException(AgentException.ErrorCode.MISSING_FILE, "missing " + zmqJarFile);
            }

            // Each temp path mirrors the jar's location relative to home under the runtime
            // directory: home "/h", jar "/h/lib/core/lrasp-core.jar" and runtime
            // "/h/runtime/42.ns" give "/h/runtime/42.ns/lib/core/lrasp-core.jar". coreDir is built
            // from home, so getRelativePath does not throw here.
            String coreTempPath = runtimeNamespacePath + File.separator + getRelativePath(coreJarFile.getAbsolutePath(), home);
            String zmqTempPath = runtimeNamespacePath + File.separator + getRelativePath(zmqJarFile.getAbsolutePath(), home);

            classLoader = new SandboxClassLoader(namespace,
                    coreJarFile.getCanonicalPath(), coreTempPath,
                    zmqJarFile.getCanonicalPath(), zmqTempPath);

            sandboxClassLoader = classLoader;
        }

        return classLoader;
    }

    /**
     * Compares absolute path strings by prefix and drops one leading separator: "/h/lib/x.jar"
     * under "/h" gives "lib/x.jar", and equal paths give "". A path outside the prefix throws
     * IllegalArgumentException.
     */
    public static String getRelativePath(String path, String parentDir) {
        File file = new File(path);
        File parent = new File(parentDir);

        String filePath = file.getAbsolutePath();
        String parentPath = parent.getAbsolutePath();

        if (filePath.startsWith(parentPath)) {
            String relativePath = filePath.substring(parentPath.length());

            if (relativePath.startsWith(File.separator)) {
                relativePath = relativePath.substring(1);
            }

            return relativePath;
        } else {
            throw new IllegalArgumentException(path + " is not " + parentDir + "'s sub directory");
        }
    }

    /**
     * 卸载agent
     */
    public static synchronized void uninstall() throws Throwable {
        // Nothing was installed, so the runtime directory and hook are left untouched.
        if (null == sandboxClassLoader) {
            return;
        }
        try {
            final Class<?> classOfLauncher
                    = sandboxClassLoader.loadClass(CLASS_OF_LAUNCHER);
            // Calls Launcher.getInstance().destroy() inside the isolated loader. If it throws, the
            // cached loader stays set, but the finally block still removes the hook and deletes
            // the runtime directory.
            classOfLauncher
                    .getMethod("destroy")
                    .invoke(classOfLauncher
                            .getMethod("getInstance")
                            .invoke(null));
            sandboxClassLoader.closeIfPossible();
            sandboxClassLoader = null;
        } finally {
            removeShutdownHook();
            cleanCurrentNameSpacePath();
        }
    }

    public static String getRuntimeNamespacePath() {
        return runtimeNamespacePath;
    }

    /**
     * The first call fixes the path for the life of the process, and uninstall does not reset it.
     * A caller-supplied "runtime" entry is used as is. Otherwise the path becomes
     * home/runtime/<pid>.<namespace>, e.g. "/h/runtime/4242.ns1", and is written back into
     * featureMap, which must therefore be mutable.
     */
    public static String initRuntimeVariable(Map<String, String> featureMap) {
        if (null != runtimeNamespacePath) {
            return runtimeNamespacePath;
        }
        if (featureMap.containsKey(RUNTIME_ARG)) {
            runtimeNamespacePath = featureMap.get(RUNTIME_ARG);
        } else {
            String sandboxHome = getSandboxHome(featureMap);
            String runtimeDir = sandboxHome + File.separator + RUNTIME_ARG + File.separator + getPid() + "." + getNamespace(featureMap);
            featureMap.put(RUNTIME_ARG, runtimeDir);

            runtimeNamespacePath = runtimeDir;
        }
        return runtimeNamespacePath;
    }

    /**
     * 检查运行期命名空间目录是否存在, 不存在则创建, 并重新加锁
     */
    public static void checkAndCreateRuntimePath() {
        // Requires initRuntimeVariable to have run; a null path makes new File throw
        // NullPointerException.
        String runtimeNamespacePath = getRuntimeNamespacePath();

        File filePath = new File(runtimeNamespacePath);

        if (!filePath.exists()) {
            if (!filePath.mkdirs()) {
                throw new RuntimeException("failed to create runtime pid directory: " + runtimeNamespacePath);
            }
        }

        // The directory's own runtime.lock is what cleanRuntimeNameSpacePath in other processes
        // probes: a directory with that file and no held lock counts as stale and is deleted.
        String lockFile = runtimeNamespacePath + File.separator + LOCK_FILE_NAME;
        fileLocker.deleteLock(lockFile);
        fileLocker.addLock(lockFile);

    }

    private static final FileLockUtils fileLocker = FileLockUtils.getInstance();

    /**
     * The hook is registered only after the directory exists and is locked, so the hook always has
     * a directory to remove.
     */
    private static void initCurrentNameSpacePath() {
        checkAndCreateRuntimePath();
        // 程序关闭时删除文件夹
        addShutdownHook();
    }

    /**
     * Single per-process value shared by install, the sweep, the lock helpers, uninstall and the
     * shutdown hook.
     */
    private static String runtimeNamespacePath = null;

    /**
     * Registering the same thread twice throws IllegalArgumentException, which is swallowed, so
     * repeated installs leave one hook.
     */
    public static void addShutdownHook() {
        try {
            Runtime.getRuntime().addShutdownHook(cleanThread);
        } catch (Exception ignore) {
            // ignore
        }
    }

    /**
     * Also swallows IllegalStateException when called while the JVM is already shutting down, as
     * from the failure path during exit.
     */
    public static void removeShutdownHook() {
        try {
            Runtime.getRuntime().removeShutdownHook(cleanThread);
        } catch (Exception ignore) {
            // ignore
        }

    }

    /**
     * 递归删除目录下的所有文件及子目录下所有文件
     *
     * @param folder 需要删除文件夹的文件
     */
    public static void deleteFolder(File folder) {
        if (null == folder) {
            return;
        }
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteFolder(file);
                }
            }
        }
        folder.delete();
    }

    /**
     * Shared by uninstall, failed installs and the shutdown hook. The lock on runtime.lock is
     * dropped through fileLocker before the whole tree is deleted.
     */
    private static void cleanCurrentNameSpacePath() {
        String runtimeNamespacePath = getRuntimeNamespacePath();
        String lockFile = runtimeNamespacePath + File.separator + LOCK_FILE_NAME;
        fileLocker.deleteLock(lockFile);
        try {
            deleteFolder(new File(runtimeNamespacePath));
        } catch (Exception ignore) {
            // ignore
        }
    }

    /**
     * One thread instance, so addShutdownHook and removeShutdownHook refer to the same
     * registration.
     */
    private static final Thread cleanThread = new Thread(new Runnable() {
        @Override
        public void run() {
            cleanCurrentNameSpacePath();
        }
    }, "lrasp-runtime-dirs-remove");

    /**
     * Immediate subdirectories only; a missing path or unreadable listing gives an empty list, and
     * plain files such as the parent's runtime.lock are skipped.
     */
    public static ArrayList<File> getDirs(File path) {
        ArrayList<File> dirs = new ArrayList<File>();
        if (path.exists()) {
            File[] fileList = path.listFiles();
            if (null != fileList) {
                for (File file : fileList) {
                    if (file.isDirectory()) {
                        dirs.add(file);
                    }
                }
            }
        }
        return dirs;
    }

    /**
     * Removes sibling runtime directories left by other processes, keeping this process's own, any
     * without a lock file (not a runtime directory) and any whose lock file is still held.
     */
    public static void cleanRuntimeNameSpacePath() {
        // Scans the parent of this process's runtime directory. For siblings 4242.ns1 (this one),
        // 99.ns1 with an unheld runtime.lock, 100.ns2 with a held lock and logs without a lock
        // file, only 99.ns1 is deleted. Must run under lockRuntimePath so that a starting process
        // is not probed between creating and locking its directory.
        File currentPath = new File(getRuntimeNamespacePath());
        File runtimePath = currentPath.getParentFile();
        List<File> namespaceDirs = getDirs(runtimePath);
        for (File namespaceDir : namespaceDirs) {
            if (namespaceDir.isDirectory() && !isSameDirectory(currentPath, namespaceDir)) {
                String lockFile = namespaceDir + File.separator + LOCK_FILE_NAME;
                if (new File(lockFile).exists() && !fileLocker.isLocked(lockFile)) {
                    try {
                        deleteFolder(namespaceDir);
                    } catch (Exception ignore) {
                        // ignore
                    }
                }
            }
        }

    }

    /**
     * Locks the runtime folder through its own lock file, which stays, waiting while another
     * process sweeps it; closing the channel releases the lock.
     */
    private static FileChannel lockRuntimePath() {
        // The lock file sits in the parent folder itself, beside the per-process directories.
        // channel.lock() blocks until an exclusive lock is granted, and the caller must close the
        // channel to release it. A failed mkdirs shows up as the IOException from opening the
        // file.
        final File runtimePath = new File(getRuntimeNamespacePath()).getParentFile();
        try {
            runtimePath.mkdirs();
            final FileChannel channel = new RandomAccessFile(new File(runtimePath, LOCK_FILE_NAME), "rw").getChannel();
            channel.lock();
            return channel;
        } catch (IOException e) {
            throw new RuntimeException("lock runtime path failed: " + runtimePath, e);
        }
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before comparing; if either cannot be
     * resolved the two are treated as different directories.
     */
    private static boolean isSameDirectory(File sub, File parent) {
        String pathSub = null;
        String pathParent = null;
        try {
            pathSub = sub.getCanonicalPath();
            pathParent = parent.getCanonicalPath();
        } catch (IOException ioException) {
            return false;
        }
        return pathSub.equals(pathParent);
    }

    /**
     * sandbox的核心启动
     *
     * @param featureMap 启动参数
     * @param inst       inst
     */
    private static synchronized void install(final Map<String, String> featureMap,
                                             final Instrumentation inst) {
        new AgentException(AgentException.ErrorCode.UNKNOWN, "init");
        // 初始化插件运行期目录
        initRuntimeVariable(featureMap);

        // Sweep and creation hold the runtime folder's lock, so a process starting on the same home
        // at the same moment neither probes this lock while it is being taken nor sweeps this
        // directory before it is locked.
        final FileChannel runtimeLock = lockRuntimePath();
        // The folder lock is released in finally even when sweep or creation throws, and it is
        // released before the slower class loading below. Exceptions from this block propagate
        // unlogged and without the cleanup in the catch below.
        try {
            cleanRuntimeNameSpacePath();

            initCurrentNameSpacePath();
        } finally {
            try {
                runtimeLock.close();
            } catch (IOException ignore) {
                // ignore
            }
        }

        // Any failure from here on removes the hook, deletes this process's runtime directory,
        // appends to error.log and is rethrown wrapped in RuntimeException.
        try {

            // 检查当前JVM版本是否在不支持的版本列表中
            if (!checkJvmVersion(featureMap)) {
                throw new AgentException(AgentException.ErrorCode.VERSION_CHECK, "java version not supported. " + getJvmVersion());
            }

            // 获取命名空间
            final String namespace = getNamespace(featureMap);
            // The runtime directory was already created under the name "<pid>.default" by this
            // point; rejecting here lets the catch block delete it.
            if (namespace.equals(DEFAULT_NAMESPACE)) {
                throw new AgentException(AgentException.ErrorCode.NO_NAMESPACE, "no namespace specified, default namespace not allowed.");
            }

            final String propertiesFilePath = getPropertiesFilePath(featureMap);

            // 构造核心配置字符串
            final String coreFeatureString = toFeatureString(featureMap);

            // 获取lrasp的HOME目录
            final String home = getSandboxHome(featureMap);

            // 构造自定义的类加载器
            final ClassLoader agentLoader = loadOrDefineClassLoader(namespace, home, getRuntimeNamespacePath(), getSandboxCoreJarPath(home));

            // Launcher类定义
            final Class<?> classOfLauncher
                    = agentLoader.loadClass(CLASS_OF_LAUNCHER);

            // 获取Launcher单例
            final Object objectOfLauncher
                    = classOfLauncher
                    .getMethod("getInstance")
                    .invoke(null);

            // 已启动时不再重复启动
            Boolean isStarted = (Boolean) classOfLauncher
                    .getMethod("isStarted")
                    .invoke(objectOfLauncher);

            // A repeated install in the same process finds the Launcher already started and stops
            // here, after redoing the runtime directory steps above. A null result fails on
            // unboxing and goes to the catch block.
            if (!isStarted) {

                // 设置系统变量
                SecurityManager security = System.getSecurityManager();
                // Either check may throw SecurityException before any property is set.
                if (security != null) {
                    security.checkPropertyAccess("lrasp.home");
                    security.checkPropertyAccess("lrasp.pid");
                }
                System.setProperty("lrasp.home", home);
                System.setProperty("lrasp.pid", getPid());

                // 将Spy注入到BootstrapClassLoader
                inst.appendToBootstrapClassLoaderSearch(new JarFile(new File(getSandboxSpyJarPath(home))));

                // Loaded from the isolated loader; toConfigure receives the ";key=value;" string
                // from toFeatureString plus the properties file path.
                final Class<?> classOfConfigure
                        = agentLoader.loadClass(CLASS_OF_CORE_CONFIGURE);

                // 反序列化成CoreConfigure类实例
                final Object objectOfCoreConfigure
                        = classOfConfigure
                        .getMethod("toConfigure", String.class, String.class)
                        .invoke(null, coreFeatureString, propertiesFilePath);
                Boolean argsChecked = (Boolean)
                        classOfConfigure
                                .getMethod("checkArgs")
                                .invoke(objectOfCoreConfigure);
                // Both a null result and false reject the configuration.
                if (argsChecked == null || !argsChecked) {
                    throw new AgentException(AgentException.ErrorCode.ARGUMENT_INCORRECT,
                            "arguments or properties is incorrect, check them and fix it.");
                }
                classOfLauncher
                        .getMethod("start", classOfConfigure, Instrumentation.class)
                        .invoke(objectOfLauncher, objectOfCoreConfigure, inst);
            }
        } catch (Throwable cause) {
            removeShutdownHook();
            cleanCurrentNameSpacePath();
            logError(featureMap, cause);
            throw new RuntimeException("sandbox attach failed.", cause);
        }
    }


    /**
     * Lower-cased once at class initialisation; "Windows 10" becomes "windows 10", which isWindows
     * matches through "win".
     */
    private static String OS = System.getProperty("os.name").toLowerCase();

    private static boolean isWindows() {
        return OS.contains("win");
    }

    /**
     * 若字符串为{@value null}，或是全空白字符，则返回{@value false}
     * 除此以外，其他情况返回{@value true}
     *
     * @param string 带检测的字符串
     * @return {@value true}:非空字符串<br/>
     * {@value false}:空字符串
     */
    private static boolean isNotBlankString(String string) {
        // The regex must match the whole string: "" and " \t" are blank, " a " is not.
        return null != string
                && string.length() > 0
                && !string.matches("^\\s*$");
    }

    /**
     * 若字符串为{@value null}，或是全空白字符，则返回{@value true}
     * 除此以外，其他情况返回{@value false}
     *
     * @param string 带检测的字符串
     * @return {@value true}:空字符串<br/>
     * {@value false}:非空字符串
     */
    private static boolean isBlankString(String string) {
        return !isNotBlankString(string);
    }

    /**
     * 若字符串为{@value null}，或是全空白字符，则返回默认字符串defaultString
     * 除此以外，其他情况返回string
     *
     * @param string        带检测的字符串
     * @param defaultString 默认字符串
     * @return 非空字符串时返回string, 否则返回defaultString
     */
    private static String getDefaultString(String string, String defaultString) {
        return isNotBlankString(string) ? string : defaultString;
    }

    private static String getDefault(Map<String, String> map, String key, String defaultValue) {
        // A null or empty map, a missing key and a blank value all yield the default:
        // {"namespace": " "} gives "default".
        return (null == map || map.isEmpty()) ? defaultValue : getDefaultString(map.get(key), defaultValue);
    }

    // 沙箱主目录
    private static String getSandboxHome(Map<String, String> featureMap) {
        // On Windows a leading drive segment is rewritten: "/c/app" becomes "c:/app" and "\d\x"
        // becomes "d:/x". There a null home throws in matcher; elsewhere it passes through to the
        // null check in toFeatureString.
        String home = featureMap.get("home");
        // windows下将/c/形式的路径转换为c:/
        if (isWindows()) {
            Matcher m = Pattern.compile("(?i)^[/\\\\]([a-z])[/\\\\]").matcher(home);
            if (m.find()) {
                home = m.replaceFirst("$1:/");
            }
        }
        return home;
    }

    private static String getLaunchMode(Map<String, String> featureMap, String defaultLaunchMode) {
        // Unlike getDefault, only a missing key falls back; an empty or blank value is kept.
        String launchMode = featureMap.get(KEY_LAUNCH_MODE);
        return null == launchMode ? defaultLaunchMode : launchMode;
    }

    private static final String KEY_SANDBOX_HOME = "home";
    private static final String KEY_LAUNCH_MODE = "launch_mode";


    // 命名空间
    private static String getNamespace(Map<String, String> featureMap) {
        // Blank or absent namespace yields "default", which install rejects.
        return getDefault(featureMap, KEY_NAMESPACE, DEFAULT_NAMESPACE);
    }

    private static final String KEY_NAMESPACE = "namespace";
    private static final String DEFAULT_NAMESPACE = "default";

    private static final String KEY_SIGN_CHECK = "sign_check";

    private static final String EMPTY_STRING = "";
    // Task Id
    private static String getTaskId(Map<String, String> featureMap) {
        // Defaults to the empty string, so error lines then start with "|".
        return getDefault(featureMap, KEY_TASK_ID, DEFAULT_TASK_ID);
    }

    /**
     * These defaults apply only when the key is present with a blank value; an absent key is not
     * written at all, as appendFromFeatureMap shows.
     */
    private static final String KEY_ZMQ_SEND_PORT = "zmq.send";
    private static final String DEFAULT_SEND_PORT = "7582";
    private static final String KEY_ZMQ_RECV_PORT = "zmq.recv";
    private static final String DEFAULT_RECV_PORT = "7581";

    private static final String KEY_TASK_ID = "task_id";
    private static final String DEFAULT_TASK_ID = EMPTY_STRING;

    private static final String KEY_ZMQ_PRIVATE_KEY = "zmq.private_key";
    private static final String DEFAULT_ZMQ_PRIVATE_KEY = EMPTY_STRING;

    private static final String KEY_ZMQ_REMOTE_IP = "zmq.remote_ip";
    private static final String DEFAULT_REMOTE_IP = "127.0.0.1";

    private static final String KEY_AGENT_ID = "agent_id";

    private static final String KEY_PROPERTIES_FILE_PATH = "prop";
    private static String getPropertiesFilePath(Map<String, String> featureMap) {
        // Defaults to home/cfg/lrasp.properties, e.g. "/h/cfg/lrasp.properties", with home after
        // drive conversion.
        return getDefault(featureMap, KEY_PROPERTIES_FILE_PATH, getSandboxPropertiesPath(getSandboxHome(featureMap)));
    }

    // 签名校验开关
    private static String getSignCheckFlag(Map<String, String> featureMap) {
        // Blank or absent means "true", so the check is on unless explicitly set.
        return getDefault(featureMap, KEY_SIGN_CHECK, "true");
    }

    /**
     * Writes "key=value;" only when the key exists; a blank value takes the default, so
     * {"zmq.send": ""} appends "zmq.send=7582;".
     */
    private static void appendFromFeatureMap(
            StringBuilder featureSB,
            Map<String, String> featureMap,
            String key, String defaultValue) {
        if (featureMap.containsKey(key)) {
            featureSB.append(String.format("%s=%s;", key, getDefault(featureMap, key, defaultValue)));
        }
    }

    /**
     * 用户传入的配置信息转换为核心配置字符串
     *
     * @param featureMap 配置信息
     * @return 配置字符串
     */
    private static String toFeatureString(final Map<String, String> featureMap) {

        // 沙箱目录
        final String sandboxHome = getSandboxHome(featureMap);
        // The map's launch_mode wins over the mode recorded by the three-argument install.
        String launchMode = getLaunchMode(featureMap, LAUNCH_MODE);

        if (null == sandboxHome
                || sandboxHome.length() == 0) {
            throw new RuntimeException("no home specified.");
        }

        // 配置目录
        final String cfg = getSandboxCfgPath(sandboxHome);

        // system模块目录
        final String systemModule = getSandboxModulePath(sandboxHome);

        // provider目录
        final String provider = getSandboxProviderPath(sandboxHome);

        // worker目录
        final String worker = getSandboxWorkerPath(sandboxHome);

        // 用户模块目录
        final String userModule = sandboxHome + File.separator + "lrasp-module";

        // 用户可选模块目录
        final String optionalModule = sandboxHome + File.separator + "optional-module";

        // The string starts with ";" and every pair ends with ";", e.g.
        // ";cfg=/h/cfg;system_module=/h/module;...;sign_check=true;zmq.send=7582;". The fixed keys
        // always appear and the worker keys follow only when supplied.
        StringBuilder featureSB
                = new StringBuilder(";")
                .append(String.format(
                        "cfg=%s;system_module=%s;launch_mode=%s;sandbox_home=%s;user_module=%s;optional_module=%s;provider=%s;worker=%s;namespace=%s;task_id=%s;sign_check=%s;",
                        cfg, systemModule, launchMode, sandboxHome, userModule, optionalModule, provider, worker, getNamespace(featureMap), getTaskId(featureMap), getSignCheckFlag(featureMap)));

        appendFromFeatureMap(featureSB, featureMap, KEY_ZMQ_SEND_PORT, DEFAULT_SEND_PORT);
        appendFromFeatureMap(featureSB, featureMap, KEY_ZMQ_RECV_PORT, DEFAULT_RECV_PORT);
        appendFromFeatureMap(featureSB, featureMap, KEY_ZMQ_PRIVATE_KEY, DEFAULT_ZMQ_PRIVATE_KEY);
        appendFromFeatureMap(featureSB, featureMap, KEY_ZMQ_REMOTE_IP, DEFAULT_REMOTE_IP);
        appendFromFeatureMap(featureSB, featureMap, KEY_AGENT_ID, DEFAULT_TASK_ID);

        return featureSB.toString();
    }

}
