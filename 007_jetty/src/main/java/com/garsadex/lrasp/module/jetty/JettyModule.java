/*
 * Registers bytecode event watchers on Jetty server classes and uses two per-thread values, the
 * request context map and the hook-enabled flag, to carry one request's wrappers between them.
 * Server.handle clears that state on entry and exit. HandlerWrapper.handle wraps the servlet
 * request and response, stores them once per thread and tags the response. Later hooks read the
 * stored request: parameter extraction marks it readable, HttpInput reads pass bytes to HookUtils,
 * and writer writes or completeResponse pass response text to the XSS and sensitive-content
 * checkers. Any watched method that throws clears the thread's state.
 */
package com.garsadex.lrasp.module.jetty;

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

@Information(id = "jetty", version = "2.1.0", author = "acme")
public class JettyModule implements Module, LoadCompleted {

    @Resource
    private Logger logger;

    @Resource
    private ModuleEventWatcher moduleEventWatcher;

    /**
     * Per-thread map whose "request" and "response" entries are written by serverRequestHook and
     * read by the parameter, input and response-body hooks.
     */
    @Resource
    private ThreadLocal<HashMap<String, Object>> requestContextCache;

    /**
     * Set to true once a thread has stored its request and response, so further
     * HandlerWrapper.handle calls on that thread leave the stored objects alone until clear resets
     * it.
     */
    @Resource
    private ThreadLocal<Boolean> enableHook;

    @Resource
    ResponseCheckerManager responseCheckerManager;

    /**
     * Removes both thread-local values for the current thread so the next request starts with no
     * stored request, response or flag.
     */
    public void clear() {
        requestContextCache.remove();
        enableHook.remove();
    }

