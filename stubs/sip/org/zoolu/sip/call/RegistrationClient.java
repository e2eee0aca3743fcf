// Stand-in for the org.zoolu SIP library, written from the app's calls: REGISTERs with the
// registrar through the provider, answers one Digest challenge per attempt, carries the values of
// setOpcode as headers, and registers again at half the expiry time until halt(). Answers to
// unregister() are not reported.
package org.zoolu.sip.call;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.authentication.DigestAuthentication;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

public class RegistrationClient implements TransactionClientListener {

    public SipProvider provider;
    public SipURL registrar;
    public NameAddress target, from, contact;
    public String username, realm, passwd;
    public RegistrationClientListener listener;
    public String[] opcodeHeaders = null;
    public Message lastRequest = null;
    public boolean active = false;
    public boolean authTried = false;
    public int expires = 3600;
    public int renewals = 0;

    public RegistrationClient(SipProvider provider, SipURL registrar, NameAddress to, NameAddress from,
                              String username, String realm, String passwd, RegistrationClientListener listener) {
        this.provider = provider;
        this.registrar = registrar;
        this.target = to;
        this.from = from;
        this.username = username;
        this.realm = realm;
        this.passwd = passwd;
        this.listener = listener;
        contact = new NameAddress(new SipURL(username, provider.getViaAddress() + ":" + provider.getPort()));
    }

    public void setOpcode(String opcode, String ptime, String spmp, String mparam, String deviceId, String dbVersion) {
        opcodeHeaders = new String[]{"opcode", opcode, "ptime", ptime, "spmp", spmp, "mparam", mparam,
                "deviceid", deviceId, "dbver", dbVersion};
    }

    public void register(int expires) {
        this.expires = expires;
        active = expires > 0;
        send(expires);
    }

    public void unregister() {
        send(0);
    }

    public void halt() {
        active = false;
    }

    synchronized void send(int exp) {
        Message req;
        if (lastRequest == null) {
            req = MessageFactory.createMessageRequest(provider, target, from, "REGISTER", null, null);
            req.firstLine = "REGISTER " + registrar + " SIP/2.0";
            req.setHeader(new Header("Contact", contact.toString()));
            for (int i = 0; opcodeHeaders != null && i < opcodeHeaders.length; i += 2) {
                req.addHeader(new Header(opcodeHeaders[i], String.valueOf(opcodeHeaders[i + 1])), false);
            }
        } else {
            req = MessageFactory.createRetryRequest(provider, lastRequest);
            req.removeHeader("Authorization");
            req.removeHeader("Proxy-Authorization");
        }
        req.setHeader(new Header("Expires", String.valueOf(exp)));
        lastRequest = req;
        authTried = false;
        new TransactionClient(provider, req, this).request();
    }

    boolean reported(TransactionClient tc) {
        return active && !tc.getRequestMessage().getHeader("Expires").getValue().equals("0");
    }

    public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
    }

    public void onTransSuccessResponse(TransactionClient tc, Message resp) {
        if (!reported(tc)) return;
        listener.onRegistrationSuccess(this, target, contact, resp.getStatusLine(), resp);
        final int renewal;
        synchronized (this) {
            renewal = ++renewals;
        }
        Thread renew = new Thread() {
            public void run() {
                try {
                    // Renewal waits half the expiry this client asked for. The expiry the
                    // registrar grants in the 200 OK (in Contact or Expires) is not read, whereas
                    // RFC 3261 has the client refresh by the interval the registrar grants.
                    Thread.sleep(expires * 500L);
                } catch (InterruptedException e) {
                    return;
                }
                if (active && renewal == renewals) send(expires);
            }
        };
        renew.setDaemon(true);
        renew.start();
    }

    public void onTransFailureResponse(TransactionClient tc, Message resp) {
        int code = resp.getStatusCode();
        synchronized (this) {
            if ((code == 401 || code == 407) && !authTried && tc.getRequestMessage() == lastRequest) {
                lastRequest = DigestAuthentication.createAuthorizedRequest(provider, lastRequest, resp, username, realm, passwd);
                authTried = true;
                new TransactionClient(provider, lastRequest, this).request();
                return;
            }
        }
        if (reported(tc)) listener.onRegistrationFailure(this, target, contact, resp.getStatusLine(), resp);
    }

    public void onTransTimeout(TransactionClient tc) {
        if (reported(tc)) listener.onRegistrationFailure(this, target, contact, "Timeout", null);
    }
}
