/*
 * Holds the state of one request, shared by the hooks and the detection modules. Subclasses supply
 * the host's request fields. This class adds the captured body, a flag for when parameters may be
 * read, the routed URL pattern, a cached copy of the parameters, the body stream and reader, and a
 * read trace. Read hooks append bytes to one in-memory buffer. getBody, getStringBody, getJsonBody
 * and getXmlBody all decode that same buffer, so they see only what the application has read so
 * far. The JSON and XML helpers flatten the body into leaf strings and give an empty list when
 * parsing fails.
 */
package com.garsadex.lrasp.api.wrapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garsadex.lrasp.api.HookUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 一次请求的统一视图: 请求信息由子类从宿主对象取得, 请求体由读请求流时的hook(HookUtils)或子类追加到这里.
 */
public abstract class AbstractRequest {

    /**
     * A single mapper shared by all requests, used here only for readTree.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * 应用已读到的请求体
     */
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    /**
     * 服务器解析完参数后由模块置为true; 之前读取参数会抢先消费请求体, 因此子类在此之前不向宿主取参数
     */
    private volatile boolean canGetParameter = false;

    private volatile String urlPattern;

    private volatile Map<String, String[]> completeParams;

    private InputStream inputStream;

    private volatile Object charReader;

    /**
     * One trace per request object, created with it and never replaced.
     */
    private final HookUtils.ReadTrace readTrace = new HookUtils.ReadTrace();

    public abstract Object getAttribute(String attribute);

    public abstract String getLocalAddr();

    public abstract int getLocalPort();

    public abstract String getMethod();

    public abstract String getProtocol();

    public abstract String getAuthType();

    public abstract String getContextPath();

    public abstract String getRemoteAddr();

    public abstract Integer getRemotePort();

    public abstract String getRequestURI();

    public abstract String getServletPath();

    public abstract StringBuffer getRequestURL();

    public abstract String getServerName();

    public abstract String getParameter(String key);

    public abstract Enumeration<String> getParameterNames();

    public abstract Map<String, String[]> getParameterMap();

    public abstract String getHeader(String key);

    public abstract Enumeration<String> getHeaderNames();

    public abstract Map<String, String> getHeaderMap();

    public abstract String getQueryString();

    public abstract Map<String, String> getServerContext();

    public abstract String getAppBasePath();

    public abstract String getContentType();

    public abstract String getClientIp();

    public abstract String getCharacterEncoding();

    /**
     * @return 请求URL的字符串形式, 取不到时为null
     */
    public String getRequestURLString() {
        final StringBuffer url = getRequestURL();
        // Keeps null from a subclass that cannot reach the URL instead of throwing.
        return null == url ? null : url.toString();
    }

    public boolean isCanGetParameter() {
        return canGetParameter;
    }

    public void setCanGetParameter(boolean canGetParameter) {
        this.canGetParameter = canGetParameter;
    }

    public String getUrlPattern() {
        return urlPattern;
    }

    /**
     * 框架路由到的url模式, 如struts2的"/admin/user.action"
     */
    public void setUrlPattern(String urlPattern) {
        this.urlPattern = urlPattern;
    }

