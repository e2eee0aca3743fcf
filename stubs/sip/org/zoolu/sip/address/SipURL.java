// Stand-in for the org.zoolu SIP library, written from the app's calls: a sip: URL with an
// optional user part; the port is 5060 when none is given.
package org.zoolu.sip.address;

public class SipURL {

    public String user = null;
    public String host;
    public int port = -1;

    /** Takes "host", "host:port" or "user@host:port", with or without "sip:" and ";params". */
    public SipURL(String url) {
        url = url.trim();
        if (url.toLowerCase().startsWith("sip:")) url = url.substring(4);
        if (url.indexOf(';') >= 0) url = url.substring(0, url.indexOf(';'));
        int at = url.lastIndexOf('@');
        if (at >= 0) {
            user = url.substring(0, at);
            url = url.substring(at + 1);
        }
        setHostPort(url);
    }

    public SipURL(String user, String hostport) {
        this.user = user;
        setHostPort(hostport);
    }

    private void setHostPort(String hostport) {
        int colon = hostport.lastIndexOf(':');
        if (colon > 0 && hostport.indexOf(':') == colon) {
            host = hostport.substring(0, colon);
            port = Integer.parseInt(hostport.substring(colon + 1).trim());
        } else {
            host = hostport;
        }
    }

    public String getUserName() {
        return user;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port > 0 ? port : 5060;
    }

    public String toString() {
        String s = "sip:";
        if (user != null && user.length() > 0) s += user + "@";
        s += host;
        if (port > 0) s += ":" + port;
        return s;
    }
}
