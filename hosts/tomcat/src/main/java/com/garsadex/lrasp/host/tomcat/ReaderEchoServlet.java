package com.garsadex.lrasp.host.tomcat;

import com.garsadex.lrasp.host.EchoServlet;

import javax.servlet.http.HttpServletRequest;
import java.io.IOException;

/**
 * 回显 cmd 参数与经 getReader 读到的请求体 (catalina 模块挂在 CoyoteReader.read 上).
 */
public class ReaderEchoServlet extends EchoServlet {

    @Override
    protected String body(HttpServletRequest req) throws IOException {
        return read(req.getReader());
    }
}
