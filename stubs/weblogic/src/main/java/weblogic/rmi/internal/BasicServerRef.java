package weblogic.rmi.internal;

import weblogic.rmi.spi.InboundRequest;
import weblogic.rmi.spi.InvokeHandler;

/**
 * A stand-in for the WebLogic server, used to run the weblogic module: hands a received remote call
 * to its target.
 */
public class BasicServerRef {

    public void handleRequest(InboundRequest request, InvokeHandler handler) throws Exception {
        handler.invoke(request);
    }
}
