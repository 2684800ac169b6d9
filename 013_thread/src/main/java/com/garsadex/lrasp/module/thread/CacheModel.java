/*
 * Keeps a snapshot of one thread's request context map and hook flag, each behind a SoftReference
 * so the garbage collector may reclaim them under memory pressure; the getters then return null,
 * and clear() drops both referents at once.
 */
package com.garsadex.lrasp.module.thread;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class CacheModel {
    private final SoftReference<HashMap<String, Object>> requestContextCache;
    private final SoftReference<Boolean> enableHook;

    public CacheModel(HashMap<String, Object> requestContextCache, Boolean enableHook) {
        this.requestContextCache = new SoftReference<HashMap<String, Object>>(requestContextCache);
        this.enableHook = new SoftReference<Boolean>(enableHook);
    }

    public Boolean getEnableHook() {
        return enableHook.get();
    }

    public HashMap<String, Object> getRequestContextCache() {
        return requestContextCache.get();
    }

    public void clear() {
        requestContextCache.clear();
        enableHook.clear();
    }
}
