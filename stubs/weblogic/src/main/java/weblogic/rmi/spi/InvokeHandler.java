package weblogic.rmi.spi;

/**
 * A stand-in for the WebLogic server, used to run the weblogic module: the target a remote call is
 * handed to.
 */
public interface InvokeHandler {

    void invoke(InboundRequest request) throws Exception;
}
