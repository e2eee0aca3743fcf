// Stand-in for the org.zoolu SIP library, written from the app's calls: sends a CRLF keep-alive to
// the target every period over the provider's default transport until halt().
package org.zoolu.sip.provider;

import org.zoolu.net.SocketAddress;

public class SipKeepAlive extends Thread {

    public SipProvider provider;
    public SocketAddress target;
    public long period;
    public boolean stop = false;

    public SipKeepAlive(SipProvider provider, SocketAddress target, long period) {
        this.provider = provider;
        this.target = target;
        this.period = period;
        setDaemon(true);
        start();
    }

    public void run() {
        try {
            while (!stop) {
                provider.sendRaw(provider.getDefaultTransport(), target.getHost(), target.getPort(), "\r\n\r\n".getBytes());
                sleep(period);
            }
        } catch (InterruptedException e) {
        }
    }

    public void halt() {
        stop = true;
        interrupt();
    }
}
