package weblogic.iiop;

import weblogic.rmi.spi.InboundRequest;

/**
 * A stand-in for the WebLogic server, used to run the weblogic module: a GIOP message received on
 * an IIOP connection.
 */
public class InboundRequestImpl implements InboundRequest {

    private final EndPoint endPoint;
    private final IIOPInputStream msgInput;

    public InboundRequestImpl(EndPoint endPoint, IIOPInputStream msgInput) {
        this.endPoint = endPoint;
        this.msgInput = msgInput;
    }

    public EndPoint getEndPoint() { return endPoint; }
    public IIOPInputStream getMsgInput() { return msgInput; }
}
