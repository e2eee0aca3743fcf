/*
 * Builds one list row per call-log entry, showing the name with its call count and spoken time,
 * the number with the call time, and a contact photo or letter image. Row highlighting follows the
 * static deletingLogs set in CallHistoryFragment, which holds contact numbers rather than
 * positions. Tapping the contact image adds the number to that set or removes it, then redraws the
 * list so every row with that number changes together. Tapping the call image passes the number to
 * the listener.
 */
package com.prirara.zeo.ui.calllog;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirara.zeo.R;
import com.prirara.zeo.ui.Fragment.CallHistoryFragment;
import com.prirara.zeo.ui.interfaces.OnContactsInteractionListener;
import com.prirara.zeo.utils.Helper;

import java.util.ArrayList;

/**
 * The same list is handed to the superclass, which supplies the row count, and is kept in
 * callLogs, from which getView reads each entry, so both must stay one object.
 */
public class CallLogAdapter extends ArrayAdapter<String> {
    public final Context context;
    public ArrayList<CallLogPojo> callLogs;
    public OnContactsInteractionListener mOnContactSelectedListener;
    /**
     * values must hold CallLogPojo objects; it is a raw list, so a wrong element type only fails
     * at the cast in getView.
     */
    public CallLogAdapter(Context context, ArrayList values, OnContactsInteractionListener listener) {
        super(context, R.layout.activity_callloglist, values);
        this.mOnContactSelectedListener = listener;
        this.context = context;
        this.callLogs = values;
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call and the recycled view is ignored, so a gray
        // background or image from an earlier entry never carries over.
        rowView = inflater.inflate(R.layout.activity_callloglist, parent, false);

        TextView caller_name = rowView.findViewById(R.id.name);
        TextView caller_number = rowView.findViewById(R.id.number);
        ImageView caller_image = rowView.findViewById(R.id.caller_image);
        ImageView calling_image = rowView.findViewById(R.id.calling_image);

        final CallLogPojo callLog = callLogs.get(position);
        // A number selected for deletion stays highlighted on every row it has.
        if (CallHistoryFragment.deletingLogs.contains(callLog.getContactNo())) {
            rowView.setBackgroundColor(Color.GRAY);
        }

        String name = "";

        // A count other than "1" is appended in parentheses, so name "Ann" with noOfTimes "3"
        // shows "Ann(3)"; both values must be non-null or equals throws.
        if(!callLog.getNoOfTimes().equals("1")) {
            name = callLog.getContactName() + "(" + callLog.getNoOfTimes() + ")";
        } else {
            name = callLog.getContactName();
        }

        String spokenString = "";
        if(callLog.getSpokenTime() == null) {
            spokenString = "0:0";
        } else {
            spokenString = callLog.getSpokenTime();
        }

        // The spans cover only the spoken time, and TextUtils.concat keeps them, so after the tab
        // the duration is right-aligned, at 70% size and dark gray while the name keeps the
        // default style.
        Spannable s = new SpannableString(spokenString);
        s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new RelativeSizeSpan(0.7f), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        caller_name.setText(TextUtils.concat(name, "\t", s));

        // The call time gets the same styling as the spoken time, and the number before the tab
        // stays plain.
        Spannable s1 = new SpannableString(callLog.getTime());
        s1.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, s1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s1.setSpan(new RelativeSizeSpan(0.7f), 0, s1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s1.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, s1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        caller_number.setText(TextUtils.concat(callLog.getContactNo(), "\t", s1));

        // The photo lookup runs only when the name is not exactly "Unknown"; otherwise
        // caller_image keeps the layout's own image.
        if(!callLog.getContactName().equals("Unknown")){
            openDisplayPhoto(caller_image, callLog.getContactNo(), callLog.getContactName());
        }

        // callLog is final and captured per row, so each click acts on the entry that row was
        // built for, even after other rows change.
        calling_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Let the listener place a call to this log entry's number.
                mOnContactSelectedListener.onHistoryContactSelected(callLog.getContactNo());
            }
        });

        caller_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle this number's selection for deletion and highlight the row.
                ViewGroup row = (ViewGroup) v.getParent();
                // Removing the number leaves the background transparent, and adding it sets gray.
                int bgColor = Color.TRANSPARENT;
                if (CallHistoryFragment.deletingLogs.contains(callLog.getContactNo())) {
                    CallHistoryFragment.deletingLogs.remove(callLog.getContactNo());
                } else {
                    bgColor = Color.GRAY;
                    CallHistoryFragment.deletingLogs.add(callLog.getContactNo());
                }
                row.setBackgroundColor(bgColor);
                // Redrawing the list makes getView recolor every other row with the same number
                // from deletingLogs.
                notifyDataSetChanged();
            }
        });

        return rowView;
    }

    /**
     * Looks up the number through PhoneLookup, takes the photo URI of the first match and decodes
     * it into a bitmap. If there is no match, the URI is null or empty, or decoding throws, it
     * falls back to a letter bitmap from Helper.getContactLetter. It runs a query, and possibly a
     * decode, each time a named row is drawn.
     */
    public void openDisplayPhoto(ImageView caller_image, String contactNumber, String callerName) {
        ContentResolver contentResolver = context.getContentResolver();
        // Uri.encode keeps characters such as '+' or '#' in the number inside a single path
        // segment of the lookup URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactNumber));
        Cursor cursor = contentResolver.query(uri, new String[]{ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
        boolean photoSet = false;
        // Only the first matching contact is read; the others are ignored.
        if ( cursor.moveToFirst() ) {
            String imageUri = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
            if (imageUri != null) {
                try {
                    if ( !imageUri.equals("")) {
                        Bitmap bmap = MediaStore.Images.Media.getBitmap(contentResolver, Uri.parse(imageUri));
                        caller_image.setImageBitmap(bmap);
                        photoSet = true;
                    }
                } catch (Exception e) {
                    // photo could not be loaded; the image is left as it is
                }
            }
        }
        // The cursor is closed whether or not a photo was found.
        cursor.close();
        // Without a photo, any name other than "unknown" in any case gets the letter image.
        if(!photoSet && !callerName.equalsIgnoreCase("UnKnown")) {
            caller_image.setImageBitmap(Helper.getContactLetter(context, callerName));
        }
    }
}
