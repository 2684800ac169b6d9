/*
 * Attaches inspection hooks to the Resin servlet container so that each request's wrappers, input
 * reads and outgoing character output can be handed to shared checking code. Registration happens
 * in loadCompleted, which builds one event watch per container stage. The listeners share two
 * per-thread values: a map holding the request and response wrappers, and a flag telling whether
 * that map has been filled for the current request. The outer request hook clears both before and
 * after handling, the servlet hook fills them, and the parameter, input and response hooks read
 * them back. Any exception in a watched method also clears them.
 */
package com.garsadex.lrasp.module.resin;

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

@Information(id = "resin", version = "2.1.0", author = "example-vendor")
public class ResinModule implements Module, LoadCompleted {

    @Resource
    private Logger logger;

    @Resource
    private ModuleEventWatcher moduleEventWatcher;

    /**
     * Per-thread map shared by every listener here, keyed "request" and "response"; it holds the
     * wrappers captured at servlet entry until clear() removes it.
     */
    @Resource
    private ThreadLocal<HashMap<String, Object>> requestContextCache;

    /**
     * Per-thread flag set once the context map has been filled, so later servlet entries on the
     * same thread keep the first captured request and response.
     */
    @Resource
    private ThreadLocal<Boolean> enableHook;

    @Resource
    ResponseCheckerManager responseCheckerManager;

    /**
     * Removes both thread-local values so a thread that handles another request starts with no
     * leftover wrappers or flag; every listener's failure path calls this.
     */
    public void clear() {
        requestContextCache.remove();
        enableHook.remove();
    }

