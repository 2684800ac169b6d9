/*
 * Loads modules from jar directories, tracks them in loadedModuleMap by their @Information id, and
 * drives them through load, activate, freeze and unload. Each jar is opened with its own
 * URLClassLoader and checked by the provider manager; the modules that ServiceLoader finds in it
 * are checked again, have their annotated fields injected, get onLoad, and are then activated. The
 * public lifecycle methods lock the manager itself, while loadedModuleMap has its own lock so that
 * reads such as get and list do not wait on them. Unloading a module freezes it, clears its
 * watcher and calls onUnload, and the jar's loader is closed once the last module of that jar is
 * gone. flush compares CRC32 checksums to unload changed or removed user jars and to load new
 * ones.
 */
package com.garsadex.lrasp.core.manager.impl;

import com.garsadex.lrasp.api.GlobalRaspStatus;
import com.garsadex.lrasp.api.Information;
import com.garsadex.lrasp.api.LoadCompleted;
import com.garsadex.lrasp.api.Module;
import com.garsadex.lrasp.api.ModuleException;
import com.garsadex.lrasp.api.ModuleLifecycleAdapter;
import com.garsadex.lrasp.api.ModuleType;
import com.garsadex.lrasp.api.Resource;
import com.garsadex.lrasp.api.ResponseCheckerManager;
import com.garsadex.lrasp.api.resource.ConfigInfo;
import com.garsadex.lrasp.api.resource.ModuleEventWatcher;
import com.garsadex.lrasp.api.resource.ModuleManager;
import com.garsadex.lrasp.api.spi.ModuleJarUnLoadSpi;
import com.garsadex.lrasp.core.CoreConfigure;
import com.garsadex.lrasp.core.ProxyServer;
import com.garsadex.lrasp.worker.api.Worker;
import com.garsadex.lrasp.worker.api.annotion.NResource;
import com.garsadex.lrasp.worker.api.annotion.WorkerInfo;
import com.garsadex.lrasp.worker.api.notifier.EmptyNotifier;
import com.garsadex.lrasp.worker.api.notifier.ModuleNotifier;
import com.garsadex.lrasp.worker.api.notifier.Notifier;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模块管理: 系统模块(module/)、用户模块(lrasp-module/)和可选模块(optional-module/)的加载、激活、冻结与卸载。
 * 每个模块jar有自己的ClassLoader(父为内核的ClassLoader), 模块类通过jar中的
 * META-INF/services/com.garsadex.lrasp.api.Module找到
 */
public class DefaultCoreModuleManager implements ModuleManager {

    /**
     * If this key is not configured, loadOptionalModules refuses every request whatever password
     * is given.
     */
    private static final String KEY_OPTIONAL_MODULE_PASSWORD = "optional_module.password";

    /**
     * 所有模块共用的请求上下文缓存, 服务器模块写入, 检测模块读取
     */
    private static final ThreadLocal<HashMap<String, Object>> REQUEST_CONTEXT_CACHE = new ThreadLocal<HashMap<String, Object>>() {
        @Override
        protected HashMap<String, Object> initialValue() {
            // Each thread lazily gets its own empty map on first get, so entries put by one
            // request thread are never seen by another thread.
            return new HashMap<String, Object>();
        }
    };

