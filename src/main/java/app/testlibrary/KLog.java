/*
 * Implements the logger on top of DBHelper, keyed by Android string-array resources: a resource's
 * entry name becomes a table name and its items become that table's column names. init(int)
 * inserts a session id taken from the current time, creates the table and records its name in a
 * JSON array kept in the private log_details SharedPreferences. The title-based i, d and e methods
 * then insert rows tagged with a level, while the tag/message calls go to a separate normal log.
 * The no-title export methods read that stored name list to find their tables, so they only see
 * tables that init(int) has registered. Error exports save a last-exported row id in the same
 * preferences and pass it to the next export.
 */
package app.testlibrary;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import app.testlibrary.DataBase.DBHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

public class KLog implements KIbanaLogger {
    public DBHelper dbHelper = null;
    public Context context = null;
    public SharedPreferences.Editor editor;
    public SharedPreferences preferences;

    @Override
    public String getLastId(String tableName, String mtype, Context context) {

        // Uses a new DBHelper built from the passed context, not this instance's dbHelper field.
        return new DBHelper(context).getLastSessionTableId(tableName, mtype, context);
    }

    public KLog(Context context) {
        this.context = context;
        dbHelper = new DBHelper(context);
        preferences = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
        editor = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE).edit();

    }

    @Override
    public void init(int titles) {

        // Order matters here: resetSessionTables gets the session limit first, then the new
        // session id is inserted, and only after that is the newest session id read into
        // AppContextProvider.last_session_id.
        dbHelper.resetSessionTables(KLogConstants.getSessionLimit());
        dbHelper.insertSessionId(String.valueOf(System.currentTimeMillis()));
        AppContextProvider.last_session_id = dbHelper.getLastSessionId();
        // For a resource R.array.orders the entry name is "orders", which becomes the table name,
        // and the array's items become its columns.
        String finaltitle = context.getResources().getResourceEntryName(titles);
        new DBHelper(context).createDynamicTable(finaltitle, getTitles(titles));
        // Registering the name under TABLE_NAMES is what lets getAllLog(int) and
        // getAllErrorLog(int) find this table later.
        insertTableDetailOnPref(finaltitle, Constants.TABLE_NAMES);


    }

    @Override
    public void init(int titles, int secondarytitles) {
        // Unlike init(int), this creates both tables but inserts no session and registers neither
        // name in preferences.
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
    public String insertDetails(int title, ArrayList<String> arrays, String logLevel) {
        String id = "0";
        // resetTableValues runs with the table limit before every insert, not only when a table is
        // created.
        dbHelper.resetTableValues(KLogConstants.getTableLimit());
        ArrayList<String> columns = getTitles(title);
        String tableName = context.getResources().getResourceEntryName(title);
        try {
            // Any exception from the insert is printed and swallowed, so the caller only sees the
            // "0" fallback.
            id = String.valueOf(dbHelper.insert(arrays, columns, tableName, logLevel));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }


    @Override
    public String i(int title, ArrayList<String> arrays) {
        // The three title-based methods differ only in the level string stored with the row.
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
        // Tag/message calls go through insertNormalLog, not to a resource-named table, and
        // getAllNormalLog reads them back.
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
        String secondaryTableName = context.getResources().getResourceEntryName(secondaryTitle);
        ArrayList<String> secondaryColumns = getTitles(secondaryTitle);

        // createSecondTable is called on every update_second, and the name is recorded under
        // SECONDARY_TABLE_NAMES, which insertTableDetailOnPref keeps free of duplicates.
        dbHelper.createSecondTable(secondaryTableName, secondaryColumns);
        insertTableDetailOnPref(secondaryTableName, Constants.SECONDARY_TABLE_NAMES);

        String primaryTableName = context.getResources().getResourceEntryName(primaryTitle);
        ContentValues values = new ContentValues();

        // Each secondary row stores the primary table's name and the primary row id, linking it
        // back to a row id returned by i, d or e.
        values.put("f_tbl_name", primaryTableName);
        values.put("f_tbl_id", foreignkey);
        // colsvalues needs at least as many entries as secondarycolumntitles, or this throws
        // ArrayIndexOutOfBoundsException.
        for (int x = 0; x < secondarycolumntitles.length; x++) {
            values.put(secondarycolumntitles[x], colsvalues[x]);
        }

        dbHelper.insertSecondtableValues(secondaryTableName, values);
    }

    @Override
    public void update(int title, String[] columns, String[] value, String rowId) {

        String tableName = context.getResources().getResourceEntryName(title);
        ContentValues values = new ContentValues();
        // value needs at least as many entries as columns, or this throws
        // ArrayIndexOutOfBoundsException.
        for (int x = 0; x < columns.length; x++) {
            values.put(columns[x], value[x]);
        }
        dbHelper.updateValues(tableName, values, rowId);
    }

    @Override
    public String getAllErrorLog(int title, int format) {
        String finaltitle = context.getResources().getResourceEntryName(title);
        // Falls back to "0" when no export has saved an id yet, and is passed to getAllErrorLogs
        // along with the table name.
        String lastExportedId = preferences.getString(Constants.PREF_LAST_INSERT_ID, "0");
        String details = dbHelper.getAllErrorLogs(finaltitle, format, lastExportedId);
        // The table's latest id is read after the logs are fetched and saved as
        // PREF_LAST_INSERT_ID for the next call to use.
        String last_inserted_id = dbHelper.getLastSessionDetails(finaltitle);
        if (editor == null)
            editor = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(Constants.PREF_LAST_INSERT_ID, last_inserted_id);
        editor.apply();
        editor.commit();
        return details;
    }

    @Override
    public ArrayList<String> getAllErrorLog(int format) {
        //retrieving the table names and the last inserted id from preferences
        String finaltitle = preferences.getString(Constants.TABLE_NAMES, "");
        String lastExportedId = preferences.getString(Constants.PREF_LAST_INSERT_ID, "0");
        // A stored empty string is treated like a missing value, so getAllErrorLogs never receives
        // an empty id.
        if (lastExportedId.equals(""))
            lastExportedId = "0";
        ArrayList<String> finaldetails = new ArrayList<>();
        if (finaltitle != "") {
            JSONArray jsonArray = null;
            try {
                // TABLE_NAMES holds a JSON array such as ["orders","users"]; a parse error or a
                // failing query ends the loop, is printed, and the results gathered so far are
                // returned.
                jsonArray = new JSONArray(finaltitle);
                for (int x = 0; x < jsonArray.length(); x++) {
                    String details = dbHelper.getAllErrorLogs(jsonArray.getString(x), format, lastExportedId);
                    finaldetails.add(details);
                    String last_inserted_id = dbHelper.getLastSessionDetails(jsonArray.getString(x));
                    if (editor == null)
                        editor = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE).edit();
                    // PREF_LAST_INSERT_ID is a single key for all tables, rewritten on each pass
                    // with the current table's latest id.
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
    public String getAllNormalLog(int format) {
        return dbHelper.getAllNormalLogs(format);
    }

    @Override
    public String getAllLog(int title, int format) {

        String finaltitle = context.getResources().getResourceEntryName(title);
        // Unlike getAllLog(int), this calls no EraseAll afterwards.
        return dbHelper.getAllPrimaryLogs(finaltitle, format);
    }

    @Override
    public ArrayList<String> getAllLog(int format) {

        String finaltitle = preferences.getString(Constants.TABLE_NAMES, "");
        ArrayList<String> finaldetails = new ArrayList<>();
        if (finaltitle != "") {
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(finaltitle);
                for (int x = 0; x < jsonArray.length(); x++) {
                    String details = dbHelper.getAllPrimaryLogs(jsonArray.getString(x), format);
                    finaldetails.add(details);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // EraseAll runs once after the loop, even if parsing failed partway, and is skipped
            // when no table names are stored.
            dbHelper.EraseAll();
        }
        return finaldetails;
    }

    private ArrayList<String> getTitles(int title) {
        // Copies the resource's string array into a mutable list whose items are used as column
        // names.
        return new ArrayList<>(Arrays.asList(context.getResources().getStringArray(title)));
    }

    /**
     * Adds a table name to the JSON array stored under prefKey, creating the array when nothing is
     * stored; for example, stored ["orders"] plus "users" gives ["orders","users"], while adding
     * "orders" again writes nothing.
     */
    private void insertTableDetailOnPref(String finaltitle, String prefKey) {

        if (editor == null)
            editor = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE).edit();
        //reading stored table names from preference
        String details = preferences.getString(prefKey, "");

        //adding the table name to the stored list if it is not there yet
        if (details == "") {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(finaltitle);
            editor.putString(prefKey, jsonArray.toString());
            editor.apply();
            editor.commit();
        } else {
            try {
                JSONArray jsonArray = new JSONArray(details);
                boolean alreadyStored = false;
                for (int x = 0; x < jsonArray.length(); x++) {
                    String storedName = jsonArray.getString(x);
                    if (storedName.equals(finaltitle))
                        alreadyStored = true;
                }
                if (!alreadyStored) {
                    jsonArray.put(finaltitle);
                    editor.putString(prefKey, jsonArray.toString());
                    editor.apply();
                    editor.commit();
                }
            } catch (Exception e) {
                // A stored value that is not valid JSON is printed and left as it is, so the name
                // is not added.
                e.printStackTrace();
            }
        }
    }
}
