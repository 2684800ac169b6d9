/*
 * Answers request getters from the parsed head and socket. The parameter map is filled once, on
 * first access, and a POST form body is read into it only if getInputStream was not called first.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Shared by the server stand-ins, used to run the server modules: the servlet request over a
 * request head and its body stream. Parameters are parsed on first use by parseParameters, from
 * the query and a form body the application has not taken, into the head's parameter map.
 */
public class HttpRequest extends HttpServletRequestWrapper {

    private final RequestHead head;
    private final ServletInputStream body;
    private boolean parametersParsed;
    /** Set once the application has taken the body (getInputStream, or a stand-in's getReader). */
    protected boolean bodyTaken;

    public HttpRequest(RequestHead head, ServletInputStream body) {
        super(Server.absent(HttpServletRequest.class));
        this.head = head;
        this.body = body;
    }

    protected void parseParameters() {
        Map<String, String[]> parameters = head.getParameters();
        try {
            parse(parameters, getQueryString());
            String type = getContentType();
            if ("POST".equals(getMethod()) && !bodyTaken && type != null
                    && type.startsWith("application/x-www-form-urlencoded")) {
                ByteArrayOutputStream form = new ByteArrayOutputStream();
                byte[] b = new byte[512];
                for (int n = body.read(b, 0, b.length); n != -1; n = body.read(b, 0, b.length)) {
                    form.write(b, 0, n);
                }
                parse(parameters, form.toString("ISO-8859-1"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void parse(Map<String, String[]> parameters, String s) throws UnsupportedEncodingException {
        String enc = head.encoding == null ? "UTF-8" : head.encoding;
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
            parametersParsed = true;
            parseParameters();
        }
        return Collections.unmodifiableMap(head.getParameters());
    }

    public String getParameter(String name) {
        String[] values = getParameterValues(name);
        return values == null ? null : values[0];
    }

    public String[] getParameterValues(String name) { return getParameterMap().get(name); }
    public Enumeration<String> getParameterNames() { return Collections.enumeration(getParameterMap().keySet()); }

    public ServletInputStream getInputStream() {
        bodyTaken = true;
        return body;
    }

    /**
     * Always uses http and the socket's local address, whereas the servlet API rebuilds the URL
     * from the request's scheme and Host header; getServerName here likewise gives the local
     * address.
     */
    public StringBuffer getRequestURL() {
        return new StringBuffer("http://").append(getLocalAddr()).append(':').append(getLocalPort()).append(head.uri);
    }

    public int getContentLength() { return head.contentLength; }
    public String getMethod() { return head.method; }
    public String getRequestURI() { return head.uri; }
    public String getQueryString() { return head.queryString; }
    public String getProtocol() { return head.protocol; }
    public String getServerName() { return getLocalAddr(); }
    public String getContextPath() { return ""; }
    public String getServletPath() { return head.uri; }
    public String getRemoteAddr() { return head.socket.getInetAddress().getHostAddress(); }
    public int getRemotePort() { return head.socket.getPort(); }
    public String getLocalAddr() { return head.socket.getLocalAddress().getHostAddress(); }
    public int getLocalPort() { return head.socket.getLocalPort(); }
    public String getHeader(String name) { return head.headers.get(name); }
    public Enumeration<String> getHeaderNames() { return Collections.enumeration(head.headers.keySet()); }
    public String getContentType() { return getHeader("Content-Type"); }
    public String getCharacterEncoding() { return head.encoding; }
}