    /**
     * 所有模块共用的hook开关
     */
    private static final ThreadLocal<Boolean> ENABLE_HOOK = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            // Hooks start disabled on every thread until a module sets the value to true for that
            // thread.
            return false;
        }
    };

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final CoreConfigure cfg;
    private final Instrumentation inst;
    private final ConfigInfo configInfo;
    private final DefaultProviderManager providerManager;

    /**
     * 已加载的模块, 按加载顺序; 读写都在该对象上同步
     */
    private final Map<String, CoreModule> loadedModuleMap = new LinkedHashMap<String, CoreModule>();

    /**
     * Once destroy sets this, loadModuleJar returns 0 for every jar, including the background
     * user-module thread if it has not yet loaded.
     */
    private volatile boolean isDestroyed = false;

    public DefaultCoreModuleManager(final CoreConfigure cfg, final Instrumentation inst) {
        this.cfg = cfg;
        this.inst = inst;
        this.configInfo = new DefaultConfigInfo(cfg);
        // The provider manager receives the same ConfigInfo instance that modules get injected.
        this.providerManager = new DefaultProviderManager(cfg.getProviderLibPath(), configInfo);
    }

    /**
     * 一个模块jar及其ClassLoader
     */
    private static class ModuleJar {
        private final File jarFile;
        private final ModuleType moduleType;
        private final URLClassLoader loader;
        /**
         * CRC32 of the jar taken when it was opened; isChanged compares the file's current CRC32
         * against it.
         */
        private final long checksum;
        /**
         * Only modules that loaded successfully are added, and they stay in this list after
         * unloading with isLoaded false; unload uses that to decide when the loader can be closed.
         */
        private final List<CoreModule> coreModules = new ArrayList<CoreModule>();

        private ModuleJar(final File jarFile, final ModuleType moduleType, final URLClassLoader loader, final long checksum) {
            this.jarFile = jarFile;
            this.moduleType = moduleType;
            this.loader = loader;
            this.checksum = checksum;
        }
    }

    /**
     * 一个已加载的模块
     */
    private static class CoreModule {
        private final String uniqueId;
        private final Module module;
        private final ModuleJar moduleJar;
        private final DefaultModuleEventWatcher moduleEventWatcher;
        /**
         * isLoaded is cleared by unload; isActivated changes only after onActive or onFrozen
         * succeeds, or when unload forces it off.
         */
        private volatile boolean isLoaded = false;
        private volatile boolean isActivated = false;

        private CoreModule(final String uniqueId, final Module module, final ModuleJar moduleJar,
                           final DefaultModuleEventWatcher moduleEventWatcher) {
            this.uniqueId = uniqueId;
            this.module = module;
            this.moduleJar = moduleJar;
            this.moduleEventWatcher = moduleEventWatcher;
        }
    }

    /**
     * 列出目录下的jar文件, 按文件名排序; 目录不存在时为空
     */
    static List<File> listJarFiles(final String libPath) {
        final List<File> jarFiles = new ArrayList<File>();
        // A blank path, or a path that is not a readable directory (listFiles returns null),
        // yields an empty list rather than an error.
        if (StringUtils.isBlank(libPath)) {
            return jarFiles;
        }
        final File[] files = new File(libPath).listFiles();
        if (null == files) {
            return jarFiles;
        }
        // File ordering compares path names, so a.jar loads before b.jar and the load order is the
        // same on every run.
        Arrays.sort(files);
        for (final File file : files) {
            // Subdirectories are skipped, and the suffix test is case-sensitive, so a file named
            // X.JAR is not loaded.
            if (file.isFile() && file.getName().endsWith(".jar")) {
                jarFiles.add(file);
            }
        }
        return jarFiles;
    }

    /**
     * 卸载全部模块后加载系统模块, 再在后台线程加载用户模块
     */
    public synchronized void resetWithUserModuleAsync() {
        // Everything is unloaded first, system modules included, so system modules are loaded into
        // an empty map.
        unloadModules(null);
        loadModules(cfg.getSystemModuleLibPath(), ModuleType.SYSTEM);

        // Paired with loadUserModuleInitDone in the finally block below, so the done call runs
        // even if loading throws.
        GlobalRaspStatus.loadUserModuleOnInit();
        final Thread loadUserModuleThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Locking the manager makes the thread wait until this synchronized method
                    // returns, and keeps user loading from running alongside any other lifecycle
                    // call.
                    synchronized (DefaultCoreModuleManager.this) {
                        loadModules(cfg.getUserModuleLibPath(), ModuleType.REQUIRED);
                    }
                } catch (Throwable cause) {
                    logger.warn("load user modules failed.", cause);
                } finally {
                    GlobalRaspStatus.loadUserModuleInitDone();
                }
            }
        }, "lrasp-user-module-loader");
        // A daemon thread, so an unfinished load does not keep the JVM alive.
        loadUserModuleThread.setDaemon(true);
        loadUserModuleThread.start();
    }

    /**
     * 加载目录下的全部模块jar
     *
     * @return 加载的模块个数
     */
    private int loadModules(final String libPath, final ModuleType moduleType) {
        int total = 0;
        for (final File jarFile : listJarFiles(libPath)) {
            // A jar that fails adds 0 and the next jar is still tried.
            total += loadModuleJar(jarFile, moduleType);
        }
        logger.info("loaded {} {} modules from {}", total, moduleType, libPath);
        return total;
    }

    /**
     * 加载一个模块jar: 先经过ModuleJarLoadingChain, 再对其中每个模块经过ModuleLoadingChain后注入、onLoad、激活、loadCompleted
     *
     * @return 加载的模块个数
     */
    private int loadModuleJar(final File jarFile, final ModuleType moduleType) {
        if (isDestroyed) {
            return 0;
        }
        try {
            // The provider rejects a jar by throwing; any Throwable skips the jar before a class
            // loader is created.
            providerManager.loading(jarFile);
        } catch (Throwable cause) {
            logger.warn("module-jar[{}] refused by provider, ignore it.", jarFile, cause);
            return 0;
        }

        final ModuleJar moduleJar;
        try {
            // The parent is the core's own loader, so module classes resolve the shared API
            // through it; the checksum is taken now for later use by flush.
            moduleJar = new ModuleJar(jarFile, moduleType,
                    new URLClassLoader(new URL[]{jarFile.toURI().toURL()}, getClass().getClassLoader()),
                    FileUtils.checksumCRC32(jarFile));
        } catch (IOException cause) {
            logger.warn("open module-jar[{}] failed, ignore it.", jarFile, cause);
            return 0;
        }

        try {
            // ServiceLoader also searches parent loaders, so the check below keeps only module
            // classes that this jar's loader defined itself.
            for (final Module module : ServiceLoader.load(Module.class, moduleJar.loader)) {
                // 只取本jar中的模块
                if (module.getClass().getClassLoader() == moduleJar.loader) {
                    loadModule(module, moduleJar);
                }
            }
        } catch (Throwable cause) {
            // An error while iterating stops the search in this jar, but modules already loaded
            // from it stay loaded.
            logger.warn("find modules in module-jar[{}] failed.", jarFile, cause);
        }

        // loadCompleted runs only after every module in the jar has been through loadModule, and a
        // failure there is logged without unloading the module.
        for (final CoreModule coreModule : moduleJar.coreModules) {
            if (coreModule.module instanceof LoadCompleted) {
                try {
                    ((LoadCompleted) coreModule.module).loadCompleted();
                } catch (Throwable cause) {
                    logger.warn("module[id={}] loadCompleted failed.", coreModule.uniqueId, cause);
                }
            }
        }

        // If no module survived, the loader is closed so the jar is not held open, and 0 is
        // returned.
        if (moduleJar.coreModules.isEmpty()) {
            closeQuietly(moduleJar);
        }
        return moduleJar.coreModules.size();
    }

    /**
     * 加载成功的模块加入moduleJar.coreModules
     */
    private void loadModule(final Module module, final ModuleJar moduleJar) {
        final Class<?> moduleClass = module.getClass();
        final Information info = moduleClass.getAnnotation(Information.class);
        if (null == info) {
            logger.warn("module class[{}] has no @Information, ignore it.", moduleClass.getName());
            return;
        }
        final String uniqueId = info.id();
        // The module loaded first keeps the id; a later module with the same id in any jar is
        // ignored.
        synchronized (loadedModuleMap) {
            if (loadedModuleMap.containsKey(uniqueId)) {
                logger.warn("module[id={}] already loaded, ignore the one in {}.", uniqueId, moduleJar.jarFile);
                return;
            }
        }

        try {
            providerManager.loading(uniqueId, moduleClass, module, moduleJar.jarFile, moduleJar.loader);
        } catch (Throwable cause) {
            logger.warn("module[id={}] refused by provider, ignore it.", uniqueId, cause);
            return;
        }

        final CoreModule coreModule = new CoreModule(uniqueId, module, moduleJar,
                new DefaultModuleEventWatcher(inst, uniqueId));
        try {
            injectResource(coreModule);
            if (module instanceof ModuleLifecycleAdapter) {
                ((ModuleLifecycleAdapter) module).onLoad();
            }
        } catch (Throwable cause) {
            logger.warn("load module[id={}] failed, ignore it.", uniqueId, cause);
            // The failed module is not recorded anywhere, so its watcher is cleared with deleteAll
            // before it is dropped.
            coreModule.moduleEventWatcher.deleteAll();
            return;
        }

        // The module is recorded and visible in the map only after injection and onLoad have both
        // succeeded.
        coreModule.isLoaded = true;
        moduleJar.coreModules.add(coreModule);
        synchronized (loadedModuleMap) {
            loadedModuleMap.put(uniqueId, coreModule);
        }

        try {
            // An onActive failure leaves the module loaded but frozen; it can be activated later
            // through active.
            active(coreModule);
        } catch (ModuleException me) {
            logger.warn("active module[id={}] failed when loading, it stays frozen.", uniqueId, me);
        }
        logger.info("loaded module[id={};version={};type={};jar={}]", uniqueId, info.version(),
                moduleJar.moduleType, moduleJar.jarFile);
    }

    /**
     * 注入模块中@Resource和@NResource标记的字段
     */
    private void injectResource(final CoreModule coreModule) throws IllegalAccessException {
        final Module module = coreModule.module;
        // FieldUtils also returns fields inherited from superclasses.
        for (final Field field : FieldUtils.getFieldsWithAnnotation(module.getClass(), Resource.class)) {
            final Class<?> fieldType = field.getType();
            final Object value;
            // Types must match exactly: a field declared as Object or as a subtype gets the
            // warning below and stays unset.
            if (ModuleEventWatcher.class == fieldType) {
                value = coreModule.moduleEventWatcher;
            } else if (ModuleManager.class == fieldType) {
                value = this;
            } else if (ConfigInfo.class == fieldType) {
                value = configInfo;
            } else if (Logger.class == fieldType) {
                value = LoggerFactory.getLogger(module.getClass());
            } else if (ResponseCheckerManager.class == fieldType) {
                value = ResponseCheckerManager.getInstance();
            } else if ("requestContextCache".equals(field.getName()) && isThreadLocalOf(field, HashMap.class)) {
                value = REQUEST_CONTEXT_CACHE;
            } else if ("enableHook".equals(field.getName()) && isThreadLocalOf(field, Boolean.class)) {
                value = ENABLE_HOOK;
            } else {
                logger.warn("module[id={}] resource field[{}] of type {} is not supported.",
                        coreModule.uniqueId, field.getName(), fieldType.getName());
                continue;
            }
            // forceAccess lets private fields be written.
            FieldUtils.writeField(field, module, value, true);
        }

        for (final Field field : FieldUtils.getFieldsWithAnnotation(module.getClass(), NResource.class)) {
            final NResource nResource = field.getAnnotation(NResource.class);
            // Each field gets a new ModuleNotifier carrying the module id, wrapping the notifier
            // for the worker named in the annotation.
            FieldUtils.writeField(field, module,
                    new ModuleNotifier(nResource.type(), coreModule.uniqueId, getWorkerNotifier(nResource.id())), true);
        }
    }

    private static boolean isThreadLocalOf(final Field field, final Class<?> valueClass) {
        // A raw ThreadLocal with no type argument never matches.
        if (ThreadLocal.class != field.getType() || !(field.getGenericType() instanceof ParameterizedType)) {
            return false;
        }
        Type valueType = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
        // Type arguments are stripped so that HashMap<String, Object> compares as HashMap; Boolean
        // has none and is compared as it is.
        if (valueType instanceof ParameterizedType) {
            valueType = ((ParameterizedType) valueType).getRawType();
        }
        return valueClass == valueType;
    }

    /**
     * 取@WorkerInfo的id与workerId相同的worker的notifier; 没有该worker时用EmptyNotifier
     */
    private Notifier getWorkerNotifier(final String workerId) {
        final ProxyServer proxyServer = ProxyServer.getInstance();
        final Worker worker = null == proxyServer ? null : proxyServer.getZmqInstance();
        if (null != worker) {
            final WorkerInfo workerInfo = worker.getClass().getAnnotation(WorkerInfo.class);
            // Only the single worker held by the proxy server is checked; any other id falls
            // through to the warning.
            if (null != workerInfo && workerInfo.id().equals(workerId)) {
                return worker.getNotifier();
            }
        }
        logger.warn("worker[id={}] not exists, messages to it are dropped.", workerId);
        // Messages sent through an EmptyNotifier are dropped, so the module still loads with a
        // usable notifier.
        return new EmptyNotifier();
    }

    private CoreModule getCoreModule(final String uniqueId) {
        synchronized (loadedModuleMap) {
            // Every access to loadedModuleMap locks the map itself, separately from the manager
            // lock.
            return loadedModuleMap.get(uniqueId);
        }
    }

    private CoreModule getCoreModuleOrThrow(final String uniqueId) throws ModuleException {
        final CoreModule coreModule = getCoreModule(uniqueId);
        if (null == coreModule) {
            throw new ModuleException(uniqueId, ModuleException.ErrorCode.MODULE_NOT_EXISTED);
        }
        return coreModule;
    }

    private List<CoreModule> listCoreModules() {
        synchronized (loadedModuleMap) {
            // Returns a copy, so callers can iterate without holding the lock and are unaffected
            // by later loads or unloads.
            return new ArrayList<CoreModule>(loadedModuleMap.values());
        }
    }

    @Override
    public Module get(final String uniqueId) {
        final CoreModule coreModule = getCoreModule(uniqueId);
        return null == coreModule ? null : coreModule.module;
    }

    @Override
    public Collection<Module> list() {
        final List<Module> modules = new ArrayList<Module>();
        for (final CoreModule coreModule : listCoreModules()) {
            modules.add(coreModule.module);
        }
        return modules;
    }

    @Override
    public boolean isLoaded(final String uniqueId) {
        final CoreModule coreModule = getCoreModule(uniqueId);
        // An unknown id gives false, while isActivated throws MODULE_NOT_EXISTED instead.
        return null != coreModule && coreModule.isLoaded;
    }

    @Override
    public boolean isActivated(final String uniqueId) throws ModuleException {
        return getCoreModuleOrThrow(uniqueId).isActivated;
    }

    @Override
    public synchronized void active(final String uniqueId) throws ModuleException {
        active(getCoreModuleOrThrow(uniqueId));
    }

    private void active(final CoreModule coreModule) throws ModuleException {
        // Activating an already active module does nothing, so repeated calls are harmless.
        if (coreModule.isActivated) {
            return;
        }
        if (coreModule.module instanceof ModuleLifecycleAdapter) {
            try {
                ((ModuleLifecycleAdapter) coreModule.module).onActive();
            } catch (Throwable cause) {
                // When onActive throws, neither the watcher nor the flag changes, so the module
                // stays frozen.
                throw new ModuleException(coreModule.uniqueId, ModuleException.ErrorCode.MODULE_ACTIVE_ERROR, cause);
            }
        }
        // The watcher is switched on before the flag, and only after onActive succeeds.
        coreModule.moduleEventWatcher.setActivated(true);
        coreModule.isActivated = true;
        logger.info("module[id={}] activated.", coreModule.uniqueId);
    }

    @Override
    public synchronized void frozen(final String uniqueId) throws ModuleException {
        frozen(getCoreModuleOrThrow(uniqueId));
    }

    private void frozen(final CoreModule coreModule) throws ModuleException {
        // Freezing a module that is not active does nothing.
        if (!coreModule.isActivated) {
            return;
        }
        if (coreModule.module instanceof ModuleLifecycleAdapter) {
            try {
                ((ModuleLifecycleAdapter) coreModule.module).onFrozen();
            } catch (Throwable cause) {
                // A failing onFrozen leaves the module and its watcher active.
                throw new ModuleException(coreModule.uniqueId, ModuleException.ErrorCode.MODULE_FROZEN_ERROR, cause);
            }
        }
        coreModule.moduleEventWatcher.setActivated(false);
        coreModule.isActivated = false;
        logger.info("module[id={}] frozen.", coreModule.uniqueId);
    }

    @Override
    public synchronized void unload(final String uniqueId) throws ModuleException {
        unload(getCoreModuleOrThrow(uniqueId));
    }

    /**
     * 卸载模块: 冻结, 删除全部监听(还原被增强的类), onUnload; jar中的模块都卸载后关闭其ClassLoader并回调onJarUnLoadCompleted
     */
    private void unload(final CoreModule coreModule) {
        try {
            frozen(coreModule);
        } catch (ModuleException me) {
            logger.warn("frozen module[id={}] failed when unloading.", coreModule.uniqueId, me);
            // Even if onFrozen throws, unloading goes on with the watcher and flag forced off.
            coreModule.moduleEventWatcher.setActivated(false);
            coreModule.isActivated = false;
        }
        // All of the module's watches are removed before onUnload is called.
        coreModule.moduleEventWatcher.deleteAll();
        if (coreModule.module instanceof ModuleLifecycleAdapter) {
            try {
                ((ModuleLifecycleAdapter) coreModule.module).onUnload();
            } catch (Throwable cause) {
                logger.warn("module[id={}] onUnload failed.", coreModule.uniqueId, cause);
            }
        }
        // Marked before the sibling check below, so this module already counts as unloaded there.
        coreModule.isLoaded = false;
        synchronized (loadedModuleMap) {
            loadedModuleMap.remove(coreModule.uniqueId);
        }
        logger.info("module[id={}] unloaded.", coreModule.uniqueId);

        final ModuleJar moduleJar = coreModule.moduleJar;
        // Example: a jar with modules A and B. Unloading A returns here with the loader still
        // open; unloading B closes the loader and calls onJarUnLoadCompleted on every sibling in
        // the jar that implements ModuleJarUnLoadSpi.
        for (final CoreModule sibling : moduleJar.coreModules) {
            if (sibling.isLoaded) {
                return;
            }
        }
        closeQuietly(moduleJar);
        for (final CoreModule sibling : moduleJar.coreModules) {
            if (sibling.module instanceof ModuleJarUnLoadSpi) {
                try {
                    ((ModuleJarUnLoadSpi) sibling.module).onJarUnLoadCompleted();
                } catch (Throwable cause) {
                    logger.warn("module[id={}] onJarUnLoadCompleted failed.", sibling.uniqueId, cause);
                }
            }
        }
    }

    private void closeQuietly(final ModuleJar moduleJar) {
        try {
            moduleJar.loader.close();
        } catch (IOException cause) {
            logger.warn("close class loader of module-jar[{}] failed.", moduleJar.jarFile, cause);
        }
    }

    /**
     * 按加载的逆序卸载模块
     *
     * @param moduleType 只卸载该类型的模块, 为空时卸载全部
     */
    private void unloadModules(final ModuleType moduleType) {
        final List<CoreModule> coreModules = listCoreModules();
        // Reverse load order, so modules loaded later are unloaded first.
        for (int index = coreModules.size() - 1; index >= 0; index--) {
            final CoreModule coreModule = coreModules.get(index);
            // A null type means every module is unloaded, whatever its type.
            if (null == moduleType || coreModule.moduleJar.moduleType == moduleType) {
                unload(coreModule);
            }
        }
    }

    @Override
    public synchronized void flush(final boolean isForce) throws ModuleException {
        if (isForce) {
            // Forced flush unloads and reloads every user module; system and optional modules are
            // left alone.
            unloadModules(ModuleType.REQUIRED);
            loadModules(cfg.getUserModuleLibPath(), ModuleType.REQUIRED);
            return;
        }

        // 卸载已删除或已改变的用户模块jar中的模块
        final List<File> loadedJarFiles = new ArrayList<File>();
        final List<CoreModule> coreModules = listCoreModules();
        for (int index = coreModules.size() - 1; index >= 0; index--) {
            final CoreModule coreModule = coreModules.get(index);
            final ModuleJar moduleJar = coreModule.moduleJar;
            // Only user (REQUIRED) jars are checked; system and optional modules are never
            // reloaded here.
            if (moduleJar.moduleType != ModuleType.REQUIRED) {
                continue;
            }
            if (isChanged(moduleJar)) {
                unload(coreModule);
            } else {
                // Unchanged jars are remembered so that the loop below does not load them a second
                // time.
                loadedJarFiles.add(moduleJar.jarFile);
            }
        }

        // 加载新增和已改变的用户模块jar
        for (final File jarFile : listJarFiles(cfg.getUserModuleLibPath())) {
            // A changed jar is missing from this list, so it is reopened with a new loader and
            // checksum; a jar whose modules all failed before is never recorded, so it is tried
            // again on every flush.
            if (!loadedJarFiles.contains(jarFile)) {
                loadModuleJar(jarFile, ModuleType.REQUIRED);
            }
        }
    }

    private static boolean isChanged(final ModuleJar moduleJar) {
        try {
            // A deleted file, or one whose CRC32 differs from the value taken at load, counts as
            // changed.
            return !moduleJar.jarFile.isFile() || FileUtils.checksumCRC32(moduleJar.jarFile) != moduleJar.checksum;
        } catch (IOException cause) {
            // A file that cannot be read is treated as changed, so its modules are unloaded.
            return true;
        }
    }

    @Override
    public synchronized void reset() throws ModuleException {
        // Optional modules go first, then user modules, and only user modules are reloaded; system
        // modules stay loaded.
        unloadModules(ModuleType.OPTIONAL);
        unloadModules(ModuleType.REQUIRED);
        loadModules(cfg.getUserModuleLibPath(), ModuleType.REQUIRED);
    }

    @Override
    public synchronized int loadOptionalModules(final String[] moduleNames, final String password) {
        final String expectPassword = configInfo.getValueWithDefault(KEY_OPTIONAL_MODULE_PASSWORD, null);
        // With the value abc configured, password abc proceeds while any other password, or null,
        // returns 0.
        if (null == expectPassword || !expectPassword.equals(password)) {
            logger.warn("load optional modules {} refused, wrong password.", Arrays.toString(moduleNames));
            return 0;
        }
        int total = 0;
        for (final String moduleName : moduleNames) {
            // The name is compared only with the file names in the optional directory, so a name
            // that contains a path never matches.
            final File jarFile = toOptionalModuleJarFile(moduleName);
            if (null == jarFile) {
                logger.warn("optional module[{}] not exists.", moduleName);
                continue;
            }
            // If every module in the jar already has a loaded id, the jar adds 0 and its loader is
            // closed again.
            total += loadModuleJar(jarFile, ModuleType.OPTIONAL);
        }
        return total;
    }

    /**
     * 模块名为可选模块目录下的jar文件名, 可省略.jar
     */
    private File toOptionalModuleJarFile(final String moduleName) {
        if (StringUtils.isBlank(moduleName)) {
            return null;
        }
        // Example: sql becomes sql.jar, while sql.jar is used as it is.
        final String jarName = moduleName.endsWith(".jar") ? moduleName : moduleName + ".jar";
        for (final File jarFile : listJarFiles(cfg.getOptionalModuleLibPath())) {
            if (jarFile.getName().equals(jarName)) {
                return jarFile;
            }
        }
        return null;
    }

    @Override
    public int cCnt(final String uniqueId) throws ModuleException {
        return getCoreModuleOrThrow(uniqueId).moduleEventWatcher.cCnt();
    }

    @Override
    public int mCnt(final String uniqueId) throws ModuleException {
        return getCoreModuleOrThrow(uniqueId).moduleEventWatcher.mCnt();
    }

    @Override
    public File getJarFile(final String uniqueId) throws ModuleException {
        return getCoreModuleOrThrow(uniqueId).moduleJar.jarFile;
    }

    @Override
    public ModuleType getModuleType(final String uniqueId) throws ModuleException {
        return getCoreModuleOrThrow(uniqueId).moduleJar.moduleType;
    }

    /**
     * 卸载全部模块, 之后不再加载模块
     */
    public synchronized void destroy() {
        // The flag is set first, so a user-module thread still waiting for the manager lock loads
        // nothing once it gets the lock.
        isDestroyed = true;
        unloadModules(null);
        // The provider manager is destroyed only after all modules are unloaded.
        providerManager.destroy();
    }
}
