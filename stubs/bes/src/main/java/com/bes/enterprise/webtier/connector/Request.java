package com.bes.enterprise.webtier.connector;

import standin.HttpRequest;
import standin.RequestHead;

/**
 * A stand-in for the BES application server, used to run the bes module: the HTTP request read from
 * a connection, its body through the InputBuffer. Parameters are parsed on first use by
 * parseParameters, from the query and a form body.
 */
public class Request extends HttpRequest {

    public Request(RequestHead head) {
        super(head, new InputBuffer(head));
    }

    protected void parseParameters() {
        super.parseParameters();
    }
}
