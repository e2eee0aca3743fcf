/*
 * Robolectric tests for the dial pad, call history, contacts and settings screens, each run
 * through Phone commands after StandIn.login. The number and select helpers act on the
 * dailedNumber field of whatever activity is current, so they work only while the dialer is
 * showing. Checks compare the field's text, the screen dumps that run returns, and views taken
 * from the live activities and fragments.
 */
package com.prirara.zeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.prirara.zeo.phone.Phone;
import com.prirara.zeo.ui.MainActivity;
import com.prirara.zeo.ui.Fragment.CallHistoryDetailFragment;
import com.prirara.zeo.ui.Fragment.CallHistoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {

    /**
     * Each test sets this before calling number or select, since both of them use it.
     */
    private Phone phone;

    private String number() {
        return ((EditText) phone.current().findViewById(R.id.dailedNumber)).getText().toString();
    }

    private void select(int start, int end) {
        ((EditText) phone.current().findViewById(R.id.dailedNumber)).setSelection(start, end);
    }

    @Test
    public void dialPadEditsAtTheCursorAndHoldsSixteenCharacters() throws Exception {
        phone = StandIn.phone();
        StandIn.login(phone, "123", "1001", "secret");
        // With the cursor at 2 in 12345, the nine goes between 2 and 3 and gives 129345.
        phone.run("type dailedNumber 12345");
        select(2, 2);
        phone.run("tap num_nine");
        assertEquals("129345", number());
        // backDelete removes the character before the cursor, which is the nine just typed.
        phone.run("tap backDelete");
        assertEquals("12345", number());
        phone.run("tap num_hash");
        assertEquals("the cursor stays where the key went in", "12#345", number());
        // Selecting 1 to 4 of 12#345 takes "2#3", which is deleted as one piece and leaves 145.
        select(1, 4);
        phone.run("tap backDelete");
        assertEquals("145", number());
        // With the cursor at the start there is nothing before it, so the text stays as it is.
        select(0, 0);
        phone.run("tap backDelete");
        assertEquals("145", number());
        // Fifteen digits plus two keys: only the 6 fits within the 16-character limit, so the 7 is
        // dropped.
        phone.run("type dailedNumber 123456789012345");
        phone.run("tap num_six");
        phone.run("tap num_seven");
        assertEquals("1234567890123456", number());
        phone.run("longtap backDelete");
        assertEquals("", number());
    }

    @Test
    public void historyPickFillsTheDialPadWithItsSheetAndClearAllEmptiesIt() throws Exception {
        phone = StandIn.phone();
        StandIn.login(phone, "123", "1001", "secret");
        phone.run("type dailedNumber 5550100");
        phone.run("tap phone_dial");
        // The 5.5 s wait lets this call end from the far end before the field is cleared.
        phone.run("wait 5500");
        phone.run("longtap backDelete");
        // Tapping call with an empty field refills the last number and stays on the dialer without
        // calling.
        String redial = phone.run("tap phone_dial");
        assertTrue("an empty call tap redials the last number:\n" + redial, redial.startsWith("== MainActivity") && number().equals("5550100"));
        phone.run("longtap backDelete");
        String history = phone.run("tap callHistory");
        assertTrue(history, history.contains("== CallHistoryFragment") && history.contains("[row 0] number: 5550100"));
        phone.run("row 0");
        assertEquals("5550100", number());
        // The detail sheet is found by its CONTACT_NO tag in the dialer's fragment manager.
        DialogFragment sheet = (DialogFragment) ((MainActivity) phone.current()).getSupportFragmentManager().findFragmentByTag(CallHistoryDetailFragment.CONTACT_NO);
        assertTrue("the detail sheet shows over the dial pad", sheet != null && sheet.getDialog().isShowing());
        String call = phone.run("tap fab_call_history");
        assertTrue(call, call.contains("== CallLandingActivity"));
        phone.run("tap endCall");
        phone.run("tap callHistory");
        String rows = phone.run("row 0");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Row 0 is the newest call, ended at once as 0:0; row 1 is the first call, which lasted 1
        // to 9 s; and there is no third row.
        assertTrue("the sheet lists both calls, newest (unanswered) first:\n" + rows, rows.contains("[dialog] [row 0] callTime: 0:0\t" + today)
                && rows.matches("(?s).*\\[dialog\\] \\[row 1\\] callTime: 0:[1-9]\t" + today + ".*") && !rows.contains("[row 2]"));
        call = phone.run("row 0");
        assertTrue(call, call.contains("== CallLandingActivity"));
        phone.run("tap endCall");
        phone.run("tap callHistory");
        CallHistoryFragment list = (CallHistoryFragment) phone.current();
        // Asking for one more page once three calls exist must still leave three entries, with
        // none loaded twice.
        list.getMasterCallLogs(list.pageSize);
        assertEquals("loading more lists no call twice", 3, list.logList.size());
        phone.run("rowtap 0 caller_image");
        ListView historyList = list.findViewById(R.id.list_view);
        // Child 2 is the third row, and all three rows share the number, so the highlight must
        // reach it too.
        assertEquals("a number picked for deletion is highlighted on all its rows", Color.GRAY, ((ColorDrawable) historyList.getChildAt(2).getBackground()).getColor());
        String cleared = phone.run("menu action_clear_all");
        assertTrue(cleared, cleared.contains("No calls yet") && !cleared.contains("[row"));
        phone.run("back");
        // A fresh sheet for the number after clear all must show no rows.
        DialogFragment emptied = CallHistoryDetailFragment.newInstance("5550100");
        emptied.show(((MainActivity) phone.current()).getSupportFragmentManager(), CallHistoryDetailFragment.CONTACT_NO);
        rows = phone.run("show");
        assertTrue(rows, emptied.getDialog().isShowing() && !rows.contains("[row"));
        phone.run("back");
        phone.run("longtap backDelete");
        phone.run("tap phone_dial");
        assertEquals("nothing is left to redial", "", number());
        // A separate dialer is recreated with the sheet showing, to check that the sheet's number
        // survives the rebuild.
        ActivityController<MainActivity> dialer = Robolectric.buildActivity(MainActivity.class).setup();
        CallHistoryDetailFragment.newInstance("5550100").show(dialer.get().getSupportFragmentManager(), CallHistoryDetailFragment.CONTACT_NO);
        dialer.recreate();
        CallHistoryDetailFragment again = (CallHistoryDetailFragment) dialer.get().getSupportFragmentManager().findFragmentByTag(CallHistoryDetailFragment.CONTACT_NO);
        assertEquals("the sheet keeps its number when the dialer is recreated", "5550100", again.mContactNo);
    }

    @Test
    public void contactsFillTheDialPadAndBackAsksToExitEvenWithoutTheService() throws Exception {
        phone = StandIn.phone();
        StandIn.login(phone, "123", "1001", "secret");
        phone.run("type dailedNumber 5551234");
        phone.run("tap addContact");
        assertEquals("the number saved as a contact stays", "5551234", number());
        phone.run("tap contacts");
        phone.run("pick Bob");
        assertEquals("15550100", number());
        ((MainActivity) phone.current()).serviceConnection.onServiceDisconnected(null);
        String exit = phone.run("back");
        assertTrue(exit, exit.contains("Do you want to Exit ?"));
    }

    @Test
    public void settingsShowTheirSummariesAndOpenTheAccountAboutAndPolicyPages() throws Exception {
        phone = StandIn.phone();
        StandIn.login(phone, "123", "1001", "secret");
        String settings = phone.run("tap settings");
        // Before any change, row 0 reads Medium and row 1 reads Enabled; after picking High, the
        // rows shift and show three summaries.
        assertTrue(settings, settings.contains("[row 0] summary: Medium") && settings.contains("[row 1] summary: Enabled"));
        phone.run("row 1");
        phone.run("row 0");
        settings = phone.run("dialog High");
        assertTrue(settings, settings.contains("[row 0] summary: High") && settings.contains("[row 1] summary: Select AcousticEchoCanceler")
                && settings.contains("[row 2] summary: Enabled"));
        // The account row shows the stored credentials and the balance.
        String account = phone.run("row 4");
        assertTrue(account, account.contains("Username : 1001") && account.contains("Password : secret") && account.contains("$ 12.50"));
        phone.run("back");
        String about = phone.run("row 5");
        assertTrue(about, about.contains("about_view: Version | "));
        phone.run("back");
        assertTrue(phone.run("row 6").contains("== privacyPolicy"));
        // The WebView's last loaded URL shows which page the policy row opened.
        String url = shadowOf((WebView) phone.current().findViewById(R.id.webView1)).getLastLoadedUrl();
        assertTrue("the WebView was given the policy page: " + url, url != null && url.contains("policy"));
    }
}
