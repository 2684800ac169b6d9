/*
 * Installs watches on Undertow servlet classes once the module has loaded, so that each request
 * thread carries its wrapped request and response in thread-local state for the other hooks to
 * read. The dispatch hook resets that state before and after each dispatch. The first-request hook
 * fills it and sets the per-thread flag. The query-parameter hook marks the cached request's
 * parameters readable, the input-stream hook reports each body read to HookUtils, and the
 * print-writer hook passes written response text to the XSS and sensitive-data checkers. Every
 * hook except the dispatch hook clears the thread's state when its watched method throws.
 */
package com.garsadex.lrasp.module.jboss;

import com.garsadex.lrasp.api.HookUtils;
import com.garsadex.lrasp.api.Information;
import com.garsadex.lrasp.api.LoadCompleted;
import com.garsadex.lrasp.api.Module;
import com.garsadex.lrasp.api.Reflection;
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

import java.nio.CharBuffer;
import java.util.HashMap;

import org.slf4j.Logger;

/**
 * jboss module
 */
@Information(id = "jboss", version = "2.1.0", author = "garsadex")
public class JBossModule implements Module, LoadCompleted {

    @Resource
    private Logger logger;

    @Resource
    private ModuleEventWatcher moduleEventWatcher;

    /**
     * Per-thread map holding the wrapped request under "request" and the wrapped response under
     * "response". The code calls get() and then put or get with no null check, so it relies on the
     * injected ThreadLocal giving every thread a map.
     */
    @Resource
    private ThreadLocal<HashMap<String, Object>> requestContextCache;

    /**
     * Per-thread flag that is set once a request's context has been captured. It is unboxed
     * directly in the first-request hook, so it also relies on an injected initial value.
     */
    @Resource
    private ThreadLocal<Boolean> enableHook;

    /**
     * May be absent, in which case the response-body hook does nothing.
     */
    @Resource
    ResponseCheckerManager responseCheckerManager;

    /**
     * Removing both thread-locals makes the next get() on this thread return a fresh initial
     * value. This keeps one request's wrappers and flag from being seen by a later request served
     * on the same container thread.
     */
    public void clear() {
        requestContextCache.remove();
        enableHook.remove();
    }

