// Stand-in for the org.zoolu SIP library, written from the app's calls: registration results;
// result is the status line text such as "200 OK" or "403 Forbidden", or "Timeout".
package org.zoolu.sip.call;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.message.Message;

public interface RegistrationClientListener {

    void onRegistrationSuccess(RegistrationClient rc, NameAddress target, NameAddress contact, String result, Message resp);

    void onRegistrationFailure(RegistrationClient rc, NameAddress target, NameAddress contact, String result, Message resp);
}
