/*
 * Reads a non-form body line by line through getReader().readLine, skips it for urlencoded forms,
 * and joins the lines for the inherited reply.
 */
package com.garsadex.lrasp.host.resin;

import com.garsadex.lrasp.host.EchoServlet;

import javax.servlet.http.HttpServletRequest;
import java.io.BufferedReader;
import java.io.IOException;

/**
 * 回显 cmd 参数与经 getReader().readLine() 读到的非表单请求体 (resin 模块挂在 BufferedReaderAdapter.readLine 上).
 */
public class LineEchoServlet extends EchoServlet {

    @Override
    protected String body(HttpServletRequest req) throws IOException {
        // Resin 解析表单参数时已读完请求体, 之后不允许 getReader
        final String contentType = req.getContentType();
        // startsWith also matches a type with a charset suffix, such as
        // application/x-www-form-urlencoded; charset=UTF-8.
        final boolean form = contentType != null && contentType.startsWith("application/x-www-form-urlencoded");
        return form ? "" : readLines(req.getReader());
    }

    static String readLines(BufferedReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        // readLine strips each terminator and a separator is added only between lines, so
        // "a\r\nb\n" yields "a\nb" and a trailing newline is lost.
        while ((line = reader.readLine()) != null) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line);
        }
        return sb.toString();
    }
}