    public void serverPreRequestHook() {
        // Wraps the outermost connection-level handling (handleRequest and handleResume) so
        // per-thread state is reset both before and after each request on that thread.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.caucho.server.http.HttpRequest")
                .includeBootstrap()
                .onBehavior("handleRequest")
                .withEmptyParameterTypes()
                .onBehavior("handleResume")
                .withEmptyParameterTypes()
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
     * process request hook
     */
    public void serverRequestHook() {
        // The servlet entry points, including resumed ones, are where the request and response
        // objects first appear as arguments 0 and 1.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.caucho.server.dispatch.ServletInvocation")
                .includeBootstrap()
                .onBehavior("service")
                .withParameterTypes("javax.servlet.ServletRequest", "javax.servlet.ServletResponse")
                .onBehavior("doResume")
                .withParameterTypes("javax.servlet.ServletRequest", "javax.servlet.ServletResponse")
                .onWatch(new SimpleEventListener() {
                    @Override
                    public void before(BeforeEvent event) throws Throwable {
                        final Object filter = event.target;
                        final HttpServletRequest request = new HttpServletRequest(
                                event.argumentArray[0]);
                        final HttpServletResponse response = new HttpServletResponse(
                                event.argumentArray[1]);
                        // Capture happens only while the flag is unset, so a second service call
                        // on the same thread leaves the stored pair and the header unchanged.
                        if (!enableHook.get() && filter != null && request != null) {
                            // Adds a marker header to the response once per captured request.
                            response.setHeader("X-Protected-By", "ExampleRASP");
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
     * request param hook
     */
    public void serverParamHook() {
        // Each builder call watches one of the parse methods on either container request class.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.caucho.server.connection.AbstractHttpRequest")
                .includeBootstrap()
                .onBehavior("parseQuery")
                .onBehavior("parseQueryImpl")
                .onClass("com.caucho.server.http.AbstractCauchoRequest")
                .includeBootstrap()
                .onBehavior("parseQuery")
                .onBehavior("parseQueryImpl")
                .onWatch(new SimpleEventListener() {
                    @Override
                    public void after(Event event) throws Throwable {

                        // Once query parsing has returned normally, the stored wrapper is marked
                        // as able to supply parameters; with no stored request nothing happens.
                        AbstractRequest request = (AbstractRequest) requestContextCache.get().get("request");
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
     * input stream hook
     */
    public void serverInputHook() {
        // The same read and readLine overloads are watched on two servlet input stream classes and
        // on the buffered reader adapter, so body reads are seen whichever class the container
        // uses.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.caucho.server.connection.ServletInputStreamImpl")
                .includeBootstrap()
                .onBehavior("read")
                .withParameterTypes(byte[].class, int.class, int.class)
                .withEmptyParameterTypes()
                .withParameterTypes(char[].class, int.class, int.class)
                .onBehavior("readLine")
                .withEmptyParameterTypes()
                .onClass("com.caucho.server.http.ServletInputStreamImpl")
                .includeBootstrap()
                .onBehavior("read")
                .withParameterTypes(byte[].class, int.class, int.class)
                .withEmptyParameterTypes()
                .withParameterTypes(char[].class, int.class, int.class)
                .onBehavior("readLine")
                .withEmptyParameterTypes()
                .onClass("com.caucho.vfs.BufferedReaderAdapter")
                .includeBootstrap()
                .onBehavior("read")
                .withParameterTypes(byte[].class, int.class, int.class)
                .withEmptyParameterTypes()
                .withParameterTypes(char[].class, int.class, int.class)
                .onBehavior("readLine")
                .withEmptyParameterTypes()
                .onWatch(new AdviceListener() {
                    @Override
                    public void afterReturning(Advice advice) throws Throwable {
                        //read method parameters array length, empty array 0
                        //byte | char array 3
                        //read line  0
                        final int number = advice.getParameterArray().length;

                        // The stored request may be absent if this read happens outside a captured
                        // request; it is passed on as is.
                        AbstractRequest request = (AbstractRequest) requestContextCache.get().get("request");
                        Object reader = advice.getTarget();
                        Object ret = advice.getReturnObj();

                        //character readers and byte input streams are reported separately
                        if (reader.getClass().getName().contains("BufferedReaderAdapter")) {
                            if (advice.getBehavior().getName().equals("readLine")) {
                                // A readLine on the reader forwards the returned line.
                                HookUtils.onCharReadLine((String) ret, reader, request);
                            } else {
                                if (number == 3) {
                                    // For an array read the array and start offset are forwarded
                                    // with the count returned: read(buf, 10, 100) returning 42
                                    // becomes onCharRead(42, reader, buf, 10, request).
                                    HookUtils.onCharRead((int) ret, reader, (char[]) advice.getParameterArray()[0], (int) advice.getParameterArray()[1], request);
                                } else if (number == 0) {
                                    HookUtils.onCharRead((int) ret, reader, request);
                                }
                            }
                        } else {
                            // Any target that is not the reader adapter is treated as a byte input
                            // stream.
                            if (number == 3) {
                                HookUtils.onInputStreamRead((int) ret, reader, (byte[]) advice.getParameterArray()[0], (int) advice.getParameterArray()[1], request);
                            } else if (number == 0) {
                                HookUtils.onInputStreamRead((int) ret, reader, request);
                            }
                        }
                    }

                    @Override
                    public void afterThrowing(Advice advice) throws Throwable {
                        // A read that throws drops the request context for this thread.
                        clear();
                    }
                });

    }

    public void serverOutputCloseHook() {

    }

    /**
     * Judging request end
     */
    public void serverRequestEndHook() {

    }

    /**
     * http body content hook
     */
    public void serverResponseBodyHook() {
        // Watches the point where buffered response characters are flushed toward bytes, on both
        // class locations the container may use.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.caucho.server.http.ToByteResponseStream")
                .includeBootstrap()
                .onBehavior("flushCharBuffer")
                .withEmptyParameterTypes()
                .onClass("com.caucho.server.connection.ToByteResponseStream")
                .includeBootstrap()
                .onBehavior("flushCharBuffer")
                .withEmptyParameterTypes()
                .onWatch(new AdviceListener() {
                    @Override
                    public void before(Advice advice) throws Throwable {
                        // Without a checker manager no response inspection is done.
                        if (responseCheckerManager == null) {
                            return;
                        }
                        ResponseCheckerModule xssObj = responseCheckerManager.getXssModule();
                        ResponseCheckerModule responseObj = responseCheckerManager.getResponseModule();

                        AbstractRequest requests = (AbstractRequest) requestContextCache.get().get("request");
                        HttpServletResponse servletResponse = (HttpServletResponse) requestContextCache.get().get("response");

                        // Each checker decides from the stored request and response whether it
                        // applies; if neither does, the buffer is never read.
                        final boolean isCheckXss = xssObj != null && xssObj.isCheck(requests, servletResponse);
                        final boolean isCheckSensitive = responseObj != null && responseObj.isCheck(requests, servletResponse);

                        if (!isCheckSensitive && !isCheckXss) {
                            return;
                        }

                        HashMap<String, Object> params = new HashMap<String, Object>();

                        final Object obj = advice.getTarget();
                        // The pending characters, their count and the byte-only mode are read from
                        // superclass fields by reflection; this runs before flushCharBuffer, so
                        // the fields still describe the unflushed output.
                        final char[] buffer = (char[]) Reflection.getSuperField(obj, "_charBuffer");
                        final Integer len = (Integer) Reflection.getSuperField(obj, "_charLength");
                        final Boolean isOutputStreamOnly = (Boolean) Reflection.getSuperField(obj, "_isOutputStreamOnly");

                        // Content is taken only when the length and mode were both readable, at
                        // least one character is pending and the stream is not byte-only.
                        if (len != null && isOutputStreamOnly != null &&
                                len > 0 && !isOutputStreamOnly) {
                            try {
                                // Only the first len characters are valid, so just that prefix is
                                // copied: with a buffer of capacity 8192 and _charLength 120 the
                                // content string has 120 characters.
                                final char[] temp = new char[len];
                                System.arraycopy(buffer, 0, temp, 0, len);
                                final String content = new String(temp);
                                params.put("content", content);
                                params.put("content_type", servletResponse.getContentType());
                            } catch (Exception e) {
                                logger.warn("resin xss detection failed: " + e.getMessage(), e);
                            }
                        }

                        // Both checkers get the same params and the thread's context map, tagged
                        // with the container name and the current advice.
                        if (!params.isEmpty()) {
                            if (isCheckXss) {
                                xssObj.check(params, requestContextCache.get(), "resin", advice);
                            }
                            if (isCheckSensitive) {
                                responseObj.check(params, requestContextCache.get(), "resin", advice);
                            }
                        }
                    }

                    @Override
                    public void afterThrowing(Advice advice) throws Throwable {
                        // A failed flush drops the request context for this thread.
                        clear();
                    }
                });
    }

    @Override
    public void loadCompleted() {
        serverPreRequestHook();
        serverRequestHook();
        serverParamHook();
        serverInputHook();
        serverResponseBodyHook();
    }
}
