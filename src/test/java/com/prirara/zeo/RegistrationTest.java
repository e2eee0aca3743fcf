package com.prirara.zeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.prirara.zeo.phone.Phone;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.ZeoAppContext;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void afterLoginTheDialerIsReadyWithTheBalanceFromTheRegistrationReply() throws Exception {
        String dialer = StandIn.login(StandIn.phone(), "123", "1001", "secret");
        // User 1001's registration reply carries the balance, so it is shown with no separate
        // balance request.
        assertTrue(dialer, dialer.contains("statusTxt: READY\nbalanceTxt: $ 12.50\n"));
    }

    @Test
    public void anAccountWithoutBalanceOnRegistrationGetsItThroughABalanceRequest() throws Exception {
        String dialer = StandIn.login(StandIn.phone(), "123", "1002", "secret");
        // the BALANCE reply's 7.25, rounded to four places
        assertTrue(dialer, dialer.contains("statusTxt: READY\nbalanceTxt: $ 7.2500\n"));
        assertTrue(StandIn.output.toString(), StandIn.output.toString().contains("-> 200 OK user 1002 balance 7.25"));
    }

    @Test
    public void aBalanceRequestIsSentBeforeInitHasMadeTheBalanceClient() throws Exception {
        Phone phone = StandIn.phone();
        StandIn.login(phone, "123", "1001", "secret");
        // as when the request runs before the thread that init starts has made the client
        SipService.sipBalance.shutdown();
        SipService.sipBalance = null;
        // mark limits the check to server lines printed after this point.
        int mark = StandIn.output.length();
        // The query names user 1002, whose reply the server prints as balance 7.25.
        SettingsActivity.mainISipService.fetchBalance("bal?u=1002&p=secret");
        phone.run("wait 2000");
        assertTrue(StandIn.output.substring(mark), StandIn.output.substring(mark).contains("-> 200 OK user 1002 balance 7.25"));
    }

    @Test
    public void aWrongPasswordShowsWrongPassword() throws Exception {
        String dialer = StandIn.login(StandIn.phone(), "123", "1001", "wrong");
        assertTrue(dialer, dialer.contains("statusTxt: Wrong Password"));
    }

    @Test
    public void aRegistrationTimeoutReturnsToTheLoginScreen() throws Exception {
        Phone phone = StandIn.phone();
        StandIn.login(phone, "123", "1001", "secret");
        // the stored outbound stops answering; the next start registers there
        String silent = StandIn.bytes("127.0.0.1:" + StandIn.ports.getInt("silent"));
        // Both hosts are stored in the byte-list form, so the relaunch finds no stored address
        // that still answers.
        phone.app.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit().putString("PREF_OUTBOUND_HOST", silent)
                .putString("PREF_DUDATA_HOST", silent).commit();
        phone.run("tap shutdown");
        phone.run("launch");
        String dialer = phone.run("wait 3000");
        assertTrue(dialer, dialer.contains("== MainActivity"));
        // The saved login shows the dialer first. The registration timeout then returns the app to
        // the login screen within the 9500 wait.
        String login = phone.run("wait 9500");
        assertTrue(login, login.contains("== StartActivity"));
    }

    @Test
    public void aTimeoutInRandomModeMovesOnToTheNextOutboundAndRegistersThere() throws Exception {
        Phone phone = StandIn.phone();
        StandIn.login(phone, "123", "1001", "secret");
        String silent = "127.0.0.1:" + StandIn.ports.getInt("silent"), sip = "127.0.0.1:" + StandIn.ports.getInt("sip");
        // before counts the broadcasts sent so far, so the loop below sees only those caused by
        // this register call.
        int before = shadowOf(phone.app).getBroadcastIntents().size();
        // The JSON with m set to r lists the silent outbound first and the answering one second.
        SettingsActivity.mainISipService.register("1001", "secret", "222123", "", "{\"m\":\"r\",\"ip\":[\"" + silent + "\",\"" + sip + "\"]}",
                "voip.test", "38", "udp", "mobileData");
        String dialer = phone.run("wait 10000");
        assertTrue(dialer, dialer.contains("== MainActivity") && dialer.contains("statusTxt: READY"));
        // the dialer hears only the success at the second outbound, not the first one's timeout
        List<Intent> sent = shadowOf(phone.app).getBroadcastIntents();
        StringBuilder heard = new StringBuilder();
        for (Intent i : sent.subList(before, sent.size())) {
            // Only register signals on this receiver action are kept. The -1 default keeps intents
            // that lack a signal type out of the match.
            if (i.getAction().equals("com.candyfonepluss.ua.homereceiver") && i.getIntExtra("Signal_type", -1) == ZeoAppContext.SIG_TYPE_REGISTER) {
                heard.append(i.getIntExtra("sig_status", 0)).append(' ').append(i.getStringExtra("out_bound_ip")).append(';');
            }
        }
        // The string holds one entry: status 3010 at the second outbound, and nothing from the
        // first one's timeout.
        assertEquals("3010 " + sip + ";", heard.toString());
    }
}
