/*
 * Loads classes from a copy of a jar made at a runtime path. It looks in its own copy first and
 * falls back to parent-first delegation only when the class is not there, so a same-named jar on
 * the application class path is not picked up ahead of its own.
 */
package com.garsadex.lrasp.agent;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 加载lrasp-agent-loader.jar的ClassLoader
 * 从运行期目录中的jar副本加载, 优先使用自身的类, 应用类路径上的同名jar不会干扰
 */
public class AgentClassLoader extends URLClassLoader {

    /**
     * Used only by toString.
     */
    private final String namespace;

    public AgentClassLoader(final String namespace,
                            final String jarPath,
                            final String runtimeCopyPath) throws IOException {
        // The copy is made in a static helper because the super call must come first and needs the
        // copy's URL.
        super(new URL[]{copyJar(jarPath, runtimeCopyPath)});
        this.namespace = namespace;
    }

    /**
     * 复制jar到运行期目录(创建上级目录), 返回副本的URL
     */
    private static URL copyJar(final String jarPath, final String copyPath) throws IOException {
        final File copyFile = new File(copyPath);
        final File copyDir = copyFile.getParentFile();
        // A null parent directory means the path has no directory part, so there is nothing to
        // create.
        if (null != copyDir && !copyDir.exists() && !copyDir.mkdirs()) {
            throw new IOException("failed to create directory: " + copyDir);
        }
        // REPLACE_EXISTING overwrites a copy left by an earlier run.
        Files.copy(new File(jarPath).toPath(), copyFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copyFile.toURI().toURL();
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // The per-name lock and the findLoadedClass check keep the same name from being defined
        // twice, which would throw a LinkageError.
        synchronized (getClassLoadingLock(name)) {
            Class<?> loadedClass = findLoadedClass(name);
            if (null == loadedClass) {
                try {
                    // Tries the jar copy first. On a miss, the standard parent-first path runs; if
                    // the class is in neither place, a ClassNotFoundException escapes.
                    loadedClass = findClass(name);
                } catch (ClassNotFoundException cause) {
                    // resolve is passed as false here because resolution happens once below for
                    // both paths.
                    loadedClass = super.loadClass(name, false);
                }
            }
            if (resolve) {
                resolveClass(loadedClass);
            }
            return loadedClass;
        }
    }

    /**
     * 关闭ClassLoader, 释放jar文件; 失败时忽略
     */
    public void closeIfPossible() {
        // close releases the jar copy; any Throwable it throws is dropped.
        try {
            close();
        } catch (Throwable cause) {
            // ignore
        }
    }

    @Override
    public String toString() {
        return "AgentClassLoader[namespace=" + namespace + "]";
    }
}
