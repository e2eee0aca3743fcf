package com.prirara.zeo.db;

public interface DBConfig {

    String DATABASE_NAME = "zeo_m.db";

    int DATABASE_VERSION = 2;

    String TBL_CALL_LOG_CHILD="child_contacts_log";
    String TBL_CALL_LOG_EVERYCALL="contacts_log";
    String TBL_CALL_LOG_MASTER="master_contacts_log";


    String CALL_LOG_EVERYCALL = "create table "
            + TBL_CALL_LOG_EVERYCALL + " ("
            + "_id" +" integer primary key autoincrement,"
            + "contact_id"+ " text, "
            + "lastCalledTime" + " long,"
            + "totalTime" + " text, "
            + "noOfTimes" + " integer, "
            + "contactName" + " text, "
            + "flag" + " integer);";

    String CALL_LOG_MASTER = "create table "
            + TBL_CALL_LOG_MASTER + " ("
            + "_id" +" integer primary key autoincrement,"
            + "contact_id"+ " text, "
            + "lastCalledTime" + " long, "
            + "noOfTimes" + " integer, "
            + "contactName" + " text, "
            + "flag" + " integer);";

    String CALL_LOG_CHILD = "create table "
            + TBL_CALL_LOG_CHILD + " ("
            + "_id" +" integer primary key autoincrement,"
            + "contact_id"+ " text, "
            + "time" + " long, "
            + "totalTime" + " text, "
            + "typeOfCall" + " integer, "
            + "loggedHost" + " text);";


    String OPCODE="create table opcode(_id integer primary key autoincrement, opcode " +
            "text,userName text, serverSent text, time long)";

}
