package com.ibm.ws.webcontainer;

import com.ibm.ws.webcontainer.servlet.CacheServletWrapper;
import com.ibm.ws.webcontainer.srt.SRTServletRequest;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.wsspi.webcontainer.util.BufferedWriter;
import standin.HttpResponse;
import standin.RequestHead;
import standin.ResponseBody;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;

/**
 * A stand-in for the WebSphere application server, used to run the websphere module: takes one HTTP
 * request of a connection to the web application, the first time for a URI through WebApp, later
 * through the CacheServletWrapper kept for that URI, and finishes the response. The response body
 * gathers whole until then; its writer is a BufferedWriter.
 */
public class WebContainer {

    private final WebApp webApp;
    private final Map<String, CacheServletWrapper> cache = new HashMap<String, CacheServletWrapper>();

    public WebContainer(Servlet servlet) {
        this.webApp = new WebApp(servlet);
    }

    public void handleRequest(Socket socket) throws Exception {
        SRTServletRequest request = new SRTServletRequest(new RequestHead(socket, new BufferedInputStream(socket.getInputStream())));
        HttpResponse response = new HttpResponse(new ResponseBody(socket.getOutputStream(), true)) {
            protected Writer charWriter(OutputStream out) {
                return new BufferedWriter(out, getCharacterEncoding());
            }
        };
        CacheServletWrapper wrapper = cache.get(request.getRequestURI());
        try {
            if (wrapper != null) {
                wrapper.handleRequest(request, response);
            } else {
                webApp.handleRequest(request, response);
                cache.put(request.getRequestURI(), new CacheServletWrapper(webApp));
            }
        } finally {
            response.finish();
        }
    }
}
