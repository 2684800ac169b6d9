package com.tongweb.web.thor.connector;

import standin.Main;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A stand-in for the TongWeb application server, used to run the tongweb module: the HTTP response.
 * Status line and headers go out on the first body write to the connection.
 */
public class Response extends HttpServletResponseWrapper {

    final OutputStream out;
    private final OutputBuffer outputBuffer = new OutputBuffer(this);
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private int status = 200;
    private String contentType;
    private String encoding;
    int contentLength = -1;
    private boolean committed;
    private PrintWriter writer;

    public Response(OutputStream out) {
        super(Main.absent(HttpServletResponse.class));
        this.out = out;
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
        out.write(head.append("Connection: close\r\n\r\n").toString().getBytes("ISO-8859-1"));
    }

    public void finishResponse() throws IOException {
        if (writer != null) {
            writer.flush();
        }
        outputBuffer.close();
        out.flush();
    }

    public String getContentType() {
        return contentType == null || encoding == null ? contentType : contentType + ";charset=" + encoding;
    }

    public ServletOutputStream getOutputStream() {
        return new ServletOutputStream() {
            public void write(int b) throws IOException { outputBuffer.write(new byte[]{(byte) b}, 0, 1); }
            public void write(byte[] b, int off, int len) throws IOException { outputBuffer.write(b, off, len); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
        };
    }

    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
        }
        return writer;
    }

    public void resetBuffer() {
        if (writer != null) {
            writer.flush();
        }
        outputBuffer.reset();
    }

    public void setContentType(String type) { contentType = type; }
    public void setHeader(String name, String value) { headers.put(name, value); }
    public void setStatus(int sc) { status = sc; }
    public void setCharacterEncoding(String charset) { encoding = charset; }
    public String getCharacterEncoding() { return encoding == null ? "ISO-8859-1" : encoding; }
    public void setContentLength(int len) { contentLength = len; }
    public boolean isCommitted() { return committed; }
}
