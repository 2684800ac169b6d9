/*
 * Wraps a WebLogic T3 socket object, together with the chunk holding its request bytes, so T3
 * traffic can be read through the shared request accessors. The protocol name and socket details
 * are fetched together by reflection on the first network getter. The body is copied from the
 * chunk's buffer on the first body getter. Each lookup runs once per instance and swallows
 * failures, leaving the field defaults; HTTP-specific getters return null.
 */
package com.garsadex.lrasp.api.wrapper;

import com.garsadex.lrasp.api.ApplicationModel;
import com.garsadex.lrasp.api.Reflection;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class WeblogicT3Request extends AbstractRequest {


    /**
     * Reflective source of the protocol name, through getRealProtocolName, and of the socket,
     * through its socket field read with getSuperField.
     */
    private final Object socketT3;
    /**
     * Holds the buf and end fields that appendBuf reads; the constructor stores both handles
     * without checks.
     */
    private final Object chunkList;
    private String localAddr = "";
    private Integer localPort = -1;
    private String remoteAddr = "";
    private Integer remotePort = -1;
    private String protocol = "";

    private boolean hasGetAddrAndPort = false;
    private boolean hasAppendBody = false;

    public WeblogicT3Request(Object socketT3, Object chunkList) {
        this.socketT3 = socketT3;
        this.chunkList = chunkList;
    }

    @Override
    public Object getAttribute(String attribute) {
        return null;
    }

    private void fillingAddrAndPort() {
        if (hasGetAddrAndPort) {
            return;
        }
        hasGetAddrAndPort = true;
        // Protocol is looked up before the socket, so it is set even when no socket is found or
        // reading it throws.
        fillingProtocol(this.socketT3);
        try {
            Socket socket = (Socket) Reflection.getSuperField(this.socketT3, "socket");
            if (null == socket) {
                return;
            }
            fillingLocalAddrAndPort(socket);
            fillingRemoteAddrAndPort(socket);
        } catch (Exception e) {
            return;
        }
    }

    private void fillingLocalAddrAndPort(Socket socket) {
        try {
            this.localAddr = socket.getLocalAddress().getHostAddress();
            this.localPort = socket.getLocalPort();
        } catch (Exception ignored) {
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

    private void fillingProtocol(Object socketT3) {
        // A null result is replaced with an empty string, so getProtocol returns an empty string
        // instead of null.
        protocol = Reflection.invokeStringMethod(socketT3, "getRealProtocolName", new Class[0]);
        if (null == protocol) {
            protocol = "";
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

    private void fillingRemoteAddrAndPort(Socket socket) {
        try {
            this.remoteAddr = socket.getInetAddress().getHostAddress();
            this.remotePort = socket.getPort();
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
            return new StringBuffer().append("Weblogic T3");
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
     * Appends bytes 0 to end of the chunk's buf, once per instance; a failed field read, including
     * a null end, appends nothing.
     */
    private void appendBuf() {
        if (hasAppendBody) {
            return;
        }
        hasAppendBody = true;
        try {
            byte[] buf = (byte[]) Reflection.getField(this.chunkList, "buf");
            Integer end = (Integer) Reflection.getField(this.chunkList, "end");
            appendBody(buf, 0, end);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Each body getter calls appendBuf first, so the inherited body holds the chunk bytes before
     * it is read.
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
     * Does not call appendBuf, so the chunk bytes are appended only if another body getter ran
     * earlier on this instance.
     */
    @Override
    public Object getCharReader() {
        return super.getCharReader();
    }
}
