/*
 * Hooks into the WebSphere web container so that each HTTP request's wrapped request and response
 * are captured in thread-local state, then used to track servlet input reads and to check response
 * bodies. A watcher on WebContainer.handleRequest clears that state before and after each request.
 * A second watcher on the filter, web-app and servlet-wrapper entry points stores the first
 * request/response pair it sees and sets the enableHook flag. Later watchers read those "request"
 * and "response" entries: one after parameter parsing, one on every input-stream read, and one
 * before the response writer flushes. The request, parameter, input and response watchers clear
 * the context when the hooked method throws.
 */
package com.garsadex.lrasp.module.websphere;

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

import java.util.HashMap;

import org.slf4j.Logger;

/**
 * Web应用请求拦截点
 */
@Information(id = "websphere", version = "2.1.0", author = "garsadex")
public class WebSphereModule implements Module, LoadCompleted {

    /**
     * Injected logger, used only to report a failed copy of the response buffer.
     */
    @Resource
    private Logger logger;

    /**
     * Watcher through which every EventWatchBuilder in this class registers its hooks.
     */
    @Resource
    private ModuleEventWatcher moduleEventWatcher;

    //线程内存储当前请求上下文(request/response)
    @Resource
    private ThreadLocal<HashMap<String, Object>> requestContextCache;

    //防止重复处理flag
    @Resource
    private ThreadLocal<Boolean> enableHook;

    /**
     * Supplies the XSS and sensitive-data checkers; the response hook does nothing while this is
     * null.
     */
    @Resource
    ResponseCheckerManager responseCheckerManager;

    /**
     * Removes both thread-local values so a pooled thread cannot carry one request's wrappers or
     * flag into the next; by ThreadLocal rules the next get on this thread returns the initial
     * value again.
     */
    public void clear() {
        requestContextCache.remove();
        enableHook.remove();
    }

    /**
     * Clearing both before and after the outermost container entry marks the start and end of each
     * request's thread-local state, so the request hook sees a fresh flag.
     */
    public void serverPreRequestHook() {
        // websphere会先调用 com.ibm.ws.webcontainer.WebContainer  handleRequest
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.ibm.ws.webcontainer.WebContainer").includeBootstrap()
                .onBehavior("handleRequest")
                .onWatch(new SimpleEventListener() {
                    @Override
                    public void before(BeforeEvent event) throws Throwable {
                        // Discards anything left from an earlier request on this thread.
                        clear();
                    }

                    @Override
                    public void after(Event event) throws Throwable {
                        // Resets state at the end of the request so the next request on this
                        // thread starts with it cleared.
                        clear();
                    }

                }, SimpleEventListener.LISTEN_TYPES);
    }

    /**
     * All three entry points can fire within one request; the enableHook check makes only the
     * first call that finds the flag unset store the wrappers.
     */
    public void serverRequestHook() {
        // 进行请求hook `com/ibm/ws/webcontainer/filter/WebAppFilterManager.invokeFilters`
        //函数第一个参数是HttpServletRequest
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.ibm.ws.webcontainer.filter.WebAppFilterManager").includeBootstrap()
                .onBehavior("invokeFilters")
                .onClass("com.ibm.ws.webcontainer.webapp.WebApp").includeBootstrap()
                .onBehavior("handleRequest")
                .onClass("com.ibm.ws.webcontainer.servlet.CacheServletWrapper").includeBootstrap()
                .onBehavior("handleRequest")
                .onWatch(new SimpleEventListener() {
                    @Override
                    public void before(BeforeEvent event) throws Throwable {
                        // The instance whose method was entered; a null target skips storing.
                        Object filter = event.target;
                        // 生成增强后的HttpServletRequest和HttpServletResponse
                        HttpServletRequest request = new HttpServletRequest(event.argumentArray[0]);
                        // Arguments 0 and 1 are wrapped on every call, even when the flag is
                        // already set and the wrappers go unused.
                        HttpServletResponse response = new HttpServletResponse(event.argumentArray[1]);

                        // 未开始处理的filter或是已经处理完过滤器回到容器本身
                        if (!enableHook.get() && filter != null && request != null) {
                            // Inside the flag check, so the header is set once per request.
                            response.setHeader("X-Protected-By", "GarsadexRASP");
                            requestContextCache.get().put("request", request);
                            requestContextCache.get().put("response", response);
                            // Setting the flag last keeps the first-stored wrappers in place for
                            // nested calls until clear() runs at the end of
                            // WebContainer.handleRequest.
                            enableHook.set(true);
                        }

                    }

                    @Override
                    public void afterThrowing(ThrowsEvent event) throws Throwable {
                        // Resets state on failure so a later invocation can store fresh wrappers.
                        clear();
                    }
                }, SimpleEventListener.LISTEN_TYPES);
    }

