/*
 * Wraps one SQLiteDatabase for the log store. open() fetches a writable database from the nested
 * SQLiteOpenHelper into a static field, and the query, insert, update, delete and execSQL wrappers
 * all act on that field. close() closes the helper. Because the field is static, every instance
 * shares the database that the latest open() returned, and the wrappers need open() to have run
 * first.
 */
package app.testlibrary.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBUtils {

    /**
     * Shared by all instances and null until the first open().
     */
    public static SQLiteDatabase db;
    public final Context context;
    public final DatabaseHelper databaseHelper;


    public DBUtils(Context context) {
        this.context = context;
        databaseHelper = new DatabaseHelper(this.context);

    }

    /**
     * Closing the helper closes the database it handed out, so the static field must be refreshed
     * by open() before further use.
     */
    public void close() {
        databaseHelper.close();

    }

    /**
     * Returns this so calls can be chained.
     */
    public DBUtils open() {
        db = databaseHelper.getWritableDatabase();
        return this;
    }


    public SQLiteDatabase getSQLiteDatabase() {
        return db;
    }

    public Cursor execRawQuery(String query) {
        return db.rawQuery(query, null);
    }

    public void execSQL(String query) {
        db.execSQL(query);
    }

    public void execSQL(String query, Object[] bindArgs) {
        db.execSQL(query, bindArgs);
    }

    public void insert(String table_name, String nullColumnHack, ContentValues contentValue) {
        // The row id from SQLiteDatabase.insert is discarded, so callers that need it use a
        // compiled statement instead.
        db.insert(table_name, nullColumnHack, contentValue);

    }

    public int update(String table_name, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table_name, values, whereClause, whereArgs);
    }

    public int delete(String table_name, String whereClause, String[] whereArgs) {
        return db.delete(table_name, whereClause, whereArgs);
    }

    public Cursor query(String table, String[] columns) {
        return db.query(table, columns, null, null, null, null, null);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy,
                limit);
    }

    /**
     * Creates only the two fixed tables; DBHelper creates the run-time tables later with CREATE
     * TABLE IF NOT EXISTS.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DBConfig.DATABASE_NAME, null,
                    DBConfig.DATABASE_VERSION);

        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table session_primary_tbl(_id integer primary key autoincrement, sid text,time long)");
            db.execSQL("create table normal_log(_id integer primary key autoincrement, logl text,tag text,msg text)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // On upgrade the listed tables are dropped and rebuilt empty, so their rows are lost;
            // run-time tables not named here are kept.
            db.execSQL("DROP TABLE IF EXISTS opcode");
            db.execSQL("DROP TABLE IF EXISTS session_primary_tbl");
            db.execSQL("DROP TABLE IF EXISTS session_details_tbl");
            db.execSQL("DROP TABLE IF EXISTS session_invite_tbl");
            db.execSQL("DROP TABLE IF EXISTS normal_log");
            onCreate(db);

        }


        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Downgrade drops only the two fixed tables before recreating them.
            db.execSQL("DROP TABLE IF EXISTS session_primary_tbl");
            db.execSQL("DROP TABLE IF EXISTS normal_log");
            onCreate(db);
        }

    }


}
