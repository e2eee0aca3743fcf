// Stand-in for the phone's contacts provider (authority com.android.contacts): one phone row per contact,
// phone row id = contact id + 100 (a phone keeps the two apart). Answers the contact/data URIs a picker or
// editor returns, Phone.CONTENT_URI by _id or contact_id, and PhoneLookup filter URIs by the number's digits.
package com.prirara.zeo.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Contacts extends ContentProvider {

    public static final List<String> COLUMNS = Arrays.asList("_id", "contact_id", "display_name", "data1", "number",
            "has_phone_number", "photo_uri");

    /** name, number */
    public final List<String[]> rows = new ArrayList<>();

    /** list: "Name=number;Name=number" */
    public Contacts(String list) {
        for (String s : list.split(";")) {
            int eq = s.indexOf('=');
            if (eq > 0) add(s.substring(0, eq).trim(), s.substring(eq + 1).trim());
        }
    }

    public Uri add(String name, String number) {
        rows.add(new String[]{name, number == null ? "" : number});
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, rows.size());
    }

    /** Row id of the contact with that name, 0 if none. */
    public int find(String name) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i)[0].equalsIgnoreCase(name)) return i + 1;
        }
        return 0;
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS.toArray(new String[0]));
        boolean lookup = "phone_lookup".equals(uri.getPathSegments().get(0));
        boolean contact = lookup || "contacts".equals(uri.getPathSegments().get(0));
        String last = uri.getLastPathSegment();
        for (int i = 0; i < rows.size(); i++) {
            String id = String.valueOf(i + 1), rowId = contact ? id : String.valueOf(i + 101), number = rows.get(i)[1];
            String[] row = {rowId, id, rows.get(i)[0], number, number, number.isEmpty() ? "0" : "1", null};
            if (lookup && !digits(number).equals(digits(last))) continue;
            if (!lookup && last.matches("[0-9]+") && !last.equals(rowId)) continue;
            if (selection != null) {
                int col = COLUMNS.indexOf(selection.split("=")[0].trim());
                if (col < 0 || args == null || !row[col].equals(args[0])) continue;
            }
            Object[] out = new Object[c.getColumnCount()];
            for (int k = 0; k < out.length; k++) {
                int col = COLUMNS.indexOf(c.getColumnName(k));
                out[k] = col < 0 ? null : row[col];
            }
            c.addRow(out);
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return add(values.getAsString("display_name"), values.getAsString("data1"));
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Every URI gives null here, whereas the platform contacts provider returns a MIME type for
     * the URIs it serves.
     */
    @Override public String getType(Uri uri) { return null; }
    /**
     * Nothing is deleted and zero is returned, and update below likewise changes nothing, unlike
     * the platform provider, which removes or changes the matching rows.
     */
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
