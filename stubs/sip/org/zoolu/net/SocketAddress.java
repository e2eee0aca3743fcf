// Stand-in for the org.zoolu SIP library, written from the app's calls: a host and port pair.
package org.zoolu.net;

public class SocketAddress {

    public String host;
    public int port;

    public SocketAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
