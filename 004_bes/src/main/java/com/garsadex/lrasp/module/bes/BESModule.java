/*
 * Instruments server classes in the com.bes packages so that per-request state follows each
 * request on its own thread. Around the connector's service call the thread-local context is
 * cleared before and after. The first filter-chain doFilter of a request stores wrapped request
 * and response objects there, and later hooks read them back. Parameter parsing, input buffer
 * reads and output buffer writes are intercepted, with reads forwarded to HookUtils and response
 * body chunks decoded and handed to the XSS and sensitive-data checkers. loadCompleted registers
 * these hooks, and a hooked call that throws clears the context.
 */
package com.garsadex.lrasp.module.bes;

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

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;

import org.slf4j.Logger;

@Information(id = "bes", version = "2.1.0", author = "acme")
public class BESModule implements Module, LoadCompleted {

    @Resource
    private Logger                          logger;
    @Resource
    private ModuleEventWatcher              moduleEventWatcher;
    /**
     * Per-thread map holding the current request under the key "request" and the response under
     * "response"; the read and write hooks look these keys up.
     */
    @Resource
    private ThreadLocal<HashMap<String, Object>> requestContextCache;
    /**
     * Per-thread flag marking that the current request has already been captured by the
     * filter-chain hook.
     */
    @Resource
    private ThreadLocal<Boolean>            enableHook;

    @Resource
    ResponseCheckerManager                  responseCheckerManager;

    /**
     * Drops both thread-locals for the current thread, so a pooled worker thread never carries one
     * request's objects or flag into the next request.
     */
    public void clear() {
        requestContextCache.remove();
        enableHook.remove();
    }

    public void serverPreRequestHook() {
        // Clearing both before and after service brackets every request handled by the connector,
        // so the filter-chain hook sees a fresh flag and map.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.bes.enterprise.webtier.connector.CoyoteAdapter")
                .includeBootstrap()
                .onBehavior("service")
                .onWatch(new SimpleEventListener() {
                    public void before(BeforeEvent event) throws Throwable {
                        clear();
                    }

                    @Override
                    public void after(Event event) throws Throwable {
                        clear();
                    }
                }, SimpleEventListener.LISTEN_TYPES);
    }