    /**
     * Marks the stored request wrapper as allowed to read parameters once the container has parsed
     * them with the no-argument parseParameters.
     */
    public void serverParamHook() {
        // hook parse param  解析参数后确保getParam可用
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.ibm.ws.webcontainer.srt.SRTServletRequest").includeBootstrap()
                .onBehavior("parseParameters").withEmptyParameterTypes()
                .onWatch(new SimpleEventListener() {
                    @Override
                    public void after(Event event) throws Throwable {
                        // Reads the wrapper stored by the request hook; it is null when none was
                        // captured on this thread.
                        AbstractRequest request = (AbstractRequest) requestContextCache.get()
                                .get("request");
                        if (request != null && !request.isCanGetParameter()) {
                            // Setting only while false makes repeated parseParameters calls
                            // harmless.
                            request.setCanGetParameter(true);
                        }
                    }

                    @Override
                    public void afterThrowing(ThrowsEvent event) throws Throwable {
                        // Drops the context if parsing throws.
                        clear();
                    }
                }, SimpleEventListener.LISTEN_TYPES);


    }

    /**
     * Covers the no-argument, byte[] and byte[],int,int read overloads on both stream classes, so
     * each body read reaches HookUtils with its stream and the stored request.
     */
    public void serverInputHook() {
        // hook servlet input com/ibm/ws/webcontainer/srt/http/HttpInputStream.read
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.ibm.ws.webcontainer.srt.http.HttpInputStream").includeBootstrap()
                .onBehavior("read").withEmptyParameterTypes().withParameterTypes(byte[].class)
                .withParameterTypes(byte[].class, int.class, int.class)
                // 同时hook com/ibm/ws/webcontainer/srt/SRTInputStream.read
                .onClass("com.ibm.ws.webcontainer.srt.SRTInputStream").includeBootstrap()
                .onBehavior("read").withEmptyParameterTypes().withParameterTypes(byte[].class)
                .withParameterTypes(byte[].class, int.class, int.class)
                .onWatch(new AdviceListener() {
                    @Override
                    public void afterReturning(Advice advice) throws Throwable {
                        // 按read函数的参数个数区分重载
                        int number = advice.getParameterArray().length;
                        // May be null when the request hook stored nothing or the context was
                        // cleared.
                        AbstractRequest request = (AbstractRequest) requestContextCache.get()
                                .get("request");
                        Object inputStream = advice.getTarget();
                        // The read result, a byte value or a count, or -1 at end of stream; the
                        // casts below unbox it as an int.
                        Object ret = advice.getReturnObj();

                        // For example read(buf, 0, 512) has three parameters, so the buffer and
                        // offset 0 go to HookUtils with the returned count, which says how many
                        // bytes actually arrived.
                        if (number == 3) {
                            HookUtils.onInputStreamRead((int) ret, inputStream, (byte[]) advice.getParameterArray()[0], (int) advice.getParameterArray()[1], request);
                        } else if (number == 1) {
                            HookUtils.onInputStreamRead((int) ret, inputStream, (byte[]) advice.getParameterArray()[0], request);
                        } else if (number == 0) {
                            HookUtils.onInputStreamRead((int) ret, inputStream, request);
                        }
                    }

                    @Override
                    public void afterThrowing(Advice advice) throws Throwable {
                        // Clears the context if a read throws.
                        clear();
                    }
                });
    }

