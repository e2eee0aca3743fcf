// Stand-in for the org.zoolu SIP library, written from the app's calls: a client transaction.
// Over UDP the request is resent from T1 (500 ms), doubling up to T2 (4 s); with no final answer
// after TIMEOUT (Timer F, kept at 8 s) the listener gets onTransTimeout. An INVITE stops resending
// and waits without limit once a provisional answer arrives, and ACKs a non-2xx final answer itself.
package org.zoolu.sip.transaction;

import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipProviderListener;

public class TransactionClient implements SipProviderListener {

    public static final long T1 = 500;
    public static final long T2 = 4000;
    /**
     * RFC 3261 sets Timers B and F to 64*T1, which is 32 s; this stub gives up after 8 s.
     */
    public static final long TIMEOUT = 8000;

    public SipProvider provider;
    public Message request;
    public TransactionClientListener listener;
    public String branch;
    public boolean invite;
    public boolean proceeding = false;
    public boolean terminated = false;

    public TransactionClient(SipProvider provider, Message request, TransactionClientListener listener) {
        this.provider = provider;
        this.request = request;
        this.listener = listener;
        branch = request.getViaHeader().getBranch();
        invite = request.getMethod().equals("INVITE");
    }

    public Message getRequestMessage() {
        return request;
    }

    public void request() {
        provider.addSipProviderListener(branch, this);
        provider.sendMessage(request);
        Thread timer = new Thread() {
            public void run() {
                waitForAnswer();
            }
        };
        timer.setDaemon(true);
        timer.start();
    }

    void waitForAnswer() {
        boolean udp = provider.getDefaultTransport().equals("udp");
        long now = System.currentTimeMillis();
        long deadline = now + TIMEOUT, interval = T1, next = now + T1;
        boolean timedOut = false;
        synchronized (this) {
            while (!terminated && !provider.halted) {
                try {
                    if (proceeding) {
                        wait(1000);
                        continue;
                    }
                    now = System.currentTimeMillis();
                    if (now >= deadline) {
                        terminated = timedOut = true;
                        break;
                    }
                    if (udp && now >= next) {
                        provider.sendMessage(request);
                        interval = Math.min(interval * 2, T2);
                        next = now + interval;
                    }
                    wait(Math.max(1, Math.min(udp ? next : deadline, deadline) - now));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        provider.removeSipProviderListener(branch);
        if (timedOut && listener != null) listener.onTransTimeout(this);
    }

    /** Ends the transaction quietly: no more resends or callbacks. */
    public synchronized void terminate() {
        terminated = true;
        notifyAll();
    }

    public void onReceivedMessage(SipProvider p, Message resp) {
        int code = resp.getStatusCode();
        synchronized (this) {
            if (terminated) return;
            if (code < 200) {
                if (invite) proceeding = true;
            } else {
                // The transaction ends on the first final answer, with no Completed state (Timers
                // D and K of RFC 3261). A non-2xx answer to an INVITE that the server sends again
                // is therefore not ACKed a second time.
                terminated = true;
            }
            notifyAll();
        }
        if (invite && code >= 300) {
            Message ack = MessageFactory.createRequest(provider, "ACK", request.getRequestURI(),
                    resp.getHeader("To").getValue(), request.getHeader("From").getValue(),
                    request.getCallIdHeader().getCallId(), request.getCSeq());
            ack.setHeader(new Header("Via", request.getHeader("Via").getValue()));
            provider.sendMessage(ack);
        }
        if (listener == null) return;
        if (code < 200) listener.onTransProvisionalResponse(this, resp);
        else if (code < 300) listener.onTransSuccessResponse(this, resp);
        else listener.onTransFailureResponse(this, resp);
    }
}