    public void serverRequestHook() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.bes.enterprise.webtier.core.ApplicationFilterChain")
                .includeBootstrap()
                .onBehavior("doFilter")
                .onWatch(new SimpleEventListener() {
                    public void before(BeforeEvent event) throws Throwable {

                        Object filter = event.target;
                        HttpServletRequest request = new HttpServletRequest(event.argumentArray[0]);
                        HttpServletResponse response = new HttpServletResponse(event.argumentArray[1]);

                        // Filter chains can call doFilter once per filter, so the flag limits
                        // capture to the first call of each request; later calls leave the stored
                        // objects untouched.
                        if (!enableHook.get()) {
                            if (filter == null || request == null) {
                                return;
                            }
                            response.setHeader("X-Protected-By", "AcmeRASP");
                            // The response is stored with the request because the body-write hook
                            // needs its encoding and content type.
                            requestContextCache.get().put("request", request);
                            requestContextCache.get().put("response", response);
                            enableHook.set(true);
                        }
                    }

                    // On an exception the request may never reach the connector's after callback
                    // cleanly, so the state is dropped here too.
                    public void afterThrowing(ThrowsEvent event) throws Throwable {
                        clear();
                    }
                }, SimpleEventListener.LISTEN_TYPES);
    }

    public void serverParamHook() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.bes.enterprise.webtier.connector.Request")
                .includeBootstrap()
                .onBehavior("parseParameters").withEmptyParameterTypes()
                .onWatch(new SimpleEventListener() {
                    public void after(Event event) throws Throwable {
                        AbstractRequest request = (AbstractRequest) requestContextCache.get().get("request");
                        // After the server has parsed parameters, the wrapper is marked as allowed
                        // to read them; before that point the flag stays false.
                        if (request != null && (!request.isCanGetParameter())) {
                            request.setCanGetParameter(true);
                        }
                    }

                    public void afterThrowing(ThrowsEvent event) throws Throwable {
                        clear();
                    }
                }, SimpleEventListener.LISTEN_TYPES);
    }

    public void serverInputHook() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.bes.enterprise.webtier.connector.InputBuffer")
                .includeBootstrap()
                .onBehavior("read").withParameterTypes(byte[].class, int.class, int.class)
                .onBehavior("readByte").withEmptyParameterTypes()
                .onWatch(new AdviceListener() {
                    @Override
                    public void afterReturning(Advice advice) throws Throwable {
                        // The parameter count tells the two hooked methods apart: 3 means
                        // read(byte[], int, int) and 0 means readByte().
                        int number = advice.getParameterArray().length;
                        AbstractRequest request = (AbstractRequest) requestContextCache.get().get("request");
                        Object inputStream = advice.getTarget();
                        Object ret = advice.getReturnObj();
                        if (number == 3) {
                            // Passes the returned value, the buffer and the offset argument,
                            // together with the stored request, for the bytes just read.
                            HookUtils.onInputStreamRead((Integer) ret, inputStream, (byte[]) advice.getParameterArray()[0], (Integer)advice.getParameterArray()[1], request);
                        } else if (number == 0) {
                            HookUtils.onInputStreamRead((Integer) ret, inputStream, request);
                        }
                    }

                    public void afterThrowing(Advice advice) throws Throwable {
                        clear();
                    }
                });

    }

    public void serverResponseBodyHook() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.bes.enterprise.webtier.connector.OutputBuffer")
                .includeBootstrap()
                .onBehavior("realWriteBytes").withParameterTypes(byte[].class, int.class, int.class)
                .onWatch(new AdviceListener() {
                    @Override
                    public void before(Advice advice) throws Throwable {
                        // Checks run before the bytes are written, so the checkers see the chunk
                        // before it leaves the buffer.
                        if (responseCheckerManager == null) return;
                        ResponseCheckerModule xssObj = responseCheckerManager.getXssModule();
                        ResponseCheckerModule responseObj = responseCheckerManager.getResponseModule();

                        AbstractRequest requests =
                                (AbstractRequest) requestContextCache.get().get("request");
                        HttpServletResponse servletResponse =
                                (HttpServletResponse )requestContextCache.get().get("response");
                        // Each checker decides from the stored request and response whether this
                        // response needs checking; a missing checker counts as no check.
                        boolean isCheckXss = (xssObj != null && xssObj.isCheck(requests, servletResponse));
                        boolean isCheckSensitive = (responseObj != null && responseObj.isCheck(requests, servletResponse));

                        // When neither check applies, the chunk is not decoded at all.
                        if (!isCheckSensitive && !isCheckXss) return;

                        HashMap<String, Object> params = new HashMap<String, Object>();

                        Object outputBuffer = advice.getTarget();
                        Object trunk = advice.getParameterArray()[0];
                        if (trunk != null) {
                            try {
                                String enc = null;
                                String contentType = null;
                                if (servletResponse != null) {
                                    enc = servletResponse.getCharacterEncoding();
                                    contentType = servletResponse.getContentType();
                                }
                                // Without a known character encoding the params map stays empty,
                                // so no checker is called for this chunk.
                                if (enc != null) {
                                    params.put("buffer", trunk);
                                    // The content length is read by reflection from the output
                                    // buffer object.
                                    params.put("content_length",
                                            Reflection.invokeMethod(outputBuffer,
                                                    "getContentLength", new Class[]{}, new Object[]{}));
                                    params.put("encoding", enc);
                                    params.put("content_type", contentType);
                                    // The chunk is either a ByteBuffer or the byte array of
                                    // realWriteBytes, bounded by its offset and length arguments.
                                    if (trunk instanceof ByteBuffer) {
                                        params.put("content", getContentFromByteBuffer((ByteBuffer)trunk, enc));
                                    } else {
                                        // Only the region given by the offset and length arguments
                                        // is decoded; for example, arguments (buf, 5, 20) decode
                                        // the 20 bytes starting at index 5.
                                        params.put("content", new String((byte[]) trunk, (Integer) advice.getParameterArray()[1], (Integer) advice.getParameterArray()[2], enc));
                                    }
                                }
                            } catch (Exception e) {
                                // A decoding or reflection failure is logged and leaves params as
                                // filled so far, so the write itself goes on.
                                logger.warn("bes xss detection failed: " + e.getMessage(), e);
                            }

                        }
                        // The XSS checker runs first, then the sensitive-data checker, each with
                        // the same params and the thread's request context.
                        if (!params.isEmpty()) {
                            if (isCheckXss) {
                                xssObj.check(params,
                                        requestContextCache.get(), "bes", advice);
                            }
                            if (isCheckSensitive) {
                                responseObj.check(params,
                                        requestContextCache.get(), "bes", advice);
                            }
                        }
                    }

                    public void afterThrowing(Advice advice) throws Throwable {
                        clear();
                    }
                });
    }

    /**
     * Decodes the bytes between the buffer's position and limit in the given encoding, reading the
     * backing array directly.
     */
    private static String getContentFromByteBuffer(ByteBuffer trunk, String enc) throws UnsupportedEncodingException {
        byte[] bytes = trunk.array();
        int end = trunk.limit();
        int start = trunk.position();
        // For position 3 and limit 10, a 7-byte copy is taken starting at index 3; the buffer's
        // own position is not moved.
        byte[] tmp = new byte[end - start];
        System.arraycopy(bytes, start, tmp, 0, (end - start));

        return new String(tmp, enc);
    }

    public void serverOutputCloseHook() {

    }

    public void serverRequestEndHook() {

    }

    @Override
    public void loadCompleted() {
        // Registers five hooks: request bracketing, request capture, parameter parsing, input
        // reads and response body writes.
        serverPreRequestHook();
        serverRequestHook();
        serverParamHook();
        serverInputHook();
        serverResponseBodyHook();
    }
}
