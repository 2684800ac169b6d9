/*
 * Hooks the servlet container's request pipeline so the agent can see each request, its parsed
 * parameters, body reads and response bytes. loadCompleted registers five watches that share two
 * thread-locals: the context map holding wrapped request and response, and the enableHook flag.
 * The connector service watch clears both around every request. The first filter-chain doFilter
 * fills the map and sets the flag. Later watches read the cached request to mark parameters
 * readable, forward body reads to HookUtils, and pass outgoing bytes to the XSS and sensitive-data
 * checkers.
 */
package com.garsadex.lrasp.module.tongweb;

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

import java.util.HashMap;

import org.slf4j.Logger;

/**
 * @Description: TongWeb 中间件适配器，负责请求上下文、请求参数、输入流及响应输出的hook
 */
@Information(id = "tongweb",
        version = "2.1.0",
        author = "examplevendor"
)
public class TongWebModule implements Module, LoadCompleted {
    @Resource
    private Logger logger;

    @Resource
    private ModuleEventWatcher moduleEventWatcher;
    /**
     * 请求上下文缓存，放置在request和response对象
     */
    @Resource
    private ThreadLocal<HashMap<String, Object>> requestContextCache;

    /**
     * 是否开启hook标记
     */
    @Resource
    private ThreadLocal<Boolean> enableHook;

    /**
     * Injected and possibly null; the response hook treats null as "no response checking" and
     * returns early.
     */
    @Resource
    ResponseCheckerManager responseCheckerManager;

    /**
     * Removes both thread-locals so a pooled thread starts its next request with no leftover
     * request, response or flag. It is called around service and from the afterThrowing handler of
     * every other watch.
     */
    public void clear() {
        requestContextCache.remove();
        enableHook.remove();
    }

