/*
 * Hooks Tomcat's request handling so that per-thread request state is available to the protection
 * checks, and so that response bodies can be inspected before they are written. When loading
 * finishes, five watchers are registered. The watcher on CoyoteAdapter.service clears the two
 * thread-locals before and after each call. The filter-chain watcher stores the wrapped request
 * and response on the thread's first doFilter, and the parameter watcher marks the stored request
 * as readable. The input watchers pass body reads to HookUtils, and the doWrite watcher copies
 * outgoing bytes for the XSS and sensitive-data checkers. Every watcher except the first also
 * clears the thread state when the hooked method throws.
 */
package com.garsadex.lrasp.module.catalina;

import com.garsadex.lrasp.api.HookUtils;
import com.garsadex.lrasp.api.Information;
import com.garsadex.lrasp.api.LoadCompleted;
import com.garsadex.lrasp.api.Module;
import com.garsadex.lrasp.api.ProcessControlException;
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

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.slf4j.Logger;

/**
 * The same text "catalina" is passed as the source label to both response checkers in
 * serverResponseBodyHook.
 */
@Information(id = "catalina", version = "2.1.0", author = "example")
public class CatalinaModule implements Module, LoadCompleted {
  // 日志
  @Resource
  private Logger logger;

  // 模块事件监控器，用于请求拦截
  @Resource
  private ModuleEventWatcher moduleEventWatcher;

  // 用于存储 request 等上下文有效信息
  @Resource
  private ThreadLocal<HashMap<String, Object>> requestContextCache;
  // 线程级 Hook 开关
  @Resource
  private ThreadLocal<Boolean> enableHook;
  // 响应检测管理器
  @Resource
  ResponseCheckerManager responseCheckerManager;

  /**
   * Drops this thread's context map and hook flag. Tomcat reuses worker threads, so without this
   * the next request on the thread would find the previous request's wrappers and the flag still
   * set, and would skip recording its own. A later get() on either ThreadLocal starts again from
   * that ThreadLocal's initial value.
   */
  public void clear() {
    requestContextCache.remove();
    enableHook.remove();
  }

  // CoyoteAdapter.service
  public void serverPreRequestHook() {
    // service wraps the whole handling of one request, so clearing in both before and after
    // brackets each request with empty thread state.
    new EventWatchBuilder(moduleEventWatcher)
        .onClass("org.apache.catalina.connector.CoyoteAdapter")
        .includeBootstrap()
        .onBehavior("service")
        .onWatch(new SimpleEventListener() {
          @Override
          protected void before(BeforeEvent event) throws Throwable {
            // 请求开始前清理上一次请求残留的线程数据
            CatalinaModule.this.clear();
          }

          @Override
          protected void after(Event event) throws Throwable {
            // Clearing again on exit keeps the stored request and response wrappers from outliving
            // the request on a pooled thread.
            CatalinaModule.this.clear();
          }
        }, SimpleEventListener.LISTEN_TYPES);

  }

  // ApplicationFilterChain.doFilter
  public void serverRequestHook() {
    // Each filter that passes the call on re-enters doFilter, so one request reaches this hook
    // several times on the same thread.
    new EventWatchBuilder(moduleEventWatcher)
        .onClass("org.apache.catalina.core.ApplicationFilterChain")
        .includeBootstrap()
        .onBehavior("doFilter")
        .onWatch(new SimpleEventListener() {
          @Override
          protected void before(BeforeEvent event) throws Throwable {
            Object filterChain = event.target;
            // 参数顺序：[0] 是 request，[1] 是 response
            HttpServletRequest hsrequest = new HttpServletRequest(event.argumentArray[0]);
            HttpServletResponse hsresponse = new HttpServletResponse(event.argumentArray[1]);

            // 仅在本线程首次进入过滤链时记录 request/response
            if (!CatalinaModule.this.enableHook.get() && filterChain != null && hsrequest != null) {
              // Because this sits inside the first-entry branch, the marker header is set once per
              // request, before any filter runs.
              hsresponse.setHeader("X-Protected-By", "ExampleRASP");
              CatalinaModule.this.requestContextCache.get().put("request", hsrequest);
              CatalinaModule.this.requestContextCache.get().put("response", hsresponse);
              CatalinaModule.this.enableHook.set(true);
            }
          }

          @Override
          protected void afterThrowing(ThrowsEvent event) throws Throwable {
            CatalinaModule.this.clear();
          }
        }, SimpleEventListener.LISTEN_TYPES);
  }

