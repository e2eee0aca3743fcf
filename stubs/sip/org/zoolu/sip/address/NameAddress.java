// Stand-in for the org.zoolu SIP library, written from the app's calls: an address as used in
// To, From and Contact headers, printed as <sip:...>.
package org.zoolu.sip.address;

public class NameAddress {

    public SipURL url;

    /** Takes "user@host:port", "sip:...", "<sip:...>" or "Name <sip:...>". */
    public NameAddress(String address) {
        int lt = address.indexOf('<');
        if (lt >= 0) address = address.substring(lt + 1, address.indexOf('>', lt));
        url = new SipURL(address);
    }

    public NameAddress(SipURL url) {
        this.url = url;
    }

    public SipURL getAddress() {
        return url;
    }

    public String toString() {
        return "<" + url + ">";
    }
}
