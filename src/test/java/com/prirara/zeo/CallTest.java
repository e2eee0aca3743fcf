/*
 * Robolectric tests drive the app through a Phone whose run method takes text commands and returns
 * a dump of the screens shown, with StandIn.output holding the text the server prints. Each test
 * logs in with StandIn.login, places calls through the dial helper, and then checks screen text,
 * notifications, broadcasts and the server lines. Server checks start from an offset taken just
 * before the step under test, so lines left by earlier calls cannot satisfy the match.
 */
package com.prirara.zeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;

import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.phone.Phone;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.ui.CallLandingActivity;
import com.prirara.zeo.ui.HomeActivity;
import com.prirara.zeo.ui.NotificationReceiverActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Robolectric runs the activities and the service on the JVM, and shadowOf exposes their bindings,
 * receivers and broadcasts for the checks below.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    /** Taps call for NUMBER and returns every screen until the call screen shows Connected or closes. */
    private static String dial(Phone phone, String number) {
        phone.run("type dailedNumber " + number);
        String screen = phone.run("tap phone_dial");
        StringBuilder seen = new StringBuilder(screen);
        // At most 50 waits of 100 ms, about 5 s in all; the loop stops early when the call
        // connects or when the dialer returns, which is how a refused call ends.
        for (int i = 0; i < 50 && !screen.contains("callStatusView: Connected") && !screen.contains("== MainActivity"); i++) {
            seen.append(screen = phone.run("wait 100"));
        }
        return seen.toString();
    }

    /** Waits up to MS for the screen to contain TEXT and returns the screens seen. */
    private static String waitFor(Phone phone, String text, int ms) {
        StringBuilder seen = new StringBuilder();
        // The count is ms / 200 waits of 200 ms, so 5000 gives up to 25. The check covers
        // everything seen so far, so text from any earlier screen in this wait counts.
        for (int i = 0; i < ms / 200 && !seen.toString().contains(text); i++) {
            seen.append(phone.run("wait 200"));
        }
        return seen.toString();
    }

    /** Waits up to 8 s for the live call's audio to decode a packet that came back from the server. */
    private static boolean decoded(Phone phone) {
        for (int i = 0; i < 40; i++) {
            // The live invite's audio is read again on each pass because it may only exist once
            // media has started, and a positive lastpktRecv counts as a packet having arrived.
            GenericAudio audio = SipService.sipInvite.audio;
            if (audio != null && audio.lastpktRecv > 0) return true;
            phone.run("wait 200");
        }
        return false;
    }

    /** The server printed, after FROM, that a call's media on PROTO ended with bytes received and echoed. */
    private static void assertEchoed(String proto, int from) {
        String server = StandIn.output.substring(from);
        assertTrue(server, server.matches("(?s).*media " + proto + " \\S+: received [1-9]\\d* bytes, sent back [1-9]\\d* bytes\n.*"));
    }

    @Test
    public void aUdpCallConnectsCarriesAudioBothWaysAndIsInTheHistoryAfterHangUp() throws Exception {
        Phone phone = StandIn.phone();
        StandIn.login(phone, "123", "1001", "secret");
        // The output length is taken before dialing, so assertEchoed only sees this call's lines.
        int from = StandIn.output.length();
        String seen = dial(phone, "5551234");
        assertTrue(seen, seen.contains("== CallLandingActivity"));
        assertTrue(seen, seen.contains("[notification] Zeo: Session in progress"));
        assertTrue(seen, seen.contains("callStatusView: Connected"));
        assertTrue(seen, seen.contains("[notification] Zeo: Connected"));
        assertTrue("the app decoded echoed audio", decoded(phone));
        phone.run("tap speaker");
        // The speaker tap must switch the system AudioManager to speakerphone.
        assertTrue(phone.app.getSystemService(AudioManager.class).isSpeakerphoneOn());

        String after = phone.run("tap endCall");
        assertTrue(after, after.contains("== MainActivity"));
        // No notification line may remain once the call screen has closed.
        assertFalse(after, after.contains("[notification]"));
        // The wait gives the server time to print the media summary before it is checked.
        phone.run("wait 600");
        assertEchoed("udp", from);
        String history = phone.run("tap callHistory");
        assertTrue(history, history.contains("number: 5551234"));
    }

    @Test
    public void callsEndWhenTheLineIsBusyTheFarEndHangsUpOrTheNotificationHangsUp() throws Exception {
        Phone phone = StandIn.phone();
        StandIn.login(phone, "123", "1001", "secret");
        // This number must be refused with Busy Here, which closes the call and returns to the
        // dialer.
        String busy = dial(phone, "5550486");
        assertTrue(busy, busy.contains("== MainActivity") && busy.contains("[toast] Busy Here"));

        // This call connects and is then ended from the far end; waitFor keeps watching for up to
        // 5 s for the dialer to return.
        String seen = dial(phone, "5550100") + waitFor(phone, "== MainActivity", 5000);
        assertTrue(seen, seen.contains("callStatusView: Connected"));
        assertTrue(seen, seen.contains("[toast] Call Closed"));
        assertTrue(StandIn.output.toString(), StandIn.output.toString().matches("(?s).*call 5550100 \\(\\S+\\) ended: server BYE.*"));

        // back to the live call from its notification, then its hang-up action
        int from = StandIn.output.length();
        // Kept so that the dialer instance can be compared after the hang-up from the
        // notification.
        Activity dialer = phone.current();
        dial(phone, "5551234");
        // Tapping the ongoing notification must bring the call screen back.
        seen = phone.run("notification");
        assertTrue(seen, seen.contains("== CallLandingActivity") && seen.contains("[notification] Zeo: Connected"));
        seen = phone.run("notification Hang up") + waitFor(phone, "Call Closed", 2000);
        assertTrue(seen, seen.contains("== MainActivity") && seen.contains("[toast] Call Ended"));
        assertSame("the open dialer comes back, not a second one", dialer, phone.current());
        assertFalse(seen, seen.contains("[notification]"));
        String server = StandIn.output.substring(from);
        assertTrue(server, server.matches("(?s).*call 5551234 \\(\\S+\\) ended: client BYE.*"));
        assertEquals(server, 2, server.split("INVITE sip:5551234@").length - 1); // the call and its authorized resend
        String history = phone.run("tap callHistory");
        assertEquals(history, 1, history.split("number: 5551234").length - 1);
        phone.run("back");
        // Shutting down must leave the home screen with no call screen behind it.
        seen = phone.run("tap shutdown");
        assertTrue("no hang-up screen is left behind:\n" + seen, seen.contains("== (home screen)"));
    }

    @Test
    public void endingTheCallBeforeTheServiceConnectsClosesTheScreenAndLetsGoOfItsHolds() throws Exception {
        Phone phone = StandIn.phone();
        // The call screen is created with no login or dial, so endCall is tapped before the
        // service has bound.
        ActivityController<CallLandingActivity> controller = Robolectric.buildActivity(CallLandingActivity.class).create();
        CallLandingActivity screen = controller.get();
        screen.findViewById(R.id.endCall).performClick();
        assertTrue(screen.isFinishing());
        controller.destroy();
        // After destroy, the wake lock is released, the service connection is unbound and the
        // receiver is unregistered.
        assertFalse(screen.wakeLock.isHeld());
        assertTrue(shadowOf(phone.app).getUnboundServiceConnections().contains(screen.serviceConnection));
        assertTrue(shadowOf(phone.app).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver == screen.inCallActivityReceiver));
    }

    @Test
    public void tlsAndTcpMediaCarryAudioBothWays() throws Exception {
        Phone phone = StandIn.phone();
        StandIn.login(phone, "125", "1001", "secret");
        // Each case is the expected media protocol and the opcode to log in with next: opcode 125
        // gives the TLS call, 126 then gives the TCP call, and null means no further login.
        String[][] cases = {{"tls", "126"}, {"tcp", null}};
        for (String[] testCase : cases) {
            int from = StandIn.output.length();
            String seen = dial(phone, "5551234");
            assertTrue(seen, seen.contains("callStatusView: Connected"));
            assertTrue(testCase[0] + ": the app decoded echoed audio", decoded(phone));
            phone.run("tap endCall");
            phone.run("wait 600");
            assertEchoed(testCase[0], from);
            if (testCase[1] != null) {
                phone.run("tap logout");
                phone.run("type opcode " + testCase[1]);
                phone.run("type password secret");
                phone.run("tap login");
                // Four seconds let the new login register before the next case dials.
                phone.run("wait 4000");
            }
        }
        // the TLS stream's end signal reaches the call screen's receiver with its reason
        boolean heard = false;
        // This scans every broadcast sent during the test for the in-call action that carries
        // status 500 and reason "score".
        for (Intent i : shadowOf(phone.app).getBroadcastIntents()) {
            heard |= "com.candyfonepluss.ua.incallreceiver".equals(i.getAction())
                    && i.getIntExtra("sig_status", 0) == 500 && "score".equals(i.getStringExtra("sig_reason"));
        }
        assertTrue(heard);
    }

    @Test
    public void theTestScreenShowsTheRegistrationAndPlacesItsTestCall() throws Exception {
        Phone phone = StandIn.phone();
        StandIn.login(phone, "123", "1001", "secret");
        // The test screen is started directly, outside the dialer's flow.
        phone.app.startActivity(new Intent(phone.app, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.run("show");
        String seen = phone.run("tap makeCall") + waitFor(phone, "Zeo: Connected", 3000);
        assertTrue(seen, seen.contains("== HomeActivity") && seen.contains("[notification] Zeo: Connected"));
        // the registration is renewed at half its 60 s lifetime; the test screen shows that result
        seen = waitFor(phone, "callStatusView: READY", 40000);
        assertTrue(seen, seen.contains("callStatusView: READY"));
        // Opening this activity must end the test screen's call, which the server reports as a
        // client BYE to 910000000000.
        phone.app.startActivity(new Intent(phone.app, NotificationReceiverActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.run("wait 600");
        assertTrue(StandIn.output.toString(), StandIn.output.toString().matches("(?s).*call 910000000000 \\(\\S+\\) ended: client BYE.*"));
    }
}
