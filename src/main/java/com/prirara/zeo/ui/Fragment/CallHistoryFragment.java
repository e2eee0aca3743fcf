/*
 * Activity that lists the app's stored call log summaries, loads more rows as the user scrolls,
 * and returns a tapped row's number to its caller as a result. onCreate reads the first rows
 * through CallLogHelper into logList before building CallLogAdapter over that same list, so later
 * appends appear after notifyDataSetChanged. It depends on MainActivity.mainActivity being set,
 * using it as context and as the adapter's listener, and stores itself in
 * SettingsActivity.callogFragment. The options menu can clear both the list and the helper's
 * stored logs.
 */
package com.prirara.zeo.ui.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.prirara.zeo.R;
import com.prirara.zeo.db.CallLogHelper;
import com.prirara.zeo.ui.MainActivity;
import com.prirara.zeo.ui.calllog.CallLogAdapter;
import com.prirara.zeo.ui.calllog.CallLogPojo;
import com.prirara.zeo.ui.calllog.ChildCallLogAdapter;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.ui.interfaces.ICallHistoryFragment;
import com.prirara.zeo.ui.interfaces.OnContactsInteractionListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CallHistoryFragment extends Activity implements ICallHistoryFragment
{
    public OnContactsInteractionListener mOnContactSelectedListener;
    public final ArrayList<CallLogPojo> logList = new ArrayList();
    public final ArrayList<CallLogPojo> childLogList = new ArrayList();
    public CallLogAdapter callLogAdapter;
    public ListView callLogListView;
    public CallLogHelper callLogHelper;
    public CallLogPojo selectedCallLog = null;

    /**
     * Paging state: loadOffset grows by pageSize on each scroll load. scrollLimit caps how large
     * the list may be when another load starts. totalLogCount, read once in onCreate, is the row
     * count the helper reports.
     */
    public long loadOffset = 0;
    public long pageSize = 10;
    public int scrollLimit = 30;
    public int totalLogCount = 0;

    /**
     * Static, so shared by every instance; emptied when this activity is destroyed.
     */
    public static ArrayList deletingLogs = new ArrayList();

    public CallHistoryFragment() {
    }

    /**
     * Queries with the fixed argument 1 and leaves skipping already loaded rows to
     * loadMasterCallLogs.
     */
    public void getMasterCallLogs(long offset) {
        Cursor cursor = callLogHelper.getCallLogList(1);
        this.loadMasterCallLogs(cursor);
    }

    /**
     * Appends the rows past those already in logList, so a reload lists no row twice, and never
     * clears it. A row that fails to read is skipped. The cursor is closed in every case.
     */
    public void loadMasterCallLogs(Cursor cursor) {

        try {
            // moveToPosition fails when the cursor has no more rows than logList; for example,
            // with 10 rows loaded and a 10-row cursor, position 10 is out of range and nothing is
            // added.
            if (cursor != null &&  cursor.moveToPosition(logList.size())) {
                do {
                    try {
                        selectedCallLog = new CallLogPojo();
                        selectedCallLog.setContactNo(cursor.getString(cursor.getColumnIndex("contact_id")));
                        selectedCallLog.setContactType(""+ cursor.getInt(cursor.getColumnIndex("flag")));
                        selectedCallLog.setNoOfTimes(""+ cursor.getInt(cursor.getColumnIndex("noOfTimes")));
                        selectedCallLog.setContactName(cursor.getString(cursor.getColumnIndex("contactName")));
                        selectedCallLog.setSpokenTime(cursor.getString(cursor.getColumnIndex("totalTime")));
                        // Keeps only the date part of lastCalledTime in the default time zone, so
                        // two calls on one day show the same value.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        long lastCalledMillis = cursor.getLong(cursor.getColumnIndex("lastCalledTime"));
                        String timeValue = dateFormat.format(new Date(lastCalledMillis));
                        selectedCallLog.setTime(timeValue);
                        logList.add(selectedCallLog);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);
        // Stores this instance in a static field of SettingsActivity.
        SettingsActivity.callogFragment = this;
        callLogListView = findViewById(R.id.list_view);
        // Helper for the app's own call log database
        callLogHelper = new CallLogHelper(MainActivity.mainActivity);
        // Loaded before the adapter exists; the adapter then wraps the already filled list.
        getMasterCallLogs(loadOffset);
        View emptyView = findViewById(R.id.empty);
        this.callLogListView.setEmptyView(emptyView);
        this.callLogListView.setDivider(new ColorDrawable(MainActivity.mainActivity.getApplicationContext().getResources().getColor(R.color.barLightColor)));
        callLogListView.setDividerHeight(1);
        // The dialer places the calls that the rows' call icons ask for.
        mOnContactSelectedListener = MainActivity.mainActivity;
        callLogAdapter = new CallLogAdapter(MainActivity.mainActivity, logList, mOnContactSelectedListener);
        ChildCallLogAdapter childCallLogAdapter = new ChildCallLogAdapter(MainActivity.mainActivity, logList);
        this.callLogListView.setAdapter(callLogAdapter);
        this.callLogListView.setCacheColorHint(Color.rgb(36, 33, 32));
        this.callLogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Returns the tapped number in the "result" extra with RESULT_OK and finishes, so an
            // activity that started this one for a result receives it.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedCallLog = (CallLogPojo) callLogListView.getItemAtPosition(position);
                String phoneNumber = selectedCallLog.getContactNo();
                try {
                    Intent result = new Intent();
                    result.putExtra("result", phoneNumber);
                    setResult(RESULT_OK, result);
                    finish();
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        });
        this.totalLogCount = callLogHelper.getCallLogListCount();
        this.callLogListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more only if the helper reports more rows than the list holds, the last
                // row is visible, and the list holds at most scrollLimit rows. For example, with
                // 50 logs, 20 rows and 5 rows visible from row 15, 15 + 5 = 20 reaches 20 and 20
                // <= 30, so a load runs; at 40 rows none does.
                if (totalLogCount > totalItemCount && firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount <= CallHistoryFragment.this.scrollLimit) {
                    loadOffset += pageSize;
                    getMasterCallLogs(loadOffset);
                    callLogAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.callhistory_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Home acts as back.
            case android.R.id.home:
                super.onBackPressed();
                return true;
            // Clears the in-memory list, asks the helper to delete its stored rows, then refreshes
            // the now empty list.
            case R.id.action_clear_all:
                logList.clear();
                callLogHelper.deleteContacts();
                this.callLogAdapter.notifyDataSetChanged();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDestroy() {
        deletingLogs.clear();
        super.onDestroy();
    }

    @Override
    public void reloadCalllog() {
    }
}