    /**
     * 用于捕获请求，在请求处理前后清理线程上下文。
     * 在本模块中，拦截用户请求输入入口，准备拦截请求对象request和response
     */
    public void serverPreRequestHook() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("org.eclipse.jetty.server.Server")
                .includeBootstrap()
                .onBehavior("handle")
                .onWatch(new SimpleEventListener() {
                    @Override
                    public void before(BeforeEvent event) throws Throwable {
                        // Clearing on entry discards anything an earlier request left on the same
                        // thread before this request's wrappers are stored.
                        clear();
                    }

                    @Override
                    public void after(Event event) throws Throwable {
                        clear();
                    }
                }, SimpleEventListener.LISTEN_TYPES);
    }

    /**
     * 用于安全检测hook点，请求信息入口
     * 在本模块中，用于构建请求对象request和response，判断是否进入下一钩子继续获取关键信息
     */
    public void serverRequestHook() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("org.eclipse.jetty.server.handler.HandlerWrapper")
                .includeBootstrap()
                .onBehavior("handle")
                .onWatch(new SimpleEventListener() {
                    @Override
                    public void before(BeforeEvent event) throws Throwable {
                        HttpServletRequest request;
                        HttpServletResponse response;
                        Object filter = event.target;
                        // A four-argument handle call has the request and response at indexes 2
                        // and 3; a call with any other argument count takes them from indexes 1
                        // and 2.
                        if (event.argumentArray.length == 4) {
                            request = new HttpServletRequest(event.argumentArray[2]);
                            response = new HttpServletResponse(event.argumentArray[3]);
                        } else {
                            request = new HttpServletRequest(event.argumentArray[1]);
                            response = new HttpServletResponse(event.argumentArray[2]);
                        }

                        // The guard admits only the first HandlerWrapper.handle on the thread per
                        // request, so nested wrappers reuse the first stored objects; that call
                        // also adds the X-Protected-By header to the response.
                        if (!enableHook.get() && filter != null && request != null) {
                            response.setHeader("X-Protected-By", "AcmeRASP");
                            requestContextCache.get().put("request", request);
                            requestContextCache.get().put("response", response);
                            enableHook.set(true);
                        }
                    }

                    @Override
                    public void afterThrowing(ThrowsEvent event) throws Throwable {
                        clear();
                    }
                }, SimpleEventListener.LISTEN_TYPES);
    }

    /**
     * 用于获取jetty的http请求体hook点，post请求进入此入口
     */
    public void serverParamHook() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("org.eclipse.jetty.server.Request")
                .includeBootstrap()
                .onBehavior("extractParameters")
                .onBehavior("extractContentParameters")
                .onWatch(new SimpleEventListener() {
                    @Override
                    public void after(Event event) throws Throwable {
                        // The request is null when parameter extraction runs on a thread where
                        // serverRequestHook stored nothing.
                        AbstractRequest request = (AbstractRequest) requestContextCache.get().get("request");
                        // The flag only moves from false to true here, after either extraction
                        // method has returned normally.
                        if (request != null && !request.isCanGetParameter()) {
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
     * 用于获取jetty的输入流，记录通过read接口读取的数据，实现流数据的获取
     */
    public void serverInputHook() {
        // Both the three-argument read(byte[], int, int) and the no-argument read are matched, so
        // the listener must tell them apart by argument count.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("org.eclipse.jetty.server.HttpInput")
                .includeBootstrap()
                .onBehavior("read")
                .withParameterTypes(byte[].class, int.class, int.class)
                .withEmptyParameterTypes()
                .onWatch(new AdviceListener() {

                    @Override
                    public void afterReturning(Advice advice) throws Throwable {
                        // The argument count picks the overload: three means a buffer read, whose
                        // buffer and offset are passed along with the return value; zero means a
                        // single read, passed with just its return value.
                        int number = advice.getParameterArray().length;
                        AbstractRequest request = (AbstractRequest) requestContextCache.get().get("request");
                        Object inputStream = advice.getTarget();
                        Integer ret = (Integer) advice.getReturnObj();
                        if (number == 3) {
                            HookUtils.onInputStreamRead(ret, inputStream, (byte[]) advice.getParameterArray()[0], (Integer) advice.getParameterArray()[1],
                                    request);
                        } else if (number == 0) {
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
     * 本方法用于获取 response 返回的内容
     * 只获取请求中有 response 对象的参数，判断进入下一钩子
     */
    public void serverResponseBodyHook() {
        // 拦截 completeResponse（标志结束返回 response），用于判断是否到了请求结尾
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("org.eclipse.jetty.server.AbstractHttpConnection")
                .includeBootstrap()
                .onBehavior("completeResponse")
                .withEmptyParameterTypes()
                // 拦截对 char[]数组写入的会话 以获取 返回 response 的内容
                .onClass("org.eclipse.jetty.server.Utf8HttpWriter")
                .includeBootstrap()
                .onBehavior("write")
                .onClass("org.eclipse.jetty.server.Iso88591HttpWriter")
                .includeBootstrap()
                .onBehavior("write")
                .onClass("org.eclipse.jetty.server.EncodingHttpWriter")
                .includeBootstrap()
                .onBehavior("write")
                .onWatch(new AdviceListener() {

                    @Override
                    public void before(Advice advice) throws Throwable {
                        // Without a checker manager there is nothing to run, so the hook exits
                        // before touching the thread context.
                        if (responseCheckerManager == null) {
                            return;
                        }

                        ResponseCheckerModule xssObj = responseCheckerManager.getXssModule();
                        ResponseCheckerModule responseObj =
                                responseCheckerManager.getResponseModule();

                        AbstractRequest requests = (AbstractRequest) requestContextCache.get().get("request");
                        HttpServletResponse servletResponse =
                                (HttpServletResponse) requestContextCache.get().get("response");

                        // Each checker decides for this request and response whether it applies;
                        // if neither does, the method returns before any response text is copied.
                        boolean isCheckXss = xssObj != null && xssObj.isCheck(requests, servletResponse);
                        boolean isCheckSensitive = responseObj != null && responseObj.isCheck(requests, servletResponse);

                        if (!isCheckSensitive && !isCheckXss) {
                            return;
                        }

                        HashMap<String, Object> params = new HashMap<String, Object>();

                        // 匹配对字符数组的写行为
                        if (advice.getBehavior().getName().equals("write")) {
                            char[] buffer = (char[]) advice.getParameterArray()[0];
                            Integer offset = (Integer) advice.getParameterArray()[1];
                            Integer length = (Integer) advice.getParameterArray()[2];
                            String content = null;
                            try {
                                // The slice is copied into its own array: for example offset 2 and
                                // length 4 on a 10-char buffer copies chars 2 through 5 into a
                                // 4-char string. Any exception here is logged and leaves params
                                // empty, so no check runs for this write.
                                char[] temp = new char[length];
                                System.arraycopy(buffer, offset, temp, 0, length);
                                content = new String(temp);
                                params.put("content", content);
                                if (servletResponse != null) {
                                    params.put("content_type", servletResponse.getContentType());
                                }
                            } catch (Exception e) {
                                logger.warn("jetty xss detection failed: " + e.getMessage(), e);
                            }
                            // 对 _generator 写行为
                        } else {
                            // For completeResponse the text comes from the target's _generator
                            // field and that object's _buffer field, looked up through
                            // superclasses; a null buffer leaves params empty.
                            Object generator = Reflection.getSuperField(advice.getTarget(), "_generator");
                            Object buffer = Reflection.getSuperField(generator, "_buffer");
                            if (buffer != null) {
                                String content = buffer.toString();
                                params.put("content", content);
                                if (servletResponse != null) {
                                    params.put("content_type", servletResponse.getContentType());
                                }
                            }
                        }
                        // 都写入 params 后 正式进入检测引擎
                        if (!params.isEmpty()) {
                            if (isCheckXss) {
                                xssObj.check(params, requestContextCache.get(), "jetty", advice);
                            }
                            if (isCheckSensitive) {
                                responseObj.check(params, requestContextCache.get(), "jetty", advice);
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

    public void serverRequestEndHook() {
    }

    /**
     * Runs through the LoadCompleted interface and registers five watchers: request start and end,
     * request wrapping, parameter extraction, input reads and response body writes.
     */
    public void loadCompleted() {

        serverPreRequestHook();

        serverRequestHook();

        serverParamHook();

        serverInputHook();

        serverResponseBodyHook();
    }
}
