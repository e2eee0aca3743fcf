// Stand-in for the org.zoolu SIP library, written from the app's calls: builds requests (new,
// in-dialog, retried with CSeq+1) and responses.
package org.zoolu.sip.message;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.provider.SipProvider;

public class MessageFactory {

    /** A new request to "to": fresh Call-ID, From tag, CSeq 1 and Via branch. */
    public static Message createMessageRequest(SipProvider provider, NameAddress to, NameAddress from,
                                               String method, String contentType, String body) {
        String user = from.getAddress().getUserName();
        Message m = createRequest(provider, method, to.getAddress().toString(), to.toString(),
                from + ";tag=" + SipProvider.pickTag(),
                SipProvider.pickTag() + SipProvider.pickTag() + "@" + provider.getViaAddress(), 1);
        m.addHeader(new Header("Contact", "<sip:" + (user == null ? "" : user + "@")
                + provider.getViaAddress() + ":" + provider.getPort() + ">"), false);
        m.setBody(contentType, body);
        return m;
    }

    /** ACK or BYE inside the dialog that "resp" (a 2xx to "invite") set up. */
    public static Message createDialogRequest(SipProvider provider, Message invite, Message resp,
                                              String method, int cseq) {
        String uri = invite.getRequestURI();
        // Record-Route in resp is not read, so the request carries no Route headers and goes
        // straight to the Contact. RFC 3261 builds the dialog's route set from Record-Route.
        if (resp.hasHeader("Contact")) uri = new NameAddress(resp.getHeader("Contact").getValue()).getAddress().toString();
        return createRequest(provider, method, uri, resp.getHeader("To").getValue(),
                invite.getHeader("From").getValue(), invite.getCallIdHeader().getCallId(), cseq);
    }

    /** The same request again with CSeq+1 and a new branch (auth retry, registration refresh). */
    public static Message createRetryRequest(SipProvider provider, Message req) {
        Message m = new Message(req.toString());
        m.setHeader(new Header("Via", via(provider)));
        m.setHeader(new Header("CSeq", (req.getCSeq() + 1) + " " + req.getMethod()));
        return m;
    }

    public static Message createResponse(Message req, int code, String reason) {
        Message m = new Message();
        m.firstLine = "SIP/2.0 " + code + " " + reason;
        for (Header h : req.headers) {
            if (h.getName().equalsIgnoreCase("Via")) m.addHeader(h, false);
        }
        String to = req.getHeader("To").getValue();
        if (!req.getHeader("To").hasParameter("tag")) to += ";tag=" + SipProvider.pickTag();
        // Record-Route is not copied into the response, though RFC 3261 has a UAS copy it into
        // responses that set up a dialog.
        m.addHeader(req.getHeader("From"), false);
        m.addHeader(new Header("To", to), false);
        m.addHeader(req.getHeader("Call-ID"), false);
        m.addHeader(req.getHeader("CSeq"), false);
        m.remoteHost = req.remoteHost;
        m.remotePort = req.remotePort;
        m.transport = req.transport;
        return m;
    }

    public static Message createRequest(SipProvider provider, String method, String uri, String to,
                                 String from, String callId, int cseq) {
        Message m = new Message();
        m.firstLine = method + " " + uri + " SIP/2.0";
        m.addHeader(new Header("Via", via(provider)), false);
        m.addHeader(new Header("Max-Forwards", "70"), false);
        m.addHeader(new Header("To", to), false);
        m.addHeader(new Header("From", from), false);
        m.addHeader(new Header("Call-ID", callId), false);
        m.addHeader(new Header("CSeq", cseq + " " + method), false);
        return m;
    }

    static String via(SipProvider provider) {
        return "SIP/2.0/" + provider.getDefaultTransport().toUpperCase() + " " + provider.getViaAddress()
                + ":" + provider.getPort() + ";rport;branch=" + SipProvider.pickBranch();
    }
}
