/*
 * Fills one detail row per CallLogDetailPojo: the number goes in one text view, and the other
 * shows the spoken duration, a tab, then the call time. A new row is inflated on every call, so no
 * state from a recycled view is reused. The list given to the constructor both sets the row count
 * through the superclass and supplies the entries.
 */
package com.prirara.zeo.ui.calllog;

import android.content.Context;
import android.graphics.Color;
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
import android.widget.TextView;

import com.prirara.zeo.R;

import java.util.ArrayList;

public class CallLogDetailsAdapter extends ArrayAdapter<String> {

    public final Context context;
    public ArrayList<CallLogDetailPojo> callLogDetails;
    /**
     * values must hold CallLogDetailPojo objects; the raw list is passed to the superclass and
     * kept in callLogDetails, so getCount and getView read the same list.
     */
    public CallLogDetailsAdapter(Context context, ArrayList values) {
        super(context, R.layout.activity_child_callloglist, values);
        this.context = context;
        this.callLogDetails = values;
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        rowView = inflater.inflate(R.layout.activity_child_callloglist, parent, false);

        TextView time = rowView.findViewById(R.id.callTime);
        TextView contactNumber = rowView.findViewById(R.id.callNumber);

        CallLogDetailPojo callLogDetail = callLogDetails.get(position);

        contactNumber.setText(callLogDetail.getContactNo());

        // Only the call time is right-aligned, shrunk to 70% and dark gray; the spoken time before
        // the tab keeps the default style.
        Spannable text = new SpannableString(callLogDetail.getTime());
        text.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new RelativeSizeSpan(0.7f), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        time.setText(TextUtils.concat(callLogDetail.getSpokenTime(), "\t", text));

        return rowView;
    }
}
