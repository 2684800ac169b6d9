package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shared by the server stand-ins, used to run the server modules: the HTTP application. It reads
 * the parameter cmd and the body and writes both back; with run=1 it starts echo with cmd.
 */
public class Echo extends HttpServlet {

    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String cmd = req.getParameter("cmd");
        String body = body(req);
        if ("1".equals(req.getParameter("run")) && cmd != null) {
            new ProcessBuilder("echo", cmd).inheritIO().start();
        }
        res.setContentType("text/plain");
        res.setCharacterEncoding("UTF-8");
        res.getWriter().print(req.getMethod() + " " + req.getRequestURI() + " cmd=" + cmd + " body=" + body + "\n");
    }

    /** Reads the body from getInputStream: one byte, then the rest in blocks. */
    protected String body(HttpServletRequest req) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = req.getInputStream();
        byte[] b = new byte[512];
        int first = in.read();
        if (first != -1) {
            body.write(first);
        }
        for (int n = in.read(b, 0, b.length); n != -1; n = in.read(b, 0, b.length)) {
            body.write(b, 0, n);
        }
        return body.toString("UTF-8");
    }
}
