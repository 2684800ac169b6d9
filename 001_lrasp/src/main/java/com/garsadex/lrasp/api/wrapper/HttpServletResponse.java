/*
 * Wraps a host servlet response, held as a plain Object, through Reflection, to set headers, read
 * the encoding and content type, and write a blocking page that ends the response.
 */
package com.garsadex.lrasp.api.wrapper;

import com.garsadex.lrasp.api.Reflection;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;

/**
 * 宿主servlet响应对象(javax.servlet或jakarta.servlet)的反射视图, 方法名与servlet接口相同.
 */
public class HttpServletResponse {

    /**
     * 阻断页面的状态码
     */
    private static final int BLOCK_STATUS = 403;

    private static final Class<?>[] NO_TYPES = new Class[0];

    private final Object response;

    public HttpServletResponse(Object response) {
        this.response = response;
    }

    public void setHeader(String name, String value) {
        Reflection.invokeMethod(response, "setHeader", new Class[]{String.class, String.class}, new Object[]{name, value});
    }

    public String getCharacterEncoding() {
        return Reflection.invokeStringMethod(response, "getCharacterEncoding", NO_TYPES);
    }

    public String getContentType() {
        return Reflection.invokeStringMethod(response, "getContentType", NO_TYPES);
    }

    /**
     * 以阻断页面作为响应: 响应尚未提交时清掉已缓冲的内容(保留已设置的头)并置403, 然后写入页面, 刷出并关闭输出, 响应就此完整结束.
     * 应用已取过getOutputStream时改用字节流按UTF-8写出.
     */
    public void sendError(String page) throws IOException {
        // Any result other than Boolean.TRUE counts as not committed, so the reset and 403 are
        // attempted. Once committed, only the page body is written, since the status can no longer
        // change.
        if (!Boolean.TRUE.equals(Reflection.invokeMethod(response, "isCommitted", NO_TYPES))) {
            Reflection.invokeMethod(response, "resetBuffer", NO_TYPES);
            Reflection.invokeMethod(response, "setStatus", new Class[]{int.class}, new Object[]{BLOCK_STATUS});
        }
        // The character writer is tried first; the byte stream is used only when getWriter yields
        // no PrintWriter.
        final Object writer = Reflection.invokeMethod(response, "getWriter", NO_TYPES);
        if (writer instanceof PrintWriter) {
            ((PrintWriter) writer).write(page);
            ((PrintWriter) writer).flush();
            ((PrintWriter) writer).close();
            return;
        }
        final Object outputStream = Reflection.invokeMethod(response, "getOutputStream", NO_TYPES);
        // The page is encoded as UTF-8 whatever the response encoding is; if neither writer nor
        // stream is available, nothing is written.
        if (outputStream instanceof OutputStream) {
            ((OutputStream) outputStream).write(page.getBytes(Charset.forName("UTF-8")));
            ((OutputStream) outputStream).flush();
            ((OutputStream) outputStream).close();
        }
    }
}
