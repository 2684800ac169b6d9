package com.garsadex.lrasp.host.undertow;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * 回显 cmd 参数 (查询串或表单) 与经 getInputStream 读到的请求体; run=1 时以 cmd 启动 echo 进程.
 */
public class EchoServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final String cmd = req.getParameter("cmd");
        final String body = read(req.getInputStream());

        resp.setContentType("text/plain;charset=UTF-8");
        PrintWriter out = resp.getWriter();
        out.println("cmd=" + cmd);
        out.println("body=" + body);
        if ("1".equals(req.getParameter("run")) && cmd != null) {
            out.println("out=" + exec(cmd));
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        int n;
        while ((n = in.read(buf, 0, buf.length)) != -1) {
            bytes.write(buf, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * 启动 echo &lt;cmd&gt; 并等它结束, 返回它的输出.
     */
    static String exec(String cmd) throws IOException {
        Process process = new ProcessBuilder("echo", cmd).redirectErrorStream(true).start();
        try {
            String output = read(process.getInputStream());
            process.waitFor();
            return output.trim();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
