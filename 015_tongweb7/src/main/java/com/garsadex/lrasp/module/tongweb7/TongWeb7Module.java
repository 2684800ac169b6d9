/*
 * Installs runtime hooks into the server's request pipeline once module loading completes, and
 * keeps per-request state in thread-locals that every hook shares. The adapter's service hook
 * resets that state before and after each request. The first filter-chain doFilter call on a
 * thread wraps the request and response, stores them in the context map and sets the enable flag.
 * Later hooks read the stored request: parameter parsing marks it as parameter-readable, body
 * reads on the input buffer or reader go to HookUtils, and response body writes are decoded and
 * handed to the XSS and sensitive-data checkers. Any hook that sees its target throw clears the
 * state.
 */
package com.garsadex.lrasp.module.tongweb7;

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
import java.util.Map;

import org.slf4j.Logger;

/**
 * Tongweb7 server hook class
 */
@Information(id = "tongweb7", version = "2.1.0", author = "garsadex")
public class TongWeb7Module implements Module, LoadCompleted {
    @Resource
    private Logger logger;
    @Resource
    private ModuleEventWatcher moduleEventWatcher;
    /**
     * Per-thread map holding the "request" and "response" wrappers under those keys; each hook
     * reads it to find the current request.
     */
    @Resource
    private ThreadLocal<HashMap<String, Object>> requestContextCache;
    /**
     * Per-thread flag that is set once the first doFilter of a request has stored the wrappers, so
     * later doFilter calls leave them alone.
     */
    @Resource
    private ThreadLocal<Boolean> enableHook;
    @Resource
    ResponseCheckerManager responseCheckerManager;

    /**
     * Removing both values lets a pooled thread start its next request without the previous
     * request's wrappers or flag; it runs around service and whenever a hooked call throws.
     */
    public void clear() {
        requestContextCache.remove();
        enableHook.remove();
    }

    /**
     * The request processing starts from the service method of CoyoteAdapter
     */
    public void serverPreRequestHook() {
        // The listener clears state both on entry to and on return from service, so the wrappers
        // live only for the duration of one request.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.tongweb.catalina.connector.CoyoteAdapter").includeBootstrap()
                .onBehavior("service")
                .onWatch(new SimpleEventListener() {
                    public void before(BeforeEvent event) throws Throwable {
                        clear();
                    }

                    public void after(Event event) throws Throwable {
                        clear();
                    }
                }, SimpleEventListener.LISTEN_TYPES);
    }

