/*
 * Wraps a WebLogic IIOP request object so it can be read through the shared request accessors. The
 * object is held untyped and reached only by reflection. Its end point supplies the server
 * channel's address, port and protocol prefix, plus the remote channel's public address and port.
 * Its message input supplies the buffered bytes used as the body. Both lookups run once per
 * instance on the first matching getter, and thrown failures are ignored, leaving the field
 * defaults.
 */
package com.garsadex.lrasp.api.wrapper;

import com.garsadex.lrasp.api.ApplicationModel;
import com.garsadex.lrasp.api.Reflection;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class WeblogicIIOPRequest extends AbstractRequest {

    /**
     * Untyped handle; every value is taken from it through reflective method or field access.
     */
    private final Object iiopRequest;
    private String localAddr = "";
    private Integer localPort = -1;
    private String remoteAddr = "";
    private Integer remotePort = -1;
    /**
     * Starts as iiop, so getProtocol and getRequestURL still have a value when the end point is
     * null or its channel lookup throws.
     */
    private String protocol = "iiop";

    private boolean hasGetIpAndPort = false;
    private boolean hasAppendBody = false;

    public WeblogicIIOPRequest(final Object iiopRequest) {
        this.iiopRequest = iiopRequest;
    }

    @Override
    public Object getAttribute(String attribute) {
        return null;
    }

    private void fillingAddrAndPort() {
        if (hasGetIpAndPort) {
            return;
        }
        // The flag is set before the lookup, so a null end point or a failed call is not retried
        // by later getters.
        hasGetIpAndPort = true;
        final Object endPoint = Reflection.invokeMethod(iiopRequest, "getEndPoint", new Class[0]);
        if (null == endPoint) {
            return;
        }
        // Each step fetches its own server or remote channel and catches its own exceptions, so
        // one failing step does not stop the others.
        fillingLocalAddrAndPort(endPoint);
        fillingProtocol(endPoint);
        fillingRemoteAddrAndPort(endPoint);
    }

    private void fillingLocalAddrAndPort(Object endPoint) {
        try {
            // Local address and port both come from the end point's server channel.
            final Object serverChannel = Reflection.invokeMethod(endPoint, "getServerChannel", new Class[0]);
            this.localAddr = (String) Reflection.invokeMethod(serverChannel, "getAddress", new Class[0]);
            this.localPort = (Integer) Reflection.invokeMethod(serverChannel, "getPort", new Class[0]);
        } catch (Exception e) {
        }
    }

    @Override
    public String getLocalAddr() {
        fillingAddrAndPort();
        return localAddr;
    }

    @Override
    public int getLocalPort() {
        fillingAddrAndPort();
        return localPort;
    }

    @Override
    public String getMethod() {
        return null;
    }

    private void fillingProtocol(Object endPoint) {
        try {
            final Object serverChannel = Reflection.invokeMethod(endPoint, "getServerChannel", new Class[0]);
            this.protocol = (String) Reflection.invokeMethod(serverChannel, "getProtocolPrefix", new Class[0]);
        } catch (Exception ignored) {
        }
    }

    @Override
    public String getProtocol() {
        fillingAddrAndPort();
        return protocol;
    }

    @Override
    public String getAuthType() {
        return null;
    }

    @Override
    public String getContextPath() {
        return null;
    }

    private void fillingRemoteAddrAndPort(Object endPoint) {
        try {
            final Object remoteChannel = Reflection.invokeMethod(endPoint, "getRemoteChannel", new Class[0]);
            // Remote values use the remote channel's public address and port getters.
            this.remoteAddr = (String) Reflection.invokeMethod(remoteChannel, "getPublicAddress", new Class[0]);
            this.remotePort = (Integer) Reflection.invokeMethod(remoteChannel, "getPublicPort", new Class[0]);
        } catch (Exception ignored) {
        }
    }

    @Override
    public String getRemoteAddr() {
        fillingAddrAndPort();
        return remoteAddr;
    }

    @Override
    public Integer getRemotePort() {
        fillingAddrAndPort();
        return remotePort;
    }

    @Override
    public String getRequestURI() {
        return null;
    }

    @Override
    public String getServletPath() {
        return null;
    }

    @Override
    public StringBuffer getRequestURL() {
        fillingAddrAndPort();
        if (localAddr.length() == 0 || localPort == -1) {
            return new StringBuffer().append("Weblogic IIOP");
        }
        return new StringBuffer().append(protocol).append("://").append(localAddr).append(":").append(localPort);
    }

    @Override
    public String getServerName() {
        return null;
    }

    @Override
    public String getParameter(String key) {
        return null;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return null;
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return null;
    }

    @Override
    public String getHeader(String key) {
        return null;
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        return null;
    }

    @Override
    public Map<String, String> getHeaderMap() {
        return null;
    }

    @Override
    public String getQueryString() {
        return null;
    }

    @Override
    public Map<String, String> getServerContext() {
        return ApplicationModel.getApplicationInfo();
    }

    @Override
    public String getAppBasePath() {
        return null;
    }


    @Override
    public String getContentType() {
        return null;
    }

    @Override
    public String getClientIp() {
        return null;
    }

    @Override
    public String getCharacterEncoding() {
        return "UTF-8";
    }


    /**
     * Locates the message input's head buffer and appends its bytes from 0 to end as the body,
     * once per instance; any exception leaves the body untouched.
     */
    private void appendBuf() {
        if (hasAppendBody) {
            return;
        }
        hasAppendBody = true;
        try {
            Object head = null;
            Object delegate = null;
            Object rawInput = null;
            // If getMsgInput yields null, the getClass call below throws and the outer catch ends
            // the method.
            final Object msgInput = Reflection.invokeMethod(this.iiopRequest, "getMsgInput", new Class[0]);
            try {
                // First choice is a head field directly on the message input; a failed read falls
                // through to the class-based fallbacks.
                head = Reflection.getField(msgInput, "head");
            } catch (Exception e) {
            }
            if (head == null) {
                // the head buffer sits behind a delegate or raw input stream depending on the message input type
                final String msgInputClsName = msgInput.getClass().getSimpleName();
                // Only these two simple class names are searched further; any other class without
                // a direct head leaves head null, and nothing is appended.
                if (msgInputClsName.equals("IDLMsgInput")) {
                    delegate = Reflection.getSuperField(msgInput, "delegate");
                } else if (msgInputClsName.equals("IIOPInputStream")) {
                    rawInput = Reflection.getSuperField(msgInput, "rawInput");
                }
                if (null != delegate) {
                    // For an IDLMsgInput, the delegate's head is tried first; if that read throws,
                    // the delegate's inherited rawInput is used instead, giving the chain
                    // IDLMsgInput to delegate to rawInput to head.
                    try {
                        head = Reflection.getField(delegate, "head");
                    } catch (Exception e) {
                        rawInput = Reflection.getSuperField(delegate, "rawInput");
                    }
                }
                if (null != rawInput) {
                    // Reached for an IIOPInputStream directly, or for an IDLMsgInput whose
                    // delegate head read threw.
                    head = Reflection.getField(rawInput, "head");
                }
            }

            if (null != head) {
                // Only the first end bytes of buf are taken; end is read from the same head
                // object.
                byte[] buf = (byte[]) Reflection.getField(head, "buf");
                Integer end = (Integer) Reflection.getField(head, "end");
                appendBody(buf, 0, end);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Each body getter calls appendBuf first, so the parent body holds the message bytes before it
     * is read.
     */
    @Override
    public byte[] getBody() {
        appendBuf();
        return super.getBody();
    }

    @Override
    public String getStringBody() {
        appendBuf();
        return super.getStringBody();
    }

    @Override
    public synchronized List<String> getJsonBody() {
        appendBuf();
        return super.getJsonBody();
    }

    @Override
    public synchronized List<String> getXmlBody() {
        appendBuf();
        return super.getXmlBody();
    }

    @Override
    public ByteArrayOutputStream getBodyStream() {
        appendBuf();
        return super.getBodyStream();
    }

    /**
     * Does not call appendBuf, so the bytes are appended only if another body getter ran earlier
     * on this instance.
     */
    @Override
    public Object getCharReader() {
        return super.getCharReader();
    }
}
