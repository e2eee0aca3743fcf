package app.testlibrary;

public class Constants {

    public static String current_session_id = "";

    // log levels
    public static String DEBUG="debug";
    public static String ERROR="error";
    public static String INFO="info";
    public static String VERBOSE="verbose";
    public static String WARN="warn";
    /**
     * Name of the SharedPreferences file that KLog opens in private mode.
     */
    public static String PREF_NAME="log_details";
    public static String PREF_LAST_INSERT_ID="PREF_LAST_INSERT_ID";
    /**
     * Keys under which KLog keeps JSON arrays of created table names.
     */
    public static String TABLE_NAMES="table_names";
    public static String SECONDARY_TABLE_NAMES="secondary_table_names";

}
