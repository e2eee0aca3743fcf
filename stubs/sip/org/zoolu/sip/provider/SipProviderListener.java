// Stand-in for the org.zoolu SIP library, written from the app's calls: receives the messages that
// SipProvider matches to a listener key (a Via branch for responses, a Call-ID for requests).
package org.zoolu.sip.provider;

import org.zoolu.sip.message.Message;

public interface SipProviderListener {

    void onReceivedMessage(SipProvider provider, Message message);
}
