package com.prirara.zeo.ui.interfaces;

import android.database.Cursor;

/**
 * An interface for listeners in Contacts list and details
 */
public interface OnContactsInteractionListener {

    /**
     * Handle contact
     */
    void onContactSelected(Cursor cursor);

    /**
     * History selections pass a plain number string, while onContactSelected receives a Cursor.
     */
    void onHistoryContactSelected(String number);

    void onSelectionCleared();

    void selectedPnoneNo(String phoneNo);

}
