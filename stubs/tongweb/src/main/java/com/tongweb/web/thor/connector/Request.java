package com.tongweb.web.thor.connector;

import standin.Main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A stand-in for the TongWeb application server, used to run the tongweb module: the servlet
 * request over the connection's request; the body is read through the InputBuffer. Parameters are
 * parsed on first use by parseParameters, from the query and a form body, into the map that
 * getParameters of the connection's request returns.
 */
public class Request extends HttpServletRequestWrapper {

    private final com.tongweb.web.oro.Request coyoteRequest;
    private final Socket socket;
    private final InputBuffer inputBuffer;
    private String encoding;
    private boolean parametersParsed;
    private ServletInputStream stream;

    public Request(com.tongweb.web.oro.Request coyoteRequest) {
        super(Main.absent(HttpServletRequest.class));
        this.coyoteRequest = coyoteRequest;
        this.socket = coyoteRequest.socket;
        String type = getContentType();
        int c = type == null ? -1 : type.indexOf("charset=");
        encoding = c < 0 ? null : type.substring(c + 8).trim();
        inputBuffer = new InputBuffer(coyoteRequest.in, getContentLength());
    }

    protected void parseParameters() {
        parametersParsed = true;
        Map<String, String[]> parameters = coyoteRequest.getParameters();
        try {
            parse(parameters, getQueryString());
            String type = getContentType();
            if ("POST".equals(getMethod()) && stream == null && type != null
                    && type.startsWith("application/x-www-form-urlencoded")) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] b = new byte[512];
                for (int n = inputBuffer.read(b, 0, b.length); n != -1; n = inputBuffer.read(b, 0, b.length)) {
                    body.write(b, 0, n);
                }
                parse(parameters, body.toString("ISO-8859-1"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void parse(Map<String, String[]> parameters, String s) throws UnsupportedEncodingException {
        String enc = encoding == null ? "UTF-8" : encoding;
        for (String pair : s == null || s.length() == 0 ? new String[0] : s.split("&")) {
            int e = pair.indexOf('=');
            String name = URLDecoder.decode(e < 0 ? pair : pair.substring(0, e), enc);
            String[] old = parameters.get(name);
            String[] values = new String[old == null ? 1 : old.length + 1];
            if (old != null) {
                System.arraycopy(old, 0, values, 0, old.length);
            }
            values[values.length - 1] = e < 0 ? "" : URLDecoder.decode(pair.substring(e + 1), enc);
            parameters.put(name, values);
        }
    }

    public Map<String, String[]> getParameterMap() {
        if (!parametersParsed) {
            parseParameters();
        }
        return Collections.unmodifiableMap(coyoteRequest.getParameters());
    }

    public String getParameter(String name) {
        String[] values = getParameterValues(name);
        return values == null ? null : values[0];
    }

    public String[] getParameterValues(String name) { return getParameterMap().get(name); }
    public Enumeration<String> getParameterNames() { return Collections.enumeration(getParameterMap().keySet()); }

    public ServletInputStream getInputStream() {
        if (stream == null) {
            stream = new ServletInputStream() {
                public int read() throws IOException { return inputBuffer.readByte(); }
                public int read(byte[] b, int off, int len) throws IOException { return inputBuffer.read(b, off, len); }
                public boolean isFinished() { return false; }
                public boolean isReady() { return true; }
                public void setReadListener(ReadListener listener) { }
            };
        }
        return stream;
    }

    public StringBuffer getRequestURL() {
        return new StringBuffer("http://").append(getLocalAddr()).append(':').append(getLocalPort()).append(getRequestURI());
    }

    public int getContentLength() {
        String len = getHeader("Content-Length");
        return len == null ? -1 : Integer.parseInt(len);
    }

    public String getMethod() { return coyoteRequest.method; }
    public String getRequestURI() { return coyoteRequest.uri; }
    public String getQueryString() { return coyoteRequest.queryString; }
    public String getProtocol() { return coyoteRequest.protocol; }
    public String getServerName() { return getLocalAddr(); }
    public String getContextPath() { return ""; }
    public String getServletPath() { return getRequestURI(); }
    public String getRemoteAddr() { return socket.getInetAddress().getHostAddress(); }
    public int getRemotePort() { return socket.getPort(); }
    public String getLocalAddr() { return socket.getLocalAddress().getHostAddress(); }
    public int getLocalPort() { return socket.getLocalPort(); }
    public String getHeader(String name) { return coyoteRequest.headers.get(name); }
    public Enumeration<String> getHeaderNames() { return Collections.enumeration(coyoteRequest.headers.keySet()); }
    public String getContentType() { return getHeader("Content-Type"); }
    public String getCharacterEncoding() { return encoding; }
}
