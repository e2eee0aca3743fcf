/*
 * Writes request rows into the R.array.test log table through the logger from LogFactory, and
 * posts that table to a collector. A fetch or register goes in two steps:
 * insertSessionRequestDetails adds the row and returns its id, and the caller later passes that id
 * to updateFetchRequestDetails or updateRegRequestDetails to fill in the response and level. An
 * invite result is written in a single insert at info or error level. The sendSessionLog task
 * reads the same table on a background thread and returns the collector's HTTP status, or a
 * failure text, as its result.
 */
package com.prirara.zeo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import app.testlibrary.AppContextProvider;
import app.testlibrary.Constants;
import app.testlibrary.KIbanaLogger;
import app.testlibrary.LogFactory;

import com.prirara.zeo.BuildConfig;
import com.prirara.zeo.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records each fetch, register and invite request with its result in the session log table
 * (R.array.test), and uploads the session log to the log collector.
 */
public class SessionLogUtils {

    /**
     * Positions in this array name the row type: 2 is the register type and 3 the invite type, as
     * the methods below use them.
     */
    public static String[] mType = {"fetch", "smout", "register", "invite"};
    public static String[] logLvl = {Constants.INFO, Constants.ERROR};

    /**
     * @return the row id, which the matching update call gets back
     */
    public static String insertSessionRequestDetails(String type, String request) {
        // The row holds type, request, an empty response and the insert time in milliseconds, and
        // stays at info level until an update fills in the response and logl columns.
        return LogFactory.getLogger(AppContextProvider.appContext).i(R.array.test,
                new ArrayList<>(Arrays.asList(type, request, "", String.valueOf(System.currentTimeMillis()))));
    }

    /**
     * Overwrites only the response and logl columns of the row whose id the insert call returned.
     */
    public static void updateFetchRequestDetails(String response, String level, String type, String id) {
        LogFactory.getLogger(AppContextProvider.appContext).update(R.array.test,
                new String[]{"response", "logl"}, new String[]{response, level}, id);
    }

    /**
     * The JSON text becomes the response, so response must not be null, since toString is called
     * on it.
     */
    public static void updateRegRequestDetails(JSONObject response, String level, String id) {
        updateFetchRequestDetails(response.toString(), level, mType[2], id);
    }

    /**
     * An invite row is written once, with an empty request and the response already in place, so
     * there is no id to keep for a later update.
     */
    public static void insertInvRequestDetails(JSONObject response, Context context, boolean isError) {
        KIbanaLogger logger = LogFactory.getLogger(context);
        ArrayList<String> row = new ArrayList<>(Arrays.asList(mType[3], "", response.toString(),
                String.valueOf(System.currentTimeMillis())));
        // The flag only picks the logger level, e or i; the row is the same either way.
        if (isError) {
            logger.e(R.array.test, row);
        } else {
            logger.i(R.array.test, row);
        }
    }

    /**
     * Takes the level ("debug" sends every row, anything else the new error rows) and the reason,
     * and posts them as JSON to the log collector (PREF_SESSION_LOG_IP, BuildConfig.sessionLogIp by
     * default). Nothing is sent while the operator turned the log off (PREF_OFF_KEBANA_LOG false).
     */
    public static class sendSessionLog extends AsyncTask<String, String, String> {

        public Context context;

        public sendSessionLog(Context context) {
            this.context = context;
        }

        @Override
        public String doInBackground(String... params) {
            SharedPreferences prefs = context.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
            // A missing setting counts as true, so only an explicit false skips the upload and
            // gives "off".
            if (!prefs.getBoolean(ZeoAppContext.PREF_OFF_KEBANA_LOG, true)) {
                return "off";
            }
            try {
                KIbanaLogger logger = LogFactory.getLogger(context);
                // params[0] is the level and params[1] the reason; if fewer than two values reach
                // execute, the access throws and the catch below reports it.
                ArrayList<String> logs = params[0].equals(Constants.DEBUG)
                        ? logger.getAllLog(LogFactory.TYPE_JSON_FORMAT) : logger.getAllErrorLog(LogFactory.TYPE_JSON_FORMAT);
                JSONObject body = new JSONObject();
                body.put("level", params[0]);
                body.put("reason", params[1]);
                body.put("user", prefs.getString("PREF_USER_NAME", ""));
                body.put("opcode", prefs.getString("PREF_OPCODE", ""));
                body.put("logs", new JSONArray(logs));
                // The stored address is a host or host:port only; the scheme and the /log path are
                // added here.
                HttpURLConnection connection = (HttpURLConnection) new URL("http://"
                        + prefs.getString("PREF_SESSION_LOG_IP", BuildConfig.sessionLogIp) + "/log").openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
                // Reading the status completes the request, and the status as text, for example
                // "200", becomes the task result.
                int code = connection.getResponseCode();
                connection.disconnect();
                return String.valueOf(code);
            } catch (Exception e) {
                // Any failure, from building the JSON to the network, ends as "failed " plus its
                // message rather than as a thrown exception.
                return "failed " + e.getMessage();
            }
        }
    }
}
