package weblogic.rmi.spi;

/**
 * A stand-in for the WebLogic server, used to run the weblogic module: a remote call received on a
 * connection.
 */
public interface InboundRequest {

    Object getEndPoint();

    Object getMsgInput();
}
