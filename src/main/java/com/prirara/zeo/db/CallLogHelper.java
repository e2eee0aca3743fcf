package com.prirara.zeo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.prirara.zeo.utils.ZeoAppContext;

/*This class is used to save all calls whenever it call placed */
public class CallLogHelper extends DBUtils {

    public String sQuery;

    public CallLogHelper(Context context) {
        super(context);
    }

    public void insertCallLog(String id, String name, int noOfTimes, String callDuration) {

        ContentValues values = new ContentValues();

        values.put("contact_id", id);
        values.put("flag", "1");
        values.put("noOfTimes", noOfTimes);
        values.put("contactName", name);
        values.put("lastCalledTime", System.currentTimeMillis());
        values.put("totalTime", callDuration);

        open();
        insert(DBConfig.TBL_CALL_LOG_EVERYCALL, null, values);

        // one master row per number, counting its calls, and one child row per call
        values.remove("totalTime");
        String[] whereArgs = new String[]{id};
        Cursor cursor = query(false, DBConfig.TBL_CALL_LOG_MASTER, new String[]{"noOfTimes"}, "contact_id=?", whereArgs, null, null, null, null);
        if (cursor.moveToFirst()) {
            values.put("noOfTimes", cursor.getInt(0) + 1);
            update(DBConfig.TBL_CALL_LOG_MASTER, values, "contact_id=?", whereArgs);
        } else {
            values.put("noOfTimes", 1);
            insert(DBConfig.TBL_CALL_LOG_MASTER, null, values);
        }
        cursor.close();

        ContentValues child = new ContentValues();
        child.put("contact_id", id);
        child.put("time", values.getAsLong("lastCalledTime"));
        child.put("totalTime", callDuration);
        child.put("typeOfCall", 1);
        child.put("loggedHost", ZeoAppContext.user_profile.getOutboundIp());
        insert(DBConfig.TBL_CALL_LOG_CHILD, null, child);
        close();

    }

    public int getCallLogListCount(){

        sQuery ="select count(*) from "+ DBConfig.TBL_CALL_LOG_MASTER;
        open();
        Cursor cursor = execRawQuery(sQuery);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        close();

        return count;
    }

    public Cursor getCallLogList( int noOfTimes) {

        sQuery = "select * from " + DBConfig.TBL_CALL_LOG_EVERYCALL + " where " + "noOfTimes='" + noOfTimes+"'"+ " ORDER BY "
                + "_id DESC";
        open();
        return execRawQuery(sQuery);
    }

    public Cursor getChildCallLogList( String contact_id) {

        // quotes are doubled so the id stays inside the SQL string literal
        String escapedId = String.valueOf(contact_id).replace("'", "''");
        sQuery = "select c.*,m."+"contactName from " + DBConfig.TBL_CALL_LOG_CHILD + " c join "+DBConfig.TBL_CALL_LOG_MASTER+" m "
                + "on c." + "contact_id" +" = m."+"contact_id"+
                " where c."+"contact_id" + "='" + escapedId+ "'"
                + " ORDER BY "+"c."+"time" +" DESC LIMIT 5";
        open();
        return execRawQuery(sQuery);
    }

    public String getfirst_Contact() {
        sQuery = "select * from " + DBConfig.TBL_CALL_LOG_EVERYCALL + " ORDER BY " + "_id DESC LIMIT 1";
        open();
        Cursor cursor = execRawQuery(sQuery);
        String contact = "";

        if (cursor != null && cursor.moveToFirst()) {
            try {
                contact = cursor.getString(cursor.getColumnIndex("contact_id"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        close();

        return contact;
    }

    public void deleteContacts() {
        open();
        delete(DBConfig.TBL_CALL_LOG_EVERYCALL, null, null);
        delete(DBConfig.TBL_CALL_LOG_MASTER, null, null);
        delete(DBConfig.TBL_CALL_LOG_CHILD, null, null);
        close();
    }

}
