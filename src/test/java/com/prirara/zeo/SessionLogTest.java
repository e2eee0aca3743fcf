package com.prirara.zeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.testlibrary.AppContextProvider;
import app.testlibrary.KLogConstants;
import app.testlibrary.LogFactory;
import app.testlibrary.DataBase.DBHelper;

import com.prirara.zeo.phone.Phone;
import com.prirara.zeo.utils.SessionLogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionLogTest {

    /** The session table's rows as "mtype logl response request", read on a connection of its own (the app shares one static handle). */
    private static List<String> rows(Context context) {
        List<String> rows = new ArrayList<>();
        // A separate read-only handle is opened, so closing it below leaves the app's shared
        // connection open.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("log.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Ordering by _id gives the sequence that the index checks in the tests rely on.
        try (Cursor c = db.rawQuery("select mtype, logl, response, request from test order by _id", null)) {
            while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
        }
        db.close();
        return rows;
    }

    /** The bodies that the collector printed after MARK. */
    private static List<JSONObject> uploads(int mark) throws Exception {
        List<JSONObject> bodies = new ArrayList<>();
        for (String line : StandIn.output.substring(mark).split("\n")) {
            // The marker may appear after a prefix on the line; the JSON body starts right after
            // it.
            int at = line.indexOf("log upload: ");
            if (at >= 0) bodies.add(new JSONObject(line.substring(at + "log upload: ".length())));
        }
        return bodies;
    }

    @Test
    public void loginAndRegistrationAreLoggedAndLeavingUploadsThemToTheCollector() throws Exception {
        Phone phone = StandIn.phone();
        StandIn.login(phone, "123", "1001", "secret");
        List<String> rows = rows(phone.app);
        // The operator lookup gives one fetch row and the registration one register row, each
        // holding the reply's own status of 3000 or 3010.
        assertEquals(rows.toString(), 2, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("fetch info {\"status\":3000,\"sip\":\"voip.test\""));
        assertTrue(rows.get(1), rows.get(1).startsWith("register info {\"code\":\"3010\"") && rows.get(1).contains("\"un\":\"1001\""));
        int mark = StandIn.output.length();
        // Leaving the dialer with back and confirming the dialog sends the debug-level upload read
        // below.
        phone.run("back");
        phone.run("dialog OK");
        List<JSONObject> bodies = uploads(mark);
        assertFalse("the collector got the session log:\n" + StandIn.output.substring(mark), bodies.isEmpty());
        JSONObject body = bodies.get(0);
        assertEquals("debug", body.getString("level"));
        String logs = body.getJSONArray("logs").getString(0);
        assertTrue(logs, logs.contains("\"mtype\":\"fetch\"") && logs.contains("\"mtype\":\"register\"") && logs.contains("3010"));
        assertTrue("uploaded rows are erased", rows(phone.app).isEmpty());
    }

    @Test
    public void withoutDebugLoggingOnlyNewErrorRowsAreUploaded() throws Exception {
        Phone phone = StandIn.phone();
        phone.run("wait 2500");
        phone.run("type opcode 124");
        phone.run("type username 1001");
        phone.run("type password secret");
        phone.run("tap login");
        // The 9000 wait covers the timeout for opcode 124, which leaves an error row before the
        // good login adds its own rows.
        phone.run("wait 9000");
        phone.run("type opcode 123");
        phone.run("tap login");
        phone.run("wait 4000");
        // Setting this preference to false turns off debug uploads, so only error rows should go
        // up.
        phone.app.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit().putString("PREF_SEND_SESSIONL0G_TO_KEBANA", "false").commit();
        int mark = StandIn.output.length();
        // Opening settings twice gives two uploads. The second must not carry the timeout row
        // again.
        phone.run("tap settings");
        phone.run("back");
        phone.run("tap settings");
        List<JSONObject> bodies = uploads(mark);
        assertEquals(bodies.toString(), 2, bodies.size());
        assertEquals("error", bodies.get(0).getString("level"));
        String first = bodies.get(0).getJSONArray("logs").toString();
        assertTrue(first, first.contains("timeout") && !first.contains("register") && !first.contains("3000"));
        assertFalse("an error row goes up once", bodies.get(1).getJSONArray("logs").toString().contains("timeout"));
        // Three rows stay: the timed-out attempt's row plus the good login's fetch and register
        // rows.
        assertEquals("the error-only upload keeps the rows", 3, rows(phone.app).size());
    }

    @Test
    public void oldSessionsAndRowsBeyondTheLimitsAreTrimmed() throws Exception {
        Robolectric.setupContentProvider(AppContextProvider.class);
        Context context = RuntimeEnvironment.getApplication();
        int sessions = KLogConstants.getSessionLimit(), perSession = KLogConstants.getTableLimit();
        // Each init begins a new session holding one fetch row. With S sessions allowed, S+2
        // sessions are made, so the two oldest must be dropped.
        for (int s = 0; s < sessions + 2; s++) {
            LogFactory.getLogger(context).init(R.array.test);
            SessionLogUtils.insertSessionRequestDetails("fetch", "session " + s);
        }
        // These rows all land in the newest session and overrun its limit T by five, on top of its
        // fetch row.
        for (int r = 0; r < perSession + 5; r++) {
            SessionLogUtils.insertSessionRequestDetails("register", "row " + r);
        }
        List<String> rows = rows(context);
        // Sessions 2 to S+1 survive. The S-1 older ones keep one row each, and the newest keeps T
        // of its T+6 rows, for S-1+T in all.
        assertEquals("one row for each kept session, then the last session's limit", sessions - 1 + perSession, rows.size());
        // The newest session loses its fetch row and rows 0 to 4, so the row at index S-1, its
        // first kept row, is row 5.
        assertTrue(rows.toString(), rows.get(0).endsWith(" session 2") && rows.get(sessions - 1).endsWith(" row 5"));
    }

    @Test
    public void anExportClosesEveryCursorItOpens() throws Exception {
        Robolectric.setupContentProvider(AppContextProvider.class);
        Context context = RuntimeEnvironment.getApplication();
        LogFactory.getLogger(context).init(R.array.test);
        SessionLogUtils.insertSessionRequestDetails("fetch", "one");
        SessionLogUtils.insertSessionRequestDetails("register", "two");
        List<Cursor> opened = new ArrayList<>();
        // The subclass records every cursor that execRawQuery hands out, so each can be checked
        // for closing once getAllPrimaryLogs returns.
        DBHelper helper = new DBHelper(context) {
            @Override
            public Cursor execRawQuery(String query) {
                Cursor cursor = super.execRawQuery(query);
                opened.add(cursor);
                return cursor;
            }
        };
        String json = helper.getAllPrimaryLogs("test", LogFactory.TYPE_JSON_FORMAT);
        assertTrue(json, json.contains("\"request\":\"two\""));
        for (Cursor cursor : opened) assertTrue("still open after the export: " + opened.indexOf(cursor), cursor.isClosed());
    }
}