  // org.apache.catalina.connector.Request#parseParameters()
  public void serverParamHook() {
    // Registers only the no-argument parseParameters. The request comes from the thread's context
    // map, so it is null when no doFilter entry has recorded one on this thread; in that case
    // nothing changes.
    new EventWatchBuilder(moduleEventWatcher)
        .onClass("org.apache.catalina.connector.Request")
        .includeBootstrap()
        .onBehavior("parseParameters")
        .withEmptyParameterTypes().onWatch(new SimpleEventListener() {
          @Override
          protected void after(Event event) throws Throwable {

            AbstractRequest request = (AbstractRequest) CatalinaModule.this.requestContextCache.get().get("request");
            // 参数解析完成后，允许读取请求参数
            if (request != null) {
              // The flag only ever moves from false to true here; nothing in this hook resets it.
              if (!request.isCanGetParameter())
                request.setCanGetParameter(true);
            }
          }

          @Override
          protected void afterThrowing(ThrowsEvent event) throws Throwable {
            CatalinaModule.this.clear();
          }
        }, SimpleEventListener.LISTEN_TYPES);
  }


  /**
   * Body reads are observed after they return, so HookUtils receives the value read() returned
   * together with the buffer that has already been filled.
   */
  public void serverInputHook() {
    // CoyoteReader.read
    new EventWatchBuilder(moduleEventWatcher)
        .onClass("org.apache.catalina.connector.CoyoteReader")
        .includeBootstrap()
        .onBehavior("read")
        .withEmptyParameterTypes()
        .withParameterTypes(char[].class)
        .withParameterTypes(char[].class, int.class, int.class)
        .onWatch(new AdviceListener() {
          @Override
          protected void afterReturning(Advice advice) throws Throwable {
            // The three watched read overloads are told apart by argument count: 3 means
            // read(char[], int, int), 1 means read(char[]), and 0 means read().
            int paramNum = advice.getParameterArray().length;
            AbstractRequest request = (AbstractRequest) CatalinaModule.this.requestContextCache.get().get("request");
            Object thisObj = advice.getTarget();
            // The int result arrives boxed; for read() it is the character or -1, and for the
            // array forms it is the count read or -1.
            int returnObj = (int) advice.getReturnObj();
            if (paramNum == 3) {
              // Only the buffer and the offset are passed on with the return value; the length
              // argument is not forwarded.
              HookUtils.onCharRead(returnObj, thisObj, (char[]) advice.getParameterArray()[0], (int) advice.getParameterArray()[1], request);
            } else if (paramNum == 1) {
              HookUtils.onCharRead(returnObj, thisObj, (char[]) advice.getParameterArray()[0], request);
            } else {
              HookUtils.onCharRead(returnObj, thisObj, request);
            }
          }

          @Override
          protected void afterThrowing(Advice advice) throws Throwable {
            // A failed read drops the thread's request context.
            CatalinaModule.this.clear();
          }
        });

    //InputBuffer.read
    new EventWatchBuilder(moduleEventWatcher)
        .onClass("org.apache.catalina.connector.InputBuffer")
        .includeBootstrap()
        .onBehavior("read")
        .withParameterTypes(byte[].class, int.class, int.class)
        .onBehavior("readByte")
        .withEmptyParameterTypes()
        .onWatch(new AdviceListener() {
          @Override
          protected void afterReturning(Advice advice) throws Throwable {
            int paramNum = advice.getParameterArray().length;
            AbstractRequest request = (AbstractRequest) CatalinaModule.this.requestContextCache.get().get("request");

            Object thisObj = advice.getTarget();
            int returnObj = (Integer) advice.getReturnObj();
            // Count 3 can only be read(byte[], int, int); any other count is readByte().
            if (paramNum == 3) {
              HookUtils.onInputStreamRead(returnObj, thisObj, (byte[]) advice.getParameterArray()[0], (int) advice.getParameterArray()[1], request);
            } else {
              HookUtils.onInputStreamRead(returnObj, thisObj, request);
            }
          }

          @Override
          protected void afterThrowing(Advice advice) throws Throwable {
            CatalinaModule.this.clear();
          }
        });
  }

