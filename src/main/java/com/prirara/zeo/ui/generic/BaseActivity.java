/*
 * Handles contact and history selections for activities that extend it, passing the chosen number
 * to other screens through the static SettingsActivity.callingNumber. Picking a contact reads all
 * of its phone numbers and shows them in a dialog; the chosen index maps back into phoneNumbers,
 * and fromContacts is set. Picking a history entry stores the number and starts
 * CallLandingActivity when the number is not empty.
 */
package com.prirara.zeo.ui.generic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.appcompat.app.AppCompatActivity;

import com.prirara.zeo.R;
import com.prirara.zeo.ui.CallLandingActivity;
import com.prirara.zeo.ui.interfaces.OnContactsInteractionListener;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity implements OnContactsInteractionListener {

    public ArrayList<String> phoneNumbers;

    public BaseActivity() { }

    @Override
    public void onContactSelected(Cursor cursor) {
        // The list is replaced on each selection, so dialog indices always refer to the latest
        // contact's numbers.
        phoneNumbers = new ArrayList<>();
        // The cursor must already sit on a row that has the contact _ID column.
        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        // Reads every phone row of that contact, in provider order, which is the order shown in
        // the dialog.
        Cursor pCur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
        while (pCur.moveToNext()) {
            String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            phoneNumbers.add(phoneNo);
        }

        pCur.close();

        // A contact with no numbers shows no dialog and changes nothing.
        if(phoneNumbers.size() > 0) {
            final String[] numberItems = phoneNumbers.toArray(new String[phoneNumbers.size()]);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.phoneNoDialoge)
                    .setItems(numberItems, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which indexes numberItems, which is in the same order as
                            // phoneNumbers.
                            selectedPnoneNo(which);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    @Override
    public void onHistoryContactSelected(String selNumber) {
        SettingsActivity.callingNumber = selNumber;
        landCall();
    }

    @Override
    public void onSelectionCleared() { }

    public void landCall() {
        // Starts the call screen only when callingNumber is non-empty; callingNumber must not be
        // null.
        if (!SettingsActivity.callingNumber.equals("") && SettingsActivity.callingNumber.length() > 0) {
            Intent callLandingIntent = new Intent(this, CallLandingActivity.class);
            startActivity(callLandingIntent);
        }
    }

    /**
     * selPos must index phoneNumbers as built by the most recent onContactSelected.
     */
    public void selectedPnoneNo(int selPos) {
        SettingsActivity.callingNumber = phoneNumbers.get(selPos);
        SettingsActivity.fromContacts = true;
        goToDialPad();
    }

    @Override
    public void selectedPnoneNo(String phoneNumber) {
        SettingsActivity.callingNumber = phoneNumber;
        SettingsActivity.fromContacts = true;
        goToDialPad();
    }

    private void goToDialPad() { }
}
