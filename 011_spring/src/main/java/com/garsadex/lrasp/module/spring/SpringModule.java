/*
 * Registers a watch on the constructors of two Spring form-content request wrapper classes. After
 * either constructor returns, the new wrapper is stored as the current thread's request.
 * loadCompleted triggers the registration, the after-advice writes into the per-thread
 * requestContextCache, and a constructor that throws clears both thread-local values through
 * clear.
 */
package com.garsadex.lrasp.module.spring;

import com.garsadex.lrasp.api.Information;
import com.garsadex.lrasp.api.LoadCompleted;
import com.garsadex.lrasp.api.Module;
import com.garsadex.lrasp.api.Resource;
import com.garsadex.lrasp.api.listener.ext.Advice;
import com.garsadex.lrasp.api.listener.ext.AdviceListener;
import com.garsadex.lrasp.api.listener.ext.EventWatchBuilder;
import com.garsadex.lrasp.api.resource.ModuleEventWatcher;
import com.garsadex.lrasp.api.wrapper.HttpServletRequest;

import java.util.HashMap;

@Information(id = "spring", version = "2.1.0", author = "example-vendor")
public class SpringModule implements Module, LoadCompleted {

    @Resource
    private ModuleEventWatcher moduleEventWatcher;
    @Resource
    private ThreadLocal<HashMap<String, Object>> requestContextCache;

    @Resource
    private ThreadLocal<Boolean> enableHook;

    /**
     * Removing the values means a later get on this thread starts again from the ThreadLocal's
     * initial value.
     */
    public void clear() {
        requestContextCache.remove();
        enableHook.remove();
    }

    public void loadCompleted() {
        // Registration waits until loading has finished, so the watch is built with the injected
        // moduleEventWatcher.
        rebuildRequest();
    }

    // track spring rebuild request
    public void rebuildRequest() {
        // watch the constructors of the form content request wrappers
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("org.springframework.web.filter.FormContentFilter$FormContentRequestWrapper")
                .includeBootstrap()
                .onBehavior("<init>")
                .onClass("org.springframework.web.filter.HttpPutFormContentFilter$HttpPutFormContentRequestWrapper")
                .includeBootstrap()
                .onBehavior("<init>")
                .onWatch(new AdviceListener() {
                    @Override
                    public void after(Advice advice) throws Throwable {
                        Object requestWrapper = advice.getTarget();
                        HttpServletRequest request = new HttpServletRequest(requestWrapper);
                        // Using the fixed key "request" replaces any earlier entry on this thread,
                        // so the most recently built wrapper wins.
                        requestContextCache.get().put("request", request);
                    }

                    @Override
                    public void afterThrowing(Advice advice) throws Throwable {
                        // A failed constructor yields no wrapper, so this thread's cached request
                        // context and hook flag are dropped.
                        clear();
                    }
                });

    }
}