  //response 敏感信息检测
  public void serverResponseBodyHook() {
    //Response.doWrite
    new EventWatchBuilder(moduleEventWatcher)
        .onClass("org.apache.coyote.Response")
        .includeBootstrap()
        .onBehavior("doWrite")
        .withParameterTypes("java.nio.ByteBuffer")
        .withParameterTypes("org.apache.tomcat.util.buf.ByteChunk")
        .onWatch(new AdviceListener() {
          // Runs before each doWrite with either a ByteBuffer or a ByteChunk, so the checkers see
          // the chunk before it is written and can stop the write by throwing.
          @Override
          public void before(Advice advice) throws Throwable {
            // With no checker manager injected there is nothing to run, and the write goes on
            // unchecked.
            if (CatalinaModule.this.responseCheckerManager == null) {
              return;
            }

            ResponseCheckerModule xssObj = CatalinaModule.this.responseCheckerManager.getXssModule();
            ResponseCheckerModule responseObj = CatalinaModule.this.responseCheckerManager.getResponseModule();

            AbstractRequest requests = (AbstractRequest) CatalinaModule.this.requestContextCache.get().get("request");
            HttpServletResponse servletResponse = (HttpServletResponse) CatalinaModule.this.requestContextCache.get().get("response");


            // Each checker decides from the stored request and response whether it applies; a
            // missing checker counts as not applying.
            boolean isCheckXss = xssObj != null && xssObj.isCheck(requests, servletResponse);
            boolean isCheckSensitive = responseObj != null && responseObj.isCheck(requests, servletResponse);

            // Returning here skips the content copy when neither checker applies.
            if (!isCheckSensitive && !isCheckXss) {
              return;
            }

            HashMap<String, Object> params = new HashMap<String, Object>();
            Object trunk = advice.getParameterArray()[0];
            Object response = advice.getTarget();
            try {

              // The stored response wrapper supplies the charset, which is needed to turn the
              // written bytes into text.
              HttpServletResponse res = (HttpServletResponse) CatalinaModule.this.requestContextCache.get().get("response");
              String enc = null;
              String contentType = null;
              if (res != null)
              {
                enc = res.getCharacterEncoding();
                contentType = res.getContentType();
              }

              // Without a character encoding the bytes cannot be decoded, so no check runs and the
              // write continues.
              if (enc != null) {
                params.put("buffer", trunk);
                // content_length comes from the target Response through reflection, not from the
                // size of this chunk.
                params.put("content_length", Reflection.invokeMethod(response, "getContentLength", new Class[0], new Object[0]));
                params.put("encoding", enc);
                params.put("content_type", contentType);

                if (trunk instanceof ByteBuffer) {
                  // array() works only for buffers backed by an accessible array. A direct or
                  // read-only buffer throws, which falls into the generic catch below and is only
                  // logged.
                  byte[] byte_buffer = ((ByteBuffer) trunk).array();
                  // The pending bytes lie between position and limit, shifted by arrayOffset into
                  // the backing array. With arrayOffset 2, position 3 and limit 10, start is 5 and
                  // end is 12, so the 7 bytes at indices 5 to 11 are copied. Position is not
                  // moved, so the write still sees the full chunk.
                  int end = ((ByteBuffer) trunk).arrayOffset() + ((ByteBuffer) trunk).limit();
                  int start = ((ByteBuffer) trunk).arrayOffset() + ((ByteBuffer) trunk).position();
                  byte[] writeBytes = new byte[end - start];
                  System.arraycopy(byte_buffer, start, writeBytes, 0, end - start);
                  // An unknown charset name makes this constructor throw
                  // UnsupportedEncodingException, which is caught below and logged.
                  params.put("content", new String(writeBytes, enc));
                } else {
                  // ByteChunk：通过反射读取缓冲区及有效区间
                  byte[] byte_buffer = (byte[]) Reflection.invokeMethod(trunk, "getBuffer", new Class[0], new Object[0]);
                  // getStart and getEnd bound the valid part of the chunk's buffer; for example,
                  // start 4 and end 9 copy 5 bytes.
                  int start = (int) Reflection.invokeMethod(trunk, "getStart", new Class[0], new Object[0]);
                  int end = (int) Reflection.invokeMethod(trunk, "getEnd", new Class[0], new Object[0]);
                  byte[] writeBytes = new byte[end - start];
                  System.arraycopy(byte_buffer, start, writeBytes, 0, end - start);
                  params.put("content", new String(writeBytes, enc));
                }
                // Both checkers get the same params map and this thread's context map. XSS runs
                // first, so if it throws, the sensitive-data check does not run.
                if (isCheckXss) {
                  xssObj.check(params, CatalinaModule.this.requestContextCache.get(), "catalina", advice);
                }
                if (isCheckSensitive) {
                  responseObj.check(params, CatalinaModule.this.requestContextCache.get(), "catalina", advice);
                }
              }
            } catch (ProcessControlException exp) {
              // A ProcessControlException from a checker is logged and passed on, so a blocking
              // checker ends the write.
              CatalinaModule.this.logger.warn("SecurityException: " + exp.getMessage());
              throw exp;
            } catch (Exception e) {
              // Any other failure, such as a reflection or decoding error, is logged and the write
              // proceeds unchecked.
              CatalinaModule.this.logger.warn("build tomcat request body watcher error", e);
            }
          }

          @Override
          public void afterThrowing(Advice advice) throws Throwable {
            CatalinaModule.this.clear();
          }
        });
  }

  public void serverOutputCloseHook() {
  }

  public void serverRequestEndHook()
  {
  }

  /**
   * 该方法在加载完成后进行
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
