/*
 * Adapts a host servlet request, held as a plain Object, to AbstractRequest by calling the methods
 * of the same name through Reflection. This avoids a compile-time dependency on either servlet
 * API. The parameter methods return null until setCanGetParameter(true), so the host's parameter
 * parsing is not started early. Headers, addresses and paths can be read at any time. A result of
 * the wrong type becomes null, or -1 for the port getters.
 */
package com.garsadex.lrasp.api.wrapper;

import com.garsadex.lrasp.api.ApplicationModel;
import com.garsadex.lrasp.api.Reflection;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 宿主servlet请求对象(javax.servlet或jakarta.servlet)的反射视图; 方法名与servlet接口相同, 取不到的值为null.
 * 参数只在setCanGetParameter(true)之后才向宿主读取, 之前返回null.
 */
public class HttpServletRequest extends AbstractRequest {

    /**
     * Shared argument-type arrays for the reflective lookups: no arguments, or a single String.
     */
    private static final Class<?>[] NO_TYPES = new Class[0];
    private static final Class<?>[] STRING_TYPE = new Class[]{String.class};

    private final Object request;

    public HttpServletRequest(Object request) {
        this.request = request;
    }

    private Object invoke(String methodName) {
        return Reflection.invokeMethod(request, methodName, NO_TYPES);
    }

    private String invokeString(String methodName) {
        return Reflection.invokeStringMethod(request, methodName, NO_TYPES);
    }

    private Object invoke(String methodName, String argument) {
        return Reflection.invokeMethod(request, methodName, STRING_TYPE, new Object[]{argument});
    }

    private int invokeInt(String methodName) {
        final Object value = invoke(methodName);
        // Any result that is not an Integer, null included, becomes -1.
        return value instanceof Integer ? (Integer) value : -1;
    }

    @Override
    public Object getAttribute(String attribute) {
        return invoke("getAttribute", attribute);
    }

    @Override
    public String getLocalAddr() {
        return invokeString("getLocalAddr");
    }

    @Override
    public int getLocalPort() {
        return invokeInt("getLocalPort");
    }

    @Override
    public String getMethod() {
        return invokeString("getMethod");
    }

    @Override
    public String getProtocol() {
        return invokeString("getProtocol");
    }

    @Override
    public String getAuthType() {
        return invokeString("getAuthType");
    }

    @Override
    public String getContextPath() {
        return invokeString("getContextPath");
    }

    @Override
    public String getRemoteAddr() {
        return invokeString("getRemoteAddr");
    }

    @Override
    public Integer getRemotePort() {
        // The int is autoboxed, so an unavailable port gives -1, not null.
        return invokeInt("getRemotePort");
    }

    @Override
    public String getRequestURI() {
        return invokeString("getRequestURI");
    }

    @Override
    public String getServletPath() {
        return invokeString("getServletPath");
    }

    @Override
    public StringBuffer getRequestURL() {
        final Object url = invoke("getRequestURL");
        return url instanceof StringBuffer ? (StringBuffer) url : null;
    }

    @Override
    public String getServerName() {
        return invokeString("getServerName");
    }

    @Override
    public String getParameter(String key) {
        // Until the flag is set, the host is not asked, so parsing the body for parameters cannot
        // consume it before the application reads it.
        if (!isCanGetParameter()) {
            return null;
        }
        final Object value = invoke("getParameter", key);
        return value instanceof String ? (String) value : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Enumeration<String> getParameterNames() {
        if (!isCanGetParameter()) {
            return null;
        }
        // The host's enumeration is returned as given, after an unchecked cast.
        return (Enumeration<String>) invoke("getParameterNames");
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, String[]> getParameterMap() {
        if (!isCanGetParameter()) {
            return null;
        }
        return (Map<String, String[]>) invoke("getParameterMap");
    }

    @Override
    public String getHeader(String key) {
        final Object value = invoke("getHeader", key);
        return value instanceof String ? (String) value : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Enumeration<String> getHeaderNames() {
        return (Enumeration<String>) invoke("getHeaderNames");
    }

    /**
     * 每个头取第一个值
     */
    @Override
    public Map<String, String> getHeaderMap() {
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        final Enumeration<String> names = getHeaderNames();
        // A null enumeration gives an empty map. For a header sent several times, only the value
        // getHeader returns is kept. Keys keep the host's spelling.
        while (null != names && names.hasMoreElements()) {
            final String name = names.nextElement();
            headers.put(name, getHeader(name));
        }
        return headers;
    }

    @Override
    public String getQueryString() {
        return invokeString("getQueryString");
    }

    @Override
    public Map<String, String> getServerContext() {
        return ApplicationModel.getApplicationInfo();
    }

    /**
     * web应用根目录在磁盘上的路径
     */
    @Override
    public String getAppBasePath() {
        final Object servletContext = invoke("getServletContext");
        // Asks the servlet context for the real path of "/"; a result that is not a String gives
        // null.
        final Object path = Reflection.invokeMethod(servletContext, "getRealPath", STRING_TYPE, new Object[]{"/"});
        return path instanceof String ? (String) path : null;
    }

    @Override
    public String getContentType() {
        return invokeString("getContentType");
    }

    /**
     * 经代理转发时取X-Forwarded-For中的第一个地址, 否则为对端地址
     */
    @Override
    public String getClientIp() {
        final String forwardedFor = getHeader("X-Forwarded-For");
        if (null != forwardedFor && forwardedFor.trim().length() != 0) {
            // Only the first comma-separated entry is kept, trimmed: "client, proxy1" gives
            // "client". A missing or blank header falls back to the peer address.
            return forwardedFor.split(",")[0].trim();
        }
        return getRemoteAddr();
    }

    @Override
    public String getCharacterEncoding() {
        return invokeString("getCharacterEncoding");
    }
}
