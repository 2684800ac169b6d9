package weblogic.protocol;

/**
 * A stand-in for the WebLogic server, used to run the weblogic module: one side (address, port,
 * protocol) of a connection.
 */
public class ServerChannel {

    private final String address;
    private final int port;
    private final String protocolPrefix;

    public ServerChannel(String address, int port, String protocolPrefix) {
        this.address = address;
        this.port = port;
        this.protocolPrefix = protocolPrefix;
    }

    public String getAddress() { return address; }
    public int getPort() { return port; }
    public String getPublicAddress() { return address; }
    public int getPublicPort() { return port; }
    public String getProtocolPrefix() { return protocolPrefix; }
}
