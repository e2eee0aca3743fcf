/*
 * Wraps an existing SSLSocketFactory so the sockets it creates are limited to TLSv1.1 and TLSv1.2.
 * The two cipher-suite queries and all five createSocket overloads delegate to the wrapped
 * factory. Each createSocket result then passes through enableTLSOnSocket before it is returned.
 * The protocol list changes only when the delegate returns an SSLSocket whose supported protocols
 * name one of those two versions; any other socket comes back as the delegate made it.
 */
package com.prirara.zeo.media.sslAudio;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TLSSocketFactory extends SSLSocketFactory {
    /**
     * Delegate that creates the sockets and supplies the cipher suites; the constructor sets it.
     */
    public SSLSocketFactory internalSSLSocketFactory;

    public TLSSocketFactory(SSLSocketFactory factory) {
        this.internalSSLSocketFactory = factory;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return internalSSLSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()  {
        return internalSSLSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLSOnSocket( internalSSLSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLSOnSocket( internalSSLSocketFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLSOnSocket( internalSSLSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLSOnSocket( internalSSLSocketFactory.createSocket(address, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLSOnSocket( internalSSLSocketFactory.createSocket(s, host, port, autoClose));
    }

    /**
     * Static, so it also works on sockets made elsewhere. A null or plain Socket is returned
     * untouched; for an SSLSocket the enabled protocols are replaced, not extended, with TLSv1.1
     * and TLSv1.2.
     */
    public static Socket enableTLSOnSocket(Socket socket) {
        if(socket != null && (socket instanceof SSLSocket)) {
            if(isTLSServerEnabled((SSLSocket) socket)) {
                ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
            }
        }
        return socket;
    }

    /**
     * Returns true at the first supported protocol equal to TLSv1.1 or TLSv1.2, and false once the
     * whole list has been scanned without a match.
     */
    public static boolean isTLSServerEnabled(SSLSocket sslSocket) {

        System.out.println("__prova__ :: " + sslSocket.getSupportedProtocols().toString());

        for(String protocol : sslSocket.getSupportedProtocols()) {
            if(protocol.equals("TLSv1.1") || protocol.equals("TLSv1.2")) {
                return true;
            }
        }
        return false;
    }

}
