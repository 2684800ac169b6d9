package com.tongweb.catalina.connector;

import standin.Main;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A stand-in for the TongWeb 7 application server, used to run the tongweb7 module: the HTTP
 * request read from a connection (request line and headers here, the body through the InputBuffer,
 * for getReader through a CoyoteReader over it). Parameters are parsed on first use by
 * parseParameters, from the query and a form body.
 */
public class Request extends HttpServletRequestWrapper {

    private final Socket socket;
    private final String method;
    private final String uri;
    private final String queryString;
    private final String protocol;
    private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
    private final InputBuffer inputBuffer;
    private String encoding;
    private boolean parametersParsed;
    private ServletInputStream stream;
    private BufferedReader reader;

    public Request(Socket socket, InputStream in) throws IOException {
        super(Main.absent(HttpServletRequest.class));
        this.socket = socket;
        String[] line = readLine(in).split(" ");
        method = line[0];
        int q = line[1].indexOf('?');
        uri = q < 0 ? line[1] : line[1].substring(0, q);
        queryString = q < 0 ? null : line[1].substring(q + 1);
        protocol = line.length > 2 ? line[2] : "HTTP/1.0";
        for (String h = readLine(in); h.length() > 0; h = readLine(in)) {
            int c = h.indexOf(':');
            headers.put(h.substring(0, c).trim(), h.substring(c + 1).trim());
        }
        String type = getContentType();
        int c = type == null ? -1 : type.indexOf("charset=");
        encoding = c < 0 ? null : type.substring(c + 8).trim();
        inputBuffer = new InputBuffer(in, getContentLength(), encoding == null ? "UTF-8" : encoding);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("ISO-8859-1");
    }

    protected void parseParameters() {
        parametersParsed = true;
        try {
            parse(queryString);
            String type = getContentType();
            if ("POST".equals(method) && stream == null && reader == null && type != null
                    && type.startsWith("application/x-www-form-urlencoded")) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] b = new byte[512];
                for (int n = inputBuffer.read(b, 0, b.length); n != -1; n = inputBuffer.read(b, 0, b.length)) {
                    body.write(b, 0, n);
                }
                parse(body.toString("ISO-8859-1"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void parse(String s) throws UnsupportedEncodingException {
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
        return Collections.unmodifiableMap(parameters);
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

    public BufferedReader getReader() {
        if (reader == null) {
            reader = new CoyoteReader(inputBuffer);
        }
        return reader;
    }

    public StringBuffer getRequestURL() {
        return new StringBuffer("http://").append(getLocalAddr()).append(':').append(getLocalPort()).append(uri);
    }

    public int getContentLength() {
        String len = getHeader("Content-Length");
        return len == null ? -1 : Integer.parseInt(len);
    }

    public String getMethod() { return method; }
    public String getRequestURI() { return uri; }
    public String getQueryString() { return queryString; }
    public String getProtocol() { return protocol; }
    public String getServerName() { return getLocalAddr(); }
    public String getContextPath() { return ""; }
    public String getServletPath() { return uri; }
    public String getRemoteAddr() { return socket.getInetAddress().getHostAddress(); }
    public int getRemotePort() { return socket.getPort(); }
    public String getLocalAddr() { return socket.getLocalAddress().getHostAddress(); }
    public int getLocalPort() { return socket.getLocalPort(); }
    public String getHeader(String name) { return headers.get(name); }
    public Enumeration<String> getHeaderNames() { return Collections.enumeration(headers.keySet()); }
    public String getContentType() { return getHeader("Content-Type"); }
    public String getCharacterEncoding() { return encoding; }
}
