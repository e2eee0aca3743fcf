package com.prirara.zeo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.prirara.zeo.phone.Phone;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loginReachesTheDialerWithTheOperatorsHeaderAndFooterAndStaysLoggedInUntilLogout() throws Exception {
        Phone phone = StandIn.phone();
        String dialer = StandIn.login(phone, "123", "1001", "secret");
        assertTrue(dialer, dialer.contains("== MainActivity"));
        assertTrue(dialer, dialer.contains("brandname: Zeo Test"));
        assertTrue(dialer, dialer.contains("footer: www.zeo.test"));
        // the next start goes straight to the dialer, until logout
        assertTrue(phone.run("tap shutdown"), phone.current() == null);
        phone.run("launch");
        String again = phone.run("wait 3000");
        assertTrue(again, again.contains("== MainActivity"));
        String login = phone.run("tap logout");
        assertTrue(login, login.contains("== StartActivity"));
        // The login screen comes back filled from the saved opcode and user name, with the
        // password shown masked.
        assertTrue(login, login.contains("opcode: 123\nusername: 1001\npassword: ******\n"));
        // the saved credentials log in again
        String dialer2 = phone.run("tap login") + phone.run("wait 2000");
        assertTrue(dialer2, dialer2.contains("== MainActivity"));
    }

    @Test
    public void loginAsksForMissingFieldsAndRefusesOpcodesOfSevenCharacters() throws Exception {
        // a saved user name without a saved opcode still opens the login screen
        Map<String, String> saved = new HashMap<>();
        saved.put("PREF_USER_NAME", "1001");
        Phone phone = StandIn.phone(saved);
        // The splash screen has to hand over to the login screen before the taps below reach it.
        phone.run("wait 2500");
        String s = phone.run("tap login");
        assertTrue(s, s.contains("message: Please enter opcode !"));
        phone.run("dialog OK");
        phone.run("type opcode 123");
        s = phone.run("tap login");
        assertTrue(s, s.contains("message: Please enter credentials !"));
        phone.run("dialog OK");
        phone.run("type username 1001");
        phone.run("type password secret");
        // A seven-character opcode is refused on the phone, so the toast appears and no lookup
        // reaches the server.
        s = attempt(phone, "1234567", 5200);
        assertTrue(s, s.contains("[toast] Invalid Opcode !!"));
        assertTrue(s, phone.run("show").contains("== StartActivity"));
        // Lookups go out with 222 ahead of the opcode, as 222999 shows in the next test, so a
        // missing 2221234567 means no lookup was sent for this opcode.
        assertFalse(StandIn.output.toString(), StandIn.output.toString().contains("2221234567"));
    }

    @Test
    public void anUnknownOpcodeIsInvalidAndASilentOutboundTimesOut() throws Exception {
        Phone phone = StandIn.phone();
        phone.run("wait 2500");
        phone.run("type username 1001");
        phone.run("type password secret");
        String s = attempt(phone, "999", 2000);
        // The single exclamation mark before the newline tells this toast apart from the
        // seven-character one, which has two.
        assertTrue(s, s.contains("[toast] Invalid Opcode !\n"));
        // Opcode 124 gets an outbound that does not answer, so the 9500 wait has to outlast the
        // app's timeout before the Timeout toast appears.
        s = attempt(phone, "124", 9500);
        assertTrue(s, s.contains("[toast] Timeout !"));
        assertTrue(s, phone.run("show").contains("== StartActivity"));
        // DoH knew no 222999, SMOUT gave the default outbound, which answered OPCODE with 404
        String server = StandIn.output.toString();
        assertTrue(server, server.contains("-> 200 OK lookup 222999.lookup.example"));
        assertTrue(server, server.contains("-> 404 Not Found opcode 222999"));
    }

    @Test
    public void withNeitherLookupAnsweringTheServiceIsNotReachable() throws Exception {
        // start has to run here because ports is read before StandIn.phone would start the server.
        StandIn.start();
        int closed;
        // The port is bound and then released at once, so nothing listens there and both DoH
        // lookups fail to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Map<String, String> prefs = new HashMap<>();
        prefs.put("PREF_GDOMAIN", "http://127.0.0.1:" + closed + "/resolve?name=");
        prefs.put("PREF_CFDOMAIN", "http://127.0.0.1:" + closed + "/resolve?name=");
        // The fallback outbound is the silent port, in the byte-list form that StandIn.bytes
        // builds, so no route leads to an answering server.
        prefs.put("PREF_SM_FETCH_OUT", StandIn.bytes("127.0.0.1:" + StandIn.ports.getInt("silent")));
        Phone phone = StandIn.phone(prefs);
        StandIn.login(phone, "123", "1001", "secret");
        String s = phone.run("wait 6000");
        assertTrue(s, s.contains("[toast] service not reachable !"));
        assertTrue(s, s.contains("== StartActivity"));
    }

    @Test
    public void aPhoneWithNoMobileRadioLogsInWhileItsWifiIsOff() throws Exception {
        Phone phone = StandIn.phone();
        // Clearing the mobile network info leaves the phone with no mobile radio, and the login
        // must still reach READY.
        shadowOf(phone.app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        String dialer = StandIn.login(phone, "123", "1001", "secret");
        assertTrue(dialer, dialer.contains("== MainActivity") && dialer.contains("statusTxt: READY"));
    }

    /** Types the opcode, taps login and returns all the screens until MS have passed. */
    private static String attempt(Phone phone, String opcode, long ms) {
        phone.run("type opcode " + opcode);
        // The login tap's screen comes first in the result, so a toast shown at the tap is kept
        // along with the screens that follow.
        return phone.run("tap login") + phone.run("wait " + ms);
    }
}
