/*
 * Adapts a Java RMI transport connection to the request wrapper model, so RMI calls expose the
 * same accessors as other requests. Network details and body bytes are read by reflection the
 * first time a related getter runs. Each read is guarded by a flag so it happens once per
 * instance, and lookup failures are swallowed so getters fall back to the field defaults.
 * HTTP-only accessors return null, and server context comes from ApplicationModel.
 */
package com.garsadex.lrasp.api.wrapper;

import com.garsadex.lrasp.api.ApplicationModel;
import com.garsadex.lrasp.api.Reflection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import sun.rmi.transport.Connection;

public class JavaRmiRequest extends AbstractRequest {

    /**
     * Source of both the socket, read from its socket field, and the request bytes, read from its
     * input stream's buffer.
     */
    private final Connection tcpConnection;
    private String localAddr = "";
    private Integer localPort = -1;
    private String remoteAddr = "";
    private Integer remotePort = -1;
    private String protocol = "";

    /**
     * Set before the lookup runs, so a failed lookup is not retried and later getters keep the
     * defaults.
     */
    private boolean hasGetAddrAndPort = false;
    private boolean hasAppendBody = false;


    public JavaRmiRequest(final Connection tcpConnection) {
        this.tcpConnection = tcpConnection;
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
        // Protocol is set first, so getProtocol yields rmi even when the socket lookup below fails
        // or finds no socket.
        fillingProtocol();
        try {
            // A missing socket leaves the empty address and the -1 port in place.
            Socket socket = (Socket) Reflection.getField(this.tcpConnection, "socket");
            if (null == socket) {
                return;
            }
            // Each helper catches its own exceptions, so a failed local lookup still lets the
            // remote values fill in.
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

    private void fillingRemoteAddrAndPort(Socket socket) {
        try {
            this.remoteAddr = socket.getInetAddress().getHostAddress();
            this.remotePort = socket.getPort();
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

    private void fillingProtocol() {
        protocol = "rmi";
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
            return new StringBuffer().append("Java RMI");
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
     * Copies bytes 0 to count of the stream's internal buf array into the body via appendBody,
     * once per instance; on any failure, including a null count, nothing is appended.
     */
    private void appendBuf() {
        if (hasAppendBody) {
            return;
        }
        hasAppendBody = true;
        try {
            final InputStream inputStream = this.tcpConnection.getInputStream();
            // Both fields are read by reflection from the stream the connection returns, so this
            // depends on that stream's class having fields named buf and count.
            byte[] buf = (byte[]) Reflection.getField(inputStream, "buf");
            Integer count = (Integer) Reflection.getField(inputStream, "count");
            appendBody(buf, 0, count);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Each body getter calls appendBuf first, so the inherited body is filled before the parent
     * reads it.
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
