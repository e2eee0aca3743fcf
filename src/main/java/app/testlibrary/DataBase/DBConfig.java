/*
 * Shared database settings: the SQLite file name and version, table names, and CREATE TABLE
 * statements for the session and normal_log tables.
 */
package app.testlibrary.DataBase;

public interface DBConfig {

    public static final String TABLE_NORMAL_LOG = "normal_log";

    /**
     * Interface fields are implicitly public static final, so these plain declarations are
     * constants too.
     */
    String SESSION_PRIMAY_TBL = "create table session_primary_tbl(_id integer primary key autoincrement, sid text,time long)";


    public static final String TABLE_SESSION_PRIMAY = "session_primary_tbl";

    String NORMAL_LOG = "create table normal_log(_id integer primary key autoincrement, logl text,tag text,msg text)";

    public static final String TABLE_SESSION_DETAILS = "session_details_tbl";

    public static final String TABLE_SESSION_INVITE = "session_invite_tbl";

    int DATABASE_VERSION = 8;

    String DATABASE_NAME = "log.db";
    int MAXIMUM_LIST = 50;
}
