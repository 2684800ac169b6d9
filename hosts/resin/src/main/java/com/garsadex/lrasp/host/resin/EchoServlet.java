package com.garsadex.lrasp.host.resin;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * 回显 cmd 参数 (查询串或表单) 与经 getReader().readLine() 读到的非表单请求体; run=1 时以 cmd 启动 echo 进程.
 */
public class EchoServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final String cmd = req.getParameter("cmd");
        // Resin 解析表单参数时已读完请求体, 之后不允许 getReader
        final String contentType = req.getContentType();
        final boolean form = contentType != null && contentType.startsWith("application/x-www-form-urlencoded");
        final String body = form ? "" : readLines(req.getReader());

        resp.setContentType("text/plain;charset=UTF-8");
        PrintWriter out = resp.getWriter();
        out.println("cmd=" + cmd);
        out.println("body=" + body);
        if ("1".equals(req.getParameter("run")) && cmd != null) {
            out.println("out=" + exec(cmd));
        }
    }

    static String readLines(BufferedReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * 启动 echo &lt;cmd&gt; 并等它结束, 返回它的输出.
     */
    static String exec(String cmd) throws IOException {
        Process process = new ProcessBuilder("echo", cmd).redirectErrorStream(true).start();
        try {
            String output = readLines(new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)));
            process.waitFor();
            return output.trim();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
