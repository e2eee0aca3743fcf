package com.prirara.zeo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBUtils {

    public SQLiteDatabase db;

    public final Context context;

    public final DatabaseHelper databaseHelper;

    public DBUtils(Context ctx) {
        this.context = ctx;
        databaseHelper = new DatabaseHelper(context);
    }

    public DBUtils open() {
        db = databaseHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        databaseHelper.close();
    }

    public void insert(String tableName, String nullColumnHack,
                       ContentValues initialValues) {

        db.insert(tableName, nullColumnHack, initialValues);
    }

    public int delete(String tableName, String where, String[] whereArgs) {
        return db.delete(tableName, where, whereArgs);
    }

    public int update(String tableName, ContentValues values, String whereClause,
                      String[] whereArgs) {
        return db.update(tableName, values, whereClause, whereArgs);
    }

    public Cursor query(boolean distinct, String tableName, String[] columns,
                        String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy, String limit) {
        return db.query(distinct, tableName, columns, selection, selectionArgs,
                groupBy, having, orderBy, limit);
    }

    public Cursor execRawQuery(String sQuery) {
        return db.rawQuery(sQuery, null);
    }

    public class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DBConfig.DATABASE_NAME, null,
                    DBConfig.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(DBConfig.CALL_LOG_EVERYCALL);
            db.execSQL(DBConfig.CALL_LOG_MASTER);
            db.execSQL(DBConfig.CALL_LOG_CHILD);
            db.execSQL(DBConfig.OPCODE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            db.execSQL("DROP TABLE IF EXISTS " + DBConfig.TBL_CALL_LOG_EVERYCALL);
            db.execSQL("DROP TABLE IF EXISTS " + DBConfig.TBL_CALL_LOG_MASTER);
            db.execSQL("DROP TABLE IF EXISTS " + DBConfig.TBL_CALL_LOG_CHILD);
            db.execSQL("DROP TABLE IF EXISTS opcode");

            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            db.execSQL("DROP TABLE IF EXISTS " + DBConfig.TBL_CALL_LOG_EVERYCALL);
            db.execSQL("DROP TABLE IF EXISTS " + DBConfig.TBL_CALL_LOG_MASTER);
            db.execSQL("DROP TABLE IF EXISTS " + DBConfig.TBL_CALL_LOG_CHILD);
            db.execSQL("DROP TABLE IF EXISTS opcode");

            onCreate(db);
        }
    }

}
