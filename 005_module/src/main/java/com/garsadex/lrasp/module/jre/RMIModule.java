/*
 * Hooks the JDK's RMI TCP transport so that, while a connection's messages are handled, a
 * JavaRmiRequest wrapping that connection and its input stream sits in the current thread's
 * request context. The hook is registered once loading completes. The before advice fills the
 * per-thread map and raises the enableHook flag, and the after and afterThrowing advice clear both
 * ThreadLocals.
 */
package com.garsadex.lrasp.module.jre;

import com.garsadex.lrasp.api.Information;
import com.garsadex.lrasp.api.LoadCompleted;
import com.garsadex.lrasp.api.Module;
import com.garsadex.lrasp.api.Resource;
import com.garsadex.lrasp.api.listener.ext.Advice;
import com.garsadex.lrasp.api.listener.ext.AdviceListener;
import com.garsadex.lrasp.api.listener.ext.EventWatchBuilder;
import com.garsadex.lrasp.api.resource.ModuleEventWatcher;
import com.garsadex.lrasp.api.wrapper.JavaRmiRequest;

import java.util.HashMap;

import org.slf4j.Logger;

import sun.rmi.transport.Connection;

@Information(id = "jre", version = "2.1.0", author = "acme")
public class RMIModule implements Module, LoadCompleted {
    @Resource
    private Logger logger;
    @Resource
    private ModuleEventWatcher moduleEventWatcher;

    @Resource // 请求上下文
    private ThreadLocal<HashMap<String, Object>> requestContextCache;
    @Resource // 是否启用钩子检测
    private ThreadLocal<Boolean> enableHook;

    // 清理环境
    public void clear() {
        // Removing, rather than emptying, makes the next get on this thread start again from the
        // ThreadLocal's initial value.
        requestContextCache.remove();
        enableHook.remove();
    }

    public void loadCompleted() {
        sunRmiTransportHook();
    }

    // RMI
    private void sunRmiTransportHook() {
        // includeBootstrap is needed because TCPTransport is a JDK class loaded by the bootstrap
        // loader.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("sun.rmi.transport.tcp.TCPTransport")
                .includeBootstrap()
                .onBehavior("handleMessages")
                .withParameterTypes("sun.rmi.transport.Connection", "boolean")
                .onWatch(new AdviceListener() {
                    @Override
                    protected void before(Advice advice) throws Throwable {
                        // Connection connection, boolean close
                        if (enableHook.get()) {
                            // A raised flag means this thread is already inside a watched
                            // handleMessages, so the outer request stays in place.
                            return;
                        }
                        // Drops anything left on this thread before the new request is captured.
                        clear();
                        // Index 0 matches the first declared parameter type, the Connection.
                        Connection connection = (Connection) advice.getParameterArray()[0];
                        JavaRmiRequest request = new JavaRmiRequest(connection);
                        request.setInputStream(connection.getInputStream());
                        requestContextCache.get().put("request", request);
                        // Raised only after the request is stored, so nested entries see a
                        // complete context.
                        enableHook.set(true);
                    }
                    @Override
                    protected void after(Advice advice) throws Throwable {
                        // Runs on return and after afterThrowing, so the thread never carries
                        // this request's context into the next one.
                        clear();
                    }
                    @Override
                    protected void afterThrowing(Advice advice) throws Throwable {
                        // Clears on the exception path as well.
                        clear();
                    }
                });
    }

}