    /**
     * 请求前hook，用于在请求进来前及处理完成后清除当前线程缓存
     */
    public void serverPreRequestHook() {
        // service is the connector entry for a request, so clearing before it drops stale state
        // from the thread's previous request. Clearing after it releases the cached wrappers held
        // by the thread.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.tongweb.web.thor.connector.CoyoteAdapter")
                .includeBootstrap()
                .onBehavior("service")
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
     * 请求hook实现，获取request对象
     */
    public void serverRequestHook() {
        // doFilter runs once per filter in the chain, so the flag check below keeps only the first
        // call's arguments for the whole request.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.tongweb.web.thor.core.ApplicationFilterChain")
                .includeBootstrap()
                .onBehavior("doFilter")
                .onWatch(new SimpleEventListener() {
                    @Override
                    public void before(BeforeEvent event) throws Throwable {
                        Object filter = event.target;
                        // Arguments 0 and 1 of doFilter are the request and response; they are
                        // wrapped before the duplicate check, so these objects exist even when the
                        // call is skipped.
                        HttpServletRequest request = new HttpServletRequest(event.argumentArray[0]);
                        HttpServletResponse response = new HttpServletResponse(event.argumentArray[1]);

                        // 去重判定，已Hook过的请求将不再Hook
                        if (enableHook.get() || filter == null || request == null) {
                            // Returning here also keeps the header from being added again on every
                            // nested filter call.
                            return;
                        }

                        // 在HTTP响应报头中添加X-Protected-By字段
                        response.setHeader("X-Protected-By", "ExampleVendorRASP");

                        // 将request和response对象放入当前请求的上下文缓存
                        requestContextCache.get().put("request", request);
                        requestContextCache.get().put("response", response);

                        // Set only after both objects are cached, so a true flag means the map
                        // already holds the request and response.
                        enableHook.set(true);
                    }

                    @Override
                    public void afterThrowing(ThrowsEvent event) throws Throwable {
                        clear();
                    }
                }, SimpleEventListener.LISTEN_TYPES);
    }

    /**
     * 请求参数解析分析hook实现
     */
    public void serverParamHook() {
        // Watches the no-argument getParameters; once it returns, the container has parsed the
        // parameters, so reading them through the wrapper is now allowed.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.tongweb.web.oro.Request")
                .includeBootstrap()
                .onBehavior("getParameters")
                .withEmptyParameterTypes()
                .onWatch(new SimpleEventListener() {
                    @Override
                    public void after(Event event) throws Throwable {
                        // 获取request对象
                        AbstractRequest request = (AbstractRequest) requestContextCache.get().get("request");
                        // 参数解析完成，标记可以获取参数
                        if (request != null && !request.isCanGetParameter()) {
                            // If no request is cached yet (doFilter not reached), nothing is
                            // marked and the call has no effect.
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
     * inputStream hook实现
     */
    public void serverInputHook() {
        // One builder registers two behaviors, read(byte[],int,int) and readByte(), and they share
        // the listener below.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.tongweb.web.thor.connector.InputBuffer")
                .includeBootstrap()
                .onBehavior("read")
                .withParameterTypes(byte[].class, int.class, int.class)
                .onBehavior("readByte")
                .withEmptyParameterTypes()
                .onWatch(new AdviceListener() {
                    @Override
                    public void afterReturning(Advice advice) throws Throwable {
                        // The parameter count tells which behavior fired: 3 for read and 0 for
                        // readByte. Any other count is ignored.
                        int number = advice.getParameterArray().length;

                        // 获取request对象
                        AbstractRequest request = (AbstractRequest) requestContextCache.get().get("request");

                        //获取目标对象，此案例为inputStream
                        Object inputStream = advice.getTarget();
                        // 读取方法返回值
                        Object ret = advice.getReturnObj();
                        // Example: read(buf, 10, 512) returning 200 forwards 200, the buffer
                        // object, buf and offset 10, with the cached request, which may be null.
                        if (number == 3) {
                            // read(byte[],int,int),回调模块
                            HookUtils.onInputStreamRead(
                                    (int) ret,
                                    inputStream,
                                    (byte[]) advice.getParameterArray()[0],
                                    (int) advice.getParameterArray()[1],
                                    request);
                        } else if (number == 0) {
                            // readByte(),回调模块
                            HookUtils.onInputStreamRead(
                                    (int) ret,
                                    inputStream,
                                    request);
                        }
                    }

                    @Override
                    public void afterThrowing(Advice advice) throws Throwable {
                        clear();
                    }
                });
    }

    /**
     * 请求响应输出hook
     */
    public void serverResponseBodyHook() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.tongweb.web.thor.connector.OutputBuffer")
                .includeBootstrap()
                .onBehavior("realWriteBytes")
                .withParameterTypes(byte[].class, int.class, int.class)
                .onWatch(new AdviceListener() {
                             // Runs before realWriteBytes, so the checkers see the bytes before
                             // the container writes them out.
                             @Override
                             public void before(Advice advice) throws Throwable {
                                 //开关判断
                                 if (responseCheckerManager == null) {
                                     return;
                                 }
                                 // 获取回显、敏感检测模块
                                 ResponseCheckerModule xssObj = responseCheckerManager.getXssModule();
                                 // Each checker is optional; a null one simply turns its check off
                                 // below.
                                 ResponseCheckerModule responseObj = responseCheckerManager.getResponseModule();
                                 // 获取request对象
                                 AbstractRequest requests = (AbstractRequest) requestContextCache.get().get("request");
                                 // 获取response对象
                                 HttpServletResponse servletResponse =
                                         (HttpServletResponse) requestContextCache.get().get("response");
                                 // 检测模块是否开启
                                 boolean isCheckXss = xssObj != null && xssObj.isCheck(requests, servletResponse);
                                 // isCheck receives the cached request and response as stored by
                                 // doFilter; either may be null if that hook never ran on this
                                 // thread.
                                 boolean isCheckSensitive = responseObj != null && responseObj.isCheck(requests, servletResponse);
                                 // 都不开启的话，直接返回
                                 if (!isCheckSensitive &&
                                         !isCheckXss) {
                                     // Skips the byte copy and string decoding when neither
                                     // checker wants this response.
                                     return;
                                 }
                                 HashMap<String, Object> params = new HashMap<String, Object>();
                                 byte[] buffer = (byte[]) advice.getParameterArray()[0];
                                 // Primitive int arguments arrive boxed in the parameter array,
                                 // hence the Integer casts.
                                 Integer off = (Integer) advice.getParameterArray()[1];
                                 Integer cnt = (Integer) advice.getParameterArray()[2];
                                 if (buffer != null) {
                                     try {
                                         // Only the written slice is copied. Example: off 4 and
                                         // cnt 3 on a 10-byte buffer give temp holding bytes 4, 5
                                         // and 6.
                                         byte[] temp = new byte[cnt];
                                         System.arraycopy(buffer, off, temp, 0, cnt);
                                         // The String(byte[]) constructor decodes with the
                                         // platform default charset.
                                         String content = new String(temp);
                                         params.put("content", content);
                                         params.put("content_type", servletResponse.getContentType());
                                     } catch (Exception e) {
                                         // An exception from an out-of-range slice leaves params
                                         // empty. One from getContentType comes after content is
                                         // stored, so the checks still run without a content type.
                                         logger.warn("tongweb xss detection failed: " + e.getMessage(), e);
                                     }
                                 }
                                 // An empty map means a null buffer or a failed copy, so there is
                                 // nothing to check.
                                 if (params.isEmpty()) {
                                     return;
                                 }
                                 // 回调模块
                                 if (isCheckXss) {
                                     // Both checks get the same params map and the live context
                                     // map, with the XSS check running first.
                                     xssObj.check(params, requestContextCache.get(), "tongweb", advice);
                                 }
                                 if (isCheckSensitive) {
                                     responseObj.check(params, requestContextCache.get(), "tongweb", advice);
                                 }
                             }

                             @Override
                             public void afterThrowing(Advice advice) throws Throwable {
                                 // A throwing realWriteBytes ends request tracking on this thread,
                                 // as in the other watches.
                                 clear();
                             }
                         }
                );
    }


    /**
     * 请求响应完成hook
     */
    public void serverOutputCloseHook() {
    }

    /**
     * Empty, and loadCompleted does not call it, so end-of-request cleanup relies on the service
     * watch.
     */
    public void serverRequestEndHook() {
    }

    /**
     * Registers the five watches in a fixed order; none depends on another's registration, only on
     * the shared thread-locals at run time.
     */
    @Override
    public void loadCompleted() {
        // The service watch wraps the whole request and resets per-thread state; every other watch
        // reads or writes that state.
        serverPreRequestHook();
        serverRequestHook();
        serverParamHook();
        serverInputHook();
        serverResponseBodyHook();
    }

}
