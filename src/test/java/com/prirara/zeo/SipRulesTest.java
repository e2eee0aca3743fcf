/*
 * Plain JUnit tests of how the SIP clients handle replies, with no Android runtime. A Heard
 * callback keeps the last status and text a client reports, and SipRegister and SipBalance are fed
 * hand-built Message objects. The register test sets the transport mode and an m-param on the
 * DataObject singleton before building its client. Each client is shut down at the end of its
 * test.
 */
package com.prirara.zeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prirara.zeo.service.DataObject;
import com.prirara.zeo.sip.SipBalance;
import com.prirara.zeo.sip.SipCallBack;
import com.prirara.zeo.sip.SipRegister;
import com.prirara.zeo.utils.Helper;

import org.junit.Test;
import org.zoolu.sip.message.Message;

/** The rules that registration and balance rest on, without Android. */
public class SipRulesTest {

    /** Keeps the last code and text a client reports. */
    static class Heard implements SipCallBack {
        int code;
        String text;
        /**
         * Both registration and balance replies land in code and text; the other callbacks drop
         * what they get.
         */
        public void registrationCallback(int status, String provider, String balance, String address) { code = status; text = balance; }
        public void udpBalanceCallback(int status, String balance) { code = status; text = balance; }
        public void callStatusCallback(int status, int line, String number, int duration, String callid) { }
        public void connectedTime(long time) { }
        public void udpSmOutCallback(int status, String outbound) { }
        public void udpFethCallback(int status, String si, String hd, String ft, String ptime, String dbver, String btype) { }
    }

    @Test
    public void registrationFailuresBecomeWrongPasswordTimeoutServerErrorOrUnknownError() {
        DataObject.getDataObjectInstance().setTransportMode("udp");
        DataObject.getDataObjectInstance().setMparam("udp:001:nnarsg:16:251");
        Heard heard = new Heard();
        SipRegister register = new SipRegister("1001", "secret", "voip.test", "127.0.0.1:9", "222123", "", heard, "38", null);
        String[] reasons = {"403 Forbidden", "404 Not Found", "Timeout", "408 Request Timeout", "500 Server Internal Error", "520 Expired", "523 Blocked", "503 Service Unavailable"};
        // 403 and 404 give 3011, both timeouts give 3012, 500 gives 3020 and 503 gives 3021, while
        // 520 and 523 come through as their own numbers.
        int[] codes = {3011, 3011, 3012, 3012, 3020, 520, 523, 3021};
        for (int i = 0; i < reasons.length; i++) {
            // Each call gets the reason text and a reply made of the status line alone, with no
            // headers.
            register.onRegistrationFailure(null, null, null, reasons[i], new Message("SIP/2.0 " + reasons[i] + "\r\n\r\n"));
            assertEquals(reasons[i], codes[i], heard.code);
        }
        register.shutdown();
    }

    @Test
    public void aBalanceReplyShowsItsFirstNumberToFourPlacesAndErrorTextsShowNothing() {
        Heard heard = new Heard();
        SipBalance balance = new SipBalance(heard);
        balance.onTransSuccessResponse(null, new Message("SIP/2.0 200 OK\r\nbalance: USD 12.34567 left\r\n\r\n"));
        // 12.34567 is rounded to four places as 12.3457, and the words around the number are
        // dropped.
        assertEquals("$ 12.3457", heard.text);
        balance.onTransSuccessResponse(null, new Message("SIP/2.0 200 OK\r\nbalance: Invalid user 1001\r\n\r\n"));
        // Error text gives status 4000 and an empty text, even though it holds the number 1001.
        assertEquals(4000, heard.code);
        assertEquals("", heard.text);
        balance.shutdown();
    }

    @Test
    public void outboundsAreIpv4AddressesWithAPort() {
        // An address must be four dotted parts of at most 255 followed by a port, so a missing
        // port, 256 or a host name fails.
        assertTrue(Helper.validateIpAddress.matcher("127.0.0.1:5060").matches());
        assertFalse(Helper.validateIpAddress.matcher("127.0.0.1").matches());
        assertFalse(Helper.validateIpAddress.matcher("256.0.0.1:5060").matches());
        assertFalse(Helper.validateIpAddress.matcher("voip.test:5060").matches());
        assertFalse(Helper.validateIpAddress.matcher("invalid").matches());
    }
}
