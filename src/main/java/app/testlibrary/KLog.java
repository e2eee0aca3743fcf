package app.testlibrary;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import app.testlibrary.DataBase.DBHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stores logs in SQLite tables named after string-array resources, and keeps the created table
 * names as JSON arrays in SharedPreferences.
 */
public class KLog implements KIbanaLogger {
    public DBHelper dbHelper = null;
    public Context context = null;
    public SharedPreferences.Editor editor;
    public SharedPreferences preferences;

    @Override
    public String getLastId(String tbl_name, String sessionId, Context context) {

        // Builds a fresh DBHelper on the passed context rather than using the instance field.
        DBHelper dbHelper = new DBHelper(context);
        return dbHelper.getLastSessionTableId(tbl_name, sessionId, context);
    }

    public KLog(Context context) {
        this.context = context;
        dbHelper = new DBHelper(context);
        // Preferences and editor use the same private file, Constants.PREF_NAME.
        preferences = context.getSharedPreferences(Constants.PREF_NAME, 0);
        editor = context.getSharedPreferences(Constants.PREF_NAME, 0).edit();

    }

    @Override
    public void init(int titles) {

        // Order matters: older sessions are trimmed to the session limit first. A new session
        // keyed by the current time in milliseconds is then added and read back as the last
        // session id.
        dbHelper.resetSessionTables(KLogConstants.getSessionLimit());
        dbHelper.insertSessionId(String.valueOf(System.currentTimeMillis()));
        AppContextProvider.last_session_id = dbHelper.getLastSessionId();
        String finaltitle = context.getResources().getResourceEntryName(titles);
        // This local DBHelper shadows the field; both are built from the same context.
        DBHelper dbHelper = new DBHelper(context);
        dbHelper.createDynamicTable(finaltitle, getTitles(titles));
        // Recording the name lets getAllLog(int) and getAllErrorLog(int) find this table later; a
        // name already stored is not added twice.
        insertTableDetailOnPref(finaltitle, Constants.TABLE_NAMES);


    }

    @Override
    public void init(int titles, int secondarytitles) {
        String finaltitle = context.getResources().getResourceEntryName(titles);
        String secondarytitle = context.getResources().getResourceEntryName(secondarytitles);
        //creating first table
        dbHelper.createDynamicTable(finaltitle, getTitles(titles));
        //creating second table
        dbHelper.createDynamicTable(secondarytitle, getTitles(secondarytitles));
        dbHelper.convertJsonArrayFrromSecondary("test", "6");

    }