    /**
     * 参数可读后第一次调用时复制一份参数表并保留, 之后宿主回收request对象也不影响; 参数尚不可读时返回null.
     */
    public Map<String, String[]> getCompleteParams() {
        // While getParameterMap returns null, for example before parameters may be read, the cache
        // stays null and is tried again on each call. The first non-null map is copied in
        // insertion order and never refreshed.
        if (null == completeParams) {
            final Map<String, String[]> parameterMap = getParameterMap();
            if (null != parameterMap) {
                completeParams = new LinkedHashMap<String, String[]>(parameterMap);
            }
        }
        return completeParams;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * 请求体所在的流
     */
    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * 应用以字符方式读取请求体时的reader, 以字节方式读取时为null
     */
    public Object getCharReader() {
        return charReader;
    }

    public void setCharReader(Object charReader) {
        this.charReader = charReader;
    }

    /**
     * 供HookUtils记录本请求上的读调用, 以免嵌套的读调用重复追加请求体
     */
    public HookUtils.ReadTrace getReadTrace() {
        return readTrace;
    }

    public void appendBody(byte[] buf, int off, int len) {
        // Locks on the buffer so appends from concurrent reads and snapshot copies do not
        // interleave.
        synchronized (body) {
            body.write(buf, off, len);
        }
    }

    public byte[] getBody() {
        synchronized (body) {
            // Returns a copy, so later appends do not change an array already handed out.
            return body.toByteArray();
        }
    }

    public ByteArrayOutputStream getBodyStream() {
        // The live buffer itself, not a snapshot like getBody.
        return body;
    }

    /**
     * 按请求的字符编码(未设置或不支持时用UTF-8)解码请求体
     */
    public String getStringBody() {
        final byte[] bytes = getBody();
        final String encoding = getCharacterEncoding();
        if (null != encoding) {
            // An unknown encoding name falls through to UTF-8: with "x-unknown" the bytes are
            // decoded as UTF-8.
            try {
                return new String(bytes, encoding);
            } catch (UnsupportedEncodingException ignored) {
            }
        }
        return new String(bytes, HookUtils.UTF_8);
    }

    /**
     * @return 请求体为JSON时的全部叶子值(按出现顺序), 不是JSON时为空列表
     */
    public synchronized List<String> getJsonBody() {
        final List<String> values = new ArrayList<String>();
        final String stringBody = getStringBody();
        try {
            // An empty body is not parsed. A readTree failure is swallowed, so non-JSON text gives
            // an empty list.
            if (stringBody.length() != 0) {
                addJsonValues(MAPPER.readTree(stringBody), values);
            }
        } catch (Exception ignored) {
        }
        return values;
    }

    /**
     * @return 请求体为XML时的全部文本和属性值(按出现顺序), 不是XML时为空列表
     */
    public synchronized List<String> getXmlBody() {
        final List<String> values = new ArrayList<String>();
        final byte[] bytes = getBody();
        try {
            if (bytes.length != 0) {
                // A new factory for each call; no parser state is shared between requests.
                final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // 不解析DOCTYPE, 请求体中的外部实体不会被加载
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                final DocumentBuilder builder = factory.newDocumentBuilder();
                // 不是XML时只抛出异常, 不向应用的stderr打印
                builder.setErrorHandler(new DefaultHandler());
                addXmlValues(builder.parse(new ByteArrayInputStream(bytes)), values);
            }
        } catch (Exception ignored) {
        }
        return values;
    }

    private static void addJsonValues(JsonNode node, List<String> values) {
        if (null == node) {
            return;
        }
        // Objects and arrays are recursed into. For objects only the values are kept, not the
        // keys: {"a":[1,"x",null],"b":true} gives ["1","x","true"]; JSON null is skipped.
        if (node.isContainerNode()) {
            final Iterator<JsonNode> elements = node.elements();
            while (elements.hasNext()) {
                addJsonValues(elements.next(), values);
            }
        } else if (!node.isNull()) {
            values.add(node.asText());
        }
    }

    private static void addXmlValues(Node node, List<String> values) {
        // Attributes come before child content. The document node has no attributes, so the null
        // check is needed for it.
        final NamedNodeMap attributes = node.getAttributes();
        if (null != attributes) {
            for (int i = 0; i < attributes.getLength(); i++) {
                values.add(attributes.item(i).getNodeValue());
            }
        }
        if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            // Text is trimmed and whitespace-only nodes are dropped: <a k="v"> hi <b>x</b></a>
            // gives ["v", "hi", "x"].
            final String text = node.getNodeValue().trim();
            if (text.length() != 0) {
                values.add(text);
            }
        }
        for (Node child = node.getFirstChild(); null != child; child = child.getNextSibling()) {
            addXmlValues(child, values);
        }
    }
}
