package com.garsadex.lrasp.host.struts2;

import com.garsadex.lrasp.host.EchoServlet;
import com.opensymphony.xwork2.Action;
import org.apache.struts2.ServletActionContext;

import java.io.IOException;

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
        final String body = EchoServlet.read(ServletActionContext.getRequest().getReader());
        EchoServlet.reply(ServletActionContext.getResponse(), cmd, body, "1".equals(run));
        return Action.NONE;
    }
}
