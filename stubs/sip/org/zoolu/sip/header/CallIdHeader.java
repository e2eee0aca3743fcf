// Stand-in for the org.zoolu SIP library, written from the app's calls: the Call-ID header.
package org.zoolu.sip.header;

public class CallIdHeader extends Header {

    public CallIdHeader(String value) {
        super("Call-ID", value);
    }

    public String getCallId() {
        return value.trim();
    }
}