    /**
     * The request is entered and hooked by the doFilter method of the ApplicationFilterChain
     */
    public void serverRequestHook() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.tongweb.catalina.core.ApplicationFilterChain").includeBootstrap()
                .onBehavior("doFilter")
                .onWatch(new SimpleEventListener() {
                    public void before(BeforeEvent event) throws Throwable {
                        // The chain instance is the watched target.
                        Object filter = event.target;
                        // Arguments 0 and 1 of doFilter are the servlet request and response; they
                        // are wrapped on every call, even when the flag makes the rest a no-op.
                        HttpServletRequest request = new HttpServletRequest(event.argumentArray[0]);
                        HttpServletResponse response = new HttpServletResponse(event.argumentArray[1]);
                        // Each filter calls doFilter on the chain again, so without the flag the
                        // stored wrappers and the header would be replaced at every filter; the
                        // flag stays true until clear runs.
                        if (!enableHook.get() && filter != null && request != null) {
                            response.setHeader("X-Protected-By", "GarsadexRASP");
                            requestContextCache.get().put("request", request);
                            requestContextCache.get().put("response", response);
                            enableHook.set(true);
                        }
                    }

                    public void afterThrowing(ThrowsEvent event) throws Throwable {
                        clear();
                    }
                }, SimpleEventListener.LISTEN_TYPES);
    }

    /**
     * Parsing parameters
     */
    public void serverParamHook() {
        // Only the no-argument parseParameters is watched; after it returns, the request stored
        // for this thread may be read for parameters.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.tongweb.catalina.connector.Request").includeBootstrap()
                .onBehavior("parseParameters")
                .withEmptyParameterTypes()
                .onWatch(new SimpleEventListener() {
                    public void after(Event event) throws Throwable {
                        AbstractRequest request = (AbstractRequest) requestContextCache.get().get("request");
                        // Nothing happens when doFilter has not yet stored a request on this
                        // thread, and an already-marked request is left as is.
                        if (request != null && !request.isCanGetParameter()) {
                            request.setCanGetParameter(true);
                        }
                    }

                    public void afterThrowing(ThrowsEvent event) throws Throwable {
                        clear();
                    }
                }, SimpleEventListener.LISTEN_TYPES);
    }

    /**
     * InputBuffer : This method was called by CoyoteInputStream and gets the reqUpload stream
     * CoyoteReader : This method was called by CoyoteReader and gets the reqUpload stream
     */
    public void serverInputHook() {
        // One listener covers the read overloads and readByte on both the input buffer and the
        // reader; the advice is sorted by target class, method name and argument count.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.tongweb.catalina.connector.InputBuffer").includeBootstrap()
                .onBehavior("read")
                .withParameterTypes(byte[].class, int.class, int.class)
                .withParameterTypes(char[].class, int.class, int.class)
                .withParameterTypes(char[].class)
                .withEmptyParameterTypes()
                .onBehavior("readByte")
                .withEmptyParameterTypes()
                .onClass("com.tongweb.catalina.connector.CoyoteReader").includeBootstrap()
                .onBehavior("read")
                .withParameterTypes(byte[].class, int.class, int.class)
                .withParameterTypes(char[].class, int.class, int.class)
                .withParameterTypes(char[].class)
                .withEmptyParameterTypes()
                .onBehavior("readByte")
                .withEmptyParameterTypes()
                .onWatch(new AdviceListener() {
                    public void afterReturning(Advice advice) throws Throwable {
                        // The argument count tells the read overloads apart: 3 for an array with
                        // offset and length, 1 for a bare char array, 0 for a single-character
                        // read.
                        int number = advice.getParameterArray().length;
                        AbstractRequest request = (AbstractRequest) requestContextCache.get().get("request");
                        Object inputStreamOrReader = advice.getTarget();
                        Object ret = advice.getReturnObj();
                        // Only input-buffer calls can be byte reads: readByte, or a 3-argument
                        // read whose first argument is a byte array. Everything else falls through
                        // to char handling; for example read(char[], 5, 10) on the buffer has 3
                        // arguments with a char array first, so onCharRead gets that array and
                        // offset 5.
                        if (advice.getTarget().getClass().getName().equals("com.tongweb.catalina.connector.InputBuffer")) {
                            if (advice.getBehavior().getName().equals("readByte")) {
                                // The boxed Integer return value is unboxed here; the early return
                                // keeps the byte read from being counted a second time as a char
                                // read.
                                HookUtils.onInputStreamRead((int) ret, inputStreamOrReader, request);
                                return;
                            } else if (number == 3 && advice.getParameterArray()[0] instanceof byte[]) {
                                HookUtils.onInputStreamRead((int) ret, inputStreamOrReader, (byte[]) advice.getParameterArray()[0], (int) advice.getParameterArray()[1], request);
                                return;
                            }
                        }
                        // Calls from the reader always reach this point, because the byte branch
                        // above is taken only for the input buffer.
                        if (number == 3) {
                            HookUtils.onCharRead((int) ret, inputStreamOrReader, (char[]) advice.getParameterArray()[0], (int) advice.getParameterArray()[1], request);
                        } else if (number == 1) {
                            HookUtils.onCharRead((int) ret, inputStreamOrReader, (char[]) advice.getParameterArray()[0], request);
                        } else if (number == 0) {
                            HookUtils.onCharRead((int) ret, inputStreamOrReader, request);
                        }
                    }

                    public void afterThrowing(Advice advice) throws Throwable {
                        clear();
                    }
                });
    }

    /**
     * Response Content Hook
     */
    public void serverResponseBodyHook() {
        // Watches doWrite for both body shapes, a byte chunk or a ByteBuffer, before the bytes are
        // written out.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.tongweb.catalina.connector.OutputBuffer").includeBootstrap()
                .onBehavior("doWrite")
                .withParameterTypes("org.apache.tomcat.util.buf.ByteChunk")
                .withParameterTypes("java.nio.ByteBuffer")
                .onWatch(new AdviceListener() {
                    @Override
                    public void before(Advice advice) throws Throwable {
                        // With no checker manager injected, no response content is inspected.
                        if (responseCheckerManager == null) {
                            return;
                        }
                        ResponseCheckerModule xssObj = responseCheckerManager.getXssModule();
                        ResponseCheckerModule responseObj = responseCheckerManager.getResponseModule();
                        AbstractRequest requests = (AbstractRequest) requestContextCache.get().get("request");
                        HttpServletResponse servletResponse = (HttpServletResponse) requestContextCache.get().get("response");
                        // Each checker decides from the stored request and response whether this
                        // response concerns it; when neither does, the body is never decoded.
                        boolean isCheckXss = xssObj != null && xssObj.isCheck(requests, servletResponse);
                        boolean isCheckSensitive = responseObj != null && responseObj.isCheck(requests, servletResponse);
                        if (!isCheckSensitive && !isCheckXss) {
                            return;
                        }
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        Object outputBuffer = advice.getTarget();
                        // The single doWrite argument, either the byte chunk or the ByteBuffer
                        // holding the bytes about to be written.
                        Object trunk = advice.getParameterArray()[0];
                        if (trunk != null) {
                            try {
                                String enc = null;
                                String contentType = null;
                                if (servletResponse != null) {
                                    enc = servletResponse.getCharacterEncoding();
                                    contentType = servletResponse.getContentType();
                                }
                                // Without a character encoding the map stays empty and neither
                                // checker runs, because the body cannot be turned into text.
                                if (enc != null) {
                                    params.put("buffer", trunk);
                                    // Content length is read from the output buffer by reflection,
                                    // with no arguments.
                                    params.put("content_length", Reflection.invokeMethod(outputBuffer, "getContentLength", new Class[]{}, new Object[]{}));
                                    params.put("encoding", enc);
                                    params.put("content_type", contentType);
                                    // ByteBuffer
                                    if (trunk instanceof ByteBuffer) {
                                        // The decoded text is stored under "content", next to the
                                        // raw buffer, so a checker has both forms.
                                        params.put("content", getContentFromByteBuffer((ByteBuffer) trunk, enc));
                                    } else {
                                        params.put("content", getContentFromByteTrunk(trunk, enc));
                                    }
                                }
                            } catch (Exception e) {
                                // A reflection or decoding failure is only logged. If it happens
                                // after the first entries were added, the map is no longer empty
                                // and the checkers still run, but without "content".
                                logger.warn("tongweb7 xss detection failed: " + e.getMessage(), e);
                            }
                        }
                        if (!params.isEmpty()) {
                            if (isCheckXss) {
                                // Both checkers get the same params map and this thread's context
                                // map, tagged with the same source name.
                                xssObj.check(params, requestContextCache.get(), "tongweb7", advice);
                            }
                            if (isCheckSensitive) {
                                responseObj.check(params, requestContextCache.get(), "tongweb7", advice);
                            }
                        }
                    }

                    @Override
                    public void afterThrowing(Advice advice) throws Throwable {
                        clear();
                    }
                });
    }

    /**
     * Copies the bytes between position and limit without moving the buffer, so the write that
     * follows still sees all of them; position 5 and limit 20 give 15 bytes, read from the backing
     * array after the buffer's array offset. array() throws for a direct or read-only buffer, and
     * the caller's catch logs that.
     */
    private static String getContentFromByteBuffer(ByteBuffer trunk, String enc) throws UnsupportedEncodingException {
        byte[] bytes = trunk.array();
        int end = trunk.arrayOffset() + trunk.limit();
        int start = trunk.arrayOffset() + trunk.position();
        byte[] tmp = new byte[end - start];
        System.arraycopy(bytes, start, tmp, 0, end - start);
        return new String(tmp, enc);
    }

    /**
     * Reads the chunk's backing array and its start and end through reflective getters, then
     * copies just that range; for example start 3 and end 10 give 7 bytes, decoded with the
     * response encoding. The chunk itself is not changed, so the write that follows still sees the
     * same data.
     */
    private static String getContentFromByteTrunk(Object trunk, String enc) throws UnsupportedEncodingException {
        byte[] bytes = (byte[]) Reflection.invokeMethod(trunk, "getBuffer", new Class[]{}, new Object[]{});
        int start = (int) Reflection.invokeMethod(trunk, "getStart", new Class[]{}, new Object[]{});
        int end = (int) Reflection.invokeMethod(trunk, "getEnd", new Class[]{}, new Object[]{});
        byte[] tmp = new byte[end - start];
        System.arraycopy(bytes, start, tmp, 0, end - start);
        return new String(tmp, enc);
    }

    /**
     * Response Close Hook
     */
    public void serverOutputCloseHook() {
    }

    /**
     * Request End Hook
     */
    public void serverRequestEndHook() {
    }

    /**
     * 增强代码结束 <br />
     */
    public void loadCompleted() {
        // Each call only registers a watch. At run time the later hooks find a request only after
        // doFilter has stored one on the thread, and until then they pass null or skip their work.
        serverPreRequestHook();
        serverRequestHook();
        serverParamHook();
        serverInputHook();
        serverResponseBodyHook();
    }
}
