/*
 * Tracks each request WebLogic serves and runs response checks on it, by watching internal
 * WebLogic classes. When a servlet, T3 or IIOP request starts, the code wraps it and stores it in
 * per-thread context. Later watches on the same thread read that stored request when WebLogic
 * parses query parameters, reads the request body or writes response text. The servlet, T3 and
 * IIOP entry watches set enableHook after storing a request, so further entry points on that
 * thread are skipped until clear() drops both thread locals. Hooks call clear() when a watched
 * method throws, and some also call it when the method finishes.
 */
package com.garsadex.lrasp.module.weblogic;

import com.garsadex.lrasp.api.HookUtils;
import com.garsadex.lrasp.api.Information;
import com.garsadex.lrasp.api.LoadCompleted;
import com.garsadex.lrasp.api.Module;
import com.garsadex.lrasp.api.Resource;
import com.garsadex.lrasp.api.ResponseCheckerManager;
import com.garsadex.lrasp.api.ResponseCheckerModule;
import com.garsadex.lrasp.api.event.BeforeEvent;
import com.garsadex.lrasp.api.event.Event;
import com.garsadex.lrasp.api.event.ThrowsEvent;
import com.garsadex.lrasp.api.listener.ext.Advice;
import com.garsadex.lrasp.api.listener.ext.AdviceListener;
import com.garsadex.lrasp.api.listener.ext.EventWatchBuilder;
import com.garsadex.lrasp.api.listener.ext.SimpleEventListener;
import com.garsadex.lrasp.api.resource.ModuleEventWatcher;
import com.garsadex.lrasp.api.wrapper.AbstractRequest;
import com.garsadex.lrasp.api.wrapper.HttpServletRequest;
import com.garsadex.lrasp.api.wrapper.HttpServletResponse;
import com.garsadex.lrasp.api.wrapper.WeblogicIIOPRequest;
import com.garsadex.lrasp.api.wrapper.WeblogicT3Request;

import java.util.HashMap;

import org.slf4j.Logger;

/**
 * The framework calls loadCompleted on this module, which installs the watches.
 */
@Information(id = "weblogic", version = "2.1.0", author = "garsadex")
public class WebLogicModule implements Module, LoadCompleted {

    /**
     * Used only to report failures while reading response text.
     */
    @Resource
    private Logger logger;
    /**
     * Every EventWatchBuilder here registers its watch through this watcher.
     */
    @Resource
    private ModuleEventWatcher moduleEventWatcher;
    /**
     * Holds the "request" and "response" wrappers for the current thread. The code calls get().put
     * straight after remove(), so it relies on the ThreadLocal building a new map from its initial
     * value.
     */
    @Resource
    private ThreadLocal<HashMap<String, Object>> requestContextCache;
    /**
     * True once this thread has captured a request. It is unboxed directly in if tests, so it
     * relies on a non-null initial value after remove().
     */
    @Resource
    private ThreadLocal<Boolean> enableHook;
    /**
     * Package-private and may be null, in which case the response body hook checks nothing.
     */
    @Resource
    ResponseCheckerManager responseCheckerManager;

    /**
     * Removing both thread locals makes the next get() return fresh initial values. This keeps one
     * request's wrappers and flag from reaching the next request handled by the same pooled
     * thread.
     */
    public void clear() {
        requestContextCache.remove();
        enableHook.remove();
    }