    /**
     * Runs before the writer flushes its character buffer, so the characters about to be sent can
     * be checked.
     */
    public void serverResponseBodyHook() {
        new EventWatchBuilder(moduleEventWatcher)
                // 直接hook com/ibm/wsspi/webcontainer/util/BufferedWriter.flushChars()V
                .onClass("com.ibm.wsspi.webcontainer.util.BufferedWriter").includeBootstrap()
                .onBehavior("flushChars").withEmptyParameterTypes()
                .onWatch(new AdviceListener() {
                    @Override
                    public void before(Advice advice) throws Throwable {
                        // Without a manager there are no checkers to run.
                        if (responseCheckerManager == null) {
                            return;
                        }
                        AbstractRequest abstractRequest = (AbstractRequest) requestContextCache.get().get("request");
                        // No request is cached after a failed read cleared the context.
                        if (null != abstractRequest) {
                            abstractRequest.getCompleteParams();
                        }
                        // Either checker may be null; each runs only when present and its isCheck
                        // accepts this request and response.
                        ResponseCheckerModule xssObj = responseCheckerManager.getXssModule();
                        ResponseCheckerModule responseObj = responseCheckerManager.getResponseModule();
                        // Same stored entry as abstractRequest above.
                        AbstractRequest requests = (AbstractRequest) requestContextCache.get()
                                .get("request");
                        HttpServletResponse servletResponse = (HttpServletResponse) requestContextCache.get()
                                .get("response");
                        boolean isCheckXss = xssObj != null && xssObj.isCheck(requests, servletResponse);
                        boolean isCheckSensitive = responseObj != null && responseObj.isCheck(requests, servletResponse);
                        // When neither checker applies, the reflective buffer copy is skipped.
                        if (!isCheckSensitive && !isCheckXss) {
                            return;
                        }

                        HashMap<String, Object> params = new HashMap<String, Object>();
                        Object obj = advice.getTarget();
                        // Reads the writer's buf and count fields by reflection; count is the
                        // number of valid chars, so a buf of 8192 chars with count 300 gives a
                        // 300-character string.
                        char buffer[] = (char[]) Reflection.getField(obj, "buf");
                        int len = (int) Reflection.getField(obj, "count");
                        if (buffer != null) {
                            try {
                                // Copying only count chars leaves out stale data past the valid
                                // region.
                                char[] temp = new char[len];
                                System.arraycopy(buffer, 0, temp, 0, len);
                                String content = new String(temp);
                                params.put("content", content);
                                params.put("content_type", servletResponse.getContentType());
                            } catch (Exception e) {
                                logger.warn("websphere xss detection failed: " + e.getMessage(), e);
                            }
                        }
                        // params stays empty when buf was null or the copy failed, so no check
                        // runs without content.
                        if (!params.isEmpty()) {
                            if (isCheckXss) {
                                // Each checker gets the content map, the whole thread context
                                // holding request and response, the server tag and the advice.
                                xssObj.check(params, requestContextCache.get(), "websphere", advice);
                            }
                            if (isCheckSensitive) {
                                responseObj.check(params, requestContextCache.get(), "websphere", advice);
                            }
                        }
                    }

                    @Override
                    public void afterThrowing(Advice advice) throws Throwable {
                        // Clears the context if the flush throws.
                        clear();
                    }
                });
    }

    public void serverOutputCloseHook() {
    }

    public void serverRequestEndHook() {
    }

    @Override
    public void loadCompleted() {
        // Registers the five active watchers once the module has loaded.
        this.serverPreRequestHook();
        this.serverRequestHook();
        this.serverParamHook();
        this.serverInputHook();
        this.serverResponseBodyHook();
    }
}
