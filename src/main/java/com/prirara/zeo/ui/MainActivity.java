/*
 * Dial-pad home screen of a SIP calling client. It binds to SipService, registers the stored
 * account once the binder arrives, and lets the user build a number from keypad buttons,
 * backspace, contacts or call history. The number is handed to CallLandingActivity through
 * SettingsActivity.callingNumber. The service reports back through a non-exported broadcast
 * receiver, which maps signal type and status code to status text, balance display, session-log
 * entries, error flags and sometimes a reset to StartActivity. The activity publishes itself, the
 * application context and the preferences in static fields, so the static helpers here depend on
 * onCreate having run first.
 */
package com.prirara.zeo.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prirara.zeo.R;
import com.prirara.zeo.db.CallLogHelper;
import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.LoggerFactory;
import com.prirara.zeo.service.ISipServiceInterface;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.ui.Fragment.CallHistoryDetailFragment;
import com.prirara.zeo.ui.Fragment.CallHistoryFragment;
import com.prirara.zeo.ui.generic.BaseActivity;
import com.prirara.zeo.ui.generic.PhoneNumberText;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.Helper;
import com.prirara.zeo.utils.SessionLogUtils;
import com.prirara.zeo.utils.Utils;
import com.prirara.zeo.utils.ZeoAppContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity keeps the SIP binder in SettingsActivity.mainISipService and uses
 * SettingsActivity.RESET_OR_CALL_CLICKED to decide whether leaving the screen uploads a session
 * log.
 */
@SuppressLint("NewApi")
public class MainActivity extends BaseActivity {
//======================CLASS DETILS====================================================//
//this is main activty

//=======================VARS AND OBJ  DECLARTION=============================================//
    public PhoneNumberText dialedNumberView;
    /**
     * Header and footer texts come from the PREF_HEADER_DATA and PREF_FOOTER_DATA preferences in
     * onCreate.
     */
    public TextView brandView, footerView;
    public ImageButton backDeleteButton;
    /**
     * Application context set in onCreate; Helper calls and the service connection read it, so it
     * is null until the first onCreate.
     */
    public static Context mContext;
    public Toolbar toolbar;
    /**
     * Latest created instance, set in onCreate; reset, setStatusMsg and the static getBalance act
     * on this instance rather than on the caller.
     */
    public static MainActivity mainActivity;
    /**
     * Reads the call log; redial takes its first entry.
     */
    public CallLogHelper callLogHelper;
    /**
     * Set true at the end of onServiceConnected even if a binder call there failed, and false on
     * disconnect or destroy; binder calls check it first.
     */
    public boolean serviceBound;
    /**
     * Static "user_acc_pref" preferences, opened in onCreate; getBalance, onPause and the exit
     * dialog read them.
     */
    public static SharedPreferences userPrefs;
    public Intent serviceIntent;

    /**
     * Scratch state for backspace, filled by the delete button's click handler; displayKey also
     * writes selectionStart.
     */
    public String textSnapshot;
    public int selectionStart, selectionEnd;
    public String headerData = null, footerData = null;
    /**
     * onActivityResult dispatches on these codes; contactPickRequest is shared by picking a
     * contact and saving a new one, so both return a number to the dial view.
     */
    public int contactPickRequest = 1, scanRequest = 5, callHistoryRequest = 4;
    private final Logger logger = LoggerFactory.getLogger(MainActivity.class);

