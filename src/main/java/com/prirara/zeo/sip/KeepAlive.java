/*
 * Sends SIP keep-alive traffic from a provider to its outbound proxy's host and port at a fixed
 * interval, until close halts it.
 */
package com.prirara.zeo.sip;

import org.zoolu.net.SocketAddress;
import org.zoolu.sip.provider.SipKeepAlive;
import org.zoolu.sip.provider.SipProvider;

public class KeepAlive extends Thread {

    public SipKeepAlive keepAlive;

    public KeepAlive(SipProvider provider, long keepAliveSeconds){
        SocketAddress target = new SocketAddress(provider.getOutboundProxy().getHost(), provider.getOutboundProxy().getPort());
        // Seconds become milliseconds here, so 30 gives 30000.
        keepAlive = new SipKeepAlive(provider, target, keepAliveSeconds * 1000);
    }

    public void close(){
        keepAlive.halt();
    }

}