    /**
     * Watches ServletRequestImpl.run. Clearing both before and after the run limits the
     * thread-local state to a single request run. This includes the state left by securedExecute,
     * whose own hook clears only on exceptions.
     */
    public void serverPreRequestHook() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("weblogic.servlet.internal.ServletRequestImpl")
                .includeBootstrap()
                .onBehavior("run")
                .onWatch(new SimpleEventListener() {
                    @Override
                    public void before(BeforeEvent event) throws Throwable {
                        clear();
                    }

                    @Override
                    public void after(Event event) throws Throwable {
                        clear();
                    }
                }, SimpleEventListener.LISTEN_TYPES);
    }

    /**
     * Watches WebAppServletContext.securedExecute, whose first two arguments are wrapped as the
     * request and the response.
     */
    public void serverRequestHook() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("weblogic.servlet.internal.WebAppServletContext")
                .includeBootstrap()
                .onBehavior("securedExecute")
                .onWatch(new SimpleEventListener() {
                    @Override
                    public void before(BeforeEvent event) throws Throwable {
                        Object filter = event.target;
                        HttpServletRequest request = new HttpServletRequest(event.argumentArray[0]);
                        HttpServletResponse response = new HttpServletResponse(event.argumentArray[1]);
                        // If the thread has already captured a request, a nested securedExecute
                        // call returns here. The outermost request and response therefore stay in
                        // the cache, and the header is set only once.
                        if (enableHook.get() || filter == null || request == null) {
                            return;
                        }
                        response.setHeader("X-Protected-By", "GarsadexRASP");

                        requestContextCache.get().put("request", request);
                        requestContextCache.get().put("response", response);
                        // Set only after both wrappers are stored. From then on, the T3, IIOP and
                        // nested servlet entry hooks on this thread skip their work.
                        enableHook.set(true);
                    }

                    // A normal return clears nothing here; the run hook's after() does that.
                    @Override
                    public void afterThrowing(ThrowsEvent event) throws Throwable {
                        clear();
                    }
                }, SimpleEventListener.LISTEN_TYPES);
    }

    /**
     * Watches both query-parameter parsing methods. After either one finishes, the stored
     * request's canGetParameter flag is set if it is not set already.
     */
    public void serverParamHook() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("weblogic.servlet.internal.ServletRequestImpl$RequestParameters")
                .includeBootstrap()
                .onBehavior("parseQueryParams")
                .onBehavior("parseExtraQueryParams")
                .onWatch(new SimpleEventListener() {
                    @Override
                    protected void after(Event event) throws Throwable {

                        // The request is null when parsing happens on a thread with no captured
                        // request; the null check covers that case.
                        AbstractRequest request = (AbstractRequest) requestContextCache.get().get("request");
                        if (request != null && !request.isCanGetParameter()) {
                            request.setCanGetParameter(true);
                        }
                    }

                    @Override
                    protected void afterThrowing(ThrowsEvent event) throws Throwable {
                        clear();
                    }
                }, SimpleEventListener.LISTEN_TYPES);
    }

    /**
     * Watches the three read overloads of ServletInputStreamImpl, so every body read can be handed
     * on together with the stored request.
     */
    public void serverInputHook() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("weblogic.servlet.internal.ServletInputStreamImpl")
                .includeBootstrap()
                .onBehavior("read")
                .withEmptyParameterTypes()
                .withParameterTypes(byte[].class, int.class, int.class)
                .withParameterTypes(byte[].class)
                .onWatch(new AdviceListener() {
                    @Override
                    public void afterReturning(final Advice advice) throws Throwable {
                        // The parameter count tells which overload ran. For example, read(buf, 0,
                        // 8192) has three parameters, so buf, offset 0 and the returned count are
                        // passed on; the length argument is not.
                        int number = advice.getParameterArray().length;
                        AbstractRequest request = (AbstractRequest) requestContextCache.get().get("request");
                        Object inputStream = advice.getTarget();
                        // All three read overloads return int, which arrives here boxed as an
                        // Integer.
                        Integer ret = (Integer) advice.getReturnObj();

                        if (number == 3) {
                            HookUtils.onInputStreamRead(ret, inputStream, (byte[]) advice.getParameterArray()[0], (Integer) advice.getParameterArray()[1], request);
                        } else if (number == 1) {
                            HookUtils.onInputStreamRead(ret, inputStream, (byte[]) advice.getParameterArray()[0], request);
                        } else {
                            HookUtils.onInputStreamRead(ret, inputStream, request);
                        }
                    }


                    @Override
                    public void afterThrowing(Advice advice) throws Throwable {
                        clear();
                    }
                });
    }

    /**
     * Watches CharsetChunkOutput.write(CharBuffer). The check runs in before(), so the buffer has
     * not yet been consumed by the write.
     */
    public void serverResponseBodyHook() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("weblogic.servlet.internal.CharsetChunkOutput")
                .includeBootstrap()
                .onBehavior("write")
                .withParameterTypes("java.nio.CharBuffer")
                .onWatch(new AdviceListener() {
                    @Override
                    public void before(Advice advice) throws Throwable {
                        if (responseCheckerManager == null) {
                            return;
                        }
                        ResponseCheckerModule xssObj = responseCheckerManager.getXssModule();
                        ResponseCheckerModule responseObj = responseCheckerManager.getResponseModule();


                        AbstractRequest requests = (AbstractRequest) requestContextCache.get().get("request");
                        HttpServletResponse servletResponse = (HttpServletResponse) requestContextCache.get().get("response");

                        // Each checker decides for itself whether this request and response need
                        // checking. If neither does, the method returns before copying the buffer.
                        boolean isCheckXss = xssObj != null && xssObj.isCheck(requests, servletResponse);
                        boolean isCheckSensitive = responseObj != null && responseObj.isCheck(requests, servletResponse);

                        if (!isCheckSensitive && !isCheckXss) {
                            return;
                        }

                        HashMap<String, Object> params = new HashMap<String, Object>();
                        java.nio.CharBuffer buffer = (java.nio.CharBuffer) advice.getParameterArray()[0];

                        try {
                            if (buffer != null) {
                                // CharBuffer.toString() returns the characters between position
                                // and limit, which are the characters about to be written.
                                String content = buffer.toString();
                                params.put("content", content);
                                if (servletResponse != null) {
                                    // The content type is added only when a servlet response was
                                    // stored. T3 and IIOP contexts do not store one.
                                    params.put("content_type", servletResponse.getContentType());
                                }
                            }
                        } catch (Exception e) {
                            logger.warn("weblogic xss detection failed: " + e.getMessage(), e);
                        }
                        // params is empty only when the buffer is null or reading it threw, and in
                        // those cases no checker runs.
                        if (!params.isEmpty()) {
                            if (isCheckXss) {
                                // Both checkers receive the same params and the thread's whole
                                // context map, tagged with the source "weblogic".
                                xssObj.check(params, requestContextCache.get(), "weblogic", advice);
                            }
                            if (isCheckSensitive) {
                                responseObj.check(params, requestContextCache.get(), "weblogic", advice);
                            }
                        }

                    }

                    @Override
                    public void afterThrowing(Advice advice) throws Throwable {
                        clear();
                    }
                });
    }


    public void serverOutputCloseHook() {}
    public void serverRequestEndHook(){
    }

    /**
     * Watches MuxableSocketT3.dispatch(Chunk). A thread that has already captured a request skips
     * this hook. Otherwise leftover state is cleared and the socket and chunk are wrapped as the
     * request.
     */
    private void serverT3RequestHook() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("weblogic.rjvm.t3.MuxableSocketT3")
                .includeBootstrap()
                .onBehavior("dispatch")
                .withParameterTypes("weblogic.utils.io.Chunk")
                .onWatch(new AdviceListener() {

                    @Override
                    protected void before(Advice advice) throws Throwable {
                        if (enableHook.get()) {
                            return;
                        }
                        clear();
                        Object socketT3 = advice.getTarget();
                        Object chunkList = advice.getParameterArray()[0];
                        WeblogicT3Request request = new WeblogicT3Request(socketT3, chunkList);
                        requestContextCache.get().put("request", request);
                        enableHook.set(true);

                    }

                    @Override
                    protected void after(Advice advice) throws Throwable {
                        // Clearing both after the call and on exceptions limits the T3 context to
                        // the dispatch call.
                        clear();
                    }

                    @Override
                    protected void afterThrowing(Advice advice) throws Throwable {
                        clear();
                    }
                });
    }

    /**
     * Watches both handleRequest overloads of BasicServerRef and wraps the InboundRequest
     * argument, which is the first parameter in each. As with T3, the context lasts only for the
     * call.
     */
    private void serverIIOPRequestHook() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("weblogic.rmi.internal.BasicServerRef")
                .includeBootstrap()
                .onBehavior("handleRequest")
                .withParameterTypes("weblogic.rmi.spi.InboundRequest", "weblogic.rmi.spi.InvokeHandler")
                .withParameterTypes("weblogic.rmi.spi.InboundRequest", "weblogic.rmi.spi.InvokeHandler", "weblogic.rmi.extensions.server.RuntimeMethodDescriptor")
                .onWatch(new AdviceListener() {

                    @Override
                    protected void before(Advice advice) throws Throwable {
                        if (enableHook.get()) {
                            return;
                        }
                        clear();
                        Object request = advice.getParameterArray()[0];
                        WeblogicIIOPRequest iiopRequest = new WeblogicIIOPRequest(request);
                        requestContextCache.get().put("request", iiopRequest);
                        enableHook.set(true);
                    }

                    @Override
                    protected void after(Advice advice) throws Throwable {
                        clear();
                    }

                    @Override
                    protected void afterThrowing(Advice advice) throws Throwable {
                        clear();
                    }
                });
    }

    /**
     * Installs seven watches. serverOutputCloseHook and serverRequestEndHook are not called here.
     */
    @Override
    public void loadCompleted() {
        serverPreRequestHook();
        serverRequestHook();
        serverParamHook();
        serverInputHook();
        serverResponseBodyHook();
        serverT3RequestHook();
        serverIIOPRequestHook();

    }
}
