/*
 * Shows CallLogPojo entries in the detail row layout: the number in one text view, and the spoken
 * duration, a tab and the styled call time in the other. Each call to getView inflates a fresh
 * row, so nothing from a recycled view carries over.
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

public class ChildCallLogAdapter extends ArrayAdapter<String> {

    public final Context context;
    public ArrayList<CallLogPojo> callLogs;
    /**
     * values must hold CallLogPojo objects and serves as both the superclass list and callLogs;
     * the layout passed to the superclass is not what rows use, since getView inflates its own.
     */
    public ChildCallLogAdapter(Context context, ArrayList values) {
        super(context, R.layout.activity_callloglist, values);
        this.context = context;
        this.callLogs = values;
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        rowView = inflater.inflate(R.layout.activity_child_callloglist, parent, false);

        TextView callDate = rowView.findViewById(R.id.callTime);
        TextView contactNumber = rowView.findViewById(R.id.callNumber);

        CallLogPojo callLogDetail = callLogs.get(position);

        contactNumber.setText(callLogDetail.getContactNo());

        // The spans sit on the call time alone, so after concatenation it is right-aligned, 70%
        // size and dark gray while the duration before the tab stays plain.
        Spannable text = new SpannableString(callLogDetail.getTime());
        text.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new RelativeSizeSpan(0.7f), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        callDate.setText(TextUtils.concat(callLogDetail.getSpokenTime(), "\t", text));

        return rowView;
    }
}
