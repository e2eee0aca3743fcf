/*
 * A ContentProvider used only for its onCreate hook, which builds a DBHelper from the provider's
 * context and keeps it and that context in public static fields, so other code can reach them
 * without passing a Context. Every data operation (query, insert, update, delete, getType) returns
 * an empty result of 0 or null. last_session_id is a static slot that KLog.init fills with the
 * newest session id.
 */
package app.testlibrary;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.testlibrary.DataBase.DBHelper;

public class AppContextProvider extends ContentProvider {
    public static Context appContext;
    public static DBHelper dbHelper;
    public static String last_session_id = "";

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    @Nullable
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    @Nullable
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {
        return null;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DBHelper(getContext());
        appContext = getContext();
        return false;
    }

    @Override
    @Nullable
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
