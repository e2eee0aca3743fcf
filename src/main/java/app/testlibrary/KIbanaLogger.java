package app.testlibrary;

import android.content.Context;

import java.util.ArrayList;

/**
 * Each title is a string-array resource id: its entry name is the table name and its items are the
 * column names. Get an instance from LogFactory.getLogger.
 */
public interface KIbanaLogger {
    /**
     * initialise table to store log
     */
    void init(int titles);

    /**
     * Creates both tables from the two string arrays; unlike init(int), it starts no session and
     * records no table names.
     */
    void init(int titles, int secondarytitles);

    /**
     * insert into the log table with the given set of data
     *
     * @param arrays - column data
     * @return the row id of newly inserted row
     */
    String i(int title, ArrayList<String> arrays);

    /**
     * insert into the log table with the given set of data
     *
     * @param arrays - column data
     * @return the row id of newly inserted row
     */
    public String d(int title, ArrayList<String> arrays);

    /**
     * insert into the log table with the given set of data
     *
     * @param arrays - column data
     * @return the row id of newly inserted row
     */
    public String e(int title, ArrayList<String> arrays);

    /**
     * These free-form variants write level, tag and message to the normal_log table and return
     * nothing.
     */
    public void i(String Tag, String Details);

    public void d(String Tag, String Details);

    public void e(String Tag, String Details);

    public void v(String Tag, String Details);

    public void w(String Tag, String Details);

    /**
     * insert into a secondary reference table. This method is used to store more detailed information related to a
     * particular log in the primary table. The row id of that log must be given as [foreignkey].
     *
     * @param primaryTitle          - title of the primary table row
     * @param secondaryTitle        -title of the secondary table column
     * @param foreignkey            - the unique id of the primary table row
     * @param secondarycolumntitles - secondary table column details
     */
    void update_second(int primaryTitle, int secondaryTitle, String foreignkey, String[] secondarycolumntitles, String[] colsvalues);

    /**
     * update the particular row
     *
     * @param title   - string-array resource whose entry name is the table name
     * @param columns - column names
     * @param values  - column values
     * @param rowId   - _id of the row to update
     */
    void update(int title, String[] columns, String[] values, String rowId);

    /**
     * get all the logs in the given table and return as single string
     */
    String getAllLog(int title, int format);

    /**
     * get the logs of every stored table as ArrayList of string, then erase them
     */
    ArrayList<String> getAllLog(int format);

    /**
     * get all the error logs from the primary table
     */
    String getAllErrorLog(int title, int format);

    /**
     * get all error logs
     */
    ArrayList<String> getAllErrorLog(int format);

    /**
     * get the last inserted row in the given table
     */
    String getLastId(String tableName, String mtype, Context context);

    /**
     * Returns the normal_log entries as one string, in the given format.
     */
    String getAllNormalLog(int format);
}
