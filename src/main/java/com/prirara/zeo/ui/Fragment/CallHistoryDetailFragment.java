/*
 * Shows a bottom sheet with one phone number's contact name, photo and call log entries, and hands
 * a chosen number to the host activity's listener. newInstance puts the number in the arguments,
 * and setupDialog inflates detailView and wires the call button. onActivityCreated then reads the
 * number, preferring saved state over arguments. setContact looks the number up in the contacts
 * provider, fills the header, and loads the app's own call log rows into the list. Both the row
 * click and the call button pass a number to the listener taken from the activity in onAttach,
 * then dismiss the sheet.
 */
package com.prirara.zeo.ui.Fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.prirara.zeo.R;
import com.prirara.zeo.db.CallLogHelper;
import com.prirara.zeo.ui.calllog.CallLogDetailPojo;
import com.prirara.zeo.ui.calllog.CallLogDetailsAdapter;
import com.prirara.zeo.ui.interfaces.OnContactsInteractionListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CallHistoryDetailFragment extends BottomSheetDialogFragment {
    /**
     * Bundle key for the phone number, used both in the arguments from newInstance and in the
     * saved instance state.
     */
    public static final String CONTACT_NO = "com.prirara.zeo.ui.Fragment.CONTACT_NO";
    public OnContactsInteractionListener mOnContactSelectedListener;
    public Uri mContactUri;
    public View detailView;
    public CallLogHelper callLogHelper;
    /**
     * Backing list shared with callLogDetailsAdapter; getChildCallLogs only appends to it, so each
     * call adds its rows after any already present.
     */
    public final ArrayList<CallLogDetailPojo> callLogDetailList = new ArrayList();
    public CallLogDetailsAdapter callLogDetailsAdapter;
    /**
     * Reused first as the row being built while reading the cursor and later as the row the user
     * tapped.
     */
    public CallLogDetailPojo selectedCallLog = null;
    public ListView detailListView;
    public String mContactNo;
    public BottomSheetDialog bottomSheetDialog;

    /**
     * Dismisses the fragment when the sheet is dragged fully hidden, so the fragment is removed
     * along with its sheet.
     */
    public BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };

    /**
     * Reads the first row matching mContactUri for id, name and photo. With no matching row the
     * name and photo stay null, so the title is set to null and no image is loaded, but call logs
     * still load. A null cursor returns before any of this, leaving the sheet without call logs.
     * Needs detailView already inflated by setupDialog.
     */
    private void getContactDetails() {
        if (getActivity() != null) {
            String id = null;
            String name = null;
            String photoUri = null;
            ContentResolver cr = getActivity().getContentResolver();
            Cursor contactCursor = cr.query(mContactUri, null, null, null, null);
            if (contactCursor == null) {
                return;
            }
            if (contactCursor.moveToFirst()) {
                id = contactCursor.getString(contactCursor.getColumnIndex("_id"));
                name = contactCursor.getString(contactCursor.getColumnIndex("display_name"));
                photoUri = contactCursor.getString(contactCursor.getColumnIndex("photo_uri"));
            }
            setContactName(name);
            setContactImage(photoUri);
            this.getChildCallLogs(mContactNo);
            if (!contactCursor.isClosed()) {
                contactCursor.close();
            }
        }
    }


    /**
     * Stores the number under CONTACT_NO in the arguments Bundle, which onActivityCreated reads
     * when there is no saved state.
     */
    public static CallHistoryDetailFragment newInstance(String num) {
        CallHistoryDetailFragment fragment = new CallHistoryDetailFragment();
        Bundle args = new Bundle();
        args.putString(CONTACT_NO, num);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a fresh adapter over callLogDetailList on each call and attaches it. Tapping a row
     * passes that row's number to the listener and dismisses; any exception, such as from a null
     * listener, is caught before dismiss, so the sheet stays open.
     */
    private void setCalllogDetails() {

        callLogDetailsAdapter = new CallLogDetailsAdapter(this.getActivity(), callLogDetailList);
        this.detailListView = this.detailView.findViewById(R.id.callhistory_detail_phone_list);
        this.detailListView.setAdapter(callLogDetailsAdapter);
        callLogDetailsAdapter.notifyDataSetChanged();
        this.detailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedCallLog = (CallLogDetailPojo) detailListView.getItemAtPosition(position);
                String phoneNumber = selectedCallLog.getContactNo();
                try {
                    mOnContactSelectedListener.onHistoryContactSelected(phoneNumber);
                    dismiss();
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        });
    }

    /**
     * Loads the full bitmap from the photo URI. A null or empty URI keeps the layout's default
     * image, and any failure while loading is ignored.
     */
    private void setContactImage(String photoUri) {
        try {
            if (photoUri != null && !photoUri.equals("")) {
                ImageView imageView = detailView.findViewById(R.id.callhistory_detail_image);
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Uri.parse(photoUri));
                imageView.setImageBitmap(bitmap);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The title goes on the collapsing toolbar only if the layout has one; a null name is passed
     * through as is.
     */
    private void setContactName(String contactName) {
        CollapsingToolbarLayout toolbarLayout = detailView.findViewById(R.id.callhistory_toolbar_layout);
        if (toolbarLayout != null) {
            toolbarLayout.setTitle(contactName);
        }
    }

    /**
     * Reads the helper's child rows for the number and maps each into a CallLogDetailPojo. A row
     * that throws is skipped and the loop continues. A SQLiteException ends reading but keeps the
     * rows read so far. The cursor is closed in finally, and setCalllogDetails runs in every case.
     */
    public void getChildCallLogs(String number) {
        callLogHelper = new CallLogHelper(this.getActivity());
        Cursor cursor = callLogHelper.getChildCallLogList(number);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        selectedCallLog = new CallLogDetailPojo();
                        selectedCallLog.setContactNo(cursor.getString(cursor.getColumnIndex("contact_id")));
                        selectedCallLog.setContactName(cursor.getString(cursor.getColumnIndex("contactName")));
                        selectedCallLog.setSpokenTime(cursor.getString(cursor.getColumnIndex("totalTime")));
                        // Formats the stored epoch milliseconds as a date only, in the device's
                        // default time zone; for example, 86400000 becomes 1970-01-02 when that
                        // zone is UTC.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        long callTimeMillis = cursor.getLong(cursor.getColumnIndex("time"));
                        String timeValue = dateFormat.format(new Date(callTimeMillis));
                        selectedCallLog.setTime(timeValue);
                        callLogDetailList.add(selectedCallLog);
                    } catch (Exception e) {
                        this.getClass().getSimpleName();
                        e.getMessage();
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            this.getClass().getSimpleName();
            e.getMessage();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        this.setCalllogDetails();
    }

    /**
     * Saved state wins over arguments, so a recreated sheet shows the number saved in
     * onSaveInstanceState; with neither, setContact gets null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String contactNumber;
        if (savedInstanceState == null) {
            if (getArguments() == null) {
                contactNumber = null;
            } else {
                contactNumber = getArguments().getString(CONTACT_NO);
            }
        } else {
            contactNumber = savedInstanceState.getString(CONTACT_NO);
        }
        setContact(contactNumber);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(CONTACT_NO, mContactNo);
    }

    /**
     * Only an Activity context is checked. One that doesn't implement
     * OnContactsInteractionListener fails here with a clearer message, while a non-Activity
     * context leaves the listener null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mOnContactSelectedListener = (OnContactsInteractionListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnContactsInteractionListener");
            }
        }
    }

    /**
     * Once the dialog is shown, sets the sheet's behavior to expanded so it opens at full height
     * rather than its peek height.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                BottomSheetDialog d = (BottomSheetDialog) dialog;

                FrameLayout bottomSheet =  d.findViewById(R.id.design_bottom_sheet);

                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);

            }
        });

        return bottomSheetDialog;
    }

    /**
     * Builds a PhoneLookup filter URI from the encoded number, so the contacts provider matches by
     * phone number, then loads the details.
     */
    public void setContact(String num) {
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(num));
        this.mContactNo = num;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mContactUri = lookupUri;
        } else {
            mContactUri = lookupUri;
        }
        getContactDetails();
    }

    /**
     * Inflates detailView, which getContactDetails and its helpers rely on. Also attaches the
     * dismiss-on-hide callback to the BottomSheetBehavior found in the parent's CoordinatorLayout
     * params.
     */
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        detailView = View.inflate(getContext(), R.layout.calllog_detail_sheet, null);
        dialog.setContentView(detailView);

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) detailView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();

        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        // The call button sends the sheet's own number rather than a tapped row's.
        FloatingActionButton call =  detailView.findViewById(R.id.fab_call_history);
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mOnContactSelectedListener.onHistoryContactSelected(mContactNo);
                   dismiss();
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        });

    }
}
