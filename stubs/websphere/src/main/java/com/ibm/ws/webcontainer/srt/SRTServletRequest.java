package com.ibm.ws.webcontainer.srt;

import standin.HttpRequest;
import standin.RequestHead;

/**
 * A stand-in for the WebSphere application server, used to run the websphere module: the HTTP
 * request read from a connection, its body through the SRTInputStream. Parameters are parsed on
 * first use by parseParameters, from the query and a form body.
 */
public class SRTServletRequest extends HttpRequest {

    public SRTServletRequest(RequestHead head) {
        super(head, new SRTInputStream(head));
    }

    protected void parseParameters() {
        super.parseParameters();
    }
}
