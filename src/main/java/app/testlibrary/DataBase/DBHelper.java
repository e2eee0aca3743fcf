/*
 * Stores and reads app logs in SQLite. It uses a session table, a normal_log table, primary log
 * tables created at run time with sid and logl columns, and secondary tables whose rows point back
 * to a primary row through f_tbl_name and f_tbl_id. The names of the run-time tables are kept as
 * JSON arrays in shared preferences under Constants.TABLE_NAMES and
 * Constants.SECONDARY_TABLE_NAMES, and the cleanup and export methods walk those lists. Most
 * public methods open the shared database, do their work and close it. The cleanup helpers such as
 * eraseSessionDetail and deleteTableOverLimitValues never open it and rely on their caller.
 * Exports turn cursor rows into JSON lines or "name = value" lines and attach the linked secondary
 * rows to each primary row.
 */
package app.testlibrary.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import app.testlibrary.AppContextProvider;
import app.testlibrary.Constants;
import app.testlibrary.LogFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBHelper extends DBUtils {
    /**
     * Holds the statement compiled by the latest insert call; that call closes it before
     * returning.
     */
    public SQLiteStatement insertStatement;
    /**
     * Used for the shared preferences that list the run-time tables and for the resources that
     * name secondary columns.
     */
    public Context context;

    public DBHelper(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Adds a session row whose sid is the given text and whose time is now in milliseconds. The
     * row's _id, not its sid, is what log rows store in their own sid column; getSessionId maps it
     * back.
     */
    public void insertSessionId(String sid) {

        ContentValues contentValues = new ContentValues();
        contentValues.put("sid", sid);
        contentValues.put("time", System.currentTimeMillis());

        this.open();
        this.insert(DBConfig.TABLE_SESSION_PRIMAY, null, contentValues);
        this.close();
    }

    /**
     * Inserts one row into a run-time primary table with a statement built from the column names,
     * adding logl and sid at the end. For columns [tag, msg, ver] the SQL is "insert into
     * T(tag,msg,ver,logl,sid)values(?,?,?,?,?)". The value list must match the columns in order
     * and size, because logl and sid are bound at column.size()+1 and +2. The column list needs at
     * least two names, since column.get(inc) is read after the loop. Returns the row id from
     * executeInsert.
     */
    public long insert(ArrayList<String> value, ArrayList<String> column, String TableName, String Logl) {

        String sqlcolumn = column.get(0) + ",";
        String sqlvalues = "?,";

        int inc = 1;
        for (; inc < column.size() - 1; inc++) {
            sqlcolumn += column.get(inc) + ",";
            sqlvalues += "?,";
        }

        sqlcolumn = sqlcolumn + column.get(inc) + ",";
        sqlvalues = sqlvalues + "?,";

        sqlcolumn = sqlcolumn + "logl,";
        sqlvalues = sqlvalues + "?,";

        sqlcolumn = sqlcolumn + "sid";
        sqlvalues = sqlvalues + "?";

        String sql = "insert into " + TableName + "(" + sqlcolumn + ")" + "values" + "(" + sqlvalues + ")";


        this.open();
        insertStatement = getSQLiteDatabase().compileStatement(sql);
        int bindIndex = 1;

        for (int i = 0; i < value.size(); i++) {
            insertStatement.bindString(bindIndex, value.get(i));
            bindIndex++;
        }

        // log level and session id follow the declared columns
        insertStatement.bindString(column.size() + 1, Logl);
        // EraseAll fills AppContextProvider.last_session_id from getLastSessionId, so this binds a
        // session row _id.
        insertStatement.bindString(column.size() + 2, AppContextProvider.last_session_id);
        long rowInserted = insertStatement.executeInsert();
        insertStatement.close();

        this.close();

        return rowInserted;

    }

    /**
     * Returns the _id, not the sid column, of the newest session row, or "" when the table is
     * empty or the read throws.
     */
    public String getLastSessionId() {

        String sessionId = "";
        String sql = "select * from session_primary_tbl ORDER BY _id DESC LIMIT 1";


        this.open();
        Cursor cursor = this.execRawQuery(sql);

        if (cursor != null && cursor.moveToFirst()) {
            try {

                sessionId = cursor.getString(cursor.getColumnIndex("_id"));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        this.close();
        return sessionId;
    }

    /**
     * Once the session count reaches sessionLimit, drops the first session row the query
     * returns, together with its rows in the primary and secondary tables.
     */
    public void resetSessionTables(int sessionLimit) {

        this.open();
        Cursor cursor = this.execRawQuery("select * from session_primary_tbl");
        if (cursor != null) {
            // Example: with sessionLimit 5 and five sessions stored, one session is removed and
            // four remain. A single call removes at most one session.
            if (sessionLimit <= cursor.getCount() && cursor.moveToFirst()) {
                String sessionId = (cursor.getString(cursor.getColumnIndex("_id")));

                this.delete(DBConfig.TABLE_SESSION_PRIMAY, "_id=?", new String[]{sessionId});

                // Runs while the database opened above is still open, which eraseSessionDetail
                // needs.
                eraseSessionDetail(sessionId);

            }
            cursor.close();
        }
        this.close();
    }


    /**
     * Changes only the columns present in cv, on the row whose _id equals rowId.
     */
    public void updateValues(String tableName, ContentValues cv, String rowId) {

        this.open();
        this.update(tableName, cv, "_id=?", new String[]{rowId});
        this.close();


    }

    /**
     * Trims every primary table session by session, calling deleteTableOverLimitValues for each
     * session row while one open database serves all of them.
     */
    public void resetTableValues(int tableValuesLimit) {

        this.open();
        Cursor cursor = this.execRawQuery("select * from session_primary_tbl");
        if (cursor != null) {

            while (cursor.moveToNext()) {
                String sessionId = (cursor.getString(cursor.getColumnIndex("_id")));
                deleteTableOverLimitValues(sessionId, tableValuesLimit);

            }
            cursor.close();
        }
        this.close();
    }

    /**
     * Needs the database already open. For each registered primary table it counts this session's
     * rows, and when the count is at least tableValuesLimit it deletes the first row returned
     * along with that row's secondary rows. Example: with a limit of 100 and 100 rows, 99 remain.
     * At most one row per table goes per call.
     */
    public void deleteTableOverLimitValues(String sessionId, int tableValuesLimit) {

        SharedPreferences pref = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
        String tableNamesList = pref.getString(Constants.TABLE_NAMES, "");
        // An empty preference means no primary tables were registered, so nothing is trimmed.
        if (tableNamesList != "") {

            try {

                JSONArray jsonarry = new JSONArray(tableNamesList);

                for (int i = 0; i < jsonarry.length(); i++) {

                    // sessionId is spliced into the SQL text inside quotes.
                    String sql = "SELECT * FROM " + jsonarry.getString(i) + " where sid='" + sessionId + "'";
                    Cursor cursor = this.execRawQuery(sql);
                    if (cursor != null) {
                        if (!(cursor.getCount() < tableValuesLimit)) {
                            if (cursor.moveToFirst()) {
                                String primaryId = (cursor.getString(cursor.getColumnIndex("_id")));
                                this.delete(jsonarry.getString(i), "_id=?", new String[]{primaryId});

                                // Secondary rows are keyed by the deleted row's _id and table
                                // name, so the same primaryId finds them.
                                eraseSecondarySessionDetail(primaryId, jsonarry.getString(i));
                            }
                        }
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs the database open. For each registered primary table, it erases the secondary rows of
     * every row in this session and then deletes those primary rows.
     */
    public void eraseSessionDetail(String sessionid) {


        SharedPreferences pref = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
        String tableNamesList = pref.getString(Constants.TABLE_NAMES, "");
        if (tableNamesList != "") {

            try {

                JSONArray jsonarry = new JSONArray(tableNamesList);

                for (int i = 0; i < jsonarry.length(); i++) {

                    // Must run before the delete below, because it reads the session's primary
                    // _ids, which are gone once those rows are deleted.
                    getSecondaryTableDetails(sessionid, jsonarry.getString(i));

                    this.delete(jsonarry.getString(i), "sid=?", new String[]{sessionid});

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Walks each row of primaryTbl that belongs to the session and erases that row's secondary
     * rows. It returns nothing and needs the database open.
     */
    public void getSecondaryTableDetails(String sessionid, String primaryTbl) {

        String sql = "SELECT * FROM " + primaryTbl + " where sid='" + sessionid + "'";
        Cursor cursor = this.execRawQuery(sql);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String primaryId = (cursor.getString(cursor.getColumnIndex("_id")));
                eraseSecondarySessionDetail(primaryId, primaryTbl);
            }
            cursor.close();
        }

    }

    /**
     * Turns the rows of a secondary-table cursor into one JSON array. Each listed column's text is
     * parsed as a JSONObject and added as its own element, so two columns over three rows give six
     * elements. A value that fails to parse ends that row's column loop, but the following rows
     * are still read.
     */
    private JSONArray getallSecondaryValue(Cursor cursor, String TableName) {

        JSONArray jsonArray = new JSONArray();
        Resources resources = context.getResources();
        // column names of a secondary table are kept in a string-array resource named after the table
        String[] secondary_column = resources.getStringArray(resources.getIdentifier(TableName
                , "array", context.getPackageName()));

        // Reads on from the cursor's current position, so callers pass a fresh cursor that sits
        // before the first row.
        while (cursor.moveToNext()) {
            try {
                for (int i = 0; i < secondary_column.length; i++) {
                    String columnValue = cursor.getString(cursor.getColumnIndex(secondary_column[i]));
                    jsonArray.put(new JSONObject(columnValue));


                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return jsonArray;

    }

    /**
     * Deletes rows in every secondary table whose f_tbl_id and f_tbl_name match primaryId and
     * primaryTbl.
     */
    private void eraseSecondarySessionDetail(String primaryId, String primaryTbl) {

        // Secondary table names come from the JSON array stored under
        // Constants.SECONDARY_TABLE_NAMES, and the database must already be open.
        SharedPreferences pref = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
        String seTableNamesList = pref.getString(Constants.SECONDARY_TABLE_NAMES, "");
        if (seTableNamesList != "") {

            try {

                JSONArray jsonarry = new JSONArray(seTableNamesList);

                for (int i = 0; i < jsonarry.length(); i++) {
                    String selectquery = "f_tbl_id=? AND f_tbl_name=?";
                    this.delete(jsonarry.getString(i), selectquery, new String[]{primaryId, primaryTbl});

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Adds a row to a secondary table; exports and deletes later match it to a primary row by its
     * f_tbl_id and f_tbl_name values.
     */
    public void insertSecondtableValues(String tableName, ContentValues cv) {

        this.open();
        this.insert(tableName, null, cv);
        this.close();


    }


    /**
     * Builds and runs CREATE TABLE IF NOT EXISTS with _id, an integer sid, one text column per
     * field and a final logl column. For fields [tag, msg] the body is "_id integer primary key
     * autoincrement ,sid integer,tag text,msg text,logl text". An existing table is left
     * unchanged, so new fields do not alter it.
     */
    public void createDynamicTable(String tableName, ArrayList<String> fields) {
        try {

            String sql = "";


            sql = "_id integer primary key autoincrement ," +
                    "sid integer,";

            sql = sql + fields.get(0) + " text,";

            int i = 1;
            while (i < fields.size() - 1) {
                sql = sql + fields.get(i);
                sql = sql + " text";
                ++i;
                sql = sql + ",";
            }

            // Adds the last field. With a single field, i is 1 and this step is skipped, because
            // fields.get(0) has already added it.
            if (i < fields.size()) {
                sql = sql + fields.get(i) + " text,";
            }

            sql = sql + "logl text";

            sql = "CREATE TABLE IF NOT EXISTS " + tableName + "(" + sql + ");";


            this.open();
            this.execSQL(sql);
            this.close();

        } catch (SQLException e) {
            e.getMessage();
            this.close();
        }
    }


    /**
     * Follows the same build as createDynamicTable, but the fixed columns are _id, f_tbl_id and
     * f_tbl_name, and no logl column is added. For fields [x, y] the body ends "x text,y text".
     */
    public void createSecondTable(String tableName, ArrayList<String> fields) {
        try {

            String sql = "";


            sql = "_id integer primary key autoincrement ," +
                    "f_tbl_id integer ," + "f_tbl_name text ,";

            sql = sql + fields.get(0) + " text,";

            int i = 1;
            while (i < fields.size() - 1) {
                sql = sql + fields.get(i);
                sql = sql + " text";

                ++i;
                sql = sql + ",";
            }

            if (i < fields.size()) {
                sql = sql + fields.get(i) + " text";
            } else {

                // With a single field, this drops the comma left after fields.get(0), so the body
                // ends "x text".
                sql = sql.substring(0, sql.length() - 1);

            }


            sql = "CREATE TABLE IF NOT EXISTS " + tableName + "(" + sql + ");";


            this.open();
            this.execSQL(sql);
            this.close();

        } catch (SQLException e) {
            e.getMessage();
            this.close();
        }
    }

    /**
     * Exports every row of tableName with its linked secondary rows. The output is comma-separated
     * when type is LogFactory.TYPE_COMMA_SEPERATED and JSON lines otherwise. Returns "" for an
     * empty table or when formatting throws.
     */
    public String getAllPrimaryLogs(String tableName, int type) {


        String sql = "SELECT * FROM " + tableName;


        this.open();
        Cursor cs = this.execRawQuery(sql);
        String data = "";
        try {
            if (cs.moveToFirst()) {
                if (type == LogFactory.TYPE_COMMA_SEPERATED) {
                    data = cursorToCommaSeperated(cs, tableName);
                } else {
                    data = cursorToJson(cs, tableName);
                }

            }
        } catch (Exception e) {
        }
        cs.close();
        this.close();

        return data;

    }

    /**
     * Returns the _id of the newest row in tableName, or "" when the table is empty or the read
     * throws.
     */
    public String getLastSessionDetails(String tableName) {
        String session = "";
        String sql = "select * from " + tableName + " ORDER BY _id DESC LIMIT 1";

        this.open();
        Cursor cursor = this.execRawQuery(sql);

        if (cursor != null && cursor.moveToFirst()) {
            try {

                session = cursor.getString(cursor.getColumnIndex("_id"));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        this.close();
        return session;
    }

    /**
     * The table must have an mtype column. Returns the _id of the newest row whose mtype equals
     * the given mtype, or "".
     */
    public String getLastSessionTableId(String tableName, String mtype, Context context) {
        String sessionId = "";
        String sql = "select * from " + tableName + " WHERE mtype = ? ORDER  BY _id DESC LIMIT 1";

        this.open();
        // mtype is passed as a bound argument, unlike the values spliced into the other queries.
        Cursor cursor = getSQLiteDatabase().rawQuery(sql, new String[]{String.valueOf(mtype)});

        if (cursor != null && cursor.moveToFirst()) {
            try {

                sessionId = cursor.getString(cursor.getColumnIndex("_id"));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        this.close();
        return sessionId;
    }

    /**
     * Selects error rows whose _id is above afterId. For example, "12" returns error rows
     * from _id 13 up. afterId is spliced in as a bare number.
     */
    public String getAllErrorLogs(String tableName, int type, String afterId) {


        String sql = "select * from " + tableName + " where _id > " + afterId + " and logl='error'";


        this.open();
        Cursor cs = this.execRawQuery(sql);

        String data = "";
        try {
            if (cs.moveToFirst()) {

                // Uses the same two output formats as getAllPrimaryLogs.
                if (type == LogFactory.TYPE_COMMA_SEPERATED) {
                    data = cursorToCommaSeperated(cs, tableName);
                } else {
                    data = cursorToJson(cs, tableName);
                }


            }
        } catch (Exception e) {

        }
        cs.close();
        this.close();

        return data;

    }

    /**
     * Clears the session table and every registered primary and secondary table. It then starts a
     * fresh session through AppContextProvider.dbHelper and stores that session's _id in
     * AppContextProvider.last_session_id, which later inserts bind as sid.
     */
    public void EraseAll() {
        SharedPreferences pref = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
        String tableNamesList = pref.getString(Constants.TABLE_NAMES, "");

        this.open();
        this.delete(DBConfig.TABLE_SESSION_PRIMAY, null, null);

        if (tableNamesList != "") {

            try {

                JSONArray jsonarry = new JSONArray(tableNamesList);

                for (int i = 0; i < jsonarry.length(); i++) {

                    this.delete(jsonarry.getString(i), null, null);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String seTableNamesList = pref.getString(Constants.SECONDARY_TABLE_NAMES, "");
        if (seTableNamesList != "") {

            try {

                JSONArray jsonarry = new JSONArray(seTableNamesList);

                for (int i = 0; i < jsonarry.length(); i++) {

                    this.delete(jsonarry.getString(i), null, null);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The new session's sid text is the current time in milliseconds; insertSessionId and
        // getLastSessionId each open and close the database themselves.
        AppContextProvider.dbHelper.insertSessionId(String.valueOf(System.currentTimeMillis()));
        AppContextProvider.last_session_id = AppContextProvider.dbHelper.getLastSessionId();


    }

    /**
     * Writes one row to DBConfig.TABLE_NORMAL_LOG without a sid, so these rows are tied to no
     * session.
     */
    public void insertNormalLog(String logl, String tag, String msg) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("logl", logl);
        contentValues.put("tag", tag);
        contentValues.put("msg", msg);

        this.open();
        this.insert(DBConfig.TABLE_NORMAL_LOG, null, contentValues);
        this.close();

    }

    public String getAllNormalLogs(int type) {


        String sql = "SELECT * FROM normal_log";


        this.open();
        Cursor cs = this.execRawQuery(sql);
        String data = "";
        try {
            if (cs.moveToFirst()) {
                if (type == LogFactory.TYPE_COMMA_SEPERATED) {
                    // Passing "" as the table name makes the formatter skip the secondary-table
                    // lookup.
                    data = cursorToCommaSeperated(cs, "");
                } else {
                    data = cursorToJson(cs, "");
                }

            }
        } catch (Exception e) {
        }
        cs.close();
        this.close();

        return data;

    }

    /**
     * Writes every row of cs as one JSON object per line and closes cs. Columns of SQLite integer
     * type, such as _id, are left out. sid is replaced by the session's sid text through
     * getSessionId, the text column ver is parsed to an int, and other text is copied. Null, float
     * and blob columns become "". For a primary table, linked secondary rows are added under the
     * secondary table's name as a JSON array string.
     */
    public String cursorToJson(Cursor cs, String tableName) {
        String data = "";
        cs.moveToFirst();

        while (!cs.isAfterLast()) {

            int columnCount = cs.getColumnCount();


            JSONObject json = new JSONObject();

            for (int a = 0; a < columnCount; ++a) {

                if (cs.getColumnName(a) != null) {

                    try {
                        if (cs.getColumnName(a).equals("sid")) {
                            json.put(cs.getColumnName(a), getSessionId(cs.getString(a)));
                        } else if (cs.getString(a) != null && cs.getType(a) == Cursor.FIELD_TYPE_STRING) {
                            if (cs.getColumnName(a).equals("ver")) {
                                // A ver value that is not a number throws here, and the catch
                                // drops only that column.
                                json.put(cs.getColumnName(a), Integer.parseInt(cs.getString(a)));
                            } else {

                                json.put(cs.getColumnName(a), cs.getString(a));
                            }

                        } else if (cs.getType(a) != Cursor.FIELD_TYPE_INTEGER) {
                            json.put(cs.getColumnName(a), "");
                        }

                    } catch (Exception e) {
                        e.getMessage();
                    }
                }


            }


            if (tableName != "") {

                String seTableNamesList = "";
                JSONArray jsonarry = new JSONArray();
                SharedPreferences pref = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);

                seTableNamesList = pref.getString(Constants.SECONDARY_TABLE_NAMES, "");
                if (seTableNamesList != "") {

                    try {

                        jsonarry = new JSONArray(seTableNamesList);

                        for (int j = 0; j < jsonarry.length(); j++) {

                            String secTableName = jsonarry.getString(j);

                            // Matches secondary rows to this row by table name and the row's _id,
                            // both spliced in as quoted text.
                            String sql = "SELECT * FROM " + secTableName + " WHERE f_tbl_name = '" + tableName + "'" + " AND f_tbl_id = " + "'" + cs.getString(cs.getColumnIndex("_id")) + "'";


                            // Reopens the shared database for each secondary table and closes it
                            // afterwards, as getSessionId does for each sid.
                            this.open();
                            Cursor cursor = this.execRawQuery(sql);

                            if (cursor.getCount() > 0) {
                                JSONArray secondaryValue = getallSecondaryValue(cursor, secTableName);
                                if (secondaryValue.length() > 0) {

                                    json.put(secTableName, secondaryValue.toString());
                                }
                            }
                            cursor.close();
                            this.close();

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            }

            // Rows are joined with newlines, with no separator before the first row.
            if (data.equals("")) {

                data = json.toString();
            } else {

                data = data + "\n" + json;
            }
            cs.moveToNext();

        }
        cs.close();

        return data;

    }

    /*
     * Cursor to comma sepertated value
     * @ cursor of selected TABLE_NAMES from DATABASE
     * @ parameter return cursor's corresponding command seperated values
     * */

    public String cursorToCommaSeperated(Cursor cs, String tableName) {


        // Each row becomes "name = value ," pieces for sid and for non-null text columns only.
        // Integer, float, blob and null columns are skipped, whereas cursorToJson writes "" for
        // nulls.
        String data = "";
        cs.moveToFirst();

        while (!cs.isAfterLast()) {

            int columnCount = cs.getColumnCount();
            String row = "";

            for (int a = 0; a < columnCount; ++a) {

                if (cs.getColumnName(a) != null) {

                    try {
                        if (cs.getColumnName(a).equals("sid")) {

                            row = row + cs.getColumnName(a) + " = " + getSessionId(cs.getString(a)) + " ,";

                        } else if (cs.getString(a) != null) {

                            if (cs.getType(a) == Cursor.FIELD_TYPE_STRING) {

                                if (cs.getColumnName(a).equals("ver")) {
                                    row = row + cs.getColumnName(a) + " = " + Integer.parseInt(cs.getString(a)) + " ,";

                                } else {
                                    row = row + cs.getColumnName(a) + " = " + cs.getString(a) + " ,";

                                }

                            }
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }


            }
            // Cuts the final comma but keeps the space before it, so "tag = net ,msg = ok ,"
            // becomes "tag = net ,msg = ok ".
            row = row.substring(0, row.length() - 1);


            if (tableName != "") {

                String seTableNamesList = "";
                JSONArray jsonarry = new JSONArray();

                SharedPreferences pref = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);

                seTableNamesList = pref.getString(Constants.SECONDARY_TABLE_NAMES, "");
                if (seTableNamesList != "") {

                    try {

                        jsonarry = new JSONArray(seTableNamesList);

                        for (int j = 0; j < jsonarry.length(); j++) {

                            String secTableName = jsonarry.getString(j);

                            String sql = "SELECT * FROM " + secTableName + " WHERE f_tbl_name = '" + tableName + "'" + " AND f_tbl_id = " + "'" + cs.getString(cs.getColumnIndex("_id")) + "'";
                            this.open();
                            Cursor cursor = this.execRawQuery(sql);

                            if (cursor.getCount() > 0) {
                                JSONArray secondaryValue = getallSecondaryValue(cursor, secTableName);
                                if (secondaryValue.length() > 0) {
                                    // Secondary rows are appended as ",name= " followed by the
                                    // JSON array text.
                                    row = row + "," + secTableName + "= " + secondaryValue;
                                }

                            }
                            cursor.close();
                            this.close();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            if (data.equals("")) {

                data = row;
            } else {

                data = data + "\n" + row;
            }
            cs.moveToNext();


        }
        // Closes the caller's cursor, as cursorToJson does.
        cs.close();
        return data;

    }

    /**
     * Maps a session row _id to that row's sid text, or returns "" when no row matches. It opens
     * and closes the database itself.
     */
    public String getSessionId(String id) {
        String session = "";
        String query = "select * from session_primary_tbl where _id ='" + id + "'";
        this.open();
        Cursor cursor = this.execRawQuery(query);

        if (cursor != null && cursor.moveToFirst()) {
            try {

                session = cursor.getString(cursor.getColumnIndex("sid"));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        this.close();
        return session;
    }

    public String convertJsonArrayFrromSecondary(String primaryTable, String tableId) {

        String data = "";

        JSONArray secondaryjsonarry = new JSONArray();

        SharedPreferences pref = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
        String seTableNamesList = pref.getString(Constants.SECONDARY_TABLE_NAMES, "");

        if (seTableNamesList != "") {

            try {

                secondaryjsonarry = new JSONArray(seTableNamesList);

                for (int j = 0; j < secondaryjsonarry.length(); j++) {

                    String selectQuery = "SELECT * FROM " + secondaryjsonarry.getString(j) + " WHERE f_tbl_name = '" + primaryTable + "'" + " AND f_tbl_id = " + "'" + tableId + "'";
                    this.open();
                    this.execRawQuery(selectQuery).close();
                    this.close();


                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return data;
    }

}