    /**
     * inserts a row into the table named by the title resource
     *
     * @return the id of the inserted row, "0" if inserting failed
     */
    public String insertDetails(int title, ArrayList<String> arrays, String type) {
        // Stays "0" when the insert throws; the exception is only printed.
        String id = "0";
        // Tables are trimmed to the table limit before every insert, not after.
        dbHelper.resetTableValues(KLogConstants.getTableLimit());
        ArrayList<String> finaltitle = getTitles(title);
        String defined_tile = context.getResources().getResourceEntryName(title);
        try {
            id = String.valueOf(dbHelper.insert(arrays, finaltitle, defined_tile, type));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }


    @Override
    public String i(int title, ArrayList<String> arrays) {
        return insertDetails(title, arrays, Constants.INFO);

    }

    @Override
    public String d(int title, ArrayList<String> arrays) {
        return insertDetails(title, arrays, Constants.DEBUG);

    }

    @Override
    public String e(int title, ArrayList<String> arrays) {
        return insertDetails(title, arrays, Constants.ERROR);

    }

    @Override
    public void i(String Tag, String Details) {
        dbHelper.insertNormalLog(Constants.INFO, Tag, Details);
    }

    @Override
    public void d(String Tag, String Details) {
        dbHelper.insertNormalLog(Constants.DEBUG, Tag, Details);
    }

    @Override
    public void e(String Tag, String Details) {
        dbHelper.insertNormalLog(Constants.ERROR, Tag, Details);
    }

    @Override
    public void v(String Tag, String Details) {
        dbHelper.insertNormalLog(Constants.VERBOSE, Tag, Details);
    }

    @Override
    public void w(String Tag, String Details) {
        dbHelper.insertNormalLog(Constants.WARN, Tag, Details);
    }

    @Override
    public void update_second(int primaryTitle, int secondaryTitle, String foreignkey, String[] secondarycolumntitles, String[] colsvalues) {
        //creating second table
        String secondarytitle = context.getResources().getResourceEntryName(secondaryTitle);
        ArrayList<String> secondfinaltitle = getTitles(secondaryTitle);

        dbHelper.createSecondTable(secondarytitle, secondfinaltitle);
        insertTableDetailOnPref(secondarytitle, Constants.SECONDARY_TABLE_NAMES);

        String tablename1 = context.getResources().getResourceEntryName(primaryTitle);
        ContentValues values = new ContentValues();

        // These two columns link the secondary row to its primary table name and row id.
        values.put("f_tbl_name", tablename1);
        values.put("f_tbl_id", foreignkey);
        // colsvalues must be at least as long as secondarycolumntitles, or this throws
        // ArrayIndexOutOfBoundsException.
        for (int x = 0; x < secondarycolumntitles.length; x++) {
            values.put(secondarycolumntitles[x], colsvalues[x]);
        }

        dbHelper.insertSecondtableValues(secondarytitle, values);
    }

    @Override
    public void update(int index, String[] finaltitle, String[] value, String tablename) {

        String tablename1 = context.getResources().getResourceEntryName(index);
        ContentValues values = new ContentValues();
        // value needs at least as many entries as finaltitle, or this throws
        // ArrayIndexOutOfBoundsException.
        for (int x = 0; x < finaltitle.length; x++) {
            values.put(finaltitle[x], value[x]);
        }
        dbHelper.updteValues(tablename1, values, tablename);
    }

    @Override
    public String getAllErrorLog(int title, int limit) {
        String finaltitle = context.getResources().getResourceEntryName(title);
        // Reads from the stored id (default "0"), then overwrites it with this table's latest id,
        // so the stored id advances after each call.
        String last_session_id = preferences.getString(Constants.PREF_LAST_INSERT_ID, "0");
        String details = dbHelper.getAllErrorLogs(finaltitle, limit, last_session_id);
        String last_inserted_id = dbHelper.getLastSessionDetails(finaltitle);
        if (editor == null)
            editor = context.getSharedPreferences(Constants.PREF_NAME, 0).edit();
        editor.putString(Constants.PREF_LAST_INSERT_ID, last_inserted_id);
        editor.apply();
        editor.commit();
        return details;
    }

    @Override
    public ArrayList<String> getAllErrorLog(int limit) {
        //retrieving the table names and the last inserted id from preferences
        String finaltitle = preferences.getString(Constants.TABLE_NAMES, "");
        String last_session_id = preferences.getString(Constants.PREF_LAST_INSERT_ID, "0");
        // An empty stored id is treated like a missing one.
        if (last_session_id.equals(""))
            last_session_id = "0";
        ArrayList<String> finaldetails = new ArrayList<>();
        if (finaltitle != "") {
            JSONArray jsonArray = null;
            // Any failure ends the loop early; the results gathered so far are still returned.
            try {
                jsonArray = new JSONArray(finaltitle);
                for (int x = 0; x < jsonArray.length(); x++) {
                    String details = dbHelper.getAllErrorLogs(jsonArray.getString(x), limit, last_session_id);
                    finaldetails.add(details);
                    String last_inserted_id = dbHelper.getLastSessionDetails(jsonArray.getString(x));
                    if (editor == null)
                        editor = context.getSharedPreferences(Constants.PREF_NAME, 0).edit();
                    // One preference key is shared by all tables, so after the loop it holds the
                    // id from the last table in the list.
                    editor.putString(Constants.PREF_LAST_INSERT_ID, last_inserted_id);
                    editor.apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return finaldetails;
    }

    @Override
    public String getAllNormalLog(int limit) {
        return dbHelper.getAllNormalLogs(limit);
    }

    @Override
    public String getAllLog(int title, int limit) {

        String finaltitle = context.getResources().getResourceEntryName(title);
        String details = dbHelper.getAllPrimaryLogs(finaltitle, limit);
        return details;
    }

    @Override
    public ArrayList<String> getAllLog(int limit) {

        String finaltitle = preferences.getString(Constants.TABLE_NAMES, "");
        ArrayList<String> finaldetails = new ArrayList<>();
        if (finaltitle != "") {
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(finaltitle);
                for (int x = 0; x < jsonArray.length(); x++) {
                    String details = dbHelper.getAllPrimaryLogs(jsonArray.getString(x), limit);
                    finaldetails.add(details);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Every table is erased after reading, even if parsing the stored names failed
            // partway. Only an empty preference skips the erase.
            dbHelper.EraseAll();
        }
        return finaldetails;
    }

    private ArrayList<String> getTitles(int title) {
        // Copies the string-array resource into a mutable list of column names.
        return new ArrayList<>(Arrays.asList(context.getResources().getStringArray(title)));
    }

    private void insertTableDetailOnPref(String finaltitle, String TABLE_NAMES) {

        if (editor == null)
            editor = context.getSharedPreferences(Constants.PREF_NAME, 0).edit();
        //reading stored table names from preference
        String details = preferences.getString(TABLE_NAMES, "");

        //adding the table name to the stored list if it is not there yet
        if (details == "") {
            // First name stored: start a new one-element JSON array.
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(finaltitle);
            editor.putString(TABLE_NAMES, jsonArray.toString());
            editor.apply();
            editor.commit();
        } else {
            try {
                JSONArray jsonArray = new JSONArray(details);
                // Names are compared exactly; an existing entry leaves the preference untouched.
                boolean value = false;
                for (int x = 0; x < jsonArray.length(); x++) {
                    String str = jsonArray.getString(x);
                    if (str.equals(finaltitle))
                        value = true;
                }
                if (!value) {
                    jsonArray.put(finaltitle);
                    editor.putString(TABLE_NAMES, jsonArray.toString());
                    editor.apply();
                    editor.commit();
                }
            } catch (Exception e) {
                // A stored value that is not a JSON array is left as it is, and the new name is
                // not added.
                e.printStackTrace();
            }
        }
    }
}
