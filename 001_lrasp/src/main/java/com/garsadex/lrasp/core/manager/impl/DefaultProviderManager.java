/*
 * Loads each jar in the provider directory into its own URLClassLoader whose parent is this
 * class's loader. It finds ModuleJarLoadingChain and ModuleLoadingChain implementations in each
 * jar through ServiceLoader, writes the ConfigInfo into their @Resource fields and keeps them in
 * discovery order. The two loading methods then run every chain in turn before a module jar or a
 * module is loaded. The first exception stops the remaining chains and goes up to the caller.
 * destroy closes the loaders and forgets all chains, so loading calls made afterwards run no
 * chains.
 */
package com.garsadex.lrasp.core.manager.impl;

import com.garsadex.lrasp.api.Module;
import com.garsadex.lrasp.api.Resource;
import com.garsadex.lrasp.api.resource.ConfigInfo;
import com.garsadex.lrasp.provider.api.ModuleJarLoadingChain;
import com.garsadex.lrasp.provider.api.ModuleLoadingChain;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加载provider目录下的jar, 通过ServiceLoader取得其中的ModuleJarLoadingChain和ModuleLoadingChain;
 * 每个provider jar有自己的ClassLoader(父为内核的ClassLoader)
 */
public class DefaultProviderManager {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Filled only by the constructor, jar by jar in listing order and then in ServiceLoader order;
     * loading runs the chains in this order.
     */
    private final List<ModuleJarLoadingChain> moduleJarLoadingChains = new ArrayList<ModuleJarLoadingChain>();
    private final List<ModuleLoadingChain> moduleLoadingChains = new ArrayList<ModuleLoadingChain>();
    /**
     * Holds only loaders whose jar loaded without error, for destroy to close.
     */
    private final List<URLClassLoader> providerClassLoaders = new ArrayList<URLClassLoader>();

    public DefaultProviderManager(final String providerLibPath, final ConfigInfo configInfo) {
        for (final File providerJarFile : DefaultCoreModuleManager.listJarFiles(providerLibPath)) {
            // Declared outside the try so the catch can close a loader whose jar failed part way.
            URLClassLoader providerClassLoader = null;
            try {
                // The parent is this class's loader, so provider classes resolve the core's API
                // types, while classes of other provider jars stay out of reach.
                providerClassLoader = new URLClassLoader(new URL[]{providerJarFile.toURI().toURL()},
                        getClass().getClassLoader());
                // ServiceLoader reads META-INF/services entries through the provider loader and
                // instantiates each implementation as the loop advances, so a failing provider
                // surfaces here and is caught below.
                for (final ModuleJarLoadingChain chain : ServiceLoader.load(ModuleJarLoadingChain.class, providerClassLoader)) {
                    injectResource(chain, configInfo);
                    moduleJarLoadingChains.add(chain);
                }
                for (final ModuleLoadingChain chain : ServiceLoader.load(ModuleLoadingChain.class, providerClassLoader)) {
                    injectResource(chain, configInfo);
                    moduleLoadingChains.add(chain);
                }
                providerClassLoaders.add(providerClassLoader);
                logger.info("loading provider-jar[{}] success.", providerJarFile);
            } catch (Throwable cause) {
                logger.warn("loading provider-jar[{}] failed, ignore it.", providerJarFile, cause);
                // closeQuietly accepts null, as when building the URL failed before any loader
                // existed.
                IOUtils.closeQuietly(providerClassLoader);
            }
        }
    }

    private void injectResource(final Object provider, final ConfigInfo configInfo) throws IllegalAccessException {
        for (final Field resourceField : FieldUtils.getFieldsWithAnnotation(provider.getClass(), Resource.class)) {
            if (ConfigInfo.class.isAssignableFrom(resourceField.getType())) {
                FieldUtils.writeField(resourceField, provider, configInfo, true);
            }
        }
    }

    /**
     * 模块jar加载前依次交给各ModuleJarLoadingChain, 任一抛出异常即拒绝该jar
     *
     * @param moduleJarFile 模块jar
     * @throws Throwable 拒绝的原因
     */
    public void loading(final File moduleJarFile) throws Throwable {
        // With no providers the list is empty and every jar is accepted.
        for (final ModuleJarLoadingChain chain : moduleJarLoadingChains) {
            chain.loading(moduleJarFile);
        }
    }

    /**
     * 模块加载前依次交给各ModuleLoadingChain, 任一抛出异常即拒绝该模块
     */
    public void loading(final String uniqueId, final Class<?> moduleClass, final Module module,
                        final File moduleJarFile, final ClassLoader moduleClassLoader) throws Throwable {
        for (final ModuleLoadingChain chain : moduleLoadingChains) {
            chain.loading(uniqueId, moduleClass, module, moduleJarFile, moduleClassLoader);
        }
    }

    /**
     * 关闭各provider的ClassLoader
     */
    public void destroy() {
        for (final URLClassLoader providerClassLoader : providerClassLoaders) {
            try {
                // A failed close is only logged, so the remaining loaders still close.
                providerClassLoader.close();
            } catch (IOException cause) {
                logger.warn("close provider class loader failed.", cause);
            }
        }
        // After clearing, a second destroy closes nothing and loading runs no chains.
        providerClassLoaders.clear();
        moduleJarLoadingChains.clear();
        moduleLoadingChains.clear();
    }
}
