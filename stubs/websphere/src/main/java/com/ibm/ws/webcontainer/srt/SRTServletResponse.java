package com.ibm.ws.webcontainer.srt;

import com.ibm.wsspi.webcontainer.util.BufferedWriter;
import standin.Main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A stand-in for the WebSphere application server, used to run the websphere module: the HTTP
 * response. The body gathers until finish, which sends status line, headers and body.
 */
public class SRTServletResponse extends HttpServletResponseWrapper {

    private final OutputStream out;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private int status = 200;
    private String contentType;
    private String encoding;
    private boolean committed;
    private PrintWriter writer;

    public SRTServletResponse(OutputStream out) {
        super(Main.absent(HttpServletResponse.class));
        this.out = out;
    }

    public void finish() throws IOException {
        if (writer != null) {
            writer.flush();
        }
        committed = true;
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(" \r\n");
        for (Map.Entry<String, String> h : headers.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        if (contentType != null) {
            head.append("Content-Type: ").append(getContentType()).append("\r\n");
        }
        head.append("Content-Length: ").append(body.size()).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes("ISO-8859-1"));
        body.writeTo(out);
        out.flush();
    }

    public String getContentType() {
        return contentType == null || encoding == null ? contentType : contentType + ";charset=" + encoding;
    }

    public ServletOutputStream getOutputStream() {
        return new ServletOutputStream() {
            public void write(int b) { body.write(b); }
            public void write(byte[] b, int off, int len) { body.write(b, off, len); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
        };
    }

    public PrintWriter getWriter() {
        if (writer == null) {
            writer = new PrintWriter(new BufferedWriter(body, getCharacterEncoding()));
        }
        return writer;
    }

    public void resetBuffer() {
        if (writer != null) {
            writer.flush();
        }
        body.reset();
    }

    public void setContentType(String type) { contentType = type; }
    public void setHeader(String name, String value) { headers.put(name, value); }
    public void setStatus(int sc) { status = sc; }
    public void setCharacterEncoding(String charset) { encoding = charset; }
    public String getCharacterEncoding() { return encoding == null ? "ISO-8859-1" : encoding; }
    public boolean isCommitted() { return committed; }
}
