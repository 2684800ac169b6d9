package com.garsadex.lrasp.host.struts2;

import com.opensymphony.xwork2.Action;
import org.apache.struts2.ServletActionContext;

import javax.servlet.http.HttpServletResponse;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * 回显 cmd 参数 (由 Struts 参数拦截器注入) 与经 getReader 读到的请求体; run=1 时以 cmd 启动 echo 进程.
 */
public class EchoAction {

    private String cmd;
    private String run;

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void setRun(String run) {
        this.run = run;
    }

    public String execute() throws IOException {
        final String body = read(ServletActionContext.getRequest().getReader());

        HttpServletResponse resp = ServletActionContext.getResponse();
        resp.setContentType("text/plain;charset=UTF-8");
        PrintWriter out = resp.getWriter();
        out.println("cmd=" + cmd);
        out.println("body=" + body);
        if ("1".equals(run) && cmd != null) {
            out.println("out=" + exec(cmd));
        }
        return Action.NONE;
    }

    static String read(Reader reader) throws IOException {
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
    static String exec(String cmd) throws IOException {
        Process process = new ProcessBuilder("echo", cmd).redirectErrorStream(true).start();
        try {
            String output = read(new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)));
            process.waitFor();
            return output.trim();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
