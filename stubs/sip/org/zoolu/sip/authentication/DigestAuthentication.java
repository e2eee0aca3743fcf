// Stand-in for the org.zoolu SIP library, written from the app's calls: answers a Digest
// challenge (WWW-Authenticate or Proxy-Authenticate) per RFC 2617 with MD5 and no qop.
package org.zoolu.sip.authentication;

import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DigestAuthentication {

    /**
     * The request again (CSeq+1, new branch) carrying the answer to the 401 (Authorization) or
     * 407 (Proxy-Authorization) challenge in resp.
     */
    public static Message createAuthorizedRequest(SipProvider provider, Message req, Message resp,
                                                  String username, String realm, String passwd) {
        boolean proxy = resp.getStatusCode() == 407;
        Header challenge = resp.getHeader(proxy ? "Proxy-Authenticate" : "WWW-Authenticate");
        Message next = MessageFactory.createRetryRequest(provider, req);
        next.setHeader(new Header(proxy ? "Proxy-Authorization" : "Authorization", getAuthorization(req.getMethod(),
                req.getRequestURI(), challenge.getValue(), username, realm, passwd)));
        return next;
    }

    /** The Authorization (or Proxy-Authorization) value for method and uri; realm null takes the challenge's. */
    public static String getAuthorization(String method, String uri, String challenge,
                                          String username, String realm, String passwd) {
        HashMap<String, String> p = new HashMap<String, String>();
        Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]+)").matcher(challenge);
        while (m.find()) p.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(2));
        if (realm == null) realm = p.containsKey("realm") ? p.get("realm") : "";
        String nonce = p.containsKey("nonce") ? p.get("nonce") : "";
        String ha1 = md5(username + ":" + realm + ":" + passwd);
        String ha2 = md5(method + ":" + uri);
        String value = "Digest username=\"" + username + "\", realm=\"" + realm + "\", nonce=\"" + nonce
                + "\", uri=\"" + uri + "\", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\", algorithm=MD5";
        if (p.containsKey("opaque")) value += ", opaque=\"" + p.get("opaque") + "\"";
        return value;
    }

    public static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
