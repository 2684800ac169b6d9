package weblogic.iiop;

import weblogic.utils.io.Chunk;

/**
 * A stand-in for the WebLogic server, used to run the weblogic module: the input of one received
 * GIOP message, whole in head.
 */
public class IIOPInputStream {

    public final Chunk head;

    public IIOPInputStream(Chunk head) {
        this.head = head;
    }
}