    /**
     * Clearing both before and after dispatchRequest limits the captured state to a single
     * dispatch. Each new request therefore reaches handleFirstRequest with the flag reset.
     */
    public void serverPreRequestHook() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("io.undertow.servlet.handlers.ServletInitialHandler")
                .includeBootstrap()
                .onBehavior("dispatchRequest")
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
     * Captures the servlet request and response from the exchange passed to handleFirstRequest,
     * wraps them, and stores them for the other hooks.
     */
    public void serverRequestHook() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("io.undertow.servlet.handlers.ServletInitialHandler")
                .includeBootstrap()
                .onBehavior("handleFirstRequest")
                .onWatch(new SimpleEventListener() {
                    @Override
                    public void before(BeforeEvent event) throws Throwable {
                        Object handler = event.target;
                        Object exchange = event.argumentArray[0];
                        // A class loaded by the bootstrap loader reports a null loader (bootstrap
                        // classes are included in the watch), so the system loader is used to
                        // resolve the Undertow classes instead.
                        ClassLoader classLoader = handler.getClass().getClassLoader();
                        if (classLoader == null) {
                            classLoader = ClassLoader.getSystemClassLoader();
                        }
                        try {
                            // Undertow keeps the ServletRequestContext as an attachment on the
                            // exchange under its static ATTACHMENT_KEY. The classes are loaded
                            // through the handler's loader and called by reflection, so the module
                            // needs no compile-time link to Undertow.
                            Class<?> attachmentKeyClass = classLoader.loadClass("io.undertow.util.AttachmentKey");
                            Class<?> requestContextClass = classLoader.loadClass("io.undertow.servlet.handlers.ServletRequestContext");
                            Object attachmentKey = requestContextClass.getField("ATTACHMENT_KEY").get(null);
                            Object context = Reflection.invokeMethod(exchange, "getAttachment", new Class[]{attachmentKeyClass}, new Object[]{attachmentKey});
                            Object currentServlet = Reflection.invokeMethod(context, "getCurrentServlet", new Class[]{}, new Object[]{});
                            Object request = Reflection.invokeMethod(context, "getServletRequest", new Class[]{}, new Object[]{});
                            Object response = Reflection.invokeMethod(context, "getServletResponse", new Class[]{}, new Object[]{});

                            request = new HttpServletRequest(request);
                            response = new HttpServletResponse(response);
                            // If the flag is already set, a second handleFirstRequest on the same
                            // thread before clear() leaves the first capture and its headers as
                            // they are.
                            if (enableHook.get()) {
                                return;
                            }
                            // Headers are added and the context is stored only when a servlet is
                            // bound. The flag is set last, so it is never set for a capture that
                            // did not happen.
                            if (currentServlet != null && request != null) {
                                ((HttpServletResponse) response).setHeader("X-Protected-By", "GarsadexRASP");
                                ((HttpServletResponse) response).setHeader("X-XSS-Protection", "1");

                                requestContextCache.get().put("request", request);
                                requestContextCache.get().put("response", response);
                                enableHook.set(true);
                            }
                        } catch (Exception e) {
                            // A reflection failure is only logged. The request goes on, and the
                            // thread's state stays as it was.
                            logger.warn("handle undertow request failed", e);
                        }
                    }

                    @Override
                    public void afterThrowing(ThrowsEvent event) throws Throwable {
                        clear();
                    }
                }, SimpleEventListener.LISTEN_TYPES);
    }

    public void serverRequestEndHook() {

    }


    /**
     * Runs after getQueryParameters returns. It does nothing when this thread has no cached
     * request, for example before capture or after clear().
     */
    public void serverParamHook() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("io.undertow.server.HttpServerExchange")
                .includeBootstrap()
                .onBehavior("getQueryParameters")
                .onWatch(new SimpleEventListener() {
                    @Override
                    public void after(Event event) throws Throwable {
                        AbstractRequest request = (AbstractRequest) requestContextCache.get().get("request");
                        if (request == null) {
                            return;
                        }
                        if (!request.isCanGetParameter()) {
                            request.setCanGetParameter(true);
                        }
                    }

                    @Override
                    public void afterThrowing(ThrowsEvent event) throws Throwable {
                        clear();
                    }
                }, SimpleEventListener.LISTEN_TYPES);
    }

    /**
     * Watches only the read(byte[], int, int) overload and reports a read only after it returns
     * normally.
     */
    public void serverInputHook() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("io.undertow.servlet.spec.ServletInputStreamImpl")
                .includeBootstrap()
                .onBehavior("read")
                .withParameterTypes(byte[].class, int.class, int.class)
                .onWatch(new AdviceListener() {
                    @Override
                    public void afterReturning(Advice advice) throws Throwable {
                        // The request can be null here if no context was captured on this thread,
                        // and it is passed on as is.
                        AbstractRequest request = (AbstractRequest) requestContextCache.get().get("request");
                        Object inputStream = advice.getTarget();

                        // The return value is the byte count as a boxed Integer. A -1 at the end
                        // of the stream is passed on unchanged, together with the buffer and
                        // offset arguments.
                        Integer ret = (Integer) advice.getReturnObj();
                        HookUtils.onInputStreamRead(ret,
                                inputStream,
                                (byte[])advice.getParameterArray()[0],
                                (Integer) advice.getParameterArray()[1],
                                request);
                    }


                    @Override
                    public void afterThrowing(Advice advice) throws Throwable {
                        clear();
                    }
                });
    }

    /**
     * Watches write for the CharBuffer and the (String, int, int) parameter lists. The before
     * advice tells the two apart by parameter count.
     */
    public void serverResponseBodyHook() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("io.undertow.servlet.spec.ServletPrintWriter")
                .includeBootstrap()
                .onBehavior("write")
                .withParameterTypes(CharBuffer.class)
                .withParameterTypes(String.class, int.class, int.class)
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
                        // Each checker decides on its own whether this request and response need
                        // checking. If neither does, no content is copied.
                        boolean isCheckXss = xssObj != null && xssObj.isCheck(requests, servletResponse);
                        boolean isCheckSensitive = responseObj != null && responseObj.isCheck(requests, servletResponse);
                        if (!isCheckSensitive && !isCheckXss) {
                            return;
                        }
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        // A single parameter means the CharBuffer overload. Otherwise the first
                        // argument is the String.
                        if (advice.getBehavior().getParameterTypes().length == 1) {
                            CharBuffer buffer = (CharBuffer) advice.getParameterArray()[0];
                            if (buffer != null) {
                                try {
                                    // CharBuffer.toString returns the characters between position
                                    // and limit without moving the position, so the write still
                                    // sees the whole buffer.
                                    String content = buffer.toString();
                                    params.put("content", content);
                                    if (servletResponse != null) {
                                        params.put("content_type", servletResponse.getContentType());
                                    }
                                } catch (Exception e) {
                                    logger.warn("jboss xss detection failed: " + e.getMessage(), e);
                                }
                            }
                        } else {
                            // The full String argument is stored under content, whatever the
                            // offset and length arguments are.
                            String buffer = (String) advice.getParameterArray()[0];
                            if (buffer != null) {
                                params.put("content", buffer);
                                if (servletResponse != null) {
                                    params.put("content_type", servletResponse.getContentType());
                                }
                            }
                        }
                        // params stays empty only when the written argument is null. In that case
                        // neither checker runs. content_type is present only when a response was
                        // cached.
                        if (!params.isEmpty()) {
                            if (isCheckXss) {
                                // Both checkers get the same params, the thread's context map, the
                                // "jboss" source label, and the advice.
                                xssObj.check(params, requestContextCache.get(), "jboss", advice);
                            }
                            if (isCheckSensitive) {
                                responseObj.check(params, requestContextCache.get(), "jboss", advice);
                            }
                        }
                    }


                    @Override
                    public void afterThrowing(Advice advice) throws Throwable {
                        clear();
                    }
                });
    }

    public void serverOutputCloseHook() {

    }

    /**
     * Registers the five watches once the module has finished loading. This method does not call
     * serverRequestEndHook or serverOutputCloseHook, which are empty.
     */
    @Override
    public void loadCompleted() {
        serverPreRequestHook();
        serverRequestHook();
        serverParamHook();
        serverInputHook();
        serverResponseBodyHook();
    }
}