    /**
     * Balance string from the last registration broadcast; an empty value makes getBalance fetch
     * it from the balance service.
     */
    public static String balanceFromSipREG = "";
    /**
     * Id returned when the registration request is logged in onServiceConnected; the register
     * broadcast attaches its result code to this id.
     */
    public String requestId = "";


//=======================LIFECYCLE METHODS=============================================//

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Binding is asynchronous: registration starts later, in onServiceConnected, on the main
        // thread.
        serviceIntent = new Intent(this, SipService.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Not exported, so only broadcasts sent from inside this app reach the receiver; onDestroy
        // unregisters it.
        ContextCompat.registerReceiver(this, homeActivityReceiver, new IntentFilter("com.candyfonepluss.ua.homereceiver"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // These statics must be set before anything uses mainActivity or mContext, including the
        // permission request below.
        mainActivity = this;
        mContext = getApplicationContext();

        // Permits every operation on the main thread, so StrictMode raises nothing for the
        // blocking work done there, such as the session-log uploads awaited in onPause.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        callLogHelper = new CallLogHelper(this);
        // Missing header or footer preferences leave the views with empty text.
        userPrefs = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
        headerData = userPrefs.getString("PREF_HEADER_DATA", null);
        footerData = userPrefs.getString("PREF_FOOTER_DATA", null);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);// hide virtual keypad

        // The audio manager is shared through a static field on SettingsActivity.
        SettingsActivity.am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // setTitle is overridden below to do nothing, so this and any later title call leave the
        // toolbar without a title.
        setTitle("");

        brandView = findViewById(R.id.brandname);
        footerView = findViewById(R.id.footer);

        dialedNumberView = findViewById(R.id.dailedNumber);
        dialedNumberView.setRawInputType(InputType.TYPE_CLASS_TEXT);
        callLogHelper = new CallLogHelper(this);
        backDeleteButton = findViewById(R.id.backDelete);
        footerView.setText(footerData);
        // Adds the underline flag to the footer's existing paint flags instead of replacing them.
        footerView.setPaintFlags(footerView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        brandView.setText(headerData);

        ImageButton callButton = findViewById(R.id.phone_dial);
        // Tapping the call button goes straight to onCallClick, which checks the network and the
        // number.
        callButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onCallClick();

            }
        });
        backDeleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // These three fields must be filled before backspace runs, since it reads them
                // rather than the view.
                selectionStart = dialedNumberView.getSelectionStart();
                selectionEnd = dialedNumberView.getSelectionEnd();
                textSnapshot = dialedNumberView.getText().toString();
                backspace();
            }

        });
        // A long press clears the whole number; returning true consumes the event so no click
        // (single backspace) follows.
        backDeleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clearDisplay();
                return true;
            }
        });
        // Asks for any missing permissions at start; the user's answer arrives in
        // onRequestPermissionsResult.
        Helper.checkAndRequestPermissions(mContext, mainActivity);
        ipInfo();

    }

    public void ipInfo()
    {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String currentNat = ZeoAppContext.user_profile.getNatIp() != null ? Utils.getNat().trim() : "127.0.0.1";
                    if (ZeoAppContext.user_profile.getNatIp() == null || !currentNat.equals(ZeoAppContext.user_profile.getNatIp().trim())) {
                        ZeoAppContext.user_profile.setAsnInfo(Utils.getIpInfo());
                    }
                } catch (Exception e) {

                }

            }
        }).start();

    }

    /**
     * Deletes from textSnapshot using the saved selection, not from the live view, then writes the
     * result back. Caret case: "12345" with the caret at 3 keeps "123", cuts its last char to
     * "12", adds "45" for "1245", caret 2. Selection 1..4 gives "1" plus "5" = "15", caret stays
     * 1. With the caret at 0 and no selection, the text is written back unchanged. The returned
     * string is ignored by the click handler.
     */
    private String backspace() {
        String number = textSnapshot;
        int start = selectionStart;
        if (start == selectionEnd && start > 0) {
            number = textSnapshot.substring(0, start);
            String part2 = textSnapshot.substring(selectionStart, textSnapshot.getBytes().length);
            number = join(number.substring(0, number.getBytes().length - 1), "", part2);
            // The caret moves one left so it sits where the removed character was.
            selectionStart--;
        } else if (selectionStart != selectionEnd) {
            number = textSnapshot.substring(0, selectionStart);
            number = join(number, "", textSnapshot.substring(selectionEnd, textSnapshot.getBytes().length));
        }
        dialedNumberView.setText(number);
        dialedNumberView.setSelection(selectionStart);
        return number;
    }

    /**
     * Used by the long press on delete and before a picked contact's number is written.
     */
    private void clearDisplay() {
        dialedNumberView.setText("");

    }

    /**
     * Inserts a keypad character at the caret while the number is under 16 characters;
     * numberOnClick's own 40-character check is looser, so 16 is the limit that applies. Example:
     * "123" with the caret at 1 and key "9" gives "1" + "9" + "23" = "1923", caret 2.
     */
    private void displayKey(String key) {
        if (dialedNumberView.getText().length() < 16) {
            String numString = dialedNumberView.getText().toString();


            // Reads the caret from the view and stores it in the shared selectionStart field; the
            // delete handler overwrites that field before backspace reads it.
            int selectionLoc = selectionStart = dialedNumberView.getSelectionStart();
            String part1 = numString.substring(0, selectionLoc);
            String part2 = numString.substring(selectionLoc, numString.getBytes().length);

            numString = join(part1, key, part2);
            selectionStart++;
            dialedNumberView.setText(numString);
            dialedNumberView.setSelection(selectionStart);
        }
    }


    /**
     * Concatenates the three sequences in order; deletions pass an empty middle part.
     */
    private static String join(CharSequence prefix, CharSequence one, CharSequence two) {

        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        sb.append(one);
        sb.append(two);
        return sb.toString();
    }

    /**
     * Static, so it relies on onCreate having set userPrefs and mainActivity. An empty balance
     * means it must be fetched. The "swu" template from the setup JSON gets $u and $p replaced by
     * the stored user name and password, URL-encoded, and "&o=" plus the opcode appended.
     * "q?u=$u&p=$p" becomes "q?u=u1&p=pw&o=OP". An invalid setup string fetches nothing. The
     * service must be bound; only RemoteException and JSONException are caught.
     */
    public static void getBalance(String balance) {

        // an empty balance from registration means it has to be fetched from the balance service
        if (balance != null && "".equals(balance)) {
            try {
                // The setup string is stored encrypted and is decrypted with Utils.textR before
                // the JSON check.
                String balanceSetup = Utils.textR(userPrefs.getString("PREF_OMS_BALANCE_SETUP", "na"), "decrypt");
                String user = userPrefs.getString("PREF_USER_NAME", "test");
                String password = userPrefs.getString("PREF_USER_PASSWORD", "test");
                JSONObject setupJson = null;

                if (Helper.isJSONValid(balanceSetup)) {
                    setupJson = new JSONObject(balanceSetup);

                    String mvno = setupJson.getString("m").trim().replace(" ", "");
                    String balanceUrl = setupJson.getString("swu").trim().replace(" ", "");
                    balanceUrl = balanceUrl.replace("$u", Uri.encode(user)).replace("$p", Uri.encode(password)).replace(" ", "");
                    // OPCODE_VALUE is set in onServiceConnected, so a fetch before the first
                    // connection uses whatever value the field held before.
                    balanceUrl = balanceUrl + "&o=" + SettingsActivity.OPCODE_VALUE;
                    SettingsActivity.mainISipService.fetchBalance(balanceUrl);
                }
            } catch (RemoteException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            // A non-empty balance is shown directly and kept in ZeoAppContext.local_balance; a
            // null balance fails at trim and the exception is printed and dropped.
            try {
                TextView balanceTxt = mainActivity.findViewById(R.id.balanceTxt);
                balanceTxt.setText(balance.trim());
                ZeoAppContext.local_balance = balance.trim();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        // Cleared on every resume so the next onPause uploads a session log unless a call or reset
        // click sets the flag again.
        SettingsActivity.RESET_OR_CALL_CLICKED = false;
        try {
            Helper.checkAndRequestPermissions(mContext, mainActivity);
            // Probes the microphone; if it cannot be opened and started, CheckMicAccecc runs
            // Helper.iterateInstalledApps on a background thread. Any exception here, including
            // from the probe, is dropped and super.onResume still runs.
            if (!validateMicAvailability()) {
                new CheckMicAccecc().execute(new String[0]);
            }
        }catch (Exception e)   {}
        super.onResume();
    }

    /**
     * Records the error flag and reason in SettingsActivity first, whatever the call state. The
     * reason is shown only while no call is active, and code 520 then also resets to
     * StartActivity. Example: 522 shows "Limit Exceed" and stays on the dial pad. A
     * RemoteException from the call check is ignored.
     */
    private void registrationErrorCheck(int regCode, String reason) {
        SettingsActivity.registrationError = true;
        SettingsActivity.registrationErrorReason = reason;
        try{
            if (!SettingsActivity.mainISipService.isActiveCall()) {
                setStatusMsg(SettingsActivity.registrationErrorReason);
                if(regCode == 520){
                    reset(null);
                }
            }
        }catch(RemoteException e) {}
    }

    /**
     * Both buttons share one listener, so the caller tells them apart by the button id it
     * receives.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Uploads a session log each time the screen pauses, unless a call or reset click just set
     * RESET_OR_CALL_CLICKED. The level is "debug" when PREF_SEND_SESSIONL0G_TO_KEBANA is "true",
     * otherwise "error". get() blocks the main thread until the upload task finishes; all failures
     * are dropped.
     */
    @Override
    public void onPause() {
        if (userPrefs != null) {
            try {
                String sendDebugLog = userPrefs.getString("PREF_SEND_SESSIONL0G_TO_KEBANA", "false");
                AsyncTask<String, String, String> sendLogTask = null;
                if (SettingsActivity.enableLogger) {
                    String logMessage = " SEND_DEBUG_SESSIONL0G_TO_KEBANA  >> " + sendDebugLog;
                }
                if ((sendDebugLog.equals("true") ) && !SettingsActivity.RESET_OR_CALL_CLICKED) {
                    sendLogTask = new SessionLogUtils.sendSessionLog(getApplicationContext()).execute("debug", "onpause");
                    sendLogTask.get();
                } else {
                    if (!SettingsActivity.RESET_OR_CALL_CLICKED) {
                        sendLogTask = new SessionLogUtils.sendSessionLog(getApplicationContext()).execute("error", "onpause");
                        sendLogTask.get();
                    }
                }
            } catch (Exception e) {
            }
        }
        super.onPause();
    }
    @Override
    public void onDestroy() {
        // Unbinding and unregistering happen whether or not the service connected; failures are
        // ignored.
        try {
            unbindService(serviceConnection);
            unregisterReceiver(homeActivityReceiver);
            // Flag cleared here too, since onServiceDisconnected is not called for a normal
            // unbind.
            serviceBound = false;
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
    }

    /**
     * Back never finishes the activity directly: with no active call, or no bound service, it
     * opens the exit dialog; during a call it is ignored.
     */
    @Override
    public void onBackPressed() {
        try {
            // The serviceBound check short-circuits, so the binder is not called while unbound.
            boolean isCallActive = serviceBound && SettingsActivity.mainISipService.isActiveCall();
            if (isCallActive == false) {
                onExitClick();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles only request code 106. The map starts with the three permissions marked granted, so
     * ones absent from this request count as granted, and the results then overwrite their
     * entries. Example: RECORD_AUDIO denied makes the check fail. If the system would show a
     * rationale for none of the three, the user can only enable them in settings, so a toast says
     * so; otherwise a dialog asks again. An empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 106) {
            Map<String, Integer> perms = new HashMap<>();
            perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
                if (perms.get(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                        Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_LONG).show();
                    } else {
                        showDialogOK("Contacts,Audio,PhoneState Permission required for this app",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only OK asks again; Cancel shares the listener and
                                        // closes the dialog.
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            Helper.checkAndRequestPermissions(mContext, mainActivity);
                                        }
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * Intentionally empty, so no title is ever drawn on the toolbar.
     */
    @Override
    public void setTitle(CharSequence title) {

    }



//===========================LIFECYCLE METHODS END======================================================//


//===========================VIEW CLICK EVENTS AND ONSTART SERVICES=======================================//

    public void onCallClick() {

        // Set first so the onPause caused by opening the call screen skips the session-log upload.
        SettingsActivity.RESET_OR_CALL_CLICKED = true;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Proceeds only when an active network reports both connected and available; otherwise a
        // toast asks the user to check the connection.
        if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {

            String callingNumber = dialedNumberView.getText().toString();
            // All whitespace is removed, so "050 123 45" becomes "05012345".
            SettingsActivity.callingNumber = callingNumber.replaceAll("\\s", "");
            try {
                // A failure in omsSetup is ignored and the call still proceeds.
                Helper.omsSetup();
            } catch (Exception e) {
            }

            // An empty number does not call: redial fills the view with the newest call-log
            // number, and the next press dials it.
            if (SettingsActivity.callingNumber.equals("")) {
                this.redial();
            } else {
                boolean permission = Helper.checkAndRequestPermissions(mContext, mainActivity);
                if (permission && !SettingsActivity.callingNumber.equals("") && SettingsActivity.callingNumber.length() > 0) {
                    SettingsActivity.callingNumber = SettingsActivity.callingNumber.replaceAll("\\s","");
                    // CallLandingActivity gets no extras; it reads the number from
                    // SettingsActivity.callingNumber.
                    Intent activityIntent = new Intent(MainActivity.this, CallLandingActivity.class);
                    startActivity(activityIntent);
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Turns off auto-login and returns to StartActivity through the static mainActivity. Unlike
     * reset(View), it leaves RESET_OR_CALL_CLICKED alone, so the resulting onPause still uploads a
     * session log.
     */
    public void reset() {
        SharedPreferences prefs = getSharedPreferences(
                "user_acc_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(ZeoAppContext.PREF_AUTO_LOGIN, false);
        edit.commit();
        edit.apply();

        MainActivity.mainActivity.finish();
        Intent activityIntent = new Intent(MainActivity.mainActivity, StartActivity.class);
        MainActivity.mainActivity.startActivity(activityIntent);
    }


    /**
     * Same as reset() but also sets RESET_OR_CALL_CLICKED, so the onPause it causes skips the log
     * upload. The broadcast receiver and registrationErrorCheck call it with null.
     */
    public void reset(View view) {
        SettingsActivity.RESET_OR_CALL_CLICKED = true ;
        SharedPreferences prefs = getSharedPreferences(
                "user_acc_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(ZeoAppContext.PREF_AUTO_LOGIN, false);
        edit.commit();
        edit.apply();

        MainActivity.mainActivity.finish();
        Intent activityIntent = new Intent(MainActivity.mainActivity, StartActivity.class);
        MainActivity.mainActivity.startActivity(activityIntent);
    }


    /**
     * Writes through the static mainActivity, so it always updates the latest instance's status
     * view.
     */
    public void setStatusMsg(String message) {
        TextView statusTxt = mainActivity.findViewById(R.id.statusTxt);
        statusTxt.setText(message);
    }


    /**
     * Settings open only when all required permissions are already granted; otherwise the
     * permission request is shown instead.
     */
    public void settingsscreen(View view) {
        boolean  permission = Helper.checkAndRequestPermissions(mContext, mainActivity);
        if (permission) {
            Intent activityIntent = new Intent(MainActivity.this, SettingsPreferenceActivity.class);
            startActivity(activityIntent);
        }
    }

    /**
     * The history screen is started for a result; the chosen number comes back in onActivityResult
     * under callHistoryRequest.
     */
    public void onCallHistoryClick(View view) {
        boolean permission = Helper.checkAndRequestPermissions(mContext, mainActivity);
        if (permission) {
            Intent activityIntent = new Intent(this, CallHistoryFragment.class);
            startActivityForResult(activityIntent, callHistoryRequest);
        }
    }

    /**
     * The service is told to shut down only while bound, but stopService always runs; finish runs
     * even after a RemoteException because the catch comes first.
     */
    public void onShutdown(View view) {
        try {
            if (serviceBound) {
                SettingsActivity.mainISipService.shutdown();
            }
            stopService(serviceIntent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * The view is unused, so onExitClick can call it with null.
     */
    public void onUnRegisterClick(View view) {
        try {
            if (serviceBound) {
                SettingsActivity.mainISipService.unRegister();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void redial() {

        // Fills the view with the newest call-log number without starting a call.
        String number = callLogHelper.getfirst_Contact();
        dialedNumberView.setText(number);

    }

    public void numberOnClick(View v){
        int id = v.getId();
        dialedNumberView = findViewById(R.id.dailedNumber);
        // Every keypad tap blinks the pressed key, but displayKey adds a character only while the
        // number is under 16 characters.
        if(dialedNumberView.getText().toString().length() < 40){
            // Fades from opaque to transparent in 100 ms and reverses once, so each blink lasts
            // about 200 ms.
            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(100); //You can manage the time of the blink with this parameter
            anim.setInterpolator(new LinearInterpolator());
            anim.setBackgroundColor(getResources().getColor(android.R.color.white));
            anim.setRepeatCount(1);
            anim.setRepeatMode(Animation.REVERSE);
            v.startAnimation(anim);

            // Ids not listed blink but add nothing.
            switch (id) {


                case R.id.num_one:
                    displayKey("1");
                    break;
                case R.id.num_two:
                    displayKey("2");
                    break;
                case R.id.num_three:
                    displayKey("3");
                    break;
                case R.id.num_four:
                    displayKey("4");
                    break;
                case R.id.num_five:
                    displayKey("5");
                    break;
                case R.id.num_six:
                    displayKey("6");
                    break;
                case R.id.num_seven:
                    displayKey("7");
                    break;
                case R.id.num_eight:
                    displayKey("8");
                    break;
                case R.id.num_nine:
                    displayKey("9");
                    break;
                case R.id.num_star:
                    displayKey("*");
                    break;
                case R.id.num_zero:
                    displayKey("0");
                    break;
                case R.id.num_hash:
                    displayKey("#");
                    break;

            }
        }
    }

    /**
     * The picker is limited to phone entries by its type; the result is handled under
     * contactPickRequest.
     */
    public void onContactClick( View  v){

         boolean permission = Helper.checkAndRequestPermissions(mContext, mainActivity);
       if(permission) {
           Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
           intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
           startActivityForResult(intent, contactPickRequest);
       }

    }

    /**
     * Opens the contacts app's insert screen prefilled with the dialed number. The
     * finishActivityOnSaveCompleted extra asks it to come back after saving, and the shared
     * request code makes the saved contact's number reload into the dial view.
     */
    public void onContactadd( View  v){


        String number = dialedNumberView.getText().toString();
        Intent contactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
        contactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        contactIntent.putExtra("finishActivityOnSaveCompleted",true);
        contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        startActivityForResult(contactIntent, contactPickRequest);
    }


    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        // Three independent checks rather than else-ifs; the request codes differ, so at most one
        // branch runs.
        if (reqCode == callHistoryRequest) {
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");
                dialedNumberView.setText(result);
                // The picked number's detail sheet shows over the dial pad.
                CallHistoryDetailFragment.newInstance(result).show(getSupportFragmentManager(), CallHistoryDetailFragment.CONTACT_NO);
            }
        }
        if (reqCode == scanRequest) {
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");
                dialedNumberView.setText(result);
            }
        }
        // A cancelled pick can return null data, which this check skips.
        if (reqCode == contactPickRequest && data != null ) {
            Uri uri = data.getData();
            if (resultCode == RESULT_OK)
            {
                clearDisplay();

                Uri contactData = data.getData();
                ContentResolver cr = getContentResolver();
                Cursor cur = cr.query(contactData, null, null, null, null);
                if (cur != null && cur.moveToFirst()) {
                    String contactId = cur.getString(cur.getColumnIndex(Contacts._ID));
                    // HAS_PHONE_NUMBER is read as a string; only "1" counts as having a number.
                    boolean hasPhone = Boolean.parseBoolean(cur.getString(cur.getColumnIndex(Contacts.HAS_PHONE_NUMBER)).equalsIgnoreCase("1") ? "true" : "false");

                    if ( hasPhone ) {
                        // The picker is typed to phone entries, so its _ID is a phone row id and this
                        // query matches that row; a saved new contact comes back as a contact URI,
                        // whose _ID is the contact id, matched against the phone rows' contact id.
                        String idColumn = uri.toString().startsWith(Contacts.CONTENT_URI.toString()) ? ContactsContract.CommonDataKinds.Phone.CONTACT_ID : ContactsContract.CommonDataKinds.Phone._ID;
                        Cursor phones = getContentResolver().query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, idColumn + " = ?", new String[]{ contactId }, null);
                        // Each row overwrites the view, so the last matching number wins.
                        // Non-alphanumeric runs are removed: "+1 (555) 010-9999" becomes
                        // "15550109999".
                        while ( phones.moveToNext() ) {
                            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("[^a-zA-Z0-9]+","");
                            dialedNumberView.setText(phoneNumber);
                        }
                        phones.close();
                    }
                }
                // The contact cursor is closed even when it had no rows.
                if (cur != null) cur.close();
            }
        }
    }

    /**
     * Confirms exit; on yes it uploads a session log as onPause does, unregisters from the SIP
     * server, finishes every activity in the task and ends the process. killProcess ends the
     * process at once, so the activities just finished may not get their remaining lifecycle
     * callbacks.
     */
    public void onExitClick() {
        new AlertDialog.Builder(this)
                .setTitle("Exit")
                .setMessage("Do you want to Exit ?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (userPrefs != null) {
                            try {
                                AsyncTask<String, String, String> sendLogTask = null;
                                String sendDebugLog = userPrefs.getString("PREF_SEND_SESSIONL0G_TO_KEBANA", "false");
                                if (SettingsActivity.enableLogger) {
                                    String logMessage = " SEND_DEBUG_SESSIONL0G_TO_KEBANA  >> " + sendDebugLog;
                                }
                                // Same rule as onPause: "debug" level when the preference is
                                // "true", "error" otherwise, and nothing while a call or reset is
                                // in progress.
                                if ((sendDebugLog.equals("true")) && !SettingsActivity.RESET_OR_CALL_CLICKED) {
                                    sendLogTask = new SessionLogUtils.sendSessionLog(getApplicationContext()).execute("debug", "onpause");
                                    sendLogTask.get();
                                } else {
                                    if (!SettingsActivity.RESET_OR_CALL_CLICKED) {
                                        sendLogTask = new SessionLogUtils.sendSessionLog(getApplicationContext()).execute("error", "onpause");
                                        sendLogTask.get();
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                        onUnRegisterClick(null);
                        finishAffinity();

                        android.os.Process.killProcess(android.os.Process.myPid());

                    }
                })
                .create()
                .show();
    }

//===========================EVENT AND SERVICES END =======================================//

//===========================================================================================//

    public final BroadcastReceiver homeActivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Handling runs on the UI thread because it updates views; the extras are read inside
            // the posted runnable.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Missing status or type extras default to -1, which matches no case.
                    int sigStatus = intent.getIntExtra("sig_status", -1);
                    String reason = intent.getStringExtra("sig_reason");
                    int signalType = intent.getIntExtra("Signal_type", -1);




                    // Call-signal statuses: the reason text is shown first. 3017 returns at once,
                    // 3015 clears the error flag, and 520 to 522 record an error; 520 also resets
                    // to StartActivity when no call is active.
                    if (signalType == ZeoAppContext.SIG_TYPE_INVITE) {
                        setStatusMsg(reason);
                        switch (sigStatus) {

                            case 3017:
                                return;
                            case 520:
                                setStatusMsg("Expired");
                                registrationErrorCheck(520, "Signal Expired");
                                break;
                            case 521:
                                setStatusMsg("Server Reset");
                                registrationErrorCheck(521, "Server Reset");
                                break;
                            case 522:
                                setStatusMsg("Limit Exceed");
                                registrationErrorCheck(522, "Limit Exceed");
                                break;
                            case 3015:
                                SettingsActivity.registrationError = false;
                                break;
                            default:
                                break;
                        }

                    } else if (signalType == ZeoAppContext.SIG_TYPE_BALANCE) {

                     // A non-empty balance with status 4000 is shown and stored; execution then
                     // drops into 4001's break, which changes nothing.
                     String balance = intent.getStringExtra("Signal_sip_bal");
                        switch (sigStatus) {
                        case 4000:

                            if (!balance.equals("")) {
                                TextView balanceTxt = findViewById(R.id.balanceTxt);
                                balanceTxt.setText(balance.trim());
                                ZeoAppContext.local_balance = balance.trim();
                            }
                        case 4001:

                            break;
                        default:
                            break;
                    }

                    }
                    else if (signalType == ZeoAppContext.SIG_TYPE_REGISTER) {
                        // The balance and the NAT and outbound IPs are stored before anything
                        // else; ipInfo compares against this NAT IP later.
                        balanceFromSipREG = intent.getStringExtra("Signal_sip_bal");
                        ZeoAppContext.user_profile.setNatIp(intent.getStringExtra("nat_or_recv_ip"));
                        ZeoAppContext.user_profile.setOutboundIp(intent.getStringExtra("out_bound_ip"));

                        try {
                            // Success and a few known failures are logged at logLvl[0], everything
                            // else at logLvl[1]. Two codes are translated first: 3012 is logged as
                            // "408" and 3020 as "500". Example: a timeout logs code "408". Any
                            // failure while logging, including a missing reason, is ignored.
                            if (3010 == sigStatus || 521 == sigStatus || 520 == sigStatus || 3011 == sigStatus) {
                                JSONObject logEntry = new JSONObject();
                                logEntry.put("code", String.valueOf(sigStatus));
                                logEntry.put("reason", reason.trim());
                                SessionLogUtils.updateRegRequestDetails(logEntry, SessionLogUtils.logLvl[0], requestId);
                            } else
                            {
                                String code = String.valueOf(sigStatus);
                                if(sigStatus == 3012)
                                {
                                    code  = "408";
                                }else if(sigStatus == 3020){
                                    code = "500";
                                }
                                JSONObject logEntry = new JSONObject();
                                logEntry.put("code", code);
                                logEntry.put("reason", reason.trim());
                                SessionLogUtils.updateRegRequestDetails(logEntry, SessionLogUtils.logLvl[1], requestId);
                            }
                        } catch (Exception e) {
                        }

                        // 3010 clears the error flag, shows READY and fetches the balance when the
                        // registration gave none. 3012 resets to StartActivity at once, without
                        // recording an error. Unlike the call-signal path, 521 during registration
                        // counts as READY.
                        switch (sigStatus) {
                            case 3020:
                                setStatusMsg("Server Error");
                                registrationErrorCheck(3020, "Server Error");
                                break;
                            case 3021:
                                setStatusMsg("Unknown Error");
                                registrationErrorCheck(3021, "Unknown Error");
                                break;
                            case 3010:
                                SettingsActivity.registrationError = false;
                                setStatusMsg("READY");
                                getBalance(balanceFromSipREG);
                                break;
                            case 3011:
                                setStatusMsg("Wrong Password");
                                registrationErrorCheck(3011, "Wrong Password");
                                break;
                            case 3012:
                                setStatusMsg("Timeout");
                                reset(null);
                                break;
                            case 521:
                                setStatusMsg("READY");
                                break;
                            case 522:
                                setStatusMsg("Limit Exceed");
                                registrationErrorCheck(522, "Limit Exceed");
                                break;
                            case 520:
                                setStatusMsg("Expired");
                                registrationErrorCheck(520, "Signal Expired");
                                break;

                            default:
                                break;
                        }
                    } else if (signalType == ZeoAppContext.SIG_TYPE_FTECH) {
                        // Fetch statuses change only the error state: 3000 clears it, the others
                        // record it, and 520 also resets when no call is active.
                        switch (sigStatus) {

                            case 3000:
                                SettingsActivity.registrationError = false;
                                break;
                            case 520:
                                registrationErrorCheck(520, "Signal Expired");
                                break;
                            case 3001:
                                registrationErrorCheck(3001, "UTP Fetch Fail");
                                break;
                            case 3002:
                                registrationErrorCheck(3002, "UTP Fetch Timeout");
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        }
    };


    /*******************
	Initiate SipService
   ********************/
    public ServiceConnection serviceConnection = new ServiceConnection() {

        // Stores the binder statically, initialises the service, checks for an ongoing call and
        // runs omsSetup, then builds and sends the registration. It must run before getBalance or
        // any call, since they read SettingsActivity.mainISipService and OPCODE_VALUE.
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            SettingsActivity.mainISipService = ISipServiceInterface.Stub.asInterface(localBinder);
            try {
                SettingsActivity.mainISipService.init();
                SettingsActivity.mainISipService.checkActiveCall();
                Helper.omsSetup();
                SharedPreferences prefs = mContext.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
                String userName = prefs.getString("PREF_USER_NAME", "testacc");
                String userPass = prefs.getString("PREF_USER_PASSWORD", "password@1");
                String userOpcode = prefs.getString("PREF_OPCODE", "31050971");
                String audio_bandwidth = String.valueOf(38);
                String userOutboundHost = prefs.getString("PREF_OUTBOUND_HOST", "203.0.113.11");
                String userSipHost = prefs.getString("PREF_SIP_HOST", "203.0.113.11");
                // The SIP host preference is stored encrypted and decrypted here.
                userSipHost = Utils.textR(userSipHost, "decrypt");
                String ddiToSend = "";

                // Published here, and getBalance appends it to the balance URL.
                SettingsActivity.OPCODE_VALUE = userOpcode;
                String  operator = Helper.simOperatorNo(mContext);
                String networkStatus = Helper.checkNetworkStatus(mContext);
                String network = "";

                // Picks the outbound host and network label. On mobile data with an operator
                // outside the two listed codes, the PREF_DUDATA_HOST host is used if set. When not
                // on wifi and the operator is one of those codes, the default outbound host is
                // kept and the label is "etdata". Everything else is treated as wifi.
                if(networkStatus.equals(ZeoAppContext.CONNECTED_TO_DATA) && !(operator.equals("42402")) &&  !(operator.equals("4242")))
                {
                    String dudataOutbndHost = prefs.getString("PREF_DUDATA_HOST", null);
                    userOutboundHost = (dudataOutbndHost != null) ? (dudataOutbndHost) : (prefs.getString("PREF_OUTBOUND_HOST", "203.0.113.11"));
                    ZeoAppContext.REGISTER_FROM = "mobileData";
                    network ="dudata";
                }else if(!networkStatus.equals(ZeoAppContext.CONNECTED_TO_WIFI) && (operator.equals("42402") || operator.equals("4242" )))
                {
                    ZeoAppContext.REGISTER_FROM = "mobileData";
                    network ="etdata";
                }else {
                    network = "wifi";
                    ZeoAppContext.REGISTER_FROM = "REG_WIFI";
                }
                String sig = Helper.signaling(network);
                // The chosen host passes through Utils.byteD before registration.
                userOutboundHost = Utils.byteD(Utils.getByteArray(userOutboundHost), mContext);
                try {

                    // The request is logged without the password; the returned id lets the
                    // register broadcast attach its result later.
                    JSONObject regRequest = new JSONObject();
                    regRequest.put("op",userOpcode);
                    regRequest.put("un",userName);
                    regRequest.put("bd",38);
                    regRequest.put("si",userSipHost);
                    regRequest.put("b",audio_bandwidth);
                    regRequest.put("sig",sig);
                    regRequest.put("dbv",ZeoAppContext.user_profile.getDbv());
                    requestId = SessionLogUtils.insertSessionRequestDetails(SessionLogUtils.mType[2],regRequest.toString());

                }catch(Exception ex){}
                try
                {

                    // Registration results arrive later as register broadcasts, handled in
                    // homeActivityReceiver.
                    SettingsActivity.mainISipService.register(userName, userPass, userOpcode, ddiToSend.replace(",_REG", ""), userOutboundHost, userSipHost,audio_bandwidth,sig,networkStatus);
                }catch(RemoteException e){e.printStackTrace();}
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Set even when a binder call above threw.
            serviceBound = true;
        }

        // Called only when the service's process stops unexpectedly; the shared binder is cleared,
        // and serviceBound guards later calls.
        public void onServiceDisconnected(ComponentName className) {
            SettingsActivity.mainISipService = null;
            serviceBound = false;

        }
    };

    /**
     * Opens the microphone at 44100 Hz mono with a 44100-byte buffer. It reports false if the
     * recorder is not idle at first or does not enter recording after start. release runs in
     * finally, but an exception from a recorder that failed to initialise propagates to onResume,
     * which drops it and skips the fallback task.
     */
    private boolean validateMicAvailability() {
        Boolean available = true;
        AudioRecord recorder =
                new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_DEFAULT, 44100);
        try {
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED ) {
                available = false;

            }
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
                available =  false;

            }
            recorder.stop();
        } finally {
            recorder.release();
        }

        return available;
    }

//============================================================================================//

    public class CheckMicAccecc extends AsyncTask {
        /**
         * Errors from Helper.iterateInstalledApps are printed and dropped; the empty string only
         * completes the task.
         */
        public String scanInstalledApps(){
            try{
                Helper.iterateInstalledApps();
            }catch (Exception e){
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Empty hook called once the task finishes.
         */
        public void onFinished(){

        }

        /**
         * Runs on the task's background thread; the parameters are ignored.
         */
        @Override
        public Object doInBackground(Object[] params) {
            return scanInstalledApps();
        }

        /**
         * Runs on the main thread after doInBackground returns.
         */
        @Override
        public void onPostExecute(Object o) {
            onFinished();
        }
    }


}
