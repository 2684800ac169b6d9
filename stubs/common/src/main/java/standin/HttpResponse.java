/*
 * Writes the HTTP head once, before the first body bytes or at finish, then the body to the
 * connection.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Shared by the server stand-ins, used to run the server modules: the HTTP response. Status line
 * and headers go out before the first bytes of the body.
 */
public class HttpResponse extends HttpServletResponseWrapper {

    private final ResponseBody body;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private int status = 200;
    private String contentType;
    private String encoding;
    int contentLength = -1;
    private boolean committed;
    private PrintWriter writer;

    public HttpResponse(ResponseBody body) {
        super(Server.absent(HttpServletResponse.class));
        this.body = body;
        body.response = this;
    }

    void commit() throws IOException {
        if (committed) {
            return;
        }
        committed = true;
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(" \r\n");
        for (Map.Entry<String, String> h : headers.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        if (contentType != null) {
            head.append("Content-Type: ").append(getContentType()).append("\r\n");
        }
        if (contentLength >= 0) {
            head.append("Content-Length: ").append(contentLength).append("\r\n");
        }
        body.out.write(head.append("Connection: close\r\n\r\n").toString().getBytes("ISO-8859-1"));
    }

    public void finish() throws IOException {
        if (writer != null) {
            writer.flush();
        }
        body.close();
        body.out.flush();
    }

    /** The writer under the PrintWriter of getWriter, encoding onto out. */
    protected Writer charWriter(OutputStream out) throws IOException {
        return new OutputStreamWriter(out, getCharacterEncoding());
    }

    public String getContentType() {
        return contentType == null || encoding == null ? contentType : contentType + ";charset=" + encoding;
    }

    /**
     * A new stream on each call, even after getWriter, where the servlet API throws
     * IllegalStateException.
     */
    public ServletOutputStream getOutputStream() {
        return new ServletOutputStream() {
            public void write(int b) throws IOException { body.write(new byte[]{(byte) b}, 0, 1); }
            public void write(byte[] b, int off, int len) throws IOException { body.write(b, off, len); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
        };
    }

    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            writer = new PrintWriter(charWriter(getOutputStream()));
        }
        return writer;
    }

    public void resetBuffer() {
        if (writer != null) {
            writer.flush();
        }
        body.reset();
    }

    /**
     * Takes the type as given; unlike the servlet API, a charset in it does not set the character
     * encoding.
     */
    public void setContentType(String type) { contentType = type; }
    public void setHeader(String name, String value) { headers.put(name, value); }
    public void setStatus(int sc) { status = sc; }
    public void setCharacterEncoding(String charset) { encoding = charset; }
    public String getCharacterEncoding() { return encoding == null ? "ISO-8859-1" : encoding; }
    public void setContentLength(int len) { contentLength = len; }
    public boolean isCommitted() { return committed; }
}
