/*
 * Isolates the sandbox by loading from runtime copies of the core jar and the worker jar. It looks
 * in its own copies first for both classes and resources, and falls back to the parent only when
 * they lack the name.
 */
package com.garsadex.lrasp.agent.loader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * 沙箱隔离的ClassLoader
 * 从运行期目录中core jar和worker jar的副本加载, 优先使用自身的类和资源,
 * 使core自带的类库(jackson, slf4j/logback, commons, asm)不被应用中的同名类库替代
 */
public class SandboxClassLoader extends URLClassLoader {

    /**
     * Used only by toString.
     */
    private final String namespace;

    public SandboxClassLoader(final String namespace,
                              final String coreJarPath,
                              final String coreTempPath,
                              final String zmqJarPath,
                              final String zmqTempPath) throws IOException {
        // The core copy comes first in the URL list, so a class or resource found in both jars is
        // taken from core.
        super(new URL[]{copyJar(coreJarPath, coreTempPath), copyJar(zmqJarPath, zmqTempPath)});
        this.namespace = namespace;
    }

    /**
     * 复制jar到运行期目录(创建上级目录), 返回副本的URL
     */
    private static URL copyJar(final String jarPath, final String tempPath) throws IOException {
        final File tempFile = new File(tempPath);
        final File tempDir = tempFile.getParentFile();
        // A null parent directory means the path has no directory part; a directory that cannot be
        // created stops construction with an IOException.
        if (null != tempDir && !tempDir.exists() && !tempDir.mkdirs()) {
            throw new IOException("failed to create directory: " + tempDir);
        }
        // REPLACE_EXISTING overwrites a copy left by an earlier run.
        Files.copy(new File(jarPath).toPath(), tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return tempFile.toURI().toURL();
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // The per-name lock and the findLoadedClass check keep the same name from being defined
        // twice.
        synchronized (getClassLoadingLock(name)) {
            Class<?> loadedClass = findLoadedClass(name);
            if (null == loadedClass) {
                try {
                    // Tries its own jars first. On a miss, the standard parent-first path runs; if
                    // the class is in neither place, a ClassNotFoundException escapes.
                    loadedClass = findClass(name);
                } catch (ClassNotFoundException cause) {
                    loadedClass = super.loadClass(name, false);
                }
            }
            if (resolve) {
                resolveClass(loadedClass);
            }
            return loadedClass;
        }
    }

    @Override
    public URL getResource(String name) {
        // Looks in its own jars first; on a miss, the normal parent-first lookup runs.
        final URL url = findResource(name);
        return null != url ? url : super.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        // Its own matches come first, then the parent's. When the parent is null, only its own
        // matches are returned.
        final List<URL> urls = Collections.list(findResources(name));
        if (null != getParent()) {
            urls.addAll(Collections.list(getParent().getResources(name)));
        }
        return Collections.enumeration(urls);
    }

    /**
     * 关闭ClassLoader, 释放jar文件; 失败时忽略
     */
    public void closeIfPossible() {
        // close releases both jar copies; any Throwable it throws is dropped.
        try {
            close();
        } catch (Throwable cause) {
            // ignore
        }
    }

    @Override
    public String toString() {
        return "SandboxClassLoader[namespace=" + namespace + "]";
    }
}
