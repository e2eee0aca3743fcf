// Stand-in for the org.zoolu SIP library, written from the app's calls: the top Via header.
package org.zoolu.sip.header;

public class ViaHeader extends Header {

    public ViaHeader(String value) {
        super("Via", value);
    }

    public String getBranch() {
        return getParameter("branch");
    }
}
