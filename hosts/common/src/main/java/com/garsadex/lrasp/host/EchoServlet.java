/*
 * Each request is answered as plain text. service reads the cmd parameter, then the body through
 * the overridable body method, and hands both to reply, which runs echo through exec only when
 * run=1 and cmd is present. Host subclasses override body to read the request another way, and the
 * static helpers are also called from classes that do not extend this one.
 */
package com.garsadex.lrasp.host;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * 回显 cmd 参数 (查询串或表单) 与经 getInputStream 读到的请求体; run=1 时以 cmd 启动 echo 进程.
 * 模块挂在别的读法上的宿主改写 body.
 */
public class EchoServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // cmd is read before the body; for a urlencoded form POST the container consumes the body
        // to build the parameters, so the body read afterwards can come back empty.
        final String cmd = req.getParameter("cmd");
        final String body = body(req);
        reply(resp, cmd, body, "1".equals(req.getParameter("run")));
    }

    protected String body(HttpServletRequest req) throws IOException {
        return read(req.getInputStream());
    }

    /**
     * 以文本回复 cmd 与 body; run 时再回复 echo &lt;cmd&gt; 的输出.
     */
    public static void reply(HttpServletResponse resp, String cmd, String body, boolean run) throws IOException {
        resp.setContentType("text/plain;charset=UTF-8");
        PrintWriter out = resp.getWriter();
        out.println("cmd=" + cmd);
        out.println("body=" + body);
        if (run && cmd != null) {
            out.println("out=" + exec(cmd));
        }
    }

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        int n;
        while ((n = in.read(buf, 0, buf.length)) != -1) {
            bytes.write(buf, 0, n);
        }
        // Bytes are decoded only after the whole stream is collected, so a multibyte UTF-8
        // character split across two 256-byte chunks still decodes correctly.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    public static String read(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[256];
        int n;
        while ((n = reader.read(buf, 0, buf.length)) != -1) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    /**
     * 启动 echo &lt;cmd&gt; 并等它结束, 返回它的输出.
     */
    public static String exec(String cmd) throws IOException {
        // Stderr is merged into stdout so one read drains both; reading the output to its end
        // before waitFor keeps the child from blocking on a full pipe.
        Process process = new ProcessBuilder("echo", cmd).redirectErrorStream(true).start();
        try {
            String output = read(process.getInputStream());
            process.waitFor();
            // trim drops the newline echo prints, so cmd=ls yields "ls".
            return output.trim();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing as IOException, so callers can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
